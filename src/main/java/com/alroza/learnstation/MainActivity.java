/*
 * Hosts the home screen of question lists and hands control straight to ToonManager, finishing
 * itself as soon as that returns. onCreate builds the views and reads the stored user name from
 * TinyDB. It starts loading the matching User from Firebase, then opens ToonManager for result.
 * Tab changes, search and the session-join dialog all issue single-value Firebase reads and apply
 * their results in callbacks, often via AsyncJob. The shared fields currentSubject, u, myUserName
 * and joiningSession carry state between those callbacks. Sign-in flows return through
 * onActivityResult, which branches on the request code passed to startActivityForResult.
 */
package com.alroza.learnstation;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasUser;
import com.baasbox.android.ExceptionHandler;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.ToolBox;
import com.alroza.flipplanet.ToonManager;
import com.alroza.flipplanet.util.BackgroundObject;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.LiveData;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.learnstation.util.AsyncJob;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.learnstation.util.FileDriver;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.QuestionsLoader;
import com.alroza.learnstation.util.Subjects;
import com.alroza.learnstation.util.TinyDB;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.GenericTypeIndicator;
import com.firebase.client.ValueEventListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.ViewPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.ViewPagerItems;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.UUID;

import me.xdrop.fuzzywuzzy.FuzzySearch;

public class MainActivity extends Activity{
	
	/**
	 * Item IDs for the two entries of the session popup menu, matched in its click switch.
	 */
	private static final int TWO = 2;

	private static final int ONE = 1;

	/**
	 * Filled once by getScreenDimensions in onCreate; the dialogs size their height as a fraction
	 * of screenHeight.
	 */
	public int screenWidth, screenHeight;
	
	/**
	 * Holds the application context rather than the activity, so toasts, TinyDB and PopupMenu
	 * built from it are not tied to this activity's window.
	 */
	public Context context;
	
	TinyDB tinydb;

	/**
	 * Set only by the callback in loadUserThenStartServiceIfUserIsOnline and stays null until then
	 * or if the user node is missing. The Following tab checks for null, but handleSubscription
	 * and saveUserEmail dereference it directly.
	 */
	User u;
	
	BasePaths basePaths;
	
	/**
	 * Empty string when no user name is stored; refreshed in onCreate and after each sign-in or
	 * editor return in onActivityResult.
	 */
	String myUserName;
	
	FileDriver driver;
	
	SmartTabLayout viewPagerTab;
	
	ImageButton openBlackBoardBtn,searchToonsBtn,openProfileBtn,cancelSearch, addQuestionBtn;
	
	/**
	 * Subject of the selected tab. loadTabQuestions compares late results against it so that a
	 * slow reply for an old tab is discarded.
	 */
	String currentSubject;
	
	
	TextView titleTV;
	
	ToolTipRelativeLayout toolTipRelativeLayout;
	
	Dicasso dicasso;
	
	QuestionsLoader questionsLoader;
	
	ListView lV;
	
	/**
	 * Stops the touch listener on queryTextBox from stacking a second search dialog; cleared again
	 * in the dialog's dismiss listener.
	 */
	boolean searchDialogShown;
	
	Dialog searchDialog;
	
	ImageView menuBtn;
	
	public static final int MENU_SEARCH_QUESTION = 700;

	LinearLayout queryLayout;
	
	EditText queryTextBox;
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult picks its branch by
	 * comparing against these values.
	 */
	private static final int SIGN_IN_THEN_LAUNCH_BLACK_BOARD = 300;
	public static final int SIGN_IN_THEN_LOAD_TAB = 400;

	private static final int LAUNCH_BLACK_BOARD = 500;
	private static final int LAUNCH_EDITOR = 600;
	private final int OPEN_TOON_MANAGER = 800;
	Activity activity;		
	/**
	 * Set when "Create session" is chosen while signed out, and read and cleared once in
	 * onActivityResult after SIGN_IN_THEN_LAUNCH_BLACK_BOARD returns.
	 */
	boolean wasTryingToCreateAquestionThenLaunchBoard; //flag
	
	/**
	 * True while a session lookup is in flight, so repeated taps on either join button return
	 * early; each lookup callback clears it.
	 */
	boolean joiningSession;
	
	private FirebaseAnalytics mFirebaseAnalytics;
	
	private PopupMenu popupMenu;
	
	/**
	 * Maps ViewPager position to subject name; positions must match the order tabs are added to
	 * the adapter, since onPageSelected looks subjects up by index.
	 */
	HashMap<Integer, String> indexMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // A second launch into an existing task finishes at once, before any setup; onDestroy
        // repeats the same check so such an instance skips cleanup.
        if(!isTaskRoot()){
			finish();
			return;
	    }
		basePaths = new BasePaths();
		
		setContentView(R.layout.activity_main);
		context = getApplicationContext();
		activity = this;
		getScreenDimensions();
		
		tinydb = new TinyDB(context);
		LiveData.getInstance(context).transferStockObjects();
		
		titleTV = (TextView) findViewById(R.id.toon_hive_title_tv);
		addQuestionBtn = (ImageButton) findViewById(R.id.add_question_btn);
		openProfileBtn = (ImageButton) findViewById(R.id.show_sessions_btn);
		openBlackBoardBtn = (ImageButton) findViewById(R.id.launch_editor_btn);
		searchToonsBtn = (ImageButton) findViewById(R.id.search_toons);
		cancelSearch = (ImageButton) findViewById(R.id.close_search_button);
		menuBtn = (ImageView) findViewById(R.id.menu_button);
		toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
		
		lV = (ListView) findViewById(R.id.questions_listView);
		dicasso = Dicasso.getInstance(tinydb,context);
		
		viewPagerTab = (SmartTabLayout)findViewById(R.id.viewpagertab);
		queryLayout = (LinearLayout) findViewById(R.id.search_query_layout);
		queryTextBox = (EditText) findViewById(R.id.search_query_tb);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// Every list shown on screen, whether tab, Following or search, is fed through this one
		// loader bound to lV.
		questionsLoader = new QuestionsLoader(lV, this, dicasso);
		searchDialogShown = false; 
				
		wasTryingToCreateAquestionThenLaunchBoard = false;
		joiningSession = false;
		
		
		// ===== show tips =====
		
		if(!tinydb.getBoolean("tipsHasShownOnMainActivity")){
			// The tooltip appears only on the first run because the flag is written right after it
			// is shown.
			toolTipRelativeLayout.setVisibility(View.VISIBLE);
			showToolTip(openBlackBoardBtn, "Create", Color.parseColor("#62b4f5"));
			
			tinydb.putBoolean("tipsHasShownOnMainActivity", true);
		}
		
		//=== pre check, load user if any 
		boolean initialLaunchHasRan = tinydb.getBoolean("initialLaunchHasRan");


		// getCurrentUserName builds a new TinyDB and reads it on every call; a non-null result
		// means a name was stored by a completed account upload.
		if(getCurrentUserName()!=null){
			myUserName = getCurrentUserName();
			// Asynchronous: u stays null until the Firebase read returns, so code reached before
			// then must not assume a loaded user.
			loadUserThenStartServiceIfUserIsOnline();
		}else{
			myUserName = "";
		}
		String toonToEdit = "";

