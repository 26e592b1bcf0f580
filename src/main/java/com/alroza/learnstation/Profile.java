/*
 * Runs a profile screen for either the signed-in user or another user named by the launch intent's
 * "userName" extra, with tabs of toons, bookmarks and followed people, ratings, tipping and
 * private chat. onCreate wires views and state and starts asynchronous Firebase reads:
 * loadUserThenSetupMessaging fills the shared field u (the shown user) and myUserObj (the
 * signed-in user), then setUpMessaging shows either the conversation list or the single chat with
 * the shown user. Pictures flow from the image picker through showCropDialog to an upload task,
 * which either updates the user record or sends a chat message. Tips are paid from a balance
 * cached in TinyDB or bought through the billing processor, and grantTip records them. Since u and
 * myUserObj arrive by callback, several handlers check u and toast or return while it is still
 * loading.
 */
package com.alroza.learnstation;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.baasbox.android.BaasException;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.BackgroundManager;
import com.alroza.flipplanet.Image_Object_Manager;
import com.alroza.flipplanet.ToolBox;
import com.alroza.flipplanet.util.BackgroundObject;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.learnstation.util.AsyncJob;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.BusProvider;
import com.alroza.learnstation.util.CircleView;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.learnstation.util.DriveFolders;
import com.alroza.learnstation.util.FileDriverC;
import com.alroza.learnstation.util.MessageObj;
import com.alroza.learnstation.util.MessagesPreviewAdapter;
import com.alroza.learnstation.util.MessagingPrivateAdapter;
import com.alroza.learnstation.util.ObjectGetter;
import com.alroza.learnstation.util.PeopleLoader;
import com.alroza.learnstation.util.QuestionsLoaderB;
import com.alroza.learnstation.util.SimpleRatingBar;
import com.alroza.learnstation.util.TinyDB;
import com.alroza.learnstation.util.TipsLoader;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.edmodo.cropper.CropImageView;
import com.etsy.android.grid.util.DynamicHeightImageView;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.services.drive.model.File;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.ViewPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.ViewPagerItems;
import com.sephiroth.hlistview.widget.HListView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import easyphotopicker.EasyImage;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/*
 * profile screen of the signed in user or of another user, with tabs for toons, bookmarks, people and tools,
 * ratings, tipping and private messaging
 * */
public class Profile extends Activity implements BillingProcessor.IBillingHandler {
    /*GUI widgets created or refferenced here*/
    //other widgets and variables  not created or refferenced here are
    //declared next to where they were used further down
    public Context context;
    /**
     * Same object as this, kept in a field so anonymous listeners can hand the activity to the
     * event bus, the image picker and the billing purchase call.
     */
    public Activity activity;
    ImageButton searchUserBtn, messageBtn, delveButton, tipButton;
    ImageView menuBtn;
    ImageView userPic;
    EditText userNameTB;
    TextView userNameTV, tipsTotalTV, messageRecieverNameTV;
    ToggleButton onlineSwitch;
    SimpleRatingBar ratingBar;
    CircleView ratingsDisplay;
    LinearLayout mainContentHolder, convListLayout;
    /**
     * One horizontal list shared by every tab; each tab change builds a new loader over it, so
     * whichever loader ran last decides what it shows.
     */
    HListView lv;

    ProgressBar progressBar;
    SmartTabLayout viewPagerTab;
    ViewPager viewPager;

    /**
     * Replaced by a fresh instance each time the Toons or Bookmarked tab is selected, so each tab
     * load starts from a new loader bound to lv.
     */
    QuestionsLoaderB questionloaderB;
    /**
     * Only created when the People tab is selected, and loadPeopleTab relies on it, so that method
     * must not run before the tab listener has built it.
     */
    PeopleLoader peopleLoader;
    /**
     * Image loader obtained as a singleton in onCreate; besides loading images by stored ID, its
     * uriHashMap is read by the share and import code to find a URI already resolved for an image
     * ID.
     */
    public Dicasso dicasso;
    /**
     * Built with the signed-in name in onCreate; profile-picture and chat-attachment uploads both
     * go through it, and each gets back a storage UploadTask to attach listeners to.
     */
    FileDriverC picUploader;
    DriveFolders drF;
    File zipFile;


    //intent bundle
    public boolean meViewingMe;
    Bundle bundle;
    /**
     * Empty string means the signed-in user's own profile, otherwise the other user's name;
     * onCreate also empties it when the intent names the signed-in user, and many branches below
     * only test isEmpty().
     */
    public String externalUserName;
    /**
     * Request code for the image-object picker launched from showPickObjTypeDialog;
     * onActivityResult matches it to send the picked object through pendingMessageObj.
     */
    public final static int REQUEST_CODE_INSERT_STAMP_OBJECT = 950;


    //other refferenced and created variables
    public BasePaths basePaths;
    //bought items databse
    BillingProcessor bp;
    /**
     * Dollar amounts kept as floats. myBankTotal mirrors the "myBankTotal" TinyDB entry;
     * tipAmount, tax and taxIncludedTip hold the tip dialog's current choice; tipJarTotal is the
     * last sum computed by calculateAndShowTipTotal and is shown again by the tip jar dialog.
     */
    float myBankTotal, tipAmount, tax, taxIncludedTip, tipJarTotal;
    /**
     * Signed distance of the last hideShowSection slide, positive when opening and negative when
     * closing.
     */
    int vHeight;
    public TinyDB tinydb;
    /**
     * sendingAmessage and sendingApic make taps on send wait while a send or attachment upload is
     * in flight, and sendMessage's completion clears both; croppingImage blocks a second accept or
     * rotate while a crop is being saved.
     */
    public boolean sendingAmessage, sendingApic, croppingImage;
    boolean aToonUploading;
    /**
     * Path of the last accepted crop; uploadPicToDrive uploads it and uploadDetailsToCloud stores
     * it under "profilePicPath" so the next onCreate can show it before the network answers.
     */
    public String croppedImagePath;
    /**
     * animationRunning makes the message button ignore taps, optionsOpen records whether the
     * messaging panel is slid open, and amIAlreadyFollowing decides whether the delve button
     * follows or unfollows.
     */
    boolean animationRunning, optionsOpen, amIAlreadyFollowing;
    /**
     * Height of the sliding panel, measured on the first hideShowSection call and zero until then;
     * reusing it keeps every later slide the same distance.
     */
    int originalOptionHeight;
    /**
     * Request code for the background picker; onActivityResult uses it to send the picked
     * background object.
     */
    private final int REQUEST_CODE_PICK_BACKGROUND = 1000;
    /**
     * Message prepared before a photo or saved object is chosen; the crop dialog and the
     * object-picker results later fill its photo fields and upload it, so setupMessageObj must
     * have set it first.
     */
    MessageObj pendingMessageObj;
    int uploadZipRetryCount;

    //user and questions
    User u, myUserObj;

    ArrayList<Object> queriedObjects;
    /**
     * Maps the pager positions 0 to 3 to the tab titles that onPageSelected compares against.
     */
    HashMap<Integer, String> indexMap;
    /**
     * Signed-in name read once in onCreate, or null when nothing is stored; used as the key for
     * the signed-in user's nodes throughout.
     */
    public String myUserName;
    BaasUser baasUser;
    Bitmap importedImageBm, enlargedPhotoBm;
    /**
     * Kept in a field so searchAndLoadProfile can dismiss it once a matching user is found.
     */
    Dialog searchDialog;

    //private conversation
    boolean conversationListenerIsSet, inConfirmEmailState;
    /**
     * ID of the chat on screen; null until one is loaded, and setupMessageObj overwrites it when
     * the first message creates a new chat, which is why the send handlers prefer it over the ID
     * captured at load time.
     */
    public String currentChatID;
    MessagingPrivateAdapter chattingAdapter;
    public MessagesPreviewAdapter messagesPreviewAdapter;
    public ListView chattingListView;
    ImageView recipientPic;
    TextView reciepientNameTV;
    ImageButton sendMessageNowBtn;
    /**
     * The open chat's message listener, held apart from the lists so onBackPressed can detach just
     * that one when the user leaves the chat.
     */
    MyService.LiveFireBaseChildEventObject activeChatChildEventListenerObjHolder;
    /**
     * Every listener attached by this screen is appended to one of these two lists so onDestroy
     * can remove them all.
     */
    ArrayList<MyService.LiveFireBaseValueEventObject> fbaseValueEventList;
    ArrayList<MyService.LiveFireBaseChildEventObject> fbaseChildEventList;
    FrameLayout messagingLayout;
    private PopupMenu popupMenu;
    ProgressBar messageingPicProgressBar;
    /**
     * Display size in pixels, read once in onCreate; dialog heights and widths below are fractions
     * of these values.
     */
    public int screenHeight, screenWidth;

    /**
     * Options menu item IDs, except VIEW_TOOLS, which is the request code used when the Tools tab
     * starts the tools screen.
     */
    public final static int MENU_SEARCH_USER = 100, MENU_LOG_OUT = 200, MENU_BE_FRIEND = 300, MENU_POLICY = 400,
            MENU_UN_FRIEND = 500, VIEW_TOOLS = 600, MENU_SHOW_MY_PASSWORD = 700, MENU_BLOCK = 800, MENU_UNBLOCK = 900;


    /**
     * Sets up views and default state, decides from the intent whose profile is shown, builds the
     * tab pager, then starts the asynchronous loads and attaches listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        basePaths = new BasePaths();
        // Application context rather than the activity, used for toasts, image loading, storage
        // and services.
        context = getApplicationContext();
        activity = this;
        tinydb = new TinyDB(context);
        // Must run before any dialog is built, since dialog sizes are computed from screenHeight
        // and screenWidth.
        getScreenDimensions();

        //find  and initialize views
        ratingsDisplay = (CircleView) findViewById(R.id.ratings_circleView_display);
        ratingBar = (SimpleRatingBar) findViewById(R.id.rating_bar);
        userNameTV = (TextView) findViewById(R.id.user_name_tv);
        tipsTotalTV = (TextView) findViewById(R.id.tip_total_tv);
        messageRecieverNameTV = (TextView) findViewById(R.id.recipient_name_tv);

        mainContentHolder = (LinearLayout) findViewById(R.id.main_content_holder);
        convListLayout = (LinearLayout) findViewById(R.id.conversation_list_layout);
        messagingLayout = (FrameLayout) findViewById(R.id.messaging_private_layout);

        userPic = (ImageView) findViewById(R.id.user_pic);
        delveButton = (ImageButton) findViewById(R.id.delve_button);
        tipButton = (ImageButton) findViewById(R.id.tip_button);
        messageBtn = (ImageButton) findViewById(R.id.messageBtn);
        searchUserBtn = (ImageButton) findViewById(R.id.newPersonBtn);
        menuBtn = (ImageView) findViewById(R.id.menu_button);
        userNameTB = (EditText) findViewById(R.id.username_textbox);
        progressBar = (ProgressBar) findViewById(R.id.upload_progress_bar);
        onlineSwitch = (ToggleButton) findViewById(R.id.onlineStatusSwitch);
        lv = (HListView) findViewById(R.id.questions_listView);

        //initialize non activity variables
        progressBar.setVisibility(View.INVISIBLE);
        uploadZipRetryCount = 0;
        tipAmount = 0;
        tax = 0;
        taxIncludedTip = 0;
        tipJarTotal = 0;
        originalOptionHeight = 0;
        vHeight = 0;
        aToonUploading = false;
        amIAlreadyFollowing = false;
        optionsOpen = false;
        animationRunning = false;
        conversationListenerIsSet = false;
        sendingAmessage = false;
        sendingApic = false;
        croppingImage = false;
        currentChatID = null;
        queriedObjects = new ArrayList<>();
        indexMap = new HashMap<>();
        fbaseValueEventList = new ArrayList<>();
        fbaseChildEventList = new ArrayList<>();
        // Null when no name is stored, because getCurrentUserName turns an empty stored name into
        // null.
        myUserName = getCurrentUserName();

        picUploader = new FileDriverC(myUserName);

        //see which user's profile was asked for
        bundle = getIntent().getExtras();
        externalUserName = "";
        // The follow switch starts disabled and is enabled only when another user's profile is
        // shown.
        onlineSwitch.setEnabled(false);
        // Example: signed in as "bob", extras {userName: "ann"} leave externalUserName "ann" and
        // enable the switch; {userName: "bob"} empty it again and hide the switch's parent, so the
        // screen behaves as the own profile. No extras at all also leave it empty.
        if (bundle != null) {
            externalUserName = bundle.getString("userName", "");
            //user opened their own profile
            if (externalUserName != null && !externalUserName.isEmpty()) {
                if (externalUserName.equals(myUserName)) {
                    onlineSwitch.setEnabled(false);
                    ratingBar.setEnabled(false);
                    externalUserName = "";
                    ((View) onlineSwitch.getParent()).setVisibility(View.INVISIBLE);
                    meViewingMe = true;
                } else {
                    meViewingMe = false;
                    onlineSwitch.setEnabled(true);
                }
            }
        }

        // The own profile shows the locally saved cropped picture straight away, before the user
        // record arrives and replaces it from storage.
        if (externalUserName.isEmpty()) {
            String savedPic = tinydb.getString("profilePicPath");
            if (!savedPic.isEmpty()) {
                Picasso.with(context).load(new java.io.File(savedPic)).into(userPic);
            }
            userNameTV.setText(myUserName);
        } else {
            userNameTV.setText(externalUserName);
            // The tip total is hidden on other users' profiles.
            tipsTotalTV.setVisibility(View.GONE);
        }

        //activate tips purchase item
        bp = new BillingProcessor(this, null, this);
        // Cached balance from earlier sessions; the tip jar code reads and writes this same TinyDB
        // entry.
        myBankTotal = tinydb.getFloat("myBankTotal");


        // Placeholder until calculateAndShowRatings runs inside the user-load callback.
        ratingsDisplay.setTitleText("...");
        ratingsDisplay.setSubtitleText("_____");

        dicasso = Dicasso.getInstance(tinydb, context);
        // First loader over lv; loadAllQuestions at the end of onCreate fills it with the shown
        // user's toons.
        questionloaderB = new QuestionsLoaderB(lv, this, dicasso);


        //load tabs
        ViewPagerItemAdapter adapter = new ViewPagerItemAdapter(ViewPagerItems.with(this)
                .add("Toons", R.layout.custom_tab)
                .add("Bookmarked", R.layout.custom_tab)
                //loads the people the user is following
                .add("People", R.layout.custom_tab)
                .add("Tools", R.layout.custom_tab)
                .create());
        // Positions must follow the order the tabs were added above, since onPageSelected finds a
        // tab's title by its position here.
        indexMap.put(0,"Toons");
        indexMap.put(1,"Bookmarked");
        indexMap.put(2,"People");
        indexMap.put(3, "Tools");


        // The pager and the tab strip are bound so tapping a tab and swiping both fire the page
        // listener set in setListeners.
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(viewPager);


        //load the user whos profile we are seeing
        loadUserThenSetupMessaging();
        // These start asynchronous work: loadUserThenSetupMessaging, called just before, fills u
        // and myUserObj, getBaasUser fetches the account, and loadAllQuestions reads the user
        // itself if u is still null. setListeners follows so the handlers are in place once the
        // views are shown.
        getBaasUser();
        loadAllQuestions();
        setListeners();
    }

    @Override
    public void onBillingInitialized() {

    }

    /**
     * Called by the billing library after a successful purchase: the tip is recorded with its
     * transaction details, then the product is consumed so the same tip size can be bought again.
     */
    @Override
    public void onProductPurchased(String s, TransactionDetails transactionDetails) {
        grantTip(transactionDetails);
        bp.consumePurchase(s);
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int i, Throwable throwable) {

    }

