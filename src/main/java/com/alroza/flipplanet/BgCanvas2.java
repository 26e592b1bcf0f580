/*
 * Activity where the user draws a background on PenServiceRcanvas and gets the saved image's path
 * back. onCreate reads the mode flag and, when editing, puts the existing picture on the canvas.
 * The finished button runs saveAndFinish, which writes the canvas to storage and returns the path
 * with RESULT_OK.
 */
package com.alroza.flipplanet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.PenServiceRcanvas;
import com.alroza.toonhive.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * BackgroundManager's background canvas. With TinyDB "isNewBackground" the drawing becomes the new
 * background "Background-" + "newObjID" and its path is returned in "editedBgPath" (and kept in
 * "idrewBgPathList" when "iSkechedIt"); otherwise the background at the extra "toBeEditedBgPath" is drawn
 * over and overwritten. Image objects can be inserted (Image_Object_Manager) before saving.
 */
public class BgCanvas2 extends Activity {

    static final int INSERT_IMAGE_OBJECT = 200;

    TinyDB tinydb;
    PenServiceRcanvas penServiceRcanvas;
    boolean isNewBackground;
    String toBeEditedBgPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bg_canvas);
        Context context = getApplicationContext();
        tinydb = new TinyDB(context);
        // Read once here, and saveAndFinish uses the same value, so the flag must be set before
        // the activity starts.
        isNewBackground = tinydb.getBoolean("isNewBackground");
        toBeEditedBgPath = getIntent().getStringExtra("toBeEditedBgPath");

        penServiceRcanvas = new PenServiceRcanvas(this, context);
        penServiceRcanvas.setModeBackToPen();
        // In edit mode the old picture becomes the foreground, so new strokes are drawn over it
        // and saved together with it.
        if (!isNewBackground && toBeEditedBgPath != null) {
            penServiceRcanvas.setForegroundImage(tinydb.getImage(toBeEditedBgPath));
        }

        findViewById(R.id.finishedBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });
    }

    public void saveAndFinish() {
        Bitmap drawing = penServiceRcanvas.getForegroundImage();
        Intent intent = new Intent();
        if (isNewBackground) {
            String id = tinydb.getString("newObjID");
            // putImage returns the path of the written file, which is what the caller and
            // idrewBgPathList receive.
            String path = tinydb.putImage(".ToonHive/Backgrounds/Background-" + id, "Background-" + id + ".png", drawing);
            if (tinydb.getBoolean("iSkechedIt")) {
                ArrayList<String> idrewList = tinydb.getListString("idrewBgPathList");
                idrewList.add(path);
                tinydb.putListString("idrewBgPathList", idrewList);
            }
            intent.putExtra("editedBgPath", path);
        } else {
            tinydb.putImageWithFullPath(toBeEditedBgPath, drawing);
            // The file keeps its path, so Picasso's cached copy is dropped to make views load the
            // new picture.
            Picasso.with(this).invalidate(new File(toBeEditedBgPath));
            intent.putExtra("editedBgPath", toBeEditedBgPath);
        }
        // Recycled only after both branches have written it out.
        drawing.recycle();
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A returned stamp is added to the canvas as an image object; a missing or unreadable
        // image is ignored.
        if (requestCode == INSERT_IMAGE_OBJECT && resultCode == RESULT_OK && data != null) {
            Bitmap bm = tinydb.getImage(data.getStringExtra("stamp_path"));
            if (bm != null) penServiceRcanvas.addImageObject(bm);
        }
    }
}
