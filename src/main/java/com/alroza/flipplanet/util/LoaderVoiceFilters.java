package com.alroza.flipplanet.util;

import com.alroza.flipplanet.ToolBox;
import com.sephiroth.hlistview.widget.HListView;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Store loader of voice filters for the tool box.
 * The StoreLoader engine bound to the tool box's voice filter list and adapter: ids are sorted by
 * the category, then fetched from Tools/VoiceFilters/Objects four at a time as the list scrolls to
 * its end; each fetched object goes into objects and its id into adaptiveList, whose index is the
 * item the adapter shows.
 * Each shown item also gets its "not playing" flag in the tool box's playingFilterList.
 */
public class LoaderVoiceFilters extends StoreLoader<DuckyDspObj> {

    HListView lv;

    public HashMap<String, DuckyDspObj> objects;

    public LoaderVoiceFilters(ToolBox myActivity) {
        super(myActivity, myActivity.voiceFiltersAdapter, DuckyDspObj.class);
        this.lv = myActivity.filtersHlist;

        objects = new HashMap<>();

        setListeners();
    }

    @Override
    HashMap<String, DuckyDspObj> objectMap() {
        return objects;
    }

    @Override
    String storePath() {
        return basePaths.VoiceFilters;
    }

    @Override
    void setScrollListener(boolean loadOnScroll) {
        lv.setOnScrollListener(hListScrollListener(loadOnScroll));
    }

    @Override
    void onListCleared() {
        myActivity.playingFilterList.clear();
    }

    @Override
    void onItemAdded() {
        myActivity.playingFilterList.add(false);
    }

    @Override
    int purchaseCount(DuckyDspObj object) {
        return object.purchases.size();
    }

    @Override
    int queryScore(DuckyDspObj object) {
        return object.queryScore;
    }

    @Override
    int rankPriority(DuckyDspObj object) {
        return object.rankPriority;
    }

    @Override
    Calendar postTime(DuckyDspObj object) {
        return object.postTime;
    }
}
