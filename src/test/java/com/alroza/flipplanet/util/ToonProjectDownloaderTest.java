package com.alroza.flipplanet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.FileDriverC;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ToonProjectDownloaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BasePaths basePaths = new BasePaths();
    private final TinyDB tinydb = new TinyDB(context);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String upload(File file) {
        UploadTask task = new FileDriverC("bob").uploadFile(file.getPath(), null);
        final String[] name = new String[1];
        task.addOnSuccessListener(snapshot -> name[0] = snapshot.getStorage().getName());
        idle();
        return name[0];
    }

    private Question publish(String id, String videoFileID, String sourceFileID) {
        Question q = new Question();
        q.ID = id;
        q.title = "Jumping frog";
        q.description = "A frog jumps";
        q.creatorName = "bob";
        q.videoFileID = videoFileID;
        q.sourceFileID = sourceFileID;
        q.localToonID = "-bobtoon-1";
        q.versionNumber = 1;
        basePaths.getNodePath(basePaths.Questions, "QuestionObjects", id).setValue(q);
        idle();
        return q;
    }

    /** The publisher's project zip, as ToonManager makes it: the toon folder with its JSON and a frame. */
    private File projectZip() throws Exception {
        String publisherRoot = "/storage/emulated/0";
        String folder = publisherRoot + "/.ToonHive/Toons/Toon-bobtoon-1";
        Toon toon = new Toon("-bobtoon-1", "Jumping frog");
        toon.externalStorageDirectory = publisherRoot;
        toon.frames.framePathList.add(folder + "/Frames/frame1.png");
        File zip = new File(context.getCacheDir(), "project.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("Toon-bobtoon-1/ToonObjectJsonString.txt"));
            out.write(new Gson().toJson(toon).getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("Toon-bobtoon-1/Frames/frame1.png"));
            Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return zip;
    }

    @Test
    public void moddingImportsTheToonOnceAndAsksBeforeASecondImport() throws Exception {
        tinydb.putString("SignedInUser", "ann");
        User ann = new User();
        ann.name = "ann";
        basePaths.getNodePath(basePaths.Users, "ann").setValue(ann);
        Question question = publish("q2", "", upload(projectZip()));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ToonProjectDownloader(question, activity, ToonProjectDownloader.TO_MOD).modToon();
        for (int i = 0; i < 300 && !tinydb.getBoolean("ToonManagerNeedsRefreshForAfterImport"); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(tinydb.getBoolean("ToonManagerNeedsRefreshForAfterImport"));
        assertFalse(tinydb.getBoolean("aToonZipDownloading"));
        String newID = tinydb.getListString("allToons").get(0);
        Toon imported = tinydb.getObject("Toon" + newID, Toon.class);
        assertTrue(imported.isMod);
        assertTrue(imported.parentsToonDocID.contains("q2"));
        File frame = new File(imported.frames.framePathList.get(0));
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                ".ToonHive/Toons/Toon" + newID + "/Frames/frame1.png"), frame);
        assertTrue(frame.exists());

        // the same version again is not imported without asking
        idle();
        new ToonProjectDownloader(question, activity, ToonProjectDownloader.TO_MOD).modToon();
        idle();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, tinydb.getListString("allToons").size());
    }

}
