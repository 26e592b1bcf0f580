// Stand-in for DefaultRetryPolicy of the ThinDownloadManager library: 5 s timeout, one retry.
package com.thin.downloadmanager;

public class DefaultRetryPolicy implements RetryPolicy {

    private final int mTimeoutMs;
    private final int mMaxNumRetries;
    private int mCurrentRetryCount;

    public DefaultRetryPolicy() {
        this(5000, 1);
    }

    public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries) {
        mTimeoutMs = initialTimeoutMs;
        mMaxNumRetries = maxNumRetries;
    }

    @Override
    public int getCurrentTimeout() {
        return mTimeoutMs;
    }

    @Override
    public int getCurrentRetryCount() {
        return mCurrentRetryCount;
    }

    @Override
    public boolean retry() {
        mCurrentRetryCount++;
        return mCurrentRetryCount <= mMaxNumRetries;
    }
}
