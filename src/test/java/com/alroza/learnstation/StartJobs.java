package com.alroza.learnstation;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alroza.learnstation.util.BasePaths;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * For the tests of the start and accounts: database answers arrive on the main looper while the app's background
 * jobs run on threads of their own, so a test runs the looper until what it waits for has happened.
 */
final class StartJobs {
    private StartJobs() {
    }

    static void until(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the jobs started so far finish, for a test that expects nothing more to happen. */
    static void settle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void write(Object value, String... path) {
        new BasePaths().getNodePath(path).setValue(value);
    }

    static <T> T read(Class<T> type, String... path) {
        final Object[] got = new Object[1];
        final boolean[] answered = new boolean[1];
        new BasePaths().getNodePath(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                got[0] = snapshot.getValue(type);
                answered[0] = true;
            }

            @Override
            public void onCancelled(FirebaseError error) {
                answered[0] = true;
            }
        });
        until("a read of " + String.join("/", path), () -> answered[0]);
        return type.cast(got[0]);
    }
}
