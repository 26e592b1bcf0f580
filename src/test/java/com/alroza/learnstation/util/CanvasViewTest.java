/*
 * Robolectric tests of CanvasView in native graphics mode, where drawing writes real pixels that
 * getPixel can read back. setUp lays the view out as 100 by 100 with a red pen 6 pixels wide. The
 * touch helper sends one synthetic MotionEvent through dispatchTouchEvent, and stroke uses it to
 * draw a horizontal line from x 10 to x 90 at a given height. The pixel helper reads one point of
 * the canvas's current bitmap. Each test checks colours at chosen points after strokes, eraser
 * passes, a flood fill, undo, redo or clear.
 */
package com.alroza.learnstation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The drawing canvas the pen tools drive: strokes, eraser, fill, undo/redo, clear, image-object mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasViewTest {

    CanvasView canvas;

    @Before
    public void setUp() {
        canvas = new CanvasView(RuntimeEnvironment.getApplication());
        // Sets the 100 by 100 size that every pixel coordinate in these tests assumes.
        canvas.layout(0, 0, 100, 100);
        // With a width of 6, a stroke along y 50 covers about rows 47 to 53, so (50,50) turns red
        // while (50,10) stays transparent.
        canvas.setPaintStrokeWidth(6);
        canvas.setPaintStrokeColorForNativeUser(Color.RED);
        canvas.setModeToDraw();
    }

    void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and no meta keys are held.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        canvas.dispatchTouchEvent(e);
        // The event goes back to the pool once the view has handled it.
        e.recycle();
    }

    void stroke(float y) {
        touch(MotionEvent.ACTION_DOWN, 10, y);
        // Two moves between down and up give the view points at x 50 and x 90 to join into one
        // line.
        touch(MotionEvent.ACTION_MOVE, 50, y);
        touch(MotionEvent.ACTION_MOVE, 90, y);
        touch(MotionEvent.ACTION_UP, 90, y);
    }

    int pixel(int x, int y) {
        Bitmap b = canvas.getBitmap();
        int p = b.getPixel(x, y);
        b.recycle();
        return p;
    }

    @Test
    public void strokeDrawsInPenColourAndUndoRedoStepThroughIt() {
        stroke(50);
        assertEquals(Color.RED, pixel(50, 50));
        assertEquals(Color.TRANSPARENT, pixel(50, 10));

        canvas.undo();
        assertEquals(Color.TRANSPARENT, pixel(50, 50));
        canvas.redo();
        assertEquals(Color.RED, pixel(50, 50));
    }

    @Test
    public void eraserClearsWhatWasDrawn() {
        stroke(50);
        canvas.setModeToEraser();
        // The eraser pass runs along exactly the same row as the red stroke, so the red pixel at
        // (50,50) lies under it.
        stroke(50);
        assertEquals(Color.TRANSPARENT, pixel(50, 50));
    }

    @Test
    public void fillStopsAtAClosedLineAndTellsItsListener() {
        // a closed square outline from (20,20) to (80,80)
        Bitmap outline = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(4);
        p.setColor(Color.BLACK);
        // A 4-pixel outline centred on the edges at 20 and 80 puts x 20 on black, so the check of
        // (20,50) proves the line itself is not painted over.
        new Canvas(outline).drawRect(20, 20, 80, 80, p);
        // The outline has the canvas's own size, so fitting it leaves it at scale 1 and in place.
        canvas.drawBitmap(outline);
        final boolean[] told = {false};
        canvas.setOnFillListener(new CanvasView.CanvasOnFillListener() {
            @Override
            public void onFill() {
                told[0] = true;
            }
        });

        canvas.setPaintStrokeColor(Color.BLUE);
        canvas.setModeToFilling();
        // A single down touch is enough to start the fill at the centre of the square.
        touch(MotionEvent.ACTION_DOWN, 50, 50);

        assertTrue(told[0]);
        assertEquals(Color.BLUE, pixel(50, 50));
        assertEquals(Color.BLACK, pixel(20, 50));
        // (5,5) lies outside the square, so it staying transparent shows that the fill stopped at
        // the line.
        assertEquals(Color.TRANSPARENT, pixel(5, 5));
        // Undo takes back the whole fill as one step.
        canvas.undo();
        assertEquals(Color.TRANSPARENT, pixel(50, 50));
    }

    @Test
    public void imageObjectModeLeavesTouchesAlone() {
        canvas.setModeToImageObject();
        assertTrue(canvas.isInImageObjectMode());
        stroke(50);
        assertEquals(Color.TRANSPARENT, pixel(50, 50));
    }

    @Test
    public void clearAfterTheBitmapWasRecycledGivesAnEmptyCanvas() {
        stroke(50);
        // PenServiceRcanvas.clearCanvas recycles the canvas bitmap before clear()
        canvas.bitmap.recycle();
        // clear must then leave a usable bitmap: the asserts check that it is no longer recycled,
        // that it is empty and that it takes a new stroke at y 30.
        canvas.clear();
        assertFalse(canvas.bitmap.isRecycled());
        assertEquals(Color.TRANSPARENT, pixel(50, 50));
        stroke(30);
        assertEquals(Color.RED, pixel(50, 30));
    }

    @Test
    public void drawnBitmapIsFittedIntoTheCanvasBeforeAndAfterLayout() {
        CanvasView fresh = new CanvasView(RuntimeEnvironment.getApplication());
        Bitmap green = Bitmap.createBitmap(50, 25, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        // Handed over before the view has any size; the fit is only checked after layout gives it
        // 100 by 100.
        fresh.drawBitmap(green);
        fresh.layout(0, 0, 100, 100);
        // The scale is the smaller of 100/50 and 100/25, which is 2, and the 50 spare rows split
        // as 25 above and 25 below.
        Bitmap b = fresh.getBitmap();
        // 50x25 grows to 100x50, centred: rows 25..74
        assertEquals(Color.GREEN, b.getPixel(50, 50));
        // (1,30) checks that the fitted image reaches the left edge.
        assertEquals(Color.GREEN, b.getPixel(1, 30));
        assertEquals(Color.TRANSPARENT, b.getPixel(50, 10));
    }
}