    /**
     * Returns true with no items; the items are rebuilt each time the menu opens, in
     * onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared on every opening so the items follow the latest u and block list. Search and
        // policy are always offered; log out and the password item only on one's own profile;
        // Block or Unblock only on another's profile once myUserObj and its block map have loaded.
        menu.clear();
        menu.add(Menu.NONE, MENU_SEARCH_USER, Menu.NONE, "Search people");
        menu.add(Menu.NONE, MENU_POLICY, Menu.NONE, "ToonHive Policy");
        if (u != null) {
            if (u.name.equals(myUserName)) {

                menu.add(Menu.NONE, MENU_LOG_OUT, Menu.NONE, "Log out");
                menu.add(Menu.NONE, MENU_SHOW_MY_PASSWORD, Menu.NONE, "My password");
            } else {
                if (!getCurrentUserName().equals(u.name) && myUserObj != null && myUserObj.peopleIBlocked != null) {
                    if (!myUserObj.peopleIBlocked.containsKey(externalUserName)) {
                        menu.add(Menu.NONE, MENU_BLOCK, Menu.NONE, "Block");
                    } else {
                        menu.add(Menu.NONE, MENU_UNBLOCK, Menu.NONE, "Unblock");
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            case MENU_SEARCH_USER:
                showSearchUserDialog();
                return true;
            case MENU_SHOW_MY_PASSWORD:
                getAndShowPassword();
                return true;

            case MENU_LOG_OUT:
                //confirm before signing out
                showConfirmLogOutDialog();
                return true;
            case MENU_BE_FRIEND:
                follow(u.name, true);
                return true;
            case MENU_UN_FRIEND:
                follow(u.name, false);
                return super.onOptionsItemSelected(item);
            case MENU_POLICY:
                showPolicyDialog();
                return true;
            // Blocking adds the shown user to the block map, which listenForMessagesOnThisChat
            // consults to leave their messages out of the preview list.
            case MENU_BLOCK:
                blockUser(true);
                toast("You will no longer recieve notifications from this person");
                return true;
            case MENU_UNBLOCK:
                blockUser(false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Back first undoes the messaging panel: on the own profile it steps from an open chat back to
     * the conversation list and then from the list to the profile; on another user's profile it
     * closes the panel directly. Only with the panel closed does the activity finish.
     */
    @Override
    public void onBackPressed() {
        if (optionsOpen) {
            if (externalUserName.isEmpty()) {
                if (messagingLayout.isShown()) {
                    // Marks the chat being left as read in the preview list before its panel is
                    // torn down.
                    messagesPreviewAdapter.markAmessageAsReadInConvList(currentChatID);
                    //show messaging preview overview
                    convListLayout.setVisibility(View.VISIBLE);
                    messagingLayout.setVisibility(View.GONE);
                    //reset private messaging variables
                    chattingAdapter.clear();
                    reciepientNameTV.setText("");
                    recipientPic.setImageDrawable(null);
                    // Detaching the chat's listener, clearing "activeChatID" and resetting
                    // conversationListenerIsSet let the next loadConversation or first send attach
                    // a fresh listener instead of stacking a second one.
                    if (activeChatChildEventListenerObjHolder != null) {
                        conversationListenerIsSet = false;
                        tinydb.putString("activeChatID", "");
                        activeChatChildEventListenerObjHolder.fireBase.removeEventListener(activeChatChildEventListenerObjHolder.valueEventLister);
                    }
                } else {
                    hideShowSection(mainContentHolder);
                }
            } else {
                hideShowSection(mainContentHolder);
            }
        } else {
            //so user is where his profile ui originally was
            super.onBackPressed();
        }
    }


    /**
     * active is a static flag readable from other classes; registering on the bus lets MessageObj
     * events reach onRecieveMessageFromBus only while the screen is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        active = true;
        BusProvider.getInstance().register(activity);
    }

    /**
     * Unregisters in the matching lifecycle step so the bus holds no reference to a stopped
     * screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        active = false;
        BusProvider.getInstance().unregister(activity);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent resultIntent) {
        // Billing gets the result first; when it claims it, super is skipped, but the picker and
        // object checks below still run since each tests its own request code.
        if (!bp.handleActivityResult(requestCode, resultCode, resultIntent)) {
            super.onActivityResult(requestCode, resultCode, resultIntent);
        }
        EasyImage.handleActivityResult(requestCode, resultCode, resultIntent, this, new EasyImage.Callbacks() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {

            }

            @Override
            public void onImagePicked(java.io.File imageFile, EasyImage.ImageSource source, int type) {
                // Every picked or captured photo goes to the crop dialog; the stored
                // "imageRequestReason" then decides whether the crop becomes the profile picture
                // or a chat attachment.
                Log.d("Simple notice:", imageFile.getPath());
                String imagePath = imageFile.getPath();
                showCropDialog(imagePath);
            }

            @Override
            public void onCanceled(EasyImage.ImageSource source, int type) {
            }
        });
        if (resultIntent != null) {
            // The picker returns only the chosen object's ID; the object is read back from TinyDB
            // and sent using pendingMessageObj, which the long press on send prepared before the
            // picker was opened.
            if (requestCode == REQUEST_CODE_INSERT_STAMP_OBJECT) {
                String fullPath = resultIntent.getStringExtra("stamp_path");
                tinydb.putString("lastStampPath", fullPath);
                String objectID = resultIntent.getStringExtra("pickedObjID");
                ImageObject io = tinydb.getObject(objectID, ImageObject.class);
                sendImageObject(io);
            }
        }
        if (resultIntent != null) {
            // Same pattern for backgrounds: the object is read back by its returned ID and sent
            // with pendingMessageObj.
            if (requestCode == REQUEST_CODE_PICK_BACKGROUND) {
                resultIntent.getStringExtra("background_path");
                String objectID = resultIntent.getStringExtra("pickedObjID");
                BackgroundObject io = tinydb.getObject(objectID, BackgroundObject.class);
                sendBackgroundObject(io);
            }
        }
        // Returning from the tools screen jumps back to the first tab, since the Tools tab has no
        // list content of its own.
        if (requestCode == VIEW_TOOLS) {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing "activeChatID" tells other readers no chat is on screen any more; every
        // recorded Firebase listener is then removed so none fire into the destroyed activity, and
        // the billing processor is released before super.
        tinydb.putString("activeChatID", "");
        for (MyService.LiveFireBaseValueEventObject o : fbaseValueEventList) {
            if (o != null) {
                o.fireBase.removeEventListener(o.valueEventLister);
            }
        }
        for (MyService.LiveFireBaseChildEventObject o : fbaseChildEventList) {
            if (o != null) {
                o.fireBase.removeEventListener(o.valueEventLister);
            }
        }

        if (bp !=null) {
            bp.release();
        }
        super.onDestroy();
    }

    /**
     * Bounces the message button as a hint that a message arrived, only on one's own profile with
     * the panel closed; the message contents are not shown here.
     */
    @Subscribe
    public void onRecieveMessageFromBus(MessageObj m) {
        if (!optionsOpen && u != null && u.name.equals(myUserName)) {
            YoYo.with(Techniques.Bounce).duration(450).playOn(messageBtn);
        }
    }


