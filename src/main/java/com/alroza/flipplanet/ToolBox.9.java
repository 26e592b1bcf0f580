package com.alroza.flipplanet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.ImageObject;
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

public class ToolBox extends Activity implements BillingProcessor.IBillingHandler
{

    // Code for Voice Filter Publish Dialog
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void showPublishVoiceFilterDialog(final DuckyDspObj io)
    {
        stopSound();

        final Dialog publishDialog = new Dialog(this);

        publishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        publishDialog.setContentView(R.layout.dialog_publish_voicefilter);
        publishDialog.setCanceledOnTouchOutside(false);

        final EditText nameTb = (EditText) publishDialog.findViewById(R.id.object_name_tv);
        final TextView instructionTV = (TextView) publishDialog.findViewById(R.id.instruction_tv);
        final Button priceOneDollarBtn = (Button) publishDialog.findViewById(R.id.price_one_dollar);
        final Button priceTwoDollarBtn = (Button) publishDialog.findViewById(R.id.price_two_dollar);
        final Button priceThreeDollarBtn = (Button) publishDialog.findViewById(R.id.price_three_dollar);
        final ImageButton publishNowBtn = (ImageButton) publishDialog.findViewById(R.id.publish_now_btn);
        final ProgressBar pBar = (ProgressBar) publishDialog.findViewById(R.id.upload_progress_bar);

        final LinearLayout layout = (LinearLayout) publishDialog.findViewById(R.id.toolbox_filter_widget);
        makeWIdgetMatchParentVF(layout);

        final TextView filtNameTV = (TextView) publishDialog.findViewById(R.id.filter_name_tv);
        final ImageView filterIconIv = (ImageView)publishDialog.findViewById(R.id.filter_icon);
        // set filter name
        filtNameTV.setText(io.name);
        Bitmap bitmap = voiceFiltersAdapter.getBitmapFromMemCache(io.iconPath);
        if(bitmap==null)// the image was not present in the cache, load it from storage
        {
            bitmap = tinydb.getImage(io.iconPath);
            if(bitmap == null) // the image no longer exists
                {
                    toast("Image no longer exists");
                    publishDialog.dismiss();
                    return;
                }
         }

        filterIconIv.setImageBitmap(bitmap);
        nameTb.setText(io.name);

        final String myUserName = getCurrentUserName();

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                playingFromDialog = true;
                handleClickedVoiceFilter(io, publishDialog, false);
            }
        });
        priceOneDollarBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                io.price = 1;
                priceOneDollarBtn.setEnabled(false);
                priceTwoDollarBtn.setEnabled(true);
                priceThreeDollarBtn.setEnabled(true);
            }
        });
        priceTwoDollarBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                io.price = 2;
                priceOneDollarBtn.setEnabled(true);
                priceTwoDollarBtn.setEnabled(false);
                priceThreeDollarBtn.setEnabled(true);
            }
        });
        priceThreeDollarBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                io.price = 3;
                priceOneDollarBtn.setEnabled(true);
                priceTwoDollarBtn.setEnabled(true);
                priceThreeDollarBtn.setEnabled(false);
            }
        });

        publishNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    if(nameTb.getText().toString().trim().isEmpty())
                    {
                        YoYo.with(Techniques.Bounce).duration(300).playOn(nameTb);
                        return;
                    }
                    if (io.price == 0) {
                        YoYo.with(Techniques.Bounce).duration(300).playOn(priceOneDollarBtn);
                        YoYo.with(Techniques.Tada).duration(300).playOn(priceTwoDollarBtn);
                        YoYo.with(Techniques.Wobble).duration(300).playOn(priceThreeDollarBtn);
                        return;
                    }

                    // hide keyboard if it was open
                    hideKeyboard();
                    // make the publish button rotate and start animating
                    rotateBtn(publishNowBtn);
                    // hide the instruction text view
                    instructionTV.setVisibility(View.GONE);
                    // show the upload progress bar
                    pBar.setVisibility(View.VISIBLE);

                    // set object details
                    io.creatorName = myUserName;
                    io.postTime = Calendar.getInstance();
                    io.externalStorageDirectory = Environment.getExternalStorageDirectory().getPath();

                    if (myUserName.equals("creator"))
                        io.origin = DuckyDspObj.STOCK;

                    // upload object icon
                    final UploadTask up = picUploader.uploadFile(io.iconPath, null);
                    up.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            String name = up.getResult().getStorage().getName();
                            io.imageFileID = name;
                            io.published = true; // set the object to be public i.e published now
                            io.name = nameTb.getText().toString().trim();

                            basePaths.getNodePath(basePaths.VoiceFilters, "Objects").child(io.ID).setValue(io);
                            basePaths.getNodePath(basePaths.VoiceFilters, "All").child(io.ID).setValue(io.ID);
                            basePaths.getNodePath(basePaths.Users, myUserName, "myVoiceFiltersIDs").child(io.ID).setValue(io.ID);
                            // Add object to the map of voicefilters on this device
                            dspObjMap.put(io.ID, io);
                            tinydb.putObject(io.ID, io);
                            toast("Published!");
                            closeActivityIfStartedForPublish();
                        }
                    });
                    up.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception)
                        {
                            toast("Check your internet connection and try again");
                        }
                    });
                    up.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot)
                        {
                            double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                            System.out.println("Upload is " + progress + "% done");
                            pBar.setProgress((int)progress);
                        }
                    });

                    // upload modified sound
                    final UploadTask up2 = picUploader.uploadFile(io.modedSoundPath, null);
                    up2.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            String name = up2.getResult().getStorage().getName();
                            io.modedSoundFileID = name;
                            io.published = true; // set the object to be public i.e published now
                            io.name = nameTb.getText().toString().trim();
                            // add the object to these firebase node locations
                            basePaths.getNodePath(basePaths.VoiceFilters, "Objects").child(io.ID).setValue(io);
                            basePaths.getNodePath(basePaths.VoiceFilters, "All").child(io.ID).setValue(io.ID);
                            basePaths.getNodePath(basePaths.Users, myUserName, "myVoiceFiltersIDs").child(io.ID).setValue(io.ID);
                            // Add object to the map of voicefilters on this device
                            dspObjMap.put(io.ID, io);
                            tinydb.putObject(io.ID, io);

                            stopRotatingBtn(publishNowBtn);
                            // close the dialog box
                            publishDialog.dismiss();
                            hideKeyboard();
                            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                @Override
                                public void doInUIThread() {
                                }
                            });
                        }
                    });
                    up2.addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception exception) {
                            toast("Check your internet connection and try again");
                        }
                    });
                    up2.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot)
                        {
                            double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                            System.out.println("Upload is " + progress + "% done");
                            pBar.setProgress((int)progress);
                        }
                    });

                    // upload test sound
                    final UploadTask up3 = picUploader.uploadFile(io.testSoundPath, null);
                    up3.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            String name = up3.getResult().getStorage().getName();
                            io.testSoundFileID = name;
                            io.published = true; // set the object to be public i.e published now
                            io.name = nameTb.getText().toString().trim();
                            // add the object to these firebase node locations
                            basePaths.getNodePath(basePaths.VoiceFilters, "Objects").child(io.ID).setValue(io);
                            basePaths.getNodePath(basePaths.VoiceFilters, "All").child(io.ID).setValue(io.ID);
                            basePaths.getNodePath(basePaths.Users, myUserName, "myVoiceFiltersIDs").child(io.ID).setValue(io.ID);
                            // Add object to the map of voicefilters on this device
                            dspObjMap.put(io.ID, io);
                            tinydb.putObject(io.ID, io);

                            stopRotatingBtn(publishNowBtn);
                            // close the dialog box
                            publishDialog.dismiss();
                            hideKeyboard();
                            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                @Override
                                public void doInUIThread() {

                                }
                            });
                        }
                    });
                    up3.addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception exception) {
                            toast("Check your internet connection and try again");
                        }
                    });
                    up3.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot)
                        {
                            double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                            System.out.println("Upload is " + progress + "% done");
                            pBar.setProgress((int)progress);
                        }
                    });
               }
        });

        publishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopSound();
                if (pubUser != null) // i.e if a user is chosen, continue publishing the queued objects
                    publishNextObjOnQue();
            }
        });

        // Set the adjusted layout params on the dialog
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(publishDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = (int)(screenHeight/2.0f);

        publishDialog.show();

        publishDialog.getWindow().setAttributes(params);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void showBuyVoiceFilterDialog(final DuckyDspObj io)
    {
        stopSound();

        // start preloading the sound for this object
        startPreloadingSound(io.modedSoundFileID);

        final Dialog publishDialog = new Dialog(this);
        publishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        publishDialog.setContentView(R.layout.dialog_purchase_voicefilter);
        publishDialog.setCanceledOnTouchOutside(false);
        final TextView nameTv = (TextView) publishDialog.findViewById(R.id.object_name_tv);
        final TextView priceTV = (TextView) publishDialog.findViewById(R.id.object_price_tv);
        final ImageButton buyNowBtn = (ImageButton) publishDialog.findViewById(R.id.publish_now_btn);

        final LinearLayout layout = (LinearLayout) publishDialog.findViewById(R.id.toolbox_filter_widget);
        makeWIdgetMatchParentVF(layout);

        final TextView filtNameTV = (TextView) publishDialog.findViewById(R.id.filter_name_tv);
        final ImageView filterIconIv = (ImageView)publishDialog.findViewById(R.id.filter_icon);
        // set filter name
        filtNameTV.setText(io.name);
        dicasso.setImageOntoDc(io.imageFileID, filterIconIv);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                playingFromDialog = true;
                handleClickedVoiceFilter(io, publishDialog, true);
            }
        });

        // disable the download button until the user's data is loaded
        mdownloadButtonClicked = false;
        buyNowBtn.setEnabled(false);

        nameTv.setText(io.name);
        // if user has not purchased, assign price tag
        if(io.origin.equals(DuckyDspObj.STOCK))
            priceTV.setText("\u2713"); // check symbol
        else if(bp.isSubscribed("all_objects_subscription"))
            priceTV.setText("$0");
        else
            priceTV.setText("$"+io.price);

	// payingFromWallet false by default. It is set true when the user has enough money in the wallet
        payingFromWallet = false;

	// If the user already owns this object then change the price tag to check symbol,
        // or check whether the user has enough money in the virtual wallet
        final String currentUserName = getCurrentUserName();
        basePaths.getNodePath(basePaths.Users).child(currentUserName).addListenerForSingleValueEvent(new ValueEventListener()
        {
	    // Decides the price tag and whether clicking the buy button starts the billing processor,
            // pays from the wallet or just downloads the object
            @Override
            public void onDataChange(DataSnapshot snapshot)
            {
                User thisUser = snapshot.getValue(User.class);
                if (thisUser == null)
                {
                    toast("Check your internet connection and try again");
                    return;
                }

                boolean alreadyOwned = false;
		// does this object id exist in this user's list of owned objects?
                if (thisUser.myVoiceFiltersIDs.containsKey(io.ID))
                {
                    priceTV.setText("\u2713"); // check symbol
                    alreadyOwned = true;
                } else if (!io.origin.equals(DuckyDspObj.STOCK)) // the object is not a stock object
                {
		    if (bp.isSubscribed("all_objects_subscription"))
                        priceTV.setText("$0"); // for those with the monthly subscription
                    else if (myBankTotal >= io.price)
                    {
                        payingFromWallet = true;
                        priceTV.setText("$" + io.price);
                    }
                    else // user does not have this amount on his wallet
                    {
                        priceTV.setText("$" + io.price);
                    }
                } else
                {
                    priceTV.setText("\u2713"); // check\download symbol
                    alreadyOwned = true;
                }
                // enable buy\download button
                buyNowBtn.setEnabled(true);

		// buy now button click listener
                final boolean finalAlreadyOwned = alreadyOwned;
                buyNowBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mdownloadButtonClicked = true;
                        io.origin = ImageObject.DOWNLOADED;

                        if (finalAlreadyOwned || io.creatorName.equals("creator")) // just download it
                        {
                            buyNowBtn.setEnabled(false);
                            // handle the download of the object
                            startDownloadingObject(io);
                            return;
                        } else
                            purchasedObj = io;
				// disable buy button to avoid multiple clicks
                        buyNowBtn.setEnabled(false);
                        clickedPurchaseBtn = buyNowBtn;
                        // start the billing process for this product.
                        if (payingFromWallet) // paying for a voicefilter object with money in user's wallet
                        {
                            processPurchasedObject(true, null, null);
                        } else if (io.price == 1)
                            bp.purchase(myActivity, "buy_object_1d");
                        else if (io.price == 2)
                            bp.purchase(myActivity, "buy_object_2d");
                        else if (io.price == 3)
                            bp.purchase(myActivity, "buy_object_3d");
                    }
                });
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });

        publishDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopSound();
                mdownloadButtonClicked = false;
            }
        });

        // Set the adjusted layout params on the dialog
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(publishDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = (int)(screenHeight/2.0f);

        publishDialog.show();

        publishDialog.getWindow().setAttributes(params);
    }

    private void getScreenDimensions()
    {
        final WindowManager manager = (WindowManager) this.getSystemService(Activity.WINDOW_SERVICE);
        final Display display = manager.getDefaultDisplay();

        screenWidth = display.getWidth();  // deprecated
        screenHeight = display.getHeight();  // deprecated
    }

    public String  getCurrentUserName()
    {
        final String currentUsername = tinydb.getString("SignedInUser");
        return  currentUsername.isEmpty() ? null : currentUsername;
    }

    private void hideKeyboard()
    {
        View view = getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    public void rotateBtn(final ImageButton btn)
    {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob()
        {
            @Override
            public void doInUIThread()
            {
                float pivotX = btn.getWidth() / 2f;
                float pivotY = btn.getHeight() / 2f;
                RotateAnimation rotate = new RotateAnimation(0f, 360f, pivotX, pivotY);
                rotate.setRepeatCount(RotateAnimation.INFINITE);
                rotate.setDuration(350);
                btn.startAnimation(rotate);
            }
        });
    }
    public void stopRotatingBtn(final View btn)
    {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob()
        {
            @Override
            public void doInUIThread()
            {
                btn.clearAnimation();
            }
        });
    }

    // Files Payment and download
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    BasePaths basePaths;
    BillingProcessor bp;
    Object purchasedObj;
    ImageButton clickedPurchaseBtn;
    TinyDB tinydb;
    public Dicasso dicasso;
    FileDriverC picUploader;
    public VoiceFiltersAdapter voiceFiltersAdapter;
    public int screenWidth;
    public int screenHeight;
    HashMap<String, DuckyDspObj> dspObjMap; // voice filter objects kept in memory by ID
    boolean mdownloadButtonClicked;
    boolean itemPurchasedInThisSession;
    User pubUser; // if this is set, the next queued object is published when a publish dialog closes
    boolean payingFromWallet;
    float myBankTotal;
    Activity myActivity;
    boolean playingFromDialog; // this is set to true if tapping on the voice filter in the dialog

    @Override
    public void onProductPurchased(String productId, TransactionDetails details)
    {
        toast("The item will be available in your collection");
        itemPurchasedInThisSession = true;

        processPurchasedObject(false, productId, details);
    }

    @Override
    public void onBillingError(int errorCode, Throwable error)
    {
        // reenable the buy button again
        if(clickedPurchaseBtn!=null)
        clickedPurchaseBtn.setEnabled(true);
    }

    @Override
    public void onBillingInitialized()
    {
        // updated list of purchased items
        bp.loadOwnedPurchasesFromGoogle();
    }
}
