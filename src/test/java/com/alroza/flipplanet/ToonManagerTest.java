/*
 * Drives the ToonManager activity under Robolectric. Each test first writes toons, series flags or
 * user data into TinyDB (and, for the wallet, into the database through BasePaths), then builds
 * the activity with start(), which waits until the covers have loaded. Tests act through clicks on
 * grid cards, left-drawer rows, popup menu items and dialogs. They check results only through
 * TinyDB keys, view visibility and the intents the activity starts. The idle() and waitFor()
 * helpers pump the paused main looper so that posted work and dialogs appear before each
 * assertion.
 */
package com.alroza.flipplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.learnstation.Profile;
import com.alroza.learnstation.SignInActivity;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The toon home screen as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class ToonManagerTest {
    /**
     * Shared by the helpers and the tests; setUp rebuilds it over the application context, the
     * same context the activity later reads through.
     */
    TinyDB tinydb;

    @Before
    public void setUp() {
        tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        // Written before any activity is built, so the flag is already set when ToonManager first
        // starts in every test.
        tinydb.putBoolean("tipsHasShownOnToonManager", true);
    }

    /**
     * Runs every task already queued on the paused main looper without moving its clock, so clicks
     * that post their work, such as dialog shows and list refreshes, take effect before the next
     * assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 300 times, each round sleeping 20 ms of real time and advancing the looper clock
     * by 20 ms, so both background callbacks and delayed posts can land: about 6 s in all (300 ×
     * 20 ms). The condition is checked once more after the loop, and the test fails with "timed
     * out" if it is still false.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A stored toon with frameCount drawn frames (each a real PNG cover) and, if voiced, one sound layer. */
    Toon storeToon(String id, int frameCount, boolean voiced) {
        Toon toon = new Toon(id, "title " + id);
        // Both frame lists get one entry per frame, so a frameCount of 84 gives names frame0 to
        // frame83 and paths f0.png to f83.png under the files directory; the loop itself writes no
        // file.
        for (int i = 0; i < frameCount; i++) {
            toon.frames.foregroundpathList.add("frame" + i);
            toon.frames.framePathList.add(RuntimeEnvironment.getApplication().getFilesDir() + "/f" + i + ".png");
        }
        // The six-and-a-half-second flag is computed from the frames just added, so it matches
        // what the stored toon actually holds.
        toon.frames.toonReachedSixPointFiveSec = toon.animationReachedSixAndHalfSecs();
        if (voiced) toon.sound.auxLayerPathList.add("layer.wav");
        tinydb.putObject("Toon" + id, toon);
        // Appends to the existing id list, so toons sit in allToons in the order they are stored:
        // storing "-b-2" and then "-a-1" gives ["-b-2", "-a-1"], and the grid positions the tests
        // use follow that order.
        ArrayList<String> all = tinydb.getListString("allToons");
        all.add(id);
        tinydb.putListString("allToons", all);
        // The title is also kept under its own key, apart from the copy inside the stored object.
        tinydb.putString("toon" + id + "Title", toon.title);
        return toon;
    }

    /**
     * setup() takes the activity through create, start and resume with an empty intent; covers
     * load asynchronously, so no test reads the grid until toonCoversLoaded is true.
     */
    ToonManager start() throws InterruptedException {
        final ToonManager tm = Robolectric.buildActivity(ToonManager.class, new Intent()).setup().get();
        waitFor(() -> tm.toonCoversLoaded);
        return tm;
    }

    /**
     * Builds a fresh card from the adapter with no view to recycle, so each call reflects the
     * adapter's current data; a card fetched before a data change is stale.
     */
    static View card(ToonManager tm, int position) {
        GridView grid = tm.findViewById(R.id.toons_grid);
        return grid.getAdapter().getView(position, null, grid);
    }

    /**
     * Idles first because a dialog shown from a posted task is not yet the latest dialog when the
     * click returns.
     */
    static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newToon_withNoToonsMakesCanvas1ToonAndOpensTheEditor_thenShowsTheEditedToon() throws Exception {
        // With no stored toons, the add button is expected to create the toon at once, using
        // canvas1, without offering canvases.
        ToonManager tm = start();
        tm.findViewById(R.id.add_toon_button).performClick();

        ArrayList<String> all = tinydb.getListString("allToons");
        assertEquals(1, all.size());
        String id = all.get(0);
        Toon stored = tinydb.getObject("Toon" + id, Toon.class);
        assertEquals("canvas1", stored.canvasName);
        assertEquals(id, tinydb.getString("toonid"));
        // A new toon's title is expected to be a single space.
        assertEquals(" ", tm.getTitle2(id));
        Intent editor = shadowOf(tm).getNextStartedActivityForResult().intent;
        assertEquals(Editor.class.getName(), editor.getComponent().getClassName());

        // Simulates the editor's reply: the edited toon comes back as JSON in the "EditedObject"
        // extra, and its mod flag and added cover path must then show on the first card and in
        // toonCovers.
        stored.isMod = true;
        stored.frames.framePathList.add("/cover.png");
        Intent result = new Intent().putExtra("EditedObject", new Gson().toJson(stored));
        shadowOf(tm).receiveResult(editor, Activity.RESULT_OK, result);
        assertEquals(View.VISIBLE, card(tm, 0).findViewById(R.id.mod_indicator).getVisibility());
        assertEquals("/cover.png", tm.toonCovers.get(0));
    }

    @Test
    public void newToon_withToonsOffersCanvases_unlockedOneMakesTheToon_lockedOneGoesToBillingAndStaysLocked() throws Exception {
        storeToon("-a-1", 3, false);
        // With the highest number set to 1, the next toon's id is expected to end in "-2".
        tinydb.putInt("highestNumberEever", 1);
        ToonManager tm = start();

        tm.findViewById(R.id.add_toon_button).performClick();
        // Once any toon exists, the add button opens the canvases dialog instead of creating a
        // toon.
        ListView canvases = tm.canvasesDialog.findViewById(R.id.mods_preview_list);
        assertTrue(canvases.getAdapter().getCount() >= 2);
        // Row 1 is canvas2, which is still locked. Tapping it only records it in "canvasInCart":
        // the canvas stays locked, no toon is created and no editor is started.
        canvases.getAdapter().getView(1, null, canvases).performClick();
        assertEquals("canvas2", tinydb.getString("canvasInCart"));
        assertFalse(tinydb.getBoolean("canvas2unlocked"));
        assertEquals(1, tinydb.getListString("allToons").size());
        assertNull(shadowOf(tm).getNextStartedActivityForResult());

        // Row 0 is an unlocked canvas. Tapping it puts the new toon at the front of allToons,
        // closes the dialog and starts the editor.
        canvases.getAdapter().getView(0, null, canvases).performClick();
        ArrayList<String> all = tinydb.getListString("allToons");
        assertEquals(2, all.size());
        assertTrue("the new toon comes first", all.get(0).endsWith("-2"));
        assertFalse(tm.canvasesDialog.isShowing());
        assertEquals(Editor.class.getName(), shadowOf(tm).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void newToon_theCanvasesDialogClosesWithItsCloseButton() throws Exception {
        storeToon("-a-1", 3, false);
        ToonManager tm = start();

        tm.findViewById(R.id.add_toon_button).performClick();
        assertTrue(tm.canvasesDialog.isShowing());
        // Closing the dialog this way must create no toon, so allToons still holds only the stored
        // one.
        tm.canvasesDialog.findViewById(R.id.close_dialog_btn).performClick();
        idle();
        assertFalse(tm.canvasesDialog.isShowing());
        assertEquals(1, tinydb.getListString("allToons").size());
    }

    @Test
    public void cards_showEachToonAndTheRingOpensProgressDetailsWithForceComplete() throws Exception {
        // Stored in this order, "-b-2" is card 0 with 10 frames, and "-a-1" is card 1 with 84
        // frames and one sound layer.
        storeToon("-b-2", 10, false);
        storeToon("-a-1", 84, true);
        ToonManager tm = start();
        GridView grid = tm.findViewById(R.id.toons_grid);
        assertEquals(2, grid.getAdapter().getCount());
        // The 84-frame toon counts as ready: its upload button shows, and since it is not a mod,
        // its mod indicator is gone.
        View ready = card(tm, 1);
        assertEquals(View.VISIBLE, ready.findViewById(R.id.upload_toon).getVisibility());
        assertEquals(View.GONE, ready.findViewById(R.id.mod_indicator).getVisibility());

        card(tm, 0).findViewById(R.id.toon_Progress).performClick();
        Dialog info = latestDialog();
        // The 10-frame toon is expected to report 74 remaining frames, which is 84 − 10, and to
        // have not reached 7 seconds.
        assertTrue(((TextView) info.findViewById(R.id.remaining_frames_tv)).getText().toString().contains("74"));
        assertEquals("Reached 7 seconds: No", ((TextView) info.findViewById(R.id.reached_seven_seconds_status_tv)).getText().toString());
        // Forcing completion sets "startedForForceCompletion", stores the forced toon's id under
        // "toonid" and starts the editor for a result.
        info.findViewById(R.id.yes_force).performClick();
        assertTrue(tinydb.getBoolean("startedForForceCompletion"));
        assertEquals("the editor loads the forced toon", "-b-2", tinydb.getString("toonid"));
        assertEquals(Editor.class.getName(), shadowOf(tm).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Card 1 already holds 84 frames, so its progress dialog reports it complete.
        card(tm, 1).findViewById(R.id.toon_Progress).performClick();
        assertEquals("Complete: Yes", ((TextView) latestDialog().findViewById(R.id.completed_status_tv)).getText().toString());
    }

    @Test
    public void series_addShowAddToonDeleteSeries_andDeleteToon() throws Exception {
        // "-a-1" is written twice: storeToon stores it plain, then the put under the same key
        // replaces it with the mod version, while allToons stays unchanged.
        storeToon("-b-2", 3, false);
        Toon mod = storeToon("-a-1", 3, false);
        mod.isMod = true;
        tinydb.putObject("Toon-a-1", mod);
        ToonManager tm = start();
        ListView drawer = tm.findViewById(R.id.left_drawer);
        GridView grid = tm.findViewById(R.id.toons_grid);

        // Drawer row 0 asks for a new series name in an alert. Confirming is expected to place
        // "Heroes" at index 2 of "categoryList" and at drawer row 2.
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("Heroes");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Heroes", tinydb.getListString("categoryList").get(2));

        View second = card(tm, 1);
        // Long-clicking card 1 ("-a-1"), choosing menu item 5 and then tapping the Heroes row is
        // expected to file that toon into "HeroesfolderToons".
        grid.getOnItemLongClickListener().onItemLongClick(grid, second, 1, 0);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(5, 0);
        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 0);
        assertEquals(1, tinydb.getListString("HeroesfolderToons").size());
        assertEquals("-a-1", tinydb.getListString("HeroesfolderToons").get(0));

        // Heroes is tapped again to show it, then a second series, Zoo, is added. The later
        // assertions imply that Zoo takes drawer row 2 and pushes Heroes to row 3.
        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 0);
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("Zoo");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Menu item 1 on a series row, followed by a tap on a card, adds the tapped card's toon to
        // that series. The card comes from the series on screen, Heroes, which holds only "-a-1".
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, drawer.getAdapter().getView(2, null, drawer), 2, 0);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        grid.performItemClick(card(tm, 0), 0, 0);
        assertEquals("the tapped card of the series shown is added", "[-a-1]", tinydb.getListString("ZoofolderToons").toString());
        // Row 1 shows all toons again, with "-b-2" as card 0.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 0);

        // The same flow on Heroes, now at row 3, puts "-b-2" at the front of its list.
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, drawer.getAdapter().getView(3, null, drawer), 3, 0);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        grid.performItemClick(card(tm, 0), 0, 0);
        assertEquals("the tapped toon is added", "-b-2", tinydb.getListString("HeroesfolderToons").get(0));

        // Showing Heroes now lists both toons. Card 1 is "-a-1", and its stored mod flag drives
        // the indicator.
        drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 0);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("the series' card shows its own toon", View.VISIBLE, card(tm, 1).findViewById(R.id.mod_indicator).getVisibility());

        // Menu item 2 on the Heroes row deletes the series: its name leaves "categoryList" and its
        // toon list is emptied.
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, drawer.getAdapter().getView(3, null, drawer), 3, 0);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(2, 0);
        assertFalse(tinydb.getListString("categoryList").contains("Heroes"));
        assertTrue(tinydb.getListString("HeroesfolderToons").isEmpty());

        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 0);
        assertEquals(2, grid.getAdapter().getCount());
        // Menu item 6 on card 0 ("-b-2") asks for confirmation, and the positive button deletes
        // that toon, leaving only "-a-1".
        grid.getOnItemLongClickListener().onItemLongClick(grid, card(tm, 0), 0, 0);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(6, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, tinydb.getListString("allToons").size());
        assertEquals("-a-1", tinydb.getListString("allToons").get(0));
    }

    @Test
    public void help_listsTutorialsThatPlayAndAskAQuestionOpensMessagingOrSignIn() throws Exception {
        ToonManager tm = start();
        tm.findViewById(R.id.help_button).performClick();
        Dialog help = latestDialog();
        ListView tutorials = help.findViewById(R.id.mods_preview_list);
        assertTrue(tutorials.getAdapter().getCount() > 0);
        View row = tutorials.getAdapter().getView(0, null, tutorials);
        // Tapping the first tutorial's title is expected to create the player with a video id set.
        row.findViewById(R.id.tutorial_title_tv).performClick();
        idle();
        assertNotNull(tm.activeYoutubePlayer);
        assertNotNull(tm.activeYoutubePlayer.getVideoId());

        // Without "SignedInUser", asking a question starts sign-in. Once a user is stored, the
        // same button opens Profile with "showMessaging" set.
        help.findViewById(R.id.ask_question_button).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(tm).getNextStartedActivity().getComponent().getClassName());
        tinydb.putString("SignedInUser", "ann");
        help.findViewById(R.id.ask_question_button).performClick();
        Intent profile = shadowOf(tm).getNextStartedActivity();
        assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("showMessaging", false));
    }

    @Test
    public void buttons_openToolBoxAndProfileOrSignIn() throws Exception {
        ToonManager tm = start();
        tm.findViewById(R.id.tool_box_btn).performClick();
        assertEquals(ToolBox.class.getName(), shadowOf(tm).getNextStartedActivity().getComponent().getClassName());
        // The profile picture needs a signed-in user. Without one it starts sign-in for a result;
        // with one it opens Profile with that name as "userName".
        tm.findViewById(R.id.profile_picImageView).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(tm).getNextStartedActivityForResult().intent.getComponent().getClassName());
        tinydb.putString("SignedInUser", "ann");
        tm.findViewById(R.id.profile_picImageView).performClick();
        Intent profile = shadowOf(tm).getNextStartedActivity();
        assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
        assertEquals("ann", profile.getStringExtra("userName"));
    }

    @Test
    public void wallet_isTheSumOfTheUsersTips() throws Exception {
        tinydb.putString("SignedInUser", "ann");
        // The stored total starts at 4 so that waitFor can tell when the activity writes a new
        // value. The expected 5 is the two tips, 2 + 3, which replace the old 4 rather than adding
        // to it (adding would give 9).
        tinydb.putFloat("myBankTotal", 4f);
        User ann = new User("ann");
        ann.tipJar.tips.put("t1", new User.Tip("creator", "ann", 2f, null));
        ann.tipJar.tips.put("t2", new User.Tip("bob", "ann", 3f, null));
        BasePaths basePaths = new BasePaths();
        // The user with both tips is written under Users/ann before start(), so it is already
        // present when the activity launches.
        basePaths.getNodePath(basePaths.Users).child("ann").setValue(ann);
        start();
        waitFor(() -> tinydb.getFloat("myBankTotal") != 4f);
        assertEquals(5f, tinydb.getFloat("myBankTotal"), 0.001);
    }
}