    public void setListeners() {

        // Runs once after the first layout pass, when mainContentHolder has a real height for
        // hideShowSection to measure; if the screen was opened with a "messageGsonString" extra,
        // the panel slides open on the conversation list.
        mainContentHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // to remove GlobalLayoutListener
                mainContentHolder.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The intent is read again here because this listener runs after onCreate has
                // finished.
                bundle = getIntent().getExtras();
                if (bundle!=null) {
                    String messageGsonString = bundle.getString("messageGsonString");
                    if (messageGsonString!=null) {
                        Gson g = new Gson();
                        MessageObj m = g.fromJson(messageGsonString, MessageObj.class);
                        convListLayout.setVisibility(View.VISIBLE);
                        messagingLayout.setVisibility(View.GONE);
                        hideShowSection(mainContentHolder);
                        userNameTB.clearFocus();
                    }
                }
            }
        });

        viewPagerTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // The title comes from indexMap by position. Each tab refills the shared lv
                // through a newly built loader; People and Bookmarked read from u and do nothing
                // until the user record has loaded.
                String tabName = indexMap.get(position);
                if (tabName.equals("Mods")) {
                    questionloaderB.loadMyMods();
                } else if (tabName.equals("People")) {
                    peopleLoader = new PeopleLoader(lv, Profile.this, dicasso);
                    loadPeopleTab();
                } else if (tabName.equals("Toons")) {
                    questionloaderB = new QuestionsLoaderB(lv, Profile.this, dicasso);
                    loadAllQuestions();
                } else if (tabName.equals("Bookmarked")) {
                    questionloaderB = new QuestionsLoaderB(lv, Profile.this, dicasso);
                    loadBookMarksTab();

                } else if (tabName.equals("Tools")) {
                    // Tools needs u to choose whose objects to show; the tools screen is started
                    // for a result so onActivityResult can return the pager to the first tab.
                    if (u == null) return;
                    Intent in = new Intent(Profile.this, ToolBox.class);
                    in.putExtra("Action", "showUserObjects");
                    if (u.name.equals(myUserName)) {
                        in.putExtra("externalUser", myUserName);
                    } else {
                        in.putExtra("externalUser", externalUserName);
                    }
                    startActivityForResult(in, VIEW_TOOLS);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        userPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the own profile lets the picture be changed.
                if (!externalUserName.isEmpty()) return;
                requestCameraPermisionAndGetPicture();
            }
        });

        delveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateView(delveButton, true);
                // This branch follows or unfollows externalUserName through BaasBox and, in its
                // callback, flips amIAlreadyFollowing and swaps the button icon, so the flag only
                // changes once the server answers.
                if (!amIAlreadyFollowing) {
                    //to increase number of friends on external user
                    BaasUser.withUserName(externalUserName).follow(new BaasHandler<BaasUser>() {
                        @Override
                        public void handle(BaasResult<BaasUser> baasUserBaasResult) {
                            amIAlreadyFollowing = true;
                            delveButton.setImageResource(R.drawable.minus_32);
                            toast("You are now friends with " + externalUserName);
                        }
                    });
                } else {
                    BaasUser.withUserName(externalUserName).unfollow(new BaasHandler<BaasUser>() {
                        @Override
                        public void handle(BaasResult<BaasUser> baasUserBaasResult) {
                            amIAlreadyFollowing = false;
                            rotateView(delveButton, false);
                            delveButton.setImageResource(R.drawable.ic_action_new_32);
                            toast("You are no longer friends with " + externalUserName);
                        }
                    });
                }

                //follow the external user, and add the external user to my favs
                if (!amIAlreadyFollowing)
                BaasUser.withUserName(u.name).follow(new BaasHandler<BaasUser>() {
                    @Override
                    public void handle(BaasResult<BaasUser> baasUserBaasResult) {
                        delveButton.setEnabled(false);
                        //to ensure that people are not capable of spamming the user buy going in and out of delve mode

                        rotateView(delveButton, false);
                        toast("You are now friends with " + u.name);
                    }
                });
            }
        });


        tipButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String meWithEmptyName = getCurrentUserName();
                // The own profile, whether reached with no name or with the signed-in name, opens
                // the tip jar summary, which needs u loaded; another user's profile opens the tip
                // chooser for that user.
                if (externalUserName.isEmpty() || externalUserName.equals(meWithEmptyName)) {
                    if (u != null) {
                        showTipJarDialog();
                    } else {
                        toast("still loading..");
                    }
                } else {
                    showTipDialog(externalUserName);
                }


            }
        });

        messageBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignored while the panel is sliding and also while it is open, since
                // hideShowSection leaves animationRunning set then; on another's profile, opening
                // the panel also marks that chat's messages read.
                if (animationRunning)
                    return;
                if (u != null) {
                    hideShowSection(mainContentHolder);
                    if (!externalUserName.isEmpty()) {
                        chattingAdapter.markMessagesAsRead();
                    }
                } else {
                    toast("still loading..");
                }
            }
        });

        ratingBar.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                // Ratings set in code, such as by calculateAndShowRatings, are ignored; only the
                // user's touch counts, and never on one's own profile.
                if (!fromUser) return;
                String meWithEmptyName = getCurrentUserName();
                if (externalUserName.isEmpty() || meWithEmptyName.equals(externalUserName)) {
                    return;
                }
                if (u == null) return;
                // Written under the shown user's ratings keyed by the rater's name, so rating
                // again replaces the earlier value instead of adding a second one.
                basePaths.getNodePath(basePaths.Users, externalUserName, "ratings").child(meWithEmptyName).setValue(rating);
                // The local map is updated the same way and the average recomputed with mineAlso
                // false, so the bar keeps the value just chosen.
                u.ratings.put(meWithEmptyName, (double) rating);
                calculateAndShowRatings(u.ratings, false);
            }
        });

        // The keyboard's search action does the same as the search button.
        userNameTB.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchAndLoadUserToMessage();
                    return true;
                }
                return false;
            }
        });

        searchUserBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                searchAndLoadUserToMessage();
            }
        });

        menuBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Profile.this.openOptionsMenu();
            }
        });


    }

    /**
     * Reads the signed-in user's record once and, on a background job, adds every tip amount in
     * their jar onto the current myBankTotal before storing the result in TinyDB. Example: a field
     * value of 0 with tips 3 and -1 stores 2.
     */
    public void sumUpWallet() {
        String meWithEmptyName = getCurrentUserName();
        // No signed-in user means there is no record to read.
        if (meWithEmptyName == null) return;

        basePaths.getNodePath(basePaths.Users).child(meWithEmptyName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final User u = dataSnapshot.getValue(User.class);
                if (u == null) return;
                com.alroza.flipplanet.util.AsyncJob.doInBackground(new com.alroza.flipplanet.util.AsyncJob.OnBackgroundJob() {
                    @Override
                    public void doOnBackground() {
                        Set<String> keyStrings = u.tipJar.tips.keySet();
                        for (String s : keyStrings) {
                            User.Tip t = u.tipJar.tips.get(s);
                            myBankTotal += t.amount;
                        }
                        tinydb.putFloat("myBankTotal", myBankTotal);
                    }
                });
            }

            @Override
            public void onCancelled(FirebaseError error) {

            }
        });
    }

    /*
     * adds an earned amount to the signed in user's tip jar, or deducts a spent amount from it
     * */

    public void updateUserTipJar(boolean exchange, float amount, boolean earned) {
        // earned true pushes a positive MONEY_GIFT tip from "creator" into the user's jar and also
        // logs it in the creator's givings; earned false pushes the negated amount into the jar
        // only, so summing the jar nets it out. exchange only controls the toasts. Example:
        // balance 5, spending 2 pushes -2 and stores 3.
        String meWithEmptyName = getCurrentUserName();
        // Reread from storage so the change applies to the stored balance rather than a possibly
        // stale field.
        myBankTotal = tinydb.getFloat("myBankTotal");
        if (earned) {
            if (exchange) {
                toast("You have now earned $" + amount);
                toast(" go back and use it in your purchase");
            }
            User.Tip tip = new User.Tip("creator", meWithEmptyName, amount, null);
            tip.type = User.TipType.MONEY_GIFT;
            tip.objectID = "";
            //log it in the creator's givings as well
            basePaths.getNodePath(basePaths.Users, "creator", "givingsLogJar", "tips").push().setValue(tip);
            basePaths.getNodePath(basePaths.Users, meWithEmptyName, "tipJar", "tips").push().setValue(tip);
            myBankTotal += amount;
        } else {
            User.Tip tip = new User.Tip("creator", meWithEmptyName, -amount, null);
            tip.type = User.TipType.MONEY_GIFT;
            tip.objectID = "";
            basePaths.getNodePath(basePaths.Users, meWithEmptyName, "tipJar", "tips").push().setValue(tip);
            myBankTotal -= amount;
            if (exchange) {
                toast("$" + amount + " will be deducted from your Tip jar");
            }
        }
        // The local balance is saved without waiting for the pushes to finish.
        tinydb.putFloat("myBankTotal", myBankTotal);

    }

    /**
     * Credits the amount through updateUserTipJar's earned branch without the exchange toasts.
     */
    public void refundUser(float amount) {
        updateUserTipJar(false, amount, true);
    }

    /**
     * Looks up the typed name, lowercased and trimmed, under the users node and opens a chat with
     * that user if the record exists; empty input or the signed-in name only animate the box.
     */
    public void searchAndLoadUserToMessage() {
        final String enteredName = userNameTB.getText().toString().toLowerCase().trim();
        if (enteredName.equals("")) {
            YoYo.with(Techniques.Bounce)
                    .duration(450)
                    .playOn(userNameTB);
            return;
        }
        if (enteredName.equals(myUserName)) {
            toast("You cant chat with yourself");
            YoYo.with(Techniques.Shake)
                    .duration(400)
                    .playOn(userNameTB);
            return;
        }

        //user enetered something, go an search
        rotateView(searchUserBtn, true);
        // The spinner runs until either callback stops it.
        basePaths.getNodePath(basePaths.Users).child(enteredName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User u = dataSnapshot.getValue(User.class);
                rotateView(searchUserBtn, false);
                if (u == null) {
                    toast(enteredName + " does not exist");
                    YoYo.with(Techniques.Shake)
                            .duration(400)
                            .playOn(userNameTB);
                } else {
                    hideKeyboard();
                    messagingLayout.setVisibility(View.VISIBLE);
                    // The chat ID comes from the found user's subscriptions keyed by the signed-in
                    // name; when there is none, null is passed and the first send creates the
                    // chat. Two names are passed, which setupMessageObj still treats as a
                    // one-to-one chat with the first.
                    loadConversation(u.subScribedChatsIDs.get(myUserName), u.profilePicOnDriveID, u.name, myUserName);

                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                rotateView(searchUserBtn, false);
            }
        });
    }

    /**
     * The own profile shows the conversation list and subscribes to all chats; another's profile
     * opens the single chat with that person, whose ID is looked up under the signed-in user's
     * subscriptions. Called from the user-load callback, so u is set.
     */
    public void setUpMessaging() {
        if (externalUserName.isEmpty()) {
            convListLayout.setVisibility(View.VISIBLE);
            messagingLayout.setVisibility(View.GONE);
            loadchats();
        } else {
            convListLayout.setVisibility(View.GONE);
            messagingLayout.setVisibility(View.VISIBLE);
            // u is user whos post I'm viewing
            basePaths.getNodePath(basePaths.Users, myUserName, "subScribedChatsIDs", externalUserName).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A missing node gives null, which loadConversation treats as a chat not
                    // created yet, leaving creation to the first send.
                    String chatID = (String) dataSnapshot.getValue();
                    loadConversation(chatID, u.profilePicOnDriveID, externalUserName);
                }

                @Override
                public void onCancelled(FirebaseError error) {

                }
            });
        }
    }

    /**
     * Fallback for when the caller has no picture ID: reads the user's stored ID once and loads it
     * with a placeholder; nothing changes when the user has no picture.
     */
    public void setCurrentPicOnImageView(String userName, final ImageView iv) {
        basePaths.getNodePath(basePaths.Users, userName, "profilePicOnDriveID").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String current = (String) dataSnapshot.getValue();
                if (current!=null) {
                    dicasso.setImageOntoDc(current,iv,R.drawable.profile_pic_placeholder);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Builds the conversation preview list and its click handling, then starts listening for
     * chats; tapping a preview opens that chat with whoever in it is not the signed-in user.
     */
    public void loadchats() {
        messagesPreviewAdapter = new MessagesPreviewAdapter(this);
        ListView chatList = (ListView) findViewById(R.id.message_preview_livtview);
        View footer = new View(context);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) DpToPixel(3));
        footer.setLayoutParams(params);
        chatList.setAdapter(messagesPreviewAdapter);
        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
                // Example: a preview authored by the signed-in user with recipients ["ann"] opens
                // the chat with "ann"; one authored by "ann" opens the same chat.
                MessageObj tm = (MessageObj) messagesPreviewAdapter.getItem(position);
                convListLayout.setVisibility(View.GONE);
                messagingLayout.setVisibility(View.VISIBLE);
                String recipientName = "";
                if (tm.getAuthor().equals(myUserName)) {
                    recipientName = tm.reciepientNames.get(0);
                } else {
                    recipientName = tm.getAuthor();
                }
                // The adapter's userObjs map supplies the other user's picture ID; it is filled
                // inside the adapter, not by this screen.
                User u = messagesPreviewAdapter.userObjs.get(recipientName);
                loadConversation(tm.getConversationID(), u.profilePicOnDriveID, recipientName);

            }

        });

        // Called last, once messagesPreviewAdapter exists, since the listeners it starts add into
        // that adapter.
        getChatIDsAndlistenForChats();
    }

    /**
     * Resets the chat panel for one conversation: new adapter, recipient name and picture, row
     * handlers, and a live message listener when the chat ID is known. recipientName[0] is always
     * the person shown; further names only matter when the first send creates a new chat.
     */
    public void loadConversation(final String perticularChatID, String personPicDriveID, final String... recipientName) {
        chattingAdapter = new MessagingPrivateAdapter(this);

        ListView chatList = (ListView) findViewById(R.id.lstMessages);
        final EditText messageTB = (EditText) findViewById(R.id.txtTextBody);
        recipientPic = (ImageView) findViewById(R.id.recipient_pic);
        reciepientNameTV = (TextView) findViewById(R.id.recipient_name_tv);
        sendMessageNowBtn = (ImageButton) findViewById(R.id.btnSend);
        messageingPicProgressBar = (ProgressBar) findViewById(R.id.upload_pic_progress_bar);

        reciepientNameTV.setText(recipientName[0]);
        currentChatID = perticularChatID;
        // A picture ID passed in is used directly; otherwise it is read from the recipient's
        // record.
        if (personPicDriveID != null) {
            dicasso.setImageOntoDc(personPicDriveID, recipientPic, R.drawable.profile_pic_placeholder);
        } else {
            //edgecase
            setCurrentPicOnImageView(recipientName[0], recipientPic);
        }
        if (perticularChatID != null) {
            //this chat im in is the one the user is opening convLay to see
            //so remove the negification for this conv
            if (optionsOpen && messagingLayout.isShown()) {
                dismissChatNotification(perticularChatID);
            }
        }
        // The swing-in wrapper animates rows as they appear; the list view talks to it while row
        // data is read from chattingAdapter.mMessages.
        final SwingBottomInAnimationAdapter anim = new SwingBottomInAnimationAdapter(chattingAdapter);
        anim.setAbsListView(chatList);
        chatList.setAdapter(anim);

        // Stored as the active chat so code reading "activeChatID" elsewhere can tell this
        // conversation is on screen.
        if (perticularChatID != null) {
            tinydb.putString("activeChatID", perticularChatID);
        }

        // Only a non-empty ID attaches a listener; the flag then stops sendMessage from attaching
        // a second one.
        if (perticularChatID != null) {
            if (!perticularChatID.isEmpty()) {
                listenForConvMessages(perticularChatID);
                conversationListenerIsSet = true;
            }
        }

        // Opens the panel when the launch intent asked for messaging.
        showChatBoxIfWasIntent();

        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
                //if the message has a photo in it, show it
                MessageObj m = chattingAdapter.mMessages.get(position).first;
                String photoKey = m.getAttachedPhotoDriveID();
                if (photoKey != null) {
                    // Someone else's object transfer offers an import, while any other photo,
                    // including one's own transfers, is enlarged. The marker text and the JSON in
                    // extraData are set by sendImageObject and sendBackgroundObject; a transfer
                    // not marked as an image object is read as a background.
                    if (!m.author.equals(myUserName) && m.message.contains("*object_transfer:")) {
                        //show an object confirm imagem dialog

                        if (m.message.contains("*object_transfer: Image_Object*")) {
                            ImageObject imageObject = new Gson().fromJson(m.extraData, ImageObject.class);
                            imageObject.imageFileID = m.getAttachedPhotoDriveID();
                            showConfirmImageObjectImportDialog(imageObject);
                        } else {
                            BackgroundObject io = new Gson().fromJson(m.extraData, BackgroundObject.class);
                            io.imageFileID = m.getAttachedPhotoDriveID();
                            showConfirmBackgroundObjectImportDialog(io);
                        }
                    } else {
                        showEnlargeDialogForChat(photoKey);
                    }
                }
            }
        });
        // A long press copies a text message or shares a photo message.
        chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                MessageObj m = chattingAdapter.mMessages.get(position).first;
                String photoKey = m.getAttachedPhotoDriveID();
                if (photoKey == null) {
                    showPopupMenuforCopy(view, m.getMessage());
                } else {
                    showPopupMenuforShare(view, photoKey);
                }
                return true;
            }
        });

        sendMessageNowBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // One text send at a time; sendMessage's completion clears the flag.
                if (sendingAmessage) {
                    toast("still sending..");
                    return;
                }
                String text = messageTB.getText().toString().trim();
                // currentChatID wins because setupMessageObj sets it when the first message
                // creates a chat, while perticularChatID stays whatever was passed at load time.
                String messageChatID = currentChatID != null ? currentChatID : perticularChatID;
                // An empty box means the tap starts a photo pick: the message is prepared now and
                // the crop dialog later fills and uploads it.
                if (text.isEmpty()) {
                    if (sendingApic) {
                        toast("still sending the photo..");
                        return;
                    }
                    //user is trying to send a photo
                    pendingMessageObj = setupMessageObj(messageChatID, text, recipientName);
                    // Tells the crop step this picture is a chat attachment rather than a new
                    // profile picture.
                    tinydb.putString("imageRequestReason", "messageAttachment");
                    EasyImage.configuration(context)
                            .setImagesFolderName("LearnStation/messageAttachments")
                            .saveInRootPicturesDirectory();
                    EasyImage.openChooserWithGallery(activity, "Get picture from", 0);
                } else {
                    // The spinner stops in sendMessage's completion.
                    rotateView(sendMessageNowBtn, true);
                    MessageObj tm = setupMessageObj(messageChatID, text, recipientName);
                    sendMessage(tm);
                    messageTB.setText("");
                    if (perticularChatID == null) {
                        tinydb.putString("activeChatID", tm.getConversationID());//reset once sent so that i know that i have opened this chat for sure
                    }
                }

            }
        });

        sendMessageNowBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on an empty box lets the user send a saved image or background
                // object instead of a photo; with text typed, the long press is not consumed.
                String text = messageTB.getText().toString().trim();
                String messageChatID = currentChatID != null ? currentChatID : perticularChatID;
                if (text.isEmpty()) {
                    if (sendingApic) {
                        toast("still sending the photo..");
                        return true;
                    }
                    pendingMessageObj = setupMessageObj(messageChatID, text, recipientName);
                    showPickObjTypeDialog(pendingMessageObj);
                    return true;
                }
                return false;
            }
        });

        // Tapping the recipient's picture opens their profile as a new screen on top of this one.
        recipientPic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Profile.this, Profile.class);
                i.putExtra("userName", recipientName[0]);
                startActivity(i);
            }
        });
        messageTB.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {


            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            // The send button shows a camera while the box is empty, matching what a tap will then
            // do.
            @Override
            public void afterTextChanged(Editable arg0) {
                String current = messageTB.getText().toString().trim();
                if (current.isEmpty()) {
                    dicasso.picasso.load(R.drawable.ic_action_camera_48).into(sendMessageNowBtn);
                } else {
                    dicasso.picasso.load(R.drawable.ic_action_send_now_32).into(sendMessageNowBtn);
                }
            }
        });
    }

    /**
     * Uploads the file at messageObj.localPath and, only after success, stores the storage
     * object's name as the message's photo ID and sends it. The progress bar slides in on the
     * first progress event and out on success.
     */
    public void startUploadingAttachedPicForMessaging(final MessageObj messageObj) {
        sendingApic = true;
        final UploadTask up = picUploader.uploadFile(messageObj.localPath, null);
        up.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot o) {
                String imageKey;
                // The storage name is what the chat rows later pass to the image loader and share
                // code as the photo key.
                imageKey = up.getResult().getStorage().getName();
                messageObj.setAttachedPhotoDriveID(imageKey);
                sendMessage(messageObj);
                // firstProgress is shared with profile-picture uploads; resetting it lets the next
                // upload of either kind show its bar again.
                firstProgress = true;
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        //on the end of my uplaytask
                        YoYo.with(Techniques.SlideOutUp)
                                .duration(300)
                                .playOn(messageingPicProgressBar);
                    }
                });
            }
        });
        up.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                toast("Check your internet connection and try sending the picture again");
                firstProgress = true;
            }
        });
        up.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // Fraction of bytes sent, from 0 to 1. Example: 512 of 2048 bytes gives 0.25 and a
                // bar value of 25.
                double progress = ((double) taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
                System.out.println("Upload is " + progress + "% done");
                messageingPicProgressBar.setProgress((int) (100d * progress));
                // Only the first event reveals and slides in the bar and sets a small starting
                // value.
                if (firstProgress) {
                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                        @Override
                        public void doInUIThread() {
                            //on the beginning of my uplaytask
                            messageingPicProgressBar.setVisibility(View.VISIBLE);
                            YoYo.with(Techniques.SlideInDown)
                                    .duration(200)
                                    .playOn(messageingPicProgressBar);
                            messageingPicProgressBar.setProgress(5);
                        }
                    });
                    firstProgress = false;
                }
            }
        });

    }

    /**
     * Attaches a child listener to the chat's messages: every existing message arrives first, one
     * onChildAdded each, then each new one. Moderator messages are skipped, the signed-in user's
     * go in as type 1 and others as type 0, and each arrival schedules a delayed mark-as-read.
     */
    public void listenForConvMessages(final String chatID) {


        Firebase messageFireBaseObj = basePaths.getNodePath(basePaths.Chats, chatID, "messages");
        ChildEventListener fValueEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                MessageObj tm = dataSnapshot.getValue(MessageObj.class);
                if (tm.isOfMod) return;
                // The push key becomes the message ID.
                tm.ID = dataSnapshot.getKey();
                if (tm.getAuthor().equals(myUserName)) {
                    chattingAdapter.addMessage(tm, 1);
                } else {
                    chattingAdapter.addMessage(tm, 0);
                }
                waitAndMarkMessagesAsRead(chatID);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
        messageFireBaseObj.addChildEventListener(fValueEventListener);

        // Recorded both as the open chat's listener, which back detaches, and in the list
        // onDestroy clears.
        MyService.LiveFireBaseChildEventObject fOb = new MyService.LiveFireBaseChildEventObject(messageFireBaseObj, fValueEventListener);
        activeChatChildEventListenerObjHolder = fOb;
        fbaseChildEventList.add(fOb);
    }

    /**
     * After 2000 ms, clears the chat's notification and marks it read only if the panel is still
     * open and the chat visible, so messages that arrive after the user leaves stay unread.
     */
    public void waitAndMarkMessagesAsRead(final String chatID) {
        Runnable delayedMarkAsReadTask = new Runnable() {
            @Override
            public void run() {
                //after this much time, mark the message as read
                if (optionsOpen && messagingLayout.isShown()) {
                    dismissChatNotification(chatID);
                    chattingAdapter.markMessagesAsRead();
                }
            }
        };
        new Handler().postDelayed(delayedMarkAsReadTask, 2000);
    }

    /**
     * Each child under the signed-in user's subscriptions holds one chat ID; a message listener is
     * attached for every existing and later one to feed the preview list.
     */
    public void getChatIDsAndlistenForChats() {

        Firebase messageFireBaseObj = basePaths.getNodePath(basePaths.Users, myUserName, "subScribedChatsIDs");
        ChildEventListener fValueEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                String chatID = (String) dataSnapshot.getValue();
                //subscribed to a chat, listen for its messages
                listenForMessagesOnThisChat(chatID);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
        messageFireBaseObj.addChildEventListener(fValueEventListener);

        MyService.LiveFireBaseChildEventObject fOb = new MyService.LiveFireBaseChildEventObject(messageFireBaseObj, fValueEventListener);
        fbaseChildEventList.add(fOb);
    }

    /**
     * Feeds every message of one chat into the preview adapter, skipping moderator messages and
     * authors in the signed-in user's block map; myUserObj must have loaded before messages
     * arrive.
     */
    public void listenForMessagesOnThisChat(String chatID) {
        Firebase messageFireBaseObj = basePaths.getNodePath(basePaths.Chats, chatID, "messages");
        ChildEventListener fValueEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                MessageObj tm = dataSnapshot.getValue(MessageObj.class);
                if (tm.isOfMod) return;
                //skip messages from blocked people
                if (myUserObj.peopleIBlocked != null) {
                    if (myUserObj.peopleIBlocked.containsKey(tm.author)) {
                        return;
                    }
                }
                tm.ID = dataSnapshot.getKey();
                messagesPreviewAdapter.addMessage(tm, 0);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        };
        messageFireBaseObj.addChildEventListener(fValueEventListener);

        MyService.LiveFireBaseChildEventObject fOb = new MyService.LiveFireBaseChildEventObject(messageFireBaseObj, fValueEventListener);
        fbaseChildEventList.add(fOb);
    }

    /**
     * Pushes the message under a new key in the chat's messages. The completion runs whether or
     * not the write failed: it records the key in the message's ID field, stops the send spinner,
     * attaches the chat listener if none is set yet, and clears both sending flags.
     */
    public void sendMessage(final MessageObj tmObj) {
        sendingAmessage = true;
        basePaths.getNodePath(basePaths.Chats, tmObj.getConversationID(), "messages").push().setValue(tmObj, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase
                    firebase) {
                saveMessageID(firebase);
                rotateView(sendMessageNowBtn, false);
                // The first message of a new chat has no listener yet, since loadConversation had
                // no ID to listen on.
                if (!conversationListenerIsSet) {
                    conversationListenerIsSet = true;
                    listenForConvMessages(tmObj.getConversationID());
                }
                sendingAmessage = false;
                sendingApic = false;
            }
        });
    }

    /**
     * Writes the node's own push key into its ID child so readers find the key inside the value.
     */
    public void saveMessageID(Firebase theFireBasetmObj) {
        theFireBasetmObj.child("ID").setValue(theFireBasetmObj.getKey());
    }

    /**
     * Builds a message for the chat, creating the chat first when the ID is null or empty by
     * subscribing the participants to a new random 8-character ID. myUserObj must be loaded
     * because its picture ID is copied into the message.
     */
    public MessageObj setupMessageObj(String conversationID, String text, String... recipientNames) {
        //if conv id is full, the use that conv, if its empty, create new
        String convId = conversationID;
        if (convId == null || convId.isEmpty()) {
            convId = getRandomSring(8);
            // Example: names ["ann"] or ["ann", "bob"] make a one-to-one chat with "ann", stored
            // under each of the two users keyed by the other's name; ["ann", "bob", "cy"]
            // subscribe all three under one "group-" key.
            if (recipientNames.length > 2) {
                //make the name of the group be group and 8 random characters
                String groupName = "group-" + getRandomSring(8);
                //need to subscribe all group members to this new chat
                for (int i = 0; i < recipientNames.length; i++) {
                    String name = recipientNames[i];
                    //create personal links to chat under each username for quick loading of chats immediately
                    basePaths.getNodePath(basePaths.Users, name, "subScribedChatsIDs").child(groupName).setValue(convId);
                }
            } else {
                String name = recipientNames[0];
                basePaths.getNodePath(basePaths.Users, myUserName, "subScribedChatsIDs").child(name).setValue(convId);
                basePaths.getNodePath(basePaths.Users, name, "subScribedChatsIDs").child(myUserName).setValue(convId);
            }
        }
        // Set even for an existing chat so the send handlers reuse this ID next time.
        currentChatID = convId;
        MessageObj tObj = new MessageObj(text, convId, myUserName, myUserObj.profilePicOnDriveID, recipientNames);
        return tObj;
    }

    public void dismissChatNotification(String chatID) {
        // Notification IDs are the chat ID's hash, negated when negative, so each chat maps to a
        // fixed ID. Example: a hash of -42 gives 42.
        int notificationId = chatID.hashCode();
        if (notificationId < 0) {
            notificationId = -notificationId;
        }
        NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
    }

    /**
     * Leading characters of a random UUID string: lowercase hex, with a hyphen from the ninth
     * character on, and lengths above 36 throw. Example: 8 gives something like 3f2a9c1b.
     */
    public String getRandomSring(int stringLength) {
        String id = UUID.randomUUID().toString();
        int length = stringLength;
        id = id.substring(0, length);
        return id;
    }

    /**
     * Fetches the shown user's BaasBox account once into baasUser; a failure is only printed and
     * leaves it null.
     */
    public void getBaasUser() {
        String targetUser = externalUserName.isEmpty() ? myUserName : externalUserName;
        if (baasUser == null) {
            BaasUser.fetch(targetUser, new BaasHandler<BaasUser>() {
                @Override
                public void handle(BaasResult<BaasUser> baasUserBaasResult) {
                    try {
                        baasUser = baasUserBaasResult.get();
                    } catch (BaasException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Sorts followed names newest first by follow date and loads them through peopleLoader, which
     * the tab listener must have built. A pair with a missing date compares as equal.
     */
    public void loadPeopleTab() {
        if(u==null) return;
        ArrayList<String> peopleIfollow = new ArrayList<>(u.peopleIFollow.keySet());
        Collections.sort(peopleIfollow, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                Calendar dateO1 = u.peopleIFollow.get(o1);
                Calendar dateO2 = u.peopleIFollow.get(o2);
                // Example: users followed on day 1 and day 5 list the day-5 user first.
                if (dateO1 != null && dateO2 != null) {
                    return dateO2.compareTo(dateO1);
                }
                return 0;
            }
        });
        peopleLoader.loadQuestions(peopleIfollow, "All");
    }

    /**
     * Same newest-first ordering for bookmarked IDs, loaded through the current questionloaderB.
     */
    public void loadBookMarksTab() {
        if(u==null) return;
        ArrayList<String> bookMarks = new ArrayList<>(u.myBookMarks.keySet());
        Collections.sort(bookMarks, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                Calendar dateO1 = u.myBookMarks.get(o1);
                Calendar dateO2 = u.myBookMarks.get(o2);
                if (dateO1 != null && dateO2 != null) {
                    return dateO2.compareTo(dateO1);
                }
                return 0;
            }
        });
        questionloaderB.loadQuestions(bookMarks, "All");
    }

    /**
     * Slides v down by its own height to open the messaging panel and back up to close it,
     * swapping the title between "Messaging" and the shown user's name, so u must be loaded before
     * a close. Example: a 600 px holder moves +600 when opening and -600 when closing.
     */
    public void hideShowSection(final View v) {
        // Measured only once so every slide moves the same distance even if the view's height
        // later changes.
        if (originalOptionHeight == 0) {
            originalOptionHeight = v.getHeight();
        }
        vHeight = originalOptionHeight;
        if (!optionsOpen) {
            optionsOpen = true;
            userNameTV.setText("Messaging");
        } else {
            vHeight = -vHeight;
            optionsOpen = false;
            userNameTV.setText(u.name);
        }
        animationRunning = true;

        v.animate()
                .translationYBy(vHeight)
                .setDuration(600)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared at the end only when closing; while open it stays set, so the
                        // message button ignores taps and back is the way to close.
                        animationRunning = false;
                        if (optionsOpen)
                            animationRunning = true;
                    }
                })
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                    }
                })
                .start();
    }

    /**
     * Loads the shown user's asked toons into the current questionloaderB, reading the user record
     * first when u is not set yet; that read also fills u.
     */
    public void loadAllQuestions() {
        String targetUSer = externalUserName.isEmpty() ? myUserName : externalUserName;
        if (u == null) {
            //incase the user just opened user activity quickly, u hasnt been initinalised yet
            basePaths.getNodePath(basePaths.Users).child(targetUSer).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    u = dataSnapshot.getValue(User.class);
                    if (u == null) return;
                    questionloaderB.loadQuestions(u.askedQuestionsIDs, "All");
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });
        } else {
            questionloaderB.loadQuestions(u.askedQuestionsIDs, "All");
        }
    }

    /**
     * Like loadAllQuestions but lists questionsTaught, in reverse so the last entry in the record
     * shows first.
     */
    public void loadQuestionsContributedTo() {
        String targetUSer = externalUserName.isEmpty() ? myUserName : externalUserName;
        if (u == null) {
            //incase the user just opened user activity quickly, u hasnt been initinalised yet
            basePaths.getNodePath(basePaths.Users).child(targetUSer).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    u = dataSnapshot.getValue(User.class);
                    if (u == null) return;
                    // The clone is reversed so u's own list keeps its order.
                    ArrayList<String> questionIDs = (ArrayList) u.mastery.questionsTaught.clone();
                    Collections.reverse(questionIDs);
                    questionloaderB.loadQuestions(questionIDs, "All");
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });
        } else {
            ArrayList<String> questionIDs = (ArrayList) u.mastery.questionsTaught.clone();
            Collections.reverse(questionIDs);
            questionloaderB.loadQuestions(questionIDs, "All");
        }
    }

    /**
     * Reads the signed-in user's record, sets its online status and writes the whole record back,
     * then starts or stops the background service to match; going offline also resets the ringer
     * before the write.
     */
    public void goOnline(final boolean goOnline) {
        basePaths.getNodePath(basePaths.Users).child(myUserName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final User u = dataSnapshot.getValue(User.class);
                if (goOnline) {
                    u.onlineStatus = User.AVAILABLE;
                    updateUserObj(u);
                    startService(new Intent(context, MyService.class));
                } else {
                    u.onlineStatus = User.OFFLINE;
                    //update my ringer
                    u.ringer.resetAndUpdate();
                    updateUserObj(u);
                    stopService(new Intent(context, MyService.class));
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Two independent single reads that may finish in either order: the shown user into u, which
     * then drives the follow switch, ratings, tip total, picture and messaging, and the signed-in
     * user into myUserObj.
     */
    public void loadUserThenSetupMessaging() {
        String targetUSer = externalUserName.isEmpty() ? myUserName : externalUserName;
        checkIfCurrentUserIsAlreadyFollowing(targetUSer, delveButton);

        basePaths.getNodePath(basePaths.Users, targetUSer).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                u = dataSnapshot.getValue(User.class);
                if (u == null) return;
                //reflect whether i already follow this user, before listening to switch changes
                if (u.peopleFollowingMe.containsKey(myUserName)) {
                    onlineSwitch.setChecked(true);
                } else {
                    onlineSwitch.setChecked(false);
                }
                // Until this runs, switch changes write nothing, so reflecting the stored follow
                // state above causes no write. Each load attaches it again.
                setToggleButtonListener();

                //show rating
                calculateAndShowRatings(u.ratings, true);

                //show tip amt
                calculateAndShowTipTotal(u);

                // Replaces any locally shown picture with the stored one.
                dicasso.setImageOntoDc(u.profilePicOnDriveID, userPic, R.drawable.profile_pic_placeholder);
                //setup messaging for the user
                setUpMessaging();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

        basePaths.getNodePath(basePaths.Users).child(myUserName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User u = dataSnapshot.getValue(User.class);
                if (u == null) return;
                myUserObj = u;
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Opens the messaging panel when the launch intent carries showMessaging true;
     * loadConversation calls this, so the chat is set up before the panel opens.
     */
    public void showChatBoxIfWasIntent() {
        bundle = getIntent().getExtras();
        if (bundle != null) {
            boolean showMessaging = bundle.getBoolean("showMessaging");
            if (showMessaging) {
                hideShowSection(mainContentHolder);
                toast("What question do you have?");
                if (!externalUserName.isEmpty()) {
                    chattingAdapter.markMessagesAsRead();
                }
            }
        }
    }

    /**
     * Checking follows and unchecking unfollows externalUserName, writing both directions through
     * follow.
     */
    public void setToggleButtonListener() {
        onlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    follow(externalUserName, true);
                } else {
                    follow(externalUserName, false);
                }
            }
        });
    }

    /**
     * Sums every tip amount in the user's jar on a background job, negative spend entries
     * included, then on the main thread shows the total or hides the label when it is exactly
     * zero. Example: tips 2, 4 and -1 show "$5.0".
     */
    public void calculateAndShowTipTotal(final User u) {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                ArrayList<User.Tip> tips = new ArrayList<>(u.tipJar.tips.values());
                float total = 0;
                for (int i = 0; i < tips.size(); i++) {
                    User.Tip t = tips.get(i);
                    double amount = t.amount;
                    total += amount;
                }
                tipJarTotal = total;
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        if (tipJarTotal == 0) {
                            tipsTotalTV.setVisibility(View.GONE);
                        } else {
                            tipsTotalTV.setText("$" + tipJarTotal);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the mean of all ratings rounded to one decimal, with the rater count; an empty map
     * shows 5.0 with "no ratings yet" and clears the bar. With mineAlso the bar shows the
     * signed-in user's own earlier rating, or the mean on one's own profile. Example: ratings 4
     * and 5 give 4.5 "by 2 users".
     */
    public void calculateAndShowRatings(HashMap<String, Double> ratings, boolean mineAlso) {
        //default ratings
        if (ratings.size() == 0) {
            ratingsDisplay.setTitleText("5.0");
            ratingsDisplay.setSubtitleText("no ratings yet");
            ratingBar.setRating(0);
            return;
        }
        double totalRatings = 0;
        Set<String> keyStrings = ratings.keySet();
        for (String ss : keyStrings) {

            totalRatings += ratings.get(ss);
        }
        double finalRating = totalRatings / ratings.size();
        //if it was calculate and shown at start, show my rating if i have done so before
        if (mineAlso) {
            String meWithEmptyName = getCurrentUserName();
            Double myratings = ratings.get(meWithEmptyName);
            if (myratings != null) {
                double myRatingDouble = ratings.get(meWithEmptyName);
                ratingBar.setRating((float) myRatingDouble);
            } else {
                if (meWithEmptyName.equals(u.name)) {
                    ratingBar.setRating((float) finalRating);
                }
            }
        }
        //display the rating on a circleView also
        ratingsDisplay.setTitleText("" + round(finalRating, 1));
        // Singular only for exactly one rater; zero ratings already returned above.
        String plusSuffix = ratings.size() <= 1 && ratings.size() != 0 ? " user" : " users";
        ratingsDisplay.setSubtitleText("by " + ratings.size() + plusSuffix);
    }

    /**
     * Shared by both upload paths: true means the next progress event is the first of an upload
     * and should reveal the bar.
     */
    boolean firstProgress = true;

    /**
     * On a background job, reads the signed-in user's record through ObjectGetter, which returns
     * it directly, then uploads croppedImagePath as a new file when there is no picture ID yet or
     * replaces the existing one; on success the new storage name is saved to the user record.
     */
    public void uploadPicToDrive() {
        //upload byte array to firebase
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                //first get the file driveID if there is any, also user obj
                Log.d("Simple notice:", "upload started..");
                Firebase fr = basePaths.getNodePath(basePaths.Users);
                User u = (User) new ObjectGetter(fr).getFireBaseObj(myUserName, User.class);
                if (u == null) {
                    Log.d("Simple notice:", "user is nuul");
                    return;
                }

                UploadTask up;
                //if there is already a drive file id, update it, else upload a new one
                if (u.profilePicOnDriveID.isEmpty()) {
                    up = picUploader.uploadFile(croppedImagePath, null);
                } else {
                    up = picUploader.updateFile(croppedImagePath, u.profilePicOnDriveID, null);
                    // Evicting the old ID keeps the image cache from showing the previous picture
                    // under the same ID.
                    dicasso.evictImage(u.profilePicOnDriveID); // make sure we evict the old from picasso cache
                }

                final UploadTask finalUp = up;
                up.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot o) {
                        String imageKey;
                        imageKey = finalUp.getResult().getStorage().getName();
                        uploadDetailsToCloud(imageKey);
                        Log.d("Simple notice:", "picture updated");
                        firstProgress = true;
                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                //on the end of my uplaytask
                                YoYo.with(Techniques.SlideOutUp)
                                        .duration(300)
                                        .playOn(progressBar);
                            }
                        });
                    }
                });
                up.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        toast("Check your internet connection and try sending the picture again");
                        firstProgress = true;
                    }
                });
                up.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(final UploadTask.TaskSnapshot taskSnapshot) {
                        // Posted to the main thread since the callback touches the progress bar.
                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                // Example: 300 of 1200 bytes sets the bar to 25.
                                double progress = ((double) taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
                                progressBar.setProgress((int) (100d * progress));
                                if (firstProgress) {
                                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                        @Override
                                        public void doInUIThread() {
                                            progressBar.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    firstProgress = false;
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Rereads the user record, drops the old picture ID for this name from dicasso's map, sets the
     * new ID and writes the whole record back; the cropped path is then saved so the next launch
     * shows it at once.
     */
    public void uploadDetailsToCloud(final String phototId) {
        basePaths.getNodePath(basePaths.Users).child(myUserName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User u = dataSnapshot.getValue(User.class);
                dicasso.profilePicIdMap.remove(u.name); //to ensure the old pic id is forgotten
                u.profilePicOnDriveID = phototId;
                updateUserObj(u);
                tinydb.putString("profilePicPath", croppedImagePath);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Policy dialog at full width and half the screen height.
     */
    public void showPolicyDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_policy);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        int height = (int) (screenHeight / 2f);

        params.width = width;
        params.height = height;

        dialog.show();
        // Attributes are applied after show(), the order every dialog here uses, so the size
        // applies to the shown window.
        dialog.getWindow().setAttributes(params);
    }

    /**
     * Tip chooser for another user's profile. Each amount button stores tipAmount, a tax and the
     * rounded total, shows them, and disables only itself to mark the choice. Pay uses the
     * signed-in user's own jar when its stored balance covers the tip, otherwise buys the matching
     * in-app product; either way grantTip records the tip.
     */
    public void showTipDialog(String creatorUserName) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tiping);

        final LinearLayout tipButtonsHolder = (LinearLayout) dialog.findViewById(R.id.tip_buttons_holder);
        final ImageButton oneDollarBtn = (ImageButton) dialog.findViewById(R.id.tip_1_dollar_btn);
        final ImageButton twodollarbtn = (ImageButton) dialog.findViewById(R.id.tip_2_dollar_btn);
        final ImageButton fourDollarBtn = (ImageButton) dialog.findViewById(R.id.tip_4_dollar_btn);
        final ImageButton sevenDollarBtn = (ImageButton) dialog.findViewById(R.id.tip_7_dollar_btn);
        final ImageButton tenDollarBtn = (ImageButton) dialog.findViewById(R.id.tip_10_dollar_btn);
        final ImageButton payNowBtn = (ImageButton) dialog.findViewById(R.id.pay_now_btn);
        final TextView total_tv = (TextView) dialog.findViewById(R.id.tip_total_tv);


        // Reset per opening so pay refuses until an amount is picked.
        taxIncludedTip = 0;
        tipAmount = 0;

        dialog.setCanceledOnTouchOutside(false);

        oneDollarBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("Simple notice:", "clicked 1 dollar");
                tipAmount = 1;
                // Example: a 1 dollar tip gives tax 0.3 and total 1.3; a 7 dollar tip gives tax
                // 2.1 and total 9.1.
                tax = getTaxForAmount(tipAmount);
                tax = (float) round(tax, 3);
                taxIncludedTip = tipAmount + tax;
                taxIncludedTip = (float) round(taxIncludedTip, 2);
                String update = "♥Tip = $" + tipAmount;
                update = update + "\nTax = $" + tax;
                update = update + "\nTotal = $" + taxIncludedTip;
                total_tv.setText(update);
                YoYo.with(Techniques.SlideInDown)
                        .duration(300)
                        .playOn(total_tv);
                oneDollarBtn.setEnabled(true);
                twodollarbtn.setEnabled(true);
                fourDollarBtn.setEnabled(true);
                sevenDollarBtn.setEnabled(true);
                tenDollarBtn.setEnabled(true);
                // All buttons are re-enabled first and then the pressed one disabled, so exactly
                // one is off after each choice.
                oneDollarBtn.setEnabled(false);

            }
        });
        twodollarbtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("Simple notice:", "clicked 2 dollar");
                tipAmount = 2;
                tax = getTaxForAmount(tipAmount);
                tax = (float) round(tax, 3);
                taxIncludedTip = tipAmount + tax;
                taxIncludedTip = (float) round(taxIncludedTip, 2);
                String update = "♥Tip = $" + tipAmount;
                update = update + "\nTax = $" + tax;
                update = update + "\nTotal = $" + taxIncludedTip;
                total_tv.setText(update);
                YoYo.with(Techniques.SlideInDown)
                        .duration(300)
                        .playOn(total_tv);
                oneDollarBtn.setEnabled(true);
                twodollarbtn.setEnabled(true);
                fourDollarBtn.setEnabled(true);
                sevenDollarBtn.setEnabled(true);
                tenDollarBtn.setEnabled(true);
                twodollarbtn.setEnabled(false);
            }
        });

        fourDollarBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                tipAmount = 4;
                Log.d("Simple notice:", "clicked 4 dollar");
                tax = getTaxForAmount(tipAmount);
                tax = (float) round(tax, 3);
                taxIncludedTip = tipAmount + tax;
                taxIncludedTip = (float) round(taxIncludedTip, 2);
                String update = "♥Tip = $" + tipAmount;
                update = update + "\nTax = $" + tax;
                update = update + "\nTotal = $" + taxIncludedTip;
                total_tv.setText(update);
                YoYo.with(Techniques.SlideInDown)
                        .duration(300)
                        .playOn(total_tv);
                oneDollarBtn.setEnabled(true);
                twodollarbtn.setEnabled(true);
                fourDollarBtn.setEnabled(true);
                sevenDollarBtn.setEnabled(true);
                tenDollarBtn.setEnabled(true);
                fourDollarBtn.setEnabled(false);
            }
        });

        sevenDollarBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                tipAmount = 7;
                Log.d("Simple notice:", "clicked 7 dollar");
                tax = getTaxForAmount(tipAmount);
                tax = (float) round(tax, 3);
                taxIncludedTip = tipAmount + tax;
                taxIncludedTip = (float) round(taxIncludedTip, 2);
                String update = "♥Tip = $" + tipAmount;
                update = update + "\nTax = $" + tax;
                update = update + "\nTotal = $" + taxIncludedTip;
                total_tv.setText(update);
                YoYo.with(Techniques.SlideInDown)
                        .duration(300)
                        .playOn(total_tv);
                oneDollarBtn.setEnabled(true);
                twodollarbtn.setEnabled(true);
                fourDollarBtn.setEnabled(true);
                sevenDollarBtn.setEnabled(true);
                tenDollarBtn.setEnabled(true);
                sevenDollarBtn.setEnabled(false);
            }
        });

        tenDollarBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                tipAmount = 10;
                Log.d("Simple notice:", "clicked 10 dollar");
                tax = getTaxForAmount(tipAmount);
                tax = (float) round(tax, 3);
                taxIncludedTip = tipAmount + tax;
                // Example: 10 gives tax 3.0 and total 13.0.
                taxIncludedTip = (float) round(taxIncludedTip, 3);
                String update = "♥Tip = $" + tipAmount;
                update = update + "\nTax = $" + tax;
                update = update + "\nTotal = $" + taxIncludedTip;
                total_tv.setText(update);
                YoYo.with(Techniques.SlideInDown)
                        .duration(300)
                        .playOn(total_tv);
                oneDollarBtn.setEnabled(true);
                twodollarbtn.setEnabled(true);
                fourDollarBtn.setEnabled(true);
                sevenDollarBtn.setEnabled(true);
                tenDollarBtn.setEnabled(true);
                tenDollarBtn.setEnabled(false);
            }
        });

        payNowBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Zero means no amount was picked yet.
                if (tipAmount == 0) {
                    YoYo.with(Techniques.Bounce)
                            .duration(400)
                            .playOn(tipButtonsHolder);
                    toast("select tip amount first");
                    return;
                }
                if (!isInternetAvailable()) {
                    toast("Check your internet connection and try again");
                    return;
                }
                dialog.dismiss();
                Log.d("Simple notice:", "clicked payNow");
                // The jar check compares the stored balance with the tip alone, without tax; on
                // that path the jar is debited and the tip granted with no transaction details.
                if (myJarCanAfford(tipAmount)) {
                    //paid from my own tip jar, no purchase needed
                    updateUserTipJar(true, tipAmount, false);
                    grantTip(null);
                } else {
                    //buy the tip amount
                    int tipAmt = (int) tipAmount;
                    // The whole-dollar amount selects the product ID; only the five offered
                    // amounts have one, and a completed purchase comes back through
                    // onProductPurchased.
                    switch (tipAmt) {
                        case 1:
                            bp.purchase(activity,"1_dollar_tip");
                            break;
                        case 2:
                            bp.purchase(activity,"2_dollar_tip");
                            break;
                        case 4:
                            bp.purchase(activity,"4_dollar_tip");
                            break;
                        case 7:
                            bp.purchase(activity,"7_dollar_tip");
                            break;
                        case 10:
                            bp.purchase(activity,"10_dollar_tip");
                            break;
                    }
                }
            }
        });


        int width = WindowManager.LayoutParams.MATCH_PARENT;

        // Slightly under half the screen height: 1000 px gives 414.
        int height = (int) (screenHeight / 2.41f);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());

        params.width = width;
        params.height = height;

        dialog.show();
        dialog.getWindow().setAttributes(params);
    }

    /**
     * Tax is 30 percent of the amount; 4 gives 1.2 before rounding.
     */
    public float getTaxForAmount(float ammt) {
        return (float) 0.3 * ammt;
    }

    /**
     * Payouts fall on the 20th: before it the answer is this month's 20th, on it "Today", after it
     * the next month's, with December wrapping to January. Example: 3 March gives "Mar 20", 25
     * December gives "Jan 20".
     */
    public String getNextPaymentDate() {
        String next = "";
        Calendar now = Calendar.getInstance();
        // Calendar months count from 0, so 1 is added to match getMonthName's 1 to 12.
        int currentMonth = now.get(Calendar.MONTH) + 1;
        int currentDay = now.get(Calendar.DAY_OF_MONTH);
        if (currentDay < 20) {
            //they must wait until this month's 20th
            next = getMonthName(currentMonth) + " 20";
        } else if (currentDay == 20) {
            next = "Today";
        } else if (currentDay > 20 && currentMonth == 12) {
            // Checked before the general case, which would otherwise ask getMonthName for 13 and
            // get an empty name.
            next = getMonthName(1) + " 20";
        } else if (currentDay > 20) {
            next = getMonthName(currentMonth + 1) + " 20";
        }
        return next;

    }

    /**
     * Maps 1 to 12 to a three-letter English abbreviation; any other value returns an empty
     * string.
     */
    public static String getMonthName(int month) {
        String monthName = "";
        switch (month) {
            case 1:
                monthName = "Jan";
                break;
            case 2:
                monthName = "Feb";
                break;
            case 3:
                monthName = "Mar";
                break;
            case 4:
                monthName = "Apr";
                break;
            case 5:
                monthName = "May";
                break;
            case 6:
                monthName = "Jun";
                break;
            case 7:
                monthName = "Jul";
                break;
            case 8:
                monthName = "Aug";
                break;
            case 9:
                monthName = "Sep";
                break;
            case 10:
                monthName = "Oct";
                break;
            case 11:
                monthName = "Nov";
                break;
            case 12:
                monthName = "Dec";
                break;
        }
        return monthName;
    }

    /**
     * Lists the shown user's tips with the last computed total and the next payout date, and shows
     * or edits the payment email on myUserObj, so both u and myUserObj must have loaded.
     */
    public void showTipJarDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tipjar_expanded);

        ListView tipsListView = (ListView) dialog.findViewById(R.id.tips_listView);
        ImageButton changeEmailBtn = (ImageButton) dialog.findViewById(R.id.edit_email_btn);
        TextView total_tv = (TextView) dialog.findViewById(R.id.tip_total_tv);
        TextView nextPaymentDateTV = (TextView) dialog.findViewById(R.id.next_payout_date_tv);
        final TextView emailTV = (TextView) dialog.findViewById(R.id.pay_email_tv);
        ArrayList<User.Tip> tips = new ArrayList<>(u.tipJar.tips.values());
        TipsLoader aL = new TipsLoader(tipsListView, tips, this);
        total_tv.setText("Total   $" + tipJarTotal);
        String nextPayoutDate = getNextPaymentDate();
        nextPaymentDateTV.setText("next payment: " + nextPayoutDate);
        String paymentsEmai = myUserObj.tipJar.paymentEmail;
        // A missing email is shown as a line of underscores.
        if (!paymentsEmai.isEmpty()) {
            emailTV.setText(paymentsEmai);
        } else {
            emailTV.setText("________");
        }

        changeEmailBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showEnterEmailDialog(myUserObj.tipJar.paymentEmail, emailTV);
            }
        });


        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        int height = (int) (screenHeight - (screenHeight / 3f));

        params.width = width;
        params.height = height;

        dialog.show();
        dialog.getWindow().setAttributes(params);
    }

    /**
     * Saving takes two presses: the first, with a valid email, only asks for confirmation, and the
     * second writes it under the user's payment email and, on success, updates myUserObj and the
     * caller's label and closes the dialog.
     */
    public void showEnterEmailDialog(String email, final TextView paymentEmailTV) {
        final Dialog framesDialog = new Dialog(this);
        framesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        framesDialog.setContentView(R.layout.dialog_email_entry);

        final TextView instructionTV = (TextView) framesDialog.findViewById(R.id.instruction_tv);
        final EditText userEmailTB = (EditText) framesDialog.findViewById(R.id.email_textbox);
        final ImageButton saveEmail = (ImageButton) framesDialog.findViewById(R.id.save_email_btn);
        userEmailTB.setText(email);
        // Reset each time the dialog opens so confirmation is always asked afresh.
        inConfirmEmailState = false;
        saveEmail.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Lowercased before validation because isAValidEmail's pattern only accepts
                // lowercase letters.
                final String emailText = userEmailTB.getText().toString().trim().toLowerCase();
                if (emailText.isEmpty()) {
                    YoYo.with(Techniques.Bounce)
                            .duration(300)
                            .playOn(userEmailTB);
                    toast("enter the email youd want your payments to be sent to");
                    return;
                }
                if (!isAValidEmail(emailText)) {
                    YoYo.with(Techniques.Bounce)
                            .duration(300)
                            .playOn(userEmailTB);
                    toast("enter a valid email");
                    return;
                }

                if (!inConfirmEmailState) {
                    inConfirmEmailState = true;
                    instructionTV.setText("Are you sure, this email is correct?");
                    YoYo.with(Techniques.ZoomInDown)
                            .duration(250)
                            .playOn(instructionTV);
                } else {
                    //first save it to the cloud asynchs then set it
                    rotateView(saveEmail, true);
                    basePaths.getNodePath(basePaths.Users, myUserName, "tipJar", "paymentEmail").setValue(emailText, new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                            rotateView(saveEmail, false);
                            // On failure the dialog stays open so the user can try again.
                            if (firebaseError != null) {
                                //somethinghapened go back and tell user
                                toast("Email could not be saved. \n check your internet connection");
                            } else {
                                myUserObj.tipJar.paymentEmail = emailText;
                                toast("Email saved");
                                paymentEmailTV.setText(emailText);
                                framesDialog.dismiss();
                            }
                        }
                    });

                }
            }
        });


        framesDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(framesDialog.getWindow().getAttributes());
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        int height = (int) (screenHeight / 3f);

        params.width = width;
        params.height = height;

        framesDialog.show();
        framesDialog.getWindow().setAttributes(params);
    }

    /**
     * Writes the payment email with no dialog and updates myUserObj only after the write succeeds.
     */
    public void saveUserEmail(final String email) {
        basePaths.getNodePath(basePaths.Users, myUserName, "tipJar", "paymentEmail").setValue(email, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null) {
                    //somethinghapened go back and tell user
                    toast("Email could not be saved. \n check your internet connection");
                } else {
                    myUserObj.tipJar.paymentEmail = email;
                }
            }
        });

    }

    /**
     * Lets the user pick between sending a saved image object or a background; each starts its
     * manager screen for a result that onActivityResult sends using the already prepared
     * pendingMessageObj.
     */
    public void showPickObjTypeDialog(final MessageObj message) {
        final Dialog confirmExitdialog = new Dialog(this);
        confirmExitdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmExitdialog.setContentView(R.layout.dialog_choose_object_type);
        Button imgObjBtn = (Button) confirmExitdialog.findViewById(R.id.img_obj_btn);
        Button bgObjBtn = (Button) confirmExitdialog.findViewById(R.id.bg_obj_btn);

        imgObjBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(Profile.this, Image_Object_Manager.class);
                startActivityForResult(i, REQUEST_CODE_INSERT_STAMP_OBJECT);
                toast("Pick an object");
                confirmExitdialog.dismiss();
            }
        });

        bgObjBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(Profile.this, BackgroundManager.class);
                startActivityForResult(i, REQUEST_CODE_PICK_BACKGROUND);
                toast("Pick a Background");
                confirmExitdialog.dismiss();
            }
        });


        int width = WindowManager.LayoutParams.MATCH_PARENT;
        int height = (int) (screenWidth / 1.5f);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(confirmExitdialog.getWindow().getAttributes());

        params.width = width;
        params.height = height;
        confirmExitdialog.show();
        confirmExitdialog.getWindow().setAttributes(params);
    }

    /**
     * Confirms logging out using a timeout warning layout, whose "still in session" button here
     * means yes. Confirming clears the stored signed-in name and cached balance, sets a flag
     * asking the service to stay down, and stops it.
     */
    public void showConfirmLogOutDialog() {
        final Dialog confirmExitdialog = new Dialog(this);
        confirmExitdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmExitdialog.setContentView(R.layout.timout_warning_dialog);

        ImageButton stillInSession = (ImageButton) confirmExitdialog.findViewById(R.id.still_in_session);
        ImageButton noLongerInSession = (ImageButton) confirmExitdialog.findViewById(R.id.no_longer_in_session);
        TextView questionTV = (TextView) confirmExitdialog.findViewById(R.id.question_tv);
        questionTV.setText("Logout? \n\n You would need to sign in again next time to use the app");

        stillInSession.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmExitdialog.dismiss();
                // finish() only schedules the close, so the clearing steps after it still run.
                finish();
                tinydb.putString("SignedInUser", "");
                tinydb.putBoolean("shutDownServiceCommanded", true);
                tinydb.putFloat("myBankTotal", 0);
                Intent i = new Intent(context, MyService.class);
                stopService(i);
            }
        });

        noLongerInSession.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                confirmExitdialog.dismiss();
            }
        });


        // Both sides come from screenWidth: 1080 px gives 830 by 720.
        int width = (int) (screenWidth / 1.3f);

        int height = (int) (screenWidth / 1.5f);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(confirmExitdialog.getWindow().getAttributes());

        params.width = width;
        params.height = height;
        confirmExitdialog.show();
        confirmExitdialog.getWindow().setAttributes(params);
    }

    /**
     * Search dialog for opening another profile; the button and the keyboard's search action both
     * call searchAndLoadProfile.
     */
    public void showSearchUserDialog() {

        searchDialog = new Dialog(this);
        searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        searchDialog.setContentView(R.layout.dialog_search_user);


        final EditText userNameBb = (EditText) searchDialog.findViewById(R.id.wanted_person_textbox);
        final ImageButton searchBtn = (ImageButton) searchDialog.findViewById(R.id.search_person_btn);
        userNameBb.setHint("Username");
        searchBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                searchAndLoadProfile(userNameBb, searchBtn);
            }
        });

        /*set done edittext to do the same as if they clicked a view,either this or the above*/
        userNameBb.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchAndLoadProfile(userNameBb, searchBtn);
                    return true;
                }
                return false;
            }
        });

        searchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {

            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(searchDialog.getWindow().getAttributes());

        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // A fifth of the screen height.
        params.height = (int) (screenHeight / 5f);

        searchDialog.show();
        searchDialog.getWindow().setAttributes(params);
    }

    public void getAndShowPassword() {
        basePaths.getNodePath(basePaths.Users, getCurrentUserName(), "password").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String pass = dataSnapshot.getValue(String.class);
                toast("Your password is:  " + pass);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Adds or removes the shown user in the signed-in user's block map both remotely, where
     * writing null deletes the entry, and in myUserObj, so the menu and preview filter change at
     * once; myUserObj must be loaded, which the menu already checks before offering these items.
     */
    public void blockUser(boolean block) {
        if (block) {
            basePaths.getNodePath(basePaths.Users, myUserName, "peopleIBlocked").child(externalUserName).setValue(Calendar.getInstance());
            myUserObj.peopleIBlocked.put(externalUserName, Calendar.getInstance());
        } else {
            basePaths.getNodePath(basePaths.Users, myUserName, "peopleIBlocked").child(externalUserName).setValue(null);
            myUserObj.peopleIBlocked.remove(externalUserName);
        }
    }

    /**
     * Looks up the lowercased, trimmed name and, if the record exists, clears the box, closes the
     * search dialog and opens that profile as a new screen; an unknown name toasts instead.
     */
    public void searchAndLoadProfile(final EditText userNameBb, final ImageButton searchBtn) {
        final String enteredName = userNameBb.getText().toString().toLowerCase().trim();
        if (enteredName.equals("")) {
            YoYo.with(Techniques.Bounce)
                    .duration(450)
                    .playOn(userNameBb);
            return;
        }
        //user enetered something, go an search
        rotateView(searchBtn, true);
        basePaths.getNodePath(basePaths.Users).child(enteredName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User u = dataSnapshot.getValue(User.class);
                rotateView(searchBtn, false);
                if (u == null) {
                    toast(enteredName + " does not exist");
                    YoYo.with(Techniques.Shake)
                            .duration(400)
                            .playOn(userNameTB);
                } else {
                    userNameBb.setText("");
                    Intent i = new Intent(Profile.this, Profile.class);
                    i.putExtra("userName", u.name);
                    searchDialog.dismiss();
                    startActivity(i);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                rotateView(searchBtn, false);
            }
        });

    }

    public void checkIfCurrentUserIsAlreadyFollowing(final String externalUSer, final ImageButton delveButton) {

    }

    /**
     * Writes a follow in both directions, under the signed-in user's peopleIFollow and the
     * target's peopleFollowingMe, each stamped with the current time that loadPeopleTab sorts by;
     * unfollow deletes both entries by writing null.
     */
    public void follow(String userToFollow, boolean doFolllow) {
        //add user to my list of subscribed people
        if (doFolllow) {
            basePaths.getNodePath(basePaths.Users, myUserName, "peopleIFollow").child(userToFollow).setValue(Calendar.getInstance());
            basePaths.getNodePath(basePaths.Users, userToFollow, "peopleFollowingMe").child(myUserName).setValue(Calendar.getInstance());
            myUserObj.peopleIFollow.put(externalUserName, Calendar.getInstance());
            isInternetAvailable();
        } else {
            basePaths.getNodePath(basePaths.Users, myUserName, "peopleIFollow").child(userToFollow).setValue(null);
            basePaths.getNodePath(basePaths.Users, userToFollow, "peopleFollowingMe").child(myUserName).setValue(null);
            myUserObj.peopleIFollow.remove(externalUserName);
        }
    }

    /**
     * A single "Copy" item places the message text on the clipboard as plain text.
     */
    private void showPopupMenuforCopy(View v, final String text) {
        popupMenu = new PopupMenu(context, v);

        popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, "Copy");

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        ClipboardManager clipboard = (ClipboardManager) getSystemService
                                (Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("LearnStationMessage", text);
                        clipboard.setPrimaryClip(clip);
                        break;
                }
                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * Shares a chat photo only when dicasso already holds its URI; the bitmap is fetched off the
     * main thread, saved as a temp PNG with a random four-character name, and handed to shareImage
     * back on the main thread.
     */
    private void showPopupMenuforShare(View v, final String imageFileID) {
        popupMenu = new PopupMenu(context, v);

        popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, "Share");

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        //share the image with imageFileID
                        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                            @Override
                            public void doOnBackground() {
                                Uri imageUri = dicasso.uriHashMap.get(imageFileID);
                                Bitmap imageBm = null;
                                if (imageUri == null) {
                                    return;
                                }
                                try {
                                    // Picasso's get() blocks, which is why this runs on a
                                    // background job.
                                    imageBm = Picasso.with(context).load(imageUri).get();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (imageBm == null) {
                                    toast("image not found");
                                    return;
                                }
                                String path = tinydb.putImage(".ToonHive/Temp/SharedObjects", "object_" + getRandomSring(4) + ".png", imageBm);
                                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                    @Override
                                    public void doInUIThread() {
                                        shareImage(path, "");
                                    }
                                });
                            }
                        });
                        break;
                }
                return true;
            }
        });

        popupMenu.show();
    }

    public void shareImage(String imagePath, String caption) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        // The file is exposed as a content URI under the package name plus ".provider", which must
        // match a FileProvider the app declares; the read grant lets the chosen app open it.
        Uri bmpUri = FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".provider", new java.io.File(imagePath));
        sharingIntent.setType("image/*");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, caption);
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        startActivity(Intent.createChooser(sharingIntent, "Share via.."));

    }

    /**
     * Full-screen zoomable view of a stored image, loaded without fitting and centred inside;
     * dismissing recycles whatever enlargedPhotoBm holds.
     */
    public void showEnlargeDialogForChat(String imageFileID) {
        final Dialog adjustBoundsdialog = new Dialog(this);
        adjustBoundsdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        adjustBoundsdialog.setContentView(R.layout.enlarge_image_dialog);
        PhotoView iv = (PhotoView) adjustBoundsdialog.findViewById(R.id.iv_photo);

        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        dicasso.setImageNoFitOntoDc(imageFileID, iv);

        adjustBoundsdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                recycleBitmap(enlargedPhotoBm);
            }
        });


        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(adjustBoundsdialog.getWindow().getAttributes());
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        int height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = width;
        params.height = height;

        adjustBoundsdialog.show();
        adjustBoundsdialog.getWindow().setAttributes(params);
    }

    /**
     * Preview of an image object someone sent in chat. Importing an unpublished one saves its
     * image locally under a new 8-character ID and puts that ID first in the "imageObjectsIds"
     * list; a published one is opened in the tools screen from its JSON instead.
     */
    public void showConfirmImageObjectImportDialog(final ImageObject io) {
        final Dialog confirmExitdialog = new Dialog(this);
        confirmExitdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmExitdialog.setContentView(R.layout.dialog_confirm_object_import);

        ImageButton pickStamp = (ImageButton) confirmExitdialog.findViewById(R.id.still_in_session);
        ImageButton dismissButton = (ImageButton) confirmExitdialog.findViewById(R.id.no_longer_in_session);
        final DynamicHeightImageView imagePreview = (DynamicHeightImageView) confirmExitdialog.findViewById(R.id.newlayerPreview);

        // Only the two buttons close it, so the import choice is always explicit.
        confirmExitdialog.setCanceledOnTouchOutside(false);

        // The preview download may dismiss the dialog with a toast if the image is not available
        // yet.
        loadImageOntoDynamicImageVIew(io.imageFileID, confirmExitdialog, imagePreview);
        imagePreview.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showEnlargeDialogForChat(io.imageFileID);
            }
        });
        pickStamp.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmExitdialog.dismiss();
                if (!io.published) {
                    //not published, so save a local copy and import it
                    AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                        @Override
                        public void doOnBackground() {
                            ImageObject object = io;
                            // The received object is given a fresh local ID and path before being
                            // stored under that ID.
                            object.ID = getRandomSring(8);
                            String path = saveAndGetImageObjectPath(object);
                            object.imagePath = path;
                            tinydb.putObject(object.ID, object);
                            ArrayList<String> imagesObjectsIDs = tinydb.getListString("imageObjectsIds");
                            // Inserted at the front so the newest import lists first.
                            imagesObjectsIDs.add(0, object.ID);
                            tinydb.putListString("imageObjectsIds", imagesObjectsIDs);
                            toast("imported");
                        }
                    });
                } else {
                    //published, so show it in the toolbox
                    Intent in = new Intent(Profile.this, ToolBox.class);
                    in.putExtra("ToolType", "imageObjects");//isntead of enum that doesnt translates to JSON
                    in.putExtra("Action", "showAnObject");
                    String objJson = new Gson().toJson(io);
                    in.putExtra("objectJson", objJson);
                    startActivity(in);
                }
            }
        });

        dismissButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                confirmExitdialog.dismiss();
            }
        });


        int width = WindowManager.LayoutParams.MATCH_PARENT;
        int height = (int) (screenHeight / 2f);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(confirmExitdialog.getWindow().getAttributes());

        params.width = width;
        params.height = height;
        confirmExitdialog.show();
        confirmExitdialog.getWindow().setAttributes(params);
    }

    /**
     * Same flow as the image-object dialog, but for backgrounds: stored under "BgObjectsIds" and
     * shown in the tools screen with the background type.
     */
    public void showConfirmBackgroundObjectImportDialog(final BackgroundObject io) {
        final Dialog confirmExitdialog = new Dialog(this);
        confirmExitdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmExitdialog.setContentView(R.layout.dialog_confirm_object_import);

        ImageButton pickStamp = (ImageButton) confirmExitdialog.findViewById(R.id.still_in_session);
        ImageButton dismissButton = (ImageButton) confirmExitdialog.findViewById(R.id.no_longer_in_session);
        final DynamicHeightImageView imagePreview = (DynamicHeightImageView) confirmExitdialog.findViewById(R.id.newlayerPreview);

        confirmExitdialog.setCanceledOnTouchOutside(false);

        loadImageOntoDynamicImageVIew(io.imageFileID, confirmExitdialog, imagePreview);
        imagePreview.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showEnlargeDialogForChat(io.imageFileID);
            }
        });
        pickStamp.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmExitdialog.dismiss();
                if (!io.published) {
                    //not published, so save a local copy and import it
                    AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                        @Override
                        public void doOnBackground() {
                            BackgroundObject object = io;
                            object.ID = getRandomSring(8);
                            String path = saveAndGetBackgroundObjectPath(object);
                            object.imagePath = path;
                            tinydb.putObject(object.ID, object);
                            ArrayList<String> imagesObjectsIDs = tinydb.getListString("BgObjectsIds");
                            imagesObjectsIDs.add(0, object.ID);
                            tinydb.putListString("BgObjectsIds", imagesObjectsIDs);
                            toast("imported");
                        }
                    });
                } else {
                    //published, so show it in the toolbox
                    Intent in = new Intent(Profile.this, ToolBox.class);
                    in.putExtra("ToolType", "backgroundObjects");//isntead of enum that doesnt translates to JSON
                    in.putExtra("Action", "showAnObject");
                    String objJson = new Gson().toJson(io);
                    in.putExtra("objectJson", objJson);
                    startActivity(in);
                }
            }
        });

        dismissButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                confirmExitdialog.dismiss();
            }
        });


        int width = WindowManager.LayoutParams.MATCH_PARENT;
        int height = (int) (screenHeight / 2f);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(confirmExitdialog.getWindow().getAttributes());

        params.width = width;
        params.height = height;
        confirmExitdialog.show();
        confirmExitdialog.getWindow().setAttributes(params);
    }

    /**
     * Returns null when dicasso has no URI for the image yet, an empty string when the download
     * fails, otherwise the path of a PNG saved in a folder named after the object ID. Picasso's
     * get() blocks, so this must run off the main thread.
     */
    public String saveAndGetImageObjectPath(ImageObject io) {
        Uri imageUri = dicasso.uriHashMap.get(io.imageFileID);
        Bitmap bm = null;
        if (imageUri == null) {
            return null;
        }
        try {
            bm = Picasso.with(Profile.this.context).load(imageUri).get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bm != null) {
            String newImageName = "ImageObject-" + io.ID + ".png";
            String folderName = ".ToonHive/ImageObjects/imageObj-" + io.ID;
            String path = tinydb.putImage(folderName, newImageName, bm);
            return path;
        }
        return "";
    }

    /**
     * Background counterpart of saveAndGetImageObjectPath with the same null, empty and path
     * results.
     */
    public String saveAndGetBackgroundObjectPath(BackgroundObject io) {
        Uri imageUri = dicasso.uriHashMap.get(io.imageFileID);
        Bitmap bm = null;
        if (imageUri == null) {
            return null;
        }
        try {
            bm = Picasso.with(Profile.this.context).load(imageUri).get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bm != null) {
            String newImageName = "Background-" + io.ID + ".png";
            String folderName = ".ToonHive/Backgrounds/Background-" + io.ID;
            String path = tinydb.putImage(folderName, newImageName, bm);
            return path;
        }
        return "";
    }

    /**
     * Downloads the image off the main thread only to learn its shape: wider than tall fills the
     * width, otherwise it fills the height, centred in both cases. The dialog is closed with a
     * toast when the URI is unknown or the download fails.
     */
    public void loadImageOntoDynamicImageVIew(final String imageFileID, final Dialog dialog, final ImageView imageView) {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                Uri imageUri = dicasso.uriHashMap.get(imageFileID);
                if (imageUri == null) {
                    dialog.dismiss();
                    toast("image is still loading..");
                    return;
                }
                Bitmap imageBm = null;
                try {
                    imageBm = Picasso.with(context).load(imageUri).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (imageBm == null) {
                    dialog.dismiss();
                    toast("image could not be loaded");
                    return;
                }
                final FrameLayout picFrame = (FrameLayout) dialog.findViewById(R.id.insert_preview_holder);
                final FrameLayout.LayoutParams p;
                if (imageBm.getWidth() > imageBm.getHeight()) {
                    p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                } else {
                    p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                }
                // Layout changes and the final image load are posted to the main thread.
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        p.gravity = Gravity.CENTER;
                        imageView.setLayoutParams(p);
                        picFrame.setLayoutParams(p);
                        dicasso.setImageOntoDc2(imageFileID, imageView);
                    }
                });
            }
        });
    }

    public boolean isAValidEmail(String email) {
        String regex = "^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$";
        Pattern p = Pattern.compile(regex);
        return p.matcher(email).matches();
    }

    /**
     * Loads the picked image, turns it upright from its EXIF orientation and offers a square crop.
     * Accepting overwrites the original file with the crop, then either sets and uploads it as the
     * profile picture or attaches it to pendingMessageObj and uploads it, according to
     * "imageRequestReason".
     */
    public void showCropDialog(String imageFullPath) {
        final String imagePath = imageFullPath;
        final Dialog inputDialog = new Dialog(this);
        inputDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        inputDialog.setContentView(R.layout.crop_dialog);
        ImageButton accept_crop = (ImageButton) inputDialog.findViewById(R.id.accept_crop);
        ImageButton rotate_button = (ImageButton) inputDialog.findViewById(R.id.rotate_image_btn);
        final CropImageView cropImageView = (CropImageView) inputDialog.findViewById(R.id.CropImageView);
        importedImageBm = tinydb.getImage(imagePath);
        // Camera pictures may be stored sideways with an orientation tag, so the bitmap is rotated
        // before the user crops it.
        importedImageBm = fixRotateImageHaveingPath(imagePath, importedImageBm);


        //show pic to user
        recycleBitmap(cropImageView.mBitmap);
        // Equal sides keep the crop square.
        cropImageView.setAspectRatio(10, 10);
        cropImageView.setImageBitmap(importedImageBm);

        accept_crop.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (croppingImage)//this is as a result of the fact that i have to crop the image asynch, and the button press could be called twice
                    return;
                rotateView(accept_crop, true);
                // Set before the asynchronous crop starts and cleared only after the file is
                // written, so a second tap is ignored.
                croppingImage = true;
                cropImageView.cropImage(false, new CropImageView.OnCropCompleteListener() {
                    @Override
                    public void onComplete(final Bitmap bitmap) {
                        //replace the uncropped image with the cropped one
                        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {

                            @Override
                            public void doOnBackground() {
                                //put the new one
                                tinydb.deleteImage(imagePath);
                                // The crop replaces the picked file at the same path, so
                                // croppedImagePath is simply that path.
                                tinydb.putImageWithFullPath(imagePath, bitmap);
                                croppedImagePath = imagePath;
                                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                    @Override
                                    public void doInUIThread() {
                                        inputDialog.dismiss();
                                        croppingImage = false;
                                        // The listener is removed so a late tap cannot save again
                                        // after the dialog closes.
                                        accept_crop.setOnClickListener(null);


                                        //set it as the profile pic and upload it, or send it as a message attachment
                                        if (tinydb.getString("imageRequestReason").equals("profilePicture")) {
                                            userPic.setImageBitmap(bitmap);
                                            uploadPicToDrive();
                                        } else{
                                            recycleBitmap(bitmap);
                                            rotateView(sendMessageNowBtn, true);
                                            pendingMessageObj.localPath = croppedImagePath;
                                            pendingMessageObj.photoWidth = bitmap.getWidth();
                                            pendingMessageObj.photoHeight = bitmap.getHeight();
                                            startUploadingAttachedPicForMessaging(pendingMessageObj);
                                        }
                                        rotateView(accept_crop, false);
                                    }
                                });
                            }
                        });
                    }
                });

            }
        });

        rotate_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (croppingImage)//this is as a result of the fact that i have to crop the image asynch, and the button press could be called twice
                    return;
                // Each tap turns the image a quarter turn; ignored while a crop is being saved.
                cropImageView.rotateImage(90);
            }
        });

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(inputDialog.getWindow().getAttributes());
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = width;
        params.height = height;
        inputDialog.show();
        inputDialog.getWindow().setAttributes(params);
    }

    /**
     * Turns pendingMessageObj into an object transfer: the object's image becomes the attachment
     * with its size read from the local file, the marker text tells receivers how to read
     * extraData, and the object's JSON is carried in extraData before the upload sends it.
     */
    public void sendImageObject(ImageObject io) {
        rotateView(sendMessageNowBtn, true);
        Bitmap previewBm = tinydb.getImage(io.imagePath);
        pendingMessageObj.localPath = io.imagePath;
        pendingMessageObj.photoWidth = previewBm.getWidth();
        pendingMessageObj.photoHeight = previewBm.getHeight();
        pendingMessageObj.message = "*object_transfer: Image_Object*";
        pendingMessageObj.extraData = new Gson().toJson(io);
        recycleBitmap(previewBm);
        startUploadingAttachedPicForMessaging(pendingMessageObj);
    }

    /**
     * Background counterpart of sendImageObject with its own marker text.
     */
    public void sendBackgroundObject(BackgroundObject io) {
        rotateView(sendMessageNowBtn, true);
        Bitmap previewBm = tinydb.getImage(io.imagePath);
        pendingMessageObj.localPath = io.imagePath;
        pendingMessageObj.photoWidth = previewBm.getWidth();
        pendingMessageObj.photoHeight = previewBm.getHeight();
        pendingMessageObj.message = "*object_transfer: Background_Object*";
        pendingMessageObj.extraData = new Gson().toJson(io);
        recycleBitmap(previewBm);
        startUploadingAttachedPicForMessaging(pendingMessageObj);
    }


    /**
     * Reads a 1-based index printed in a row's text view and returns it 0-based; "3" gives 2.
     * Non-numeric text throws NumberFormatException.
     */
    public int getWidgetIndex(View convertView) {
        TextView tv = (TextView) convertView.findViewById(R.id.widget_index_textview);
        String m = tv.getText().toString();
        int i = Integer.valueOf(m);
        return i - 1;
    }


    /**
     * Converts an adapter position into a child index among the visible rows. Example: position 12
     * with first visible 10 and one header gives 3.
     */
    public int getActualPositionMiniLV(ListView lv, int pos) {
        int firstVis = lv.getFirstVisiblePosition();
        int hcount = lv.getHeaderViewsCount();
        return pos - (firstVis - hcount);
    }

    /**
     * Compares with the stored balance, not the myBankTotal field; an equal amount counts as
     * affordable.
     */
    public boolean myJarCanAfford(float amount) {
        return tinydb.getFloat("myBankTotal") >= amount;
    }

    /**
     * Posts to the main thread so background jobs and callbacks can call it directly; shown long
     * and centred.
     */
    public void toast(final String theText) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast t = Toast.makeText(context, theText, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        });
    }

    /**
     * After camera permission is granted, marks the next picked image as a profile picture and
     * opens a camera-or-gallery chooser; a denial does nothing.
     */
    public void requestCameraPermisionAndGetPicture() {
        Permissions.check(this, new String[]{Manifest.permission.CAMERA}, "Please provide File permission so this app can capture a photo for your profile ...",
                new Permissions.Options().setRationaleDialogTitle("Info").setSettingsDialogTitle("Warning"), new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        tinydb.putString("imageRequestReason", "profilePicture");
                        EasyImage.configuration(context)
                                .setImagesFolderName(".ToonHive/ProfilePic")
                                .saveInRootPicturesDirectory();
                        EasyImage.openChooserWithGallery(activity, "Get picture from", 0);
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {

                    }
                });
    }

    /**
     * Rotates the bitmap by 90, 180 or 270 degrees to match the file's EXIF orientation tag; other
     * tags, including mirrored ones, and unreadable files return it unchanged.
     */
    public Bitmap fixRotateImageHaveingPath(String imagePath, Bitmap bitmap) {
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
            return bitmap;
        }
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = rotateBitmap(bitmap, 90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = rotateBitmap(bitmap, 180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = rotateBitmap(bitmap, 270);
                break;
        }
        return bitmap;
    }

    /**
     * Returns a new, filtered bitmap of the whole source rotated by angle; width and height swap
     * for 90 or 270.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Hides the soft keyboard only when some view has focus, since the window token comes from
     * that view.
     */
    private void hideKeyboard() {   // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Progress listener for Google API client media uploads: shows the shared progressBar when
     * initiation starts, sets it as a percentage while media is sent and hides it on completion.
     * Bar changes are posted to the main thread.
     */
    public class CustomProgressListener implements MediaHttpUploaderProgressListener {
        @Override
        public void progressChanged(final MediaHttpUploader uploader) throws IOException {
            uploader.getProgress();
            switch (uploader.getUploadState()) {

                case INITIATION_STARTED:
                    Log.d("Simple notice:", "Zip Initiation has started!");
                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                        @Override
                        public void doInUIThread() {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    });
                    break;
                case INITIATION_COMPLETE:
                    Log.d("Simple notice:", "Zip Initiation is complete!");
                    break;
                case MEDIA_IN_PROGRESS:
                    Log.d("Simple notice:", "prog:  " + uploader.getProgress());
                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                        @Override
                        public void doInUIThread() {
                            try {
                                // getProgress is a fraction from 0 to 1, so 0.4 sets the bar to
                                // 40.
                                progressBar.setProgress((int) (uploader.getProgress() * 100));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                case MEDIA_COMPLETE:
                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                        @Override
                        public void doInUIThread() {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                    Log.d("Simple notice:", "upload complete");
                    break;
                default:
                    break;
            }
        }
    }



    /**
     * Blocks the calling thread for the given milliseconds; an interrupt is printed and swallowed.
     */
    public void sleepThread(int length) {
        try {
            Thread.sleep(length);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds half up at the given number of decimals through a BigDecimal made from the double's
     * exact binary value. Example: round(4.25, 1) gives 4.3; a negative precision throws
     * IllegalArgumentException.
     */
    public static double round(double value, int precision) {
        if (precision < 0)
            throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(precision, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    //call this when loading images
    public void rotateView(final View v, boolean rotate) {
        // Spins v endlessly, one turn every 350 ms about its centre, until called with false; both
        // paths post to the main thread so callbacks on any thread can use it.
        if (rotate) {
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    float anchorX = v.getWidth() / 2f;
                    float anchorY = v.getHeight() / 2f;
                    // The pivot is in the view's own pixels, taken when the job runs.
                    RotateAnimation refresh = new RotateAnimation(0, 360, anchorX, anchorY);
                    refresh.setRepeatCount(Animation.INFINITE);
                    refresh.setDuration(350);
                    v.startAnimation(refresh);
                }
            });
        } else {
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    v.clearAnimation();
                }
            });
        }
    }

    public float DpToPixel(float dp) {
        Resources r = context.getResources();
        // Scales by densityDpi over 160, the baseline density. Example: 3 dp at 480 dpi gives 9
        // px.
        float px = dp * (r.getDisplayMetrics().densityDpi / 160f);
        return px;
    }

    /**
     * MIME type for the URL's file extension, or null when there is none or it is unknown.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Same result as getRandomSring(8).
     */
    public String getEightRandomSring() {
        String id = UUID.randomUUID().toString();
        int length = 8;
        id = id.substring(0, length);
        return id;
    }

    /**
     * Reads the default display's size in pixels through the older Display getters.
     */
    private void getScreenDimensions() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenWidth = display.getWidth();  // deprecated
        screenHeight = display.getHeight();  // deprecated
    }

    /**
     * Reads the signed-in name through a TinyDB class from a different package than the tinydb
     * field; an empty stored name returns null.
     */
    public String getCurrentUserName() {
        com.alroza.flipplanet.util.TinyDB tinydb = new com.alroza.flipplanet.util.TinyDB(getApplicationContext());
        String name = tinydb.getString("SignedInUser");
        if (name.isEmpty()) return null;
        return name;
    }

    /**
     * Offers plain-text sharing through the system chooser.
     */
    public void shareText(String subject, String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(sendIntent, "Share"));
    }

    /**
     * Null-safe; a recycled bitmap must not be drawn afterwards.
     */
    public void recycleBitmap(Bitmap bm) {
        if (bm != null) {
            bm.recycle();
        }
    }

    /**
     * Overwrites the whole user node with userObj, so changes written elsewhere since it was read
     * are replaced; the name is passed to checkForInvalidKey before it is used as the key.
     */
    public void updateUserObj(User userObj) {
        Firebase usersNode = basePaths.getNodePath(basePaths.Users);
        BasePaths.checkForInvalidKey(userObj.name);
        usersNode.child(userObj.name).setValue(userObj);
    }

    public BaasUser getCurrentUser() {
        return BaasUser.current();
    }


    /**
     * Static, so it reflects whichever Profile instance was started or stopped last.
     */
    public static boolean active = false;

    /**
     * True only when there is an active network that reports itself connected.
     */
    private boolean isInternetAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        return isConnected;
    }

    /**
     * Records a tip from the signed-in user to externalUserName twice, in the giver's givings log
     * and the receiver's tip jar, using the dialog's tipAmount; transactionDetails is null when
     * the jar paid.
     */
    public void grantTip(TransactionDetails transactionDetails) {
        toast("Tip succesfull\nThankYou ♥");
        YoYo.with(Techniques.Pulse)
                .duration(300)
                .playOn((View) tipButton.getParent());
        User.Tip tip = new User.Tip(myUserName, externalUserName, tipAmount, transactionDetails);
        basePaths.getNodePath(basePaths.Users, myUserName, "givingsLogJar", "tips").push().setValue(tip);
        basePaths.getNodePath(basePaths.Users, externalUserName, "tipJar", "tips").push().setValue(tip);
    }


}
