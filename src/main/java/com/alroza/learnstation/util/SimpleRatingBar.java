/*
 * Draws five stars side by side, each a ten-point path, and fills those whose index is below the
 * rating. A finger lifted over the row becomes a whole-star rating. Both setRating paths clamp the
 * value into 0..5, redraw and then notify the listener, so a tap and a call from code reach the
 * listener the same way.
 */
package com.alroza.learnstation.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of five stars showing a rating from 0 to 5 in steps of one star. While enabled, touching
 * the row sets the rating to the touched star and tells the listener (fromUser true); setRating
 * tells it with fromUser false.
 */
public class SimpleRatingBar extends View {

    public interface OnRatingBarChangeListener {
        void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser);
    }

    static final int NUM_STARS = 5;

    float rating = 0;
    OnRatingBarChangeListener listener;
    final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path star = new Path();

    public SimpleRatingBar(Context context) {
        this(context, null);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.rgb(0xFF, 0xB3, 0x00));
        borderPaint.setColor(Color.rgb(0xFF, 0x8F, 0x00));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2f);
    }

    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        setRating(rating, false);
    }

    void setRating(float newRating, boolean fromUser) {
        // Clamping into 0..NUM_STARS means 7 becomes 5 and -1 becomes 0, so the listener never
        // sees a value out of range.
        rating = Math.max(0, Math.min(NUM_STARS, newRating));
        invalidate();
        if (listener != null) listener.onRatingChanged(this, rating, fromUser);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled leaves the event to the parent. Otherwise every action,
        // including the down event, is consumed, which the platform needs before it will deliver
        // the later up event.
        if (!isEnabled()) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float starWidth = getWidth() / (float) NUM_STARS;
            // The ceiling of x over the star width picks the star under the finger. On a 500 px
            // row the stars are 100 px wide, so x=350 gives 3.5, rounded up to 4, and x=0 gives 0.
            // A width of zero, before layout, yields 0 rather than dividing by it.
            setRating(starWidth <= 0 ? 0 : (float) Math.ceil(event.getX() / starWidth), true);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size * NUM_STARS, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() / (float) NUM_STARS;
        // The radius is 90% of half the smaller of cell width and height, so the outer points stay
        // inside each cell.
        float r = Math.min(w, getHeight()) / 2f * 0.9f;
        for (int i = 0; i < NUM_STARS; i++) {
            float cx = w * i + w / 2f, cy = getHeight() / 2f;
            star.reset();
            for (int k = 0; k < 10; k++) {
                // Vertices start at the top (pi/2) and step 36 degrees. Even k are outer points
                // and odd k are inner points at 45% of the radius. Sine is subtracted because
                // canvas y grows downward.
                double a = Math.PI / 2 + k * Math.PI / 5;
                float rr = k % 2 == 0 ? r : r * 0.45f;
                float x = cx + (float) (rr * Math.cos(a)), y = cy - (float) (rr * Math.sin(a));
                if (k == 0) star.moveTo(x, y); else star.lineTo(x, y);
            }
            star.close();
            // With whole-number ratings, i < rating fills the first rating stars: rating 2 fills
            // i=0 and i=1, and the rest are outlined only.
            if (i < rating) canvas.drawPath(star, fillPaint);
            canvas.drawPath(star, borderPaint);
        }
    }
}
