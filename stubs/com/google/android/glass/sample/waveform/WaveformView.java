// Stands in for the sample waveform view com.google.android.glass.sample.waveform.WaveformView:
// draws the latest buffer of microphone samples as a line across the view.
package com.google.android.glass.sample.waveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WaveformView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private short[] samples;

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(45, 166, 203));
        paint.setStrokeWidth(2f);
    }

    /** Called from the recording thread: keeps a copy of the buffer and asks for a redraw. */
    public void updateAudioData(short[] buffer) {
        short[] copy = buffer.clone();
        synchronized (this) {
            samples = copy;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        short[] data;
        synchronized (this) {
            data = samples;
        }
        int width = getWidth();
        int height = getHeight();
        if (data == null || data.length < 2 || width == 0) return;
        float mid = height / 2f;
        float step = (float) width / (data.length - 1);
        for (int i = 1; i < data.length; i++) {
            canvas.drawLine((i - 1) * step, mid - data[i - 1] * mid / 32768f,
                    i * step, mid - data[i] * mid / 32768f, paint);
        }
    }
}
