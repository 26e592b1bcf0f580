/*
 * Feeds a ListView with question cards, loading them in batches of four from a list of question
 * IDs and reading each unknown question from the Firebase "QuestionObjects" node. A caller hands
 * an ordered ID list to loadQuestions or loadQuestionsSearch; that resets the visible list, bumps
 * a job token and starts a background pass, and later passes run as the user scrolls near the end.
 * Each pass advances a cursor (requestedObjList), either showing cached questions at once or
 * sending single-value reads whose replies add cards on the main thread. The adapter's items are
 * indexes into adaptiveList, and a card's 1-based index text is read back to resolve clicks.
 */
package com.alroza.learnstation.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;

import com.baasbox.android.BaasUser;
import com.alroza.flipplanet.ToonViewer;
import com.alroza.toonhive.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.GenericTypeIndicator;
import com.firebase.client.ValueEventListener;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class QuestionsLoader {

    /**
     * IDs in display order for the current subject or search; batches are taken from it by
     * position.
     */
    ArrayList<String> questionList;
    /**
     * Cache from ID to question; a key mapped to null marks an ID whose read has been sent or
     * whose stored question was not shown.
     */
    public HashMap<String,Question> questionObjects;
    String selectedSubject;

    /**
     * IDs actually shown, in card order; adapter item n is index n here.
     */
    ArrayList<String> adaptiveList;
    /**
     * IDs of questionList already handled by a pass; its size is where the next batch starts.
     */
    ArrayList<String> requestedObjList;

    FrameManagerAdapter frameManagerAdapter;

    ListView lv;
    Context context;
    Activity myActivity;
    public Dicasso dicasso;

    /**
     * Recomputed by each pass as whether questionList still has IDs past the cursor.
     */
    boolean shouldLoadedMoreItems = true;
    /**
     * Set for the length of a background pass so scroll events and fetchQuestions don't start
     * another while one runs.
     */
    boolean streamLoading = false;
    boolean processingAclick = false;

    public int screenWidth;
    public int screenHeight;
    public boolean showingToonViwerMods = false;
    public String currentlyViewingToonID;

    int startIndex = 0;
    int endIndex = 0;
    /**
     * Generation counter for the current list; a pass or reply carrying an older value is treated
     * as stale.
     */
    int loadMoreJobToken = 0;

    BasePaths basePaths = new BasePaths();

    /**
     * Lists are created before getAllQuestions starts its read, and the adapter starts empty
     * because adaptiveList is still empty when getItems runs.
     */
    public QuestionsLoader(ListView lv, Activity myActivity, Dicasso dicasso) {

        this.lv = lv;
        context = myActivity;
        this.myActivity = myActivity;

        getScreenDimensions();

        questionList = new ArrayList<>();
        adaptiveList = new ArrayList<>();
        requestedObjList = new ArrayList<>();
        questionObjects = new HashMap<>();

        getAllQuestions();

        this.dicasso = dicasso;

        frameManagerAdapter = new FrameManagerAdapter(context, getItems());
        getCurrentUser();

        final SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(frameManagerAdapter);
        // The swing-in adapter needs the list view to animate the cards as they appear.
        swingBottomInAnimationAdapter.setAbsListView(lv);
        lv.setAdapter(swingBottomInAnimationAdapter);
        setListeners();
    }

    /**
     * The caller's list is sorted in place and kept as questionList, so later changes to it by the
     * caller show up in later batches.
     */
    public synchronized void loadQuestions(ArrayList<String> list, String pickedSubject) {

        // IDs with no cached object sort after the known ones and keep their relative order.
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String obj1, String obj2) {
                Question question1 = questionObjects.get(obj1);
                Question question2 = questionObjects.get(obj2);
                if (question1 != null && question2 != null) {
                    return question2.postTime.compareTo(question1.postTime); //reverse order so that newest questions come first
                }
                return (question1 == null ? 1 : 0) - (question2 == null ? 1 : 0);
            }
        });

        // For the All subject the creator question is moved to position 0, after sorting, so it
        // always heads the list; remove first avoids a duplicate.
        if(pickedSubject.equals(Subjects.All)){
            list.remove("creator-question-0");
            list.add(0,"creator-question-0");
        }

        // clearList already bumps the token; bumping again here gives the fetch a value no earlier
        // pass or reply holds.
        clearList();

        questionList = list;
        selectedSubject = pickedSubject;

        loadMoreJobToken = loadMoreJobToken + 1;
        fetchQuestions(loadMoreJobToken,"tab");
    }

    /**
     * Sorts by queryScore, highest first, when both questions are cached; any pair with an unknown
     * ID compares equal, so uncached IDs keep their place relative to each other.
     */
    public synchronized void loadQuestionsSearch(ArrayList<String> list,String pickedSubjects) {

        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String obj1, String obj2) {
                Question question1 = questionObjects.get(obj1);
                Question question2 = questionObjects.get(obj2);

                if (question1 != null && question2 != null) {
                    // Example: scores 7 and 3 give 3 - 7 = -4, so the 7-score question sorts
                    // first.
                    return question2.queryScore - question1.queryScore; //reverse order so that highest scores come first
                }
                return 0;
            }
        });

        clearList();

        questionList = list;
        selectedSubject = pickedSubjects;

        loadMoreJobToken = loadMoreJobToken + 1;
        fetchQuestions(loadMoreJobToken,"tab");
    }


    /**
     * Bumping the token first makes any pass or reply already in flight stale before the lists are
     * emptied.
     */
    public synchronized void clearList(){

        loadMoreJobToken = loadMoreJobToken + 1;

        questionList.clear();
        // The adapter must be cleared with adaptiveList, since its items are indexes into that
        // list and would point past its end.
        frameManagerAdapter.clear();
        frameManagerAdapter.notifyDataSetChanged();
        adaptiveList.clear();
        requestedObjList.clear();
    }

    public void setListeners() {

        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                processingAclick = true;

                // The card is found from its index text rather than the click position i; see
                // getWidgetIndex.
                int index = getWidgetIndex(view);
                String questionId = adaptiveList.get(index);
                Question questionObject = questionObjects.get(questionId);

                if(questionObject != null){
                    if(!showingToonViwerMods){
                        openToonViewer(questionObject.ID);
                    }
                    else{
                        // In mod view, opening the question already on screen would stack a second
                        // viewer, so a toast is shown instead.
                        if(!questionObject.ID.equals(currentlyViewingToonID)){
                            openToonViewer(questionObject.ID);
                        }
                        else{
                            toast("You're already on the page");
                        }
                    }
                }
                processingAclick = false;
            }
        });

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(!streamLoading){
                    // Loads when the last visible row is within one screenful of the end; example:
                    // first 3, visible 4, total 10 gives 7 >= 6, so a batch is fetched.
                    boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - visibleItemCount;
                    if(loadMore){
                        // Uses the current token, so the pass counts as belonging to the list now
                        // shown.
                        fetchQuestions(loadMoreJobToken,"onScroll");
                    }
                }
            }
        });

    }

    public void fetchQuestions(final int jobToken, final String source){

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // Checked again on the background thread, since a pass may have started after the
                // scroll listener's check.
                if(!streamLoading){
                    loadToonsCustomInBg(jobToken,source);
                }
            }
        });
    }

    /**
     * Synchronized with the reply handlers, so a reply waits until the pass finishes before
     * touching the lists.
     */
    private synchronized void loadToonsCustomInBg(final int jobToken, final String source){ // jobToken says "this is the loadMoreJobToken when executed

        streamLoading = true;

        // Example: 8 IDs handled and 10 in questionList gives start 8, end 12, and the loop stops
        // after index 9.
        startIndex = requestedObjList.size();
        endIndex = startIndex + 4;
        shouldLoadedMoreItems = questionList.size() > requestedObjList.size();

        if(shouldLoadedMoreItems ){
              Log.d("Simple notice:", "loading stream\n" + source);
              for(int i=startIndex; i < endIndex && i < questionList.size(); i++)
              {
                  final String questionID = questionList.get(i);

                  // An ID not in the cache is claimed with a null placeholder before the read is
                  // sent, so a pass running before the reply treats it as known and does not
                  // request it twice.
                  if(questionID != null && questionObjects != null && !questionObjects.containsKey(questionID)){

                      // The ID is added to the cursor even for a stale token, so the cursor still
                      // moves past it.
                      requestedObjList.add(questionID);
                      questionObjects.put(questionID,null);

                      basePaths.getNodePath(basePaths.Questions,"QuestionObjects").child(questionID).addListenerForSingleValueEvent(new ValueEventListener() {
                          @Override
                          public void onDataChange(DataSnapshot dataSnapshot) {
                            synchronized (QuestionsLoader.this) {

                              // A reply belonging to an older token is listed only if the list
                              // now showing has requested its ID. Otherwise its null placeholder
                              // is removed, so a later load requests the ID again.
                              if(jobToken == loadMoreJobToken || requestedObjList.contains(questionID)){
                                  Question question = dataSnapshot.getValue(Question.class);
                                  if(question != null){
                                      // Only unanswered questions with no current session are
                                      // cached and possibly shown; otherwise the null placeholder
                                      // stays, so later passes take the cached branch and skip the
                                      // ID.
                                      if(!question.answered && question.currentSession == null){
                                          questionObjects.put(questionID,question);
                                          // Subject must match, unless All or Best is selected,
                                          // which accept every subject.
                                          if(question.subject.equals(selectedSubject) || selectedSubject.equals(Subjects.All) || selectedSubject.equals(Subjects.Best)){
                                              Log.d("Simple notice:",question.subject + " .:. " + selectedSubject);
                                              addNewItem(questionID);
                                          }
                                          else{
                                              Log.d("Simple notice:","-B");
                                          }
                                      }
                                      else{
                                          Log.d("Simple notice:","-A");
                                      }
                                  }
                                  else{
                                      Log.d("Simple notice:","question " + questionID + "is null");
                                  }
                              }
                              else{
                                  questionObjects.remove(questionID);
                              }
                            }
                          }

                          @Override
                          public void onCancelled(FirebaseError firebaseError) {
                              // Dropping the placeholder on a failed read lets a later pass
                              // request the question again.
                              synchronized (QuestionsLoader.this) { questionObjects.remove(questionID); }
                          }
                      });
                  }
                  else{
                      // Known IDs are handled only for the current token; a stale pass neither
                      // shows them nor moves the cursor.
                      if(jobToken == loadMoreJobToken){
                          //---question already known, add it from the cached objects

                          if(!requestedObjList.contains(questionID)){
                              requestedObjList.add(questionID);
                          }

                          // If the cache map has been replaced by null, the activity is recreated
                          // and the pass ends at once.
                          if(questionObjects == null){
                              AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                  @Override
                                  public void doInUIThread() {
                                      // recreate must run on the main thread, hence the posted
                                      // job.
                                      myActivity.recreate();
                                  }
                              });
                              return;
                          }

                          Question questionObj = questionObjects.get(questionID);
                          // Same visibility rules as for fetched questions; a null entry, still
                          // pending or filtered out, is skipped.
                          if(questionObj != null && !questionObj.answered && questionObj.currentSession == null && (questionObj.subject.equals(selectedSubject) || selectedSubject.equals(Subjects.All) || selectedSubject.equals(Subjects.Best))){
                              addNewItem(questionID);
                              if(questionObj != null){
                                  Log.d("Simple notice:",(questionObj.subject +" : " + selectedSubject));
                              }
                          }

                      }
                  }
              }
        }
        // Also reached when no IDs remain, so scrolling can start new passes later.
        streamLoading = false;
    }

    public void addNewItem(final String questionID){

        // Posted to the main thread because callers run on background or callback threads and the
        // adapter may only change there.
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                adaptiveList.add(questionID);
                // The new card's item is its own index in adaptiveList, which getView then uses to
                // look up the question.
                final int position = adaptiveList.size() - 1;
                frameManagerAdapter.add(position);
                frameManagerAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds the indexes 0..n-1 for adaptiveList; empty when called from the constructor.
     */
    private ArrayList<Integer> getItems(){
        final ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adaptiveList.size(); i++)
        {
            ids.add(i);
        }
        return ids;
    }

    /**
     * Items are Integer indexes into adaptiveList, not questions; question data is looked up when
     * each card is bound.
     */
    public class FrameManagerAdapter extends ArrayAdapter<Integer>{

        private LruCache<String, Bitmap> mMemoryCache;
        View v;
        ViewHolder holder;
        private final Context mContext;

        public FrameManagerAdapter(Context context,final ArrayList<Integer> idsss) {
            super(idsss);
            this.mContext = context;

            // Cache budget is one twentieth of the heap limit in KB; example: a 256 MB limit is
            // 262144 KB, giving a 13107 KB cache.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 20;
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Sizes are in KB to match the budget unit.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        @Override
        public long getItemId(final int position) {

            // An Integer's hashCode is its value, so a card's id is its index, which stays the
            // same because items are only appended.
            return  getItem(position).hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            v = convertView;

            // A new view is inflated and sized once; a recycled view brings its holder in its tag.
            if(v == null){
                LayoutInflater inflater = LayoutInflater.from(mContext);
                v = inflater.inflate(R.layout.question_widget, parent, false);
                holder = new ViewHolder();
                holder.currentWidget = (LinearLayout) v.findViewById(R.id.thisWidget);
                holder.widgetIndexTV = (TextView) v.findViewById(R.id.widget_index_textview);
                holder.questionTextTV = (TextView) v.findViewById(R.id.question_text);
                holder.framePreview = (ImageView) v.findViewById(R.id.question_pic);
                holder.teachNowBtn = (ImageView) v.findViewById(R.id.teach_now);
                holder.modIndicator = (ImageView)v.findViewById(R.id.mod_indicator);

                adjustWidgetSize(v);

                v.setTag(holder);
            }

            else {
                holder = (ViewHolder) v.getTag();
            }

            final int widgetIndex = getItem(position);
            // Stores the 1-based card number, which getWidgetIndex parses back to the index on
            // click.
            holder.widgetIndexTV.setText(widgetIndex + 1 + "");

            final int index = widgetIndex;
            String questionID = adaptiveList.get(index);
            final Question questionObj = questionObjects.get(questionID);

            if(questionObj != null){
                // In mod view the card shows the mod's short description instead of the title.
                if(!showingToonViwerMods){
                    holder.questionTextTV.setText(questionObj.title);
                }
                else{
                    holder.questionTextTV.setText(questionObj.modObj.modShortDescription);
                }

                dicasso.setImageOntoDc(questionObj.coverImageID, holder.framePreview);

              if(!(questionObj.isMod)){
                    holder.modIndicator.setVisibility(View.GONE);
                }
                else{
                    holder.modIndicator.setVisibility(View.VISIBLE);
                }
            }

            else{
                //--dont prepare widget, wait for answer
                holder.questionTextTV.setText("");
            }
            return v;
        }

        private class ViewHolder {
            TextView widgetIndexTV;
            TextView questionTextTV;
            LinearLayout currentWidget;
            ImageView teachNowBtn;
            ImageView modIndicator;
            ImageView framePreview;
    }
    }

    /**
     * Writes the question to its node by ID; only on a successful write, and only when asked, is
     * it read back and added to the list.
     */
    public void updateQuestionObj(final Question qObject,final boolean refreshListAfterwards){

        basePaths.getNodePath(basePaths.Questions,"QuestionObjects").child(qObject.ID).setValue(qObject, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if(firebaseError == null){

                    if(refreshListAfterwards){
                        refreshAndAddQuestionObj(qObject.ID);
                    }
                }
            }
        });
    }

    /**
     * Replaces the whole cache with the node's contents when the reply arrives, so IDs in it take
     * the cached branch in later passes.
     */
    public void getAllQuestions(){

        basePaths.getNodePath(basePaths.Questions,"QuestionObjects").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                GenericTypeIndicator<HashMap<String, Question>> GTI = new GenericTypeIndicator<HashMap<String, Question>>() {                };
                HashMap<String, Question> fetchedQuestionObjects = dataSnapshot.getValue(GTI);
                questionObjects = fetchedQuestionObjects ;
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }
    /**
     * Adds the question only if it is unanswered, has no session, fits the selected subject and is
     * not already shown, so repeated refreshes don't duplicate a card.
     */
    public void refreshAndAddQuestionObj(final String questionID){

        basePaths.getNodePath(basePaths.Questions,"QuestionObjects").child(questionID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Question question = dataSnapshot.getValue(Question.class);
                if(question == null){
                    return;
                }
                if(!question.answered && question.currentSession == null){
                    synchronized (QuestionsLoader.this) { questionObjects.put(question.ID, question); }
                    if((question.subject.equals(selectedSubject) || selectedSubject.equals("All") || selectedSubject.equals(Subjects.Best)) && !adaptiveList.contains(question.ID)){
                        addNewItem(question.ID);
                    }
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    public void openToonViewer(String questionID){
        //---open toon viewer here
        Intent intent = new Intent(myActivity, ToonViewer.class);
        intent.putExtra("questionID", questionID);
        myActivity.startActivity(intent);
    }

    /**
     * True if any learner's role contains TO_TEACH; a session with no learners gives false.
     */
    public boolean thereIsTeacher(Question.Session session) {
        for (int i=0; i<session.learners.size(); i++){
            if(session.learners.get(i).role.contains("TO_TEACH")){
                return true;
            }
        }
        return false;
    }


    public int getWidgetIndex(View view) {
        TextView widgetIndexTV = (TextView) view.findViewById(R.id.widget_index_textview);
        // Example: card text "3" gives index 2 in adaptiveList.
        int widgetIndex = Integer.valueOf(widgetIndexTV.getText().toString()) -1;
        return widgetIndex;
    }

    //=========================================== REGION bottom util

    public BaasUser getCurrentUser(){
        return BaasUser.current();
    }

    /**
     * Lets background code refresh the list safely by posting the notify to the main thread.
     */
    public void notifydataSetChangedOnUI(){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                frameManagerAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Screen size is re-read from the content view's first child, overwriting the display size
     * from getScreenDimensions.
     */
    public void adjustWidgetSize(View v) {
        screenWidth = ((ViewGroup) myActivity.findViewById(android.R.id.content)).getChildAt(0).getWidth();
        screenHeight = ((ViewGroup) myActivity.findViewById(android.R.id.content)).getChildAt(0).getHeight();
        int heightToSet = 0;
        int widthToSet = 0;


        if(!showingToonViwerMods){
            // Example: 1080 x 1920 gives width 830 and height 524; the cap 1048 is not exceeded,
            // so height stays 524.
            widthToSet = (int) (screenWidth / 1.30f);
            heightToSet = (int)(screenHeight / 3.66f);
            final int limitedHeight = heightToSet * 2;

            // Example: 1920 x 1080 gives width 1476 and height 295; since 1476 exceeds 590, height
            // becomes 590.
            if(widthToSet > limitedHeight){
                heightToSet = limitedHeight;
            }
        }
        else{
            // In mod view the height is a little lower and is not adjusted.
            widthToSet =  (int) (screenWidth / 1.30f);
            heightToSet = (int)(screenHeight / 3.7f);
        }

        v.setLayoutParams(new AbsListView.LayoutParams(widthToSet, heightToSet));
    }


    public boolean isScreenSquare() {
        // compares a width-based measure against the screen height
        int widthPlusHeight = screenWidth + (int) (screenWidth / 5f) + screenWidth;
        // Example: width 1080 gives 1080 + 216 + 1080 = 2376, which is at least a height of 1920,
        // so the result is true.
        boolean isSquarish = widthPlusHeight >= screenHeight ;
        return isSquarish;
    }

    private void getScreenDimensions() {
        WindowManager w = (WindowManager) myActivity.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        // Display size at construction, used until adjustWidgetSize first measures the content
        // view.
        screenWidth = d.getWidth();
        screenHeight = d.getHeight();
    }

    //============================================= MY USUAL FUNCTIONS REGION
    public void toast(final String thetext){
        // Posted to the main thread so background passes and callbacks can call it.
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(context, thetext, Toast.LENGTH_LONG).show();
            }
        });
    }
}
