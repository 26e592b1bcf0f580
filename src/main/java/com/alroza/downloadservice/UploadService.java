/*
 * Downloads each file of an UploadRequest from Firebase Storage and imports it as a new local
 * toon. The TinyDB status map and one notification per request are kept up to date along the way.
 * startUpload counts the files, asks Storage for each file's download URL and hands that URL to a
 * background job. download streams the zip to destPath, reports progress through showProgress,
 * then importToon unzips it into a fresh toon folder and stores a rewritten Toon. A URL lookup
 * failure, an IOException or a successful import each end in finish, which removes the file's
 * status entry, lowers the shared count and posts the final notification.
 */
package com.alroza.downloadservice;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.core.app.NotificationCompat;

import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.learnstation.util.BasePaths;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Fetches a published toon's project zip from storage and imports it as a new local toon.
 * While it runs, TinyDB "aToonZipDownloading" is set and the toon's entry in "importingProjectsMap"
 * (written by ToonProjectDownloader, keyed by the zip's file id) carries the percent done; when the
 * toon is imported the entry goes, "ToonManagerNeedsRefreshForAfterImport" is set for ToonManager,
 * and the imported version is recorded under the user's toonSourcesDownloaded.
 */
public class UploadService {

    public static String NAMESPACE = "com.alroza.toonhive";

    /** Files of all requests still downloading or importing; guarded by UploadService.class. */
    private static int activeDownloads;

    /**
     * The request must hold at least one file. The active count is raised by all of its files
     * before any lookup starts, so an early finish of one file cannot bring the count to zero
     * while its siblings are still pending.
     */
    public static void startUpload(final UploadRequest request) {
        if (request.files.isEmpty()) {
            throw new IllegalArgumentException("Nothing to download in request " + request.id);
        }
        synchronized (UploadService.class) {
            activeDownloads += request.files.size();
            new TinyDB(request.context).putBoolean("aToonZipDownloading", true);
        }
        // Each file gets its own lookup at storage path files/<fileID>. On success the download
        // moves off the callback thread; on failure finish runs with no toon id, which shows the
        // error message.
        for (final UploadRequest.FileToUpload file : request.files) {
            FirebaseStorage.getInstance().getReference().child("files").child(file.fileID).getDownloadUrl()
                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(final Uri uri) {
                            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                                @Override
                                public void doOnBackground() {
                                    download(request, file, uri);
                                }
                            });
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            finish(request, file, null);
                        }
                    });
        }
    }

    private static void download(UploadRequest request, UploadRequest.FileToUpload file, Uri uri) {
        String newToonID = null;
        URLConnection connection;
        // The connection is kept so its content length can be read. Any IOException from opening,
        // copying or importing leaves newToonID null.
        try (InputStream in = (connection = new URL(uri.toString()).openConnection()).getInputStream()) {
            File dest = new File(file.destPath);
            dest.getParentFile().mkdirs();
            // getContentLength gives -1 when no length is sent, and the percent then stays 0 for
            // the whole download.
            long total = connection.getContentLength();
            try (OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[64 * 1024];
                long done = 0;
                int lastPercent = -1;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Example: total 200000 and done 65536 give 100 * 65536 / 200000 = 32,
                    // computed in long. Progress is written only when the whole percent changes,
                    // so at most 101 times per file.
                    int percent = total > 0 ? (int) (100 * done / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        showProgress(request, file, percent);
                    }
                }
            }
            // The zip is needed only for the import and is deleted once the toon folder has been
            // written.
            newToonID = importToon(request.context, dest, file.docID);
            dest.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs after both success and an IOException, so the file's status entry and its slot in
        // the count are released.
        finish(request, file, newToonID);
    }

    /** Unzips the project as toon folder ".ToonHive/Toons/Toon"+newID and lists the toon first in ToonManager. */
    static String importToon(Context context, File zip, String docID) throws IOException {
        // highestNumberEever is written back only after the unzip and JSON load succeed. Example:
        // a stored 4 gives highestNum 5 and an id made of "-", eight UUID characters and "-5".
        TinyDB tinydb = new TinyDB(context);
        int highestNum = tinydb.getInt("highestNumberEever") + 1;
        String newID = "-" + UUID.randomUUID().toString().substring(0, 8) + "-" + highestNum;
        File toonFolder = new File(Environment.getExternalStorageDirectory(), ".ToonHive/Toons/Toon" + newID);
        unzipWithoutRootFolder(zip, toonFolder);

        // After the root folder is stripped, the project must hold ToonObjectJsonString.txt at its
        // top level; otherwise readAllBytes throws and the import fails.
        String json = new String(Files.readAllBytes(new File(toonFolder, "ToonObjectJsonString.txt").toPath()),
                StandardCharsets.UTF_8);
        Gson gson = new Gson();
        // The JSON is parsed twice: first to learn the publisher's storage directory and toon id,
        // then again after their folder path has been replaced throughout the text. For directory
        // D and id X, every "D/.ToonHive/Toons/ToonX" becomes the new folder's absolute path.
        Toon published = gson.fromJson(json, Toon.class);
        // The publisher's paths point into their own toon folder: point them at the new one.
        json = json.replace(published.externalStorageDirectory + "/.ToonHive/Toons/Toon" + published.id,
                toonFolder.getAbsolutePath());
        Toon toon = gson.fromJson(json, Toon.class);
        // The copy becomes a local, unpublished mod. It gets the new id and this device's storage
        // directory, drops the publisher's document id and lists the source document as a parent.
        toon.id = newID;
        toon.externalStorageDirectory = Environment.getExternalStorageDirectory().getPath();
        toon.isMod = true;
        toon.published = false;
        toon.toonDocID = "";
        toon.parentsToonDocID.add(docID);

        tinydb.putObject("Toon" + newID, toon);
        tinydb.putString("toon" + newID + "Title", toon.title);
        tinydb.putInt("highestNumberEever", highestNum);
        // allToons is read, changed and written under the class lock so two imports finishing
        // together keep both ids. Index 0 puts the new toon first.
        synchronized (UploadService.class) {
            ArrayList<String> allToons = tinydb.getListString("allToons");
            allToons.add(0, newID);
            tinydb.putListString("allToons", allToons);
        }
        return newID;
    }

    /**
     * Drops the first path segment of each entry: "proj/a/b.png" lands at folder/a/b.png, "proj/"
     * maps to the folder itself, and a name without a slash is kept whole.
     */
    private static void unzipWithoutRootFolder(File zip, File folder) throws IOException {
        try (ZipFile in = new ZipFile(zip)) {
            for (ZipEntry entry : java.util.Collections.list(in.entries())) {
                String name = entry.getName();
                name = name.contains("/") ? name.substring(name.indexOf('/') + 1) : name;
                File out = new File(folder, name);
                // An entry whose canonical path falls outside the toon folder, for instance
                // through ".." segments, stops the import with an IOException. An empty name is
                // exempt because it is the folder itself.
                if (!name.isEmpty() && !out.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    throw new IOException("Zip entry outside the toon folder: " + entry.getName());
                }
                if (entry.isDirectory() || name.isEmpty()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                Files.copy(in.getInputStream(entry), out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void finish(UploadRequest request, UploadRequest.FileToUpload file, String newToonID) {
        TinyDB tinydb = new TinyDB(request.context);
        // The entry is removed whatever the outcome. The removed object is kept because
        // recordImportedVersion reads the version from it.
        JsonObject status = removeStatus(tinydb, file.fileID);
        synchronized (UploadService.class) {
            // Only the last active file across all requests clears aToonZipDownloading.
            if (--activeDownloads == 0) {
                tinydb.putBoolean("aToonZipDownloading", false);
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(request.context)
                .setSmallIcon(request.iconResourceID)
                .setContentTitle(request.title)
                .setAutoCancel(true);
        if (newToonID == null) {
            builder.setContentText(request.errorMessage);
        } else {
            recordImportedVersion(tinydb, file.docID, status);
            tinydb.putBoolean("ToonManagerNeedsRefreshForAfterImport", true);
            builder.setContentText(request.completedMessage);
        }
        // Uses the same notification id as showProgress, so the final message replaces the ongoing
        // progress bar. With autoClearOnSuccess, a success is posted and then cancelled at once.
        notificationManager(request).notify(request.id.hashCode(), builder.build());
        if (newToonID != null && request.autoClearOnSuccess) {
            notificationManager(request).cancel(request.id.hashCode());
        }
    }

    private static void recordImportedVersion(TinyDB tinydb, String docID, JsonObject status) {
        String me = tinydb.getString("SignedInUser");
        // Nothing is recorded without a signed-in user or without a status entry holding a
        // question object; that object must then carry an integer versionNumber.
        if (me.isEmpty() || status == null || !status.has("question")) {
            return;
        }
        int version = status.getAsJsonObject("question").get("versionNumber").getAsInt();
        BasePaths basePaths = new BasePaths();
        // Under the user's toonSourcesDownloaded/<docID>, toonID is set to the document id and
        // versionsModed/<version> to true.
        basePaths.getNodePath(basePaths.Users, me, "toonSourcesDownloaded", docID, "toonID").setValue(docID);
        basePaths.getNodePath(basePaths.Users, me, "toonSourcesDownloaded", docID, "versionsModed", "" + version)
                .setValue(true);
    }

    /**
     * Static synchronized methods lock UploadService.class, the same lock as the synchronized
     * blocks. Parallel downloads therefore do not overwrite each other's changes to the stored
     * map.
     */
    private static synchronized void showProgress(UploadRequest request, UploadRequest.FileToUpload file, int percent) {
        TinyDB tinydb = new TinyDB(request.context);
        JsonObject map = statusMap(tinydb);
        JsonElement status = map.get(file.fileID);
        // Only a file already listed in the map gets updated, but the map is rewritten either way.
        if (status != null) {
            status.getAsJsonObject().addProperty("downloading", true);
            status.getAsJsonObject().addProperty("downloadedPercent", percent);
        }
        tinydb.putString("importingProjectsMap", map.toString());
        // The ongoing flag keeps the progress notification in place until finish replaces it.
        notificationManager(request).notify(request.id.hashCode(), new NotificationCompat.Builder(request.context)
                .setSmallIcon(request.iconResourceID)
                .setContentTitle(request.title)
                .setContentText(request.message)
                .setOngoing(true)
                .setProgress(100, percent, false)
                .build());
    }

    private static synchronized JsonObject removeStatus(TinyDB tinydb, String fileID) {
        JsonObject map = statusMap(tinydb);
        JsonElement status = map.remove(fileID);
        tinydb.putString("importingProjectsMap", map.toString());
        return status == null ? null : status.getAsJsonObject();
    }

    private static JsonObject statusMap(TinyDB tinydb) {
        String stored = tinydb.getString("importingProjectsMap");
        // An empty stored string gives an empty map, so the first read needs no setup.
        return stored.isEmpty() ? new JsonObject() : JsonParser.parseString(stored).getAsJsonObject();
    }

    private static NotificationManager notificationManager(UploadRequest request) {
        return (NotificationManager) request.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
