/*
 * Runs the toolbox screen, where a user browses, previews, plays, publishes, buys and downloads
 * four kinds of drawing tools: image objects, backgrounds, sound clips and voice filters. Each
 * kind has an ordered ID list and an ID-to-object map loaded from TinyDB, an adapter whose items
 * are positions in that list, and a cloud loader that the adapter and click handlers read instead
 * whenever that kind's showingCloud flag is set. Firebase nodes supply store listings, searches,
 * user records, tip jars and purchase logs, and Firebase Storage holds the files. Files are
 * fetched by download URL and saved with ThinDownloadManager, then allocateDownloadedObject
 * records them locally. Previews of clips and filters share one MediaPlayer field plus several
 * index and widget fields, which the click handlers, playSound and the completion listener keep in
 * step. The three-argument constructor runs the class without a screen, to reload the maps and
 * sync owned objects in a background job.
 */
package com.alroza.flipplanet;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;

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
import com.alroza.flipplanet.util.Purchase;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.learnstation.App;
import com.alroza.learnstation.SignInActivity;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.learnstation.util.FileDriverC;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.SimpleRatingBar;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.etsy.android.grid.util.DynamicHeightImageView;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.GenericTypeIndicator;
import com.firebase.client.ValueEventListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.jess.ui.TwoWayAbsListView;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.pheelicks.visualizer.VisualizerView;
import com.pheelicks.visualizer.renderer.LineRenderer;
import com.pierfrancescosoffritti.youtubeplayer.player.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView;
import com.sephiroth.hlistview.widget.AbsHListView;
import com.sephiroth.hlistview.widget.HListView;
import com.squareup.picasso.Picasso;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import jp.wasabeef.blurry.Blurry;
import me.xdrop.fuzzywuzzy.FuzzySearch;

public class ToolBox extends Activity implements BillingProcessor.IBillingHandler {

    /**
     * Request codes for the manager activities opened for each tool kind. onActivityResult uses
     * them to choose which local list to reload. SIGN_IN marks a return from SignInActivity,
     * whichever kind's menu or button started it.
     */
    final int ACTION_IO = 100;
    final int ACTION_BG = 200;
    final int ACTION_SC = 300;
    final int ACTION_VF = 400;
    final int SIGN_IN = 500;


    /**
     * Asset folder names listed by getStampPathsInAssets and getbackgroundPathsInAssets. Local
     * paths that contain "stamp" or "background" are treated as stock assets by the preview dialog
     * and the adapters, not as stored images.
     */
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

    /**
     * Each adapter holds only integer positions. Its getView turns a position into an object
     * through the local ID list, or through the cloud loader's adaptiveList when the section is in
     * cloud mode.
     */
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

    /**
     * Buy button of the dialog whose purchase is in progress, so onBillingError can enable it
     * again after a failed purchase flow.
     */
    ImageButton clickedPurchaseBtn;

    /**
     * Per-section mode flags. True makes that section's adapter, click handler and popup menu read
     * from the cloud loader; false makes them read the local ID list and map.
     */
    public boolean showingCloudImageObjects;
    public boolean showingCloudBgObjects;
    public boolean showingCloudSclipsObjects;
    public boolean showingCloudVoiceFilters;



    // get the screen's dimensions
    public int screenHeight;
    public int screenWidth;

    public Dicasso dicasso;
    BasePaths basePaths;


    /**
     * Set by a buy dialog when myBankTotal covers the price. processPurchasedObject then records a
     * wallet deduction instead of consuming a store purchase.
     */
    boolean payingFromWallet;

    Dialog purchaseDialog;
    /**
     * Kind of tool that last started playing: 0 for none yet, 1 for a sound clip, 2 for a voice
     * filter. playSound's failure path, its completion listener and
     * closeVisualiserForOtherToolType branch on this value to decide which row to reset.
     */
    int LastPlayedAsset;
    LiveData ld;
    TinyDB tinydb;


    //  TOON Download
    Toon toonO;
    /**
     * Cloud Question record read by downloadToonTools; its four tool maps fill the same publishing
     * queue.
     */
    Question dwnToon;

    /**
     * The activity itself, kept so that inner listener classes can open dialogs and start billing
     * purchases with it.
     */
    Activity myActivity;


    /**
     * The single player shared by every preview. playSound and preloadSoundFromCLoud replace it,
     * and stopSound and the completion listener release it and set it to null. Callers therefore
     * test it for null right after starting playback.
     */
    MediaPlayer mediaPlayer;

    /**
     * Index and row view of the voice filter shown as playing, used to put that row back when
     * playback stops, fails or another filter starts.
     */
    int playingIndexFilters;
    View playingFilterWidget;
    /**
     * Index of the clip row shown as playing; the failure path, the completion listener and
     * closeVisualiserForOtherToolType clear its flag in layerPlayingClips.
     */
    int playingLayerIndexClips;

    /**
     * Play/stop icon of the clip row or dialog widget that is playing. Its parent view is searched
     * for the visualizer when playback ends.
     */
    ImageView playingBtnClips;

    /**
     * Last tapped index for each kind, -1 until something of that kind plays. The adapters' load
     * jobs set -1 when they attach. A second tap on the same index stops playback instead of
     * restarting it.
     */
    int lastplayedIndexFilter;
    int lastplayedLayerIndexClips;



    // set when the toolbox runs as a background job
    boolean isBackStageJob;

    /**
     * Uploads local files to Firebase Storage for the publish dialogs; created in onCreate with
     * the signed-in name.
     */
    FileDriverC picUploader;

    PopupMenu popupMenu;
    /**
     * Bitmap shown by the image preview dialog; it is recycled when that dialog is dismissed.
     */
    Bitmap previewImage;

    /**
     * One play flag per list position, appended by getItemsSoundClips and getItemsVoiceFilters in
     * step with the adapter items. getView reads a row's flag to choose the stop icon, visualizer
     * or hidden name.
     */
    public ArrayList<Boolean> layerPlayingClips;
    public ArrayList<Boolean> playingFilterList;

    // cloud image objects
    ArrayList<String> iObjecstsIds;
    HashMap<String,ImageObject> iObjecstsMap;
    LoaderImageObjects cloudImageObjectsLoader;

    /**
     * Background IDs in display order and their objects, loaded from the "BgObjectsIds" TinyDB
     * list.
     */
    ArrayList<String> bgObjecstsIds;
    HashMap<String,BackgroundObject> bgObjecstsMap;

    LoaderBackgroundObjects cloudBgObjectsLoader;

    /**
     * Clip IDs in display order from the "clipIDs" TinyDB list, and the clip for each ID. A
     * position in the clip grid is an index into this list.
     */
    ArrayList<String> clipIds;
    HashMap<String,SoundClip> clipsMap;

    LoaderSoundClipObjects cloudSoundClipsLoader;
    /**
     * Voice filter IDs in display order from the "CustomDspObjectsIds" TinyDB list.
     */
    ArrayList<String> dspIds;
    HashMap<String,DuckyDspObj> dspObjMap; // voice filter objects kept in memory by ID

    LoaderVoiceFilters cloudVoiceFilterLoader;
    /**
     * Item counts of each local list at its last load or refill.
     */
    int maxnumiObjects;
    int maxnumBgs;
    int maxnumSoundClips;
    int maxnumVoiceFilters;

    boolean playingFromDialog; // this is set to true if tapping on the voice filter in the dialog
    /**
     * Set when a buy/download button is tapped, and cleared when a buy dialog opens or is
     * dismissed.
     */
    boolean mdownloadButtonClicked;

    /**
     * Signed-in user's record, set only by publishToonTools. While it is non-null, dismissing any
     * publish dialog calls publishNextObjOnQue, which chains the queue.
     */
    User pubUser;
    /**
     * Set in onProductPurchased once Play confirms a purchase.
     */
    boolean itemPurchasedInThisSession;

    /**
     * Object waiting for payment. It is kept in a field because the billing callback
     * onProductPurchased arrives later and carries only the product ID.
     */
    Object purchasedObj;

    /**
     * First-in, first-out queue of object IDs still to offer for publishing; publishNextObjOnQue
     * takes from its head.
     */
    ArrayList<String> publishingIDs;

    ImageView restoreButton;

    /**
     * Section containers. handleIntentTask blurs three of them when the screen opens for one tool
     * kind, leaving that kind's section clear.
     */
    FrameLayout ioListHolder;
    FrameLayout bgListHolder;
    FrameLayout scListHolder;
    FrameLayout vfListHolder;

    /**
     * Play billing processor. This activity is its handler, so purchase results arrive in
     * onProductPurchased, onBillingError and onBillingInitialized.
     */
    BillingProcessor bp;

