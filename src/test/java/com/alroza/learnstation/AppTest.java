package com.alroza.learnstation;

import static com.alroza.learnstation.StartJobs.settle;
import static com.alroza.learnstation.StartJobs.until;
import static com.alroza.learnstation.StartJobs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;

import com.alroza.learnstation.util.TinyDB;
import com.alroza.learnstation.util.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;

/** App.onCreate, as the system runs it at each start of the process. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void aSignedInUserWhoIsAvailableGetsTheService() {
        signedIn(User.AVAILABLE);

        app.onCreate();

        until("MyService to start", () -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aSignedInUserWhoIsOfflineDoesNot() {
        signedIn(User.OFFLINE);

        app.onCreate();

        settle();
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /** The process comes up again while MyService is still listed as running. */
    public static class RestartedApp extends App {
        @Override
        public void onCreate() {
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = new ComponentName(this, MyService.class);
            shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
            super.onCreate();
        }
    }

    @Test
    @Config(application = RestartedApp.class)
    public void aRestartWhileTheServiceRunsStillKeepsTheDatabaseInTheAppsFiles() {
        write("ann", "Users", "ann", "name");

        assertTrue(new File(app.getFilesDir(), "local-database.json").exists());
    }

    private void signedIn(String onlineStatus) {
        new TinyDB(app).putString("SignedInUser", "ann");
        User ann = new User("ann");
        ann.onlineStatus = onlineStatus;
        write(ann, "Users", "ann");
    }
}
