/*
 * Runs the main screen of an animation app: a grid of locally stored animations ("toons") plus a
 * side drawer of user-made categories, all kept in TinyDB key-value storage and in three parallel
 * in-memory lists indexed like the stored "allToons" list. From the grid the user can create a
 * toon and open the Editor, export a toon as a video or GIF through ToonBuilder and GifBuilder, or
 * publish it. Publishing zips the project folder, uploads the cover, the zip and the video to
 * cloud storage one after another, then writes a record and follower entries to Firebase. Delete
 * marks toons in a trash list and only removes files and list entries when the screen is left or
 * the delete is confirmed. In-app billing and a locally cached tip-jar balance pay for logo
 * removal, HD export and extra canvases.
 */
package com.alroza.flipplanet;

import android.accounts.AccountManager;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.collection.LruCache;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasException;
import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.BackgroundObject;
import com.alroza.flipplanet.util.CanvasesLoader;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.FileDriver;
import com.alroza.flipplanet.util.GifBuilder;
import com.alroza.flipplanet.util.HiveUser;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.flipplanet.util.ToonBuilder;
import com.alroza.flipplanet.util.TutorialLoader;
import com.alroza.learnstation.Profile;
import com.alroza.learnstation.SignInActivity;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.learnstation.util.FileDriverC;
import com.alroza.learnstation.util.ObjectGetter;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.Subjects;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.alroza.downloadservice.UploadService;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.nineoldandroids.animation.Animator;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer;
import com.squareup.picasso.Picasso;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

import lombok.SneakyThrows;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Activity and billing callback in one; many fields are shared between dialogs, upload callbacks
 * and the grid adapter, so a field such as skyToon or zipLocation set by one step is read by later
 * ones.
 */
public class ToonManager extends Activity implements BillingProcessor.IBillingHandler {
    Context context;
    BasePaths basePaths;
    ImageButton toolBoxBtn, addToonBtn, helpButton;
    private SwingBottomInAnimationAdapter swingBottomInAnimationAdapter;
    private GoogleCardsAdapter mGoogleCardsAdapter;
    private GoogleCardsAdapterdrawer mGoogleCardsAdapter2;
    boolean initializedRun, existingUser, isNewUser, authenticating;
    ListView drawerListview;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    /**
     * toonList holds the IDs currently shown in the grid (all toons or one category), while
     * allToonsList is the master order that toonObjects and toonCovers stay parallel to;
     * categoryList's first two entries are fixed drawer rows; trashList holds IDs marked for
     * deletion until they are flushed.
     */
    ArrayList<String> categoryList, toonTitles, toonList,  allToonsList, trashList;
    /**
     * Keyed by toon ID; an entry is added when the publish dialog is dismissed mid-upload, checked
     * by uploadToon once zipping ends, and removed by cancelUploadingZip.
     */
    HashMap<String, String> canceledUploads;
    String mtitle, idOfNewUploadingToon;
    boolean isAllToons, processingShareFile, publishSuccessfull;
    ImageView profilePic;

    HiveUser userPublic;
    boolean uploadingToonWasPublished, removeLogoClickedWhileBuilding, purchasedRemoveLogo;
    LruCache<String, Bitmap> mMemoryCache;
    boolean toonEverDeleted, pBar1isAnimating, shareGifBuilt;
    TextView usernameDisplay;
    ToolTipRelativeLayout toolTipRelativeLayout;
    public void handleException(Exception e){
    }
    /**
     * Checks only the locally cached balance, not the remote tip jar; for example a cached total
     * of 2.5 and a price of 3 returns false, so the caller falls back to a store purchase.
     */
    public boolean myJarCanAfford(float itemPrice){

        float bankTotal = tinydb.getFloat("myBankTotal");
        return bankTotal >= itemPrice;
    }
    String myUserName;
    View oldSelectedItem;
    /**
     * Signs out the shared guest account named "exploringUser" only; any other BaasBox session is
     * left as it is.
     */
    public void logoutIfExploringUser(){
        if (getCurrentUser()!=null){
            if (getCurrentUser().getName().equals("exploringUser")){
                BaasUser.current().logout(logoutHandler);
            }
        }


    }
    /**
     * Login state is taken from the stored "SignedInUser" name, not from the BaasBox session, so
     * the two can disagree.
     */
    public boolean isUserLoggedIn(){
        return getCurrentUserName() != null;

    }
    public class ProjectIds {
        String coverImageID,  projectZipID, vidID;
    }
    public void allotProfilePicIdsToUserProfile(String fullPicId, String miniPicId) {
    }

