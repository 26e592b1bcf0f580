// Stands in for the Ringdroid sound editor screen com.ringdroid.RingdroidEditActivity, as the app
// drives it through its stored "wavEditorJob":
//   "cutLayer":  the stretch chosen with the start and end bars of "toBeCutAudioPath" is written as
//                a WAV to "clipBoardAudioPath";
//   "pasteClip": the WAV at "clipBoardAudioPath" is mixed into "pastingIntoLayerPath" from the time
//                chosen with the bar on.
// Done ends the screen with RESULT_OK; a failure with RESULT_CANCELED.
package com.ringdroid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Locale;

public class RingdroidEditActivity extends Activity {

    private SharedPreferences prefs;
    private String job;
    private WavAudio sound;
    private SeekBar startBar, endBar;
    private TextView info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        job = prefs.getString("wavEditorJob", "");
        String soundPath = job.equals("pasteClip") ? prefs.getString("pastingIntoLayerPath", "")
                : prefs.getString("toBeCutAudioPath", "");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        info = new TextView(this);
        root.addView(info);
        try {
            // Only 16-bit PCM WAV files open here, while Ringdroid's own editor decodes several
            // formats such as MP3 and AAC, so any other file ends the screen at this step.
            sound = WavAudio.read(soundPath);
        } catch (IOException e) {
            Toast.makeText(this, "Cannot open this sound", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int ms = (int) (sound.seconds() * 1000);
        // Plain seek bars in milliseconds take the place of Ringdroid's waveform view with its
        // draggable start and end markers.
        startBar = bar(root, "start", ms, 0);
        if (job.equals("cutLayer")) endBar = bar(root, "end", ms, ms);
        Button done = new Button(this);
        done.setTag("done");
        done.setText(job.equals("pasteClip") ? "Paste here" : "Cut");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishJob();
            }
        });
        root.addView(done);
        setContentView(root);
        showTimes();
    }

    private SeekBar bar(LinearLayout root, String tag, int max, int progress) {
        SeekBar bar = new SeekBar(this);
        bar.setTag(tag);
        bar.setMax(max);
        bar.setProgress(progress);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) { showTimes(); }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        root.addView(bar);
        return bar;
    }

    private void showTimes() {
        if (endBar != null) {
            info.setText(String.format(Locale.US, "Cut from %.2f s to %.2f s", startBar.getProgress() / 1000.0, endBar.getProgress() / 1000.0));
        } else if (startBar != null) {
            info.setText(String.format(Locale.US, "Paste at %.2f s", startBar.getProgress() / 1000.0));
        }
    }

    private void finishJob() {
        try {
            if (job.equals("cutLayer")) {
                double start = startBar.getProgress() / 1000.0, end = endBar.getProgress() / 1000.0;
                sound.cut(Math.min(start, end), Math.max(start, end)).write(prefs.getString("clipBoardAudioPath", ""));
            } else if (job.equals("pasteClip")) {
                WavAudio clip = WavAudio.read(prefs.getString("clipBoardAudioPath", ""));
                sound.mixIn(clip, startBar.getProgress() / 1000.0).write(prefs.getString("pastingIntoLayerPath", ""));
            }
            setResult(RESULT_OK, getIntent());
        } catch (IOException e) {
            Toast.makeText(this, "The sound could not be saved", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
