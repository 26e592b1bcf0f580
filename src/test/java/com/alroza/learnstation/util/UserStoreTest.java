package com.alroza.learnstation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.FutureTask;

/** Users kept under Users/<name> in the database, as sign-in, the profile and the service keep them. */
@RunWith(RobolectricTestRunner.class)
public class UserStoreTest {
    private final BasePaths basePaths = new BasePaths();

    @Before
    public void openDatabase() {
        Firebase.setAndroidContext(RuntimeEnvironment.getApplication()); // as App does at start
    }

    /** Reads the way SignInActivity, Profile and ToonManager do: off the main thread, answered on it. */
    private User readUser(final String name) throws Exception {
        FutureTask<Object> read = new FutureTask<>(
                () -> new ObjectGetter(basePaths.getNodePath(basePaths.Users)).getFireBaseObj(name, User.class));
        new Thread(read).start();
        while (!read.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        return (User) read.get();
    }

    @Test
    public void userWrittenAtSignUpReadsBackWithItsMapsAndTips() throws Exception {
        assertNull(readUser("ann")); // userAlive(name) is false before sign-up

        User user = new User("ann");
        user.continent = "Europe";
        user.ratings.put("bob", 4.5);
        user.subscribedSubjects.addAll(Arrays.asList("All", "Asia"));
        Calendar since = Calendar.getInstance();
        since.setTimeInMillis(1_600_000_000_123L);
        user.peopleIFollow.put("bob", since);
        User.Tip tip = new User.Tip("bob", "ann", 2.5f, null);
        user.tipJar.tips.put("t1", tip);
        user.mastery.masterySubjects.add("art");
        user.mastery.teachings.put("art", 200);
        user.canvasDimension = new User.CanvasDimension(320, 240);
        basePaths.getNodePath(basePaths.Users).child(user.name).setValue(user);

        User back = readUser("ann");
        assertEquals("ann", back.name);
        assertEquals("Europe", back.continent);
        assertEquals("ann", back.ringer.userCalled);
        assertEquals(4.5, back.ratings.get("bob"), 0);
        assertEquals(new HashSet<>(Arrays.asList("All", "Asia")), back.subscribedSubjects);
        assertEquals(since.getTimeInMillis(), back.peopleIFollow.get("bob").getTimeInMillis());
        User.Tip tipBack = back.tipJar.tips.get("t1");
        assertEquals(2.5f, tipBack.amount, 0);
        assertEquals(tip.orderId, tipBack.orderId);
        assertEquals(tip.purchaseTime.getTimeInMillis(), tipBack.purchaseTime.getTimeInMillis());
        assertEquals(Arrays.asList("art"), back.mastery.masterySubjects);
        assertEquals(Integer.valueOf(200), back.mastery.teachings.get("art"));
        assertEquals(240, back.canvasDimension.heightDp);
    }

    @Test
    public void ringResetReachesTheListenerOnTheRingerNode() {
        final List<User.Ring> heard = new ArrayList<>();
        // MyService listens on Users/<me>/ringer for calls
        basePaths.getNodePath(basePaths.Users, "ann", "ringer").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                heard.add(snapshot.getValue(User.Ring.class));
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {}
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size()); // at once, with nothing stored yet
        assertNull(heard.get(0));

        User.Ring ring = new User.Ring("ann");
        ring.ringing = true;
        ring.caller = "bob";
        ring.sessionID = "s1";
        ring.resetAndUpdate();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, heard.size());
        assertFalse(heard.get(1).ringing);
        assertEquals("", heard.get(1).caller);
        assertEquals("s1", heard.get(1).sessionID);
    }
}
