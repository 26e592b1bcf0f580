package com.alroza.flipplanet.util;

import com.alroza.flipplanet.ToolBox;
import com.jess.ui.TwoWayGridView;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Store loader of sound clips for the tool box.
 * The StoreLoader engine bound to the tool box's sound clip list and adapter: ids are sorted by
 * the category, then fetched from Tools/SoundClips/Objects four at a time as the list scrolls to
 * its end; each fetched object goes into objects and its id into adaptiveList, whose index is the
 * item the adapter shows.
 * Each shown item also gets its "not playing" flag in the tool box's layerPlayingClips.
 */
public class LoaderSoundClipObjects extends StoreLoader<SoundClip> {

    TwoWayGridView lv;

    public HashMap<String, SoundClip> objects;

    public LoaderSoundClipObjects(ToolBox myActivity) {
        super(myActivity, myActivity.soundClipsAdapter, SoundClip.class);
        this.lv = myActivity.clipGridView;

        objects = new HashMap<>();

        setListeners();
    }

    @Override
    HashMap<String, SoundClip> objectMap() {
        return objects;
    }

    @Override
    String storePath() {
        return basePaths.SoundClips;
    }

    @Override
    void setScrollListener(boolean loadOnScroll) {
        lv.setOnScrollListener(gridScrollListener(loadOnScroll));
    }

    @Override
    void onListCleared() {
        myActivity.layerPlayingClips.clear();
    }

    @Override
    void onItemAdded() {
        myActivity.layerPlayingClips.add(false);
    }

    @Override
    int purchaseCount(SoundClip object) {
        return object.purchases.size();
    }

    @Override
    int queryScore(SoundClip object) {
        return object.queryScore;
    }

    @Override
    int rankPriority(SoundClip object) {
        return object.rankPriority;
    }

    @Override
    Calendar postTime(SoundClip object) {
        return object.postTime;
    }
}
