package com.alroza.flipplanet;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.learnstation.util.FileDriverC;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.UploadTask;
import java.util.Calendar;
import java.util.HashMap;

public class ToolBox extends Activity implements BillingProcessor.IBillingHandler {
    BillingProcessor bp;
    Activity myActivity;
    boolean mdownloadButtonClicked;
    ImageButton clickedPurchaseBtn;
    boolean payingFromWallet;
    Object purchasedObj;
    float myBankTotal;

    BasePaths basePaths;
    FileDriverC picUploader;

    User pubUser;
    public Dicasso dicasso;
    HashMap<String, SoundClip> clipsMap;
    public SoundClipsAdapter soundClipsAdapter;
    TinyDB tinydb;

    boolean playingFromDialog;
    public int screenHeight;

    // Shows the dialog for naming, pricing and publishing a sound clip
    public void showPublishSoundClipDialog(final SoundClip sc){

        stopSound();

        final Dialog publishDialog = new Dialog(this);
        publishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        publishDialog.setContentView(R.layout.dialog_publish_soundclip);
        publishDialog.setCanceledOnTouchOutside(false);

        final EditText nameTb = (EditText) publishDialog.findViewById(R.id.object_name_tv);
        final TextView instructionTV = (TextView) publishDialog.findViewById(R.id.instruction_tv);

        final Button priceOne = (Button) publishDialog.findViewById(R.id.price_one_dollar);
        final Button priceTwo = (Button) publishDialog.findViewById(R.id.price_two_dollar);
        final Button priceThree = (Button) publishDialog.findViewById(R.id.price_three_dollar);

        final ImageButton publishNowBtn = (ImageButton) publishDialog.findViewById(R.id.publish_now_btn);

        final ProgressBar pBar = (ProgressBar) publishDialog.findViewById(R.id.upload_progress_bar);

        FrameLayout frontView = (FrameLayout) publishDialog.findViewById(R.id.frontView);
        makeWIdgetMatchParentSC(frontView);

        TextView slotNameTV = (TextView) publishDialog.findViewById(R.id.sound_clip_name_textview);
        ImageView clipIcon = (ImageView) publishDialog.findViewById(R.id.sound_clip_icon);
        slotNameTV.setText(sc.name);
        Bitmap iconBitmap = soundClipsAdapter.getBitmapFromMemCache(sc.iconPath);

        if (iconBitmap == null){
            iconBitmap = tinydb.getImage(sc.iconPath);
            if (iconBitmap == null){
                toast("Image no longer exists");
                publishDialog.dismiss();
                return;
            }
        }

        clipIcon.setImageBitmap(iconBitmap);
        nameTb.setText(sc.name);

        final String myUserName = getCurrentUserName();

        frontView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playingFromDialog = true;
                handleClickedSoundCLip(sc, publishDialog, false);
            }
        });

        priceOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sc.price = 1;
                priceOne.setEnabled(false);
                priceTwo.setEnabled(true);
                priceThree.setEnabled(true);

            }
        });

        priceTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sc.price = 2;
                priceOne.setEnabled(true);
                priceTwo.setEnabled(false);
                priceThree.setEnabled(true);
            }


        });

        priceThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sc.price = 3;
                priceOne.setEnabled(true);
                priceTwo.setEnabled(true);
                priceThree.setEnabled(false);
            }

        });

        publishNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (nameTb.getText().toString().trim().isEmpty()) {
                    YoYo.with(Techniques.Bounce).duration(300).playOn(nameTb);

                } else if (sc.price == 0) {
                    YoYo.with(Techniques.Bounce).duration(300).playOn(priceOne);
                    YoYo.with(Techniques.Tada).duration(300).playOn(priceTwo);
                    YoYo.with(Techniques.Wobble).duration(300).playOn(priceThree);
                } else {
                    hideKeyboard();
                    rotateBtn(publishNowBtn);
                    instructionTV.setVisibility(View.GONE);
                    pBar.setVisibility(View.VISIBLE);

                    sc.creatorName = myUserName;
                    sc.postTime = Calendar.getInstance();
                    sc.externalStorageDirectory = Environment.getExternalStorageDirectory().getPath();

                    // Clips published by the creator account count as stock clips
                    if (myUserName.equals("creator")) {
                        sc.origin = SoundClip.STOCK;
                    }

                    //upload Image File
                    final UploadTask up = picUploader.uploadFile(sc.iconPath, null);
                    up.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            String imageFileID = up.getResult().getStorage().getName();
                            sc.imageFileID = imageFileID;
                            sc.published = true;
                            sc.name = nameTb.getText().toString().trim();

                            // store the clip under SoundClips and in the user's clip list
                            basePaths.getNodePath(basePaths.SoundClips, "Objects")
                                    .child(sc.ID).setValue(sc);
                            basePaths.getNodePath(basePaths.SoundClips, "All")
                                    .child(sc.ID).setValue(sc.ID);

                            basePaths.getNodePath(basePaths.Users, myUserName, "mySoundClipsIDs")
                                    .child(sc.ID).setValue(sc.ID);

                            clipsMap.put(sc.ID, sc);
                            tinydb.putObject(sc.ID, sc);
                            publishDialog.dismiss();
                            toast("Published!");
                            closeActivityIfStartedForPublish();
                        }
                    });
                    up.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            toast("Check your internet connection and try again");
                        }
                    });

                    up.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                            System.out.println("Upload is " + progress + "% done");
                            pBar.setProgress((int) progress);
                        }
                    });

                    //upload Sound File
                    final UploadTask up2 = picUploader.uploadFile(sc.soundPath, null);
                    up2.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            String soundFileID = up2.getResult().getStorage().getName();
                            sc.soundFileID = soundFileID;
                            sc.published = true;
                            sc.name = nameTb.getText().toString().trim();

                            // store the clip under SoundClips and in the user's clip list
                            basePaths.getNodePath(basePaths.SoundClips, "Objects")
                                    .child(sc.ID).setValue(sc);
                            basePaths.getNodePath(basePaths.SoundClips, "All")
                                    .child(sc.ID).setValue(sc.ID);

                            basePaths.getNodePath(basePaths.Users, myUserName, "mySoundClipsIDs")
                                    .child(sc.ID).setValue(sc.ID);

                            clipsMap.put(sc.ID, sc);
                            tinydb.putObject(sc.ID, sc);
                            stopRotatingBtn(publishNowBtn);
                            publishDialog.dismiss();
                            toast("Published!");
                            closeActivityIfStartedForPublish();

                            hideKeyboard();

                            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                @Override
                                public void doInUIThread() {
                                }
                            });
                        }
                    });
                    up2.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            toast("Check your internet connection and try again");
                        }
                    });

                    up2.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                            System.out.println("Upload is " + progress + "% done");
                            pBar.setProgress((int) progress);
                        }
                    });
                }
            }
        });

        publishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopSound();
                if (pubUser != null){
                    publishNextObjOnQue();
                }
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(publishDialog.getWindow().getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = (int)((float)screenHeight / 2f);
        publishDialog.show();
        publishDialog.getWindow().setAttributes(lp);
    }

    public void showBuySoundClipDialog(final SoundClip sc){

        stopSound();
        startPreloadingSound(sc.soundFileID);

        final Dialog buyDialog = new Dialog(this);
        buyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyDialog.setContentView(R.layout.dialog_purchase_soundclip);
        buyDialog.setCanceledOnTouchOutside(false);

        TextView nameTv = (TextView) buyDialog.findViewById(R.id.object_name_tv);
        final TextView priceTV = (TextView) buyDialog.findViewById(R.id.object_price_tv);
        final ImageButton buyNowBtn = (ImageButton) buyDialog.findViewById(R.id.publish_now_btn);

        FrameLayout frontView = (FrameLayout) buyDialog.findViewById(R.id.frontView);
        makeWIdgetMatchParentSC(frontView);

        TextView slotNameTV = (TextView) buyDialog.findViewById(R.id.sound_clip_name_textview);
        ImageView clipIcon = (ImageView) buyDialog.findViewById(R.id.sound_clip_icon);
        slotNameTV.setText(sc.name);
        dicasso.setImageOntoDc2(sc.imageFileID, clipIcon);

        frontView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playingFromDialog = true;
                handleClickedSoundCLip(sc, buyDialog, true);
            }
        });

        mdownloadButtonClicked = false;
        buyNowBtn.setEnabled(false);

        nameTv.setText(sc.name);

        if (sc.origin.equals(SoundClip.STOCK)){
            priceTV.setText("\u2713");
        } else if (bp.isSubscribed("all_objects_subscription")) {
            priceTV.setText("$0");
        } else {
            priceTV.setText("$" + sc.price);
        }

        payingFromWallet = false;

        String myUserName = getCurrentUserName();
        basePaths.getNodePath(basePaths.Users).child(myUserName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User user = dataSnapshot.getValue(User.class);
                if (user == null){
                    toast("Check your internet connection and try again");
                    return;
                }

                boolean alreadyOwned = false;

                if (user.mySoundClipsIDs.containsKey(sc.ID)){
                    priceTV.setText("\u2713");
                    alreadyOwned = true;
                } else if (sc.origin.equals(SoundClip.STOCK)){
                    priceTV.setText("\u2713");
                    alreadyOwned = true;
                } else {
                    if (bp.isSubscribed("all_objects_subscription")) {
                        priceTV.setText("$0");
                    } else {
                        if ( myBankTotal >= sc.price ){
                            payingFromWallet = true;
                            priceTV.setText("$" + sc.price);
                        } else {
                            priceTV.setText("$" + sc.price);
                        }
                    }
                }

                buyNowBtn.setEnabled(true);
                final boolean finalAlreadyOwned = alreadyOwned;
                buyNowBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mdownloadButtonClicked = true;
                        sc.origin = ImageObject.DOWNLOADED;
                        if (finalAlreadyOwned || sc.creatorName.equals("creator")){
                            buyNowBtn.setEnabled(false);
                            startDownloadingObject(sc);
                        } else {
                            purchasedObj = sc;
                            buyNowBtn.setEnabled(false);
                            clickedPurchaseBtn = buyNowBtn;
                            if (payingFromWallet){
                                processPurchasedObject(true, null, null);
                            } else {
                                if (sc.price == 1){
                                    bp.purchase(myActivity, "buy_object_1d");
                                } else if (sc.price == 2){
                                    bp.purchase(myActivity, "buy_object_2d");
                                } else if (sc.price == 3){
                                    bp.purchase(myActivity, "buy_object_3d");
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onCancelled(FirebaseError databaseError) {

            }
        });



        buyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopSound();
                mdownloadButtonClicked = false;
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(buyDialog.getWindow().getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = (int)((float)screenHeight / 2f);
        buyDialog.show();
        buyDialog.getWindow().setAttributes(lp);
    }
}
