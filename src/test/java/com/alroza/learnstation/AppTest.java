package com.alroza.learnstation;

import static com.alroza.learnstation.StartJobs.settle;
import static com.alroza.learnstation.StartJobs.until;
import static com.alroza.learnstation.StartJobs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.alroza.learnstation.util.TinyDB;
import com.alroza.learnstation.util.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    private void signedIn(String onlineStatus) {
        new TinyDB(app).putString("SignedInUser", "ann");
        User ann = new User("ann");
        ann.onlineStatus = onlineStatus;
        write(ann, "Users", "ann");
    }
}
