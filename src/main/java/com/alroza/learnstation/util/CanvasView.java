/*
 * Keeps the drawing in an offscreen bitmap the size of the view and routes each touch by mode and
 * finger count: two fingers pan and zoom, one finger strokes, erases or fills. Every change first
 * pushes a snapshot onto the capped undo stack and clears redo, so undo and redo swap whole bitmap
 * copies. Pan and zoom set the view's own scale and translation, and the background view gets the
 * same values.
 */
package com.alroza.learnstation.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The plain drawing canvas PenServiceRcanvas drives: draws strokes with one finger into a bitmap
 * (pen or eraser), flood-fills the tapped area, keeps undo/redo snapshots, and pans and zooms with two
 * fingers, moving the background view below it along. In image-object mode it leaves touches to the
 * image objects.
 */
public class CanvasView extends View {

    public enum Mode {DRAW, ERASER, FILLING, IMAGE_OBJECT}

    public interface CanvasOnFillListener {
        void onFill();
    }

    /**
     * Past fifteen snapshots the oldest is dropped and recycled; each one is a full ARGB copy of
     * the view, so this cap bounds memory.
     */
    static final int MAX_HISTORY = 15;

    /** The drawing; its size follows the view's. */
    public Bitmap bitmap;
    Canvas bitmapCanvas;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    final Path path = new Path();
    Mode mode = Mode.DRAW;
    int strokeColor = Color.BLACK;
    float lastX, lastY;
    boolean stroking;
    final ArrayList<Bitmap> undoStack = new ArrayList<>();
    final ArrayList<Bitmap> redoStack = new ArrayList<>();
    /**
     * A bitmap handed to drawBitmap before the view had a size. onSizeChanged draws it and clears
     * this field, and a later call replaces an earlier one.
     */
    Bitmap pendingBitmap;
    ImageView backgroundView;
    CanvasOnFillListener fillListener;

    // two-finger pan and zoom
    boolean transforming;
    /**
     * Captured when the second finger lands; each move is applied relative to these values, not to
     * the previous move.
     */
    float startSpan, startScale, startMidX, startMidY, startTx, startTy;

