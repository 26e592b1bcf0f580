package com.alroza.flipplanet.util;

import android.os.SystemClock;

/**
 * Starts when built; tells the milliseconds gone since.
 */
public class StopWatch {
    private final long startTime = SystemClock.elapsedRealtime();

    public long elapsedTime() {
        return SystemClock.elapsedRealtime() - startTime;
    }
}
