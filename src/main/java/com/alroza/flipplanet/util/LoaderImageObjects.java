package com.alroza.flipplanet.util;

import com.alroza.flipplanet.ToolBox;
import com.sephiroth.hlistview.widget.HListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Store loader of image objects for the tool box.
 * The StoreLoader engine bound to the tool box's image object list and adapter: ids are sorted by
 * the category, then fetched from Tools/ImageObjects/Objects four at a time as the list scrolls to
 * its end; each fetched object goes into imageObjects and its id into adaptiveList, whose index is
 * the item the adapter shows.
 */
public class LoaderImageObjects extends StoreLoader<ImageObject> {

    HListView lv;

    public HashMap<String, ImageObject> imageObjects;

    public LoaderImageObjects(ToolBox myActivity) {
        super(myActivity, myActivity.objectsGridAdapter, ImageObject.class);
        this.lv = myActivity.imageObjHList;

        imageObjects = new HashMap<>();

        setListeners();
    }

    /** the image object store's name for loadObjects */
    public void loadQuestions(ArrayList<String> idList, final int category) {
        loadObjects(idList, category);
    }

    @Override
    HashMap<String, ImageObject> objectMap() {
        return imageObjects;
    }

    @Override
    String storePath() {
        return basePaths.ImageObjects;
    }

    @Override
    void setScrollListener(boolean loadOnScroll) {
        lv.setOnScrollListener(hListScrollListener(loadOnScroll));
    }

    @Override
    int purchaseCount(ImageObject object) {
        return object.purchases.size();
    }

    @Override
    int queryScore(ImageObject object) {
        return object.queryScore;
    }

    @Override
    int rankPriority(ImageObject object) {
        return object.rankPriority;
    }

    @Override
    Calendar postTime(ImageObject object) {
        return object.postTime;
    }
}
