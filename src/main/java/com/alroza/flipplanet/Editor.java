/*
 * Activity that lets the user draw a toon's frames one at a time and sends the edited toon back to
 * its caller. onCreate loads the stored Toon named through TinyDB and keeps its frames and sound
 * in fields, so every change goes into toonO and saveToon writes it back under the same key. Each
 * capture appends a matching foreground path and frame path to the frame lists. Pickers started
 * with startActivityForResult feed pictures to the canvas through onActivityResult. The frame
 * limit toonO.fps × toonO.maxAnimTime is shared by the capture check, the counter and the progress
 * value.
 */
package com.alroza.flipplanet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alroza.flipplanet.util.AnimationBasket;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.learnstation.util.PenServiceRcanvas;
import com.alroza.toonhive.R;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import fi.harism.curl.CurlView;

/**
 * The toon's frame editor. Loads the Toon "Toon" + TinyDB "toonid"; the user draws a frame on the pen
 * canvas (PenServiceRcanvas), over a background layer picked in BackgroundManager and with image objects
 * from Image_Object_Manager, and captures it: the drawing and the drawing merged over the background are
 * saved as PNGs under the toon's folder and added to frames.foregroundpathList and frames.framePathList,
 * and the canvas is cleared for the next frame. The finalyzer section opens AudioEditor for the toon's
 * sound and finishes: the toon is saved and returned as JSON in "EditedObject".
 */
public class Editor extends Activity {

    /**
     * Request codes that onActivityResult uses to tell results apart.
     */
    static final int INSERT_IMAGE_OBJECT = 200, PICK_BACKGROUND_LAYER = 300, EDIT_AUDIO = 400;

    public Toon toonO;
    public Toon.Sound s;
    public String toonName;
    public LinearLayout expandMenuHolder;

