package com.alroza.flipplanet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.alroza.flipplanet.util.BackgroundObject;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.Purchase;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.SignInActivity;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.pheelicks.visualizer.VisualizerView;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ToolBox extends Activity implements BillingProcessor.IBillingHandler  {
    BasePaths basePaths;

    ArrayList<String> iObjecstsIds;
    HashMap<String,ImageObject> iObjecstsMap;

    ArrayList<String> bgObjecstsIds;
    HashMap<String,BackgroundObject> bgObjecstsMap;

    ArrayList<String> dspIds;
    HashMap<String,DuckyDspObj> dspObjMap;

    ArrayList<String> clipIds;
    HashMap<String,SoundClip> clipsMap;

    float myBankTotal;

    public void processPurchasedObject(boolean allObjectsSubscribed,String id,
                                       TransactionDetails details){

        String buyer = getCurrentUserName();
        String type = User.TipType.MONEY_GIFT;

        Object obj = purchasedObj;
        //identify object, its creator and its price
        float price = 0;
        String creator = "";
        String objectID = "";
        if(obj instanceof ImageObject) {
            ImageObject imageObject = (ImageObject)obj;
            creator = imageObject.creatorName;
            price = imageObject.price;
            type = User.TipType.IMAGE_OBJECT_SALE;
            objectID = imageObject.ID;
        }else if(obj instanceof BackgroundObject){
            BackgroundObject bgObject = (BackgroundObject)obj;
            creator = bgObject.creatorName;
            price = bgObject.price;
            type = User.TipType.BACKGROUND_OBJECT_SALE;
            objectID = bgObject.ID;
        }else if(obj instanceof SoundClip){
            SoundClip clip = (SoundClip)obj;
            creator = clip.creatorName;
            price = clip.price;
            type = User.TipType.SOUND_CLIP_SALE;
            objectID = clip.ID;
        }else if(obj instanceof DuckyDspObj){
            DuckyDspObj filter = (DuckyDspObj)obj;
            creator = filter.creatorName;
            price = filter.price;
            type = User.TipType.VOICE_FILTER_SALE;
            objectID = filter.ID;
        }

        //if it was paid from wallet, deduct that amount from the wallet, else
        //consume the purchase and allow user to buy it again if need be
        if(payingFromWallet) {

            //record the wallet deduction in the buyer's tip jar
            User.Tip deduction = new User.Tip(creator, buyer, -price, details);
            deduction.type = type;
            deduction.objectID = objectID;
            basePaths.getNodePath(basePaths.Users, buyer, "tipJar", "tips").push().setValue(deduction);

            toast("$" + price + " will be deducted from your Tip jar");
            myBankTotal -= price;
            tinydb.putFloat("myBankTotal", myBankTotal);

            //if buyer has all objects subscription, then refund user for the purchase
            if(bp.isSubscribed("all_objects_subscription")) {
                refundUser(price);
            }

        }else{
            //delete the product, so the same user
            //can buy it again.
            bp.consumePurchase(id);
        }

        User.Tip tip = new User.Tip(buyer, creator, price / 2f, details);
        tip.type = type;
        tip.objectID = objectID;

        //add details to my givings log
        basePaths.getNodePath(basePaths.Users, buyer, "givingsLogJar", "tips").push().setValue(tip);

        //add to artist's tip jar
        basePaths.getNodePath(basePaths.Users, creator, "tipJar", "tips").push().setValue(tip);

        if(payingFromWallet)
            allotPurchaseData(purchasedObj, "");
        else
            allotPurchaseData(purchasedObj, details.purchaseInfo.purchaseData.orderId);
        startDownloadingObject(purchasedObj);
    }

    public void allotPurchaseData(Object obj, String id){
        String buyer = getCurrentUserName();

        //add each specific Object data
        Purchase purchase = new Purchase();
        purchase.isSuccess = true;
        purchase.buyer = buyer;
        purchase.transactionID = id;

        if(obj instanceof ImageObject) {
            ImageObject imageObject = (ImageObject)obj;
            purchase.pricePaid = imageObject.price;
            basePaths.getNodePath(basePaths.ImageObjects, "Objects", imageObject.ID)
                    .child("purchases")
                    .push()
                    .setValue(purchase);
            basePaths.getNodePath(basePaths.Users, buyer, "myImageObjectsIDs")
                    .child(imageObject.ID).setValue(imageObject.ID);

        }else if(obj instanceof BackgroundObject){
            BackgroundObject bgObject = (BackgroundObject)obj;
            purchase.pricePaid = bgObject.price;
            basePaths.getNodePath(basePaths.Backgrounds, "Objects", bgObject.ID)
                    .child("purchases")
                    .push()
                    .setValue(purchase);
            basePaths.getNodePath(basePaths.Users, buyer, "myBackgroundsIDs")
                    .child(bgObject.ID).setValue(bgObject.ID);

        }else if(obj instanceof SoundClip){
            SoundClip clip = (SoundClip)obj;
            purchase.pricePaid = clip.price;
            basePaths.getNodePath(basePaths.SoundClips, "Objects", clip.ID)
                    .child("purchases")
                    .push()
                    .setValue(purchase);
            basePaths.getNodePath(basePaths.Users, buyer, "mySoundClipsIDs")
                    .child(clip.ID).setValue(clip.ID);

        }else if(obj instanceof DuckyDspObj){
            DuckyDspObj filter = (DuckyDspObj)obj;
            purchase.pricePaid = filter.price;
            basePaths.getNodePath(basePaths.VoiceFilters, "Objects", filter.ID)
                    .child("purchases")
                    .push()
                    .setValue(purchase);
            basePaths.getNodePath(basePaths.Users, buyer, "myVoiceFiltersIDs")
                    .child(filter.ID).setValue(filter.ID);
        }
    }

    public void startDownloadingObject(Object obj){
        if(obj instanceof ImageObject) {
            downloadImageObject((ImageObject)obj);
        }else if(obj instanceof BackgroundObject){
            downloadBackgroundObject((BackgroundObject)obj);
        }else if(obj instanceof SoundClip){
            downloadSoundClipObject((SoundClip)obj);
        }else if(obj instanceof DuckyDspObj){
            downloadVoiceFilterObject((DuckyDspObj)obj);
        }
    }

    public void downloadImageObject(final ImageObject imageObject){
        String path = Environment.getExternalStorageDirectory().getPath();
        imageObject.imagePath = imageObject.imagePath.replaceAll(imageObject.externalStorageDirectory,path);

        if(iObjecstsIds.contains(imageObject.ID)){
            String newID = getRandomSring(8);
            imageObject.imagePath = imageObject.imagePath.replaceAll(imageObject.ID,newID);
            imageObject.ID = newID;
        }

        if(!isInsideExternalStorage(imageObject.imagePath))
            return;

        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference().child("files");
        //get download link for images
        storageRef.child(imageObject.imageFileID).getDownloadUrl().addOnSuccessListener
                (new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {

                        new File(imageObject.imagePath).mkdirs();

                        Uri downloadUri = Uri.parse(imageObject.imagePath);
                        DownloadRequest downloadRequest = new DownloadRequest(uri)
                                .setRetryPolicy(new DefaultRetryPolicy())
                                .setDestinationURI(downloadUri)
                                .setPriority(DownloadRequest.Priority.HIGH)
                                .setDownloadListener(new DownloadStatusListener() {
                                    @Override
                                    public void onDownloadComplete(int id) {
                                        allocateDownloadedObject(imageObject);
                                    }

                                    @Override
                                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                                    }

                                    @Override
                                    public void onProgress(int id, long downloadedBytes, long totalBytes, int progress) {
                                    }
                                });
                        ThinDownloadManager downloadManager = new ThinDownloadManager();
                        downloadManager.add(downloadRequest);
                    }
                });
    }

    public void downloadBackgroundObject(final BackgroundObject bgObject){
        String path = Environment.getExternalStorageDirectory().getPath();
        bgObject.imagePath = bgObject.imagePath.replaceAll(bgObject.externalStorageDirectory,path);

        if(bgObjecstsIds.contains(bgObject.ID)){
            String newID = getRandomSring(8);
            bgObject.imagePath = bgObject.imagePath.replaceAll(bgObject.ID,newID);
            bgObject.ID = newID;
        }

        if(!isInsideExternalStorage(bgObject.imagePath))
            return;

        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference().child("files");
        //get download link for images
        storageRef.child(bgObject.imageFileID).getDownloadUrl().addOnSuccessListener
                (new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {

                        new File(bgObject.imagePath).mkdirs();

                        Uri downloadUri = Uri.parse(bgObject.imagePath);
                        DownloadRequest downloadRequest = new DownloadRequest(uri)
                                .setRetryPolicy(new DefaultRetryPolicy())
                                .setDestinationURI(downloadUri)
                                .setPriority(DownloadRequest.Priority.HIGH)
                                .setDownloadListener(new DownloadStatusListener() {
                                    @Override
                                    public void onDownloadComplete(int id) {
                                        allocateDownloadedObject(bgObject);
                                    }

                                    @Override
                                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                                    }

                                    @Override
                                    public void onProgress(int id, long downloadedBytes, long totalBytes, int progress) {
                                    }
                                });
                        ThinDownloadManager downloadManager = new ThinDownloadManager();
                        downloadManager.add(downloadRequest);
                    }
                });
    }

    public void downloadSoundClipObject(final SoundClip soundClip){
        String path = Environment.getExternalStorageDirectory().getPath();
        soundClip.iconPath = soundClip.iconPath.replaceAll(soundClip.externalStorageDirectory,path);
        soundClip.soundPath = soundClip.soundPath.replaceAll(soundClip.externalStorageDirectory,path);

        if(clipIds.contains(soundClip.ID)){
            String newID = getRandomSring(8);
            soundClip.iconPath = soundClip.iconPath.replaceAll(soundClip.ID,newID);
            soundClip.soundPath = soundClip.soundPath.replaceAll(soundClip.ID,newID);
            soundClip.ID = newID;
        }

        if(!isInsideExternalStorage(soundClip.iconPath) || !isInsideExternalStorage(soundClip.soundPath))
            return;

        //this is meant to take note of how many required downloads have occured
        //so that the clip can be allocated once the downloading is finished
        //it can get stuck if one of the downloads doesn't succeed for whatever reason
        final ArrayList<Integer> downloadLog = new ArrayList<Integer>();
        final ThinDownloadManager downloadManager = new ThinDownloadManager();


        FirebaseStorage storage = FirebaseStorage.getInstance();
        final StorageReference storageRef = storage.getReference().child("files");
        //get download link for images
        storageRef.child(soundClip.imageFileID).getDownloadUrl().addOnSuccessListener
                (new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {

                        new File(soundClip.iconPath).mkdirs();

                        Uri downloadUri = Uri.parse(soundClip.iconPath);
                        DownloadRequest downloadRequest = new DownloadRequest(uri)
                                .setRetryPolicy(new DefaultRetryPolicy())
                                .setDestinationURI(downloadUri)
                                .setPriority(DownloadRequest.Priority.HIGH)
                                .setDownloadListener(new DownloadStatusListener() {
                                    @Override
                                    public void onDownloadComplete(int id) {
                                        if(downloadLog.size() == 1)
                                            allocateDownloadedObject(soundClip);
                                        else{
                                            downloadLog.add(id);
                                        }
                                    }

                                    @Override
                                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                                    }

                                    @Override
                                    public void onProgress(int id, long downloadedBytes, long totalBytes, int progress) {
                                    }
                                });
                        downloadManager.add(downloadRequest);
                    }
                });

        storageRef.child(soundClip.soundFileID).getDownloadUrl().addOnSuccessListener
                (new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {

                        new File(soundClip.soundPath).mkdirs();

                        Uri downloadUri = Uri.parse(soundClip.soundPath);
                        DownloadRequest downloadRequest = new DownloadRequest(uri)
                                .setRetryPolicy(new DefaultRetryPolicy())
                                .setDestinationURI(downloadUri)
                                .setPriority(DownloadRequest.Priority.HIGH)
                                .setDownloadListener(new DownloadStatusListener() {
                                    @Override
                                    public void onDownloadComplete(int id) {
                                        if(downloadLog.size() == 1)
                                            allocateDownloadedObject(soundClip);
                                        else{
                                            downloadLog.add(id);
                                        }
                                    }

                                    @Override
                                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                                    }

                                    @Override
                                    public void onProgress(int id, long downloadedBytes, long totalBytes, int progress) {
                                    }
                                });
                        downloadManager.add(downloadRequest);
                    }
                });
    }

    public void downloadVoiceFilterObject(final DuckyDspObj dspObj){
        String path = Environment.getExternalStorageDirectory().getPath();
        dspObj.iconPath = dspObj.iconPath.replaceAll(dspObj.externalStorageDirectory,path);
        dspObj.modedSoundPath = dspObj.modedSoundPath.replaceAll(dspObj.externalStorageDirectory,path);
        dspObj.testSoundPath = dspObj.testSoundPath.replaceAll(dspObj.externalStorageDirectory,path);

        if(dspIds.contains(dspObj.ID)){
            String newID = getRandomSring(8);
            dspObj.iconPath = dspObj.iconPath.replaceAll(dspObj.ID,newID);
            dspObj.modedSoundPath = dspObj.modedSoundPath.replaceAll(dspObj.ID,newID);
            dspObj.testSoundPath = dspObj.testSoundPath.replaceAll(dspObj.ID,newID);
            dspObj.ID = newID;
        }

        if(!isInsideExternalStorage(dspObj.iconPath)
                || !isInsideExternalStorage(dspObj.modedSoundPath)
                || !isInsideExternalStorage(dspObj.testSoundPath))
            return;

        //this is meant to take note of how many required downloads (same num as files) have occured
        //can get stuck if one or more download doesn't succeed for whatever reason.
        final ArrayList<Integer> downloadLog = new ArrayList<Integer>();
        final ThinDownloadManager downloadManager = new ThinDownloadManager();

        FirebaseStorage storage = FirebaseStorage.getInstance();
        final StorageReference storageRef = storage.getReference().child("files");
        //get download link for images
        storageRef.child(dspObj.imageFileID).getDownloadUrl().addOnSuccessListener
            (new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {

                    new File(dspObj.iconPath).mkdirs();

                    Uri downloadUri = Uri.parse(dspObj.iconPath);
                    DownloadRequest downloadRequest = new DownloadRequest(uri)
                            .setRetryPolicy(new DefaultRetryPolicy())
                            .setDestinationURI(downloadUri)
                            .setPriority(DownloadRequest.Priority.HIGH)
                            .setDownloadListener(new DownloadStatusListener() {
                                @Override
                                public void onDownloadComplete(int id) {
                                    if(downloadLog.size() == 2)
                                        allocateDownloadedObject(dspObj);
                                    else{
                                        downloadLog.add(id);
                                    }
                                }

                                @Override
                                public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                                }

                                @Override
                                public void onProgress(int id, long downloadedBytes, long totalBytes, int progress) {
                                }
                            });
                    downloadManager.add(downloadRequest);
                }
            });

        //get moded sound
        storageRef.child(dspObj.modedSoundFileID).getDownloadUrl().addOnSuccessListener
            (new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {

                    new File(dspObj.modedSoundPath).mkdirs();

                    Uri downloadUri = Uri.parse(dspObj.modedSoundPath);
                    DownloadRequest downloadRequest = new DownloadRequest(uri)
                            .setRetryPolicy(new DefaultRetryPolicy())
                            .setDestinationURI(downloadUri)
                            .setPriority(DownloadRequest.Priority.HIGH)
                            .setDownloadListener(new DownloadStatusListener() {
                                @Override
                                public void onDownloadComplete(int id) {
                                    if(downloadLog.size() == 2)
                                        allocateDownloadedObject(dspObj);
                                    else{
                                        downloadLog.add(id);
                                    }
                                }

                                @Override
                                public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                                }

                                @Override
                                public void onProgress(int id, long downloadedBytes, long totalBytes, int progress) {
                                }
                            });
                    downloadManager.add(downloadRequest);
                }
            });

        storageRef.child(dspObj.testSoundFileID).getDownloadUrl().addOnSuccessListener
                (new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {

                        new File(dspObj.testSoundPath).mkdirs();

                        Uri downloadUri = Uri.parse(dspObj.testSoundPath);
                        DownloadRequest downloadRequest = new DownloadRequest(uri)
                                .setRetryPolicy(new DefaultRetryPolicy())
                                .setDestinationURI(downloadUri)
                                .setPriority(DownloadRequest.Priority.HIGH)
                                .setDownloadListener(new DownloadStatusListener() {
                                    @Override
                                    public void onDownloadComplete(int id) {
                                        if(downloadLog.size() == 2)
                                            allocateDownloadedObject(dspObj);
                                        else{
                                            downloadLog.add(id);
                                        }
                                    }

                                    @Override
                                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                                    }

                                    @Override
                                    public void onProgress(int id, long downloadedBytes, long totalBytes, int progress) {
                                    }
                                });
                        downloadManager.add(downloadRequest);
                    }
                });
    }

    public void allocateDownloadedObject(Object obj){

        if(obj instanceof ImageObject) {
            ImageObject iObj = (ImageObject)obj;

            tinydb.putObject(iObj.ID,iObj);

            ArrayList<String> temp = tinydb.getListString("imageObjectsIds");
            temp.add(0,iObj.ID);
            tinydb.putListString("imageObjectsIds",temp);

            iObjecstsIds.add(0,iObj.ID);
            iObjecstsMap.put(iObj.ID,iObj);
        }else
        if(obj instanceof BackgroundObject) {
            BackgroundObject iObj = (BackgroundObject)obj;

            tinydb.putObject(iObj.ID,iObj);

            ArrayList<String> temp = tinydb.getListString("BgObjectsIds");
            temp.add(0,iObj.ID);
            tinydb.putListString("BgObjectsIds",temp);

            bgObjecstsIds.add(0,iObj.ID);
            bgObjecstsMap.put(iObj.ID,iObj);
        }else
        if(obj instanceof SoundClip) {
            SoundClip iObj = (SoundClip) obj;

            tinydb.putObject(iObj.ID,iObj);

            ArrayList<String> temp = tinydb.getListString("clipIDs");
            temp.add(0,iObj.ID);
            tinydb.putListString("clipIDs",temp);

            clipIds.add(0,iObj.ID);
            clipsMap.put(iObj.ID,iObj);
        }else
        if(obj instanceof DuckyDspObj) {
            DuckyDspObj iObj = (DuckyDspObj) obj;

            tinydb.putObject(iObj.ID,iObj);

            ArrayList<String> temp = tinydb.getListString("CustomDspObjectsIds");
            temp.add(0,iObj.ID);
            tinydb.putListString("CustomDspObjectsIds",temp);

            dspIds.add(0,iObj.ID);
            dspObjMap.put(iObj.ID,iObj);
        }

    }

    private boolean isInsideExternalStorage(String path) {
        try {
            String base = Environment.getExternalStorageDirectory().getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public void promptLogin() {
        Intent loginIntent = new Intent(this, SignInActivity.class);
        startActivityForResult(loginIntent,500);
    }

    public void closeActivityIfStartedForPublish(){
        if(getIntent().getExtras()!= null){
            if(getIntent().getExtras().getString("Action","nothing").equals("publish")) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    public void handleClickedSoundCLip(SoundClip soundClip, Dialog dialog, boolean fromID){
        ImageView view = (ImageView) dialog.findViewById(R.id.play_pause_audio_layer);

        if(mediaPlayer!=null && mediaPlayer.isPlaying()){
            stopSound();
            VisualizerView visualizerView = (VisualizerView) dialog.findViewById(R.id.visualizerView);
            try {
                visualizerView.release();
                visualizerView.clearRenderers();
            }catch (Exception e){}
            alphaOutVisualizer(visualizerView);

            try{((ImageView) view).setImageResource(R.drawable.ic_action_play_48);
            }catch (Exception e){}
        }else{

            playingBtnClips = (ImageView) view;
            playingBtnClips.setImageResource(R.drawable.ic_action_stop_48);
            LastPlayedAsset = 1;
            if(fromID) {
                VisualizerView visualizerView = (VisualizerView) ((View) view.getParent()).findViewById(R.id.visualizerView);
                playSoundFromID(soundClip.soundFileID, visualizerView);
            }
            else {
                playSound(soundClip.soundPath,false);

                VisualizerView visualizerView = (VisualizerView) ((View) view.getParent()).findViewById(R.id.visualizerView);
                visualizerView.setVisibility(View.VISIBLE);
                visualizerView.link(mediaPlayer);
                addLineRenderer(visualizerView);
            }

            notifyUserIfVolumeIsOff();
        }

    }

    BillingProcessor bp;

    int LastPlayedAsset = 0;

    MediaPlayer mediaPlayer;
    boolean payingFromWallet;
    ImageView playingBtnClips;
    TinyDB tinydb;
    Object purchasedObj;
}
