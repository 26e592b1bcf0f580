package com.alroza.flipplanet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.BackgroundObject;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.LiveData;
import com.alroza.flipplanet.util.LoaderBackgroundObjects;
import com.alroza.flipplanet.util.LoaderImageObjects;
import com.alroza.flipplanet.util.LoaderSoundClipObjects;
import com.alroza.flipplanet.util.LoaderVoiceFilters;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.learnstation.util.FileDriverC;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.pheelicks.visualizer.VisualizerView;
import com.sephiroth.hlistview.widget.HListView;
import java.util.ArrayList;
import java.util.HashMap;

public class ToolBox extends Activity implements BillingProcessor.IBillingHandler {

    final int ACTION_IO = 100;
    final int ACTION_BG = 200;
    final int ACTION_SC = 300;
    final int ACTION_VF = 400;
    final int SIGN_IN = 500;


    String imageObjsAssetPath = "spen_sdk_resource_stamp";
    String bgsAssetPath = "spen_sdk_resource_background";

    ImageButton addImageObjectBtn;
    ImageButton addBackgroundBtn;
    ImageButton addSoundCLipBtn;
    ImageButton addVoiceFilterBtn;
    ImageView profilePic;

    public HListView imageObjHList;

    public TwoWayGridView clipGridView;
    public HListView filtersHlist;
    public HListView bgHlist;

    public ImageObjsAdapter objectsGridAdapter;
    public BackgroundsAdapter backgroundsAdapter;
    public SoundClipsAdapter soundClipsAdapter;
    public VoiceFiltersAdapter voiceFiltersAdapter;

    // list show/hide toggles
    ImageButton expandImageObjectBtn;
    ImageButton expandBackgroundsBtn;
    ImageButton expandSoundClipBtn;
    ImageButton expandVoiceFilterBtn;

    // the search editText's
    EditText searchTbBG;
    EditText searchTbIO;
    EditText searchTbSC;
    EditText searchTbVF;

    TextView imageObjectTitleTV;
    TextView backgroundsTitleTV;
    TextView soundCLipsTitleTV;
    TextView voiceFilterTitleTV;

    // wallet
    float myBankTotal;

    // the shop buttons
    ImageButton shopImageObjectBtn;
    ImageButton shopBackgroundBtn;
    ImageButton shopSoundCLipBtn;
    ImageButton shopVoiceFilterBtn;

    ImageButton clickedPurchaseBtn;

    public boolean showingCloudImageObjects;
    public boolean showingCloudBgObjects;
    public boolean showingCloudSclipsObjects;
    public boolean showingCloudVoiceFilters;



    // get the screen's dimensions
    public int screenHeight;
    public int screenWidth;

    public Dicasso dicasso;
    BasePaths basePaths;


    boolean payingFromWallet;

    Dialog purchaseDialog;
    int LastPlayedAsset;
    LiveData ld;
    TinyDB tinydb;


    //  TOON Download
    Toon toonO;
    Question dwnToon;

    Activity myActivity;


    MediaPlayer mediaPlayer;

    int playingIndexFilters;
    View playingFilterWidget;
    int playingLayerIndexClips;

    ImageView playingBtnClips;

    int lastplayedIndexFilter;
    int lastplayedLayerIndexClips;



    // set when the toolbox runs as a background job
    boolean isBackStageJob;

    FileDriverC picUploader;

    PopupMenu popupMenu;
    Bitmap previewImage;

    public ArrayList<Boolean> layerPlayingClips;
    public ArrayList<Boolean> playingFilterList;

    // cloud image objects
    ArrayList<String> iObjecstsIds;
    HashMap<String,ImageObject> iObjecstsMap;
    LoaderImageObjects cloudImageObjectsLoader;

    ArrayList<String> bgObjecstsIds;
    HashMap<String,BackgroundObject> bgObjecstsMap;

    LoaderBackgroundObjects cloudBgObjectsLoader;

    ArrayList<String> clipIds;
    HashMap<String,SoundClip> clipsMap;

    LoaderSoundClipObjects cloudSoundClipsLoader;
    ArrayList<String> dspIds;
    HashMap<String,DuckyDspObj> dspObjMap;

