/*
 * Runs a background notifier for the signed-in user: it reads that user from local storage,
 * subscribes to the user's Firebase nodes and the chats, subjects and toons they follow, and turns
 * new data into system notifications. Startup runs either through the Android lifecycle (onCreate,
 * then onStartCommand) or through the Context constructor (onCreateCustom, then onStartCustom).
 * Both paths set the same fields, take a partial wake lock and schedule a stop after 30 seconds.
 * checkForUpdatesOnUser loads the user once and then attaches listeners. Every persistent listener
 * is recorded in fbaseValueEventList or fbaseChildEventList so teardown can detach it. Repeat
 * alerts are held back by ID lists persisted in TinyDB, by flags written back to Firebase, and by
 * checking which notification IDs are already on screen.
 */
package com.alroza.learnstation;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import br.com.goncalves.pugnotification.notification.PugNotification;

import com.alroza.flipplanet.ModViewer;
import com.alroza.flipplanet.ToolBox;
import com.alroza.flipplanet.ToonManager;
import com.alroza.flipplanet.ToonViewer;
import com.alroza.flipplanet.util.Foreground;
import com.alroza.flipplanet.util.Toon;
import com.alroza.learnstation.util.AsyncJob;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.BusProvider;
import com.alroza.learnstation.util.MessageObj;
import com.alroza.learnstation.util.NotifyObject;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.TinyDB;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.GenericTypeIndicator;
import com.firebase.client.ValueEventListener;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Used two ways: as an Android Service started by the system, and as a plain object built with a
 * Context. The startedForQuickJob flag records which one, so that teardown uses the matching path.
 */
public class MyService extends Service {
    /**
     * Android builds a declared Service through its public no-argument constructor. Field setup
     * therefore waits for onCreate, not this constructor.
     */
    public MyService() {
    }

