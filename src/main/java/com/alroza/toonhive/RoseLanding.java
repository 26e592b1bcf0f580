/*
 * Activity that scans codes with a ZXing camera view, shows the decoded text and, on a second
 * press of the scan button, saves it as a RoseFood at the front of a list stored in TinyDB under
 * "scans". The scan button switches between starting the camera and saving, based on the scanned
 * flag that handleResult sets. The close button and the back key return to the main panel. The
 * history panel reloads the stored list into allScans and shows it through LayersAdapter, whose
 * items are indexes into allScans; a long press offers deletion of an entry.
 */
package com.alroza.toonhive;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.TinyDB;
import com.google.zxing.Result;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.ocpsoft.prettytime.PrettyTime;

public class RoseLanding extends Activity implements ZXingScannerView.ResultHandler {

    FrameLayout rootView,tvHolder;
    ZXingScannerView mScannerView;
    Context context;
    TinyDB tinyDB;
    /**
     * False means the next scan-button press starts the camera; true means a result is waiting in
     * scanText and the press saves it.
     */
    boolean scanned;
    String scanText;
    /**
     * Cache of the stored scans; list rows read it by index, so it must be reloaded whenever the
     * adapter is rebuilt.
     */
    ArrayList<Object> allScans;
    ImageButton closeBtn;
    ListView histListView;
    TextView infoTv;
    LinearLayout buttonsHolder,histListHolder;
    Button scanBtn, histBtn;
    LayersAdapter layersAdapter;
    int screenWidth,screenHeight;
    /**
     * Formats each scan's Calendar as a relative time in the history rows.
     */
    PrettyTime p = new PrettyTime();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_rose_landing);
        context = getApplicationContext();
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        tinyDB = new TinyDB(context);
        scanBtn = (Button)findViewById(R.id.scanBtn);
        histBtn = (Button)findViewById(R.id.historyBtn);
        infoTv = (TextView)findViewById(R.id.info_tv);
        closeBtn = (ImageButton)findViewById(R.id.close_btn);
        buttonsHolder = (LinearLayout)findViewById(R.id.buttons_holder);
        histListHolder = (LinearLayout)findViewById(R.id.historyHolder);
        tvHolder = (FrameLayout)findViewById(R.id.tv_holder1);
        rootView = (FrameLayout) findViewById(R.id.rootView);
        histListView = (ListView)findViewById(R.id.hist_listView);
        // The scanner view sits on the root layout but stays hidden until scanning starts.
        rootView.addView(mScannerView);
        tvHolder.setVisibility(View.VISIBLE);
        closeBtn.setVisibility(View.VISIBLE);
        buttonsHolder.setVisibility(View.VISIBLE);
        histListHolder.setVisibility(View.GONE);
        mScannerView.setVisibility(View.GONE);
        closeBtn.setVisibility(View.GONE);
        scanned = false;
        scanText = "";
        // With no saved scans the history button is hidden; INVISIBLE keeps its layout space.
        allScans = tinyDB.getListObject("scans",RoseFood.class);
        if(allScans.isEmpty()){
            histBtn.setVisibility(View.INVISIBLE);
        }
        getScreenDimensions();
        setListeners();
    }

    public void setListeners(){
        histListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                showPopupMenuForDelete(view, position);
                return true;
            }
        });

        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!scanned) {
                    mScannerView.setVisibility(View.VISIBLE);
                    mScannerView.setResultHandler(RoseLanding.this); // Register ourselves as a handler for scan results.
                    mScannerView.startCamera();
                }
                else{
                    scanned = false;
                    scanBtn.setText("Begin Scanning");
                    // Save path: a new RoseFood gets a fresh id and the current time. The stored
                    // list is read again, the scan is inserted at index 0 so the newest comes
                    // first, and the list is written back.
                    RoseFood roseFood = new RoseFood();
                    roseFood.name = scanText;
                    ArrayList<Object> currentScans = tinyDB.getListObject("scans", RoseFood.class);
                    currentScans.add(0, roseFood);
                    tinyDB.putListObject("scans", currentScans);
                    toast("Scan saved!");
                    // Reuses the close handler to reset the heading, the panels and the button
                    // label.
                    closeBtn.callOnClick();
                    mScannerView.setVisibility(View.GONE);
                    histBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        histBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvHolder.setVisibility(View.GONE);
                buttonsHolder.setVisibility(View.GONE);
                histListHolder.setVisibility(View.VISIBLE);
                showAllScans();
            }
        });


        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanned = false;
                scanBtn.setText("Begin Scanning");
                infoTv.setText("Juniper's Organic Scanner");
                mScannerView.setVisibility(View.GONE);
                tvHolder.setVisibility(View.VISIBLE);
                buttonsHolder.setVisibility(View.VISIBLE);
                histListHolder.setVisibility(View.GONE);
                closeBtn.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Rebuilds the adapter over the positions 0 to n-1 of the freshly loaded list; for example,
     * three scans give items [0, 1, 2].
     */
    public void showAllScans(){
        allScans = tinyDB.getListObject("scans",RoseFood.class);
        layersAdapter = new LayersAdapter(this,getItems());
        histListView.setAdapter(layersAdapter);
    }

    /**
     * Removes the long-pressed position from a fresh copy of the stored list and from the adapter,
     * then saves the list; both removals use the same position.
     */
    private void showPopupMenuForDelete(View v, final int longClickedP){
        PopupMenu popupMenu = new PopupMenu(context,v);
        // The only menu item (id 100), so the click handler does not check which item was chosen.
        popupMenu.getMenu().add(0,100,0,"Delete");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ArrayList<Object> currentScans = tinyDB.getListObject("scans",RoseFood.class);
                currentScans.remove(longClickedP);
                layersAdapter.remove(longClickedP);
                tinyDB.putListObject("scans", currentScans);
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * While the history panel is showing, back returns to the main panel instead of leaving the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if(histListHolder.isShown()){
            tvHolder.setVisibility(View.VISIBLE);
            buttonsHolder.setVisibility(View.VISIBLE);
            histListHolder.setVisibility(View.GONE);
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera restarts only when the scan button is pressed again.
        mScannerView.stopCamera();           // Stop camera on pause
    }

    /**
     * Called by the scanner with the decoded result. Builds the heading, a blank line, the decoded
     * text and the current weekday, date and 24-hour time. Keeps the raw text in scanText for
     * saving, stops and hides the camera, relabels the button "Save Scan" and shows the close
     * button.
     */
    @Override
    public void handleResult(Result rawResult) {
        scanned = true;
        String text = "";
        text += "";
        text += "GREAT SUCCESS!";
        text +="\n";
        text +="\n";
        text +=rawResult.getText(); // Appends the scan result
        scanText = rawResult.getText();
        SimpleDateFormat formatter1 =new SimpleDateFormat("EEE, MMM d yyyy HH:mm");
        Date dateo = new Date();
        text += "\n"+formatter1.format(dateo);
        infoTv.setText(text);
        scanBtn.setText("Save Scan");
        closeBtn.setVisibility(View.VISIBLE);
        mScannerView.setVisibility(View.GONE);
        mScannerView.stopCamera();
        // The animation starts after 200 ms and runs for 300 ms.
        YoYo.with(Techniques.ZoomInDown).delay(200).duration(300).playOn(infoTv);
    }

    /**
     * One Integer per scan, equal to its index in allScans.
     */
    private ArrayList<Integer> getItems() {
        ArrayList<Integer> aux = new ArrayList<Integer>();
        for(int i = 0; i < allScans.size(); ++i) aux.add(i);
        return aux;
    }

    private class LayersAdapter extends ArrayAdapter<Integer> {
        View view;
        private final Context mContext;
        ViewHolder viewHolder;

        public LayersAdapter(Context context, ArrayList<Integer> items) {
            super(items);
            this.mContext = context;
        }

        /**
         * Integer.hashCode returns the int value itself, so a row's id equals its stored index.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        /**
         * Inflates a row only when no recycled view is passed in, sizes it and caches its text
         * views in a ViewHolder tag; recycled rows reuse that holder and size.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            view = convertView;
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.rose_scan_tv, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.scanTextTV = (TextView)view.findViewById(R.id.scan_tv1);
                viewHolder.timeStamp = (TextView)view.findViewById(R.id.scan_time_stamp);
                adjustWidgetSizeForScans(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

           // Make sure we get the correct item here
            int restInt = getItem(position);
            // The item is an index, so the row's text and time come from allScans at that index.
            RoseFood roseFood = (RoseFood) allScans.get(restInt);
            String text = roseFood.name;
                viewHolder.scanTextTV.setText(text);

                viewHolder.timeStamp.setText(p.format(roseFood.timeStamp));
            return view;
        }

        private class ViewHolder {
            TextView scanTextTV,timeStamp;
        }
    }



    public void adjustWidgetSizeForScans(View view){
        // Row height is one tenth of the screen height in pixels, for example 1920 gives 192, and
        // the row spans the full width.
        int thirdOfSc = screenHeight / 10;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (thirdOfSc));
        view.setLayoutParams(params);
    }

    /**
     * Stores the default display's width and height in pixels for sizing the list rows.
     */
    private void getScreenDimensions() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
    }

    public static String getRandomSring(int stringLength){
        return UUID.randomUUID().toString().substring(0, stringLength);
    }

    /**
     * Each new entry gets an 8-character random id, an empty name and the current time, which the
     * history row later shows as relative time.
     */
    public class RoseFood{
        public String id,name;
        public Calendar timeStamp;
        public RoseFood(){
            id = getRandomSring(8);
            name = "";
            timeStamp = Calendar.getInstance();
        }
    }


    /**
     * Posts the toast through AsyncJob onto the main thread, so it can be called from any thread;
     * it uses the long duration.
     */
    public void toast(final String thetext) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast toast = Toast.makeText(context, thetext, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

}
