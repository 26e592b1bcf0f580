package com.alroza.flipplanet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.BackgroundObject;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.learnstation.util.FileDriverC;
import com.alroza.learnstation.util.SimpleRatingBar;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.etsy.android.grid.util.DynamicHeightImageView;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

public class ToolBox extends Activity implements BillingProcessor.IBillingHandler {

    Activity myActivity;
    HashMap<String, BackgroundObject> bgObjecstsMap;

    boolean mdownloadButtonClicked;
    public Dicasso dicasso;
    boolean payingFromWallet;
    float myBankTotal;
    Object purchasedObj;

    ImageButton clickedPurchaseBtn;
    BillingProcessor bp;
    public int screenHeight;

    BasePaths basePaths;
    Context context;
    FileDriverC picUploader;
    public BackgroundsAdapter backgroundsAdapter;

    TinyDB tinydb;
    User pubUser;

    
    public void showBuyObjectDialog(final ImageObject imageObject) {
        final Dialog purchasObjDialog = new Dialog(this);
        purchasObjDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        purchasObjDialog.setContentView(R.layout.dialog_purchas_image_object);
        purchasObjDialog.setCanceledOnTouchOutside(false);

        final TextView nameTV = (TextView) purchasObjDialog.findViewById(R.id.object_name_tv);
        final TextView priceTV = (TextView) purchasObjDialog.findViewById(R.id.object_price_tv);
        final ImageButton buyNowBtn = (ImageButton) purchasObjDialog.findViewById(R.id.publish_now_btn);
        final SimpleRatingBar ratingBar = (SimpleRatingBar) purchasObjDialog.findViewById(R.id.rating_bar);
        mdownloadButtonClicked = false;

        buyNowBtn.setEnabled(false);
        nameTV.setText(imageObject.name);
        if (imageObject.origin.equals(ImageObject.STOCK)) {
            priceTV.setText("\u2713");
        } else {
            if (bp.isSubscribed("all_objects_subscription")) {
                priceTV.setText("$0");
            } else {
                priceTV.setText("$" + imageObject.price);
            }
        }

        // The creator can rate objects via a long press on the name
        if (getCurrentUserName() != null && getCurrentUserName().equals("creator")) {
            ratingBar.setRating(imageObject.rankPriority);
            nameTV.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    nameTV.setVisibility(View.GONE);
                    ratingBar.setVisibility(View.VISIBLE);
                    return true;
                }
            });
            ratingBar.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                    if (!fromUser) {
                        return;
                    }
                    basePaths.getNodePath(basePaths.ImageObjects, "Objects", imageObject.ID).child("rankPriority").setValue((int) rating);
                    if (rating > 0) {
                        basePaths.getNodePath(basePaths.Starred, "ImageObjects", imageObject.ID).setValue(imageObject.ID);
                    } else {
                        basePaths.getNodePath(basePaths.Starred, "ImageObjects", imageObject.ID).setValue(null);
                    }
                }
            });
        }

        final DynamicHeightImageView newLayerTv = (DynamicHeightImageView) purchasObjDialog.findViewById(R.id.newlayerPreview);
        dicasso.setImageOntoDc2(imageObject.imageFileID, newLayerTv);

        // Logic to determine which button appears
        final String curUsName = getCurrentUserName();
        payingFromWallet = false;

        basePaths.getNodePath(basePaths.Users).child(curUsName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                final User connectUsr = snapshot.getValue(User.class);
                if (connectUsr == null) {
                    toast("Check your internet connection and try again");
                    return;
                }
                boolean alreadyOwned = connectUsr.myImageObjectsIDs.containsKey(imageObject.ID);
                if (!alreadyOwned) {
                    if (imageObject.origin.equals(ImageObject.STOCK)) {
                        alreadyOwned = true;
                        priceTV.setText("\u2713");
                    } else {
                        if (bp.isSubscribed("all_objects_subscription")) {
                            priceTV.setText("$0");
                        } else {
                            if (myBankTotal >= imageObject.price) { // paying from wallet
                                payingFromWallet = true;
                                priceTV.setText("$" + imageObject.price);
                            } else {
                                priceTV.setText("$" + imageObject.price);
                            }
                        }
                    }
                } else {
                    alreadyOwned = true;
                    priceTV.setText("\u2713");
                }

                buyNowBtn.setEnabled(true);
                final boolean finalAlreadyOwned = alreadyOwned;
                buyNowBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mdownloadButtonClicked = true;
                        imageObject.origin = ImageObject.DOWNLOADED;

                        if (finalAlreadyOwned || imageObject.creatorName.equals("creator")) {
                            buyNowBtn.setEnabled(false);
                            startDownloadingObject(imageObject);
                        } else {
                            purchasedObj = imageObject;
                            buyNowBtn.setEnabled(false);
                            clickedPurchaseBtn = buyNowBtn;
                            if (payingFromWallet) {
                                processPurchasedObject(true, null, null);
                            } else { // Purchasing from Google play
                                if (imageObject.price == 1) {
                                    bp.purchase(myActivity, "buy_object_1d");
                                } else if (imageObject.price == 2) {
                                    bp.purchase(myActivity, "buy_object_2d");
                                } else if (imageObject.price == 3) {
                                    bp.purchase(myActivity, "buy_object_3d");
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });

        newLayerTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEnlargeDialog(imageObject.imageFileID);
            }
        });

        purchasObjDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                priceTV.getText().toString().trim();
                mdownloadButtonClicked = false;
            }
        });

        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(purchasObjDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = (int) ((screenHeight / 2.0F));

        purchasObjDialog.show();
        purchasObjDialog.getWindow().setAttributes(lp);
    }


    public void showPublishBgDialog(final BackgroundObject bgObject) {
        final Dialog purchasObjDialog = new Dialog(this);
        purchasObjDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        purchasObjDialog.setContentView(R.layout.dialog_publish_image_obj);
        purchasObjDialog.setCanceledOnTouchOutside(false);

        final EditText nameTb = (EditText) purchasObjDialog.findViewById(R.id.object_name_tv);
        final TextView instructionTV = (TextView) purchasObjDialog.findViewById(R.id.instruction_tv);
        final Button priceOne = (Button) purchasObjDialog.findViewById(R.id.price_one_dollar);
        final Button priceTwo = (Button) purchasObjDialog.findViewById(R.id.price_two_dollar);
        final Button priceThree = (Button) purchasObjDialog.findViewById(R.id.price_three_dollar);
        final ImageButton publishNowBtn = (ImageButton) purchasObjDialog.findViewById(R.id.publish_now_btn);
        final ProgressBar pBar = (ProgressBar) purchasObjDialog.findViewById(R.id.upload_progress_bar);
        final FrameLayout picFrame = (FrameLayout) purchasObjDialog.findViewById(R.id.insert_preview_holder);

        final DynamicHeightImageView newlayerPreview = (DynamicHeightImageView) purchasObjDialog.findViewById(R.id.newlayerPreview);
        Bitmap loadedBitmap = backgroundsAdapter.getBitmapFromMemCache(bgObject.imagePath);
        if (loadedBitmap == null) {
            loadedBitmap = tinydb.getImage(bgObject.imagePath);
            if (loadedBitmap == null) {
                toast("Image no longer exists");
                purchasObjDialog.dismiss();
                return;
            }
        }

        FrameLayout.LayoutParams frameParams = null;
        if (loadedBitmap.getWidth() > loadedBitmap.getHeight()) {
            frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        } else {
            frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }

        frameParams.gravity = Gravity.CENTER;
        newlayerPreview.setLayoutParams(frameParams);
        picFrame.setLayoutParams(frameParams);
        newlayerPreview.setImageBitmap(loadedBitmap);

        nameTb.setText(bgObject.name);
        final String myUserName = getCurrentUserName();

        newlayerPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePreviewDialog(bgObject.imagePath);
            }
        });

        priceOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bgObject.price = 1;
                priceOne.setEnabled(false);
                priceTwo.setEnabled(true);
                priceThree.setEnabled(true);
            }
        });

        priceTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bgObject.price = 2;
                priceOne.setEnabled(true);
                priceTwo.setEnabled(false);
                priceThree.setEnabled(true);
            }
        });

        priceThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bgObject.price = 3;
                priceOne.setEnabled(true);
                priceTwo.setEnabled(true);
                priceThree.setEnabled(false);
            }
        });

        publishNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String objName = nameTb.getText().toString().trim();
                if (objName.isEmpty()) {
                    YoYo.with(Techniques.Bounce).duration(300).playOn(nameTb);
                    return;
                } else if (bgObject.price == 0) {
                    YoYo.with(Techniques.Bounce).duration(300).playOn(priceOne);
                    YoYo.with(Techniques.Tada).duration(300).playOn(priceTwo);
                    YoYo.with(Techniques.Wobble).duration(300).playOn(priceThree);
                    return;
                } else {
                    hideKeyboard();
                    rotateBtn(publishNowBtn);
                    instructionTV.setVisibility(View.GONE);
                    pBar.setVisibility(View.VISIBLE);
                    bgObject.creatorName = myUserName;
                    bgObject.postTime = Calendar.getInstance();
                    bgObject.externalStorageDirectory = Environment.getExternalStorageDirectory().getPath();
                    if (myUserName.equals("creator")) {
                        bgObject.origin = BackgroundObject.STOCK;
                    }

                    final UploadTask uploadTask = picUploader.uploadFile(bgObject.imagePath, null);
                    uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            String fileName = uploadTask.getResult().getStorage().getName();
                            bgObject.imageFileID = fileName;
                            bgObject.published = true;
                            bgObject.name = nameTb.getText().toString().trim();
                            basePaths.getNodePath(basePaths.Backgrounds, "Objects").child(bgObject.ID).setValue(bgObject);
                            basePaths.getNodePath(basePaths.Backgrounds, "All").child(bgObject.ID).setValue(bgObject.ID);
                            basePaths.getNodePath(basePaths.Users, myUserName, "myBackgroundsIDs").child(bgObject.ID).setValue(bgObject.ID);
                            bgObjecstsMap.put(bgObject.ID, bgObject);
                            tinydb.putObject(bgObject.ID, bgObject);
                            stopRotatingBtn(publishNowBtn);
                            hideKeyboard();
                            purchasObjDialog.dismiss();
                            toast("Published!");
                            closeActivityIfStartedForPublish();

                            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                @Override
                                public void doInUIThread() {
                                }
                            });

                        }
                    });
                    uploadTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            toast("Check your internet connection and try again");
                        }
                    });

                    uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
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

        purchasObjDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (pubUser != null) {
                    publishNextObjOnQue();
                }
            }
        });

        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(purchasObjDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = (int) ((screenHeight / 2.0F));

        purchasObjDialog.show();
        purchasObjDialog.getWindow().setAttributes(lp);
    }

    public void showBuyBgObjectDialog(final BackgroundObject bgObject) {
        final Dialog purchasObjDialog = new Dialog(this);
        purchasObjDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        purchasObjDialog.setContentView(R.layout.dialog_purchas_image_object);
        purchasObjDialog.setCanceledOnTouchOutside(false);

        final TextView nameTV = (TextView) purchasObjDialog.findViewById(R.id.object_name_tv);
        final TextView priceTV = (TextView) purchasObjDialog.findViewById(R.id.object_price_tv);
        final ImageButton buyNowBtn = (ImageButton) purchasObjDialog.findViewById(R.id.publish_now_btn);
        final FrameLayout picFrame = (FrameLayout) purchasObjDialog.findViewById(R.id.insert_preview_holder);
        final SimpleRatingBar ratingBar = (SimpleRatingBar) purchasObjDialog.findViewById(R.id.rating_bar);

        mdownloadButtonClicked = false;
        buyNowBtn.setEnabled(false);
        nameTV.setText(bgObject.name);
        if (bgObject.origin.equals(BackgroundObject.STOCK)) {
            priceTV.setText("\u2713");
        } else {
            if (bp.isSubscribed("all_objects_subscription")) {
                priceTV.setText("$0");
            } else {
                priceTV.setText("$" + bgObject.price);
            }
        }

        if (getCurrentUserName().equals("creator")) {
            //Makeit so long press on dialog shows rating widget
            ratingBar.setRating(bgObject.rankPriority);
            nameTV.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    nameTV.setVisibility(View.GONE);
                    ratingBar.setVisibility(View.VISIBLE);
                    return true;
                }
            });

            ratingBar.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                    if (!fromUser) {
                        return;
                    }
                    basePaths.getNodePath(basePaths.Backgrounds, "Objects", bgObject.ID).child("rankPriority").setValue((int) rating);
                    if (rating > 0) {
                        basePaths.getNodePath(basePaths.Starred, "Backgrounds", bgObject.ID).setValue(bgObject.ID);
                    } else {
                        basePaths.getNodePath(basePaths.Starred, "Backgrounds", bgObject.ID).setValue(null);
                    }

                }
            });
        }

        final DynamicHeightImageView newLayerTv = (DynamicHeightImageView) purchasObjDialog.findViewById(R.id.newlayerPreview);
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            Bitmap switchImage;

            @Override
            public void doOnBackground() {
                Uri cached = dicasso.uriHashMap.get(bgObject.imageFileID);
                if (cached == null) {
                    purchasObjDialog.dismiss();
                    return;
                }
                try {
                    switchImage = Picasso.with(context).load(cached).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (switchImage == null) {
                    return;
                }

                final FrameLayout.LayoutParams frameParams = switchImage.getWidth() > switchImage.getHeight() ? new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT) :
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);

                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        frameParams.gravity = Gravity.CENTER;
                        newLayerTv.setLayoutParams(frameParams);
                        picFrame.setLayoutParams(frameParams);
                        dicasso.setImageOntoDc2(bgObject.imageFileID, newLayerTv);
                    }
                });
            }
        });
        // Logic to determine which button appears

        payingFromWallet = false;
        final String curUsName = getCurrentUserName();

        basePaths.getNodePath(basePaths.Users).child(curUsName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                final User connectUsr = snapshot.getValue(User.class);
                if (connectUsr == null) {
                    toast("Check your internet connection and try again");
                    return;
                }
                boolean alreadyOwned = connectUsr.myBackgroundsIDs.containsKey(bgObject.ID);
                if (!alreadyOwned) {
                    if (bgObject.origin.equals(BackgroundObject.STOCK)) {
                        alreadyOwned = true;
                        priceTV.setText("\u2713");
                    } else {

                        if (bp.isSubscribed("all_objects_subscription")) { // you own all the objects at this point
                            priceTV.setText("$0");
                        } else {
                            if (myBankTotal >= bgObject.price) {
                                payingFromWallet = true;
                                priceTV.setText("$" + bgObject.price);
                            } else {
                                priceTV.setText("$" + bgObject.price);
                            }
                        }
                    }
                } else {
                    alreadyOwned = true;
                    priceTV.setText("\u2713");
                }

                buyNowBtn.setEnabled(true);
                final boolean finalAlreadyOwned = alreadyOwned;
                buyNowBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mdownloadButtonClicked = true;
                        bgObject.origin = BackgroundObject.DOWNLOADED;

                        if (finalAlreadyOwned || bgObject.creatorName.equals("creator")) {
                            buyNowBtn.setEnabled(false);
                            startDownloadingObject(bgObject);
                        } else {
                            purchasedObj = bgObject;
                            buyNowBtn.setEnabled(false);
                            clickedPurchaseBtn = buyNowBtn;
                            if (payingFromWallet) {
                                processPurchasedObject(true, null, null);
                            } else { // Purchasing from Google play
                                if (bgObject.price == 1) {
                                    bp.purchase(myActivity, "buy_object_1d");
                                } else if (bgObject.price == 2) {
                                    bp.purchase(myActivity, "buy_object_2d");
                                } else if (bgObject.price == 3) {
                                    bp.purchase(myActivity, "buy_object_3d");
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });

        newLayerTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEnlargeDialog(bgObject.imageFileID);
            }
        });

        purchasObjDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                priceTV.getText().toString().trim();
                mdownloadButtonClicked = false;
            }
        });

        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(purchasObjDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = (int) ((screenHeight / 2.0F));

        purchasObjDialog.show();
        purchasObjDialog.getWindow().setAttributes(lp);
    }

}
