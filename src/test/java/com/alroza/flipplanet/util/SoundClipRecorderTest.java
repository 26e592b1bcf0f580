package com.alroza.flipplanet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import org.robolectric.RuntimeEnvironment;

import com.alroza.toonhive.R;
import com.google.android.glass.sample.waveform.WaveformView;
import com.pheelicks.visualizer.VisualizerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundClipRecorderTest {

    ImageButton mic, play, done;
    SoundClipRecorder recorder;

    /** The microphone: a steady tone, a buffer every 2 ms. */
    static void feedMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) audioData[offsetInShorts + i] = (short) (i % 40 < 20 ? 8000 : -8000);
                try { Thread.sleep(2); } catch (InterruptedException e) { }
                return sizeInShorts;
            }
        });
    }

    /** Runs the main looper until the condition holds (the recording thread works in real time). */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static byte[] header(String path) throws IOException {
        byte[] h = new byte[44];
        try (FileInputStream in = new FileInputStream(path)) {
            assertEquals(44, in.read(h));
        }
        return h;
    }

    @Before
    public void setUp() {
        feedMicrophone();
        Application app = RuntimeEnvironment.getApplication();
        View dialog = LayoutInflater.from(app).inflate(R.layout.dialog_sounnd_recorder, null);
        mic = dialog.findViewById(R.id.test_sound_mic);
        play = dialog.findViewById(R.id.test_sound_play_btn);
        done = dialog.findViewById(R.id.doneBtn);
        recorder = new SoundClipRecorder(mic, play, done, (WaveformView) dialog.findViewById(R.id.waveform_view),
                (VisualizerView) dialog.findViewById(R.id.visualizerView),
                (ProgressBar) dialog.findViewById(R.id.quick_progress_bar_mic), app);
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void aTakeStopsByItselfAfterSevenSecondsAsAMonoWavTestSound() throws Exception {
        assertFalse(play.isEnabled());
        mic.performClick();
        assertFalse(done.isEnabled());
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertTrue(done.isEnabled());
        waitFor(() -> !recorder.customDsp.testSoundPath.isEmpty());

        String take = recorder.customDsp.testSoundPath;
        assertTrue(take.contains(".ToonHive/Temp/SoundClipRecording/AudioLayer"));
        byte[] h = header(take);
        assertEquals("RIFF", new String(h, 0, 4, "US-ASCII"));
        assertEquals(1, h[22]);                                  // mono
        assertEquals(44100, (h[24] & 0xFF) | (h[25] & 0xFF) << 8 | (h[26] & 0xFF) << 16);
        assertEquals(new File(take).length() - 44, (h[40] & 0xFF) | (h[41] & 0xFF) << 8 | (h[42] & 0xFF) << 16);
        assertTrue(new File(take).length() > 44);
        assertEquals(1, new File(take).getParentFile().listFiles().length); // the raw take is gone
    }

    @Test
    public void theMicPressedAgainCancelsTheTakeAndKeepsNoFile() throws Exception {
        mic.performClick();
        Thread.sleep(100);
        mic.performClick();
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), ".ToonHive/Temp/SoundClipRecording");
        waitFor(() -> folder.listFiles() != null && folder.listFiles().length == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertEquals("", recorder.customDsp.testSoundPath);
        assertFalse(done.isEnabled());
    }
}
