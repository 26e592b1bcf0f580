// Stands in for the Ringdroid sound picker com.ringdroid.RingdroidSelectActivity: lists the WAV
// files on external storage; the one picked is written as a 16-bit PCM WAV to the app's stored
// "toBeCutAudioPath" and the screen ends with RESULT_OK.
package com.ringdroid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class RingdroidSelectActivity extends Activity {

    private final ArrayList<String> paths = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This walks external storage for .wav files, down to five folders below the root, instead
        // of querying the media store as Ringdroid's picker does, so other audio formats never
        // appear.
        collect(Environment.getExternalStorageDirectory(), 0);
        Collections.sort(paths);
        ArrayList<String> names = new ArrayList<String>();
        for (String p : paths) names.add(new File(p).getName());
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(paths.get(position));
            }
        });
        setContentView(list);
    }

    private void collect(File dir, int depth) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null || depth > 5) return;
        for (File f : files) {
            if (f.isDirectory()) collect(f, depth + 1);
            else if (f.getName().toLowerCase().endsWith(".wav")) paths.add(f.getPath());
        }
    }

    void pick(String path) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        try {
            WavAudio.read(path).write(prefs.getString("toBeCutAudioPath", ""));
            setResult(RESULT_OK);
        } catch (IOException e) {
            Toast.makeText(this, "This sound cannot be used", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
