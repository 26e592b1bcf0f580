/*
 * Shows a user's tips in a ListView, newest first. Each row shows its position, dollar amount,
 * relative time, an image for the tipped object, and how many tips in the list share that object.
 * The constructor sorts the given tips list in place, counts tips per object ID, then wraps an
 * adapter of list indexes in a scale-in animation adapter. When a row's object image is not cached
 * yet, a Firebase read checks image objects and then backgrounds, caches what it finds and
 * notifies the adapter so the row redraws. Adapter items are indexes into tips, so tips must only
 * grow at the end, as addNewResponseItem does.
 */
package com.alroza.learnstation.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alroza.flipplanet.util.BackgroundObject;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.learnstation.Profile;
import com.alroza.toonhive.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.ScaleInAnimationAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.ocpsoft.prettytime.PrettyTime;

public class TipsLoader {

    ListView lv;
    ArrayList<User.Tip> tips;
    Profile myActivity;
    Context context;
    Dicasso dicasso;
    final FrameManagerAdapter frameManagerAdapter;

    /**
     * Image objects fetched from Firebase, keyed by object ID; getView checks this map before
     * gottenBGs.
     */
    public HashMap<String, ImageObject> gottenIOs = new HashMap<>();
    public HashMap<String, BackgroundObject> gottenBGs = new HashMap<>();
    /**
     * Number of tips per non-empty object ID, filled by loadCounts; tips with an empty ID never
     * get a key, so their rows hide the count.
     */
    public HashMap<String, Integer> buyCountMap = new HashMap<>();


    //Constructor
    public TipsLoader(ListView listView, ArrayList<User.Tip> userTipsList, Profile activity){
        lv = listView;
        tips = userTipsList;
        myActivity = activity;
        context = myActivity.context;
        dicasso = myActivity.dicasso;

        //Newest tips first
        Collections.sort(tips, new Comparator<User.Tip>(){
            @Override
            public int compare(User.Tip t1, User.Tip t2) {
                // Comparing t2 to t1 reverses the natural order so later purchase times come
                // first; the caller's list itself is reordered.
                return t2.purchaseTime.compareTo(t1.purchaseTime);
            }
        });

        // Counts are filled before the adapter exists, so the first rows drawn already show them.
        loadCounts();

        // Items are indexes into the sorted tips, e.g. three tips give [0, 1, 2].
        frameManagerAdapter = new FrameManagerAdapter(getItems(userTipsList));

        ScaleInAnimationAdapter animAdapter = new ScaleInAnimationAdapter(frameManagerAdapter);

        animAdapter.setAbsListView(lv);
        lv.setAdapter(animAdapter);

        setListeners();
    }

