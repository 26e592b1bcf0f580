/*
 * Exercises ToonViewer, which shows the published toon (a Question stored under
 * Questions/QuestionObjects/<id>) named by the "questionID" extra. It also exercises ModViewer and
 * the notification MyService raises. Tests upload files through FileDriverC to get storage file
 * IDs, publish a Question that refers to them, then open the viewer and check its views, the
 * intents it starts and the TinyDB keys an import writes. The modding test builds a real project
 * zip, so the import runs end to end, from the stored source file to a new local toon with
 * rewritten paths.
 */
package com.alroza.flipplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.learnstation.MyService;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.FileDriverC;
import com.alroza.learnstation.util.MessageObj;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.sephiroth.hlistview.widget.HListView;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ToonViewerTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own context handle,
     * BasePaths and TinyDB.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final BasePaths basePaths = new BasePaths();
    private final TinyDB tinydb = new TinyDB(context);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Uploads as "bob" and returns the storage name of the uploaded file, which the tests use as a
     * file ID. The success listener only fires once idle() runs the looper; if the upload has not
     * succeeded by then, the result is null.
     */
    private String upload(File file) {
        UploadTask task = new FileDriverC("bob").uploadFile(file.getPath(), null);
        final String[] name = new String[1];
        task.addOnSuccessListener(snapshot -> name[0] = snapshot.getStorage().getName());
        idle();
        return name[0];
    }

    /**
     * Writes a question by "bob" with a fixed title and description. localToonID and versionNumber
     * 1 describe the toon inside the project zip, so a second mod of it counts as the same
     * version.
     */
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

    /**
     * Builds and fully sets up the viewer, then idles so that work it posted during setup has run
     * before the test reads its views.
     */
    private ToonViewer open(Intent intent) {
        ToonViewer viewer = Robolectric.buildActivity(ToonViewer.class, intent).setup().get();
        idle();
        return viewer;
    }

    private Intent forQuestion(String id) {
        return new Intent(context, ToonViewer.class).putExtra("questionID", id);
    }

    /** The publisher's project zip, made as ToonManager's publish makes it: its toon folder (JSON and a frame) by zip4j. */
    private File projectZip() throws Exception {
        // The publisher's own storage root, written into the toon's frame path. The modding test
        // expects the import to map such paths to this device's external storage and the new toon
        // id.
        String publisherRoot = "/storage/emulated/0";
        Toon toon = new Toon("-bobtoon-1", "Jumping frog");
        toon.externalStorageDirectory = publisherRoot;
        toon.frames.framePathList.add(publisherRoot + "/.ToonHive/Toons/Toon-bobtoon-1/Frames/frame1.png");
        // The folder is named "Toon" plus the toon id, matching the .ToonHive/Toons layout in the
        // frame path.
        File folder = new File(context.getCacheDir(), "Toon-bobtoon-1");
        new File(folder, "Frames").mkdirs();
        Files.write(new File(folder, "ToonObjectJsonString.txt").toPath(), new Gson().toJson(toon).getBytes(StandardCharsets.UTF_8));
        try (FileOutputStream out = new FileOutputStream(new File(folder, "Frames/frame1.png"))) {
            // A 4×4 PNG, so the frame is a decodable image rather than an empty file.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File zip = new File(context.getCacheDir(), "project.zip");
        // Uses zip4j's folder overload with splitting off (false, 0).
        new ZipFile(zip.getPath()).createZipFileFromFolder(folder.getPath(), new ZipParameters(), false, 0);
        return zip;
    }

    @Test
    public void aPublishedToonShowsItsTitleCreatorAndVideo() throws Exception {
        // Three arbitrary bytes are enough, since the test checks only the URI the video view
        // receives, not playback.
        File video = new File(context.getCacheDir(), "toon.mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        String videoID = upload(video);
        publish("q1", videoID, "");

        ToonViewer viewer = open(forQuestion("q1"));
        assertEquals("Jumping frog", ((TextView) viewer.findViewById(R.id.toon_title_tv)).getText().toString());
        assertEquals("A frog jumps", ((TextView) viewer.findViewById(R.id.toon_description_tv)).getText().toString());
        String source = shadowOf((VideoView) viewer.findViewById(R.id.toon_video_view)).getVideoURIString();
        // The video view's URI must end with the uploaded file's storage name.
        assertTrue(source, source.endsWith(videoID));
        // With only a video uploaded for this question, the mod button is expected to stay
        // disabled.
        assertFalse(viewer.findViewById(R.id.mod_toon_btn).isEnabled());

        // Tapping the creator's name starts an activity that carries the creator as "userName".
        viewer.findViewById(R.id.toon_creator_tv).performClick();
        Intent profile = shadowOf(viewer).getNextStartedActivity();
        assertEquals("bob", profile.getStringExtra("userName"));
    }

    @Test
    public void anUnknownToonShowsNothing() {
        // No question exists at "gone", so the title view keeps empty text.
        ToonViewer viewer = open(forQuestion("gone"));
        assertEquals("", ((TextView) viewer.findViewById(R.id.toon_title_tv)).getText().toString());
    }

    @Test
    public void moddingImportsTheToonOnceAndAsksBeforeASecondImport() throws Exception {
        // The import runs for a signed-in user who also has a record under Users.
        tinydb.putString("SignedInUser", "ann");
        User ann = new User();
        ann.name = "ann";
        basePaths.getNodePath(basePaths.Users, "ann").setValue(ann);
        // The question's source file ID is the storage name of the uploaded project zip.
        publish("q2", "", upload(projectZip()));

        ToonViewer viewer = open(forQuestion("q2"));
        // The import finishes asynchronously. The loop pumps the looper and sleeps, for up to 300
        // rounds of 20 ms, until the refresh flag appears; the assertion after it reports a
        // timeout.
        viewer.findViewById(R.id.mod_toon_btn).performClick();
        for (int i = 0; i < 300 && !tinydb.getBoolean("ToonManagerNeedsRefreshForAfterImport"); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(tinydb.getBoolean("ToonManagerNeedsRefreshForAfterImport"));
        // Once the import is done, the downloading flag must be cleared again.
        assertFalse(tinydb.getBoolean("aToonZipDownloading"));
        // The imported toon is expected at the front of allToons with a fresh id, marked as a mod
        // whose parents include q2.
        String newID = tinydb.getListString("allToons").get(0);
        Toon imported = tinydb.getObject("Toon" + newID, Toon.class);
        assertTrue(imported.isMod);
        assertTrue(imported.parentsToonDocID.contains("q2"));
        // The frame path written under the publisher's root now points into this device's external
        // storage under the new id, and the frame was actually unzipped there.
        File frame = new File(imported.frames.framePathList.get(0));
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                ".ToonHive/Toons/Toon" + newID + "/Frames/frame1.png"), frame);
        assertTrue(frame.exists());

        // the same version again is not imported without asking
        idle();
        ToonViewer again = open(forQuestion("q2"));
        again.findViewById(R.id.mod_toon_btn).performClick();
        idle();
        // Only the alert's presence is checked. It is left unanswered, so allToons must still hold
        // a single toon.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, tinydb.getListString("allToons").size());
    }

    @Test
    public void theFramesOfAnImportedToonEnlargeOnTap() throws Exception {
        // No files are uploaded for this question; it only gives the local toon a parent to point
        // at.
        publish("q3", "", "");
        File frame = new File(context.getCacheDir(), "f.png");
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(frame));
        Toon mine = new Toon("-mine-1", "My frog");
        mine.parentsToonDocID.add("q3");
        // The local toon lists q3 as a parent and has one frame, and the strip is expected to hold
        // exactly that frame.
        mine.frames.framePathList.add(frame.getPath());
        tinydb.putObject("Toon-mine-1", mine);
        java.util.ArrayList<String> all = new java.util.ArrayList<>();
        all.add("-mine-1");
        // putListString replaces the whole list, so this toon is the only one stored.
        tinydb.putListString("allToons", all);

        ToonViewer viewer = open(forQuestion("q3"));
        HListView strip = viewer.findViewById(R.id.attachments_hlv);
        assertEquals(1, strip.getAdapter().getCount());
        android.view.View row = strip.getAdapter().getView(0, null, strip);
        // Tapping the frame is expected to show it in a dialog.
        strip.performItemClick(row, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theNewModNotificationListsTheModsAndCommentsShowTheToonsMessages() throws Exception {
        tinydb.putString("SignedInUser", "ann");
        // Listing q4 among ann's asked questions makes her the owner of q4, whose new mod the
        // service should report.
        User ann = new User("ann");
        ann.askedQuestionsIDs.add("q4");
        basePaths.getNodePath(basePaths.Users, "ann").setValue(ann);
        // The mod points from q4 to the modifying question q9. It is stored both inside q9's
        // question object and pushed under q4's "mods".
        Question.Mod mod = new Question.Mod();
        mod.modderName = "cid";
        mod.modShortDescription = "greener frog";
        mod.moddedToonID = "q4";
        mod.thisModificationToonID = "q9";
        Question modToon = new Question();
        modToon.isMod = true;
        modToon.modObj = mod;
        basePaths.getNodePath(basePaths.Questions, "QuestionObjects", "q9").setValue(modToon);
        basePaths.getNodePath(basePaths.Questions, "QuestionObjects", "q4", "mods").push().setValue(mod);
        // Both messages are in the same chat, but only "nice jump" carries toonDocID q4, so the
        // comments view must list it and leave out "hello".
        MessageObj comment = new MessageObj("nice jump", "chat1", "dan", "");
        comment.toonDocID = "q4";
        basePaths.getNodePath(basePaths.Chats, "chat1", "messages").push().setValue(comment);
        MessageObj other = new MessageObj("hello", "chat1", "dan", "");
        basePaths.getNodePath(basePaths.Chats, "chat1", "messages").push().setValue(other);
        // Starts the service once (flags 0, start id 1). The loop then waits up to 300 rounds of
        // 20 ms for a notification to be posted.
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 300 && shadowOf(nm).size() == 0; i++) {
            idle();
            Thread.sleep(20);
        }

        // ModViewer is built from the intent saved in the first notification's content
        // PendingIntent, so the test opens exactly what tapping the notification would open.
        Activity mods = Robolectric.buildActivity(ModViewer.class,
                shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent()).setup().get();
        idle();
        ListView list = mods.findViewById(R.id.mods_listView);
        assertEquals(1, list.getAdapter().getCount());
        // Each row reads modder name, colon, short description. Tapping the row starts the viewer
        // for the modifying question, q9.
        assertEquals("cid: greener frog", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertEquals("q9", shadowOf(mods).getNextStartedActivity().getStringExtra("questionID"));

        // With "showComments", the same screen lists the question's comments as sender, colon,
        // text.
        Activity comments = Robolectric.buildActivity(ModViewer.class, new Intent(context, ModViewer.class)
                .putExtra("questionID", "q4").putExtra("showComments", true)).setup().get();
        idle();
        ListView commentList = comments.findViewById(R.id.mods_listView);
        assertEquals(1, commentList.getAdapter().getCount());
        assertEquals("dan: nice jump", commentList.getAdapter().getItem(0));
    }
}
