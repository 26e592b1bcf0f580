package com.alroza.flipplanet;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.alroza.flipplanet.util.LoaderBackgroundObjects;
import com.alroza.flipplanet.util.LoaderImageObjects;
import com.alroza.flipplanet.util.LoaderSoundClipObjects;
import com.alroza.flipplanet.util.LoaderVoiceFilters;
import com.alroza.toonhive.R;

/**
 * Activity holding the toolbox with four sections (image objects, backgrounds, sound clips, voice
 * filters); each section flips between local content and cloud content through its own
 * showingCloud... flag.
 */
public class ToolBox extends Activity implements BillingProcessor.IBillingHandler {

    ImageButton addBackgroundBtn, expandBackgroundsBtn, addSoundCLipBtn, expandSoundClipBtn,
                addVoiceFilterBtn, expandVoiceFilterBtn, addImageObjectBtn, expandImageObjectBtn, shopVoiceFilterBtn,
                shopImageObjectBtn, shopBackgroundBtn, shopSoundCLipBtn;
    EditText searchTbIO, searchTbBG;
    EditText searchTbSC, searchTbVF;
    TextView imageObjectTitleTV, backgroundsTitleTV,soundCLipsTitleTV,voiceFilterTitleTV;
    LoaderImageObjects cloudImageObjectsLoader;
    LoaderBackgroundObjects cloudBgObjectsLoader;
    LoaderSoundClipObjects cloudSoundClipsLoader;
    LoaderVoiceFilters cloudVoiceFilterLoader;
    public boolean showingCloudImageObjects;
    public boolean showingCloudBgObjects, showingCloudSclipsObjects, showingCloudVoiceFilters;
    public ImageObjsAdapter objectsGridAdapter;
    public BackgroundsAdapter backgroundsAdapter;
    public SoundClipsAdapter soundClipsAdapter;
    public VoiceFiltersAdapter voiceFiltersAdapter;

