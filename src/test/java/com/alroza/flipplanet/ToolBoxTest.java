/*
 * Robolectric tests that start ToolBox with the Intents its callers use. They check its lists,
 * dialogs, launched activities, TinyDB contents and remote Firebase nodes. Local items are seeded
 * in TinyDB under per-kind id lists and storage folders. Store items are uploaded through
 * FileDriverC and written under nodes that BasePaths builds. Remote writes, uploads and loads
 * finish on other threads, so the tests poll with waitFor, which idles the main looper between
 * checks. Each test instance draws an eight-character run suffix so ids and user names written to
 * the shared backend stay apart from other runs.
 */
package com.alroza.flipplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.alroza.flipplanet.util.BackgroundObject;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.LiveData;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.MainActivity;
import com.alroza.learnstation.SignInActivity;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.FileDriverC;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.gson.Gson;
import com.google.firebase.storage.UploadTask;
import com.pheelicks.visualizer.VisualizerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;

/** The tool box as the app starts it: from ToonManager, the shop buttons, publish, other users, the sync. */
@RunWith(RobolectricTestRunner.class)
public class ToolBoxTest {

    TinyDB tinydb;
    /**
     * Builds the remote node references used both to seed data and to read back what ToolBox
     * wrote.
     */
    BasePaths paths = new BasePaths();
    /**
     * The random suffix keeps this run's remote keys apart from data left by other runs.
     */
    String run = UUID.randomUUID().toString().substring(0, 8);

    @Before
    public void setUp() {
        tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        // Every data source reports 1000 ms with no preparation delay, so clip playback can start
        // without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // The create listener is static, so it is cleared before the next test.
        ShadowMediaPlayer.setCreateListener(null);
    }

    /**
     * Polls the condition every 20 ms or so for up to ten seconds, idling the main looper each
     * round so callbacks posted from background threads can run. It fails with "timed out" past
     * the deadline. A final idle flushes work posted by the callback that made the condition true.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Read-modify-write of a TinyDB list that appends one id.
     */
    void addId(String key, String id) {
        ArrayList<String> ids = tinydb.getListString(key);
        ids.add(id);
        tinydb.putListString(key, ids);
    }

    String picture(String folder) {
        Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // A 16x16 opaque red fill, so the saved PNG is non-empty and decodes to a visible bitmap.
        b.eraseColor(0xFFFF0000);
        // Returns the stored file's path, which callers keep as the item's image or icon path.
        return tinydb.putImage(folder, "pic.png", b);
    }

    /**
     * Builds the object without storing it; publishInStore reuses it for store items.
     */
    ImageObject imageObject(String id, String name) {
        ImageObject io = new ImageObject();
        io.ID = id;
        io.name = name;
        io.origin = ImageObject.MY_CREATED;
        io.imagePath = picture(".ToonHive/ImageObjects/imageObj-" + id);
        return io;
    }

    ImageObject storeImageObject(String id, String name) {
        ImageObject io = imageObject(id, name);
        tinydb.putObject(id, io);
        addId("imageObjectsIds", id);
        return io;
    }

    /**
     * Seeds one item of each of the four kinds. Each is saved as an object, listed under its own
     * id key, and given picture or sound files on disk.
     */
    void storeAllFour() throws Exception {
        storeImageObject("io-" + run, "cat");
        BackgroundObject bg = new BackgroundObject();
        bg.ID = "bg-" + run;
        bg.name = "sky";
        bg.imagePath = picture(".ToonHive/Backgrounds/Background-" + bg.ID);
        tinydb.putObject(bg.ID, bg);
        addId("BgObjectsIds", bg.ID);
        SoundClip sc = new SoundClip();
        sc.ID = "sc-" + run;
        sc.name = "drum";
        sc.iconPath = picture(".ToonHive/SoundClips/" + sc.ID);
        sc.soundPath = sound(".ToonHive/SoundClips/" + sc.ID);
        tinydb.putObject(sc.ID, sc);
        addId("clipIDs", sc.ID);
        DuckyDspObj vf = new DuckyDspObj();
        vf.ID = "vf-" + run;
        vf.name = "robot";
        vf.iconPath = picture(".ToonHive/VoiceFilters/" + vf.ID);
        vf.modedSoundPath = sound(".ToonHive/VoiceFilters/" + vf.ID);
        tinydb.putObject(vf.ID, vf);
        addId("CustomDspObjectsIds", vf.ID);
    }