		// Both branches open ToonManager with OPEN_TOON_MANAGER, and onActivityResult finishes
		// this activity when it comes back. Only the first-run branch also forces the raw canvas
		// flag and passes "new" as toon_to_edit.
		if(!initialLaunchHasRan){
			tinydb.putBoolean("ForceUseRawCanvas", true);
			Intent j = new Intent(activity,ToonManager.class);
			toonToEdit = "new";
			j.putExtra("toon_to_edit", toonToEdit);
			startActivityForResult(j, OPEN_TOON_MANAGER);
		}else{
			Intent j = new Intent(MainActivity.this, ToonManager.class);
			startActivityForResult(j, OPEN_TOON_MANAGER);
		}
		//=== version code check
		checkVersionCode();	
		
		
		indexMap = new HashMap<Integer, String>();

		ViewPagerItemAdapter adapter = new ViewPagerItemAdapter(ViewPagerItems.with(this)
				.add(Subjects.Best, R.layout.custom_tab)
				.add(Subjects.All,R.layout.custom_tab)
				.add(Subjects.Following, R.layout.custom_tab)
				.add(Subjects.America, R.layout.custom_tab)
				.add(Subjects.Europe, R.layout.custom_tab)
				.add(Subjects.Asia, R.layout.custom_tab)
				.add(Subjects.Africa, R.layout.custom_tab) 
				.create());
		// Keys 0 to 6 mirror the seven adapter entries above. A tab added without a matching key
		// would make indexMap.get return null and currentSubject.equals throw in onPageSelected.
		indexMap.put(0, Subjects.Best);
		indexMap.put(1, Subjects.All);
		indexMap.put(2, Subjects.Following);
		indexMap.put(3, Subjects.America);
		indexMap.put(4, Subjects.Europe);
		indexMap.put(5, Subjects.Asia);
		indexMap.put(6, Subjects.Africa);

		ViewPager viewPager =  (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(adapter);
		
		// This local shadows the field but resolves the same view ID, so the page listener set on
		// the field in setListeners still fires for this pager.
		SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
		viewPagerTab.setViewPager(viewPager);
		
		// Matches position 0 of the pager, which is where it opens.
		currentSubject = Subjects.Best;
		
		// The first tab's questions and the edit-button flash are only scheduled after the
		// first-run flag is set; on the first run ToonManager is opened instead.
		if(initialLaunchHasRan){
			waitAndLoadAllQuestions();
			waitAndFlashEditButton();
		}

		
		setTypeFace();
		setListeners();
		
		// Wrapped so that an exception while queuing the status check cannot abort onCreate after
		// the UI is already built.
		try{
			resetUserStatusIfWronglyOffline();
		}catch(Exception e){
			e.printStackTrace();
		}
		

		
	}

	/**
	 * Runs five independent repair passes for one user; each starts its own Firebase reads and
	 * finishes in its own callbacks with no ordering between them.
	 */
	public void fixOtherThings(final User u){
		fixUser(u);
		fixUserImageObjects(u.name);
		fixUserBgObjects(u.name);
		fixUserSoundClips(u.name);
		fixUserVoiceFilters(u.name);
	}
	
