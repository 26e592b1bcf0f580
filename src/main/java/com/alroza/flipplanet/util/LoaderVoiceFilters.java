package com.alroza.flipplanet.util;

import android.content.Context;
import android.util.Log;

import com.alroza.flipplanet.ToolBox;
import com.alroza.learnstation.util.BasePaths;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.sephiroth.hlistview.widget.HListView;
import com.sephiroth.hlistview.widget.AbsHListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Store loader of voice filters for the tool box.
 * The same engine as CLoaderImageObjects, bound to the tool box's voice filter list and adapter: ids are
 * sorted by the category, then fetched from Tools/VoiceFilters/Objects four at a time as the list
 * scrolls to its end; each fetched object goes into objects and its id into adaptiveList, whose
 * index is the item the adapter shows.
 * Each shown item also gets its "not playing" flag in the tool box's playingFilterList.
 */
public class LoaderVoiceFilters {

    public static int STORE_ALL = 1;
    public static int STORE_SEARCH = 2;
    public static int STORE_TRENDING = 3;
    public static int STORE_RATTING = 4;

    boolean shouldLoadedMoreItems = true;
    boolean streamLoading = false;

    int startIndex = 0;
    int endIndex = 0;

    int loadMoreJobToken = 0;

    public int category = STORE_ALL;

    Context context;
    ToolBox myActivity;
    ToolBox.VoiceFiltersAdapter frameManagerAdapter;

    BasePaths basePaths = new BasePaths();
    HListView lv;

    ArrayList<String> objIdList;
    public ArrayList<String> adaptiveList;

    ArrayList<String> requestedObjList;

    public HashMap<String, DuckyDspObj> objects;

    public LoaderVoiceFilters(ToolBox myActivity) {
        this.lv = myActivity.filtersHlist;
        this.myActivity = myActivity;
        this.context = myActivity.getApplication();

        objIdList = new ArrayList<>();
        adaptiveList = new ArrayList<>();
        requestedObjList = new ArrayList<>();

        objects = new HashMap<>();
        this.frameManagerAdapter = myActivity.voiceFiltersAdapter;

        setListeners();
    }

    /**
     * Sorts the ids in place (newest, most bought, best match or best rated first; ids whose
     * object is not cached yet compare as equal), empties the list and loads the first batch.
     */
    public void loadObjects(ArrayList<String> idList, final int category) {

        Collections.sort(idList, new Comparator<String>() {
            public int compare(String stringA, String stringB) {
                DuckyDspObj objectA = objects.get(stringA);
                DuckyDspObj objectB = objects.get(stringB);

                if (objectA == null || objectB == null) {
                    return 0;
                } else if (category == STORE_TRENDING) {
                    return objectB.purchases.size() - objectA.purchases.size();
                } else if (category == STORE_SEARCH) {
                    return objectB.queryScore - objectA.queryScore;
                } else if (category == STORE_RATTING) {
                    return objectB.rankPriority - objectA.rankPriority;
                } else if (objectA.postTime == null || objectB.postTime == null) {
                    return 0;
                } else {
                    return objectB.postTime.compareTo(objectA.postTime);
                }
            }
        });

        this.category = category;

        clearList();
        setListeners();
        this.objIdList = idList;

        // a new token: callbacks of earlier loads fail the token check and are dropped
        loadMoreJobToken++;
        loadObjectsCustom(loadMoreJobToken, "tab");
    }

    public void clearList() {

        loadMoreJobToken++;

        this.objIdList.clear();
        frameManagerAdapter.clear();
        myActivity.playingFilterList.clear();
        frameManagerAdapter.notifyDataSetChanged();
        adaptiveList.clear();
        requestedObjList.clear();
    }

    public void setListeners() {

        lv.setOnScrollListener(new AbsHListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (!streamLoading) {
                    // the end of the list is in sight: fetch the next batch
                    if (totalItemCount - visibleItemCount <= (firstVisibleItem + visibleItemCount)) {
                        fetchObjects(loadMoreJobToken, "onScroll");
                    }
                }
            }
        });
    }

    /**
     * Replaces the scroll listener with one that does nothing, stopping scroll-triggered loading
     * until setListeners is called again.
     */
    public void setDummScrollListener() {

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

    public void fetchObjects(final int jobToken, final String source) {

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                if (!streamLoading) {
                    loadObjectsCustom(jobToken, source);
                }
            }
        });
    }

    /**
     * Requests the next (at most four) ids of objIdList. An id is fetched once: a null
     * placeholder in the map marks it as requested; an object already cached (e.g. by a search)
     * is shown at once.
     */
    private void loadObjectsCustom(final int jobToken, final String source) {

        streamLoading = true;
        startIndex = requestedObjList.size();
        endIndex = requestedObjList.size() + 4;

        shouldLoadedMoreItems = (objIdList.size() > requestedObjList.size());

        if (shouldLoadedMoreItems) {
            Log.d("Simple notice:", "loading stream\n" + source);

            for (int i = startIndex; i < endIndex; i++) {
                if (i >= objIdList.size()) {
                    break;
                }

                final String objID = objIdList.get(i);

                if (objID != null && !objects.containsKey(objID)) {

                    requestedObjList.add(objID);
                    objects.put(objID, null);

                    final Firebase fireBase = basePaths.getNodePath(basePaths.VoiceFilters, "Objects");

                    fireBase.child(objID).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            fireBase.child(objID).removeEventListener(this);

                            if (jobToken == loadMoreJobToken) {
                                DuckyDspObj object = dataSnapshot.getValue(DuckyDspObj.class);
                                if (object != null) {
                                    objects.put(objID, object);
                                    addNewItem(objID);
                                } else {
                                    Log.d("Simple notice:", "object " + objID + " is null");
                                }
                            }
                        }

                        @Override
                        public void onCancelled(FirebaseError firebaseError) {
                        }
                    });

                } else if (jobToken == loadMoreJobToken) {

                    DuckyDspObj object = objects.get(objID);
                    // null: the fetch is still pending; the id is tried again by a later pass
                    if (object != null) {
                        if (!requestedObjList.contains(objID)) {
                            requestedObjList.add(objID);
                        }
                        addNewItem(objID);
                    }
                }
            }
        }

        streamLoading = false;
    }

    /** adds the id on the main thread, so the adapter position always equals its adaptiveList index */
    public void addNewItem(final String objID) {

        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {

                adaptiveList.add(objID);
                int position = adaptiveList.size() - 1;
                myActivity.playingFilterList.add(false);

                frameManagerAdapter.add(position);
                frameManagerAdapter.notifyDataSetChanged();
            }
        });
    }
}
