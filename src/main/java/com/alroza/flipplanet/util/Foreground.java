/*
 * Counts resumed activities through lifecycle callbacks registered once on the application. Until
 * the first resume or pause is seen, it falls back to the process importance.
 */
package com.alroza.flipplanet.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Tells whether one of the app's screens is in front. The first get() registers it with the
 * application; until an activity starts or stops after that, the process state answers.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {
    private static Foreground instance;
    /**
     * Resumes minus pauses, never below zero.
     */
    private int resumed;
    /**
     * Set by the first resume or pause; from then on only the counter decides.
     */
    private boolean seenActivity;

    public static synchronized Foreground get(Context context) {
        if (instance == null) {
            instance = new Foreground();
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public boolean isForeground() {
        if (seenActivity) {
            return resumed > 0;
        }
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);
        // Only the top importance level counts; a process that is visible but not in front answers
        // false.
        return state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        seenActivity = true;
        resumed++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        seenActivity = true;
        // Clamped because a screen resumed before registration can pause without a counted resume:
        // 0 - 1 gives 0, not -1.
        resumed = Math.max(0, resumed - 1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
