// Stand-in for LineRenderer of the pheelicks android-visualizer library: draws the waveform as a
// line; when the sound is loud it draws with the flash paint, and with cycleColor the line's colour
// moves round the colour wheel.
package com.pheelicks.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class LineRenderer extends Renderer {

    private final Paint mPaint;
    private final Paint mFlashPaint;
    private final boolean mCycleColor;
    private float mHue = 0f;

    public LineRenderer(Paint paint, Paint flashPaint, boolean cycleColor) {
        mPaint = paint;
        mFlashPaint = flashPaint;
        mCycleColor = cycleColor;
    }

    @Override
    public void render(Canvas canvas, byte[] bytes, Rect rect) {
        if (bytes.length < 2 || rect.width() <= 0) return;
        if (mCycleColor) {
            mHue = (mHue + 2f) % 360f;
            int alpha = mPaint.getAlpha();
            mPaint.setColor(Color.HSVToColor(new float[]{mHue, 0.8f, 1f}));
            mPaint.setAlpha(alpha);
        }
        float amplitude = 0;
        for (byte b : bytes) amplitude += Math.abs((b & 0xFF) - 128);
        amplitude /= bytes.length;
        Paint paint = amplitude > 40 ? mFlashPaint : mPaint;
        float[] pts = new float[(bytes.length - 1) * 4];
        for (int i = 0; i < bytes.length - 1; i++) {
            pts[i * 4] = rect.left + rect.width() * i / (float) (bytes.length - 1);
            pts[i * 4 + 1] = rect.top + rect.height() / 2f + ((byte) ((bytes[i] & 0xFF) - 128)) * (rect.height() / 2f) / 128f;
            pts[i * 4 + 2] = rect.left + rect.width() * (i + 1) / (float) (bytes.length - 1);
            pts[i * 4 + 3] = rect.top + rect.height() / 2f + ((byte) ((bytes[i + 1] & 0xFF) - 128)) * (rect.height() / 2f) / 128f;
        }
        canvas.drawLines(pts, paint);
    }
}
