/*
 * Keeps the user's voice filters and edits them in place. dspIds and filters are parallel lists
 * read from TinyDB by loadFilters, which also rebuilds the adapter, so every save or new filter is
 * followed by a reload and earlier positions go stale. The editor dialog works directly on one
 * DuckyDspObj: checkboxes and seek bars write into its units, Hear renders a temporary copy of the
 * test sound through the effects engine and plays it, and Save copies a new take into the filter's
 * folder, renders the filter's sample, and only then stores the object. One MediaPlayer plays
 * previews and is released before each new sound and when the screen is destroyed.
 */
package com.alroza.flipplanet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alroza.flipplanet.util.DuckyDspInfos;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.DuckyDspRanges;
import com.alroza.flipplanet.util.SoundClipRecorder;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.toonhive.R;
import com.google.android.glass.sample.waveform.WaveformView;
import com.pheelicks.visualizer.VisualizerView;

import org.fmod.effects.Example;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The user's voice filters ("CustomDspObjectsIds", each a DuckyDspObj stored under its ID).
 * Started with Action "addNew" it makes a new filter and opens it; "Edit" or "Rename" with Index,
 * or "LongClickedIndex" from the audio editor, opens that filter. A filter's effect units are
 * switched on and their parameters set within DuckyDspRanges, with the help texts of
 * DuckyDspInfos; a test sound recorded with SoundClipRecorder is heard through the effects engine.
 * Started for one of those jobs, the screen closes once the job is saved; it always returns
 * RESULT_OK and leaves "visitedFilterEditor" set for the audio editor.
 */
public class VoiceFilterManager extends Activity {

    /**
     * Resolution of each parameter bar: progress 0 to 1000 maps linearly onto the range, so a
     * range of 0 to 20 moves in steps of 0.02.
     */
    static final int SEEK_STEPS = 1000;

