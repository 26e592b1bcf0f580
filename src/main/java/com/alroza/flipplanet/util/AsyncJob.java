/*
 * Hands jobs to a shared cached thread pool, which reuses idle threads and makes new ones when all
 * are busy, or posts them to the main looper; neither method waits for the job.
 */
package com.alroza.flipplanet.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs a job on a background thread, or on the main thread. */
public class AsyncJob {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public interface OnBackgroundJob {
        void doOnBackground();
    }

    public interface OnMainThreadJob {
        void doInUIThread();
    }

    public static void doInBackground(final OnBackgroundJob job) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                job.doOnBackground();
            }
        });
    }

    public static void doOnMainThread(final OnMainThreadJob job) {
        // Posts even when called on the main thread, so the job runs later, not inside this call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                job.doInUIThread();
            }
        });
    }
}