    /**
     * Holds the application context on the Service path, or the caller's context on the
     * Context-constructor path. Every notification, system-service lookup and TinyDB instance is
     * built from it.
     */
    Context context;
    /**
     * Binding is not supported and always throws. Clients can only start this service, never bind
     * to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Local key-value store for the dedup lists ("questionsAlreadyNotifiedToUser",
     * "modsAlreadyNotifiedToUser"), the launch and start counters, the cached toons and the active
     * chat ID.
     */
    TinyDB tinydb;
    BasePaths basePaths;
    /**
     * Mirror of the user's remote onlineStatus. It starts as OFFLINE and is updated only by
     * listenForOnlineStatusChange. listenForRing requires it to equal AVAILABLE before it acts on
     * a ring.
     */
    String onlineStatus;
    /**
     * Reset to false by listenForRing when the ringer shows no initiated call. No shown code sets
     * it to true.
     */
    boolean userBusy;
    /**
     * Becomes true after the first ringer callback in listenForRing. From then on,
     * checkForWrongOnlineStatus stops rewriting the user's online status.
     */
    boolean initialised;
    /**
     * Snapshot of the user record taken by checkForUpdatesOnUser. The chat, mod and new-question
     * handlers read blocked users, asked questions and followed people from it, so it must be
     * loaded before those listeners fire.
     */
    User myUserObj;
    /**
     * Gate for listenForNewNotification. It stays false for the first 5 seconds after the user
     * loads, so notifications that already exist are left to the grouped showAllPending pass and
     * are not shown one by one.
     */
    boolean soloNotificationsAllowed;
    /**
     * Tells the first subscribed-subjects callback, which subscribes to every subject, apart from
     * later callbacks, which subscribe only to newly added subjects.
     */
    boolean hasLoadedSubscriptionList;
    String myUserName;
    /**
     * IDs of questions already handled. The list is loaded from and written back to TinyDB under
     * "questionsAlreadyNotifiedToUser", so it survives restarts and keeps growing.
     */
    ArrayList<String> questionsNotified;
    ArrayList<String> tipsNotified;
    /**
     * Partial wake lock taken at startup so the CPU keeps running while listeners deliver data. It
     * is released by onDestroy or onDestroyCustom.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * Set when the instance is built. notifyUserOfNewQuestion drops any question whose postTime is
     * earlier than this, so old questions reported at attach time raise no alert.
     */
    Calendar startTime = Calendar.getInstance();
    /**
     * Set only by the Context constructor. waitAndStopService reads it to pick between stopSelf
     * plus onDestroy and onDestroyCustom.
     */
    boolean startedForQuickJob = false;
    @Override
    public void onCreate() {
        // The context must be set first, because TinyDB and getCurrentUserName both depend on it.
        context = getApplicationContext();

        tinydb = new TinyDB(context);

        myUserName = getCurrentUserName();


        // With no signed-in user, the service stops before any listener, list or wake lock is
        // created. That is why every teardown method checks myUserName for null before touching
        // those fields.
        if (myUserName == null){
            stopSelf();
            return;
        }

        // Reads the persisted launch counter, adds one and stores it in serviceLaunchCount, which
        // the next check reads.
        incrementLaunchCountSinceBoot();


        try {
            // The restart alarm is scheduled only when the stored counter was 0 before this call.
            // For example, a stored 0 becomes 1 and the alarm is set; a stored 4 becomes 5 and
            // nothing is scheduled. Failures while scheduling are logged and startup continues.
            if (serviceLaunchCount ==1){
                startAlarmForAutomaticServiceRestart();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //stop this service automatically after 30 seconds
        waitAndStopService();

        basePaths = new BasePaths();

        onlineStatus = User.OFFLINE;
        userBusy = false;
        initialised = false;
        soloNotificationsAllowed = false;
        hasLoadedSubscriptionList = false;
        // Restores the handled-question IDs, so a question announced during an earlier run is not
        // announced again.
        questionsNotified = tinydb.getListString("questionsAlreadyNotifiedToUser");

        // Stores false under "shutDownServiceCommanded" on every startup.
        tinydb.putBoolean("shutDownServiceCommanded", false);

        // Both sets start empty.
        // listenAndUpdateLocalSubjectSubscriptionListThenListenForNewQuestions compares new
        // subject lists against them.
        mySubscribedSubjects = new HashSet<String>();
        originalSubscribedSubjects = new HashSet<String>();

        // The listener lists must exist before any listen method runs, because each one appends
        // its registration here for teardown.
        fbaseValueEventList = new ArrayList<>();
        fbaseChildEventList = new ArrayList<LiveFireBaseChildEventObject>();

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // PARTIAL_WAKE_LOCK keeps the CPU on while the screen may turn off. acquire() is called
        // without a timeout, so the lock is held until one of the teardown methods releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        wakeLock.acquire();

        // Fires the ToolBox background download at startup. It does not wait for it to finish.
        downloadMyObjectsInBG();
        // Bumps the start counter and may post a reminder about an unfinished toon; see
        // notifyUserOfIncompleteAnimations.
        notifyUserOfIncompleteAnimations();
        // Advances the persisted launch counter a second time, so each onCreate adds two in total.
        // The restart-alarm check above has already read the value from the first increment.
        incrementLaunchCountSinceBoot();
    }



    /**
     * Runs the whole startup and first update check inline, without the Android service lifecycle.
     * The caller's thread needs a Looper, because waitAndStopService and
     * waitAndAllowSoloNotifications create a Handler on it.
     */
    public MyService(Context  ctx) {
        startedForQuickJob = true;
        onCreateCustom(ctx);
        onStartCustom();
    }
    /**
     * Mirrors onCreate step for step. The difference is that a missing user leads to
     * onDestroyCustom instead of stopSelf, since an instance made with new is not a running
     * Android service.
     */
    public void onCreateCustom(Context ctx) {
        context = ctx;

        tinydb = new TinyDB(context);

        myUserName = getCurrentUserName();


        if (myUserName == null){
            // onDestroyCustom also returns at once when myUserName is null, so nothing is released
            // here. This call only ends startup early.
            onDestroyCustom();
            return;
        }

        incrementLaunchCountSinceBoot();


        try {

            if (serviceLaunchCount ==1){
                startAlarmForAutomaticServiceRestart();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        //stop this service automatically after 30 seconds
        waitAndStopService();

        basePaths = new BasePaths();

        onlineStatus = User.OFFLINE;
        userBusy = false;
        initialised = false;
        soloNotificationsAllowed = false;
        hasLoadedSubscriptionList = false;
        questionsNotified = tinydb.getListString("questionsAlreadyNotifiedToUser");

        tinydb.putBoolean("shutDownServiceCommanded", false);

        mySubscribedSubjects = new HashSet<String>();
        originalSubscribedSubjects = new HashSet<String>();

        fbaseValueEventList = new ArrayList<>();
        fbaseChildEventList = new ArrayList<LiveFireBaseChildEventObject>();

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        wakeLock.acquire();

        downloadMyObjectsInBG();
        notifyUserOfIncompleteAnimations();
        incrementLaunchCountSinceBoot();
    }

    /**
     * Called for each start request after onCreate. Each call runs checkForUpdatesOnUser, which
     * attaches another set of listeners, so repeated starts within one lifetime leave several sets
     * live until teardown.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // onCreate may have called stopSelf without setting basePaths. This guard keeps the
        // Firebase lookup from running in that case.
        if (myUserName == null){
            return START_NOT_STICKY;
        }

        checkForUpdatesOnUser();

        // START_NOT_STICKY tells Android not to recreate the service after the process is killed.
        // Restarts rely on the alarm set in startAlarmForAutomaticServiceRestart.
        return Service.START_NOT_STICKY;
    }


    /**
     * Counterpart of onStartCommand for the Context-constructor path. It has the same null-user
     * guard and the same update check.
     */
    public void onStartCustom() {
        if (myUserName == null){
            return;
        }

        checkForUpdatesOnUser();
    }
    /**
     * Teardown for the Context-constructor path. It detaches every recorded Firebase listener and
     * frees the wake lock, the same way onDestroy does.
     */
    public void onDestroyCustom()
    {
        if (myUserName == null){
            return;
        }


        // Each record pairs the exact Firebase reference with the listener that was added to it,
        // so removeEventListener targets the right registration.
        for (LiveFireBaseValueEventObject liveObj : fbaseValueEventList) {
            liveObj.fireBase.removeEventListener(liveObj.valueEventLister);
        }

        for (LiveFireBaseChildEventObject liveObj : fbaseChildEventList) {
            liveObj.fireBase.removeEventListener(liveObj.valueEventLister);
        }


        // Releasing a wake lock that is not held throws a RuntimeException. The isHeld check keeps
        // a second teardown call from failing.
        if ( wakeLock.isHeld()){
            wakeLock.release();
        }
    }
    /**
     * Runs when Android destroys the service, and is also called directly by waitAndStopService.
     * The null-user guard and the isHeld check let it run more than once.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // With no user, onCreate returned before creating the lists and the wake lock, so there is
        // nothing to release and touching them would fail.
        if (myUserName == null){
            return;
        }


        for (LiveFireBaseValueEventObject liveObj : fbaseValueEventList) {
            liveObj.fireBase.removeEventListener(liveObj.valueEventLister);
        }

        for (LiveFireBaseChildEventObject liveObj : fbaseChildEventList) {
            liveObj.fireBase.removeEventListener(liveObj.valueEventLister);
        }


        if ( wakeLock.isHeld()){
            wakeLock.release();
        }
    }

    /**
     * On every tenth start while the app is in the background, posts one reminder for the first
     * cached toon whose animation is still short and has no preview video. The reminder opens
     * ToonManager on that toon.
     */
    public void notifyUserOfIncompleteAnimations(){


        // The counter persists across starts. For example, a stored 9 becomes 10, and 10 % 10 == 0
        // lets the reminder proceed; 11 through 19 return here.
        int startCounter = tinydb.getInt("serviceStartCounter") + 1;

        tinydb.putInt("serviceStartCounter", startCounter);

        if (startCounter % 10 != 0 ){ //every tenth time
            return;
        }

        // No reminder while the app is in the foreground; the user is already in the app.
        if ( Foreground.get(context).isForeground()) {
            return;
        }


        // The toon keys come from the "allToons" list, and each toon is stored under "Toon" plus
        // its key.
        for (String myToonKey: tinydb.getListString("allToons")) {

            Toon aToon = tinydb.getObject("Toon"+myToonKey, Toon.class);

            // A toon is skipped if its animation already reached six and a half seconds or it
            // already has a preview video path, so only unfinished toons get a reminder.
            if (aToon.animationReachedSixAndHalfSecs() || ! aToon.previewVideoPath.isEmpty() ){
                continue;
            }

            Intent toBeExecuted = new Intent(context, ToonManager.class);
            toBeExecuted.putExtra("toon_to_edit", aToon.id);
            // Setting a unique action makes each Intent differ under Intent.filterEquals. The
            // PendingIntent is then created fresh, rather than reused with the extras of an
            // earlier notification.
            toBeExecuted.setAction(Long.toString(System.currentTimeMillis()));
            // A notification ID taken from the toon ID's hash is stable, so a second reminder for
            // the same toon replaces the first. A negative hash is negated, for example -4567
            // becomes 4567. Integer.MIN_VALUE stays negative when negated.
            int mNotificationId = aToon.id.hashCode();
            if (mNotificationId < 0){
                mNotificationId = -mNotificationId;
            }
            // The request code equals the notification ID. FLAG_ONE_SHOT lets the PendingIntent be
            // sent only once.
            PendingIntent intentExecuted = PendingIntent.getActivity(context, mNotificationId, toBeExecuted, PendingIntent.FLAG_ONE_SHOT);

            // If this toon's reminder is already on screen, the whole method returns. No other
            // toon is tried on this start.
            if (isNotfAlreadyShowing(mNotificationId)){
                return;
            }

            PugNotification.with(context)
                    .load()
                    .identifier(mNotificationId)
                    .title("Complete your animation")
                    .message("the world is waiting to see it")
                    .smallIcon(R.drawable.ic_launcher)
                    .flags(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .click(intentExecuted)
                    .ticker("the world is waiting to see it")
                    .lights(Color.parseColor("#f0ae00"), 850, 1000)
                    .autoCancel(true)
                    .simple()
                    .build();
            // At most one reminder is posted per qualifying start.
            break;
        }


    }

    /**
     * Keeps onlineStatus in step with the user's "onlineStatus" node. The listener is recorded so
     * teardown can remove it.
     */
    public void listenForOnlineStatusChange(){

        String myUserName = this.myUserName;
        Firebase userOnlineStatusNodePath = basePaths.getNodePath(basePaths.Users, myUserName, "onlineStatus");

        ValueEventListener listenerA = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A missing or null node keeps the previous value, so onlineStatus never becomes
                // null here.
                String onlineStatusTemp =  (String) dataSnapshot.getValue();
                if (onlineStatusTemp ==null){
                    return;
                }
                onlineStatus = onlineStatusTemp;
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }

        };
        userOnlineStatusNodePath.addValueEventListener(listenerA);
        fbaseValueEventList.add(new LiveFireBaseValueEventObject(userOnlineStatusNodePath, listenerA));
    }

    /**
     * Reads the user record once. If no ring callback has arrived yet and the stored status is
     * neither OFFLINE nor AVAILABLE, it sets the status to AVAILABLE, resets the ringer and writes
     * the whole user back.
     */
    public void checkForWrongOnlineStatus() {

        String myFireBaseUserID = myUserName;

        final Firebase fireBase = basePaths.getNodePath(basePaths.Users);

        fireBase.child(myFireBaseUserID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The listener removes itself on its first callback, which makes this a one-time
                // read. Later changes to the user do not trigger it again.
                fireBase.child(myFireBaseUserID).removeEventListener(this);

                User me = dataSnapshot.getValue(User.class);
                if (me ==null){
                    return;
                }

                // Once listenForRing has delivered data (initialised), the status is left alone.
                // OFFLINE and AVAILABLE are treated as already correct.
                if (initialised || me.onlineStatus.equals(User.OFFLINE) || me.onlineStatus.equals(User.AVAILABLE)){
                    return;
                }

                me.onlineStatus = User.AVAILABLE;
                // The ringer is reset before updateUserObj writes the object, so the new status
                // and the cleared ringer are saved together in one setValue.
                me.ringer.resetAndUpdate();
                updateUserObj(me);

                Log.d("Simple notice:", "online status has been reset to Available.");
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }

    /**
     * Watches the user's "ringer" node. It passes live, unanswered calls to
     * startRingerIfSessionIsStillLive, and marks the user not busy when no call is initiated.
     */
    public void listenForRing(){

        String myUserName = this.myUserName;
        Firebase onRingingNodePath = basePaths.getNodePath(basePaths.Users, myUserName, "ringer");

        ValueEventListener listenerA = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                User.Ring ringObj =  dataSnapshot.getValue(User.Ring.class);
                if (ringObj ==null){
                    return;
                }

                // All five conditions must hold: the user is not busy, the ringer is ringing, the
                // call was initiated, the user's status is AVAILABLE, and answered is not "yes". A
                // ring arriving while onlineStatus is still OFFLINE, before its listener fires, is
                // therefore ignored.
                if (!userBusy && ringObj.ringing && ringObj.callInitiated && onlineStatus.equals(User.AVAILABLE) &&

                        !ringObj.answered.equals("yes")) {

                    startRingerIfSessionIsStillLive(ringObj);

                }else {

                    // Only a ringer with callInitiated false clears userBusy. A ringing but
                    // already answered call leaves it unchanged.
                    if ( !ringObj.callInitiated) {
                        userBusy = false;
                        Log.d("Simple notice:", "notringing");
                    }
                }

                // Set on every callback, including a null-free ringer that matched no branch. It
                // blocks later status corrections in checkForWrongOnlineStatus.
                initialised = true;
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }

        };
        onRingingNodePath.addValueEventListener(listenerA);
        fbaseValueEventList.add(new LiveFireBaseValueEventObject(onRingingNodePath, listenerA));
    }

    public void startRingerIfSessionIsStillLive(User.Ring ringObj) {
    }

    /**
     * Registries of live listeners. Each listen or subscribe method appends to them, and onDestroy
     * and onDestroyCustom walk them to detach every one.
     */
    ArrayList<LiveFireBaseValueEventObject> fbaseValueEventList;
    ArrayList<LiveFireBaseChildEventObject> fbaseChildEventList;

    /**
     * Firebase calls onChildAdded once for each chat ID already under "subScribedChatsIDs" and
     * then once for each ID added later. Every ID gets its own message listener through
     * subscribeToChat.
     */
    public void listenForSubscribedChats(){

        Firebase userSubscriptionNodePathB = basePaths.getNodePath(basePaths.Users, myUserName, "subScribedChatsIDs");

        ChildEventListener childEvenListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshotC, String s) {

                // Each child value is taken as a plain chat ID string.
                String chatID = (String) dataSnapshotC.getValue();

                subscribeToChat(chatID);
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
        userSubscriptionNodePathB.addChildEventListener(childEvenListener);
        LiveFireBaseChildEventObject event = new LiveFireBaseChildEventObject(userSubscriptionNodePathB, childEvenListener);
        fbaseChildEventList.add(event);
    }

    /**
     * Pairs a Firebase reference with the ValueEventListener added to it. Removal has to be called
     * on the same reference with the same listener object.
     */
    public static class LiveFireBaseValueEventObject {
        public Firebase fireBase;
        public ValueEventListener valueEventLister;

        public LiveFireBaseValueEventObject(Firebase firebase, ValueEventListener valueEventListener){
            fireBase = firebase;
            valueEventLister = valueEventListener;
        }
    }

    /**
     * Same pairing for ChildEventListener registrations. The field name valueEventLister is
     * reused, but here it holds a child listener.
     */
    public static class LiveFireBaseChildEventObject {
        public Firebase fireBase;
        public ChildEventListener valueEventLister;

        public LiveFireBaseChildEventObject(Firebase firebase, ChildEventListener valueEventListener){
            fireBase = firebase;
            valueEventLister = valueEventListener;
        }
    }

    /**
     * Reads the user once and subscribes to new questions in each of their subscribed subjects. It
     * is called on the first subject-list callback only.
     */
    public void listenForSubscribedQuestions(){

        final Firebase fireBase = basePaths.getNodePath(basePaths.Users);

         fireBase.child(myUserName).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot userSnapshot) {

                // Self-removal on the first callback makes this a single read, so the subject loop
                // runs once.
                fireBase.child(myUserName).removeEventListener(this);

                User userObj = userSnapshot.getValue(User.class);
                if (userObj ==null){
                    return;
                }

                for (String subject: userObj.subscribedSubjects) {

                    subscribeToSubject(subject);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }

    /**
     * Attaches a mods listener for each ID in the loaded user's askedQuestionsIDs. myUserObj must
     * already be set, which checkForUpdatesOnUser makes sure of before calling this.
     */
    public void listenForNewModsOnMyToonsAndForNewToons(){

        for (String toonId: myUserObj.askedQuestionsIDs) {
            listenForNewModsOnToon(toonId);
        }
    }

    /**
     * Loads the user record once and, if it exists, attaches the per-user listeners. The order of
     * the calls in the callback matters: see below.
     */
    public void checkForUpdatesOnUser() {

        String myUserName = this.myUserName;
        Firebase usersNodePath = basePaths.getNodePath(basePaths.Users);

        usersNodePath.child(myUserName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot userSnapshot) {

                // Stored in the field, because the chat and mod handlers read it later from their
                // own callbacks.
                myUserObj = userSnapshot.getValue(User.class);
                if (myUserObj ==null){
                    return;
                }

                // The 5-second gate starts before listenForNewNotification is attached. Existing
                // notifications that Firebase replays at attach time are dropped by that listener,
                // and showAllPendingNotification shows them in grouped form.
                listenForNewModsOnMyToonsAndForNewToons();
                waitAndAllowSoloNotifications();
                showAllPendingNotification();

                // Notifications added after the 5-second window are shown one at a time, each with
                // its own count.
                listenForNewNotification();

                listenForSubscribedChats();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }

    /**
     * Listens on Questions/<subject>. Each child value is a question ID, and an ID not yet in
     * questionsNotified is announced through notifyUserOfNewQuestion and then saved to TinyDB.
     */
    public void subscribeToSubject(String subject) {

        String mySubscribedSubject = subject;

        Firebase firebaseD = basePaths.getNodePath(basePaths.Questions, mySubscribedSubject);

        ChildEventListener childEvenListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshotB, String s) {

                // The child value is the question ID itself; the full question is fetched later.
                String questionID = (String) dataSnapshotB.getValue();

                // Each ID is added and persisted right after notifyUserOfNewQuestion is called,
                // before the asynchronous fetch finishes. A question that notifyUserOfNewQuestion
                // then filters out is still marked as handled.
                if (!questionsNotified.contains(questionID)) {

                    notifyUserOfNewQuestion(questionID);
                    questionsNotified.add(questionID);
                    tinydb.putListString("questionsAlreadyNotifiedToUser", questionsNotified);
                }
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
        firebaseD.addChildEventListener(childEvenListener);
        LiveFireBaseChildEventObject liveChildEvent = new LiveFireBaseChildEventObject(firebaseD, childEvenListener);
        fbaseChildEventList.add(liveChildEvent);

    }

    /**
     * Like subscribeToSubject, but every unseen question gets one random draw. A question whose
     * owner is followed is shown with a 1 in 2 chance; any other with a 1 in 8 chance. Either way
     * the ID is recorded so it is never drawn again.
     */
    public void subscribeToNewQuestions(String subject) {

        String mySubscribedSubject = subject;

        Firebase firebaseD = basePaths.getNodePath(basePaths.Questions, mySubscribedSubject);

        ChildEventListener childEvenListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshotB, String s) {

                String questionID = (String) dataSnapshotB.getValue();

                if (!questionsNotified.contains(questionID)){


                    // The owner comes from the part of the question ID before the first "-".
                    String ownerName = getUserNameFromToonID(questionID);
                    boolean showNotf = false;

                    //There is a 1:1 chance users be notified about toons created by their followers
                    if ( myUserObj.peopleIFollow.containsKey(ownerName)){

                        // One nextBoolean gives true half the time. Three independent draws are
                        // all true with probability 1/2 × 1/2 × 1/2 = 1/8.
                        showNotf =  new Random().nextBoolean();
                    } else {

                        // There is a 1:8 chance users be notified other people's toons
                        boolean isFirst = new Random().nextBoolean();
                        boolean isSecond = new Random().nextBoolean();
                        boolean isThird = new Random().nextBoolean();

                        if (isFirst && isSecond && isThird){
                            showNotf = true;
                        }else{
                            showNotf = false;
                        }
                    }

                    if (showNotf){

                        // The time is written in the getTimeString pattern, the same pattern
                        // isSameDay parses.
                        tinydb.putString("lastNewToonNotificationPromptTime", getTimeString());

                        notifyUserOfNewQuestion(questionID);
                        questionsNotified.add(questionID);
                        tinydb.putListString("questionsAlreadyNotifiedToUser", questionsNotified);
                    }

                    // The ID is recorded whether or not the draw succeeded, so an unlucky draw is
                    // not retried on a later callback or run. On success the ID is added twice.
                    questionsNotified.add(questionID);
                    tinydb.putListString("questionsAlreadyNotifiedToUser", questionsNotified);
                }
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
        firebaseD.addChildEventListener(childEvenListener);
        LiveFireBaseChildEventObject liveChildEvent = new LiveFireBaseChildEventObject(firebaseD, childEvenListener);
        fbaseChildEventList.add(liveChildEvent);

    }

    /**
     * Returns the text before the first "-". For example, "u1-abc-2" splits into ["u1", "abc",
     * "2"] and gives "u1". An ID with no "-" is returned whole.
     */
    public String getUserNameFromToonID(String toonID){

        String[] parts = toonID.split("-");
        return parts[0];
    }

    /**
     * Listens on Chats/<chatID>/messages. Messages from blocked authors, messages the user has
     * seen, and messages in the currently open chat are skipped. Mod comments and ordinary
     * messages then take different notification paths.
     */
    public void subscribeToChat(String chatID) {

        String mychatID = chatID;
        Firebase firebaseMessages = basePaths.getNodePath(basePaths.Chats, mychatID, "messages");

        ChildEventListener childEvenListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshotB, String s) {


                // The message body is mapped to MessageObj. The snapshot key, which is the message
                // ID, is added later only for the ordinary-message path.
                MessageObj messageObj = dataSnapshotB.getValue(MessageObj.class);

                // peopleIBlocked can be null in the loaded user, hence the null check before the
                // lookup.
                if (myUserObj.peopleIBlocked != null && myUserObj.peopleIBlocked.containsKey(messageObj.author)){
                    return;
                }

                // "activeChatID" is the conversation the app has open, so no system notification
                // is raised for messages the user can already see.
                if ( messageObj.seenLog.containsKey(myUserName) ||tinydb.getString("activeChatID").equals(messageObj.getConversationID()) ){

                    return;
                }

                //this is a message from a toon animation
                if( messageObj.isOfMod ){
                    // Mod comments are notified without any notifiedLog check or write-back, so
                    // the same comment can be notified again when the listener is attached again
                    // on a later run.
                    notifyUserOfNewModComment(messageObj);
                } else {

                    //mark as notified
                    if (!messageObj.notifiedLog.containsKey(myUserName)){

                        // markMessageAsNotified builds its Firebase path from m.ID, so the key
                        // must be copied onto the object before that call.
                        messageObj.ID = dataSnapshotB.getKey();

                        notifyUserOfNewMessage(messageObj);
                        // Writing the notifiedLog entry makes later onChildAdded replays of this
                        // message, on this or a later run, skip the notification.
                        markMessageAsNotified(messageObj);
                    }
                }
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
        firebaseMessages.addChildEventListener(childEvenListener);
        LiveFireBaseChildEventObject liveChildEvent = new LiveFireBaseChildEventObject(firebaseMessages, childEvenListener);
        fbaseChildEventList.add(liveChildEvent);

    }

    /**
     * Runs the Firebase write on a background job. The write records that this user was notified
     * of message m, under messages/<m.ID>/notifiedLog/<user>.
     */
    public void markMessageAsNotified(final MessageObj m){

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {

                Firebase firebaseMessages = basePaths.getNodePath(basePaths.Chats, m.getConversationID(), "messages");
                firebaseMessages.child(m.ID).child("notifiedLog").child(myUserName).setValue("notified");
            }
        });
    }

    /**
     * Listens on Questions/QuestionObjects/<ID>/mods, one of the user's own toons. Each new mod
     * that is unseen, not made by the user and not yet announced, on a toon the user has not
     * muted, raises a notification.
     */
    public void listenForNewModsOnToon(final String ID) {

        Firebase fireBase = basePaths.getNodePath(basePaths.Questions, "QuestionObjects", ID, "mods");

        ChildEventListener childEvenListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                final Question.Mod mod = dataSnapshot.getValue(Question.Mod.class);
                if (mod ==null){
                    return;
                }


                // The key combines the toon ID and the mod's snapshot key. For example, toon "abc"
                // with mod key "m7" gives "abc/m7", so mods with the same key on different toons
                // stay distinct.
                final String modKey = ID + "/" + dataSnapshot.getKey();

                // Mods that are already seen, mods the user made, and mods already announced on
                // this device are ignored.
                if (mod.seen || mod.modderName.equals(myUserName) || tinydb.getListString("modsAlreadyNotifiedToUser").contains(modKey)) {
                    return;
                }

                //check whether this question is muted
                final Firebase firebaseC = basePaths.getNodePath(basePaths.Users, myUserName);
                // The user is read fresh each time, so a mute applied after startup takes effect.
                // The cached myUserObj would not show it.
                firebaseC.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot userSnap) {

                        User user = userSnap.getValue(User.class);
                        if (user ==null){
                            return;
                        }

                        if (user.mutedQuestions.containsKey(ID)) {
                            return;
                        }

                        notifyUserOfNewMod(mod);
                        // The list is reloaded from TinyDB here, not cached. Appends from other
                        // mod callbacks made since the check above are kept.
                        ArrayList<String> modsNotified = tinydb.getListString("modsAlreadyNotifiedToUser");
                        modsNotified.add(modKey);
                        tinydb.putListString("modsAlreadyNotifiedToUser", modsNotified);
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });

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
        fireBase.addChildEventListener(childEvenListener);
        LiveFireBaseChildEventObject liveChildEvent = new LiveFireBaseChildEventObject(fireBase, childEvenListener);
        fbaseChildEventList.add(liveChildEvent);

    }

