package com.alroza.flipplanet.util;

import android.content.Context;

import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.services.drive.model.File;

import java.io.FileNotFoundException;

/**
 * The Google Drive uploader of the old upload path (uploads now go through FileDriverC). It holds
 * no Drive service, so nothing is sent: insertFileBig answers null (not uploaded), which its caller
 * counts as a failed try.
 */
public class FileDriver {
    String accountName;
    Context context;

    public FileDriver(String accountName, Context context) {
        this.accountName = accountName;
        this.context = context;
    }

    /** The uploaded Drive file; null, as no Drive service is set up to send it to. */
    public File insertFileBig(String title, String description, String parentId, String mimeType,
                              String filePath, MediaHttpUploaderProgressListener progressListener) throws FileNotFoundException {
        checkExists(filePath);
        return null;
    }

    public File updateFile(String fileId, String title, String description, String mimeType,
                           String filePath, boolean newRevision, MediaHttpUploaderProgressListener progressListener) throws FileNotFoundException {
        checkExists(filePath);
        return null;
    }

    public void grantAnyonePermissionToRead(String fileId) {
    }

    private void checkExists(String filePath) throws FileNotFoundException {
        if (filePath == null || !new java.io.File(filePath).exists()) {
            throw new FileNotFoundException(filePath);
        }
    }
}
