package com.alroza.flipplanet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.BackgroundObject;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.learnstation.SignInActivity;
import com.alroza.toonhive.R;
import com.pheelicks.visualizer.VisualizerView;
import com.pheelicks.visualizer.renderer.LineRenderer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class ToolBox extends Activity implements BillingProcessor.IBillingHandler {

    public ArrayList<Boolean> layerPlayingClips;
    ImageView playingBtnClips;
    public ArrayList<Boolean> playingFilterList;
    View playingFilterWidget;
    Context context;
    MediaPlayer mediaPlayer;
    int LastPlayedAsset, playingLayerIndexClips, playingIndexFilters;
    PopupMenu popupMenu;
    boolean playingFromDialog;

    public boolean showingCloudImageObjects;
    public boolean showingCloudBgObjects;
    public boolean showingCloudSclipsObjects;
    public boolean showingCloudVoiceFilters;

    private void showPopupMenuImageObject(View v, final int LClickedIndex) {
        popupMenu = new PopupMenu(context, v);
        final ImageObject io;
        if (!showingCloudImageObjects) {
            io = getIoObject(LClickedIndex);
            popupMenu.getMenu().add(0, 1, 0, "Edit");
            // Publish is offered only for local objects that are not yet published and are either
            // user-created or allowed by isSpeciallyAllowed. Cloud objects get no menu entries at
            // all, so the listener is never reached for them.
            if (!io.published)
                if (io.origin.equals(ImageObject.MY_CREATED) || isSpeciallyAllowed())
                    popupMenu.getMenu().add(0, 2, 0, "Publish");
        } else io = getCloudIoObject(LClickedIndex);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1: {//edit
                        // Stock images are told apart only by "stamp" in their path. Returning
                        // false leaves the click unconsumed after the wobble and message.
                        if (getIoPath(LClickedIndex).contains("stamp")) {
                            YoYo.with(Techniques.Wobble)
                                    .duration(300)
                                    .playOn((v));
                            toast("You cannot edit stock images");
                            return false;
                        } else {
                            Intent editImage = new Intent(ToolBox.this, Image_Object_Manager.class);
                            editImage.putExtra("Action", "Edit");
                            editImage.putExtra("Index", LClickedIndex);
                            // Request codes follow the asset type: 100 images, 200 backgrounds,
                            // 300 sound clips, 400 voice filters. Rename and Edit on the same type
                            // share a code and differ only by the "Action" extra.
                            startActivityForResult(editImage, 100);
                        }
                        return true;
                    }

                    case 2: {//publish
                        if (getCurrentUserName() != null)
                            showPublishObjectDialog(io);
                        else {
                            // Request code 500 is shared by every sign-in redirect from these
                            // menus, whatever object type started it.
                            Intent a = new Intent(ToolBox.this, SignInActivity.class);
                            startActivityForResult(a, 500);
                            toast("Sign in first");
                        }
                        return true;
                    }
                    default:
                        return true;
                }
            }
        });
        popupMenu.show();
    }

    private void showPopupMenuBackgrounds(View v, final int ClickedIndex) {
        popupMenu = new PopupMenu(context, v);
        final BackgroundObject io;
        if (!showingCloudBgObjects) {
            io = getBgObject(ClickedIndex);
            if (!io.published)
                if (io.origin.equals(BackgroundObject.MY_CREATED) || isSpeciallyAllowed())
                    popupMenu.getMenu().add(0, 2, 0, "Publish");
            popupMenu.getMenu().add(0, 1, 0, "Edit");
        } else io = getCloudBgObject(ClickedIndex);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1: {
                        // Stock backgrounds are recognised by "background" in the path and cannot
                        // be edited.
                        if (getBgPath(ClickedIndex).contains("background")) {
                            YoYo.with(Techniques.Wobble)
                                    .duration(300)
                                    .playOn((v));
                            toast("You cannot edit stock Backgrounds");
                            return false;
                        } else {
                            Intent editBg = new Intent(ToolBox.this, BackgroundManager.class);
                            editBg.putExtra("Action", "Edit");
                            editBg.putExtra("Index", ClickedIndex);
                            startActivityForResult(editBg, 200);
                        }
                        return true;
                    }
                    case 2: {//publish
                        if (getCurrentUserName() != null)
                            showPublishBgDialog(io);
                        else {
                            Intent a = new Intent(ToolBox.this, SignInActivity.class);
                            startActivityForResult(a, 500);
                            toast("Sign in first");
                        }
                        return true;
                    }
                    default:
                        return true;
                }
            }
        });
        popupMenu.show();
    }

    private void showPopupMenuSoundClips(final View view, final int ClickedIndex) {
        popupMenu = new PopupMenu(context, view);
        final SoundClip io;
        if (!showingCloudSclipsObjects) {
            io = getSoundClip(ClickedIndex);
            popupMenu.getMenu().add(0, 1, 0, "Rename");
            popupMenu.getMenu().add(0, 2, 0, "Edit");
            // Unlike images and backgrounds, sound clips and voice filters have no
            // isSpeciallyAllowed override. Only user-created, unpublished ones get Publish.
            if ((io.origin.equals(SoundClip.MY_CREATED))) {
                if (!io.published)
                    popupMenu.getMenu().add(0, 3, 0, "Publish");
            }
        } else io = getCloudScObject(ClickedIndex);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1: {//rename
                        Intent renameClip = new Intent(ToolBox.this, SoundClipManager.class);
                        renameClip.putExtra("Action", "Rename");
                        renameClip.putExtra("Index", ClickedIndex);
                        startActivityForResult(renameClip, 300);
                        return true;
                    }
                    case 2: {//edit
                        Intent editClip = new Intent(ToolBox.this, SoundClipManager.class);
                        editClip.putExtra("Action", "Edit");
                        editClip.putExtra("Index", ClickedIndex);
                        startActivityForResult(editClip, 300);
                        return true;
                    }
                    case 3: {//publish
                        if (getCurrentUserName() != null) {
                            showPublishSoundClipDialog(io);
                        } else {
                            Intent a = new Intent(ToolBox.this, SignInActivity.class);
                            startActivityForResult(a, 500);
                            toast("Sign in first");
                        }
                        return true;
                    }
                    default:
                        return true;
                }
            }
        });
        popupMenu.show();
    }

    private void showPopupMenuVoiceFilters(final View view, final int ClickedIndex) {
        popupMenu = new PopupMenu(context, view);
        final DuckyDspObj io;
        if (!showingCloudVoiceFilters) {
            io = getDspObj(ClickedIndex);
            popupMenu.getMenu().add(0, 1, 0, "Rename");
            popupMenu.getMenu().add(0, 2, 0, "Edit");
            if (io.origin.equals(DuckyDspObj.MY_CREATED)) {
                if (!io.published)
                    popupMenu.getMenu().add(0, 3, 0, "Publish");
            }
        } else io = getCloudVfObject(ClickedIndex);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1: {//rename
                        Intent renameFilter = new Intent(ToolBox.this, VoiceFilterManager.class);
                        renameFilter.putExtra("Action", "Rename");
                        renameFilter.putExtra("Index", ClickedIndex);
                        startActivityForResult(renameFilter, 400);
                        return true;
                    }
                    case 2: {//edit
                        Intent editFilter = new Intent(ToolBox.this, VoiceFilterManager.class);
                        editFilter.putExtra("Action", "Edit");
                        editFilter.putExtra("Index", ClickedIndex);
                        startActivityForResult(editFilter, 400);
                        return true;
                    }
                    case 3: {//publish

                        if (getCurrentUserName() != null) {
                            showPublishVoiceFilterDialog(io);
                        } else {
                            Intent a = new Intent(ToolBox.this, SignInActivity.class);
                            startActivityForResult(a, 500);
                            toast("Sign in first");
                        }

                        return true;
                    }

                    default:
                        return true;
                }
            }
        });
        popupMenu.show();
    }


    public void alphaOutVisualizer(final VisualizerView animateMe) {
        animateMe.animate()
                .alpha(0.0f)
                .setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Alpha goes back to 1 after the fade and the view is hidden instead, so
                        // it is fully opaque the next time it is made visible.
                        animateMe.setAlpha(1.0f);
                        animateMe.setVisibility(View.INVISIBLE);
                    }
                })
                .start();
    }


    public void playSound(String file, boolean random) {
        // An earlier player is stopped and released only while it is still playing. A prepared but
        // idle player is simply replaced by the new one without being released.
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying())
                    stopSound();
            } catch (Exception e) {//just in case the player was already released
                //do nothing
            }
        }
        mediaPlayer = new MediaPlayer();
        try {
            // A plain path is passed straight to the player. Otherwise the string is parsed as a
            // Uri and resolved through the context, as is done for cloud sources.
            if (!random)
                mediaPlayer.setDataSource(file);
            else
                mediaPlayer.setDataSource(context, Uri.parse(file));
            mediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // start() runs even when setDataSource or prepare threw and the error was only printed. In
        // that case the player is not in a prepared state when start is called.
        mediaPlayer.start();

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // LastPlayedAsset 1 means the clip list; any other value is treated as the filter
                // list. The views and indices used here are the ones stored when playback began,
                // so they must still point to that widget when playback completes.
                if (LastPlayedAsset == 1) {
                    View cond = (View) playingBtnClips.getParent();
                    VisualizerView ll = (VisualizerView) cond.findViewById(R.id.visualizerView);
                    ll.mVisualizer.setEnabled(false);
                    ll.release();
                    ll.clearRenderers();
                    alphaOutVisualizer(ll);
                    // Audio played from a dialog has no list row whose play flag needs clearing.
                    if (!playingFromDialog)
                        layerPlayingClips.set(playingLayerIndexClips, false);
                    playingBtnClips.setImageResource(R.drawable.ic_action_play_48);
                } else {
                    VisualizerView visualizer = (VisualizerView) playingFilterWidget.findViewById(R.id.visualizerView);
                    visualizer.mVisualizer.setEnabled(false);
                    visualizer.release();
                    visualizer.clearRenderers();
                    alphaOutVisualizer(visualizer);

                    if (!playingFromDialog)
                        playingFilterList.set(playingIndexFilters, false);
                    TextView filterName = (TextView) playingFilterWidget.findViewById(R.id.filter_name_tv);
                    YoYo.with(Techniques.FlipInX)
                            .duration(350)
                            .playOn(filterName);
                }
                // The callback's player and the field are normally the same object, so the second
                // release can hit an already-released player. That case is swallowed here.
                mp.release();
                try {
                    mediaPlayer.release();
                } catch (Exception e) {//just in case the player was already released
                    //do nothing
                }
                // Clearing the field lets the next playSound or stopSound see that nothing is
                // playing.
                mediaPlayer = null;
            }


        });
    }

    public void stopSound() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Prepares a player from a Uri without starting it or adding a completion listener. The player
     * is left in the field for a later start, and any failure is only printed.
     */
    public void preloadSoundFromCLoud(String file) {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying())
                    stopSound();
            } catch (Exception e) {//just in case the player was already released
                //do nothing
            }
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(context, Uri.parse(file));
            mediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public void closeVisualiserForOtherToolType(int LastClickedTool) {
        // 0 means nothing has played yet. Returning also when the same tool type is clicked again
        // leaves its own visualizer alone.
        if (LastPlayedAsset == 0)
            return;
        if (LastClickedTool == LastPlayedAsset)
            return;
        // Returns only when a player exists and has already stopped. When the field is null it
        // falls through and still fades out the old visualizer.
        if (mediaPlayer != null)
            if (!mediaPlayer.isPlaying())
                return;
        // Unlike the completion handler, this only fades the view and resets its state. It does
        // not disable or release the visualizer or the player.
        if (LastPlayedAsset == 1) {
            View cond = (View) playingBtnClips.getParent();
            VisualizerView ll = (VisualizerView) cond.findViewById(R.id.visualizerView);
            alphaOutVisualizer(ll);
            if (!playingFromDialog)
                layerPlayingClips.set(playingLayerIndexClips, false);
            playingBtnClips.setImageResource(R.drawable.ic_action_play_48);

        } else {//last played filters
            VisualizerView visualizer = (VisualizerView) playingFilterWidget.findViewById(R.id.visualizerView);
            alphaOutVisualizer(visualizer);
            if (!playingFromDialog)
                playingFilterList.set(playingIndexFilters, false);
            TextView filterName = (TextView) playingFilterWidget.findViewById(R.id.filter_name_tv);
            YoYo.with(Techniques.FlipInX)
                    .duration(350)
                    .playOn(filterName);
        }
    }


    public void notifyUserIfVolumeIsOff() {
        {
            //if the music volume is muted, send a message
            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                @Override
                public void doOnBackground() {
                    AudioManager audioManager =
                            (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                    // A music-stream volume of 0 counts as muted. toast() posts itself to the main
                    // thread, so it can be called from this background job.
                    if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < 1)
                        toast("Please turn the volume up");

                }
            });

        }
    }


    public void toast(final String theText) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast toast = Toast.makeText(context, theText, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }


    public String getRandomSring(int size) {
        // A UUID string is 36 characters, so size must be 0..36 or substring throws. The hyphens
        // at positions 8, 13, 18 and 23 can appear in the result.
        return UUID.randomUUID().toString().substring(0, size);
    }

    public Bitmap addShadowA(Bitmap bmp) {
        // Shadow uses a blur radius of 3 and an offset of 1 right and 3 down, at the source's own
        // size. The source is recycled by addShadow, so only the returned bitmap may be used
        // afterwards.
        return addShadow(bmp, bmp.getHeight(), bmp.getWidth(), Color.BLACK, 3, 1, 3);
    }

    public static Bitmap addShadow(final Bitmap bm, final int dstHeight, final int dstWidth, int color, int size, float dx, float dy) {
        //If the src does not contain some shadow space it will not work
        //As it will look as a glowing light draw rather than a shadow draw
        // alpha mask that receives the shadow shape
        Bitmap mask = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ALPHA_8);
        // matrix that fits the source into the destination, leaving room for the offset
        Matrix scaleToFit = new Matrix();
        RectF src = new RectF(0, 0, bm.getWidth(), bm.getHeight());
        // The destination rect is shrunk by the offset so the shifted copy still fits inside the
        // bitmap. With a 100x100 target and dx=1, dy=3 the image is fitted into 99x97 and the
        // shadow copy ends at 100x100.
        RectF dst = new RectF(0, 0, dstWidth - dx, dstHeight - dy);
        scaleToFit.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        // blur applied to the shadow mask
        BlurMaskFilter blurFilter = new BlurMaskFilter(size, BlurMaskFilter.Blur.NORMAL);
        // same fit, shifted by the shadow offset
        Matrix dropShadow = new Matrix(scaleToFit);
        dropShadow.postTranslate(dx, dy);
        Canvas maskCanvas = new Canvas(mask);
        Paint ptTemp = new Paint(Paint.ANTI_ALIAS_FLAG);

        // First pass paints the fitted source into the alpha mask; the second pass, drawn with
        // SRC_OUT at the shifted matrix, erases wherever the offset copy lands. What remains is
        // only the part of the silhouette not covered by its own shifted copy, so the shadow is
        // the sliver that sticks out on the far side of the offset.
        maskCanvas.drawBitmap(bm, scaleToFit, ptTemp);
        ptTemp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        maskCanvas.drawBitmap(bm, dropShadow, ptTemp);

        //build final shadow bitmap to apply shadow filter
        Paint ptBlur = new Paint(Paint.ANTI_ALIAS_FLAG);

        ptBlur.setMaskFilter(blurFilter);
        Bitmap bitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(bitmap);

        //copy shadow to final bitmap
        ptBlur.setColor(color);
        ptBlur.setFilterBitmap(true);
        // Drawing an ALPHA_8 bitmap with a paint uses the paint colour for every covered pixel, so
        // the mask comes out in the requested shadow colour and is blurred by the mask filter. The
        // source is then drawn on top, unblurred, at the same fit.
        tempCanvas.drawBitmap(mask, 0, 0, ptBlur);
        tempCanvas.drawBitmap(bm, scaleToFit, null);

        // Both the passed-in bitmap and the mask are recycled here, so callers must not use the
        // bitmap they passed in after this returns; only the returned bitmap stays valid.
        recycleBitmap(bm);
        recycleBitmap(mask);
        return bitmap;
    }

    public int getWidgetIndex(View v) {
        String sIndex = ((TextView) v.findViewById(R.id.widget_index)).getText().toString();
        // The widget shows a 1-based index, so 1 is subtracted to get the list position. Text that
        // is not an integer throws NumberFormatException.
        return Integer.valueOf(sIndex) - 1;
    }


    public static void recycleBitmap(Bitmap bmp) {
        bmp.recycle();
    }

    private void addLineRenderer(VisualizerView v) {

        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(1f);
        linePaint.setAntiAlias(true);
        // Alpha 88 gives a faint base line. The flash paint is thicker and more opaque.
        linePaint.setColor(Color.argb(88, 0, 128, 255));

        Paint lineFlashPaint = new Paint();
        lineFlashPaint.setStrokeWidth(5f);
        lineFlashPaint.setAntiAlias(true);
        lineFlashPaint.setColor(Color.argb(188, 255, 255, 255));
        LineRenderer lineRenderer = new LineRenderer(linePaint, lineFlashPaint, true);
        v.addRenderer(lineRenderer);
    }


}
