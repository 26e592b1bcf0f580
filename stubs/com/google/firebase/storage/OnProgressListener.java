// Stand-in for com.google.firebase.storage.OnProgressListener (Firebase Storage client): the storage
// server cannot be had here, so files are kept in a local folder of the app (see FirebaseStorage).
package com.google.firebase.storage;

/** Told how far an upload has come. */
public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
