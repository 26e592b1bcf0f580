/*
 * Robolectric tests of the RoseLanding scanner screen that skip the camera by feeding QR results
 * straight to handleResult. A result is shown at once and turns the scan button into a save
 * button. Pressing that button stores the scan in TinyDB's scans list and resets the button. The
 * tests then open the history list, check that it shows the newest scan first, delete a row
 * through its long-press menu, and back out of history and then the activity. The last test checks
 * that the close button drops an unsaved result.
 */
package com.alroza.toonhive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alroza.flipplanet.util.TinyDB;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class RoseLandingTest {

    /**
     * Calls handleResult directly with a QR_CODE result that has no raw bytes or points, and
     * returns the controller's activity so a test can go on from it.
     */
    private RoseLanding scan(ActivityController<RoseLanding> controller, String text) {
        RoseLanding activity = controller.get();
        activity.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        return activity;
    }

    @Test
    public void aScanResultIsShownThenSavedFirstInHistory() {
        ActivityController<RoseLanding> controller = Robolectric.buildActivity(RoseLanding.class).setup();
        RoseLanding activity = controller.get();
        Button scanBtn = activity.findViewById(R.id.scanBtn);
        Button histBtn = activity.findViewById(R.id.historyBtn);
        // History stays hidden until at least one scan has been saved.
        assertEquals(View.INVISIBLE, histBtn.getVisibility());

        scan(controller, "apples");
        assertTrue(((TextView) activity.findViewById(R.id.info_tv)).getText().toString().contains("apples"));
        assertEquals("Save Scan", scanBtn.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.close_btn).getVisibility());

        // Saves apples; the next handleResult starts a second pending scan.
        scanBtn.performClick();
        scan(controller, "pears");
        scanBtn.performClick();
        // Runs any work the save posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Begin Scanning", scanBtn.getText().toString());
        assertEquals(View.VISIBLE, histBtn.getVisibility());
        // Both saves are kept under the scans key.
        assertEquals(2, new TinyDB(activity).getListObject("scans", RoseLanding.RoseFood.class).size());

        histBtn.performClick();
        ListView list = activity.findViewById(R.id.hist_listView);
        list.measure(0, 0);
        // Gives the list an on-screen size before rows are built from its adapter.
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getCount());
        TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.scan_tv1);
        // pears was saved last yet sits at position 0, so history lists the newest scan first.
        assertEquals("pears", first.getText().toString());
        TextView when = list.getAdapter().getView(0, null, list).findViewById(R.id.scan_time_stamp);
        assertTrue(when.getText().length() > 0);
    }

    @Test
    public void longPressDeletesAScanAndBackClosesHistory() {
        ActivityController<RoseLanding> controller = Robolectric.buildActivity(RoseLanding.class).setup();
        RoseLanding activity = controller.get();
        Button scanBtn = activity.findViewById(R.id.scanBtn);
        scan(controller, "old");
        scanBtn.performClick();
        scan(controller, "new");
        scanBtn.performClick();
        activity.findViewById(R.id.historyBtn).performClick();

        ListView list = activity.findViewById(R.id.hist_listView);
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 is the newest scan, new; its long press opens a popup menu, and the menu's first
        // item is chosen here directly.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0));
        // Deleting updates both the shown list and the stored list, leaving only old.
        assertEquals(1, list.getAdapter().getCount());
        java.util.ArrayList<Object> left = new TinyDB(activity).getListObject("scans", RoseLanding.RoseFood.class);
        assertEquals("old", ((RoseLanding.RoseFood) left.get(0)).name);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.historyHolder).getVisibility());
        // The first back press only leaves history and brings the buttons back; the second
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.historyHolder).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttons_holder).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeResetsAPendingScan() {
        ActivityController<RoseLanding> controller = Robolectric.buildActivity(RoseLanding.class).setup();
        RoseLanding activity = scan(controller, "plums");
        // Close is pressed without saving, so plums is dropped and the screen returns to its
        // starting text.
        activity.findViewById(R.id.close_btn).performClick();
        assertEquals("Begin Scanning", ((Button) activity.findViewById(R.id.scanBtn)).getText().toString());
        assertEquals("Juniper's Organic Scanner", ((TextView) activity.findViewById(R.id.info_tv)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.close_btn).getVisibility());
    }
}
