package com.alroza.flipplanet;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.BackgroundObject;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.LiveData;
import com.alroza.flipplanet.util.LoaderBackgroundObjects;
import com.alroza.flipplanet.util.LoaderImageObjects;
import com.alroza.flipplanet.util.LoaderSoundClipObjects;
import com.alroza.flipplanet.util.LoaderVoiceFilters;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.FileDriverC;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.etsy.android.grid.util.DynamicHeightImageView;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.GenericTypeIndicator;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.UploadTask;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import me.xdrop.fuzzywuzzy.FuzzySearch;

public class ToolBox extends Activity implements BillingProcessor.IBillingHandler{
    ArrayList<String> iObjecstsIds, bgObjecstsIds, clipIds, dspIds;
    HashMap<String,ImageObject> iObjecstsMap;
    TinyDB tinydb;
    LiveData ld;
    LoaderImageObjects cloudImageObjectsLoader;
    LoaderBackgroundObjects cloudBgObjectsLoader;
    LoaderSoundClipObjects cloudSoundClipsLoader;
    LoaderVoiceFilters cloudVoiceFilterLoader;

    public SoundClipsAdapter soundClipsAdapter;
    public VoiceFiltersAdapter voiceFiltersAdapter;
    public ImageObjsAdapter objectsGridAdapter;
    public BackgroundsAdapter backgroundsAdapter;
    FileDriverC picUploader;

