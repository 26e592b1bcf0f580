/*
 * Drives the AudioEditor activity under Robolectric against a toon stored in TinyDB under Toon7,
 * checking how its sound layers are listed, played, re-levelled, cut, pasted, recorded, mixed and
 * unlocked. Each test first stores a toon with storeToon, made of twelve blank frames and one
 * steady-level stereo WAV per layer. It then calls start, which builds the activity, waits until
 * its start-up has set passedFreeLimit and sp, and lays out the layer list so rows can be clicked.
 * Checks read back TinyDB, the WAV files on emulated external storage and the activity's own
 * fields. Helpers feed the shadow microphone a constant level and run the main looper until
 * background work posts its results.
 */
package com.alroza.flipplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.robolectric.RuntimeEnvironment;

import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.toonhive.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioEditorTest {

    /**
     * This is the folder of layer WAVs for toon 7, relative to external storage. Tests build
     * expected paths as AudioLayerN.wav under it.
     */
    static final String LAYERS = ".ToonHive/Toons/Toon7/Audios/AudioLayers/";
    TinyDB tinydb;
    File sd;

    @Before
    public void setUp() {
        tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        sd = Environment.getExternalStorageDirectory();
        // Id 7 matches the Toon7 key and the Toon7 folders that the helpers write.
        tinydb.putString("toonid", "7");
        tinydb.putBoolean("tipsHasShownOnAudioEditor", true);
        // Every shadow media player reports a 1000 ms duration and no preparation delay, matching
        // the one-second toon, so any data source plays without real media.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // The microphone source is static shadow state, so clearing it keeps one test's level from
        // feeding the next test's take.
        ShadowAudioRecord.clearSource();
    }

    // ---- helpers: a toon of 12 frames at 12 fps (one second) with the given layers ----

    Toon storeToon(short... layerLevels) throws IOException {
        Toon toon = new Toon("7", "test");
        for (int i = 0; i < 12; i++) {
            // Each frame is an 8x8 blank bitmap saved through TinyDB, and the returned path serves
            // as both frame and foreground.
            String frame = tinydb.putImage(".ToonHive/Toons/Toon7/Frames", "frame" + i + ".png", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            toon.frames.framePathList.add(frame);
            toon.frames.foregroundpathList.add(frame);
        }
        for (int i = 0; i < layerLevels.length; i++) {
            String layer = new File(sd, LAYERS + "AudioLayer" + (i + 1) + ".wav").getPath();
            // Each layer is stereo at 44.1 kHz, one second long, with every sample at the given
            // level.
            writeWav(layer, 2, 44100, layerLevels[i]);
            // Inserting each layer at index 0 leaves the list newest first. With levels 1000 and
            // 2000 the list is AudioLayer2 (2000), then AudioLayer1 (1000).
            toon.sound.auxLayerPathList.add(0, layer);
            toon.sound.layerVolumes.add(1D);
        }
        // Tests expect the next recorded or added layer to be numbered one past this count:
        // AudioLayer1 with no layers, AudioLayer2 after one.
        toon.sound.highestAudNum = layerLevels.length;
        // The toon is stored as already mixed and with a built preview. Tests that need mixing or
        // a preview build clear these flags and store the toon again.
        toon.sound.layersCompiled = true;
        toon.sound.previewVideoBuilt = true;
        toon.previewVideoPath = new File(sd, ".ToonHive/Toons/Toon7/preview.mp4").getPath();
        tinydb.putObject("Toon7", toon);
        return toon;
    }

    /** One second of a steady level (0: silence). */
    static void writeWav(String path, int channels, int rate, short level) throws IOException {
        new File(path).getParentFile().mkdirs();
        // n counts samples across both channels. With 44100 frames and 2 channels that is 88200
        // 16-bit samples, or 176400 data bytes after the 44-byte header.
        int n = rate * channels;
        byte[] b = new byte[44 + 2 * n];
        // The bytes form the standard 44-byte PCM WAV header. In order: the RIFF size (36 plus
        // data bytes), a 16-byte fmt chunk, format 1, the channel count at byte 22, the sample
        // rate, the byte rate (rate x channels x 2), the block align, 16 bits per sample at byte
        // 34, and finally the data chunk size.
        System.arraycopy("RIFF".getBytes(), 0, b, 0, 4); put32(b, 4, 36 + 2 * n);
        System.arraycopy("WAVEfmt ".getBytes(), 0, b, 8, 8); put32(b, 16, 16); b[20] = 1; b[22] = (byte) channels;
        put32(b, 24, rate); put32(b, 28, rate * channels * 2); b[32] = (byte) (channels * 2); b[34] = 16;
        System.arraycopy("data".getBytes(), 0, b, 36, 4); put32(b, 40, 2 * n);
        // Samples are little-endian, low byte first, and all hold the same level. This is why peak
        // later reads exactly that level back.
        for (int i = 0; i < n; i++) { b[44 + 2 * i] = (byte) level; b[45 + 2 * i] = (byte) (level >> 8); }
        try (FileOutputStream out = new FileOutputStream(path)) { out.write(b); }
    }

    static void put32(byte[] b, int at, int v) {
        // Writes v little-endian over four bytes starting at the given offset.
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
    }

    static int channels(String path) throws IOException {
        // Byte 22 is the low byte of the channel count, which is enough for the 1- and 2-channel
        // files used here.
        return header(path)[22];
    }

    static byte[] header(String path) throws IOException {
        byte[] h = new byte[44];
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) { in.readFully(h); }
        return h;
    }

    /** The largest sample of a 16-bit WAV. */
    static int peak(String path) throws IOException {
        byte[] b = java.nio.file.Files.readAllBytes(new File(path).toPath());
        int max = 0;
        // Scans every 16-bit sample after the header. The low byte is masked so it stays unsigned
        // while the high byte keeps its sign, which rebuilds the signed short before its absolute
        // value is taken. A trailing odd byte is skipped.
        for (int i = 44; i + 1 < b.length; i += 2) max = Math.max(max, Math.abs((short) ((b[i] & 0xFF) | (b[i + 1] << 8))));
        return max;
    }

    AudioEditor start() throws Exception {
        AudioEditor activity = Robolectric.buildActivity(AudioEditor.class).setup().get();
        // Both fields are null until the editor's start-up sets them. passedFreeLimit is a boxed
        // Boolean, so a later check on it must wait for this.
        waitFor(() -> activity.passedFreeLimit != null && activity.sp != null);
        // ListView rows exist only after measure and layout, and row() reads children by index.
        layout(activity.audioLayersLV);
        return activity;
    }

    static void layout(View v) {
        // A fixed exact size of 1000 by 2000 leaves room for every row to exist as a child. Idling
        // the looper then runs the work the layout pass posts.
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 2000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (recordings and background jobs take real time). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The ten-second limit makes the assertion fail the test instead of leaving it looping
        // forever.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs callbacks that background threads post to the main thread, and the sleep
            // gives those threads real time to get there.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void feedMicrophone(final short level) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every read fills the requested span with the one level and reports it as full.
                // The 2 ms sleep paces the recording thread so it does not spin through reads.
                Arrays.fill(data, offset, offset + size, level);
                try { Thread.sleep(2); } catch (InterruptedException e) { }
                return size;
            }
        });
    }

    /** Starts a take the way the record button does: over the preview. */
    static void startTake(AudioEditor activity) throws Exception {
        activity.findViewById(R.id.record_or_addlayer).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));   // the wave view slides in
        VideoView video = activity.findViewById(R.id.previewVideo);
        // The record button is expected to point the preview VideoView at the toon's preview
        // video.
        assertEquals(activity.toonO.previewVideoPath, shadowOf(video).getVideoPath());
        android.media.MediaPlayer videoPlayer = new android.media.MediaPlayer();
        videoPlayer.setDataSource(activity.toonO.previewVideoPath);
        videoPlayer.prepare();
        // The shadow VideoView does not prepare on its own. So a player is prepared on the same
        // path and handed to the view's prepared listener, after which the test expects recording
        // to be true.
        shadowOf(video).getOnPreparedListener().onPrepared(videoPlayer);
        // Gives the recording thread time to start before the flag is checked.
        Thread.sleep(150);
        assertTrue(activity.recording);
    }

    /** The take stops by itself at the end of the preview: one second of toon + 200 ms. */
    static void recordTake(AudioEditor activity) throws Exception {
        startTake(activity);
        // 1200 ms covers the one second of toon plus the 200 ms margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
    }

    static View row(ListView list, int child) {
        // The child index equals the adapter position only while the list is scrolled to the top,
        // as it is right after layout here.
        return list.getChildAt(child);
    }

    // ---- jobs ----

    @Test
    public void theToonsLayersAreListedNewestFirstPlayedAndRemoved() throws Exception {
        Toon toon = storeToon((short) 1000, (short) 2000);
        AudioEditor activity = start();

        ListView list = activity.audioLayersLV;
        // With layers at 1000 and 2000, list index 0 is AudioLayer2, labelled Layer 2, and index 1
        // is Layer 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Layer 2", ((TextView) row(list, 0).findViewById(R.id.layer_id)).getText().toString());
        assertEquals("Layer 1", ((TextView) row(list, 1).findViewById(R.id.layer_id)).getText().toString());

        // Row 1 is the older layer, and layerPlaying is indexed by the same list position.
        View play = row(list, 1).findViewById(R.id.play_pause_audio_layer);
        play.performClick();
        assertTrue(activity.mediaPlayer.isPlaying());
        assertTrue(activity.layerPlaying.get(1));
        // A second tap stops playback, and the editor is expected to release its player, leaving
        // the field null.
        play.performClick();
        assertEquals(null, activity.mediaPlayer);
        assertFalse(activity.layerPlaying.get(1));

        // Row 0 holds the newest layer, which is index 0 of the stored list.
        String newest = toon.sound.auxLayerPathList.get(0);
        row(list, 0).findViewById(R.id.remove_layer).performClick();

        Toon saved = tinydb.getObject("Toon7", Toon.class);
        // The saved toon keeps only the older path with one volume left and is marked edited. The
        // removed layer's file must be deleted from disk.
        assertEquals(Arrays.asList(toon.sound.auxLayerPathList.get(1)), saved.sound.auxLayerPathList);
        assertEquals(1, saved.sound.layerVolumes.size());
        assertTrue(saved.editMade);
        assertFalse(new File(newest).exists());
    }

    @Test
    public void aVoiceTakeOverThePreviewBecomesTheFirstLayerAndTheToonIsSaved() throws Exception {
        // With no layers the take becomes AudioLayer1, and the microphone level 3000 should reach
        // the file unchanged.
        storeToon();
        feedMicrophone((short) 3000);
        AudioEditor activity = start();

        recordTake(activity);
        String layer = new File(sd, LAYERS + "AudioLayer1.wav").getPath();
        waitFor(() -> new File(layer).length() > 44 && channels(layer) == 2);   // the take is made stereo

        assertEquals(Arrays.asList(layer), activity.s.auxLayerPathList);
        // The toon is saved in the background, so the stored copy is polled rather than read once.
        waitFor(() -> tinydb.getObject("Toon7", Toon.class).sound.auxLayerPathList.size() == 1);
        Toon saved = tinydb.getObject("Toon7", Toon.class);
        assertEquals(layer, saved.sound.auxLayerPathList.get(0));
        assertEquals(Arrays.asList(1D), saved.sound.layerVolumes);
        // A new layer leaves the mix out of date, which shows as layersCompiled false, and the
        // highest layer number is stored under Toon7HighestAudioNum.
        assertFalse(saved.sound.layersCompiled);
        assertEquals(1, tinydb.getInt("Toon7HighestAudioNum"));
        assertEquals(3000, peak(layer));
        // No AudioLayer0.raw file may be left beside the layers after the take.
        assertFalse(new File(sd, LAYERS + "AudioLayer0.raw").exists());
        assertEquals(1, activity.audioLayersLV.getAdapter().getCount());
    }

    @Test
    public void theVolumeButtonsReLevelTheLayerByTheRatioOfTheLevels() throws Exception {
        Toon toon = storeToon((short) 1000);
        AudioEditor activity = start();
        String layer = toon.sound.auxLayerPathList.get(0);

        // Decrease sets the volume to 0.75 and rescales the file, so a level of 1000 becomes 750.
        row(activity.audioLayersLV, 0).findViewById(R.id.decrease_volume).performClick();
        assertEquals(0.75, activity.s.layerVolumes.get(0), 1e-9);
        assertEquals(750, peak(layer));

        // Increase returns the volume to 1.0 and rescales by 1.0/0.75, so 750 becomes 1000, give
        // or take 1 for rounding. The mix is then marked out of date.
        row(activity.audioLayersLV, 0).findViewById(R.id.increase_volume).performClick();
        assertEquals(1.0, activity.s.layerVolumes.get(0), 1e-9);
        assertEquals(1000, peak(layer), 1);
        assertFalse(activity.s.layersCompiled);

        // at the top level the button does nothing
        row(activity.audioLayersLV, 0).findViewById(R.id.increase_volume).performClick();
        assertEquals(1000, peak(layer), 1);
    }

    @Test
    public void aCutStretchBecomesAClipThatIsPastedIntoALayer() throws Exception {
        Toon toon = storeToon((short) 1000);
        AudioEditor activity = start();
        String layer = toon.sound.auxLayerPathList.get(0);

        row(activity.audioLayersLV, 0).findViewById(R.id.cut_Layer).performClick();
        // The cut starts the wave editor activity named in the intent. The job name, the layer to
        // cut and a clipboard WAV path under .ToonHive/Temp are left in TinyDB for it.
        Intent cut = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ringdroid.RingdroidEditActivity", cut.getComponent().getClassName());
        assertEquals("cutLayer", tinydb.getString("wavEditorJob"));
        assertEquals(layer, tinydb.getString("toBeCutAudioPath"));
        String clipBoard = tinydb.getString("clipBoardAudioPath");
        assertTrue(clipBoard.endsWith(".ToonHive/Temp/ClipBoardAudio.wav"));

        writeWav(clipBoard, 2, 44100, (short) 500);            // what the editor cut
        // An OK result turns the clipboard into a new sound clip listed under clipIDs. It is named
        // Sound clip 1 and carries the same samples.
        shadowOf(activity).receiveResult(cut, Activity.RESULT_OK, null);
        waitFor(() -> tinydb.getListString("clipIDs").size() == 1);
        SoundClip clip = tinydb.getObject(tinydb.getListString("clipIDs").get(0), SoundClip.class);
        assertEquals("Sound clip 1", clip.name);
        assertEquals(peak(clipBoard), peak(clip.soundPath));

        // The list is laid out again after the result so the row is rebuilt and shows its paste
        // button now that a clip exists.
        layout(activity.audioLayersLV);
        View paste = row(activity.audioLayersLV, 0).findViewById(R.id.paste_audio_clip);
        assertEquals(View.VISIBLE, paste.getVisibility());
        paste.performClick();
        Intent pasteIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ringdroid.RingdroidEditActivity", pasteIntent.getComponent().getClassName());
        assertEquals("pasteClip", tinydb.getString("wavEditorJob"));
        // Pasting starts the same editor with the job pasteClip and the target layer path stored
        // in TinyDB.
        assertEquals(layer, tinydb.getString("pastingIntoLayerPath"));

        // After the paste returns, the clip is recorded on the toon and the mix is marked out of
        // date.
        shadowOf(activity).receiveResult(pasteIntent, Activity.RESULT_OK, null);
        assertFalse(activity.s.layersCompiled);
        assertTrue(activity.toonO.soundCLips.containsKey(clip.ID));
    }

    @Test
    public void layersAreAddedFromAFileOrASoundClipAndTheStoreOpens() throws Exception {
        storeToon((short) 1000);
        AudioEditor activity = start();

        activity.findViewById(R.id.record_or_addlayer).performClick();        // shows the sources
        activity.findViewById(R.id.pic_from_my_collection).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ringdroid.RingdroidSelectActivity", pick.getComponent().getClassName());
        assertEquals("pickSound", tinydb.getString("wavEditorJob"));
        String picked = tinydb.getString("toBeCutAudioPath");
        // With one layer already present, the picked sound is expected as AudioLayer2.
        assertEquals(new File(sd, LAYERS + "AudioLayer2.wav").getPath(), picked);

        writeWav(picked, 1, 44100, (short) 1200);               // the picker wrote a mono WAV
        // The shadow extractor reports the picked file as one-channel raw audio. The editor is
        // expected to rewrite it as stereo in place, so channel byte 22 reads 2.
        MediaFormat mono = MediaFormat.createAudioFormat("audio/raw", 44100, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(picked), mono, new byte[0]);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals(picked, activity.s.auxLayerPathList.get(0));
        assertEquals(2, channels(picked));

        String clipSound = new File(sd, "clip.wav").getPath();
        writeWav(clipSound, 2, 44100, (short) 700);
        // A long press opens the sound clip manager. The chosen clip's path is put under
        // PickedSoundClip before the result is delivered.
        activity.findViewById(R.id.aux_clipboard).performLongClick();
        Intent clips = shadowOf(activity).getNextStartedActivity();
        assertEquals(SoundClipManager.class.getName(), clips.getComponent().getClassName());
        tinydb.putString("PickedSoundClip", clipSound);
        shadowOf(activity).receiveResult(clips, Activity.RESULT_OK, null);

        // There are three layers now, and the clip's copy is first as AudioLayer3, with the clip's
        // level of 700.
        assertEquals(3, activity.s.auxLayerPathList.size());
        String clipLayer = activity.s.auxLayerPathList.get(0);
        assertEquals(new File(sd, LAYERS + "AudioLayer3.wav").getPath(), clipLayer);
        assertEquals(700, peak(clipLayer));
        assertTrue(activity.toonO.editMade);

        activity.findViewById(R.id.from_store).performClick();              // or from the store
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(ToolBox.class.getName(), store.getComponent().getClassName());
        // The store is the ToolBox activity, asked for sound clips with the showStore action.
        assertEquals("soundClips", store.getStringExtra("ToolType"));
        assertEquals("showStore", store.getStringExtra("Action"));
    }

    @Test
    public void aPickedMonoSoundTheChannelChangeCannotReadIsKeptAsItIs() throws Exception {
        storeToon((short) 1000);
        AudioEditor activity = start();

        activity.findViewById(R.id.record_or_addlayer).performClick();
        activity.findViewById(R.id.pic_from_my_collection).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        String picked = tinydb.getString("toBeCutAudioPath");
        writeWav(picked, 1, 44100, (short) 1200);
        byte[] sound = java.nio.file.Files.readAllBytes(new File(picked).toPath());
        sound[34] = 8;                                           // an 8-bit mono WAV
        try (FileOutputStream out = new FileOutputStream(picked)) { out.write(sound); }
        MediaFormat mono = MediaFormat.createAudioFormat("audio/raw", 44100, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(picked), mono, new byte[0]);
        // Byte 34 now gives 8 bits per sample. The picked file must still become the first layer
        // and stay byte for byte as written.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);

        assertEquals(picked, activity.s.auxLayerPathList.get(0));
        assertTrue(Arrays.equals(sound, java.nio.file.Files.readAllBytes(new File(picked).toPath())));
    }

    @Test
    public void theActiveVoiceFilterIsAppliedToTheTakeAndTheClipsPlayedAreMixedIn() throws Exception {
        storeToon();
        // One custom voice filter and one sound clip at level 4000 are stored before start. The
        // microphone feeds silence, so any sound in the take comes from the clip.
        DuckyDspObj filter = new DuckyDspObj();
        filter.iconPath = tinydb.putImage(".ToonHive/VoiceFilters", "f.png", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        tinydb.putObject(filter.ID, filter);
        tinydb.putListString("CustomDspObjectsIds", new ArrayList<>(Arrays.asList(filter.ID)));
        SoundClip clip = new SoundClip();
        clip.ID = "clip0001";
        clip.name = "Boom";
        clip.soundPath = new File(sd, "boom.wav").getPath();
        writeWav(clip.soundPath, 2, 44100, (short) 4000);
        clip.iconPath = filter.iconPath;
        tinydb.putObject(clip.ID, clip);
        tinydb.putListString("clipIDs", new ArrayList<>(Arrays.asList(clip.ID)));
        feedMicrophone((short) 0);
        AudioEditor activity = start();

        activity.findViewById(R.id.show_filters).performLongClick();        // back from the filter manager
        Intent filterManager = shadowOf(activity).getNextStartedActivity();
        assertEquals(VoiceFilterManager.class.getName(), filterManager.getComponent().getClassName());
        tinydb.putBoolean("visitedFilterEditor", true);
        // The filter grid is rebuilt after the result, so it is laid out before its first child is
        // tapped.
        shadowOf(activity).receiveResult(filterManager, Activity.RESULT_OK, null);
        GridView filters = activity.findViewById(R.id.sound_filter_list);
        layout(filters);
        filters.getChildAt(0).findViewById(R.id.the_filter_widget).performClick();
        // Tapping the first filter marks entry 0 of activeFilterList.
        assertTrue(activity.activeFilterList.get(0));

        startTake(activity);
        // The clip grid is opened while the take is running.
        activity.findViewById(R.id.aux_clipboard).performClick();          // the clips, while recording
        GridView clips = activity.findViewById(R.id.sound_clips_list);
        assertEquals(View.VISIBLE, clips.getVisibility());
        layout(clips);
        // Tapping clip 0 mid-take plays it. The short sleep and the 1200 ms idle let the take run
        // to the end of the preview.
        clips.performItemClick(clips.getChildAt(0), 0, 0);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));

        String layer = new File(sd, LAYERS + "AudioLayer1.wav").getPath();
        // A peak of 4000 with a silent microphone shows the clip was mixed into the take, and the
        // filter is expected to be switched off once the take ends.
        waitFor(() -> !activity.activeFilterList.get(0) && new File(layer).exists() && peak(layer) == 4000);
        assertTrue(activity.toonO.soundCLips.containsKey(clip.ID));
        // Both the used clip and the used filter are expected on the toon. The filter is polled
        // because it appears later than the clip.
        waitFor(() -> activity.toonO.voiceFilters.containsKey(filter.ID));
    }

    @Test
    public void aFilterIsTappedAfterTheActiveOneWasDeletedInTheFilterManager() throws Exception {
        storeToon();
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            DuckyDspObj filter = new DuckyDspObj();
            filter.iconPath = tinydb.putImage(".ToonHive/VoiceFilters", "f" + i + ".png", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            tinydb.putObject(filter.ID, filter);
            ids.add(filter.ID);
        }
        tinydb.putListString("CustomDspObjectsIds", ids);
        AudioEditor activity = start();
        GridView filters = activity.findViewById(R.id.sound_filter_list);
        layout(filters);
        // The second filter, at index 1, is made active before the manager is visited.
        filters.getChildAt(1).findViewById(R.id.the_filter_widget).performClick();
        assertTrue(activity.activeFilterList.get(1));

        activity.findViewById(R.id.show_filters).performLongClick();
        Intent filterManager = shadowOf(activity).getNextStartedActivity();
        tinydb.putListString("CustomDspObjectsIds", new ArrayList<>(ids.subList(0, 1)));   // the second one deleted there
        shadowOf(activity).receiveResult(filterManager, Activity.RESULT_OK, null);
        layout(filters);
        // Only one filter remains after the result. Tapping it at index 0 must mark entry 0 of
        // activeFilterList active.
        assertEquals(1, filters.getChildCount());
        filters.getChildAt(0).findViewById(R.id.the_filter_widget).performClick();
        assertTrue(activity.activeFilterList.get(0));
    }

    @Test
    public void allLayersAreMixedAndPlayedWithThePreview() throws Exception {
        Toon toon = storeToon((short) 1000, (short) 2000);
        // Clearing layersCompiled and marking an edit makes play mix the layers first.
        toon.sound.layersCompiled = false;
        toon.editMade = true;
        tinydb.putObject("Toon7", toon);
        AudioEditor activity = start();

        activity.findViewById(R.id.playBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String compiled = new File(sd, ".ToonHive/Toons/Toon7/Audios/compiledAudio.wav").getPath();
        assertEquals(compiled, activity.s.compiledAudioPath);
        assertTrue(activity.s.layersCompiled);
        // Layers at 1000 and 2000 give a peak of 3000, so the mix adds samples rather than
        // averaging them.
        assertEquals(3000, peak(compiled));
        assertEquals(toon.previewVideoPath, shadowOf((VideoView) activity.findViewById(R.id.previewVideo)).getVideoPath());
        // audCompileCount counts mixes, and this play made one.
        assertEquals(1, activity.toonO.audCompileCount);
    }

    @Test
    public void thePreviewVideoIsBuiltAtStartEvenWithASingleUncompiledLayer() throws Exception {
        Toon toon = storeToon((short) 1000);
        toon.sound.layersCompiled = false;
        toon.sound.previewVideoBuilt = false;
        tinydb.putObject("Toon7", toon);
        // The preview is rebuilt at start from the mix, even with one uncompiled layer.
        // compiledAudio.wav then holds that layer's level of 1000.
        AudioEditor activity = start();

        waitFor(() -> activity.s.previewVideoBuilt);
        String compiled = new File(sd, ".ToonHive/Toons/Toon7/Audios/compiledAudio.wav").getPath();
        assertEquals(1000, peak(compiled));
        assertEquals(new File(sd, ".ToonHive/Toons/Toon7/preview.mp4").getPath(), activity.toonO.previewVideoPath);
        // The play button is expected to become enabled once the preview has been built.
        waitFor(() -> activity.findViewById(R.id.playBtn).isEnabled());
    }

    @Test
    public void voiceFiltersAreLockedPastTheFreeToonsUntilPaidFromTheWallet() throws Exception {
        storeToon((short) 1000);
        // With four toon ids already voiced, the editor is expected to report passedFreeLimit.
        tinydb.putStringSet("voicedToons", new HashSet<>(Arrays.asList("1", "2", "3", "4")));
        AudioEditor activity = start();
        assertTrue(activity.passedFreeLimit);

        activity.findViewById(R.id.show_filters).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tapping the filters while locked shows the unlock dialog, recognised by its features
        // text.
        assertNotNull(dialog.findViewById(R.id.features_tv));
        dialog.findViewById(R.id.yes_unlock).performClick();        // empty wallet: billing, unpaid here
        assertFalse(tinydb.getBoolean("VoiceFiltersUnlocked"));
        assertFalse(activity.isVoiceFiltersUnlocked());

        tinydb.putString("SignedInUser", "dana");                   // a wallet is a signed-in user's
        tinydb.putFloat("myBankTotal", 12f);                        // as a store purchase leaves it
        activity.findViewById(R.id.show_filters).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_unlock).performClick();
        assertTrue(tinydb.getBoolean("VoiceFiltersUnlocked"));
        // Unlocking takes 10 from the wallet, so 12 becomes 2.
        assertEquals(2f, tinydb.getFloat("myBankTotal"), 1e-6);
    }

    @Test
    public void doneSavesAndReturnsOk() throws Exception {
        storeToon((short) 1000);
        AudioEditor activity = start();

        activity.findViewById(R.id.doneBtn).performClick();

        // Done finishes the activity with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
