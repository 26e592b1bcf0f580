package com.alroza.flipplanet.util;

import com.alroza.flipplanet.ToolBox;
import com.sephiroth.hlistview.widget.HListView;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Store loader of backgrounds for the tool box.
 * The StoreLoader engine bound to the tool box's background list and adapter: ids are sorted by
 * the category, then fetched from Tools/Backgrounds/Objects four at a time as the list scrolls to
 * its end; each fetched object goes into objects and its id into adaptiveList, whose index is the
 * item the adapter shows.
 */
public class LoaderBackgroundObjects extends StoreLoader<BackgroundObject> {

    HListView lv;

    public HashMap<String, BackgroundObject> objects;

    public LoaderBackgroundObjects(ToolBox myActivity) {
        super(myActivity, myActivity.backgroundsAdapter, BackgroundObject.class);
        this.lv = myActivity.bgHlist;

        objects = new HashMap<>();

        setListeners();
    }

    @Override
    HashMap<String, BackgroundObject> objectMap() {
        return objects;
    }

    @Override
    String storePath() {
        return basePaths.Backgrounds;
    }

    @Override
    void setScrollListener(boolean loadOnScroll) {
        lv.setOnScrollListener(hListScrollListener(loadOnScroll));
    }

    @Override
    int purchaseCount(BackgroundObject object) {
        return object.purchases.size();
    }

    @Override
    int queryScore(BackgroundObject object) {
        return object.queryScore;
    }

    @Override
    int rankPriority(BackgroundObject object) {
        return object.rankPriority;
    }

    @Override
    Calendar postTime(BackgroundObject object) {
        return object.postTime;
    }
}
