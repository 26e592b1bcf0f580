/*
 * Connects a drawing screen's tool buttons (pen, eraser, fill, image insert, undo and redo) to a
 * CanvasView, and saves pen color, pen width and the palette in TinyDB. Tool state is kept as the
 * buttons' selected flags, which selectButton sets one at a time and the listeners read back to
 * choose a canvas mode. Inserted images sit as movable views in a FrameLayout and in the
 * imageObjects map. Before leaving image mode or capturing output, processAddedImage draws them
 * into the canvas bitmap. Background and foreground setters copy the bitmap passed in, then swap
 * it in on the main thread, recycling the background they replace.
 */
package com.alroza.learnstation.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.Image_Object_Manager;
import com.alroza.toonhive.R;
import com.squareup.picasso.Picasso;
import com.thuytrinh.android.collageviews.ImageObjectMultiTouchListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * Must be built after the activity's layout is set: the constructor looks up its views by id and
 * dereferences them at once. Only the insert button has a fallback when the id is absent.
 */
public class PenServiceRcanvas {
    /**
     * Preference store for the selected color, the default pen width, the palette list and a few
     * flags.
     */
    TinyDB tinydb;
    public ImageView mPenBtn, mEraserBtn, mFillingBtn, mImageObjectBtn, bgView;
    /**
     * Holds the inserted image views; its drawn content is what gets merged into the canvas.
     */
    public FrameLayout imageObjectsHolder;
    /**
     * Keyed by the tag set on each view, taken from a counter that only grows, so a later add
     * never reuses a key still held by another view.
     */
    HashMap<Integer, ImageView> imageObjects;
    /**
     * Starts at 0 and only increases, so it never repeats a key within one instance.
     */
    private int nextImageObjectID;
    public CanvasView rawCanvasView;
    /**
     * Filled only by justAddBlackAndWhite, which appends to it on every call.
     */
    ArrayList<Integer> colors;
    /**
     * Replaced wholesale by showColourPicker when the stored palette is empty, and by
     * justAddBlackAndWhite.
     */
    int[] dColors;

    /**
     * Mirrored to the "selectedColor" pref when a color is picked, and passed as the preselected
     * swatch when the picker opens.
     */
    int currentPenColor = Color.BLACK;

    /**
     * popupMenu2 is the eraser's "clear all" menu, built in initializePopupMenu.
     */
    public PopupMenu popupMenu2, popupMenu3;

    /**
     * Owned here: each setter recycles the previous value before replacing it, and
     * getBackgroundImage and capturePage hand out copies.
     */
    public Bitmap currentBG;
    /**
     * Last bitmap given to the canvas by setForegroundImage.
     */
    Bitmap currentFG;

    Activity activity;



    private Context mContext;
    boolean haveDerivedPallete;