    LoaderVoiceFilters cloudVoiceFilterLoader;
    int maxnumiObjects;
    int maxnumBgs;
    int maxnumSoundClips;
    int maxnumVoiceFilters;

    boolean playingFromDialog;
    boolean mdownloadButtonClicked;

    User pubUser;
    boolean itemPurchasedInThisSession;

    Object purchasedObj;

    ArrayList<String> publishingIDs;

    ImageView restoreButton;

    FrameLayout ioListHolder;
    FrameLayout bgListHolder;
    FrameLayout scListHolder;
    FrameLayout vfListHolder;

    BillingProcessor bp;

    /**
     * Starts a sync on a background thread and returns at once. For a logged-in user, their own
     * objects are synced first (true). The stock objects are synced next (false), except for the
     * "creator" account, which stops after its own objects. With no user name, only the stock
     * objects are synced.
     */
    public void syncAllObjectsStockAndMine() {


        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // sync with cloud if user is logged in


                String username = getCurrentUserName();

                if(username!=null)
                    syncMyObjects(true);

                // The null check comes first, so equals() is never called on a null name.
                if(username!=null) {
                    if (username.equals("creator"))
                        return;
                }


                syncMyObjects(false); // stock objects
            }
        });
    }


    /**
     * Rebuilds the custom clip map from storage. The id list is kept under "clipIDs", and each
     * clip is stored under its own id. If an id appears twice in the list, it maps to the same
     * entry, so the map keeps one clip for it.
     */
    public void loadClipsMapCustom(){

        clipIds = tinydb.getListString("clipIDs");


        clipsMap = new HashMap<>();

        for(String id : clipIds){
            SoundClip cip = tinydb.getObject(id,SoundClip.class);
            clipsMap.put(id,cip);
        }

    }

    /**
     * Same storage layout as the clip map: the id list is under "CustomDspObjectsIds", and each
     * filter is stored under its id.
     */
    public void loadVoiceFilterMapCustom(){


        dspIds = tinydb.getListString("CustomDspObjectsIds");

        dspObjMap = new HashMap<>();

        for(String id : dspIds){
            DuckyDspObj dspObj = tinydb.getObject(id,DuckyDspObj.class);
            dspObjMap.put(id,dspObj);
        }

    }

    // the context
    Context context;



    /**
     * No-argument constructor, so Android can create the class as an Activity.
     */
    public ToolBox(){}

    /**
     * Builds a ToolBox outside the activity lifecycle, for background work. All setup runs on a
     * background thread, so the fields are not ready when the constructor returns.
     */
    public ToolBox(final boolean forQuickJob, Context context, final boolean syncObjects){

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                ToolBox.this.context = context;
                tinydb = new TinyDB(ToolBox.this.context);

                // Returns early if the stored permission flag is not set. The maps then stay
                // unloaded and nothing is synced.
                if(!tinydb.getBoolean("readWritePermisionGranted"))
                    return;

                isBackStageJob = forQuickJob;
                basePaths = new BasePaths();

                loadImageObjectsMap();
                loadBgObjectsMap();
                loadClipsMapCustom();
                loadVoiceFilterMapCustom();

                // The counter is increased every time a sync is asked for. Only the call that
                // reads a stored count of exactly 1 skips the sync. With the counter starting at
                // 0, the first call syncs and the second call is skipped. From the third call on,
                // every call syncs, unless the counter wraps back to 1 after overflow.
                if(syncObjects){
                    int val = tinydb.getInt("syncCount");
                    if(val!=1){// no sync when the count is 1
                        syncAllObjectsStockAndMine();
                    }

                    val++;
                    tinydb.putInt("syncCount", val);

                }

            }
        });

    }

    /**
     * Sets up storage, billing, paths and views. It then loads the local lists and wires the
     * listeners. setListeners() runs last because it needs every view found above.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_box);


        context = getApplicationContext();
        tinydb = new TinyDB(context);

        myActivity = this;

        this.dicasso = Dicasso.getInstance(new com.alroza.learnstation.util.TinyDB(context), context);

        // The billing processor must exist before onActivityResult, which calls it without a null
        // check.
        bp = BillingProcessor.newBillingProcessor(this, null, this);
        bp.initialize();


        myBankTotal = tinydb.getFloat("myBankTotal");

        getScreenDimensions();

        basePaths = new BasePaths();

        ld = LiveData.getInstance(context);


        picUploader = new FileDriverC(getCurrentUserName());


        // cast views
        restoreButton = (ImageView) findViewById(R.id.sync_tools_btn);
        profilePic = (ImageView) findViewById(R.id.profilePic);
        imageObjHList = (HListView) findViewById(R.id.imageObjs);

        bgHlist = (HListView) findViewById(R.id.backgroundsBox);
        clipGridView = (TwoWayGridView) findViewById(R.id.horizontal_gridview);
        filtersHlist = (HListView) findViewById(R.id.filtersHlist);

        ioListHolder = (FrameLayout) findViewById(R.id.list_holder_io);
        bgListHolder = (FrameLayout) findViewById(R.id.list_holder_bg);
        scListHolder = (FrameLayout) findViewById(R.id.list_holder_sc);
        vfListHolder = (FrameLayout) findViewById(R.id.list_holder_vf);


        // This resets the total read from storage above. sumUpWallet() runs after this reset.
        myBankTotal = 0;
        LastPlayedAsset = 0;
        playingFromDialog = false;
        isBackStageJob = false;
        itemPurchasedInThisSession = false;
        mdownloadButtonClicked = false;
        publishingIDs = new ArrayList<String>();

        showingCloudImageObjects = false;
        showingCloudBgObjects = false;
        showingCloudSclipsObjects = false;
        showingCloudVoiceFilters = false;


        loadImageObjects();
        loadBackgrounds();
        loadSoundClips();
        // handleIntentTask() runs after the lists start loading, and before the wallet is summed
        // and the listeners are attached.
        handleIntentTask();
        sumUpWallet();

        setListeners();
    }

    /**
     * The permission requests and hiding the voice-filter section wait until onCreate has fully
     * finished.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        requestMicPermision();
        requestReadWritepermision();

        hideVoiceFilterSection();

    }


    public void setListeners(){

        setMainActionBtnsListeners();

        // The button is disabled after starting a sync, so repeated taps cannot start more syncs
        // while this activity lives.
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncAllObjectsStockAndMine();
                restoreButton.setEnabled(false);
            }
        });


        // Each long-click handler returns true, so the event is consumed and the normal item click
        // does not also fire.
        imageObjHList.setOnItemLongClickListener(new com.sephiroth.hlistview.widget.AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(com.sephiroth.hlistview.widget.AdapterView<?> parent, View view, int position, long id) {
                showPopupMenuImageObject(view, position);
                return true;
            }
        });

        bgHlist.setOnItemLongClickListener(new com.sephiroth.hlistview.widget.AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(com.sephiroth.hlistview.widget.AdapterView<?> parent, View view, int position, long id) {
                showPopupMenuBackgrounds(view, position);
                return true;
            }
        });


        clipGridView.setOnItemLongClickListener(new TwoWayAdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
                showPopupMenuSoundClips(view,position);
                return true;
            }
        });


        filtersHlist.setOnItemLongClickListener(new com.sephiroth.hlistview.widget.AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(com.sephiroth.hlistview.widget.AdapterView<?> parent, View view, int position, long id) {
                showPopupMenuVoiceFilters(view, position);
                return true;
            }
        });


        // In local mode a tap opens a preview. In cloud mode the same position opens a buy dialog
        // instead.
        imageObjHList.setOnItemClickListener(new com.sephiroth.hlistview.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(com.sephiroth.hlistview.widget.AdapterView<?> parent, View view, int position, long id) {
                if (!showingCloudImageObjects) {
                    showImagePreviewDialog(getIoPath(position));
                } else {
                    // show buy dialog
                    showBuyObjectDialog(getCloudIoObject(position));
                }

            }
        });


        bgHlist.setOnItemClickListener(new com.sephiroth.hlistview.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(com.sephiroth.hlistview.widget.AdapterView<?> parent, View view, int position, long id) {
                if (!showingCloudBgObjects) {
                    // show preview dialog simple
                    showImagePreviewDialog(getBgPath(position));
                } else {
                    showBuyBgObjectDialog(getCloudBgObject(position));
                }
            }
        });


        // Tapping a clip toggles it. Tapping the clip that is playing stops it. Tapping a
        // different clip stops the old one and plays the new one. Any playing voice-filter
        // visualiser is closed first; tool type 1 means clips.
        clipGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
                closeVisualiserForOtherToolType(1);

                // The index comes from the widget view, not from the adapter position.
                int mindex = getWidgetIndex(view);

                if (!showingCloudSclipsObjects) {

                    playingFromDialog = false;

                    View widgetView = view;
                    View playButton = (ImageView) widgetView.findViewById(R.id.play_pause_audio_layer);

                    // Same clip tapped again: stop playback, clear its playing flag and fade out
                    // its visualiser. The button is reset to "play" even if nothing was playing.
                    if (lastplayedLayerIndexClips == mindex && mediaPlayer != null) {

                        if (mediaPlayer.isPlaying()) {
                            stopSound();
                            layerPlayingClips.set(mindex, false);

                            VisualizerView visualizerView = (VisualizerView) ((View) playButton.getParent()).findViewById(R.id.visualizerView);

                            // The visualiser may already be released, so failures here are ignored
                            // on purpose.
                            try {
                                visualizerView.release();
                                visualizerView.clearRenderers();
                            } catch (Exception ex) {
                            }

                            alphaOutVisualizer(visualizerView);

                        }

                        try {
                            ((ImageView) playButton).setImageResource(R.drawable.ic_action_play_48);
                        } catch (Exception ex) {
                        }

                        return;
                    }


                    // -1 means no clip has been played yet, so there is no previous widget to
                    // reset.
                    if (lastplayedLayerIndexClips != -1 && lastplayedLayerIndexClips != mindex) {

                        try {
                            playingBtnClips.setImageResource(R.drawable.ic_action_play_48);

                            VisualizerView visualizerView = (VisualizerView) ((View) playingBtnClips.getParent()).findViewById(R.id.visualizerView);
                            visualizerView.release();
                            visualizerView.clearRenderers();
                            alphaOutVisualizer(visualizerView);

                            layerPlayingClips.set(playingLayerIndexClips, false);
                        } catch (Exception ex) {
                        }

                    }

                    // These fields are updated before playSound(), so the next tap sees this clip
                    // as the current one.
                    lastplayedLayerIndexClips = mindex;
                    layerPlayingClips.set(mindex, true);
                    playingLayerIndexClips = mindex;
                    playingBtnClips = (ImageView) playButton;
                    playingBtnClips.setImageResource(R.drawable.ic_action_stop_48);


                    // 1 marks clips as the last asset type played. Voice filters use 2.
                    LastPlayedAsset = 1;

                    playSound(getSoundPath(mindex), false);

                    VisualizerView visualizerView = (VisualizerView) ((View) playButton.getParent()).findViewById(R.id.visualizerView);
                    visualizerView.setVisibility(View.VISIBLE);
                    // The visualiser is linked only after playSound(), because it needs the player
                    // that call sets up.
                    visualizerView.link(mediaPlayer);
                    addLineRenderer(visualizerView);

                    notifyUserIfVolumeIsOff();

                } else {

                    showBuySoundClipDialog(getCloudScObject(mindex));

                }

            }
        });


        // Works like the clip grid, but for voice filters. It closes any clip visualiser first
        // (tool type 2). In cloud mode a tap goes straight to the buy dialog, with no playback.
        filtersHlist.setOnItemClickListener(new com.sephiroth.hlistview.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(com.sephiroth.hlistview.widget.AdapterView<?> parent, View view, int position, long id) {
                closeVisualiserForOtherToolType(2);

                int mindex = getWidgetIndex(view);


                if (showingCloudVoiceFilters) {
                    showBuyVoiceFilterDialog(getCloudVfObject(mindex));
                    return;
                }

                playingFromDialog = false;

                TextView text = (TextView) view.findViewById(R.id.filter_name_tv);

                // Same filter tapped again: stop it, flip its name back in, and fade out the
                // visualiser.
                if (lastplayedIndexFilter == mindex && mediaPlayer != null) {

                    if (mediaPlayer.isPlaying()) {
                        stopSound();
                        playingFilterList.set(mindex, false);

                        // Animation  things
                        YoYo.with(Techniques.FlipInX).duration(350).playOn(text);


                        VisualizerView visualizerView = (VisualizerView) view.findViewById(R.id.visualizerView);

                        try {
                            visualizerView.release();
                            visualizerView.clearRenderers();
                        } catch (Exception ex) {
                        }

                        alphaOutVisualizer(visualizerView);


                    }


                    return;
                }


                // A different filter was playing. Its name is flipped back and its visualiser is
                // closed, using the stored widget. The stored widget may no longer be valid, so
                // errors are swallowed.
                if (lastplayedIndexFilter != -1 && lastplayedIndexFilter != mindex) {

                    try {
                        TextView old = (TextView) playingFilterWidget.findViewById(R.id.filter_name_tv);
                        YoYo.with(Techniques.FlipInX).duration(350).playOn(old);

                        VisualizerView visualizerView = (VisualizerView) playingFilterWidget.findViewById(R.id.visualizerView);
                        visualizerView.release();
                        visualizerView.clearRenderers();
                        alphaOutVisualizer(visualizerView);

                        playingFilterList.set(playingIndexFilters, false);

                    } catch (Exception ex) {
                    }

                }

                lastplayedIndexFilter = mindex;
                playingFilterList.set(mindex, true);
                playingIndexFilters = mindex;
                playingFilterWidget = view;


                // Animation  things
                YoYo.with(Techniques.FlipOutX).duration(350).playOn(text);


                LastPlayedAsset = 2;

                // Plays the filter's processed sound (modedSoundPath), not the raw recording.
                playSound(getDspObj(mindex).modedSoundPath, false);

                VisualizerView visualizerView = (VisualizerView) view.findViewById(R.id.visualizerView);

                visualizerView.setVisibility(View.VISIBLE);
                visualizerView.link(mediaPlayer);
                addLineRenderer(visualizerView);

                notifyUserIfVolumeIsOff();

            }
        });

    }



    /**
     * The billing service is released before the activity is torn down.
     */
    @Override
    protected void onDestroy() {

        if (bp != null)
            bp.release();

        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();
        setAppFont();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The billing processor gets the result first. Only results it does not handle reach the
        // superclass. The list refresh below runs either way.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);

        // Codes 100 to 400 match ACTION_IO, ACTION_BG, ACTION_SC and ACTION_VF. The local list is
        // refreshed only while it is shown and its adapter exists. Its cached bitmaps are evicted
        // before reloading, so edited items do not show stale images.
        switch (requestCode){
            case 100 : {
                if(showingCloudImageObjects)
                    return;

                if(objectsGridAdapter==null)
                    return;

                objectsGridAdapter.clear();
                objectsGridAdapter.mMemoryCache.evictAll();
                loadImageObjects();
                break;
            }

            case 200 : {
                if(showingCloudBgObjects)
                    return;

                if(backgroundsAdapter==null)
                    return;

                backgroundsAdapter.clear();
                backgroundsAdapter.mMemoryCache.evictAll();
                loadBackgrounds();
                break;
            }

            case 300 : {
                if(showingCloudSclipsObjects)
                    return;

                if(soundClipsAdapter==null)
                    return;

                soundClipsAdapter.clear();
                soundClipsAdapter.mMemoryCache.evictAll();
                loadSoundClips();
                break;
            }

            case 400 : {
                if(showingCloudVoiceFilters)
                    return;

                if(voiceFiltersAdapter==null)
                    return;

                voiceFiltersAdapter.clear();
                voiceFiltersAdapter.mMemoryCache.evictAll();
                loadVoiceFilters();
                break;
            }
        }

        // 500 matches SIGN_IN. After sign-in the wallet is summed again and the first-launch sync
        // is attempted. Codes 100 to 400 never reach this check when they return early above.
        if(requestCode==500){
            sumUpWallet();
            syncMyObjectsIfInitialLunch();
        }

    }

}
