/*
 * Exercises VoiceFilterManager, which keeps custom voice filters as DuckyDspObj entries in TinyDB,
 * each keyed by its ID and listed under "CustomDspObjectsIds". The intent's extras choose the
 * flow: "Action" with "Index" creates or renames a filter, while "LongClickedIndex" opens an
 * existing filter's editor dialog. Tests drive the dialog's effect units and record a test sound
 * from a fake microphone. They play the filtered sound through the shadow media player, then check
 * the saved object, the files written and the activity's result. Recording and playback finish
 * asynchronously, so waitFor polls with real sleeps between looper idles.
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
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.alroza.flipplanet.util.DuckyDspInfos;
import com.alroza.flipplanet.util.DuckyDspObj;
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

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VoiceFilterManagerTest {

    /**
     * Rebuilt in setUp for each test over the application context.
     */
    TinyDB tinydb;

    @Before
    public void setUp() {
        tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        // Every media source reports a length of 1000 ms with no preparation delay, so the
        // filtered sound can prepare and start playing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // Clears the fake microphone so that one test's source cannot feed a later one.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Waits up to 10 s of wall time. A condition that is already true returns before any idle;
     * otherwise each round checks the deadline, idles the looper, then sleeps 20 ms.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Stores the object under its own ID, saves an 8×8 icon in the filter's VoiceFilters folder
     * and appends the ID to "CustomDspObjectsIds". The first filter stored is therefore index 0
     * and the second index 1.
     */
    DuckyDspObj storeFilter(String name) {
        DuckyDspObj dsp = new DuckyDspObj();
        dsp.name = name;
        dsp.origin = DuckyDspObj.MY_CREATED;
        dsp.iconPath = tinydb.putImage(".ToonHive/VoiceFilters/VoiceFilter-" + dsp.ID, "icon.png", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        tinydb.putObject(dsp.ID, dsp);
        ArrayList<String> ids = tinydb.getListString("CustomDspObjectsIds");
        ids.add(dsp.ID);
        tinydb.putListString("CustomDspObjectsIds", ids);
        return dsp;
    }

    /** The bar and the value text of one parameter of one effect unit in the editor. */
    static View param(Dialog editor, int unit, int param) {
        // Units and parameters are picked by child position, so these helpers depend on the order
        // in which the editor adds them.
        View unitView = ((ViewGroup) editor.findViewById(R.id.effect_units_holder)).getChildAt(unit);
        return ((ViewGroup) unitView.findViewById(R.id.unit_params_holder)).getChildAt(param);
    }

    static CheckBox unitSwitch(Dialog editor, int unit) {
        return ((ViewGroup) editor.findViewById(R.id.effect_units_holder)).getChildAt(unit).findViewById(R.id.unit_enabled_cb);
    }

    @Test
    public void aNewFilterFromTheToolBoxIsSetHeardWithItsTestSoundAndSaved() throws Exception {
        // The fake microphone returns every requested sample as 2500 and pauses 2 ms per read,
        // giving a steady nonzero signal.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) 2500);
                try { Thread.sleep(2); } catch (InterruptedException e) { }
                return size;
            }
        });
        // "addNew" with index 0 is expected to save a filter named "Voice filter 1" with an icon
        // file and to open its editor at once.
        VoiceFilterManager activity = Robolectric.buildActivity(VoiceFilterManager.class,
                new Intent().putExtra("Action", "addNew").putExtra("Index", 0)).setup().get();

        assertTrue(tinydb.getBoolean("visitedFilterEditor"));
        ArrayList<String> ids = tinydb.getListString("CustomDspObjectsIds");
        assertEquals(1, ids.size());
        assertEquals("Voice filter 1", tinydb.getObject(ids.get(0), DuckyDspObj.class).name);
        assertTrue(new File(tinydb.getObject(ids.get(0), DuckyDspObj.class).iconPath).exists());

        Dialog editor = ShadowDialog.getLatestDialog();
        assertEquals("Voice filter 1", ((EditText) editor.findViewById(R.id.filter_name_et)).getText().toString());
        unitSwitch(editor, 1).setChecked(true);                                  // Pitch
        // Enabling the unit makes its parameter rows visible.
        assertEquals(View.VISIBLE, ((View) param(editor, 1, 1).getParent()).getVisibility());
        ((SeekBar) param(editor, 1, 1).findViewById(R.id.param_seekbar)).setProgress(1000);
        // Progress 1000 on pitch shows 2.00, and the same 2.0 is what Done later saves in
        // values[1].
        assertEquals("Pitch: 2.00", ((TextView) param(editor, 1, 1).findViewById(R.id.param_value_tv)).getText().toString());

        editor.findViewById(R.id.test_sound_mic).performClick();
        // The 100 ms real sleep lets recording start. The looper clock then jumps 7 s, so any
        // delayed steps the recorder posted within that span run.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        File takes = new File(Environment.getExternalStorageDirectory(), ".ToonHive/Temp/SoundClipRecording");
        View play = editor.findViewById(R.id.test_sound_play_btn);                // shows Play once the take is kept
        waitFor(() -> shadowOf(((android.widget.ImageButton) play).getDrawable()).getCreatedFromResId() == R.drawable.ic_action_play_32);

        // Hearing the filtered sound must leave the activity's media player playing, which the
        // 1000 ms media info set in setUp allows.
        editor.findViewById(R.id.hear_filtered_sound_btn).performClick();
        waitFor(() -> activity.mediaPlayer != null && activity.mediaPlayer.isPlaying());

        editor.findViewById(R.id.doneBtn).performClick();
        waitFor(() -> activity.isFinishing());
        DuckyDspObj saved = tinydb.getObject(ids.get(0), DuckyDspObj.class);
        assertTrue(saved.pitch.enabled);
        assertEquals(2.0f, saved.pitch.values[1], 1e-6);
        // The test sound is saved per filter as VoiceFilter-<ID>-Test.wav. Both it and the
        // filtered sound must exceed 44 bytes, the size of a plain PCM WAV header, so that they
        // hold samples.
        assertTrue(saved.testSoundPath.endsWith("VoiceFilter-" + saved.ID + "-Test.wav"));
        assertTrue(new File(saved.testSoundPath).length() > 44);
        assertTrue(new File(saved.modedSoundPath).length() > 44);
        // The temporary takes folder must be empty after saving; listFiles() returns an array here
        // only if the folder exists.
        assertEquals(0, takes.listFiles().length);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void theAudioEditorsFilterOpensWithItsParametersInsideTheirRanges() throws Exception {
        // Stored in this order, Robot is index 0 and Cave is index 1, which "LongClickedIndex" 1
        // opens.
        storeFilter("Robot");
        DuckyDspObj cave = storeFilter("Cave");
        VoiceFilterManager activity = Robolectric.buildActivity(VoiceFilterManager.class,
                new Intent().putExtra("LongClickedIndex", 1)).setup().get();

        Dialog editor = ShadowDialog.getLatestDialog();
        assertEquals("Cave", ((EditText) editor.findViewById(R.id.filter_name_et)).getText().toString());
        // Reverb: the dry level and the reflection level lie below zero; the reflection level opens at its default, the bottom of its range
        View dry = param(editor, 3, 4);
        // Unit 3 is Reverb, and its parameter 4 row shows the matching info text from
        // DuckyDspInfos.
        assertEquals(new DuckyDspInfos().reverb.infos[4], ((TextView) dry.findViewById(R.id.param_info_tv)).getText().toString());
        ((SeekBar) dry.findViewById(R.id.param_seekbar)).setProgress(500);
        // Progress 500 gives -5000.00 on the dry level, which is also what gets saved in
        // values[4].
        assertEquals("Dry Level: -5000.00", ((TextView) dry.findViewById(R.id.param_value_tv)).getText().toString());
        assertEquals(0, ((SeekBar) param(editor, 3, 8).findViewById(R.id.param_seekbar)).getProgress());
        unitSwitch(editor, 3).setChecked(true);
        ((EditText) editor.findViewById(R.id.filter_name_et)).setText("Big cave");

        editor.findViewById(R.id.doneBtn).performClick();
        // No recording is involved, so a single idle is expected to let Done save and finish.
        shadowOf(Looper.getMainLooper()).idle();

        DuckyDspObj saved = tinydb.getObject(cave.ID, DuckyDspObj.class);
        assertEquals("Big cave", saved.name);
        assertTrue(saved.reverb.enabled);
        assertEquals(-5000f, saved.reverb.values[4], 1e-3);
        // The untouched reflection level saves -10000, the value its bar stood for at progress 0.
        assertEquals(-10000f, saved.reverb.values[8], 1e-3);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void renameFromTheToolBoxSavesTheNameAndCloses() {
        // Robot is index 0 and Cave index 1, so "Rename" with index 1 must change only Cave.
        DuckyDspObj first = storeFilter("Robot");
        DuckyDspObj second = storeFilter("Cave");
        VoiceFilterManager activity = Robolectric.buildActivity(VoiceFilterManager.class,
                new Intent().putExtra("Action", "Rename").putExtra("Index", 1)).setup().get();

        // The rename prompt is an alert whose custom view is the name field.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(alert).getView()).setText("Chipmunk");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Chipmunk", tinydb.getObject(second.ID, DuckyDspObj.class).name);
        assertEquals("Robot", tinydb.getObject(first.ID, DuckyDspObj.class).name);
        // Confirming saves the name, then finishes with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
