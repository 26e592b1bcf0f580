// Stand-in for DownloadRequest of the ThinDownloadManager library: what to fetch (the URI), where to
// write it (the destination URI, a file) and who hears about it.
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {

    public enum Priority {LOW, NORMAL, HIGH, IMMEDIATE}

    private final Uri mUri;
    private Uri mDestinationURI;
    private RetryPolicy mRetryPolicy = new DefaultRetryPolicy();
    private Priority mPriority = Priority.NORMAL;
    private DownloadStatusListener mListener;
    private int mDownloadId;

    public DownloadRequest(Uri uri) {
        // Any non-null URI is accepted, so file: and other schemes get through; the library's
        // DownloadRequest throws IllegalArgumentException unless the scheme is http or https.
        if (uri == null) throw new NullPointerException();
        mUri = uri;
    }

    public DownloadRequest setRetryPolicy(RetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destinationURI) {
        mDestinationURI = destinationURI;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        mPriority = priority;
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
        mListener = listener;
        return this;
    }

    public Uri getUri() {
        return mUri;
    }

    public Uri getDestinationURI() {
        return mDestinationURI;
    }

    public RetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    public Priority getPriority() {
        return mPriority;
    }

    public DownloadStatusListener getStatusListener() {
        return mListener;
    }

    public int getDownloadId() {
        return mDownloadId;
    }

    void setDownloadId(int id) {
        mDownloadId = id;
    }
}