    public void setListeners(){
        //Click listener for list view item (currently does nothing)
        lv.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long id) {

                    }
                }
        );
    }

    /**
     * Reads the 1-based number a row displays and returns its 0-based index, e.g. "3" gives 2;
     * non-numeric text makes Integer.valueOf throw NumberFormatException.
     */
    public int getWidgetIndex(View clickedView){
        TextView widgetIndexTV = (TextView)clickedView.findViewById(R.id.widget_index_textview);

        return Integer.valueOf(widgetIndexTV.getText().toString()) - 1;
    }


    //Initiates list view items
    private ArrayList<Integer> getItems(ArrayList<User.Tip> tips){
        ArrayList<Integer> items = new ArrayList<Integer>();

        for (int a = 0; a < tips.size(); a++){
            items.add(a);
        }

        return items;
    }


    public class FrameManagerAdapter extends ArrayAdapter<Integer> {

        View view;
        ViewHolder viewHolder;

        public FrameManagerAdapter(ArrayList<Integer> items){
            super(items);
        }

        public long getItemId(int position) {
            // An Integer's hashCode is its value, so each row id equals its index into tips;
            // appending never changes existing indexes, which keeps the ids stable.
            return getItem(position).hashCode();
        }

        public boolean hasStableIds() {
            return true;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // view and viewHolder are adapter fields, overwritten on every call and holding only
            // the latest row.
            view = convertView;

            //INITION W/ CACHE
            if (view == null) {
                LayoutInflater mInflater = LayoutInflater.from(context);
                view = mInflater.inflate(R.layout.widget_tip, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.widgetIndexTV = (TextView)view.findViewById(R.id.widget_index_textview);
                viewHolder.tipTimeTV = (TextView)view.findViewById(R.id.tip_time_tv);
                viewHolder.tipAmountTV = (TextView)view.findViewById(R.id.tip_amount_tv);
                viewHolder.buyCountTV = (TextView)view.findViewById(R.id.buy_count_tv);
                viewHolder.tipStatusImgV = (ImageView) view.findViewById(R.id.tip_status_indicator);

                // Height is set only when a row is first inflated; recycled rows keep it.
                adjustWidgetSizeTitle(view);

                view.setTag(viewHolder);
            }
            else{
                viewHolder = (ViewHolder)view.getTag();
            }

            //INIT
            final Integer item = getItem(position);


            //USE
            String widgetIndex = "" + (item + 1);
            // Shown 1-based, which getWidgetIndex undoes.
            viewHolder.widgetIndexTV.setText(widgetIndex);

            //USE
            User.Tip tip = tips.get(item);

            viewHolder.tipAmountTV.setText("$" + tip.amount);
            viewHolder.tipTimeTV.setText(new PrettyTime().format(tip.purchaseTime));

            //SET B/G
            if (!tip.objectID.isEmpty()) {
                //If Has gotten Image Object
                if (gottenIOs.containsKey(tip.objectID)) {

                    // Image ID from a cached image object.
                    String imageFileID = gottenIOs.get(tip.objectID).imageFileID;

                    //SET IMG
                    dicasso.setImageOntoDc2(imageFileID, viewHolder.tipStatusImgV);
                }
                //If has gotten BG Object to later get image from
                else if (gottenBGs.containsKey(tip.objectID)) {

                    // Reached only when no image object was found for this ID and the background
                    // lookup succeeded.
                    String imageFileID = gottenBGs.get(tip.objectID).imageFileID;

                    //SET IMG
                    dicasso.setImageOntoDc2(imageFileID, viewHolder.tipStatusImgV);
                }
                //Has not gotten Image Object
                else{
                    // Cleared first so a recycled row does not keep the previous tip's image while
                    // the lookup runs.
                    viewHolder.tipStatusImgV.setImageDrawable(null);
                    // On a successful read, the result lands in gottenIOs or gottenBGs and the
                    // adapter redraws, so a later getView takes one of the branches above.
                    getObjectFileID(tip.objectID);
                }
            }
            else{
                // Tips without an object ID show no image.
                viewHolder.tipStatusImgV.setImageDrawable(null);
            }

            //SETS BUY COUNT
            if (buyCountMap.containsKey(tip.objectID)) {
                // A leading space separates the count from the neighbouring view text.
                viewHolder.buyCountTV.setVisibility(View.VISIBLE);
                viewHolder.buyCountTV.setText(" " + String.valueOf(buyCountMap.get(tip.objectID)));
            }
            else{
                // INVISIBLE rather than GONE keeps the view's space, so rows with and without
                // counts line up.
                viewHolder.buyCountTV.setVisibility(View.INVISIBLE);
            }


            return view;
        }

        private class ViewHolder {
            TextView widgetIndexTV;
            TextView tipTimeTV;
            TextView tipAmountTV;
            TextView buyCountTV;
            ImageView tipStatusImgV;
        }
    }//END FrameManagerAdapter



    //GETS COUNTS FOR IMAGES TO DISPLAY
    public void loadCounts(){


        for (User.Tip tip: tips) {

            if (!tip.objectID.isEmpty()) {
                if (!buyCountMap.containsKey(tip.objectID)) {
                    buyCountMap.put(tip.objectID, 0);
                }

                // The first occurrence stores 0 and then 1; IDs A, B, A end as A=2 and B=1. Counts
                // add to existing entries, so calling this again on the same tips doubles them.
                int count = buyCountMap.get(tip.objectID) + 1;

                buyCountMap.put(tip.objectID, count);
            }
        }
    }


    //GETS OBJECT FROM FIREBASE TO LOAD ONTO ITEM
    public void getObjectFileID(final String objID){

        BasePaths basePaths = new BasePaths();

        // The node path is built from the image objects base, then "Objects", then the object ID.
        Firebase objectRef = basePaths.getNodePath(basePaths.ImageObjects, "Objects", objID);

        objectRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // getValue returns null when the node holds no data, which sends the lookup on to
                // backgrounds.
                ImageObject imgObject = dataSnapshot.getValue(ImageObject.class);

                //IF CANT GET IMAGE OBJECT FROM IMAGE NODE
                //then check background Node to get image (doing two reads)
                if (imgObject == null){
                    getObjectFileIDBG(objID);

                    // Returning here caches nothing and skips the redraw; the background read does
                    // both if it finds the object.
                    return;
                }

                //then add to gotten image objects
                gottenIOs.put(objID, imgObject);

                //Then notify data set of new information
                frameManagerAdapter.notifyDataSetChanged();
            }

            // On a cancelled read nothing is cached, so the row stays without an image until
            // another getView starts a new lookup.
            @Override
            public void onCancelled(FirebaseError firebaseError) {}
        });

    }


    //GETS BG OBJECT FROM FIREBASE TO LOAD ONTO ITEM THAT WAS NOT ABLE TO BE FOUND IN IMAGEOBJECTS NODE (AKA BACKGROUND OBJECTS)
    public void getObjectFileIDBG(final String objID){

        BasePaths basePaths = new BasePaths();

        Firebase objectRef = basePaths.getNodePath(basePaths.Backgrounds, "Objects", objID);

        objectRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                BackgroundObject bgObject = dataSnapshot.getValue(BackgroundObject.class);


                // When neither node holds the object, nothing is cached, so every later draw of
                // that row repeats both reads.
                if (bgObject == null){ return; }


                //then add to gotten bgs map
                gottenBGs.put(objID, bgObject);

                //Then notify data set of new information
                frameManagerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {}
        });

    }


    public void addNewResponseItem(final User.Tip tip){

        // Runs on the main thread because getView reads tips there and the adapter must be changed
        // on that thread.
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                tips.add(tip);
                // The new tip is appended and gets the next index, so earlier indexes stay valid,
                // but it appears last rather than in newest-first order.
                int newItemIndex = tips.size() - 1;
                frameManagerAdapter.add(newItemIndex);
                frameManagerAdapter.notifyDataSetChanged();
            }
        });
    }


    //XML ELEMENTS NEED TO BE ADJUSTED SO IT LOOKS GOOD ON DIFFERENTSIZES
    //use this to standarize sizes (update floats accoridngly)
    public void adjustWidgetSizeTitle(View widgetTitle){
        float baseH = 100;
        // Both the base height and the 1280 reference height are converted by DpToPixel. If
        // DpToPixel scales them by the same factor, the ratio is 100/1280 ≈ 0.078, and a
        // screenHeight of 1920 gives a 150 px row.
        float basePHeight = myActivity.DpToPixel(baseH);
        float phoneHeight = myActivity.DpToPixel(1280f);
        float heightPercentage = basePHeight / phoneHeight;
        float heightRelativeToPhone = heightPercentage * myActivity.screenHeight;

        // Width fills the parent, and the float height is truncated to whole pixels.
        widgetTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)heightRelativeToPhone));
    }

}
