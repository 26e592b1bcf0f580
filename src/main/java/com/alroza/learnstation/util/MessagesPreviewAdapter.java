package com.alroza.learnstation.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alroza.learnstation.Profile;
import com.alroza.toonhive.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The conversation list of my profile: one row per conversation, showing the other person and the
 * latest message of it, newest conversation first; a conversation with a message from the other
 * person that I have not seen is marked unread.
 */
public class MessagesPreviewAdapter extends BaseAdapter {
	Profile myActivity;
	String myUserName;
	BasePaths basePaths = new BasePaths();
	/** latest message of each conversation, newest first */
	ArrayList<MessageObj> latestMessages = new ArrayList<>();
	/** the other person of each conversation, by user name, loaded before its row shows */
	public HashMap<String, User> userObjs = new HashMap<>();
	/** messages waiting for their other person to load, and those people */
	ArrayList<MessageObj> pendingMessages = new ArrayList<>();
	HashSet<String> pendingUsers = new HashSet<>();

	public MessagesPreviewAdapter(Profile activity) {
		myActivity = activity;
		myUserName = activity.myUserName;
	}

	/** Takes a message of a conversation; it becomes the row of its conversation if it is the latest. */
	public void addMessage(final MessageObj message, int direction) {
		final String otherName = getOtherName(message);
		if (userObjs.containsKey(otherName)) {
			putLatest(message);
			return;
		}
		pendingMessages.add(message);
		if (!pendingUsers.add(otherName)) return;
		basePaths.getNodePath(basePaths.Users, otherName).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				User user = dataSnapshot.getValue(User.class);
				pendingUsers.remove(otherName);
				if (user == null) return;
				userObjs.put(otherName, user);
				for (MessageObj m : new ArrayList<>(pendingMessages)) {
					if (getOtherName(m).equals(otherName)) {
						pendingMessages.remove(m);
						putLatest(m);
					}
				}
			}

			@Override
			public void onCancelled(FirebaseError firebaseError) {
			}
		});
	}

	private void putLatest(MessageObj message) {
		for (int i = 0; i < latestMessages.size(); i++) {
			MessageObj shown = latestMessages.get(i);
			if (shown.getConversationID().equals(message.getConversationID())) {
				// push keys grow with time, so the greater ID is the later message
				if (shown.ID.compareTo(message.ID) > 0) return;
				latestMessages.remove(i);
				break;
			}
		}
		latestMessages.add(message);
		Collections.sort(latestMessages, new Comparator<MessageObj>() {
			@Override
			public int compare(MessageObj m1, MessageObj m2) {
				return m2.ID.compareTo(m1.ID);
			}
		});
		notifyDataSetChanged();
	}

	/** Shows the conversation as read (its messages were seen in the open chat). */
	public void markAmessageAsReadInConvList(String conversationID) {
		for (MessageObj m : latestMessages) {
			if (m.getConversationID().equals(conversationID)) {
				m.readSatus = MessageObj.seen;
				m.seenLog.put(myUserName, MessageObj.seen);
			}
		}
		notifyDataSetChanged();
	}

	private String getOtherName(MessageObj m) {
		return m.getAuthor().equals(myUserName) ? m.reciepientNames.get(0) : m.getAuthor();
	}

	private boolean isUnread(MessageObj m) {
		return !m.getAuthor().equals(myUserName) && !MessageObj.seen.equals(m.readSatus) && !m.seenLog.containsKey(myUserName);
	}

	@Override
	public int getCount() {
		return latestMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return latestMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(myActivity).inflate(R.layout.message_preview_widget, parent, false);
		MessageObj m = latestMessages.get(position);
		String otherName = getOtherName(m);
		((TextView) convertView.findViewById(R.id.user_name_textview)).setText(otherName);
		String text = m.getAttachedPhotoDriveID() != null && m.getMessage().isEmpty() ? "\ud83d\udcf7 Photo" : m.getMessage();
		if (text.contains("*object_transfer:")) text = text.contains("Image_Object") ? "Image Object" : "Background Object";
		if (m.getAuthor().equals(myUserName)) text = "You: " + text;
		((TextView) convertView.findViewById(R.id.txtMessage)).setText(text);
		convertView.findViewById(R.id.unread_indicator).setVisibility(isUnread(m) ? View.VISIBLE : View.INVISIBLE);
		User other = userObjs.get(otherName);
		ImageView pic = (ImageView) convertView.findViewById(R.id.person_pic);
		pic.setImageResource(R.drawable.profile_pic_placeholder);
		if (other != null && !other.profilePicOnDriveID.isEmpty())
			myActivity.dicasso.setImageOntoDc(other.profilePicOnDriveID, pic, R.drawable.profile_pic_placeholder);
		return convertView;
	}
}
