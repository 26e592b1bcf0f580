/*
 * Runs QuickCanvas on a 30x30 green icon seeded through TinyDB the way the sound clip manager
 * seeds it, draws a stroke, taps Done and decodes the file it saved over. When editing, the green
 * background stays under the black stroke; when drawing anew, the untouched edge comes out
 * transparent.
 */
package com.alroza.flipplanet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

/** A sound clip's icon edited the way SoundClipManager.openSceneCanvas starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickCanvasTest {

    /**
     * All three TinyDB keys are written before the activity is built, so they are in place when
     * QuickCanvas starts.
     */
    Bitmap draw(boolean isNewDrawing, String iconPath) {
        TinyDB tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        tinydb.putBoolean("isNewDrawing", isNewDrawing);
        tinydb.putString("editingImagePath", iconPath);
        tinydb.putInt("miniCanvasLaunchCode", 5);
        QuickCanvas q = Robolectric.buildActivity(QuickCanvas.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditorTest.stroke(EditorTest.canvas(q));
        q.findViewById(R.id.finishedBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(q).getResultCode());
        // The result names the path it was given, so the icon is saved in place and not to a new
        // file.
        assertEquals(iconPath, shadowOf(q).getResultIntent().getStringExtra("editedScenePath"));
        return BitmapFactory.decodeFile(iconPath);
    }

    @Test
    public void theIconIsDrawnOverOrRedrawnAndSavedInPlace() throws Exception {
        Bitmap edited = draw(false, EditorTest.png("icon.png", Color.GREEN, 30, 30));
        int cy = edited.getHeight() / 2;
        assertEquals(Color.BLACK, edited.getPixel(edited.getWidth() / 2, cy));
        assertEquals(Color.GREEN, edited.getPixel(2, cy));

        Bitmap redrawn = draw(true, EditorTest.png("icon2.png", Color.GREEN, 30, 30));
        assertEquals(Color.BLACK, redrawn.getPixel(redrawn.getWidth() / 2, cy));
        // cy comes from the first icon; it still fits because both icons are 30 pixels tall.
        assertEquals(Color.TRANSPARENT, redrawn.getPixel(2, cy));
    }
}
