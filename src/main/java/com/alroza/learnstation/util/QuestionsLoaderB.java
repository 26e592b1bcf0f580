/*
 * Fills a profile's horizontal list with toons. Given toon IDs in questionList, it asks the
 * database for them four at a time, keeps each answer in questionObjects across reloads, and
 * appends the ID to adaptiveList once the toon passes the subject and mods-only filters. Each
 * adapter item is an index into adaptiveList, and a tapped row's index picks the toon to open in
 * ToonViewer. loadQuestions and loadMyMods both go through restart, which bumps loadJobToken so
 * that answers to an earlier load add no rows. The scroll listener asks for the next batch when
 * the list nears its end.
 */
package com.alroza.learnstation.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alroza.flipplanet.ToonViewer;
import com.alroza.learnstation.Profile;
import com.alroza.toonhive.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.GenericTypeIndicator;
import com.firebase.client.ValueEventListener;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.sephiroth.hlistview.widget.AbsHListView;
import com.sephiroth.hlistview.widget.AdapterView;
import com.sephiroth.hlistview.widget.HListView;

import it.sephiroth.android.library.hlistviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The toons of a profile in its horizontal list: given toon (question) IDs, fetches each from
 * Questions/QuestionObjects four at a time as the list scrolls, and opens a tapped one in ToonViewer.
 */
public class QuestionsLoaderB {
	HListView lv;
	Profile myActivity;
	Context context;
	public Dicasso dicasso;
	FrameManagerAdapter frameManagerAdapter;
	/**
	 * questionList holds every ID to show, in order. requestedObjList is always the front part of
	 * it that has already been fetched, and adaptiveList holds the IDs actually shown, in row
	 * order.
	 */
	ArrayList<String> questionList;
	ArrayList<String> adaptiveList;
	ArrayList<String> requestedObjList;
	public HashMap<String, Question> questionObjects;
	String selectedSubject = Subjects.All;
	boolean modsOnly = false, streamLoading = false;
	/**
	 * Each fetch callback captures this value and adds its toon only if it still matches, that is,
	 * only if no restart came in between.
	 */
	int loadJobToken = 0;
	BasePaths basePaths;

	public QuestionsLoaderB(HListView listview, Profile activity, Dicasso dicasso) {
		lv = listview;
		myActivity = activity;
		context = activity.context;
		basePaths = new BasePaths();
		questionList = new ArrayList<>();
		adaptiveList = new ArrayList<>();
		requestedObjList = new ArrayList<>();
		questionObjects = new HashMap<>();
		this.dicasso = dicasso;
		// The adapter starts empty and is wrapped in the swing-in animation adapter that the list
		// actually uses.
		frameManagerAdapter = new FrameManagerAdapter(context, new ArrayList<Integer>());
		SwingRightInAnimationAdapter animAdapter = new SwingRightInAnimationAdapter(frameManagerAdapter);
		animAdapter.setAbsHListView(listview);
		listview.setAdapter(animAdapter);
		setListeners();
	}

	/** Shows the toons of the given IDs, in their order, that are of subject (Subjects.All for every one). */
	public void loadQuestions(ArrayList<String> questionIDs, String subject) {
		modsOnly = false;
		restart(questionIDs, subject);
	}

	/** Shows only the mods among the toons of the profile's user. */
	public void loadMyMods() {
		// An empty externalUserName means the profile is the user's own.
		String targetUser = myActivity.externalUserName.isEmpty() ? myActivity.myUserName : myActivity.externalUserName;
		basePaths.getNodePath(basePaths.Users, targetUser, "askedQuestionsIDs").addListenerForSingleValueEvent(new ValueEventListener() {
			public void onDataChange(DataSnapshot dataSnapshot) {
				ArrayList<String> ids = dataSnapshot.getValue(new GenericTypeIndicator<ArrayList<String>>() { });
				// This is set before restart so that addIfWanted drops every toon that isn't a
				// mod.
				modsOnly = true;
				restart(ids != null ? ids : new ArrayList<String>(), Subjects.All);
			}

			public void onCancelled(FirebaseError firebaseError) { }
		});
	}

	private void restart(ArrayList<String> questionIDs, String subject) {
		loadJobToken++;
		// The list is copied, so later changes to the caller's list don't shift the batches.
		questionList = new ArrayList<>(questionIDs);
		selectedSubject = subject;
		// Everything from the previous load is cleared, but questionObjects is kept, so toons seen
		// before are added without a network read.
		adaptiveList.clear();
		requestedObjList.clear();
		frameManagerAdapter.clear();
		frameManagerAdapter.notifyDataSetChanged();
		fetchQuestions();
	}