    /**
     * The click listeners used below are field initializers, and those run before this body. That
     * is why they are already non-null here, even though they are declared later in the class.
     */
    public PenServiceRcanvas(Activity a, Context c) {
        activity = a;
        mContext = c;
        tinydb = new TinyDB(mContext);
        colors = new ArrayList<>();

        dColors = new int[]{
                Color.parseColor("#f44336"),
                Color.parseColor("#8bc34a"),
                Color.parseColor("#ffeb3b"),
                Color.parseColor("#fafafa"),
                Color.parseColor("#e91e63"),
                Color.parseColor("#ff7043"),
                Color.parseColor("#ffc107"),
                Color.parseColor("#cddc39"),
                Color.parseColor("#00bcd4"),
                Color.parseColor("#9d9d9d"),
                Color.parseColor("#01942e"),
                Color.parseColor("#04672e"),
                Color.parseColor("#727272"),
                Color.parseColor("#303030"),
                Color.parseColor("#131313"),
                Color.parseColor("#70690f")};

        mPenBtn = ((ImageView) a.findViewById(R.id.penBtn));
        mPenBtn.setOnClickListener(mPenBtnClickListener);

        mEraserBtn = ((ImageView) a.findViewById(R.id.eraseBtn));
        mEraserBtn.setOnClickListener(mEraserBtnClickListener);

        mFillingBtn = ((ImageView) a.findViewById(R.id.fillingBtn));
        mFillingBtn.setOnClickListener(mFillBtnClickListener);

        mImageObjectBtn = ((ImageView) a.findViewById(R.id.insertBtn));
        // A detached ImageView stands in when the layout has no insert button. Listener code that
        // calls isSelected or isShown on it then works without null checks; a detached view
        // reports not shown.
        if (mImageObjectBtn == null) mImageObjectBtn = new ImageView(c);

        mImageObjectBtn.setOnClickListener(mImageObjectBtnClickListener);
        mImageObjectBtn.setOnLongClickListener(mInsertBtnLongClickListener);

        imageObjectsHolder = (FrameLayout) a.findViewById(R.id.image_objects_table);
        // Must run before any listener or addImageObject touches imageObjects.
        setupImageObjectSpace();

        mUndoBtn = ((ImageView) a.findViewById(R.id.undoBtn));
        mUndoBtn.setOnClickListener(undoNredoBtnClickListener);
        mUndoBtn.setEnabled(true);

        mRedoBtn = ((ImageView) a.findViewById(R.id.redoBtn));
        mRedoBtn.setOnClickListener(undoNredoBtnClickListener);
        mRedoBtn.setEnabled(true);

        rawCanvasView = ((CanvasView) a.findViewById(R.id.customCanvasView));
        rawCanvasView.setAlpha(0.99F);

        bgView = (ImageView) a.findViewById(R.id.customCanvasBGView);
        haveDerivedPallete = false;


        // The stored width is in pixels, already sized for the screen, as the canvas takes it.
        int pxs = getDefaultPenSize(c);

        rawCanvasView.setPaintStrokeWidth(pxs);
        // A stored 0 is treated as no saved color. Since 0 is also fully transparent black, that
        // value can never be restored.
        int lastColor = tinydb.getInt("selectedColor");
        if (lastColor != 0) {
            currentPenColor = lastColor;
        } else {
            currentPenColor = Color.BLACK;
        }
        rawCanvasView.setPaintStrokeColorForNativeUser(currentPenColor);

        rawCanvasView.setBackgroundView(bgView);

        initializePopupMenu();

        setListeners();


    }


    public void setListeners() {
        // When a fill finishes, the pen button is clicked in code. The fill button, not the pen,
        // is selected at that point, so the pen listener takes its select path and returns to
        // stroke drawing rather than opening the color picker.
        rawCanvasView.setOnFillListener(new CanvasView.CanvasOnFillListener() {
            @Override
            public void onFill() {
                mPenBtn.callOnClick();
            }
        });

    }


