package com.alroza.flipplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.alroza.flipplanet.util.TinyDB;
import com.alroza.toonhive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Backgrounds drawn and edited the way BackgroundManager starts BgCanvas2. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BgCanvas2Test {

    TinyDB tinydb = new TinyDB(RuntimeEnvironment.getApplication());

    BgCanvas2 drawAndFinish(Intent intent) {
        BgCanvas2 c = Robolectric.buildActivity(BgCanvas2.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditorTest.stroke(EditorTest.canvas(c));
        c.findViewById(R.id.finishedBtn).performClick();
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        return c;
    }

    @Test
    public void aNewBackgroundIsSavedUnderItsIdAndListedAsDrawn() {
        // as BackgroundManager.openEditorForNewBg
        tinydb.putBoolean("isNewBackground", true);
        tinydb.putBoolean("iSkechedIt", true);
        tinydb.putString("newObjID", "bg123456");
        BgCanvas2 c = drawAndFinish(new Intent());

        String path = shadowOf(c).getResultIntent().getStringExtra("editedBgPath");
        assertTrue(path.endsWith("Background-bg123456.png"));
        Bitmap bg = BitmapFactory.decodeFile(path);
        assertEquals(Color.BLACK, bg.getPixel(bg.getWidth() / 2, bg.getHeight() / 2));
        assertEquals(path, tinydb.getListString("idrewBgPathList").get(0));
    }

    @Test
    public void anEditedBackgroundIsOverwrittenKeepingWhatWasThere() throws Exception {
        // as BackgroundManager.editBG
        String path = EditorTest.png("bg.png", Color.BLUE, 30, 30);
        tinydb.putBoolean("isNewBackground", false);
        tinydb.putString("editingBackgroundsPath", path);
        drawAndFinish(new Intent().putExtra("toBeEditedBgPath", path));

        Bitmap bg = BitmapFactory.decodeFile(path);
        int cy = bg.getHeight() / 2;
        assertEquals(Color.BLACK, bg.getPixel(bg.getWidth() / 2, cy));
        assertEquals(Color.BLUE, bg.getPixel(2, cy));
    }
}
