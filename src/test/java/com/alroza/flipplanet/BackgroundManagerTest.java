/*
 * Drives the BackgroundManager activity under Robolectric, checking how the user's backgrounds are
 * picked, added from a drawing, the store or the gallery, changed from a long-press menu and
 * deleted. It also checks how pro backgrounds are tried, bought, paid for and rated. addBackground
 * writes a half-black, half-white PNG through TinyDB and appends its id to BgObjectsIds, the list
 * the grid shows. start builds the activity from an intent made by intent(), then settle runs the
 * main looper in short steps so background jobs can post back. Results are read from the
 * activity's result intent, TinyDB, image files on disk and, for wallet and rating checks,
 * Firebase nodes read back through cloud.
 */
package com.alroza.flipplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.alroza.flipplanet.util.BackgroundObject;
import com.alroza.flipplanet.util.LiveData;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.learnstation.util.SimpleRatingBar;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.etsy.android.grid.StaggeredGridView;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.sephiroth.hlistview.widget.HListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Native graphics gives Bitmaps real pixels, which the flip and invert checks decode and read
 * back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundManagerTest {
    private Application app;
    private TinyDB db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = new TinyDB(app);
        for (Class<?> single : new Class<?>[]{LiveData.class, Dicasso.class}) { // app-wide singletons of an earlier test's app
            Field f = single.getDeclaredField("instance");
            f.setAccessible(true);
            // Each class must declare a static field named instance, or getDeclaredField throws
            // and setUp fails.
            f.set(null, null);
        }
    }

    /** A w x h picture, black on its left half and white on its right half, listed last as a drawn background. */
    private BackgroundObject addBackground(String id, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        // Columns 0 to w/2-1 are black. For w=160 that is columns 0 to 79, so pixel (0,0) is black
        // until the picture is flipped.
        for (int x = 0; x < w / 2; x++) for (int y = 0; y < h; y++) b.setPixel(x, y, Color.BLACK);
        BackgroundObject o = new BackgroundObject();
        o.ID = id;
        o.origin = BackgroundObject.MY_CREATED;
        o.imagePath = db.putImage(".ToonHive/Backgrounds/Background-" + id, "Background-" + id + ".png", b);
        db.putObject(id, o);
        // Appending keeps call order, so the first background added sits at position 0 of the
        // grid.
        ArrayList<String> ids = db.getListString("BgObjectsIds");
        ids.add(id);
        db.putListString("BgObjectsIds", ids);
        return o;
    }

    private Intent intent(Object... extras) {
        Intent i = new Intent(app, BackgroundManager.class);
        // Extras come as name and value pairs. Boolean and Integer values are put as such, and
        // anything else goes through the String cast.
        for (int k = 0; k < extras.length; k += 2) {
            Object v = extras[k + 1];
            if (v instanceof Boolean) i.putExtra((String) extras[k], (Boolean) v);
            else if (v instanceof Integer) i.putExtra((String) extras[k], (Integer) v);
            else i.putExtra((String) extras[k], (String) v);
        }
        return i;
    }

    private BackgroundManager start(Intent i) {
        ActivityController<BackgroundManager> c = Robolectric.buildActivity(BackgroundManager.class, i).setup();
        settle();
        return c.get();
    }

    /** Runs the main thread's work while the background jobs it starts (AsyncJob, Picasso) finish. */
    private void settle() {
        // Fifteen rounds of 60 ms idle and 25 ms sleep give about 0.9 s of looper time and 375 ms
        // of real time for jobs to finish.
        for (int k = 0; k < 15; k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            try {
                Thread.sleep(25);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private StaggeredGridView grid(Activity a) {
        return a.findViewById(R.id.stampLayout);
    }

    private void clickItem(Activity a, int position) {
        StaggeredGridView g = grid(a);
        // Child views are indexed from the first visible item, so the adapter position is shifted
        // by getFirstVisiblePosition.
        g.performItemClick(g.getChildAt(position - g.getFirstVisiblePosition()), position, g.getItemIdAtPosition(position));
        settle();
    }

    private void menuItem(Activity a, int position, int itemId) {
        StaggeredGridView g = grid(a);
        // The long-click listener is called directly, and the popup menu it shows is the latest
        // one. That popup's item listener then receives the chosen menu id.
        g.getOnItemLongClickListener().onItemLongClick(g, g.getChildAt(position - g.getFirstVisiblePosition()), position, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        settle();
    }

    private ShadowActivity.IntentForResult nextStarted(Activity a, Class<?> expected) {
        // Takes the next started-for-result intent from the shadow's queue, so successive calls
        // pair with launches in order.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private void clickInLatestDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        settle();
    }

    private Object cloud(String... path) {
        // A one-element array lets the anonymous listener hand its value back to this method.
        final Object[] value = {null};
        new BasePaths().getNodePath(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        // The value is returned after a single idle. If the listener has not run by then, null
        // comes back.
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    // --- the grid of the user's backgrounds

    @Test
    public void pickingABackgroundReturnsItsPathAndIdAndMovesItFirst() {
        addBackground("aaaa0001", 160, 90);
        BackgroundObject second = addBackground("bbbb0002", 160, 90);
        BackgroundManager a = start(intent()); // as Profile starts it
        assertEquals(2, grid(a).getAdapter().getCount());

        // Position 1 is the second background added. The result carries its path and id, and
        // BgObjectsIds then starts with that id.
        clickItem(a, 1);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(second.imagePath, shadowOf(a).getResultIntent().getStringExtra("background_path"));
        assertEquals("bbbb0002", shadowOf(a).getResultIntent().getStringExtra("pickedObjID"));
        assertEquals("bbbb0002", db.getListString("BgObjectsIds").get(0));
    }

    @Test
    public void aLayerPickTakesOnlyBackgroundsOfTheEditedShape() {
        // The edited background is 1600x900, the same shape as the 160x90 picture. The 90x160
        // picture has a different shape and is not taken.
        db.putInt("editingBgWidth", 1600);
        db.putInt("editingBgHeight", 900);
        BackgroundObject wide = addBackground("wide0001", 160, 90);
        addBackground("tall0001", 90, 160);
        BackgroundManager a = start(intent("called_to_get_bg_layer", true));

        // Tapping the tall picture leaves the activity open with no result.
        clickItem(a, 1);
        assertFalse(a.isFinishing());
        clickItem(a, 0);
        assertTrue(a.isFinishing());
        assertEquals(wide.imagePath, shadowOf(a).getResultIntent().getStringExtra("background_path"));
    }

    @Test
    public void aBackgroundWhoseImageIsGoneIsDroppedWhenLeaving() {
        db.putInt("editingBgWidth", 1600);
        db.putInt("editingBgHeight", 900);
        addBackground("keep0001", 160, 90);
        BackgroundObject gone = addBackground("gone0001", 160, 90);
        assertTrue(new File(gone.imagePath).delete());
        ActivityController<BackgroundManager> c =
                Robolectric.buildActivity(BackgroundManager.class, intent("called_to_get_bg_layer", true)).setup();
        settle();

        // Tapping the background whose image file was deleted gives no result intent.
        clickItem(c.get(), 1);
        assertNull(shadowOf(c.get()).getResultIntent());
        // The list is checked after pause, stop and destroy, when the activity has left. The
        // missing background's id and stored object are gone by then.
        c.pause().stop().destroy();
        assertEquals("[keep0001]", db.getListString("BgObjectsIds").toString());
        assertNull(db.getObject("gone0001", BackgroundObject.class));
    }

    // --- new backgrounds

    @Test
    public void aDrawnBackgroundBecomesTheFirstOfMine() {
        addBackground("old00001", 160, 90);
        BackgroundManager a = start(intent());
        a.findViewById(R.id.add_object_btn).performClick();
        clickInLatestDialog(R.id.from_drawing);
        // Choosing drawing from the add dialog starts the canvas and leaves the new id in TinyDB
        // under newObjID.
        ShadowActivity.IntentForResult draw = nextStarted(a, BgCanvas2.class);
        String newId = db.getString("newObjID");

        Bitmap drawn = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        String drawnPath = db.putImage(".ToonHive/Backgrounds/Background-" + newId, "Background-" + newId + ".png", drawn);
        // The canvas returns its saved path as editedBgPath. The new object is expected first in
        // the list, as the user's own drawing, with that path.
        shadowOf(a).receiveResult(draw.intent, Activity.RESULT_OK, new Intent().putExtra("editedBgPath", drawnPath));
        settle();

        assertEquals(newId, db.getListString("BgObjectsIds").get(0));
        BackgroundObject made = db.getObject(newId, BackgroundObject.class);
        assertEquals(BackgroundObject.MY_CREATED, made.origin);
        assertEquals(drawnPath, made.imagePath);
        assertEquals(2, grid(a).getAdapter().getCount());
    }

    @Test
    public void theStoreIsOpenedAndWhatWasBoughtThereIsListed() {
        addBackground("old00001", 160, 90);
        BackgroundManager a = start(intent());
        a.findViewById(R.id.add_object_btn).performClick();
        clickInLatestDialog(R.id.from_store);
        ShadowActivity.IntentForResult store = nextStarted(a, ToolBox.class);
        assertEquals("backgroundObjects", store.intent.getStringExtra("ToolType"));
        assertEquals("showStore", store.intent.getStringExtra("Action"));

        addBackground("shop0001", 160, 90); // what the store added
        // Even a cancelled store visit is followed by a reload, so the background written
        // meanwhile shows and the grid has two items.
        shadowOf(a).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(2, grid(a).getAdapter().getCount());
        assertFalse(a.isFinishing());
    }

    @Test
    public void aGalleryPictureIsSavedUnderBackgroundsAndListedFirstButNotAGif() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        BackgroundManager a = start(intent());
        a.findViewById(R.id.add_object_btn).performClick();
        clickInLatestDialog(R.id.from_gallery);
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        // The gallery option opens a chooser instead of a fixed app.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        File picked = new File(app.getCacheDir(), "holiday.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A 120x80 PNG is delivered as the chosen file. It is expected to be copied under the
        // Backgrounds folder of its new id with its width kept.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        settle();
        ArrayList<String> ids = db.getListString("BgObjectsIds");
        assertEquals(1, ids.size());
        BackgroundObject imported = db.getObject(ids.get(0), BackgroundObject.class);
        assertEquals(BackgroundObject.GALLERY_IMPORT, imported.origin);
        assertTrue(imported.imagePath.contains(".ToonHive/Backgrounds/Background-" + ids.get(0)));
        assertEquals(120, BitmapFactory.decodeFile(imported.imagePath).getWidth());
        assertEquals(1, grid(a).getAdapter().getCount());

        File gif = new File(app.getCacheDir(), "funny.gif");
        assertTrue(picked.renameTo(gif));
        // The same file, renamed with a gif extension, is rejected and the list still holds one
        // id.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gif)));
        settle();
        assertEquals(1, db.getListString("BgObjectsIds").size());
    }

    // --- the long-press menu

    @Test
    public void flipAndInvertRewriteTheImage() {
        BackgroundObject bg = addBackground("menu0001", 160, 90);
        BackgroundManager a = start(intent());

        // Flipping horizontally moves the white right half to the left, so pixel (0,0) turns
        // white. Inverting then turns it black again.
        menuItem(a, 0, R.id.flip_horizontal);
        assertEquals(Color.WHITE, BitmapFactory.decodeFile(bg.imagePath).getPixel(0, 0));
        menuItem(a, 0, R.id.invert_color);
        assertEquals(Color.BLACK, BitmapFactory.decodeFile(bg.imagePath).getPixel(0, 0));
    }

    @Test
    public void editAndPublishOpenTheCanvasAndTheToolBox() {
        BackgroundObject bg = addBackground("menu0001", 160, 90);
        BackgroundManager a = start(intent());

        menuItem(a, 0, R.id.edit_obj);
        // Edit starts the canvas with the background's image path.
        assertEquals(bg.imagePath, nextStarted(a, BgCanvas2.class).intent.getStringExtra("toBeEditedBgPath"));
        menuItem(a, 0, R.id.publish_obj);
        // Publish starts ToolBox with the publish action and the object's id.
        Intent publish = nextStarted(a, ToolBox.class).intent;
        assertEquals("publish", publish.getStringExtra("Action"));
        assertEquals("menu0001", publish.getStringExtra("objectID"));
    }

    @Test
    public void aDeletedBackgroundIsRemovedOnLeaving() {
        BackgroundObject bg = addBackground("menu0001", 160, 90);
        addBackground("menu0002", 160, 90);
        ActivityController<BackgroundManager> c = Robolectric.buildActivity(BackgroundManager.class, intent()).setup();
        settle();

        menuItem(c.get(), 0, R.id.delete_obj);
        // Delete drops the item from the grid at once. Its id and image file are gone by the time
        // the activity is destroyed.
        assertEquals(1, grid(c.get()).getAdapter().getCount());
        c.pause().stop().destroy();
        assertEquals("[menu0002]", db.getListString("BgObjectsIds").toString());
        assertFalse(new File(bg.imagePath).exists());
    }

    @Test
    public void aBackgroundDeletedBeforeAStoreVisitIsRemovedOnLeaving() {
        BackgroundObject bg = addBackground("menu0001", 160, 90);
        addBackground("menu0002", 160, 90);
        ActivityController<BackgroundManager> c = Robolectric.buildActivity(BackgroundManager.class, intent()).setup();
        settle();

        menuItem(c.get(), 0, R.id.delete_obj);
        c.get().findViewById(R.id.add_object_btn).performClick();
        clickInLatestDialog(R.id.from_store);
        ShadowActivity.IntentForResult store = nextStarted(c.get(), ToolBox.class);
        // A store round trip reloads the list between the delete and leaving. The deleted id,
        // object and file must still be removed.
        shadowOf(c.get()).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        settle();
        c.pause().stop().destroy();
        assertEquals("[menu0002]", db.getListString("BgObjectsIds").toString());
        assertNull(db.getObject("menu0001", BackgroundObject.class));
        assertFalse(new File(bg.imagePath).exists());
    }

    // --- quick jobs from ToolBox

    @Test
    public void theQuickEditReturnsOnceTheCanvasIsDone() {
        BackgroundObject bg = addBackground("edit0001", 160, 90);
        // Action Edit with Index 0 skips the grid and opens the canvas on the first background.
        // Returning OK finishes with RESULT_OK.
        BackgroundManager a = start(intent("Action", "Edit", "Index", 0));
        ShadowActivity.IntentForResult edit = nextStarted(a, BgCanvas2.class);
        assertEquals(bg.imagePath, edit.intent.getStringExtra("toBeEditedBgPath"));

        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("editedBgPath", bg.imagePath));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void theQuickAddNewListsTheDrawingAndReturns() {
        BackgroundManager a = start(intent("Action", "addNew", "Index", 0));
        ShadowActivity.IntentForResult draw = nextStarted(a, BgCanvas2.class);
        String newId = db.getString("newObjID");

        // The returned path is not written here, yet the new id is still listed and the activity
        // returns OK.
        shadowOf(a).receiveResult(draw.intent, Activity.RESULT_OK, new Intent().putExtra("editedBgPath", "/drawn.png"));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("[" + newId + "]", db.getListString("BgObjectsIds").toString());
    }

    @Test
    public void aCancelledQuickJobFinishesToo() {
        BackgroundManager a = start(intent("Action", "addNew", "Index", 0));
        // A cancelled canvas also finishes the activity, and nothing is listed.
        shadowOf(a).receiveResult(nextStarted(a, BgCanvas2.class).intent, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
        assertTrue(db.getListString("BgObjectsIds").isEmpty());
    }

    @Test
    public void exploreShowsAPreviewInsteadOfReturning() {
        addBackground("look0001", 160, 90);
        BackgroundManager a = start(intent("Action", "Explore", "Index", 0));
        // In Explore mode a tap shows a preview dialog and the activity stays open.
        clickItem(a, 0);
        assertFalse(a.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.image_preview));
    }

    @Test
    public void shareOpensThePublishDialogForADrawnBackground() {
        addBackground("mine0001", 160, 90);
        BackgroundManager a = start(intent("Action", "Share", "Index", 0));
        // Share with Index 0 opens the publish dialog straight away, and its row holds the one
        // drawn background.
        Dialog publish = ShadowDialog.getLatestDialog();
        assertTrue(publish.isShowing());
        HListView row = publish.findViewById(R.id.tobepublishedobjlist);
        assertEquals(1, row.getAdapter().getCount());
    }

    // --- the pro backgrounds row, billing and the wallet

    @Test
    public void tryingAProBackgroundCopiesItToTrialsAndReturnsIt() {
        BackgroundManager a = start(intent("called_to_get_bg_layer", true, "calledFromEditor", true)); // as the Editor sends it
        HListView row = a.findViewById(R.id.backgroundsBox);
        // The pro row is filled although no backgrounds are stored, and it must hold at least one
        // item.
        assertTrue(row.getAdapter().getCount() > 0);
        row.performItemClick(row.getChildAt(0), 0, 0);
        settle();
        Dialog buy = ShadowDialog.getLatestDialog();
        // Opened for an editor layer, the buy dialog shows the try button and the price.
        assertEquals(View.VISIBLE, buy.findViewById(R.id.try_btn_holder).getVisibility());
        assertEquals("$3", ((TextView) buy.findViewById(R.id.object_price_tv)).getText().toString());

        clickInLatestDialog(R.id.try_now_btn);
        assertTrue(a.isFinishing());
        // Trying copies the picture under .ToonHive/BackgroundTrials and returns that copy's path.
        String tried = shadowOf(a).getResultIntent().getStringExtra("background_path");
        assertTrue(tried.contains(".ToonHive/BackgroundTrials/"));
        assertTrue(new File(tried).exists());
    }

    @Test
    public void buyingAProBackgroundOrAllObjectsStaysUnpaid() {
        BackgroundManager a = start(intent());
        HListView row = a.findViewById(R.id.backgroundsBox);
        row.performItemClick(row.getChildAt(0), 0, 0);
        settle();
        // Opened without the layer extras, the try button is hidden.
        assertEquals(View.INVISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.try_btn_holder).getVisibility());
        clickInLatestDialog(R.id.publish_now_btn);
        // The purchase is not completed with no signed-in wallet, so no id is listed.
        assertTrue(db.getListString("BgObjectsIds").isEmpty());

        a.findViewById(R.id.unbox_btn).performClick();
        settle();
        Dialog offer = ShadowDialog.getLatestDialog();
        clickInLatestDialog(R.id.yes_unlock);
        // The unlock-all offer stays open after yes, and the objects subscription stays off.
        assertTrue(offer.isShowing());
        assertFalse(a.isObjsSubscribed());
    }

    @Test
    public void aStoreBackgroundIsPaidFromTheSummedWallet() {
        db.putString("SignedInUser", "ann");
        User ann = new User();
        // Tips of 2 and 3.5 are stored on the signed-in user's cloud node.
        ann.tipJar.tips.put("t1", new User.Tip("creator", "ann", 2f, null));
        ann.tipJar.tips.put("t2", new User.Tip("creator", "ann", 3.5f, null));
        new BasePaths().getNodePath("Users", "ann").setValue(ann);
        BackgroundObject sold = new BackgroundObject();
        sold.ID = "sold0001";
        sold.creatorName = "bob";
        sold.price = 3;
        BackgroundManager a = start(intent());

        showStoreBackground(a, sold);
        // Showing the dialog sums the tips into myBankTotal: 2 + 3.5 = 5.5.
        assertEquals(5.5f, db.getFloat("myBankTotal"), 0.001f);
        showStoreBackground(a, sold); // now the wallet covers the price
        clickInLatestDialog(R.id.publish_now_btn);
        // Paying the price of 3 leaves 5.5 - 3 = 2.5. The id is then written under the user's
        // myBackgroundsIDs in the cloud.
        assertEquals(2.5f, db.getFloat("myBankTotal"), 0.001f);
        assertEquals("sold0001", cloud("Users", "ann", "myBackgroundsIDs", "sold0001"));
    }

    @Test
    public void theCreatorRatesAndStarsAStoreBackground() {
        db.putString("SignedInUser", "creator");
        BackgroundObject io = new BackgroundObject();
        io.ID = "rate0001";
        io.creatorName = "bob";
        BackgroundManager a = start(intent());
        showStoreBackground(a, io);
        SimpleRatingBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.rating_bar);
        TextView name = ShadowDialog.getLatestDialog().findViewById(R.id.object_name_tv);
        // A long press on the object name shows the rating bar for the signed-in user.
        name.performLongClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        settle();

        rateAsUser(bar, 4);
        // Four stars store a rankPriority of 4 and add the id under Extras/Starred.
        assertEquals(4L, ((Number) cloud("Tools/Backgrounds", "Objects", "rate0001", "rankPriority")).longValue());
        assertEquals("rate0001", cloud("Extras/Starred", "Backgrounds", "rate0001"));
        // A tap at the left edge gives a rating of 0, which removes the starred entry.
        rateAsUser(bar, 0);
        assertNull(cloud("Extras/Starred", "Backgrounds", "rate0001"));
    }

    /** The buy dialog of a store background, as ToolBox opens it once Dicasso knows the picture's address. */
    private void showStoreBackground(BackgroundManager a, BackgroundObject io) {
        io.imageFileID = io.ID + "-file";
        File picture = new File(app.getCacheDir(), io.imageFileID + ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // The picture's file uri goes into the activity's dicasso map under imageFileID, so the
        // dialog finds an address for it.
        a.dicasso.uriHashMap.put(io.imageFileID, Uri.fromFile(picture));
        a.showBuyBgObjectDialog(io);
        settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A tap on the bar at the given star (0: its left edge). */
    private void rateAsUser(SimpleRatingBar bar, int stars) {
        // x is the middle of the chosen star. On a 500 px bar, 4 stars gives 500 x 3.5 / 5 = 350,
        // which the bar rounds up to 4. A request for 0 sends x=0, which gives 0.
        float x = stars == 0 ? 0 : bar.getWidth() * (stars - 0.5f) / 5;
        // Only an up event is sent, which is the one the bar acts on, and it goes straight to the
        // view.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        settle();
    }
}
