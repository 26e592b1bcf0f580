/*
 * Draws an amber circle centred in the view, as big as the shorter side allows, with a bold title
 * line and a smaller subtitle line centred on it. The two setters store their text and call
 * invalidate, so onDraw repaints and sizes both lines from the radius.
 */
package com.alroza.learnstation.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle with a big title line and a small subtitle line under it, as Profile shows the
 * rating average ("4.5" / "by 2 users").
 */
public class CircleView extends View {
    private String titleText = "", subtitleText = "";
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.rgb(255, 179, 0));
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setFakeBoldText(true);
        subtitlePaint.setColor(Color.WHITE);
        subtitlePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTitleText(String text) {
        titleText = text;
        invalidate();
    }

    public void setSubtitleText(String text) {
        subtitleText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        // Before layout the width or height is 0, so the radius is 0 and nothing is drawn.
        if (radius <= 0) return;
        canvas.drawCircle(cx, cy, radius, circlePaint);
        // Text sizes and baselines scale with the radius: a 200 by 100 view gives a radius of 50,
        // a title of size 30 with its baseline at y 55, and a subtitle of size 11 at y 75.
        titlePaint.setTextSize(radius * 0.6f);
        subtitlePaint.setTextSize(radius * 0.22f);
        canvas.drawText(titleText, cx, cy + radius * 0.1f, titlePaint);
        canvas.drawText(subtitleText, cx, cy + radius * 0.5f, subtitlePaint);
    }
}
