/*
 * Runs an activity that shows the user's saved backgrounds in a staggered grid and a horizontal
 * strip of paid backgrounds, and returns the picked background's path and id to whichever activity
 * started it. Saved backgrounds are BackgroundObject records kept in TinyDB, ordered by the id
 * list stored under "BgObjectsIds"; loadClipsMap copies that list into clipIds and clipsMap, and
 * each grid cell stores its index into clipIds in a hidden TextView that getWidgetIndex reads
 * back. Setup that needs measured views waits for the first global layout, which loads both lists
 * and then runs any "Action" extra. New backgrounds come from the drawing activity, the image
 * picker or a purchase, and each is put at the front of both clipIds and the stored list. Deleted
 * ids collect in trashedBgList and are removed from disk in onDestroy, while purchasedItem and
 * pendingDownloadObjectAssetPath tell the billing callbacks what a pending purchase was for.
 */
package com.alroza.flipplanet;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AspectRatio;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.BackgroundObject;
import com.alroza.flipplanet.util.CLoaderBackgroundObjects;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.LiveData;
import com.alroza.flipplanet.util.ObjectDownloader;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.learnstation.Profile;
import com.alroza.learnstation.SignInActivity;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.learnstation.util.SimpleRatingBar;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.etsy.android.grid.StaggeredGridView;
import com.etsy.android.grid.util.DynamicHeightImageView;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.GenericTypeIndicator;
import com.firebase.client.ValueEventListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nineoldandroids.animation.Animator;
import com.sephiroth.hlistview.widget.AbsHListView;
import com.sephiroth.hlistview.widget.HListView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import easyphotopicker.EasyImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

public class BackgroundManager extends Activity implements BillingProcessor.IBillingHandler {
    private Context mContext;
    /**
     * Asset folder holding the bundled backgrounds; getbackgroundPathsInAssets lists it and
     * getAssetBackground puts it in front of a bare file name.
     */
    private String mAssetPath = "spen_sdk_resource_background";
    /**
     * Request codes that let onActivityResult tell a newly drawn background (500) from an edited
     * one (600).
     */
    private int REQUEST_CODE_DRAW_NEW_BACKGROUND = 500;
    private int REQUEST_CODE_EDIT_OLD_BACKGROUND = 600;

    private FrameLayout rootView;
    private FrameLayout actionBar;
    private View padSpace;

    private ImageView addNewObj;
    private StaggeredGridView mImageGrid;
    private HListView backgroundsHList;
    private ImageButton addObjectBtn;
    ImageButton unboxObjectsBtn;
    EditText currentTextBox;
    Spinner currentGlSpinner;
    /**
     * maxnum is the next index updategridview appends to the grid adapter; toBeEditedPos is the
     * clicked cell index, saved before leaving so the returned image can be put into that cell.
     */
    int focusedTbIndex, focusedSpinrIndex, maxnum, toBeEditedPos;

    private Bitmap[] mBitmaplist;
    private String[] mAsetsList;

    Context context;
    LiveData ld;
    TextView titleTV;
    TinyDB tinydb;


    /**
     * variablePathList points at whichever path list the grid shows; resetGridAndUpdateDataset
     * swaps it for the "sketched" or "published" list.
     */
    ArrayList<String> variablePathList;
    /**
     * Ids of backgrounds deleted this session; they stay on disk until deleteTrashedObjs runs in
     * onDestroy.
     */
    ArrayList<String> trashedBgList;
    ArrayList<String> idrewPathList;
    ArrayList<String> allBgPathList;

    GridAdapter gridAdapter;
    /**
     * Paths the user has chosen to publish; the publish dialog's parallel lists below hold one
     * entry per path, in the same order.
     */
    ArrayList<String> pickeBgPaths;
    ArrayList<String> publishedBgs;
    Activity activity;
    Intent resultInt;

    /**
     * clipIds sets the grid order: a cell showing integer i shows clipsMap.get(clipIds.get(i)), so
     * both structures must change together.
     */
    ArrayList<String> clipIds;
    HashMap<String, BackgroundObject> clipsMap;

    public int screenWidth,screenHeight;
    /**
     * Mode flags read by the click handlers; pickingBackgrounds switches a grid tap from "return
     * this background" to "toggle it for publishing".
     */
    Boolean isTablet,ispack,pickingBackgrounds,shouldShowOnlyOkItem,BackgroundsEverDeleted,checkingFocus,startedForQuickJob,exploreMode;
    Boolean	dataSetIsShowingAll;
    Boolean activityIsForGetLayer;
    boolean calledFromEditor;

    ArrayList<String> downloadedBgPathLists;
    Bitmap previewImage;

    ArrayList<String> spinnerPackPrices;
    ArrayList<String> spinnerBgPrices;

    ArrayList<String> widgetDscptns;
    ArrayList<String> publishWIdgetPriceHolder;


    BgPricesAdapter mBgPriceAdapter;
    Dialog publishDialog,subscribeAllObjDialog;

    /**
     * Request codes for the ToolBox store screen and publish screen; onActivityResult refreshes
     * the grid for both.
     */
    int BUY_TOOL=650,PUBLISH_TOOL=700;

    /**
     * Cloud object and button saved before a store purchase starts, so onProductPurchased can
     * download the object and onBillingError can enable the button again.
     */
    Object purchasedObj;
    ImageButton clickedPurchaseBtn;

    boolean itemPurchasedInThisSession;

    boolean mdownloadButtonClicked;

    public BackgroundsAdapter backgroundsAdapter;
    CLoaderBackgroundObjects cloudBgObjectsLoader;
    BasePaths basePaths;
    BillingProcessor bp;


    /**
     * Chosen price-spinner index for each picked background, in the same order as pickeBgPaths and
     * widgetDscptns.
     */
    ArrayList<Integer> pWidgetPriceIndexHolder ;
    public HListView bgHlist;

    /**
     * Asset path of a local paid background waiting for payment; when it is set,
     * onProductPurchased imports that asset instead of downloading a cloud object, and
     * transferToCollection clears it afterwards.
     */
    private String pendingDownloadObjectAssetPath;
    boolean payingFromWallet;
    boolean loadinglocal;
    ArrayList<String> bgObjecstsIds;
    HashMap<String, BackgroundObject> bgObjecstsMap;
    int maxnumBgs;
    /**
     * Product id of the last purchase started here; onProductPurchased compares it with the
     * all-objects products to choose what to grant.
     */
    String purchasedItem="";
    public Dicasso dicasso;

    /**
     * Switches BackgroundsAdapter between stored starred objects and objects fetched by
     * cloudBgObjectsLoader.
     */
    public boolean showingCloudBgObjects;

    // menu
    Menu mActionBarmenu;
    /**
     * Request code for the sign-in screen; a successful sign-in recomputes the wallet total.
     */
    final int SIGN_IN = 800;

