// Stand-in for com.google.firebase.storage.FirebaseStorage (Firebase Storage client): the storage
// server cannot be had here, so every stored file lives under files/storage/ in the app's own files
// folder, and download URLs are file URIs that Picasso and the download code can open.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.content.Context;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    private final Context app;
    private final File root;

    private FirebaseStorage(Context app) {
        this.app = app;
        this.root = new File(app.getFilesDir(), "storage");
    }

    /** The one storage of this app (of the running application), kept in its files folder. */
    public static synchronized FirebaseStorage getInstance() {
        Context app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            instance = new FirebaseStorage(app);
        }
        return instance;
    }

    /** The root of the storage. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    File fileOf(String path) {
        return new File(root, path);
    }
}
