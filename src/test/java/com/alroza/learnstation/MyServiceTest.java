package com.alroza.learnstation;

import static com.alroza.learnstation.StartJobs.later;
import static com.alroza.learnstation.StartJobs.read;
import static com.alroza.learnstation.StartJobs.settle;
import static com.alroza.learnstation.StartJobs.until;
import static com.alroza.learnstation.StartJobs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.alroza.flipplanet.ModViewer;
import com.alroza.flipplanet.ToonManager;
import com.alroza.flipplanet.ToonViewer;
import com.alroza.flipplanet.util.Foreground;
import com.alroza.flipplanet.util.Toon;
import com.alroza.learnstation.util.BusProvider;
import com.alroza.learnstation.util.MessageObj;
import com.alroza.learnstation.util.NotifyObject;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.TinyDB;
import com.alroza.learnstation.util.User;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MyService as App, MainActivity and SignInActivity start it: a signed-in user "me", no extras. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TinyDB tinydb = new TinyDB(app);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private User me;

    @Before
    public void signedIn() {
        tinydb.putString("SignedInUser", "me");
        me = new User("me");
        me.askedQuestionsIDs = new ArrayList<>(Arrays.asList("me-question-1"));
    }

    @Test
    public void aNewModOnMyToonNotifiesAndOpensModViewer() {
        write(me, "Users", "me");
        start();

        mod("me", false, "my own change");
        mod("bob", true, "already seen");
        mod("bob", false, "a new ending");

        until("the notification", () -> shadowOf(nm).size() > 0);
        settle();
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New Mod on your toon!: a new ending", text(n));
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ModViewer.class.getName(), opens.getComponent().getClassName());
        assertEquals("bob-question-9", opens.getStringExtra("questionID"));
    }

    @Test
    public void aModAnnouncedInOneRunIsNotAnnouncedAgainWhenTheServiceRestarts() {
        write(me, "Users", "me");
        start();
        mod("bob", false, "a new ending");
        until("the notification", () -> shadowOf(nm).size() == 1);
        later(30000); // the run ends
        nm.cancelAll(); // the user dismissed it

        start(); // the restart alarm starts the service again
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void pendingAndNewNotificationsOfMyToonsOpenToonViewer() {
        me.notifications.put("n1", note(NotifyObject.ACTIVITY_ON_QUESTION, "bob-question-5", "bob responded to your toon"));
        write(me, "Users", "me");
        start();

        until("the pending notification", () -> shadowOf(nm).size() == 1);
        Notification pending = withText("bob responded to your toon");
        assertOpensToonViewer(pending, "bob-question-5");

        later(5000); // from now on each new notification is shown on its own
        write(note(NotifyObject.TRIGGER_NEW_REPLY, "bob-question-6", "bob replied to you"), "Users", "me", "notifications", "n2");
        until("the new notification", () -> shadowOf(nm).size() == 2);
        Notification reply = withText("bob replied to you");
        assertOpensToonViewer(reply, "bob-question-6");
    }

    @Test
    public void pendingItemsOfAKindAreCountedInOneNotificationPerToon() {
        for (String key : new String[] {"r1", "r2", "r3"}) {
            me.notifications.put(key, note(NotifyObject.ACTIVITY_ON_QUESTION, "bob-question-5", "bob responded to your toon"));
        }
        me.notifications.put("r4", note(NotifyObject.ACTIVITY_ON_QUESTION, "bob-question-8", "bob responded to your other toon"));
        write(me, "Users", "me");
        start();
        until("the responses", () -> shadowOf(nm).size() == 2);
        assertOpensToonViewer(withText("3 new responses on your toon"), "bob-question-5"); // each tap opens its own toon
        assertOpensToonViewer(withText("bob responded to your other toon"), "bob-question-8");

        later(30000); // the service has stopped; the responses stay showing while two invites wait
        NotifyObject invite = note(NotifyObject.MISSED_INVITE, "bob-question-7", "bob invited you");
        invite.affiliatedQuestion = new Question();
        invite.affiliatedQuestion.subject = "art";
        write(invite, "Users", "me", "notifications", "i1");
        write(invite, "Users", "me", "notifications", "i2");
        start();
        until("the invites", () -> shadowOf(nm).size() == 3);
        assertOpensToonViewer(withText("2 missed invites on an art toon"), "bob-question-7");
        // each tap intent is its notification's own, also when two are made in one millisecond
        for (StatusBarNotification shown : nm.getActiveNotifications()) {
            assertEquals(shown.getId(), shadowOf(shown.getNotification().contentIntent).getRequestCode());
        }
    }

    @Test
    public void aChatMessageNotifiesPostsOnTheBusAndIsMarkedNotified() {
        me.subScribedChatsIDs.put("chat1", "chat1");
        write(me, "Users", "me");
        final List<MessageObj> posted = new ArrayList<>();
        Object profile = new Object() {
            @Subscribe
            public void onMessage(MessageObj m) {
                posted.add(m);
            }
        };
        BusProvider.getInstance().register(profile);
        try {
            start();
            write(new MessageObj("hi there", "chat1", "bob", "", "me"), "Chats", "chat1", "messages", "m1");

            until("the notification", () -> shadowOf(nm).size() == 1);
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            assertEquals("bob: hi there", text(n));
            Intent opens = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(Profile.class.getName(), opens.getComponent().getClassName());
            assertEquals("me", opens.getStringExtra("userName"));
            assertEquals("hi there", new Gson().fromJson(opens.getStringExtra("messageGsonString"), MessageObj.class).message);
            assertEquals(1, posted.size());
            until("notifiedLog", () -> "notified".equals(read(String.class, "Chats", "chat1", "messages", "m1", "notifiedLog", "me")));
        } finally {
            BusProvider.getInstance().unregister(profile);
        }
    }

    @Test
    public void itStopsItselfAfterItsRunAndHearsNoMore() {
        write(me, "Users", "me");
        ServiceController<MyService> service = start();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        later(30000);

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        mod("bob", false, "too late");
        settle();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void everyTenthStartRemindsOfAnUnfinishedToon() {
        write(me, "Users", "me");
        tinydb.putListString("allToons", new ArrayList<>(Arrays.asList("t1")));
        tinydb.putObject("Toont1", new Toon("t1", "My toon"));
        tinydb.putInt("serviceStartCounter", 8);
        Foreground foreground = Foreground.get(app);
        while (foreground.isForeground()) {
            foreground.onActivityPaused(null); // the app's screens are in the background
        }

        Robolectric.buildService(MyService.class).create(); // the 9th start
        assertEquals(0, shadowOf(nm).size());
        Robolectric.buildService(MyService.class).create(); // the 10th

        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Complete your animation", n.extras.getString(Notification.EXTRA_TITLE));
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ToonManager.class.getName(), opens.getComponent().getClassName());
        assertEquals("t1", opens.getStringExtra("toon_to_edit"));
    }

    private ServiceController<MyService> start() {
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        settle();
        return service;
    }

    private static void mod(String modder, boolean seen, String description) {
        Question.Mod mod = new Question.Mod();
        mod.modderName = modder;
        mod.seen = seen;
        mod.modShortDescription = description;
        mod.moddedToonID = "me-question-1";
        mod.thisModificationToonID = "bob-question-9";
        new com.alroza.learnstation.util.BasePaths()
                .getNodePath("Questions", "QuestionObjects", "me-question-1", "mods").push().setValue(mod);
    }

    private static NotifyObject note(String type, String questionID, String text) {
        NotifyObject no = new NotifyObject();
        no.type = type;
        no.questionID = questionID;
        no.notifyText = text;
        return no;
    }

    private Notification withText(String text) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (text.equals(text(n))) {
                return n;
            }
        }
        throw new AssertionError("no notification says " + text);
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void assertOpensToonViewer(Notification n, String questionID) {
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ToonViewer.class.getName(), opens.getComponent().getClassName());
        assertEquals(questionID, opens.getStringExtra("questionID"));
    }
}