    /**
     * Chooses window style and layout from two intent extras, sets up storage, billing and view
     * references, and loads the path lists; the grids are filled later in the global-layout
     * callback that setListeners registers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Asks the runtime for a garbage collection before the bitmap-heavy screen is built.
        System.gc();

        // "called_to_get_bg_layer" marks a caller that needs a background matching the shape of
        // the one it is editing, and "calledFromEditor" selects the smaller window layout.
        activityIsForGetLayer = getIntent().getBooleanExtra("called_to_get_bg_layer",false);
        calledFromEditor = getIntent().getBooleanExtra("calledFromEditor",false);

         //   Set full screen mode
        if(activityIsForGetLayer)
        {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else
        {
            if(!calledFromEditor) {
                setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
            }
        }
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Launched on its own, the activity uses the big full-screen layout; from the editor it
        // uses the compact one sized to the screen below.
        if(!calledFromEditor) {
            setContentView(R.layout.background_manager_big);
        }
        else {
            setContentView(R.layout.background_manager);
        }

        mContext = this;
        context=getApplicationContext();

        getScreenDimensions();

        // Two TinyDB classes are in use: the local one for this screen's data and the learnstation
        // one that Dicasso needs.
        tinydb =new	TinyDB(context);
        dicasso = Dicasso.getInstance(new com.alroza.learnstation.util.TinyDB(context),context);

        // Billing is created with this activity as handler, so onBillingInitialized,
        // onProductPurchased and onBillingError below are called back here.
        bp =BillingProcessor.newBillingProcessor(BackgroundManager.this, null, this);
        bp.initialize();

        activity = this;
        isTablet=IsTablet();

        basePaths = new BasePaths();

        ld = LiveData.getInstance(context);

        mImageGrid=(StaggeredGridView) findViewById(R.id.stampLayout);


        rootView=(FrameLayout)findViewById(R.id.image_objects_root_view);
        actionBar=(FrameLayout)findViewById(R.id.actionbar_holder);
        padSpace=findViewById(R.id.pad_space);

        addObjectBtn=(ImageButton)findViewById(R.id.add_object_btn);
        unboxObjectsBtn=(ImageButton) findViewById(R.id.unbox_btn);
        titleTV=(TextView)findViewById(R.id.toon_hive_title_tv);

        bgHlist=(HListView) findViewById(R.id.backgroundsBox);

        if(calledFromEditor)
        {
            getWindow().setLayout(screenWidth, screenHeight);
        }
        // In the full-screen layout the tap-to-close pad is hidden and the layout weights shift
        // space from the grid to the action bar holder (9.1 against 0.9).
        if(!calledFromEditor)
        {
            padSpace.setVisibility(View.GONE);
            rootView.setPadding(0,0,0,0);

            titleTV.setTextSize(23);

            LinearLayout.LayoutParams param=(LinearLayout.LayoutParams)actionBar.getLayoutParams();
            param.weight=9.1F;
            actionBar.setLayoutParams(param);

            LinearLayout.LayoutParams param2=(LinearLayout.LayoutParams)mImageGrid.getLayoutParams();
            param2.weight=.9F;
            mImageGrid.setLayoutParams(param2);
        }
        // Placeholder views so the focus-clearing code in the publish dialog can run before any
        // list item has had focus.
        currentTextBox = new EditText(this);
        currentGlSpinner = new Spinner(this);

        pickeBgPaths = new ArrayList<String>();
        trashedBgList = new ArrayList<String>();
        // Every list comes from TinyDB under a fixed key; the full background list is seeded from
        // the asset folder on first run, when the stored list is still empty.
        idrewPathList= tinydb.getListString("idrewBgPathList");
        publishedBgs= tinydb.getListString("publishedBgs");
        downloadedBgPathLists= tinydb.getListString("downloadedBgPathLists");
        allBgPathList = tinydb.getListString("backgroundPathList");
        if(allBgPathList.isEmpty()){
            allBgPathList = getbackgroundPathsInAssets();
            tinydb.putListString("backgroundPathList",allBgPathList);
        }

        if(activityIsForGetLayer)
        {
            toast("pick a background");
        }

        pickingBackgrounds=false;
        shouldShowOnlyOkItem=false;

        dataSetIsShowingAll=true;
        ispack=false;
        BackgroundsEverDeleted=false;
        checkingFocus=false;

        startedForQuickJob=false;
        exploreMode=false;

        itemPurchasedInThisSession = false;

        mdownloadButtonClicked = false;


        // loadinglocal decides which loader fills the horizontal strip in the layout callback: the
        // bundled asset list, or the starred cloud objects.
        loadinglocal = true;

        resultInt=new Intent();

        // Registers the click handlers and the one-time layout callback that loads the grids.
        setListeners();
    }

    /**
     * Fills the main grid. loadClipsMap has to run first, because maxnum and getItems both read
     * the clipIds it sets; the grid adapter's items are the indices 0 to clipIds.size()-1, not
     * ids.
     */
    public void loadGrid(){
        loadClipsMap();

        maxnum = clipIds.size();
        variablePathList =allBgPathList;

        spinnerPackPrices = preloadPackPrices();
        spinnerBgPrices = preloadBgPrices();

        gridAdapter =new GridAdapter(this,getItems());

        mBgPriceAdapter= new BgPricesAdapter();

        mImageGrid.setAdapter(gridAdapter);

        // After a recreate started by a deletion, this flag brings back the data set the user was
        // viewing, and is then cleared so a later start shows the full list.
        if(tinydb.getBoolean("bgMngrRestartedFromDelete")){
            setLastDataSet();
            tinydb.putBoolean("bgMngrRestartedFromDelete",false);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
    }

    /**
     * Wires the buttons, the grid and the strip; everything that needs measured views is kept in
     * the global-layout callback so it runs once the grid has a size.
     */
    public void setListeners()
    {



        unboxObjectsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                showSubscribeToAllObjectsDialog();
            }
        });
        addObjectBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                showEditOptionDialog();
            }
        });
        padSpace.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // load the grids once the layout is measured, then run the job requested by the caller
        mImageGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Runs once: the listener removes itself first so later layout passes do not reload
            // the grids or repeat the requested action.
            @Override
            public void onGlobalLayout() {
                mImageGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                getScreenDimensions();
                loadGrid();
                if(loadinglocal)
                {
                    loadBackgroundsLocal();
                }
                else
                {
                    loadBackgrounds();
                }


                // Changes the column count twice after short delays so the staggered grid lays out
                // its cells again.
                waitAndSetColumnCount();

                // "Action" and "Index" let a caller skip the grid and edit, draw, share or browse
                // directly; startedForQuickJob makes onActivityResult close the screen once that
                // single job returns.
                Bundle bundle =getIntent().getExtras();
                String action="nothing";
                int index = -1;
                if(bundle !=null){
                    action=bundle.getString("Action","nothing");
                    index= getIntent().getExtras().getInt("Index",-1);
                }
                if(!action.equals("nothing")){
                    if(action.equals("Edit")){
                        startedForQuickJob=true;
                        String path = getImagePath(index);
                        editBG(path);
                    }
                    else if(action.equals("addNew")){
                        startedForQuickJob=true;
                        openEditorForNewBg();
                    }
                    else if(action.equals("Shop")){
                        startedForQuickJob=true;
                    }
                    else if(action.equals("Share")){
                        startedForQuickJob=true;
                        pickingBackgrounds = false;
                        View  view = gridAdapter.getView(index,null,mImageGrid); // the grid has no children before its next layout
                        shareBackground(view,index);
                    }
                    else if(action.equals("Explore")){
                        exploreMode=true;
                    }

                }

                // Set when the editor returns after a trial of a paid background; reopens the buy
                // dialog for the asset path saved when the trial started.
                Bundle extras = getIntent().getExtras();
                if(extras!=null){
                    boolean calledToBuyTriedBg = extras.getBoolean("calledToBuyTriedBg");
                    if(calledToBuyTriedBg)
                    {
                        String assetPath = tinydb.getString("tryingBackgroundPath");
                        showBuyBgObjectDialogLocal(assetPath);
                    }
                }
            }
        });



        mImageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The cell's stored index is used instead of the adapter position: after a
                // deletion removes an adapter entry, the remaining cells keep their original
                // clipIds index.
                int clickedPosition =getWidgetIndex(view);

                int size = clipIds.size();

                // In explore mode a tap only previews the image and nothing is returned.
                if(exploreMode)
                {
                    String previewPath = getImagePath(clickedPosition);
                    showImagePreviewDialog(previewPath);
                    return;
                }
                if(dataSetIsShowingAll)
                {
                    if(!pickingBackgrounds)
                    {
                        toBeEditedPos = clickedPosition;
                        Intent	resultIntent	=	new	Intent();

                        String path = getImagePath(clickedPosition);


                        // When a replacement layer is requested, the picked background must have
                        // the aspect ratio recorded for the background being edited; otherwise the
                        // cell wobbles and the pick is refused.
                        if(activityIsForGetLayer)
                        {

                            if(!dimsMatchEditingBg(path))
                            {
                                YoYo.with(Techniques.Wobble)
                                        .duration(400)
                                        .playOn(view);
                                toast("Pick a background that is the same shape\nas the one youre editing");
                                return;
                            }
                        }

                        // The caller receives both the image path and the object id; the result is
                        // set before finish so it is delivered.
                        resultIntent.putExtra("background_path",path);
                        BackgroundObject obj = getBackgroundObject(clickedPosition);
                        resultIntent.putExtra("pickedObjID",obj.ID);
                        setResult(RESULT_OK,resultIntent);

                        // Emptying the bitmap cache before closing frees memory for the caller.
                        try {
                            gridAdapter.mMemoryCache.evictAll();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Moves the picked id to the front of the stored order so it shows first
                        // next time, e.g. [a, b, c] with c picked becomes [c, a, b]; remove
                        // returns false for an unknown id, and then nothing is added back.
                        if(clickedPosition!=0)//not already at top
                        {
                            ArrayList<String> temp = tinydb.getListString("BgObjectsIds");
                            if(temp.remove(obj.ID)) temp.add(0,obj.ID);
                            tinydb.putListString("BgObjectsIds",temp);
                        }
                        finish();
                    }
                    else
                    {
                        // While picking for publishing, a tap toggles the path in pickeBgPaths,
                        // except for backgrounds that are already published or were downloaded,
                        // which are refused with a wobble.
                        String path = getImagePath(clickedPosition);
                        Boolean published = publishedBgs.contains(path);
                        Boolean picked = pickeBgPaths.contains(path);
                        Boolean downloaded = downloadedBgPathLists.contains(path);

                        if(!published && !picked && !downloaded)
                        {
                            {
                                pickeBgPaths.add(path);
                                invalidateOptionsMenu();
                                YoYo.with(Techniques.Pulse).duration(200).playOn(view);
                            }
                        }else if(published){
                            YoYo.with(Techniques.Wobble)
                                    .duration(400)
                                    .playOn(view);
                            toast("this Background is already published");
                        }else if(downloaded){
                            YoYo.with(Techniques.Wobble)
                                    .duration(400)
                                    .playOn(view);
                            toast("You can only share Background you drew");
                        }else if(picked){
                            pickeBgPaths.remove(path);
                            invalidateOptionsMenu();
                        }
                    }
                }
                else
                {
                    // Filtered data sets return only the path, with no object id and no reordering
                    // of the stored list.
                    if(!pickingBackgrounds)
                    {
                        toBeEditedPos = clickedPosition;
                        Intent	resultIntent	=	new	Intent();
                        resultIntent.putExtra("background_path",getImagePath(clickedPosition));
                        setResult(RESULT_OK,resultIntent);

                        try {
                            gridAdapter.mMemoryCache.evictAll();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        finish();
                    }
                    else
                    {
                        String path = getImagePath(clickedPosition);
                        Boolean published = publishedBgs.contains(path);
                        Boolean picked = pickeBgPaths.contains(path);
                        Boolean downloaded = downloadedBgPathLists.contains(path);

                        if(!published && !picked && !downloaded)
                        {
                            {
                                pickeBgPaths.add(path);
                                invalidateOptionsMenu();
                                YoYo.with(Techniques.Pulse).duration(200).playOn(view);
                            }
                        }else if(published){
                            YoYo.with(Techniques.Wobble)
                                    .duration(400)
                                    .playOn(view);
                            toast("This background is already published");
                        }else if(downloaded){
                            YoYo.with(Techniques.Wobble)
                                    .duration(400)
                                    .playOn(view);
                            toast("You can only share backgrounds you drew");
                        }else if(picked){
                            pickeBgPaths.remove(path);
                            invalidateOptionsMenu();
                        }
                    }
                }
            }
        });
        // Long-press opens the per-item menu unless the caller only wants a layer; returning false
        // lets the grid go on handling the event.
        mImageGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if(activityIsForGetLayer) return false;
                int widgetIndex = getWidgetIndex(view);
                showPopupMenu(view,widgetIndex);
                return false;
            }
        });
        // Strip cells hold indices into LiveData's local pro list, whose entries are asset paths,
        // so the path goes straight into the local buy dialog.
        bgHlist.setOnItemClickListener(new com.sephiroth.hlistview.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(com.sephiroth.hlistview.widget.AdapterView<?> parent, View view, int position, long id) {
                int widgetIndex = getWidgetIndex(view);
                showBuyBgObjectDialogLocal(ld.proBgObjectsIdsLocal.get(widgetIndex));
            }
        });


    }

    /**
     * Records a money tip for the signed-in user on the server and moves the local total stored
     * under "myBankTotal" by the same amount: a gift is written to both the giver's log and the
     * user's jar, while a deduction is written to the user's jar as a negative amount. For
     * example, a total of 5 becomes 15 after a gift of 10, or 2 after a deduction of 3.
     */
    public void updateUserTipJar(boolean makeToast, float tipAmount, boolean giving) {
        String userName = getCurrentUserName();
        float myTipJarTotal = tinydb.getFloat("myBankTotal");
        float newTipJarTotal = 0;
        // if it is a gift
        if(giving)
        {
            if(makeToast)
            {
                toast("You have now earned $" + tipAmount);
                toast(" go back and use it in your purchase");
            }
            // add to creator for tracking
            User.Tip tipCreator = new User.Tip("creator",userName,tipAmount,null);
            tipCreator.type = User.TipType.MONEY_GIFT;
            tipCreator.objectID = "";

            // add to creator givings Log jar
            basePaths.getNodePath(basePaths.Users,"creator","givingsLogJar","tips").push().setValue(tipCreator);

            // add to users tip jar
            User.Tip tipUser = new User.Tip("creator",userName,tipAmount,null);
            tipUser.type = User.TipType.MONEY_GIFT;
            tipUser.objectID = "";
            basePaths.getNodePath(basePaths.Users,userName,"tipJar","tips").push().setValue(tipUser);

            // The local total is updated right away, so the next price check can read it before
            // sumUpWallet recomputes it from the server.
            newTipJarTotal = myTipJarTotal + tipAmount;
        }
        else
        {
            User.Tip tipUser = new User.Tip("creator",userName,-tipAmount,null);
            tipUser.type = User.TipType.MONEY_GIFT;
            tipUser.objectID = "";
            basePaths.getNodePath(basePaths.Users,userName,"tipJar","tips").push().setValue(tipUser);

            newTipJarTotal = myTipJarTotal - tipAmount;
            if(makeToast)
            {
                toast("$" + tipAmount +" will be deducted from your Tip jar");
            }
        }
        tinydb.putFloat("myBankTotal",newTipJarTotal);
    }





    /**
     * A refund is a gift of the same amount, with no toasts.
     */
    public void refundUser(float tipAmount) {
        updateUserTipJar(false,tipAmount,true);
    }

    /**
     * Started for a result so onActivityResult can recompute the wallet after a successful
     * sign-in.
     */
    public void promptLogin() {
        Intent i = new Intent(this, SignInActivity.class);
        startActivityForResult(i, SIGN_IN);
        toast("Sign in first");
    }
    /**
     * Maps a strip index to an object through the loader's adaptiveList, which holds ids in
     * display order.
     */
    public BackgroundObject getCloudBgObject(int widgetIndex)
    {
        String id = cloudBgObjectsLoader.adaptiveList.get(widgetIndex);
        BackgroundObject obj = cloudBgObjectsLoader.objects.get(id);
        return obj;
    }

    /**
     * Shows the buy dialog for a cloud background. The button stays disabled until the user's
     * server record has loaded; that record decides whether the object is already owned (download
     * only), free by subscription, paid from the wallet, or bought through billing. The preview
     * image and the dialog size are set up alongside.
     */
    public void showBuyBgObjectDialog(final BackgroundObject io) {

        publishDialog =new Dialog(BackgroundManager.this);
        publishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        publishDialog.setContentView(R.layout.dialog_purchas_image_object);
        publishDialog.setCanceledOnTouchOutside(false);


        final TextView nameTV =(TextView)publishDialog.findViewById(R.id.object_name_tv);
        final TextView priceTV =(TextView)publishDialog.findViewById(R.id.object_price_tv);
        final ImageButton buyNowBtn =(ImageButton)publishDialog.findViewById(R.id.publish_now_btn);
        final FrameLayout picFrame=(FrameLayout)publishDialog.findViewById(R.id.insert_preview_holder);
        final SimpleRatingBar ratingBar = (SimpleRatingBar) publishDialog.findViewById(R.id.rating_bar);
        // The buy button is only enabled after the ownership check below has run and set its click
        // handler.
        mdownloadButtonClicked = false;
        buyNowBtn.setEnabled(false);
        nameTV.setText(io.name);
        // Stock backgrounds are free to everyone, so the price label shows a check mark instead of
        // an amount.
        if(io.origin.equals(BackgroundObject.STOCK)){
            priceTV.setText("✓");
        }else{
            priceTV.setText("$" + io.price);
        }

        // For the "creator" account, a long press on the name swaps in a rating bar; a rating the
        // user sets is written to the object's rankPriority, and any rating above zero also adds
        // the object to the starred list, while zero removes it.
        if(getCurrentUserName().equals("creator")) {
            ratingBar.setRating(io.rankPriority);
            nameTV.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    nameTV.setVisibility(View.GONE);
                    ratingBar.setVisibility(View.VISIBLE);
                    return true;
                }
            });


            ratingBar.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                    if(!fromUser) return;
                    basePaths.getNodePath(basePaths.Backgrounds,"Objects",io.ID).child("rankPriority").setValue((int)rating);
                    if(rating > 0)
                    {
                        basePaths.getNodePath(basePaths.Starred,"Backgrounds", io.ID).setValue(io.ID);
                    }
                    else{
                        basePaths.getNodePath(basePaths.Starred,"Backgrounds", io.ID).setValue(null);
                    }
                }
            });
        }

        final DynamicHeightImageView newLayerTv = (DynamicHeightImageView)publishDialog.findViewById(R.id.newlayerPreview);
        // The image is fetched on a worker thread so its shape can be known: a wide image fills
        // the width and wraps its height, a tall one does the reverse, and both views get these
        // params on the main thread.
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                Uri localuRi = dicasso.uriHashMap.get(io.imageFileID);

                if(localuRi==null)
                {
                    publishDialog.dismiss();
                    return;
                }

                Bitmap bitmap=null ;
                try {
                    bitmap = Picasso.with(context).load(localuRi).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                FrameLayout.LayoutParams imgParams = null;

                if(bitmap.getWidth()> bitmap.getHeight()){
                    imgParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                }else{
                    imgParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                }

                final FrameLayout.LayoutParams finalImgParams = imgParams;
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        finalImgParams.gravity= Gravity.CENTER;
                        newLayerTv.setLayoutParams(finalImgParams);
                        picFrame.setLayoutParams(finalImgParams);
                        dicasso.setImageOntoDc2(io.imageFileID,newLayerTv);
                    }
                });
            }
        });


        final String userName = getCurrentUserName();
        // Resets the wallet choice for this dialog and starts a server read that recomputes the
        // local wallet total.
        payingFromWallet=false;
        sumUpWallet();
        basePaths.getNodePath(basePaths.Users).child(userName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User user = dataSnapshot.getValue(User.class);
                if(user == null) {
                    toast("Check your internet connection and try again");
                    return;
                }
                float myBankTotal = tinydb.getFloat("myBankTotal");
                boolean alreadyOwned = false;
                // Order of checks: already in the user's backgrounds, then stock, then
                // subscription, then wallet balance; only the last two leave the object unowned,
                // with payingFromWallet set when the balance covers the price.
                if(user.myBackgroundsIDs.containsKey(io.ID))
                {
                    alreadyOwned = true;

                    priceTV.setText("✓");
                }
                else if(io.origin.equals(BackgroundObject.STOCK))
                {
                    alreadyOwned = true;

                    priceTV.setText("✓");
                }
                else// if user does not own this layer
                {
                    // check if user object sucsription is on
                    if(isObjsSubscribed()){
                        priceTV.setText("$0");
                    }
                    else
                    {
                        if(myBankTotal >= io.price)
                        {
                            payingFromWallet=true;
                            priceTV.setText("$" + io.price);
                        }
                        else
                        {
                            priceTV.setText("$" + io.price);
                        }
                    }
                }

                buyNowBtn.setEnabled(true);
                final boolean finalAlreadyOwned = alreadyOwned;
                buyNowBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The object is marked as downloaded before the downloader receives it, so
                        // it is stored with that origin.
                        mdownloadButtonClicked = true;
                        io.origin = BackgroundObject.DOWNLOADED;
                        final ObjectDownloader objDownloader = new ObjectDownloader(context,io,bp);
                        setPostDownloadListener(objDownloader);
                        // Owned objects, and objects whose creatorName is "creator", download at
                        // once with no payment step.
                        if(finalAlreadyOwned || io.creatorName.equals("creator"))
                        {
                            buyNowBtn.setEnabled(false);
                            objDownloader.startDownloadingObject(io);
                        }
                        else
                        {
                            purchasedObj = io;
                            buyNowBtn.setEnabled(false);
                            clickedPurchaseBtn = buyNowBtn;
                            // Wallet payment is handled inside the downloader; otherwise each
                            // whole-dollar price from 1 to 3 maps to its own product id, and
                            // purchasedItem records it so onProductPurchased can tell it apart
                            // from the all-objects products.
                            if(payingFromWallet)
                            {
                                objDownloader.processPurchasedObject(true,null,null);
                            }
                            else {
                                if (io.price == 1) {
                                    purchasedItem = "buy_object_1d";
                                    bp.purchase(activity, "buy_object_1d");
                                } else if (io.price == 2) {
                                    purchasedItem = "buy_object_2d";
                                    bp.purchase(activity, "buy_object_2d");
                                } else if (io.price == 3) {
                                    purchasedItem = "buy_object_3d";
                                    bp.purchase(activity, "buy_object_3d");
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
                showEnlargeDialog(io.imageFileID);
            }
        });



        publishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                mdownloadButtonClicked = false;
            }
        });

        // Landscape gives half the screen width at full height, portrait gives full width at half
        // height; on a 1920x1080 landscape screen the dialog is 960 pixels wide.
        WindowManager.LayoutParams dialogwidth =new WindowManager.LayoutParams();
        dialogwidth.copyFrom(publishDialog.getWindow().getAttributes());
        if(screenHeight<screenWidth)  //check if Landscape mode
        {
            dialogwidth.width=(int)(screenWidth/2F);
            dialogwidth.height=WindowManager.LayoutParams.MATCH_PARENT;
        }
        else
        {
            dialogwidth.width=WindowManager.LayoutParams.MATCH_PARENT;
            dialogwidth.height=(int)(screenHeight/2F);
        }

        // The new window attributes are applied after show, once the dialog window has been
        // created.
        publishDialog.show();
        publishDialog.getWindow().setAttributes(dialogwidth);
    }

    /**
     * Buy dialog for a bundled paid background named by asset path, at a fixed $3 or $0 with the
     * all-objects purchase or subscription. Buying through billing stores the path in
     * pendingDownloadObjectAssetPath; from the editor a try button lets the user use the
     * background once before buying.
     */
    public void showBuyBgObjectDialogLocal(final String imageAssetPath)
    {
        publishDialog =new Dialog(BackgroundManager.this);
        publishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        publishDialog.setContentView(R.layout.dialog_purchas_image_object);
        publishDialog.setCanceledOnTouchOutside(false);


        final TextView nameTV =(TextView)publishDialog.findViewById(R.id.object_name_tv);
        final TextView priceTV =(TextView)publishDialog.findViewById(R.id.object_price_tv);
        final ImageButton buyNowBtn =(ImageButton)publishDialog.findViewById(R.id.publish_now_btn);
        final FrameLayout picFrame=(FrameLayout)publishDialog.findViewById(R.id.insert_preview_holder);
        final SimpleRatingBar ratingBar = (SimpleRatingBar) publishDialog.findViewById(R.id.rating_bar);
        final FrameLayout descriptionHolder = (FrameLayout)publishDialog.findViewById(R.id.obj_description_holder);
        FrameLayout tryHolder = (FrameLayout)publishDialog.findViewById(R.id.try_btn_holder);
        Button tryNowBtn = (Button)publishDialog.findViewById(R.id.try_now_btn);

        descriptionHolder.setVisibility(View.GONE);

        // The try button is only offered to the editor, which receives the trial image as its
        // result.
        if(calledFromEditor)
        {
            tryHolder.setVisibility(View.VISIBLE);
        }
        else
        {
            tryHolder.setVisibility(View.INVISIBLE);
        }

        // Keys made of the asset path plus "-tried" track trials per background; after one trial
        // the try button is disabled and the buy row flashes at 1, 3 and 6 seconds.
        boolean tryedBefore = tinydb.getBoolean(imageAssetPath+"-tried");
        if(tryedBefore)
        {
            tryNowBtn.setEnabled(false);
            View parent = (View)buyNowBtn.getParent();
            YoYo.with(Techniques.Flash).delay(1000).duration(400).playOn(parent);
            YoYo.with(Techniques.Flash).delay(3000).duration(400).playOn(parent);
            YoYo.with(Techniques.Flash).delay(6000).duration(400).playOn(parent);
        }

        // Reminds the user when reopening the dialog for the background currently on trial, unless
        // something was bought this session.
        String tryingAssetPath = tinydb.getString("tryingBackgroundPath");
        if(!itemPurchasedInThisSession && imageAssetPath.equals(tryingAssetPath))
        {
            toast("Buy the background to continue using it");
        }

        mdownloadButtonClicked = false;

        nameTV.setText("");
        priceTV.setText("$3");
        if(isObjsSubscribed()){
            priceTV.setText("$0");
        }
        else
        {
            priceTV.setText("$3");
        }

        final DynamicHeightImageView newLayerTv = (DynamicHeightImageView)publishDialog.findViewById(R.id.newlayerPreview);

        // The image is loaded twice: once into the preview view, and once into a Target whose
        // bitmap sets the wide-or-tall layout params.
        dicasso.picasso.load(imageAssetPath).into(newLayerTv);
        Picasso.with(context).load(imageAssetPath).into(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
            {
                FrameLayout.LayoutParams imgParams = null;
                if(bitmap.getWidth()> bitmap.getHeight()){
                    imgParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                }else{
                    imgParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                }
                imgParams.gravity= Gravity.CENTER;
                newLayerTv.setLayoutParams(imgParams);
                picFrame.setLayoutParams(imgParams);

                newLayerTv.setLayoutParams(imgParams);
                picFrame.setLayoutParams(imgParams);
            }
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        });

        buyNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // With the all-objects purchase or subscription, the asset is copied into the
                // collection at once; the null product id makes transferToCollection skip
                // consuming a purchase.
                if( isObjsSubscribed()) //check if user subscribed
                {
                    pendingDownloadObjectAssetPath = imageAssetPath;
                    transferToCollection(null);
                    return;
                }

                mdownloadButtonClicked = true;

                pendingDownloadObjectAssetPath = imageAssetPath;
                buyNowBtn.setEnabled(false);
                clickedPurchaseBtn=buyNowBtn;
                // Every local paid background uses the same product id, consumed later in
                // transferToCollection so it can be bought again.
                purchasedItem = "buy_object_3d";
                bp.purchase(activity, "buy_object_3d");
            }
        });

        // Marks the asset as tried and remembers its path, then saveAndTryBg returns a stored copy
        // to the caller and closes this screen.
        tryNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {


                tinydb.putBoolean(imageAssetPath+"-tried",true);
                tinydb.putString("tryingBackgroundPath",imageAssetPath);
                saveAndTryBg(imageAssetPath);

            }
        });

        // On closing, users without the all-objects product who have not bought anything this
        // session are reminded that the trial background must be bought.
        publishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                String tryingAssetPath = tinydb.getString("tryingBackgroundPath");
                if(!isObjsSubscribed())
                {
                    if(!itemPurchasedInThisSession && imageAssetPath.equals(tryingAssetPath))
                    {
                        toast("You must buy it to continue using this background.");
                    }
                }

            }
        });

        newLayerTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showEnlargeDialogLocal(imageAssetPath);
            }
        });


        WindowManager.LayoutParams dialogwidth =new WindowManager.LayoutParams();
        dialogwidth.copyFrom(publishDialog.getWindow().getAttributes());

        if(screenHeight<screenWidth)  //check if Landscape mode
        {
            dialogwidth.width=(int)(screenWidth/2F);
            dialogwidth.height=WindowManager.LayoutParams.MATCH_PARENT;
        }
        else
        {
            dialogwidth.width=WindowManager.LayoutParams.MATCH_PARENT;
            dialogwidth.height=(int)(screenHeight/2F);
        }

        publishDialog.show();
        publishDialog.getWindow().setAttributes(dialogwidth);
    }

    /**
     * True when either the recurring all-objects subscription or the one-time all-objects purchase
     * is owned.
     */
    public boolean isObjsSubscribed(){
        return bp.isSubscribed("all_objects_subscription") || bp.isPurchased("all_objects_purchase");
    }

    /**
     * After a cloud object download finishes: closes the buy dialog, rebuilds the grid from disk,
     * reloads the strip, scrolls to the top and bounces the first cell, where the newest object
     * sits.
     */
    public void setPostDownloadListener(ObjectDownloader objDownloader) {
        objDownloader.setOnDownloadObjListener(new ObjectDownloader.DownloadObjectListener() {
            @Override
            public void onComplete() {

                if(publishDialog!=null && publishDialog.isShowing())
                {
                    publishDialog.dismiss();
                }

                refreshImageObjectList();

                loadBackgrounds();
                mImageGrid.setSelection(0);
                int pos = getActualPosition(0);
                View view = mImageGrid.getChildAt(pos);
                if(view!=null) YoYo.with(Techniques.BounceInDown)
                        .delay(200)
                        .duration(400)
                        .playOn(view);
            }
        });
    }

    /**
     * Full-screen zoomable preview of a cloud object, loaded by image file id through Dicasso.
     */
    public void showEnlargeDialog(final String imageObjectID){
        final Dialog dialog = new Dialog(BackgroundManager.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.enlarge_image_dialog);

        PhotoView photo= (PhotoView) dialog.findViewById(R.id.iv_photo);
        photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        dicasso.setImageNoFitOntoDc(imageObjectID,photo);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width= WindowManager.LayoutParams.MATCH_PARENT;
        params.height= WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(params);
    }
    /**
     * Same preview for a bundled asset path, loaded through Dicasso's Picasso instance.
     */
    public void showEnlargeDialogLocal(final String imageAssetPath)
    {
        final Dialog dialog = new Dialog(BackgroundManager.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.enlarge_image_dialog);

        PhotoView photo= (PhotoView) dialog.findViewById(R.id.iv_photo);
        photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        dicasso.picasso.load(imageAssetPath).into(photo);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width= WindowManager.LayoutParams.MATCH_PARENT;
        params.height= WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(params);
    }

    /**
     * Recomputes "myBankTotal" as the sum of every tip in the user's server tip jar, deductions
     * included: tips of 10 and -3 give 7. Returns at once when no user is signed in, and the sum
     * is written from a worker thread.
     */
    public void sumUpWallet()
    {
        String userName = getCurrentUserName();
        if(userName==null) return;
        basePaths.getNodePath(basePaths.Users).child(userName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                final User user = dataSnapshot.getValue(User.class);
                if(user==null) return;

                AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob()
                {
                    @Override
                    public void doOnBackground()
                    {
                        float tipAmount = 0;
                        for(User.Tip tip : user.tipJar.tips.values())
                        {
                            tipAmount += tip.amount;
                        }
                        tinydb.putFloat("myBankTotal",tipAmount);
                    }
                });
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Per-background trial counter kept under the asset path plus "-tryCount"; incrementTryCount
     * reads it and stores one more.
     */
    public int getTryCount(String ImageAssetPath)
    {
        return 	tinydb.getInt(ImageAssetPath+"-tryCount");
    }
    public void incrementTryCount(String ImageAssetPath)
    {
        int tryCount = 	tinydb.getInt(ImageAssetPath+"-tryCount") + 1;
        tinydb.putInt(ImageAssetPath+"-tryCount",tryCount);
    }
    //Cloud Objects Methods

    public void loadBackgrounds()
    {
        // Builds the strip adapter from the stored starred objects on a worker thread, then on the
        // main thread attaches it and asks for the cloud list ordered by rating.
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                loadBgObjectsMap();

                maxnumBgs = bgObjecstsIds.size();
                backgroundsAdapter=new BackgroundsAdapter(context,getItemsBgs());

                cloudBgObjectsLoader =new CLoaderBackgroundObjects(BackgroundManager.this);
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        showingCloudBgObjects = false;
                        bgHlist.setAdapter(backgroundsAdapter);
                        getAllBgObjectsOnCloud(CLoaderBackgroundObjects.STORE_RATTING);
                    }
                });
            }
        });
    }
    /**
     * Fills the strip from LiveData's local pro list of asset paths; the adapter is built off the
     * main thread and attached on it.
     */
    public void loadBackgroundsLocal()
    {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                maxnumBgs = ld.proBgObjectsIdsLocal.size();
                final BackgroundsAdapterLocal backgroundsAdapter=new BackgroundsAdapterLocal(context,getItemsBgsLocal());
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        showingCloudBgObjects = false;
                        bgHlist.setAdapter(backgroundsAdapter);
                    }
                });
            }
        });
    }

    /**
     * Adapter items are plain indices 0 to n-1 into the id list, not ids; getView turns them back
     * into objects.
     */
    private ArrayList<Integer> getItemsBgs(){
        ArrayList<Integer> list = new ArrayList<Integer>();
        for(int i = 0; i < bgObjecstsIds.size(); i++) {
            list.add(i);
        }
        return list;
    }

    private ArrayList<Integer> getItemsBgsLocal(){
        ArrayList<Integer> list = new ArrayList<Integer>();
        for(int i = 0; i < ld.proBgObjectsIdsLocal.size(); i++) {
            list.add(i);
        }
        return list;
    }

    /**
     * Same pattern as loadClipsMap, for the starred list stored under "StarBackgroundObjectsIds".
     */
    public void loadBgObjectsMap(){
        bgObjecstsIds = tinydb.getListString("StarBackgroundObjectsIds");
        bgObjecstsMap = new HashMap<String,BackgroundObject>();
        if(!bgObjecstsIds.isEmpty()){
            for(String ClipID:bgObjecstsIds){
                BackgroundObject obj = tinydb.getObject(ClipID,BackgroundObject.class);
                bgObjecstsMap.put(ClipID,obj);
            }
        }
    }

    /**
     * Uses the starred ids LiveData already holds; if it has none, reads them once from the
     * server's starred backgrounds node. In both cases the ids already in the user's grid are
     * removed so owned backgrounds are not offered again, and the loader fetches the rest in the
     * given order.
     */
    public void getAllBgObjectsOnCloud(int orderType)
    {
        if(!ld.getStarredBackgroundObjectIds().isEmpty())
        {
            backgroundsAdapter.clear();
            showingCloudBgObjects = true;
            ArrayList<String> ids = ld.getStarredBackgroundObjectIds();
            ids.removeAll(clipIds);
            cloudBgObjectsLoader.loadObjects(ids,orderType);
            return;
        }

        final Firebase fireBase = basePaths.getNodePath(basePaths.Starred,"Backgrounds");
        fireBase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Removing the listener inside its own callback makes sure it is not kept after
                // the single read.
                fireBase.removeEventListener(this);
                GenericTypeIndicator<HashMap<String,String>> t = new GenericTypeIndicator<HashMap<String,String>>() {};
                HashMap<String,String> ids = snapshot.getValue(t);

                // No starred node on the server leaves the strip empty.
                if(ids==null)
                {
                    backgroundsAdapter.clear();
                    return;
                }

                backgroundsAdapter.clear();

                showingCloudBgObjects = true;
                ArrayList<String> myList = new ArrayList<String>(ids.values());
                myList.removeAll(clipIds);

                cloudBgObjectsLoader.loadObjects(myList,orderType);
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }
    /**
     * Path of a starred stored object by strip index.
     */
    public String getBgPath(int widgetIndex)
    {
        BackgroundObject bgObject = bgObjecstsMap.get(bgObjecstsIds.get(widgetIndex));
        return bgObject.imagePath;
    }
    /**
     * Starts publishing one background from a "Share" action: paths containing "background" are
     * treated as bundled assets and refused, as are published or downloaded ones; otherwise the
     * path is picked and the publish dialog opens.
     */
    public void shareBackground(View view,int clickedPosition){

        int size = clipIds.size();

        String path = getImagePath(clickedPosition);
        if(!path.contains("background"))
        {
            Boolean published = publishedBgs.contains(path);
            Boolean picked = pickeBgPaths.contains(path);
            Boolean downloaded = downloadedBgPathLists.contains(path);

            if(!published && !picked && !downloaded )
            {
                pickeBgPaths.add(path);
                YoYo.with(Techniques.Pulse)
                        .duration(200)
                        .playOn(view);
                shouldShowOnlyOkItem=false;
                invalidateOptionsMenu();
                showPublishBackgroundDialog();

            }else if(published){
                YoYo.with(Techniques.Wobble)
                        .duration(400)
                        .playOn(view);
                toast("already published");
            }else if(downloaded){
                YoYo.with(Techniques.Wobble)
                        .duration(400)
                        .playOn(view);
                toast("You can only share backgrounds you drew");
            }
        }
        else{
            YoYo.with(Techniques.Wobble)
                    .duration(400)
                    .playOn(view);
            toast("You can only share backgrounds you created");
        }

    }

    /**
     * Lists the bundled asset file names, used to seed the stored background list on first run;
     * mBitmaplist gets one empty slot per file.
     */
    private ArrayList<String> getbackgroundPathsInAssets() {
        AssetManager assetManager = getAssets();
        try {
            mAsetsList = assetManager.list(mAssetPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mBitmaplist = new Bitmap[mAsetsList.length];
        return new ArrayList<String>(Arrays.asList(mAsetsList));
    }


    /**
     * Gives billing the first chance at the result, then the image picker, then this screen's own
     * request codes. Picked images become gallery-import objects; drawn ones become self-created
     * objects whose id openEditorForNewBg chose beforehand.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

        if(!bp.handleActivityResult(requestCode,resultCode,data))
            super.onActivityResult(requestCode, resultCode, data);

        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new EasyImage.Callbacks()
        {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type)
            {
            }

            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
                //Handle the image
                String imagePath = imageFile.getPath();

                // Animated GIFs are refused by file extension.
                if(imagePath.endsWith(".gif"))
                {
                    toast("You cannot use GIFs");
                    toast("Select a regular image ");
                    return;
                }

                // The random 8-character id is used as both the object key and the stored file
                // name suffix.
                String ID = getRandomSring(8);
                String newImageBgPath = saveImportedBackground(ID,imagePath);

                BackgroundObject backgroundObject = setupNewObjectGalleryBGF(ID,newImageBgPath);

                ArrayList<String> idsArray = tinydb.getListString("BgObjectsIds");
                idsArray.add(0,backgroundObject.ID);

                // Because a cell at position i shows clipIds[i], putting the id at index 0 and
                // appending one more index moves every image down one cell and shows the new one
                // first.
                clipIds.add(0,backgroundObject.ID);
                tinydb.putListString("BgObjectsIds",idsArray);

                updategridview();
                mImageGrid.setSelection(0);
                int pos = getActualPosition(0);
                View view = mImageGrid.getChildAt(pos);
                if(view!=null) YoYo.with(Techniques.BounceInDown)
                        .delay(200)
                        .duration(400)
                        .playOn(view);
            }

            @Override
            public void onCanceled(EasyImage.ImageSource source, int type) {
            }
        });

        // Returning from the store refreshes the grid whatever the result code, since a purchase
        // may have finished even if the user backed out.
        if(requestCode == BUY_TOOL)
        {
            refreshImageObjectList();
        }
        else if(requestCode == PUBLISH_TOOL)
        {
            if(resultCode == RESULT_OK) refreshImageObjectList();
        }

        else if(resultCode == RESULT_OK)
        {

            // Past this point, a result with no data intent is ignored.
            if(data==null) return;

            // started for a single job from outside: save the result and return to the caller
            if(startedForQuickJob)
            {
                if(requestCode == REQUEST_CODE_DRAW_NEW_BACKGROUND)
                {
                    String path = data.getStringExtra("editedBgPath");
                    // create BackgroundObject that corresponds to the drawn Background
                    BackgroundObject backgroundObject = setupNewObjectFromPath(path);
                    // add to disk list
                    ArrayList<String> idsArray = tinydb.getListString("BgObjectsIds");
                    idsArray.add(0,backgroundObject.ID);

                    // add to adapter list
                    clipIds.add(0,backgroundObject.ID);
                    tinydb.putListString("BgObjectsIds",idsArray);
                }

                setResult(RESULT_OK);
                finish();
                return;
            }

            // a new background was drawn in BgCanvas
            if(requestCode == REQUEST_CODE_DRAW_NEW_BACKGROUND)
            {
                if(BackgroundsEverDeleted)//item was deleted so then trigger on recreate
                {
                    tinydb.putString("lastDatsSet","All");// tell which set to recreate
                    tinydb.putBoolean("bgMngrRestartedFromDelete",true);
                    activity.recreate();//recreate the activity no need to proceed further
                    return;
                }

                // Only the full list gets the new object added in place; a filtered view is left
                // unchanged.
                if(dataSetIsShowingAll)
                {
                    String path = data.getStringExtra("editedBgPath");

                    // create BackgroundObject that corresponds to the drawn Background
                    BackgroundObject backgroundObject = setupNewObjectFromPath(path);
                    // add to disk list
                    ArrayList<String> idsArray = tinydb.getListString("BgObjectsIds");
                    idsArray.add(0,backgroundObject.ID);

                    // add to adapter list
                    clipIds.add(0,backgroundObject.ID);
                    tinydb.putListString("BgObjectsIds",idsArray);

                    // openEditorForNewBg stores true; otherwise the returned image replaces the
                    // picture in the cell recorded in toBeEditedPos, at half size.
                    if(tinydb.getBoolean("isNewBackground"))
                    {
                        updategridview();
                        mImageGrid.setSelection(0);
                        int pos = getActualPosition(0);
                        View view = mImageGrid.getChildAt(pos);
                        if(view!=null) YoYo.with(Techniques.BounceInDown)
                                .delay(200)
                                .duration(400)
                                .playOn(view);
                    }
                    else
                    {

                        int pos = getActualPosition(toBeEditedPos);

                        DynamicHeightImageView iv=(DynamicHeightImageView)mImageGrid.getChildAt(pos).findViewById(R.id.stamp);
                        Bitmap tempBitmap=resizeBitmap(tinydb.getImage(path),2);
                        iv.setImageBitmap(tempBitmap);
                    }
                }
            }

            // Edits rewrite existing files, so the whole screen is recreated to show them; "All"
            // tells setLastDataSet there is nothing to restore.
            if(requestCode == REQUEST_CODE_EDIT_OLD_BACKGROUND)
            {
                tinydb.putString("lastDatsSet","All");
                if(BackgroundsEverDeleted){//item was deleted so then trigger on recreate
                    tinydb.putBoolean("bgMngrRestartedFromDelete",true);
                }
                activity.recreate();//recreate the activity no need to proceed further
            }

            if(requestCode ==SIGN_IN)
            {
                sumUpWallet();
            }
        }
        else
        {
            // When the screen was opened only to edit or draw, cancelling the editor also closes
            // this screen.
            if( requestCode == REQUEST_CODE_EDIT_OLD_BACKGROUND || requestCode == REQUEST_CODE_DRAW_NEW_BACKGROUND )
            {

                Bundle bundle =getIntent().getExtras();
                if(bundle ==null) return;
                String action =	bundle.getString("Action","nothing");

                if(action.equals("Edit") || action.equals("addNew"))
                {
                    finish();
                }
            }
        }
    }

    /**
     * A layer picker gets no action-bar items; otherwise the menu is inflated and kept in
     * mActionBarmenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        if(activityIsForGetLayer)
        {
            return super.onCreateOptionsMenu(menu);
        }
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.object_manager_actionbar_items, menu);
        mActionBarmenu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle presses on the action bar items
        switch (item.getItemId()) {

            case R.id.add_object :
                showEditOptionDialog();
                return true;
            default :
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Adapter for the main grid. Items are indices into clipIds, and each cell writes its index
     * into a hidden TextView for the click handlers. Images load from their file paths through
     * Picasso; mMemoryCache is filled by PublishBgHAdapter and read by dimsMatchEditingBg.
     */
    private class GridAdapter extends ArrayAdapter<Integer>
    {
        private final Context mContext;
        View view;
        miniViewHolder viewHolder;
        public LruCache<String, Bitmap> mMemoryCache;

        public GridAdapter(Context context, ArrayList<Integer> items)
        {
            super(items);
            mContext = context;

            // Get max available VM memory, exceeding this amount will throw an
            // OutOfMemory exception. Stored in kilobytes as LruCache takes an
            // int in its constructor.

            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use one-twentieth of the available memory for this memory cache.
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
         * An Integer's hashCode is its value, so the item id is the clipIds index itself.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Standard holder pattern: new cells are inflated once and tagged with their holder,
            // recycled cells reuse it.
            view = convertView;
            if(view == null){
                LayoutInflater inflater =LayoutInflater.from(mContext);
                view =inflater.inflate(R.layout.tool_stamp_list_item, parent, false);
                viewHolder = new miniViewHolder();
                viewHolder.widgetIndex =(TextView) view.findViewById(R.id.publish_obj_widget_index);
                viewHolder.mImageBg =(DynamicHeightImageView) view.findViewById(R.id.stamp);
                view.setTag(viewHolder);
            }
            else {
                viewHolder = (miniViewHolder) view.getTag();
            }
            int item = getItem(position);
            // The hidden index text is how getWidgetIndex maps a tapped cell back to clipIds.
            viewHolder.widgetIndex.setText(item+"");
            setImageView(viewHolder, item);
            return view;
        }

        private void setImageView(miniViewHolder holder2, final int position2) {
            String path = getImagePath(position2);

            Picasso.with(mContext).load(new File(path))
                    .into(holder2.mImageBg);
        }

        /**
         * The first bitmap stored under a key is kept; later puts for that key are ignored.
         */
        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        /**
         * Any exception from the cache lookup is treated as a miss.
         */
        private Bitmap getBitmapFromMemCache(String key) {
            try {
                return mMemoryCache.get(key);
            } catch (Exception e) {
                return null;
            }
        }

        private class miniViewHolder
        {
            DynamicHeightImageView mImageBg;
            TextView widgetIndex;
            ImageView frameView;
        }
    }


    /**
     * Adapter for the horizontal strip, used by loadBackgrounds. Items are indices either into
     * bgObjecstsIds (stored starred objects) or into the loader's adaptiveList (cloud objects),
     * depending on showingCloudBgObjects.
     */
    public class BackgroundsAdapter extends ArrayAdapter<Integer>
    {
        private final Context mContext;
        View view;
        miniViewHolder viewHolder;
        public LruCache<String, Bitmap> mMemoryCache;

        public BackgroundsAdapter(Context context, ArrayList<Integer> items) {
            super(items);
            mContext = context;

            // Get max available VM memory, exceeding this amount will throw an
            // OutOfMemory exception. Stored in kilobytes as LruCache takes an
            // int in its constructor.

            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use one-twentieth of the available memory for this memory cache.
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
            return getItem(position).hashCode();
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            view = convertView;
            if(view == null){
                LayoutInflater inflater =LayoutInflater.from(mContext);
                view =inflater.inflate(R.layout.mini_image_object_widget, parent, false);

                viewHolder = new miniViewHolder();
                viewHolder.signifierView =(ImageView) view.findViewById(R.id.signifier);
                viewHolder.widgetIndex =(TextView) view.findViewById(R.id.publish_obj_widget_index);
                viewHolder.mImageBg =(DynamicHeightImageView) view.findViewById(R.id.stamp);
                view.setTag(viewHolder);
            }
            else {
                viewHolder = (miniViewHolder) view.getTag();
            }
            int item = getItem(position);
            viewHolder.widgetIndex.setText(item+"");

            if(!showingCloudBgObjects)
            {
                setImageView(viewHolder, item);
                viewHolder.signifierView.setVisibility(View.GONE);
            }
            else {

                // Cloud cells look up the object by the loader's display order and load its image
                // file id through Dicasso.
                final String key = cloudBgObjectsLoader.adaptiveList.get(item);
                final BackgroundObject obj = cloudBgObjectsLoader.objects.get(key);

                dicasso.setImageOntoDc2(obj.imageFileID, viewHolder.mImageBg);
                viewHolder.signifierView.setVisibility(View.GONE);
            }


            return view;
        }

        /**
         * Cache first; on a miss, bundled assets (paths containing "background") decode at full
         * size, while stored images are halved and given a drop shadow before being cached under
         * their path. If the stored image cannot be read, the method returns without caching or
         * setting the cell.
         */
        private void setImageView(miniViewHolder holder2, final int position2) {

            String path = getBgPath(position2);
            Bitmap bitmap = getBitmapFromMemCache(path);
            if(bitmap ==null) {
                if (path.contains("background")) {
                    bitmap = resizeBitmap(getAssetBackground(path), 1);
                } else {
                    try {
                        bitmap = resizeBitmap(tinydb.getImage(path), 2);
                        bitmap = addShadow(bitmap, bitmap.getHeight(), bitmap.getWidth(), Color.BLACK, 3, 1.0f, 3.0f);
                    } catch (NullPointerException npe) {
                        // the property could have been deleted
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.drop_shadow);
                        return;
                    }
                }
                addBitmapToMemoryCache(path, bitmap);
            }
            holder2.mImageBg.setImageBitmap(bitmap);
        }

        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        private Bitmap getBitmapFromMemCache(String key) {
            try {
                return mMemoryCache.get(key);
            } catch (Exception e) {
                return null;
            }
        }

        private class miniViewHolder
        {
            ImageView signifierView;
            DynamicHeightImageView mImageBg;
            TextView widgetIndex;
        }
    }


    /**
     * Strip adapter for the bundled paid backgrounds; items are indices into LiveData's local pro
     * list of asset paths, and every image loads through Picasso with a shadow transformation.
     */
    public class BackgroundsAdapterLocal extends ArrayAdapter<Integer>
    {
        private final Context mContext;
        View view;
        miniViewHolder viewHolder;
        public LruCache<String, Bitmap> mMemoryCache;

        public BackgroundsAdapterLocal(Context context, ArrayList<Integer> items) {
            super(items);
            mContext = context;

            // Get max available VM memory, exceeding this amount will throw an
            // OutOfMemory exception. Stored in kilobytes as LruCache takes an
            // int in its constructor.

            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use one-twentieth of the available memory for this memory cache.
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
            return getItem(position).hashCode();
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            view = convertView;
            if(view == null)
            {
                LayoutInflater inflater =LayoutInflater.from(mContext);
                view =inflater.inflate(R.layout.mini_image_object_widget, parent, false);

                viewHolder = new miniViewHolder();
                viewHolder.signifierView =(ImageView) view.findViewById(R.id.signifier);
                viewHolder.widgetIndex =(TextView) view.findViewById(R.id.publish_obj_widget_index);
                viewHolder.mImageBg =(DynamicHeightImageView) view.findViewById(R.id.stamp);
                view.setTag(viewHolder);
            }
            else {
                viewHolder = (miniViewHolder) view.getTag();
            }
            int item = getItem(position);
            viewHolder.widgetIndex.setText(item+"");

            setImageView(viewHolder, item);
            viewHolder.signifierView.setVisibility(View.GONE);
            return view;
        }

        private void setImageView(miniViewHolder holder2, final int position2)
        {
            final String imagePath = ld.proBgObjectsIdsLocal.get(position2);

            // The transformation copies the source into a mutable ARGB_8888 bitmap, adds a shadow
            // (addShadow recycles that copy), and recycles the source as Picasso expects when a
            // new bitmap is returned; key() returns the path so the shaded result is cached per
            // asset.
            Picasso.with(mContext).load(imagePath).transform(new Transformation() {
                @Override public Bitmap transform(Bitmap source) {
                    Bitmap result =  source.copy(Bitmap.Config.ARGB_8888, true);
                    Bitmap toReturn = addShadow(result, result.getHeight(), result.getWidth(), Color.BLACK, 3, 1.0f, 3.0f);
                    recycleBitmap(source);
                    return toReturn;
                }
                @Override public String key() {
                    return imagePath;
                }
            })
                    .into(holder2.mImageBg);
        }

        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        private Bitmap getBitmapFromMemCache(String key) {
            try {
                return mMemoryCache.get(key);
            } catch (Exception e) {
                return null;
            }
        }

        private class miniViewHolder
        {
            ImageView signifierView;
            DynamicHeightImageView mImageBg;
            TextView widgetIndex;
        }
    }


    /**
     * Deletions made during the session are written to disk here, when the screen is torn down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (gridAdapter != null)
        {
            gridAdapter = null;
        }
        deleteTrashedObjs();

        System.gc();
    }


    /**
     * Billing success callback. Either all-objects product grants a 10.0 credit to the tip jar and
     * closes the offer dialog; any other product completes the single purchase, as a cloud
     * download when no asset path is pending and as an asset import when one is.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details)
    {
        itemPurchasedInThisSession = true;
        if(purchasedItem.equals("all_objects_subscription")){
            toast("Congratulations! You can now download any object or background for FREE.");
            updateUserTipJar(false,10.0f,true);
            if(subscribeAllObjDialog !=null)
            {
                subscribeAllObjDialog.dismiss();
            }
        }
        else if(purchasedItem.equals("all_objects_purchase"))
        {
            toast("Congratulations! You can now download any object or background for FREE.");
            updateUserTipJar(false,10.0f,true);
            if(subscribeAllObjDialog !=null)
            {
                subscribeAllObjDialog.dismiss();
            }
        }
        else
        {
            toast("The item will be available in your collection");
            if(pendingDownloadObjectAssetPath==null)
            {
                ObjectDownloader downloader = new ObjectDownloader(context,purchasedObj,bp);
                setPostDownloadListener(downloader);
                downloader.processPurchasedObject(false,productId,details);
            }
            else
            {
                transferToCollection(productId);
            }
        }
    }

    /**
     * Any billing error enables the saved buy button again so the user can retry.
     */
    @Override
    public void onBillingError(int errorCode, Throwable error)
    {
        if( clickedPurchaseBtn!=null){
            clickedPurchaseBtn.setEnabled(true);
        }
    }
    /**
     * Once billing is ready, owned purchases are loaded; owners of the all-objects product get the
     * unbox button's container hidden, others see it flash.
     */
    @Override
    public void onBillingInitialized() {
        bp.loadOwnedPurchasesFromGoogle();
        if(isObjsSubscribed())
        {
            View parent = (View)unboxObjectsBtn.getParent();
            parent.setVisibility(View.INVISIBLE);
        }
        else
        {
            waitAndShimmerUnboxButton();
        }
    }
    @Override
    public void onPurchaseHistoryRestored() {
    }
    /**
     * Copies the pending bundled asset into the user's collection once Picasso has loaded it. The
     * file name minus "Background-" and ".png" becomes the object id, so "Background-sky.png"
     * becomes "sky"; the object is stored as downloaded at price 3, put at the front of the grid,
     * and the product is consumed when a product id was given.
     */
    public void transferToCollection(final String productId)
    {
        // Import it into ToonHive to be saved with the other BGs
        Picasso.with(context).load(pendingDownloadObjectAssetPath).into(new Target()
        {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // create the corresponding BackgroundObject
                String bgName = new File(pendingDownloadObjectAssetPath).getName();
                bgName = bgName.replace("Background-","");
                bgName = bgName.replace(".png","");
                String path = saveAsseBgObjectLocal(bgName,bitmap);
                BackgroundObject backgroundObject = setupNewObjectGalleryBGF(bgName,path);
                backgroundObject.creatorName = "example_maker";
                backgroundObject.origin= ImageObject.DOWNLOADED;
                backgroundObject.price = 3;
                // add to disk list
                ArrayList<String> idsArray = tinydb.getListString("BgObjectsIds");
                idsArray.add(0,backgroundObject.ID);

                // add to adapter list
                clipIds.add(0,backgroundObject.ID);
                tinydb.putListString("BgObjectsIds",idsArray);

                // Consuming the single-background product allows it to be bought again for another
                // background.
                if(productId!=null) bp.consumePurchase(productId); // if not null then consume

                updategridview();
                // LiveData's pro list is refreshed before the strip is rebuilt from it.
                ld.refreshBgProList();
                loadBackgroundsLocal();

                if(publishDialog!=null && publishDialog.isShowing())
                {
                    publishDialog.dismiss();
                }

                mImageGrid.setSelection(0);
                int pos = getActualPosition(0);
                View view = mImageGrid.getChildAt(pos);
                if(view!=null) YoYo.with(Techniques.BounceInDown)
                        .delay(200)
                        .duration(400)
                        .playOn(view);
                // Cleared last, so the next purchase without a pending path goes down the cloud
                // download branch.
                pendingDownloadObjectAssetPath = null;
            }
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        });
    }

    /**
     * Indices into pickeBgPaths for the publish dialog's list.
     */
    private ArrayList<Integer> getItems2() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < pickeBgPaths.size(); i++) {
            list.add(i);
        }
        return list;
    }

    private ArrayList<Integer> getItems() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < clipIds.size(); i++) {
            list.add(i);
        }
        return list;
    }
    /**
     * Builds the object for a newly drawn background under the id openEditorForNewBg stored in
     * "newObjID", so the id is fixed before drawing starts; the object is stored in clipsMap and
     * in TinyDB under that id.
     */
    public BackgroundObject setupNewObjectFromPath(String path)
    {
        String newOjectID = tinydb.getString("newObjID");
        if( newOjectID==null) throw new NullPointerException();
        BackgroundObject back=new BackgroundObject();
        back.imagePath = path;
        back.origin = BackgroundObject.MY_CREATED;
        back.ID = newOjectID;

        clipsMap.put(newOjectID,back);
        tinydb.putObject(newOjectID,back);
        return back;
    }
    /**
     * Same as above for imported images, with the id supplied by the caller and a gallery-import
     * origin.
     */
    public BackgroundObject setupNewObjectGalleryBGF(String ID,String path){
        BackgroundObject back=new BackgroundObject();
        back.imagePath = path;
        back.origin = BackgroundObject.GALLERY_IMPORT;
        back.ID = ID;

        clipsMap.put(ID,back);
        tinydb.putObject(ID,back);
        return back;
    }

    /**
     * Reads the stored id order and loads each id's BackgroundObject into a new map; an empty list
     * leaves both empty.
     */
    public void loadClipsMap(){
        clipIds = tinydb.getListString("BgObjectsIds");
        clipsMap = new HashMap<String,BackgroundObject>();
        if(!clipIds.isEmpty()){
            for(String ClipID:clipIds){
                BackgroundObject obj = tinydb.getObject(ClipID,BackgroundObject.class);
                clipsMap.put(ClipID,obj);
            }
        }
    }

    /**
     * Grid index to image path through clipIds and clipsMap; an index outside clipIds makes
     * ArrayList throw.
     */
    public String getImagePath(int widgetIndex)
    {
        BackgroundObject bgObject = clipsMap.get(clipIds.get(widgetIndex));
        return bgObject.imagePath;
    }
    public BackgroundObject getBackgroundObject(int widgetIndex)
    {
        BackgroundObject bgObject = clipsMap.get(clipIds.get(widgetIndex));
        return bgObject;
    }

    /**
     * Rebuilds the grid from disk: with no adapter yet the screen is recreated; otherwise the
     * adapter is emptied, the map reloaded, and maxnum set to the new count so updategridview
     * appends after it.
     */
    public void refreshImageObjectList()
    {
        if(gridAdapter==null)
        {
            this.recreate();
            return;
        }

        gridAdapter.clear();
        clipIds = tinydb.getListString("BgObjectsIds");
        clipIds.removeAll(trashedBgList);
        clipsMap = new HashMap<String,BackgroundObject>();
        loadClipsMap();
        maxnum = clipIds.size();
        gridAdapter.addAll(getItems());
    }

    /**
     * Takes the first characters of a random UUID string; 8 gives the first group of hex digits,
     * and a length over 36 throws.
     */
    public String getRandomSring(int length){
        final UUID uuid = UUID.randomUUID();
        final String myRandom = uuid.toString();
        return	myRandom.substring(0,length);
    }

    /**
     * Saves a bitmap as "Background-<suffix>.png" inside a folder of the same name under the
     * hidden Backgrounds folder and returns the stored path; an empty suffix throws.
     */
    public String saveAsseBgObjectLocal(String uniqueSuffix,Bitmap source)
    {
        if(uniqueSuffix.isEmpty()) throw new NullPointerException();
        String  imageSuffix = "Background-"+uniqueSuffix;
        String imageName=imageSuffix+".png";
        String folderName=".ToonHive/Backgrounds/"+imageSuffix;
        // save image to internal
        String	storedPhotoPath=tinydb.putImage(folderName,imageName,source);
        return storedPhotoPath;
    }

    /**
     * Offer dialog for the one-time all-objects purchase: the buy button flashes on a schedule
     * while two preview areas cycle through the local paid backgrounds and image objects.
     */
    public void showSubscribeToAllObjectsDialog()
    {
        subscribeAllObjDialog =new Dialog(BackgroundManager.this);
        subscribeAllObjDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        subscribeAllObjDialog.setContentView(R.layout.dialog_object_subscription);
        subscribeAllObjDialog.setCanceledOnTouchOutside(false);

        final TextView featuresTV =(TextView)subscribeAllObjDialog.findViewById(R.id.features_tv);
        final TextView requirementsTV =(TextView)subscribeAllObjDialog.findViewById(R.id.unlock_requirments_tv);
        final ImageButton cancelUnlockDialogBTN =(ImageButton)subscribeAllObjDialog.findViewById(R.id.cancel);
        final ImageButton unlockbtn =(ImageButton)subscribeAllObjDialog.findViewById(R.id.yes_unlock);
        final ImageView slidingView =(ImageView)subscribeAllObjDialog.findViewById(R.id.sliding_view_1);
        final ImageView slidingView2 =(ImageView)subscribeAllObjDialog.findViewById(R.id.sliding_view_2);


        featuresTV.setText(" • Get FREE access to the whole catolog of drawn Backgrounds");
        requirementsTV.setText(" • Get FREE access to the whole catolog of Image Objects.");

        View parent = (View)unlockbtn.getParent();
        YoYo.with(Techniques.Flash).delay(2000).duration(400).playOn(parent);
        YoYo.with(Techniques.Flash).delay(6000).duration(400).playOn(parent);
        YoYo.with(Techniques.Flash).delay(11000).duration(400).playOn(parent);
        YoYo.with(Techniques.Flash).delay(13000).duration(400).playOn(parent);
        YoYo.with(Techniques.Flash).delay(16000).duration(400).playOn(parent);
        YoYo.with(Techniques.Flash).delay(18000).duration(400).playOn(parent);
        YoYo.with(Techniques.Flash).delay(20000).duration(400).playOn(parent);
        YoYo.with(Techniques.Flash).delay(22000).duration(400).playOn(parent);
        YoYo.with(Techniques.Flash).delay(24000).duration(400).playOn(parent);


        // Both loops keep going only while this dialog is showing, so dismissing it ends them.
        slideImageBackgrounds(subscribeAllObjDialog,slidingView,0);
        slideImageObjects(subscribeAllObjDialog,slidingView2,0);

        unlockbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                purchasedItem = "all_objects_purchase";
                bp.purchase(activity,"all_objects_purchase");
            }
        });
        cancelUnlockDialogBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                subscribeAllObjDialog.dismiss();
            }
        });

        WindowManager.LayoutParams dialogwidth =new WindowManager.LayoutParams();
        dialogwidth.copyFrom(subscribeAllObjDialog.getWindow().getAttributes());
        // Takes seven eighths of the screen height and two thirds of the width; a 1080-pixel-tall
        // screen gives 945.
        dialogwidth.height=(int)(screenHeight - (screenHeight/8f));
        dialogwidth.width=(int)(screenWidth/1.5f);
        subscribeAllObjDialog.show();
        subscribeAllObjDialog.getWindow().setAttributes(dialogwidth);
    }
    /**
     * Shows one local paid background, slides it out, and when the animation ends calls itself
     * with the next index while the dialog still shows, wrapping past the end: with 4 entries,
     * index 3 continues at 0.
     */
    public void slideImageBackgrounds(final Dialog dialogRef, final ImageView slidingView, final int index){

        Picasso.with(context).load(ld.proBgObjectsIdsLocal.get(index)).into(slidingView);

        // slide the image out, then show the next one while the dialog is open
        YoYo.with(Techniques.SlideOutRight)
                .delay(400)
                .duration(2000)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        if( dialogRef!=null && dialogRef.isShowing()) {
                            if (index + 1 >= ld.proBgObjectsIdsLocal.size()) {
                                slideImageBackgrounds(dialogRef, slidingView, 0);
                            } else {
                                int newIndex = index + 1;
                                slideImageBackgrounds(dialogRef, slidingView, newIndex);
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .playOn(slidingView);

    }
    /**
     * Same loop over the local paid image objects, playing one of eight animations picked at
     * random each round.
     */
    public void slideImageObjects(final Dialog dialogRef, final ImageView slidingView2,final int index)
    {
        Picasso.with(context).load(ld.proIoObjectsIdsLocal.get(index)).into(slidingView2);
        ArrayList<Techniques> list = new ArrayList<Techniques>();
        {
            list.add(Techniques.Bounce);
            list.add(Techniques.Shake);
            list.add(Techniques.Wobble);
            list.add(Techniques.BounceIn);
            list.add(Techniques.RubberBand);
            list.add(Techniques.Tada);
            list.add(Techniques.RollIn);
            list.add(Techniques.Wave);
        }
        Random rand = new Random();
        Techniques myTech = list.get(rand.nextInt(list.size()));
        // play a random animation, then show the next image while the dialog is open
        YoYo.with(myTech)
                .delay(200)
                .duration(1000)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        if( dialogRef!=null && dialogRef.isShowing()) {
                            if (index + 1 >= ld.proIoObjectsIdsLocal.size()) {
                                slideImageObjects(dialogRef, slidingView2, 0);
                            } else {
                                int newIndex = index + 1;
                                slideImageObjects(dialogRef, slidingView2, newIndex);
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .playOn(slidingView2);

    }

    /**
     * Checks that a background has the aspect ratio the editor stored in
     * "editingBgWidth"/"editingBgHeight". Bitmaps from the grid cache are half size, so the base
     * is halved too: a 1200x800 base becomes 600x400 against a cached 600x400 bitmap. A stored
     * image that cannot be read is trashed, the screen is recreated, and false is returned.
     */
    public boolean dimsMatchEditingBg(String path)
    {
        Boolean cached = true;
        Bitmap bitmap = gridAdapter.getBitmapFromMemCache(path);
        if (bitmap == null)
        {
            cached = false;
            if (path.contains("background"))
            {
                bitmap = getAssetBackgroundWithFullPath(path);
            } else
            {
                try
                {
                    bitmap = tinydb.getImage(path);
                    // Touching the width turns a null decode into the NullPointerException handled
                    // below.
                    bitmap.getWidth(); // a deleted image decodes to null
                }
                catch (NullPointerException npe)
                {
                    //the property could have been deleted
                    deleteBadImage(path);
                    activity.recreate();//recreate the activity no need to proceed further
                    return false;
                }
            }
        }
        int baseW = tinydb.getInt("editingBgWidth");
        int baseH= tinydb.getInt("editingBgHeight");
        if(cached)
        {
            baseH=baseH/2;
            baseW=baseW/2;
        }
        AspectRatio base = new AspectRatio(baseW,baseH);
        int W = bitmap.getWidth(), H = bitmap.getHeight();
        AspectRatio AR = new AspectRatio(W,H);

        return AspectRatio.equalsEachOtherWithScale(AR,base);
    }

    /**
     * Wide images get a 135 dp tall row; tall ones get a fixed 100x190 dp box.
     */
    public void adjustWidgetWeight(View stamp,Bitmap result){
        if(result.getWidth()> result.getHeight()){
            int ySize = (int) DpToPixel(135,context);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,ySize);
            LinearLayout contentHolder = (LinearLayout)stamp.findViewById(R.id.content_holder);
            contentHolder.setLayoutParams(llp);
        }else{
            int xSize = (int) DpToPixel(100,context);
            int ySize = (int) DpToPixel(190,context);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(xSize,ySize);
            LinearLayout contentHolder = (LinearLayout)stamp.findViewById(R.id.content_holder);
            contentHolder.setLayoutParams(llp);
        }
    }

    /**
     * Maps a background price label back to its spinner position; any label not listed gives 0.
     */
    public int getPricePosition(String price)
    {
        int position = 0;
        if(price.equals(" Free"))
        {
            position = 0;
        }
        else if(price.equals(" $1.50"))
        {
            position = 1;
        }
        else if(price.equals(" $2.50"))
        {
            position = 2;
        }
        else if(price.equals(" $3.50"))
        {
            position = 3;
        }
        return position;
    }
    /**
     * Removes one occurrence of each trashed entry from the given list, changing it in place.
     */
    public void removeTrashedItemsFromarray(ArrayList<String> list){

        for(String path:trashedBgList)
        {
            if(list.contains(path)){
                list.remove(path);
            }
        }
    }
    /**
     * Restores the data set recorded in "lastDatsSet" after a recreate; "All" keeps the full list
     * already loaded.
     */
    public void setLastDataSet(){
        String whichList= tinydb.getString("lastDatsSet");
        if(whichList.equals("All")) return;

        if(whichList.equals("sketched"))
        {
            ArrayList<String> newPathList = tinydb.getListString("idrewBgPathList");
            resetGridAndUpdateDataset(newPathList);
            dataSetIsShowingAll=false;
            getActionBar().setTitle("sketched");
        }
        else if(whichList.equals("Downloaded"))
        {
            getActionBar().setTitle("Downloaded");
        }
        else if(whichList.equals("published"))
        {
            ArrayList<String> newPathList = tinydb.getListString("publishedBgs");
            resetGridAndUpdateDataset(newPathList);
            dataSetIsShowingAll=false;
            getActionBar().setTitle("published");
        }

    }
    /**
     * Applies the session's trash: each entry is an object id, used both to find the id in the
     * stored order and as the object's TinyDB key. Published objects are also recorded under the
     * user's server trash node, then the record and its image file are deleted, and the order list
     * is saved once at the end.
     */
    public void deleteTrashedObjs()
    {
        String userName = getCurrentUserName();
        ArrayList<String> mainList =  tinydb.getListString("BgObjectsIds");
        for(String path:trashedBgList)
        {
            BackgroundObject obj = tinydb.getObject(path,BackgroundObject.class);
            if(obj.published && userName!=null)
            {
                basePaths.getNodePath(basePaths.Users,userName,"trash","backgroundsIDs").child(obj.ID).setValue(obj.ID);
            }
            if(mainList.contains(path))
            {
                mainList.remove(path);
            }
            tinydb.remove(path);
            tinydb.deleteImage(obj.imagePath);
        }
        tinydb.putListString("BgObjectsIds",mainList);
    }

    /**
     * Clears prevCroppingBgPath in every stored toon whose value equals the given path, and stores
     * each toon again.
     */
    public void deleteInstancesOfWhereItCouldBeUsedAsBG(String path)
    {
        ArrayList<String> existingToons = tinydb.getListString("allToons");
        for(String toonId : existingToons)
        {
            String toonKey = "Toon" + toonId;
            Toon toon = tinydb.getObject(toonKey,Toon.class);
            if(toon.frames.prevCroppingBgPath.equals(path))
            {
                toon.frames.prevCroppingBgPath="";
            }

            // resave the toon
            tinydb.putObject(toonKey,toon);
        }
    }

    /**
     * Reads the index stored in a cell's hidden TextView; text that is not a number throws
     * NumberFormatException.
     */
    public int getWidgetIndex(View view)
    {
        TextView idx  = (TextView)view.findViewById(R.id.publish_obj_widget_index);
        int widgetIndex = Integer.valueOf(idx.getText().toString());
        return widgetIndex;
    }

    /**
     * Replaces the grid contents with indices 0 to list.size()-1 over the new list and resets
     * maxnum to match.
     */
    public void resetGridAndUpdateDataset(ArrayList<String> list)
    {
        gridAdapter.clear();
        gridAdapter.notifyDataSetChanged();

        variablePathList = list;

        maxnum = variablePathList.size();
        int sizeOfPaths = variablePathList.size();
        for (int i = 0; i < sizeOfPaths; i++)
        {
            gridAdapter.add(i);
        }
        gridAdapter.notifyDataSetChanged();
    }


    /**
     * Appends index maxnum and moves maxnum forward, so each call adds exactly one more cell at
     * the end.
     */
    public void updategridview(){
        gridAdapter.add(maxnum);
        gridAdapter.notifyDataSetChanged();
        maxnum += 1;
    }


    /**
     * Draws a soft shadow behind a bitmap into a new ARGB bitmap of the given size. The source is
     * scaled to fit the size less the offset: 200x100 with dx 1 and dy 3 fits into 199x97. The
     * source is recycled, so callers must not use it afterwards.
     */
    public Bitmap addShadow(final Bitmap bm, final int dstHeight, final int dstWidth, int color, int size, float dx, float dy) {
        // create a mutable mask bitmap with the same mask
        Bitmap mask = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ALPHA_8);

        Matrix scaleToFit = new Matrix();
        RectF src = new RectF(0, 0, bm.getWidth(), bm.getHeight());
        RectF dst = new RectF(0, 0, dstWidth - dx, dstHeight - dy);
        scaleToFit.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

        // The shadow copy is the same fit moved by dx and dy.
        Matrix dropShadow = new Matrix(scaleToFit);
        dropShadow.postTranslate(dx, dy);

        Canvas maskCanvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskCanvas.drawBitmap(bm, scaleToFit, paint);

        // SRC_OUT keeps only the parts of the shifted copy that fall outside the unshifted image,
        // leaving the visible edge of the shadow in the mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        maskCanvas.drawBitmap(bm, dropShadow, paint);

        // The mask is painted in the given color with a blur of radius size, then the image is
        // drawn on top of it at its fitted place.
        BlurMaskFilter filter = new BlurMaskFilter(size, BlurMaskFilter.Blur.NORMAL);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setMaskFilter(filter);
        paint.setFilterBitmap(true);

        Bitmap ret = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas retCanvas = new Canvas(ret);
        retCanvas.drawBitmap(mask, 0, 0, paint);
        retCanvas.drawBitmap(bm, scaleToFit, null);
        recycleBitmap(bm);
        recycleBitmap(mask);
        return ret;
    }

    /**
     * Converts dp to pixels at density/160; 135 dp at 480 dpi gives 405 px.
     */
    public float DpToPixel(float dp,Context appContext)
    {
        Resources r = appContext.getResources();
        float px = dp * (r.getDisplayMetrics().densityDpi / 160f);
        return px;
    }


    public void recycleBitmap(Bitmap b)
    {
        b.recycle();
    }

    /**
     * Turns an adapter position into a child index of the visible grid: with the first visible
     * position at 10 and no headers, position 12 is child 2.
     */
    public int getActualPosition(int clickdPos)
    {
        // compensate for the header views
        // and the first visible position to get the child index
        int actualPosition = clickdPos - (mImageGrid.getFirstVisiblePosition() - mImageGrid.getHeaderViewsCount());
        return actualPosition;
    }
    public int getActualPosition(HListView hList,int clickdPos)
    {
        // compensate for the header views
        // and the first visible position to get the child index
        int actualPosition = clickdPos - (hList.getFirstVisiblePosition() - hList.getHeaderViewsCount());
        return actualPosition;
    }

    /**
     * Spinner adapter over the background price labels; each call builds a new TextView using the
     * activity context.
     */
    private class BgPricesAdapter	extends BaseAdapter	implements SpinnerAdapter
    {
        @Override
        public int getCount() {
            return spinnerBgPrices.size();
        }

        @Override
        public Object getItem(int position)
        {
            return spinnerBgPrices.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView =	new TextView(mContext);
            textView.setText(spinnerBgPrices.get(position));
            textView.setTextSize(13);

            return	textView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
    /**
     * Same for the pack price labels, used by the pack price spinner in the publish dialog.
     */
    private class PackPricesAdapter	extends BaseAdapter	implements SpinnerAdapter
    {
        @Override
        public int getCount() {
            return spinnerPackPrices.size();
        }

        @Override
        public Object getItem(int position)
        {
            return spinnerPackPrices.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView =	new TextView(mContext);
            textView.setText(spinnerPackPrices.get(position));
            textView.setTextSize(13);

            return	textView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Labels keep a leading space; getPricePosition compares against the background labels exactly
     * as written.
     */
    public ArrayList<String> preloadPackPrices()
    {
        ArrayList<String> prices =new ArrayList<String>();
        prices.add(" Free");
        prices.add(" $3.99");
        prices.add(" $4.50");
        prices.add(" $5.99");
        return prices;
    }
    public ArrayList<String> preloadBgPrices()
    {
        ArrayList<String> prices =new ArrayList<String>();
        prices.add(" Free");
        prices.add(" $1.50");
        prices.add(" $2.50");
        prices.add(" $3.50");
        return prices;
    }
    /**
     * Back first leaves picking mode and drops the picks; only when not picking does it close the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if(pickingBackgrounds){
            pickingBackgrounds=false;
            pickeBgPaths.clear();
            shouldShowOnlyOkItem=false;
            invalidateOptionsMenu();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Publish dialog for the picked backgrounds. widgetDscptns, publishWIdgetPriceHolder and
     * pWidgetPriceIndexHolder each get one entry per picked path, and list items write
     * descriptions and price choices back into them. Checking the pack box hides the per-item
     * prices and shows one description and pack price; upload checks the fields and records the
     * paths as published.
     */
    public void showPublishBackgroundDialog()
    {
        publishDialog =new Dialog(BackgroundManager.this);
        publishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        publishDialog.setContentView(R.layout.publish_object_dialog_phone);

        final TextView isPackTV =(TextView)publishDialog.findViewById(R.id.is_pack_tv);
        final CheckBox isPackCheckBox = (CheckBox)publishDialog.findViewById(R.id.is_pack_checkbox);
        final EditText mDescriptionBox =(EditText)publishDialog.findViewById(R.id.object_description);
        final Spinner packPriceSpinner =(Spinner)publishDialog.findViewById(R.id.price);
        backgroundsHList =(HListView)publishDialog.findViewById(R.id.tobepublishedobjlist);
        ImageView uploadToStore =(ImageView)publishDialog.findViewById(R.id.upload_to_store);

        widgetDscptns = new ArrayList<String>();
        publishWIdgetPriceHolder = new ArrayList<String>();
        pWidgetPriceIndexHolder = new ArrayList<Integer>();


        for(int i=0;i<pickeBgPaths.size();i++){
            widgetDscptns.add("");
            publishWIdgetPriceHolder.add(" Free");
            pWidgetPriceIndexHolder.add(0);
        }
        mDescriptionBox.setVisibility(View.GONE);
        packPriceSpinner.setVisibility(View.INVISIBLE);
        packPriceSpinner.setAdapter(new PackPricesAdapter());

        // Packs need at least three picked backgrounds, so the pack option is hidden for fewer.
        if(pickeBgPaths.size()<3){
            isPackCheckBox.setVisibility(View.INVISIBLE);
            isPackTV.setVisibility(View.INVISIBLE);
        }

        final PublishBgHAdapter poAdapter =new PublishBgHAdapter(activity,getItems2());
        backgroundsHList.setAdapter(poAdapter);

        // Scrolling clears focus from the active text box or spinner so its focus listener saves
        // the value before the item view is recycled.
        backgroundsHList.setOnScrollListener(new AbsHListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsHListView view, int i) {
                if(checkingFocus && currentTextBox.hasFocus()){
                    checkingFocus=false;
                    currentTextBox.clearFocus();
                }
                if(currentGlSpinner.hasFocus()){
                    currentGlSpinner.clearFocus();
                }
            }

            @Override
            public void onScroll(AbsHListView view, int i, int i2, int i3) {

            }
        });

        // Tapping the label toggles the checkbox, which in turn fires the change listener below.
        isPackTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isPackCheckBox.isChecked()){
                    isPackCheckBox.setChecked(false);
                }else{
                    isPackCheckBox.setChecked(true);
                }
            }
        });

        isPackCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int visIbility = View.GONE;
                if(isChecked){
                    ispack=true;
                    showDialogsdescriptionAndSpinner(true,mDescriptionBox,packPriceSpinner);
                    YoYo.with(Techniques.SlideInRight)
                            .duration(300)
                            .playOn(mDescriptionBox);
                    YoYo.with(Techniques.SlideInRight)
                            .duration(300)
                            .playOn(packPriceSpinner);
                    mDescriptionBox.requestFocus();
                    visIbility = View.GONE;
                } else{
                    ispack=false;
                    visIbility = View.VISIBLE;
                    YoYo.with(Techniques.SlideOutRight)
                            .duration(300)
                            .playOn(mDescriptionBox);
                    // The spinner is hidden only after its slide-out animation ends, so the
                    // animation can be seen.
                    YoYo.with(Techniques.SlideOutRight)
                            .duration(300)
                            .withListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation)
                                {
                                    showDialogsdescriptionAndSpinner(false,mDescriptionBox,packPriceSpinner);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            })

                            .playOn(packPriceSpinner);
                }

                // Only visible item views are changed here; items scrolled into view later take
                // their price visibility from ispack in getView.
                int firstListItemPosition = backgroundsHList.getFirstVisiblePosition();
                int lastListItemPosition =  backgroundsHList.getLastVisiblePosition();
                for (int i = firstListItemPosition; i <= lastListItemPosition ; i++)
                {

                    try {
                        int pos = getActualPosition(backgroundsHList,i);
                        View view = backgroundsHList.getChildAt(pos);
                        Spinner priceSpinner = (Spinner)view.findViewById(R.id.obj_price);
                        priceSpinner.setVisibility(visIbility);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        uploadToStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Clearing focus first makes the focused item's listener save the text it holds.
                currentTextBox.clearFocus();
                currentGlSpinner.clearFocus();

                Boolean cancel =true;
                if(isPackCheckBox.isChecked()){
                    String description = getText(mDescriptionBox);
                    if(description.equals("")){
                        mDescriptionBox.requestFocus();
                        YoYo.with(Techniques.Shake).playOn(mDescriptionBox);
                        cancel=false;
                        return;
                    }
                }

                // Stops at the first item with an empty description; that check scrolls to it and
                // shakes it.
                if(!widgetTextFieldsCompleted(backgroundsHList)){
                    return;
                }

                publishedBgs.addAll(pickeBgPaths);
                tinydb.putListString("publishedBgs",publishedBgs);
            }
        });
        // Closing the dialog ends picking mode and empties the picks and descriptions.
        publishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                pickingBackgrounds=false;
                poAdapter.clear();
                pickeBgPaths.clear();
                widgetDscptns.clear();
            }
        });

        WindowManager.LayoutParams dialogwidth =new WindowManager.LayoutParams();
        dialogwidth.copyFrom(publishDialog.getWindow().getAttributes());
        dialogwidth.width= WindowManager.LayoutParams.MATCH_PARENT;
        publishDialog.show();
        publishDialog.getWindow().setAttributes(dialogwidth);
    }
    public void deleteBadImage(String badFiilePath)
    {
        // Swaps the image path for the matching object id before trashing, so trashedBgList stays
        // a list of ids.
        for(String id : clipIds) if(badFiilePath.equals(clipsMap.get(id).imagePath)) badFiilePath = id; // the trash holds ids
        if(!trashedBgList.contains(badFiilePath)) {
            trashedBgList.add(badFiilePath);
            BackgroundsEverDeleted = true;
        }
    }

    /**
     * Returns false at the first picked item with an empty description, after scrolling to it and
     * shaking the item and then its text box; if that view is not on screen a toast is shown
     * instead.
     */
    public Boolean widgetTextFieldsCompleted(HListView backgroundsHList)
    {
        Boolean fieldsComplited = true;
        for(int i = 0; i<pickeBgPaths.size();i++){
            final String description = widgetDscptns.get(i);

            if(description.equals(""))
            {
                fieldsComplited = false;

                backgroundsHList.setSelection(i);
                int pos = getActualPosition(backgroundsHList,i);
                try {
                    final View view = backgroundsHList.getChildAt(pos);
                    final EditText currentTb =(EditText)view.findViewById(R.id.obj_description);
                    currentTb.requestFocus();
                    YoYo.with(Techniques.Shake)
                            .withListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    YoYo.with(Techniques.Shake).playOn(currentTb);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            })
                            .playOn(backgroundsHList.getChildAt(pos));
                } catch (Exception e) {
                    e.printStackTrace();
                    toast("Enter the backgrounds description");
                }
                break;
            }
        }
        return fieldsComplited;
    }

    /**
     * True only for the two reserved account names checked below; false when nobody is signed in.
     */
    public boolean isSpeciallyAllowed(){
        String user =getCurrentUserName();
        if(user ==null){
            return false;
        }
        return user.equals("example_maker")|| user.equals("creator") ? true : false;
    }

    /**
     * Per-item menu for a long-pressed cell. Publishing is offered only for unpublished
     * self-created backgrounds, or for any unpublished one for the reserved accounts; the shadow
     * import item is removed in all cases.
     */
    private void showPopupMenu(View v,int LClickedP)
    {
        final BackgroundObject backgroundObject = getBackgroundObject(LClickedP);
        PopupMenu	popup	=	new PopupMenu(activity, v);
        MenuInflater	inflater	=	popup.getMenuInflater();
        inflater.inflate(R.menu.object_widget_popup_menu, popup.getMenu());

        if(backgroundObject.published)
        {
            popup.getMenu().removeItem(R.id.publish_obj);
        }
        else {
            if (!backgroundObject.origin.equals(BackgroundObject.MY_CREATED) && !isSpeciallyAllowed())
                popup.getMenu().removeItem(R.id.publish_obj);
        }
        popup.getMenu().removeItem(R.id.import_with_shadow);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public	boolean onMenuItemClick (MenuItem	item)
            {

                switch (item.getItemId())
                {
                    case	R.id.delete_obj:

                        // The clipIds index gives the id to trash, while the grid position of the
                        // view gives the adapter entry to remove; these differ once earlier cells
                        // have been deleted.
                        int widgetIndex = getWidgetIndex(v);
                        int gridIndex = mImageGrid.getPositionForView(v);
                        String path =getBackgroundObject(widgetIndex).ID;
                        if(!trashedBgList.contains(path))
                        {
                            trashedBgList.add(path);// add to temporay trash
                            // The stored order is rewritten without trashed ids at once, so a
                            // recreate does not bring them back, while the files are deleted in
                            // onDestroy.
                            updateMainListOnDisk();
                            gridAdapter.remove(gridIndex);
                            gridAdapter.notifyDataSetChanged();
                            BackgroundsEverDeleted=true;
                        }
                        else{// previoulsy found broken and added to trash but still in the adapter
                            gridAdapter.remove(gridIndex);
                        }
                        return	true;

                    case	R.id.flip_horizontal:

                        // Flip and invert rewrite the image file in place, then clear Picasso's
                        // cache for that file and the grid cache entry so the cell reloads the new
                        // pixels.
                        int widgetIndex2 = getWidgetIndex(v);
                        BackgroundObject backgroundObject2 = getBackgroundObject(widgetIndex2);
                        Bitmap tempBmp2;
                        tempBmp2 = tinydb.getImage(backgroundObject2.imagePath);
                        tinydb.putImageWithFullPath(backgroundObject2.imagePath,flipBitmapHorizontaly(tempBmp2));
                        recycleBitmap(tempBmp2);
                        Picasso.with(mContext)
                                .invalidate(new File(backgroundObject2.imagePath));
                        gridAdapter.mMemoryCache.remove(backgroundObject2.imagePath);
                        gridAdapter.notifyDataSetChanged();
                        return	true;

                    case	R.id.invert_color:

                        int widgetIndex5 = getWidgetIndex(v);
                        BackgroundObject backgroundObject5 = getBackgroundObject(widgetIndex5);
                        Bitmap tempBmp5;
                        tempBmp5 = tinydb.getImage(backgroundObject5.imagePath);
                        tinydb.putImageWithFullPath(backgroundObject5.imagePath,invert(tempBmp5));
                        recycleBitmap(tempBmp5);
                        Picasso.with(mContext)
                                .invalidate(new File(backgroundObject5.imagePath));
                        gridAdapter.mMemoryCache.remove(backgroundObject5.imagePath);
                        gridAdapter.notifyDataSetChanged();
                        return	true;

                    case	R.id.import_with_shadow:

                        int widgetIndex3 = getWidgetIndex(v);
                        BackgroundObject backgroundObject3 = getBackgroundObject(widgetIndex3);
                        resultInt.putExtra("stamp_path", backgroundObject3.imagePath);
                        tinydb.putBoolean("IncludeShadow",true);
                        setResult(RESULT_OK,resultInt);

                        gridAdapter.mMemoryCache.evictAll();
                        finish();
                        return	true;

                    case	R.id.edit_obj:
                        editBG(getBackgroundObject(LClickedP).imagePath);
                        return	true;


                    // Publishing happens in ToolBox under the object's id; onActivityResult
                    // refreshes the grid if it returns OK.
                    case	R.id.publish_obj:
                        pickingBackgrounds=false;
                        Intent intent = new Intent(BackgroundManager.this, ToolBox.class);
                        intent.putExtra("ToolType", "backgroundObjects");
                        intent.putExtra("Action", "publish");
                        intent.putExtra("objectID", clipIds.get(LClickedP));
                        startActivityForResult(intent, PUBLISH_TOOL);
                        return	true;

                    default	:
                        return	true;
                }
            }
        });
        popup.show();
    }
    /**
     * A -1 x-scale mirrors the bitmap left to right at the same size.
     */
    public Bitmap flipBitmapHorizontaly(Bitmap source){
        Matrix matrix =new Matrix();
        matrix.preScale(-1.0f, 1.0f);
        Bitmap flipped=Bitmap.createBitmap(source, 0, 0, source.getWidth(),source.getHeight(), matrix, true);
        return flipped;
    }
    /**
     * Turns the image to grayscale and then inverts it, leaving alpha as it was. preConcat applies
     * the zero-saturation matrix first, so pure red (255, 0, 0) becomes gray at about 54 and then
     * about 201.
     */
    public Bitmap invert(Bitmap src) {
        // image size
        int width = src.getWidth();
        int height = src.getHeight();
        // create output bitmap
        Bitmap bmOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmOut);


        Paint paint = new Paint();

        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);

        ColorMatrix filterMatrix = new ColorMatrix();

        // set matrix to invert the color channels
        filterMatrix.set(new float[] {
                        -1,0,0,0,255,
                        0,-1,0,0,255,
                        0,0,-1,0,255,
                        0,0,0,1,0
                }
        );
        filterMatrix.preConcat(colorMatrix);

        paint.setColorFilter(new ColorMatrixColorFilter(filterMatrix));

        c.drawBitmap(src, 0, 0, paint);

        return bmOut;
    }


    /**
     * Preview dialog for a stored image, with a bundled-asset fallback for paths containing
     * "background"; the shadowed copy is recycled when the dialog closes.
     */
    public void showImagePreviewDialog(String path)
    {
        Dialog dialog =new Dialog(BackgroundManager.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tool_box_image_preview_dialog);

        FrameLayout imageHolder=(FrameLayout)dialog.findViewById(R.id.image_preview_holder);
        ImageView imagePreview=(ImageView)dialog.findViewById(R.id.image_preview);

        previewImage = tinydb.getImage(path);
        if(previewImage==null)
        {
            if(path.contains("background"))
            {
                previewImage= getAssetBackground(path);
            }
        }

        previewImage = addShadowA(previewImage);
        imagePreview.setImageBitmap(previewImage);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                recycleBitmap(previewImage);
            }
        });

        WindowManager.LayoutParams dialogwidth =new WindowManager.LayoutParams();
        dialogwidth.copyFrom(dialog.getWindow().getAttributes());
        dialogwidth.width= WindowManager.LayoutParams.WRAP_CONTENT;
        dialogwidth.height=WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(dialogwidth);
    }

    /**
     * Saves a trash-free copy of the order, leaving clipIds whole so the stored cell indices still
     * line up.
     */
    public void updateMainListOnDisk()
    {
        @SuppressWarnings("unchecked")
        ArrayList<String> temp =  (ArrayList<String>) clipIds.clone();
        temp.removeAll(trashedBgList);
        tinydb.putListString("BgObjectsIds",temp);
    }

    /**
     * Shadow with a fixed style (black, radius 3, offset 1 by 3) at the bitmap's own size.
     */
    public Bitmap addShadowA(final Bitmap bm){
        int color =Color.BLACK;
        int size = 3;
        float dx = 1.0f;
        float dy = 3.0f;
        final int dstWidth = bm.getWidth();
        final int dstHeight =  bm.getHeight();
        return addShadow(bm, dstHeight, dstWidth, color, size, dx, dy);
    }


    /**
     * Opens the drawing activity on an existing file, writing "isNewBackground" false and the path
     * being edited before it starts.
     */
    public void editBG(String path)
    {
        Intent drawNEwStamp = new Intent(BackgroundManager.this, BgCanvas2.class);
        drawNEwStamp.putExtra("toBeEditedBgPath", path);
        tinydb.putBoolean("isNewBackground", false);
        tinydb.putString("editingBackgroundsPath",path);
        startActivityForResult(drawNEwStamp, REQUEST_CODE_EDIT_OLD_BACKGROUND);
    }

    /**
     * Returns the box's text with leading and trailing spaces removed, so text made only of spaces
     * counts as empty.
     */
    public String getText (EditText edit){
        String str= edit.getText().toString();
        return str.trim();
    }
    public void showDialogsdescriptionAndSpinner(Boolean yes,EditText mDescriptionBox,Spinner packPriceSpinner )
    {
        if(yes){
            mDescriptionBox.setVisibility(View.VISIBLE);
            packPriceSpinner.setVisibility(View.VISIBLE);
        }else{
            mDescriptionBox.setVisibility(View.GONE);
            packPriceSpinner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Three ways to add a background: draw one, import from the gallery or camera, or open the
     * store. Each closes the dialog after starting its flow.
     */
    public void showEditOptionDialog()
    {
        final Dialog rankDialog =new Dialog(BackgroundManager.this);
        rankDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rankDialog.setContentView(R.layout.new_obj_dialog_backgrounds);

        ImageView what1= (ImageView) rankDialog.findViewById(R.id.from_drawing);
        ImageView what2 =(ImageView)rankDialog.findViewById(R.id.from_store);
        ImageView what3 =(ImageView)rankDialog.findViewById(R.id.from_gallery);

        what1.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditorForNewBg();
                rankDialog.dismiss();
            }
        });
        what3.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCameraPermisionAndGetPicture();
                rankDialog.dismiss();
            }
        });
        what2.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(BackgroundManager.this, ToolBox.class);
                intent.putExtra("ToolType", "backgroundObjects");
                intent.putExtra("Action", "showStore");
                startActivityForResult(intent, BUY_TOOL);
                rankDialog.dismiss();
            }
        });

        WindowManager.LayoutParams dialogwidth = new WindowManager.LayoutParams();
        dialogwidth.copyFrom(rankDialog.getWindow().getAttributes());
        // Standalone, the dialog spans the full width at a quarter of the screen height; from the
        // editor it takes half the height and the root view's width less a 25th, lined up with the
        // root view.
        if(!calledFromEditor) {
            dialogwidth.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialogwidth.height = (int) (screenHeight / 4F);
        }else{
            dialogwidth.height= (int) (screenHeight/2F);
            dialogwidth.width= (rootView.getWidth()-(int) (rootView.getWidth()/25f));
            dialogwidth.x = (int)rootView.getX();
        }
        rankDialog.show();
        rankDialog.getWindow().setAttributes(dialogwidth);
    }

    /**
     * Asks for the camera permission, then saves picks to a hidden temp folder and opens a chooser
     * offering gallery and camera; the picked file comes back through onActivityResult.
     */
    public void requestCameraPermisionAndGetPicture(){
        Permissions.check(BackgroundManager.this, new String[]{Manifest.permission.CAMERA},
                "Please provide File permission so this app can capture backgrounds from camera ...", new Permissions.Options()
                        .setRationaleDialogTitle("Info")
                        .setSettingsDialogTitle("Warning"), new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        EasyImage.configuration(context).setImagesFolderName(".ToonHive/Temp/Background")
                                .saveInRootPicturesDirectory();
                        EasyImage.openChooserWithGallery(activity, "Get Background from", 0);
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    }
                });
    }

    // For unbox button
    public void waitAndShimmerUnboxButton()
    {
        // Shortly after billing starts, the unbox button's container flashes three times, at 4, 8
        // and 12 seconds.
        Runnable refNotifierRannable = new Runnable() {
            public void run() {
                View parent = (View)unboxObjectsBtn.getParent();
                YoYo.with(Techniques.Flash).delay(4000).duration(400).playOn(parent);
                YoYo.with(Techniques.Flash).delay(8000).duration(400).playOn(parent);
                YoYo.with(Techniques.Flash).delay(12000).duration(400).playOn(parent);
            }
        };
        new Handler().postDelayed(refNotifierRannable, 500);
    }

    /**
     * Sets three columns, then two after another 50 ms; changing the count makes the staggered
     * grid lay its cells out again.
     */
    public void waitAndSetColumnCount()
    {
        Runnable refNotifierRannable = new Runnable() {
            public void run() {
                mImageGrid.setColumnCount(3);
                waitAndSetColumnCount2();
            }
        };
        new Handler().postDelayed(refNotifierRannable, 50);
    }
    public void waitAndSetColumnCount2()
    {
        Runnable refNotifierRannable = new Runnable() {
            public void run() {
                mImageGrid.setColumnCount(2);
            }
        };
        new Handler().postDelayed(refNotifierRannable, 50);
    }

    /**
     * Stores "isNewBackground" and a new 8-character id before the drawing activity starts, so
     * setupNewObjectFromPath can build the object from "newObjID" when the drawing returns.
     */
    public void openEditorForNewBg()
    {
        tinydb.putBoolean("isNewBackground", true);
        tinydb.putBoolean("iSkechedIt", true);
        tinydb.putString("newObjID",getRandomSring(8));

        Intent drawNEwStamp = new Intent(BackgroundManager.this, BgCanvas2.class);
        startActivityForResult(drawNEwStamp, REQUEST_CODE_DRAW_NEW_BACKGROUND);
    }


