/*
 * Robolectric tests that drive Image_Object_Manager in three ways: adding an object, editing one,
 * and picking one. Each test starts the manager with an Intent and captures the
 * Image_Object_Canvas it launches for a result. It then runs that canvas with the same Intent to
 * draw a stroke and passes the canvas's result Intent back to the manager. TinyDB carries the
 * shared state: tests seed stored objects and the imageObjectsIds list before starting the
 * manager, then read the saved objects, paths and ids afterwards.
 */
package com.alroza.flipplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.Surface;
import android.widget.GridView;

import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.toonhive.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;

import java.util.ArrayList;

/** The user's image objects: drawing a new one, editing one, picking one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Image_Object_ManagerTest {

    /**
     * A new instance is made before each test against the Robolectric application, so seeding and
     * assertions use the same store the activities read.
     */
    TinyDB tinydb;

    @Before
    public void setUp() {
        tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        // This runs in setUp, before any test builds an activity, so the flag is already stored
        // when the canvas starts.
        tinydb.putBoolean("ForceUseRawCanvas", true);
    }

    /**
     * Creates, starts and resumes the manager, then drains the main looper so posted work has run
     * before the caller asserts, such as launching the canvas or filling the grid.
     */
    Image_Object_Manager start(Intent intent) {
        Image_Object_Manager m = Robolectric.buildActivity(Image_Object_Manager.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return m;
    }

    /** Draws a stroke in Image_Object_Canvas, started as the manager started it, and taps Done. */
    Intent drawInCanvas(Intent canvasIntent) {
        // Built with the exact Intent the manager asked to start, so the canvas gets the same
        // extras it would get from a real launch.
        Image_Object_Canvas canvas = Robolectric.buildActivity(Image_Object_Canvas.class, canvasIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the canvas fits the screen whichever way the device is turned
        assertTrue(EditorTest.canvas(canvas).getHeight() <= canvas.getWindow().getDecorView().getHeight());
        EditorTest.stroke(EditorTest.canvas(canvas));
        canvas.findViewById(R.id.finishedBtn).performClick();
        // The canvas is expected to finish with RESULT_OK; its result Intent is what the manager
        // then receives through receiveResult.
        assertTrue(canvas.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(canvas).getResultCode());
        return shadowOf(canvas).getResultIntent();
    }

    /**
     * Seeds a single 40x40 green PNG object with id obj1 as the only entry of imageObjectsIds, so
     * it sits at index 0 for the Edit and pick tests.
     */
    ImageObject storedObject(int color) throws Exception {
        ImageObject io = new ImageObject();
        io.ID = "obj1";
        io.imagePath = EditorTest.png("obj1.png", color, 40, 40);
        tinydb.putObject(io.ID, io);
        ArrayList<String> ids = new ArrayList<>();
        ids.add(io.ID);
        tinydb.putListString("imageObjectsIds", ids);
        return io;
    }

    @Test
    @Config(qualifiers = "land")
    public void aNewObjectDrawnFromTheToolBoxIsListed() {
        // The landscape qualifier and a 270-degree rotation make the fits-the-screen check in
        // drawInCanvas run on a turned device.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        Intent fromToolBox = new Intent(RuntimeEnvironment.getApplication(), Image_Object_Manager.class)
                .putExtra("Action", "addNew").putExtra("Index", 0);
        Image_Object_Manager m = start(fromToolBox);
        ShadowActivity.IntentForResult canvasStart = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(Image_Object_Canvas.class.getName(), canvasStart.intent.getComponent().getClassName());
        // The manager has stored the id for the new object by the time the canvas is launched; it
        // is read now to compare with the saved list later.
        String newId = tinydb.getString("newObjID");

        // Delivers the canvas result as if the manager's startActivityForResult had completed with
        // RESULT_OK.
        shadowOf(m).receiveResult(canvasStart.intent, Activity.RESULT_OK, drawInCanvas(canvasStart.intent));
        assertTrue(m.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());

        assertEquals(newId, tinydb.getListString("imageObjectsIds").get(0));
        ImageObject io = tinydb.getObject(newId, ImageObject.class);
        assertEquals(ImageObject.MY_CREATED, io.origin);
        Bitmap drawn = BitmapFactory.decodeFile(io.imagePath);
        // The centre pixel is expected to be black because the stroke drawn by EditorTest.stroke
        // crosses it.
        assertEquals(Color.BLACK, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));

        // A fresh manager with no Action extra lists the stored objects; one grid entry shows the
        // new object was persisted.
        Image_Object_Manager again = start(new Intent());
        assertEquals(1, ((GridView) again.findViewById(R.id.my_objects_grid)).getAdapter().getCount());
    }

    @Test
    public void editingAnObjectDrawsOverItsPicture() throws Exception {
        ImageObject io = storedObject(Color.GREEN);
        Image_Object_Manager m = start(new Intent().putExtra("Action", "Edit").putExtra("Index", 0));
        ShadowActivity.IntentForResult canvasStart = shadowOf(m).getNextStartedActivityForResult();
        // Edit mode records the object's file path in TinyDB under editingObjectsPath before the
        // canvas opens.
        assertEquals(io.imagePath, tinydb.getString("editingObjectsPath"));

        shadowOf(m).receiveResult(canvasStart.intent, Activity.RESULT_OK, drawInCanvas(canvasStart.intent));
        assertTrue(m.isFinishing());
        Bitmap edited = BitmapFactory.decodeFile(io.imagePath);
        int cy = edited.getHeight() / 2;
        assertEquals(Color.BLACK, edited.getPixel(edited.getWidth() / 2, cy));
        // The edge keeps the original green while the centre turns black, so the stroke was drawn
        // over the old picture, not onto a blank one.
        assertEquals(Color.GREEN, edited.getPixel(2, cy));
    }

    @Test
    public void aTapPicksTheObjectForTheCallerAndExploreEditsInstead() throws Exception {
        ImageObject io = storedObject(Color.GREEN);
        Image_Object_Manager m = start(new Intent());
        GridView grid = (GridView) m.findViewById(R.id.my_objects_grid);
        // Builds the cell view for position 0 and clicks it, as a user tap would.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertTrue(m.isFinishing());
        Intent picked = shadowOf(m).getResultIntent();
        // With no Action extra, a tap finishes with the image path as stamp_path and the object's
        // id as pickedObjID.
        assertEquals(io.imagePath, picked.getStringExtra("stamp_path"));
        // Profile (950) looks the object up by the returned id
        assertNotNull(tinydb.getObject(picked.getStringExtra("pickedObjID"), ImageObject.class));

        // In Explore mode the same tap starts the canvas instead of returning a result.
        Image_Object_Manager explore = start(new Intent().putExtra("Action", "Explore"));
        GridView grid2 = (GridView) explore.findViewById(R.id.my_objects_grid);
        grid2.performItemClick(grid2.getAdapter().getView(0, null, grid2), 0, 0);
        assertEquals(Image_Object_Canvas.class.getName(),
                shadowOf(explore).getNextStartedActivity().getComponent().getClassName());
    }
}
