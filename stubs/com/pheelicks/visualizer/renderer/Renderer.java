// Stand-in for Renderer of the pheelicks android-visualizer library: draws captured audio bytes
// into a rectangle of a VisualizerView.
package com.pheelicks.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Rect;

public abstract class Renderer {

    /** bytes: 8-bit unsigned waveform samples as captured by android.media.audiofx.Visualizer */
    public abstract void render(Canvas canvas, byte[] bytes, Rect rect);
}