	public void setListeners() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The index comes from the row's own index text, not from the position, and
				// selects the entry in adaptiveList.
				int index = getWidgetIndex(view);
				Question question = questionObjects.get(adaptiveList.get(index));
				if (question != null) {
					Intent intent = new Intent(myActivity, ToonViewer.class);
					intent.putExtra("questionID", question.ID);
					myActivity.startActivity(intent);
				}
			}
		});

		lv.setOnScrollListener(new AbsHListView.OnScrollListener() {
			public void onScrollStateChanged(AbsHListView view, int scrollState) { }

			// Example: with first 0, visible 3 and total 6, 0 + 3 >= 6 - 3 holds, so the next
			// batch is fetched.
			public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// more once the last visible item is within one screen of the end
				if (!streamLoading && firstVisibleItem + visibleItemCount >= totalItemCount - visibleItemCount)
					fetchQuestions();
			}
		});
	}

	/** Asks for the next four IDs not yet asked for. */
	public void fetchQuestions() {
		// Once every ID has been asked for, scrolling fetches nothing more.
		if (requestedObjList.size() >= questionList.size()) return;
		streamLoading = true;
		final int jobToken = loadJobToken;
		// Example: with 10 IDs and 8 already requested, the batch runs from 8 to 10, so it holds
		// only two toons.
		int startIndex = requestedObjList.size(), endIndex = Math.min(startIndex + 4, questionList.size());
		requestedObjList.addAll(questionList.subList(startIndex, endIndex)); // the batch's last toon is known as last from the start
		for (int i = startIndex; i < endIndex; i++) {
			final String questionID = questionList.get(i);
			Question known = questionObjects.get(questionID);
			if (known != null) {
				addIfWanted(known);
				continue;
			}
			basePaths.getNodePath(basePaths.Questions, "QuestionObjects", questionID).addListenerForSingleValueEvent(new ValueEventListener() {
				public void onDataChange(DataSnapshot dataSnapshot) {
					Question question = dataSnapshot.getValue(Question.class);
					if (question == null) {
						Log.d("Simple notice:", "toon " + questionID + " is null");
						return;
					}
					// The ID is taken from the key the toon was read under.
					question.ID = questionID;
					questionObjects.put(questionID, question);
					// A stale answer still fills the cache, so a later load can reuse it.
					if (jobToken == loadJobToken) addIfWanted(question);
				}

				public void onCancelled(FirebaseError firebaseError) { }
			});
		}
		// The flag is cleared as soon as the reads have been sent, not when their answers arrive.
		streamLoading = false;
	}

	private void addIfWanted(Question question) {
		// A toon is dropped when mods only are wanted and it isn't a mod, or when a single subject
		// is chosen and the toon's subject differs.
		if ((modsOnly && !question.isMod) || (!selectedSubject.equals(Subjects.All) && !selectedSubject.equals(question.subject))) {
			// a batch that adds nothing lays out and scrolls nothing, so its last toon asks for the next batch
			if (question.ID.equals(requestedObjList.get(requestedObjList.size() - 1))) fetchQuestions();
			return;
		}
		addNewItem(question.ID);
	}

	public void addNewItem(final String questionID) {
		// adaptiveList and the adapter change together on the main thread, so the index each item
		// holds always matches a position in adaptiveList.
		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
			public void doInUIThread() {
				adaptiveList.add(questionID);
				// Example: the third toon added makes adaptiveList size 3, so its item is 2 and
				// its row shows "3".
				frameManagerAdapter.add(adaptiveList.size() - 1);
				frameManagerAdapter.notifyDataSetChanged();
			}
		});
	}

	public int getWidgetIndex(View view) {
		TextView widgetIndexTextView = (TextView) view.findViewById(R.id.widget_index_textview);
		// Subtracting 1 undoes the one-based number that getView writes into the row.
		return Integer.valueOf(widgetIndexTextView.getText().toString()) - 1;
	}

	/** Each item is an index into adaptiveList, written plus 1 into the row. */
	public class FrameManagerAdapter extends ArrayAdapter<Integer> {
		private final Context mContext;

		public FrameManagerAdapter(Context context, ArrayList<Integer> items) {
			super(items);
			mContext = context;
		}

		@Override
		public long getItemId(int position) {
			// An Integer's hashCode is its value, so each row's ID is its adaptiveList index,
			// which never changes once added.
			return getItem(position).hashCode();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		private class ViewHolder {
			TextView widgetIndexTV, questionTextTV;
			ImageView framePreview, modIndicator;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.question_widget, parent, false);
				holder = new ViewHolder();
				holder.widgetIndexTV = (TextView) view.findViewById(R.id.widget_index_textview);
				holder.questionTextTV = (TextView) view.findViewById(R.id.question_text);
				holder.framePreview = (ImageView) view.findViewById(R.id.question_pic);
				holder.modIndicator = (ImageView) view.findViewById(R.id.mod_indicator);
				// half the screen wide, about a third of it tall, like the people of the profile
				view.setLayoutParams(new AbsHListView.LayoutParams((int) (myActivity.screenWidth / 2.0f), (int) (myActivity.screenHeight / 2.83f)));
				view.setTag(holder);
			} else
				holder = (ViewHolder) view.getTag();

			int index = getItem(position);
			// The row number is written one-based, and getWidgetIndex reads it back.
			holder.widgetIndexTV.setText("" + (index + 1));
			Question question = questionObjects.get(adaptiveList.get(index));
			if (question != null) {
				holder.questionTextTV.setText(question.title);
				// Rows are reused. Dicasso remembers the latest file ID per ImageView and ignores
				// an earlier load's URI once a newer ID has been set.
				dicasso.setImageOntoDc(question.coverImageID, holder.framePreview);
				holder.modIndicator.setVisibility(question.isMod ? View.VISIBLE : View.GONE);
			} else
				holder.questionTextTV.setText("");
			return view;
		}
	}
}