    User pubUser;
    BasePaths basePaths;
    public void loadSearchedObjectsOnCloud(final String mQuery) {
        final Firebase fireBase = basePaths.getNodePath(basePaths.ImageObjects, "Objects");
        fireBase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                fireBase.removeEventListener(this);
                HashMap<String,ImageObject> map = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,ImageObject>>(){});
                if(map == null){
                    objectsGridAdapter.clear();
                    return;
                }
                String query = mQuery.trim().toLowerCase();
                ArrayList<String> filteredPicIds = new ArrayList<>();
                // keep only objects whose name loosely matches the query, but cache every object
                for(ImageObject obj:map.values()){
                    if((obj.queryScore = FuzzySearch.ratio(query,obj.name.trim().toLowerCase())) > 5){
                        filteredPicIds.add(obj.ID);
                    }
                    cloudImageObjectsLoader.imageObjects.put(obj.ID,obj);
                }
                cloudImageObjectsLoader.loadQuestions(filteredPicIds, LoaderImageObjects.STORE_SEARCH);
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {}
        });
    }
    public void loadSearchedBackgroundsOnCloud(final String mQuery) {
        final Firebase fireBase = basePaths.getNodePath(basePaths.Backgrounds, "Objects");
        fireBase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                fireBase.removeEventListener(this);
                HashMap<String,BackgroundObject> map = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,BackgroundObject>>(){});
                if(map == null){
                    backgroundsAdapter.clear();
                    return;
                }
                String query = mQuery.trim().toLowerCase();
                ArrayList<String> filteredPicIds = new ArrayList<>();
                for(BackgroundObject obj:map.values()){
                    if((obj.queryScore = FuzzySearch.ratio(query,obj.name.trim().toLowerCase())) > 5){
                        filteredPicIds.add(obj.ID);
                    }
                    cloudBgObjectsLoader.objects.put(obj.ID,obj);
                }
                cloudBgObjectsLoader.loadObjects(filteredPicIds, LoaderImageObjects.STORE_SEARCH);
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {}
        });
    }

    public void loadSearchedSoundClipsOnCloud(final String mQuery) {
        final Firebase fireBase = basePaths.getNodePath(basePaths.SoundClips, "Objects");
        fireBase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                fireBase.removeEventListener(this);
                HashMap<String,SoundClip> map = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,SoundClip>>(){});
                if(map == null){
                    soundClipsAdapter.clear();
                    return;
                }
                String query = mQuery.trim().toLowerCase();
                ArrayList<String> filteredIDs = new ArrayList<>();
                for(SoundClip obj:map.values()){
                    if((obj.queryScore = FuzzySearch.ratio(query,obj.name.trim().toLowerCase()))>5){
                        filteredIDs.add(obj.ID);
                    }
                    cloudSoundClipsLoader.objects.put(obj.ID,obj);
                }
                cloudSoundClipsLoader.loadObjects(filteredIDs, LoaderImageObjects.STORE_SEARCH);
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {}
        });
    }

    public void loadSearchedVoiceFiltersOnCloud(final String mQuery) {
        final Firebase fireBase = basePaths.getNodePath(basePaths.VoiceFilters, "Objects");
        fireBase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                fireBase.removeEventListener(this);
                HashMap<String,DuckyDspObj> map = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,DuckyDspObj>>(){});
                if(map == null){
                    voiceFiltersAdapter.clear();
                    return;
                }
                String query = mQuery.trim().toLowerCase();
                ArrayList<String> filteredIDs = new ArrayList<>();
                for(DuckyDspObj obj:map.values()){
                    if((obj.queryScore = FuzzySearch.ratio(query,obj.name.trim().toLowerCase()))>5){
                        filteredIDs.add(obj.ID);
                    }
                    cloudVoiceFilterLoader.objects.put(obj.ID,obj);
                }
                cloudVoiceFilterLoader.loadObjects(filteredIDs, LoaderImageObjects.STORE_SEARCH);
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {}
        });
    }
    public void getAllImageObjectsOnCloud(final int category) {
        final Firebase fireBase = basePaths.getNodePath(basePaths.ImageObjects, "All");
        fireBase.limitToLast(10).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                fireBase.removeEventListener(this);
                HashMap<String,String> nMap = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,String>>(){});
                if(nMap != null){
                    ArrayList<String> cloudIDs = new ArrayList<>(nMap.values());
                    cloudIDs.addAll(0,ld.getStarredImageObjectsIds());
                    cloudIDs.removeAll(iObjecstsIds);
                    cloudImageObjectsLoader.loadQuestions(cloudIDs,category);
                }else{
                    objectsGridAdapter.clear();
                }
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {}
        });
    }

    public void getAllBgObjectsOnCloud(final int category) {
        final Firebase fireBase = basePaths.getNodePath(basePaths.Backgrounds, "All");
        fireBase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                fireBase.removeEventListener(this);
                HashMap<String,String> nMap = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,String>>(){});
                if(nMap != null){
                    ArrayList<String> cloudIDs = new ArrayList<>(nMap.values());
                    cloudIDs.addAll(0,ld.getStarredBackgroundObjectIds());
                    cloudIDs.removeAll(bgObjecstsIds);
                    cloudBgObjectsLoader.loadObjects(cloudIDs,category);
                }else{
                    toast("its empty here");
                    backgroundsAdapter.clear();
                }
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {}
        });
    }

    public void getAllSoundClipsOnCloud(final int category) {
        final Firebase fireBase = basePaths.getNodePath(basePaths.SoundClips, "All");
        fireBase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                fireBase.removeEventListener(this);
                HashMap<String,String> nMap = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,String>>(){});
                if(nMap != null){
                    ArrayList<String> listedIDs = new ArrayList<>(nMap.values());
                    listedIDs.removeAll(clipIds);
                    cloudSoundClipsLoader.loadObjects(listedIDs,category);
                }else{
                    soundClipsAdapter.clear();
                }
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {}
        });
    }

    public void getAllVoiceFiltersOnCloud(final int category) {
        final Firebase fireBase = basePaths.getNodePath(basePaths.VoiceFilters, "All");
        fireBase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                HashMap<String,String> nMap = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,String>>(){});
                if(nMap != null){
                    ArrayList<String> listedIDs = new ArrayList<>(nMap.values());
                    listedIDs.removeAll(dspIds);
                    cloudVoiceFilterLoader.loadObjects(listedIDs,category);
                }else{
                    voiceFiltersAdapter.clear();
                }
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {}
        });
    }
    public int screenHeight;

    public void showPublishObjectDialog(final ImageObject io) {
        final Dialog publishDialog = new Dialog(this);
        publishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        publishDialog.setContentView(R.layout.dialog_publish_image_obj);
        publishDialog.setCanceledOnTouchOutside(false);

        final EditText nameTb = (EditText)publishDialog.findViewById(R.id.object_name_tv);
        final TextView instructionTV = (TextView)publishDialog.findViewById(R.id.instruction_tv);
        final Button priceOne = (Button)publishDialog.findViewById(R.id.price_one_dollar);
        final Button priceTwo = (Button)publishDialog.findViewById(R.id.price_two_dollar);
        final Button priceThree = (Button)publishDialog.findViewById(R.id.price_three_dollar);
        final ImageButton publishNowBtn = (ImageButton)publishDialog.findViewById(R.id.publish_now_btn);
        final ProgressBar pBar = (ProgressBar)publishDialog.findViewById(R.id.upload_progress_bar);
        DynamicHeightImageView view1 = (DynamicHeightImageView)publishDialog.findViewById(R.id.newlayerPreview);
        Bitmap bitMap = objectsGridAdapter.getBitmapFromMemCache(io.imagePath);
        if(bitMap == null){
            bitMap = tinydb.getImage(io.imagePath);
            if(bitMap == null){
                toast("Image no longer exists");
                publishDialog.dismiss();
                return;
            }
        }
        view1.setImageBitmap(bitMap);
        nameTb.setText(io.name);
        final String myUserName = getCurrentUserName();

        view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePreviewDialog(io.imagePath);
            }
        });
        priceOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                io.price = 1;
                priceOne.setEnabled(false);
                priceTwo.setEnabled(true);
                priceThree.setEnabled(true);
            }
        });
        priceTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                io.price = 2;
                priceOne.setEnabled(true);
                priceTwo.setEnabled(false);
                priceThree.setEnabled(true);
            }
        });
        priceThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                io.price = 3;
                priceOne.setEnabled(true);
                priceTwo.setEnabled(true);
                priceThree.setEnabled(false);
            }
        });
        publishNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(nameTb.getText().toString().trim().isEmpty()){
                    YoYo.with(Techniques.Bounce).duration(300).playOn(nameTb);
                    return;
                }
                if(io.price == 0){
                    YoYo.with(Techniques.Bounce).duration(300).playOn(priceOne);
                    YoYo.with(Techniques.Tada).duration(300).playOn(priceTwo);
                    YoYo.with(Techniques.Wobble).duration(300).playOn(priceThree);
                    return;
                }
                hideKeyboard();
                rotateBtn(publishNowBtn);
                instructionTV.setVisibility(View.GONE);
                pBar.setVisibility(View.VISIBLE);

                io.creatorName = myUserName;
                io.postTime = Calendar.getInstance();
                io.externalStorageDirectory = Environment.getExternalStorageDirectory().getPath();

                if(myUserName.equals("creator")){
                    io.origin = ImageObject.STOCK;
                }

                final UploadTask up = picUploader.uploadFile(io.imagePath, null);
                up.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        String imgName = up.getResult().getStorage().getName();
                        io.imageFileID = imgName;
                        io.published = true;
                        io.name = nameTb.getText().toString().trim();
                        basePaths.getNodePath(basePaths.ImageObjects, "Objects").child(io.ID).setValue(io);
                        basePaths.getNodePath(basePaths.ImageObjects, "All").child(io.ID).setValue(io.ID);
                        basePaths.getNodePath(basePaths.Users, myUserName, "myImageObjectsIDs").child(io.ID).setValue(io.ID);
                        iObjecstsMap.put(io.ID,io);
                        tinydb.putObject(io.ID, io);

                        stopRotatingBtn(publishNowBtn);
                        hideKeyboard();
                        publishDialog.dismiss();
                        toast("Published!");

                        closeActivityIfStartedForPublish();
                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {

                            }
                        });
                    }
                });
                up.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        toast("Check your internet connection and try again");
                    }
                });
                up.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot
                                .getTotalByteCount();
                        System.out.println("Upload is " + progress + "% done");
                        pBar.setProgress((int) progress);
                    }
                });
            }
        });

        publishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(pubUser!= null){
                    publishNextObjOnQue();
                }
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(publishDialog.getWindow().getAttributes());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = (int)(((float)screenHeight)/1.8f);

        publishDialog.show();
        publishDialog.getWindow().setAttributes(params);
    }

}
