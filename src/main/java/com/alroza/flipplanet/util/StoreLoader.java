package com.alroza.flipplanet.util;

import android.content.Context;
import android.util.Log;

import com.alroza.flipplanet.ToolBox;
import com.alroza.learnstation.util.BasePaths;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.jess.ui.TwoWayAbsListView;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.sephiroth.hlistview.widget.AbsHListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The engine of the tool box's store loaders (LoaderImageObjects, LoaderBackgroundObjects,
 * LoaderSoundClipObjects, LoaderVoiceFilters), the same as CLoaderImageObjects': ids are sorted by
 * the category, then fetched from the store's Objects node four at a time as the list scrolls to its
 * end; each fetched object goes into the loader's object map and its id into adaptiveList, whose
 * index is the item the adapter shows.
 * A loader names its object type, its object map, its store node and how to listen to its list's
 * scrolling; onListCleared and onItemAdded keep any list of the tool box in step with the adapter.
 */
public abstract class StoreLoader<T> {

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
    ArrayAdapter<Integer> frameManagerAdapter;

    BasePaths basePaths = new BasePaths();

    ArrayList<String> objIdList;
    public ArrayList<String> adaptiveList;

    ArrayList<String> requestedObjList;

    final Class<T> objectClass;

    /** The subclass sets its list and object map, then calls setListeners. */
    StoreLoader(ToolBox myActivity, ArrayAdapter<Integer> frameManagerAdapter, Class<T> objectClass) {
        this.myActivity = myActivity;
        this.context = myActivity.getApplication();
        this.objectClass = objectClass;

        objIdList = new ArrayList<>();
        adaptiveList = new ArrayList<>();
        requestedObjList = new ArrayList<>();

        this.frameManagerAdapter = frameManagerAdapter;
    }

    /** the loader's public map of id to object (null while its fetch is pending) */
    abstract HashMap<String, T> objectMap();

    /** the store's node, e.g. basePaths.ImageObjects; its Objects child holds the objects */
    abstract String storePath();

    /** sets the list's scroll listener: one that loads more at the end of the list, or one that does nothing */
    abstract void setScrollListener(boolean loadOnScroll);

    abstract int purchaseCount(T object);

    abstract int queryScore(T object);

    abstract int rankPriority(T object);

    abstract Calendar postTime(T object);

    /** called in clearList once the adapter is emptied, before it is notified */
    void onListCleared() {
    }

    /** called in addNewItem once the id is in adaptiveList, before the adapter gets its position */
    void onItemAdded() {
    }

    /**
     * Sorts the ids in place (newest, most bought, best match or best rated first; ids whose
     * object is not cached yet go last), empties the list and loads the first batch.
     */
    public void loadObjects(ArrayList<String> idList, final int category) {

        Collections.sort(idList, new Comparator<String>() {
            public int compare(String stringA, String stringB) {
                T objectA = objectMap().get(stringA);
                T objectB = objectMap().get(stringB);

                if (objectA == null || objectB == null) {
                    return (objectA == null ? 1 : 0) - (objectB == null ? 1 : 0);
                } else if (category == STORE_TRENDING) {
                    return purchaseCount(objectB) - purchaseCount(objectA);
                } else if (category == STORE_SEARCH) {
                    return queryScore(objectB) - queryScore(objectA);
                } else if (category == STORE_RATTING) {
                    return rankPriority(objectB) - rankPriority(objectA);
                } else if (postTime(objectA) == null || postTime(objectB) == null) {
                    return (postTime(objectA) == null ? 1 : 0) - (postTime(objectB) == null ? 1 : 0);
                } else {
                    return postTime(objectB).compareTo(postTime(objectA));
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
        onListCleared();
        frameManagerAdapter.notifyDataSetChanged();
        adaptiveList.clear();
        requestedObjList.clear();
    }

    public void setListeners() {
        setScrollListener(true);
    }

    /**
     * Replaces the scroll listener with one that does nothing, stopping scroll-triggered loading
     * until setListeners is called again.
     */
    public void setDummScrollListener() {
        setScrollListener(false);
    }

    void onListScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!streamLoading) {
            // the end of the list is in sight: fetch the next batch
            if (totalItemCount - visibleItemCount <= (firstVisibleItem + visibleItemCount)) {
                fetchObjects(loadMoreJobToken, "onScroll");
            }
        }
    }

    /** a scroll listener for an HListView: see setScrollListener */
    AbsHListView.OnScrollListener hListScrollListener(final boolean loadOnScroll) {

        return new AbsHListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (loadOnScroll) {
                    onListScroll(firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        };
    }

    /** a scroll listener for a TwoWayGridView: see setScrollListener */
    TwoWayAbsListView.OnScrollListener gridScrollListener(final boolean loadOnScroll) {

        return new TwoWayAbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(TwoWayAbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(TwoWayAbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (loadOnScroll) {
                    onListScroll(firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        };
    }

    public void fetchObjects(final int jobToken, final String source) {

        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                if (!streamLoading) {
                    loadObjectsCustom(jobToken, source);
                }
            }
        });
    }

    /**
     * Requests the next (at most four) ids of objIdList. An id not yet cached is fetched: a null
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

                if (objID != null && objectMap().get(objID) == null) {

                    requestedObjList.add(objID);
                    objectMap().put(objID, null);

                    final Firebase fireBase = basePaths.getNodePath(storePath(), "Objects");

                    fireBase.child(objID).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            fireBase.child(objID).removeEventListener(this);

                            if (jobToken == loadMoreJobToken) {
                                T object = dataSnapshot.getValue(objectClass);
                                if (object != null) {
                                    objectMap().put(objID, object);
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

                    T object = objectMap().get(objID);
                    // null: nothing to show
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
                onItemAdded();

                frameManagerAdapter.add(position);
                frameManagerAdapter.notifyDataSetChanged();
            }
        });
    }
}
