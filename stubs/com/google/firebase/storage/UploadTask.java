// Stand-in for com.google.firebase.storage.UploadTask (Firebase Storage client): copies a local file
// into the local storage folder (see FirebaseStorage) at once and reports like the real task: its
// listeners (play-services-tasks) and progress listeners run on the main thread.
package com.google.firebase.storage;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

/**
 * Copies the source file into storage synchronously in the constructor, so the wrapped task has
 * already finished, with the final snapshot or the IOException, before any listener is added. The
 * add-listener and result methods pass through to that task. Firebase's own UploadTask uploads in
 * the background and reports progress as bytes go out.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    /** The state of an upload: where it goes and how many bytes have been copied. */
    public class TaskSnapshot {
        private final long bytesTransferred, totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        /** Where the file was stored; its name is the file's id. */
        public StorageReference getStorage() {
            return reference;
        }
    }

    private final StorageReference reference;
    private final Task<TaskSnapshot> task;
    private TaskSnapshot last;

    UploadTask(StorageReference reference, Uri source) {
        this.reference = reference;
        TaskCompletionSource<TaskSnapshot> completion = new TaskCompletionSource<>();
        File from = new File(source.getPath());
        long total = from.length();
        last = new TaskSnapshot(0, total);
        try {
            File to = reference.getFile();
            to.getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                long copied = 0;
                for (int n; (n = in.read(buffer)) > 0; copied += n) {
                    out.write(buffer, 0, n);
                }
                last = new TaskSnapshot(copied, total);
            }
            completion.setResult(last);
        } catch (IOException e) {
            completion.setException(e);
        }
        task = completion.getTask();
    }

    /** Called on the main thread with the state of the upload (here: once, when it is copied). */
    public UploadTask addOnProgressListener(final OnProgressListener<? super TaskSnapshot> listener) {
        // Fires once with whatever snapshot was current at this call, rather than once per chunk
        // as Firebase does.
        final TaskSnapshot snapshot = last;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(snapshot);
            }
        });
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnCompleteListener(@NonNull OnCompleteListener<TaskSnapshot> listener) {
        task.addOnCompleteListener(listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnSuccessListener(@NonNull OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnSuccessListener(@NonNull Activity activity, @NonNull OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnSuccessListener(@NonNull Executor executor, @NonNull OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnFailureListener(@NonNull OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnFailureListener(@NonNull Activity activity, @NonNull OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnFailureListener(@NonNull Executor executor, @NonNull OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public TaskSnapshot getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(@NonNull Class<X> exceptionType) throws X {
        return task.getResult(exceptionType);
    }

    @Override
    public boolean isCanceled() {
        // Always false in this stub, which has no cancel; the Firebase task reports true after it
        // is cancelled.
        return false;
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }
}