    /**
     * A refund writes a positive tip from "creator" into both the creator's givings log and the
     * user's tip jar and raises the local total; a charge writes only a negative tip into the
     * user's jar and lowers it. For example a cached total of 5 charged 3 stores a tip of -3 and
     * saves 2. The "pay" flag only controls the toasts. The new total is saved locally so
     * myJarCanAfford sees it before sumUpWallet resyncs.
     */
    public void updateUserTipJar(boolean pay, float amount, boolean isRefund){
        String currentUserName = getCurrentUserName();
        myBankTotal = tinydb.getFloat("myBankTotal");
        if (isRefund){
            if (pay) {
                toast("You have now earned $"+amount);
                toast(" go back and use it in your purchase");
            }
            User.Tip tip = new User.Tip("creator",currentUserName,amount,null);
            tip.type = User.TipType.MONEY_GIFT;
            tip.objectID ="";
            basePaths.getNodePath(basePaths.Users,"creator","givingsLogJar","tips").push().setValue(tip);

            basePaths.getNodePath(basePaths.Users,currentUserName,"tipJar","tips").push().setValue(tip);

            myBankTotal += amount;

        }else {
            User.Tip tip = new User.Tip("creator",currentUserName,-amount,null);
            tip.type = User.TipType.MONEY_GIFT;
            tip.objectID ="";
            basePaths.getNodePath(basePaths.Users,currentUserName,"tipJar","tips").push().setValue(tip);

            myBankTotal -= amount;
            if (pay) {
                toast("$"+amount+" will be deducted from your Tip jar");
            }
        }

        tinydb.putFloat("myBankTotal",myBankTotal);
    }
    /**
     * Passes pay=false, so the refund is recorded without the purchase-related toasts.
     */
    public void refundUser(float amount){
        updateUserTipJar(false, amount, true);
    }
boolean previewPlaying, instructedToPlay, signInCalledFromPublishDialog;
    /**
     * Returns at once while a preview is running, so repeated taps do not reset the video path
     * mid-play.
     */
    public void playVideo(final VideoView videoView, final String videoPath, final ImageView videoCurtain, final FrameLayout playBtnHolder){
        if (previewPlaying){
            return;
        }
        // The flag is set before preparation starts because onPrepared only starts playback while
        // it is still true.
        instructedToPlay=true;
        playBtnHolder.setVisibility(View.INVISIBLE);
        videoView.setVideoPath(videoPath);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (instructedToPlay) {

                    mp.start();
                    videoCurtain.setVisibility(View.GONE);
                    playBtnHolder.setVisibility(View.GONE);


                    previewPlaying = true;
                }
            }
        });
        // Completion restores the curtain and play button and clears both flags, which lets the
        // next tap replay from the start.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoCurtain.setVisibility(View.VISIBLE);
                playBtnHolder.setVisibility(View.VISIBLE);
                previewPlaying = false;
                instructedToPlay = false;
            }
        });
    }
    /**
     * Sizes are the display's pixel width and height read once in onCreate; the dialog methods
     * size themselves from them.
     */
    int maxNum, maxNumDrawer,  uploadZipRetryCount,
            uploadVidToDriveRetryCount, screenWidth, screenHeight;
    /**
     * Request codes for startActivityForResult plus small integers reused as popup menu item IDs;
     * ONE and TWO also act as drawer position thresholds, since rows 0 and 1 are the fixed "+New
     * Series" and "All Toons" entries.
     */
    private static final int RETRY_SIGN_IN = 500, SIGN_IN = 300, ONE =1, TWO=2, THREE = 3, FOUR = 4, FIVE =5, SIX=6,  VIEW_TOON_PAGE = 400, EDIT_TOON =100,
            EDIT_USER_PICTURE =200, PUBLISH_TOOLS =700, RETRY_UPLOAD_ZIP = 600;
    /**
     * toonAction is a pending action for the next grid tap (TWO adds the tapped toon to the
     * long-clicked category); clickedCategory2 is the last drawer row tapped; progressDuration
     * sets the length of the next progress-bar animation in milliseconds.
     */
    int longClickedGridposition,longClickedDrawerposition, oldClickedCategory, clickedCategory, clickedCategory2, retryAction, progressDuration,
            alphaOutToken, toonAction;
    /**
     * drawerActionAddToon stays true from the grid's "Add to.." menu until a category row is
     * picked; readyToUplaoadZip becomes true once uploadToon has built the project zip.
     */
    boolean drawerActionAddToon, titleEntered, aToonUploading, uploading, readyToUplaoadZip;

    ImageButton readyToUploadBtn;
    GridView gridView;
    EditText titleTB, descriptionTB;

    HoloCircularProgressBar builderPbar, uploadProBar;
    ShimmerFrameLayout shimmerView;
    Activity activity;
    static final int REQUEST_CODE_PICK_ACCOUNT = 1000, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1001;
    String continent, newCategory, zipLocation, uploadedPicID=null;
    LinearLayout removeLogoView;
    private PopupMenu popupMenu;
    private PopupMenu popupMenu2;
    boolean wentToPublishTools;
    String mEmail;
    public YouTubePlayer activeYoutubePlayer;
    public Dialog canvasesDialog;
    Dialog resDialog;
    /**
     * Completion handler for direct BaasBox signup or login; a new account also gets default
     * profile data and a background profile-picture upload before the dialog is closed.
     */
    private final BaasHandler<BaasUser> signInOnComplete = new BaasHandler<BaasUser>() {
        @Override
        public void handle(BaasResult<BaasUser> result) {
            if (result.isSuccess()) {
                if (isNewUser){
                    BaasUser user = result.value();
                    addDefaultsToProfile(user);
                    uploadProfilePicInBG();
                    toast("Your account has been created and you're now signed in");
                }else {
                    toast("You're now signed in!!!");
                }
                sDialog.dismiss();
            }else {
                // A failed result only produces a message when the device is offline; other
                // failures are silent.
                if (!isInternetAvailable()) {
                    toast("pls check your internet connection");
                }


            }
        }
    };
    /**
     * Clears the name display on success so the header no longer shows the old account.
     */
    private final BaasHandler<Void> logoutHandler = new BaasHandler<Void>() {
        @Override
        public void handle(BaasResult<Void> result) {
            if (result.isSuccess()) {
                usernameDisplay.setText("");
                toast("You have been logged out.");
            } else {
                toast("There was a problem logging you out");
            }
        }
    };

    /**
     * Order matters here: TinyDB must exist before any stored list is read, the lists must be
     * loaded before the adapters are filled, and the views must be found before setListners
     * attaches handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=getApplicationContext();

        basePaths= new BasePaths();
        // The upload service namespace is set before any upload can be started from this screen.
        UploadService.NAMESPACE = "com.alroza.toonhive";

        setContentView(R.layout.toon_manager);
        tinydb = new TinyDB(context);
        activity =this;

        // Billing results arrive through onActivityResult, which hands them to bp first, and
        // purchases finish in onProductPurchased.
        bp = BillingProcessor.newBillingProcessor(ToonManager.this, null, this);
        bp.initialize();

        addToonBtn = (ImageButton) findViewById(R.id.add_toon_button);
        toolBoxBtn = (ImageButton) findViewById(R.id.tool_box_btn);
        helpButton = (ImageButton) findViewById(R.id.help_button);
        profilePic = (ImageView) findViewById(R.id.profile_picImageView);
        usernameDisplay = (TextView) findViewById(R.id.username_display);
        toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
        toonList=tinydb.getListString("allToons");
        // A copy, so filtering or replacing toonList for a category never changes the master order
        // the other parallel lists follow.
        allToonsList = (ArrayList)toonList.clone();
        toonObjects =new ArrayList<>();
        // Until the background load in loadToonObJAndCovers finishes, the adapter reads each toon
        // straight from storage instead of from toonObjects.
        toonCoversLoaded = false;
        toonCovers = new ArrayList<>();
        trashList = new ArrayList<>();
        canceledUploads = new HashMap<>();
        getScreenDimensions();
        if (isUserLoggedIn()){
            myUserName=getCurrentUserName();
            usernameDisplay.setText(myUserName);
        }else {
            usernameDisplay.setText("");
        }
        // The first canvas is always marked unlocked; grantCanvas uses the same
        // "<canvasId>unlocked" key form for bought ones.
        tinydb.putBoolean("canvas1unlocked",true);
        // Tooltips for the three header buttons are shown only on the first visit, then the stored
        // flag suppresses them.
        if (!tinydb.getBoolean("tipsHasShownOnToonManager")) {
            toolTipRelativeLayout.setVisibility(View.VISIBLE);
            showToolTip(addToonBtn, "New toon", Color.parseColor("#62b4f5"));
            showToolTip(toolBoxBtn, "Tools", Color.parseColor("#62b4f5"));
            showToolTip(helpButton, "Help", Color.parseColor("#62b4f5"));
            tinydb.putBoolean("tipsHasShownOnToonManager", true);
        }

        // maxNum is the number of grid items; updategridview appends maxNum as the next index and
        // then increments it.
        maxNum=toonList.size();
        categoryList=tinydb.getListString("categoryList");
        // Guarantees the two fixed drawer rows exist before the drawer adapter counts its items.
        add2ItemIfEmppty();
        maxNumDrawer=categoryList.size();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerListview = (ListView) findViewById(R.id.left_drawer);
        gridView = (GridView) findViewById(R.id.toons_grid);
        mGoogleCardsAdapter2 = new GoogleCardsAdapterdrawer(this);
        drawerListview.setAdapter(mGoogleCardsAdapter2);
        // The drawer adapter holds integer positions into categoryList rather than names, so a
        // row's label is looked up at draw time.
        mGoogleCardsAdapter2.addAll(getItemsdrawer());

        mGoogleCardsAdapter = new GoogleCardsAdapter();
        // The grid adapter likewise holds integer positions into toonList;
        // SwingBottomInAnimationAdapter wraps it to animate cards as they appear.
        mGoogleCardsAdapter.addAll(getItems());
        swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(mGoogleCardsAdapter);
        swingBottomInAnimationAdapter.setAbsListView(gridView);
        gridView.setAdapter(swingBottomInAnimationAdapter);
        // Clearing the import flag here stops onActivityResult from recreating the activity again
        // right after a refresh.
        tinydb.putBoolean("ToonManagerNeedsRefreshForAfterImport",false);

        mtitle="ToonHive";
        idOfNewUploadingToon="";
        titleEntered=false;
        drawerActionAddToon=false;
        toonEverDeleted=false;
        pBar1isAnimating=false;
        authenticating=false;
        isNewUser=true;
        previewPlaying=false;
        isAllToons=true;
        instructedToPlay=false;
        processingShareFile=false;
        signInCalledFromPublishDialog=false;
        publishSuccessfull=false;
        readyToUplaoadZip =false;
        aToonUploading =false;
        uploading=false;
        purchasedRemoveLogo=false;
        wentToPublishTools=false;
        // -1 means no drawer row is highlighted yet; clickedCategory2 starts at 1, the "All Toons"
        // row.
        clickedCategory=-1;
        clickedCategory2=1;
        oldClickedCategory=1;
        alphaOutToken=0;
        progressDuration=700;
        uploadZipRetryCount=0;
        uploadVidToDriveRetryCount=0;
        uploadingToonWasPublished=false;
        setListners();

        int launchCount = tinydb.getInt("launchCount");
        // The "toon_to_edit" extra either requests a new toon, which is only created on the very
        // first launch (launchCount 0), or names an existing toon ID to open at widget index 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String toonid = bundle.getString("toon_to_edit");
            if (toonid!=null) {
                if (toonid.equals("new")) {
                        mtitle = " ";
                        if (launchCount==0) {
                            processandopeneditor("canvas1");
                        }
                } else {
                    tinydb.putString("toonid", toonid);
                    openEditor(0);
                }
            }
        }
        // The cached balance is read first so purchases can be checked before sumUpWallet finishes
        // its remote recount.
        myBankTotal = tinydb.getFloat("myBankTotal");
        loadToonObJAndCovers();
        // Incremented after the check above, so the first-launch branch runs only once per
        // install.
        tinydb.putInt("launchCount",launchCount+1);
        sumUpWallet();
    }
    float myBankTotal;
    /**
     * Rebuilds the balance by adding every stored tip amount, for example tips of +5, -3 and +1
     * give 3, and overwrites the local cache; with no signed-in name or no user record nothing
     * changes.
     */
    public void sumUpWallet(){
        final String currentUserName = getCurrentUserName();
        if (currentUserName==null){
            return;
        }
        basePaths.getNodePath(basePaths.Users).child(currentUserName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final User u = dataSnapshot.getValue(User.class);
                if (u==null){
                    return;
                }
                AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                    @Override
                    public void doOnBackground() {
                        myBankTotal = 0; // the total is the sum of the tips, not added to the stored total
                        for (User.Tip tip:u.tipJar.tips.values()){
                            myBankTotal += tip.amount;
                        }
                        tinydb.putFloat("myBankTotal",myBankTotal);
                    }
                });

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }
    @Override
    protected void onPause() {
        super.onPause();
        pauseYoutubePlayerIfPlaying();
    }

    @Override
    public void onBackPressed() {
        if (trashList.isEmpty()||aToonUploading ){
            //do nothing
        }else {
            mGoogleCardsAdapter2.clear();
            mGoogleCardsAdapter.clear();
            DeleteRecursive(new File(tinydb.getString("previewVidFFmpegTempFolder")));
            DeleteRecursive(setupCustomFile(".ToonHive/Temp"));
            deleteTrashedToonsActual();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Releases the billing connection opened in onCreate.
        if (bp != null)
            bp.release();

        super.onDestroy();

    }

    /**
     * Blocks the calling thread; it is used inside the background zip-polling loop, never on the
     * main thread in this file.
     */
    public void sleepThread(int t){
        try {
            Thread.sleep(t);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
    public void recycleBitmap(Bitmap b){
        if (b!=null){
            b.recycle();
        }
    }
    /**
     * Builds a fresh TinyDB each call and maps an empty stored name to null, so callers can test
     * for login with a null check.
     */
    public String getCurrentUserName(){
        TinyDB tinydb = new TinyDB(getApplicationContext());
        String loggedInUserName = tinydb.getString("SignedInUser");
        if (loggedInUserName.isEmpty()){
            loggedInUserName = null;
        }


        return loggedInUserName;
    }
    /**
     * Returns the BaasBox session user, which is separate from the stored name used by
     * getCurrentUserName.
     */
    public BaasUser getCurrentUser(){
        return BaasUser.current();
    }


    public void setListners() {


        // Each handler below either opens a dialog, starts another activity, or updates the grid
        // and drawer state kept in the fields above.
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });
        addToonBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mtitle=" ";
                // With no toons yet the first toon opens straight on canvas1; otherwise the user
                // picks a canvas from the dialog.
                if (toonList.isEmpty()) {
                    processandopeneditor("canvas1");
                } else {
                    showCanvasesDialog();
                }
            }
        });
        
        toolBoxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ToonManager.this,ToolBox.class);
                startActivity(intent);
            }
        });
        profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String currentUserName = getCurrentUserName();
                if (currentUserName != null){
                    Intent intent = new Intent(ToonManager.this, Profile.class);
                    intent.putExtra("userName", currentUserName);
                    startActivity(intent);
                }else {
                    // Tapping the picture without a stored user name opens sign-in instead of the
                    // profile.
                    showSignInDialog(false);
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Saved for the popup handlers, which act on this position after the menu closes.
                longClickedGridposition=position;

                showPopupMenuGrid(view,position);

                return true;
            }

        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // toonAction is only set to TWO by the drawer's "Add Toon" menu; every
                        // handled tap resets it to 0 so the next tap behaves normally.
                        switch (toonAction) {
                            case ONE: {


                                break;
                            }
                            case TWO: {

                                // Each category's toon IDs live under "<name>folderToons"; a
                                // category called "Space" uses the key "SpacefolderToons".
                                String categoryKey2 = categoryList.get(longClickedDrawerposition) + "folderToons";
                                ArrayList<String> toonsFromtinydb2 = tinydb.getListString(categoryKey2);


                                // When a user category is showing, the title is looked up by ID;
                                // in the All Toons view it is looked up by grid position.
                                if (clickedCategory2 > ONE) {
                                    String toonUIDfromClick = toonList.get(position);

                                    if (!toonsFromtinydb2.contains(toonUIDfromClick)) {
                                        // New members go to the front so the most recently added
                                        // toon appears first in that category; a duplicate only
                                        // produces a message.
                                        toonsFromtinydb2.add(0, toonUIDfromClick);
                                        tinydb.putListString(categoryKey2, toonsFromtinydb2);

                                        String tleString3 = getTitle2(toonUIDfromClick);
                                        toast(tleString3 + " has been added to " + categoryList.get(longClickedDrawerposition) + " collection.");
                                    } else {
                                        String tleString = getTitle2(toonUIDfromClick);
                                        toast(tleString + " is already in your " + categoryList.get(longClickedDrawerposition) + " collection.");
                                    }


                                } else {

                                    if (!toonsFromtinydb2.contains(toonList.get(position))) {
                                        toonsFromtinydb2.add(0, toonList.get(position));
                                        tinydb.putListString(categoryKey2, toonsFromtinydb2);

                                        String tleString2 = getTitle(position);
                                        toast(tleString2 + " has been added to " + categoryList.get(longClickedDrawerposition) + " collection.");

                                    } else {
                                        String tleString = getTitle(position);
                                        toast(tleString + " is Already in your " + categoryList.get(longClickedDrawerposition) + " collection.");
                                    }

                                }

                                toonAction = 0;


                                break;
                            }
                            default:
                                toonAction = 0;
                                break;


                        }


                    }
        });
        // The drawer tap does three jobs: move the highlight, finish a pending "Add to.." from the
        // grid menu, or switch the grid to the chosen row's toons.
        drawerListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickedCategory2=position;
                // The highlight moves only when a different row is tapped; oldSelectedItem
                // remembers the previously highlighted row view so its background can be reset.
                if(clickedCategory!=position){
                    FrameLayout drawerItem = (FrameLayout) view.findViewById(R.id.drawerlistitem);
                    drawerItem.setBackgroundResource(R.drawable.draweritemclicked);
                    if(oldSelectedItem!=null){
                        FrameLayout oldSelectedDrawerItem = (FrameLayout) oldSelectedItem.findViewById(R.id.drawerlistitem);
                        oldSelectedDrawerItem.setBackgroundResource(R.drawable.draweritemdefault);
                    }
                    oldSelectedItem=view;
                    clickedCategory = position;

                }
                           // Set by the grid's "Add to.." menu, so this tap picks the destination
                           // category for the long-clicked toon.
                           if (drawerActionAddToon == true){
                               // Rows above 1 are user categories, which can take the toon.
                               if (clickedCategory2>ONE){
                                   String categoryToBeAddedTo = categoryList.get(position);
                                   String categoryKey = categoryToBeAddedTo + "folderToons";

                                   ArrayList<String> toonsFromtinydb = tinydb.getListString(categoryKey);
                                   String idofSelectedToon = toonList.get(longClickedGridposition);

                                   if (!toonsFromtinydb.contains(idofSelectedToon)) {
                                       toonsFromtinydb.add(0, idofSelectedToon);
                                       tinydb.putListString(categoryKey, toonsFromtinydb);
                                       String tleString = getTitle2(idofSelectedToon);
                                       toast(tleString + " has been added to your " + categoryList.get(position) + " collection.");
                                   } else {
                                       String tleString = getTitle2(idofSelectedToon);
                                       toast(tleString + " is already in your " + categoryList.get(position) + " collection.");
                                   }
                                   drawerActionAddToon=false;

                               }else {
                                   // Row 0 is "+New Series": the name dialog reopens the drawer
                                   // after saving so the user can pick the new category, and the
                                   // add stays pending.
                                   if(position==0){
                                       // the add action stays pending until the new series is created
                                       getTitleForNewClassDialog(true);
                                   }else{
                                       // Row 1 is All Toons, which already contains every toon, so
                                       // the add is dropped with a message.
                                       String idofSelectedToon = toonList.get(longClickedGridposition);
                                       String tleString = getTitle2(idofSelectedToon);
                                       toast(tleString + " is already in this collection.");
                                       drawerActionAddToon=false;
                                   }

                               }

                           }else {

                               // Without a pending add, rows 0 and 1 are the fixed "+New Series"
                               // and "All Toons" entries.
                               if (position < TWO) {
                                   switch (position) {

                                       case 0:
                                           getTitleForNewClassDialog(false);
                                           break;
                                       case ONE:
                                           ArrayList<String> toonFromtinydb = tinydb.getListString("allToons");
                                           if (!toonFromtinydb.isEmpty()) {
                                               mGoogleCardsAdapter.clear();
                                               mGoogleCardsAdapter.notifyDataSetChanged();
                                               // Toons marked for deletion are filtered out; once
                                               // anything is trashed, toonEverDeleted makes cover
                                               // lookups stop trusting cached indices, because grid
                                               // positions no longer match the cover list.
                                               toonList = removeTrashedToons(toonFromtinydb);
                                               if (!trashList.isEmpty()){
                                                   toonEverDeleted=true;
                                               }
                                               int maxNums = toonList.size();
                                               // Grid items are plain positions 0..n-1 into the new
                                               // toonList.
                                               for (int i = 0; i < maxNums; i++) {
                                                   mGoogleCardsAdapter.add(i);
                                               }
                                               mGoogleCardsAdapter.notifyDataSetChanged();
                                               isAllToons = true;
                                           } else {
                                               toast("This Category is empty");
                                           }
                                       default:

                                   }

                               } else {
                                   // A user category loads its stored ID list; isAllToons is
                                   // cleared so cover lookups translate each grid position through
                                   // the toon's ID.
                                   String categoryKey = categoryList.get(position) + "folderToons";
                                   ArrayList<String> toonFromtinydb = tinydb.getListString(categoryKey);
                                   if (!toonFromtinydb.isEmpty()) {
                                       mGoogleCardsAdapter.clear();
                                       mGoogleCardsAdapter.notifyDataSetChanged();
                                       toonList = removeTrashedToons(toonFromtinydb);
                                       if (!trashList.isEmpty()){
                                           toonEverDeleted=true;
                                       }
                                       int maxNums = toonList.size();
                                       for (int i = 0; i < maxNums; i++) {
                                           mGoogleCardsAdapter.add(i);
                                       }
                                       mGoogleCardsAdapter.notifyDataSetChanged();
                                       isAllToons = false;


                                   } else {
                                       mGoogleCardsAdapter.clear();
                                       toast("selected Category is empty");
                                   }

                               }


                           }
                // The drawer closes after every tap, including those that only finish a pending
                // add.
                mDrawerLayout.closeDrawer(drawerListview);


            }

        });
        drawerListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only user categories (rows above 1) offer the add/delete menu; the event is
                // consumed either way so no click follows.
                if(position>ONE) {
                    longClickedDrawerposition = position;
                    showPopupMenuDrawer(view, position);
                }

                return true;
            }
        });
    }
    /**
     * Shows the canvas picker filled by CanvasesLoader; choosing a canvas there leads to
     * processandopeneditor.
     */
    public void showCanvasesDialog(){
        canvasesDialog = new Dialog(this);
        canvasesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        canvasesDialog.setContentView(R.layout.dialog_canvas_selector);
        canvasesDialog.setCanceledOnTouchOutside(false);

        ListView previewlistView = (ListView) canvasesDialog.findViewById(R.id.mods_preview_list);
        TextView titleTv = (TextView) canvasesDialog.findViewById(R.id.mods_title);
        TextView modCounttv = (TextView) canvasesDialog.findViewById(R.id.mod_count_tv);
        ImageButton closeButton = (ImageButton) canvasesDialog.findViewById(R.id.close_dialog_btn);
        Button askQuestionButt = (Button) canvasesDialog.findViewById(R.id.ask_question_button);
        Typeface rosemaryFont = Typeface.createFromAsset(getAssets(), "fonts/rosemary.ttf");
        titleTv.setTypeface(rosemaryFont);
        CanvasesLoader previewLoader = new CanvasesLoader(previewlistView, this);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canvasesDialog.dismiss();
            }
        });


        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(canvasesDialog.getWindow().getAttributes());
        // The dialog takes four fifths of the screen height and a little under nine tenths of its
        // width, for example 1920 px tall gives 1536 and 1080 px wide gives 965.
        layoutParams.height = (int) (screenHeight - screenHeight / 5f);

        layoutParams.width = (int) (screenWidth - screenWidth / 9.4f);

        // The size is applied after show(), once the dialog window is in place, so the computed
        // width and height override its default layout size.
        canvasesDialog.show();
        Window window = canvasesDialog.getWindow();
        window.setAttributes(layoutParams);

    }
    /**
     * Shows the tutorial list filled by TutorialLoader, sized like the canvas picker; "ask
     * question" opens messaging to the "creator" profile, or sign-in when no user name is stored.
     */
    public void showHelpDialog(){
        final Dialog pasteProgsDialog = new Dialog(this);
        pasteProgsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pasteProgsDialog.setContentView(R.layout.help_dialog);
        pasteProgsDialog.setCanceledOnTouchOutside(false);

        ListView previewlistView = (ListView) pasteProgsDialog.findViewById(R.id.mods_preview_list);
        TextView titleTv = (TextView) pasteProgsDialog.findViewById(R.id.mods_title);
        TextView modCounttv = (TextView) pasteProgsDialog.findViewById(R.id.mod_count_tv);
        ImageButton closeButton = (ImageButton) pasteProgsDialog.findViewById(R.id.close_dialog_btn);
        Button askQuestionButt = (Button) pasteProgsDialog.findViewById(R.id.ask_question_button);
        Typeface rosemaryFont = Typeface.createFromAsset(getAssets(), "fonts/rosemary.ttf");
        modCounttv.setTypeface(rosemaryFont);
        titleTv.setTypeface(rosemaryFont);
        TutorialLoader previewLoader = new TutorialLoader(previewlistView, this);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pasteProgsDialog.dismiss();
            }
        });

        askQuestionButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String currentUserName = getCurrentUserName();

                if (currentUserName!=null){
                    Intent intent = new Intent(context, Profile.class);
                    intent.putExtra("showMessaging",true);
                    intent.putExtra("userName","creator");
                    startActivity(intent);
                }else {
                    showSignInDialog(false);
                }

            }
        });
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(pasteProgsDialog.getWindow().getAttributes());
        layoutParams.height = (int) (screenHeight-screenHeight/5f);

        layoutParams.width = (int) (screenWidth-screenWidth/9.4f);



        pasteProgsDialog.show();
        Window window = pasteProgsDialog.getWindow();
        window.setAttributes(layoutParams);

    }
    /**
     * Pauses only the player registered in activeYoutubePlayer; other players are not tracked
     * here.
     */
    public void pauseYoutubePlayerIfPlaying(){
        if (activeYoutubePlayer != null) {
            activeYoutubePlayer.pause();
        }
    }
    /**
     * Shows a tooltip attached to the given view inside the layout found in onCreate; the click
     * listener does nothing, so the tooltip only goes away through the library's own handling.
     */
    public void showToolTip(View view, String message, int color) {
        ToolTip toolTip = new ToolTip()
                .withText(message)
                .withColor(color)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);

        ToolTipView myToolTipView;

        myToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip, view);
        myToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
            @Override
            public void onToolTipViewClicked(ToolTipView toolTipView) {
            }
        });
    }
    /**
     * Grid long-press menu: FIVE starts a pending "Add to.." that the next drawer tap completes,
     * SIX asks to delete.
     */
    private void showPopupMenuGrid(final View view, final int position) {

        popupMenu2 = new PopupMenu(context,view);
        popupMenu2.getMenu().add(Menu.NONE, FIVE, Menu.NONE, "Add to..");
        popupMenu2.getMenu().add(Menu.NONE, SIX, Menu.NONE, "Delete");

        popupMenu2.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

            switch (item.getItemId()) {
                case FIVE:
                    drawerActionAddToon =true;
                    // Remembers which drawer row was active before the drawer reopens for choosing
                    // a destination.
                    oldClickedCategory = clickedCategory2;
                    mDrawerLayout.openDrawer(drawerListview);
                    toast("Choose the category you would like to add it to..");

                    break;
                case SIX:
                    // The toon is taken from the long-clicked position saved by the long-click
                    // listener.
                    confirmDelete(toonList.get(longClickedGridposition), gridView.getPositionForView(view));

                    break;
                default:
                    break;
            }
            // Returning false does not stop the menu from closing; the actions above have already
            // run.
            return false;
        }
    });
        popupMenu2.show();
    }
    /**
     * Drawer long-press menu on a user category: ONE arms the next grid tap to add that toon here,
     * TWO removes the category.
     */
    private void showPopupMenuDrawer(View view, final int position) {

        popupMenu = new PopupMenu(context, view);


        popupMenu.getMenu().add(Menu.NONE, ONE, Menu.NONE, "Add Toon");
        popupMenu.getMenu().add(Menu.NONE, TWO, Menu.NONE, "Delete Category");


        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

            switch (item.getItemId()) {
                case ONE:
                    if (!toonList.isEmpty()) {
                        // The add happens in the grid's click handler, which reads toonAction and
                        // longClickedDrawerposition.
                        toonAction = TWO;
                        String msg = categoryList.get(longClickedDrawerposition);
                        toast("select a Toon to add to " + msg);

                        mDrawerLayout.closeDrawer(drawerListview);
                    } else {
                        toast("There are no Toons to add yet, try creating a toon  first");
                        mDrawerLayout.closeDrawer(drawerListview);
                    }

                    break;


                case TWO:
                    String categoryKey = categoryList.get(longClickedDrawerposition) + "folderToons";

                    ArrayList<String> ToonsInfo = tinydb.getListString(categoryKey);
                    // The category's stored list is emptied rather than removed, so any later read
                    // of its key returns an empty list.
                    ToonsInfo.clear();
                    //putting an empty arrayList to tinydb for specific category
                    tinydb.putListString(categoryKey, ToonsInfo);

                    //deleting  category from list
                    ArrayList<String> categoryList = tinydb.getListString("categoryList");
                    // The list is reloaded from storage and the position removed there, then
                    // resetDrawerList replaces the field and rebuilds the drawer items.
                    categoryList.remove(longClickedDrawerposition);
                    tinydb.putListString("categoryList", categoryList);
                    resetDrawerList(categoryList);
                    // If the removed category was the one on screen, its cards are cleared from
                    // the grid.
                    if (longClickedDrawerposition == clickedCategory) {
                        mGoogleCardsAdapter.clear();
                    }
                    mDrawerLayout.closeDrawer(drawerListview);

                    break;
                default:
                    break;
            }
            return false;
        }
    });
        popupMenu.show();
}


    /**
     * Produces positions 0..maxNum-1, for example maxNum 3 gives [0, 1, 2], which the grid adapter
     * maps to toonList entries.
     */
    private ArrayList<Integer> getItems() {
        ArrayList<Integer> listItems = new ArrayList<Integer>();
        for (int i = 0; i < maxNum; i++) {
            listItems.add(i);
        }
        return listItems;
    }

    /**
     * Produces one position per category name, including the two fixed rows.
     */
    private ArrayList<Integer> getItemsdrawer() {
        ArrayList<Integer> listItems = new ArrayList<Integer>();
        for (int i = 0; i < categoryList.size(); i++) {
            listItems.add(i);
        }
        return listItems;
    }
    public BillingProcessor bp;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing results are handled first; only non-billing results fall through to the
        // superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        boolean aImportRecentlyCompleted = tinydb.getBoolean("ToonManagerNeedsRefreshForAfterImport");
        boolean noZipDownloading = !tinydb.getBoolean("aToonZipDownloading");
        // An import that finished elsewhere forces a full recreate, except after sign-in or Google
        // account flows or while a project zip is still downloading, because those flows continue
        // in the code below.
        boolean shouldRefresh = aImportRecentlyCompleted
                &&requestCode!=SIGN_IN
                &&requestCode!=REQUEST_CODE_PICK_ACCOUNT
                &&requestCode!=REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR
                &&noZipDownloading;
        if (shouldRefresh){
            recreate();
        }else{

            if (isUserLoggedIn()){
                usernameDisplay.setText(getCurrentUserName());
            }else {
                usernameDisplay.setText("");
            }
            if (requestCode==PUBLISH_TOOLS){
                wentToPublishTools=false;
            }

            // The Editor returns the edited toon as JSON under "EditedObject"; without data the
            // toon is reloaded from storage by the stored "toonid". An ID missing from
            // allToonsList gives index -1, and the set call then throws IndexOutOfBoundsException,
            // which is caught here.
            if(requestCode==EDIT_TOON) {

                try {
                    if (data != null) {
                        String returnedResult = data.getStringExtra("EditedObject");
                        Gson gson = new Gson();

                        Toon editedToon = gson.fromJson(returnedResult, Toon.class);

                        loadEditedtoonsObject(editedToon);
                    }else {
                        loadEditedtoonsObject();
                    }

                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                mGoogleCardsAdapter.notifyDataSetChanged();

            }else if(requestCode==EDIT_USER_PICTURE){
               // After the picture editor returns OK, the picture is uploaded if a user is signed
               // in; either way a sign-in prompt is scheduled one second later for users with no
               // session.
               if (resultCode == RESULT_OK){
                   tinydb.getString("userPicPath");

                   if (isUserLoggedIn()){
                       uploadProfilePicInBG();
                   }

                }
                waitAndShowSignUpDialog();
            }else if (requestCode == SIGN_IN){
                if (resultCode == RESULT_OK){
                   boolean isUserLoggedIn = isUserLoggedIn();
                   myUserName = getCurrentUserName();
                    // When sign-in came from the publish dialog, success continues the upload and
                    // failure arms signUpBtn to retry sign-in.
                    if (signInCalledFromPublishDialog){
                        if (isUserLoggedIn){
                            signUpBtn.setVisibility(View.GONE);

                            uploadToon();
                        }else {
                            retryAction =RETRY_SIGN_IN;
                            signUpBtn.setVisibility(View.VISIBLE);
                        }

                    }else {
                        if (isUserLoggedIn) {
                            usernameDisplay.setText(myUserName);
                            YoYo.with(Techniques.BounceInDown).duration(350).playOn(usernameDisplay);

                        }
                    }

                }

            }
            // A chosen Google account name is stored for uploadVideoToDrive and the upload chain
            // resumes; cancelling only shows a message.
            if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
                if (resultCode == Activity.RESULT_OK) {
                    // Receiving a result from the AccountPicker
                    mEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    tinydb.putString("googleAccountName",mEmail);
                    uploadToonZip(zipLocation);
                } else if (resultCode == RESULT_CANCELED) {
                    // The account picker dialog closed without selecting an account.
                    toast("You must pick a Google account, this is neeeded to save your project.");
                }
            } else if ((requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR)
                    &&resultCode == Activity.RESULT_OK) {
                uploadToonZip(zipLocation);

            }
        }
    }

    /**
     * Restricts the picker to Google accounts; the result returns through onActivityResult with
     * REQUEST_CODE_PICK_ACCOUNT.
     */
    final void pickUserAccount() {

        String[] accountTypes = new String[]{"com.google"};
        Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                accountTypes, false, null, null, null, null);
        startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
    }

    /**
     * Reorders only the stored "allToons" list in the background; the in-memory lists keep their
     * order until they are reloaded.
     */
    public void moveToonToTOpOfList(final String toonIdToMove) {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                ArrayList<String> allToons = tinydb.getListString("allToons");
                allToons.remove(toonIdToMove);
                allToons.add(0, toonIdToMove);
                tinydb.putListString("allToons", allToons);
            }
        });

    }
    public void loadUserPic() {
        Dicasso.getInstance(new com.alroza.learnstation.util.TinyDB(context), context)
                .setProfilePicOnto(myUserName, profilePic);
    }
    /**
     * The viewer is keyed by the toon's cloud record ID (toonDocID), passed as "questionID".
     */
    public void launchToonViewerPage(Toon toon) {
        Intent intent = new Intent(activity, ToonViewer.class);
        intent.putExtra("questionID", toon.toonDocID);
        activity.startActivityForResult(intent, VIEW_TOON_PAGE);
    }
    /**
     * A new drawing starts at a fixed profile-picture path under the app folder; an edit reuses
     * the stored path. Both set "editingImagePath" for the drawing screen, whose result comes back
     * as EDIT_USER_PICTURE.
     */
    public void openQuickCanvas(Boolean isNewDrawing) {
        Intent intent = new Intent(this, QuickCanvas.class);
        if (isNewDrawing) {
            String userPicPath = setupAudioFolder(".ToonHive/User", "profilePic.png");
            tinydb.putString("userPicPath", userPicPath);
            tinydb.putBoolean("isNewDrawing", true);
            tinydb.putString("editingImagePath", userPicPath);
        } else {
            String userPicPath = tinydb.getString("userPicPath");
            tinydb.putBoolean("isNewDrawing", false);
            tinydb.putString("editingImagePath", userPicPath);
        }
        tinydb.putInt("miniCanvasLaunchCode", 5);
        startActivityForResult(intent, EDIT_USER_PICTURE);
    }
    /**
     * Removes every trashed ID from the given list in place and returns that same list.
     */
    public ArrayList<String> removeTrashedToons(ArrayList<String> allToons) {
        for (String trashedToon : trashList) {
            allToons.remove(trashedToon);
        }
        return allToons;
    }

    /**
     * Returns the directory under external storage even when creating it failed; the failure is
     * only logged.
     */
    public File setupCustomFile(String myDirectoryName) {
        File root = Environment.getExternalStorageDirectory();
        File myDir = new File(root, myDirectoryName);
        if (!myDir.exists()) {
            if (!myDir.mkdirs()) {
                Log.e("While creatingsave path", "Default Save Path Creation Error");

            }
        }
        return myDir;
    }


    /**
     * Creates every part of the given path as a directory, so it suits directory paths only.
     */
    public File getFile(String filePath) {
        File root = Environment.getExternalStorageDirectory();
        File myDir = new File(root, filePath);
        if (!myDir.exists()) {
            if (!myDir.mkdirs()) {
                Log.e("While creatingsave path", "Default Save Path Creation Error");
            }
        }
        return myDir;

    }
    /**
     * Only joins the path onto external storage; nothing is created.
     */
    public String getFullPath(String filePathAndName) {
        File root = Environment.getExternalStorageDirectory();
        File newFile = new File(root, filePathAndName);
        return newFile.getPath();

    }
    /**
     * Children are deleted first because a directory can only be deleted once empty; failures of
     * individual deletes are ignored.
     */
    public static void DeleteRecursive(File fileOrDirectory) {

        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Replaces the category list, restores the two fixed rows if it became empty, and refills the
     * drawer with matching positions.
     */
    public void resetDrawerList(ArrayList<String> categoryListto){
        mGoogleCardsAdapter2.clear();
        categoryList=categoryListto;
        add2ItemIfEmppty();
        maxNumDrawer=categoryList.size();
        mGoogleCardsAdapter2.addAll(getItemsdrawer());

    }

    /**
     * Maps a grid position to the master index through the toon's ID; for example grid position 0
     * showing ID X at master index 4 writes the new path to toonCovers[4].
     */
    public void updateCoverPathInParentArray(int positionInGrid, String coverpath2) {
        String toonId = toonList.get(positionInGrid);

        int positionOnParentList = allToonsList.indexOf(toonId);
        toonCovers.set(positionOnParentList,coverpath2);
    }

    /**
     * Converts an adapter position into the on-screen child view: with the first visible position
     * 6, position 8 is child 2; positions off screen give null.
     */
    public View getActualPositionGrid(int position){

        final int firstListItemPosition = gridView.getFirstVisiblePosition();
        final int lastListItemPosition = gridView.getLastVisiblePosition();

        if (position < firstListItemPosition || position > lastListItemPosition )
        {
            return null;
        }
        else
        {
            final int childIndex = position - firstListItemPosition;
            return gridView.getChildAt(childIndex);
        }
    }

    /**
     * The ring shows frames.progress; its colour tells whether the toon has reached the
     * six-and-a-half-second mark stored on the toon.
     */
    public void calculateAndUpdateProgressBar (HoloCircularProgressBar holoCircularProgressBar, Toon toObj){
        String keyToon = "Toon"+ toObj.id;

            final float progress = toObj.frames.progress;


            Boolean moreThanTwoSecs = toObj.frames.toonReachedSixPointFiveSec;

            if (moreThanTwoSecs) {
                holoCircularProgressBar.setProgressColor(Color.parseColor("#87b343"));
            } else {
                holoCircularProgressBar.setProgressColor(Color.parseColor("#bf7f00"));
            }

            holoCircularProgressBar.setProgress(progress);




    }
    /**
     * Empties the cover bitmap cache in the background; any exception is swallowed so a cache
     * problem never breaks opening the Editor.
     */
    public void clearListBitmapCache() {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                try {
                    mMemoryCache.evictAll();
                } catch (Exception e) {
                }
            }
        });


    }

    /**
     * Each card stores its adapter position as text in a text view; click handlers climb to the
     * card and read it back. Text that is not an integer throws NumberFormatException.
     */
    public static int getWidgetIndex(View widget) {

        TextView numViewtv = (TextView) widget.findViewById(R.id.widget_index_textview);
        int index = Integer.valueOf(numViewtv.getText().toString());
        return index;
    }


    /**
     * Arguments are given height first and width second, but createScaledBitmap takes width then
     * height, so they are swapped in the call; scaling is done without filtering.
     */
    public static Bitmap resizeBitmap(Bitmap source, int maxLengthh, int maxWidth) {
        return Bitmap.createScaledBitmap(source,maxWidth,maxLengthh,false);
        }


    /**
     * Drawer adapter whose items are positions into categoryList.
     */
    private class GoogleCardsAdapterdrawer extends ArrayAdapter<Integer> {
        public GoogleCardsAdapterdrawer(Context context) {

        }

        View view;
        ViewHolder viewHolder;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            view = convertView;
            final int numForDrawerText;
            if (view==null) {
                view = LayoutInflater.from(context).inflate(R.layout.activity_drawerlist_items, parent, false);
                viewHolder=new ViewHolder();
                viewHolder.textView = (TextView) view.findViewById(R.id.activity_googlecards_card_textview);
                view.setTag(viewHolder);

            }else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Rows 0 and 1 always show the fixed labels, whatever names are stored at those
            // positions.
            numForDrawerText=(int)getItem(position);
                if(numForDrawerText<2){
                    if (numForDrawerText == 0){
                        String categoryName = "+New Series";
                        viewHolder.textView.setText(categoryName);
                    }else {
                        String categoryName = " All Toons";
                        viewHolder.textView.setText(categoryName);
                    }


                }else {
                    String categoryName = categoryList.get(numForDrawerText);
                    viewHolder.textView.setText(categoryName);
                }


            // Recycled row views can lose the highlight, so the selected row's background is
            // reapplied whenever it is drawn.
            if (clickedCategory==numForDrawerText) {
                FrameLayout drawerItem = (FrameLayout) view.findViewById(R.id.drawerlistitem);
                drawerItem.setBackgroundResource(R.drawable.draweritemclicked);

            }

            return view;
        }
        private class ViewHolder {
            ImageView imageView;
            TextView textView;

        }
        }
    /**
     * Grid adapter whose items are positions into toonList; its constructor also creates the
     * shared cover cache.
     */
    private class GoogleCardsAdapter extends ArrayAdapter<Integer> {
        public GoogleCardsAdapter(){
            // Get max available memory, divide by some number for cache size

            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // The cache gets one twentieth of the heap limit in kilobytes; a 256 MB limit is
            // 262144 KB, giving 13107 KB.
            final int cacheSize =  maxMemory / 20;

            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };

        }
        View view;
        ViewHolder viewHolder;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            view = convertView;


            if (view==null) {

                view = LayoutInflater.from(context).inflate(R.layout.toon_widget, parent, false);
                viewHolder=new ViewHolder();
                viewHolder.widgetIndex = (TextView) view.findViewById(R.id.widget_index_textview);
                viewHolder.toonCover = (ImageView) view.findViewById(R.id.toon_cover);
                viewHolder.editToon = (ImageView) view.findViewById(R.id.edit_toon);
                viewHolder.uploadToon=(ImageView) view.findViewById(R.id.upload_toon);
                viewHolder.shareToon = (ImageView) view.findViewById(R.id.share_toon);
                viewHolder.modIndicator = (ImageView) view.findViewById(R.id.mod_indicator);
                viewHolder.toonProgress = (HoloCircularProgressBar) view.findViewById(R.id.toon_Progress);



                view.setTag((viewHolder));
            }else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final int num = (int) getItem(position);
            // The position is written into the card so the click handlers below can recover it
            // through getWidgetIndex.
            viewHolder.widgetIndex.setText(""+num);
            final Toon toonObj ;

            // Once the background load has finished, the toon comes from toonObjects via its
            // master index; before that it is read from storage.
            if (toonCoversLoaded){
                toonObj = toonObjects.get(allToonsList.indexOf(toonList.get(num)));
            }else {
               toonObj  = manualyGetToon(num);
            }


            if (!toonObj.isMod){
                viewHolder.modIndicator.setVisibility(View.GONE);
            }else {
                viewHolder.modIndicator.setVisibility(View.VISIBLE);
            }
            calculateAndUpdateProgressBar(viewHolder.toonProgress,toonObj);
            // A toon can be published only after reaching six and a half seconds of animation and
            // recording at least one sound layer.
            final boolean readyForPublishing = toonObj.frames.toonReachedSixPointFiveSec
                    && !toonObj.sound.auxLayerPathList.isEmpty();

                // Icon choice: an update arrow for a published toon with new ready edits, a globe
                // for a published toon, an upload icon for a ready unpublished toon, and no icon
                // otherwise.
                if (toonObj.published && toonObj.editMade && readyForPublishing) {
                    Picasso.with(context).load(R.drawable.update_arrow_32).into(viewHolder.uploadToon);
                    viewHolder.uploadToon.setVisibility(View.VISIBLE);

                } else if (toonObj.published) {
                    Picasso.with(context).load(R.drawable.published_globe_icon_32).into(viewHolder.uploadToon);
                    viewHolder.uploadToon.setVisibility(View.VISIBLE);

                } else {
                    if (readyForPublishing) {
                        Picasso.with(context).load(R.drawable.ic_action_upload_32).into(viewHolder.uploadToon);
                        viewHolder.uploadToon.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.Bounce).duration(300).playOn(viewHolder.uploadToon);

                    } else {
                        viewHolder.uploadToon.setVisibility(View.GONE);
                    }


                }
            String toonCoverPath = getCoverPath(num,toonObj);
            // An empty path means no frames exist yet, so the blank canvas drawable is shown.
            if (toonCoverPath.equals("")){
                Picasso.with(context).load(R.drawable.scanvas_bg).fit().into(viewHolder.toonCover);

            }else {
                Picasso.with(context).load(new File(toonCoverPath)).fit().into(viewHolder.toonCover);
            }



            viewHolder.editToon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The card is found two parents up from the edit button; the upload and
                    // progress handlers climb three, matching where each view sits in the card
                    // layout.
                    View itemview = (View)v.getParent().getParent();
                    int index = getWidgetIndex(itemview);
                    String idOfToon = toonList.get(index);

                    tinydb.putString("toonid", idOfToon);
                    final boolean istabl = tinydb.getBoolean("istablet");
                    if (istabl) {
                        openEditor(index);
                    } else {
                        openEditor(index);
                    }
                }
            });
            viewHolder.uploadToon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View itemview = (View)v.getParent().getParent().getParent();
                    int index = getWidgetIndex(itemview);
                    // The toon is read fresh from storage so the decision uses its last saved
                    // state.
                    final Toon toon = manualyGetToon(index);
                    final boolean readyForPublishing = toon.animationReachedSixAndHalfSecs()
                            && !toon.sound.auxLayerPathList.isEmpty();
                        // Same branch order as the icon choice, so the tap does what the icon
                        // shows; an unready toon gets a message naming the missing part.
                        if (toon.published && toon.editMade && readyForPublishing) {
                            showPublishToonDialog(toon);
                        } else if (toon.published) {
                            launchToonViewerPage(toon);
                        } else if (readyForPublishing) {
                            showPublishToonDialog(toon);
                        }else if (!toon.animationReachedSixAndHalfSecs()) {
                            toast("complete the animation first");
                            showRemainingFramesInfo(toon);
                        }else if (toon.sound.auxLayerPathList.isEmpty()) {
                            toast("record the sound for the toon first");
                    }

                }
            });

            viewHolder.shareToon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View itemview = (View)v.getParent().getParent();
                    int index = getWidgetIndex(itemview);
                    final Toon toon ;
                    if (toonCoversLoaded){
                        toon = toonObjects.get(allToonsList.indexOf(toonList.get(index)));
                    }else {
                        toon= manualyGetToon(index);
                    }
                    // A toon that is not ready shakes the card, bounces the progress ring
                    // afterwards, and shows a message naming what is missing.
                    if (toon.isReadyToShare()){
                        showChooseQualityDialogThenShare(toon);
                    }else {
                        final View mProgressBar2 = itemview.findViewById(R.id.toon_Progress);
                        YoYo.with(Techniques.Shake).duration(400).withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                YoYo.with(Techniques.Bounce).duration(400).playOn(mProgressBar2);


                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }).playOn(itemview);
                        if (!toon.animationReachedSixAndHalfSecs()) {
                            toast("complete the animation first");
                            showRemainingFramesInfo(toon);
                        }else if (toon.sound.auxLayerPathList.isEmpty()) {
                            toast("record the sound for the toon first");
                        }
                    }

                }
            });
            viewHolder.toonProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View itemview = (View)v.getParent().getParent().getParent();
                    int index = getWidgetIndex(itemview);
                    Toon toon = manualyGetToon(index);
                    showProgressDetailDialog(toon,index);
                }
            });
            return view;
        }

        private class ViewHolder {
            ImageView toonCover, editToon, uploadToon, shareToon, modIndicator ;
            HoloCircularProgressBar toonProgress;
            TextView widgetIndex;
        }
        /**
         * Resolves the cover path like getCoverPath, then takes a 310x178 bitmap from the cache,
         * decoding and resizing it on a miss.
         */
        private void setImageView(final ViewHolder vh, final int index, Toon toonObj) {

            String coverpath;
            if (isAllToons) {
                if(toonCoversLoaded && !toonEverDeleted){
                    coverpath = toonCovers.get(index);
                }else {
                    coverpath = getToonCover(toonObj);//get from the indexed object
                }
            }else {
                String toonID = toonList.get(index);
                int realPos = allToonsList.indexOf(toonID);
                if (toonCoversLoaded && !toonEverDeleted){
                    coverpath = toonCovers.get(realPos);
                }else {
                    coverpath = getToonCover(toonObj);
                }
            }

            if (coverpath.equals("")) {
                vh.toonCover.setImageResource(R.drawable.scanvas_bg);
            } else {

                //check if its in map
                Bitmap bitmap = getBitmapFromMemCache(coverpath);
                //if not in map, put in map
                if (bitmap == null) {
                    Bitmap bitmap1 = tinydb.getImage(coverpath);
                    int maxheight = 178;
                    int maxwidth = 310;
                    bitmap = resizeBitmap(bitmap1, maxheight, maxwidth);
                    addBitmapToMemoryCache(coverpath, bitmap);
                }

                vh.toonCover.setImageBitmap(bitmap);
            }
        }

        /**
         * In the All Toons view the grid position is used directly as an index into toonCovers; in
         * a category view it is translated through the ID. After any deletion the cached list is
         * skipped and the path is recomputed from the toon's frames.
         */
        public String getCoverPath(int index, Toon toonObj) {
            String coverpath;
            if (isAllToons) {
                if(toonCoversLoaded && !toonEverDeleted){
                    coverpath = toonCovers.get(index);
                }else {
                    coverpath = getToonCover(toonObj);//get from the indexed object
                }
            }else {
                String toonID = toonList.get(index);
                int realPos = allToonsList.indexOf(toonID);
                if (toonCoversLoaded && !toonEverDeleted){
                    coverpath = toonCovers.get(realPos);
                }else {
                    coverpath = getToonCover(toonObj);
                }
            }
         return coverpath;
        }
        /**
         * Only adds when the key is missing, so an existing entry is never replaced.
         */
        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }


        }
        /**
         * Any exception from the cache is turned into a miss.
         */
        private Bitmap getBitmapFromMemCache(String key) {
            try {
                return mMemoryCache.get(key);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Titles are stored under "toon<ID>Title"; for ID "-1a2b3c4d-3" the key is
     * "toon-1a2b3c4d-3Title".
     */
    public String getTitle(int index) {
        String categoryTitle;
        String titlereference = "toon" + (toonList.get(index)) + "Title";
        categoryTitle = tinydb.getString(titlereference);
        return categoryTitle;
    }
    public String getTitle2(String id) {
        String categoryTitle;
        String titlereference = "toon" + (id) + "Title";
        categoryTitle = tinydb.getString(titlereference);
        return categoryTitle;
    }
    /**
     * Appends the next position; used after a new toon has been inserted into the lists.
     */
    public void updategridview() {
        mGoogleCardsAdapter.add(maxNum);
        mGoogleCardsAdapter.notifyDataSetChanged();
        maxNum++;
    }
    /**
     * Appends the next drawer position after processAndSaveCategory has inserted a name.
     */
    public void updatecategorylist() {
        mGoogleCardsAdapter2.add(maxNumDrawer);
        mGoogleCardsAdapter2.notifyDataSetChanged();
        maxNumDrawer++;
    }
    /**
     * The two placeholder names only reserve positions 0 and 1; the drawer adapter draws fixed
     * labels for those rows.
     */
    public void add2ItemIfEmppty(){
        if (categoryList.isEmpty()){
            categoryList.add("New Category");
            categoryList.add("All Toons");
            tinydb.putListString("categoryList",categoryList);
        }
    }
    /**
     * Confirming marks the toon, empties both adapters, deletes its files and list entries at
     * once, and recreates the activity to reload everything.
     */
    public void confirmDelete(final String tobedeleteditem,final int position) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ToonManager.this);

        alert.setTitle("Delete this toon?");

        alert.setMessage("It will be gone from this device. \n (if published, you can redownload it from your profile)");
        alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {

                deleteToon(tobedeleteditem);
                    mGoogleCardsAdapter.clear();
                    mGoogleCardsAdapter2.clear();
                    deleteTrashedToonsActual();
                    recreate();

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                    // Canceled.
            }
        });
        alert.show();

    }
    /**
     * Makes sure the folder exists and returns its path plus "/" and the file name.
     */
    public String setupAudioFolder(String F_path, String filename) {
        File root = Environment.getExternalStorageDirectory();
        File myDir = new File(root, F_path);

        if (!myDir.exists()) {
            if (!myDir.mkdirs()) {
                Log.e("While creatingsave path", "Default Save Path Creation Error");

            }
        }
        F_path = myDir.getPath()+"/";
        return F_path + filename;
    }
    /**
     * Only marks the toon; files and list entries go when deleteTrashedToonsActual runs.
     */
    public void deleteToon(String tobedeleted) {
        trashList.add(tobedeleted);
    }
    /**
     * Copies in 1 KB chunks; the streams are closed by try-with-resources, and errors are only
     * printed, so callers compare file lengths to detect a failed copy.
     */
    public static void copyAndPasteFile(String copypath, String paste_path) {

        File origin = new File(copypath);
        File paste = new File(paste_path);
        try (FileOutputStream out = new FileOutputStream(paste);
             InputStream in = new FileInputStream(origin)) {


            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            //loop goes on until all data is copied.
            out.close();
            in.close();
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch(  IOException e1){
            e1.printStackTrace();

        }


    }

    /**
     * Asks for a new series name; a non-empty name is saved through processAndSaveCategory and,
     * when openDrawerAgain is set, the drawer reopens so a pending add can choose it.
     */
    public void getTitleForNewClassDialog(final Boolean openDrawerAgain){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Series name");

        alert.setMessage("enter a name for your new series.");

// Set an EditText view to get user input
        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString().trim();
                if (value.equals("")){
                    YoYo.with(Techniques.Shake).duration(500).playOn(input);
                }else {
                    newCategory = value;
                    titleEntered = true;
                    processAndSaveCategory();
                    if(openDrawerAgain){
                        mDrawerLayout.openDrawer(drawerListview);
                    }

                }

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                titleEntered = false;
            }
        });

        alert.show();
    }
    /**
     * An empty title shows a message and reopens the same dialog; a valid one becomes mtitle for
     * the next new toon and leads to the canvas picker.
     */
    public void getTitleFromDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Toon Title");

        alert.setMessage("Enter a title for your new Toon.");

