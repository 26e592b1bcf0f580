package com.alroza.downloadservice;

import android.content.Context;

import java.util.ArrayList;

/**
 * One transfer for UploadService: the stored files to fetch, where each goes on this device, and
 * the notification shown while it runs.
 */
public class UploadRequest {

    final Context context;
    final String id;
    final ArrayList<FileToUpload> files = new ArrayList<>();
    int iconResourceID;
    String title = "", message = "", completedMessage = "", errorMessage = "";
    boolean autoClearOnSuccess;

    public UploadRequest(Context context, String id) {
        this.context = context.getApplicationContext();
        this.id = id;
    }

    /**
     * fileID is the file's id in storage, destPath the local file it is written to; localToonID and
     * docID name the toon it belongs to on the publisher's device and in the database.
     */
    public void addFileToUpload(String fileID, String localToonID, String destPath, String docID) {
        files.add(new FileToUpload(fileID, localToonID, destPath, docID));
    }

    public void setNotificationConfig(int iconResourceID, String title, String message,
                                      String completedMessage, String errorMessage, boolean autoClearOnSuccess) {
        this.iconResourceID = iconResourceID;
        this.title = title;
        this.message = message;
        this.completedMessage = completedMessage;
        this.errorMessage = errorMessage;
        this.autoClearOnSuccess = autoClearOnSuccess;
    }

    static class FileToUpload {
        final String fileID, localToonID, destPath, docID;

        FileToUpload(String fileID, String localToonID, String destPath, String docID) {
            this.fileID = fileID;
            this.localToonID = localToonID;
            this.destPath = destPath;
            this.docID = docID;
        }
    }
}
