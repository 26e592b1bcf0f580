/*
 * Loads image objects from Firebase in batches of up to four ids as a horizontal list scrolls, and
 * shows each loaded one by appending its id to adaptiveList and its position to the adapter.
 * loadQuestions sorts the ids, resets the lists, installs the scroll listener and requests the
 * first batch. Each later batch starts when the scroll listener sees the end near, or when
 * waitAndFetchQuestions fires, and goes through fetchQuestions to loadToonsCustom. The
 * imageObjects cache outlives each load, and loadMoreJobToken makes Firebase replies from an
 * earlier load skip the adapter.
 */
package com.alroza.flipplanet.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alroza.flipplanet.Image_Object_Manager;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.toonhive.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.sephiroth.hlistview.widget.AbsHListView;
import com.sephiroth.hlistview.widget.HListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * ImageObject stream loader manager
 * <p>
 * 1. Loads items on the main thread
 * 2. Once items are retrieved from firebase, assigns values to HashMap
 * 3. Adds Indices into ArrayList<Integer> and notifies adapter
 **/

public class CLoaderImageObjects {

    /**
     * Category codes passed to loadQuestions; each picks the comparator branch that orders
     * questionList.
     */
    public static int STORE_ALL= 1;
    public static int STORE_SEARCH = 2;
    public static int STORE_TRENDING = 3;
    public static int STORE_RATTING = 4;

    boolean shouldLoadedMoreItems = true;
    boolean streamLoading = false;

    boolean processingAclick = false;

    int startIndex =0;
    int endIndex = 0;

    /**
     * Raised by every reset; a Firebase reply adds its item only while this still equals the token
     * its batch was started with.
     */
    int loadMoreJobToken = 0;


    public int category = STORE_ALL;

    Context context;
    Image_Object_Manager myActivity;
    Image_Object_Manager.ImageObjsAdapter frameManagerAdapter;

    BasePaths basePaths = new BasePaths();
    HListView lv;

    /**
     * Every id of the current load, in sorted order; batches are read from it by position.
     */
    ArrayList<String> questionList;
    public ArrayList<String> adaptiveList;

    /**
     * Ids already taken from questionList; its size is the index where the next batch starts.
     */
    ArrayList<String> requestedObjList;

    /**
     * Cache from id to loaded object; a key holding null means a request is still pending, which
     * stops a second request for the same id.
     */
    public HashMap<String, ImageObject> imageObjects ;



    /**
     * Unlimited ImageObject stream manager and loader
     *
     */
    public CLoaderImageObjects(Image_Object_Manager myActivity){
        // Reads the activity's list and adapter once, so both must be set on the activity before
        // this runs.
        this.lv = myActivity.imageObjHList;
        this.myActivity  = myActivity;
        this.context = myActivity.getApplication();



        questionList = new ArrayList<>();
        adaptiveList = new ArrayList<>();
        requestedObjList  = new ArrayList<>();

        imageObjects = new HashMap<>();
        this.frameManagerAdapter = myActivity.objectsHlvAdapter;


        // Installs the scroll listener at once, so scrolling can request batches before
        // loadQuestions is called.
        setListeners();


    }


    public void loadQuestions(ArrayList<String> questionList, final int category ){

        // Sorting looks up imageObjects, so ids not yet loaded, or still holding the null
        // placeholder, sort after the loaded ones.
        Collections.sort(questionList, new Comparator<String>(){
            public int compare(String stringA, String stringB) {
                ImageObject objectA = imageObjects.get(stringA);
                ImageObject objectB = imageObjects.get(stringB);

                // Missing objects sort last: if only A is missing this gives 1 - 0 = 1, so A goes
                // after B; two missing ones compare equal.
                if (objectA == null || objectB == null){
                    // something is wrong
                    return (objectA == null ? 1 : 0) - (objectB == null ? 1 : 0);
                }else if (category == STORE_ALL){
                    // Newest postTime first; the other branches likewise put the larger purchase
                    // count, query score or rank priority first.
                    return objectB.postTime.compareTo(objectA.postTime);
                }else if (category == STORE_TRENDING){
                    return objectB.purchases.size() - objectA.purchases.size();
                }else if (category == STORE_SEARCH){
                    return objectB.queryScore - objectA.queryScore;
                }else if (category == STORE_RATTING){
                    return objectB.rankPriority - objectA.rankPriority;
                }else {
                    return objectB.postTime.compareTo(objectA.postTime);
                }


            }
        });

        // The comparator above reads the category parameter, not this field.
        this.category = category;


        // Runs before the new list is assigned, so it empties the previous list and the adapter.
        clearList();
        setListeners();
        this.questionList = questionList;

        // A second increment after the one in clearList, so the new batch starts under a token no
        // earlier reply holds.
        loadMoreJobToken++;
        loadToonsCustom(loadMoreJobToken , "tab");


    }




    public void clearList(){

        loadMoreJobToken++;

        this.questionList.clear();
        frameManagerAdapter.clear();
        frameManagerAdapter.notifyDataSetChanged();
        adaptiveList.clear();
        requestedObjList.clear();
    }



