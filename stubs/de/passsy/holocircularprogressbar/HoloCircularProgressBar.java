// Stand-in for de.passsy.holocircularprogressbar.HoloCircularProgressBar (a progress ring view):
// draws a ring whose arc shows the progress (0..1) in the progress colour.
package de.passsy.holocircularprogressbar;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class HoloCircularProgressBar extends View {
    private float progress;
    private int progressColor = Color.parseColor("#62b4f5");
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public HoloCircularProgressBar(Context context) {
        this(context, null);
    }

    public HoloCircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HoloCircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setStyle(Paint.Style.STROKE);
    }

    public float getProgress() {
        return progress;
    }

    /** progress from 0 (empty) to 1 (full ring) */
    public void setProgress(float progress) {
        // This stub clamps progress to 0..1. The library's setProgress instead keeps values above
        // 1 modulo 1 and marks the ring as overdrawn.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public int getProgressColor() {
        return progressColor;
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    /** Animates bar to progress; may be called from any thread (the animation starts on the main thread). */
    public void updateProgressBarAnimate(final HoloCircularProgressBar bar, final float progress) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator animator = ObjectAnimator.ofFloat(bar, "progress", progress);
                animator.setDuration(300);
                animator.start();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 10f);
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(progressColor);
        canvas.drawArc(oval, -90, 360 * progress, false, paint);
    }
}
