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

/**
 * A small drawing job on the picture at TinyDB "editingImagePath" (a sound clip's icon, the user's
 * picture): draws over it, or on an empty canvas when "isNewDrawing", saves the drawing back to that path
 * and returns RESULT_OK with the path in "editedScenePath".
 */
public class QuickCanvas extends Activity {

    TinyDB tinydb;
    PenServiceRcanvas penServiceRcanvas;
    String editingImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_canvas);
        Context context = getApplicationContext();
        tinydb = new TinyDB(context);
        editingImagePath = tinydb.getString("editingImagePath");

        penServiceRcanvas = new PenServiceRcanvas(this, context);
        penServiceRcanvas.setModeBackToPen();
        if (!tinydb.getBoolean("isNewDrawing") && new File(editingImagePath).isFile()) {
            penServiceRcanvas.setForegroundImage(tinydb.getImage(editingImagePath));
        }

        findViewById(R.id.finishedBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap drawing = penServiceRcanvas.getForegroundImage();
                tinydb.putImageWithFullPath(editingImagePath, drawing);
                drawing.recycle();
                // the picture keeps its path, so cached copies of it are dropped
                Picasso.with(QuickCanvas.this).invalidate(new File(editingImagePath));
                Intent intent = new Intent();
                intent.putExtra("editedScenePath", editingImagePath);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
