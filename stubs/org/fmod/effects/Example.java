// Stands in for the FMOD-based voice-effects engine org.fmod.effects.Example. No DSP engine runs
// here: applying an effect (or a timed list of effects) leaves the WAV at the path as it is, a
// playable file, and then tells the listener once, from a worker thread, that the work is done.
package org.fmod.effects;

import android.content.Context;

import com.alroza.flipplanet.util.DuckyDspObj;

import java.io.File;
import java.util.ArrayList;

public class Example {

    public interface FilterApplicationListenerr {
        void onComplete();
    }

    /** A voice filter switched on (or off, when effect is null) time ms into a recording. */
    public static class EffectAndTime {
        public int time;
        public DuckyDspObj effect;

        public EffectAndTime(int time, DuckyDspObj effect) {
            this.time = time;
            this.effect = effect;
        }
    }

    private final Context context;
    private FilterApplicationListenerr listener;

    public Example(Context context) {
        this.context = context;
    }

    public void setFilterApplicationListener(FilterApplicationListenerr listener) {
        this.listener = listener;
    }

    public FilterApplicationListenerr getFilterApplicationListener() {
        return listener;
    }

    public void applyEffect(String wavPath, DuckyDspObj effect) {
        process(wavPath);
    }

    public void applyEffects(String wavPath, ArrayList<EffectAndTime> effectsAndTimes) {
        process(wavPath);
    }

    private void process(final String wavPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!new File(wavPath).exists()) {
                    android.util.Log.w("Example", "no sound to filter at " + wavPath);
                }
                if (listener != null) listener.onComplete();
            }
        }).start();
    }
}