    /**
     * 64 zero bytes give a file that exists; playback relies on the shadow media info, not on this
     * content.
     */
    String sound(String folder) throws Exception {
        File f = new File(new File(android.os.Environment.getExternalStorageDirectory(), folder), "s.wav");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[64]);
        }
        return f.getAbsolutePath();
    }

    /**
     * Marks the user as signed in locally and writes a matching User node remotely.
     */
    void signIn(String name) {
        tinydb.putString("SignedInUser", name);
        User u = new User();
        u.name = name;
        paths.getNodePath(paths.Users, name).setValue(u);
    }

    /** puts the picture into cloud storage, returns its file id */
    String upload(String localPath) throws Exception {
        final UploadTask up = new FileDriverC("creator").uploadFile(localPath, null);
        // Waits only for completion; getResult then gives the stored file's name, used as the file
        // id.
        waitFor(up::isComplete);
        return up.getResult().getStorage().getName();
    }

    /** an image object published in the store */
    ImageObject publishInStore(String name, String origin, long price) throws Exception {
        ImageObject io = imageObject("st-" + name + "-" + run, name);
        io.origin = origin;
        io.price = price;
        // STOCK items are credited to the same creator name the upload uses; other items are
        // credited to a different seller.
        io.creatorName = origin.equals(ImageObject.STOCK) ? "creator" : "bob";
        io.published = true;
        io.imageFileID = upload(io.imagePath);
        io.postTime = java.util.Calendar.getInstance();
        io.externalStorageDirectory = android.os.Environment.getExternalStorageDirectory().getPath();
        // Writes both the full object under Objects and its id under All, the same two nodes the
        // publish test expects ToolBox to write.
        paths.getNodePath(paths.ImageObjects, "Objects", io.ID).setValue(io);
        paths.getNodePath(paths.ImageObjects, "All", io.ID).setValue(io.ID);
        // The local picture is deleted, so any later download must fetch it from storage.
        new File(io.imagePath).delete();
        return io;
    }

    Object read(String... path) throws Exception {
        // One-element arrays let the anonymous listener pass its result and done flag back to this
        // method.
        final Object[] got = {null};
        final boolean[] done = {false};
        paths.getNodePath(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) {
                got[0] = s.getValue();
                done[0] = true;
            }

            // Cancellation is ignored, so a denied read ends in the waitFor timeout.
            public void onCancelled(FirebaseError e) {
            }
        });
        waitFor(() -> done[0]);
        return got[0];
    }

    Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), ToolBox.class);
    }

    ToolBox start(Intent intent) throws Exception {
        final ToolBox tb = Robolectric.buildActivity(ToolBox.class, intent).setup().get();
        // ToolBox sets up its four adapters and lists asynchronously. start returns only when all
        // four kinds have an adapter and a view with an adapter attached.
        waitFor(() -> tb.objectsGridAdapter != null && tb.imageObjHList.getAdapter() != null
                && tb.voiceFiltersAdapter != null && tb.filtersHlist.getAdapter() != null
                && tb.soundClipsAdapter != null && tb.clipGridView.getAdapter() != null
                && tb.backgroundsAdapter != null && tb.bgHlist.getAdapter() != null);
        return tb;
    }

    @Test
    public void toolBoxFromToonManagerListsMyFourKindsAndPreviewsAnImage() throws Exception {
        storeAllFour();
        ToolBox tb = start(intent());

        assertTrue(tb.iObjecstsIds.contains("io-" + run));
        assertEquals(tb.iObjecstsIds.size(), tb.objectsGridAdapter.getCount());
        assertTrue(tb.bgObjecstsIds.contains("bg-" + run));
        assertEquals(tb.clipIds.size(), tb.soundClipsAdapter.getCount());
        assertEquals(tb.dspIds.size(), tb.voiceFiltersAdapter.getCount());

        int pos = tb.iObjecstsIds.indexOf("io-" + run);
        // A null view is passed; the tap is expected to be handled from the position alone.
        tb.imageObjHList.performItemClick(null, pos, pos);
        Dialog preview = ShadowDialog.getLatestDialog();
        ImageView image = preview.findViewById(R.id.image_preview);
        // A tap on an image object opens a preview dialog that shows its bitmap.
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void aFreshStartListsTheStockObjects() throws Exception {
        Field single = LiveData.class.getDeclaredField("instance"); // app-wide, made with an earlier test's app
        single.setAccessible(true);
        // Clearing the static field lets MainActivity build a new instance tied to this test's
        // application.
        single.set(null, null);
        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity installs the stock objects in the background; the test waits for the flag
        // that marks them done.
        waitFor(() -> tinydb.getBoolean("stockObjectsInstalled"));

        ToolBox tb = start(intent());
        // A fresh install holds exactly one stock image object and one stock background.
        assertEquals(Arrays.asList("sun"), tb.iObjecstsIds);
        assertEquals(1, tb.objectsGridAdapter.getCount());
        assertNotNull(tinydb.getImage(tb.getIoPath(0)));
        assertEquals(Arrays.asList("sky"), tb.bgObjecstsIds);
    }

    @Test
    public void tappingASoundClipPlaysItWithTheVisualizer() throws Exception {
        storeAllFour();
        ToolBox tb = start(intent());
        // Rows exist only after the grid lays out, so the test waits for a child.
        waitFor(() -> tb.clipGridView.getChildCount() > 0);

        View row = tb.clipGridView.getChildAt(0);
        tb.clipGridView.performItemClick(row, 0, 0);

        assertTrue(tb.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, row.findViewById(R.id.visualizerView).getVisibility());
        assertNotNull(((VisualizerView) row.findViewById(R.id.visualizerView)).mVisualizer);
        // layerPlayingClips holds a play flag per grid position.
        assertTrue(tb.layerPlayingClips.get(0));

        tb.clipGridView.performItemClick(row, 0, 0); // the same clip again stops it
        assertFalse(tb.layerPlayingClips.get(0));
    }

    @Test
    public void tappingASoundClipWhoseFileIsMissingLeavesItReadyToPlay() throws Exception {
        storeAllFour();
        String missing = tinydb.getObject("sc-" + run, SoundClip.class).soundPath;
        new File(missing).delete();
        // The registered exception makes setDataSource fail for the deleted file, as on a device.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("setDataSource failed."));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT)); // start() unprepared throws, as on a device
        ToolBox tb = start(intent());
        waitFor(() -> tb.clipGridView.getChildCount() > 0);

        View row = tb.clipGridView.getChildAt(0);
        for (int tap = 0; tap < 2; tap++) { // the next tap tries again
            tb.clipGridView.performItemClick(row, 0, 0);
            assertNull(tb.mediaPlayer);
            assertFalse(tb.layerPlayingClips.get(0));
            // Each time, the row's button is back to the play icon.
            assertEquals(R.drawable.ic_action_play_48, shadowOf(((ImageView) row.findViewById(R.id.play_pause_audio_layer)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void addAndExpandButtonsOpenTheManagers() throws Exception {
        storeAllFour();
        ToolBox tb = start(intent());
        ShadowActivity sa = shadowOf(tb);

        // The image object add button opens the manager with Action addNew at Index 0.
        tb.addImageObjectBtn.performClick();
        Intent i = sa.getNextStartedActivityForResult().intent;
        assertEquals(Image_Object_Manager.class.getName(), i.getComponent().getClassName());
        assertEquals("addNew", i.getStringExtra("Action"));
        assertEquals(0, i.getIntExtra("Index", -1));

        tb.addSoundCLipBtn.performClick();
        i = sa.getNextStartedActivityForResult().intent;
        assertEquals(SoundClipManager.class.getName(), i.getComponent().getClassName());
        assertEquals("Explore", i.getStringExtra("Action"));

        tb.expandVoiceFilterBtn.performClick();
        ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
        assertEquals(VoiceFilterManager.class.getName(), r.intent.getComponent().getClassName());
        // The voice filter expand button starts VoiceFilterManager with request code 400 in
        // Explore mode.
        assertEquals(400, r.requestCode);
        assertEquals("Explore", r.intent.getStringExtra("Action"));
    }

    @Test
    public void longPressOnMyImageObjectOffersEditAndPublishAndPublishAsksToSignIn() throws Exception {
        storeAllFour();
        ToolBox tb = start(intent());
        // The list needs children before it can scroll. After setSelection, the object at pos is
        // expected as child 0, which is what gets long-pressed.
        waitFor(() -> tb.imageObjHList.getChildCount() > 0);
        int pos = tb.iObjecstsIds.indexOf("io-" + run);
        tb.imageObjHList.setSelection(pos);
        waitFor(() -> tb.imageObjHList.getChildCount() > 0);

        tb.imageObjHList.performItemLongClick(tb.imageObjHList.getChildAt(0), pos, pos);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Edit", menu.getMenu().getItem(0).getTitle().toString());
        assertEquals("Publish", menu.getMenu().getItem(1).getTitle().toString());

        // Calling the listener directly runs Publish without showing the popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        ShadowActivity.IntentForResult r = shadowOf(tb).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), r.intent.getComponent().getClassName());
        // With no user signed in, Publish starts SignInActivity with request code 500.
        assertEquals(500, r.requestCode);
    }

    @Test
    public void theStoreNeedsSignIn() throws Exception {
        // An empty stored name is treated as signed out.
        tinydb.putString("SignedInUser", "");
        ToolBox tb = start(intent().putExtra("ToolType", "imageObjects").putExtra("Action", "showStore"));
        ShadowActivity.IntentForResult r = shadowOf(tb).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), r.intent.getComponent().getClassName());
        // The store is not shown until sign-in succeeds.
        assertFalse(tb.showingCloudImageObjects);
    }

    @Test
    public void theStoreListsPublishedObjectsAndSearchesByName() throws Exception {
        signIn("ann" + run);
        ImageObject moon = publishInStore("moon", ImageObject.MY_CREATED, 2);
        ImageObject tree = publishInStore("tree", ImageObject.MY_CREATED, 1);
        ToolBox tb = start(intent().putExtra("ToolType", "imageObjects").putExtra("Action", "showStore"));

        // Both published objects must reach the loader's list, which the grid mirrors one cell per
        // id.
        waitFor(() -> tb.cloudImageObjectsLoader.adaptiveList.contains(moon.ID)
                && tb.cloudImageObjectsLoader.adaptiveList.contains(tree.ID));
        assertTrue(tb.showingCloudImageObjects);
        assertEquals(tb.cloudImageObjectsLoader.adaptiveList.size(), tb.objectsGridAdapter.getCount());

        // the add button is the search button in the store: open the box, type, search
        tb.addImageObjectBtn.performClick();
        tb.searchTbIO.setText("moon");
        tb.addImageObjectBtn.performClick();
        waitFor(() -> tb.cloudImageObjectsLoader.adaptiveList.contains(moon.ID));
        // The search narrows the list so only names matching moon remain.
        assertFalse(tb.cloudImageObjectsLoader.adaptiveList.contains(tree.ID));
    }

    @Test
    public void anObjectStillLoadingWhenTheStoreListChangesIsShownInTheNewList() throws Exception {
        signIn("ann" + run);
        ToolBox tb = start(intent().putExtra("ToolType", "imageObjects").putExtra("Action", "showStore"));
        waitFor(() -> tb.showingCloudImageObjects);
        ImageObject kite = publishInStore("kite", ImageObject.MY_CREATED, 1);
        // Two loads of the same id are issued back to back under different categories. The object
        // from the first fetch, still pending, is expected to show up in the second list.
        tb.cloudImageObjectsLoader.loadQuestions(new ArrayList<>(Arrays.asList(kite.ID)), com.alroza.flipplanet.util.LoaderImageObjects.STORE_ALL);
        // the list changes (another tab) before the first fetch answers
        tb.cloudImageObjectsLoader.loadQuestions(new ArrayList<>(Arrays.asList(kite.ID)), com.alroza.flipplanet.util.LoaderImageObjects.STORE_TRENDING);
        waitFor(() -> tb.cloudImageObjectsLoader.adaptiveList.contains(kite.ID));
        // Exactly one cell: the object is neither lost nor shown twice.
        assertEquals(1, tb.objectsGridAdapter.getCount());
    }

    @Test
    public void theSoundClipAddButtonSearchesTheStore() throws Exception {
        signIn("ann" + run);
        SoundClip drum = new SoundClip();
        drum.ID = "scs-" + run;
        drum.name = "drum roll";
        drum.postTime = java.util.Calendar.getInstance();
        paths.getNodePath(paths.SoundClips, "Objects", drum.ID).setValue(drum);
        paths.getNodePath(paths.SoundClips, "All", drum.ID).setValue(drum.ID);
        ToolBox tb = start(intent());

        while (shadowOf(tb).getNextStartedActivityForResult() != null) ; // the permission requests
        // Opening the clip store first is what turns the clip add button into a search button.
        tb.shopSoundCLipBtn.performClick();
        waitFor(() -> tb.cloudSoundClipsLoader.adaptiveList.contains(drum.ID));

        tb.addSoundCLipBtn.performClick();
        assertEquals(View.VISIBLE, tb.searchTbSC.getVisibility());
        // The first add press only reveals the search box and starts no activity.
        assertNull(shadowOf(tb).getNextStartedActivityForResult());
        tb.searchTbSC.setText("drum");
        tb.addSoundCLipBtn.performClick();
        waitFor(() -> tb.cloudSoundClipsLoader.category == com.alroza.flipplanet.util.LoaderImageObjects.STORE_SEARCH
                && tb.cloudSoundClipsLoader.adaptiveList.contains(drum.ID));
        // One play flag is kept per clip in the store list.
        assertEquals(tb.cloudSoundClipsLoader.adaptiveList.size(), tb.layerPlayingClips.size());
    }

    @Test
    public void buyingAStockObjectDownloadsItIntoMyList() throws Exception {
        signIn("ann" + run);
        ImageObject star = publishInStore("star", ImageObject.STOCK, 3);
        // showAnObject passes the store item as JSON; ToolBox opens a buy dialog for it.
        ToolBox tb = start(intent().putExtra("ToolType", "imageObjects").putExtra("Action", "showAnObject")
                .putExtra("objectJson", new Gson().toJson(star)));

        Dialog buy = ShadowDialog.getLatestDialog();
        View buyBtn = buy.findViewById(R.id.publish_now_btn);
        // Waits until the buy button becomes enabled before pressing it.
        waitFor(buyBtn::isEnabled);
        // A stock item shows a check mark in the price field instead of a dollar price.
        assertEquals("\u2713", ((android.widget.TextView) buy.findViewById(R.id.object_price_tv)).getText().toString());
        buyBtn.performClick();

        waitFor(() -> tinydb.getListString("imageObjectsIds").contains(star.ID));
        ImageObject mine = tinydb.getObject(star.ID, ImageObject.class);
        // The bought copy is stored locally as DOWNLOADED, and its picture is fetched back from
        // storage.
        assertEquals(ImageObject.DOWNLOADED, mine.origin);
        assertNotNull(tinydb.getImage(mine.imagePath));
    }

    @Test
    public void theCreatorRatesAStoreObjectWithTheStars() throws Exception {
        signIn("creator");
        ImageObject owl = publishInStore("owl", ImageObject.MY_CREATED, 1);
        start(intent().putExtra("ToolType", "imageObjects").putExtra("Action", "showAnObject")
                .putExtra("objectJson", new Gson().toJson(owl)));
        Dialog buy = ShadowDialog.getLatestDialog();
        // A long press on the name is how this test reaches the rating bar.
        buy.findViewById(R.id.object_name_tv).performLongClick();
        final com.alroza.learnstation.util.SimpleRatingBar stars = buy.findViewById(R.id.rating_bar);
        waitFor(() -> stars.getWidth() > 0);

        // A release at 70% of the bar's width is expected to give a rating of 4.
        stars.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, stars.getWidth() * 0.7f, 1, 0));

        assertEquals(4f, stars.getRating(), 0f);
        // The rating is expected to mark the object under Starred and set its rankPriority to 4.
        waitFor(() -> owl.ID.equals(read(paths.Starred, "ImageObjects", owl.ID)));
        assertEquals(4L, ((Number) read(paths.ImageObjects, "Objects", owl.ID, "rankPriority")).longValue());
    }

    @Test
    public void aPaidObjectWithAnEmptyWalletGoesToBillingAndIsNotDownloaded() throws Exception {
        signIn("ann" + run);
        ImageObject gem = publishInStore("gem", ImageObject.MY_CREATED, 2);
        ToolBox tb = start(intent().putExtra("ToolType", "imageObjects").putExtra("Action", "showAnObject")
                .putExtra("objectJson", new Gson().toJson(gem)));

        Dialog buy = ShadowDialog.getLatestDialog();
        View buyBtn = buy.findViewById(R.id.publish_now_btn);
        waitFor(buyBtn::isEnabled);
        // A price of 2 is shown as $2.
        assertEquals("$2", ((android.widget.TextView) buy.findViewById(R.id.object_price_tv)).getText().toString());
        buyBtn.performClick();
        // Gives the purchase attempt real time, then drains the looper, since nothing observable
        // marks its end.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        // No wallet payment, no purchase in this session, and nothing added to the local list.
        assertFalse(tb.payingFromWallet);
        assertFalse(tinydb.getListString("imageObjectsIds").contains(gem.ID));
        assertFalse(tb.itemPurchasedInThisSession);
    }

    @Test
    public void publishFromTheManagerWritesTheStoreAndReturnsOk() throws Exception {
        String me = "ann" + run;
        signIn(me);
        ImageObject io = storeImageObject("pub-" + run, "kite");
        ToolBox tb = start(intent().putExtra("ToolType", "imageObjects").putExtra("Action", "publish")
                .putExtra("objectID", io.ID));

        Dialog publish = ShadowDialog.getLatestDialog();
        // The two-dollar option is expected to store a price of 2.
        publish.findViewById(R.id.price_two_dollar).performClick();
        publish.findViewById(R.id.publish_now_btn).performClick();

        waitFor(tb::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tb).getResultCode());
        // Publishing writes the id under All and under the user's myImageObjectsIDs, stores the
        // full object under Objects, and marks the local copy published.
        assertEquals(io.ID, read(paths.ImageObjects, "All", io.ID));
        assertEquals(io.ID, read(paths.Users, me, "myImageObjectsIDs", io.ID));
        @SuppressWarnings("unchecked")
        HashMap<String, Object> stored = (HashMap<String, Object>) read(paths.ImageObjects, "Objects", io.ID);
        assertEquals(2L, ((Number) stored.get("price")).longValue());
        assertEquals(me, stored.get("creatorName"));
        assertTrue(tinydb.getObject(io.ID, ImageObject.class).published);
    }

    @Test
    public void toonManagersPublishQueueShowsEachUnpublishedToolThenFinishes() throws Exception {
        String me = "ann" + run;
        signIn(me);
        ImageObject io = storeImageObject("q-" + run, "boat");
        com.alroza.flipplanet.util.Toon toon = new com.alroza.flipplanet.util.Toon();
        toon.id = "t" + run;
        // The toon refers to the unpublished object by id; the queue then shows a publish dialog
        // for it.
        toon.imageObjects.put(io.ID, java.util.Calendar.getInstance());
        // Stored under Toon plus the id, the key that pairs with the toonID extra.
        tinydb.putObject("Toon" + toon.id, toon);

        ToolBox tb = start(intent().putExtra("Action", "publishToonTools").putExtra("toonID", toon.id));
        // The dialog appears after async loading, so the test waits for one that has the price
        // buttons.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.price_one_dollar) != null);
        Dialog publish = ShadowDialog.getLatestDialog();
        assertEquals("boat", ((EditText) publish.findViewById(R.id.object_name_tv)).getText().toString());
        publish.findViewById(R.id.price_one_dollar).performClick();
        publish.findViewById(R.id.publish_now_btn).performClick();

        waitFor(tb::isFinishing);
        assertEquals(io.ID, read(paths.ImageObjects, "All", io.ID));
    }

    @Test
    public void downloadToonToolsReadsTheToonWithThatId() throws Exception {
        signIn("ann" + run);
        ImageObject kite = publishInStore("toonkite", ImageObject.MY_CREATED, 1);
        com.alroza.learnstation.util.Question toon = new com.alroza.learnstation.util.Question();
        toon.ID = "q" + run;
        toon.creatorName = "bob";
        toon.imageObjects.put(kite.ID, java.util.Calendar.getInstance());
        // The toon is written remotely as a Question under QuestionObjects.
        paths.getNodePath(paths.Questions, "QuestionObjects").child(toon.ID).setValue(toon);

        ToolBox tb = start(intent().putExtra("Action", "downloadToonTools").putExtra("toonID", toon.ID));
        waitFor(tb::isFinishing);
        // dwnToon holds the toon read by that id, and no publishing user is loaded.
        assertEquals(toon.ID, tb.dwnToon.ID);
        assertTrue(tb.dwnToon.imageObjects.containsKey(kite.ID));
        assertNull(tb.pubUser);
    }

    @Test
    public void anotherUsersToolsAreListed() throws Exception {
        signIn("ann" + run);
        ImageObject kite = publishInStore("bobkite", ImageObject.MY_CREATED, 1);
        User bob = new User();
        bob.name = "bob" + run;
        // The other user's list holds the kite's id, which the loader fetches from the store.
        bob.myImageObjectsIDs.put(kite.ID, kite.ID);
        paths.getNodePath(paths.Users, bob.name).setValue(bob);

        ToolBox tb = start(intent().putExtra("Action", "showUserObjects").putExtra("externalUser", bob.name));

        waitFor(() -> tb.cloudImageObjectsLoader.adaptiveList.contains(kite.ID));
        assertEquals(1, tb.objectsGridAdapter.getCount());
        // The shop button is hidden while another user's tools are shown.
        assertEquals(View.INVISIBLE, tb.shopImageObjectBtn.getVisibility());
    }

    @Test
    public void theBackgroundSyncBringsMyPublishedObjectsHome() throws Exception {
        String me = "ann" + run;
        signIn(me);
        ImageObject mine = publishInStore("synced", ImageObject.MY_CREATED, 1);
        // Points the remote copy at a local path that does not exist yet, so the sync must
        // download into it.
        mine.imagePath = new File(android.os.Environment.getExternalStorageDirectory(), ".ToonHive/ImageObjects/" + mine.ID + "/p.png").getPath();
        mine.externalStorageDirectory = android.os.Environment.getExternalStorageDirectory().getPath();
        paths.getNodePath(paths.ImageObjects, "Objects", mine.ID).setValue(mine);
        paths.getNodePath(paths.Users, me, "myImageObjectsIDs", mine.ID).setValue(mine.ID);
        // The sync starts with the storage permission flag set and syncCount at 0.
        tinydb.putBoolean("readWritePermisionGranted", true);
        tinydb.putInt("syncCount", 0);

        // Constructed directly rather than through Robolectric; the test only waits on its effects
        // in TinyDB.
        new ToolBox(true, RuntimeEnvironment.getApplication(), true);

        waitFor(() -> tinydb.getListString("imageObjectsIds").contains(mine.ID));
        assertNotNull(tinydb.getImage(tinydb.getObject(mine.ID, ImageObject.class).imagePath));
        // One completed sync raises the count from 0 to 1.
        assertEquals(1, tinydb.getInt("syncCount"));
    }

    @Test
    public void afterSignInTheFirstLaunchSyncMarksItselfDone() throws Exception {
        signIn("ann" + run);
        // Marks the first launch as not yet done.
        tinydb.putBoolean("initialToolBoxLaunch", false);
        ToolBox tb = start(intent());
        // Delivers a successful result for request 500, the code that starts SignInActivity in the
        // publish flow.
        tb.onActivityResult(500, Activity.RESULT_OK, null);
        // The sign-in result is expected to set the first-launch flag to true.
        assertTrue(tinydb.getBoolean("initialToolBoxLaunch"));
    }
}
