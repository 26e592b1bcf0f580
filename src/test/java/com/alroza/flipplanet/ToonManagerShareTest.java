/*
 * Robolectric tests that drive the ToonManager activity from a stored finished toon to its share
 * and publish results. They cover sharing as an SD video, as a GIF and in HD, and publishing to
 * the online question lists. Each test seeds TinyDB and external storage with frame PNGs, a WAV
 * sound layer and the Toon record, and registers a fake video size with the metadata shadow. It
 * then starts the activity, clicks buttons on the first grid card and on the dialogs that follow,
 * and polls the main looper until background work shows up in the UI. Assertions inspect the
 * written MP4/GIF files with jcodec, the started intents, the values saved back to TinyDB and the
 * Firebase nodes.
 */
package com.alroza.flipplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;

import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.learnstation.SignInActivity;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.Subjects;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Sharing (video or GIF) and publishing a finished toon from its card. */
@RunWith(RobolectricTestRunner.class)
public class ToonManagerShareTest {
    /**
     * Tests seed toons, the signed-in user and the wallet through this store, and read back what
     * the activity saved there.
     */
    TinyDB tinydb;
    /**
     * Robolectric's external storage root; toons live under .ToonHive and the built media under
     * its sibling folders.
     */
    File sd;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the storage roots of the first test that used it; each test has its own
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is reached by reflection and made accessible
        // before being cleared.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // nineoldandroids (YoYo) keeps its running animators per thread, and Robolectric reuses the main thread
        // but drops its queued frames between tests: an animator left running by an earlier test stays listed
        // forever and stops the frame loop, so the publish dialog's slide-out would never end
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
        tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        // Seeds the flag the manager checks for its tips, so each test starts from the state after
        // the tips were seen.
        tinydb.putBoolean("tipsHasShownOnToonManager", true);
        sd = Environment.getExternalStorageDirectory();
    }

    /**
     * Runs every task already queued on the paused main looper without moving its clock forward.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 3000 times. Each round sleeps 20 ms of real time so background threads can
        // progress, then advances the looper clock 20 ms so delayed posts and animations run. That
        // is roughly 60 s in the worst case.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        // Fails with "timed out" when the loop ended without the condition turning true.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The device's media framework reports the size of a video the app wrote. */
    static void videoSize(String path) {
        // The shadow retriever decodes nothing; registering width and height for this exact path
        // makes any retriever opened on it report 642 by 24. This must happen before the app reads
        // that path.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "642");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "24");
    }

    /** A finished toon: 84 drawn frames of 642 x 24 (wider than SD) at 12 fps (7 s) in its folder, one recorded sound layer. */
    Toon storeFinishedToon(String id) throws Exception {
        Toon toon = new Toon(id, "Jump");
        File dir = new File(sd, ".ToonHive/Toons/Toon" + id);
        dir.mkdirs();
        for (int i = 0; i < 84; i++) {
            Bitmap bm = Bitmap.createBitmap(642, 24, Bitmap.Config.ARGB_8888);
            // Alternating colours make every pair of neighbouring frames differ.
            bm.eraseColor(i % 2 == 0 ? Color.RED : Color.BLUE);
            File f = new File(dir, "frame" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The same file is registered both as the frame and as its foreground.
            toon.frames.framePathList.add(f.getPath());
            toon.frames.foregroundpathList.add(f.getPath());
        }
        // Together with progress 1f, this marks the toon as complete, so the card offers share and
        // upload.
        toon.frames.toonReachedSixPointFiveSec = true;
        toon.frames.progress = 1f;
        File layer = new File(dir, "layer.wav");
        try (FileOutputStream out = new FileOutputStream(layer)) {
            out.write(layerWav());
        }
        // The WAV is the toon's only auxiliary sound layer; the first test checks that its samples
        // reach the built video unchanged.
        toon.sound.auxLayerPathList.add(layer.getPath());
        tinydb.putObject("Toon" + id, toon);
        ArrayList<String> all = new ArrayList<>();
        all.add(id);
        // Only this id is listed, so grid position 0 is always this toon.
        tinydb.putListString("allToons", all);
        // Registered ahead of time for the path where the built video is expected, since the file
        // does not exist yet.
        videoSize(sd + "/.ToonHive/Toons/Toon" + id + "/ReadyToon.mp4");
        return toon;
    }

    /** A tenth of a second of 16-bit mono at 8 kHz: a rising ramp. */
    static byte[] layerWav() {
        // 44 header bytes plus 1600 data bytes: 800 samples of 2 bytes is 0.1 s at 8000 Hz.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + 1600).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // RIFF size is the total minus 8 (36 + 1600). The fmt chunk is 16 bytes: PCM format 1, one
        // channel, 8000 Hz, byte rate 16000 (8000 × 2), block align 2, 16 bits, then a data chunk
        // of 1600 bytes.
        b.put("RIFF".getBytes()).putInt(36 + 1600).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(1600);
        // The ramp tops out at 799 × 40 = 31960, which still fits a signed short.
        for (int i = 0; i < 800; i++) b.putShort((short) (i * 40));
        return b.array();
    }

    ToonManager start() throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible. The test then
        // waits for toonCoversLoaded before touching the grid.
        final ToonManager tm = Robolectric.buildActivity(ToonManager.class, new Intent()).setup().get();
        waitFor(() -> tm.toonCoversLoaded);
        return tm;
    }

    static View cardButton(ToonManager tm, int id) {
        GridView grid = tm.findViewById(R.id.toons_grid);
        // Asks the adapter for a fresh view of position 0 rather than finding an attached child;
        // the tests rely on that view carrying the card's click handlers.
        View card = grid.getAdapter().getView(0, null, grid);
        return card.findViewById(id);
    }

    static MP4Demuxer mp4(String path) throws Exception {
        // Reads the MP4 the app actually wrote, so track contents and frame size are checked from
        // the real file.
        return MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(path)));
    }

    static Dialog latestDialog() {
        // Idles first, so a dialog shown by a posted task already exists when the latest one is
        // fetched.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void shareSd_buildsTheVideoWithLogo_sharesItDownloadsIt_thenBuildsAndSharesTheGif() throws Exception {
        storeFinishedToon("-a-1");
        final ToonManager tm = start();

        // The share button opens the quality dialog, and SD is picked from it.
        cardButton(tm, R.id.share_toon).performClick();
        latestDialog().findViewById(R.id.sd_btn).performClick();
        final Dialog share = latestDialog();
        final View shareBtn = share.findViewById(R.id.share_nowBtn);
        // The share button stays disabled until the video with the logo is built.
        waitFor(() -> shareBtn.isEnabled());
        assertTrue(tm.sharingVideoPath.contains("ToonHiveSharedVideos/ToonWithLogo"));
        DemuxerTrack sound = mp4(tm.sharingVideoPath).getAudioTracks().get(0);
        // The first audio frame must equal the WAV's data bytes after its 44-byte header.
        assertEquals("the layer's samples", ByteBuffer.wrap(layerWav(), 44, 1600), sound.nextFrame().getData());
        Toon saved = tinydb.getObject("Toon-a-1", Toon.class);
        assertTrue(saved.toonVideoBuilt);

        shareBtn.performClick();
        // The share goes out as a chooser wrapping the actual send intent.
        Intent chooser = shadowOf(tm).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The video is exposed through the app's FileProvider authority as a content URI.
        assertEquals("com.alroza.toonhive.provider", stream.getAuthority());

        share.findViewById(R.id.download_now_Btn).performClick();
        File[] downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, downloads.length);
        assertTrue(downloads[0].getName().startsWith("ToonHiveVideo_"));
        // A download must copy the whole video: same byte length as the shared file.
        assertEquals(new File(tm.sharingVideoPath).length(), downloads[0].length());

        // The GIF build reads the size of the shared video, so that path gets its own
        // registration.
        videoSize(tm.sharingVideoPath);
        ((RadioButton) share.findViewById(R.id.share_as_gif_toggle)).setChecked(true);
        // The two toggles are exclusive, so checking GIF clears video.
        assertFalse(((RadioButton) share.findViewById(R.id.share_as_video_toggle)).isChecked());
        // The GIF preview only becomes visible once the GIF has been written.
        waitFor(() -> share.findViewById(R.id.gif_image_view).getVisibility() == View.VISIBLE);
        File gif = new File(sd, ".ToonHive/ExportMedia/ToonGif.gif");
        assertTrue(gif.length() > 0);
        shareBtn.performClick();
        Intent gifSend = shadowOf(tm).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", gifSend.getType());
        assertEquals("content", ((Uri) gifSend.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertTrue((gifSend.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        share.findViewById(R.id.download_now_Btn).performClick();
        // Filtered by extension because Downloads already holds the earlier video.
        File[] gifs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles((d, n) -> n.endsWith(".gif"));
        assertEquals(1, gifs.length);
        assertEquals(gif.length(), gifs[0].length());
        // Lets the posted toast show before its text is read.
        idle();
        assertEquals("GIF downloaded \u2713", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareHdAfterSd_isGrantedFromTheWalletElseGoesToBillingUnpaid_thenBuildsFullSize() throws Exception {
        Toon toon = storeFinishedToon("-a-1");
        toon.sound.layersCompiled = true;                      // as the audio editor leaves it after mixing
        toon.sound.compiledAudioPath = toon.sound.auxLayerPathList.get(0);
        tinydb.putObject("Toon-a-1", toon);
        ToonManager tm = start();
        cardButton(tm, R.id.share_toon).performClick();
        latestDialog().findViewById(R.id.sd_btn).performClick();
        final View sdShareBtn = latestDialog().findViewById(R.id.share_nowBtn);
        // An SD video is built first, so HD is asked for after SD.
        waitFor(() -> sdShareBtn.isEnabled());

        cardButton(tm, R.id.share_toon).performClick();
        Dialog quality = latestDialog();
        quality.findViewById(R.id.hd_btn).performClick();
        // With no signed-in user and no wallet balance, HD is refused and the quality dialog stays
        // open.
        assertTrue("unpaid: the quality dialog stays", latestDialog() == quality && quality.isShowing());
        // The key is checked exactly as written, space included.
        assertFalse(tinydb.getBoolean("hd_activated_for_ -a-1"));

        tinydb.putString("SignedInUser", "ann");
        tinydb.putFloat("myBankTotal", 5f);
        quality.findViewById(R.id.hd_btn).performClick();
        assertTrue(tinydb.getBoolean("hd_activated_for_ -a-1"));
        // HD costs one unit from the wallet: 5 becomes 4.
        assertEquals(4f, tinydb.getFloat("myBankTotal"), 0.001);
        assertFalse(quality.isShowing());
        final View shareBtn = latestDialog().findViewById(R.id.share_nowBtn);
        waitFor(() -> shareBtn.isEnabled());
        // The HD build keeps the frames' full 642-pixel width.
        assertEquals("full size", 642, mp4(tm.sharingVideoPath).getVideoTrack().getMeta().getVideoCodecMeta().getSize().getWidth());
        latestDialog().findViewById(R.id.removeLogoBtn).performClick();
        // Removing the logo then costs three more: 4 becomes 1.
        assertEquals("removing the logo is paid from the wallet", 1f, tinydb.getFloat("myBankTotal"), 0.001);
    }

    @Test
    public void publish_refusesEmptyFields_asksSignInAndContinent_thenUploadsWritesTheQuestionAndOpensTheViewer() throws Exception {
        storeFinishedToon("-a-1");
        BasePaths basePaths = new BasePaths();
        User ann = new User("ann");
        // Ann's user record must exist in the Users node before publishing.
        basePaths.getNodePath(basePaths.Users).child("ann").setValue(ann);
        ToonManager tm = start();

        View upload = cardButton(tm, R.id.upload_toon);
        assertEquals(View.VISIBLE, upload.getVisibility());
        upload.performClick();
        final Dialog publish = latestDialog();
        EditText title = publish.findViewById(R.id.toon_title_entry);
        EditText description = publish.findViewById(R.id.toon_description_entry);
        View publishBtn = publish.findViewById(R.id.readyToUploadBtn);
        assertEquals("Jump", title.getText().toString());
        // once the video is built, sign-in is asked for
        waitFor(() -> shadowOf(tm).peekNextStartedActivityForResult() != null);
        Intent signIn = shadowOf(tm).getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());

        publishBtn.performClick();
        // Still enabled means the click was rejected because the description was empty.
        assertTrue("an empty description is refused", publishBtn.isEnabled());

        tinydb.putString("SignedInUser", "ann");
        // The user is stored first, so the returned OK result finds someone signed in.
        shadowOf(tm).receiveResult(signIn, Activity.RESULT_OK, null);
        // Waits for the activity's readyToUplaoadZip flag before filling in the description.
        waitFor(() -> tm.readyToUplaoadZip);
        description.setText("A frog jumps");
        publishBtn.performClick();
        // Choosing a continent stores it under "continent" and starts the upload.
        latestDialog().findViewById(R.id.continent_europe).performClick();
        assertEquals(Subjects.Europe, tinydb.getString("continent"));
        // The button and the title are locked while the upload runs.
        assertFalse(publishBtn.isEnabled());
        assertFalse(title.isEnabled());

        final Intent[] started = new Intent[1];
        waitFor(() -> {
            // Drains every started activity and keeps only the ToonViewer intent, since other
            // activities may have been started along the way.
            for (Intent i; (i = shadowOf(tm).getNextStartedActivity()) != null; ) {
                if (i.getComponent().getClassName().equals(ToonViewer.class.getName())) started[0] = i;
            }
            return started[0] != null;
        });
        Intent viewer = started[0];
        String questionId = viewer.getStringExtra("questionID");
        assertEquals("ann-question-0", questionId);
        Toon published = tinydb.getObject("Toon-a-1", Toon.class);
        // The local toon is marked published and linked to the question id the viewer received.
        assertTrue(published.published);
        assertEquals(questionId, published.toonDocID);
        final Question[] question = new Question[1];
        final String[] listed = new String[1];
        // Listeners fire asynchronously, so their results land in the arrays and waitFor polls for
        // both.
        basePaths.getNodePath(basePaths.Questions, "QuestionObjects").child(questionId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { question[0] = snapshot.getValue(Question.class); }
            @Override public void onCancelled(FirebaseError error) { }
        });
        basePaths.getNodePath(basePaths.Questions, Subjects.Europe).child(questionId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { listed[0] = snapshot.getValue(String.class); }
            @Override public void onCancelled(FirebaseError error) { }
        });
        waitFor(() -> question[0] != null && listed[0] != null);
        assertEquals("A frog jumps", question[0].description);
        assertEquals("-a-1", question[0].localToonID);
        // The continent list stores the question id under its own key.
        assertEquals(questionId, listed[0]);
    }
}