    /**
     * The frames of toonO, refreshed by loadToon. Changes to it are saved as part of toonO.
     */
    Toon.Frames f;
    Context context;
    TinyDB tinydb;
    PenServiceRcanvas penServiceRcanvas;
    AnimationBasket animationBasket;
    ImageView captureFrameBtn, shotImageView, canvasCurtain, fmgGlass, bgLayerBtn;
    CurlView curlView;
    LinearLayout hintLayout, noticeLayout, finalyzerSection;
    TextView frameCountTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toon_editor);
        context = getApplicationContext();
        tinydb = new TinyDB(context);

        // The same name is the TinyDB key of the Toon and the name of its folder under
        // .ToonHive/Toons.
        toonName = "Toon" + tinydb.getString("toonid");
        loadToon();

        penServiceRcanvas = new PenServiceRcanvas(this, context);
        penServiceRcanvas.setModeBackToPen();
        animationBasket = new AnimationBasket(context);

        captureFrameBtn = (ImageView) findViewById(R.id.capture_frame_btn);
        shotImageView = (ImageView) findViewById(R.id.shot_image_view);
        canvasCurtain = (ImageView) findViewById(R.id.canvas_curtain);
        fmgGlass = (ImageView) findViewById(R.id.fmg_glass);
        bgLayerBtn = (ImageView) findViewById(R.id.bg_layer_btn);
        curlView = (CurlView) findViewById(R.id.curl_view);
        hintLayout = (LinearLayout) findViewById(R.id.hint_layout);
        noticeLayout = (LinearLayout) findViewById(R.id.notice_layout);
        expandMenuHolder = (LinearLayout) findViewById(R.id.expand_menu_holder);
        finalyzerSection = (LinearLayout) findViewById(R.id.finalyzer_section);
        frameCountTv = (TextView) findViewById(R.id.frame_count_tv);

        // The flag is cleared before forceCompletion runs, so it applies to this one start only.
        if (tinydb.getBoolean("startedForForceCompletion")) {
            tinydb.putBoolean("startedForForceCompletion", false);
            forceCompletion();
        }
        updateFrameCount();
        setListeners();
    }

    void loadToon() {
        toonO = tinydb.getObject(toonName, Toon.class);
        s = toonO.sound;
        f = toonO.frames;
    }

    public void setListeners() {
        // the capture button comes up once the user works on the canvas
        penServiceRcanvas.rawCanvasView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    captureFrameBtn.setVisibility(View.VISIBLE);
                }
                // Returning false leaves the touch unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });
        captureFrameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureFrame();
            }
        });
        bgLayerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The canvas size is passed through TinyDB for BackgroundManager to read.
                tinydb.putInt("editingBgWidth", penServiceRcanvas.rawCanvasView.getWidth());
                tinydb.putInt("editingBgHeight", penServiceRcanvas.rawCanvasView.getHeight());
                Intent intent = new Intent(Editor.this, BackgroundManager.class);
                intent.putExtra("called_to_get_bg_layer", true);
                intent.putExtra("calledFromEditor", true);
                startActivityForResult(intent, PICK_BACKGROUND_LAYER);
            }
        });
        findViewById(R.id.expand_menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFinalyzerSectionAnimate(true);
            }
        });
        findViewById(R.id.collapse_menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFinalyzerSectionAnimate(false);
            }
        });
        ((Button) findViewById(R.id.audio_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AudioEditor plays the toon's frames, so it needs one
                if (f.framePathList.isEmpty()) {
                    toast("Capture a frame first");
                    return;
                }
                // Saved first because AudioEditor works on the stored copy; onActivityResult
                // reloads it afterwards.
                saveToon();
                startActivityForResult(new Intent(Editor.this, AudioEditor.class), EDIT_AUDIO);
            }
        });
        ((Button) findViewById(R.id.done_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishEditing();
            }
        });
    }

    /**
     * Saves the canvas as the toon's next frame: the drawing (image objects flattened in) and the drawing
     * over the background layer, then clears the canvas behind the captured picture and plays the
     * capture animation.
     */
    public void captureFrame() {
        // Example: fps 12 and maxAnimTime 10 allow 120 frames, and once 120 foregrounds are stored
        // a capture is refused.
        int maxFrames = toonO.fps * toonO.maxAnimTime;
        if (f.foregroundpathList.size() >= maxFrames) {
            toast("This toon has all its " + maxFrames + " frames");
            return;
        }
        // Both bitmaps are taken before the canvas is cleared. frame is the drawing merged over
        // the background layer.
        Bitmap foreground = penServiceRcanvas.getForegroundImage();
        Bitmap frame = penServiceRcanvas.getBgAndFgMerge();

        // File numbers are 1-based and follow the list size: with 3 frames stored, the new files
        // are Foreground4.png and Frame4.png.
        int n = f.foregroundpathList.size() + 1;
        String folder = ".ToonHive/Toons/" + toonName;
        f.foregroundpathList.add(tinydb.putImage(folder + "/Foregrounds", "Foreground" + n + ".png", foreground));
        f.framePathList.add(tinydb.putImage(folder + "/Frames", "Frame" + n + ".png", frame));
        // Progress is the share of the limit filled; for example, 30 of 120 frames gives 0.25.
        f.progress = f.foregroundpathList.size() / (float) maxFrames;
        f.toonReachedSixPointFiveSec = toonO.animationReachedSixAndHalfSecs();
        toonO.editMade = true;
        // A new frame makes any built video out of date.
        toonO.toonVideoBuilt = false;
        saveToon();
        // Only the foreground is recycled; frame is still shown on the curtain and the thumbnail
        // and is passed to the animation.
        foreground.recycle();

        canvasCurtain.setImageBitmap(frame);
        canvasCurtain.setVisibility(View.VISIBLE);
        shotImageView.setImageBitmap(penServiceRcanvas.getReducedBitmap(frame));
        fmgGlass.setVisibility(View.VISIBLE);
        penServiceRcanvas.clearCanvas();
        updateFrameCount();

        animationBasket.playSnapShotAnimations(this, shotImageView, curlView, tinydb, canvasCurtain, frame,
                captureFrameBtn, hintLayout, noticeLayout, fmgGlass, false);
    }

    /** Started from ToonManager's "complete" offer: the last frame is repeated until the toon is long enough. */
    public void forceCompletion() {
        // Needs at least one captured frame to repeat, with framePathList as long as
        // foregroundpathList.
        if (f.foregroundpathList.isEmpty()) {
            toast("Draw a frame first");
            return;
        }
        String lastForeground = f.foregroundpathList.get(f.foregroundpathList.size() - 1);
        String lastFrame = f.framePathList.get(f.framePathList.size() - 1);
        // Each pass adds the same last pair again. The loop ends only once
        // animationReachedSixAndHalfSecs reports true for the grown lists.
        while (!toonO.animationReachedSixAndHalfSecs()) {
            f.foregroundpathList.add(lastForeground);
            f.framePathList.add(lastFrame);
        }
        f.toonReachedSixPointFiveSec = true;
        // Math.min keeps progress at no more than 1, even if the count passes fps × maxAnimTime.
        f.progress = Math.min(1f, f.foregroundpathList.size() / (float) (toonO.fps * toonO.maxAnimTime));
        toonO.editMade = true;
        saveToon();
        showFinalyzerSectionAnimate(true);
    }

    public void showFinalyzerSectionAnimate(boolean show) {
        if (show) {
            expandMenuHolder.setVisibility(View.GONE);
            finalyzerSection.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.SlideInUp).duration(300).playOn(finalyzerSection);
        } else {
            finalyzerSection.setVisibility(View.GONE);
            expandMenuHolder.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.FadeIn).duration(300).playOn(expandMenuHolder);
        }
    }

    void updateFrameCount() {
        // Example: 30 stored frames at 12 fps and 10 seconds show "30/120 frames".
        frameCountTv.setText(f.foregroundpathList.size() + "/" + (toonO.fps * toonO.maxAnimTime) + " frames");
    }

    public void saveToon() {
        tinydb.putObject(toonName, toonO);
    }

    /**
     * The toon is saved under its key and also returned whole as JSON. Back press takes the same
     * path, so leaving the editor always saves.
     */
    public void finishEditing() {
        saveToon();
        Intent intent = new Intent();
        intent.putExtra("EditedObject", new Gson().toJson(toonO));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishEditing();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checked before the result code, so the toon is reloaded even when AudioEditor is
        // cancelled.
        if (requestCode == EDIT_AUDIO) {
            // AudioEditor saved its changes to the stored toon
            loadToon();
            updateFrameCount();
            return;
        }
        // Picker results need RESULT_OK and data; a cancelled pick changes nothing.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == PICK_BACKGROUND_LAYER) {
            Bitmap bg = loadBitmap(data.getStringExtra("background_path"));
            if (bg == null) return;
            // This sets the canvas's background layer, which captureFrame merges into each saved
            // frame through getBgAndFgMerge.
            penServiceRcanvas.setBackgroundImageStretch(bg);
            String id = data.getStringExtra("pickedObjID");
            // Each picked object id maps to the time of its latest use, so picking it again only
            // updates that time.
            if (id != null) toonO.backgroundObjects.put(id, Calendar.getInstance());
            captureFrameBtn.setVisibility(View.VISIBLE);
        } else if (requestCode == INSERT_IMAGE_OBJECT) {
            String path = data.getStringExtra("stamp_path");
            Bitmap bm = loadBitmap(path);
            if (bm == null) return;
            // Remembered as the last stamp only once the picture has loaded.
            tinydb.putString("lastStampPath", path);
            penServiceRcanvas.addImageObject(bm);
            String id = data.getStringExtra("pickedObjID");
            if (id != null) toonO.imageObjects.put(id, Calendar.getInstance());
            captureFrameBtn.setVisibility(View.VISIBLE);
        }
    }

    /** A picture from a file path or an app asset ("file:///android_asset/..."). */
    Bitmap loadBitmap(String path) {
        if (path == null) return null;
        String assetPrefix = "file:///android_asset/";
        // Asset paths are opened through AssetManager with the prefix removed; other paths go to
        // TinyDB.getImage. A failed asset read gives null, which the callers treat as nothing
        // picked.
        if (path.startsWith(assetPrefix)) {
            try (InputStream in = getAssets().open(path.substring(assetPrefix.length()))) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }
        }
        return tinydb.getImage(path);
    }

    /**
     * Scales the picture down to fit inside the given box, keeping its aspect; a picture that fits
     * already is returned as it is.
     */
    public static Bitmap resizeImageToFitCanvasRect(Bitmap bm, int boxWidth, int boxHeight) {
        // Example: a 2000×1000 picture in a 1000×1000 box gives scale min(0.5, 1.0) = 0.5 and a
        // 1000×500 result.
        float scale = Math.min((float) boxWidth / bm.getWidth(), (float) boxHeight / bm.getHeight());
        // When no scaling is needed, the same bitmap object is returned.
        if (scale >= 1f) return bm;
        // Math.max keeps each side at least 1 pixel for very thin pictures.
        return Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * scale)),
                Math.max(1, Math.round(bm.getHeight() * scale)), true);
    }

    void toast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