    public void initializePopupMenu() {
        // Anchored to the eraser, and shown when the eraser is tapped while already selected.
        popupMenu2 = new PopupMenu(mContext, mEraserBtn);
        popupMenu2.getMenu().add(Menu.NONE, 1, 0, "clear all");
        popupMenu2.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        clearCanvas();
                        // After clearing, the tool returns to the pen so the eraser is not left
                        // active on an empty canvas.
                        setModeBackToPen();
                        break;
                }
                return true;
            }
        });
    }


    /**
     * Uses the stored "myColors" list as the palette, seeding it with defaults the first time. The
     * dialog's callbacks then apply the chosen color or width to the canvas.
     */
    public void showColourPicker() {

        ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
        ArrayList<Integer> myColors = tinydb.getListInt("myColors");

        if (myColors.isEmpty()) {
            // This seed has 17 colors, one more than the constructor's array.
            dColors = new int[]{
                    Color.parseColor("#f44336"),
                    Color.parseColor("#8bc34a"),
                    Color.parseColor("#ffeb3b"),
                    Color.parseColor("#fafafa"),
                    Color.parseColor("#e91e63"),
                    Color.parseColor("#ff7043"),
                    Color.parseColor("#ffc107"),
                    Color.parseColor("#cddc39"),
                    Color.parseColor("#00bcd4"),
                    Color.parseColor("#9d9d9d"),
                    Color.parseColor("#022873"),
                    Color.parseColor("#01942e"),
                    Color.parseColor("#04672e"),
                    Color.parseColor("#727272"),
                    Color.parseColor("#303030"),
                    Color.parseColor("#131313"),
                    Color.parseColor("#70690f")};

            colorPickerDialog.initialize(
                    R.string.color_picker_default_title, dColors, currentPenColor, 4, 2);

            // Persisting the seed makes every later call take the else branch.
            for (int i = 0; i < dColors.length; i++)
                myColors.add(dColors[i]);


            tinydb.putListInt("myColors", myColors);
        } else {

            // Trims the stored list to at most 36 entries and saves it before it is shown.
            deductColorsIfTooMuch(myColors);

            // The dialog takes a primitive int array, so the boxed list is copied element by
            // element.
            int[] foo = new int[myColors.size()];
            for (int i = 0; i < myColors.size(); i++) {
                foo[i] = myColors.get(i);
            }

            colorPickerDialog.initialize(
                    R.string.color_picker_default_title, foo, currentPenColor, 4, 2);
        }

        colorPickerDialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {

            @Override
            public void onColorSelected(int color) {
                // The field, the saved pref and the canvas stroke are updated together, so the
                // next launch restores the same color.
                currentPenColor = color;
                tinydb.putInt("selectedColor", color);
                rawCanvasView.setPaintStrokeColorForNativeUser(currentPenColor);
            }
        });

        colorPickerDialog.setOnWidthSelectedListener(new ColorPickerDialog.OnWidthSelectedListener() {
            @Override
            public void onWidthSelected(int width) {
                // The picked width is in pixels, as in the constructor.
                rawCanvasView.setPaintStrokeWidth(width);
            }
        });

        colorPickerDialog.show(activity.getFragmentManager(), "colorpicker");
    }

    /**
     * Clears the selected flag on all four tool buttons and then sets it on v. That flag is the
     * mode memory the listeners and isErasing read. Each call also stores the first four
     * characters of a fresh random UUID (hex digits) under "command-HideCropWindow", so the stored
     * value changes on every call.
     */
    public void selectButton(View v) {
        mPenBtn.setSelected(false);
        mEraserBtn.setSelected(false);
        mImageObjectBtn.setSelected(false);
        mFillingBtn.setSelected(false);
        v.setSelected(true);

        tinydb.putString("command-HideCropWindow", getRandomSring(4));
    }

    /**
     * Black means eraser: only the width and the eraser mode are applied, not the color. Neither
     * branch updates currentPenColor or saves the color.
     */
    public void setPenInfo(int color, float penSize, String pallet_name) {
        if (color == Color.BLACK) {
            selectButton(mEraserBtn);
            rawCanvasView.setPaintStrokeWidth(penSize);
            rawCanvasView.setModeToEraser();
        } else {
            rawCanvasView.setPaintStrokeColor(color);
            rawCanvasView.setPaintStrokeWidth(penSize);
        }


    }

    /**
     * Black switches to the eraser. Other colors reach the canvas and the "selectedColor" pref,
     * while currentPenColor keeps its old value.
     */
    public void setPenColor(int color) {
        if (color == Color.BLACK) {
            selectButton(mEraserBtn);
            rawCanvasView.setModeToEraser();
        } else {
            rawCanvasView.setPaintStrokeColor(color);
            tinydb.putInt("selectedColor", color);
        }
    }


    public void clearCanvas() {
        // The canvas bitmap is recycled before clear() is called on the canvas.
        recycleBitmap(rawCanvasView.bitmap);
        rawCanvasView.clear();

        clearImageObjects();

        // Scale, rotation and translation on both layers return to identity, so the cleared page
        // is shown unzoomed.
        resetViewTransformation(bgView);
        resetViewTransformation(rawCanvasView);

    }

    /**
     * Events Watcher
     */

    private final View.OnClickListener mPenBtnClickListener = new View.OnClickListener() {
        public void onClick(final View v) {

            // Placed images are flattened into the canvas before switching tools. Here, and in the
            // fill listener, the test is whether the insert button is shown; the eraser tests
            // whether it is selected.
            if (mImageObjectBtn.isShown()) {
                if (!imageObjects.isEmpty()) {
                    processAddedImage();
                    hideImageObjectsArea();
                }
            }

            // A second tap on an already selected pen opens the color and width picker; a first
            // tap only selects the pen.
            if (v.isSelected()) {
                showColourPicker();
            } else {
                selectButton(mPenBtn);
            }
            // Runs on both paths, so draw mode with stroke style holds even after the picker was
            // opened.
            rawCanvasView.setModeToDraw();
            rawCanvasView.setPaintStyle(Paint.Style.STROKE);
        }
    };

    private final View.OnClickListener mEraserBtnClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            if (mImageObjectBtn.isSelected()) {
                if (!imageObjects.isEmpty()) {
                    processAddedImage();
                    hideImageObjectsArea();
                }
            }

            // A second tap on the selected eraser offers "clear all"; a first tap enters eraser
            // mode.
            if (mEraserBtn.isSelected()) {
                popupMenu2.show();

            } else {
                selectButton(mEraserBtn);
                rawCanvasView.setModeToEraser();
            }

        }
    };

    public void setModeBackToPen() {
        selectButton(mPenBtn);
        rawCanvasView.setModeToDraw();
    }

    /**
     * Reads the button's selected flag, not the canvas's own mode.
     */
    public boolean isErasing() {
        return mEraserBtn.isSelected();
    }

    private final View.OnClickListener mFillBtnClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            if (mImageObjectBtn.isShown()) {
                if (!imageObjects.isEmpty()) {
                    processAddedImage();
                    hideImageObjectsArea();
                }
            }

            // The fill tool toggles. A second tap goes through the pen's click handler; since the
            // pen is not selected then, it selects the pen and sets draw mode.
            if (!mFillingBtn.isSelected()) {
                rawCanvasView.setModeToFilling();
                selectButton(mFillingBtn);
            } else {
                mPenBtn.callOnClick();
            }
        }
    };

    /**
     * Blocks the calling thread for k milliseconds. On interruption the trace is printed and the
     * thread's interrupt flag stays cleared.
     */
    public void sleepThread(int k) {
        try {
            Thread.sleep(k);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    public void setupImageObjectSpace() {
        // Only replaces the map; any views already in imageObjectsHolder stay attached.
        imageObjects = new HashMap<>();
    }

    /**
     * Image Object
     **/
    private final View.OnClickListener mImageObjectBtnClickListener = new View.OnClickListener() {
        public void onClick(final View v) {

            // Marks that the image tool has been used at least once.
            tinydb.putBoolean("imageObjectTried", true);

            if (!mImageObjectBtn.isSelected()) {
                selectButton(mImageObjectBtn);
                rawCanvasView.setModeToImageObject();
            }

            Intent ii = new Intent(activity, Image_Object_Manager.class);
            ii.putExtra("calledFromEditor", true);
            // The picked image comes back to the hosting activity under request code 200, whether
            // or not the tool was already selected.
            activity.startActivityForResult(ii, 200);
        }
    };

    /**
     * Builds a one-item "Remove" menu for an image view. It is shown after 3 s, only if the image
     * tool is still selected and v is on screen. The dismiss is posted for 1 s, so it runs before
     * the show.
     */
    public void showDeletePopUpMenu(final View v) {
        // This local shadows the field of the same name, so the eraser's menu is left unchanged.
        PopupMenu popupMenu2 = new PopupMenu(activity, v);
        popupMenu2.getMenu().add(Menu.NONE, 1, 0, "Remove");
        popupMenu2.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        removeImage((ImageView) v);
                        break;
                }
                return true;
            }
        });
        waitAndShowPopUp(popupMenu2, v);
        waitAndDismissPopUp(popupMenu2);
    }

    /**
     * Adds bm as a new movable view centered in the holder and registers it under a fresh key. If
     * bm's area exceeds the canvas area it is scaled down first: 3000x2000 (6,000,000 px) against
     * a 1080x1500 canvas (1,620,000 px) is resized. The area products are int, so the test holds
     * only while areas stay within Integer.MAX_VALUE.
     */
    public ImageView addImageObject(Bitmap bm) {
        if (!(imageObjectsHolder.getVisibility() == View.VISIBLE)) {
            imageObjectsHolder.setVisibility(View.VISIBLE);
        }

        // Inflating with a null parent drops the root's layout params from XML, which is why
        // params are set explicitly after adding the view.
        ImageView ii = (ImageView) LayoutInflater.from(activity).inflate(R.layout.image_object_view, null);
        imageObjectsHolder.addView(ii);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        ii.setLayoutParams(params);

        // The key comes from a counter, so keys stay unique after removals.
        int imageObjectID = nextImageObjectID++;
        ii.setTag(imageObjectID);
        imageObjects.put(imageObjectID, ii);

        ii.setOnTouchListener(new ImageObjectMultiTouchListener());

        int width = bm.getWidth();
        int height = bm.getHeight();

        // A bitmap larger in area than the canvas is scaled down to the canvas.
        if (width * height > (rawCanvasView.getWidth()) * (rawCanvasView.getHeight())) {
            ii.setImageBitmap(resizeImageToFitCanvasRect(bm, rawCanvasView.getWidth(), rawCanvasView.getHeight()));
        } else {
            ii.setImageBitmap(bm);
        }

        YoYo.with(Techniques.Wave)
                .duration(400)
                .delay(400)
                .playOn(ii);

        // Both layers are reset to identity so the overlay lines up with the unzoomed canvas when
        // the images are flattened.
        resetViewTransformation(bgView);

        resetViewTransformation(rawCanvasView);

        return ii;
    }

    /**
     * Same as addImageObject(Bitmap), except the touch listener's maximumScale is set to scale and
     * the wave starts 100 ms later.
     */
    public ImageView addImageObject(Bitmap bm, int scale) {
        if (!(imageObjectsHolder.getVisibility() == View.VISIBLE)) {
            imageObjectsHolder.setVisibility(View.VISIBLE);
        }

        ImageView ii = (ImageView) LayoutInflater.from(activity).inflate(R.layout.image_object_view, null);
        imageObjectsHolder.addView(ii);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        ii.setLayoutParams(params);

        int imageObjectID = nextImageObjectID++;
        ii.setTag(imageObjectID);
        imageObjects.put(imageObjectID, ii);

        ImageObjectMultiTouchListener mtl = new ImageObjectMultiTouchListener();
        mtl.maximumScale = scale;
        ii.setOnTouchListener(mtl);

        int width = bm.getWidth();
        int height = bm.getHeight();

        if (width * height > (rawCanvasView.getWidth()) * (rawCanvasView.getHeight())) {
            ii.setImageBitmap(resizeImageToFitCanvasRect(bm, rawCanvasView.getWidth(), rawCanvasView.getHeight()));
        } else {
            ii.setImageBitmap(bm);
        }

        YoYo.with(Techniques.Wave)
                .duration(400)
                .delay(500)
                .playOn(ii);

        resetViewTransformation(bgView);

        resetViewTransformation(rawCanvasView);

        return ii;
    }

    /**
     * Plays a wave on v about 600 ms later: 500 ms of post delay plus 100 ms of animation delay.
     * new Handler() binds to the calling thread's Looper, so it must be called from a thread that
     * has one.
     */
    public void waitAndShakeAddedImage(final View v) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                YoYo.with(Techniques.Wave)
                        .duration(400)
                        .delay(100)
                        .playOn(v);

            }
        };
        Handler handler = new Handler();
        handler.postDelayed(runnable, 500);
    }

    public void processAnyAddedImage() {
        if (!imageObjects.isEmpty()) {
            processAddedImage();
        }

    }

    /**
     * Snapshots the holder, draws that snapshot over the canvas bitmap, then replaces the canvas
     * content with the result. The snapshot must be taken before clearImageObjects removes the
     * views.
     */
    public void processAddedImage() {
        Bitmap imageOfImageObjects = getBitmapOfImageObjectsTable();

        Bitmap newForegroundImage = getMergeofCurrentForegroundAndImageObjects(imageOfImageObjects);

        rawCanvasView.clear();
        rawCanvasView.drawBitmap(newForegroundImage);

        hideImageObjectsArea();
        clearImageObjects();

    }

    public void clearImageObjects() {
        if (imageObjects.isEmpty()) {
            return;
        }

        // Iterates a copy of the values because removeImage deletes entries from imageObjects
        // during the loop; iterating the live values would throw ConcurrentModificationException.
        ArrayList<ImageView> al = new ArrayList<>(imageObjects.values());
        for (ImageView iv : al) {
            removeImage(iv);
            Drawable d = iv.getDrawable();
            if (d instanceof BitmapDrawable) {
                recycleBitmap(((BitmapDrawable) d).getBitmap());
            }


        }

        // removeImage only hides views; this detaches all of them from the holder.
        imageObjectsHolder.removeAllViews();
        imageObjects.clear();

    }

    public Bitmap getCopyOfBitmap(Bitmap originalBitmap) {
        // Returns a mutable copy with the same config, so the caller can recycle it independently
        // of the source. A null source throws.
        Bitmap copiedBitmap = originalBitmap.copy(originalBitmap.getConfig(), true);
        return copiedBitmap;
    }

    public void hideImageObjectsArea() {
        imageObjectsHolder.setVisibility(View.GONE);
    }

    public void removeImage(ImageView v) {
        v.setImageDrawable(null);
        v.setVisibility(View.GONE);
        // Removes the map entry using the Integer tag set when the view was added. The view stays
        // a child of the holder until removeAllViews runs.
        imageObjects.remove((Integer) v.getTag());

    }


    /**
     * The holder's drawing cache is used when available. Otherwise the view is drawn into a new
     * bitmap. Either way a copy is returned, and caching stays enabled afterwards.
     */
    public Bitmap getBitmapOfImageObjectsTable() {
        imageObjectsHolder.setDrawingCacheEnabled(true);
        imageObjectsHolder.buildDrawingCache();
        Bitmap bm1 = imageObjectsHolder.getDrawingCache();
        Bitmap bm;

        if (bm1 == null) {
            bm = getCopyOfBitmap(getViewBitmapAlt(imageObjectsHolder));
        } else {
            bm = getCopyOfBitmap(bm1);
        }

        return bm;
    }


    /** Resets all transformations of the image View **/
    public void resetViewTransformation(View v) {
        v.setScaleX(1.0f);
        v.setScaleY(1.0f);
        v.setRotation(0);
        v.setTranslationX(0);
        v.setTranslationY(0);
    }

    /**
     * Creates a bitmap at the view's current size and draws the view into it after laying it out
     * at its LayoutParams size. createBitmap throws if the current width or height is 0.
     */
    public Bitmap getViewBitmapAlt(View v) {

        Bitmap returnedBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(returnedBitmap);
        v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
        v.draw(canvas);

        return returnedBitmap;
    }


    /**
     * Scales so the longer side matches the given box side, keeping the aspect. 2000x1000 into
     * 1080 wide gives a factor of 0.54 and 1080x540. If the other side would still exceed its box,
     * the factor is reduced so it fits too.
     */
    public Bitmap resizeImageToFitCanvasRect(Bitmap bm1, int winforced_part_width, int winforced_part_height) {
        int width = bm1.getWidth();
        int height = bm1.getHeight();
        float scalinf_factor;
        System.nanoTime();
        if (width >= height) {
            scalinf_factor = (float) winforced_part_width / (float) width;
        } else {
            // Portrait case: 1000x3000 into 1080x1920 gives 1920/3000 = 0.64. The width ratio is
            // 1.08, so the minimum stays 0.64, giving 640x1920.
            scalinf_factor = (float) winforced_part_height / (float) height;
        }
        scalinf_factor = Math.min(scalinf_factor, Math.min((float) winforced_part_width / (float) width, (float) winforced_part_height / (float) height));

        int new_width = Math.round(scalinf_factor * width);

        int new_height = Math.round(scalinf_factor * height);

        // resizeBitmap takes height before width, which is the reverse of createScaledBitmap.
        bm1 = resizeBitmap(bm1, new_height, new_width);


        return bm1;

    }

    /**
     * Reads only the header of the file to get its size, and uses the same area test as
     * addImageObject.
     */
    public boolean imageGreaterThanCanvas(String path, View v) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // When the file cannot be decoded, outWidth and outHeight are -1, so the tested area
        // becomes 1.
        BitmapFactory.decodeFile(path, options);

        return (options.outWidth * options.outHeight) > (v.getWidth() * v.getHeight());

    }


    public Bitmap resizeBitmap(Bitmap bm, int new_height, int new_width) {
        // Filtering is off, so scaling uses nearest-neighbour sampling.
        return Bitmap.createScaledBitmap(bm, new_width, new_height, false);
    }

    /**
     * Rotates bm1 according to the file's EXIF orientation: ROTATE_90 gives a 90-degree turn, and
     * so on. Flipped or transposed orientations return bm1 unchanged. Returns null if the EXIF
     * data cannot be read. The input is not recycled when a rotated copy is made.
     */
    public Bitmap fixRotateImageHaveingPath(String imagePath, Bitmap bm1) {
        int rotate = 0;
        ExifInterface exif;
        try {
            exif = new ExifInterface(imagePath);
        } catch (IOException e4) {

            e4.printStackTrace();
            return null;
        }
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
        }
        switch (rotate) {
            case 90:
                bm1 = rotateBitmap(bm1, 90);
                break;
            case 270:
                bm1 = rotateBitmap(bm1, 270);
                break;
            case 180:
                bm1 = rotateBitmap(bm1, 180);
                break;
        }
        return bm1;
    }


    /**
     * Returns a new filtered bitmap; at 90 or 270 degrees its width and height are swapped
     * relative to the source.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public void setBackgroundTransparency(float alpha) {
        // Looks the view up again by the same id used for bgView.
        ImageView iv = (ImageView) activity.findViewById(R.id.customCanvasBGView);
        iv.setAlpha(alpha);
    }


    /**
     * Get item and background
     */

    public Bitmap getForegroundImage() {
        // Flattens placed images first, so the result includes them.
        processAnyAddedImage();
        return rawCanvasView.getBitmap();
    }

    public Bitmap getBackgroundImage() {
        // Throws when no background has been set, since copying a null bitmap fails.
        return getCopyOfBitmap(currentBG);
    }

    public Bitmap getBgAndFgMerge() {
        return capturePage();

    }

    /**
     * Returns the flattened canvas alone when there is no background. Otherwise the canvas is
     * drawn over a copy of the background scaled to the canvas size: a 720x1280 background under a
     * 1080x1920 canvas is stretched to 1080x1920.
     */
    public Bitmap capturePage() {
        processAnyAddedImage();
        Bitmap bm0 = rawCanvasView.getBitmap();
        Bitmap bm1;

        if (currentBG == null) {
            return bm0;
        }

        Bitmap bm2copy = getCopyOfBitmap(currentBG);
        bm1 = getOverlayedBm(bm2copy, bm0);

        recycleBitmap(bm0);

        return bm1;
    }

    /**
     * The objects snapshot sets the output size, so the canvas bitmap is scaled to the holder's
     * size before the snapshot is drawn on top.
     */
    public Bitmap getMergeofCurrentForegroundAndImageObjects(Bitmap imageOfImageObjects) {
        Bitmap bm0 = rawCanvasView.getBitmap();
        Bitmap bm1;

        bm1 = getOverlayedBm(bm0, imageOfImageObjects);

        recycleBitmap(bm0);

        return bm1;
    }

    public void setBackgroundImage(String path) {
        bgView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The drawable is cleared before the old bitmap is recycled, so the view never draws a
        // recycled bitmap.
        bgView.setImageDrawable(null);
        recycleBitmap(currentBG);


        currentBG = tinydb.getImage(path);
        bgView.setImageBitmap(currentBG);
        bgView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * currentBG is decoded here for later captures, while Picasso loads the same file into the
     * view separately and asynchronously.
     */
    public void setBackgroundImageNoStretch(String path) {
        bgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        bgView.setImageDrawable(null);
        recycleBitmap(currentBG);


        currentBG = tinydb.getImage(path);

        boolean e2 = haveDerivedPallete;

        Picasso.with(mContext).load(new File(path)).into(bgView);

    }

    /**
     * Copies bm on the calling thread, so the caller keeps ownership of the original. The swap
     * itself runs as a main-thread job.
     */
    public void setBackgroundImageStretch(Bitmap bm) {
        setBackgroundImageStretch2(getCopyOfBitmap(bm));
    }

    private void setBackgroundImageStretch2(final Bitmap bm) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                bgView.setScaleType(ImageView.ScaleType.FIT_XY);
                bgView.setImageDrawable(null);
                recycleBitmap(currentBG);


                currentBG = bm;
                bgView.setImageBitmap(currentBG);
            }
        });
    }

    /**
     * Same as setBackgroundImageStretch, but shown with FIT_CENTER scaling.
     */
    public void setBackgroundImage(Bitmap bm) {
        setBackgroundImage2(getCopyOfBitmap(bm));
    }

    private void setBackgroundImage2(final Bitmap bm) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                bgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                bgView.setImageDrawable(null);
                recycleBitmap(currentBG);


                currentBG = bm;
                bgView.setImageBitmap(currentBG);
            }
        });
    }

    /**
     * The copy is made before the main-thread job runs. That job clears the canvas and placed
     * images, then draws the copy.
     */
    public void setForegroundImage(Bitmap bm) {
        setForegroundImage2(getCopyOfBitmap(bm));
    }

    private void setForegroundImage2(final Bitmap bm) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                clearCanvas();
                currentFG = bm;

                rawCanvasView.drawBitmap(currentFG);
            }
        });
    }


    /**
     * The output takes b2's size. b1 is stretched to that size without filtering and drawn first,
     * then b2 is drawn on top at the origin. Neither input is recycled.
     */
    private Bitmap getOverlayedBm(Bitmap b1, Bitmap b2) {//b1 will be background image, b2 will be foreground

        int width = b2.getWidth();
        int height = b2.getHeight();
        b1 = Bitmap.createScaledBitmap(b1, width, height, false);
        Bitmap bmOverlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(b1, 0, 0, null);
        canvas.drawBitmap(b2, 0, 0, null);
        return bmOverlay;
    }


    /**
     * A stored 0 means no width is saved. The default is 95 below density 3.0 and 270 otherwise,
     * divided by 2.5 through a compound assignment that truncates: 95 gives 38 and 270 gives 108.
     * The default is stored for later calls.
     */
    public int getDefaultPenSize(Context c) {
        int w = tinydb.getInt("penWidthPref");


        if (w == 0) {

            float dp = c.getResources().getDisplayMetrics().density;
            int px = 0;
            if (dp < 3.0) {
                px = 95;
            } else {
                px = 270;
            }
            px /= 2.5F;

            w = px;
            tinydb.putInt("penWidthPref", px);
            return w;
        } else {
            return w;
        }
    }


    public void recycleBitmap(Bitmap bm) {
        if (bm != null) {
            bm.recycle();
            // Clearing the parameter affects only this local copy. Callers still hold a reference
            // to the recycled bitmap unless they replace it, as the background setters do.
            bm = null;
        }

    }

    public String getRandomSring(int stringLength){
        // A UUID string is 36 characters long, so any stringLength above 36 throws.
        String uuid = UUID.randomUUID().toString().substring(0, stringLength);
        return  uuid;
    }

    /**
     * Pixels to dp: divides by the density factor, so at 320 dpi 38 px are 19 dp.
     */
    public int pixelsToDp(float pixels){
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The cast truncates, so 39 px at 320 dpi also gives 19 dp.
        int dp = (int) (pixels / (metrics.densityDpi / 160f));
        return dp;
    }

    public boolean isInImageObjectMode() {
        return rawCanvasView.isInImageObjectMode();
    }

    /**
     * Dismisses pm after one second on the calling thread's Looper.
     */
    public void waitAndDismissPopUp(final PopupMenu pm) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                pm.dismiss();
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(runnable, 1000);
    }

    public void waitAndShowPopUp(final PopupMenu pm, final View v) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Checked at run time, 3 s after posting, so the menu only appears if the image
                // tool is still active and v is still on screen.
                if (mImageObjectBtn.isSelected()) {
                    if (v.isShown()) {
                        pm.show();
                    }
                }
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(runnable, 3000);
    }

    /**
     * Halves each side with truncation and filtering, so 1081x721 becomes 540x360.
     */
    public Bitmap getReducedBitmap(Bitmap bm) {
        float scale = 0.5f;
        return Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * scale), (int) (bm.getHeight() * scale), true);
    }


    /**
     * The toast is made on the main thread, so this may be called from any thread.
     */
    public void toast(final String thetext) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(mContext, thetext, Toast.LENGTH_LONG).show();
            }
        });


    }

    /**
     * Removes index 17 repeatedly, keeping the first 17 and the newest entries. A 40-entry list
     * loses its original entries 17 to 20 and ends at 36. The caller's list is changed in place
     * and saved even when nothing was removed.
     */
    public void deductColorsIfTooMuch(ArrayList<Integer> colors) {
        while (colors.size() > 36) {
            colors.remove(17);
        }
        tinydb.putListInt("myColors", colors);
    }

    /**
     * Black and white are appended on every call, but they were the first two entries added, so
     * indices 0 and 1 always hold them. dColors ends up as black, white and the 10 colors below.
     */
    public void justAddBlackAndWhite() {
        colors.add(Color.BLACK);
        colors.add(Color.WHITE);

        dColors = new int[]{
                Color.parseColor("#f44336"),
                Color.parseColor("#8bc34a"),
                Color.parseColor("#ffeb3b"),
                Color.parseColor("#fafafa"),
                Color.parseColor("#e91e63"),
                Color.parseColor("#ff7043"),
                Color.parseColor("#ffc107"),
                Color.parseColor("#cddc39"),
                Color.parseColor("#00bcd4"),
                Color.parseColor("#9d9d9d")};

        int bw[] = {colors.get(0),colors.get(1)};

        dColors = concat(bw,dColors);

    }

    /**
     * Returns A followed by B in a new array: {1,2} and {3} give {1,2,3}.
     */
    public static int[] concat(int[] A, int[] B) {
        int aLen = A.length;
        int bLen = B.length;
        int[] C= Arrays.copyOf(A, aLen+bLen);
        System.arraycopy(B, 0, C, aLen, bLen);
        return C;
    }

    /**
     * A long press re-inserts the image at "lastStampPath" when that file exists. Returning false
     * leaves the press unconsumed, so the normal click on release opens the image manager instead.
     */
    private View.OnLongClickListener mInsertBtnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (!mImageObjectBtn.isSelected()) {
                selectButton(mImageObjectBtn);
                rawCanvasView.setModeToImageObject();
            }

            boolean done = false;
            String lastImage = tinydb.getString("lastStampPath");
            if(lastImage.isEmpty()){
                return false;
            }
            if(new File(lastImage).exists()){
                done = true;
                addImageObject(tinydb.getImage(lastImage));
            }


            return done;
        }
    };

    private ImageView mUndoBtn, mRedoBtn;

    /**
     * Views do not override equals, so this compares identity to route each tap to undo or redo.
     */
    private final View.OnClickListener undoNredoBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(mUndoBtn)) {
                rawCanvasView.undo();
            } else if (v.equals(mRedoBtn)) {
                rawCanvasView.redo();
            }
        }
    };



}