    public void setListeners(){

        lv.setOnScrollListener(new AbsHListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (!streamLoading){
                    // Fires when the items beyond the visible ones are no more than the last
                    // visible position: total 8, visible 3, first 2 gives 5 <= 5, so a batch
                    // loads.
                    if (totalItemCount - visibleItemCount <= (firstVisibleItem + visibleItemCount)) {
                        // End has been reached
                        fetchQuestions(loadMoreJobToken , "onScroll");
                    }
                }

            }
        });

    }


    /**
     * Swaps in a scroll listener that does nothing, which stops scroll-driven loading until
     * setListeners is called again.
     */
    public void setDummScrollListener(){

        lv.setOnScrollListener(new AbsHListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });

    }

    public void fetchQuestions(final int jobToken , final String source ){

        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                // Checked again on the main thread, because streamLoading may have changed between
                // the scroll and this posted job.
                if (!streamLoading){
                    loadToonsCustom(jobToken , source);
                }

            }
        });

    }


    /**
     * Loads the toons as each view needs it
     **/

    private void loadToonsCustom(final int jobToken , final String source) {

        // Covers only the synchronous loop below; Firebase replies come back after the flag is
        // cleared.
        streamLoading = true;
        startIndex = requestedObjList.size();
        // Window of four ids after the requested ones: with 8 already requested it covers indices
        // 8 to 11.
        endIndex = requestedObjList.size() + 4;

        shouldLoadedMoreItems = (questionList.size() > requestedObjList.size());

        if (shouldLoadedMoreItems){
            Log.d("Simple notice:" , "loading stream\n" + source );

            for (int i = startIndex ; i< endIndex ; i++ ){
                if (i >= questionList.size()){
                    break;
                }

                final String questionID = questionList.get(i);

                if (questionID != null && imageObjects != null && !imageObjects.containsKey(questionID)){

                    requestedObjList.add(questionID);

                    // Null placeholder marks the request as pending, so a later batch takes the
                    // else branch instead of asking again.
                    imageObjects.put(questionID, null);

                    final Firebase fireBase = basePaths.getNodePath(basePaths.ImageObjects ,
                            "Objects");

                    fireBase.child(questionID).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            // Detaches after the first value, making this a one-time read.
                            fireBase.child(questionID).removeEventListener(this);

                            ImageObject object = dataSnapshot.getValue(ImageObject.class);
                            if (object != null){
                                imageObjects.put(questionID , object);
                            }
                            // A reply from an older load only fills the cache; it does not touch
                            // the current adapter.
                            if (jobToken == loadMoreJobToken){
                                if (object != null){
                                    addNewItem(questionID);
                                }else {
                                    Log.d("Simple notice:" , "object " + questionID + " is null" );
                                }
                            }


                        }
                        @Override
                        public void onCancelled(FirebaseError firebaseError) {
                            // Drops only a pending placeholder, so the id can be requested again,
                            // while a loaded object stays cached.
                            if (imageObjects.get(questionID) == null) {
                                imageObjects.remove(questionID);
                            }
                            Log.d("Simple notice:" , "object " + questionID + " cancelled: " + firebaseError.getMessage());
                        }
                    });


                }else if (jobToken == loadMoreJobToken){

                    if (imageObjects == null){
                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                myActivity.recreate();
                            }
                        });

                        return;
                    }

                    ImageObject object = imageObjects.get(questionID);
                    if (object != null){
                        // Keeps an id already shown from being added twice when the same window is
                        // scanned again.
                        if (!requestedObjList.contains(questionID)) {
                            requestedObjList.add(questionID);
                            addNewItem(questionID);
                        }
                    }
                }


            }

        }

        streamLoading = false;

    }





    /**
     * Posted to the main thread so the list and adapter are changed only there, even when called
     * from a Firebase reply.
     */
    public void addNewItem(final String questionID) {

        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {

                adaptiveList.add(questionID);
                // The adapter stores this index, not the id: the fourth id added gets position 3
                // and maps back through adaptiveList.
                int position = adaptiveList.size() - 1;

                frameManagerAdapter.add(position);
                frameManagerAdapter.notifyDataSetChanged();

            }
        });

    }


    
    private ArrayList<Integer> getItems() {
        ArrayList<Integer> list = new ArrayList<Integer>();

        // Returns 0 to size - 1, one entry per shown id.
        for (int i = 0; i <  adaptiveList.size(); i++) {
            list.add(i);
        }

        return list;

    }

    /**
     *
     *   gets widget index
     *
     *
     **/
    public int getWidgetIndex(View view){
        TextView idIndex = (TextView) view.findViewById(R.id.widget_index_textview);
        // Parses the view's one-based label and returns it zero-based, so "5" gives 4; non-numeric
        // text throws NumberFormatException.
        int i = Integer.valueOf(idIndex.getText().toString());
        return  i - 1;
    }




    public void notifydataSetChangedOnUI() {

        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                    // notify data set changed

                    frameManagerAdapter.notifyDataSetChanged();
            }
        });
    }




    public void adjustWidgetSize(View view){

        // Sizes come from screen size and are truncated by the cast: a 1080 by 1920 screen gives
        // 900 by 564.
        final int width  = (int) (myActivity.screenWidth / 1.2f);
        final int height = (int) (myActivity.screenHeight / 3.4f );

        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(width , height);
        view.setLayoutParams(layoutParams);

    }





    public void toast(final String thetext){

        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                // Uses the application context, so the toast does not depend on the activity's
                // window.
                Toast.makeText(context , thetext , Toast.LENGTH_LONG).show();
            }
        });


    }




    public void waitAndFetchQuestions() {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    fetchQuestions(loadMoreJobToken , "tab");
                }
            };

            // A Handler made without arguments binds to the calling thread's Looper, so this must
            // be called on a thread that has one.
            Handler h = new Handler();
            // The token is read when the runnable runs a second later, so a reset during the wait
            // does not make the fetch stale.
            h.postDelayed(runnable , 1000);

    }



}
