// Stand-in for ThinDownloadManager (the library's download queue): copies the content of each
// request's URI (file:, http:, https:, or any scheme java.net.URL opens) to its destination file on
// a worker thread, and reports progress, completion and failure on the main thread. An empty folder
// standing at the destination path (callers make the path with mkdirs()) is replaced by the file.
package com.thin.downloadmanager;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {

    public static final int ERROR_DOWNLOAD_FAILED = 1;
    public static final int ERROR_FILE_ERROR = 2;

    private static final AtomicInteger sIds = new AtomicInteger(0);
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);

    private final Handler mMain = new Handler(Looper.getMainLooper());

    public ThinDownloadManager() {
    }

    /**
     * The pool size is ignored: every manager shares one static pool of three threads, where the
     * library starts as many download threads as asked.
     */
    public ThinDownloadManager(int threadPoolSize) {
    }

    /** queues the request; returns its download id */
    public int add(final DownloadRequest request) {
        final int id = sIds.incrementAndGet();
        request.setDownloadId(id);
        // The request's priority is never read, so jobs run in the order the pool takes them,
        // while the library's queue serves higher priorities first.
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                download(request, id);
            }
        });
        return id;
    }

    private void download(DownloadRequest request, int id) {
        Uri dest = request.getDestinationURI();
        if (dest == null || dest.getPath() == null) {
            failed(request, id, ERROR_FILE_ERROR, "no destination");
            return;
        }
        File out = new File(dest.getPath());
        RetryPolicy policy = request.getRetryPolicy();
        while (true) {
            try {
                copy(request, id, out, policy == null ? 5000 : policy.getCurrentTimeout());
                final DownloadStatusListener l = request.getStatusListener();
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        if (l != null) l.onDownloadComplete(id);
                    }
                });
                return;
            } catch (IOException e) {
                if (policy == null || !policy.retry()) {
                    out.delete();
                    failed(request, id, ERROR_DOWNLOAD_FAILED, String.valueOf(e.getMessage()));
                    return;
                }
            }
        }
    }

    private void copy(DownloadRequest request, final int id, File out, int timeout) throws IOException {
        Uri uri = request.getUri();
        InputStream in;
        long total;
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            File f = new File(uri.getPath());
            total = f.length();
            in = new FileInputStream(f);
        } else {
            URLConnection c = new URL(uri.toString()).openConnection();
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            total = c.getContentLengthLong();
            in = c.getInputStream();
        }
        File dir = out.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        if (out.isDirectory()) out.delete();
        final DownloadStatusListener l = request.getStatusListener();
        try (InputStream is = in; OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            long done = 0;
            int lastProgress = -1;
            int n;
            while ((n = is.read(buf)) != -1) {
                os.write(buf, 0, n);
                done += n;
                final long fDone = done, fTotal = total;
                final int progress = total > 0 ? (int) (done * 100 / total) : -1;
                if (progress != lastProgress && l != null) {
                    lastProgress = progress;
                    mMain.post(new Runnable() {
                        @Override
                        public void run() {
                            l.onProgress(id, fTotal, fDone, progress);
                        }
                    });
                }
            }
        }
    }

    private void failed(DownloadRequest request, final int id, final int code, final String message) {
        final DownloadStatusListener l = request.getStatusListener();
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (l != null) l.onDownloadFailed(id, code, message);
            }
        });
    }
}