//=====================================
    public Bitmap fixRotateImageHaveingPath(String path, Bitmap bitmap)
    {
        // Rotates the bitmap to match the file's EXIF orientation tag; an unreadable file, a
        // normal orientation or any other tag value returns the bitmap unchanged.
        ExifInterface ei = null;

        try {
            ei = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
            return bitmap;
        }
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = Profile.rotateBitmap(bitmap, 90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = Profile.rotateBitmap(bitmap, 180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = Profile.rotateBitmap(bitmap, 270);
                break;

            case ExifInterface.ORIENTATION_NORMAL:
                return bitmap;

            default:
                return bitmap;
        }
        return bitmap;
    }
	// for importing an image picked from the gallery or camera
	public String saveImportedBackground(String uniqueSuffix,String path)
	{
		// Copies a picked image into the hidden Backgrounds folder under the new id and deletes
		// the picked file; the image is shrunk before rotating so the rotation works on fewer
		// pixels.
		if(uniqueSuffix.isEmpty()) throw new NullPointerException();
		String  imageSuffix = "Background-"+uniqueSuffix;
		String imageName=imageSuffix+".png";
		String folderName=".ToonHive/Backgrounds/"+imageSuffix;

		Bitmap bitmap =  tinydb.getImage(path);
        bitmap = Editor.resizeImageToFitCanvasRect(bitmap,2500,2500); // scale down image to fit 2500x2500
		bitmap = fixRotateImageHaveingPath(path,bitmap);// fix the rotation if there is a rotation metatag

		// save image to internal
		String	storedPhotoPath=tinydb.putImage(folderName,imageName,bitmap);
		tinydb.deleteImage(path); // deleted the cached image
		return storedPhotoPath;
	}
    /**
     * Saves a trial copy of a bundled background under a random suffix, so each trial is a new
     * file in the trials folder, then returns that path to the caller and closes.
     */
    public void saveAndTryBg(final String assetImagePath)
    {
        Picasso.with(context).load(assetImagePath).into(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
            {
                String  imageSuffix = "Background-android_asset"+getRandomSring(5);
                String imageName=imageSuffix+".png";
                String folderName=".ToonHive/BackgroundTrials/"+imageSuffix;

                String  storedPhotoPath=tinydb.putImage(folderName,imageName,bitmap);

                Intent	resultIntent	=	new	Intent();
                resultIntent.putExtra("background_path",storedPhotoPath);
                setResult(RESULT_OK,resultIntent);
                finish();
            }
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        });
    }

	/**
	 * Copies a file in 1 KB chunks until read returns nothing more; both streams are closed again
	 * in finally, so an error part way through still releases them.
	 */
	public void copyAndPasteFile(String sourcepath,String destPath)
	{
		File inputFile=new File(sourcepath);
		File outputFile = new File(destPath);
		FileOutputStream fos = null;
		InputStream fis = null;
		try {
			fos = new FileOutputStream(outputFile);
			fis = new FileInputStream(inputFile);

			byte[] buf = new byte[1024];
			int i = 0;
			while ((i = fis.read(buf)) > 0) {
				fos.write(buf, 0, i);
			}
			fos.close();
			fis.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { if (fos != null) fos.close(); } catch (IOException e) { e.printStackTrace(); }
			try { if (fis != null) fis.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Makes the parent folder on external storage if it is missing and returns the child's path
	 * inside it; a failed mkdirs is only logged.
	 */
	public String setupAudioFolder(String parent,String child)
	{
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard, parent);
		boolean success = true;

		if (!dir.exists())
		{
			success = dir.mkdirs();
		}

		if(!success){
			Log.e("While creatingsave path","Default Save Path Creation Error");
		}
		return	dir.getPath()+"/"+child;
	}

    // Scales the bitmap to the given height and width
    public Bitmap resizeBitmap(Bitmap draw, int newHeight, int newWidth) {
        // createScaledBitmap takes width before height, so the arguments here are passed in that
        // order.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(draw, newWidth, newHeight, false);
        return resizedBitmap;
    }

    //Divides bitmap dimensions by division
    public Bitmap resizeBitmap(Bitmap myBitmap,int division) {
        // Integer division: dividing 1001x600 by 2 gives 500x300.
        int newWidth = myBitmap.getWidth() / division;
        int newHeight = myBitmap.getHeight() / division;

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(myBitmap, newWidth, newHeight, false);
        return resizedBitmap;
    }

    /**
     * Opens a file from the bundled backgrounds folder by bare name; returns null if it cannot be
     * opened.
     */
    public Bitmap getAssetBackground(String fileName) {
        Bitmap bitmap = null;

        // get input stream
        InputStream ims = null;
        try {
            ims = context.getAssets().open(mAssetPath + "/" + fileName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // decode image
        bitmap = BitmapFactory.decodeStream(ims);
        try { ims.close(); } catch (IOException e) { e.printStackTrace(); }

        return bitmap;
    }
    /**
     * Same, for a path relative to the asset root.
     */
    public Bitmap getAssetBackgroundWithFullPath(String fullPath) {
        Bitmap bitmap = null;

        // get input stream
        InputStream ims = null;
        try {
            ims = mContext.getAssets().open(fullPath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // decode image
        bitmap = BitmapFactory.decodeStream(ims);
        try { ims.close(); } catch (IOException e) { e.printStackTrace(); }

        return bitmap;
    }
    /**
     * Reads the current display size in pixels; the layout callback calls this again once views
     * are measured.
     */
    private void getScreenDimensions()
    {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenWidth = display.getWidth();  // deprecated
        screenHeight = display.getHeight();
    }
    //===========================================
    public void toast(String n){
        // Uses the application context and long duration, so messages still show after this
        // activity finishes.
        Toast.makeText(context, n, Toast.LENGTH_LONG).show();
    }
    //===========================================================================================
    public boolean IsTablet(){

        // True for large and extra-large screen size classes.
        return	(getApplicationContext().getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK)>=Configuration.SCREENLAYOUT_SIZE_LARGE; //3
    }
    /**
     * Reads the signed-in name from TinyDB and returns null instead of an empty string, which
     * callers test for.
     */
    public String getCurrentUserName(){
        TinyDB tinydb2=new	TinyDB(this.getApplicationContext());
        String currentUserName =	tinydb2.getString("SignedInUser");
        if(currentUserName.isEmpty()) return null;
        return	currentUserName;
    }

    /**
     * List adapter for the publish dialog; items are indices into pickeBgPaths and the three
     * parallel lists, and every cell stores its index in a hidden TextView as the grid does.
     */
    private class PublishBgHAdapter extends ArrayAdapter<Integer>
    {
        private final Context mContext;
        View view;
        miniViewHolder viewHolder;

        public PublishBgHAdapter(Context context, ArrayList<Integer> items) {
            super(items);
            mContext = context;

        }

        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            view = convertView;
            if(view == null){
                LayoutInflater inflater =LayoutInflater.from(mContext);
                view =inflater.inflate(R.layout.publish_background_widget, parent, false);
                viewHolder = new miniViewHolder();
                viewHolder.mImageBackground =(ImageView) view.findViewById(R.id.frame_preview);

                viewHolder.widgetIndex =(TextView) view.findViewById(R.id.publish_obj_widget_index);

                viewHolder.priceSpinner  =(Spinner) view.findViewById(R.id.obj_price);
                viewHolder.descriptionTB=(EditText) view.findViewById(R.id.obj_description);

                viewHolder.priceSpinner.setAdapter(mBgPriceAdapter);
                view.setTag(viewHolder);

            }
            else {
                viewHolder = (miniViewHolder) view.getTag();
            }

            int item = getItem(position);
            setImageView(viewHolder, item);
            // Per-item price spinners are hidden while pack mode is on, so recycled views match
            // the checkbox state.
            if(ispack){
                viewHolder.priceSpinner.setVisibility(View.GONE);
            }
            else{
                viewHolder.priceSpinner.setVisibility(View.VISIBLE);
            }
            viewHolder.widgetIndex.setText(item+"");
            viewHolder.priceSpinner.setSelection(pWidgetPriceIndexHolder.get(item));

            viewHolder.descriptionTB.setText(widgetDscptns.get(item));

            // The text box sits two levels below the item root that holds the index TextView;
            // gaining focus records the active box, and losing it saves the trimmed text into
            // widgetDscptns at that index.
            viewHolder.descriptionTB.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    View viewChild = (View) v.getParent().getParent();
                    int widgetIndex = getWidgetIndex(viewChild);
                    currentTextBox = (EditText) v;
                    if (hasFocus == true) {
                        focusedTbIndex = widgetIndex;
                        checkingFocus=true;
                    } else {
                        widgetDscptns.set(widgetIndex,currentTextBox.getText().toString().trim());
                    }
                }
            });

            // The spinner's choice is saved by item index so it comes back when the view is
            // recycled.
            viewHolder.priceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    int widgetIndex = getWidgetIndex((View) parent.getParent().getParent());
                    pWidgetPriceIndexHolder.set(widgetIndex,position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            return view;
        }

        /**
         * Shares the grid adapter's cache: a miss loads the stored image at half size with a
         * shadow and caches it under its path, which is also why dimsMatchEditingBg halves its
         * base size for cached images.
         */
        private void setImageView(miniViewHolder holder2, final int position2) {
            String path = pickeBgPaths.get(position2);

            Bitmap bitmap = gridAdapter.getBitmapFromMemCache(path);

            if(bitmap ==null)
            {
                bitmap =	resizeBitmap(tinydb.getImage(path),2);
                bitmap = addShadow(bitmap, bitmap.getHeight(),bitmap.getWidth(), Color.BLACK, 3, 1.0f, 3.0f);
                gridAdapter.addBitmapToMemoryCache(path, bitmap);
            }

            // Sizes the row box from the image's shape, using the item view that getView set just
            // before.
            adjustWidgetWeight(view,bitmap);
            holder2.mImageBackground.setImageBitmap(bitmap);
        }



        private class miniViewHolder
        {
            ImageView mImageBackground;
            EditText descriptionTB;
            Spinner priceSpinner;
            TextView widgetIndex;
        }
    }
}
