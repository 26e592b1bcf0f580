package com.alroza.learnstation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.firebase.client.Firebase;
import com.google.firebase.storage.UploadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StoredFilesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private File picture(String name, int color) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private String storedName(UploadTask task) {
        final String[] name = new String[1];
        task.addOnSuccessListener(snapshot -> name[0] = snapshot.getStorage().getName());
        shadowOf(Looper.getMainLooper()).idle();
        return name[0];
    }

    private static void waitFor(ImageView view) throws InterruptedException {
        // Picasso's own drawable, not a placeholder
        for (int i = 0; i < 500 && !isLoaded(view); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // Picasso batches its answers
            Thread.sleep(10);
        }
    }

    private static boolean isLoaded(ImageView view) {
        return view.getDrawable() != null && view.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    @Test
    public void anUploadedPictureLoadsBackByItsId() throws Exception {
        FileDriverC uploader = new FileDriverC("ann");
        String id = storedName(uploader.uploadFile(picture("pic.png", 0xffff0000).getPath(), null));
        assertTrue(id.startsWith("ann-"));

        ImageView view = new ImageView(context);
        Dicasso dicasso = Dicasso.getInstance(new TinyDB(context), context);
        dicasso.setImageNoFitOntoDc(id, view);
        waitFor(view);
        assertTrue(isLoaded(view));

        // the profile picture is replaced under the same id, and evicted from the cache
        File second = picture("pic2.png", 0xff00ff00);
        assertEquals(id, storedName(uploader.updateFile(second.getPath(), id, null)));
        dicasso.evictImage(id);
        assertTrue(dicasso.uriHashMap.isEmpty());
        ImageView again = new ImageView(context);
        dicasso.setImageNoFitOntoDc(id, again);
        shadowOf(Looper.getMainLooper()).idle();
        Uri uri = dicasso.uriHashMap.get(id);
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(second.toPath()), Files.readAllBytes(new File(uri.getPath()).toPath())));
    }

    @Test
    public void aProfilePictureIsFoundThroughTheUsersRecord() throws Exception {
        Firebase.setAndroidContext(context);
        String id = storedName(new FileDriverC("bob").uploadFile(picture("me.png", 0xff0000ff).getPath(), null));
        BasePaths basePaths = new BasePaths();
        basePaths.getNodePath(basePaths.Users, "bob").child("profilePicOnDriveID").setValue(id);

        ImageView view = new ImageView(context);
        view.layout(0, 0, 40, 40);
        Dicasso dicasso = Dicasso.getInstance(new TinyDB(context), context);
        dicasso.setProfilePicOnto("bob", view);
        waitFor(view);
        assertEquals(id, dicasso.profilePicIdMap.get("bob"));
        assertTrue(isLoaded(view));
    }
}
