/*
 * Starts downloading a shared project's zip for one Question after checking the signed-in user's
 * record and the free storage. modToon reads the user's Firebase node once. If that version is
 * already marked in versionsModed it asks through a dialog; otherwise it goes straight to
 * prepareAndDownloadZip. That method loads the pending-imports map from TinyDB under the
 * UploadService class lock and refuses when pending sizes plus this one exceed the free megabytes.
 * It then records an ImportingToonStatus keyed by source file id, disables the registered views
 * and hands an UploadRequest to UploadService, rolling both back if the start fails.
 */
package com.alroza.flipplanet.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.alroza.downloadservice.UploadRequest;
import com.alroza.downloadservice.UploadService;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ToonProjectDownloader {

    Context context;
    Question q;
    Activity activity;
    BasePaths basePaths = new BasePaths();
    String myUserName;
    String purposeForDownload;

    /**
     * Each ImportingToonStatus record copies the purpose given to the constructor.
     */
    public static final String TO_MOD = "TO_MOD";
    public static final String TO_RESTORE = "TO_RESTORE";
    public static final String TO_REPLACE = "TO_REPLACE";


    /**
     * Copied into the status record when the download is prepared, so it must be set before
     * modToon runs.
     */
    public String replacedToonID;
    TinyDB tinydb;
    /**
     * Each instance gets "ZipDownload1" plus eight random UUID characters, used as the upload
     * request id.
     */
    public String zipDownloadRequestID;

    /**
     * Record of one import in the persisted map. Its constructor copies the size, ids and Question
     * from the outer q.
     */
    public class ImportingToonStatus{
        public boolean downloading =false;
        public boolean imported =false;
        public long downloadedPercent =0;
        public long zipFileSizeMB=0;
        public String zipFileId;
        public Question question;
        public String downloadPurpose;
        public String replacedToonID;
        public String toonDocID;

        /**
         * The argument is stored as downloadPurpose whatever its value.
         */
        public ImportingToonStatus(String to_replace){
            downloadPurpose = to_replace;
            zipFileSizeMB =q.sourceFileSize;
            toonDocID = q.ID;
            zipFileId = q.sourceFileID;
            question= q;
        }

    }

    /**
     * The user name is read once here; an empty stored name becomes null.
     */
    public ToonProjectDownloader( Question q, Activity activity , String purposeForDownload ){
        this.activity = activity;
        context =activity.getApplicationContext();
        tinydb =new TinyDB( context );
        myUserName =getCurrentUserName();
        this.purposeForDownload = purposeForDownload;
        this.q =q;
        viewsToDisable = new ArrayList<View>();
        zipDownloadRequestID = "ZipDownload1"+ getRandomSring(8);
    }

    ArrayList<View> viewsToDisable;
    /**
     * These views are disabled when a download is being started and enabled again only if starting
     * fails.
     */
    public void addViewTODisableWhileDOwnloading(View viewToDisable){
        viewsToDisable.add( viewToDisable );
    }


    /**
     * The listener removes itself on its first onDataChange, so the node is read once. A null user
     * or a cancelled read does nothing.
     */
    public void modToon( ) {
        final Firebase fireBase;
        fireBase= basePaths.getNodePath( basePaths.Users);
        fireBase.child( myUserName ).addValueEventListener(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        fireBase.child( myUserName ).removeEventListener( this );

                        boolean shouldNotifyUser=false;
                        User user=dataSnapshot.getValue(User.class);
                        if(user ==null){
                            return;
                        }

                        // The version number becomes a string key; version 3 is looked up as "3".
                        if (user.toonSourcesDownloaded.containsKey(q.ID)){
                            if (Boolean.TRUE.equals(user.toonSourcesDownloaded.get(q.ID).versionsModed.get("" + q.versionNumber))) {
                                shouldNotifyUser = true;
                            }
                        }

                        if(shouldNotifyUser){
                            notifyUserOfDuplicateDownload();
                        }else {
                            //let us download
                            prepareAndDownloadZip();
                        }
                    }
                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });
    }




    /**
     * Block counts are cast to long before multiplying so large volumes don't overflow int. The
     * result is rounded down to whole MB, so 3,000,000,000 bytes gives 2861.
     */
    public static long getAvailableSpaceInMB(){
        final long SIZE_KB = 1024L;
        final long SIZE_MB = SIZE_KB * SIZE_KB;
        long availableSpace =-1L;
        StatFs stat =new StatFs(Environment.getExternalStorageDirectory().getPath());
        availableSpace= (long) stat.getAvailableBlocks() *  (long) stat.getBlockSize();
        return availableSpace /SIZE_MB;
    }


    /**
     * Yes runs the preparation again; No only closes the dialog.
     */
    private void notifyUserOfDuplicateDownload(){
        AlertDialog.Builder builder = new AlertDialog.Builder( activity );
        builder.setTitle("Import again?");
        builder.setMessage("You have previously imported this version of "+
                capitalizeFirstLetter( q.title )+"."+
                "\nImport it again?" );
        builder.setCancelable(true);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //proceed with downloading

                prepareAndDownloadZip();
                dialog.cancel();
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }


    private String capitalizeFirstLetter(String word){
        if (word == null || word.length() == 0) {
            return word;
        }
        // Only the first character is upper-cased, so "moon base" becomes "Moon base".
        return word.substring(0, 1).toUpperCase() + word.substring(1);
    }


    /**
     * Sums zipFileSizeMB over every entry in the map; entries of 120 and 80 give 200.
     */
    private long getPendingDownloadsSizeSum( HashMap<String, ImportingToonStatus> importingProjectsMap ){

        long pendingDownloadsSum=0;

        for (Map.Entry<String, ImportingToonStatus> entry : importingProjectsMap.entrySet()) {
            pendingDownloadsSum += entry.getValue().zipFileSizeMB;
        }

        return pendingDownloadsSum;
    }


    private boolean prepareAndDownloadZip() {
        // UploadService's download threads rewrite the same stored map under this lock.
        synchronized (UploadService.class) {
            return prepareAndDownloadZipLocked();
        }
    }

    private boolean prepareAndDownloadZipLocked() {

        String importingProjectMapString = tinydb.getString("importingProjectsMap");
        Gson gson = new Gson();
        java.lang.reflect.Type type = new TypeToken<HashMap<String, ImportingToonStatus>>() {}.getType();
        HashMap<String, ImportingToonStatus> importingProjectsMap = gson.fromJson(importingProjectMapString, type);
        // If Gson returns null, the method starts from a fresh empty map.
        if (importingProjectsMap ==null){
            importingProjectsMap =new HashMap<String, ImportingToonStatus>();
        }

        long pendingDownloadsSum = getPendingDownloadsSizeSum(importingProjectsMap);

        // Pending 200 MB plus a 150 MB project needs 350 MB, so with 300 MB free the download is
        // refused.
        long totalNeeded = pendingDownloadsSum + q.sourceFileSize ;

        long availableSpace = ToonProjectDownloader.getAvailableSpaceInMB();

        if( totalNeeded > availableSpace ){

            toast("There is not enough space on this device." );
            toast("The project size is "+(int)totalNeeded +" mb");
            toast("You need "+ (int) (1*totalNeeded + totalNeeded)+ "of free space to import this project,");
            toast("but your available space is only "+" "+ (int) availableSpace +" mb");
            return false;
        }

        //disable the import btn so as to prevent multiple clicking of the import

        for (View view : viewsToDisable) {
            view.setEnabled( false );
        }

        ImportingToonStatus its= new ImportingToonStatus( purposeForDownload );
        its.replacedToonID =replacedToonID;

        // The replaced record is kept for the rollback below. The map is saved before the download
        // starts, so the record already exists once the service begins.
        ImportingToonStatus previousStatus = importingProjectsMap.put(q.sourceFileID, its);
        tinydb.putObject("importingProjectsMap" , importingProjectsMap);


        //start downloading the project zip
        try {
            // downloadToonZip wraps any start failure in a RuntimeException. The catch then
            // re-enables the views, restores the previous entry or removes the key, and saves the
            // map.
            downloadToonZip();
        } catch (RuntimeException e) {
            for (View view : viewsToDisable) {
                view.setEnabled( true );
            }
            if (previousStatus != null) {
                importingProjectsMap.put(q.sourceFileID, previousStatus);
            } else {
                importingProjectsMap.remove(q.sourceFileID);
            }
            tinydb.putObject("importingProjectsMap" , importingProjectsMap);
            toast("Could not start downloading the project.");
            return false;
        }
        toast("Downloading project..");
        return true;
    }


    /**
     * The zip goes to .ToonHive/ImportingProjects/Toon<localToonID>.zip. The request carries the
     * file id, local toon id, path and question id, plus the notification texts.
     */
    private void downloadToonZip() {

        String fileID = q.sourceFileID;
        String zipFileName = "Toon"+ q.localToonID;
        final File destinationFile = getFile2(".ToonHive/ImportingProjects/"+zipFileName+".zip");

        final String zipPath = destinationFile.getAbsolutePath();

        UploadRequest request= new UploadRequest( context , zipDownloadRequestID );

        request.addFileToUpload(fileID , q.localToonID,  zipPath,  q.ID );

        request.setNotificationConfig(R.drawable.ic_action_download_light_32
                , "ToonHive "

                , "Importing: "+ q.title
                , q.title + " Toon imported"
                , "error while importing "+ q.title + " Toon" , false);

        try {
            UploadService.startUpload(request);
        } catch (Exception exc) {
            Log.e("AndroidUploadService", exc.getLocalizedMessage(), exc);
            throw new RuntimeException(exc);
        }
    }

    /**
     * Creates only the parent folders, and only when the file is absent; the file itself is not
     * created.
     */
    private File getFile2(String dirPath) {

        String path2 = dirPath;
        File sdCard = Environment.getExternalStorageDirectory();

        File dir;

        dir = new File(sdCard, path2 );

        if (!dir.exists()) {
            if (!dir.getParentFile().mkdirs()) {
                Log.e("While creatingsave path" ,
                        "Default Save Path Creation Error");
            }
        }

        return dir;
    }


    /**
     * count must be at most 36, the length of a UUID string; 8 gives eight hex digits.
     */
    public String getRandomSring(int count){
        return UUID.randomUUID().toString().substring(0, count);
    }

    private String getCurrentUserName() {
        String userName = new TinyDB( context ).getString("SignedInUser");
        return userName.isEmpty() ? null : userName;
    }

    public void toast(final String theText){
        //show toast at the ui thread / main thread
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                // Shown centred, for the long duration, on the main thread.
                Toast t =Toast.makeText(context, theText, Toast.LENGTH_LONG);
                t.setGravity( Gravity.CENTER, 0, 0);
                t.show();
            }
        });
    }

}
