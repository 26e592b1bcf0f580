package com.alroza.learnstation.util;

import android.net.Uri;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.UUID;

/**
 * Puts local files into cloud storage under files/. The name a file gets there is its id
 * (UploadTask.TaskSnapshot.getStorage().getName()), which the database records and Dicasso loads.
 */
public class FileDriverC {
    private final String userName;

    public FileDriverC(String userName) {
        this.userName = userName;
    }

    /**
     * Uploads the file at localPath under a new id made of the user's name and a random part.
     * mimeType may be null.
     */
    public UploadTask uploadFile(String localPath, String mimeType) {
        String id = (userName == null || userName.isEmpty() ? "" : userName + "-") + UUID.randomUUID();
        return putFile(localPath, id);
    }

    /**
     * Replaces the stored file fileID with the file at localPath; the id stays.
     */
    public UploadTask updateFile(String localPath, String fileID, String mimeType) {
        return putFile(localPath, fileID);
    }

    private UploadTask putFile(String localPath, String id) {
        StorageReference ref = FirebaseStorage.getInstance().getReference().child("files").child(id);
        return ref.putFile(Uri.fromFile(new File(localPath)));
    }
}
