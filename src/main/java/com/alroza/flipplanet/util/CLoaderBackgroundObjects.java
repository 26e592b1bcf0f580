/*
 * Fills a horizontal list of background objects stored in Firebase, one small batch at a time.
 * loadObjects sorts the given ids by the chosen category and resets all state. It then requests
 * the first batch, and scrolling near the end requests more. Each fetched object is cached in
 * objects and its id appended to adaptiveList. The adapter is given the new position, not the id.
 * loadMoreJobToken is incremented on every reset, so Firebase responses from an earlier load
 * compare unequal and are dropped. A null value in objects marks an id whose request is still
 * pending.
 */
package com.alroza.flipplanet.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alroza.flipplanet.BackgroundManager;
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

public class CLoaderBackgroundObjects {


    /**
     * Set on each batch to whether ids remain beyond those already requested.
     */
    boolean shouldLoadedMoreItems = true;
    /**
     * True only while loadObjectsCustom runs its loop. onScroll and fetchObjects check it so they
     * do not start a second batch inside it.
     */
    boolean streamLoading = false;
    boolean processingAclick = false;
   BasePaths basePaths;
    int startIndex = 0;
    int endIndex = 0;
    /**
     * A generation counter: callbacks capture the value current when they were created and act
     * only if it is still current.
     */
    int loadMoreJobToken = 0;

    /**
     * All ids for the current load, in sorted order. Batches walk this list.
     */
    ArrayList<String> objIdList;
    /**
     * Ids actually shown, in the order their data arrived. Adapter positions index this list.
     */
    public ArrayList<String> adaptiveList;
    /**
     * Ids already requested or shown. Its size is where the next batch starts.
     */
    ArrayList<String> requestedObjList;
    /**
     * Cache of fetched objects by id. It keeps loaded objects across reloads, so a reloaded id can
     * be shown without a new request.
     */
    public HashMap<String, BackgroundObject> objects;

    BackgroundManager.BackgroundsAdapter frameManagerAdapter;
    Context context;
    /**
     * Category codes choose the sort order in loadObjects. Any unknown value sorts by post time,
     * like STORE_ALL.
     */
    public static int STORE_ALL = 1;
    public static int STORE_SEARCH = 2;
    public static int STORE_TRENDING = 3;
    public static int STORE_RATTING = 4;

    public int category = STORE_ALL;
    HListView lv;
    BackgroundManager myActivity;

    public CLoaderBackgroundObjects(BackgroundManager myActivity) {
        basePaths = new BasePaths();
        // The activity's list and adapter are read here once, so both must exist before this
        // object is built.
        this.lv = myActivity.bgHlist;
        this.myActivity = myActivity;
        context = myActivity.getApplication();
        objIdList = new ArrayList<String>();
        adaptiveList = new ArrayList<>();
        requestedObjList = new ArrayList<>();
        objects = new HashMap<String, BackgroundObject>();
        frameManagerAdapter = myActivity.backgroundsAdapter;
        // Attached at once, so scrolling can already trigger fetches before loadObjects is called.
        setListeners();
    }


