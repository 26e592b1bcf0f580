/*
 * Backs a chat list in which each entry pairs a MessageObj with an incoming or outgoing direction.
 * getView inflates a left or right bubble for that direction, fills in sender and text, and shows
 * any attached photo scaled to fit a third of the screen height without changing its aspect ratio.
 * addMessage and clear change the list under its own lock and then notify the list view, while
 * markMessagesAsRead copies the list under the same lock in a background job and writes seen
 * status back to the chat's messages node. The constructor reads the screen size and the signed-in
 * user name once, and later sizing and read tracking use them.
 */
package com.alroza.learnstation.util;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alroza.toonhive.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessagingPrivateAdapter extends BaseAdapter {

	/**
	 * The direction values double as view types, so they must stay 0 and 1 to fit the count of 2
	 * returned by getViewTypeCount.
	 */
	public static final int DIRECTION_INCOMING = 0;
	public static final int DIRECTION_OUTGOING = 1;
	
	private LayoutInflater mInflater;	 
	/**
	 * Each pair holds the message and its direction; the list object itself is the lock shared by
	 * addMessage, clear and markMessagesAsRead.
	 */
	public List<Pair<MessageObj, Integer>> mMessages;	 
	private SimpleDateFormat mFormatter;
	
	Context context;
	/**
	 * Holds the holder of the row most recently bound; getView overwrites it on every call, so it
	 * is only meaningful inside one getView call.
	 */
	ViewHolder viewHolder;	
	Activity activity;
	/**
	 * Null when no user is signed in, in which case no author equals it.
	 */
	String myUserName;
	int screenHeight, screenWidth;
	Dicasso dicasso;
	public BasePaths basePaths;
	
	public MessagingPrivateAdapter(Activity activity) {
		mInflater = activity.getLayoutInflater();
		mMessages = new ArrayList<Pair<MessageObj, Integer>>();
		mFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
		this.activity = activity;
		context = this.activity;		
		dicasso = Dicasso.getInstance(new TinyDB(context), context);
		getScreenDimensions();		
		myUserName = getCurrentUserName();
		basePaths = new BasePaths();		
	}

	/**
	 * Appends at the end, so the newest message is last; notifyDataSetChanged updates the list
	 * view and so must be called on the UI thread.
	 */
	public void addMessage(MessageObj message, int direction) {
		synchronized (mMessages) {
			mMessages.add(new Pair<MessageObj, Integer>(message, direction));
		}
		notifyDataSetChanged();
	}	
	
	public void clear() {
		synchronized (mMessages) {
			mMessages.clear();
		}
		notifyDataSetChanged();
	}
 
	@Override
	public int getCount() {
		return mMessages.size();
	}
 
	@Override
	public Object getItem(int position) {
		return mMessages.get(position);
	}
 
	@Override
	public long getItemId(int position) {
		return 0;
	}
 
	@Override
	public int getViewTypeCount() {
		return 2;
	}
 
	@Override
	public int getItemViewType(int position) {
		// The stored direction is returned as the view type, so ListView only hands getView a
		// recycled row that was inflated for the same direction.
		return mMessages.get(position).second;
	}
 
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int direction = getItemViewType(position);
		MessageObj message = mMessages.get(position).first;
			        	 
		// A recycled row already has its holder in its tag and the layout for this direction, so
		// inflation and lookup happen only for new rows.
		if (convertView == null) {
			// inflate the layout
			int layoutID = 0;
			if (direction == DIRECTION_INCOMING)
				layoutID = R.layout.message_left;
			else if (direction == DIRECTION_OUTGOING)
				layoutID = R.layout.message_right;

			convertView = mInflater.inflate(layoutID, parent, false);
			
			// set up the ViewHolder
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.pic_media);
			viewHolder.txtSender = (TextView) convertView.findViewById(R.id.txtSender);														
			viewHolder.txtMessage = (TextView) convertView.findViewById(R.id.txtMessage);			
			viewHolder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
			
			adjustWidgetSize(convertView);

			convertView.setTag(viewHolder);
		}
					
		else
			viewHolder = (ViewHolder) convertView.getTag();

		// set sender
		String author = message.getAuthor();							
		viewHolder.txtSender.setText(author);
		
		// set message content
		//** Object messages...
		if(!message.getMessage().isEmpty() && message.getMessage().contains("*object_transfer:")) {
			viewHolder.txtMessage.setVisibility(View.VISIBLE);
			
			
			if(message.getMessage().contains("Image_Object"))
				viewHolder.txtMessage.setText("Image Object");
			else
				viewHolder.txtMessage.setText("Background Object");
						
			// The other branch clears this selector background again, because rows are reused
			// between messages.
			viewHolder.imageView.setBackgroundResource(R.drawable.selector_tool_bg);			
		} else {
			// With an attached photo the image stands alone and the text is hidden; a plain
			// message keeps its text visible.
			if(message.getAttachedPhotoDriveID() != null) 
				viewHolder.txtMessage.setVisibility(View.GONE);
			else
				viewHolder.txtMessage.setVisibility(View.VISIBLE);				
											
			viewHolder.imageView.setBackgroundResource(0);
			viewHolder.txtMessage.setText(message.getMessage());
		}

		// Picture Messages			
		if(message.getAttachedPhotoDriveID() != null) {
			// Sizing runs on every bind, not only on inflation, because a recycled row may have
			// shown a photo, or no photo, before.
			adjustWidgetSizeToShowPic((LinearLayout) convertView, viewHolder.imageView, direction, true, message);	
			
			if(author.equals(myUserName))
				dicasso.setImageOntoDc(message.getAttachedPhotoDriveID(), viewHolder.imageView, R.drawable.ic_action_picture_96);
			else
				dicasso.setImageOntoDc(message.getAttachedPhotoDriveID(), viewHolder.imageView, R.drawable.ic_action_picture_96);
			
		} else			
			adjustWidgetSizeToShowPic((LinearLayout) convertView, viewHolder.imageView, direction, false, message);		
										
		return convertView;
	}
	
	public void adjustWidgetSizeToShowPic(LinearLayout outerLayout, ImageView imageView, int direction, boolean forPic, MessageObj obj) {
		// Expects the row root to be a LinearLayout whose first child is the bubble layout.
		LinearLayout nestedLL = (LinearLayout)outerLayout.getChildAt(0);
		
		if(forPic) {			
			imageView.setVisibility(View.VISIBLE);
			
			// The bound is a square whose side is a third of the screen height in pixels; on a
			// screen 1920 pixels tall it is 640 by 640.
			float thewidth = (float)(screenHeight / 3);
			float theheight = (float)(screenHeight / 3);
			
			//to maintain scale			
			 Dimension scaledDimension = getScaledDimension(
					 new Dimension(obj.photoWidth, obj.photoHeight),
					 new Dimension((int)thewidth, (int)theheight));
			
			 thewidth = scaledDimension.width;
			 theheight = scaledDimension.height;					 				
						
			// The row and bubble are first stretched to match their parent and then reset below,
			// ending as a wrap-content bubble inside a full-width row, aligned right for outgoing
			// and left for incoming.
			outerLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			nestedLL.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.setLayoutParams(new LinearLayout.LayoutParams((int)thewidth, (int)theheight));
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.WRAP_CONTENT,
											LinearLayout.LayoutParams.WRAP_CONTENT);														
				
			if(direction == DIRECTION_OUTGOING)
				params.gravity = Gravity.RIGHT;
			else
				params.gravity = Gravity.LEFT;																
				
			nestedLL.setLayoutParams(params);
			outerLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {			
			// Without a photo the image view is removed from layout, and only the bubble's
			// alignment is set.
			imageView.setVisibility(View.GONE);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
										  LinearLayout.LayoutParams.WRAP_CONTENT,
										  LinearLayout.LayoutParams.WRAP_CONTENT);			
			
			if(direction == DIRECTION_OUTGOING)
				params.gravity = Gravity.RIGHT;
			else
				params.gravity = Gravity.LEFT;
			
			nestedLL.setLayoutParams(params);		
			
			outerLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}					
	} 
	
	/**
	 * Called only when a row is inflated; adjustWidgetSizeToShowPic replaces these params on every
	 * bind.
	 */
	public void adjustWidgetSize(View convertView) {
		// The row is only set to wrap content.
		convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Mutable width and height pair in pixels, used for photo sizes and bounds.
	 */
	public static class Dimension { 
		public int width=0, height=0;
		
		public Dimension() {}		
		public Dimension(int width, int height) { this.width = width; this.height = height; }
	}
	
	/**
	 * Fits an image inside a bound without enlarging it, using integer arithmetic, so results
	 * truncate. For example, 1200 by 800 in a 640 by 640 bound is limited by width, giving 640 by
	 * 640*800/1200 = 426. For 400 by 900 the width check passes, then the height of 900 exceeds
	 * 640, giving 640*400/900 = 284 by 640. An image already inside the bound comes back at its
	 * own size.
	 */
	public static Dimension getScaledDimension(Dimension imgSize, Dimension boundary) {
	    int original_width = imgSize.width;
	    int original_height = imgSize.height;
	    int bound_width = boundary.width;
	    int bound_height = boundary.height;
	    int new_width = original_width;
	    int new_height = original_height;
	    // first check if we need to scale width
	    if (original_width > bound_width) {
	        //scale width to fit
	        new_width = bound_width;
	        //scale height to maintain aspect ratio
	        new_height = (new_width * original_height) / original_width;
	    }
	    // then check if we need to scale even with the new height
	    if (new_height > bound_height) {
	        //scale height to fit instead
	        new_height = bound_height;
	        //scale width to maintain aspect ratio
	        new_width = (new_height * original_width) / original_height;
	    }
	    return new Dimension(new_width, new_height);
	}
			
	/**
	 * Runs in a background job and walks from the newest message backwards, marking incoming
	 * messages seen and skipping outgoing ones. Each marked message gets the current user's entry
	 * in seenLog and is written whole under its conversation's messages node in Chats, keyed by
	 * its ID.
	 */
	public void markMessagesAsRead() {
		AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {	
			public void doOnBackground() {					
				if(mMessages.isEmpty())
					return;
				
				// This runs off the main thread while addMessage and clear change mMessages on
				// the UI thread, so it walks a copy taken under the list's lock.
				List<Pair<MessageObj, Integer>> snapshot;
				synchronized (mMessages) {
					snapshot = new ArrayList<Pair<MessageObj, Integer>>(mMessages);
				}
				for(int i=snapshot.size()-1; i>-1; i--) {
					MessageObj msgObj = snapshot.get(i).first;
					int messageType = snapshot.get(i).second;
					
					if(messageType == MessagingPrivateAdapter.DIRECTION_INCOMING) {
						// Returning here ends the whole walk, not just this message, so messages
						// older than the first already-seen incoming one are never rewritten.
						if(msgObj.readSatus.equals(MessageObj.seen))
							return;
						msgObj.readSatus = MessageObj.seen;
						msgObj.seenLog.put(myUserName, "seen");
						basePaths.getNodePath(basePaths.Chats, msgObj.getConversationID(), "messages").child(msgObj.ID).setValue(msgObj);
					}
				}						
			}
		});			
	}

	/**
	 * Can be called from any thread; the toast is posted to the main thread and shown centered.
	 */
	public void toast(final String message) {		
		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {			
			public void doInUIThread() {
				Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();				
			}
		});	 
	}
	
	/**
	 * Pixel size of the default display, read once at construction and used for photo bounds.
	 */
	private void getScreenDimensions() {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		screenWidth = display.getWidth();
		screenHeight= display.getHeight();
	}
	
	/**
	 * Reads the SignedInUser entry from TinyDB and maps an empty string to null.
	 */
	public String getCurrentUserName() {
		String userName = new com.alroza.flipplanet.util.TinyDB(context).getString("SignedInUser");
		
		if(userName.isEmpty())
			userName = null;
		
		return userName;
	}
	
	/**
	 * Views looked up once per inflated row and kept in that row's tag for reuse.
	 */
	private class ViewHolder {
		TextView txtSender;
		TextView txtDate;	
		TextView txtMessage;
		ImageView imageView;  
	}	
}