    // Finds the toolbox buttons and search fields and sets their listeners; the shop buttons
    // switch each section between local content and cloud content.
    public void setMainActionBtnsListeners(){

        addImageObjectBtn = (ImageButton)findViewById(R.id.toolbox_addImageObject);
        addBackgroundBtn = (ImageButton)findViewById(R.id.toolbox_addBackground);
        addSoundCLipBtn = (ImageButton)findViewById(R.id.toolbox_addSoundClip);
        addVoiceFilterBtn = (ImageButton)findViewById(R.id.toolbox_addVoiceFilter);

        shopImageObjectBtn = (ImageButton)findViewById(R.id.toolbox_shopImageObject);
        shopBackgroundBtn = (ImageButton)findViewById(R.id.toolbox_shopBackground);
        shopSoundCLipBtn = (ImageButton)findViewById(R.id.toolbox_shopSoundClip);
        shopVoiceFilterBtn = (ImageButton)findViewById(R.id.toolbox_shopVoiceFilter);

        expandImageObjectBtn = (ImageButton)findViewById(R.id.toolbox_expandImageObject);
        expandBackgroundsBtn = (ImageButton)findViewById(R.id.toolbox_expandBackground);
        expandSoundClipBtn = (ImageButton)findViewById(R.id.toolbox_expandSoundClip);
        expandVoiceFilterBtn = (ImageButton)findViewById(R.id.toolbox_expandVoiceFilter);

        searchTbIO = (EditText) findViewById(R.id.search_tb_imageobjects);
        searchTbBG = (EditText) findViewById(R.id.search_tb_backgrounds);
        searchTbSC = (EditText) findViewById(R.id.search_tb_soundclips);
        searchTbVF = (EditText) findViewById(R.id.search_tb_voiceFilter);
        imageObjectTitleTV = (TextView)findViewById(R.id.image_objects_title);
        backgroundsTitleTV = (TextView)findViewById(R.id.backgrounds_title);
        soundCLipsTitleTV = (TextView)findViewById(R.id.soundclips_title);
        voiceFilterTitleTV = (TextView)findViewById(R.id.voiceFilter_title);


        // Only the IME search action is handled. An empty or blank query still returns true, so
        // the action is consumed and the box stays open.
        searchTbIO.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false for other actions lets the default editor handling run.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchQuery = v.getText().toString().trim();
                    if(!searchQuery.isEmpty()) {
                        loadSearchedObjectsOnCloud(searchQuery);
                        hideKeyboard();
                        // The box is hidden again after a search, and the title shows in its
                        // place; the box and the title are never shown together.
                        searchTbIO.setVisibility(View.GONE);
                        imageObjectTitleTV.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
                return false;
            }
        });
        searchTbBG.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchQuery = v.getText().toString().trim();
                    if(!searchQuery.isEmpty()) {
                        loadSearchedBackgroundsOnCloud(searchQuery);
                        hideKeyboard();
                        searchTbBG.setVisibility(View.GONE);
                        backgroundsTitleTV.setVisibility(View.VISIBLE);
                    }
                    return true;
                }

                return false;
            }
        });
        searchTbSC.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchQuery = v.getText().toString().trim();
                    if(!searchQuery.isEmpty()) {
                        loadSearchedSoundClipsOnCloud(searchQuery);
                        hideKeyboard();
                        searchTbSC.setVisibility(View.GONE);
                        soundCLipsTitleTV.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
                return false;
            }
        });
        searchTbVF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchQuery = v.getText().toString().trim();
                    if(!searchQuery.isEmpty()) {
                        loadSearchedVoiceFiltersOnCloud(searchQuery);
                        hideKeyboard();
                        searchTbVF.setVisibility(View.GONE);
                        voiceFilterTitleTV.setVisibility(View.VISIBLE);
                    }
                    return true;
                }

                return false;
            }
        });

        addImageObjectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In cloud mode the add button works as a search toggle: it runs a non-empty
                // search that is showing, opens a hidden search box, or closes a box that is
                // showing but empty. Outside cloud mode it opens the manager to add a new item.
                if(showingCloudImageObjects) {
                    String searchQuery = searchTbIO.getText().toString().trim();
                    if (searchTbIO.isShown() && !searchQuery.isEmpty()) {
                        loadSearchedObjectsOnCloud(searchQuery);
                        hideKeyboard();
                        searchTbIO.setVisibility(View.GONE);
                        imageObjectTitleTV.setVisibility(View.VISIBLE);
                    } else if(!searchTbIO.isShown()){
                        searchTbIO.setVisibility(View.VISIBLE);
                        imageObjectTitleTV.setVisibility(View.GONE);
                        searchTbIO.requestFocus();
                    }else{
                        searchTbIO.setVisibility(View.GONE);
                        imageObjectTitleTV.setVisibility(View.VISIBLE);
                    }
                    // After any search action the shop icon goes back to the bag, so the next shop
                    // press reloads STORE_ALL (see the shop listener) and does not leave cloud
                    // mode.
                    shopImageObjectBtn.setImageResource(R.drawable.shopbag_48);
                }else {
                    Intent intent = new Intent(ToolBox.this, Image_Object_Manager.class);
                    intent.putExtra("Action", "addNew");
                    intent.putExtra("Index", 0);
                    // Request code 100 marks image object results; backgrounds use 200, sound
                    // clips 300 and voice filters 400, so onActivityResult can tell the sections
                    // apart.
                    startActivityForResult(intent, 100);
                }

            }
        });

        addBackgroundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same three-way search toggle as the image section; outside cloud mode it opens
                // BackgroundManager to add a new background.
                if(showingCloudBgObjects) {

                    String searchQuery = searchTbBG.getText().toString().trim();
                    if (searchTbBG.isShown() && !searchQuery.isEmpty()) {
                        loadSearchedBackgroundsOnCloud(searchQuery);
                        hideKeyboard();
                        searchTbBG.setVisibility(View.GONE);
                        backgroundsTitleTV.setVisibility(View.VISIBLE);
                    } else if(!searchTbBG.isShown()){
                        searchTbBG.setVisibility(View.VISIBLE);
                        backgroundsTitleTV.setVisibility(View.GONE);
                        searchTbBG.requestFocus();
                    }else{
                        searchTbBG.setVisibility(View.GONE);
                        backgroundsTitleTV.setVisibility(View.VISIBLE);
                    }
                    shopBackgroundBtn.setImageResource(R.drawable.shopbag_48);
                }else {
                    Intent intent = new Intent(ToolBox.this,BackgroundManager.class);
                    intent.putExtra("Action", "addNew");
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent,200);
                }

            }
        });
        // This button has no cloud branch: it always opens SoundClipManager in Explore mode, even
        // while sound clips are showing cloud content.
        addSoundCLipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ToolBox.this, SoundClipManager.class);
                intent.putExtra("Action","Explore");
                intent.putExtra("Index",0);
                startActivityForResult(intent, 300);
            }
        });

        addVoiceFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same three-way search toggle as the image section; outside cloud mode it opens
                // VoiceFilterManager to add a new filter.
                if(showingCloudVoiceFilters) {
                    String searchQuery = searchTbVF.getText().toString().trim();
                    if (searchTbVF.isShown() && !searchQuery.isEmpty()) {
                        loadSearchedVoiceFiltersOnCloud(searchQuery);
                        hideKeyboard();
                        searchTbVF.setVisibility(View.GONE);
                        voiceFilterTitleTV.setVisibility(View.VISIBLE);
                    } else if(!searchTbVF.isShown()){
                        searchTbVF.setVisibility(View.VISIBLE);
                        voiceFilterTitleTV.setVisibility(View.GONE);
                        searchTbVF.requestFocus();
                    }else{
                        searchTbVF.setVisibility(View.GONE);
                        voiceFilterTitleTV.setVisibility(View.VISIBLE);
                    }
                    shopVoiceFilterBtn.setImageResource(R.drawable.shopbag_48);
                }else {
                    Intent intent = new Intent(ToolBox.this, VoiceFilterManager.class);
                    intent.putExtra("Action", "addNew");
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, 400);
                }
            }
        });

        shopImageObjectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cloud content needs a signed-in user; with no user name the login prompt is
                // shown and the mode is left as it is.
                String username = getCurrentUserName();
                if (username==null){
                    promptLogin();
                    return;
                }

                // The shop button leaves cloud mode only when the loader shows the STORE_ALL
                // category and the search box is hidden; in a search or the trending view it
                // reloads STORE_ALL instead, so a second press is needed to get back to local
                // content.
                if(showingCloudImageObjects &&
                        cloudImageObjectsLoader.category ==LoaderImageObjects.STORE_ALL && !searchTbIO.isShown()){
                    showingCloudImageObjects = false;
                    // The loader's scroll listener is swapped out before local content is shown,
                    // so scrolling the local list does not go on fetching cloud pages into the
                    // same adapter.
                    cloudImageObjectsLoader.setDummScrollListener();
                    showMylocalImageObjects();
                    shopImageObjectBtn.setImageResource(R.drawable.shopbag_48);
                    addImageObjectBtn.setImageResource(R.drawable.ic_action_new_32);
                    expandImageObjectBtn.setImageResource(R.drawable.expand_32);
                }else {
                    // The adapter is cleared before the cloud fetch so local entries do not stay
                    // mixed in with the cloud results.
                    objectsGridAdapter.clear();
                    showingCloudImageObjects = true;
                    shopImageObjectBtn.setImageResource(R.drawable.ic_action_person_32);
                    addImageObjectBtn.setImageResource(R.drawable.ic_action_search_32);
                    expandImageObjectBtn.setImageResource(R.drawable.thunder_c);
                    searchTbIO.setVisibility(View.GONE);
                    imageObjectTitleTV.setVisibility(View.VISIBLE);
                    getAllImageObjectsOnCloud(LoaderImageObjects.STORE_ALL);
                }
            }
        });

        shopBackgroundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String username = getCurrentUserName();
                if (username==null){
                    promptLogin();
                    return;
                }

                // Same rule as the image section: leave cloud mode only from the unfiltered
                // STORE_ALL view with the search box hidden, otherwise reload STORE_ALL. The
                // category is compared with the LoaderImageObjects constant even though this
                // loader is a LoaderBackgroundObjects.
                if(showingCloudBgObjects &&
                        cloudBgObjectsLoader.category ==LoaderImageObjects.STORE_ALL && !searchTbBG.isShown()){
                    showingCloudBgObjects = false;
                    cloudBgObjectsLoader.setDummScrollListener();
                    showMylocalBgObjects();
                    shopBackgroundBtn.setImageResource(R.drawable.shopbag_48);
                    addBackgroundBtn.setImageResource(R.drawable.ic_action_new_32);
                    expandBackgroundsBtn.setImageResource(R.drawable.expand_32);
                }else {
                    backgroundsAdapter.clear();
                    showingCloudBgObjects = true;
                    shopBackgroundBtn.setImageResource(R.drawable.ic_action_person_32);
                    addBackgroundBtn.setImageResource(R.drawable.ic_action_search_32);
                    expandBackgroundsBtn.setImageResource(R.drawable.thunder_c);
                    searchTbBG.setVisibility(View.GONE);
                    backgroundsTitleTV.setVisibility(View.VISIBLE);
                    getAllBgObjectsOnCloud(LoaderImageObjects.STORE_ALL);
                }
            }
        });

        shopSoundCLipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String username = getCurrentUserName();
                if (username==null){
                    promptLogin();
                    return;
                }

                // Playback is stopped before the list is replaced, so the clip playing now does
                // not go on after its entry is gone.
                stopSound();

                 // Leaves cloud mode only from STORE_ALL with the search box hidden; any other
                 // cloud view is reset to STORE_ALL first.
                 if(showingCloudSclipsObjects &&
                        cloudSoundClipsLoader.category ==LoaderImageObjects.STORE_ALL && !searchTbSC.isShown()){
                     showingCloudSclipsObjects = false;
                     cloudSoundClipsLoader.setDummScrollListener();
                     showMyLocalSoundClipObjects();
                     shopSoundCLipBtn.setImageResource(R.drawable.shopbag_48);
                     addSoundCLipBtn.setImageResource(R.drawable.ic_action_new_32);
                     expandSoundClipBtn.setImageResource(R.drawable.expand_32);
                 }else {
                     soundClipsAdapter.clear();
                     showingCloudSclipsObjects = true;
                     shopSoundCLipBtn.setImageResource(R.drawable.ic_action_person_32);
                     addSoundCLipBtn.setImageResource(R.drawable.ic_action_search_32);
                     expandSoundClipBtn.setImageResource(R.drawable.thunder_c);
                     searchTbSC.setVisibility(View.GONE);
                     soundCLipsTitleTV.setVisibility(View.VISIBLE);
                     getAllSoundClipsOnCloud(LoaderImageObjects.STORE_ALL);
                 }
            }
        });

        shopVoiceFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String username = getCurrentUserName();
                if (username==null){
                    promptLogin();
                    return;
                }

                // Playback is stopped before the list is replaced, so the filter preview playing
                // now does not go on after its entry is gone.
                stopSound();

                // Leaves cloud mode only from STORE_ALL with the search box hidden; any other
                // cloud view is reset to STORE_ALL first.
                if(showingCloudVoiceFilters &&
                        cloudVoiceFilterLoader.category ==LoaderImageObjects.STORE_ALL && !searchTbVF.isShown()){
                    showingCloudVoiceFilters = false;
                    cloudVoiceFilterLoader.setDummScrollListener();
                    showMyLocalVoiceFilterObjects();
                    shopVoiceFilterBtn.setImageResource(R.drawable.shopbag_48);
                    addVoiceFilterBtn.setImageResource(R.drawable.ic_action_new_32);
                    expandVoiceFilterBtn.setImageResource(R.drawable.expand_32);
                }else {
                    voiceFiltersAdapter.clear();
                    showingCloudVoiceFilters = true;
                    shopVoiceFilterBtn.setImageResource(R.drawable.ic_action_person_32);
                    addVoiceFilterBtn.setImageResource(R.drawable.ic_action_search_32);
                    expandVoiceFilterBtn.setImageResource(R.drawable.thunder_c);
                    searchTbVF.setVisibility(View.GONE);
                    voiceFilterTitleTV.setVisibility(View.VISIBLE);
                    getAllVoiceFiltersOnCloud(LoaderImageObjects.STORE_ALL);
                }
            }
        });

        // In cloud mode the expand button loads the trending category, and the shop icon goes back
        // to the bag so the next shop press returns to STORE_ALL. Outside cloud mode it opens the
        // manager in Explore mode.
        expandImageObjectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudImageObjects) {
                    getAllImageObjectsOnCloud(LoaderImageObjects.STORE_TRENDING);
                    shopImageObjectBtn.setImageResource(R.drawable.shopbag_48);
                }else {
                    // Playback is stopped before another activity is opened for exploring.
                    stopSound();
                    Intent intent = new Intent(ToolBox.this, Image_Object_Manager.class);
                    // Only the image object explore intent sets calledFromEditor to false.
                    intent.putExtra("calledFromEditor", false);
                    intent.putExtra("Action", "Explore");
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, 100);
                }

            }
        });
        expandBackgroundsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudBgObjects) {
                    getAllBgObjectsOnCloud(LoaderImageObjects.STORE_TRENDING);
                    shopBackgroundBtn.setImageResource(R.drawable.shopbag_48);
                }else {
                    stopSound();
                    Intent intent = new Intent(ToolBox.this, BackgroundManager.class);
                    intent.putExtra("Action", "Explore");
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, 200);
                }
            }
        });


        expandSoundClipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudSclipsObjects) {
                    getAllSoundClipsOnCloud(LoaderImageObjects.STORE_TRENDING);
                    shopSoundCLipBtn.setImageResource(R.drawable.shopbag_48);
                }else {
                    stopSound();
                    Intent intent = new Intent(ToolBox.this, SoundClipManager.class);
                    intent.putExtra("Action", "Explore");
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, 300);
                }
            }
        });


        // Unlike the other sections, no "Action" extra is passed here, so VoiceFilterManager gets
        // only the index.
        expandVoiceFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudVoiceFilters) {
                    getAllVoiceFiltersOnCloud(LoaderImageObjects.STORE_TRENDING);
                    shopVoiceFilterBtn.setImageResource(R.drawable.shopbag_48);
                }else {
                    stopSound();
                    Intent intent = new Intent(ToolBox.this, VoiceFilterManager.class);
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, 400);
                }
            }
        });

    }

}