// Set an EditText view to get user input
        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString().trim();
                if (value.equals("")){
                    toast("enter a name");
                    getTitleFromDialog();
                }else {
                    mtitle = value;
                    titleEntered = true;
                    hideKeyboard();
                    showCanvasesDialog();
                }

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                titleEntered = false;
            }
        });

        alert.show();
    }


    /**
     * Hides the keyboard only if some view currently holds focus.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    /**
     * Creates a toon on the chosen canvas: the ID is "-" + eight random hex characters + "-" + a
     * stored counter, for example "-1a2b3c4d-5". Title, master list, toon object and a blank cover
     * entry are saved, then the Editor opens on widget index 0.
     */
    public void processandopeneditor(String canvasName) {
        if (canvasesDialog!=null) {
            if (canvasesDialog.isShowing()) {
                canvasesDialog.dismiss();
            }
        }
        int highestNum;
        // The very first toon ever starts the counter at 1; later toons take the stored counter
        // plus one and go to the front of every list.
        if (allToonsList.isEmpty() && tinydb.getInt("highestNumberEever")==0) {
            highestNum=1;
            String idOfNewToon = "-"+getEightRandomSring()+"-"+ highestNum;
            String titlereference = "toon" + idOfNewToon + "Title";
            tinydb.putString(titlereference, mtitle);
            tinydb.putString("toonid", idOfNewToon);
            // This branch appends, which matches inserting at the front because the lists are
            // empty.
            toonList.add(idOfNewToon);
            allToonsList.add(idOfNewToon);
            tinydb.putInt("highestNumberEever", highestNum);
            tinydb.putListString("allToons", allToonsList);
            String keyToon = "Toon"+ idOfNewToon;
            Toon newToonObj = new Toon(idOfNewToon,mtitle);
            newToonObj.canvasName=canvasName;
            newToonObj.appBuildVersion=getappVersionCode();
            toonObjects.add(0,newToonObj);
            tinydb.putObject(keyToon,newToonObj);
            toonCovers.add("");
            updategridview();
                openEditor(0);
        }else {

            highestNum= tinydb.getInt("highestNumberEever");
            highestNum++;

            String idOfNewToon = "-"+getEightRandomSring()+"-"+ highestNum;
            String titlereference = "toon"+idOfNewToon+"Title";
            tinydb.putString(titlereference, mtitle);
            tinydb.putString("toonid", idOfNewToon);
            toonList.add(0, idOfNewToon);
            allToonsList.add(0, idOfNewToon);

            tinydb.putInt("highestNumberEever", highestNum);
            tinydb.putListString("allToons", allToonsList);
            String keyToon = "Toon"+ idOfNewToon;
            Toon newToonObj = new Toon(idOfNewToon,mtitle);
            newToonObj.canvasName=canvasName;
            newToonObj.appBuildVersion=getappVersionCode();
            toonObjects.add(0,newToonObj);
            tinydb.putObject(keyToon,newToonObj);
            toonCovers.add(0, "");
            updategridview();

                openEditor(0);

        }
    }
    /**
     * Writes the whole user object under its name after the name has passed the key check.
     */
    public void updateUserObj(User myUser){
        Firebase usersNode = basePaths.getNodePath(basePaths.Users);
        BasePaths.checkForInvalidKey(myUser.name);
        usersNode.child(myUser.name).setValue(myUser);
    }
    /**
     * The first eight characters of a random UUID string are always hex digits.
     */
    public String getEightRandomSring(){
        return UUID.randomUUID().toString().substring(0,8);

    }
    /**
     * Takes the first numOfLetters characters of a random UUID string; counts above 8 include the
     * '-' separator, and counts above 36 throw.
     */
    public String getRandomSring(int numOfLetters){
        return UUID.randomUUID().toString().substring(0,numOfLetters);

    }
    /**
     * Reserves the next counter value and stores mtitle for the new ID without adding it to any
     * list.
     */
    public String getNewIdForToon(){
        int highestNum = tinydb.getInt("highestNumberEever");
        highestNum++;
        String idOfNewToon = "-"+getEightRandomSring()+"-"+ highestNum;
        String titlereference = "toon"+idOfNewToon+"Title";
        tinydb.putString(titlereference, mtitle);
        tinydb.putInt("highestNumberEever", highestNum);
        return idOfNewToon;

    }
    /**
     * Returns 0 when the package lookup fails.
     */
    public int getappVersionCode() {
        int version = 0;
        try {
            PackageInfo pinfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            version = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }
        return version;
    }
    /**
     * The argument is stored as the widget index the Editor reads; the bitmap cache is cleared
     * since covers may change during editing.
     */
    public void openEditor(int shouldSave ) {
        tinydb.putInt("EditedToonWidgetIndex",shouldSave);
        Intent intent = new Intent(this,Editor.class);
        startActivityForResult(intent, EDIT_TOON);
        clearListBitmapCache();

    }
    /**
     * New names go in at position 2, right after the fixed rows; a duplicate name is refused.
     * Because rows are positions, appending the next index is enough: adding "B" to ["New
     * Category","All Toons","A"] gives [..,"B","A"] and adds position 3.
     */
    public void processAndSaveCategory(){

        if (categoryList.contains(newCategory)){
            toast("category already exists");
        }else {
            categoryList.add(2,newCategory);
            tinydb.putListString("categoryList", categoryList);
            updatecategorylist();
        }
    }
    /**
     * Reads the display size once; the dialogs size themselves from these values.
     */
    private void getScreenDimensions() {
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        screenWidth = display.getWidth();    // deprecated
        screenHeight = display.getHeight();

    }
    ///video dialog vars
    Dialog sDialog, pDialog;
    String sharingVideoPath;
    Button signUpBtn;

    CheckBox updateParentCheckBox;
    Toon skyToon;
    /**
     * Export dialog: the toon video is built, or reused when SD is chosen and it already exists,
     * then a logo pass runs; a GIF can be built from the frames on demand. processingShareFile
     * blocks the toggles, share and download while a build runs.
     */
    public void showShareToonDialog(final Toon toon, boolean lowQuality){
        final Dialog sDialog = new Dialog(this);
        sDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sDialog.setContentView(R.layout.share_toon_dialog);
        final VideoView videoView = (VideoView) sDialog.findViewById(R.id.previewVideo);
        final ImageView videoCurtain = (ImageView) sDialog.findViewById(R.id.video_curtain);
        final FrameLayout playBtnHolder = (FrameLayout) sDialog.findViewById(R.id.play_Btn_holder);
        final HoloCircularProgressBar mProgressBar2 = (HoloCircularProgressBar) sDialog.findViewById(R.id.build_Progress);
        final ImageView playBtn = (ImageView)sDialog.findViewById(R.id.playBtn);
        final RadioButton shareAsVideoToggle = (RadioButton) sDialog.findViewById(R.id.share_as_video_toggle);
        final RadioButton shareAsGifToggle = (RadioButton) sDialog.findViewById(R.id.share_as_gif_toggle);
        final TextView videoOptionTv = (TextView) sDialog.findViewById(R.id.video_option_tv);
        removeLogoView = (LinearLayout) sDialog.findViewById(R.id.removeLogoBtn);
        final GifImageView gifImageView = (GifImageView) sDialog.findViewById(R.id.gif_image_view);
        final ImageButton shareBtn = (ImageButton) sDialog.findViewById(R.id.share_nowBtn);
        final ImageButton downloadBtn = (ImageButton) sDialog.findViewById(R.id.download_now_Btn);
        // The curtain image is the cached cover at the toon's master index.
        String coverPath = toonCovers.get(allToonsList.indexOf(toon.id));

        Bitmap bm = tinydb.getImage(coverPath);
        videoCurtain.setImageBitmap(bm);
        playBtn.setEnabled(false);
        shareGifBuilt=false;
        removeLogoClickedWhileBuilding=false;

        final String gifSavePath = setupAudioFolder(".ToonHive/ExportMedia", "ToonGif.gif"); // makes the folder: GifBuilder does not



        final GifBuilder gifBuilder = new GifBuilder(context, toon.frames.framePathList,toon.fps,gifSavePath);
        shareBtn.setEnabled(false);
        downloadBtn.setEnabled(false);
        final ToonBuilder toonBuilder = new ToonBuilder(context,toon);
        // HD export keeps the full-size frame images instead of letting ToonBuilder shrink them.
        if (!lowQuality) {
            toonBuilder.downsizeImages=false;
        }
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo(videoView,sharingVideoPath, videoCurtain, playBtnHolder);

            }
        });
        // Logo removal: a tap during a build is remembered and replayed when progress arrives;
        // without a purchase it costs 3 from the tip jar or starts a store purchase; once bought
        // it rebuilds the GIF without the logo or switches to the logo-free video.
        removeLogoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               if(processingShareFile){
                   removeLogoClickedWhileBuilding=true;
                   toast("please wait..");
               }else {

                   if (!purchasedRemoveLogo){
                       boolean moneyCanAfford = myJarCanAfford(3);
                       if (moneyCanAfford){
                           updateUserTipJar(true,3,false);
                           grantRemoveLogo();
                       }else {
                           bp.purchase(activity, "remove_logo");
                       }
                   }else {

                       gifBuilder.buildWithLogo=false;
                       // The logo-free video is the plain build result, before the logo pass.
                       sharingVideoPath = toonBuilder.toonO.readyToonPath;
                       if (shareAsGifToggle.isChecked()) {
                           if (gifDrawable!=null){

                               gifDrawable.stop();
                           }
                           YoYo.with(Techniques.SlideOutRight)
                                   .duration(350)

                                   .playOn(removeLogoView);
                           playBtnHolder.setVisibility(View.VISIBLE);
                           mProgressBar2.setVisibility(View.VISIBLE);
                           playBtn.setEnabled(false);
                           shareBtn.setEnabled(false);
                           downloadBtn.setEnabled(false);
                           processingShareFile = true;
                           setOutPutGifDimensions(gifBuilder, sharingVideoPath);
                           mProgressBar2.setProgress(0f);
                           gifBuilder.buildGifFromFrames();
                       } else {
                           YoYo.with(Techniques.SlideOutRight)
                                   .duration(350)

                                   .playOn(removeLogoView);
                           playVideo(videoView,sharingVideoPath, videoCurtain, playBtnHolder);
                           shareGifBuilt = false;

                       }
                   }


               }


            }
        });



        // The two radio buttons are kept mutually exclusive by hand; while a build runs, the
        // change is reverted.
        shareAsVideoToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton pBar2, final boolean bIsChecked) {
                if (processingShareFile){
                    pBar2.setChecked(!bIsChecked);
                    toast("please wait..");
                }else {
                    if (bIsChecked) {

                        shareAsGifToggle.setChecked(false);
                        playBtnHolder.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.VISIBLE);
                        videoCurtain.setVisibility(View.VISIBLE);
                        gifImageView.setVisibility(View.GONE);

                        if (gifDrawable!=null){
                            gifDrawable.stop();
                        }

                    } else {
                        shareAsGifToggle.setChecked(true);
                    }
                }

            }
        });
        shareAsGifToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton partPBar, final boolean bIsChecked) {

                if (processingShareFile){
                    partPBar.setChecked(!bIsChecked);
                    toast("please wait..");
                }else {
                    if (bIsChecked) {

                        shareAsVideoToggle.setChecked(false);
                        // The GIF is rebuilt when none exists yet, or when the logo is wanted but
                        // the existing GIF was built without it.
                        boolean logoNeedsAddingToGif = gifBuilder.buildWithLogo && !gifBuilder.gifWithLogoBuilt;
                        if (shareGifBuilt && !logoNeedsAddingToGif){
                            playBtnHolder.setVisibility(View.GONE);
                            videoView.setVisibility(View.GONE);
                            videoCurtain.setVisibility(View.GONE);
                            gifImageView.setVisibility(View.VISIBLE);

                            gifDrawable.start();


                        }else {

                            playBtnHolder.setVisibility(View.VISIBLE);
                            mProgressBar2.setVisibility(View.VISIBLE);
                            playBtn.setEnabled(false);
                            shareBtn.setEnabled(false);
                            downloadBtn.setEnabled(false);
                            processingShareFile = true;
                            setOutPutGifDimensions(gifBuilder, sharingVideoPath);
                            mProgressBar2.setProgress(0f);
                            gifBuilder.buildGifFromFrames();
                        }

                    } else {
                        shareAsVideoToggle.setChecked(true);
                    }
                }

            }
        });

        View.OnClickListener shareButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (processingShareFile) {
                    toast("please wait..");
                } else {
                    if (shareAsVideoToggle.isChecked()) {
                        shareVideo(sharingVideoPath, toon);
                    } else {
                        // Sharing picks the file that matches the selected toggle.
                        shareGif(gifSavePath, toon);
                    }
                }
            }
        };
        shareBtn.setOnClickListener(shareButtonListener);


        View.OnClickListener downLoadButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                boolean asGif = shareAsGifToggle.isChecked();
                // The copy goes to the public Downloads folder with a random five-character
                // suffix, for example "ToonHiveGif_3f9a1.gif".
                File filetobeopened = new File(downloadsDir, (asGif ? "ToonHiveGif_" : "ToonHiveVideo_") + getRandomSring(5) + (asGif ? ".gif" : ".mp4"));

                String sourcePath = asGif ? gifSavePath : sharingVideoPath;
                copyAndPasteFile(sourcePath, filetobeopened.getPath());
                // An empty copy or one whose length differs from the source counts as failed,
                // since copyAndPasteFile does not report errors.
                if (filetobeopened.length() == 0 || filetobeopened.length() != new File(sourcePath).length()) {
                    toast("Download failed");
                    return;
                }
                // A successful copy is announced to the media scanner so it shows in the gallery.
                notifyDeviceGallery(filetobeopened.getPath());
                toast((asGif ? "GIF" : "Video") + " downloaded \u2713");

            }
        };
        downloadBtn.setOnClickListener(downLoadButtonListener);
        sDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {


            @Override
            public void onDismiss(DialogInterface dialog) {

                // Frees the GIF's native memory and resets purchasedRemoveLogo, so a logo purchase
                // applies to this dialog only.
                if (gifDrawable!=null) {

                    gifDrawable.recycle();
                }
                previewPlaying = false;
                purchasedRemoveLogo=false;
            }
        });

        sDialog.setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(sDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The dialog is a third of the screen for the media plus a bit under two fifths of that
        // for controls: 1920 px gives 640 + 237 = 877.
        int curtainheight =(int) (screenHeight/3f);
        int mediaRemaining =(int) (curtainheight/2.7f);
        layoutParams.height = curtainheight + mediaRemaining;
        sDialog.show();
        Window window = sDialog.getWindow();
        window.setAttributes(layoutParams);
        // SD with a video already built only runs the logo pass: the bar jumps to half and then
        // animates slowly to full over 20 seconds.
        if (toonBuilder.isToonVideoBuilt()&&lowQuality) {
            updateProgressBar(mProgressBar2, 0.5f);
            processingShareFile = true;

            toonBuilder.addLogoToVideo(toonBuilder.toonO.readyToonPath);
            progressDuration=20000;
            updateProgressBar(mProgressBar2, 1f);
        }else {
            processingShareFile = true;
            toonBuilder.buildToonVideo();
            playBtn.setEnabled(false);
            shareBtn.setEnabled(false);
            downloadBtn.setEnabled(false);
            mProgressBar2.setVisibility(View.VISIBLE);
        }
        // Build progress fills the first half of the bar and the logo pass the second; once the
        // builder reports it is adding the logo, the next update marks the export finished and
        // enables the controls.
        final ToonBuilder.ToonVideoBuildListener toonVidBuildListener = new ToonBuilder.ToonVideoBuildListener() {
            @Override
            public void onProgressUpdated(final float progress,final Toon toon) {
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        boolean addingLogo = toonBuilder.addingLogo;
                        if (addingLogo){
                            progressDuration=700;
                            processingShareFile = false;
                            updateProgressBar(mProgressBar2, 1f);
                            playBtn.setEnabled(true);
                            shareBtn.setEnabled(true);
                            downloadBtn.setEnabled(true);
                            mProgressBar2.setVisibility(View.GONE);
                            sharingVideoPath = toonBuilder.readyToonWithLogoPath;
                        }else {
                            // the first half of the bar is the video build, the second half the logo pass
                            updateProgressBar(mProgressBar2, progress / 100f / 2f);
                            // At 100 the toon is saved, the GIF builder is pointed at the plain
                            // video, and the logo pass starts with the slow 20-second bar.
                            if (progress == 100f) {
                                updateAndSaveToon(toon);
                                gifBuilder.videoPath = toonBuilder.toonO.readyToonPath;
                                toonBuilder.addLogoToVideo(toonBuilder.toonO.readyToonPath);
                                progressDuration=20000;
                                updateProgressBar(mProgressBar2, 1f);
                            }
                        }
                        // Replays a logo-removal tap that arrived during the build.
                        if (removeLogoClickedWhileBuilding){
                            removeLogoClickedWhileBuilding=false;
                            removeLogoView.callOnClick();
                        }

                    }
                });

            }
        };
        toonBuilder.setToonVideoBuildListener(toonVidBuildListener);

        // GIF progress fills the whole bar; at 100 the GIF replaces the video preview and the
        // controls are enabled. If the file cannot be opened, shareGifBuilt is cleared so the next
        // switch to GIF rebuilds it.
        final GifBuilder.GifBuildListener gifBuildListener = new GifBuilder.GifBuildListener() {
            @Override
            public void onProgressUpdated(final float progress) {
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        updateProgressBar(mProgressBar2, progress / 100f);
                        if (progress == 100f) {

                            processingShareFile = false;
                            shareGifBuilt=true;
                            playBtnHolder.setVisibility(View.GONE);
                            videoView.setVisibility(View.GONE);
                            videoCurtain.setVisibility(View.GONE);

                            mProgressBar2.setVisibility(View.GONE);
                            playBtn.setEnabled(true);
                            shareBtn.setEnabled(true);
                            downloadBtn.setEnabled(true);


                            gifImageView.setVisibility(View.VISIBLE);
                            try {
                                gifDrawable= new GifDrawable(gifSavePath);
                                gifImageView.setImageDrawable(gifDrawable);
                                gifDrawable.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                                shareGifBuilt = false;
                                toast("The GIF could not be opened");
                            }
                            if (removeLogoClickedWhileBuilding){
                                removeLogoClickedWhileBuilding=false;
                                removeLogoView.callOnClick();
                            }
                        }
                    }
                });

            }
        };
        gifBuilder.setOnGIFBuildListener(gifBuildListener);

    }
    GifDrawable gifDrawable;
    /**
     * Uses the media-scanner broadcast with a file URI so the gallery picks up the copied file.
     */
    private void notifyDeviceGallery(final String Gallerytarget) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(Gallerytarget);
        Uri contentUri = Uri.fromFile(file);
        intent.setData(contentUri);
        sendBroadcast(intent);
    }
    /**
     * The GIF height is stepped down by 10 until it is at most 140 (720 ends at 140, 365 at 135)
     * and the width keeps the video's aspect ratio, so 1280x720 gives 248x140. The logo is scaled
     * by the same ratios, so a 200x100 logo becomes 38x19. SneakyThrows passes checked exceptions
     * through undeclared.
     */
    @SneakyThrows
    public void setOutPutGifDimensions(GifBuilder gifBuilder, String videoPath){
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoPath);
        int vidW = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int vidH = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        retriever.release();
        // step the gif height down to at most 140px
        int i =vidH;
        while (i > 140){
            i-=10;
        }
        int hFinal = i;
        int wFInal = (int)(hFinal*vidW/(float)vidH);
        gifBuilder.preferedVidW=wFInal;
        gifBuilder.preferedVidH= hFinal;
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.toon_hive_logo);
        int logoW = logo.getWidth();
        int logoH = logo.getHeight();
        int logoScaleWidth = gifBuilder.preferedVidW;
        int logoScaleHeight = gifBuilder.preferedVidH;
        gifBuilder.preferedLogoWidth = (int)((float)(logoScaleWidth*logoW)/vidW);
        gifBuilder.preferedLogoHeight = (int)((float)(logoScaleHeight*logoH)/vidH);
        recycleBitmap(logo);
    }
    /**
     * The file is shared through the app's FileProvider authority (package name + ".provider")
     * with read permission granted to the receiving app.
     */
    public void shareVideo(String videoFilePath, Toon tobeShared) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        Uri vUri = null;
        File vRecFile = new File(videoFilePath);
        vUri = FileProvider.getUriForFile(
                context,
                context.getApplicationContext()
                        .getPackageName() + ".provider", vRecFile);
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, tobeShared.title);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, vUri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Create yours in the ToonHive app: play.google.com/store/apps/details?id=com.alroza.toonhive");
        startActivity(Intent.createChooser(shareIntent, "Share via.."));
    }
    /**
     * Same as shareVideo but with the GIF MIME type.
     */
    public void shareGif(String gifPath, Toon tobeShared) {


        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("image/gif");

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, tobeShared.title);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(gifPath)));
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Create yours in the ToonHive app: play.google.com/store/apps/details?id=com.alroza.toonhive");

        startActivity(Intent.createChooser(shareIntent, "Share via.."));
    }
    /**
     * SD opens the export at once; HD is unlocked once per toon, paid with 1 from the tip jar or
     * bought in the store, with toonPendingShare carrying the toon to grantHDvideo.
     */
    public void showChooseQualityDialogThenShare(final Toon toon){
        resDialog = new Dialog(this);
        resDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        resDialog.setContentView(R.layout.dialog_choose_quality);
        Button sdBtn = (Button) resDialog.findViewById(R.id.sd_btn);
        Button hdBtn = (Button) resDialog.findViewById(R.id.hd_btn);
        ImageView sdPreview = (ImageView) resDialog.findViewById(R.id.sd_preview);
        ImageView hdPreview = (ImageView) resDialog.findViewById(R.id.hd_preview);
        Picasso.with(context).load(new File(getToonCover(toon))).fit().centerInside().into(sdPreview);
        Picasso.with(context).load(new File(getToonCover(toon))).fit().centerInside().into(hdPreview);
        sdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resDialog.dismiss();
                showShareToonDialog(toon,true);
            }
        });
        hdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key includes a space after the underscore and must match the one written in
                // grantHDvideo exactly.
                String triedTag = "hd_activated_for_ "+ toon.id;
                boolean triedDownload = tinydb.getBoolean(triedTag);
                if (triedDownload){
                    showShareToonDialog(toon,false);
                    resDialog.dismiss();
                    return;
                }
                boolean moneyCanAfford = myJarCanAfford(1);
                if (moneyCanAfford){
                    toonPendingShare=toon;
                    updateUserTipJar(true,1,false);
                    grantHDvideo();
                }else {
                    toonPendingShare=toon;
                    bp.purchase(activity, "export_hd_video");
                }
            }
        });

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(resDialog.getWindow().getAttributes());
        layoutParams.height = (int) (screenHeight/2.2f);
        layoutParams.width =WindowManager.LayoutParams.MATCH_PARENT;
        resDialog.show();
        Window window = resDialog.getWindow();
        window.setAttributes(layoutParams);
    }

    /**
     * Uses synchronous BaasBox fetches and save, so it must run off the main thread; the mod entry
     * is appended to the parent's web activity array.
     */
    public void uploadModInfoToParent(String toonDocId, JsonObject MemoryLaneData) {

        String webActivityDataId = BaasDocument.fetchSync("ToonDocs", toonDocId).value().getString("webActivityDataId");
        BaasResult<BaasDocument> baasResult = BaasDocument.fetchSync("ToonsWebActivityData", webActivityDataId);

        if (baasResult.isSuccess()) {

            BaasDocument webDoc = baasResult.value();

            MemoryLaneData.put("ToonDocIdOfmodifiedToon", toonDocId);
            JsonArray modMemoryLaneArray = webDoc.getArray("ModMemoryLaneArray");
            modMemoryLaneArray.add(MemoryLaneData);
            webDoc.put("ModMemoryLaneArray", modMemoryLaneArray);
            webDoc.saveSync();
        }

    }

    /**
     * Copies the toon's parent record IDs into a BaasBox JSON array in their stored order.
     */
    public JsonArray getParentsDocIdsArray() {
        JsonArray parentsDocIdsJArray = new JsonArray();

        for(String parentDocIds: skyToon.parentsToonDocID)
            parentsDocIdsJArray.add(parentDocIds);

        return parentsDocIdsJArray;
    }

    public JsonArray getHapticIntsArray() {
        JsonArray hapticIntsJArray = new JsonArray();

            for(Integer hapticInt:skyToon.haptics.hapticInts)
                hapticIntsJArray.add(hapticInt.intValue());

        return hapticIntsJArray;
    }