    Context mContext;
    TinyDB tinydb;
    /**
     * IDs in list order, stored under "CustomDspObjectsIds"; filters holds the object for each ID
     * at the same index.
     */
    ArrayList<String> dspIds;
    ArrayList<DuckyDspObj> filters;
    ListView filterListView;
    FiltersAdapter filtersAdapter;
    ImageButton addFilterBtn;
    /**
     * Set when the intent asks for one edit, add or rename job; a completed save or rename then
     * finishes the activity.
     */
    boolean startedForQuickJob;
    /**
     * The effects engine reports the end of applyEffect through a single listener, which is
     * replaced before each use.
     */
    Example soundEffector;
    /**
     * At most one player exists at a time: playSound stops the previous one before creating
     * another.
     */
    MediaPlayer mediaPlayer;
    DuckyDspRanges dspRanges;
    DuckyDspInfos dspInfos;
    int screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voice_filter_manager);
        mContext = getApplicationContext();
        tinydb = new TinyDB(mContext);
        // Both are set up front, so any way of leaving, including back, reports OK to the caller.
        tinydb.putBoolean("visitedFilterEditor", true);
        setResult(RESULT_OK);
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        dspRanges = new DuckyDspRanges();
        dspInfos = new DuckyDspInfos();
        soundEffector = new Example(mContext);

        filterListView = (ListView) findViewById(R.id.voice_filter_list);
        addFilterBtn = (ImageButton) findViewById(R.id.add_voice_filter_btn);
        // Must run before the extras are read, since they index into filters.
        loadFilters();

        filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showFilterEditorDialog(position);
            }
        });
        filterListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                getTitleFromDialog(position);
                return true;
            }
        });
        addFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterEditorDialog(createNewFilter());
            }
        });

        Bundle extras = getIntent().getExtras();
        // Without extras the screen just shows the list.
        if (extras == null) return;
        int longClickedIndex = extras.getInt("LongClickedIndex", -1);
        String action = extras.getString("Action", "nothing");
        int index = extras.getInt("Index", -1);
        // LongClickedIndex is checked first; the -1 default or an index past the list size falls
        // through to the next case.
        if (longClickedIndex != -1 && longClickedIndex < filters.size()) {
            startedForQuickJob = true;
            showFilterEditorDialog(longClickedIndex);
        } else if (action.equals("addNew")) {
            startedForQuickJob = true;
            showFilterEditorDialog(createNewFilter());
        } else if (index != -1 && index < filters.size() && action.equals("Edit")) {
            startedForQuickJob = true;
            showFilterEditorDialog(index);
        } else if (index != -1 && index < filters.size() && action.equals("Rename")) {
            startedForQuickJob = true;
            getTitleFromDialog(index);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases any preview player when the screen closes.
        stopSound();
    }

    public void loadFilters() {
        // Each ID is also its own storage key; a fresh list and adapter replace the old ones.
        dspIds = tinydb.getListString("CustomDspObjectsIds");
        filters = new ArrayList<DuckyDspObj>();
        for (String id : dspIds) {
            filters.add(tinydb.getObject(id, DuckyDspObj.class));
        }
        filtersAdapter = new FiltersAdapter();
        filterListView.setAdapter(filtersAdapter);
    }

    /** A new filter with the stock icon, first in the list; returns its index (0). */
    public int createNewFilter() {
        DuckyDspObj dsp = new DuckyDspObj();
        // Names count up from the stored highest number: with "HighestVoiceFilterNum" at 4 the new
        // filter is "Voice filter 5" and 5 is stored for the next one.
        int n = tinydb.getInt("HighestVoiceFilterNum") + 1;
        dsp.name = "Voice filter " + n;
        dsp.creatorName = getCurrentUserName();
        dsp.origin = DuckyDspObj.MY_CREATED;
        dsp.externalStorageDirectory = Environment.getExternalStorageDirectory().getPath();
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.sound_wave_icon);
        // The stock icon is written into the filter's own folder under a name with its ID, and the
        // saved path is kept on the filter.
        dsp.iconPath = tinydb.putImage(getFilterFolder(dsp), "VoiceFilter-" + dsp.ID + "-Icon.png", icon);
        // Inserting at 0 puts the new filter first, which is why 0 is returned; the object is
        // stored before the ID list is written.
        dspIds.add(0, dsp.ID);
        tinydb.putObject(dsp.ID, dsp);
        tinydb.putInt("HighestVoiceFilterNum", n);
        tinydb.putListString("CustomDspObjectsIds", dspIds);
        // After the reload filters.get(0) is the new object, ready for the editor.
        loadFilters();
        return 0;
    }

    public void saveFilter(DuckyDspObj dsp) {
        // Only the object under its ID changes; the ID list stays as it is.
        tinydb.putObject(dsp.ID, dsp);
        loadFilters();
    }

    public void getTitleFromDialog(final int index) {
        final DuckyDspObj dsp = filters.get(index);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Voice filter title");
        alert.setMessage("Enter a title that describes this filter.");
        final EditText input = new EditText(this);
        input.setSingleLine();
        input.setText(dsp.name);
        alert.setView(input);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // A blank title is ignored and the old name is kept.
                String name = input.getText().toString().trim();
                if (name.equals("")) return;
                dsp.name = name;
                saveFilter(dsp);
                // In a rename job the screen closes once the name is saved.
                if (startedForQuickJob) finish();
            }
        });
        alert.setNegativeButton("Cancel", null);
        alert.show();
    }

    /** The editor of one filter: its name, its effect units, a test sound and Save. */
    public void showFilterEditorDialog(int index) {
        // The dialog changes this object directly; those changes reach storage only through Save.
        final DuckyDspObj dsp = filters.get(index);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_voice_filter_editor);
        final EditText nameEt = (EditText) dialog.findViewById(R.id.filter_name_et);
        LinearLayout unitsHolder = (LinearLayout) dialog.findViewById(R.id.effect_units_holder);
        ImageButton mic = (ImageButton) dialog.findViewById(R.id.test_sound_mic);
        ImageButton play = (ImageButton) dialog.findViewById(R.id.test_sound_play_btn);
        final ImageButton hearBtn = (ImageButton) dialog.findViewById(R.id.hear_filtered_sound_btn);
        final ImageButton saveBtn = (ImageButton) dialog.findViewById(R.id.doneBtn);
        ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.quick_progress_bar_mic);
        VisualizerView visualizerView = (VisualizerView) dialog.findViewById(R.id.visualizerView);
        WaveformView waveform = (WaveformView) dialog.findViewById(R.id.waveform_view);
        // Drives the mic, play and save buttons and the visualizers; its newest take is read from
        // customDsp.testSoundPath.
        final SoundClipRecorder recorder = new SoundClipRecorder(mic, play, saveBtn, waveform, visualizerView, pb, mContext);

        nameEt.setText(dsp.name);
        // The bars write straight into dsp's value arrays, so Hear and Save use the current
        // settings.
        addEffectUnits(unitsHolder, dsp);

        hearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String testSound = getTestSound(recorder, dsp);
                // Empty when there is neither a new take nor a saved test sound.
                if (testSound.equals("")) {
                    toast("record a test sound first");
                    return;
                }
                stopSound();
                // applyEffect is given this temp copy and the copy is then played, so the test
                // sound itself is not passed to the engine.
                final String heardPath = setupFolder(".ToonHive/Temp", "filterPreview.wav");
                copyFile(testSound, heardPath);
                // Disabled until onComplete re-enables it, posted to the UI thread because the
                // engine's callback thread is not assumed.
                hearBtn.setEnabled(false);
                soundEffector.setFilterApplicationListener(new Example.FilterApplicationListenerr() {
                    @Override
                    public void onComplete() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hearBtn.setEnabled(true);
                                playSound(heardPath);
                            }
                        });
                    }
                });
                soundEffector.applyEffect(heardPath, dsp);
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEt.getText().toString().trim();
                if (!name.equals("")) dsp.name = name;
                String testSound = getTestSound(recorder, dsp);
                // A new take has a different path and is copied into the filter's folder as its
                // lasting test sound; with no new take the paths match and this is skipped.
                if (!testSound.equals(dsp.testSoundPath)) {
                    String savedTestSound = setupFolder(getFilterFolder(dsp), "VoiceFilter-" + dsp.ID + "-Test.wav");
                    // A failed copy stops the save with the dialog open and nothing stored.
                    if (!copyFileChecked(testSound, savedTestSound)) {
                        toast("the test sound could not be saved");
                        return;
                    }
                    dsp.testSoundPath = savedTestSound;
                    // The recorder's take is deleted once it is copied.
                    tinydb.deleteImage(testSound);
                }
                stopSound();
                saveBtn.setEnabled(false);
                // Without a test sound there is nothing to render, so the filter is saved at once.
                if (dsp.testSoundPath.equals("")) {
                    filterSaved(dialog, dsp);
                    return;
                }
                // the filter's sample: its test sound heard through the filter
                dsp.modedSoundPath = setupFolder(getFilterFolder(dsp), "VoiceFilter-" + dsp.ID + "-Moded.wav");
                // The sample starts as a copy of the test sound and applyEffect then works on that
                // file.
                copyFile(dsp.testSoundPath, dsp.modedSoundPath);
                dsp.testSoundIsModed = false;
                soundEffector.setFilterApplicationListener(new Example.FilterApplicationListenerr() {
                    @Override
                    public void onComplete() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                filterSaved(dialog, dsp);
                            }
                        });
                    }
                });
                // Saving finishes only in onComplete, so Save stays disabled while the effects
                // run.
                soundEffector.applyEffect(dsp.modedSoundPath, dsp);
            }
        });

        // Any dismissal stops the recorder's recording and playback.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                recorder.stopRecording();
                recorder.stopSound();
            }
        });
        dialog.show();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Full width and 90% of the screen height: on a 1920-pixel-tall screen the dialog is 1728
        // pixels high.
        params.height = (int) (screenHeight * 0.9f);
        dialog.getWindow().setAttributes(params);
    }

    void filterSaved(Dialog dialog, DuckyDspObj dsp) {
        saveFilter(dsp);
        dialog.dismiss();
        toast("Voice filter saved \u2713");
        // In a quick job the screen closes after saving.
        if (startedForQuickJob) finish();
    }

    /** The newest take of the recorder, else the filter's own test sound ("" when there is none). */
    String getTestSound(SoundClipRecorder recorder, DuckyDspObj dsp) {
        String recorded = recorder.customDsp.testSoundPath;
        // Example: with no take ("") and a stored ".../VoiceFilter-X-Test.wav", the stored path is
        // returned.
        return recorded.equals("") ? dsp.testSoundPath : recorded;
    }

    /** One switch per effect unit of the filter, each with a bar per parameter inside its range. */
    void addEffectUnits(LinearLayout holder, final DuckyDspObj dsp) {
        // Unit numbers 0 to 10 are the cases of setUnitEnabled, so each number must match its unit
        // there.
        addEffectUnit(holder, dsp, 0, "Frequency", dsp.frequency.description, dsp.frequency.enabled, dsp.frequency.names, dsp.frequency.values, dspRanges.frequency.ranges, dspInfos.frequency.infos);
        addEffectUnit(holder, dsp, 1, "Pitch", dsp.pitch.description, dsp.pitch.enabled, dsp.pitch.names, dsp.pitch.values, dspRanges.pitch.ranges, dspInfos.pitch.infos);
        addEffectUnit(holder, dsp, 2, "Echo", dsp.echo.description, dsp.echo.enabled, dsp.echo.names, dsp.echo.values, dspRanges.echo.ranges, dspInfos.echo.infos);
        addEffectUnit(holder, dsp, 3, "Reverb", dsp.reverb.description, dsp.reverb.enabled, dsp.reverb.names, dsp.reverb.values, dspRanges.reverb.ranges, dspInfos.reverb.infos);
        addEffectUnit(holder, dsp, 4, "Chorus", dsp.chorus.description, dsp.chorus.enabled, dsp.chorus.names, dsp.chorus.values, dspRanges.chorus.ranges, dspInfos.chorus.infos);
        addEffectUnit(holder, dsp, 5, "Flange", dsp.flange.description, dsp.flange.enabled, dsp.flange.names, dsp.flange.values, dspRanges.flange.ranges, dspInfos.flange.infos);
        addEffectUnit(holder, dsp, 6, "Distortion", dsp.distortion.description, dsp.distortion.enabled, dsp.distortion.names, dsp.distortion.values, dspRanges.distortion.ranges, dspInfos.distortion.infos);
        addEffectUnit(holder, dsp, 7, "Tremolo", dsp.tremolo.description, dsp.tremolo.enabled, dsp.tremolo.names, dsp.tremolo.values, dspRanges.tremolo.ranges, dspInfos.tremolo.infos);
        addEffectUnit(holder, dsp, 8, "Low pass", dsp.lowPass.description, dsp.lowPass.enabled, dsp.lowPass.names, dsp.lowPass.values, dspRanges.lowPass.ranges, dspInfos.lowPass.infos);
        addEffectUnit(holder, dsp, 9, "High pass", dsp.highPass.description, dsp.highPass.enabled, dsp.highPass.names, dsp.highPass.values, dspRanges.highPass.ranges, dspInfos.highPass.infos);
        addEffectUnit(holder, dsp, 10, "Oscillator", dsp.oscillator.description, dsp.oscillator.enabled, dsp.oscillator.names, dsp.oscillator.values, dspRanges.oscillator.ranges, dspInfos.oscillator.infos);
    }

    void addEffectUnit(LinearLayout holder, final DuckyDspObj dsp, final int unit, String title, String description,
                       boolean enabled, String[] names, final Float[] values, DuckyDspRanges.Rg[] ranges, String[] infos) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View unitView = inflater.inflate(R.layout.voice_filter_unit, holder, false);
        CheckBox enabledCb = (CheckBox) unitView.findViewById(R.id.unit_enabled_cb);
        final LinearLayout paramsHolder = (LinearLayout) unitView.findViewById(R.id.unit_params_holder);
        ((TextView) unitView.findViewById(R.id.unit_description_tv)).setText(description);
        enabledCb.setText(title);
        enabledCb.setChecked(enabled);
        paramsHolder.setVisibility(enabled ? View.VISIBLE : View.GONE);
        enabledCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setUnitEnabled(dsp, unit, isChecked);
                paramsHolder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        // One bar per entry of values; names and ranges need at least as many entries, while
        // missing infos show as empty text.
        for (int i = 0; i < values.length; i++) {
            View paramView = inflater.inflate(R.layout.voice_filter_param, paramsHolder, false);
            final TextView valueTv = (TextView) paramView.findViewById(R.id.param_value_tv);
            SeekBar bar = (SeekBar) paramView.findViewById(R.id.param_seekbar);
            ((TextView) paramView.findViewById(R.id.param_info_tv)).setText(i < infos.length ? infos[i] : "");
            // Ordered so a range given with min above max still maps correctly.
            final float low = Math.min(ranges[i].min, ranges[i].max);
            final float high = Math.max(ranges[i].min, ranges[i].max);
            final String name = names[i];
            final int param = i;
            // The stored value is clamped first, with null becoming low, and written back into the
            // filter.
            values[i] = clamp(values[i], low, high);
            bar.setMax(SEEK_STEPS);
            // Example: range 0 to 20 with value 5 gives round(5 / 20 * 1000) = 250; a zero-width
            // range pins the bar at 0.
            bar.setProgress(high == low ? 0 : Math.round((values[i] - low) / (high - low) * SEEK_STEPS));
            valueTv.setText(formatParam(name, values[i]));
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The listener is set after the initial progress, so only later moves write
                    // back, and each move writes at once.
                    values[param] = valueAt(progress, low, high);
                    valueTv.setText(formatParam(name, values[param]));
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override public void onStopTrackingTouch(SeekBar seekBar) { }
            });
            paramsHolder.addView(paramView);
        }
        holder.addView(unitView);
    }

    static float valueAt(int progress, float low, float high) {
        // Example: progress 250 on 0 to 20 gives 0 + 20 * 250 / 1000 = 5.0.
        return low + (high - low) * progress / SEEK_STEPS;
    }

    static float clamp(Float value, float low, float high) {
        if (value == null) return low;
        // Example: 25 on 0 to 20 becomes 20, and -3 becomes 0.
        return Math.max(low, Math.min(high, value));
    }

    static String formatParam(String name, float value) {
        // Locale.US keeps a dot as decimal separator, as in "Gain: 1.50".
        return String.format(Locale.US, "%s: %.2f", name, value);
    }

    static void setUnitEnabled(DuckyDspObj dsp, int unit, boolean on) {
        // Unit numbers outside 0 to 10 change nothing.
        switch (unit) {
            case 0: dsp.frequency.enabled = on; break;
            case 1: dsp.pitch.enabled = on; break;
            case 2: dsp.echo.enabled = on; break;
            case 3: dsp.reverb.enabled = on; break;
            case 4: dsp.chorus.enabled = on; break;
            case 5: dsp.flange.enabled = on; break;
            case 6: dsp.distortion.enabled = on; break;
            case 7: dsp.tremolo.enabled = on; break;
            case 8: dsp.lowPass.enabled = on; break;
            case 9: dsp.highPass.enabled = on; break;
            case 10: dsp.oscillator.enabled = on; break;
        }
    }

    public void playSound(String path) {
        stopSound();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            // Prepared synchronously on the calling thread before playback starts.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            // A file that cannot be opened or prepared is reported with a toast and gets no
            // completion listener.
            e.printStackTrace();
            toast("this sound cannot be played");
            return;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // Releases the player when playback ends, so the next sound starts with a new one.
                stopSound();
            }
        });
    }

    public void stopSound() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    String getFilterFolder(DuckyDspObj dsp) {
        return ".ToonHive/VoiceFilters/VoiceFilter-" + dsp.ID;
    }

    public String setupFolder(String destination, String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory(), destination);
        // Creates the folder and any parents under external storage; only a path string is
        // returned, not a file.
        dir.mkdirs();
        // Example: ".ToonHive/Temp" and "filterPreview.wav" give "<external
        // storage>/.ToonHive/Temp/filterPreview.wav".
        return dir.getPath() + "/" + fileName;
    }

    public static void copyFile(String sourcePath, String destinationPath) {
        // The result is dropped here; Save calls copyFileChecked to learn whether the copy worked.
        copyFileChecked(sourcePath, destinationPath);
    }

    private static boolean copyFileChecked(String sourcePath, String destinationPath) {
        // Both streams are closed by try-with-resources, and an existing destination file is
        // overwritten.
        try (InputStream in = new FileInputStream(sourcePath); OutputStream out = new FileOutputStream(destinationPath)) {
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getCurrentUserName() {
        String userName = tinydb.getString("SignedInUser");
        // Empty becomes null, so a filter made while nobody is signed in has no creator name.
        return userName.isEmpty() ? null : userName;
    }

    public void toast(String text) {
        Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
    }

    private class FiltersAdapter extends ArrayAdapter<DuckyDspObj> {
        FiltersAdapter() {
            // Backed by the filters list itself, which is why loadFilters makes a new adapter for
            // each new list.
            super(VoiceFilterManager.this, R.layout.voice_filter_row, filters);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is offered.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.voice_filter_row, parent, false);
            // Rows are numbered from 1, and each icon is decoded from its stored path on every
            // bind.
            DuckyDspObj dsp = getItem(position);
            ((TextView) view.findViewById(R.id.widget_index)).setText("" + (position + 1));
            ((TextView) view.findViewById(R.id.filter_name_tv)).setText(dsp.name);
            ((ImageView) view.findViewById(R.id.filter_icon)).setImageBitmap(tinydb.getImage(dsp.iconPath));
            return view;
        }
    }
}
