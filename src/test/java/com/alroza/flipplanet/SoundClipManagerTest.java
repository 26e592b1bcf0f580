/*
 * Robolectric tests for SoundClipManager that seed clips into TinyDB and external storage, start
 * the manager, lay its grid out by hand and click controls inside grid rows. Recording reads a
 * square wave from a ShadowAudioRecord source. Playback uses ShadowMediaPlayer with fixed media
 * info. After each action the tests check the clipIDs list, the stored SoundClip objects, the
 * files on disk and the activity result. The static shadow settings are reset in tearDown so one
 * test's stubs do not carry into the next.
 */
package com.alroza.flipplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.toonhive.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoundClipManagerTest {

    /**
     * Created per test against the Robolectric application, the same store the manager reads.
     */
    TinyDB tinydb;

    @Before
    public void setUp() {
        tinydb = new TinyDB(org.robolectric.RuntimeEnvironment.getApplication());
        // Every data source reports a 1000 ms duration with no preparation delay, so preparing any
        // seeded path succeeds unless an exception is registered for it.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // The recording source and the player create listener are static in Robolectric, so both
        // are cleared here.
        ShadowAudioRecord.clearSource();
        ShadowMediaPlayer.setCreateListener(null);
    }

    /** A stored clip with a short WAV and an icon, as the manager makes them. */
    SoundClip storeClip(String id, String name) throws IOException {
        // Uses the folder layout the recording test expects the manager itself to produce:
        // .ToonHive/SoundClips/SoundClip-<id>.
        File dir = new File(Environment.getExternalStorageDirectory(), ".ToonHive/SoundClips/SoundClip-" + id);
        dir.mkdirs();
        SoundClip clip = new SoundClip();
        clip.ID = id;
        clip.name = name;
        clip.origin = SoundClip.MY_CREATED;
        clip.soundPath = new File(dir, "SoundClip" + id + ".wav").getPath();
        try (FileOutputStream out = new FileOutputStream(clip.soundPath)) {
            // Only a four-byte RIFF tag is written, so the file exists without holding audio;
            // playback relies on the shadow's media info.
            out.write(new byte[] {'R', 'I', 'F', 'F'});
        }
        // putImage returns the saved icon's path, which the delete and icon-edit tests compare
        // against.
        clip.iconPath = tinydb.putImage(".ToonHive/SoundClips/SoundClip-" + id, "SoundClip-" + id + "-Icon.png",
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        tinydb.putObject(id, clip);
        // Reads the current list and appends, so clips stored in order keep that order in clipIDs.
        ArrayList<String> ids = tinydb.getListString("clipIDs");
        ids.add(clip.ID);
        tinydb.putListString("clipIDs", ids);
        return clip;
    }

    SoundClipManager start(Intent intent) {
        SoundClipManager activity = Robolectric.buildActivity(SoundClipManager.class, intent).setup().get();
        // Lays out the grid so its rows exist as child views before tests reach into them.
        layoutGrid(activity);
        return activity;
    }

    static void layoutGrid(SoundClipManager activity) {
        GridView grid = activity.findViewById(R.id.sound_clip_list);
        // Exact 1000x2000 measure specs give the grid a fixed size without a real window.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 2000);
        // Drains posted work so the adapter's rows are attached after the layout.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(SoundClipManager activity, int child) {
        // The index is a child position in the laid-out grid, re-fetched after each layoutGrid.
        return ((GridView) activity.findViewById(R.id.sound_clip_list)).getChildAt(child);
    }

    @Test
    public void aRecordedClipBecomesTheNextNumberedClipWithIconAndWavFirstInTheGrid() throws Exception {
        storeClip("aaaa1111", "Old");
        // With the highest number at 4, the next recorded clip is expected to be named Sound clip
        // 5 and to raise the counter to 5.
        tinydb.putInt("HighestSoundCLipNum", 4);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Square wave: 20 samples at +8000, then 20 at -8000, repeating every 40 samples,
                // so the take holds non-silent audio.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 40 < 20 ? 8000 : -8000);
                // A 2 ms pause per read keeps the recording thread from filling buffers without
                // end.
                try { Thread.sleep(2); } catch (InterruptedException e) { }
                return size;
            }
        });
        SoundClipManager activity = start(new Intent());

        activity.findViewById(R.id.add_sound_clips_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Starts recording from the mic button of the add dialog.
        dialog.findViewById(R.id.test_sound_mic).performClick();
        // Recording runs on a real thread and needs wall-clock time; the looper is then moved 7
        // seconds ahead in simulated time for work posted on the main thread.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        // Keeps tapping Done for up to ten real seconds, idling the looper each round, until the
        // dialog closes.
        long end = System.currentTimeMillis() + 10000;
        while (dialog.isShowing()) {            // done only takes a finished take
            assertTrue("no take", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            dialog.findViewById(R.id.doneBtn).performClick();
        }

        ArrayList<String> ids = tinydb.getListString("clipIDs");
        // The new clip goes first and the existing clip moves to index 1.
        assertEquals(2, ids.size());
        assertEquals("aaaa1111", ids.get(1));
        SoundClip clip = tinydb.getObject(ids.get(0), SoundClip.class);
        assertEquals("Sound clip 5", clip.name);
        assertEquals(5, tinydb.getInt("HighestSoundCLipNum"));
        assertEquals(SoundClip.MY_CREATED, clip.origin);
        assertTrue(clip.soundPath.endsWith(".ToonHive/SoundClips/SoundClip-" + clip.ID + "/SoundClip" + clip.ID + ".wav"));
        // A WAV header is 44 bytes, so a longer file holds recorded samples.
        assertTrue(new File(clip.soundPath).length() > 44);
        assertTrue(new File(clip.iconPath).exists());
        File takes = new File(Environment.getExternalStorageDirectory(), ".ToonHive/Temp/SoundClipRecording");
        assertEquals(0, takes.listFiles().length);   // the take was moved into the clip
        assertEquals(2, ((GridView) activity.findViewById(R.id.sound_clip_list)).getAdapter().getCount());
    }

    @Test
    public void renameFromTheToolBoxSavesTheNameAndCloses() throws Exception {
        storeClip("aaaa1111", "First");
        storeClip("bbbb2222", "Second");
        // Rename with Index 1 targets the second stored clip, bbbb2222.
        SoundClipManager activity = start(new Intent().putExtra("Action", "Rename").putExtra("Index", 1));

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(alert).getView()).setText("  Bark  ");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Bark", tinydb.getObject("bbbb2222", SoundClip.class).name);
        assertEquals("First", tinydb.getObject("aaaa1111", SoundClip.class).name);
        // A Rename launch finishes with RESULT_OK right after saving.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aRemovedClipIsDeletedOnBackEvenAfterAnotherMovedUp() throws Exception {
        SoundClip a = storeClip("aaaa1111", "A");
        SoundClip b = storeClip("bbbb2222", "B");
        SoundClip c = storeClip("cccc3333", "C");
        SoundClipManager activity = start(new Intent());

        // Marks B, the second row, for removal; the grid then shows A and C.
        row(activity, 1).findViewById(R.id.remove_layer).performClick();
        // Laid out again after each change so row() returns the current children.
        layoutGrid(activity);
        row(activity, 1).findViewById(R.id.move_up).performClick();      // C, now second in the grid
        layoutGrid(activity);
        // Back commits the changes. The expected outcome shows the removed clip is still B, though
        // C has since taken its grid position, and that only B's files and stored object are gone.
        activity.onBackPressed();

        assertEquals(Arrays.asList("cccc3333", "aaaa1111"), tinydb.getListString("clipIDs"));
        assertFalse(new File(b.soundPath).exists());
        assertFalse(new File(b.iconPath).exists());
        assertEquals(null, tinydb.getObject("bbbb2222", SoundClip.class));
        assertTrue(new File(a.soundPath).exists());
        assertTrue(new File(c.soundPath).exists());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aClipIsPlayedAndPickedForTheAudioEditor() throws Exception {
        storeClip("aaaa1111", "A");
        SoundClip b = storeClip("bbbb2222", "B");
        SoundClipManager activity = start(new Intent());

        View play = row(activity, 1).findViewById(R.id.play_pause_audio_layer);
        play.performClick();
        // The first tap starts playback; the second releases the player and leaves the field null.
        assertTrue(activity.mediaPlayer.isPlaying());
        play.performClick();
        assertEquals(null, activity.mediaPlayer);

        row(activity, 1).findViewById(R.id.pick_sound_clip_btn).performClick();

        // Picking stores the clip's sound path under PickedSoundClip and finishes with RESULT_OK.
        assertEquals(b.soundPath, tinydb.getString("PickedSoundClip"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aClipWhoseSoundFileIsMissingIsNotPlayedAndTheNextClipPlays() throws Exception {
        SoundClip a = storeClip("aaaa1111", "A");
        storeClip("bbbb2222", "B");
        new File(a.soundPath).delete();
        // Deleting the file alone does not make Robolectric fail; the registered IOException makes
        // setDataSource fail for that path, as on a device.
        ShadowMediaPlayer.addException(DataSource.toDataSource(a.soundPath), new IOException("setDataSource failed."));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT)); // start() unprepared throws, as on a device
        SoundClipManager activity = start(new Intent());

        ImageView play = row(activity, 0).findViewById(R.id.play_pause_audio_layer);
        play.performClick();
        // After the failure no player is kept, the button shows the play icon again and the row is
        // not marked as playing.
        assertEquals(null, activity.mediaPlayer);
        assertEquals(R.drawable.ic_action_play_48, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertFalse(activity.layerPlaying.get(0));

        // The next clip still plays, so one failed clip does not block the others.
        row(activity, 1).findViewById(R.id.play_pause_audio_layer).performClick();
        assertTrue(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void theStorePublishAndIconButtonsStartTheirScreens() throws Exception {
        SoundClip a = storeClip("aaaa1111", "A");
        SoundClipManager activity = start(new Intent());

        // The shop button opens ToolBox in store mode for sound clips.
        activity.findViewById(R.id.shopSoundClips_btn).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(ToolBox.class.getName(), store.getComponent().getClassName());
        assertEquals("soundClips", store.getStringExtra("ToolType"));
        assertEquals("showStore", store.getStringExtra("Action"));

        // Publish passes the clip's id to ToolBox.
        row(activity, 0).findViewById(R.id.publish_layer).performClick();
        Intent publish = shadowOf(activity).getNextStartedActivity();
        assertEquals(ToolBox.class.getName(), publish.getComponent().getClassName());
        assertEquals("publish", publish.getStringExtra("Action"));
        assertEquals("aaaa1111", publish.getStringExtra("objectID"));

        // Icon editing seeds TinyDB with the icon path and launch code 5 before starting
        // QuickCanvas, the same values QuickCanvasTest seeds.
        row(activity, 0).findViewById(R.id.edit_sound_clip_icon).performClick();
        Intent icon = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuickCanvas.class.getName(), icon.getComponent().getClassName());
        assertEquals(a.iconPath, tinydb.getString("editingImagePath"));
        assertEquals(5, tinydb.getInt("miniCanvasLaunchCode"));
    }
}