    /**
     * Listens on the user's tipJar/tips. Each unseen tip with a positive amount may raise a
     * notification and is then written back as seen.
     */
    public void subscribeToTips(){

        Firebase firebaseMessages = basePaths.getNodePath(basePaths.Users, myUserName, "tipJar", "tips");

        ChildEventListener childEvenListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                User.Tip tip = dataSnapshot.getValue(User.Tip.class);

                // Tips with amount 0 or less, or already seen, are left untouched and never
                // written back.
                if (tip.amount>0  &&  !tip.seen){

                    //money gifts always notify, other tips only with a 1 in 8 chance
                    if (tip.type.equals(User.TipType.MONEY_GIFT)){
                        notifyUserOfNewTip(tip);
                    } else {

                        // Three fair draws that must all be true give a 1 in 8 chance of a
                        // notification for tips that are not money gifts.
                        boolean isFirst = new Random().nextBoolean();
                        boolean isSecond = new Random().nextBoolean();
                        boolean isThird = new Random().nextBoolean();
                        if (isFirst && isSecond && isThird){
                            notifyUserOfNewTip(tip);
                        }
                    }

                    // The tip is marked seen whether or not it was notified, so each tip gets at
                    // most one notification across runs.
                    Firebase nodeRef = basePaths.getNodePath(basePaths.Users, myUserName, "tipJar", "tips");
                    tip.seen = true;
                    nodeRef.child(dataSnapshot.getKey()).setValue(tip);
                }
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
        firebaseMessages.addChildEventListener(childEvenListener);
        LiveFireBaseChildEventObject liveChildEvent = new LiveFireBaseChildEventObject(firebaseMessages, childEvenListener);
        fbaseChildEventList.add(liveChildEvent);

    }