    public CanvasView(Context context) {
        this(context, null);
    }

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(12);
        paint.setColor(strokeColor);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) return;
        Bitmap old = bitmap;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
        // The old drawing is copied at the top-left without scaling, so shrinking crops it and
        // growing leaves transparent space.
        if (old != null && !old.isRecycled()) bitmapCanvas.drawBitmap(old, 0, 0, null);
        if (pendingBitmap != null) {
            // Drawn without a history snapshot, so undo cannot remove it.
            drawFitted(pendingBitmap);
            pendingBitmap = null;
        }
    }

    /** Makes sure a drawable bitmap of the view's size exists (it may have been recycled). */
    boolean ensureBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) return true;
        if (getWidth() <= 0 || getHeight() <= 0) return false;
        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null && !bitmap.isRecycled()) canvas.drawBitmap(bitmap, 0, 0, null);
        // In draw mode the stroke lives only in path until the finger lifts, so it is previewed
        // here; the eraser writes straight into the bitmap instead.
        if (stroking && mode == Mode.DRAW) canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves every touch unconsumed, including the first, so the rest of that
        // gesture is not delivered here.
        if (mode == Mode.IMAGE_OBJECT) return false;
        // Once a transform starts it keeps the gesture until the last finger lifts, even if only
        // one finger remains.
        if (event.getPointerCount() >= 2 || transforming) {
            return transform(event);
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Without a size there is no bitmap to draw into, and returning false drops the
                // gesture.
                if (!ensureBitmap()) return false;
                if (mode == Mode.FILLING) {
                    saveHistory();
                    floodFill((int) x, (int) y, strokeColor);
                    invalidate();
                    if (fillListener != null) fillListener.onFill();
                    return true;
                }
                // The snapshot is taken before the stroke starts, which lets transform undo a
                // stroke that turns into a two-finger gesture.
                saveHistory();
                stroking = true;
                path.reset();
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!stroking) return true;
                // Each segment curves towards the midpoint of the last two points, which smooths
                // the line. From (10, 10) to (20, 30), the segment ends at (15, 20) with (10, 10)
                // as its control point.
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                // The whole path is redrawn on each move; clearing pixels that are already cleared
                // changes nothing.
                if (mode == Mode.ERASER) bitmapCanvas.drawPath(path, paint);
                break;
            case MotionEvent.ACTION_UP:
                if (!stroking) return true;
                // The tiny offset gives a tap without movement a nonzero length, so the round cap
                // still leaves a dot.
                path.lineTo(x + 0.01f, y);
                bitmapCanvas.drawPath(path, paint);
                path.reset();
                stroking = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                // The stroke is discarded; pixels the eraser already cleared stay cleared.
                stroking = false;
                path.reset();
                break;
        }
        invalidate();
        return true;
    }

    boolean transform(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
            if (stroking) {
                // the first finger's stroke was the start of a gesture, not a line
                stroking = false;
                path.reset();
                // undo restores the snapshot saved at the stroke's down event, removing even what
                // the eraser cleared. Clearing redo then drops the copy that undo just pushed
                // there.
                undo();
                redoStack.clear();
            }
            transforming = true;
            startSpan = span(event);
            startScale = getScaleX();
            startMidX = parentX(midX(event));
            startMidY = parentY(midY(event));
            startTx = getTranslationX();
            startTy = getTranslationY();
        } else if (action == MotionEvent.ACTION_MOVE && transforming && event.getPointerCount() >= 2) {
            // Zoom follows the ratio of finger spans, clamped to 0.5 through 8. At scale 1, a span
            // going from 100 to 250 gives 2.5, and from 100 to 1000 it stops at 8. A zero start
            // span keeps the old scale instead of dividing by zero.
            float scale = startSpan > 0 ? Math.max(0.5f, Math.min(8f, startScale * span(event) / startSpan)) : startScale;
            // the event is in the view's own (transformed) coordinates, so the movement is measured in the parent's
            float tx = startTx + (parentX(midX(event)) - startMidX);
            float ty = startTy + (parentY(midY(event)) - startMidY);
            applyTransform(this, scale, tx, ty);
            if (backgroundView != null) applyTransform(backgroundView, scale, tx, ty);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A finger lifting while others remain does not end the transform. Single-finger moves
            // are then ignored until the last finger lifts.
            transforming = false;
        }
        return true;
    }

    static void applyTransform(View v, float scale, float tx, float ty) {
        v.setScaleX(scale);
        v.setScaleY(scale);
        v.setTranslationX(tx);
        v.setTranslationY(ty);
    }

    static float span(MotionEvent e) {
        float dx = e.getX(1) - e.getX(0), dy = e.getY(1) - e.getY(0);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    static float midX(MotionEvent e) {
        return (e.getX(0) + e.getX(1)) / 2;
    }

    static float midY(MotionEvent e) {
        return (e.getY(0) + e.getY(1)) / 2;
    }

    private float parentX(float x) {
        // Maps a local x to the parent's by scaling about the pivot, then adding translation and
        // position. Left 0, pivot 100, scale 2, translation 10 and x 150 give 210.
        return getLeft() + getPivotX() + (x - getPivotX()) * getScaleX() + getTranslationX();
    }

    private float parentY(float y) {
        return getTop() + getPivotY() + (y - getPivotY()) * getScaleY() + getTranslationY();
    }

    /** Fills the area of one colour around (x, y) that the point belongs to (4-connected). */
    public void floodFill(int x, int y, int fillColor) {
        if (!ensureBitmap()) return;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (x < 0 || y < 0 || x >= w || y >= h) return;
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int target = px[y * w + x];
        // Needed because filled pixels would otherwise still match the target, and the scan would
        // never end.
        if (target == fillColor) return;
        int[] stack = new int[w * h + 1];
        int top = 0;
        stack[top++] = y * w + x;
        while (top > 0) {
            int p = stack[--top];
            int py = p / w;
            // From each seed the scan first walks left to the start of its run of target pixels,
            // then fills rightward.
            int lx = p % w;
            while (lx > 0 && px[py * w + lx - 1] == target) lx--;
            // The flags push only the first pixel of each target run in the rows above and below.
            // A seed that is already filled when popped yields an empty loop.
            boolean above = false, below = false;
            for (int cx = lx; cx < w && px[py * w + cx] == target; cx++) {
                px[py * w + cx] = fillColor;
                if (py > 0) {
                    boolean t = px[(py - 1) * w + cx] == target;
                    if (t && !above) stack[top++] = (py - 1) * w + cx;
                    above = t;
                }
                if (py < h - 1) {
                    boolean t = px[(py + 1) * w + cx] == target;
                    if (t && !below) stack[top++] = (py + 1) * w + cx;
                    below = t;
                }
            }
        }
        bitmap.setPixels(px, 0, w, 0, 0, w, h);
    }

    void saveHistory() {
        if (!ensureBitmap()) return;
        undoStack.add(bitmap.copy(Bitmap.Config.ARGB_8888, true));
        if (undoStack.size() > MAX_HISTORY) undoStack.remove(0).recycle();
        // A new change starts a new branch of history, so the redo snapshots are recycled and
        // discarded.
        for (Bitmap b : redoStack) b.recycle();
        redoStack.clear();
    }

    void restore(Bitmap snapshot) {
        ensureBitmap();
        // Cleared first because drawBitmap blends over existing pixels, and transparent parts of
        // the snapshot would otherwise keep the current drawing.
        bitmap.eraseColor(Color.TRANSPARENT);
        bitmapCanvas.drawBitmap(snapshot, 0, 0, null);
        snapshot.recycle();
        invalidate();
    }

    /** Steps back to the drawing before the last stroke, fill, clear or drawn bitmap. */
    public void undo() {
        if (undoStack.isEmpty() || !ensureBitmap()) return;
        // The current drawing goes onto redo before the snapshot replaces it; redo mirrors this
        // the other way.
        redoStack.add(bitmap.copy(Bitmap.Config.ARGB_8888, true));
        restore(undoStack.remove(undoStack.size() - 1));
    }

    public void redo() {
        if (redoStack.isEmpty() || !ensureBitmap()) return;
        undoStack.add(bitmap.copy(Bitmap.Config.ARGB_8888, true));
        restore(redoStack.remove(redoStack.size() - 1));
    }

    /** Empties the drawing (a recycled bitmap is replaced by a new one); undo brings it back. */
    public void clear() {
        // No snapshot is taken of a recycled or missing bitmap, so such a clear cannot be undone.
        if (bitmap != null && !bitmap.isRecycled()) saveHistory();
        if (!ensureBitmap()) return;
        bitmap.eraseColor(Color.TRANSPARENT);
        invalidate();
    }

    /** A copy of the drawing, which the caller may recycle. */
    public Bitmap getBitmap() {
        if (!ensureBitmap()) return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /** Draws bm over the drawing, scaled to fit the canvas and centred; before layout it waits for the size. */
    public void drawBitmap(Bitmap bm) {
        if (bm == null) return;
        if (!ensureBitmap()) {
            pendingBitmap = bm;
            return;
        }
        saveHistory();
        drawFitted(bm);
        invalidate();
    }

    void drawFitted(Bitmap bm) {
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        // The smaller ratio keeps the aspect. A 400 by 400 bitmap on a 1000 by 500 canvas scales
        // by 1.25 to 500 by 500 and lands at (250, 0) to (750, 500).
        float scale = Math.min(w / bm.getWidth(), h / bm.getHeight());
        float dw = bm.getWidth() * scale, dh = bm.getHeight() * scale;
        RectF dst = new RectF((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2);
        bitmapCanvas.drawBitmap(bm, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    public void setModeToDraw() {
        mode = Mode.DRAW;
        // Removes the eraser's CLEAR mode and reapplies the stored colour.
        paint.setXfermode(null);
        paint.setColor(strokeColor);
    }

    public void setModeToEraser() {
        mode = Mode.ERASER;
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setModeToFilling() {
        mode = Mode.FILLING;
        // Fills take their colour from strokeColor, not from the paint.
        paint.setXfermode(null);
    }

    public void setModeToImageObject() {
        mode = Mode.IMAGE_OBJECT;
    }

    public boolean isInImageObjectMode() {
        return mode == Mode.IMAGE_OBJECT;
    }

    public void setPaintStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    public void setPaintStrokeColor(int color) {
        strokeColor = color;
        paint.setColor(color);
    }

    /** The colour the user picked; pen strokes and fills use it. */
    public void setPaintStrokeColorForNativeUser(int color) {
        setPaintStrokeColor(color);
    }

    public void setPaintStyle(Paint.Style style) {
        paint.setStyle(style);
    }

    /** The view showing the background; it pans and zooms with the canvas. */
    public void setBackgroundView(ImageView view) {
        backgroundView = view;
    }

    public void setOnFillListener(CanvasOnFillListener listener) {
        fillListener = listener;
    }
}
