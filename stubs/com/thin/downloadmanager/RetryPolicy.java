// Stand-in for RetryPolicy of the ThinDownloadManager library: timeout and retries of a download.
package com.thin.downloadmanager;

public interface RetryPolicy {
    int getCurrentTimeout();

    int getCurrentRetryCount();

    /** counts one more try; false when no try is left */
    boolean retry();
}
