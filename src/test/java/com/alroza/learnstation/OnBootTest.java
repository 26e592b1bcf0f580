package com.alroza.learnstation;

import static com.alroza.learnstation.StartJobs.settle;
import static com.alroza.learnstation.StartJobs.until;
import static com.alroza.learnstation.StartJobs.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alroza.learnstation.util.NotifyObject;
import com.alroza.learnstation.util.TinyDB;
import com.alroza.learnstation.util.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The two receivers that bring MyService's work back: at boot, and when its restart alarm fires. */
@RunWith(RobolectricTestRunner.class)
public class OnBootTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TinyDB tinydb = new TinyDB(app);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void bootResetsTheLaunchCountAndRunsTheServiceWorkForAStoredUser() {
        tinydb.putInt("serviceLaunchCount", 7);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        assertEquals(0, tinydb.getInt("serviceLaunchCount")); // nobody signed in: nothing runs
        assertEquals(0, shadowOf(nm).size());

        signedInWithAPendingNotification();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        until("the service's notification", () -> shadowOf(nm).size() == 1);
        assertEquals("bob responded to your toon",
                String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(2, tinydb.getInt("serviceLaunchCount")); // reset, then counted by the run
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(5 * 60 * 1000, shadowOf(alarms).getNextScheduledAlarm().interval); // the restart alarm
    }

    @Test
    public void theRestartAlarmRunsTheServiceWorkAgain() {
        signedInWithAPendingNotification();
        Robolectric.buildService(MyService.class).create(); // its first launch since boot sets the alarm
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(5 * 60 * 1000, alarm.interval);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SensorRestarterBroadcastReceiver.class.getName(), fired.getComponent().getClassName());

        new SensorRestarterBroadcastReceiver().onReceive(app, fired);

        until("the service's notification", () -> shadowOf(nm).size() == 1);
    }

    private void signedInWithAPendingNotification() {
        tinydb.putString("SignedInUser", "me");
        User me = new User("me");
        NotifyObject no = new NotifyObject();
        no.type = NotifyObject.ACTIVITY_ON_QUESTION;
        no.questionID = "bob-question-5";
        no.notifyText = "bob responded to your toon";
        me.notifications.put("n1", no);
        write(me, "Users", "me");
    }
}
