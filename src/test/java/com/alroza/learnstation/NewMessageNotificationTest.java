package com.alroza.learnstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewMessageNotificationTest {

    @Test
    public void notifyPostsTheTaggedNotificationThatOpensMainActivityAndCancelRemovesIt() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        NewMessageNotification.notify(app, "2 new messages", 2);

        Notification n = shadowOf(nm).getNotification("NewMessage", 0);
        assertEquals("2 new messages", n.tickerText.toString());
        assertEquals(2, n.number);
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        NewMessageNotification.cancel(app);
        assertNull(shadowOf(nm).getNotification("NewMessage", 0));
    }
}