    /**
     * Background job. A signed-in user first syncs their own owned objects with
     * syncMyObjects(true). The account named creator stops there. Everyone else then syncs the
     * creator account's objects with syncMyObjects(false). With nobody signed in, only that second
     * sync runs.
     */
    public void syncAllObjectsStockAndMine() {


        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // sync with cloud if user is logged in


                String username = getCurrentUserName();

                if(username!=null)
                    syncMyObjects(true);

                if(username!=null) {
                    if (username.equals("creator"))
                        return;
                }


                syncMyObjects(false); // stock objects
            }
        });
    }


    /**
     * Rebuilds clipIds and clipsMap from TinyDB without touching the adapter or the
     * layerPlayingClips flags, so it can run where no screen exists, as in the quick-job
     * constructor.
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
     * Rebuilds dspIds and dspObjMap from TinyDB without touching the adapter or playingFilterList.
     * It is used by the screenless constructor.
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
     * No-argument constructor that Android uses to create the activity; all setup then happens in
     * onCreate.
     */
    public ToolBox(){}

    /**
     * Screenless helper that does all its work in a background job. It sets the context and opens
     * TinyDB, then returns unless the "readWritePermisionGranted" flag stored by
     * requestReadWritepermision is true. Otherwise it reloads all four local maps. When
     * syncObjects is set, it syncs unless the stored syncCount is exactly 1, and then increments
     * the count. Example: stored counts 0, 1 and 2 on three runs give sync, skip, sync.
     */
    public ToolBox(final boolean forQuickJob, Context context, final boolean syncObjects){

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                ToolBox.this.context = context;
                tinydb = new TinyDB(ToolBox.this.context);

                if(!tinydb.getBoolean("readWritePermisionGranted"))
                    return;

                // Tells syncMyObjects not to wait for the cloud loaders, because only the screen's
                // load methods create them.
                isBackStageJob = forQuickJob;
                basePaths = new BasePaths();

                loadImageObjectsMap();
                loadBgObjectsMap();
                loadClipsMapCustom();
                loadVoiceFilterMapCustom();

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. context and TinyDB come first because getCurrentUserName and every
        // loader read them. Billing is set up before any dialog can call bp. The screen size is
        // read before any dialog or widget is sized from it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_box);


        context = getApplicationContext();
        tinydb = new TinyDB(context);

        myActivity = this;

        // Dicasso is built with the learnstation TinyDB type, a different class from this
        // package's TinyDB.
        this.dicasso = Dicasso.getInstance(new com.alroza.learnstation.util.TinyDB(context), context);

        bp = BillingProcessor.newBillingProcessor(this, null, this);
        bp.initialize();


        myBankTotal = tinydb.getFloat("myBankTotal");

        getScreenDimensions();

        basePaths = new BasePaths();

        // Shared LiveData; getAllImageObjectsOnCloud and getAllBgObjectsOnCloud read its starred
        // IDs.
        ld = LiveData.getInstance(context);


        // The uploader is bound to the name signed in at creation time.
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


        // Reset to zero, overriding the value read above, because sumUpWallet then adds every tip
        // amount in the user's cloud tip jar onto this field.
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


        // Each load runs in a background job and attaches its adapter on the main thread. Voice
        // filters load later, in handleIntentTask, once the filter list has been laid out.
        loadImageObjects();
        loadBackgrounds();
        loadSoundClips();
        // Waits for the first layout, then reads the launch intent's extras.
        handleIntentTask();
        sumUpWallet();

        setListeners();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Permissions are asked for after creation. hideVoiceFilterSection needs
        // addVoiceFilterBtn, which setListeners assigned during onCreate.
        requestMicPermision();
        requestReadWritepermision();

        // The voice filter section is hidden on every open. It stays in the layout because
        // INVISIBLE keeps its space.
        hideVoiceFilterSection();

    }


    /**
     * Wires the restore button and the click and long-click handlers of all four lists. In local
     * mode a click previews or plays the item. In cloud mode it opens the buy dialog for the
     * loader's item at that position.
     */
    public void setListeners(){

        setMainActionBtnsListeners();

        // The button disables itself after one tap, so the background sync starts only once per
        // screen instance.
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncAllObjectsStockAndMine();
                restoreButton.setEnabled(false);
            }
        });


        // Long clicks return true to consume the event, so the plain click handler does not also
        // fire.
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


        // Image and background rows use the adapter position directly as the index into the local
        // ID list or the loader's adaptiveList.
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


        // Tapping a clip row toggles its playback. The index comes from the row's hidden
        // widget_index text through getWidgetIndex, not from the position argument.
        clipGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
                // Argument 1 means a clip was tapped, so a voice filter row still shown as playing
                // is reset first.
                closeVisualiserForOtherToolType(1);

                // The row text is 1-based, so text "4" gives index 3.
                int mindex = getWidgetIndex(view);

                if (!showingCloudSclipsObjects) {

                    playingFromDialog = false;

                    View widgetView = view;
                    View playButton = (ImageView) widgetView.findViewById(R.id.play_pause_audio_layer);

                    // The same row was tapped while a player exists. If it is playing, it is
                    // stopped and the row's flag and visualizer are reset; the icon goes back to
                    // play either way. The return makes this tap a stop only.
                    if (lastplayedLayerIndexClips == mindex && mediaPlayer != null) {

                        if (mediaPlayer.isPlaying()) {
                            stopSound();
                            layerPlayingClips.set(mindex, false);

                            VisualizerView visualizerView = (VisualizerView) ((View) playButton.getParent()).findViewById(R.id.visualizerView);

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


                    // A different row played before. Its icon, visualizer and flag are put back.
                    // Failures are swallowed because that row's view may have been recycled, or
                    // its visualizer already released by the completion listener.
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

                    // This row is recorded as the playing one before playSound runs, because
                    // playSound's failure path and completion listener reset exactly these fields.
                    lastplayedLayerIndexClips = mindex;
                    layerPlayingClips.set(mindex, true);
                    playingLayerIndexClips = mindex;
                    playingBtnClips = (ImageView) playButton;
                    playingBtnClips.setImageResource(R.drawable.ic_action_stop_48);


                    LastPlayedAsset = 1;

                    // The local clip path is played as a file path (random false). mediaPlayer is
                    // left null when preparing failed, so the visualizer is linked only to a
                    // started player.
                    playSound(getSoundPath(mindex), false);
                    if (mediaPlayer == null)
                        return;

                    VisualizerView visualizerView = (VisualizerView) ((View) playButton.getParent()).findViewById(R.id.visualizerView);
                    visualizerView.setVisibility(View.VISIBLE);
                    visualizerView.link(mediaPlayer);
                    addLineRenderer(visualizerView);

                    notifyUserIfVolumeIsOff();

                } else {

                    showBuySoundClipDialog(getCloudScObject(mindex));

                }

            }
        });


        // Same toggle pattern as the clip grid. The filter's name flips out while it plays and
        // flips back in when it stops. In cloud mode the tap only opens the buy dialog.
        filtersHlist.setOnItemClickListener(new com.sephiroth.hlistview.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(com.sephiroth.hlistview.widget.AdapterView<?> parent, View view, int position, long id) {
                closeVisualiserForOtherToolType(2);

                int mindex = getWidgetIndex(view);


                // Argument 2 passed above means a filter was tapped, so a playing clip row has
                // already been reset.
                if (showingCloudVoiceFilters) {
                    showBuyVoiceFilterDialog(getCloudVfObject(mindex));
                    return;
                }

                playingFromDialog = false;

                TextView text = (TextView) view.findViewById(R.id.filter_name_tv);

                // The same filter was tapped again while a player exists. If it is playing, it is
                // stopped, the name flips back and the visualizer fades out. Then it returns
                // without replaying.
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


                // Another filter played before. Its name, visualizer and flag are restored, and
                // failures from a recycled or released view are swallowed.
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

                // The filter's modified sound is played from its local path.
                playSound(getDspObj(mindex).modedSoundPath, false);
                if (mediaPlayer == null)
                    return;

                VisualizerView visualizerView = (VisualizerView) view.findViewById(R.id.visualizerView);

                visualizerView.setVisibility(View.VISIBLE);
                visualizerView.link(mediaPlayer);
                addLineRenderer(visualizerView);

                notifyUserIfVolumeIsOff();

            }
        });

    }



    @Override
    protected void onDestroy() {

        // Releases the billing processor before the activity is torn down.
        if (bp != null)
            bp.release();

        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the title font each time the screen returns to the foreground.
        setAppFont();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The billing processor sees the result first; only results it does not claim reach the
        // default handler. The reload switch below runs in both cases.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);

        // The local list is refreshed only while it is shown and its adapter exists. Its cached bitmaps are evicted
        // before reloading, so edited items do not show stale images.
        switch (requestCode){
            case ACTION_IO : {
                if(showingCloudImageObjects)
                    return;

                if(objectsGridAdapter==null)
                    return;

                objectsGridAdapter.clear();
                objectsGridAdapter.mMemoryCache.evictAll();
                loadImageObjects();
                break;
            }

            case ACTION_BG : {
                if(showingCloudBgObjects)
                    return;

                if(backgroundsAdapter==null)
                    return;

                backgroundsAdapter.clear();
                backgroundsAdapter.mMemoryCache.evictAll();
                loadBackgrounds();
                break;
            }

            case ACTION_SC : {
                if(showingCloudSclipsObjects)
                    return;

                if(soundClipsAdapter==null)
                    return;

                soundClipsAdapter.clear();
                soundClipsAdapter.mMemoryCache.evictAll();
                loadSoundClips();
                break;
            }

            case ACTION_VF : {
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

        // After sign-in the wallet is summed again and the first-launch sync
        // is attempted. Codes 100 to 400 never reach this check when they return early above.
        if(requestCode==SIGN_IN){
            sumUpWallet();
            syncMyObjectsIfInitialLunch();
        }

    }



    public void handleIntentTask() {

        // Defers all work to the first global layout of the filter list. The listener removes
        // itself at once, so the work runs a single time. The blurred list backgrounds need the
        // list laid out so its drawing cache holds pixels. It then loads voice filters and routes
        // on the intent's Action and ToolType extras, or shows first-use hints when there are no
        // extras.
        ViewTreeObserver vto = filtersHlist.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Without the removal, every later layout pass would repeat the blur and the
                // reload.
                filtersHlist.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                setSmoothBgOnListViews();

                loadVoiceFilters();
                if (getIntent().getExtras() != null) {
                    String toolType = getIntent().getExtras().getString("ToolType", "nothing");
                    String action = getIntent().getExtras().getString("Action", "nothing");


                    // Each of these special actions returns after its handler, so the ToolType
                    // branch below runs only for other actions such as "showStore" and "publish".
                    if (action.equals("showUserObjects")) {
                        String externalUser = getIntent().getExtras().getString("externalUser", "nothing");
                        showExternalUserObjects(externalUser);
                        profilePic.setVisibility(View.VISIBLE);
                        dicasso.setProfilePicOnto(externalUser, profilePic);
                        return;
                    } else if (action.equals("publishToonTools")) {
                        String toonId = getIntent().getExtras().getString("toonID", "nothing");
                        publishToonTools(toonId);
                        return;
                    } else if (action.equals("downloadToonTools")) {
                        String toonId = getIntent().getExtras().getString("toonID", "nothing");
                        downloadToonTools(toonId);
                        return;
                    }else if (action.equals("showToonTools")) {
                        String toonDocId = getIntent().getExtras().getString("toonDocID", "nothing");
                        showToonTools(toonDocId);
                        return;
                    }else if (action.equals("showAnObject")) {
                        // Opens the buy dialog for one object passed as JSON in the objectJson
                        // extra. Only the imageObjects and backgroundObjects types are handled;
                        // other types do nothing.
                        if(toolType.equals("imageObjects")) {
                            String objectJson = getIntent().getExtras().getString("objectJson");
                            Gson gson = new Gson();
                            ImageObject io = gson.fromJson(objectJson, ImageObject.class);
                            showBuyObjectDialog(io);
                        }if(toolType.equals("backgroundObjects")) {
                            String objectJson = getIntent().getExtras().getString("objectJson");
                            Gson gson = new Gson();
                            BackgroundObject io = gson.fromJson(objectJson, BackgroundObject.class);
                            showBuyBgObjectDialog(io);
                        }
                        return;
                    }  else if (!toolType.equals("nothing")) {
                        if (getCurrentUserName() == null) {
                            promptLogin();
                            return;
                        }

                        if (toolType.equals("imageObjects")) {
                            // The three sections of the other kinds are blurred with radius 25 at
                            // sampling 2, so the chosen kind stands out.
                            Blurry.with(context).radius(25).sampling(2).onto(bgListHolder);
                            Blurry.with(context).radius(25).sampling(2).onto(scListHolder);
                            Blurry.with(context).radius(25).sampling(2).onto(vfListHolder);
                            if (action.equals("showStore")) {
                                showStoreImageObjects();
                            } else if (action.equals("publish")) {
                                String oid = getIntent().getExtras().getString("objectID");
                                showPublishObjectDialog(iObjecstsMap.get(oid));
                            }
                        } else if (toolType.equals("backgroundObjects")) {
                            Blurry.with(context).radius(25).sampling(2).onto(ioListHolder);
                            Blurry.with(context).radius(25).sampling(2).onto(scListHolder);
                            Blurry.with(context).radius(25).sampling(2).onto(vfListHolder);
                            if (action.equals("showStore")) {
                                showStoreBgObjects();
                            } else if (action.equals("publish")) {
                                String oid = getIntent().getExtras().getString("objectID");
                                showPublishBgDialog(bgObjecstsMap.get(oid));
                            }
                        } else if (toolType.equals("soundClips")) {
                            Blurry.with(context).radius(25).sampling(2).onto(ioListHolder);
                            Blurry.with(context).radius(25).sampling(2).onto(bgListHolder);
                            Blurry.with(context).radius(25).sampling(2).onto(vfListHolder);
                            if (action.equals("showStore")) {
                                showStoreSoundClips();
                            } else if (action.equals("publish")) {
                                String oid = getIntent().getExtras().getString("objectID");
                                showPublishSoundClipDialog(clipsMap.get(oid));
                            }
                        } else if (toolType.equals("voiceFilters")) {
                            Blurry.with(context).radius(25).sampling(2).onto(ioListHolder);
                            Blurry.with(context).radius(25).sampling(2).onto(bgListHolder);
                            Blurry.with(context).radius(25).sampling(2).onto(scListHolder);
                            if (action.equals("showStore")) {
                                showStoreVoiceFilters();
                            } else if (action.equals("publish")) {
                                String oid = getIntent().getExtras().getString("objectID");
                                showPublishVoiceFilterDialog(dspObjMap.get(oid));
                            }
                        }
                    }

                } else {
                    // No extras. The long-click hint is shown while the stored count is below 4,
                    // so on the first four openings (counts 0 to 3).
                    int longclickNotifyCountToolB = tinydb.getInt("longclickNotifyCountToolB");
                    if (longclickNotifyCountToolB < 4) {
                        toast("Long click any object for options");
                        tinydb.putInt("longclickNotifyCountToolB", longclickNotifyCountToolB + 1);
                    }

                    // The video offer appears once; the flag is stored as soon as the dialog is
                    // shown, whatever the user answers.
                    boolean tipsHasShoown = tinydb.getBoolean("tipsHasShownOnToolbox");
                    if (!tipsHasShoown) {
                        showWatchGuideVideoDialog();
                        tinydb.putBoolean("tipsHasShownOnToolbox", true);
                    }

                }


            }
        });
    }

    /**
     * Writes a MONEY_GIFT tip and updates the wallet total stored in TinyDB. With isAdded true, a
     * tip of theGift from the creator account is pushed to creator's givingsLogJar and to the
     * user's tipJar, and added to myBankTotal. With isAdded false, a negative tip is pushed only
     * to the user's tipJar and the amount is subtracted. isEarned only controls the toasts.
     * Example: stored total 2.0, theGift 1.5, isAdded true gives 3.5.
     */
    public void updateUserTipJar(boolean isEarned, float theGift, boolean isAdded) {
        String uid = getCurrentUserName();
        // Starts from the stored total, not from the cloud sum kept by sumUpWallet, so the
        // persisted value is the one adjusted.
        myBankTotal = tinydb.getFloat("myBankTotal");


        if (isAdded) {
            if (isEarned) {
                toast("You have now earned $" + theGift);
                toast(" go back and use it in your purchase");
            }

            // The tip carries an empty objectID because it pays for no particular object.
            User.Tip tip;
            tip = new User.Tip("creator", uid, theGift, null);

            tip.type = User.TipType.MONEY_GIFT;
            tip.objectID = "";
            basePaths.getNodePath(basePaths.Users, "creator", "givingsLogJar", "tips").push().setValue(tip);



            basePaths.getNodePath(basePaths.Users, uid, "tipJar", "tips").push().setValue(tip);
            myBankTotal += theGift;
        } else {
            // The deduction is pushed with a negated amount, so summing the tip jar in sumUpWallet
            // subtracts it.
            User.Tip tip = new User.Tip("creator", uid, -theGift, null);
            tip.type = User.TipType.MONEY_GIFT;
            tip.objectID = "";
            basePaths.getNodePath(basePaths.Users, uid, "tipJar", "tips").push().setValue(tip);

            myBankTotal -= theGift;
            if (isEarned) {
                toast("$" + theGift + " will be deducted from your Tip jar");

            }
        }

        tinydb.putFloat("myBankTotal", myBankTotal);
    }

    /**
     * Credits theGift back through updateUserTipJar's adding path, without the earned toasts.
     * processPurchasedObject calls it when a subscriber paid from the wallet.
     */
    public void refundUser(float theGift) {
        updateUserTipJar(false, theGift, true);
    }

    /**
     * Asks whether to watch the guide video; the confirm button opens the player dialog on a fixed
     * video ID. The dialog cannot be dismissed by touching outside it.
     */
    public void showWatchGuideVideoDialog() {
        final Dialog confirmExitdialog = new Dialog(this);
        confirmExitdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmExitdialog.setContentView(R.layout.dialog_watch_tutorial);
        ImageButton still = (ImageButton) confirmExitdialog.findViewById(R.id.still_in_session);
        ImageButton no = (ImageButton) confirmExitdialog
                .findViewById(R.id.no_longer_in_session);
        TextView questionTv = confirmExitdialog.findViewById(R.id.question_tv);
        questionTv.setText("Get familiar with your ToolBox \n\n  Watch the video \uD83D\uDC47");


        confirmExitdialog.setCanceledOnTouchOutside(false);
        still.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmExitdialog.dismiss();
                showYoutubePlayerDialog("hrOI-bpIe5g");
            }
        });
        no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmExitdialog.dismiss();

            }
        });

        // The window is four fifths of the screen wide and screenHeight/2.6 high. Example:
        // 1080x1920 gives 864x738.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(confirmExitdialog.getWindow().getAttributes());
        lp.width = (int) (screenWidth - screenWidth / 5f);
        lp.height = (int) (screenHeight / 2.6f);
        confirmExitdialog.show();
        confirmExitdialog.getWindow().setAttributes(lp);

    }


    /**
     * Shows a full-screen YouTube player. Once the player is ready it loads videoID from second 0
     * and, through waitAndAddVideoEndListener, dismisses itself when playback ends. Dismissal
     * releases the player and locks the activity to portrait.
     */
    public void showYoutubePlayerDialog(final String videoID) {
        final Dialog confirmExitdialog = new Dialog(myActivity);
        confirmExitdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmExitdialog.setContentView(R.layout.dialog_youtube_player);
        confirmExitdialog.setCanceledOnTouchOutside(false);


        // The player view comes from the dialog layout, so it exists only after setContentView
        // above.
        final YouTubePlayerView youTubePlayerView = confirmExitdialog.findViewById(R.id.youtube_player_view);

        youTubePlayerView.initialize(new YouTubePlayerInitListener() {
            @Override
            public void onInitSuccess(final YouTubePlayer initializedYouTubePlayer) {
                initializedYouTubePlayer.addListener(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady() {
                        initializedYouTubePlayer.loadVideo(videoID, 0f);

                        waitAndAddVideoEndListener(confirmExitdialog, initializedYouTubePlayer);
                    }
                });
            }
        }, true);

        youTubePlayerView.getPlayerUIController().showFullscreenButton(false);
        // Releasing on dismiss frees the player whether the video ended or the user closed it.
        confirmExitdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                youTubePlayerView.release();
                myActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(confirmExitdialog.getWindow().getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        confirmExitdialog.show();
        confirmExitdialog.getWindow().setAttributes(lp);

    }


    /**
     * Registers, one second later, a listener whose only action is dismissing the dialog when the
     * player reports state 0. The other callbacks are required by the listener interface and are
     * left empty.
     */
    public void waitAndAddVideoEndListener(final Dialog confirmExitdialog, final YouTubePlayer initializedYouTubePlayer) {
        Runnable runnable = new Runnable() {
            public void run() {
                initializedYouTubePlayer.addListener(new YouTubePlayerListener() {
                    @Override
                    public void onReady() {

                    }

                    @Override
                    public void onStateChange(int i) {
                        // state 0: playback ended
                        if (i == 0) {
                            confirmExitdialog.dismiss();
                        }
                    }

                    @Override
                    public void onPlaybackQualityChange(int i) {

                    }

                    @Override
                    public void onPlaybackRateChange(String s) {

                    }

                    @Override
                    public void onError(int i) {

                    }

                    @Override
                    public void onCurrentSecond(float v) {

                    }

                    @Override
                    public void onVideoDuration(float v) {

                    }

                    @Override
                    public void onVideoId(String s) {

                    }

                    @Override
                    public void onMessage(String s) {

                    }

                    @Override
                    public void onApiChange() {

                    }

                    @Override
                    public void onVideoTitle(String s) {

                    }
                });
            }
        };

        // The Handler binds to the looper of the calling thread, and the delayed runnable runs
        // there.
        Handler myHandler = new Handler();
        myHandler.postDelayed(runnable, 1000);
    }


    /**
     * Reads the toon's cloud Question record and queues the IDs of all four of its tool kinds in
     * publishingIDs. Once every cloud loader exists, it starts publishNextObjOnQue on the main
     * thread. A missing record ends the job with nothing queued.
     */
    public void downloadToonTools(final String toonID) {
        AsyncJob.OnBackgroundJob onBackgroundJob = new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {

                basePaths.getNodePath(basePaths.Questions, "QuestionObjects").child(toonID).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        dwnToon = dataSnapshot.getValue(Question.class);
                        // A null record means no toon under that ID; nothing is queued.
                        if (dwnToon == null) return;

                        // Only the maps' keys, the tool IDs, are queued; the values are not read.
                        publishingIDs.addAll(dwnToon.imageObjects.keySet());
                        publishingIDs.addAll(dwnToon.backgroundObjects.keySet());
                        publishingIDs.addAll(dwnToon.soundCLips.keySet());
                        publishingIDs.addAll(dwnToon.voiceFilters.keySet());

                        // wait until every cloud loader exists
                        while (cloudImageObjectsLoader == null || cloudBgObjectsLoader == null || cloudSoundClipsLoader == null || cloudVoiceFilterLoader == null) {

                        }
                        // Publishing opens dialogs, so the queue is started on the main thread.
                        AsyncJob.OnMainThreadJob onMainThreadJob = new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                publishNextObjOnQue();

                            }
                        };
                        AsyncJob.doOnMainThread(onMainThreadJob);

                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });


            }
        };
        AsyncJob.doInBackground(onBackgroundJob);

    }


    /**
     * Like downloadToonTools, but the IDs come from the Toon saved in TinyDB, and the signed-in
     * user's record is loaded first into pubUser. That field makes each publish dialog's dismissal
     * continue the queue.
     */
    public void publishToonTools(final String toonID) {
        AsyncJob.OnBackgroundJob onBackgroundJob = new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {

                basePaths.getNodePath(basePaths.Users, getCurrentUserName()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Without a user record nothing is queued, and pubUser stays null.
                        pubUser = dataSnapshot.getValue(User.class);
                        if (pubUser == null) return;


                        // Toons are stored under "Toon" plus the ID, so toonID "12" reads key
                        // "Toon12".
                        String toonName = "Toon" + toonID;
                        toonO = tinydb.getObject(toonName, Toon.class);

                        publishingIDs.addAll(toonO.imageObjects.keySet());
                        publishingIDs.addAll(toonO.backgroundObjects.keySet());
                        publishingIDs.addAll(toonO.soundCLips.keySet());
                        publishingIDs.addAll(toonO.voiceFilters.keySet());

                        // wait until every cloud loader exists
                        while (cloudImageObjectsLoader == null || cloudBgObjectsLoader == null || cloudSoundClipsLoader == null || cloudVoiceFilterLoader == null) {

                        }
                        AsyncJob.OnMainThreadJob onMainThreadJob = new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                publishNextObjOnQue();

                            }
                        };
                        AsyncJob.doOnMainThread(onMainThreadJob);

                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });


            }
        };
        AsyncJob.doInBackground(onBackgroundJob);

    }

    /**
     * Takes the head ID and offers it for publishing only if it is a local object of one of the
     * four kinds, not yet published, and created on this device (origin MY_CREATED). Otherwise it
     * recurses to the next ID. An empty queue finishes the activity. Each dialog's dismiss
     * listener calls back here while pubUser is set, so one dialog shows at a time. Example: for
     * queue [a, b] with a already published, b's dialog appears; closing it finds the queue empty
     * and finishes.
     */
    public void publishNextObjOnQue() {
        if (publishingIDs.isEmpty()) {
            finish();
            return;
        }

        // Removing from the head keeps the order of the toon's key sets: image objects, then
        // backgrounds, clips and filters.
        String pid = publishingIDs.remove(0);

        if (iObjecstsIds.contains(pid)) {
            ImageObject obj = iObjecstsMap.get(pid);
            if (!obj.published && obj.origin.equals(ImageObject.MY_CREATED)) {
                showPublishObjectDialog(obj);
            } else {
                publishNextObjOnQue();
            }
        } else if (bgObjecstsIds.contains(pid)) {
            BackgroundObject obj = bgObjecstsMap.get(pid);
            if (!obj.published && obj.origin.equals(BackgroundObject.MY_CREATED)) {
                showPublishBgDialog(obj);
            } else {
                publishNextObjOnQue();
            }
        } else if (clipIds.contains(pid)) {
            SoundClip obj = clipsMap.get(pid);
            if (!obj.published && obj.origin.equals(SoundClip.MY_CREATED)) {
                showPublishSoundClipDialog(obj);
            } else {
                publishNextObjOnQue();
            }
        } else if (dspIds.contains(pid)) {
            DuckyDspObj obj = dspObjMap.get(pid);
            if (!obj.published && obj.origin.equals(DuckyDspObj.MY_CREATED)) {
                showPublishVoiceFilterDialog(obj);
            } else {
                publishNextObjOnQue();
            }
        } else {
            // IDs found in none of the local lists are skipped.
            try {
                publishNextObjOnQue();
            } finally {

            }

        }
    }



    /**
     * Shows another user's published tools. It hides the add, shop and expand buttons, loads the
     * user's record, switches all four sections to cloud mode and feeds each loader the IDs from
     * the user's four ID maps. A missing record leaves the screen unchanged. A user with no IDs in
     * any map gets a toast.
     */
    public void showExternalUserObjects(String theUserId){

        if(theUserId == null){
            return;
        }
        // The buttons would otherwise act on the viewer's own store and local lists.
        hideAllActionButtons();

        //users
        basePaths.getNodePath(basePaths.Users,theUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User targetUser = dataSnapshot.getValue(User.class);
                if(targetUser == null){
                    return;
                }

                // Wait until all cloud loaders have been created
                while(cloudImageObjectsLoader == null || cloudBgObjectsLoader == null|| cloudSoundClipsLoader == null|| cloudVoiceFilterLoader == null) {

                }


                showingCloudImageObjects = true;
                // The map values are the IDs, and every loader receives the STORE_ALL category
                // constant.
                ArrayList<String> iObIds = new ArrayList<String>(targetUser.myImageObjectsIDs.values());
                cloudImageObjectsLoader.loadQuestions(iObIds,LoaderImageObjects.STORE_ALL);
                showingCloudBgObjects = true;
                ArrayList<String> bgIds = new ArrayList<String>(targetUser.myBackgroundsIDs.values());
                cloudBgObjectsLoader.loadObjects(bgIds,LoaderImageObjects.STORE_ALL);
                showingCloudSclipsObjects = true;
                ArrayList<String> clipIds = new ArrayList<String>(targetUser.mySoundClipsIDs.values());
                cloudSoundClipsLoader.loadObjects(clipIds,LoaderImageObjects.STORE_ALL);
                showingCloudVoiceFilters = true;
                ArrayList<String> fIds = new ArrayList<String>(targetUser.myVoiceFiltersIDs.values());
                cloudVoiceFilterLoader.loadObjects(fIds,LoaderImageObjects.STORE_ALL);

                // The toast appears only when all four ID lists are empty; the sections still
                // switch to cloud mode.
                boolean noTools = iObIds.isEmpty() && bgIds.isEmpty() && clipIds.isEmpty() && fIds.isEmpty();
                if(noTools){
                    toast(targetUser.name + " doesn't have any tools yet");
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }
    /**
     * Same as showExternalUserObjects, except that the IDs are the keys of the four tool maps in
     * the toon's cloud Question record, and there is no wait for the loaders.
     */
    public void showToonTools(String theToonId){

        if(theToonId == null){
            return;
        }
        hideAllActionButtons();

        basePaths.getNodePath(basePaths.Questions, "QuestionObjects").child(theToonId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Question toon = dataSnapshot.getValue(Question.class);
                if(toon == null){
                    return;
                }
                showingCloudImageObjects = true;
                ArrayList<String> iObId = new ArrayList<String>(toon.imageObjects.keySet());
                cloudImageObjectsLoader.loadQuestions(iObId, LoaderImageObjects.STORE_ALL);
                showingCloudBgObjects = true;
                ArrayList<String> bgIds = new ArrayList<String>(toon.backgroundObjects.keySet());
                cloudBgObjectsLoader.loadObjects(bgIds,LoaderImageObjects.STORE_ALL);
                showingCloudSclipsObjects = true;
                ArrayList<String> clipIds = new ArrayList<String>(toon.soundCLips.keySet());
                cloudSoundClipsLoader.loadObjects(clipIds,LoaderImageObjects.STORE_ALL);
                showingCloudVoiceFilters = true;
                ArrayList<String> fIds = new ArrayList<String>(toon.voiceFilters.keySet());
                cloudVoiceFilterLoader.loadObjects(fIds,LoaderImageObjects.STORE_ALL);



            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
}
    /**
     * Hides the add, shop and expand buttons of all four sections. INVISIBLE rather than GONE
     * keeps their space, so the headers keep their layout.
     */
    public void hideAllActionButtons() {

        addImageObjectBtn.setVisibility(View.INVISIBLE);
        shopImageObjectBtn.setVisibility(View.INVISIBLE);
        expandImageObjectBtn.setVisibility(View.INVISIBLE);

        addBackgroundBtn.setVisibility(View.INVISIBLE);
        shopBackgroundBtn.setVisibility(View.INVISIBLE);
        expandBackgroundsBtn.setVisibility(View.INVISIBLE);

        addSoundCLipBtn.setVisibility(View.INVISIBLE);
        shopSoundCLipBtn.setVisibility(View.INVISIBLE);
        expandSoundClipBtn.setVisibility(View.INVISIBLE);

        addVoiceFilterBtn.setVisibility(View.INVISIBLE);
        shopVoiceFilterBtn.setVisibility(View.INVISIBLE);
        expandVoiceFilterBtn.setVisibility(View.INVISIBLE);
    }
    /**
     * Copies the filter list's current drawing into a bitmap and blurs it into a hidden ImageView
     * with radius 25 at sampling 2. It then hides that view and uses its drawable as the
     * background of all four lists. It must run after layout, as handleIntentTask arranges, so the
     * drawing cache holds the list's pixels.
     */
    public void setSmoothBgOnListViews() {


        filtersHlist.setDrawingCacheEnabled(true);
        // The copy is taken while the cache is enabled, so the bitmap outlives the cache switched
        // off next.
        Bitmap bitmap =  Bitmap.createBitmap(filtersHlist.getDrawingCache());
        filtersHlist.setDrawingCacheEnabled(false);

        //Set blur options and show
        ImageView view = (ImageView) findViewById(R.id.image_view_for_the_bg);
        Blurry.with(context)
                .radius(25)
                .sampling(2)
                .from(bitmap)
                .into(view);



        // The drawable Blurry placed in the view is read back, and the same instance is shared by
        // the four lists.
        Drawable blurredBg = view.getDrawable();

        view.setVisibility(View.GONE);
        imageObjHList.setBackground(blurredBg);
        bgHlist.setBackground(blurredBg);
        clipGridView.setBackground(blurredBg);
        filtersHlist.setBackground(blurredBg);
    }

    /**
     * Background job. It reloads the image ID list and map, builds a new adapter over positions
     * 0..n-1, creates the cloud loader, and attaches the adapter on the main thread. The waiting
     * loops in the toon, user and sync methods wait for the loader assigned here.
     */
    public void loadImageObjects(){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // Get local data
                loadImageObjectsMap();
                maxnumiObjects = iObjecstsIds.size();
                objectsGridAdapter = new ImageObjsAdapter(context, getItemsImageObjs());
                // The loader receives this activity and is created after the adapter it shares the
                // screen with.
                cloudImageObjectsLoader = new LoaderImageObjects(ToolBox.this);


                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        imageObjHList.setAdapter(objectsGridAdapter);
                    }
                });
            }
        });


    }

    /**
     * Reads the "imageObjectsIds" list and fetches each object from TinyDB under its own ID key.
     * The list order is the display order that every index lookup relies on.
     */
    public void loadImageObjectsMap(){
        iObjecstsIds = tinydb.getListString("imageObjectsIds");
        iObjecstsMap = new HashMap<>();
        if(!iObjecstsIds.isEmpty()) {
            for (String iOid:
                 iObjecstsIds) {
                ImageObject imo = tinydb.getObject(iOid,ImageObject.class);
                iObjecstsMap.put(iOid,imo);
            }
        }
    }
    /**
     * Refills the existing adapter with local positions when leaving cloud mode. The adapter's
     * bitmap cache is kept, so previously shown images appear without reloading.
     */
    public void showMylocalImageObjects(){
        maxnumiObjects = iObjecstsIds.size();
        objectsGridAdapter.clear();
        objectsGridAdapter.addAll(getItemsImageObjs());
    }

    /**
     * Maps a position to its ID, then to its object, then to its path. A position outside the list
     * throws IndexOutOfBoundsException.
     */
    public String getIoPath(int index){
        String id = iObjecstsIds.get(index);
        ImageObject currentIo =  iObjecstsMap.get(id);
        String path = currentIo.imagePath;
        return path;
    }
    public ImageObject getIoObject(int index){
        String id = iObjecstsIds.get(index);
        ImageObject currentIo =  iObjecstsMap.get(id);
        return currentIo;
    }
    /**
     * In cloud mode, positions index the loader's adaptiveList of IDs, and the object comes from
     * the loader's own map, not from iObjecstsMap.
     */
    public ImageObject getCloudIoObject(int index){
        String id = cloudImageObjectsLoader.adaptiveList.get(index);
        ImageObject currentIo = cloudImageObjectsLoader.imageObjects.get(id);
        return  currentIo;
    }
    /**
     * Reads the QuestionObjects node once as a string-to-string map; the listener removes itself
     * in its own callback.
     */
    public void getAllQuestions(){
        final Firebase db = basePaths.getNodePath(basePaths.Questions, "QuestionObjects");
        db.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                db.removeEventListener(this);
                HashMap<String,String> qIds = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,String>>(){});
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }




    /**
     * Background counterpart of loadImageObjects: reloads the background list and map, builds the
     * adapter and cloud loader, and attaches the adapter on the main thread.
     */
    public void loadBackgrounds(){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // Get local data
                loadBgObjectsMap();
                maxnumBgs = bgObjecstsIds.size();
                backgroundsAdapter = new BackgroundsAdapter(context, getItemsBgs());
                cloudBgObjectsLoader = new LoaderBackgroundObjects(ToolBox.this);


                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        bgHlist.setAdapter(backgroundsAdapter);
                    }
                });
            }
        });


    }

    /**
     * Reads "BgObjectsIds" and fetches each background from TinyDB under its ID. An empty list
     * leaves an empty map.
     */
    public void loadBgObjectsMap(){
        bgObjecstsIds = tinydb.getListString("BgObjectsIds");
        bgObjecstsMap = new HashMap<>();
        if(!bgObjecstsIds.isEmpty()) {
            for (String iOid:
                    bgObjecstsIds) {
                BackgroundObject imo = tinydb.getObject(iOid,BackgroundObject.class);
                bgObjecstsMap.put(iOid,imo);
            }
        }
    }
    /**
     * Refills the existing adapter with local positions when leaving the background store; cached
     * bitmaps are kept.
     */
    public void showMylocalBgObjects(){
        maxnumBgs = bgObjecstsIds.size();
        backgroundsAdapter.clear();
        backgroundsAdapter.addAll(getItemsBgs());
    }

    /**
     * Position to ID to stored image path; the path decides between asset and TinyDB loading in
     * the adapter.
     */
    public String getBgPath(int index){
        String id = bgObjecstsIds.get(index);
        BackgroundObject currentobj =  bgObjecstsMap.get(id);
        return currentobj.imagePath;
    }
    public BackgroundObject getBgObject(int index){
        String id = bgObjecstsIds.get(index);
        BackgroundObject currentobj =  bgObjecstsMap.get(id);
        return currentobj;
    }
    /**
     * Position to ID through the background loader's adaptiveList, then to the object in the
     * loader's map.
     */
    public BackgroundObject getCloudBgObject(int index){
        String id = cloudBgObjectsLoader.adaptiveList.get(index);
        BackgroundObject currentobj = cloudBgObjectsLoader.objects.get(id);
        return  currentobj;
    }


    /**
     * Unlike loadClipsMapCustom, this also creates layerPlayingClips before getItemsSoundClips
     * appends one false flag per clip, so flags and adapter items match in count. Setting
     * lastplayedLayerIndexClips to -1 on the main thread records that no row is playing.
     */
    public void loadSoundClips(){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                clipIds = tinydb.getListString("clipIDs");
                clipsMap = new HashMap<>();
                // Must exist before getItemsSoundClips runs below, which appends to it.
                layerPlayingClips = new ArrayList<>();
                for (String id: clipIds
                     ) {
                    SoundClip sc = tinydb.getObject(id,SoundClip.class);
                    clipsMap.put(id,sc);
                }
                maxnumSoundClips = clipIds.size();
                soundClipsAdapter = new SoundClipsAdapter();
                soundClipsAdapter.addAll(getItemsSoundClips());
                cloudSoundClipsLoader = new LoaderSoundClipObjects(ToolBox.this);


                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        clipGridView.setAdapter(soundClipsAdapter);
                          // These run after the adapter is attached, so the first tap finds no
                          // previous row to reset.
                          lastplayedLayerIndexClips = -1;
                         playingLayerIndexClips = 0;
                    }
                });
            }
        });
    }
    /**
     * Clears the adapter and the flags together before re-adding, so the list keeps one flag per
     * clip.
     */
    public void showMyLocalSoundClipObjects(){
        maxnumSoundClips = clipIds.size();
        soundClipsAdapter.clear();
        layerPlayingClips.clear();
        soundClipsAdapter.addAll(getItemsSoundClips());
    }

    /**
     * Local sound file path for a clip position, passed to playSound as a file path.
     */
    public String getSoundPath(int index){
        String id = clipIds.get(index);
        SoundClip currentobj =  clipsMap.get(id);
        return currentobj.soundPath;
    }
    public SoundClip getSoundClip(int index){
        String id = clipIds.get(index);
        return  clipsMap.get(id);
    }
    /**
     * Cloud clip at a position, taken through the sound clip loader's adaptiveList.
     */
    public SoundClip getCloudScObject(int index){
        String id = cloudSoundClipsLoader.adaptiveList.get(index);
        SoundClip curObj = cloudSoundClipsLoader.objects.get(id);
        return  curObj;
    }

    /**
     * Background job that loads voice filters like loadSoundClips does. playingFilterList is
     * created before getItemsVoiceFilters appends one flag per filter, and lastplayedIndexFilter
     * is reset to -1 once the adapter is attached.
     */
    public void loadVoiceFilters(){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // Get local data
                dspIds = tinydb.getListString("CustomDspObjectsIds");
                dspObjMap = new HashMap<>();
                // Must exist before getItemsVoiceFilters appends to it below.
                playingFilterList = new ArrayList<>();
                for (String id: dspIds
                     ) {
                    DuckyDspObj sc = tinydb.getObject(id,DuckyDspObj.class);
                    dspObjMap.put(id,sc);
                }
                maxnumVoiceFilters = dspIds.size();
                voiceFiltersAdapter = new VoiceFiltersAdapter();
                cloudVoiceFilterLoader  = new LoaderVoiceFilters(ToolBox.this);
                voiceFiltersAdapter.addAll(getItemsVoiceFilters());

                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        filtersHlist.setAdapter(voiceFiltersAdapter);
                        lastplayedIndexFilter = -1;
                        playingIndexFilters = 0;
                    }
                });
            }
        });

    }
    /**
     * Clears the adapter and the flags together before re-adding, keeping one flag per filter.
     */
    public void showMyLocalVoiceFilterObjects(){
        maxnumVoiceFilters = dspIds.size();
        voiceFiltersAdapter.clear();
        playingFilterList.clear();
        voiceFiltersAdapter.addAll(getItemsVoiceFilters());
    }

    /**
     * Local filter at a position; the click handler plays its modedSoundPath.
     */
    public DuckyDspObj getDspObj(int index){
        String dspObjId = dspIds.get(index);
        DuckyDspObj dspObj = dspObjMap.get(dspObjId);
        return dspObj;
    }
    /**
     * Cloud filter at a position, taken through the voice filter loader's adaptiveList.
     */
    public DuckyDspObj getCloudVfObject(int index){
        String id = cloudVoiceFilterLoader.adaptiveList.get(index);
        DuckyDspObj curObj = cloudVoiceFilterLoader.objects.get(id);
        return  curObj;
    }






    /**
     * The adapter items are just positions: for 3 IDs the list is [0, 1, 2].
     */
    private ArrayList<Integer> getItemsImageObjs(){
        ArrayList<Integer> al = new ArrayList<>();
        for (int i = 0; i < iObjecstsIds.size(); i++){
            al.add(Integer.valueOf(i));
        }
        return al;
    }
    private ArrayList<Integer> getItemsBgs(){
        ArrayList<Integer> al = new ArrayList<>();
        for (int i = 0; i < bgObjecstsIds.size(); i++){
            al.add(Integer.valueOf(i));
        }
        return al;
    }
    /**
     * Also appends a false play flag per clip, so layerPlayingClips must already exist and should
     * be empty, or the flags shift against the positions.
     */
    private ArrayList<Integer> getItemsSoundClips(){
        ArrayList<Integer> al = new ArrayList<>();
        for (int i = 0; i < clipIds.size(); i++){
            al.add(Integer.valueOf(i));
            layerPlayingClips.add(false);
        }
        return al;
    }
    /**
     * Also appends a false play flag per filter to playingFilterList, which must already exist.
     */
    private ArrayList<Integer> getItemsVoiceFilters(){
        ArrayList<Integer> al = new ArrayList<>();
        for (int i = 0; i < dspIds.size(); i++){
            al.add(Integer.valueOf(i));
            playingFilterList.add(false);
        }
        return al;
    }



    //assets
    private ArrayList<String> getStampPathsInAssets(){
        // Lists the file names directly inside the stamp asset folder; names are relative to that
        // folder.
        AssetManager am = getAssets();
        String[] stampPathArray = null;
        try {
            stampPathArray = am.list(imageObjsAssetPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ArrayList<String> stampPaths = new ArrayList<String>(Arrays.asList(stampPathArray));
        return stampPaths;
    }
    /**
     * Lists the file names directly inside the background asset folder.
     */
    private ArrayList<String> getbackgroundPathsInAssets(){
        AssetManager am = getAssets();
        String[] backgroundPathArray = null;
        try {
            backgroundPathArray = am.list(bgsAssetPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ArrayList<String> backgroundPaths = new ArrayList<String>(Arrays.asList(backgroundPathArray));
        return backgroundPaths;
    }
    /**
     * Divides both sides by factor with integer division, without filtering. Example: 301x201 with
     * factor 2 gives 150x100. Factor 1 keeps the size, and factor 0 throws ArithmeticException.
     */
    public Bitmap resizeBitmap(Bitmap bm, int factor){

        int width = bm.getWidth();

        int height = bm.getHeight();

        int scaledWidth = width / factor;

        int scaledHeight = height / factor;

        Bitmap scaledBm = Bitmap.createScaledBitmap(bm, scaledWidth, scaledHeight, false);


        return  scaledBm;
    }
    /**
     * The arguments are height then width, while createScaledBitmap takes width first; the call
     * below swaps them back.
     */
    public static Bitmap resizeBitmap(Bitmap bm, int Height, int Width){

        Bitmap scaledBm = Bitmap.createScaledBitmap(bm, Width, Height, false);


        return  scaledBm;
    }
    /**
     * Opens fileName under the stamp asset folder and decodes it. An IOException returns null, and
     * decodeStream also gives null for data that is not an image.
     */
    public Bitmap getAssetStamp(String fileName){
        AssetManager assetManager = context.getAssets();
        InputStream istr = null;
        Bitmap bitmap = null;
        try {
           istr = assetManager.open("spen_sdk_resource_stamp/" + fileName);
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
            e.printStackTrace();
            return  null;
        }
        return bitmap;
    }
    /**
     * Opens fileName under the background asset folder and decodes it. An IOException returns
     * null.
     */
    public Bitmap getAssetBackground(String fileName){
        AssetManager assetManager = context.getAssets();
        InputStream istr = null;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open("spen_sdk_resource_background/" + fileName);
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
            e.printStackTrace();
            return  null;
        }
        return bitmap;
    }

    /**
     * Shows a shadowed image in a wrap-content dialog. The bitmap is read from TinyDB by path; if
     * that gives null, paths containing "stamp" or "background" are tried as asset files.
     */
    public void showImagePreviewDialog(final String previewPath){

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        dialog.setContentView(R.layout.tool_box_image_preview_dialog);
        FrameLayout holder = (FrameLayout) dialog.findViewById(R.id.image_preview_holder);
        ImageView preview = (ImageView) dialog.findViewById(R.id.image_preview);

        // Stored images are tried first, so the asset fallback applies only when TinyDB has no
        // image at that path.
        previewImage = tinydb.getImage(previewPath);
        if(previewImage == null) {
            if (previewPath.contains("stamp")) {
                previewImage = getAssetStamp(previewPath);
            } else if(previewPath.contains("background")){
                previewImage = getAssetBackground(previewPath);
            }
        }

        // addShadowA recycles the loaded bitmap and returns a new one, so only the shadowed copy
        // is kept.
        previewImage = addShadowA(previewImage);
        int w = previewImage.getWidth();
        int h = previewImage.getHeight();

        preview.setImageBitmap(previewImage);

        // The shadowed bitmap is recycled on dismiss, and the dialog is not redrawn afterwards.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
               recycleBitmap(previewImage);
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);


    }





        /**
         * True only for signed-in accounts named sampleowner or creator. The image and background
         * menus then offer Publish for unpublished objects not created on this device.
         */
        public boolean isSpeciallyAllowed(){
        String userName = getCurrentUserName();
            if(userName == null){
                return false;
            }
        return userName.equals("sampleowner") || userName.equals("creator");
        }

    /**
     * In local mode the menu offers Edit, plus Publish for unpublished objects created here or
     * when isSpeciallyAllowed is true. In cloud mode no items are added. Edit refuses stock
     * images, whose paths contain "stamp". Otherwise it opens Image_Object_Manager with the index,
     * and the ACTION_IO result reloads the list.
     */
    private void showPopupMenuImageObject(View v, final int LClickedIndex) {
        popupMenu = new PopupMenu(context, v);
        final ImageObject io;
        if (!showingCloudImageObjects) {
            io = getIoObject(LClickedIndex);
            popupMenu.getMenu().add(0, 1, 0, "Edit");
            if (!io.published)
                if (io.origin.equals(ImageObject.MY_CREATED) || isSpeciallyAllowed())
                    popupMenu.getMenu().add(0, 2, 0, "Publish");
        } else io = getCloudIoObject(LClickedIndex);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1: {//edit
                        // A stock image wobbles and shows a toast; returning false leaves the menu
                        // event unconsumed.
                        if (getIoPath(LClickedIndex).contains("stamp")) {
                            YoYo.with(Techniques.Wobble)
                                    .duration(300)
                                    .playOn((v));
                            toast("You cannot edit stock images");
                            return false;
                        } else {
                            Intent editImage = new Intent(ToolBox.this, Image_Object_Manager.class);
                            editImage.putExtra("Action", "Edit");
                            editImage.putExtra("Index", LClickedIndex);
                            // Rename and Edit on the same type share a request code and differ
                            // only by the "Action" extra.
                            startActivityForResult(editImage, ACTION_IO);
                        }
                        return true;
                    }

                    case 2: {//publish
                        if (getCurrentUserName() != null)
                            showPublishObjectDialog(io);
                        else {
                            // The request code SIGN_IN is shared by every sign-in redirect from these
                            // menus, whatever object type started it.
                            Intent a = new Intent(ToolBox.this, SignInActivity.class);
                            startActivityForResult(a, SIGN_IN);
                            toast("Sign in first");
                        }
                        return true;
                    }
                    default:
                        return true;
                }
            }
        });
        popupMenu.show();
    }

    /**
     * Same as the image menu, except that Publish is added before Edit and stock backgrounds are
     * detected by "background" in the path.
     */
    private void showPopupMenuBackgrounds(View v, final int ClickedIndex) {
        popupMenu = new PopupMenu(context, v);
        final BackgroundObject io;
        if (!showingCloudBgObjects) {
            io = getBgObject(ClickedIndex);
            if (!io.published)
                if (io.origin.equals(BackgroundObject.MY_CREATED) || isSpeciallyAllowed())
                    popupMenu.getMenu().add(0, 2, 0, "Publish");
            popupMenu.getMenu().add(0, 1, 0, "Edit");
        } else io = getCloudBgObject(ClickedIndex);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1: {
                        // A stock background cannot be edited; the view wobbles and the handler
                        // returns false.
                        if (getBgPath(ClickedIndex).contains("background")) {
                            YoYo.with(Techniques.Wobble)
                                    .duration(300)
                                    .playOn((v));
                            toast("You cannot edit stock Backgrounds");
                            return false;
                        } else {
                            Intent editBg = new Intent(ToolBox.this, BackgroundManager.class);
                            editBg.putExtra("Action", "Edit");
                            editBg.putExtra("Index", ClickedIndex);
                            startActivityForResult(editBg, ACTION_BG);
                        }
                        return true;
                    }
                    case 2: {//publish
                        if (getCurrentUserName() != null)
                            showPublishBgDialog(io);
                        else {
                            Intent a = new Intent(ToolBox.this, SignInActivity.class);
                            startActivityForResult(a, SIGN_IN);
                            toast("Sign in first");
                        }
                        return true;
                    }
                    default:
                        return true;
                }
            }
        });
        popupMenu.show();
    }

    /**
     * Local clips always get Rename and Edit, and get Publish only when created here and still
     * unpublished. Rename and Edit both open SoundClipManager under ACTION_SC and differ only in
     * the Action extra.
     */
    private void showPopupMenuSoundClips(final View view, final int ClickedIndex) {
        popupMenu = new PopupMenu(context, view);
        final SoundClip io;
        if (!showingCloudSclipsObjects) {
            io = getSoundClip(ClickedIndex);
            popupMenu.getMenu().add(0, 1, 0, "Rename");
            popupMenu.getMenu().add(0, 2, 0, "Edit");
            if ((io.origin.equals(SoundClip.MY_CREATED))) {
                if (!io.published)
                    popupMenu.getMenu().add(0, 3, 0, "Publish");
            }
        } else io = getCloudScObject(ClickedIndex);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1: {//rename
                        Intent renameClip = new Intent(ToolBox.this, SoundClipManager.class);
                        renameClip.putExtra("Action", "Rename");
                        renameClip.putExtra("Index", ClickedIndex);
                        startActivityForResult(renameClip, ACTION_SC);
                        return true;
                    }
                    case 2: {//edit
                        Intent editClip = new Intent(ToolBox.this, SoundClipManager.class);
                        editClip.putExtra("Action", "Edit");
                        editClip.putExtra("Index", ClickedIndex);
                        startActivityForResult(editClip, ACTION_SC);
                        return true;
                    }
                    case 3: {//publish
                        if (getCurrentUserName() != null) {
                            showPublishSoundClipDialog(io);
                        } else {
                            Intent a = new Intent(ToolBox.this, SignInActivity.class);
                            startActivityForResult(a, SIGN_IN);
                            toast("Sign in first");
                        }
                        return true;
                    }
                    default:
                        return true;
                }
            }
        });
        popupMenu.show();
    }

    /**
     * Same as the clip menu, for voice filters: Rename and Edit open VoiceFilterManager under
     * ACTION_VF, and Publish needs origin MY_CREATED and an unpublished filter.
     */
    private void showPopupMenuVoiceFilters(final View view, final int ClickedIndex) {
        popupMenu = new PopupMenu(context, view);
        final DuckyDspObj io;
        if (!showingCloudVoiceFilters) {
            io = getDspObj(ClickedIndex);
            popupMenu.getMenu().add(0, 1, 0, "Rename");
            popupMenu.getMenu().add(0, 2, 0, "Edit");
            if (io.origin.equals(DuckyDspObj.MY_CREATED)) {
                if (!io.published)
                    popupMenu.getMenu().add(0, 3, 0, "Publish");
            }
        } else io = getCloudVfObject(ClickedIndex);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1: {//rename
                        Intent renameFilter = new Intent(ToolBox.this, VoiceFilterManager.class);
                        renameFilter.putExtra("Action", "Rename");
                        renameFilter.putExtra("Index", ClickedIndex);
                        startActivityForResult(renameFilter, ACTION_VF);
                        return true;
                    }
                    case 2: {//edit
                        Intent editFilter = new Intent(ToolBox.this, VoiceFilterManager.class);
                        editFilter.putExtra("Action", "Edit");
                        editFilter.putExtra("Index", ClickedIndex);
                        startActivityForResult(editFilter, ACTION_VF);
                        return true;
                    }
                    case 3: {//publish

                        if (getCurrentUserName() != null) {
                            showPublishVoiceFilterDialog(io);
                        } else {
                            Intent a = new Intent(ToolBox.this, SignInActivity.class);
                            startActivityForResult(a, SIGN_IN);
                            toast("Sign in first");
                        }

                        return true;
                    }

                    default:
                        return true;
                }
            }
        });
        popupMenu.show();
    }


    /**
     * Fades the visualizer out over 300 ms, then restores alpha 1 while making it invisible. The
     * next setVisibility(VISIBLE) then shows it fully opaque.
     */
    public void alphaOutVisualizer(final VisualizerView animateMe) {
        animateMe.animate()
                .alpha(0.0f)
                .setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        animateMe.setAlpha(1.0f);
                        animateMe.setVisibility(View.INVISIBLE);
                    }
                })
                .start();
    }


    /**
     * Stops any playing player, then creates and synchronously prepares a new one and starts it.
     * With random false, file is used as a file path; with true it is parsed as a Uri and read
     * through the context, as for proxied cloud URLs. The failure path and the completion listener
     * reset the row chosen by LastPlayedAsset and the playing index and widget fields, so callers
     * set those first.
     */
    public void playSound(String file, boolean random) {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying())
                    stopSound();
            } catch (Exception e) {//just in case the player was already released
                //do nothing
            }
        }
        // A new player is made for each sound; the previous one, if not playing, stays unreleased
        // in the field until replaced.
        mediaPlayer = new MediaPlayer();
        boolean prepared = false;
        try {
            // Setting the data source and preparing synchronously can throw any of the four
            // exceptions caught below; prepared records whether both steps succeeded.
            if (!random)
                mediaPlayer.setDataSource(file);
            else
                mediaPlayer.setDataSource(context, Uri.parse(file));
            mediaPlayer.prepare();
            prepared = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // When setDataSource or prepare threw, the sound is not started: the player is released and
        // left null, and the clip's button or the filter's name is put back as on completion.
        if (!prepared) {
            // playingFromDialog skips the per-row flag, because a dialog's widget has no position
            // in the list's flags.
            if (LastPlayedAsset == 1) {
                if (!playingFromDialog)
                    layerPlayingClips.set(playingLayerIndexClips, false);
                playingBtnClips.setImageResource(R.drawable.ic_action_play_48);
            } else {
                if (!playingFromDialog)
                    playingFilterList.set(playingIndexFilters, false);
                TextView filterName = (TextView) playingFilterWidget.findViewById(R.id.filter_name_tv);
                YoYo.with(Techniques.FlipInX)
                        .duration(350)
                        .playOn(filterName);
            }
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }
        mediaPlayer.start();

        // The listener is set after start(), and it is the only place a naturally finished sound
        // resets its row.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (LastPlayedAsset == 1) {
                    View clipRow = (View) playingBtnClips.getParent();
                    VisualizerView visualizer = (VisualizerView) clipRow.findViewById(R.id.visualizerView);
                    visualizer.mVisualizer.setEnabled(false);
                    visualizer.release();
                    visualizer.clearRenderers();
                    alphaOutVisualizer(visualizer);
                    if (!playingFromDialog)
                        layerPlayingClips.set(playingLayerIndexClips, false);
                    playingBtnClips.setImageResource(R.drawable.ic_action_play_48);
                } else {
                    VisualizerView visualizer = (VisualizerView) playingFilterWidget.findViewById(R.id.visualizerView);
                    visualizer.mVisualizer.setEnabled(false);
                    visualizer.release();
                    visualizer.clearRenderers();
                    alphaOutVisualizer(visualizer);

                    if (!playingFromDialog)
                        playingFilterList.set(playingIndexFilters, false);
                    TextView filterName = (TextView) playingFilterWidget.findViewById(R.id.filter_name_tv);
                    YoYo.with(Techniques.FlipInX)
                            .duration(350)
                            .playOn(filterName);
                }
                mp.release();
                try {
                    mediaPlayer.release();
                } catch (Exception e) {//just in case the player was already released
                    //do nothing
                }
                // Null marks that no sound is loaded; the click handlers test this before treating
                // a tap as a stop.
                mediaPlayer = null;
            }


        });
    }

    /**
     * Stops, releases and clears the shared player. With no player it does nothing, so dialogs and
     * store switches call it without checking first.
     */
    public void stopSound() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Replaces the shared player with one prepared on the given URI but not started. A failed
     * prepare is printed, and the unprepared player stays in the field.
     */
    public void preloadSoundFromCLoud(String file) {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying())
                    stopSound();
            } catch (Exception e) {//just in case the player was already released
                //do nothing
            }
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(context, Uri.parse(file));
            mediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * The argument is the kind just tapped, 1 for a clip and 2 for a filter. It returns when
     * nothing has played yet, when the same kind was tapped, or when a player exists but is idle.
     * Otherwise it fades the other kind's visualizer and resets its row. The player itself is
     * stopped later by playSound. Example: a filter is playing (LastPlayedAsset 2) and a clip is
     * tapped (1), so the filter row is reset.
     */
    public void closeVisualiserForOtherToolType(int LastClickedTool) {
        if (LastPlayedAsset == 0)
            return;
        if (LastClickedTool == LastPlayedAsset)
            return;
        // A null player does not return here, so the previous row is reset even after its sound
        // has ended.
        if (mediaPlayer != null)
            if (!mediaPlayer.isPlaying())
                return;
        if (LastPlayedAsset == 1) {
            View clipRow = (View) playingBtnClips.getParent();
            VisualizerView visualizer = (VisualizerView) clipRow.findViewById(R.id.visualizerView);
            alphaOutVisualizer(visualizer);
            if (!playingFromDialog)
                layerPlayingClips.set(playingLayerIndexClips, false);
            playingBtnClips.setImageResource(R.drawable.ic_action_play_48);

        } else {//last played filters
            VisualizerView visualizer = (VisualizerView) playingFilterWidget.findViewById(R.id.visualizerView);
            alphaOutVisualizer(visualizer);
            if (!playingFromDialog)
                playingFilterList.set(playingIndexFilters, false);
            TextView filterName = (TextView) playingFilterWidget.findViewById(R.id.filter_name_tv);
            YoYo.with(Techniques.FlipInX)
                    .duration(350)
                    .playOn(filterName);
        }
    }


    /**
     * The volume check runs in a background job and reports through toast, which posts to the main
     * thread.
     */
    public void notifyUserIfVolumeIsOff() {
        {
            //if the music volume is muted, send a message
            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                @Override
                public void doOnBackground() {
                    AudioManager audioManager =
                            (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                    if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < 1)
                        toast("Please turn the volume up");

                }
            });

        }
    }


    /**
     * Posts to the main thread, so background jobs and cloud callbacks can call it. The toast is
     * centered and uses the long duration.
     */
    public void toast(final String theText) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast toast = Toast.makeText(context, theText, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }


    /**
     * Takes the first size characters of a random UUID string. For sizes up to 8 these are hex
     * digits before the first dash. Sizes above 36 throw StringIndexOutOfBoundsException.
     */
    public String getRandomSring(int size) {
        return UUID.randomUUID().toString().substring(0, size);
    }

    /**
     * Shadow at the bitmap's own size: black, blur radius 3, offset 1 to the right and 3 down. The
     * input bitmap is recycled by addShadow.
     */
    public Bitmap addShadowA(Bitmap bmp) {
        return addShadow(bmp, bmp.getHeight(), bmp.getWidth(), Color.BLACK, 3, 1, 3);
    }

    /**
     * Builds a new dstWidth x dstHeight ARGB bitmap. bm is scaled to fit, centered, inside an area
     * shrunk by the offset, and behind it goes a blurred, colored shadow made from the part of the
     * offset copy that bm does not cover. It recycles bm and the mask, so callers must not use bm
     * afterwards. Example through addShadowA on 100x80: fit area 99x77, scale min(0.99, 0.9625) =
     * 0.9625, image 96.25x77 placed at x 1.375.
     */
    public static Bitmap addShadow(final Bitmap bm, final int dstHeight, final int dstWidth, int color, int size, float dx, float dy) {
        //If the src does not contain some shadow space it will not work
        //As it will look as a glowing light draw rather than a shadow draw
        // alpha mask that receives the shadow shape
        Bitmap mask = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ALPHA_8);
        // matrix that fits the source into the destination, leaving room for the offset
        Matrix scaleToFit = new Matrix();
        RectF src = new RectF(0, 0, bm.getWidth(), bm.getHeight());
        RectF dst = new RectF(0, 0, dstWidth - dx, dstHeight - dy);
        scaleToFit.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        // blur applied to the shadow mask
        BlurMaskFilter blurFilter = new BlurMaskFilter(size, BlurMaskFilter.Blur.NORMAL);
        // same fit, shifted by the shadow offset
        Matrix dropShadow = new Matrix(scaleToFit);
        dropShadow.postTranslate(dx, dy);
        Canvas maskCanvas = new Canvas(mask);
        Paint ptTemp = new Paint(Paint.ANTI_ALIAS_FLAG);

        maskCanvas.drawBitmap(bm, scaleToFit, ptTemp);
        // SRC_OUT keeps the shifted copy only where the first draw left the mask empty, and clears
        // the rest. Only the strip of the copy that sticks out past bm remains as the shadow
        // shape.
        ptTemp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        maskCanvas.drawBitmap(bm, dropShadow, ptTemp);

        //build final shadow bitmap to apply shadow filter
        Paint ptBlur = new Paint(Paint.ANTI_ALIAS_FLAG);

        ptBlur.setMaskFilter(blurFilter);
        Bitmap bitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(bitmap);

        //copy shadow to final bitmap
        ptBlur.setColor(color);
        ptBlur.setFilterBitmap(true);
        // An ALPHA_8 bitmap drawn with a colored paint is painted in that paint's color using the
        // mask's alpha, and the blur mask filter softens its edge.
        tempCanvas.drawBitmap(mask, 0, 0, ptBlur);
        // The original goes on top of the shadow, unblurred, with the same fit matrix.
        tempCanvas.drawBitmap(bm, scaleToFit, null);

        // Both inputs are freed here; the returned bitmap is the only one left for the caller.
        recycleBitmap(bm);
        recycleBitmap(mask);
        return bitmap;
    }

    /**
     * Reads the hidden 1-based index text that the clip and filter adapters write into each row
     * and returns it 0-based: text "3" gives 2. A text that is not a number throws
     * NumberFormatException.
     */
    public int getWidgetIndex(View v) {
        String sIndex = ((TextView) v.findViewById(R.id.widget_index)).getText().toString();
        return Integer.valueOf(sIndex) - 1;
    }


    /**
     * Recycled bitmaps must not be drawn again, and a null argument throws NullPointerException.
     */
    public static void recycleBitmap(Bitmap bmp) {
        bmp.recycle();
    }

    /**
     * Adds a line renderer with a thin translucent stroke of width 1 and a stroke of width 5 for
     * flashes. The stop paths clear renderers before a visualizer is reused, so renderers do not
     * pile up.
     */
    private void addLineRenderer(VisualizerView v) {

        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(1f);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.argb(88, 0, 128, 255));

        Paint lineFlashPaint = new Paint();
        lineFlashPaint.setStrokeWidth(5f);
        lineFlashPaint.setAntiAlias(true);
        lineFlashPaint.setColor(Color.argb(188, 255, 255, 255));
        LineRenderer lineRenderer = new LineRenderer(linePaint, lineFlashPaint, true);
        v.addRenderer(lineRenderer);
    }

    // Finds the toolbox buttons and search fields and sets their listeners; the shop buttons
    // switch each section between local content and cloud content.
    public void setMainActionBtnsListeners(){

        // The fields assigned here are used by hideAllActionButtons, the store methods and
        // hideVoiceFilterSection, so this must run before any of them; onCreate ensures that
        // through setListeners.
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


        // Only the keyboard's search action is handled. A blank query is consumed without
        // searching; a real one runs the cloud search, hides the keyboard and swaps the field back
        // for the section title.
        searchTbIO.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchQuery = v.getText().toString().trim();
                    if(!searchQuery.isEmpty()) {
                        loadSearchedObjectsOnCloud(searchQuery);
                        hideKeyboard();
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

        // In cloud mode this button toggles search in three cases: field shown with text runs the
        // search, field hidden shows and focuses it, field shown but empty hides it. In local mode
        // it opens Image_Object_Manager to add a new object under ACTION_IO.
        addImageObjectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                    // The shop icon turns back to the bag. After a search the loader's category is
                    // no longer STORE_ALL, so the next shop tap reloads the full store instead of
                    // leaving cloud mode.
                    shopImageObjectBtn.setImageResource(R.drawable.shopbag_48);
                }else {
                    Intent intent = new Intent(ToolBox.this, Image_Object_Manager.class);
                    intent.putExtra("Action", "addNew");
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, ACTION_IO);
                }

            }
        });

        // Same three-way search toggle for backgrounds; in local mode BackgroundManager opens with
        // Action "addNew".
        addBackgroundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                    startActivityForResult(intent,ACTION_BG);
                }

            }
        });
        // Same three-way search toggle as the image section; outside cloud mode it opens
        // SoundClipManager in Explore mode.
        addSoundCLipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudSclipsObjects) {
                    String searchQuery = searchTbSC.getText().toString().trim();
                    if (searchTbSC.isShown() && !searchQuery.isEmpty()) {
                        loadSearchedSoundClipsOnCloud(searchQuery);
                        hideKeyboard();
                        searchTbSC.setVisibility(View.GONE);
                        soundCLipsTitleTV.setVisibility(View.VISIBLE);
                    } else if(!searchTbSC.isShown()){
                        searchTbSC.setVisibility(View.VISIBLE);
                        soundCLipsTitleTV.setVisibility(View.GONE);
                        searchTbSC.requestFocus();
                    }else{
                        searchTbSC.setVisibility(View.GONE);
                        soundCLipsTitleTV.setVisibility(View.VISIBLE);
                    }
                    shopSoundCLipBtn.setImageResource(R.drawable.shopbag_48);
                }else {
                    Intent intent = new Intent(ToolBox.this, SoundClipManager.class);
                    intent.putExtra("Action","Explore");
                    intent.putExtra("Index",0);
                    startActivityForResult(intent, ACTION_SC);
                }
            }
        });

        // Same three-way search toggle for voice filters; in local mode VoiceFilterManager opens
        // with Action "addNew".
        addVoiceFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                    startActivityForResult(intent, ACTION_VF);
                }
            }
        });

        // Requires sign-in. Cloud mode is left only when the full store (STORE_ALL) is showing and
        // the search field is hidden. Any other cloud view, and local mode, goes to the full store
        // listing.
        shopImageObjectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String username = getCurrentUserName();
                if (username==null){
                    promptLogin();
                    return;
                }

                // Leaving calls the loader's setDummScrollListener and refills the adapter from
                // local positions, then restores the local icons.
                if(showingCloudImageObjects &&
                        cloudImageObjectsLoader.category ==LoaderImageObjects.STORE_ALL && !searchTbIO.isShown()){
                    showingCloudImageObjects = false;
                    cloudImageObjectsLoader.setDummScrollListener();
                    showMylocalImageObjects();
                    shopImageObjectBtn.setImageResource(R.drawable.shopbag_48);
                    addImageObjectBtn.setImageResource(R.drawable.ic_action_new_32);
                    expandImageObjectBtn.setImageResource(R.drawable.expand_32);
                }else {
                    // Entering clears the adapter first, so local rows are not shown while the
                    // cloud listing loads.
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

                // The preview is stopped before the rows are rebuilt, because the playing row's
                // views are about to be replaced.
                stopSound();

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

                stopSound();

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

        // In cloud mode this loads the trending category into the current section. In local mode
        // it stops any preview and opens the manager in Explore mode.
        expandImageObjectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudImageObjects) {
                    getAllImageObjectsOnCloud(LoaderImageObjects.STORE_TRENDING);
                    shopImageObjectBtn.setImageResource(R.drawable.shopbag_48);
                }else {
                    stopSound();
                    Intent intent = new Intent(ToolBox.this, Image_Object_Manager.class);
                    intent.putExtra("calledFromEditor", false);
                    intent.putExtra("Action", "Explore");
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, ACTION_IO);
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
                    startActivityForResult(intent, ACTION_BG);
                }
            }
        });


        // Same as the image expand button, for clips: trending in cloud mode, SoundClipManager
        // Explore locally.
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
                    startActivityForResult(intent, ACTION_SC);
                }
            }
        });


        // Like the other sections, the manager is opened with Action "Explore" and the index.
        expandVoiceFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showingCloudVoiceFilters) {
                    getAllVoiceFiltersOnCloud(LoaderImageObjects.STORE_TRENDING);
                    shopVoiceFilterBtn.setImageResource(R.drawable.shopbag_48);
                }else {
                    stopSound();
                    Intent intent = new Intent(ToolBox.this, VoiceFilterManager.class);
                    intent.putExtra("Action", "Explore");
                    intent.putExtra("Index", 0);
                    startActivityForResult(intent, ACTION_VF);
                }
            }
        });

    }
    /**
     * Downloads the whole Objects node once and scores each object's lower-cased name against the
     * lower-cased query with FuzzySearch.ratio, from 0 to 100, storing the score on the object.
     * IDs scoring above 5 go to the loader under STORE_SEARCH. An empty node clears the list.
     */
    public void loadSearchedObjectsOnCloud(final String mQuery) {
        final Firebase fireBase = basePaths.getNodePath(basePaths.ImageObjects, "Objects");
        fireBase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                fireBase.removeEventListener(this);
                HashMap<String,ImageObject> map = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,ImageObject>>(){});
                if(map == null){
                    objectsGridAdapter.clear();
                    return;
                }
                String query = mQuery.trim().toLowerCase();
                ArrayList<String> filteredPicIds = new ArrayList<>();
                // keep only objects whose name loosely matches the query, but cache every object
                for(ImageObject obj:map.values()){
                    // Example: query "cat" against name "cats" scores 86 and is kept; a name
                    // sharing no letters scores 0 and is dropped.
                    if((obj.queryScore = FuzzySearch.ratio(query,obj.name.trim().toLowerCase())) > 5){
                        filteredPicIds.add(obj.ID);
                    }
                    // Every object is cached in the loader's map, matched or not, so later lookups
                    // by ID find it.
                    cloudImageObjectsLoader.imageObjects.put(obj.ID,obj);
                }
                cloudImageObjectsLoader.loadQuestions(filteredPicIds, LoaderImageObjects.STORE_SEARCH);
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {}
        });
    }
    /**
     * Same download-and-score search over the Backgrounds Objects node, loading matches above 5
     * into the background loader.
     */
    public void loadSearchedBackgroundsOnCloud(final String mQuery) {
        final Firebase fireBase = basePaths.getNodePath(basePaths.Backgrounds, "Objects");
        fireBase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                fireBase.removeEventListener(this);
                HashMap<String,BackgroundObject> map = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,BackgroundObject>>(){});
                if(map == null){
                    backgroundsAdapter.clear();
                    return;
                }
                String query = mQuery.trim().toLowerCase();
                ArrayList<String> filteredPicIds = new ArrayList<>();
                for(BackgroundObject obj:map.values()){
                    if((obj.queryScore = FuzzySearch.ratio(query,obj.name.trim().toLowerCase())) > 5){
                        filteredPicIds.add(obj.ID);
                    }
                    cloudBgObjectsLoader.objects.put(obj.ID,obj);
                }
                cloudBgObjectsLoader.loadObjects(filteredPicIds, LoaderImageObjects.STORE_SEARCH);
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {}
        });
    }

    /**
     * Same search over the SoundClips Objects node; matches go to the sound clip loader.
     */
    public void loadSearchedSoundClipsOnCloud(final String mQuery) {
        final Firebase fireBase = basePaths.getNodePath(basePaths.SoundClips, "Objects");
        fireBase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                fireBase.removeEventListener(this);
                HashMap<String,SoundClip> map = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,SoundClip>>(){});
                if(map == null){
                    soundClipsAdapter.clear();
                    return;
                }
                String query = mQuery.trim().toLowerCase();
                ArrayList<String> filteredIDs = new ArrayList<>();
                for(SoundClip obj:map.values()){
                    if((obj.queryScore = FuzzySearch.ratio(query,obj.name.trim().toLowerCase()))>5){
                        filteredIDs.add(obj.ID);
                    }
                    cloudSoundClipsLoader.objects.put(obj.ID,obj);
                }
                cloudSoundClipsLoader.loadObjects(filteredIDs, LoaderImageObjects.STORE_SEARCH);
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {}
        });
    }

    /**
     * Same search over the VoiceFilters Objects node; matches go to the voice filter loader.
     */
    public void loadSearchedVoiceFiltersOnCloud(final String mQuery) {
        final Firebase fireBase = basePaths.getNodePath(basePaths.VoiceFilters, "Objects");
        fireBase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                fireBase.removeEventListener(this);
                HashMap<String,DuckyDspObj> map = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,DuckyDspObj>>(){});
                if(map == null){
                    voiceFiltersAdapter.clear();
                    return;
                }
                String query = mQuery.trim().toLowerCase();
                ArrayList<String> filteredIDs = new ArrayList<>();
                for(DuckyDspObj obj:map.values()){
                    if((obj.queryScore = FuzzySearch.ratio(query,obj.name.trim().toLowerCase()))>5){
                        filteredIDs.add(obj.ID);
                    }
                    cloudVoiceFilterLoader.objects.put(obj.ID,obj);
                }
                cloudVoiceFilterLoader.loadObjects(filteredIDs, LoaderImageObjects.STORE_SEARCH);
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {}
        });
    }
    /**
     * Reads the last 10 entries of the ImageObjects All index (ID to ID). It puts LiveData's
     * starred IDs in front, removes IDs already in the local list, and passes the rest to the
     * loader under the requested category. The other kinds read their whole All index.
     */
    public void getAllImageObjectsOnCloud(final int category) {
        final Firebase fireBase = basePaths.getNodePath(basePaths.ImageObjects, "All");
        fireBase.limitToLast(10).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                fireBase.removeEventListener(this);
                HashMap<String,String> nMap = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,String>>(){});
                if(nMap != null){
                    ArrayList<String> cloudIDs = new ArrayList<>(nMap.values());
                    // Starred IDs are inserted at index 0 so they come first in the listing.
                    cloudIDs.addAll(0,ld.getStarredImageObjectsIds());
                    // Objects the user already has locally are not offered again in the store.
                    cloudIDs.removeAll(iObjecstsIds);
                    cloudImageObjectsLoader.loadQuestions(cloudIDs,category);
                }else{
                    objectsGridAdapter.clear();
                }
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {}
        });
    }

    /**
     * Whole Backgrounds All index, with starred backgrounds first and local IDs removed. An empty
     * index shows a toast and clears the list.
     */
    public void getAllBgObjectsOnCloud(final int category) {
        final Firebase fireBase = basePaths.getNodePath(basePaths.Backgrounds, "All");
        fireBase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                fireBase.removeEventListener(this);
                HashMap<String,String> nMap = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,String>>(){});
                if(nMap != null){
                    ArrayList<String> cloudIDs = new ArrayList<>(nMap.values());
                    cloudIDs.addAll(0,ld.getStarredBackgroundObjectIds());
                    cloudIDs.removeAll(bgObjecstsIds);
                    cloudBgObjectsLoader.loadObjects(cloudIDs,category);
                }else{
                    toast("its empty here");
                    backgroundsAdapter.clear();
                }
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {}
        });
    }

    /**
     * Whole SoundClips All index minus local clip IDs; no starred IDs are added for clips.
     */
    public void getAllSoundClipsOnCloud(final int category) {
        final Firebase fireBase = basePaths.getNodePath(basePaths.SoundClips, "All");
        fireBase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                fireBase.removeEventListener(this);
                HashMap<String,String> nMap = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,String>>(){});
                if(nMap != null){
                    ArrayList<String> listedIDs = new ArrayList<>(nMap.values());
                    listedIDs.removeAll(clipIds);
                    cloudSoundClipsLoader.loadObjects(listedIDs,category);
                }else{
                    soundClipsAdapter.clear();
                }
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {}
        });
    }

    /**
     * Whole VoiceFilters All index minus local filter IDs. The listener is single-value, so it
     * fires once without a manual removal.
     */
    public void getAllVoiceFiltersOnCloud(final int category) {
        final Firebase fireBase = basePaths.getNodePath(basePaths.VoiceFilters, "All");
        fireBase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                HashMap<String,String> nMap = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,String>>(){});
                if(nMap != null){
                    ArrayList<String> listedIDs = new ArrayList<>(nMap.values());
                    listedIDs.removeAll(dspIds);
                    cloudVoiceFilterLoader.loadObjects(listedIDs,category);
                }else{
                    voiceFiltersAdapter.clear();
                }
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {}
        });
    }

    /**
     * Lets the user name, price and publish an image object. Publishing requires a non-blank name
     * and a chosen price of 1, 2 or 3, where 0 means none chosen. It uploads the image, then
     * writes the object to ImageObjects/Objects, its ID to ImageObjects/All and to the user's
     * myImageObjectsIDs, and saves the object locally.
     */
    public void showPublishObjectDialog(final ImageObject io) {
        final Dialog publishDialog = new Dialog(this);
        publishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        publishDialog.setContentView(R.layout.dialog_publish_image_obj);
        publishDialog.setCanceledOnTouchOutside(false);

        final EditText nameTb = (EditText)publishDialog.findViewById(R.id.object_name_tv);
        final TextView instructionTV = (TextView)publishDialog.findViewById(R.id.instruction_tv);
        final Button priceOne = (Button)publishDialog.findViewById(R.id.price_one_dollar);
        final Button priceTwo = (Button)publishDialog.findViewById(R.id.price_two_dollar);
        final Button priceThree = (Button)publishDialog.findViewById(R.id.price_three_dollar);
        final ImageButton publishNowBtn = (ImageButton)publishDialog.findViewById(R.id.publish_now_btn);
        final ProgressBar pBar = (ProgressBar)publishDialog.findViewById(R.id.upload_progress_bar);
        DynamicHeightImageView view1 = (DynamicHeightImageView)publishDialog.findViewById(R.id.newlayerPreview);
        // The preview comes from the adapter's cache or else from TinyDB. If neither has it, a
        // toast is shown and the dialog returns unshown.
        Bitmap bitMap = objectsGridAdapter.getBitmapFromMemCache(io.imagePath);
        if(bitMap == null){
            bitMap = tinydb.getImage(io.imagePath);
            if(bitMap == null){
                toast("Image no longer exists");
                publishDialog.dismiss();
                return;
            }
        }
        view1.setImageBitmap(bitMap);
        nameTb.setText(io.name);
        final String myUserName = getCurrentUserName();

        view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePreviewDialog(io.imagePath);
            }
        });
        // The three price buttons behave like a radio group: the chosen one is disabled and the
        // other two enabled. The price is written straight into io.
        priceOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                io.price = 1;
                priceOne.setEnabled(false);
                priceTwo.setEnabled(true);
                priceThree.setEnabled(true);
            }
        });
        priceTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                io.price = 2;
                priceOne.setEnabled(true);
                priceTwo.setEnabled(false);
                priceThree.setEnabled(true);
            }
        });
        priceThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                io.price = 3;
                priceOne.setEnabled(true);
                priceTwo.setEnabled(true);
                priceThree.setEnabled(false);
            }
        });
        publishNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank name bounces the name box and nothing is uploaded.
                if(nameTb.getText().toString().trim().isEmpty()){
                    YoYo.with(Techniques.Bounce).duration(300).playOn(nameTb);
                    return;
                }
                // Price 0 means no button was pressed; all three buttons animate to prompt a
                // choice.
                if(io.price == 0){
                    YoYo.with(Techniques.Bounce).duration(300).playOn(priceOne);
                    YoYo.with(Techniques.Tada).duration(300).playOn(priceTwo);
                    YoYo.with(Techniques.Wobble).duration(300).playOn(priceThree);
                    return;
                }
                hideKeyboard();
                rotateBtn(publishNowBtn);
                instructionTV.setVisibility(View.GONE);
                pBar.setVisibility(View.VISIBLE);

                io.creatorName = myUserName;
                io.postTime = Calendar.getInstance();
                io.externalStorageDirectory = Environment.getExternalStorageDirectory().getPath();

                // Objects published by the creator account are marked as stock. Buy dialogs then
                // show a check mark and download them without payment.
                if(myUserName.equals("creator")){
                    io.origin = ImageObject.STOCK;
                }

                // The name box is read again on success, so the name saved is the one in the box
                // when the upload finishes.
                final UploadTask up = picUploader.uploadFile(io.imagePath, null);
                up.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // The uploaded file's storage name becomes imageFileID, the key buyers use
                        // to get its download URL.
                        String imgName = up.getResult().getStorage().getName();
                        io.imageFileID = imgName;
                        io.published = true;
                        io.name = nameTb.getText().toString().trim();
                        basePaths.getNodePath(basePaths.ImageObjects, "Objects").child(io.ID).setValue(io);
                        basePaths.getNodePath(basePaths.ImageObjects, "All").child(io.ID).setValue(io.ID);
                        basePaths.getNodePath(basePaths.Users, myUserName, "myImageObjectsIDs").child(io.ID).setValue(io.ID);
                        iObjecstsMap.put(io.ID,io);
                        tinydb.putObject(io.ID, io);

                        stopRotatingBtn(publishNowBtn);
                        hideKeyboard();
                        publishDialog.dismiss();
                        toast("Published!");

                        closeActivityIfStartedForPublish();
                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {

                            }
                        });
                    }
                });
                up.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        toast("Check your internet connection and try again");
                    }
                });
                up.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        // Progress is a percentage, e.g. 512 of 2048 bytes gives 25.0, which the
                        // bar receives as the int 25.
                        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot
                                .getTotalByteCount();
                        System.out.println("Upload is " + progress + "% done");
                        pBar.setProgress((int) progress);
                    }
                });
            }
        });

        // Continues the publishing queue only when publishToonTools set pubUser.
        publishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(pubUser!= null){
                    publishNextObjOnQue();
                }
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(publishDialog.getWindow().getAttributes());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Full width, and screenHeight/1.8 high: 1920 gives 1066.
        params.height = (int)(((float)screenHeight)/1.8f);

        publishDialog.show();
        publishDialog.getWindow().setAttributes(params);
    }

    
    /**
     * Shows a store object with its price and a buy/download button that stays disabled until the
     * signed-in user's record is read. The first price text reflects only stock and subscription
     * status. The user record then decides ownership: owned IDs and stock objects show a check,
     * subscribers see $0, and a wallet total at or above the price sets payingFromWallet.
     */
    public void showBuyObjectDialog(final ImageObject imageObject) {
        final Dialog purchasObjDialog = new Dialog(this);
        purchasObjDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        purchasObjDialog.setContentView(R.layout.dialog_purchas_image_object);
        purchasObjDialog.setCanceledOnTouchOutside(false);

        final TextView nameTV = (TextView) purchasObjDialog.findViewById(R.id.object_name_tv);
        final TextView priceTV = (TextView) purchasObjDialog.findViewById(R.id.object_price_tv);
        final ImageButton buyNowBtn = (ImageButton) purchasObjDialog.findViewById(R.id.publish_now_btn);
        final SimpleRatingBar ratingBar = (SimpleRatingBar) purchasObjDialog.findViewById(R.id.rating_bar);
        mdownloadButtonClicked = false;

        buyNowBtn.setEnabled(false);
        nameTV.setText(imageObject.name);
        // Preliminary label shown while the user record loads; the callback below may overwrite
        // it.
        if (imageObject.origin.equals(ImageObject.STOCK)) {
            priceTV.setText("\u2713");
        } else {
            if (bp.isSubscribed("all_objects_subscription")) {
                priceTV.setText("$0");
            } else {
                priceTV.setText("$" + imageObject.price);
            }
        }

        // The creator can rate objects via a long press on the name
        if (getCurrentUserName() != null && getCurrentUserName().equals("creator")) {
            ratingBar.setRating(imageObject.rankPriority);
            nameTV.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    nameTV.setVisibility(View.GONE);
                    ratingBar.setVisibility(View.VISIBLE);
                    return true;
                }
            });
            // A rating change by the creator writes rankPriority as an int, adds the object to the
            // Starred index when the rating is above 0 and removes it at 0. Programmatic changes
            // (fromUser false) are ignored.
            ratingBar.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                    if (!fromUser) {
                        return;
                    }
                    basePaths.getNodePath(basePaths.ImageObjects, "Objects", imageObject.ID).child("rankPriority").setValue((int) rating);
                    if (rating > 0) {
                        basePaths.getNodePath(basePaths.Starred, "ImageObjects", imageObject.ID).setValue(imageObject.ID);
                    } else {
                        basePaths.getNodePath(basePaths.Starred, "ImageObjects", imageObject.ID).setValue(null);
                    }
                }
            });
        }

        final DynamicHeightImageView newLayerTv = (DynamicHeightImageView) purchasObjDialog.findViewById(R.id.newlayerPreview);
        // The preview loads by cloud file ID through Dicasso.
        dicasso.setImageOntoDc2(imageObject.imageFileID, newLayerTv);

        // Logic to determine which button appears
        final String curUsName = getCurrentUserName();
        payingFromWallet = false;

        // Ownership is decided from the live user record, not from local lists, so objects bought
        // on another device show as owned.
        basePaths.getNodePath(basePaths.Users).child(curUsName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                final User connectUsr = snapshot.getValue(User.class);
                if (connectUsr == null) {
                    toast("Check your internet connection and try again");
                    return;
                }
                // The owned map is keyed by object ID, as written by allotPurchaseData and the
                // publish dialogs.
                boolean alreadyOwned = connectUsr.myImageObjectsIDs.containsKey(imageObject.ID);
                if (!alreadyOwned) {
                    if (imageObject.origin.equals(ImageObject.STOCK)) {
                        alreadyOwned = true;
                        priceTV.setText("\u2713");
                    } else {
                        if (bp.isSubscribed("all_objects_subscription")) {
                            priceTV.setText("$0");
                        } else {
                            if (myBankTotal >= imageObject.price) { // paying from wallet
                                payingFromWallet = true;
                                priceTV.setText("$" + imageObject.price);
                            } else {
                                priceTV.setText("$" + imageObject.price);
                            }
                        }
                    }
                } else {
                    alreadyOwned = true;
                    priceTV.setText("\u2713");
                }

                // The button is enabled only after the user record arrives; if the read fails it
                // stays disabled.
                buyNowBtn.setEnabled(true);
                final boolean finalAlreadyOwned = alreadyOwned;
                buyNowBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mdownloadButtonClicked = true;
                        // The object is marked DOWNLOADED before any download, so the locally
                        // saved copy carries that origin.
                        imageObject.origin = ImageObject.DOWNLOADED;

                        // Owned objects and those published by the creator account download
                        // directly. Otherwise the object and button are stored for the billing
                        // callbacks, and payment goes through the wallet or the Play product that
                        // matches the price.
                        if (finalAlreadyOwned || imageObject.creatorName.equals("creator")) {
                            buyNowBtn.setEnabled(false);
                            startDownloadingObject(imageObject);
                        } else {
                            purchasedObj = imageObject;
                            buyNowBtn.setEnabled(false);
                            clickedPurchaseBtn = buyNowBtn;
                            if (payingFromWallet) {
                                processPurchasedObject(true, null, null);
                            } else { // Purchasing from Google play
                                // Prices 1, 2 and 3 map to the product IDs buy_object_1d,
                                // buy_object_2d and buy_object_3d. Any other price starts no
                                // purchase, and the button stays disabled.
                                if (imageObject.price == 1) {
                                    bp.purchase(myActivity, "buy_object_1d");
                                } else if (imageObject.price == 2) {
                                    bp.purchase(myActivity, "buy_object_2d");
                                } else if (imageObject.price == 3) {
                                    bp.purchase(myActivity, "buy_object_3d");
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });

        newLayerTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEnlargeDialog(imageObject.imageFileID);
            }
        });

        purchasObjDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                priceTV.getText().toString().trim();
                mdownloadButtonClicked = false;
            }
        });

        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(purchasObjDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Full width, half the screen height: 1920 gives 960.
        lp.height = (int) ((screenHeight / 2.0F));

        purchasObjDialog.show();
        purchasObjDialog.getWindow().setAttributes(lp);
    }


    /**
     * Same flow as showPublishObjectDialog, for backgrounds: it writes under Backgrounds and the
     * user's myBackgroundsIDs. The creator account's backgrounds become stock.
     */
    public void showPublishBgDialog(final BackgroundObject bgObject) {
        final Dialog purchasObjDialog = new Dialog(this);
        purchasObjDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        purchasObjDialog.setContentView(R.layout.dialog_publish_image_obj);
        purchasObjDialog.setCanceledOnTouchOutside(false);

        final EditText nameTb = (EditText) purchasObjDialog.findViewById(R.id.object_name_tv);
        final TextView instructionTV = (TextView) purchasObjDialog.findViewById(R.id.instruction_tv);
        final Button priceOne = (Button) purchasObjDialog.findViewById(R.id.price_one_dollar);
        final Button priceTwo = (Button) purchasObjDialog.findViewById(R.id.price_two_dollar);
        final Button priceThree = (Button) purchasObjDialog.findViewById(R.id.price_three_dollar);
        final ImageButton publishNowBtn = (ImageButton) purchasObjDialog.findViewById(R.id.publish_now_btn);
        final ProgressBar pBar = (ProgressBar) purchasObjDialog.findViewById(R.id.upload_progress_bar);
        final FrameLayout picFrame = (FrameLayout) purchasObjDialog.findViewById(R.id.insert_preview_holder);

        final DynamicHeightImageView newlayerPreview = (DynamicHeightImageView) purchasObjDialog.findViewById(R.id.newlayerPreview);
        Bitmap loadedBitmap = backgroundsAdapter.getBitmapFromMemCache(bgObject.imagePath);
        if (loadedBitmap == null) {
            loadedBitmap = tinydb.getImage(bgObject.imagePath);
            if (loadedBitmap == null) {
                toast("Image no longer exists");
                purchasObjDialog.dismiss();
                return;
            }
        }

        // The preview frame follows the image's orientation. An image wider than tall fills the
        // width with wrap-content height; otherwise it fills the height.
        FrameLayout.LayoutParams frameParams = null;
        if (loadedBitmap.getWidth() > loadedBitmap.getHeight()) {
            frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        } else {
            frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }

        frameParams.gravity = Gravity.CENTER;
        newlayerPreview.setLayoutParams(frameParams);
        picFrame.setLayoutParams(frameParams);
        newlayerPreview.setImageBitmap(loadedBitmap);

        nameTb.setText(bgObject.name);
        final String myUserName = getCurrentUserName();

        newlayerPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePreviewDialog(bgObject.imagePath);
            }
        });

        priceOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bgObject.price = 1;
                priceOne.setEnabled(false);
                priceTwo.setEnabled(true);
                priceThree.setEnabled(true);
            }
        });

        priceTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bgObject.price = 2;
                priceOne.setEnabled(true);
                priceTwo.setEnabled(false);
                priceThree.setEnabled(true);
            }
        });

        priceThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bgObject.price = 3;
                priceOne.setEnabled(true);
                priceTwo.setEnabled(true);
                priceThree.setEnabled(false);
            }
        });

        publishNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String objName = nameTb.getText().toString().trim();
                if (objName.isEmpty()) {
                    YoYo.with(Techniques.Bounce).duration(300).playOn(nameTb);
                    return;
                } else if (bgObject.price == 0) {
                    YoYo.with(Techniques.Bounce).duration(300).playOn(priceOne);
                    YoYo.with(Techniques.Tada).duration(300).playOn(priceTwo);
                    YoYo.with(Techniques.Wobble).duration(300).playOn(priceThree);
                    return;
                } else {
                    hideKeyboard();
                    rotateBtn(publishNowBtn);
                    instructionTV.setVisibility(View.GONE);
                    pBar.setVisibility(View.VISIBLE);
                    bgObject.creatorName = myUserName;
                    bgObject.postTime = Calendar.getInstance();
                    bgObject.externalStorageDirectory = Environment.getExternalStorageDirectory().getPath();
                    if (myUserName.equals("creator")) {
                        bgObject.origin = BackgroundObject.STOCK;
                    }

                    // The upload reads the file at the background's local imagePath; its storage
                    // name becomes imageFileID on success.
                    final UploadTask uploadTask = picUploader.uploadFile(bgObject.imagePath, null);
                    uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            String fileName = uploadTask.getResult().getStorage().getName();
                            bgObject.imageFileID = fileName;
                            bgObject.published = true;
                            bgObject.name = nameTb.getText().toString().trim();
                            basePaths.getNodePath(basePaths.Backgrounds, "Objects").child(bgObject.ID).setValue(bgObject);
                            basePaths.getNodePath(basePaths.Backgrounds, "All").child(bgObject.ID).setValue(bgObject.ID);
                            basePaths.getNodePath(basePaths.Users, myUserName, "myBackgroundsIDs").child(bgObject.ID).setValue(bgObject.ID);
                            bgObjecstsMap.put(bgObject.ID, bgObject);
                            tinydb.putObject(bgObject.ID, bgObject);
                            stopRotatingBtn(publishNowBtn);
                            hideKeyboard();
                            purchasObjDialog.dismiss();
                            toast("Published!");
                            closeActivityIfStartedForPublish();

                            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                @Override
                                public void doInUIThread() {
                                }
                            });

                        }
                    });
                    uploadTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            toast("Check your internet connection and try again");
                        }
                    });

                    uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                            System.out.println("Upload is " + progress + "% done");
                            pBar.setProgress((int) progress);
                        }
                    });
                }
            }
        });

        purchasObjDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (pubUser != null) {
                    publishNextObjOnQue();
                }
            }
        });

        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(purchasObjDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = (int) ((screenHeight / 2.0F));

        purchasObjDialog.show();
        purchasObjDialog.getWindow().setAttributes(lp);
    }

    /**
     * Same ownership and payment flow as showBuyObjectDialog, using myBackgroundsIDs. The
     * preview's layout depends on the image's orientation, so a background job first loads the
     * image.
     */
    public void showBuyBgObjectDialog(final BackgroundObject bgObject) {
        final Dialog purchasObjDialog = new Dialog(this);
        purchasObjDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        purchasObjDialog.setContentView(R.layout.dialog_purchas_image_object);
        purchasObjDialog.setCanceledOnTouchOutside(false);

        final TextView nameTV = (TextView) purchasObjDialog.findViewById(R.id.object_name_tv);
        final TextView priceTV = (TextView) purchasObjDialog.findViewById(R.id.object_price_tv);
        final ImageButton buyNowBtn = (ImageButton) purchasObjDialog.findViewById(R.id.publish_now_btn);
        final FrameLayout picFrame = (FrameLayout) purchasObjDialog.findViewById(R.id.insert_preview_holder);
        final SimpleRatingBar ratingBar = (SimpleRatingBar) purchasObjDialog.findViewById(R.id.rating_bar);

        mdownloadButtonClicked = false;
        buyNowBtn.setEnabled(false);
        nameTV.setText(bgObject.name);
        if (bgObject.origin.equals(BackgroundObject.STOCK)) {
            priceTV.setText("\u2713");
        } else {
            if (bp.isSubscribed("all_objects_subscription")) {
                priceTV.setText("$0");
            } else {
                priceTV.setText("$" + bgObject.price);
            }
        }

        if (getCurrentUserName().equals("creator")) {
            //Makeit so long press on dialog shows rating widget
            ratingBar.setRating(bgObject.rankPriority);
            nameTV.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    nameTV.setVisibility(View.GONE);
                    ratingBar.setVisibility(View.VISIBLE);
                    return true;
                }
            });

            ratingBar.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                    if (!fromUser) {
                        return;
                    }
                    basePaths.getNodePath(basePaths.Backgrounds, "Objects", bgObject.ID).child("rankPriority").setValue((int) rating);
                    if (rating > 0) {
                        basePaths.getNodePath(basePaths.Starred, "Backgrounds", bgObject.ID).setValue(bgObject.ID);
                    } else {
                        basePaths.getNodePath(basePaths.Starred, "Backgrounds", bgObject.ID).setValue(null);
                    }

                }
            });
        }

        final DynamicHeightImageView newLayerTv = (DynamicHeightImageView) purchasObjDialog.findViewById(R.id.newlayerPreview);
        // The job loads the image from the URI that Dicasso already cached for imageFileID.
        // Without a cached URI the dialog is dismissed.
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            Bitmap switchImage;

            @Override
            public void doOnBackground() {
                Uri cached = dicasso.uriHashMap.get(bgObject.imageFileID);
                if (cached == null) {
                    purchasObjDialog.dismiss();
                    return;
                }
                // Picasso's get() blocks until the image is loaded, which is why it runs in a
                // background job.
                try {
                    switchImage = Picasso.with(context).load(cached).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (switchImage == null) {
                    return;
                }

                // Landscape images fill the width, and portrait or square ones fill the height, as
                // in the publish dialog.
                final FrameLayout.LayoutParams frameParams = switchImage.getWidth() > switchImage.getHeight() ? new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT) :
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);

                // Layout changes must happen on the main thread, so they are posted there with the
                // Dicasso load.
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        frameParams.gravity = Gravity.CENTER;
                        newLayerTv.setLayoutParams(frameParams);
                        picFrame.setLayoutParams(frameParams);
                        dicasso.setImageOntoDc2(bgObject.imageFileID, newLayerTv);
                    }
                });
            }
        });
        // Logic to determine which button appears

        payingFromWallet = false;
        final String curUsName = getCurrentUserName();

        // curUsName must be non-null here; the ownership read below uses it as a child key.
        basePaths.getNodePath(basePaths.Users).child(curUsName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                final User connectUsr = snapshot.getValue(User.class);
                if (connectUsr == null) {
                    toast("Check your internet connection and try again");
                    return;
                }
                boolean alreadyOwned = connectUsr.myBackgroundsIDs.containsKey(bgObject.ID);
                if (!alreadyOwned) {
                    if (bgObject.origin.equals(BackgroundObject.STOCK)) {
                        alreadyOwned = true;
                        priceTV.setText("\u2713");
                    } else {

                        if (bp.isSubscribed("all_objects_subscription")) { // you own all the objects at this point
                            priceTV.setText("$0");
                        } else {
                            if (myBankTotal >= bgObject.price) {
                                payingFromWallet = true;
                                priceTV.setText("$" + bgObject.price);
                            } else {
                                priceTV.setText("$" + bgObject.price);
                            }
                        }
                    }
                } else {
                    alreadyOwned = true;
                    priceTV.setText("\u2713");
                }

                buyNowBtn.setEnabled(true);
                final boolean finalAlreadyOwned = alreadyOwned;
                // The click follows the same rules as the image buy dialog, storing purchasedObj
                // and the button before billing.
                buyNowBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mdownloadButtonClicked = true;
                        bgObject.origin = BackgroundObject.DOWNLOADED;

                        if (finalAlreadyOwned || bgObject.creatorName.equals("creator")) {
                            buyNowBtn.setEnabled(false);
                            startDownloadingObject(bgObject);
                        } else {
                            purchasedObj = bgObject;
                            buyNowBtn.setEnabled(false);
                            clickedPurchaseBtn = buyNowBtn;
                            if (payingFromWallet) {
                                processPurchasedObject(true, null, null);
                            } else { // Purchasing from Google play
                                if (bgObject.price == 1) {
                                    bp.purchase(myActivity, "buy_object_1d");
                                } else if (bgObject.price == 2) {
                                    bp.purchase(myActivity, "buy_object_2d");
                                } else if (bgObject.price == 3) {
                                    bp.purchase(myActivity, "buy_object_3d");
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });

        newLayerTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEnlargeDialog(bgObject.imageFileID);
            }
        });

        purchasObjDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                priceTV.getText().toString().trim();
                mdownloadButtonClicked = false;
            }
        });

        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(purchasObjDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = (int) ((screenHeight / 2.0F));

        purchasObjDialog.show();
        purchasObjDialog.getWindow().setAttributes(lp);
    }

    // Shows the dialog for naming, pricing and publishing a sound clip
    public void showPublishSoundClipDialog(final SoundClip sc){

        // Any preview is stopped first, because the dialog's own widget can play the clip.
        // Publishing uploads the icon and the sound as two tasks that share the progress bar. Each
        // success writes the full clip record, so the one that finishes second writes a record
        // holding both file IDs.
        stopSound();

        final Dialog publishDialog = new Dialog(this);
        publishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        publishDialog.setContentView(R.layout.dialog_publish_soundclip);
        publishDialog.setCanceledOnTouchOutside(false);

        final EditText nameTb = (EditText) publishDialog.findViewById(R.id.object_name_tv);
        final TextView instructionTV = (TextView) publishDialog.findViewById(R.id.instruction_tv);

        final Button priceOne = (Button) publishDialog.findViewById(R.id.price_one_dollar);
        final Button priceTwo = (Button) publishDialog.findViewById(R.id.price_two_dollar);
        final Button priceThree = (Button) publishDialog.findViewById(R.id.price_three_dollar);

        final ImageButton publishNowBtn = (ImageButton) publishDialog.findViewById(R.id.publish_now_btn);

        final ProgressBar pBar = (ProgressBar) publishDialog.findViewById(R.id.upload_progress_bar);

        FrameLayout frontView = (FrameLayout) publishDialog.findViewById(R.id.frontView);
        // The preview row is full width and screenHeight/12 high: 1920 gives 160.
        makeWIdgetMatchParentSC(frontView);

        TextView slotNameTV = (TextView) publishDialog.findViewById(R.id.sound_clip_name_textview);
        ImageView clipIcon = (ImageView) publishDialog.findViewById(R.id.sound_clip_icon);
        slotNameTV.setText(sc.name);
        Bitmap iconBitmap = soundClipsAdapter.getBitmapFromMemCache(sc.iconPath);

        if (iconBitmap == null){
            iconBitmap = tinydb.getImage(sc.iconPath);
            if (iconBitmap == null){
                toast("Image no longer exists");
                publishDialog.dismiss();
                return;
            }
        }

        clipIcon.setImageBitmap(iconBitmap);
        nameTb.setText(sc.name);

        final String myUserName = getCurrentUserName();

        // Tapping the widget plays the local sound; playingFromDialog keeps the list's per-row
        // flags untouched.
        frontView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playingFromDialog = true;
                handleClickedSoundCLip(sc, publishDialog, false);
            }
        });

        priceOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sc.price = 1;
                priceOne.setEnabled(false);
                priceTwo.setEnabled(true);
                priceThree.setEnabled(true);

            }
        });

        priceTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sc.price = 2;
                priceOne.setEnabled(true);
                priceTwo.setEnabled(false);
                priceThree.setEnabled(true);
            }


        });

        priceThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sc.price = 3;
                priceOne.setEnabled(true);
                priceTwo.setEnabled(true);
                priceThree.setEnabled(false);
            }

        });

        publishNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same checks as the image dialog: a blank name or price 0 only animates, and
                // nothing uploads.
                if (nameTb.getText().toString().trim().isEmpty()) {
                    YoYo.with(Techniques.Bounce).duration(300).playOn(nameTb);

                } else if (sc.price == 0) {
                    YoYo.with(Techniques.Bounce).duration(300).playOn(priceOne);
                    YoYo.with(Techniques.Tada).duration(300).playOn(priceTwo);
                    YoYo.with(Techniques.Wobble).duration(300).playOn(priceThree);
                } else {
                    hideKeyboard();
                    rotateBtn(publishNowBtn);
                    instructionTV.setVisibility(View.GONE);
                    pBar.setVisibility(View.VISIBLE);

                    sc.creatorName = myUserName;
                    sc.postTime = Calendar.getInstance();
                    sc.externalStorageDirectory = Environment.getExternalStorageDirectory().getPath();

                    // Clips published by the creator account count as stock clips
                    if (myUserName.equals("creator")) {
                        sc.origin = SoundClip.STOCK;
                    }

                    //upload Image File
                    final UploadTask up = picUploader.uploadFile(sc.iconPath, null);
                    // Icon upload: its success sets imageFileID, saves the record in the cloud and
                    // locally, dismisses the dialog and shows the toast.
                    up.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            String imageFileID = up.getResult().getStorage().getName();
                            sc.imageFileID = imageFileID;
                            sc.published = true;
                            sc.name = nameTb.getText().toString().trim();

                            // store the clip under SoundClips and in the user's clip list
                            basePaths.getNodePath(basePaths.SoundClips, "Objects")
                                    .child(sc.ID).setValue(sc);
                            basePaths.getNodePath(basePaths.SoundClips, "All")
                                    .child(sc.ID).setValue(sc.ID);

                            basePaths.getNodePath(basePaths.Users, myUserName, "mySoundClipsIDs")
                                    .child(sc.ID).setValue(sc.ID);

                            clipsMap.put(sc.ID, sc);
                            tinydb.putObject(sc.ID, sc);
                            publishDialog.dismiss();
                            toast("Published!");
                            closeActivityIfStartedForPublish();
                        }
                    });
                    up.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            toast("Check your internet connection and try again");
                        }
                    });

                    up.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                            System.out.println("Upload is " + progress + "% done");
                            pBar.setProgress((int) progress);
                        }
                    });

                    //upload Sound File
                    final UploadTask up2 = picUploader.uploadFile(sc.soundPath, null);
                    // Sound upload: its success sets soundFileID and writes the same nodes again,
                    // this time also stopping the spinner.
                    up2.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            String soundFileID = up2.getResult().getStorage().getName();
                            sc.soundFileID = soundFileID;
                            sc.published = true;
                            sc.name = nameTb.getText().toString().trim();

                            // store the clip under SoundClips and in the user's clip list
                            basePaths.getNodePath(basePaths.SoundClips, "Objects")
                                    .child(sc.ID).setValue(sc);
                            basePaths.getNodePath(basePaths.SoundClips, "All")
                                    .child(sc.ID).setValue(sc.ID);

                            basePaths.getNodePath(basePaths.Users, myUserName, "mySoundClipsIDs")
                                    .child(sc.ID).setValue(sc.ID);

                            clipsMap.put(sc.ID, sc);
                            tinydb.putObject(sc.ID, sc);
                            stopRotatingBtn(publishNowBtn);
                            publishDialog.dismiss();
                            toast("Published!");
                            closeActivityIfStartedForPublish();

                            hideKeyboard();

                            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                @Override
                                public void doInUIThread() {
                                }
                            });
                        }
                    });
                    up2.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            toast("Check your internet connection and try again");
                        }
                    });

                    up2.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                            System.out.println("Upload is " + progress + "% done");
                            pBar.setProgress((int) progress);
                        }
                    });
                }
            }
        });

        // Dismissal stops any preview and, when pubUser is set, moves on to the next queued
        // object.
        publishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopSound();
                if (pubUser != null){
                    publishNextObjOnQue();
                }
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(publishDialog.getWindow().getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Half the screen height, full width.
        lp.height = (int)((float)screenHeight / 2f);
        publishDialog.show();
        publishDialog.getWindow().setAttributes(lp);
    }

    /**
     * Stops playback and starts resolving and preparing the clip's sound URL in the background, so
     * the preview can start sooner. Ownership and payment follow the image buy dialog's rules,
     * using mySoundClipsIDs.
     */
    public void showBuySoundClipDialog(final SoundClip sc){

        stopSound();
        // Preloading replaces the shared player after stopSound above has released the old one.
        startPreloadingSound(sc.soundFileID);

        final Dialog buyDialog = new Dialog(this);
        buyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyDialog.setContentView(R.layout.dialog_purchase_soundclip);
        buyDialog.setCanceledOnTouchOutside(false);

        TextView nameTv = (TextView) buyDialog.findViewById(R.id.object_name_tv);
        final TextView priceTV = (TextView) buyDialog.findViewById(R.id.object_price_tv);
        final ImageButton buyNowBtn = (ImageButton) buyDialog.findViewById(R.id.publish_now_btn);

        FrameLayout frontView = (FrameLayout) buyDialog.findViewById(R.id.frontView);
        makeWIdgetMatchParentSC(frontView);

        TextView slotNameTV = (TextView) buyDialog.findViewById(R.id.sound_clip_name_textview);
        ImageView clipIcon = (ImageView) buyDialog.findViewById(R.id.sound_clip_icon);
        slotNameTV.setText(sc.name);
        // The icon loads by cloud file ID; the widget streams the sound by soundFileID when
        // tapped.
        dicasso.setImageOntoDc2(sc.imageFileID, clipIcon);

        frontView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playingFromDialog = true;
                handleClickedSoundCLip(sc, buyDialog, true);
            }
        });

        mdownloadButtonClicked = false;
        buyNowBtn.setEnabled(false);

        nameTv.setText(sc.name);

        if (sc.origin.equals(SoundClip.STOCK)){
            priceTV.setText("\u2713");
        } else if (bp.isSubscribed("all_objects_subscription")) {
            priceTV.setText("$0");
        } else {
            priceTV.setText("$" + sc.price);
        }

        payingFromWallet = false;

        String myUserName = getCurrentUserName();
        // myUserName is the child key for the user read; the store is reached after the shop
        // buttons' sign-in check.
        basePaths.getNodePath(basePaths.Users).child(myUserName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User user = dataSnapshot.getValue(User.class);
                if (user == null){
                    toast("Check your internet connection and try again");
                    return;
                }

                boolean alreadyOwned = false;

                // An owned ID or a stock clip shows a check and downloads without payment;
                // otherwise subscription, wallet or Play price applies.
                if (user.mySoundClipsIDs.containsKey(sc.ID)){
                    priceTV.setText("\u2713");
                    alreadyOwned = true;
                } else if (sc.origin.equals(SoundClip.STOCK)){
                    priceTV.setText("\u2713");
                    alreadyOwned = true;
                } else {
                    if (bp.isSubscribed("all_objects_subscription")) {
                        priceTV.setText("$0");
                    } else {
                        if ( myBankTotal >= sc.price ){
                            payingFromWallet = true;
                            priceTV.setText("$" + sc.price);
                        } else {
                            priceTV.setText("$" + sc.price);
                        }
                    }
                }

                buyNowBtn.setEnabled(true);
                final boolean finalAlreadyOwned = alreadyOwned;
                // Same click rules as the other buy dialogs: direct download for owned or creator
                // clips, else wallet or the product for the price.
                buyNowBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mdownloadButtonClicked = true;
                        sc.origin = ImageObject.DOWNLOADED;
                        if (finalAlreadyOwned || sc.creatorName.equals("creator")){
                            buyNowBtn.setEnabled(false);
                            startDownloadingObject(sc);
                        } else {
                            purchasedObj = sc;
                            buyNowBtn.setEnabled(false);
                            clickedPurchaseBtn = buyNowBtn;
                            if (payingFromWallet){
                                processPurchasedObject(true, null, null);
                            } else {
                                if (sc.price == 1){
                                    bp.purchase(myActivity, "buy_object_1d");
                                } else if (sc.price == 2){
                                    bp.purchase(myActivity, "buy_object_2d");
                                } else if (sc.price == 3){
                                    bp.purchase(myActivity, "buy_object_3d");
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onCancelled(FirebaseError databaseError) {

            }
        });



        buyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopSound();
                mdownloadButtonClicked = false;
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(buyDialog.getWindow().getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = (int)((float)screenHeight / 2f);
        buyDialog.show();
        buyDialog.getWindow().setAttributes(lp);
    }

    // Code for Voice Filter Publish Dialog
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void showPublishVoiceFilterDialog(final DuckyDspObj io)
    {
        // Stops any preview, then builds the publish dialog for a voice filter. Publishing uploads
        // three files: the icon, the modified sound and the test sound. Each success writes the
        // full record, and the two sound successes also stop the spinner and dismiss the dialog.
        stopSound();

        final Dialog publishDialog = new Dialog(this);

        publishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        publishDialog.setContentView(R.layout.dialog_publish_voicefilter);
        publishDialog.setCanceledOnTouchOutside(false);

        final EditText nameTb = (EditText) publishDialog.findViewById(R.id.object_name_tv);
        final TextView instructionTV = (TextView) publishDialog.findViewById(R.id.instruction_tv);
        final Button priceOneDollarBtn = (Button) publishDialog.findViewById(R.id.price_one_dollar);
        final Button priceTwoDollarBtn = (Button) publishDialog.findViewById(R.id.price_two_dollar);
        final Button priceThreeDollarBtn = (Button) publishDialog.findViewById(R.id.price_three_dollar);
        final ImageButton publishNowBtn = (ImageButton) publishDialog.findViewById(R.id.publish_now_btn);
        final ProgressBar pBar = (ProgressBar) publishDialog.findViewById(R.id.upload_progress_bar);

        final LinearLayout layout = (LinearLayout) publishDialog.findViewById(R.id.toolbox_filter_widget);
        // The widget is full width and screenHeight/6 high: 1920 gives 320.
        makeWIdgetMatchParentVF(layout);

        final TextView filtNameTV = (TextView) publishDialog.findViewById(R.id.filter_name_tv);
        final ImageView filterIconIv = (ImageView)publishDialog.findViewById(R.id.filter_icon);
        // set filter name
        filtNameTV.setText(io.name);
        Bitmap bitmap = voiceFiltersAdapter.getBitmapFromMemCache(io.iconPath);
        if(bitmap==null)// the image was not present in the cache, load it from storage
        {
            bitmap = tinydb.getImage(io.iconPath);
            if(bitmap == null) // the image no longer exists
                {
                    toast("Image no longer exists");
                    publishDialog.dismiss();
                    return;
                }
         }

        filterIconIv.setImageBitmap(bitmap);
        nameTb.setText(io.name);

        final String myUserName = getCurrentUserName();

        // Tapping plays the local modified sound through handleClickedVoiceFilter, without
        // touching the list's per-row flags.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                playingFromDialog = true;
                handleClickedVoiceFilter(io, publishDialog, false);
            }
        });
        priceOneDollarBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                io.price = 1;
                priceOneDollarBtn.setEnabled(false);
                priceTwoDollarBtn.setEnabled(true);
                priceThreeDollarBtn.setEnabled(true);
            }
        });
        priceTwoDollarBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                io.price = 2;
                priceOneDollarBtn.setEnabled(true);
                priceTwoDollarBtn.setEnabled(false);
                priceThreeDollarBtn.setEnabled(true);
            }
        });
        priceThreeDollarBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                io.price = 3;
                priceOneDollarBtn.setEnabled(true);
                priceTwoDollarBtn.setEnabled(true);
                priceThreeDollarBtn.setEnabled(false);
            }
        });

        // A blank name bounces the name box, and price 0 animates the three price buttons; either
        // way nothing uploads.
        publishNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    if(nameTb.getText().toString().trim().isEmpty())
                    {
                        YoYo.with(Techniques.Bounce).duration(300).playOn(nameTb);
                        return;
                    }
                    if (io.price == 0) {
                        YoYo.with(Techniques.Bounce).duration(300).playOn(priceOneDollarBtn);
                        YoYo.with(Techniques.Tada).duration(300).playOn(priceTwoDollarBtn);
                        YoYo.with(Techniques.Wobble).duration(300).playOn(priceThreeDollarBtn);
                        return;
                    }

                    // hide keyboard if it was open
                    hideKeyboard();
                    // make the publish button rotate and start animating
                    rotateBtn(publishNowBtn);
                    // hide the instruction text view
                    instructionTV.setVisibility(View.GONE);
                    // show the upload progress bar
                    pBar.setVisibility(View.VISIBLE);

                    // set object details
                    io.creatorName = myUserName;
                    io.postTime = Calendar.getInstance();
                    io.externalStorageDirectory = Environment.getExternalStorageDirectory().getPath();

                    if (myUserName.equals("creator"))
                        io.origin = DuckyDspObj.STOCK;

                    // upload object icon
                    final UploadTask up = picUploader.uploadFile(io.iconPath, null);
                    // Icon success sets imageFileID, writes the three nodes, updates dspObjMap and
                    // TinyDB, and may finish the activity through
                    // closeActivityIfStartedForPublish.
                    up.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            String name = up.getResult().getStorage().getName();
                            io.imageFileID = name;
                            io.published = true; // set the object to be public i.e published now
                            io.name = nameTb.getText().toString().trim();

                            basePaths.getNodePath(basePaths.VoiceFilters, "Objects").child(io.ID).setValue(io);
                            basePaths.getNodePath(basePaths.VoiceFilters, "All").child(io.ID).setValue(io.ID);
                            basePaths.getNodePath(basePaths.Users, myUserName, "myVoiceFiltersIDs").child(io.ID).setValue(io.ID);
                            // Add object to the map of voicefilters on this device
                            dspObjMap.put(io.ID, io);
                            tinydb.putObject(io.ID, io);
                            toast("Published!");
                            closeActivityIfStartedForPublish();
                        }
                    });
                    up.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception)
                        {
                            toast("Check your internet connection and try again");
                        }
                    });
                    up.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot)
                        {
                            double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                            System.out.println("Upload is " + progress + "% done");
                            pBar.setProgress((int)progress);
                        }
                    });

                    // upload modified sound
                    final UploadTask up2 = picUploader.uploadFile(io.modedSoundPath, null);
                    // Modified-sound success sets modedSoundFileID and rewrites the record with
                    // it.
                    up2.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            String name = up2.getResult().getStorage().getName();
                            io.modedSoundFileID = name;
                            io.published = true; // set the object to be public i.e published now
                            io.name = nameTb.getText().toString().trim();
                            // add the object to these firebase node locations
                            basePaths.getNodePath(basePaths.VoiceFilters, "Objects").child(io.ID).setValue(io);
                            basePaths.getNodePath(basePaths.VoiceFilters, "All").child(io.ID).setValue(io.ID);
                            basePaths.getNodePath(basePaths.Users, myUserName, "myVoiceFiltersIDs").child(io.ID).setValue(io.ID);
                            // Add object to the map of voicefilters on this device
                            dspObjMap.put(io.ID, io);
                            tinydb.putObject(io.ID, io);

                            stopRotatingBtn(publishNowBtn);
                            // close the dialog box
                            publishDialog.dismiss();
                            hideKeyboard();
                            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                @Override
                                public void doInUIThread() {
                                }
                            });
                        }
                    });
                    up2.addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception exception) {
                            toast("Check your internet connection and try again");
                        }
                    });
                    up2.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot)
                        {
                            double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                            System.out.println("Upload is " + progress + "% done");
                            pBar.setProgress((int)progress);
                        }
                    });

                    // upload test sound
                    final UploadTask up3 = picUploader.uploadFile(io.testSoundPath, null);
                    // Test-sound success sets testSoundFileID and rewrites the record. The last of
                    // the three writes holds all three file IDs, because they mutate the same io
                    // object.
                    up3.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            String name = up3.getResult().getStorage().getName();
                            io.testSoundFileID = name;
                            io.published = true; // set the object to be public i.e published now
                            io.name = nameTb.getText().toString().trim();
                            // add the object to these firebase node locations
                            basePaths.getNodePath(basePaths.VoiceFilters, "Objects").child(io.ID).setValue(io);
                            basePaths.getNodePath(basePaths.VoiceFilters, "All").child(io.ID).setValue(io.ID);
                            basePaths.getNodePath(basePaths.Users, myUserName, "myVoiceFiltersIDs").child(io.ID).setValue(io.ID);
                            // Add object to the map of voicefilters on this device
                            dspObjMap.put(io.ID, io);
                            tinydb.putObject(io.ID, io);

                            stopRotatingBtn(publishNowBtn);
                            // close the dialog box
                            publishDialog.dismiss();
                            hideKeyboard();
                            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                @Override
                                public void doInUIThread() {

                                }
                            });
                        }
                    });
                    up3.addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception exception) {
                            toast("Check your internet connection and try again");
                        }
                    });
                    up3.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot)
                        {
                            double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                            System.out.println("Upload is " + progress + "% done");
                            pBar.setProgress((int)progress);
                        }
                    });
               }
        });

        // Dismissal stops preview playback; the queue advances only while pubUser is set.
        publishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopSound();
                if (pubUser != null) // i.e if a user is chosen, continue publishing the queued objects
                    publishNextObjOnQue();
            }
        });

        // Set the adjusted layout params on the dialog
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(publishDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = (int)(screenHeight/2.0f);

        publishDialog.show();

        publishDialog.getWindow().setAttributes(params);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void showBuyVoiceFilterDialog(final DuckyDspObj io)
    {
        // Stops playback and preloads the modified sound by file ID, so the preview starts sooner.
        // Pricing follows the other buy dialogs, using myVoiceFiltersIDs.
        stopSound();

        // start preloading the sound for this object
        startPreloadingSound(io.modedSoundFileID);

        final Dialog publishDialog = new Dialog(this);
        publishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        publishDialog.setContentView(R.layout.dialog_purchase_voicefilter);
        publishDialog.setCanceledOnTouchOutside(false);
        final TextView nameTv = (TextView) publishDialog.findViewById(R.id.object_name_tv);
        final TextView priceTV = (TextView) publishDialog.findViewById(R.id.object_price_tv);
        final ImageButton buyNowBtn = (ImageButton) publishDialog.findViewById(R.id.publish_now_btn);

        final LinearLayout layout = (LinearLayout) publishDialog.findViewById(R.id.toolbox_filter_widget);
        makeWIdgetMatchParentVF(layout);

        final TextView filtNameTV = (TextView) publishDialog.findViewById(R.id.filter_name_tv);
        final ImageView filterIconIv = (ImageView)publishDialog.findViewById(R.id.filter_icon);
        // set filter name
        filtNameTV.setText(io.name);
        // The icon loads by cloud file ID through Dicasso.
        dicasso.setImageOntoDc(io.imageFileID, filterIconIv);

        // isVideoModded true makes handleClickedVoiceFilter stream the modified sound by file ID
        // instead of a local path.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                playingFromDialog = true;
                handleClickedVoiceFilter(io, publishDialog, true);
            }
        });

        // disable the download button until the user's data is loaded
        mdownloadButtonClicked = false;
        buyNowBtn.setEnabled(false);

        nameTv.setText(io.name);
        // if user has not purchased, assign price tag
        if(io.origin.equals(DuckyDspObj.STOCK))
            priceTV.setText("\u2713"); // check symbol
        else if(bp.isSubscribed("all_objects_subscription"))
            priceTV.setText("$0");
        else
            priceTV.setText("$"+io.price);

	// payingFromWallet false by default. It is set true when the user has enough money in the wallet
        payingFromWallet = false;

	// If the user already owns this object then change the price tag to check symbol,
        // or check whether the user has enough money in the virtual wallet
        final String currentUserName = getCurrentUserName();
        basePaths.getNodePath(basePaths.Users).child(currentUserName).addListenerForSingleValueEvent(new ValueEventListener()
        {
	    // Decides the price tag and whether clicking the buy button starts the billing processor,
            // pays from the wallet or just downloads the object
            @Override
            public void onDataChange(DataSnapshot snapshot)
            {
                User thisUser = snapshot.getValue(User.class);
                if (thisUser == null)
                {
                    toast("Check your internet connection and try again");
                    return;
                }

                boolean alreadyOwned = false;
		// does this object id exist in this user's list of owned objects?
                if (thisUser.myVoiceFiltersIDs.containsKey(io.ID))
                {
                    priceTV.setText("\u2713"); // check symbol
                    alreadyOwned = true;
                } else if (!io.origin.equals(DuckyDspObj.STOCK)) // the object is not a stock object
                {
		    if (bp.isSubscribed("all_objects_subscription"))
                        priceTV.setText("$0"); // for those with the monthly subscription
                    else if (myBankTotal >= io.price)
                    {
                        payingFromWallet = true;
                        priceTV.setText("$" + io.price);
                    }
                    else // user does not have this amount on his wallet
                    {
                        priceTV.setText("$" + io.price);
                    }
                } else
                {
                    priceTV.setText("\u2713"); // check\download symbol
                    alreadyOwned = true;
                }
                // enable buy\download button
                buyNowBtn.setEnabled(true);

		// buy now button click listener
                final boolean finalAlreadyOwned = alreadyOwned;
                buyNowBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mdownloadButtonClicked = true;
                        io.origin = ImageObject.DOWNLOADED;

                        if (finalAlreadyOwned || io.creatorName.equals("creator")) // just download it
                        {
                            buyNowBtn.setEnabled(false);
                            // handle the download of the object
                            startDownloadingObject(io);
                            return;
                        } else
                            purchasedObj = io;
				// disable buy button to avoid multiple clicks
                        buyNowBtn.setEnabled(false);
                        clickedPurchaseBtn = buyNowBtn;
                        // start the billing process for this product.
                        if (payingFromWallet) // paying for a voicefilter object with money in user's wallet
                        {
                            processPurchasedObject(true, null, null);
                        } else if (io.price == 1)
                            bp.purchase(myActivity, "buy_object_1d");
                        else if (io.price == 2)
                            bp.purchase(myActivity, "buy_object_2d");
                        else if (io.price == 3)
                            bp.purchase(myActivity, "buy_object_3d");
                    }
                });
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });

        publishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopSound();
                mdownloadButtonClicked = false;
            }
        });

        // Set the adjusted layout params on the dialog
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(publishDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = (int)(screenHeight/2.0f);

        publishDialog.show();

        publishDialog.getWindow().setAttributes(params);
    }

    /**
     * Raw display size in pixels. Dialog and widget sizes across this class are fractions of these
     * two values.
     */
    private void getScreenDimensions()
    {
        final WindowManager manager = (WindowManager) this.getSystemService(Activity.WINDOW_SERVICE);
        final Display display = manager.getDefaultDisplay();

        screenWidth = display.getWidth();  // deprecated
        screenHeight = display.getHeight();  // deprecated
    }

    /**
     * Reads the "SignedInUser" string stored at sign-in. An empty value is returned as null, which
     * the callers that check it treat as signed out.
     */
    public String  getCurrentUserName()
    {
        final String currentUsername = tinydb.getString("SignedInUser");
        return  currentUsername.isEmpty() ? null : currentUsername;
    }

    /**
     * Uses the focused view's window token; when nothing has focus it does nothing.
     */
    private void hideKeyboard()
    {
        View view = getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    /**
     * Spins the button around its center without end, one turn per 350 ms, until stopRotatingBtn
     * clears the animation. Both methods post to the main thread, so upload callbacks can call
     * them.
     */
    public void rotateBtn(final ImageButton btn)
    {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob()
        {
            @Override
            public void doInUIThread()
            {
                float pivotX = btn.getWidth() / 2f;
                float pivotY = btn.getHeight() / 2f;
                RotateAnimation rotate = new RotateAnimation(0f, 360f, pivotX, pivotY);
                rotate.setRepeatCount(RotateAnimation.INFINITE);
                rotate.setDuration(350);
                btn.startAnimation(rotate);
            }
        });
    }
    /**
     * Clearing the animation returns the button to its resting angle.
     */
    public void stopRotatingBtn(final View btn)
    {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob()
        {
            @Override
            public void doInUIThread()
            {
                btn.clearAnimation();
            }
        });
    }

    // Files Payment and download
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onProductPurchased(String productId, TransactionDetails details)
    {
        // Play confirmed the purchase of productId. processPurchasedObject settles it through the
        // store path, with details supplying the order ID.
        toast("The item will be available in your collection");
        itemPurchasedInThisSession = true;

        processPurchasedObject(false, productId, details);
    }

    /**
     * Called by the billing processor when a purchase flow fails. The stored buy button is enabled
     * so the user can try again.
     */
    @Override
    public void onBillingError(int errorCode, Throwable error)
    {
        // reenable the buy button again
        if(clickedPurchaseBtn!=null)
        clickedPurchaseBtn.setEnabled(true);
    }

    /**
     * Refreshes owned purchases once the billing service is connected; the isSubscribed checks in
     * the buy dialogs read this data.
     */
    @Override
    public void onBillingInitialized()
    {
        // updated list of purchased items
        bp.loadOwnedPurchasesFromGoogle();
    }

    /**
     * Settles payment for purchasedObj and grants it. The creator, price, sale type and ID are
     * taken from the object's class. Then a tip of half the price goes to the creator, the
     * purchase is recorded, and the download starts. Example: price 3 gives the creator a tip of
     * 1.5.
     */
    public void processPurchasedObject(boolean allObjectsSubscribed,String id,
                                       TransactionDetails details){

        String buyer = getCurrentUserName();
        String type = User.TipType.MONEY_GIFT;

        // purchasedObj was set by the buy dialog before billing started; an object of another
        // class leaves price 0 and empty names.
        Object obj = purchasedObj;
        //identify object, its creator and its price
        float price = 0;
        String creator = "";
        String objectID = "";
        // The sale type recorded on tips depends on the object's class; the default MONEY_GIFT
        // stays for other classes.
        if(obj instanceof ImageObject) {
            ImageObject imageObject = (ImageObject)obj;
            creator = imageObject.creatorName;
            price = imageObject.price;
            type = User.TipType.IMAGE_OBJECT_SALE;
            objectID = imageObject.ID;
        }else if(obj instanceof BackgroundObject){
            BackgroundObject bgObject = (BackgroundObject)obj;
            creator = bgObject.creatorName;
            price = bgObject.price;
            type = User.TipType.BACKGROUND_OBJECT_SALE;
            objectID = bgObject.ID;
        }else if(obj instanceof SoundClip){
            SoundClip clip = (SoundClip)obj;
            creator = clip.creatorName;
            price = clip.price;
            type = User.TipType.SOUND_CLIP_SALE;
            objectID = clip.ID;
        }else if(obj instanceof DuckyDspObj){
            DuckyDspObj filter = (DuckyDspObj)obj;
            creator = filter.creatorName;
            price = filter.price;
            type = User.TipType.VOICE_FILTER_SALE;
            objectID = filter.ID;
        }

        //if it was paid from wallet, deduct that amount from the wallet, else
        //consume the purchase and allow user to buy it again if need be
        if(payingFromWallet) {

            //record the wallet deduction in the buyer's tip jar
            User.Tip deduction = new User.Tip(creator, buyer, -price, details);
            // The deduction tip carries the sale type and object ID, so the buyer's tip jar shows
            // what was bought.
            deduction.type = type;
            deduction.objectID = objectID;
            basePaths.getNodePath(basePaths.Users, buyer, "tipJar", "tips").push().setValue(deduction);

            toast("$" + price + " will be deducted from your Tip jar");
            myBankTotal = tinydb.getFloat("myBankTotal");
            myBankTotal -= price;
            tinydb.putFloat("myBankTotal", myBankTotal);

            //if buyer has all objects subscription, then refund user for the purchase
            if(bp.isSubscribed("all_objects_subscription")) {
                refundUser(price);
            }

        }else{
            //delete the product, so the same user
            //can buy it again.
            bp.consumePurchase(id);
        }

        // Half the price is credited: the same tip goes to the buyer's givingsLogJar and to the
        // creator's tipJar.
        User.Tip tip = new User.Tip(buyer, creator, price / 2f, details);
        tip.type = type;
        tip.objectID = objectID;

        //add details to my givings log
        basePaths.getNodePath(basePaths.Users, buyer, "givingsLogJar", "tips").push().setValue(tip);

        //add to artist's tip jar
        basePaths.getNodePath(basePaths.Users, creator, "tipJar", "tips").push().setValue(tip);

        // A wallet payment has no order ID, so an empty transaction ID is stored; a Play payment
        // stores its order ID.
        if(payingFromWallet)
            allotPurchaseData(purchasedObj, "");
        else
            allotPurchaseData(purchasedObj, details.purchaseInfo.purchaseData.orderId);
        // The download starts after the purchase is recorded, so the object is owned even if the
        // download fails.
        startDownloadingObject(purchasedObj);
    }

    /**
     * Pushes a Purchase record under the object's purchases node and adds its ID to the buyer's
     * owned-ID map for its kind. The buy dialogs check that map for ownership.
     */
    public void allotPurchaseData(Object obj, String id){
        String buyer = getCurrentUserName();

        //add each specific Object data
        Purchase purchase = new Purchase();
        purchase.isSuccess = true;
        purchase.buyer = buyer;
        purchase.transactionID = id;

        // The branch is chosen by class; pricePaid copies the object's price at the time of
        // purchase.
        if(obj instanceof ImageObject) {
            ImageObject imageObject = (ImageObject)obj;
            purchase.pricePaid = imageObject.price;
            basePaths.getNodePath(basePaths.ImageObjects, "Objects", imageObject.ID)
                    .child("purchases")
                    .push()
                    .setValue(purchase);
            basePaths.getNodePath(basePaths.Users, buyer, "myImageObjectsIDs")
                    .child(imageObject.ID).setValue(imageObject.ID);

        }else if(obj instanceof BackgroundObject){
            BackgroundObject bgObject = (BackgroundObject)obj;
            purchase.pricePaid = bgObject.price;
            basePaths.getNodePath(basePaths.Backgrounds, "Objects", bgObject.ID)
                    .child("purchases")
                    .push()
                    .setValue(purchase);
            basePaths.getNodePath(basePaths.Users, buyer, "myBackgroundsIDs")
                    .child(bgObject.ID).setValue(bgObject.ID);

        }else if(obj instanceof SoundClip){
            SoundClip clip = (SoundClip)obj;
            purchase.pricePaid = clip.price;
            basePaths.getNodePath(basePaths.SoundClips, "Objects", clip.ID)
                    .child("purchases")
                    .push()
                    .setValue(purchase);
            basePaths.getNodePath(basePaths.Users, buyer, "mySoundClipsIDs")
                    .child(clip.ID).setValue(clip.ID);

        }else if(obj instanceof DuckyDspObj){
            DuckyDspObj filter = (DuckyDspObj)obj;
            purchase.pricePaid = filter.price;
            basePaths.getNodePath(basePaths.VoiceFilters, "Objects", filter.ID)
                    .child("purchases")
                    .push()
                    .setValue(purchase);
            basePaths.getNodePath(basePaths.Users, buyer, "myVoiceFiltersIDs")
                    .child(filter.ID).setValue(filter.ID);
        }
    }

    /**
     * Dispatches a downloaded object to its kind's download method by class; objects of other
     * classes are ignored.
     */
    public void startDownloadingObject(Object obj){
        if(obj instanceof ImageObject) {
            downloadImageObject((ImageObject)obj);
        }else if(obj instanceof BackgroundObject){
            downloadBackgroundObject((BackgroundObject)obj);
        }else if(obj instanceof SoundClip){
            downloadSoundClipObject((SoundClip)obj);
        }else if(obj instanceof DuckyDspObj){
            downloadVoiceFilterObject((DuckyDspObj)obj);
        }
    }

    /**
     * Adapts the publisher's local path to this device by replacing their external storage
     * directory with this device's own. If this device already has the ID, a new 8-character ID
     * replaces it in both the path and the object, so the two copies coexist. The path must lie
     * inside external storage.
     */
    public void downloadImageObject(final ImageObject imageObject){
        String path = Environment.getExternalStorageDirectory().getPath();
        imageObject.imagePath = imageObject.imagePath.replaceAll(imageObject.externalStorageDirectory,path);

        // Example: an object with an ID already in the local list gets a fresh ID, and every
        // occurrence of the old ID in its path becomes the new one.
        if(iObjecstsIds.contains(imageObject.ID)){
            String newID = getRandomSring(8);
            imageObject.imagePath = imageObject.imagePath.replaceAll(imageObject.ID,newID);
            imageObject.ID = newID;
        }

        // Paths that resolve outside external storage are not downloaded, and nothing is reported.
        if(!isInsideExternalStorage(imageObject.imagePath))
            return;

        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference().child("files");
        //get download link for images
        storageRef.child(imageObject.imageFileID).getDownloadUrl().addOnSuccessListener
                (new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {

                        // The file's download URL is fetched from storage under files/imageFileID
                        // and downloaded at high priority to this path.
                        new File(imageObject.imagePath).mkdirs();

                        Uri downloadUri = Uri.parse(imageObject.imagePath);
                        DownloadRequest downloadRequest = new DownloadRequest(uri)
                                .setRetryPolicy(new DefaultRetryPolicy())
                                .setDestinationURI(downloadUri)
                                .setPriority(DownloadRequest.Priority.HIGH)
                                .setDownloadListener(new DownloadStatusListener() {
                                    @Override
                                    public void onDownloadComplete(int id) {
                                        // Completion registers the object locally. Failures and
                                        // progress are not reported, so a failed download leaves
                                        // the object unregistered.
                                        allocateDownloadedObject(imageObject);
                                    }

                                    @Override
                                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                                    }

                                    @Override
                                    public void onProgress(int id, long downloadedBytes, long totalBytes, int progress) {
                                    }
                                });
                        ThinDownloadManager downloadManager = new ThinDownloadManager();
                        downloadManager.add(downloadRequest);
                    }
                });
    }

    /**
     * Same flow as downloadImageObject, for backgrounds: path adaptation, a fresh ID if the ID is
     * taken, the storage check, then a download that registers the object on completion.
     */
    public void downloadBackgroundObject(final BackgroundObject bgObject){
        String path = Environment.getExternalStorageDirectory().getPath();
        bgObject.imagePath = bgObject.imagePath.replaceAll(bgObject.externalStorageDirectory,path);

        if(bgObjecstsIds.contains(bgObject.ID)){
            String newID = getRandomSring(8);
            bgObject.imagePath = bgObject.imagePath.replaceAll(bgObject.ID,newID);
            bgObject.ID = newID;
        }

        if(!isInsideExternalStorage(bgObject.imagePath))
            return;

        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference().child("files");
        //get download link for images
        storageRef.child(bgObject.imageFileID).getDownloadUrl().addOnSuccessListener
                (new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {

                        new File(bgObject.imagePath).mkdirs();

                        Uri downloadUri = Uri.parse(bgObject.imagePath);
                        DownloadRequest downloadRequest = new DownloadRequest(uri)
                                .setRetryPolicy(new DefaultRetryPolicy())
                                .setDestinationURI(downloadUri)
                                .setPriority(DownloadRequest.Priority.HIGH)
                                .setDownloadListener(new DownloadStatusListener() {
                                    @Override
                                    public void onDownloadComplete(int id) {
                                        allocateDownloadedObject(bgObject);
                                    }

                                    @Override
                                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                                    }

                                    @Override
                                    public void onProgress(int id, long downloadedBytes, long totalBytes, int progress) {
                                    }
                                });
                        ThinDownloadManager downloadManager = new ThinDownloadManager();
                        downloadManager.add(downloadRequest);
                    }
                });
    }

    /**
     * Same path adaptation as for images, applied to both the icon and sound paths. Then two
     * downloads share downloadLog: the first completion only records its ID, and the second finds
     * one entry and registers the clip. The files may finish in either order.
     */
    public void downloadSoundClipObject(final SoundClip soundClip){
        String path = Environment.getExternalStorageDirectory().getPath();
        soundClip.iconPath = soundClip.iconPath.replaceAll(soundClip.externalStorageDirectory,path);
        soundClip.soundPath = soundClip.soundPath.replaceAll(soundClip.externalStorageDirectory,path);

        if(clipIds.contains(soundClip.ID)){
            String newID = getRandomSring(8);
            soundClip.iconPath = soundClip.iconPath.replaceAll(soundClip.ID,newID);
            soundClip.soundPath = soundClip.soundPath.replaceAll(soundClip.ID,newID);
            soundClip.ID = newID;
        }

        // Both target paths must lie inside external storage, or neither download starts.
        if(!isInsideExternalStorage(soundClip.iconPath) || !isInsideExternalStorage(soundClip.soundPath))
            return;

        //this is meant to take note of how many required downloads have occured
        //so that the clip can be allocated once the downloading is finished
        //it can get stuck if one of the downloads doesn't succeed for whatever reason
        final ArrayList<Integer> downloadLog = new ArrayList<Integer>();
        // One download manager serves both files, so both requests go into the same queue.
        final ThinDownloadManager downloadManager = new ThinDownloadManager();


        FirebaseStorage storage = FirebaseStorage.getInstance();
        final StorageReference storageRef = storage.getReference().child("files");
        //get download link for images
        storageRef.child(soundClip.imageFileID).getDownloadUrl().addOnSuccessListener
                (new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {

                        new File(soundClip.iconPath).mkdirs();

                        Uri downloadUri = Uri.parse(soundClip.iconPath);
                        DownloadRequest downloadRequest = new DownloadRequest(uri)
                                .setRetryPolicy(new DefaultRetryPolicy())
                                .setDestinationURI(downloadUri)
                                .setPriority(DownloadRequest.Priority.HIGH)
                                .setDownloadListener(new DownloadStatusListener() {
                                    @Override
                                    public void onDownloadComplete(int id) {
                                        // Size 1 means the other file has already finished, so
                                        // this completion is the second.
                                        if(downloadLog.size() == 1)
                                            allocateDownloadedObject(soundClip);
                                        else{
                                            downloadLog.add(id);
                                        }
                                    }

                                    @Override
                                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                                    }

                                    @Override
                                    public void onProgress(int id, long downloadedBytes, long totalBytes, int progress) {
                                    }
                                });
                        downloadManager.add(downloadRequest);
                    }
                });

        storageRef.child(soundClip.soundFileID).getDownloadUrl().addOnSuccessListener
                (new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {

                        new File(soundClip.soundPath).mkdirs();

                        Uri downloadUri = Uri.parse(soundClip.soundPath);
                        DownloadRequest downloadRequest = new DownloadRequest(uri)
                                .setRetryPolicy(new DefaultRetryPolicy())
                                .setDestinationURI(downloadUri)
                                .setPriority(DownloadRequest.Priority.HIGH)
                                .setDownloadListener(new DownloadStatusListener() {
                                    @Override
                                    public void onDownloadComplete(int id) {
                                        // Same count check as the icon download; whichever of the
                                        // two finishes second registers the clip.
                                        if(downloadLog.size() == 1)
                                            allocateDownloadedObject(soundClip);
                                        else{
                                            downloadLog.add(id);
                                        }
                                    }

                                    @Override
                                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                                    }

                                    @Override
                                    public void onProgress(int id, long downloadedBytes, long totalBytes, int progress) {
                                    }
                                });
                        downloadManager.add(downloadRequest);
                    }
                });
    }

    /**
     * Same flow for voice filters, with three files. Each completion checks the log, and the one
     * that finds two earlier entries registers the filter. Example: icon done (log 1), test sound
     * done (log 2), then modified sound done, which registers it.
     */
    public void downloadVoiceFilterObject(final DuckyDspObj dspObj){
        String path = Environment.getExternalStorageDirectory().getPath();
        dspObj.iconPath = dspObj.iconPath.replaceAll(dspObj.externalStorageDirectory,path);
        dspObj.modedSoundPath = dspObj.modedSoundPath.replaceAll(dspObj.externalStorageDirectory,path);
        dspObj.testSoundPath = dspObj.testSoundPath.replaceAll(dspObj.externalStorageDirectory,path);

        if(dspIds.contains(dspObj.ID)){
            String newID = getRandomSring(8);
            dspObj.iconPath = dspObj.iconPath.replaceAll(dspObj.ID,newID);
            dspObj.modedSoundPath = dspObj.modedSoundPath.replaceAll(dspObj.ID,newID);
            dspObj.testSoundPath = dspObj.testSoundPath.replaceAll(dspObj.ID,newID);
            dspObj.ID = newID;
        }

        if(!isInsideExternalStorage(dspObj.iconPath)
                || !isInsideExternalStorage(dspObj.modedSoundPath)
                || !isInsideExternalStorage(dspObj.testSoundPath))
            return;

        //this is meant to take note of how many required downloads (same num as files) have occured
        //can get stuck if one or more download doesn't succeed for whatever reason.
        final ArrayList<Integer> downloadLog = new ArrayList<Integer>();
        // One download manager serves all three files.
        final ThinDownloadManager downloadManager = new ThinDownloadManager();

        FirebaseStorage storage = FirebaseStorage.getInstance();
        final StorageReference storageRef = storage.getReference().child("files");
        //get download link for images
        storageRef.child(dspObj.imageFileID).getDownloadUrl().addOnSuccessListener
            (new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {

                    new File(dspObj.iconPath).mkdirs();

                    Uri downloadUri = Uri.parse(dspObj.iconPath);
                    DownloadRequest downloadRequest = new DownloadRequest(uri)
                            .setRetryPolicy(new DefaultRetryPolicy())
                            .setDestinationURI(downloadUri)
                            .setPriority(DownloadRequest.Priority.HIGH)
                            .setDownloadListener(new DownloadStatusListener() {
                                @Override
                                public void onDownloadComplete(int id) {
                                    // Size 2 means two other files finished before this one, so
                                    // this is the third completion.
                                    if(downloadLog.size() == 2)
                                        allocateDownloadedObject(dspObj);
                                    else{
                                        downloadLog.add(id);
                                    }
                                }

                                @Override
                                public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                                }

                                @Override
                                public void onProgress(int id, long downloadedBytes, long totalBytes, int progress) {
                                }
                            });
                    downloadManager.add(downloadRequest);
                }
            });

        //get moded sound
        storageRef.child(dspObj.modedSoundFileID).getDownloadUrl().addOnSuccessListener
            (new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {

                    new File(dspObj.modedSoundPath).mkdirs();

                    Uri downloadUri = Uri.parse(dspObj.modedSoundPath);
                    DownloadRequest downloadRequest = new DownloadRequest(uri)
                            .setRetryPolicy(new DefaultRetryPolicy())
                            .setDestinationURI(downloadUri)
                            .setPriority(DownloadRequest.Priority.HIGH)
                            .setDownloadListener(new DownloadStatusListener() {
                                @Override
                                public void onDownloadComplete(int id) {
                                    if(downloadLog.size() == 2)
                                        allocateDownloadedObject(dspObj);
                                    else{
                                        downloadLog.add(id);
                                    }
                                }

                                @Override
                                public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                                }

                                @Override
                                public void onProgress(int id, long downloadedBytes, long totalBytes, int progress) {
                                }
                            });
                    downloadManager.add(downloadRequest);
                }
            });

        storageRef.child(dspObj.testSoundFileID).getDownloadUrl().addOnSuccessListener
                (new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {

                        new File(dspObj.testSoundPath).mkdirs();

                        Uri downloadUri = Uri.parse(dspObj.testSoundPath);
                        DownloadRequest downloadRequest = new DownloadRequest(uri)
                                .setRetryPolicy(new DefaultRetryPolicy())
                                .setDestinationURI(downloadUri)
                                .setPriority(DownloadRequest.Priority.HIGH)
                                .setDownloadListener(new DownloadStatusListener() {
                                    @Override
                                    public void onDownloadComplete(int id) {
                                        if(downloadLog.size() == 2)
                                            allocateDownloadedObject(dspObj);
                                        else{
                                            downloadLog.add(id);
                                        }
                                    }

                                    @Override
                                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                                    }

                                    @Override
                                    public void onProgress(int id, long downloadedBytes, long totalBytes, int progress) {
                                    }
                                });
                        downloadManager.add(downloadRequest);
                    }
                });
    }

    /**
     * Registers a downloaded object. It saves the object under its ID, prepends the ID to both the
     * stored list and the in-memory list so it appears first, and puts it in the map. The adapters
     * are not refilled here, so the lists show it after their next reload.
     */
    public void allocateDownloadedObject(Object obj){

        if(obj instanceof ImageObject) {
            ImageObject iObj = (ImageObject)obj;

            // Objects are stored under their own ID, which loadImageObjectsMap uses as the key.
            tinydb.putObject(iObj.ID,iObj);

            // The stored list is read fresh and written back, so the persisted order matches the
            // in-memory one.
            ArrayList<String> temp = tinydb.getListString("imageObjectsIds");
            temp.add(0,iObj.ID);
            tinydb.putListString("imageObjectsIds",temp);

            // Prepending shifts every existing position by one, so indexes held from before refer
            // to different objects afterwards.
            iObjecstsIds.add(0,iObj.ID);
            iObjecstsMap.put(iObj.ID,iObj);
        }else
        if(obj instanceof BackgroundObject) {
            BackgroundObject iObj = (BackgroundObject)obj;

            tinydb.putObject(iObj.ID,iObj);

            ArrayList<String> temp = tinydb.getListString("BgObjectsIds");
            temp.add(0,iObj.ID);
            tinydb.putListString("BgObjectsIds",temp);

            bgObjecstsIds.add(0,iObj.ID);
            bgObjecstsMap.put(iObj.ID,iObj);
        }else
        if(obj instanceof SoundClip) {
            SoundClip iObj = (SoundClip) obj;

            tinydb.putObject(iObj.ID,iObj);

            ArrayList<String> temp = tinydb.getListString("clipIDs");
            temp.add(0,iObj.ID);
            tinydb.putListString("clipIDs",temp);

            clipIds.add(0,iObj.ID);
            clipsMap.put(iObj.ID,iObj);
        }else
        if(obj instanceof DuckyDspObj) {
            DuckyDspObj iObj = (DuckyDspObj) obj;

            tinydb.putObject(iObj.ID,iObj);

            ArrayList<String> temp = tinydb.getListString("CustomDspObjectsIds");
            temp.add(0,iObj.ID);
            tinydb.putListString("CustomDspObjectsIds",temp);

            dspIds.add(0,iObj.ID);
            dspObjMap.put(iObj.ID,iObj);
        }

    }

    /**
     * Canonical paths resolve .. and symbolic links before the prefix test, and the trailing
     * separator makes both the base itself and sibling names fail. With base /x/y: /x/y/a passes,
     * while /x/y2/a and /x/y/../z fail. Any IOException counts as outside.
     */
    private boolean isInsideExternalStorage(String path) {
        try {
            String base = Environment.getExternalStorageDirectory().getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Only a path strictly below the base qualifies.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The SIGN_IN result makes onActivityResult sum the wallet again and run the first-launch
     * sync.
     */
    public void promptLogin() {
        Intent loginIntent = new Intent(this, SignInActivity.class);
        startActivityForResult(loginIntent,SIGN_IN);
    }

    /**
     * When the screen was opened only to publish one object (Action extra "publish"), it returns
     * RESULT_OK to the caller and finishes after the first successful upload callback.
     */
    public void closeActivityIfStartedForPublish(){
        if(getIntent().getExtras()!= null){
            if(getIntent().getExtras().getString("Action","nothing").equals("publish")) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Toggle for a dialog's clip widget. If the shared player is playing anything, it stops and
     * the widget is reset. Otherwise this widget becomes playingBtnClips and plays: streamed by
     * soundFileID when fromID is true, as for store items, or from the local soundPath.
     */
    public void handleClickedSoundCLip(SoundClip soundClip, Dialog dialog, boolean fromID){
        ImageView view = (ImageView) dialog.findViewById(R.id.play_pause_audio_layer);

        // The stop branch is taken whenever the shared player is playing, whichever sound it
        // holds.
        if(mediaPlayer!=null && mediaPlayer.isPlaying()){
            stopSound();
            VisualizerView visualizerView = (VisualizerView) dialog.findViewById(R.id.visualizerView);
            try {
                visualizerView.release();
                visualizerView.clearRenderers();
            }catch (Exception e){}
            alphaOutVisualizer(visualizerView);

            try{view.setImageResource(R.drawable.ic_action_play_48);
            }catch (Exception e){}
        }else{

            // Recording the widget as playingBtnClips, with LastPlayedAsset 1, lets playSound's
            // completion and failure paths reset this icon.
            playingBtnClips = view;
            playingBtnClips.setImageResource(R.drawable.ic_action_stop_48);
            LastPlayedAsset = 1;
            // Streaming links the visualizer inside playSoundFromID once the player exists; the
            // local path is linked right here.
            if(fromID) {
                VisualizerView visualizerView = (VisualizerView) ((View) view.getParent()).findViewById(R.id.visualizerView);
                playSoundFromID(soundClip.soundFileID, visualizerView);
            }
            else {
                playSound(soundClip.soundPath,false);
                if(mediaPlayer==null)
                    return;

                VisualizerView visualizerView = (VisualizerView) ((View) view.getParent()).findViewById(R.id.visualizerView);
                visualizerView.setVisibility(View.VISIBLE);
                visualizerView.link(mediaPlayer);
                addLineRenderer(visualizerView);
            }

            notifyUserIfVolumeIsOff();
        }

    }

    //////////////// LOADERS //////////////

    //////////////// ID AREAS //////////////

    //////////////// PLAYER //////////////

    //////////////// TOP BAR //////////////

    //////////////// SEARCH AREA //////////////

    //////////////// EXPAND AREA //////////////



    //////////////// ACTIVITY EVENTS //////////////

    @Override
    public void onPurchaseHistoryRestored() {

    }

    //////////////// VOICE FILTERS //////////////
    public void handleClickedVoiceFilter(DuckyDspObj item, Dialog dialog,boolean isVideoModded){

        // Toggle for a dialog's filter widget, like handleClickedSoundCLip. isVideoModded true
        // streams the modified sound by file ID; false plays the local modified sound. Any playing
        // sound takes the stop branch.
        TextView nameVFTv= (TextView) dialog.findViewById(R.id.filter_name_tv);
        // Stopping flips the name back in and fades the visualizer; release errors from an already
        // released visualizer are swallowed.
        if(mediaPlayer!=null && mediaPlayer.isPlaying()){
            stopSound();
            //flip the name back in
            YoYo.with(Techniques.FlipInX)
                    .duration(350)
                    .playOn(nameVFTv);

            final VisualizerView visualizerView= (VisualizerView) dialog.findViewById(R.id.visualizerView);
            try{
                visualizerView.release();
                visualizerView.clearRenderers();
            }catch (Exception ee){}

            alphaOutVisualizer(visualizerView);

        }else{
            LinearLayout widget= (LinearLayout) dialog.findViewById(R.id.toolbox_filter_widget);
            // The widget is recorded as playingFilterWidget, so completion and failure restore
            // this name and visualizer.
            playingFilterWidget=widget;
            //animate name flip out when showing visualizer
            YoYo.with(Techniques.FlipOutX)
                    .duration(350)
                    .playOn(nameVFTv);
            LastPlayedAsset=2;
            // For a streamed sound, the visualizer is looked up from the widget's parent view.
            if(isVideoModded){
                View rl= (View) widget.getParent();
                VisualizerView visualizerView=(VisualizerView)rl.findViewById(R.id.visualizerView);
                playSoundFromID(item.modedSoundFileID, visualizerView);
            }else {
                playSound(item.modedSoundPath,false);
                if(mediaPlayer==null)
                    return;
                //start building visualizer
                final VisualizerView visualizerView=(VisualizerView)dialog.findViewById(R.id.visualizerView);
                visualizerView.setVisibility(View.VISIBLE);

                visualizerView.link(mediaPlayer);
                addLineRenderer(visualizerView);
            }


            notifyUserIfVolumeIsOff();
        }
    }


    /**
     * Plays a cloud file through App's proxy URL. A download URL already cached in Dicasso's
     * uriHashMap is used at once. Otherwise the URL is fetched from files/soundFileID, cached for
     * later, and played in the success callback. The visualizer is linked only when playSound
     * produced a player.
     */
    public void playSoundFromID(String soundFileID, final VisualizerView currentVisualizer) {
        // The cache is keyed by file ID and shared with startPreloadingSound and the background
        // buy dialog.
        Uri preRetrievedUri=dicasso.uriHashMap.get(soundFileID);
        if (preRetrievedUri!=null){
            String uri= App.getProxy(context).getProxyUrl(preRetrievedUri.toString(),true);
            playSound(uri,true);
            if(mediaPlayer==null)
                return;

            currentVisualizer.setVisibility(View.VISIBLE);
            currentVisualizer.link(mediaPlayer);
            addLineRenderer(currentVisualizer);
        }else {
            // The fetch is asynchronous, so playback starts later, in the success callback; a
            // failure plays nothing.
            FirebaseStorage.getInstance().getReference().child("files").child(soundFileID).getDownloadUrl()
                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri downloadUrl) {
                    //preRetrieve uri
                    dicasso.uriHashMap.put(soundFileID,downloadUrl);
                    String uri= App.getProxy(context).getProxyUrl(downloadUrl.toString(),true);
                    playSound(uri,true);
                    if(mediaPlayer==null)
                        return;

                    currentVisualizer.setVisibility(View.VISIBLE);
                    currentVisualizer.link(mediaPlayer);
                    addLineRenderer(currentVisualizer);
                }
            });
        }
    }

    /**
     * Fetches and caches the download URL when it is not cached yet, then prepares a player on the
     * proxy URL without starting it. With a cached URL it returns without preparing anything.
     */
    public void startPreloadingSound(final String soundFileID) {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // An already cached URL means an earlier preload or play resolved it.
                Uri preRetrievedUri = dicasso.uriHashMap.get(soundFileID);
                if(preRetrievedUri!=null){
                    return;
                }
                FirebaseStorage.getInstance().getReference().child("files").child(soundFileID).getDownloadUrl()
                        .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri downloadUrl) {

                        dicasso.uriHashMap.put(soundFileID,downloadUrl);

                        //prefetch sound through the proxy
                        String uri= App.getProxy(context).getProxyUrl(downloadUrl.toString(),true);
                        // Preparing through the proxy replaces the shared player with one holding
                        // this sound.
                        preloadSoundFromCLoud(uri);

                    }
                });

            }
        });
    }





    /**
     * Loads the font asset on each resume; only the toolbox title receives it.
     */
    public void setAppFont() {
        TextView toolboxTitle = (TextView) findViewById(R.id.toolbox_title_tv);
        TextView imageObjectTitle = (TextView) findViewById(R.id.image_objects_title);
        TextView backgroundsTitle = (TextView) findViewById(R.id.backgrounds_title);
        TextView soundCLipsTitle = (TextView) findViewById(R.id.soundclips_title);
        TextView voiceFilterTitle = (TextView) findViewById(R.id.voiceFilter_title);


        // The typeface is created from the asset path on each call.
        Typeface type = Typeface.createFromAsset(getAssets(),
                "fonts/salsa_regular.ttf");

        toolboxTitle.setTypeface(type);

    }

    /**
     * The section root is found three parents above the add button, so a change to that nesting
     * changes what is hidden. INVISIBLE keeps its space.
     */
    public void hideVoiceFilterSection() {
        View vfSection = (View) addVoiceFilterBtn.getParent().getParent().getParent();
        vfSection.setVisibility(View.INVISIBLE);
    }


    //////////////////////////STORE/////////////////////////////////

    public void makeWIdgetMatchParentVF(View widget) {

        // Height is screenHeight/6 with full width, e.g. 1920 gives 320.
        float promVal = (float) screenHeight / 6;
        widget.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) promVal));
    }



    public void makeWIdgetMatchParentSC(View widget) {
        // Height is screenHeight/12 with full width, e.g. 1920 gives 160.
        float promVal = (float) screenHeight / 12;
        widget.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) promVal));
    }

    /**
     * Sets a filter row to a quarter of the screen width and the full list height, e.g. 1080 gives
     * 270. It is applied once, when a row is inflated.
     */
    public void adjustWidgetSizeVoiceFilter(View widget) {

        float promValView = (float) screenWidth / 4;
        widget.setLayoutParams(new AbsHListView.LayoutParams((int) promValView, ViewGroup.LayoutParams.MATCH_PARENT));

    }


    /**
     * A clip cell is screenWidth/2.2 wide and screenHeight/13 high: 1080x1920 gives 490x147.
     */
    public void adjustWidgetSizeSoundCLip(View widget) {

        float promValView = (float) screenWidth / 2.2f;
        float promValViewH = (float) screenHeight / 13f;

        widget.setLayoutParams(new TwoWayAbsListView.LayoutParams((int) promValView, (int) promValViewH));

    }


    /**
     * Full-screen, zoomable view of a cloud image.
     */
    public void showEnlargeDialog(String imageUrl) {

        final Dialog dialog = new Dialog(this);
        //Remove default title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // inflate a custom layout
        dialog.setContentView(R.layout.enlarge_image_dialog);


        PhotoView photoView = (PhotoView) dialog.findViewById(R.id.iv_photo);
        photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Loaded by file ID without fitting, so the PhotoView can scale the full image.
        dicasso.setImageNoFitOntoDc(imageUrl, photoView);


        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {

            }
        });


        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());

        // fill the screen
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

        // show dialog full screen
        dialog.show();
        dialog.getWindow().setAttributes(lp);

    }



    /**
     * Puts the image section in cloud mode with store icons and requests the full listing. This is
     * the shop button's entering branch, without the sign-in check, which handleIntentTask has
     * already made.
     */
    public void showStoreImageObjects() {
        objectsGridAdapter.clear();
        showingCloudImageObjects = true;
        shopImageObjectBtn.setImageResource(R.drawable.ic_action_person_32);
        addImageObjectBtn.setImageResource(R.drawable.ic_action_search_32);
        expandImageObjectBtn.setImageResource(R.drawable.thunder_c);
        searchTbIO.setVisibility(View.GONE);
        imageObjectTitleTV.setVisibility(View.VISIBLE);

        getAllImageObjectsOnCloud(LoaderImageObjects.STORE_ALL);

    }

    /**
     * Background counterpart of showStoreImageObjects, requesting the full background listing.
     */
    public void showStoreBgObjects() {
        backgroundsAdapter.clear();
        showingCloudBgObjects = true;
        shopBackgroundBtn.setImageResource(R.drawable.ic_action_person_32);
        addBackgroundBtn.setImageResource(R.drawable.ic_action_search_32);
        expandBackgroundsBtn.setImageResource(R.drawable.thunder_c);
        searchTbBG.setVisibility(View.GONE);
        backgroundsTitleTV.setVisibility(View.VISIBLE);

        getAllBgObjectsOnCloud(LoaderImageObjects.STORE_ALL);

    }

    /**
     * Sound clip counterpart; the adapter is cleared before the listing loads.
     */
    public void showStoreSoundClips() {
        soundClipsAdapter.clear();

        showingCloudSclipsObjects = true;
        shopSoundCLipBtn.setImageResource(R.drawable.ic_action_person_32);
        addSoundCLipBtn.setImageResource(R.drawable.ic_action_search_32);
        expandSoundClipBtn.setImageResource(R.drawable.thunder_c);
        searchTbSC.setVisibility(View.GONE);
        soundCLipsTitleTV.setVisibility(View.VISIBLE);

        getAllSoundClipsOnCloud(LoaderImageObjects.STORE_ALL);
    }

    /**
     * Voice filter counterpart; the adapter is cleared before the listing loads.
     */
    public void showStoreVoiceFilters() {
        voiceFiltersAdapter.clear();
        showingCloudVoiceFilters = true;
        shopVoiceFilterBtn.setImageResource(R.drawable.ic_action_person_32);
        addVoiceFilterBtn.setImageResource(R.drawable.ic_action_search_32);
        expandVoiceFilterBtn.setImageResource(R.drawable.thunder_c);
        searchTbVF.setVisibility(View.GONE);
        voiceFilterTitleTV.setVisibility(View.VISIBLE);

        getAllVoiceFiltersOnCloud(LoaderImageObjects.STORE_ALL);
    }




    /**
     * Runs the full sync once per install. The "initialToolBoxLaunch" flag is set right after
     * starting it, whether or not the sync succeeds.
     */
    public void syncMyObjectsIfInitialLunch() {
        boolean isLunch = tinydb.getBoolean("initialToolBoxLaunch");
        if (!isLunch) {// download objects from cloud that i dont have
            syncAllObjectsStockAndMine();
            tinydb.putBoolean("initialToolBoxLaunch", true);
        }
    }


    /**
     * Sums tip amounts in the map's iteration order and returns true as soon as the running total
     * reaches price; negative tips count too. Example: tips 2, -1, 3 with price 3 give running
     * totals 2, 1, 4, so it returns true at the third. An empty jar gives true only for a price of
     * 0 or less.
     */
    public boolean walletCanAfford(User me, int price) {
        float walletTotal = 0;
        for (User.Tip tip : me.tipJar.tips.values()) {
            walletTotal += tip.amount;

            if (walletTotal >= price) {
                return true;
            }
        }

        return walletTotal >= price;

    }


    /**
     * Adds every tip in the signed-in user's cloud tip jar to myBankTotal, in a background job;
     * onCreate sets the field to 0 first. With nobody signed in, or no record, the total is left
     * unchanged.
     */
    public void sumUpWallet() {

        final String me = getCurrentUserName();
        if (me == null) return;
        basePaths.getNodePath(basePaths.Users).child(me).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final User user = dataSnapshot.getValue(User.class);
                if (user == null) return;
                // The summing runs off the callback's thread, so myBankTotal may not be final when
                // the buy dialogs read it right after opening.
                AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                    @Override
                    public void doOnBackground() {

                        for (User.Tip tip : user.tipJar.tips.values()) {
                            myBankTotal += tip.amount;
                        }

                    }
                });

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }


    /**
     * With true, it reads the signed-in user's record and downloads owned image objects,
     * backgrounds and sound clips missing locally. With false, it reads the creator account's
     * record and downloads only its sound clips. IDs already local or in that user's trash are
     * skipped. On the screen it first waits for all four cloud loaders; in a background job
     * (isBackStageJob) it does not wait.
     */
    public void syncMyObjects(final boolean isAndroidWallPaper) {

        String me;
        // The flag only chooses whose record is read and whether image objects and backgrounds are
        // included.
        if (isAndroidWallPaper) {
            me = getCurrentUserName();
        } else {
            me = "creator";
        }
        basePaths.getNodePath(basePaths.Users).child(me).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User user = dataSnapshot.getValue(User.class);
                if (user == null) return;

                // The loaders are assigned by loadImageObjects, loadBackgrounds, loadSoundClips
                // and loadVoiceFilters, which only the screen calls.
                if (!isBackStageJob) {

                    while (cloudImageObjectsLoader == null
                            || cloudBgObjectsLoader == null
                            || cloudSoundClipsLoader == null
                            || cloudVoiceFilterLoader == null
                            ) {
                    }

                }

                // The trash maps are keyed by object ID, so deleted objects are not downloaded
                // again.
                if (isAndroidWallPaper) {
                    for (String id : user.myImageObjectsIDs.values()) {
                        //check if we already have this object
                        //then dont download it
                        if (iObjecstsIds.contains(id) || user.trash.imageObjectsIDs.containsKey(id)) {//object exists
                        } else {
                            downloadImageObject(id);
                        }

                    }

                }

                if (isAndroidWallPaper) {
                    for (String id : user.myBackgroundsIDs.values()) {

                        if (bgObjecstsIds.contains(id) || user.trash.backgroundsIDs.containsKey(id)) {
                        } else {
                            downloadBgObject(id);
                        }

                    }

                }

                // Sound clips are synced in both modes.
                for (String id : user.mySoundClipsIDs.values()) {


                    if (clipIds.contains(id) || user.trash.soundClipsIDs.containsKey(id)) {
                    } else {
                        downloadSoundClip(id);
                    }

                }


            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });

    }


    /**
     * Fetches one image object record by ID and passes it to the object overload. A missing record
     * shows a toast.
     */
    public void downloadImageObject(String id) {

        basePaths.getNodePath(basePaths.ImageObjects, "Objects", id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                ImageObject io = dataSnapshot.getValue(ImageObject.class);

                if (io == null) {

                    toast("Check your internet connection and try again");
                } else {

                    downloadImageObject(io);

                }


            }


            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }


    /**
     * Fetches one background record by ID and passes it to downloadBackgroundObject; a missing
     * record shows a toast.
     */
    public void downloadBgObject(String id) {
        basePaths.getNodePath(basePaths.Backgrounds, "Objects", id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                BackgroundObject io = dataSnapshot.getValue(BackgroundObject.class);
                if (io == null) {
                    toast("Check your internet connection and try again");
                } else {

                    downloadBackgroundObject(io);

                }


            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }


    /**
     * Fetches one sound clip record by ID and passes it to downloadSoundClipObject; a missing
     * record shows a toast.
     */
    public void downloadSoundClip(String id) {
        basePaths.getNodePath(basePaths.SoundClips, "Objects", id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                SoundClip io = dataSnapshot.getValue(SoundClip.class);
                if (io == null) {
                    toast("Check your internet connection and try again");
                } else {
                    downloadSoundClipObject(io);
                }


            }


            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }


    /**
     * Fetches one voice filter record by ID and passes it to downloadVoiceFilterObject; a missing
     * record shows a toast.
     */
    public void downloadVoiceFilter(String id) {

        basePaths.getNodePath(basePaths.VoiceFilters, "Objects", id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                DuckyDspObj io = dataSnapshot.getValue(DuckyDspObj.class);
                if (io == null) {
                    toast("Check your internet connection and try again");
                } else {
                    downloadVoiceFilterObject(io);
                }


            }



            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });


    }

    /**
     * Multiplies dp by densityDpi/160: 10 dp at 480 dpi gives 30 px.
     */
    public float DpToPixel(float dp) {

        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);

    }


    /**
     * Stores the outcome in "readWritePermisionGranted", which the quick-job constructor requires
     * before touching files.
     */
    public void requestReadWritepermision(){

        Permissions.check(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, "Please provide File permission so this app can save your drawings ..."
                ,new Permissions.Options()
                        .setRationaleDialogTitle("Info")
                        .setSettingsDialogTitle("Warning"),new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        tinydb.putBoolean("readWritePermisionGranted",true);
                    }
                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                      tinydb.putBoolean("readWritePermisionGranted",false);
                    }
                });
    }



    /**
     * Stores only a grant in "micPermisionGranted"; a denial leaves any earlier value unchanged.
     */
    public void requestMicPermision(){

        Permissions.check(this, new String[]{Manifest.permission.RECORD_AUDIO}, "Provide Mic " +
                "permission so you can record your voice into your cartoons",new Permissions.Options()
                .setRationaleDialogTitle("Info")
                .setSettingsDialogTitle("Warning"), new PermissionHandler() {
            @Override
            public void onGranted() {
                tinydb.putBoolean("micPermisionGranted",true);
            }
            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {

            }
        });
    }

    /**
     * Adapter over voice filter positions. Each row shows the 1-based index that getWidgetIndex
     * reads back, plus the name, icon and visualizer. Local icons come from TinyDB through an LRU
     * cache; cloud icons come from Dicasso.
     */
    public class VoiceFiltersAdapter extends ArrayAdapter<Integer> {

        private LruCache<String, Bitmap> mMemoryCache;

        public VoiceFiltersAdapter() {
            // The cache budget is maxMemory in KB divided by 20, e.g. 256 MB gives 262144 / 20 =
            // 13107 KB. Entries are weighed by bitmap size in KB.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/20th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 20;

            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row keeps its view holder in the tag, so the lookups run only when a row
            // is inflated.
            view = convertView;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(
                        R.layout.sound_filter_widget2, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.widgetIndex = (TextView) view.findViewById(R.id.widget_index);
                viewHolder.playPauseBtn = (ImageView) view.findViewById(R.id.hear_preview);
                viewHolder.filterName = (TextView) view.findViewById(R.id.filter_name_tv);
                viewHolder.visualizerView = (VisualizerView) view.findViewById(R.id.visualizerView);
                viewHolder.clipIcon = (ImageView) view.findViewById(R.id.filter_icon);
                adjustWidgetSizeVoiceFilter(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final int itemValue = getItem(position);


            // The visualizer is made visible in both cases; only the name hides while the filter
            // is flagged as playing.
            if (playingFilterList.get(itemValue)) {
                viewHolder.visualizerView.setVisibility(View.VISIBLE);
                viewHolder.filterName.setVisibility(View.GONE);
            } else {
                viewHolder.visualizerView.setVisibility(View.VISIBLE);
                viewHolder.filterName.setVisibility(View.VISIBLE);
            }

            // The text is 1-based, so position 0 shows "1", and getWidgetIndex subtracts the 1
            // again.
            viewHolder.widgetIndex.setText("" + (itemValue + 1));

            // Local rows use dspIds positions, and cloud rows use the loader's adaptiveList,
            // matching the click handler's lookups.
            if (!showingCloudVoiceFilters) {

                DuckyDspObj dspObj = getDspObj(itemValue);
                viewHolder.filterName.setText(dspObj.name);

                setImageView(viewHolder, itemValue);
            } else {

                String adaptiveKey = cloudVoiceFilterLoader.adaptiveList.get(itemValue);
                DuckyDspObj dspObj = cloudVoiceFilterLoader.objects.get(adaptiveKey);
                viewHolder.filterName.setText(dspObj.name);

                try {
                    dicasso.setImageOntoDc2(dspObj.imageFileID, viewHolder.clipIcon);

                } catch (RejectedExecutionException exe) {
                    exe.printStackTrace();
                }

            }

            return view;
        }// getview()

        /**
         * The row view and holder are adapter fields, reassigned on each getView call.
         */
        View view;
        ViewHolder viewHolder;

        private class ViewHolder {

            TextView widgetIndex;
            ImageView playPauseBtn;
            TextView filterName;
            VisualizerView visualizerView;
            ImageView clipIcon;
        }

        /**
         * Looks the local icon up by path in the cache and loads it from TinyDB on a miss, caching
         * the result.
         */
        private void setImageView(ViewHolder holder, int position) {

            String iconPath = getDspObj(position).iconPath;

            Bitmap bitmap = getBitmapFromMemCache(iconPath);

            if (bitmap == null) {

                bitmap = tinydb.getImage(iconPath);

                addBitmapToMemoryCache(iconPath, bitmap);

            }

            holder.clipIcon.setImageBitmap(bitmap);

        }

        /**
         * Puts only when the key is absent, so the first bitmap stored for a path stays until
         * evicted.
         */
        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        /**
         * Lookup errors are treated as a cache miss.
         */
        private Bitmap getBitmapFromMemCache(String key) {

            try {

                return mMemoryCache.get(key);
            } catch (Exception ex) {

                return null;
            }

        }

    }

    /**
     * Adapter over sound clip positions. Rows show the 1-based index, name, icon, play/stop icon
     * and visualizer. Local icons are cached at 120x120; cloud icons come from Dicasso.
     */
    public class SoundClipsAdapter extends ArrayAdapter<Integer> {

        private LruCache<String, Bitmap> mMemoryCache;

        public SoundClipsAdapter() {
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/20th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 20;

            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            view = convertView;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(
                        R.layout.sound_clip_widget_mini, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.widgetIndex = (TextView) view.findViewById(R.id.widget_index);
                viewHolder.LayerNameTV = (TextView) view
                        .findViewById(R.id.sound_clip_name_textview);
                viewHolder.playPauseBtn = (ImageView) view.findViewById(R.id.play_pause_audio_layer);
                viewHolder.visualizerView = (VisualizerView) view.findViewById(R.id.visualizerView);
                viewHolder.clipIcon = (ImageView) view.findViewById(R.id.sound_clip_icon);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final int itemValue = getItem(position);

            // Rows flagged as playing show the stop icon and visualizer. Other rows are reset,
            // which also clears state left on recycled rows.
            if (layerPlayingClips.get(itemValue)) {
                viewHolder.visualizerView.setVisibility(View.VISIBLE);
                viewHolder.playPauseBtn.setImageResource(R.drawable.ic_action_stop_48);
            } else {
                viewHolder.visualizerView.setVisibility(View.INVISIBLE);
                viewHolder.playPauseBtn.setImageResource(R.drawable.ic_action_play_48);
            }

            // 1-based text, read back by getWidgetIndex in the grid's click handler.
            viewHolder.widgetIndex.setText("" + (itemValue + 1));

            if (!showingCloudSclipsObjects) {
                SoundClip soundClip = getSoundClip(itemValue);
                viewHolder.LayerNameTV.setText(soundClip.name);

                setImageView(viewHolder, itemValue);
            } else {

                String adaptiveKey = cloudSoundClipsLoader.adaptiveList.get(itemValue);
                SoundClip soundClip = cloudSoundClipsLoader.objects.get(adaptiveKey);
                viewHolder.LayerNameTV.setText(soundClip.name);

                try {
                    dicasso.setImageOntoDc2(soundClip.imageFileID, viewHolder.clipIcon);

                } catch (RejectedExecutionException exe) {
                    exe.printStackTrace();
                }

            }
            return view;

        }// getview()

        View view;
        ViewHolder viewHolder;

        private class ViewHolder {

            TextView widgetIndex;
            ImageView playPauseBtn;
            TextView LayerNameTV;
            VisualizerView visualizerView;
            ImageView clipIcon;
        }

        /**
         * Icons are scaled to 120x120 before caching. Any exception falls back to Picasso loading
         * the icon file straight into the view, uncached.
         */
        private void setImageView(ViewHolder holder, int position) {

            String iconPath = getSoundClip(position).iconPath;

            try {

                Bitmap bitmap = getBitmapFromMemCache(iconPath);

                if (bitmap == null) {

                    bitmap = tinydb.getImage(iconPath);
                    // The fixed 120x120 size bounds each cache entry's weight.
                    bitmap = resizeBitmap(bitmap, 120, 120);
                    addBitmapToMemoryCache(iconPath, bitmap);

                }

                holder.clipIcon.setImageBitmap(bitmap);

            } catch (Exception ex) {

                // The fallback needs the icon file to exist at iconPath; fit() scales it to the
                // view.
                Picasso.with(context).load(new File(iconPath)).fit().into(holder.clipIcon);
            }
        }

        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        private Bitmap getBitmapFromMemCache(String key) {

            try {

                return mMemoryCache.get(key);
            } catch (Exception ex) {

                return null;
            }

        }

    }

    /**
     * Adapter over background positions. Unlike the clip and filter rows, the widget_index text
     * holds the raw position.
     */
    public class BackgroundsAdapter extends ArrayAdapter<Integer> {

        public LruCache<String, Bitmap> mMemoryCache;
        private final Context mContext;

        public BackgroundsAdapter(Context context, ArrayList<Integer> items) {

            super(items);
            mContext = context;
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/20th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 20;

            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        /**
         * Integer.hashCode is the value itself, so the item ID equals the stored position.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are inflated from the shared mini widget layout; recycled rows reuse their
            // holder.
            view = convertView;
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.mini_image_object_widget,
                        parent, false);

                viewHolder = new miniViewHolder();
                viewHolder.signifierView = (ImageView) view.findViewById(R.id.signifier);
                viewHolder.widgetIndex = (TextView) view.findViewById(R.id.publish_obj_widget_index);
                viewHolder.mImageBg = (DynamicHeightImageView) view.findViewById(R.id.stamp);
                view.setTag(viewHolder);
            } else {
                viewHolder = (miniViewHolder) view.getTag();
            }

            final int itemValue = getItem(position);
            // The raw position is written, not position + 1.
            viewHolder.widgetIndex.setText("" + itemValue);

            if (!showingCloudBgObjects) {
                setImageView(viewHolder, itemValue);
                viewHolder.signifierView.setVisibility(View.GONE);
            } else {

                // Cloud rows look up the loader's object through adaptiveList and load it by file
                // ID.
                String adaptiveKey = cloudBgObjectsLoader.adaptiveList.get(itemValue);
                BackgroundObject backgroundObject = cloudBgObjectsLoader.objects.get(adaptiveKey);

                dicasso.setImageOntoDc2(backgroundObject.imageFileID, viewHolder.mImageBg);
                viewHolder.signifierView.setVisibility(View.GONE);
            }

            return view;

        }// getView();

        View view;
        miniViewHolder viewHolder;

        private class miniViewHolder {

            ImageView signifierView;
            TextView widgetIndex;
            DynamicHeightImageView mImageBg;
        }

        /**
         * Stock backgrounds (path contains "background") load from assets at full size. User
         * backgrounds load from TinyDB, are halved and given a shadow. The result is cached under
         * the path.
         */
        private void setImageView(miniViewHolder holder, int position) {

            String bgPath = getBgPath(position);

            Bitmap bgSrcBitmap = getBitmapFromMemCache(bgPath);
            Bitmap shadowBitmap;

            if (bgSrcBitmap == null) {

                // Paths containing "background" are treated as asset files.
                if (bgPath.contains("background")) {

                    bgSrcBitmap = getAssetBackground(bgPath);
                    bgSrcBitmap = resizeBitmap(bgSrcBitmap, 1);

                } else {
                    try {
                        bgSrcBitmap = tinydb.getImage(bgPath);
                        bgSrcBitmap = resizeBitmap(bgSrcBitmap, 2);

                        // addShadow recycles the halved bitmap, so only shadowBitmap is kept and
                        // cached.
                        shadowBitmap = addShadow(bgSrcBitmap, bgSrcBitmap.getHeight(),
                                bgSrcBitmap.getWidth(), Color.BLACK, 3, 1F, 3F);

                        bgSrcBitmap = shadowBitmap;

                    } catch (NullPointerException e) {
                        bgSrcBitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.drop_shadow);
                        // A NullPointerException, such as from a missing stored image, returns
                        // before caching, so the row is tried again on its next bind.
                        return;
                    }
                }

                addBitmapToMemoryCache(bgPath, bgSrcBitmap);
            }

            holder.mImageBg.setImageBitmap(bgSrcBitmap);

        }

        /**
         * Puts only when absent; the first bitmap for a path stays until evicted or evictAll runs
         * in onActivityResult.
         */
        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        private Bitmap getBitmapFromMemCache(String key) {
            try {
                return mMemoryCache.get(key);
            } catch (Exception ex) {
                return null;
            }
        }
    }

    /**
     * Adapter over image object positions, built like BackgroundsAdapter. Stock stamps load from
     * assets; user images are halved and shadowed; cloud rows load through Dicasso.
     */
    public class ImageObjsAdapter extends ArrayAdapter<Integer> {

        public LruCache<String, Bitmap> mMemoryCache;
        private final Context mContext;

        public ImageObjsAdapter(Context context, ArrayList<Integer> items) {

            super(items);
            mContext = context;
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/20th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 20;

            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        @Override
        public long getItemId(int position) {
            // The item ID equals the stored position, since Integer.hashCode returns the value.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            view = convertView;
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.mini_image_object_widget,
                        parent, false);

                viewHolder = new miniViewHolder();
                viewHolder.signifierView = (ImageView) view.findViewById(R.id.signifier);
                viewHolder.widgetIndex = (TextView) view.findViewById(R.id.publish_obj_widget_index);
                viewHolder.mImageOBJ = (DynamicHeightImageView) view.findViewById(R.id.stamp);
                view.setTag(viewHolder);
            } else {
                viewHolder = (miniViewHolder) view.getTag();
            }

            final int itemValue = getItem(position);
            // The raw position is written, as in the background rows.
            viewHolder.widgetIndex.setText("" + itemValue);

            if (!showingCloudImageObjects) {
                setImageView(viewHolder, itemValue);
                viewHolder.signifierView.setVisibility(View.GONE);
            } else {

                String adaptiveKey = cloudImageObjectsLoader.adaptiveList.get(itemValue);
                ImageObject imageObject = cloudImageObjectsLoader.imageObjects.get(adaptiveKey);

                dicasso.setImageOntoDc2(imageObject.imageFileID, viewHolder.mImageOBJ);
                viewHolder.signifierView.setVisibility(View.GONE);
            }

            return view;

        }// getView();

        View view;
        miniViewHolder viewHolder;

        private class miniViewHolder {

            ImageView signifierView;
            TextView widgetIndex;
            DynamicHeightImageView mImageOBJ;
        }

        /**
         * Stock stamps (path contains "stamp") load from assets at full size. User images load
         * from TinyDB, are halved and shadowed. The result is cached under the path.
         */
        private void setImageView(miniViewHolder holder, int position) {

            String ioPath = getIoPath(position);

            Bitmap ioSrcBitmap = getBitmapFromMemCache(ioPath);
            Bitmap shadowBitmap;

            if (ioSrcBitmap == null) {

                // Paths containing "stamp" are treated as asset files, matching the Edit refusal
                // in the popup menu.
                if (ioPath.contains("stamp")) {

                    ioSrcBitmap = getAssetStamp(ioPath);
                    ioSrcBitmap = resizeBitmap(ioSrcBitmap, 1);

                } else {
                    try {
                        ioSrcBitmap = tinydb.getImage(ioPath);
                        ioSrcBitmap = resizeBitmap(ioSrcBitmap, 2);

                        shadowBitmap = addShadow(ioSrcBitmap, ioSrcBitmap.getHeight(),
                                ioSrcBitmap.getWidth(), Color.BLACK, 3, 1F, 3F);

                        ioSrcBitmap = shadowBitmap;

                    } catch (NullPointerException e) {
                        ioSrcBitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.drop_shadow);
                        return;
                    }
                }

                // Only a successfully built bitmap reaches the cache; the early return above skips
                // it.
                addBitmapToMemoryCache(ioPath, ioSrcBitmap);

            }

            holder.mImageOBJ.setImageBitmap(ioSrcBitmap);

        }// setImageView()

        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        private Bitmap getBitmapFromMemCache(String key) {
            try {
                return mMemoryCache.get(key);
            } catch (Exception ex) {
                return null;
            }
        }
    }

}
