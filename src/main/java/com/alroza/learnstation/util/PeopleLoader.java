/*
 * Shows a horizontal, animated list of user cards for the IDs passed to loadQuestions, loading
 * user records from the Users node in batches of up to four. userNameList is the source order and
 * adaptiveList the display order, which the adapter's integer items index into. userObjects caches
 * fetched records, with null marking a pending request, and missingUsers holds IDs that have no
 * record so that batch start positions skip past them. A scroll near the end, or a missing user,
 * triggers the next batch through fetchQuestions; addNewItem appends each arriving record on the
 * main thread, and tapping a card opens Profile for that user.
 */
package com.alroza.learnstation.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;

import com.alroza.learnstation.Profile;
import com.alroza.toonhive.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.sephiroth.hlistview.widget.AbsHListView;
import com.sephiroth.hlistview.widget.AdapterView;
import com.sephiroth.hlistview.widget.HListView;

import it.sephiroth.android.library.hlistviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class PeopleLoader {
	HListView lv;
	String selectedSubject;
	Profile myActivity;
	Context context;
	public Dicasso dicasso;
	FrameManagerAdapter frameManagerAdapter;
	ArrayList<String> userNameList;
	ArrayList<String> adaptiveList;
	String myUserName;
	BasePaths basePaths;
	/**
	 * Keyed by user ID; a key with a null value has a request in flight, and the key is removed
	 * again if that request is cancelled.
	 */
	HashMap<String, User> userObjects;	
	HashSet<String> missingUsers;
	/**
	 * streamLoading is true only while loadToonsCustomInBg issues its requests; it is cleared
	 * before their listeners run.
	 */
	boolean loadedMoreItems = true, streamLoading=false;
	int startIndex=0, endIndex=0, twoDp;
	
	
	public PeopleLoader(HListView listview, Profile activity, Dicasso dicasso) {
        lv = listview;
        myActivity = activity;
        context = activity.context;
        basePaths = new BasePaths();
        userNameList = new ArrayList<>();
        adaptiveList = new ArrayList<>();
        userObjects = new HashMap<>();
        missingUsers = new HashSet<>();
        this.dicasso = dicasso;
        // getItems runs while adaptiveList is still empty, so the adapter starts with no items.
        frameManagerAdapter = new FrameManagerAdapter(context, getItems());
        myUserName = getCurrentUserName();
        // The swing-in adapter wraps the real adapter and is the one the list view receives; items
        // are still added through frameManagerAdapter.
        SwingRightInAnimationAdapter animAdapter = new SwingRightInAnimationAdapter(frameManagerAdapter);
        animAdapter.setAbsHListView(listview);
        listview.setAdapter(animAdapter);
        twoDp = (int) DpToPixel(2);
        setListeners();
    }
	
		
	/**
	 * Replaces the source list and restarts paging, since adaptiveList is cleared
	 * before the fetch.
	 */
	public void loadQuestions(ArrayList<String> addedLinks, String subject) {		
		// The caller's list is kept by reference, not copied.
		userNameList = addedLinks;
		selectedSubject = subject;
		frameManagerAdapter.clear();
		frameManagerAdapter.notifyDataSetChanged();
		adaptiveList.clear();						
		fetchQuestions(true);
	}
	
	public void setListeners() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The card's position in adaptiveList is read from the index text that getView
				// wrote on the card, not from the click position.
				int questIndex = getWidgetIndex(view);
				String userNAme = adaptiveList.get(questIndex); 
				User user = userObjects.get(userNAme);
				
				if(user != null) {
					Intent intent = new Intent(myActivity, Profile.class);
	    			intent.putExtra("userName", user.name);
	    			myActivity.startActivity(intent);						    			
				}				
			}
		});
		
		lv.setOnScrollListener(new AbsHListView.OnScrollListener() {					
			public void onScrollStateChanged(AbsHListView view, int scrollState) { }					
			
			public void onScroll(AbsHListView view, int firstVisibleItem,
									int visibleItemCount, int totalItemCount) {				
				if(!streamLoading)
					if(((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleItemCount)))
						fetchQuestions(false);				
			}
		});
	}
	
	public void fetchQuestions(final boolean mustFetchNow) {
		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
			public void doInUIThread() {
				// Scrolling (false) loads more unless a batch is still being asked for.
				if(!streamLoading || mustFetchNow)
					loadToonsCustomInBg(selectedSubject);
			}
		});		
	}
	
	private void loadToonsCustomInBg(String thesubject) {
		streamLoading = true;
		// A batch covers adaptiveList.size() plus the listed users known to have no record, up to
		// four past that, capped at the end of userNameList.
		startIndex = adaptiveList.size();
		for(String name : userNameList)
			if(missingUsers.contains(name))
				startIndex++;
		// Example: 6 users listed and 1 missing give a start of 7 and an end of 11; if
		// userNameList holds 9 IDs, only indexes 7 and 8 are requested.
		endIndex = startIndex+4;
		loadedMoreItems = userNameList.size() > startIndex;
	
		for(int i=startIndex; ((i < endIndex) && (i < userNameList.size())); i++) {
			final String user = userNameList.get(i);	
			
			if(!userObjects.containsKey(user)) {
				// A null placeholder marks the user as requested, so a later batch does not start
				// a second fetch; such a later batch adds only users that have arrived and are not
				// listed yet.
				userObjects.put(user, null);	
				final Firebase fireBase = basePaths.getNodePath(basePaths.Users);				
				fireBase.child(user).addValueEventListener(new ValueEventListener() {
					
					public void onDataChange(DataSnapshot snapshot) {									
						// Removing the listener on its first call turns it into a single read of
						// the user's record.
						fireBase.child(user).removeEventListener(this);
						
						final User userObj = snapshot.getValue(User.class);
						if(userObj == null) {
							missingUsers.add(user);
							fetchQuestions(false); // a missing user lists nothing, so no scroll may come to ask for the ones after it
						}
						
						if(userObj != null) {
							userObjects.put(user, userObj);	
							addNewItem(user);
						} else
							Log.d("Simple notice:", user+" is null");						
					}
					public void onCancelled(FirebaseError e) {
						// Dropping the placeholder lets a later batch ask for this user again.
						userObjects.remove(user);
						Log.d("Simple notice:", user+" "+e.getMessage());
					}
				});
			} else if(userObjects.get(user) != null)
				addNewItem(user);
		}
		
		streamLoading = false;		
	}
		
	public void addNewItem(final String questionID) {
		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {			
			public void doInUIThread() {													
				// Items are added in the order callbacks finish, so the display order can differ
				// from userNameList; a user asked for again by a later batch is listed once.
				if(adaptiveList.contains(questionID) || !userNameList.contains(questionID))
					return;
				adaptiveList.add(questionID);
				int index = adaptiveList.size() - 1;
				// The adapter item is the new index into adaptiveList; for the third card it is 2,
				// which getView shows as 3.
				frameManagerAdapter.add(index);
				frameManagerAdapter.notifyDataSetChanged();
			}
		});		
	}
	
	/**
	 * Builds the indexes 0 to adaptiveList.size() - 1 as adapter items.
	 */
	private ArrayList<Integer> getItems() {
		ArrayList<Integer> items = new ArrayList<Integer>();
		for (int i = 0; i < adaptiveList.size(); i++)
			items.add(i);
		return items;
	}
	
	/**
	 * Inverts the one-based label that getView sets; a label that is not a number makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	public int getWidgetIndex(View view) {
		TextView widgetIndexTextView = (TextView) view.findViewById(R.id.widget_index_textview);
		int questIndex = Integer.valueOf(widgetIndexTextView.getText().toString());
		questIndex = questIndex - 1;   
		return questIndex;
	}
	
	public class FrameManagerAdapter extends ArrayAdapter<Integer> {
		View view;
		ViewHolder viewHolder;
		private final Context mContext;
		private LruCache<String, Bitmap> mMemoryCache;
		
		public FrameManagerAdapter(Context context, ArrayList<Integer> items) {
			super(items);
			mContext = context;
			
			// Max available VM memory in kilobytes
	        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

	        // Use 1/20th of the available memory for this memory cache.
	        final int cacheSize = maxMemory / 20;
	        
	        // With a 256 MB heap the limit is 262144 / 20 = 13107 KB.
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
			// An Integer's hash code is its value, so each item's ID equals its index into
			// adaptiveList, and hasStableIds reports these IDs as stable.
			return getItem(position).hashCode();
		}
		
		private class ViewHolder {
			
			ImageView profilePic;
			TextView widgetIndexTV, userName, subject1TV, subject2TV, subject3TV;
	    }		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// view and viewHolder are adapter fields overwritten on every call, so they hold only
			// the row last bound.
			this.view = convertView;
			
			if(view == null) {	
				int layout = R.layout.person_widget;	
				LayoutInflater inflater = LayoutInflater.from(mContext);
				view = inflater.inflate(layout, parent, false);				
				viewHolder = new ViewHolder();								
				viewHolder.widgetIndexTV = (TextView) view.findViewById(R.id.widget_index_textview);
				viewHolder.userName = (TextView) view.findViewById(R.id.user_name_textview);									
				viewHolder.profilePic = (ImageView) view.findViewById(R.id.person_pic);
				viewHolder.subject1TV = (TextView) view.findViewById(R.id.mastery_subject_1);								
				viewHolder.subject2TV = (TextView) view.findViewById(R.id.mastery_subject_2);
				viewHolder.subject3TV = (TextView) view.findViewById(R.id.mastery_subject_3);
				
				adjustWidgetSize(view); 
				view.setTag(viewHolder);
			} else
				viewHolder = (ViewHolder) view.getTag();

			// The item value, not the list position, picks the user, so each card stays tied to
			// its adaptiveList entry.
			int position_ = getItem(position).intValue();
			// Widget Index 
			viewHolder.widgetIndexTV.setText("" + (position_ + 1));

			String userID = adaptiveList.get(position_);
			User user = userObjects.get(userID);
			
			// A null entry is a request still pending; the name is blanked so a reused card does
			// not keep the previous user's name.
			if(user != null) {
				viewHolder.userName.setText(user.name);													
				dicasso.setProfilePicOnto(user.name, viewHolder.profilePic);	
				
				// Only the first subject field is filled, with the count of the user's
				// askedQuestionsIDs followed by Toons.
				String newText = user.askedQuestionsIDs.size() + " Toons";
				viewHolder.subject1TV.setText(newText);
			} else
				viewHolder.userName.setText("");
			
			return view;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
		
	/**
	 * Lets code on any thread refresh the list by posting the notification to the main thread.
	 */
	public void notifydataSetChangedOnUI() {
		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
			public void doInUIThread() {
				frameManagerAdapter.notifyDataSetChanged();
			}
		});		
    }
	
	/**
	 * Reads SignedInUser from TinyDB and returns null instead of an empty string.
	 */
	public String getCurrentUserName() {
		String userName = new TinyDB(context).getString("SignedInUser");
		
		if(userName.isEmpty())
			userName = null;
			
		return userName;
	}	
	
	/**
	 * Scales by densityDpi over the 160 dpi baseline; at 480 dpi, 2 dp becomes 6 pixels.
	 */
	public float DpToPixel(float dp_) {
		float densityDpi = context.getResources().getDisplayMetrics().densityDpi;
		float fpixel = dp_ * (densityDpi / 160f);
		return fpixel;
	}
	
	/**
	 * Sizes each card from the Profile activity's screen size: on a 1080 by 1920 screen a card is
	 * 540 wide and 1920 / 2.83 = 678 high after truncation.
	 */
	public void adjustWidgetSize(View view) {
		int widgetWidth = (int) (myActivity.screenWidth / 2.0f);
		int widgetHeight = (int) (myActivity.screenHeight / 2.83f);
		view.setLayoutParams(new AbsHListView.LayoutParams(widgetWidth, widgetHeight));
	}	
	
	/**
	 * Posts a long toast to the main thread, so it can be called from any thread.
	 */
	public void toast(final String thetext) {		
		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {			
			public void doInUIThread() {				
				Toast.makeText(context, thetext, Toast.LENGTH_LONG).show();
			}
		});
	}
}