/**
 * Builds a one-entry moders array describing the initial publish by the current user.
 */
public JsonArray getInitialModersArray() {

    JsonArray modersJArray = new JsonArray();
    String modderName = getCurrentUserName();
    JsonObject snglMod = new JsonObject().put("ModderName", modderName);
    snglMod.put("modDate", getformatedTime());
    snglMod.put("modShortDescription", "Initial publish");
    snglMod.put("modLongDescription", "This is the first publish of this Toon");


    modersJArray.add(snglMod);

    return modersJArray;
}
    /**
     * Publish dialog: only one publish runs at a time. Opening it builds the video if needed, then
     * uploadToon zips the project; the upload itself starts once both the zip exists and the user
     * has pressed the publish button, whichever happens last.
     */
    public void showPublishToonDialog(Toon toon){
        if (aToonUploading){
            toast("please wait for the current upload to complete..");
            return;
        }
        aToonUploading = true;

        pDialog = new Dialog(this);
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pDialog.setContentView(R.layout.publish_toon_dialog);
        final TextView percentTV = (TextView) pDialog.findViewById(R.id.progress_1_Tv);
        descriptionTB = (EditText) pDialog.findViewById(R.id.toon_description_entry);
        titleTB = (EditText) pDialog.findViewById(R.id.toon_title_entry);
        signUpBtn = (Button) pDialog.findViewById(R.id.show_sign_up_dialog);
        readyToUploadBtn = (ImageButton) pDialog.findViewById(R.id.readyToUploadBtn);
        LinearLayout shouldUpdateParentLL = (LinearLayout) pDialog.findViewById(R.id.should_update_parent_section);
        updateParentCheckBox = (CheckBox)pDialog.findViewById(R.id.should_update_parent_checkbox);
        final Button continueUploadBtn = (Button) pDialog.findViewById(R.id.continueUploadBtn);
        builderPbar=(HoloCircularProgressBar) pDialog.findViewById(R.id.circle_progress1);
        uploadProBar=(HoloCircularProgressBar) pDialog.findViewById(R.id.circle_progress2);

        shimmerView = (ShimmerFrameLayout) pDialog.findViewById(R.id.shimmer_view_container);
        skyToon = toon;
        uploadingToonWasPublished= skyToon.published;

        // The "update parent" option is shown, pre-checked, only for a mod that has never been
        // published.
        if (skyToon.isMod && skyToon.versionNumber==0){
            shouldUpdateParentLL.setVisibility(View.VISIBLE);
            updateParentCheckBox.setChecked(true);
        }else {
            updateParentCheckBox.setChecked(false);
            shouldUpdateParentLL.setVisibility(View.INVISIBLE);
        }


        // First publishes of an original prefill title and description; updates and mods ask for a
        // summary of changes instead.
        if (skyToon.versionNumber > 0 || skyToon.isMod){
            titleTB.setHint("Main change");
            descriptionTB.setHint("Detailed summary of changes");
        }else {
            descriptionTB.setText(skyToon.description);
            titleTB.setText(skyToon.title);
        }

        // Typing only updates the toon's own title and description on the first publish of an
        // original; for updates and mods the fields hold change notes.
        TextWatcher titleTbTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if ((skyToon.versionNumber==0)&&!(skyToon.isMod)){
                    skyToon.title = titleTB.getText().toString().trim();
                    skyToon.description = descriptionTB.getText().toString().trim();

                }

            }
        };
        titleTB.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on Enter key press
                    descriptionTB.requestFocus();
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        descriptionTB.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    descriptionTB.clearFocus();
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        titleTB.addTextChangedListener(titleTbTextWatcher);
        descriptionTB.addTextChangedListener(titleTbTextWatcher);

        final ToonBuilder tb = new ToonBuilder(context,skyToon);

        // retryAction decides what the retry button does: sign in again or restart the upload
        // chain.
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (retryAction){
                    case RETRY_SIGN_IN:
                        showSignInDialog(true);
                        break;
                    case RETRY_UPLOAD_ZIP:
                        uploadToonZip(zipLocation);
                        break;
                }

            }
        });
        continueUploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInternetAvailable()) {
                    continueUploadBtn.setVisibility(View.GONE);
                    if (isUserLoggedIn()) {
                        uploadToon();
                    } else {

                        showSignInDialog(true);
                    }
                } else {
                    toast("no internet connection detected");
                    toast("pls check your internet connection");
                    continueUploadBtn.setVisibility(View.VISIBLE);
                }
            }

        });
        // The publish button needs both fields filled, a signed-in user and a saved continent; it
        // then locks the inputs. If the zip is ready the upload starts now, otherwise uploadToon's
        // main-thread step sees the disabled button and starts it.
        readyToUploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!checkAndnotifyUserOfEmptyFields(false)){
                    if (!isUserLoggedIn()) {
                        showSignInDialog(true);
                    }else {

                        String theContinent = tinydb.getString("continent");
                        if (theContinent.isEmpty()){
                            showPickContinentDialog();
                        }else {
                            readyToUploadBtn.setEnabled(false);
                            descriptionTB.setEnabled(false);
                            updateParentCheckBox.setEnabled(false);
                            ((View)updateParentCheckBox.getParent().getParent().getParent()).setVisibility(View.INVISIBLE);
                            titleTB.setEnabled(false);

                            if (readyToUplaoadZip) {
                                uploadToonZip(zipLocation);
                            }
                            // Unpublished tools used in the toon send the user to ToolBox to
                            // publish them too.
                            startPublishingObjectsUsed();

                        }
                    }
                }

            }
        });
        // Dismissing while a publish is running marks the upload as cancelled and stores the toon
        // as unpublished; the busy flag is released only if no file upload has started.
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (aToonUploading){
                    canceledUploads.put(skyToon.id,skyToon.id);
                    skyToon.creatorUserName="";
                    skyToon.published=false;
                    skyToon.editMade=false;
                    saveToonObject(true,skyToon);

                }
                if (!uploading){
                    aToonUploading = false;
                    uploading = false;
                }

            }
        });
        pDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(pDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        int curtainHeight = (int) (screenHeight/3f);
        int coverPreviewHeight =(int) (curtainHeight/2.25f);
        // A third of the screen plus a bit under half of that again: 1920 px gives 640 + 284 =
        // 924.
        layoutParams.height = curtainHeight + coverPreviewHeight;
        pDialog.show();
        pDialog.getWindow().setAttributes(layoutParams);
        // An already built video skips straight to zipping, or to sign-in when no user name is
        // stored.
        if (tb.isToonVideoBuilt()) {
            updateProgressBar(builderPbar, 1f);
            percentTV.setText("100%");
            if (isUserLoggedIn()) {
                uploadToon();
            } else {
                showSignInDialog(true);
            }
        }else {
            tb.buildToonVideo();
            final ToonBuilder.ToonVideoBuildListener videoBuildListener = new ToonBuilder.ToonVideoBuildListener() {
                @Override
                public void onProgressUpdated(final float progress,final Toon toonObj) {
                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                        @Override
                        public void doInUIThread() {
                            // The builder's updated toon replaces skyToon so later steps see its
                            // new video path.
                            skyToon = toonObj;
                            updateProgressBar(builderPbar, progress / 100f);
                            percentTV.setText(""+(int)progress);
                            if (progress == 100f) {
                                percentTV.setText("100%");
                                updateAndSaveToon(toonObj);
                                boolean isOnline = isInternetAvailable();
                                if (isOnline) {

                                    if (isUserLoggedIn()){
                                        uploadToon();
                                    }else {

                                        showSignInDialog(true);
                                    }

                                }else {
                                    toast("no internet connection detected");
                                    toast("pls check your internet connection");
                                    continueUploadBtn.setVisibility(View.VISIBLE);
                                }

                            }

                        }
                    });

                }
            };
            tb.setToonVideoBuildListener(videoBuildListener);
        }
    }
    /**
     * Starts the upload chain cover, then zip, then video, then the cloud record; the zip path
     * comes from the zipLocation field.
     */
    public void uploadToonZip(final String zipLocation2){
        uploadCoverThenZip();

    }
    /**
     * Saves the toon as JSON inside its own project folder so the zip of that folder carries it.
     */
    public void writeToonProjectDataToFile(Toon toon) {
        Gson gson = new Gson();
        String jsonString = gson.toJson(toon);
        writeStringAsFile(jsonString,getFullPath(".ToonHive/Toons/Toon"+toon.id+"/ToonObjectJsonString.txt"));

    }
    /**
     * Reads a file from the app's internal files directory; line breaks are dropped and errors
     * give an empty or partial string.
     */
    public String readFileAsString(String filename){
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader bfr = new BufferedReader(
                    new FileReader(new File(context.getFilesDir(), filename))
            );
            String line;
            while ((line = bfr.readLine())!=null){
                sb.append(line);
            }
            bfr.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
    /**
     * Creates the file if needed and overwrites its contents; errors are only printed.
     */
    public void writeStringAsFile(String fileContents, String fullFilename){

        File file = new File(fullFilename);

        try {
            file.createNewFile();

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            outputStreamWriter.append(fileContents);
            outputStreamWriter.close();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    /**
     * First link of the upload chain. Progress is transferred bytes over total, for example 512 KB
     * of 2048 KB is 0.25; values up to 0.05 are skipped so the bar never drops below the 0.05
     * shown at the start.
     */
    public void uploadCoverThenZip(){
        myUserName=getCurrentUserName();
        uploading=true;
        skyToon.coverPath = getToonCover(skyToon);
        String videoRefPath = skyToon.coverPath;
       final UploadTask uploadTask = new FileDriverC(myUserName).uploadFile(videoRefPath,null);
        updateProgressBar(uploadProBar,0.05f);
        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                float progress = (float)taskSnapshot.getBytesTransferred()
                        /taskSnapshot.getTotalByteCount();
                uploading=true;
                if (progress>0.05) {
                    updateProgressBar(uploadProBar, progress);
                }
            }
        });
        uploadTask.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                // An unsuccessful completion stops the chain; the failure listener resets the
                // flags and informs the user.
                if (!task.isSuccessful()) {
                    return;
                }
                // The stored object's name becomes the cover ID written into the cloud record.
                uploadingProjectIDs.coverImageID = uploadTask.getResult().getStorage().getName();
                uploadZipThenVideoFile();
            }
        });
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                toast("Toon cover Upload failed. Check your internet connection and retry");
                uploading = false;
                publishSuccessfull = false;
            }
        });

    }
    /**
     * Second link: uploads the project zip and records its stored name before starting the video
     * upload.
     */
    public void uploadZipThenVideoFile(){
        uploading=true;
        readyToUplaoadZip =false;
        String videoRefPath = zipLocation;
       final UploadTask uploadTask = new FileDriverC(myUserName).uploadFile(videoRefPath,null);
        updateProgressBar(uploadProBar,0.05f);
        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                float progress = (float)taskSnapshot.getBytesTransferred()
                        /taskSnapshot.getTotalByteCount();
                uploading=true;
                if (progress>0.05) {
                    updateProgressBar(uploadProBar, progress);
                }
            }
        });
        uploadTask.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                uploadingProjectIDs.projectZipID = uploadTask.getResult().getStorage().getName();
                uploadVideoThenDetails();

            }
        });
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                toast("Toon video Upload failed. Check your internet connection and retry");
                uploading = false;
                publishSuccessfull = false;
            }
        });

    }
    /**
     * Third link: uploads the built video; its stored name and the record writing are handled on a
     * background job.
     */
    public void uploadVideoThenDetails(){
        uploading=true;
        String videoRefPath = skyToon.readyToonPath;
      final   UploadTask uploadTask = new FileDriverC(myUserName).uploadFile(videoRefPath,null);
        updateProgressBar(uploadProBar,0.05f);
        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                float progress = (float)taskSnapshot.getBytesTransferred()
                        /taskSnapshot.getTotalByteCount();
                uploading=true;
                if (progress>0.05) {
                    updateProgressBar(uploadProBar, progress);
                }
            }
        });
        uploadTask.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(@NonNull final Task<UploadTask.TaskSnapshot> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                    @Override
                    public void doOnBackground() {
                        uploadingProjectIDs.vidID = uploadTask.getResult().getStorage().getName();
                        createToonObjectInCloud();
                    }
                });

            }
        });
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                toast("Toon video Upload failed. Check your internet connection and retry");
                uploading = false;
                publishSuccessfull = false;
            }
        });

    }
    /**
     * Raises the version number first. Version 1 creates a new record whose ID is the creator name
     * + "-question-" + the user's running toon count, for example "user1-question-4", and raises
     * that count to 5. Later versions only overwrite the file IDs and toon data on the existing
     * record.
     */
    public void createToonObjectInCloud() {
        ObjectGetter og = new ObjectGetter(basePaths.getNodePath(basePaths.Users));
        User snglUser = (User) og.getFireBaseObj(myUserName, User.class);

        if (continent == null && snglUser != null) {
            continent = snglUser.continent;
        }
        skyToon.versionNumber++;

        Question question = new Question();


        if (skyToon.versionNumber == 1) {
            if (skyToon.isMod) {
                updateParentCheckBox.isChecked();
            }

            Question.QuestionPic theQuestionPic = new Question.QuestionPic();
            question.qPics.add(theQuestionPic);
            // Without the user record the version bump is undone and the bar reset, so a retry
            // creates version 1 again.
            if (snglUser==null) {
                skyToon.versionNumber--;
                toast("Check your internet connection and try again");
                uploading = false;
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        updateProgressBar(uploadProBar, 0f);
                    }
                });
                return;
            }

            question.creatorName = getCurrentUserName();

            question.index = (snglUser.toonTotalCount++);
            question.ID = question.creatorName + "-question-" + question.index;
            snglUser.askedQuestionsIDs.add(0, question.ID);
            Firebase reftoUser = basePaths.getNodePath(basePaths.Users, myUserName);
            reftoUser.child("askedQuestionsIDs").setValue(snglUser.askedQuestionsIDs);
            reftoUser.child("toonTotalCount").setValue(snglUser.toonTotalCount);
                tinydb.putInt("publishedToonsCount",snglUser.toonTotalCount);

            idOfNewUploadingToon = question.ID;
            question.qPics.get(0).picOnDriveID = uploadingProjectIDs.coverImageID;
            question.questionText = titleTB.getText().toString().trim();

            // Originals take title and description from the form; mods keep the toon's own values
            // because the form holds change notes.
            if (!skyToon.isMod) {
                question.title = titleTB.getText().toString().trim();
                question.description = descriptionTB.getText().toString().trim();
                skyToon.title = question.title;
                skyToon.description = question.description;
            } else {
                question.title = skyToon.title;
                question.description = skyToon.description;
            }
            question.subject = tinydb.getString("continent");


            question.videoFileID = uploadingProjectIDs.vidID;
            question.sourceFileID = uploadingProjectIDs.projectZipID;
            question.coverImageID = uploadingProjectIDs.coverImageID;
            question.sourceFileSize = getFileSize(zipLocation);
            question.isMod = skyToon.isMod;
            question.localToonID = skyToon.id;

            question.hapticInts = skyToon.haptics.hapticInts;
            question.fps = skyToon.fps;
            question.frameCount =skyToon.frames.foregroundpathList.size();

                question.imageObjects = skyToon.imageObjects;
                question.backgroundObjects = skyToon.backgroundObjects;
                question.soundCLips = skyToon.soundCLips;
                question.voiceFilters = skyToon.voiceFilters;

            // The full record goes under QuestionObjects; its ID is also listed under the
            // all-subjects node and under the chosen continent.
            basePaths.getNodePath(basePaths.Questions,"QuestionObjects").child(question.ID).setValue(question);
            basePaths.getNodePath(basePaths.Questions,Subjects.All).child(question.ID).setValue(question.ID);
            basePaths.getNodePath(basePaths.Questions,question.subject).child(question.ID).setValue(question.ID);
                skyToon.toonDocID =question.ID;
        }else {
            String focalDocId = skyToon.toonDocID;
            Firebase nodePath = basePaths.getNodePath(basePaths.Questions,"QuestionObjects").child(focalDocId);
            nodePath.child("videoFileID").setValue(uploadingProjectIDs.vidID);
            nodePath.child("sourceFileID").setValue(uploadingProjectIDs.projectZipID);

            nodePath.child("sourceFileSize").setValue(getFileSize(zipLocation));
            nodePath.child("coverImageID").setValue(uploadingProjectIDs.coverImageID);
            nodePath.child("versionNumber").setValue(skyToon.versionNumber);
            nodePath.child("hapticInts").setValue(skyToon.haptics.hapticInts);
            nodePath.child("fps").setValue(skyToon.fps);
            nodePath.child("frameCount").setValue(skyToon.frames.foregroundpathList.size());
            nodePath.child("localToonID").setValue(skyToon.id);
            nodePath.child("imageObjects").setValue(skyToon.imageObjects);
            nodePath.child("backgroundObjects").setValue(skyToon.backgroundObjects);
            nodePath.child("soundCLips").setValue(skyToon.soundCLips);
            nodePath.child("voiceFilters").setValue(skyToon.voiceFilters);
        }

        allocateNewToonData();
        allotToonToFollowers(skyToon.toonDocID);

    }

    /**
     * For updates and mods a mod description is written first; the toon is then saved as
     * published, the dialog slides away and the viewer opens. The zip is deleted either way.
     */
    public void allocateNewToonData() {

        publishSuccessfull = true;

        if (skyToon.versionNumber>1 || skyToon.isMod) {
            String whatModsItsParent = null;
            if (skyToon.parentsToonDocID.isEmpty()) {
                whatModsItsParent = skyToon.toonDocID;
            } else {
                whatModsItsParent = skyToon.parentsToonDocID.get(skyToon.parentsToonDocID.size() - 1);
            }
            uploadAndGetModDescriptionInfo(whatModsItsParent);
        }


        if (publishSuccessfull) {


            skyToon.published=true;
            skyToon.editMade=false;
            saveToonObject(false, skyToon);
            aToonUploading = false;

            dismissDialogWithAnimation(pDialog, true, skyToon.toonDocID);
            notifyDatasetChangedOnUI();
        } else {
            skyToon.published=false;
            skyToon.editMade=true;
            saveToonObject(false, skyToon);
        }
        aToonUploading = false;
        tinydb.deleteImage(zipLocation);

    }
    /**
     * Adds the new record ID to each follower's personal stream, with the creator's name as the
     * value.
     */
    public void allotToonToFollowers(final String uniqueIdOfNewToon) {

        basePaths.getNodePath(basePaths.Users,myUserName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User snglUserObj = dataSnapshot.getValue(User.class);

                if (snglUserObj==null){
                    return;
                }
                ArrayList<String> usersImFollowingArryList =  new ArrayList<>(snglUserObj.peopleFollowingMe.keySet());
                for(String follower: usersImFollowingArryList){
                    Firebase followerStream = basePaths.getNodePath(basePaths.Users,follower, "personalStream");
                    followerStream.child(uniqueIdOfNewToon).setValue(myUserName);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });

    }
    /**
     * Opens the viewer on the new record, passing the uploaded video's ID as well.
     */
    public void launchViewer(String id) {
        Intent i = new Intent(this, ToonViewer.class);
        i.putExtra("questionID", id);
        i.putExtra("vidFileID", uploadingProjectIDs.vidID);
        uploading = false;
        startActivity(i);
    }

    public void dismissDialogWithAnimation(final Dialog dialog, final boolean shouldLaunchViewer, final String theWebDocIff) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                // the content, not the decor view: the slide-out needs a parent ViewGroup (the decor view has none)
                View v = dialog.getWindow().getDecorView().findViewById(android.R.id.content);
                YoYo.with(Techniques.SlideOutUp)

                        .duration(300)
                        .withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                dialog.dismiss();
                                // The in-memory copy is replaced so the card shows the toon as
                                // published.
                                for (int i = 0; i< toonObjects.size(); i++){
                                   Toon toon = toonObjects.get(i);
                                   if (toon.id.equals(skyToon.id)){
                                       toonObjects.set(i,skyToon);

                                       break;
                                   }

                                }
                                mGoogleCardsAdapter.notifyDataSetChanged();
                                // The viewer does not open while the user was sent to ToolBox to
                                // publish used tools.
                                if (shouldLaunchViewer && !wentToPublishTools) {
                                    launchViewer(theWebDocIff);
                                }

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        })
                        .playOn(v);
            }
        });

    }

    /**
     * Marks the toon published and saves its JSON before zipping, so the zip carries the published
     * state. The zip is built in the library's own thread and polled every 300 ms to drive the
     * first ring. A cancellation seen after zipping, or a zip error, rolls the toon back.
     */
    public void uploadToon() {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                skyToon.creatorUserName = getCurrentUserName();
                skyToon.externalStorageDirectory=Environment.getExternalStorageDirectory().getPath();
                skyToon.published = true;
                skyToon.editMade = false;
                try {
                    skyToon.appBuildVersion =  getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                writeToonProjectDataToFile(skyToon);
                String projectFolderPath = getFullPath(".ToonHive/Toons/Toon" + skyToon.id);
                File destinationFile = setupCustomFile(".ToonHive/ZippedProjects/ZippedToon");
                String destinationFolder = destinationFile.getAbsolutePath();
                zipLocation = destinationFolder + "/" + skyToon.id + ".zip";
                ZipFile zipFile = null;
                try {
                    zipFile = new ZipFile(zipLocation);
                    // With runInThread the create call returns at once, which is why the loop
                    // below polls the progress monitor.
                    zipFile.setRunInThread(true);

                    ZipParameters parameters = new ZipParameters();

                    zipFile.createZipFileFromFolder(projectFolderPath, parameters, false, 0);
                    zipProgressMonitor = zipFile.getProgressMonitor();

                    do {
                        sleepThread(300);
                        float prog = zipProgressMonitor.getPercentDone() / 100f;
                        builderPbar.updateProgressBarAnimate(builderPbar, prog);
                    } while (zipProgressMonitor.getState() == ProgressMonitor.STATE_BUSY);

                    // Cancellation is only checked after zipping completes.
                    if (canceledUploads.containsKey(skyToon.id)){
                        cancelUploadingZip();
                        return;
                    }else {
                        builderPbar.updateProgressBarAnimate(builderPbar,1f);
                    }

                    if (zipProgressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {

                        if (zipProgressMonitor.getException()!=null) {
                            final Throwable ex = zipProgressMonitor.getException();
                            ex.printStackTrace();

                        }
                        cancelUploadingZip();
                        return;
                    }
                } catch (ZipException e) {
                    e.printStackTrace();
                    cancelUploadingZip();
                    return;
                }
                File exists = new File(zipLocation);
                boolean exists2 =exists.exists();
                // New IDs for this run; the chain fills them one upload at a time.
                uploadingProjectIDs = new ProjectIds();
                publishSuccessfull=false;
                readyToUplaoadZip=true;

                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {

                        if (!readyToUploadBtn.isEnabled()) {//means user has already pressed publish
                            descriptionTB.setEnabled(false);
                            titleTB.setEnabled(false);

                            updateParentCheckBox.setEnabled(false);
                            updateParentCheckBox.setOnCheckedChangeListener(null);
                            uploadToonZip(zipLocation);
                        } else {
                            waitAndSwingUploadBtn();
                            checkAndnotifyUserOfEmptyFields(true);

                        }
                    }
                });
            }
        });

    }

    /**
     * Stores the toon as unpublished, deletes the zip, clears the cancel marker and frees the
     * upload slot.
     */
    public void cancelUploadingZip() {
        skyToon.creatorUserName="";
        skyToon.published=false;
        skyToon.editMade=false;
        saveToonObject(true,skyToon);
        tinydb.deleteImage(zipLocation);
        canceledUploads.remove(skyToon.id);
        aToonUploading=false;
    }


    /**
     * Each used image, background, sound clip and voice filter is read from storage by its ID; the
     * first unpublished one sends the user to ToolBox, and nothing happens when all are published
     * or none were used.
     */
    public void startPublishingObjectsUsed() {
        boolean usedNothingDuringMaking = skyToon.imageObjects.isEmpty()
                && skyToon.backgroundObjects.isEmpty()
                && skyToon.soundCLips.isEmpty()
                && skyToon.voiceFilters.isEmpty();
        if (usedNothingDuringMaking) {
            return;
        }
        for (String imUid : skyToon.imageObjects.keySet()) {
            ImageObject im = tinydb.getObject(imUid, ImageObject.class);
            if (!im.published) {
                yesStartToolBoxToPublishObjectsUsed();
                return;
            }
        }
        for (String bgUid : skyToon.backgroundObjects.keySet()) {
            BackgroundObject bg = tinydb.getObject(bgUid, BackgroundObject.class);
            if (!bg.published) {
                yesStartToolBoxToPublishObjectsUsed();
                return;
            }
        }
        for (String sndId : skyToon.soundCLips.keySet()) {
            SoundClip snd = tinydb.getObject(sndId, SoundClip.class);
            if (!snd.published) {
                yesStartToolBoxToPublishObjectsUsed();
                return;
            }
        }
        for (String flId : skyToon.voiceFilters.keySet()) {
            DuckyDspObj filObj = tinydb.getObject(flId, DuckyDspObj.class);
            if (!filObj.published) {
                yesStartToolBoxToPublishObjectsUsed();
                return;
            }
        }
    }

    /**
     * wentToPublishTools keeps the viewer from opening after the publish; onActivityResult clears
     * it when ToolBox returns.
     */
    public void yesStartToolBoxToPublishObjectsUsed() {
        wentToPublishTools =true;
        Intent i = new Intent(this, ToolBox.class);
        i.putExtra("Action", "publishToonTools");
        i.putExtra("toonID", skyToon.id);
        startActivityForResult(i, PUBLISH_TOOLS);

    }

    /**
     * Returns true when the title or the description is blank, checking the title first and
     * wobbling the field at fault; with checkEnable and both filled, the publish button bounces.
     */
    public boolean checkAndnotifyUserOfEmptyFields(boolean checkEnable) {

        if (titleTB.getText().toString().trim().equals("")) {
            YoYo.with(Techniques.Wobble).duration(300).playOn(titleTB);


            return true;
        } else if (descriptionTB.getText().toString().trim().equals("")) {
            YoYo.with(Techniques.Wobble).duration(300).playOn(descriptionTB);

            return true;
        } else {
            if (checkEnable) {
                YoYo.with(Techniques.Bounce).duration(400).playOn(readyToUploadBtn);
            }
        }
        return false;
    }

    /**
     * Uploads the full picture synchronously and grants anonymous read; a failed upload throws
     * BaasException from get().
     */
    public String uploadFullProfilePic() throws BaasException {
        String id = null;

        String userLocalPicPath = tinydb.getString("userPicPath");
        JsonObject profilePicJObj = new JsonObject();


        profilePicJObj.put("UserOfProfilePic", getCurrentUserName()).put("isMiniPic", false);
        BaasFile baasProfilePic = new BaasFile(profilePicJObj);
        File videoToUpload = new File(userLocalPicPath);
        BaasResult<BaasFile> fileResult = baasProfilePic.uploadSync(videoToUpload);
        BaasFile f = fileResult.get();

        f.grantAllSync(Grant.READ, "anonymous");
        id = f.getId();


        return id;
    }

    /**
     * Stores a copy at one third of each side (600x600 becomes 200x200) and uploads it like the
     * full picture.
     */
    public String uploadMiniProfilePic() throws BaasException {
        String id = null;

        String userLocalPicPath = tinydb.getString("userPicPath");
        Bitmap userPic = tinydb.getImage(userLocalPicPath);

        Bitmap minbitmap = resizeBitmap(userPic, userPic.getHeight() / 3, userPic.getWidth() / 3);
        recycleBitmap(userPic);
        String miniLocalPath = tinydb.putImage(".ToonHive/User", "miniProfilePic.png", minbitmap);
        JsonObject profilePicJObj = new JsonObject();


        profilePicJObj.put("UserOfProfilePic", getCurrentUserName()).put("isMiniPic", true);
        BaasFile baasProfilePic = new BaasFile(profilePicJObj);
        File videoToUpload = new File(miniLocalPath);
        BaasResult<BaasFile> fileResult = baasProfilePic.uploadSync(videoToUpload);
        BaasFile f = fileResult.get();

        f.grantAllSync(Grant.READ, "anonymous");
        id = f.getId();


        return id;
    }

    /**
     * Uploads a one-third-size cover with creator and title metadata; returns null when the upload
     * or read grant fails.
     */
    public String uploadAndGetCoverIdCover(Toon toon) {
        String toonCoverPath = getToonCover(toon);
        Bitmap cover = tinydb.getImage(toonCoverPath);

        Bitmap minbitmap = resizeBitmap(cover, cover.getHeight() / 3, cover.getWidth() / 3);
        recycleBitmap(cover);
        String resizedLocalPath = tinydb.putImage(".ToonHive/Temp", "ResizedToonCover.png", minbitmap);
        JsonObject coverJObj = new JsonObject();
        coverJObj.put("creator", getCurrentUserName()).put("toonTitle", toon.title);
        BaasResult<BaasFile> fileResult = new BaasFile(coverJObj).uploadSync(new File(resizedLocalPath));
        String id;
        try {
            fileResult.get().grantAllSync(Grant.READ, "anonymous");
            id = fileResult.get().getId();
        } catch (BaasException e) {
            e.printStackTrace();
            id = null;
        }
        return id;
    }

    /**
     * Offline, the upload is skipped and "profilePicUploaded" is set false. If the full upload
     * throws, the mini upload is skipped and both IDs may be null.
     */
    public void uploadProfilePicInBG() {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                if (isInternetAvailable()) {
                    String miniPicId=null;
                    String fullPicId=null;
                    try {
                        fullPicId = uploadFullProfilePic();
                        miniPicId = uploadMiniProfilePic();
                    } catch (BaasException e) {
                        e.printStackTrace();
                    }
                    allotProfilePicIdsToUserProfile(fullPicId, miniPicId);
                } else {
                    tinydb.putBoolean("profilePicUploaded", false);
                }
            }
        });


    }

    /**
     * With no stored Google account the account picker is started instead. A new video gets up to
     * four upload attempts, two seconds apart after the first; a known Drive ID updates that file.
     * Each success raises the version number before the document step runs.
     */
    public void uploadVideoToDrive(final String videoLocation) {
         AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                String googleAccountName = tinydb.getString("googleAccountName");
                if (googleAccountName.equals("")) {
                    pickUserAccount();
                } else {
                    FileDriver fileDriver = new FileDriver(googleAccountName, context);
                    boolean sameRecording = !skyToon.cloudVidOnDriveId.equals("");
                     String parentFolderIdForRecording = getCurrentUser().getScope(BaasUser.Scope.PRIVATE).getString("SkyFolderID");

                    try {


                        String vidFileName = "ToonVideo" + skyToon.id + ".mp4";

                        if (!sameRecording) {

                            com.google.api.services.drive.model.File videoToUpload;
                            int gaccTryCount = 0;
                            while (gaccTryCount < 4) {

                                aToonUploading = true;
                                gaccTryCount++;
                                if (gaccTryCount > 1) {
                                    sleepThread(2000);
                                }
                                videoToUpload = fileDriver.insertFileBig(vidFileName, skyToon.description, parentFolderIdForRecording, "video/mp4", videoLocation, new CustomProgressListenerVid());

                                if (videoToUpload != null) {
                                    //Granting permission to open the file in the browser
                                    fileDriver.grantAnyonePermissionToRead(videoToUpload.getId());
                                    skyToon.cloudVidOnDriveId = videoToUpload.getId();
                                    skyToon.versionNumber++;
                                    break;
                                }
                                if (gaccTryCount > 3) {
                                    retryAction = RETRY_UPLOAD_ZIP;
                                    toast("Toon Upload failed. Check your internet connection and retry");
                                    return;
                                }
                            }


                        } else {
                            fileDriver.updateFile(skyToon.cloudVidOnDriveId, vidFileName, skyToon.description, "video/mp4", videoLocation, true, new CustomProgressListenerVid());
                            skyToon.versionNumber++;
                        }

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    uploadVideoAndNewDocToBaasBox(skyToon, skyToon.readyToonPath);

                }
            }
        });



    }


    /**
     * Mirrors upload progress onto the upload ring and starts the Drive video upload when the
     * media upload completes.
     */
    public class CustomProgressListener implements MediaHttpUploaderProgressListener {
        @Override
        public void progressChanged(MediaHttpUploader uploader) throws IOException {
            float percentComplete = (float) uploader.getProgress();
            MediaHttpUploader.UploadState state = uploader.getUploadState();


            switch (state) {
                case INITIATION_COMPLETE:
                    updateProgressBar(uploadProBar, percentComplete);

                    break;
                case MEDIA_IN_PROGRESS:
                    updateProgressBar(uploadProBar, percentComplete);

                    break;
                case MEDIA_COMPLETE:
                    updateProgressBar(uploadProBar, percentComplete);

                    uploadVideoToDrive(skyToon.readyToonPath);


                    break;
                default:
                    break;

            }


        }


    }
    /**
     * Mirrors upload progress onto the upload ring without starting anything else.
     */
    public class CustomProgressListenerVid implements MediaHttpUploaderProgressListener {
        @Override
        public void progressChanged(MediaHttpUploader uploader) throws IOException {
            float percentComplete = (float) uploader.getProgress();
            MediaHttpUploader.UploadState state = uploader.getUploadState();

            switch (state) {
                case INITIATION_COMPLETE:
                    updateProgressBar(uploadProBar, percentComplete);
                    break;

                case MEDIA_IN_PROGRESS:
                    updateProgressBar(uploadProBar, percentComplete);
                    break;

                case MEDIA_COMPLETE:
                    updateProgressBar(uploadProBar, percentComplete);
                    break;
                default:
                    break;

            }


        }


    }
    public void uploadVideoAndNewDocToBaasBox(Toon skyToon, String videoPath) {
    }


    /**
     * Builds the change description. It goes into the parent's mods list when this is a creator
     * update or the update-parent box is checked, limited to a mod's first version or an original;
     * into this record's own mods list when it is a later version of a different record; and
     * always into this record's modObj and parentsHistory.
     */
    public void uploadAndGetModDescriptionInfo(String whatModsItsParent) {

        Question.Mod modDescription = new Question.Mod();
        modDescription.modderName = getCurrentUserName();
        modDescription.moddedToonID = whatModsItsParent;
        modDescription.thisModificationToonID = skyToon.toonDocID;
        modDescription.modShortDescription = titleTB.getText().toString();
        modDescription.modLongDescription = descriptionTB.getText().toString();
        modDescription.versionOfToonModed = skyToon.versionNumber;
        boolean uploadDescOfModToParent = updateParentCheckBox.isChecked();
        modDescription.isAnUpdateByCreator=uploadingToonWasPublished;
        // Updates made by the toon's creator are approved at once.
        modDescription.approved=modDescription.isAnUpdateByCreator;
        if (modDescription.isAnUpdateByCreator || uploadDescOfModToParent) {
            if (skyToon.isMod && skyToon.versionNumber==1) {


                Firebase parentQuestions = basePaths.getNodePath(basePaths.Questions, "QuestionObjects").child(whatModsItsParent).child("mods").push();
                String IDRef = parentQuestions.getKey();
                modDescription.objKeyOnParent=IDRef;
                parentQuestions.setValue(modDescription);
            } else if (!skyToon.isMod){
                Firebase parentQuestions = basePaths.getNodePath(basePaths.Questions, "QuestionObjects").child(whatModsItsParent).child("mods").push();
                String IDRef = parentQuestions.getKey();
                modDescription.objKeyOnParent=IDRef;
                parentQuestions.setValue(modDescription);
            }
        }
        if (skyToon.versionNumber>1 && !skyToon.toonDocID.equals(whatModsItsParent)){
            Firebase questionByVersion = basePaths.getNodePath(basePaths.Questions, "QuestionObjects").child(skyToon.toonDocID).child("mods").push();
            String IDRef = questionByVersion.getKey();
            modDescription.objKeyOnParent=IDRef;
            questionByVersion.setValue(modDescription);
        }
        Firebase questionByVersion = basePaths.getNodePath(basePaths.Questions, "QuestionObjects").child(skyToon.toonDocID);
        questionByVersion.child("modObj").setValue(modDescription);

        Firebase questionItself = basePaths.getNodePath(basePaths.Questions, "QuestionObjects").child(skyToon.toonDocID);
        questionItself.child("parentsHistory").push().setValue(whatModsItsParent);

    }

    /**
     * Formats today's date with the device's default date style.
     */
    public String getformatedTime() {
        String dateString = DateFormat.getDateInstance().format(Calendar.getInstance().getTime());
        return dateString;
    }
    /**
     * Blocking continent picker: it cannot be cancelled, and each choice saves the continent and
     * re-presses the publish button so the publish resumes.
     */
    public void showPickContinentDialog() {
        final Dialog policyDialog = new Dialog(this);
        policyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        policyDialog.setContentView(R.layout.dialog_continent_selector);
        Button continent_america = (Button) policyDialog.findViewById(R.id.continent_america);
        Button continent_europe = (Button) policyDialog.findViewById(R.id.continent_europe);
        Button continent_asia = (Button) policyDialog.findViewById(R.id.continent_asia);
        Button continent_africa = (Button) policyDialog.findViewById(R.id.continent_africa);

        policyDialog.setCancelable(false);
        policyDialog.setCanceledOnTouchOutside(false);
        continent_america.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                continent = Subjects.America;
                saveContinent();
                policyDialog.dismiss();
                readyToUploadBtn.callOnClick();

            }
        });
        continent_europe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                continent = Subjects.Europe;
                    saveContinent();
                policyDialog.dismiss();
                readyToUploadBtn.callOnClick();

            }
        });
        continent_asia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                continent = Subjects.Asia;
                 saveContinent();
                policyDialog.dismiss();
                readyToUploadBtn.callOnClick();

            }
        });

        continent_africa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                continent = Subjects.Africa;
                    saveContinent();
                policyDialog.dismiss();
                readyToUploadBtn.callOnClick();


            }
        });
        policyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(policyDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = (int) (screenHeight/3f);

        policyDialog.show();
        Window window = policyDialog.getWindow();
        window.setAttributes(layoutParams);
    }

    /**
     * Saves the continent both on the user's remote record and locally, where the publish button
     * reads it.
     */
    public void saveContinent() {
        basePaths.getNodePath(basePaths.Users,myUserName).child("continent").setValue(continent);
        tinydb.putString("continent", continent);
    }

    /**
     * Whole megabytes, rounded down: 1.9 MB gives 1 and anything under 1 MB gives 0.
     */
    public int getFileSize(String filePath) {
        File file = new File(filePath);
        // Get length of file in bytes
        long fileSizeInBytes = file.length();
        // Convert the bytes to Kilobytes (1 KB = 1024 Bytes)
        long fileSizeInKB = fileSizeInBytes / 1024;
        // Convert the KB to MegaBytes (1 MB = 1024 KBytes)
        long fileSizeInMB = fileSizeInKB / 1024;
        return (int) fileSizeInMB;
    }

    /**
     * Opens the system chooser for plain text with the given subject.
     */
    public void shareText(String title, String whatToShare) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, whatToShare);
        startActivity(Intent.createChooser(sendIntent, "Share"));
    }

    Toon toonPendingShare;

    public TinyDB tinydb;
    ProgressMonitor zipProgressMonitor;

    /**
     * Uses the frame at coverIndex, falling back to the first frame when the index is out of range
     * and to "" when there are no frames; coverIndex 5 with three frames gives frame 0.
     */
    public String getToonCover(Toon toon) {
        String coverpath;
        ArrayList<String> framepathlist = toon.frames.framePathList;
        int index = toon.coverIndex;
        int size = framepathlist.size();

        if (index < size) {
            coverpath = framepathlist.get(index);
        } else if (!framepathlist.isEmpty()) {
            coverpath = framepathlist.get(0);
        } else {
            coverpath ="";
        }

        return coverpath;
    }

    /**
     * Replaces the toon and its cover at its master index so the grid shows the edit; an unknown
     * ID throws IndexOutOfBoundsException.
     */
    public void loadEditedtoonsObject( Toon toon) {
        int indexOfEdittedToon = allToonsList.indexOf(toon.id);
        toonObjects.set(indexOfEdittedToon,toon);
        String coverpath = getToonCover(toon);
        toonCovers.set(indexOfEdittedToon, coverpath);
    }
    /**
     * Same as above, but loads the toon from storage by the stored "toonid".
     */
    public void loadEditedtoonsObject( ) {
        String idOfEdittedToon = tinydb.getString("toonid");
        int indexOfEdittedToon = allToonsList.indexOf(idOfEdittedToon);
        String tooloBJkey = "Toon"+idOfEdittedToon;
        Toon toon = tinydb.getObject(tooloBJkey,Toon.class);
        toonObjects.set(indexOfEdittedToon,toon);
        String coverpath = getToonCover(toon);
        toonCovers.set(indexOfEdittedToon, coverpath);
    }
    /**
     * Reads the toon stored under "Toon<ID>" for the given grid position.
     */
    public Toon manualyGetToon(int indexInAdapter){
        String toonId= toonList.get(indexInAdapter);
        String tooloBJkey = "Toon"+toonId;
        Toon toon = tinydb.getObject(tooloBJkey,Toon.class);
        return toon;
    }
    /**
     * Same cover rule as getToonCover: the frame at coverIndex, else the first frame, else "".
     */
    public String manuallyGetToonCover(int indexInParent ,Toon toonObj) {
        String coverpath;
        Toon.Frames frames = toonObj.frames;
        int index = toonObj.coverIndex;
        int size = frames.framePathList.size();
        if (index < size) {
            coverpath = frames.framePathList.get(index);
        } else if (!frames.framePathList.isEmpty()) {
            coverpath = frames.framePathList.get(0);
        } else {
            coverpath ="";
        }

        return coverpath;
    }
    /**
     * Shows the full stored list, including IDs still in the trash list.
     */
    public void showAllToons() {

        ArrayList<String> toonFromtinydb = tinydb.getListString("allToons");
        mGoogleCardsAdapter.clear();
        mGoogleCardsAdapter.notifyDataSetChanged();

        toonList = toonFromtinydb;
        int maxNums = toonList.size();
        for (int i = 0; i < maxNums; i++) {
            mGoogleCardsAdapter.add(i);
        }
        mGoogleCardsAdapter.notifyDataSetChanged();


    }
    /**
     * For each trashed ID: drop it from the master list, delete its project folder, and remove it
     * from every user category (index 2 onward); the master list is saved once at the end.
     */
    public void deleteTrashedToonsActual() {
        for (String toonToBeDeleted : trashList) {

            allToonsList.remove(toonToBeDeleted);

            DeleteRecursive(setupCustomFile(".ToonHive/Toons/Toon" + toonToBeDeleted));


            //delete from Folders
            int maxNumDrawer = categoryList.size();
            for (int i = TWO; i < maxNumDrawer; i++) {
                String categoryK = categoryList.get(i) + "folderToons";
                ArrayList<String> toonFromtinydb = tinydb.getListString(categoryK);


                if (toonFromtinydb.contains(toonToBeDeleted)) {


                    toonFromtinydb.remove(toonToBeDeleted);
                    tinydb.putListString(categoryK, toonFromtinydb);

                }
            }


        }
        tinydb.putListString("allToons", allToonsList);

    }
    /**
     * Replaces the in-memory toon at its master index and saves it in the background.
     */
    public void updateAndSaveToon(Toon toon) {
        int indexToReplace = allToonsList.indexOf(toon.id);
        toonObjects.set(indexToReplace,toon);
        saveToonObject(true,toon);
    }
    /**
     * The background form lets progress callbacks save without blocking the main thread; the
     * direct form is used where the save must be complete before the next step.
     */
    public void saveToonObject(boolean background, final Toon toon){
        if (background){
            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                @Override
                public void doOnBackground() {
                    String tooloBJkey = "Toon"+toon.id;
                    tinydb.putObject(tooloBJkey,toon);
                }
            });
        }else {
            String tooloBJkey = "Toon"+toon.id;
            tinydb.putObject(tooloBJkey,toon);
        }
    }
    boolean toonCoversLoaded;
    ArrayList<Toon> toonObjects;
    ArrayList<String> toonCovers;
    /**
     * Rebuilds cover paths from the per-toon keys "Toon<ID>framePathList" and
     * "Toon<ID>coverIndex", appending to a copy of the current list and swapping it in at the end;
     * the loaded flag is false meanwhile.
     */
    public void loadPathsToToonCoversOnUIThread() {
        toonCoversLoaded=false;
        ArrayList<String> tempToonCoverPaths = (ArrayList<String>)toonCovers.clone();
        for(String id : toonList ) {
            String tooloBJkey = "Toon"+id;
            String framepathlistkey = tooloBJkey+ "framePathList";
            ArrayList<String> framepathlist = tinydb.getListString(framepathlistkey);

            int coverindex = tinydb.getInt(tooloBJkey+"coverIndex");
            String coverpath;
            if (coverindex < framepathlist.size()) {
                coverpath = framepathlist.get(coverindex);

            } else {
                coverpath = "";
            }
            if (!coverpath.equals("")){
                tempToonCoverPaths.add(coverpath);
            }else if(!framepathlist.isEmpty()){
                tempToonCoverPaths.add(framepathlist.get(0));

            }else {
                tempToonCoverPaths.add("");
            }
        }
        toonCovers = (ArrayList<String>) tempToonCoverPaths.clone();
        toonCoversLoaded=true;

    }
    /**
     * Iterates a copy of toonList so changes to it during the load cannot break the loop; until
     * toonCoversLoaded turns true the adapter reads toons from storage.
     */
    public void loadToonObJAndCovers() {


        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                toonCoversLoaded=false;
                ArrayList<String> _toonList = (ArrayList<String>) toonList.clone();
                for (String id : _toonList) {
                    String tooloBJkey = "Toon" + id;
                    Toon singleToon = tinydb.getObject(tooloBJkey, Toon.class);

                    toonObjects.add(singleToon);
                    String coverPath =  getToonCover(singleToon);
                    toonCovers.add(coverPath);
                }
                toonCoversLoaded = true;
            }
        });
    }
    /**
     * Appends every toon in toonList to toonObjects, in order.
     */
    public void loadToonObjects() {

        for(String id : toonList ) {
            String tooloBJkey = "Toon"+id;
            Toon toon1 = tinydb.getObject(tooloBJkey,Toon.class);
            toonObjects.add(toon1);
        }

    }
    /**
     * Remaining frames are fps times the maximum time minus drawn frames: 12 fps, 7 s and 60
     * frames leave 24. A complete toon hides the force button; an incomplete one gets the
     * animation log plus a bold instruction.
     */
    public void showProgressDetailDialog(final Toon toon, final int index){

        final Dialog progIndicator= new Dialog(this);
        progIndicator.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progIndicator.setContentView(R.layout.dialog_progress_info);

        final TextView progressSummaryTv = progIndicator.findViewById(R.id.progress_summary_tv);
        final TextView remainingFramesTv = (TextView) progIndicator.findViewById(R.id.remaining_frames_tv);
        final TextView reachedSevenSecsTv =  progIndicator.findViewById(R.id.reached_seven_seconds_status_tv);
        final TextView completedTV =  progIndicator.findViewById(R.id.completed_status_tv);
        final TextView progressExplanationTV =  progIndicator.findViewById(R.id.progresss_explanation_tv);
        final ImageButton cancelButton =(ImageButton)progIndicator.findViewById(R.id.cancel);
        final Button yesForceBtn =(Button)progIndicator.findViewById(R.id.yes_force);
        final HoloCircularProgressBar holoCircularProgresBar = (HoloCircularProgressBar) progIndicator.findViewById(R.id.holoCircularProgressBar);

        calculateAndUpdateProgressBar(holoCircularProgresBar,toon);

        String progressExplanationStr = "";

        int fps = toon.fps;

        int maxTime =toon.maxAnimTime;
        int frameCount = toon.frames.foregroundpathList.size();

        int remainingFrames =fps * maxTime - frameCount;

        remainingFramesTv.setText("\u25fbRemaining frames: "+ remainingFrames+ " ");


        boolean beyond6point5 = toon.animationReachedSixAndHalfSecs();
        if (beyond6point5){

            reachedSevenSecsTv.setText("Reached 7 seconds: Yes");
            completedTV.setText("Complete: Yes");
            View parentLayout =(View) yesForceBtn.getParent();
            parentLayout.setVisibility(View.INVISIBLE);
            progressSummaryTv.setText("Your Animation is now complete");
        }else {
            progressSummaryTv.setText("Your Animation is not complete");
            reachedSevenSecsTv.setText("Reached 7 seconds: No");
            completedTV.setText("Complete: No");

        }
        if (remainingFrames>0){

            String lastBit;
            if (remainingFrames==1){
                lastBit = "<br> Draw "+ remainingFrames+" more frame to complete the animation.";
            }else {
                lastBit = "<br> Draw "+ remainingFrames+" more frames to complete the animation.";
            }
            progressExplanationStr = getAnimationLog(toon);
            String lastBoldbit = "<b>"+lastBit+"</b> ";
            String wordbreakThat = progressExplanationStr.replace("\n", "<br>");
            progressExplanationTV.setText(Html.fromHtml(wordbreakThat+lastBoldbit));
        }else {
            progressExplanationTV.setText("\n You can now add Audio \uD83C\uDF99\uD83C\uDFA4");
        }




        yesForceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progIndicator.dismiss();

                // The flag tells the Editor the toon was opened through the force option.
                tinydb.putBoolean("startedForForceCompletion",true);
                tinydb.putString("toonid", toon.id);
                openEditor(index);



            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progIndicator.dismiss();
            }
        });
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(progIndicator.getWindow().getAttributes());
        int screenHei = screenHeight;
        layoutParams.height = (int) (screenHei/1.5F);
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        progIndicator.show();
        Window window = progIndicator.getWindow();
        window.setAttributes(layoutParams);

    }
    /**
     * With 12 fps, 60 frames and a 7 s limit: 5 seconds animated, 2 seconds and 24 frames
     * remaining.
     */
    public String getAnimationLog(Toon toon){
        int fps = toon.fps;
        int maxTime =toon.maxAnimTime;
        int frameCount = toon.frames.foregroundpathList.size();
        int secondsAnimated =(int)(frameCount/(float)fps);
        int secondsRemaining = maxTime - secondsAnimated;
        int remainingFrames =fps * maxTime - frameCount;
        String tbr = "@"+fps+" Frames per second,\n\n"
                +secondsAnimated+" seconds animated "+" "+": "+" "+secondsRemaining+(secondsRemaining>1?" seconds ":" second ")
                +"("+remainingFrames+" Frames) remaining";

        return tbr;

    }
    /**
     * Toasts the remaining frame count, with singular wording for exactly one.
     */
    public void showRemainingFramesInfo(Toon toon){
        int remainingFramesCount= getRemainingFramesCount(toon);
        String theString;
        if (remainingFramesCount==1){
            theString="Draw "+remainingFramesCount+" more frame";
        }else {
            theString="Draw "+remainingFramesCount+" more frames";
        }
        toast(theString);

    }
    /**
     * Uses the same formula as the progress dialog; a negative result means more frames than the
     * limit.
     */
    public int getRemainingFramesCount(Toon toon){
        int fps = toon.fps;
        int maxTime =toon.maxAnimTime;
        int frameCount = toon.frames.foregroundpathList.size();
        return fps * maxTime - frameCount;
    }

    /**
     * Deletes the stored file named by the document's "videoId"; failures are only printed.
     */
    public void deleteOldSkyToonResources(BaasDocument document) {

        String videoFileId = document.getString("videoId");

        BaasResult<BaasFile> s;
        try {
            s = BaasFile.fetchSync(videoFileId);
            s.get().deleteSync();

        } catch (BaasException e) {
            e.printStackTrace();
        }

    }
    /**
     * Creates a web activity document with zero ratings and views, the toon's parents, title and
     * description, and grants anonymous full access; returns null if saving fails.
     */
    public String createNewWebActivityDoc() {

        BaasDocument document = BaasDocument.create("ToonsWebActivityData");

        document.put("Ratings", new JsonObject().put("average", 0d).put("ratingsCount", 0d).put("ratingsSum", 0d));
        document.put("Comments", new JsonArray());
        document.put("ViewCount", 0l);
        document.put("isMod", skyToon.isMod);
        document.put("ToonsParentsIds", getParentsDocIdsArray());
        document.put("Title", skyToon.title);
        document.put("Description", skyToon.description);

        BaasResult<BaasDocument> saveResult = document.saveSync();
        String documentID = null;
        try {
            documentID = saveResult.get().getId();
            BaasDocument gotDoc = saveResult.get();
           gotDoc.grantAllSync(Grant.ALL,"anonymous");
        } catch (BaasException e) {
            e.printStackTrace();
        }

        return documentID;

    }

    /**
     * Reads the session user's public scope into a HiveUser through JSON.
     */
    public HiveUser getUserPublicProfile() {
        JsonObject publicScopeObj = BaasUser.current().getScope(BaasUser.Scope.PUBLIC);
        Gson gson = new Gson();
        userPublic=  gson.fromJson(publicScopeObj.toString(), HiveUser.class);
        return userPublic;
    }
    /**
     * Stores a sample ratings map as a JSON string in the public scope and saves it; the result is
     * only logged.
     */
    public void addDefaultsToProfile(BaasUser user){
        HashMap<String, Double> starsMap = new HashMap<String, Double>();
        starsMap.put("testToonWebDocID", 3d);
        starsMap.put("testToonWebDocID_2", 2d);
        Gson gson = new Gson();
        String starMapString = gson.toJson(starsMap);
        JsonObject publicScopeObj = user.getScope(BaasUser.Scope.PUBLIC);
        publicScopeObj.put("ToonsIveRatedMap", starMapString);

        user.save(new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> result) {
                if (result.isSuccess()) {
                    Log.d("LOG", "default ratings data saved");
                } else {
                    Log.e("LOG", "failed to save default ratings data", result.error());
                }
            }
        });

    }
    /**
     * Both signup and login report to signInOnComplete.
     */
    private void signupWithBaasBox(boolean isNewUser, String userName, String password) {
        BaasUser user = BaasUser.withUserName(userName);
        user.setPassword(password);
        if (isNewUser) {
            user.signup(signInOnComplete);
        } else {
            user.login(signInOnComplete);
        }
    }


    /**
     * The flag tells onActivityResult whether a successful sign-in should continue a publish.
     */
    public void showSignInDialog(boolean ShowAfterPublish) {
        Intent intent = new Intent(this, SignInActivity.class);
        signInCalledFromPublishDialog =ShowAfterPublish;
        startActivityForResult(intent, SIGN_IN);

    }
    /**
     * Waits one second, then offers sign-in only when there is no BaasBox session and the device
     * is online.
     */
    public void waitAndShowSignUpDialog(){
        Runnable receiveCall = new Runnable() {
            @Override
            public void run() {
                boolean userNotLoggedIn = getCurrentUser()==null;
                if (userNotLoggedIn && isInternetAvailable()){

                    showSignInDialog(false);
                }
            }
        };
       Handler h = new Handler();
        h.postDelayed(receiveCall, 1000);
    }

    /**
     * After 15 seconds, bounces the publish button if the user still has not pressed it.
     */
    public void waitAndSwingUploadBtn(){
        Runnable receiveCall = new Runnable() {
            @Override
            public void run() {


                boolean stillEnabled = readyToUploadBtn.isEnabled();
                if (stillEnabled){
                    YoYo.with(Techniques.Bounce).duration(350).playOn(readyToUploadBtn);

                }
            }
        };
        Handler h = new Handler();
        h.postDelayed(receiveCall, 15000);
    }
    /**
     * Spins the button about its centre once every 350 ms until stopRotatingBtn clears the
     * animation.
     */
    public void rotateBtn(final ImageButton btn){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                float pivotX = btn.getWidth() / 2f;
                float pivotY = btn.getHeight() / 2f;

                RotateAnimation rotateAnimation = new RotateAnimation(
                        0f,
                        360f,
                        pivotX,
                        pivotY);
                rotateAnimation.setRepeatCount(Animation.INFINITE);

                rotateAnimation.setDuration(350);
                btn.startAnimation(rotateAnimation);
            }
        });


    }
    public void stopRotatingBtn(final ImageButton btn){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                btn.clearAnimation();
            }
        });

    }
    /**
     * Posts the refresh to the main thread so background upload steps can call it.
     */
    public void notifyDatasetChangedOnUI(){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                mGoogleCardsAdapter.notifyDataSetChanged();
            }
        });
    }


    ProjectIds uploadingProjectIDs;
    public class Ratings {
        int average;
        int ratingsCount;
    }



    /**
     * Online means an active network that reports itself connected.
     */
    private boolean isInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Posts the animation to the main thread, so upload and build callbacks on other threads can
     * call it.
     */
    public void updateProgressBar(final HoloCircularProgressBar progbar, final Float floatPercentComplete) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
            animate(progbar, floatPercentComplete, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    animate(progbar, floatPercentComplete, this);
                }

                @Override
                public void onAnimationCancel(Animator animation) {    }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        });

    }
    /**
     * Animates the "progress" property over progressDuration; when it ends the value is set
     * exactly and the duration goes back to 700, so a 20-second setting applies to one animation
     * only.
     */
    private void animate(final HoloCircularProgressBar progressBar, final Float floatPercentComplete, Animator.AnimatorListener listener) {
        final float progress =  floatPercentComplete ;
        ObjectAnimator animator = ObjectAnimator.ofFloat(progressBar, "progress", progress);
        animator.setDuration(progressDuration);

        animator.addListener(new android.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(android.animation.Animator animation) {
               pBar1isAnimating=true;
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                progressBar.setProgress(progress);
                pBar1isAnimating=false;
                progressDuration=700;
                }

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {

            }

            @Override
            public void onAnimationRepeat(android.animation.Animator animation) {

            }
        });
        animator.start();
    }
    /**
     * Posted to the main thread so callers on any thread can show a centred long toast.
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


    ////Billing stuff

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Product IDs containing "canvas" unlock a canvas, "export_hd_video" unlocks HD export,
        // and any other product removes the logo; each purchase is consumed so it can be bought
        // again.
        if (productId.contains("canvas")){
            grantCanvas();
            bp.consumePurchase(productId);
        }else if (productId.equals("export_hd_video")){
            grantHDvideo();
            bp.consumePurchase(productId);
        }else {
            grantRemoveLogo();
            bp.consumePurchase(productId);
        }


    }
    /**
     * Unlocks the canvas stored under "canvasInCart" by writing "<canvasId>unlocked" as true, then
     * creates a toon on it.
     */
    public void grantCanvas(){
        String canvaseId = tinydb.getString("canvasInCart");
        String unlocKeyword = "unlocked";
        String unlockKeyPath=canvaseId+unlocKeyword;
        tinydb.putBoolean(unlockKeyPath,true);
        toast("Canvas activated");
        processandopeneditor(canvaseId);
    }
    /**
     * Records HD for the pending toon under the same key the quality dialog checks, then reopens
     * the export in full quality.
     */
    public void grantHDvideo(){
        toast("HD export activated for this Toon  \u2713");
        String tag = "hd_activated_for_ "+toonPendingShare.id;
        tinydb.putBoolean(tag,true);
        resDialog.dismiss();
        showShareToonDialog(toonPendingShare,false);
    }
    /**
     * Setting the flag first makes the simulated click take the purchased branch of the
     * remove-logo handler.
     */
    public void grantRemoveLogo(){
        purchasedRemoveLogo = true;
        removeLogoView.callOnClick();
        toast("removing logo..");
    }
    @Override
    public void onPurchaseHistoryRestored() {
    }
    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }
    @Override
    public void onBillingInitialized() {
    }

    Bitmap userPicBm;

}
