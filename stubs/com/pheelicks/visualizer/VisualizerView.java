// Stand-in for VisualizerView of the pheelicks android-visualizer library: a view that, once linked to
// a MediaPlayer, captures the player's waveform through android.media.audiofx.Visualizer and lets
// its renderers draw it. link() leaves the player's completion listener to the app.
package com.pheelicks.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

import com.pheelicks.visualizer.renderer.Renderer;

import java.util.HashSet;
import java.util.Set;

public class VisualizerView extends View {

    private byte[] mBytes;
    private final Rect mRect = new Rect();
    private final Set<Renderer> mRenderers = new HashSet<>();

    public Visualizer mVisualizer;

    public VisualizerView(Context context) {
        super(context);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisualizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** starts capturing the waveform of the player's audio session */
    public void link(MediaPlayer player) {
        if (player == null) throw new NullPointerException("Cannot link to null MediaPlayer");
        mVisualizer = new Visualizer(player.getAudioSessionId());
        int[] range = Visualizer.getCaptureSizeRange();
        mVisualizer.setCaptureSize(range != null ? range[1] : 1024);
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                updateVisualizer(bytes);
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        mVisualizer.setEnabled(true);
    }

    public void addRenderer(Renderer renderer) {
        if (renderer != null) mRenderers.add(renderer);
    }

    public void clearRenderers() {
        mRenderers.clear();
    }

    /** frees the capture; call when the player is done */
    public void release() {
        if (mVisualizer != null) mVisualizer.release();
    }

    public void updateVisualizer(byte[] bytes) {
        mBytes = bytes;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBytes == null) return;
        mRect.set(0, 0, getWidth(), getHeight());
        for (Renderer r : mRenderers) r.render(canvas, mBytes, mRect);
    }
}
