/*
 * Plays a "snapshot taken" effect on an image view and then restores the editor's views. Both
 * snapshot methods run the same pulse on the main thread. The image is enlarged at once and eased
 * back to normal size over one second. At that moment a background task plays the shutter sound.
 * The image then grows again over a second and is hidden. The first variant then hides the capture
 * overlays and, after a short delay, the canvas curtain, and it may bring the page curl view back.
 */
package com.alroza.flipplanet.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alroza.flipplanet.Editor;
import com.alroza.toonhive.R;

import fi.harism.curl.CurlView;

public class AnimationBasket {

    /**
     * Only playSound uses this, to create each MediaPlayer.
     */
    Context context;
    /**
     * Each playSound call replaces this with a new player, so it only references the most recent
     * one.
     */
    MediaPlayer mediaPlayer;

    public AnimationBasket(Context context){
        this.context = context;
    }

    public void playSnapShotAnimations(final Editor mEditor,
                                       final ImageView shotImageView,
                                       final CurlView curlView,
                                       final TinyDB db,
                                       final ImageView canvasCurtain,
                                       final Bitmap curtainBitmap,
                                       final ImageView captureFrameBtn,
                                       final LinearLayout hintLayout,
                                       final LinearLayout noticeLayout,
                                       final ImageView fmgGlass,
                                       final boolean showNextFrameAfterSave
    ) {
        // Posted through AsyncJob.doOnMainThread because view animations and visibility changes
        // must happen on the UI thread.
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                shotImageView.setVisibility(View.VISIBLE);

                // scaleXBy and scaleYBy add to the current scale, so from 1 the image jumps to 1.8
                // by 1.9 with zero duration before it shrinks back.
                shotImageView.animate().scaleXBy(0.8f).scaleYBy(0.9f).setDuration(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        shotImageView.animate().scaleX(1f).scaleY(1f).setDuration(1000).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // The sound starts exactly when the image is back at normal size,
                                // and it plays off the UI thread through the task.
                                myAsyncTask tt = new myAsyncTask();
                            tt.execute();
                                // The image grows again, from 1 to 1.9 by 1.8, over one second.
                                shotImageView.animate().scaleXBy(0.9f).scaleYBy(0.8f).setDuration(1000).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Resets the scale so the next call starts from 1.
                                        // Otherwise the relative "By" offsets would build up
                                        // across snapshots.
                                        shotImageView.setScaleX(1f);
                                        shotImageView.setScaleY(1f);
                                        shotImageView.setVisibility(View.GONE);
                                        fmgGlass.setVisibility(View.GONE);
                                        // The curtain bitmap is recycled inside this call, so
                                        // callers must not reuse curtainBitmap afterwards.
                                        waitAndHideCanvasCurtain(canvasCurtain, curtainBitmap);
                                        // When the next frame is not shown after saving, the curl
                                        // view is made fully opaque and visible, and the capture
                                        // button is hidden.
                                        if(!showNextFrameAfterSave){
                                            curlView.setAlpha(1f);
                                            curlView.setVisibility(View.VISIBLE);
                                            captureFrameBtn.setVisibility(View.GONE);
                                            // The finalyzer section is only animated in while the
                                            // expand menu holder is on screen.
                                            if(mEditor.expandMenuHolder.isShown()) {
                                                mEditor.showFinalyzerSectionAnimate(true);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                });

            }
        });

    }

/**
 * Hides the curtain after 180 ms. The Handler is built without a Looper, so it posts to the
 * calling thread's looper; here that is the UI thread, from an animation end action.
 */
public void waitAndHideCanvasCurtain(final ImageView canvasCurtain, final Bitmap curtainBitmap){
    Runnable hidecurtain = new Runnable() {
        @Override
        public void run() {
            canvasCurtain.setVisibility(View.GONE);
            // The drawable is cleared before the bitmap is recycled, so the view never tries to
            // draw a recycled bitmap.
            canvasCurtain.setImageDrawable(null);
            recycleBitmap(curtainBitmap);
        }
    };
    Handler hideCurtain = new Handler();

    hideCurtain.postDelayed(hidecurtain, 180);
}

    /**
     * Runs the same pulse and sound as playSnapShotAnimations, but only shows, animates and hides
     * shotImageView, leaving every other view as it is.
     */
    public void playSnapShotAnimations2(final Editor mEditor,
                                       final ImageView shotImageView,
                                       final Bitmap shotBitmap,
                                       final ImageView canvasCurtain
    ) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                shotImageView.setVisibility(View.VISIBLE);

                shotImageView.animate().scaleXBy(0.8f).scaleYBy(0.9f).setDuration(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        shotImageView.animate().scaleX(1f).scaleY(1f).setDuration(1000).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                myAsyncTask tt = new myAsyncTask();
                                tt.execute();
                                shotImageView.animate().scaleXBy(0.9f).scaleYBy(0.8f).setDuration(1000).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        shotImageView.setScaleX(1f);
                                        shotImageView.setScaleY(1f);
                                        shotImageView.setVisibility(View.GONE);

                                    }
                                });
                            }
                        });
                    }
                });

            }
        });

    }

    /**
     * Each snapshot creates and executes a new instance, because an AsyncTask can only be executed
     * once.
     */
    class myAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
        AnimationBasket.this.playSound(R.raw.screens_shot_sound);
            return null;
        }
    }


/**
 * Creates, starts and releases a player for a raw resource id, once for each call.
 */
public void playSound(int resourceint) {

    // MediaPlayer.create returns a player that is already prepared, so start can be called right
    // away.
    mediaPlayer = MediaPlayer.create(context, resourceint);
    mediaPlayer.start();
    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The player releases itself when playback completes, so overlapping calls each free
            // their own player.
            mp.release();
        }
    });
}





    /**
     * A null bitmap is ignored, so callers can pass a curtain that was never set.
     */
    public void recycleBitmap(Bitmap bitmap){
        if(bitmap!=null){
            bitmap.recycle();
        }
    }

}