    /**
     * Sorts in place, newest or highest value first. Ids whose object is not yet in the cache
     * sort after cached ones and keep their relative order, since the sort is stable. The
     * list passed in is then kept as objIdList and later cleared by clearList, so callers lose its
     * contents.
     */
    public void loadObjects(ArrayList<String> questionsArray, final int category) {
        // Each comparison is reversed (B against A) to give descending order. For example, in
        // trending an object with 5 purchases sorts before one with 2, because 2 - 5 is negative.
        Collections.sort(questionsArray, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                BackgroundObject objectA = objects.get(lhs);
                BackgroundObject objectB = objects.get(rhs);
                int result = 0;
                if (objectA != null && objectB != null) {
                    if (category == STORE_ALL) {
                        result = objectB.postTime.compareTo(objectA.postTime);
                    } else if (category == STORE_TRENDING) {
                        result = objectB.purchases.size() - objectA.purchases.size();
                    } else if (category == STORE_SEARCH) {
                        result = objectB.queryScore - objectA.queryScore;
                    } else if (category == STORE_RATTING) {
                        result = objectB.rankPriority - objectA.rankPriority;
                    } else {
                        result = objectB.postTime.compareTo(objectA.postTime);
                    }

                } else if (objectA != null) {
                    result = -1;
                } else if (objectB != null) {
                    result = 1;
                } else {
                    result = 0;
                }

                return result;
            }
        });

        this.category = category;
        // clearList runs after the sort, so the comparator could still use cached objects. It also
        // increments the token, and the token is incremented again just before the first batch.
        clearList();
        // Reinstalls the loading scroll listener in case setDummScrollListener had replaced it.
        setListeners();
        this.objIdList = questionsArray;
        loadMoreJobToken++;
        loadObjectsCustom(loadMoreJobToken, "tab");
    }

    public void clearList() {
        // Incrementing first makes every response still in flight from the previous load compare
        // unequal and be ignored.
        this.loadMoreJobToken++;
        objIdList.clear();
        frameManagerAdapter.clear();
        frameManagerAdapter.notifyDataSetChanged();
        adaptiveList.clear();
        requestedObjList.clear();
        if (objects != null) {
            // Only pending (null) entries are removed, so their ids can be requested again. Loaded
            // objects stay cached.
            objects.values().removeAll(Collections.singleton(null));
        }
    }

    public void setListeners() {
        lv.setOnScrollListener(new AbsHListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {

            }


            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Is there any more items to be shown?
                int cupSize = (totalItemCount - visibleItemCount);
                int theWholeBucket = firstVisibleItem + visibleItemCount;
                    if (!streamLoading) {
                        if (cupSize <= theWholeBucket) {
                            // The token is read when the scroll happens, so this batch belongs to
                            // the current load.
                            fetchObjects(loadMoreJobToken, "onScroll");
                        }
                    }
                }


        });
    }


    /**
     * Swaps in a listener that does nothing, so scrolling stops triggering loads until
     * setListeners is called again.
     */
    public void setDummScrollListener() {
        lv.setOnScrollListener(new AbsHListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }


    public void fetchObjects(final int jobToken, final String senderName) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                // streamLoading is checked again on the main thread, because it may have changed
                // between posting and running.
                if (!streamLoading) {
                    loadObjectsCustom(jobToken, senderName);
                }
            }
        });
    }

    /**
     * Requests the next four ids after those already requested, for example indexes 8 to 11 once 8
     * are requested. streamLoading is a plain field, so it excludes overlapping calls only when
     * they all run on the main thread.
     */
    private void loadObjectsCustom(final int jobToken, final String senderName) {
        streamLoading = true;
        // The batch range is derived from requestedObjList. For example, with 8 requested the loop
        // covers indexes 8 to 11, capped at objIdList.size().
        startIndex = requestedObjList.size();
        // load the next batch of up to four objects
        endIndex = requestedObjList.size() + 4;
        shouldLoadedMoreItems = objIdList.size() > requestedObjList.size();
        if (shouldLoadedMoreItems) {
            Log.d("Simple notice:","loading stream\n"+senderName);
            for (int g = startIndex; (g < endIndex && g < objIdList.size()); g++) {

                final String objectID = objIdList.get(g);
                // An id goes to Firebase only if it is absent from the cache. It is marked pending
                // with null right away, so an overlapping batch will not request it again.
                if (objectID != null && objects != null && !objects.containsKey(objectID)) {
                    requestedObjList.add(objectID);
                    objects.put(objectID, null);
                    final Firebase fireBase = basePaths.getNodePath(basePaths.Backgrounds, "Objects");

                    // A value listener that removes itself on its first callback, so it acts as a
                    // single read.
                    fireBase.child(objectID).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            fireBase.child(objectID).removeEventListener(this);
                            if (jobToken == loadMoreJobToken) {
                                BackgroundObject object = dataSnapshot.getValue(BackgroundObject.class);
                                // A missing node leaves the null marker in place, so this id is
                                // not requested again until clearList strips pending entries.
                                if (object != null) {
                                    objects.put(objectID, object);
                                    // Items are appended as their responses arrive, so the display
                                    // order can differ from the sorted order of objIdList.
                                    addNewItem(objectID);
                                }else {
                                    Log.d("Simple notice:", "object " + objectID + " is null");
                                }
                            }

                        }

                        @Override
                        public void onCancelled(FirebaseError firebaseError) {
                            Log.d("Simple notice:", "object " + objectID + " cancelled: " + firebaseError.getMessage());
                            // On cancellation the pending marker is removed, but only if this load
                            // is still current and nothing was stored for the id.
                            if (jobToken == loadMoreJobToken && objects.get(objectID) == null) {
                                objects.remove(objectID);
                            }
                        }
                    });


                } else if (jobToken == loadMoreJobToken) {
                    // If the cache no longer exists, the activity is recreated and this batch
                    // stops.
                    if (objects == null) {
                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                myActivity.recreate();
                            }
                        });
                        return;
                    }
                    BackgroundObject object = objects.get(objectID);
                    // An id that is already cached is shown without a request. It is recorded as
                    // requested, without duplicates, so later batches move past it. An id still
                    // pending falls through, and nothing is done.
                    if (object != null) {
                        if (!requestedObjList.contains(objectID)) {
                            requestedObjList.add(objectID);
                        }
                        addNewItem(objectID);
                    }
                }
            }

        }

        // Cleared as soon as the requests are sent, not when they complete. So a later scroll can
        // start the next batch while responses are still arriving.
        streamLoading = false;
    }

    public void addNewItem(final String questionID) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                // Items are only added while the activity shows cloud backgrounds. Responses that
                // arrive at any other time are cached but not displayed.
                if (myActivity.showingCloudBgObjects) {
                    adaptiveList.add(questionID);
                    int index = adaptiveList.size() - 1;
                    // The adapter gets the item's position in adaptiveList, for example 0 for the
                    // first item shown.
                    frameManagerAdapter.add(index);
                    frameManagerAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private ArrayList<Integer> getItems() {
        ArrayList<Integer> items = new ArrayList<>();
        // Builds the positions 0 to size-1, one for each shown id.
        for (int j = 0; j < adaptiveList.size(); j++) {
            items.add(j);
        }
        return items;
    }


    public int getWidgetIndex(View widget) {
        TextView indexView = (TextView) widget.findViewById(R.id.widget_index_textview);
        // The widget shows a number that starts at 1; this converts it to a position that starts
        // at 0, so "3" gives 2. Text that is not an integer throws NumberFormatException.
        int index = Integer.valueOf(indexView.getText().toString());
        return index - 1;
    }


    public void notifydataSetChangedOnUI() {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                frameManagerAdapter.notifyDataSetChanged();
            }
        });
    }


    public void adjustWidgetSize(View widget) {

        // Sizes come from the screen and are truncated to int. For example, 1080 by 1920 gives 900
        // by 564.
        int width = (int) (myActivity.screenWidth / 1.2f);
        int height = (int) (myActivity.screenHeight / 3.4f);

        AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, height);
       widget.setLayoutParams(params);
    }

    public void toast(final String thetext) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                // Uses the application context taken in the constructor, so showing the toast does
                // not depend on the activity's window.
                Toast.makeText(context, thetext, Toast.LENGTH_LONG).show();
            }
        });

    }


    /**
     * Fetches the next batch after one second. The Handler uses the calling thread's looper, so
     * the caller must be on a thread that has a looper.
     */
    public void waitAndFetchQuestions() {

        Runnable waitAndRun = new Runnable() {
            @Override
            public void run() {
                // The token is read when the delay ends, so a reload during the wait makes this
                // fetch part of the new load.
                fetchObjects(loadMoreJobToken, "tab");
            }
        };

        Handler questionFetchDeley = new Handler();
        questionFetchDeley.postDelayed(waitAndRun, 1000);
    }


}