    /**
     * Posts the message to the in-app event bus, and, unless the user wrote it, shows a system
     * notification that opens Profile with the message serialised as JSON.
     */
    public void notifyUserOfNewMessage(final MessageObj meassageObj) {

        // The bus post comes before the author check, so in-app subscribers receive the user's own
        // messages too.
        BusProvider.getInstance().post(meassageObj);

        // The user's own messages never raise a system notification.
        if (meassageObj.getAuthor().equals(myUserName)) {
            return;
        }

        String messageText;
        // A message with an attached photo shows a photo label instead of the message text.
        if (meassageObj.getAttachedPhotoDriveID() == null) {
            messageText = meassageObj.getAuthor() + ": " + meassageObj.getMessage();
        } else {
            messageText =  meassageObj.getAuthor() + ": \ud83d\udcf7 Photo";
        }



        final Intent toBeExecuted = new Intent(context, Profile.class);

        toBeExecuted.putExtra("messageGsonString", new Gson().toJson(meassageObj));
        toBeExecuted.putExtra("userName", myUserName);
        toBeExecuted.setAction(Long.toString(System.currentTimeMillis()));

        // One notification ID per conversation, so a newer message replaces the previous
        // notification from that chat instead of stacking.
        int mNotificationId = meassageObj.getConversationID().hashCode();
        if (mNotificationId < 0){
            mNotificationId = -mNotificationId;
        }
        PendingIntent intentExecuted = PendingIntent.getActivity(context, mNotificationId, toBeExecuted, PendingIntent.FLAG_ONE_SHOT);

        PugNotification.with(context)
                .load()
                .identifier(mNotificationId)
                .title("ToonHive")
                .message(messageText)
                .smallIcon(R.drawable.ic_launcher)
                .flags(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .click(intentExecuted)
                .ticker(messageText)
                .lights(Color.parseColor("#f0ae00"), 850, 1000)
                .autoCancel(true)
                .simple()
                .build();
    }

    /**
     * Handles comments on a toon: posts to the bus and, for other authors, shows a notification
     * that opens ModViewer on the toon with its comments shown.
     */
    public void notifyUserOfNewModComment(final MessageObj meassageObj) {

        BusProvider.getInstance().post(meassageObj);

        if (meassageObj.getAuthor().equals(myUserName)) {
            return;
        }

        String messageText;
        if (meassageObj.getAttachedPhotoDriveID() == null){
            messageText =  "Mod comment: " + meassageObj.getMessage();
        } else {
            messageText = "Mod comment: \ud83d\udcf7 Photo";
        }

        // "questionID" carries toonDocID, and "showComments" asks ModViewer to open on the comment
        // list.
        final Intent toBeExecuted = new Intent(context, ModViewer.class);
        toBeExecuted.putExtra("questionID", meassageObj.toonDocID);
        toBeExecuted.putExtra("showComments", true);
        toBeExecuted.setAction(Long.toString(System.currentTimeMillis()));

        int mNotificationId = meassageObj.getConversationID().hashCode();
        if (mNotificationId < 0){
            mNotificationId = -mNotificationId;
        }
        PendingIntent intentExecuted = PendingIntent.getActivity(context, mNotificationId, toBeExecuted, PendingIntent.FLAG_ONE_SHOT);

        PugNotification.with(context)
                .load()
                .identifier(mNotificationId)
                .title("ToonHive")
                .message(messageText)
                .smallIcon(R.drawable.ic_launcher)
                .flags(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .click(intentExecuted)
                .ticker(messageText)
                .lights(Color.parseColor("#f0ae00"), 850, 1000)
                .autoCancel(true)
                .simple()
                .build();
    }


    /**
     * Posts the mod to the bus and shows a notification that opens ModViewer on the mod's toon.
     */
    public void notifyUserOfNewMod(final Question.Mod mod) {

        BusProvider.getInstance().post(mod);
        
        String messageText;
        messageText =  "New Mod on your toon!: " + mod.modShortDescription;

        final Intent toBeExecuted = new Intent(context, ModViewer.class);
        toBeExecuted.putExtra("questionID", mod.thisModificationToonID);
        toBeExecuted.setAction(Long.toString(System.currentTimeMillis()));

        // Prefixing "Mod" gives IDs that differ from ones built from the bare toon ID. Mods on the
        // same toon share an ID, so a newer one replaces the older.
        int mNotificationId = new String("Mod"+mod.thisModificationToonID).hashCode();
        if (mNotificationId < 0){
            mNotificationId = -mNotificationId;
        }
        PendingIntent intentExecuted = PendingIntent.getActivity(context, mNotificationId, toBeExecuted, PendingIntent.FLAG_ONE_SHOT);

        PugNotification.with(context)
                .load()
                .identifier(mNotificationId)
                .title("ToonHive")
                .message(messageText)
                .smallIcon(R.drawable.ic_launcher)
                .flags(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .click(intentExecuted)
                .ticker(messageText)
                .lights(Color.parseColor("#f0ae00"), 850, 1000)
                .autoCancel(true)
                .simple()
                .build();
    }
    
    /**
     * Posts the tip to the bus and shows a notification that opens Profile with the tip as JSON.
     */
    public void notifyUserOfNewTip(final User.Tip tip) {

        BusProvider.getInstance().post(tip);

        String messageText;
         messageText =  "Someone tipped you $$";

        final Intent toBeExecuted = new Intent(context, Profile.class);

        toBeExecuted.putExtra("tipGsonString", new Gson().toJson(tip));
        toBeExecuted.putExtra("userName", myUserName);
        toBeExecuted.setAction(Long.toString(System.currentTimeMillis()));

        // Keyed by the tip's orderId, so each order gets its own notification slot.
        int mNotificationId = tip.orderId.hashCode();
        if (mNotificationId < 0){
            mNotificationId = -mNotificationId;
        }
        PendingIntent intentExecuted = PendingIntent.getActivity(context, mNotificationId, toBeExecuted, PendingIntent.FLAG_ONE_SHOT);

        PugNotification.with(context)
                .load()
                .identifier(mNotificationId)
                .title("ToonHive")
                .message(messageText)
                .smallIcon(R.drawable.ic_launcher)
                .flags(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .click(intentExecuted)
                .ticker(messageText)
                .lights(Color.parseColor("#f0ae00"), 850, 1000)
                .autoCancel(true)
                .simple()
                .build();
    }

    /**
     * Fetches the question once and notifies only when it was posted after this instance started,
     * is not a mod, and was created by someone else.
     */
    public void notifyUserOfNewQuestion(final String questionID) {

        final Firebase fireBase = basePaths.getNodePath(basePaths.Questions, "QuestionObjects");

        fireBase.child(questionID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshotQuestion) {

                // Self-removal on the first callback makes this a single fetch.
                fireBase.child(questionID).removeEventListener(this);

                Question question = dataSnapshotQuestion.getValue(Question.class);
                if (question == null) {
                    Log.d("Simple notice:", "question is null");
                    return;
                }

                // Questions whose postTime is earlier than startTime are dropped. These include
                // the existing questions Firebase replays when a subject listener is attached.
                if (question.postTime.compareTo(startTime) >=0  ){}else { return; }

                if (question.isMod){
                    return;
                }

                // Only questions by other users produce a notification. The user's own questions
                // only reach the logging branch below.
                if (!question.creatorName.equals(myUserName)) {

                    final Intent toBeExecuted = new Intent(context, ToonViewer.class);
                    toBeExecuted.putExtra("questionID", question.ID);
                    toBeExecuted.setAction(Long.toString(System.currentTimeMillis()));

                    // The ID is per subject, so all new toons in one subject share one
                    // notification slot. While it is on screen, further toons in that subject are
                    // not shown.
                    int mNotificationId = question.subject.hashCode();
                    if (mNotificationId < 0){
                        mNotificationId = -mNotificationId;
                    }
                    PendingIntent intentExecuted = PendingIntent.getActivity(context, mNotificationId, toBeExecuted, PendingIntent.FLAG_ONE_SHOT);

                    if (isNotfAlreadyShowing(mNotificationId)){
                        return;
                    }

                    PugNotification.with(context)
                            .load()
                            .identifier(mNotificationId)
                            .title("ToonHive")
                            .message("New toon! Can you change the ending?")
                            .smallIcon(R.drawable.ic_launcher)
                            .flags(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                            .click(intentExecuted)
                            .ticker("New toon! Can you change the ending?")
                            .lights(Color.parseColor("#f0ae00"), 850, 1000)
                            .autoCancel(true)
                            .simple()
                            .build();

                } else{

                    // This branch only logs when the user's own question is in a subject they are
                    // not subscribed to; it never notifies.
                    if ( !mySubscribedSubjects.contains(question.subject)){
                        Log.d("Simple notice:", "wont show notification, because youre not subscribed to "+question.subject);
                        return;
                    }
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }


    /**
     * The current subscribed subjects, replaced on each change to the user's "subscribedSubjects"
     * node. Subjects in originalSubscribedSubjects are also never subscribed to again.
     */
    public Set<String> mySubscribedSubjects;
    public Set<String> originalSubscribedSubjects;

    /**
     * Tracks the user's subscribed subjects. The first callback subscribes to all of them through
     * listenForSubscribedQuestions; later callbacks subscribe only to subjects not seen before.
     * Listeners for removed subjects are not detached here.
     */
    public void listenAndUpdateLocalSubjectSubscriptionListThenListenForNewQuestions(){

        String myUserName = this.myUserName;
        Firebase subscribedsubjectNodePath = basePaths.getNodePath(basePaths.Users, myUserName, "subscribedSubjects");

        ValueEventListener listenerA = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot subjectSnapshot) {

                // A missing node gives null, which becomes an empty set below.
                Set<String> subscribedSubjectsB = subjectSnapshot.getValue(new GenericTypeIndicator<Set<String>>() {});
                // The old set is kept so new subjects can be found. For example, previous {art}
                // and new {art, music} leads to subscribing to music only.
                Set<String> previousSubjects = mySubscribedSubjects;

                if (subscribedSubjectsB != null) {
                    mySubscribedSubjects = subscribedSubjectsB;
                } else {
                    mySubscribedSubjects = new HashSet<String>();
                }

                //when service is first started, also start listening for toons
                if ( !hasLoadedSubscriptionList ){

                    // The flag is set before the call, so a second callback arriving meanwhile
                    // goes down the incremental path.
                    hasLoadedSubscriptionList = true;
                    listenForSubscribedQuestions();
                } else {

                    // Set iteration order is unspecified, so subjects are subscribed in no fixed
                    // order.
                    for (String subject: mySubscribedSubjects ) {
                        Log.d("Simple notice:", "in loop");

                        // Subjects already in the previous list are skipped, so only newly added
                        // subjects reach subscribeToSubject.
                        if (previousSubjects.contains(subject)) {
                            continue;
                        }
                        if (originalSubscribedSubjects.contains(subject)) {
                            continue;
                        }

                        subscribeToSubject(subject);
                    }
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }

        };
        subscribedsubjectNodePath.addValueEventListener(listenerA);
        fbaseValueEventList.add(new LiveFireBaseValueEventObject(subscribedsubjectNodePath, listenerA));
    }

    /**
     * Listens on the user's "notifications" node. After the 5-second gate opens, each new item on
     * an unmuted question is sent to the handler for its type. Items of unknown type are ignored.
     */
    public void listenForNewNotification(){

        String myUserName = this.myUserName;
        Firebase userNotificationNode = basePaths.getNodePath(basePaths.Users, myUserName, "notifications");

        ChildEventListener listenerA = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot snapshot, String s) {

                // Items added before the gate opens, including the replay of every existing child
                // at attach time, are dropped here. showAllPending shows those instead.
                if ( !soloNotificationsAllowed ){
                    return;
                }

                final NotifyObject no = snapshot.getValue(NotifyObject.class);
                if (no ==null){
                    return;
                }


                //check whether this question is muted
                final Firebase firebaseC = basePaths.getNodePath(basePaths.Users, myUserName);
                // The mute list is read fresh for each item, not taken from myUserObj.
                firebaseC.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot userSnap) {

                        User user = userSnap.getValue(User.class);
                        if (user ==null){
                            return;
                        }

                        if (user.mutedQuestions.containsKey(no.questionID)) {
                            return;
                        }

                        // ACTIVITY_ON_QUESTION, MISSED_INVITE, TRIGGER_NEW_REPLY and
                        // TRIGGER_FOLLOW_UP_REPLY each have their own handler.
                        if (no.type.equals(NotifyObject.ACTIVITY_ON_QUESTION)){
                            showResponseNotification(no);
                        }else if (no.type.equals(NotifyObject.MISSED_INVITE)){
                            showMissedCallNotification(no);
                        }
                        else if (no.type.equals(NotifyObject.TRIGGER_NEW_REPLY)){
                            showNewReplyOnYourResponseNotification(no);
                        }
                        else if (no.type.equals(NotifyObject.TRIGGER_FOLLOW_UP_REPLY)){
                            showFollowUpReplyResponseNotification(no);
                        }else if (no.type.equals(NotifyObject.MISSED_INVITE)){
                            showMissedCallNotification(no);
                        }else if (no.type.equals(NotifyObject.MISSED_INVITE)){
                            showMissedCallNotification(no);
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });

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
        userNotificationNode.addChildEventListener(listenerA);
        fbaseChildEventList.add(new LiveFireBaseChildEventObject(userNotificationNode, listenerA));
    }

    /**
     * Rereads all of the user's notifications and counts the ACTIVITY_ON_QUESTION items for this
     * question. It shows a count message or the single item's text, unless that question's
     * response notification is already on screen.
     */
    public void showResponseNotification(final NotifyObject noA) {

        String myUserName = this.myUserName;
        Firebase userNotificationNode = basePaths.getNodePath(basePaths.Users, myUserName, "notifications");

        userNotificationNode.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {


                // The whole node is read each time, so the count includes items added before this
                // one.
                HashMap<String,NotifyObject> dataList = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,NotifyObject> >() {});

                int responseCount = 0;


                String text = "";
                for (NotifyObject notfObj : dataList.values()) {
                    if (notfObj.questionID.equals(noA.questionID) && notfObj.type.equals(NotifyObject.ACTIVITY_ON_QUESTION)){
                        responseCount++;
                    }
                }

                // For example, three matching items give "3 new responses on your toon"; one gives
                // that item's own notifyText.
                if (responseCount >1) {
                    text = responseCount + " new responses on your toon";
                }else {
                    text = noA.notifyText;
                }


                final Intent toBeExecuted = new Intent(context, ToonViewer.class);
                toBeExecuted.putExtra("questionID", noA.questionID);
                toBeExecuted.setAction(Long.toString(System.currentTimeMillis()));


                // Adding the category offset keeps response, reply, follow-up and invite
                // notifications for the same question in separate slots. The int addition wraps on
                // overflow before the sign is fixed.
                int mNotificationId = noA.questionID.hashCode() + responsesHashcode;
                if (mNotificationId < 0){
                    mNotificationId = -mNotificationId;
                }
                PendingIntent intentExecuted = PendingIntent.getActivity(context, mNotificationId, toBeExecuted, PendingIntent.FLAG_ONE_SHOT);

                // An existing notification is left as is, so its text is not updated to a higher
                // count.
                if (isNotfAlreadyShowing(mNotificationId)){
                    return;
                }

                PugNotification.with(context)
                        .load()
                        .identifier(mNotificationId)
                        .title("ToonHive")
                        .message(text)
                        .smallIcon(R.drawable.ic_launcher)
                        .flags(Notification.DEFAULT_SOUND |  Notification.PRIORITY_MAX)
                        .priority(Notification.PRIORITY_MAX)
                        .click(intentExecuted)
                        .ticker(noA.notifyText)
                        .lights(Color.parseColor("#f0ae00"), 850, 1000)
                        .autoCancel(true)
                        .simple()
                        .build();

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }

    /**
     * Same flow as showResponseNotification, but it counts TRIGGER_NEW_REPLY items and uses the
     * replies offset for the ID.
     */
    public void showNewReplyOnYourResponseNotification(final NotifyObject noA) {

        String myUserName = this.myUserName;
        Firebase userNotificationNode = basePaths.getNodePath(basePaths.Users, myUserName, "notifications");

        userNotificationNode.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {


                HashMap<String,NotifyObject> dataList = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,NotifyObject> >() {});

                int responseCount = 0;


                String text = "";
                for (NotifyObject notfObj : dataList.values()) {
                    if (notfObj.questionID.equals(noA.questionID) && notfObj.type.equals(NotifyObject.TRIGGER_NEW_REPLY)){
                        responseCount++;
                    }
                }

                if (responseCount >1) {
                    text = responseCount + " new replies on your Toon response";
                }else {
                    text = noA.notifyText;
                }


                final Intent toBeExecuted = new Intent(context, ToonViewer.class);
                toBeExecuted.putExtra("questionID", noA.questionID);
                toBeExecuted.setAction(Long.toString(System.currentTimeMillis()));


                // The replies offset keeps this slot apart from the response and invite
                // notifications of the same question.
                int mNotificationId = noA.questionID.hashCode() + repliesHashcode;
                if (mNotificationId < 0){
                    mNotificationId = -mNotificationId;
                }
                PendingIntent intentExecuted = PendingIntent.getActivity(context, mNotificationId, toBeExecuted, PendingIntent.FLAG_ONE_SHOT);

                if (isNotfAlreadyShowing(mNotificationId)){
                    return;
                }

                PugNotification.with(context)
                        .load()
                        .identifier(mNotificationId)
                        .title("ToonHive")
                        .message(text)
                        .smallIcon(R.drawable.ic_launcher)
                        .flags(Notification.DEFAULT_SOUND | Notification.PRIORITY_MAX)
                        .priority(Notification.PRIORITY_MAX)
                        .click(intentExecuted)
                        .ticker(noA.notifyText)
                        .lights(Color.parseColor("#f0ae00"), 850, 1000)
                        .autoCancel(true)
                        .simple()
                        .build();

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }

    /**
     * Same flow again, counting TRIGGER_FOLLOW_UP_REPLY items. The count message names the subject
     * given in the item.
     */
    public void showFollowUpReplyResponseNotification(final NotifyObject noA) {

        String myUserName = this.myUserName;
        Firebase userNotificationNode = basePaths.getNodePath(basePaths.Users, myUserName, "notifications");

        userNotificationNode.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {


                HashMap<String,NotifyObject> dataList = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,NotifyObject> >() {});

                int responseCount = 0;


                String text = "";
                for (NotifyObject notfObj : dataList.values()) {
                    if (notfObj.questionID.equals(noA.questionID) && notfObj.type.equals(NotifyObject.TRIGGER_FOLLOW_UP_REPLY)){
                        responseCount++;
                    }
                }

                if (responseCount >1) {
                    // For example, two items with subject "art" give "2 new follow up on your art
                    // reply".
                    text = responseCount + " new follow up on your " + noA.questionSubject + " reply";
                }else {
                    text = noA.notifyText;
                }


                final Intent toBeExecuted = new Intent(context, ToonViewer.class);
                toBeExecuted.putExtra("questionID", noA.questionID);
                toBeExecuted.setAction(Long.toString(System.currentTimeMillis()));


                int mNotificationId = noA.questionID.hashCode() + followUpRepliesHashcode;
                if (mNotificationId < 0){
                    mNotificationId = -mNotificationId;
                }
                PendingIntent intentExecuted = PendingIntent.getActivity(context, mNotificationId, toBeExecuted, PendingIntent.FLAG_ONE_SHOT);

                if (isNotfAlreadyShowing(mNotificationId)){
                    return;
                }

                PugNotification.with(context)
                        .load()
                        .identifier(mNotificationId)
                        .title("ToonHive")
                        .message(text)
                        .smallIcon(R.drawable.ic_launcher)
                        .flags(Notification.DEFAULT_SOUND | Notification.PRIORITY_MAX)
                        .priority(Notification.PRIORITY_MAX)
                        .click(intentExecuted)
                        .ticker(noA.notifyText)
                        .lights(Color.parseColor("#f0ae00"), 850, 1000)
                        .autoCancel(true)
                        .simple()
                        .build();

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }

    /**
     * Counts MISSED_INVITE items for this question. With more than one, the text depends on
     * whether the user created the question; with one, the item's own text is used.
     */
    public void showMissedCallNotification(final NotifyObject noA) {

        String myUserName = this.myUserName;
        Firebase userNotificationNode = basePaths.getNodePath(basePaths.Users, myUserName, "notifications");

        userNotificationNode.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {


                HashMap<String,NotifyObject> dataList = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,NotifyObject> >() {});

                int responseCount = 0;


                String text = "";
                for (NotifyObject notfObj : dataList.values()) {
                    if (notfObj.questionID.equals(noA.questionID) && notfObj.type.equals(NotifyObject.MISSED_INVITE)){
                        responseCount++;
                    }
                }

                // The count message reads the question attached to the triggering item, so
                // affiliatedQuestion must be present.
                if (responseCount >1) {

                    Question question = noA.affiliatedQuestion;

                    if (question.creatorName.equals(myUserName)){
                        text = responseCount + " missed invites to your toon";
                    } else {

                        // For example, two invites on someone else's "art" toon give "2 missed
                        // invites to an art toon"; on a "music" toon the article is "a".
                        String article = beginsWithVowel(question.subject) ? " an " : " a ";
                        text = responseCount + " missed invites to" + article + question.subject + " toon";
                    }


                }else {
                    text = noA.notifyText;
                }


                final Intent toBeExecuted = new Intent(context, ToonViewer.class);
                toBeExecuted.putExtra("questionID", noA.questionID);
                toBeExecuted.setAction(Long.toString(System.currentTimeMillis()));


                int mNotificationId = noA.questionID.hashCode() + invitesHashcode;
                if (mNotificationId < 0){
                    mNotificationId = -mNotificationId;
                }
                PendingIntent intentExecuted = PendingIntent.getActivity(context, mNotificationId, toBeExecuted, PendingIntent.FLAG_ONE_SHOT);

                if (isNotfAlreadyShowing(mNotificationId)){
                    return;
                }
                // Build failures are caught and logged with the computed ID, so a failed
                // notification does not escape into the Firebase callback.
                try {

                    PugNotification.with(context)
                            .load()
                            .identifier(mNotificationId)
                            .title("ToonHive")
                            .message(text)
                            .smallIcon(R.drawable.ic_launcher)
                            .flags(Notification.DEFAULT_SOUND | Notification.PRIORITY_MAX)
                            .priority(Notification.PRIORITY_MAX)
                            .click(intentExecuted)
                            .ticker(noA.notifyText)
                            .lights(Color.parseColor("#f0ae00"), 850, 1000)
                            .autoCancel(true)
                            .simple()
                            .build();



                } catch (Exception example){
                    example.printStackTrace();
                    Log.d("Simple notice:", "hash " + (noA.questionID.hashCode() + invitesHashcode)) ;
                }

                Log.d("Simple notice:", "should show missed call notification now ----B");



            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }

    /**
     * Checks whether the first character, lowercased, is one of a, e, i, o, u. For example, "Art"
     * gives true and "music" gives false; "y" counts as a consonant. An empty word throws at
     * charAt(0).
     */
    public boolean beginsWithVowel(String word) {
        String vowels = "aeiou";
        if (vowels.indexOf(Character.toLowerCase(word.charAt(0))) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Reads all of the user's notifications once and passes them to showAllPending for grouped
     * display.
     */
    public void showAllPendingNotification() {

        String myUserName = this.myUserName;
        Firebase userNotificationNode = basePaths.getNodePath(basePaths.Users, myUserName, "notifications");

        userNotificationNode.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {


                HashMap<String,NotifyObject> dataList = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,NotifyObject> >() {});
                // A missing notifications node gives null, and nothing is shown.
                if ( dataList == null){

                    Log.d("Simple notice:", "notifications are empty");
                    return;
                }

                showAllPending(dataList);

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Shared builder for the grouped notifications. Tapping opens ToonViewer on the question, and
     * the given ID doubles as the PendingIntent request code.
     */
    public void notifyUser(int mNotificationId, String questionID, String text){

        Intent toBeExecuted = new Intent(context, ToonViewer.class);
        toBeExecuted.putExtra("questionID", questionID);
        toBeExecuted.setAction(Long.toString(System.currentTimeMillis()));

        PendingIntent intentExecuted = PendingIntent.getActivity(context, mNotificationId, toBeExecuted, PendingIntent.FLAG_ONE_SHOT);

        PugNotification.with(context)
                .load()
                .identifier(mNotificationId)
                .title("ToonHive")
                .message(text)
                .smallIcon(R.drawable.ic_launcher)
                .flags(Notification.DEFAULT_SOUND |  Notification.PRIORITY_MAX)
                .priority(Notification.PRIORITY_MAX)
                .click(intentExecuted)
                .ticker(text)
                .lights(Color.parseColor("#f0ae00"), 850, 1000)
                .autoCancel(true)
                .simple()
                .build();
    }

    /**
     * Fixed per-category offsets added to a question's hash. Each category then has its own
     * notification slot for the same question.
     */
    int responsesHashcode = "responses".hashCode() + 1;
    int invitesHashcode = "invites".hashCode() + 1;
    int repliesHashcode = "replies".hashCode() + 1;
    int followUpRepliesHashcode = "follow_up_replies".hashCode() + 1;

    /**
     * Shows the pending notifications grouped by question. It runs four passes, for responses,
     * missed invites, replies and follow-ups, and each pass counts items per question, skips muted
     * questions and posts one notification per question unless that ID is already showing.
     */
    public void showAllPending(final HashMap<String,NotifyObject> notiObjectList) {

        String myUserName = this.myUserName;
        Firebase userNode = basePaths.getNodePath(basePaths.Users, myUserName);

        userNode.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot userSn) {


                User userO = userSn.getValue(User.class);
                if (userO ==null){
                    return;
                }


                //lets handle the responses
                HashMap<String,Integer> counterMap = new HashMap<String,Integer>();
                // The mute list comes from the user record read just above, which is current as of
                // this call.
                for (NotifyObject notfObj : notiObjectList.values()) {

                    if ( notfObj.type.equals(NotifyObject.ACTIVITY_ON_QUESTION)) {

                        // The count starts at 1 for the first item of a question and rises by one
                        // for each further item. For example, items q1, q1, q2 give {q1: 2, q2:
                        // 1}. Items on a muted question are never stored, so that question gets no
                        // entry.
                        int count = 1;
                        if ( counterMap.get(notfObj.questionID) != null ) {
                            count = counterMap.get(notfObj.questionID);
                            count++;
                        }

                        //check whether this question is muted
                        if ( !userO.mutedQuestions.containsKey(notfObj.questionID)) {
                            counterMap.put(notfObj.questionID, count);
                        }
                    }

                }


                //generate the notification message
                for (Map.Entry<String,Integer> pairs : counterMap.entrySet()) {
                    // Each entry becomes at most one notification, for that question.
                    String questionID = pairs.getKey();
                    int count = pairs.getValue();

                    String message = "";

                    // With more than one item the message gives the count. With exactly one, it
                    // falls back to the text of the first matching item.
                    if (count > 1){
                        message = count + " new responses on your toon";
                    } else {


                        for (NotifyObject anObj : notiObjectList.values()) {

                            if  (anObj.questionID.equals(questionID) && anObj.type.equals(NotifyObject.ACTIVITY_ON_QUESTION)) {

                                message = anObj.notifyText;
                                break;
                            }

                        }

                    }



                    // The same formula as showResponseNotification, so a response notification
                    // shown from either place occupies the same slot.
                    int mNotificationId = questionID.hashCode() + responsesHashcode;
                    if (mNotificationId < 0){
                        mNotificationId = -mNotificationId;
                    }

                    if (isNotfAlreadyShowing(mNotificationId)){
                        continue;
                    }
                    notifyUser(mNotificationId, questionID, message);

                }



                //lets handle the missed call



                counterMap = new HashMap<String,Integer>();
                // Second pass: MISSED_INVITE items, counted and mute-filtered the same way.
                for (NotifyObject aObj : notiObjectList.values()) {

                    if ( aObj.type.equals(NotifyObject.MISSED_INVITE)) {

                        int count = 1;
                        if ( counterMap.get(aObj.questionID) != null) {
                            count = counterMap.get(aObj.questionID);
                            count++;
                        }

                        //check whether this question is muted
                        if ( !userO.mutedQuestions.containsKey(aObj.questionID)) {
                            counterMap.put(aObj.questionID, count);
                        }
                    }
                }


                //generate the notification message
                for (Map.Entry<String,Integer> pairs : counterMap.entrySet()) {
                    String questionID = pairs.getKey();
                    int count = pairs.getValue();

                    String message = "";

                    if (count > 1){

                        NotifyObject randomNOb = null;
                        for (NotifyObject anObj : notiObjectList.values()) {
                            if  (anObj.questionID.equals(questionID) && anObj.type.equals(NotifyObject.MISSED_INVITE)) {
                                randomNOb = anObj;
                                break;
                            }
                        }
                        // HashMap order is unspecified, so "first match" means any matching item.
                        // Its affiliatedQuestion supplies the subject for the message.
                        Question question = randomNOb.affiliatedQuestion;
                        String article = beginsWithVowel(question.subject) ? " an " : " a ";
                        message = count + " missed invites on" + article + question.subject + " toon";

                    } else {


                        for (NotifyObject anObj : notiObjectList.values()) {

                            if  (anObj.questionID.equals(questionID) && anObj.type.equals(NotifyObject.MISSED_INVITE)) {

                                message = anObj.notifyText;


                                break;
                            }

                        }

                    }




                    int mNotificationId = questionID.hashCode() + invitesHashcode;
                    if (mNotificationId < 0){
                        mNotificationId = -mNotificationId;
                    }

                    if (isNotfAlreadyShowing(mNotificationId)){
                        continue;
                    }

                    notifyUser(mNotificationId, questionID, message);
                }





                //lets handle the repliess

                counterMap = new HashMap<String,Integer>();
                // Third pass: TRIGGER_NEW_REPLY items.
                for (NotifyObject aObj : notiObjectList.values()) {

                    if ( aObj.type.equals(NotifyObject.TRIGGER_NEW_REPLY)) {

                        int count = 1;
                        if ( counterMap.get(aObj.questionID) != null ) {
                            count = counterMap.get(aObj.questionID);
                            count++;
                        }

                        //check whether this question is muted
                        if ( !userO.mutedQuestions.containsKey(aObj.questionID)) {
                            counterMap.put(aObj.questionID, count);
                        }
                    }
                }


                //generate the notification message
                for (Map.Entry<String,Integer> pairs : counterMap.entrySet()) {
                    String questionID = pairs.getKey();
                    int count = pairs.getValue();

                    String message = "";

                    if (count > 1){

                        NotifyObject randomNOb = null;
                        for (NotifyObject anObj : notiObjectList.values()) {
                            if  (anObj.questionID.equals(questionID) && anObj.type.equals(NotifyObject.TRIGGER_NEW_REPLY)) {
                                randomNOb = anObj;
                                break;
                            }
                        }
                        // For several replies the message quotes the question's title. For
                        // example, three replies on a question titled "Hi" give "3 new replies on
                        // your 'Hi' response".
                        Question question = randomNOb.affiliatedQuestion;
                        String articleTitle = question.title;
                        message = count + " new replies on your '" + articleTitle + "' response";

                    } else {


                        for (NotifyObject anObj : notiObjectList.values()) {

                            if  (anObj.questionID.equals(questionID) && anObj.type.equals(NotifyObject.TRIGGER_NEW_REPLY)) {
                                message = anObj.notifyText;

                                break;
                            }

                        }

                    }


                    int mNotificationId = questionID.hashCode() + repliesHashcode;
                    if (mNotificationId < 0){
                        mNotificationId = -mNotificationId;
                    }

                    if (isNotfAlreadyShowing(mNotificationId)){
                        continue;
                    }

                    notifyUser(mNotificationId, questionID, message);
                }



                //handle the follow up replies


                counterMap = new HashMap<String,Integer>();
                // Fourth pass: TRIGGER_FOLLOW_UP_REPLY items, with the follow-up offset.
                for (NotifyObject aObj : notiObjectList.values()) {

                    if ( aObj.type.equals(NotifyObject.TRIGGER_FOLLOW_UP_REPLY)) {

                        int count = 1;
                        if ( counterMap.get(aObj.questionID) != null ) {
                            count = counterMap.get(aObj.questionID);
                            count++;
                        }

                        //check whether this question is muted
                        if ( !userO.mutedQuestions.containsKey(aObj.questionID)) {
                            counterMap.put(aObj.questionID, count);
                        }
                    }
                }


                //generate the notification message
                for (Map.Entry<String,Integer> pairs : counterMap.entrySet()) {
                    String questionID = pairs.getKey();
                    int count = pairs.getValue();

                    String message = "";

                    if (count > 1){

                        NotifyObject randomNOb = null;
                        for (NotifyObject anObj : notiObjectList.values()) {
                            if  (anObj.questionID.equals(questionID) && anObj.type.equals(NotifyObject.TRIGGER_FOLLOW_UP_REPLY)) {
                                randomNOb = anObj;
                                break;
                            }
                        }
                        // The title comes from one matching item's attached question, picked in
                        // HashMap iteration order.
                        Question question = randomNOb.affiliatedQuestion;
                        String articleTitle = question.title;
                        message = count + " new follow up on your comment '" + articleTitle + "' reply";

                    } else {


                        for (NotifyObject anObj : notiObjectList.values()) {

                            if  (anObj.questionID.equals(questionID) && anObj.type.equals(NotifyObject.TRIGGER_FOLLOW_UP_REPLY)) {
                                message = anObj.notifyText;

                                break;
                            }

                        }

                    }


                    int mNotificationId = questionID.hashCode() + followUpRepliesHashcode;
                    if (mNotificationId < 0){
                        mNotificationId = -mNotificationId;
                    }

                    if (isNotfAlreadyShowing(mNotificationId)){
                        continue;
                    }

                    notifyUser(mNotificationId, questionID, message);
                }


            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Value of the persisted launch counter after the latest increment. onCreate compares it with
     * 1 to decide whether to schedule the restart alarm.
     */
    int serviceLaunchCount;
    /**
     * Read, add one, write back to TinyDB under "serviceLaunchCount". A stored 3 becomes 4, both
     * in the field and in storage.
     */
    public void incrementLaunchCountSinceBoot(){

        serviceLaunchCount = tinydb.getInt("serviceLaunchCount");

        serviceLaunchCount++;

        tinydb.putInt("serviceLaunchCount", serviceLaunchCount);
    }

    /**
     * Opens the gate for one-by-one notifications 5 seconds later. The delay gives showAllPending
     * time to handle existing items.
     */
    public void waitAndAllowSoloNotifications() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                soloNotificationsAllowed = true;
            }
        };
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one.
        new Handler().postDelayed(runnable, 5000);
    }

    /**
     * Schedules teardown 30 seconds after startup. Listeners are detached and the wake lock is
     * released then, even if data is still arriving.
     */
    public void waitAndStopService(){

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                try {

                    // A system-started instance stops itself and runs its teardown. A
                    // Context-constructed instance only runs onDestroyCustom.
                    if (!startedForQuickJob) {
                        stopSelf();
                        // Called directly so listeners and the wake lock are freed right away. The
                        // isHeld check keeps the later system call to onDestroy from failing on an
                        // already released lock.
                        onDestroy();
                    } else {
                        onDestroyCustom();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // 30000 ms, that is 30 seconds, after the call made during startup.
        new Handler().postDelayed(runnable, 30000);
    }

    /**
     * Leaves OFFLINE and AVAILABLE unchanged and sets any other status to AVAILABLE, writing the
     * whole user object back.
     */
    public void resetMyOnlineStatusIfNotOffline(User user) {

        if (user.onlineStatus.equals(User.OFFLINE) || user.onlineStatus.equals(User.AVAILABLE)){
            return;
        }

        user.onlineStatus = User.AVAILABLE;
        updateUserObj(user);

        Log.d("Simple notice:", "online status has been reset to Available.");
    }

    /**
     * Overwrites the entire Users/<name> node with the given object, so every field of the user is
     * replaced, not just the changed one.
     */
    public void updateUserObj(User user) {

        Firebase firebaseA = basePaths.getNodePath(basePaths.Users);
        BasePaths.checkForInvalidKey(user.name);
        firebaseA.child(user.name).setValue(user);
    }

    /**
     * Sets a repeating RTC_WAKEUP alarm that sends a broadcast to
     * SensorRestarterBroadcastReceiver, first after one interval and then about every interval.
     */
    public void startAlarmForAutomaticServiceRestart() {

        Intent alarmIntent = new Intent(context, SensorRestarterBroadcastReceiver.class);
        // Request code 0 with the same Intent always yields an equal PendingIntent, which is what
        // lets cancel() below find the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent); //cancel earlier pending intent

        long interval = 1000 * 60 * 5; //run every 5 minutes, first after 5 minutes

        // The interval is 1000 × 60 × 5 = 300000 ms. setInexactRepeating lets the system batch the
        // alarm, so the actual times can drift.
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pendingIntent);
    }




    /**
     * Only constructs a ToolBox with these arguments. The instance is not kept, so any effect
     * comes from its constructor.
     */
    public void downloadMyObjectsInBG(){

        ToolBox toolBox = new ToolBox(true, context, true);
    }

    /**
     * Formats the current time with the pattern "MMM dd HH:mm:ss zzz yyyy", using the default
     * locale and time zone.
     */
    public String getTimeString(){

        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm:ss zzz yyyy");
        Date currentDate = new Date();
        return  sdf.format(currentDate);
    }

    /**
     * Parses a time in the getTimeString pattern and tells whether it falls on the same calendar
     * year and day-of-year as now, in the default time zone.
     */
    public boolean isSameDay(String date){

        Date previousDate;
        DateFormat format = new SimpleDateFormat("MMM dd HH:mm:ss zzz yyyy");

        try {
            previousDate = format.parse(date);
            format.format(previousDate);
        } catch (ParseException e) {
            // An unparseable string is treated as the current time, so the method then returns
            // true.
            previousDate = new Date();
            e.printStackTrace();
        }

        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(previousDate);
        cal2.setTime(new Date());
        boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);

        return sameDay;
    }

    /**
     * Tells whether a notification with this ID is on screen. Callers use it to avoid replacing a
     * visible notification.
     */
    public boolean isNotfAlreadyShowing(int mNotificationId){

        // getActiveNotifications exists only from API 23 (M). Below that the method reports
        // nothing showing, so no duplicate is suppressed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return false;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Only this app's own active notifications are returned, so IDs from other apps cannot
        // match.
        StatusBarNotification [] notifications = notificationManager.getActiveNotifications();

        for (StatusBarNotification notification : notifications) {
            if (notification.getId() == mNotificationId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shows a long, centered toast. The work is posted to the main thread, because Toast needs a
     * Looper thread.
     */
    public void toast(final String theText) {

        AsyncJob.OnMainThreadJob job = new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {

                Toast toast = Toast.makeText(context, theText, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        };
        AsyncJob.doOnMainThread(job);
    }

    /**
     * Returns the name stored under "SignedInUser", or null when it is empty. Startup and teardown
     * treat null as "no user" and skip all Firebase work.
     */
    public String getCurrentUserName(){
        
        // Uses the TinyDB class from the com.alroza.flipplanet.util package, not the learnstation
        // one held in the tinydb field.
        com.alroza.flipplanet.util.TinyDB tinydb2 = new com.alroza.flipplanet.util.TinyDB(context);
        String userName =  tinydb2.getString("SignedInUser");
        // An empty string means no one is signed in, and it is mapped to null for the callers'
        // checks.
        if (userName.isEmpty()){
            return null;
        }
        return  userName;
    }
}