	/**
	 * Rebuilds u.askedQuestionsIDs from every ID listed under Questions/All that contains the user
	 * name followed by "-". Each match is inserted at index 0, so the list ends in reverse order.
	 * For user "ann" and IDs ["ann-question-1","bob-question-1","ann-question-2"], the stored list
	 * becomes ["ann-question-2","ann-question-1"] with toonTotalCount 2. The test is a substring
	 * match, not a prefix match.
	 */
	public void fixUser(final User u){
		
		// currentSubject is overwritten with "All" here even though the selected tab does not
		// change.
		currentSubject = "All";
		basePaths.getNodePath(basePaths.Questions, "All").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(final DataSnapshot snapshot) {
				AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
					
					@Override
					public void doOnBackground() {
						if(snapshot!=null){
							int size = (int) snapshot.getChildrenCount();
							ArrayList<String> allQuestionsIDs = new ArrayList<String>(size);
							for(DataSnapshot datas : snapshot.getChildren()){
								// Each child value under Questions/All is cast to String, so every
								// entry there is expected to be a plain ID string.
								allQuestionsIDs.add((String)datas.getValue()); 
							}
							u.askedQuestionsIDs = new ArrayList<>();
							for(String askedQuestion : allQuestionsIDs){
								if(askedQuestion.contains(u.name+"-")){
									u.askedQuestionsIDs.add(0, askedQuestion);
									Firebase ref = basePaths.getNodePath(basePaths.Users, u.name);
									// The whole list and count are written after each match, so
									// the last write carries the full result; if nothing matches,
									// nothing is written.
									ref.child("askedQuestionsIDs").setValue(u.askedQuestionsIDs);
									ref.child("toonTotalCount").setValue(u.askedQuestionsIDs.size());
								}
							}
						}
					}
				});
			}
			
			@Override
			public void onCancelled(FirebaseError arg0) {}
		});
		
	}
	
	/**
	 * Two-level scan of image objects. It first reads the index map under ImageObjects/All, then
	 * reads each object under ImageObjects/Objects. IDs of objects whose creatorName equals
	 * theUser are recorded as key and value under the user's myImageObjectsIDs. Repeated runs
	 * overwrite the same keys, so no duplicates build up.
	 */
	public void fixUserImageObjects(final String theUser){
		final Firebase ref = basePaths.getNodePath(basePaths.ImageObjects, "All");
		ref.addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				// The single-value listener is also detached explicitly before the per-object
				// reads are started.
				ref.removeEventListener(this);
				GenericTypeIndicator<HashMap<String,String>> t = new GenericTypeIndicator<HashMap<String,String>>() {};
				HashMap<String,String> imageObjectIDs = snapshot.getValue(t);
				ArrayList<String> allImageIDs = new ArrayList<String>();
				allImageIDs.addAll(imageObjectIDs.values());
				for(String imageID : allImageIDs){
					basePaths.getNodePath(basePaths.ImageObjects, "Objects").child(imageID).addListenerForSingleValueEvent(new ValueEventListener() {
						
						@Override
						public void onDataChange(DataSnapshot child) {
							ImageObject imageObj = child.getValue(ImageObject.class);
							// Objects that fail to map (null) or belong to another creator are
							// skipped without any write.
							if(imageObj != null && imageObj.creatorName.equals(theUser)){
								basePaths.getNodePath(basePaths.Users, theUser, "myImageObjectsIDs").child(imageObj.ID).setValue(imageObj.ID);
							}
						}
						
						@Override
						public void onCancelled(FirebaseError arg0) {}
					});
				}
			}
			
			@Override
			public void onCancelled(FirebaseError arg0) {}
		});
		
	}
	
	/**
	 * Same two-level scan as the image pass, over Backgrounds, recording the user's background IDs
	 * under myBackgroundsIDs.
	 */
	public void fixUserBgObjects(final String theUser){
		final Firebase ref = basePaths.getNodePath(basePaths.Backgrounds, "All");
		ref.addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				ref.removeEventListener(this);
				GenericTypeIndicator<HashMap<String,String>> t = new GenericTypeIndicator<HashMap<String,String>>() {};
				HashMap<String,String> bgIDs = snapshot.getValue(t);
				ArrayList<String> allbgIDs = new ArrayList<String>();
				allbgIDs.addAll(bgIDs.values());
				for(String bgID : allbgIDs){
					basePaths.getNodePath(basePaths.Backgrounds, "Objects").child(bgID).addListenerForSingleValueEvent(new ValueEventListener() {
						
						@Override
						public void onDataChange(DataSnapshot child) {
							BackgroundObject bgObj = child.getValue(BackgroundObject.class);
							if(bgObj != null && bgObj.creatorName.equals(theUser)){
								basePaths.getNodePath(basePaths.Users, theUser, "myBackgroundsIDs").child(bgObj.ID).setValue(bgObj.ID);
							}
						}
						
						@Override
						public void onCancelled(FirebaseError arg0) {}
					});
				}
			}
			
			@Override
			public void onCancelled(FirebaseError arg0) {}
		});
		
	}
	
	/**
	 * Same two-level scan over SoundClips, recording the user's clip IDs under mySoundClipsIDs.
	 */
	public void fixUserSoundClips(final String theUser){
		final Firebase ref = basePaths.getNodePath(basePaths.SoundClips, "All");
		ref.addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				ref.removeEventListener(this);
				GenericTypeIndicator<HashMap<String,String>> t = new GenericTypeIndicator<HashMap<String,String>>() {};
				HashMap<String,String> objectIDs = snapshot.getValue(t);
				ArrayList<String> allObjIDs = new ArrayList<String>();
				allObjIDs.addAll(objectIDs.values());
				for(String objID : allObjIDs){
					basePaths.getNodePath(basePaths.SoundClips, "Objects").child(objID).addListenerForSingleValueEvent(new ValueEventListener() {
						
						@Override
						public void onDataChange(DataSnapshot child) {
							SoundClip soundClip = child.getValue(SoundClip.class);
							if(soundClip != null && soundClip.creatorName.equals(theUser)){
								basePaths.getNodePath(basePaths.Users, theUser, "mySoundClipsIDs").child(soundClip.ID).setValue(soundClip.ID);
							}
						}
						
						@Override
						public void onCancelled(FirebaseError arg0) {}
					});
				}
			}
			
			@Override
			public void onCancelled(FirebaseError arg0) {}
		});
		
	}
	
	/**
	 * Same two-level scan over VoiceFilters, mapping each entry to DuckyDspObj and recording
	 * matches under myVoiceFiltersIDs.
	 */
	public void fixUserVoiceFilters(final String theUser){
		final Firebase ref = basePaths.getNodePath(basePaths.VoiceFilters, "All");
		ref.addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				ref.removeEventListener(this);
				GenericTypeIndicator<HashMap<String,String>> t = new GenericTypeIndicator<HashMap<String,String>>() {};
				HashMap<String,String> objectIDs = snapshot.getValue(t);
				ArrayList<String> allObjIDs = new ArrayList<String>();
				allObjIDs.addAll(objectIDs.values());
				for(String objID : allObjIDs){
					basePaths.getNodePath(basePaths.VoiceFilters, "Objects").child(objID).addListenerForSingleValueEvent(new ValueEventListener() {
						
						@Override
						public void onDataChange(DataSnapshot child) {
							DuckyDspObj voiceFilter = child.getValue(DuckyDspObj.class);
							if(voiceFilter != null && voiceFilter.creatorName.equals(theUser)){
								basePaths.getNodePath(basePaths.Users, theUser, "myVoiceFiltersIDs").child(voiceFilter.ID).setValue(voiceFilter.ID);
							}
						}
						
						@Override
						public void onCancelled(FirebaseError arg0) {}
					});
				}
			}
			
			@Override
			public void onCancelled(FirebaseError arg0) {}
		});
		
	}
	
	/**
	 * Shows a shadowed tooltip that drops in from the top, anchored to viewRoot inside
	 * toolTipRelativeLayout. The layout must already be visible, as onCreate ensures. The click
	 * listener is empty, so a tap triggers nothing here.
	 */
	public void showToolTip(View viewRoot, String text, int color){
		ToolTip toolTip  = new ToolTip()
		.withText(text)
		.withColor(color)
		.withShadow()
		.withAnimationType(ToolTip.AnimationType.FROM_TOP);
		toolTipRelativeLayout.showToolTipForView(toolTip, viewRoot).setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {

			@Override
			public void onToolTipViewClicked(ToolTipView arg0) {}
		});
		
	}
	
	/**
	 * Loads the font from assets on each call and scales the title by 1.27 in both axes. On large
	 * screens the text is also replaced with a space-padded title.
	 */
	public void setTypeFace(){
		Typeface salsa = Typeface.createFromAsset(getAssets(),"fonts/salsa_regular.ttf");
		titleTV.setTypeface(salsa);
		titleTV.setScaleX(1.27f);
		titleTV.setScaleY(1.27f);
		if(isTablet())
			titleTV.setText("        ToonHive");
	}
	
	/**
	 * Masks the size bits of screenLayout; SIZE_LARGE and SIZE_XLARGE both pass the >= test, so
	 * either counts as a tablet.
	 */
	public boolean isTablet(){
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public void setListeners(){
		// Removes itself on the first layout pass and does nothing else.
		openBlackBoardBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				openBlackBoardBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
		
		viewPagerTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageSelected(int selectedIndex) {
				// The pager position is turned into a subject through indexMap, so the tab order
				// and indexMap must stay in step.
				currentSubject = indexMap.get(selectedIndex);
				if(currentSubject.equals(Subjects.Following)){
					
					// Following needs both a stored name and a loaded User; without either, the
					// list is just cleared instead of loaded.
					if(myUserName.isEmpty() || u == null){
						questionsLoader.clearList();
						return;
					}
					
					// The keys of personalStream are taken as the followed user names and handed
					// to the loader with subject "All".
					ArrayList<String> followingUsers = new ArrayList<String>(u.personalStream.keySet());
					questionsLoader.loadQuestions(followingUsers, "All");
				}else{
					loadTabQuestions(currentSubject, true);
				}
			}
			
		});
		
		queryTextBox.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so the box itself never takes focus;
				// touching it only opens the search dialog if none is showing.
				if(!searchDialogShown){
					showSearchToonsDialog();
				}
				return true;
			}
		});
		
		cancelSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Leaving search brings the tabs back, hides the query bar and keyboard, and
				// reloads the tab that was active before the search.
				viewPagerTab.setVisibility(View.VISIBLE);
				queryLayout.setVisibility(View.GONE);
				hideKeyboard();
				loadTabQuestions(currentSubject, true);
			}
		});
		
		searchToonsBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSearchToonsDialog();
			}
		});
		
		openBlackBoardBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
					// Goes through OPEN_TOON_MANAGER, so this activity finishes as soon as
					// ToonManager returns.
					Intent intent = new Intent(MainActivity.this,ToonManager.class);
					startActivityForResult(intent, OPEN_TOON_MANAGER);
				
			}
		});
		
		openProfileBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String userToLookUp = getCurrentUserName();

					// A profile needs a stored name; without one the user is sent to sign in with
					// SIGN_IN_THEN_LOAD_TAB, which reloads the tab afterwards.
					if(getCurrentUserName() == null){
						promptLogin(SIGN_IN_THEN_LOAD_TAB);
					}else{
						Intent intent = new Intent(MainActivity.this,Profile.class);
						intent.putExtra("userName", userToLookUp);
						startActivity(intent);
					}
			}
		});
		
		
		addQuestionBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// This check uses the BaasBox session, not the TinyDB name used by the profile
				// button, so the two buttons can disagree about whether someone is signed in.
				if(!isUserLoggedInCustom())
					promptLogin(SIGN_IN_THEN_LOAD_TAB);
				else
					launchQuestionEditor(false);
			}
		});
		
		
		menuBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// The menu this requests is governed by onPrepareOptionsMenu below.
					openOptionsMenu();
			}
		});
	}

	/**
	 * Reads the stored user's node once. Any status other than OFFLINE or AVAILABLE is put back to
	 * AVAILABLE, the ringer is reset, and the whole User object is rewritten. Nothing happens when
	 * no name is stored or the node is missing.
	 */
	public void resetUserStatusIfWronglyOffline(){
		String userName = getCurrentUserName();
		if(userName == null){
			return;
		}
		final Firebase userRef = basePaths.getNodePath(basePaths.Users, userName);
		Firebase ref = userRef;
		ref.addListenerForSingleValueEvent(new ValueEventListener() {

			@Override
			public void onDataChange(DataSnapshot snapshot) {

				User user = snapshot.getValue(User.class);

				if(user == null){
					return;
				}
				
				
				if(!user.onlineStatus.equals(User.OFFLINE) && !user.onlineStatus.equals(User.AVAILABLE)){
					user.onlineStatus = User.AVAILABLE; 
					user.ringer.resetAndUpdate();
					updateUserObj(user);
					Log.d("Simple notice:", "online status has been reset to Available.");
				}

			}

			@Override
			public void onCancelled(FirebaseError error) {}

		});


	}

	/**
	 * Toggles one subject in u.subscribedSubjects and rewrites the stored set. When offline it
	 * returns before touching memory, so the local set and the server stay in step.
	 */
	public void handleSubscription(String subject){
		if(!isInternetAvailable()){
			return;
		}
		
		else if(u.subscribedSubjects.contains(subject)){
			u.subscribedSubjects.remove(subject);
		}else{
			u.subscribedSubjects.add(subject);
		}
		updateSubscriptions();  
	}
	
	
	/**
	 * Writing null and then the set leaves the stored node holding exactly the in-memory set under
	 * the current user's name.
	 */
	public void updateSubscriptions(){
		Firebase userRef = basePaths.getNodePath(basePaths.Users, myUserName, "subscribedSubjects");
		userRef.setValue(null);
		userRef.setValue(u.subscribedSubjects);
	}
	
	/**
	 * Makes selectedSubject current, empties the list, and reads the last 30 ID strings under
	 * Questions/selectedSubject. The strings are collected off the main thread and handed to the
	 * loader on the main thread. If the user switches from Asia to Europe before Asia's reply
	 * arrives, that reply fails the currentSubject check and is dropped. The animate argument is
	 * not read.
	 */
	public void loadTabQuestions(final String selectedSubject, boolean animate){
		
		currentSubject = selectedSubject;
		
		questionsLoader.clearList();

		// limitToLast(30) keeps the final 30 children in Firebase key order, so with ordered keys
		// the newest entries are shown.
		basePaths.getNodePath(basePaths.Questions, selectedSubject)
		.limitToLast(30)
		.addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(final DataSnapshot snapshot) {
				AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
					
					@Override
					public void doOnBackground() {
						if(snapshot!=null){
							int size = (int) snapshot.getChildrenCount();
							final ArrayList<String> allQ = new ArrayList<String>(size);
							for(DataSnapshot datas : snapshot.getChildren()){
								allQ.add((String) datas.getValue());
							}
						
							AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
								
								@Override
								public void doInUIThread() {
									
									// ignore results for a tab that is no longer selected
									if(currentSubject.equals(selectedSubject)){
										questionsLoader.loadQuestions(allQ, selectedSubject);
									}
									
								}
							});
					}
				}
				});
				
			}
			
			@Override
			public void onCancelled(FirebaseError arg0) {}
		});
		
	}

	/**
	 * Reads the first 30 children under the position-0 subject and passes them to the loader as a
	 * list. It then writes each child back to the same key with the value it just read.
	 */
	public void loadAllQuestions(){
		final String selectedSubject = indexMap.get(0);
		final Firebase fireBase = basePaths.getNodePath(basePaths.Questions);
		fireBase
		.child((selectedSubject))
		.limitToFirst(30)
		.addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(DataSnapshot arg0) {
				
				ArrayList<String> allQ = new ArrayList<String>();
								
				// The cast holds only when Firebase returns the node as a list, which it does for
				// array-like integer keys; an absent node yields null and is logged below.
				allQ = (ArrayList<String>) arg0.getValue();
				
				 if(allQ == null){
					 Log.d("Simple notice:", "the list is null");
					 return;
				 }
								
				questionsLoader.loadQuestions(allQ, selectedSubject);
 				 

				 for (DataSnapshot read : arg0.getChildren()) fireBase.child(selectedSubject).child(read.getKey()).setValue(read.getValue());

				
			}
			
			@Override
			public void onCancelled(FirebaseError arg0) {}
		});
		
	}
	
	private void showPopupMenuforEnterSession(View v){
		// Anchored to v and built with the application context; the item IDs ONE and TWO decide
		// the branch in the click listener.
		popupMenu = new PopupMenu(context, v);
		popupMenu.getMenu().add(Menu.NONE, ONE, Menu.NONE, "Create session");
		popupMenu.getMenu().add(Menu.NONE, TWO, Menu.NONE, "Join session");
		
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				
				int itemId = item.getItemId();
				
				switch (itemId) {
				case ONE:
					if(isUserLoggedInCustom()){
						launchQuestionEditor(true);
					}else{
						// The flag lets onActivityResult resume the create step once sign-in
						// returns with this request code.
						wasTryingToCreateAquestionThenLaunchBoard = true;
						promptLogin(SIGN_IN_THEN_LAUNCH_BLACK_BOARD);
					}
					
					break;
					
				case TWO:
					showEnterSessionDialog();
					break;
				default:
					break;
				}
				
				return true;
			}
		});
		
		popupMenu.show();
	}
	
	/**
	 * Opens a title-less search dialog and marks it shown first, so touch events meanwhile cannot
	 * open another. The button and the keyboard's search action both call searchAndLoadQuestion.
	 * The dialog fills the width at a fifth of screen height, so a 1920-pixel screen gives 384
	 * pixels.
	 */
	public void showSearchToonsDialog(){
		searchDialogShown = true;
		searchDialog = new Dialog(MainActivity.this);
		searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		searchDialog.setContentView(R.layout.dialog_search_user);

		final EditText userNameTb = (EditText) searchDialog.findViewById(R.id.wanted_person_textbox);
		final ImageButton searchBtn  = (ImageButton) searchDialog.findViewById(R.id.search_person_btn);
		
		userNameTb.setHint("Search");
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				searchAndLoadQuestion(userNameTb, searchBtn);
			}
		});
		
		userNameTb.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				// Only the IME search action is handled; other actions return false so the default
				// editor handling runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchAndLoadQuestion(userNameTb, searchBtn);
					return true;
				}
				return false;
			}
		});
		
		searchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				searchDialogShown = false;
				hideKeyboard();
			}
		});
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(searchDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = (int) (screenHeight/5f);

		searchDialog.show();
		// The size is applied after show() so it sits on the window as displayed.
		searchDialog.getWindow().setAttributes(lp);
		showKeybordForEdittext(userNameTb);
		
	}
	
	/**
	 * After 200 ms, the field receives a synthetic touch down and touch up at (0,0), as if tapped,
	 * so it takes focus and raises the keyboard once the dialog is on screen.
	 */
	public void showKeybordForEdittext(final EditText editText){
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_DOWN, 0, 0, 0));;
						editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
								MotionEvent.ACTION_UP, 0, 0, 0));;
			}
		}, 200);
	}
	
	/**
	 * An empty or whitespace-only query only bounces the box. Otherwise the button starts
	 * spinning, the query is checked for cheat keys, and the cloud search begins with the trimmed
	 * text.
	 */
	public void searchAndLoadQuestion(EditText searchBox, ImageButton btn){
		String query = searchBox.getText().toString().trim();
		
		if(query.equals("")){
			YoYo.with(Techniques.Bounce)
			.duration(450)
			.playOn(searchBox);
			return;
		}
		
		rotateView(btn, true);
		checkForCheats(query);
		loadSearchedObjectsOnCloud(query);	
		
	}
	
	/**
	 * Downloads every question object under Questions/QuestionObjects and scores each against the
	 * lowercased query. The score is title ratio plus a quarter of description ratio, using
	 * integer division. With title ratio 40 and description ratio 22 the score is 40+5=45 and the
	 * question matches. With 0 and 23 it is exactly 5 and fails the strict >5 test. Matches are
	 * passed in HashMap order, not sorted by score.
	 */
	public void loadSearchedObjectsOnCloud(final String mQuery){
		
		final Firebase fireBase = basePaths.getNodePath(basePaths.Questions, "QuestionObjects");
		fireBase.addListenerForSingleValueEvent(new ValueEventListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onDataChange(DataSnapshot arg0) {

				GenericTypeIndicator<HashMap<String, Question>> t = new GenericTypeIndicator<HashMap<String, Question>>() {};
				HashMap<String, Question> questionObjectsMap = null; 
				
				questionObjectsMap = arg0.getValue(t);
				
				if(questionObjectsMap==null){
					return;
				}
				
				// Both the query and each title and description are trimmed and lowercased, so
				// matching ignores case on both sides.
				String query = mQuery.trim().toLowerCase();
				
				ArrayList<String> questionsMatches = new ArrayList<String>();
				ArrayList<Question> questions = new ArrayList<Question>(questionObjectsMap.values());
								
				for(Question question : questions){
					
					String qTitle = question.title.trim().toLowerCase();
					String qDesc = question.description.trim().toLowerCase();
					
					question.queryScore = FuzzySearch.ratio(query, qTitle)+ FuzzySearch.ratio(query, qDesc)/4;
					
					if(question.queryScore > 5){
						questionsMatches.add(question.ID); 
					}
					
					// Every downloaded question is cached, matched or not, while holding the
					// loader's monitor. This serializes writes with any other code that locks the
					// same loader.
					synchronized (questionsLoader) { questionsLoader.questionObjects.put(question.ID, question); }
					
				}
				
				questionsLoader.loadQuestionsSearch(questionsMatches, Subjects.All);
				// Dismissing here also triggers the dismiss listener, which resets
				// searchDialogShown and hides the keyboard. The tabs are then swapped for the
				// query bar showing the lowercased query.
				searchDialog.dismiss();
				viewPagerTab.setVisibility(View.GONE);
				queryLayout.setVisibility(View.VISIBLE);
				queryTextBox.setText(query);
				
			}
			
			@Override
			public void onCancelled(FirebaseError arg0) {}
		});
	}
	
	// search queries starting with "cheat:" toggle hidden feature flags
	public void checkForCheats(final String query){
		// Runs off the main thread, and toast posts back to it. A query is acted on only if its
		// lowercased form starts with "cheat:" and equals one of the listed keys exactly. Each key
		// writes a single TinyDB boolean, so "CHEAT:RawCanvas:true" lowercases to a match and sets
		// ForceUseRawCanvas true. Unknown keys do nothing.
		AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
			
			@Override
			public void doOnBackground() {
				String lowerq = query.toLowerCase();
				
				if(!lowerq.startsWith("cheat:")){
					return;
				}
				
				if(lowerq.equals("cheat:haptics:kpc19")){
					tinydb.putBoolean("HapticsUnlocked", true);
					toast("You now have access to the Haptics Editor!");
				}else if(lowerq.equals("cheat:voicefilter:cmd29")){
					tinydb.putBoolean("VoiceFiltersUnlocked", true);
					toast("You now have access to the Voice filters engine!");
				}else if(lowerq.equals("cheat:soundclips:omg32")){
					tinydb.putBoolean("SoundClipsUnlocked", true);
					toast("You now have access to Sound clips!");
				}else if(lowerq.equals("cheat:rawcanvas:true")){
					tinydb.putBoolean("ForceUseRawCanvas", true);
					toast("You now have access to RawCanvas!");
				}else if(lowerq.equals("cheat:rawcanvas:false")){
					tinydb.putBoolean("ForceUseRawCanvas", false);
					toast("RawCanvas is now disabled!");
				}else if(lowerq.equals("cheat:unlimitedtime:true")){
					tinydb.putBoolean("unlimitedTimeCheatEnabled", true);
					toast("Long animations is now enabled!");
				}else if(lowerq.equals("cheat:unlimitedtime:false")){
					tinydb.putBoolean("unlimitedTimeCheatEnabled", false);
					toast("Long animations is now disabled.");
				}else if(lowerq.equals("cheat:externalimageobjects:true")){
					tinydb.putBoolean("externalImageObjectsAllowed", true);
					toast("You can now import external image objects!");
				}
			}
		});
	}
	
	/**
	 * When run is true, starts an endless 350 ms full turn about the view's center; when false,
	 * clears any animation. The pivot is read on the UI thread when the job runs, so a view that
	 * is already laid out gives real sizes.
	 */
	public void rotateView(final View myView, boolean run){
		if(run){
			AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
				
				@Override
				public void doInUIThread() {
					float pivotX = myView.getWidth()/2f;
					float pivotY = myView.getHeight()/2f;
					final RotateAnimation rotate = new RotateAnimation(0, 360,
							pivotX, pivotY);
					rotate.setRepeatCount(Animation.INFINITE);
					rotate.setDuration(350);
					myView.startAnimation(rotate);

				}
			});
		}else{
			AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
				
				@Override
				public void doInUIThread() {
					myView.clearAnimation();		
				}
			});
			
		}
	}
	
	public void downloadMyObjectsInBG(){
		// Constructing ToolBox is the whole action; the instance is not kept.
		new ToolBox(true, context, true); 
	}
	
	/**
	 * Join dialog with two routes. One takes a session ID, uppercased and resolved through
	 * LiveSessionID_Map/All to a question ID. The other takes a host name and question number
	 * joined into a question ID. The dialog is full width at screenHeight/2.41, so 1920 pixels
	 * gives 796.
	 */
	public void showEnterSessionDialog(){
		final Dialog dialog = new Dialog(MainActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.sesssion_key_dialog);
		
		final ImageButton joinNowViaId = (ImageButton) dialog.findViewById(R.id.enter_session_via_id_btn);
		final ImageButton joinNowViaCombo = (ImageButton) dialog.findViewById(R.id.enter_session_via_combination_btn);
		
		final EditText idTextBox = (EditText) dialog.findViewById(R.id.session_id_textbox);
		final EditText userNameTextBox = (EditText) dialog.findViewById(R.id.username_textbox);
		final EditText questionNumberTextBox = (EditText) dialog.findViewById(R.id.question_number_textbox);
		
		joinNowViaId.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Drops the tap while an earlier lookup is still running.
				if(joiningSession){
					return;
				}
				
				if(!isInternetAvailable()){
					toast("check your internet connectioon, and try again");
					return;
				}
				
				String questionID = idTextBox.getText().toString().toUpperCase();
				String hostName = userNameTextBox.getText().toString();
				String questionNumber = questionNumberTextBox.getText().toString();
				
				if(questionID.isEmpty()){
					YoYo.with(Techniques.Shake)
					.duration(250)
					.playOn(idTextBox);
					return;
				}
				rotateBtn(joinNowViaId);
				joiningSession = true;
				// A missing mapping returns null and shakes the ID box. A found one goes on to the
				// live check, which dismisses the dialog only if the question has a current
				// session.
				basePaths.getNodePath(basePaths.LiveSessionID_Map, Subjects.All).child(questionID)
				.addListenerForSingleValueEvent(new ValueEventListener() {
					
					@Override
					public void onDataChange(DataSnapshot snapshot) {
						
						String quesID = null;
						quesID = (String) snapshot.getValue(); 
						
						if(quesID == null){
							toast("incorrect session ID ");
							YoYo.with(Techniques.Shake)
							.duration(250)
							.playOn(idTextBox);
						}else{
							checkIfLiveAndLaunchBlackoard(quesID, dialog);
						}
						// Cleared after the mapping lookup whatever the outcome, while the live
						// check started above is still in flight.
						joiningSession = false;
						stopRotatingBtn(joinNowViaId);
					}
					
					@Override
					public void onCancelled(FirebaseError arg0) {
						joiningSession = false;
						stopRotatingBtn(joinNowViaId);
					}
				});
				
			}
				
		});
		
		joinNowViaCombo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if(joiningSession){
					return;
				}
				
				if(!isInternetAvailable()){
					toast("check your internet connectioon, and try again");
					return;
				}
				
				// The host name is lowercased here and trimmed when the ID is built: host "Ann "
				// and number "3" give "ann-question-3".
				final String hostName = userNameTextBox.getText().toString().toLowerCase().toString();
				String questionNumber = questionNumberTextBox.getText().toString();
				
				// Both empty fields are flagged in one pass before returning, so the user sees
				// every missing input at once.
				if(hostName.isEmpty() || questionNumber.isEmpty()){
					if(hostName.isEmpty()){
						YoYo.with(Techniques.Shake)
						.duration(400)
						.playOn(userNameTextBox);
					toast("enter a username");
					}
					
					if(questionNumber.isEmpty()){
						YoYo.with(Techniques.Shake)
						.duration(400)
						.playOn(questionNumberTextBox);
					toast("enter the question number");
					}
					return;
				}
				rotateBtn(joinNowViaCombo);
				joiningSession = true;
				final String questionID = hostName.trim()+"-question-"+questionNumber.trim();
				
				basePaths.getNodePath(basePaths.Questions, "QuestionObjects").child(questionID)
				.addListenerForSingleValueEvent(new ValueEventListener() {
					
					@Override
					public void onDataChange(DataSnapshot snapshot) {
						
						final Question question = snapshot.getValue(Question.class);
						
						if(question != null){
							// Only a question with a non-null currentSession is opened. An
							// existing but idle question just stops the spinner without a message.
							if(question.currentSession != null){
								//==== go to blackboard
								launchBlackBoard(questionID);
								dialog.dismiss();
								joiningSession = false;
								}else{
									joiningSession = false;
									stopRotatingBtn(joinNowViaCombo);
								}
						}else{
							
							// When no question exists, the host's user node tells which input was
							// wrong: a missing user blames the name, an existing one blames the
							// number.
							basePaths.getNodePath(basePaths.Users)
							.child((hostName))
							.addListenerForSingleValueEvent(new ValueEventListener() {
								
								@Override
								public void onDataChange(DataSnapshot snapshot) {
									
									User user = snapshot.getValue(User.class);
											 
									if(user==null){
										toast("Entered username is incorrect");
										YoYo.with(Techniques.Shake)
										.duration(250)
										.playOn(userNameTextBox);
									}else{
										toast("Entered question number is not live at the moment");
										YoYo.with(Techniques.Shake)
										.duration(250)
										.playOn(questionNumberTextBox);
									}
									
									joiningSession = false;
									stopRotatingBtn(joinNowViaCombo);
								}
								
								@Override
								public void onCancelled(FirebaseError error) {
									joiningSession = false;
									stopRotatingBtn(joinNowViaCombo);
								}
							});
						}
					}
					
					@Override
					public void onCancelled(FirebaseError arg0) {}
				});
				
				
			}
		});
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = (int) (screenHeight/2.41f);

		dialog.show();
		dialog.getWindow().setAttributes(lp);
		
	}
	
	/**
	 * Reads the stored user and rewrites it with AVAILABLE, starting MyService, or with OFFLINE
	 * and a reset ringer, stopping MyService. The User read here is a local and does not replace
	 * the field u.
	 */
	public void goOnline(final boolean setOnline){
		Firebase ref = basePaths.getNodePath(basePaths.Users);
		ref.child(myUserName).addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				User u = snapshot.getValue(User.class);
				
				if(setOnline){
					u.onlineStatus = User.AVAILABLE;
					updateUserObj(u);
					Intent serviceIntent = new Intent(context,MyService.class);
					startService(serviceIntent);
				}else{ //go offline
					u.onlineStatus = User.OFFLINE; 
					u.ringer.resetAndUpdate(); // clear ringer
					updateUserObj(u);
					//stop service
					Intent serviceIntent = new Intent(context,MyService.class);
					stopService(serviceIntent);
				}
				
			}
			
			@Override
			public void onCancelled(FirebaseError arg0) {}
		});
		
	}
	
	/**
	 * Opens the board only for an existing question with a non-null currentSession; a missing
	 * question produces no message.
	 */
	public void checkIfLiveAndLaunchBlackoard(final String questionID, final Dialog dialog){
		
		basePaths.getNodePath(basePaths.Questions, "QuestionObjects").child(questionID)
		.addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				
				final Question question = snapshot.getValue(Question.class);
				
				if(question != null){
					if((question.currentSession) != null){
					//go to blackboard
						launchBlackBoard(questionID);
						dialog.dismiss();
						joiningSession = false;
					}else{
						toast("the session you're trying to join is not live");
					}
				}
			}
			
			@Override
			public void onCancelled(FirebaseError arg0) {}
		});
		
	}
	
	
	/**
	 * Writes the email under Users/<name>/tipJar/paymentEmail. The in-memory u is updated only
	 * when the write succeeds, so memory never shows an unsaved value.
	 */
	public void saveUserEmail(final String email){
			Firebase fireBase = basePaths.getNodePath(basePaths.Users, myUserName, "tipJar", "paymentEmail");
			fireBase
			.setValue((email), new Firebase.CompletionListener() {
				
				@Override
				public void onComplete(FirebaseError error, Firebase arg1) {
					if(error != null){
						toast("Email could not be saved. "+"\n"+" check your internet connection");
					}else{
						u.tipJar.paymentEmail = email;
					}
				}
			});
		
	}
		
	/**
	 * Off the main thread, and only when no name is stored yet. Builds a name from a lowercased
	 * animal word, "_" and the first 4 characters of a random UUID, for example "panda_" plus four
	 * hex digits. The password is the first 13 UUID characters, which include the hyphen at index
	 * 8. If the name is already taken, nothing is written and no account is created.
	 */
	public void createAccountForUser(){
			
			AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
				
				@Override
				public void doOnBackground() {
					
					if(getCurrentUserName()!=null){
						return;
					}
					
					String[] pawns = {"Parrot","Tiger","Eagle","Falcon","Shark","Zeebra","Panda","Turtle","Crab","Rabbit"};
					String randomPawn = pawns[new Random().nextInt(pawns.length)].toLowerCase();
					final String uniqueName = randomPawn+"_"+getRandomSring(4).toLowerCase();
					final String password = getRandomSring(13).toLowerCase();
					
					final Firebase ref = basePaths.getNodePath(basePaths.Users);
					ref
					.child(uniqueName)
					.addListenerForSingleValueEvent(new ValueEventListener() {
						
						@Override
						public void onDataChange(DataSnapshot snapshot) {
							
							User existingUser = snapshot.getValue(User.class);
							if(existingUser==null){
								uploadUserObjToFireBaseAndStartLocalService(uniqueName, password);
							}
							
						}
						
						@Override
						public void onCancelled(FirebaseError arg0) {}
					});
					
				}
			});
	
	}
	
	/**
	 * Creates and uploads a fresh User, then in a separate write stores the password under Extras.
	 * Both completion listeners fire whether or not the write failed. MyService is therefore
	 * started, and SignedInUser saved, even after an error.
	 */
	public void uploadUserObjToFireBaseAndStartLocalService(final String userName, String password){
		
		User user = new User(userName);
		user.password = password;
		
		Firebase fireBase = basePaths.getNodePath(basePaths.Users);
		BasePaths.checkForInvalidKey(user.name);
		BasePaths.checkForInvalidKey(user.password);

		fireBase.child((user.name)).setValue((user), new Firebase.CompletionListener() {
			
			@Override
			public void onComplete(FirebaseError arg0, Firebase arg1) {
				try{
					// startService can throw IllegalStateException when the app is not allowed to
					// start services at that moment; it is caught so the callback does not crash.
					startService(new Intent(MainActivity.this,MyService.class));
				}catch(IllegalStateException e){
					e.printStackTrace();
				}
				
			}
		});
		basePaths.getNodePath(basePaths.Extras, "UserNames-Passwords-backup")
		.child(((userName))).setValue((password), new Firebase.CompletionListener() {
			
			@Override
			public void onComplete(FirebaseError arg0, Firebase arg1) {
				
				// Only from here on does getCurrentUserName return this name, so anything that
				// needs it must run after this write completes.
				tinydb.putString("SignedInUser", userName);
				
			}
		});

	}
	
	/**
	 * Returns a prefix of a random UUID string of 36 characters. Lengths above 36 make substring
	 * throw, and prefixes longer than 8 include a hyphen.
	 */
	public String getRandomSring(int requiredLength){
		String uniqueIDval = UUID.randomUUID().toString();
		return uniqueIDval.substring(0, requiredLength);
	}
	
	
	public void launchBlackBoard(final String questionObjID){
		
	}
	
	
	/**
	 * Stores the fetched User in the field u. A missing subscribedSubjects set is created and
	 * written back. MyService starts if the user is available and the service is not already
	 * running. The published count is cached in TinyDB for later reads.
	 */
	public void loadUserThenStartServiceIfUserIsOnline(){
		Firebase ref = basePaths.getNodePath(basePaths.Users);
		ref.child(myUserName).addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				u = snapshot.getValue(User.class);
				
				if(u == null)
					return;
				
				if(u.subscribedSubjects == null){
					u.subscribedSubjects = new HashSet<>();
					updateUserObj(u);
				}
				
				if(u.userIsAvailable() && !myServiceIsRunning(MyService.class)){
					Intent serviceIntent = new Intent(MainActivity.this,MyService.class);
					startService(serviceIntent);
				}
				tinydb.putInt("publishedToonsCount", u.toonTotalCount);
			}
			
			@Override
			public void onCancelled(FirebaseError arg0) {
				
			}
		});
		
	}
	
	/**
	 * Compares the installed versionCode with Extras/MandatoryVersionCode. A missing value does
	 * nothing; online 42 against installed 40 opens the update dialog, which finishes the activity
	 * on any exit.
	 */
	public void checkVersionCode(){
		Firebase ref = basePaths.getNodePath(basePaths.Extras).child("MandatoryVersionCode");
		ref.addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				
				Integer onlineVersionCode = snapshot.getValue(Integer.class);
				
				if(onlineVersionCode == null)
					return;
				
				
		        try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					int currentVersionCode = pInfo.versionCode;
					if(currentVersionCode < onlineVersionCode)
						showUpdateAppDialog();
					
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onCancelled(FirebaseError arg0) {}
		});
		
	}
	
	/**
	 * Blocking update prompt sized to a third of screen height that cannot be dismissed by
	 * touching outside. The repurposed add-more-time button shows an update icon and opens the
	 * store listing. Cancel, or any dismissal, finishes the activity.
	 */
	public void showUpdateAppDialog(){
        Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_prevent_paste);
        
        TextView tv = (TextView) dialog.findViewById(R.id.features_tv);
        ImageButton cancelBtn = (ImageButton) dialog.findViewById(R.id.cancel);
        ImageButton addMoreTimeBtn = (ImageButton) dialog.findViewById(R.id.add_more_time);
        addMoreTimeBtn.setImageResource(R.drawable.update_48);
        
        
        tv.setText("You need to update this app to the latest version");
        
        dialog.setCanceledOnTouchOutside(false);
        
        addMoreTimeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	openMyAppOnPlayStore();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	finish();
            }
        });
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
        
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT ;
		lp.height = (int) (screenHeight/3.0f);

        dialog.show();
		dialog.getWindow().setAttributes(lp);
		
	}
	
	public void openMyAppOnPlayStore(){
		
		// The market scheme opens the store app for this package. If no app handles it, the catch
		// opens the same listing over HTTP in a browser.
		Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		// These flags open the store in its own document task without leaving it in this app's
		// back stack.
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
		Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, 
			Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
		}
	
	}
	
	/**
	 * Scans the services ActivityManager reports as running and matches on fully qualified class
	 * name; no match returns false.
	 */
	private boolean myServiceIsRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Returns folderName under the external storage root, creating it if absent. A failed mkdirs
	 * is only logged, and the File is still returned.
	 */
	public File setupCustomFile(String folderName){
		File sdcard = Environment.getExternalStorageDirectory();
		File customPathFile = new File(sdcard,folderName);

		if(!customPathFile.exists()) {
		    if(!customPathFile.mkdirs())
		        Log.e("While creatingsave path","Default Save Path Creation Error");
		}
		return customPathFile;
	}
	
	
	/**
	 * Children are removed first because File.delete only removes a directory once it is empty.
	 */
	public static void DeleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);

	    fileOrDirectory.delete();
	}
	
	/**
	 * The 50 ms post on the main looper lets onCreate finish before the Best tab is requested.
	 */
	public void waitAndLoadAllQuestions(){
		Runnable r = new Runnable() {
			@Override
			public void run() {
				loadTabQuestions(Subjects.Best,false);
			}
		};
		Handler h = new Handler();
		h.postDelayed(r, 50);
	}
	
	public void waitAndFlashEditButton(){
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Waits for the next layout pass so the button has its final bounds, detaches,
				// then flashes it for 450 ms after a one-second delay.
				openBlackBoardBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					
					@Override
					public void onGlobalLayout() {
						openBlackBoardBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						YoYo.with(Techniques.Flash)
						.delay(1000)
						.duration(450)
						.playOn(openBlackBoardBtn);
					}
				});
			}
		};
		Handler h = new Handler();
		h.postDelayed(r, 50);
	}
	
	
	public void launchQuestionEditor(boolean isLiveSession){
		
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the framework from displaying the options menu.
		return false;
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem menuItem){
		
		// The search item opens the search dialog. Any other item opens subscription management on
		// the All tab, or toggles the subscription for the current tab elsewhere. Returning true
		// marks the selection as handled.
		if(menuItem.getItemId() == MENU_SEARCH_QUESTION) {
			showSearchToonsDialog();
		}else{
			if(currentSubject.equals(Subjects.All)){
				showManageSubscriptionDialog(false);
			}else{
				handleSubscription(currentSubject);
			}
		}
		
		return true;
	}
	
	@Override
	protected void onDestroy(){
		// Instances that finished early in onCreate skip eviction, so a duplicate cannot clear the
		// shared Dicasso cache still used by the root instance.
		if(!isTaskRoot()){
			super.onDestroy();
			return;
	    }
		if(dicasso!=null)
			dicasso.evictAll();
		super.onDestroy();
	}
	
	/**
	 * Despite its name, resultCode is used as the request code, which selects the branch taken in
	 * onActivityResult on return.
	 */
	public void promptLogin(int resultCode){
		Intent intent = new Intent(MainActivity.this, SignInActivity.class);
		startActivityForResult(intent, resultCode);
	}
	
	public boolean isUserLoggedInCustom(){
		// Signed in means BaasBox holds a current user with a name; this is independent of the
		// SignedInUser value in TinyDB.
		return (BaasUser.current() != null) && (BaasUser.current().getName() != null);
	}
	
	public void initBaasbox(){

		// Configures BaasBox for session-token authentication on port 9000, with an exception
		// handler attached before init().
		BaasBox.builder(this)
				.setAuthentication(BaasBox.Config.AuthType.SESSION_TOKEN)
				.setApiDomain("203.0.113.10")
				.setPort(9000)
				.setAppCode("YOUR_APP_CODE")
				.setExceptionHandler(new ExceptionHandler() {

					//======== Handling SocketTimeoutException =======//
					
					@Override
					public boolean onError(Throwable error) {
						
						if( error instanceof SocketTimeoutException ) {
							//handle the exception. If you return true it's considered handled, false is passed forward
							Log.d("Simple notice:", "connecting took too long, failed. SocketTimeoutException");
						}
						
						if( error instanceof RuntimeException) {
							Log.d("Simple notice:", "connecting took too long, failed. RuntimeException");
						}
						
						// Returning true marks every error as handled, so none are passed on;
						// timeouts and runtime exceptions are only logged.
						return true;
					}
				}).init();
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any return from ToonManager finishes this activity, whatever its result code.
		if(requestCode == OPEN_TOON_MANAGER){
			finish();
		}else if(requestCode == SIGN_IN_THEN_LAUNCH_BLACK_BOARD
				&& isUserLoggedInCustom()){
			if(getCurrentUserName() != null){
				myUserName = getCurrentUserName();
				loadUserThenStartServiceIfUserIsOnline();
			}
			// Consumed once, so a later sign-in for another reason does not reopen the editor.
			if(wasTryingToCreateAquestionThenLaunchBoard){
				wasTryingToCreateAquestionThenLaunchBoard = false;
				launchQuestionEditor(true);
			}
		}else if(requestCode == SIGN_IN_THEN_LOAD_TAB
				&& isUserLoggedInCustom()){
			if(getCurrentUserName() != null){
				myUserName = getCurrentUserName();
				loadUserThenStartServiceIfUserIsOnline();
			}
			loadTabQuestions(currentSubject, true);
		}else if(requestCode == LAUNCH_BLACK_BOARD 
				|| requestCode == LAUNCH_EDITOR){
			
			if(getCurrentUserName() != null){
				myUserName = getCurrentUserName();
				loadUserThenStartServiceIfUserIsOnline();
			}
			loadTabQuestions(currentSubject, true);
			
		}else{
			loadTabQuestions(currentSubject, true);
		}
		
	}
	
	/**
	 * Overwrites the whole user node with mUser, so any field not set on the object is replaced on
	 * the server too.
	 */
	public void updateUserObj(User mUser){
		BasePaths.checkForInvalidKey(mUser.name);
		basePaths.getNodePath(basePaths.Users)
		.child(mUser.name)
		.setValue(mUser);
	}
	
	public void rotateBtn(final View btn){
		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
			
			@Override
			public void doInUIThread() {
				// Same spin as rotateView(true); stopRotatingBtn is its counterpart, and both post
				// to the main thread so Firebase callbacks can call them.
				float pivotX = btn.getWidth()/2f;
				float pivotY = btn.getHeight()/2f;
				final RotateAnimation rotate = new RotateAnimation(0, 360,
						pivotX, pivotY);
				rotate.setRepeatCount(Animation.INFINITE);
				rotate.setDuration(350);
				btn.startAnimation(rotate);
				
			}
		});
	}
	
	public void stopRotatingBtn(final View btn){
		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
			
			@Override
			public void doInUIThread() {
				btn.clearAnimation();
			}
		});
	}
	
	public void showManageSubscriptionDialog(boolean showChecks){
		
	}
	
	public void markUpSubscribedSubjects(CheckBox... boxs){
		
	}
	
	private void hideKeyboard() {
	    // Check if no view has focus:
	    View view = this.getCurrentFocus();
	    // The keyboard is closed through the focused view's window token, so nothing happens when
	    // no view has focus.
	    if (view != null) {
	        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}
	
	public boolean isInternetAvailable(){
		  ConnectivityManager cm =
	                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		  
		  NetworkInfo info = cm.getActiveNetworkInfo(); 
		  // True only when there is an active network and it reports connected; a null info counts
		  // as offline.
		  boolean isConnected = (info != null) && (info.isConnected());

		  return isConnected;
	}
	
	public BaasUser getCurrentUser(){
		return BaasUser.current();
		
	}
	
	private void getScreenDimensions(){
		Display theDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Read only once in onCreate through the deprecated Display size getters.
		screenWidth = theDisplay.getWidth();
		screenHeight =theDisplay.getHeight();
	}

	public void toast(final  String theText){

		// Posts to the main thread so background jobs such as checkForCheats can show messages.
		// The toast uses the application context, long duration, and centered gravity.
		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
			
			@Override
			public void doInUIThread() {
				Toast toast = Toast.makeText(context, theText, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
			}
		});
	}
	
	public String getCurrentUserName(){
		TinyDB tinydb = new TinyDB(getApplicationContext());
		String signedInUser = tinydb.getString("SignedInUser");
		
		// An empty stored value means no one is signed in, so callers test the result for null
		// rather than for emptiness.
		if(signedInUser.isEmpty()){
			return null;
		}else{
		return signedInUser;
		}
	}

}
