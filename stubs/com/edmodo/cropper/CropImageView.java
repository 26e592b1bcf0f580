// Stand-in for CropImageView of the edmodo cropper library (a picture with a crop frame). The served
// 1.0.1 keeps its bitmap private and has no cropImage(boolean, OnCropCompleteListener), which the app
// calls; this view shows the bitmap, frames the largest centred area of the set aspect ratio, crops
// the bitmap to that frame and rotates it.
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class CropImageView extends FrameLayout {

    public interface OnCropCompleteListener {
        void onComplete(Bitmap bitmap);
    }

    /** The bitmap shown, turned by rotateImage. */
    public Bitmap mBitmap;
    private final ImageView mImageView;
    private int mAspectRatioX = 1, mAspectRatioY = 1;
    private final Paint framePaint = new Paint();

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setAdjustViewBounds(true);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
        framePaint.setColor(Color.WHITE);
        setWillNotDraw(false);
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        mAspectRatioX = aspectRatioX;
        mAspectRatioY = aspectRatioY;
        invalidate();
    }

    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mImageView.setImageBitmap(bitmap);
        invalidate();
    }

    /** Turns the shown bitmap clockwise by degrees. */
    public void rotateImage(int degrees) {
        if (mBitmap == null) return;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        setImageBitmap(Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true));
    }

    /** The largest centred rectangle of the aspect ratio inside the bitmap, in bitmap pixels. */
    private Rect getCropRect() {
        int w = mBitmap.getWidth(), h = mBitmap.getHeight();
        int cw = w, ch = (int) ((long) w * mAspectRatioY / mAspectRatioX);
        if (ch > h) {
            ch = h;
            cw = (int) ((long) h * mAspectRatioX / mAspectRatioY);
        }
        int left = (w - cw) / 2, top = (h - ch) / 2;
        return new Rect(left, top, left + cw, top + ch);
    }

    /**
     * Crops the shown bitmap to the frame and hands the result to listener on the main thread; with
     * onCallingThread false the cutting is done on a worker thread.
     */
    public void cropImage(boolean onCallingThread, final OnCropCompleteListener listener) {
        final Bitmap source = mBitmap;
        if (onCallingThread) {
            listener.onComplete(crop(source));
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap cropped = crop(source);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(cropped);
                    }
                });
            }
        }).start();
    }

    private Bitmap crop(Bitmap source) {
        if (source == null) return null;
        Rect r = getCropRect();
        return Bitmap.createBitmap(source, r.left, r.top, r.width(), r.height());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mBitmap == null || mImageView.getWidth() == 0) return;
        float scale = Math.min(mImageView.getWidth() / (float) mBitmap.getWidth(), mImageView.getHeight() / (float) mBitmap.getHeight());
        float dx = mImageView.getLeft() + (mImageView.getWidth() - mBitmap.getWidth() * scale) / 2f;
        float dy = mImageView.getTop() + (mImageView.getHeight() - mBitmap.getHeight() * scale) / 2f;
        Rect r = getCropRect();
        canvas.drawRect(dx + r.left * scale, dy + r.top * scale, dx + r.right * scale, dy + r.bottom * scale, framePaint);
    }
}
