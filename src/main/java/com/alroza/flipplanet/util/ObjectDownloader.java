/*
 * Turns a bought item (an image object, background, sound clip or voice-filter object) into ledger
 * entries, purchase records and local files. processPurchasedObject either pays from the tip-jar
 * balance kept in TinyDB under "myBankTotal" or consumes the Play billing purchase. It then logs
 * the seller's half share, records ownership through allotPurchaseData and calls
 * startDownloadingObject. Each download method moves the item's stored paths onto this device's
 * storage root, renames the item if its ID already exists locally, resolves Firebase Storage URLs
 * and queues ThinDownloadManager requests. When the item's last file completes,
 * allocateDownloadedObject saves it in TinyDB and fires the DownloadObjectListener.
 */
package com.alroza.flipplanet.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.User;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * One instance serves one purchased item: the item passed to the constructor is the one
 * processPurchasedObject settles and downloads, while the download methods can also be called
 * directly with any item.
 */
public class ObjectDownloader {
    /**
     * Local key-value store holding the tip-jar balance, the signed-in user name, each saved item
     * and the per-type ID lists.
     */
    TinyDB tinydb;
    Context context;
    /**
     * Expected to be an ImageObject, BackgroundObject, SoundClip or DuckyDspObj; any other type
     * leaves price 0, empty seller and item ID, and no download.
     */
    Object purchasedObj;
    BillingProcessor bp;
    /**
     * Each of these four fields holds whatever ID list the matching download method last read from
     * TinyDB; they are reloaded on every call, so they are not kept up to date between calls.
     */
    ArrayList<String> iObjecstsIds;
    ArrayList<String> clipIds;
    ArrayList<String> dspIds;
    ArrayList<String> bgObjecstsIds;
    BasePaths basePaths;
    /**
     * Set through setOnDownloadObjListener; it may stay null, in which case completion is silent.
     */
    private DownloadObjectListener downloadObjectListener;

    /**
     * Builds its own TinyDB and BasePaths from the given context, so the caller only supplies the
     * context, the item and the billing processor.
     */
    public ObjectDownloader(Context context, Object purchasedObj, BillingProcessor bp) {
        this.context = context;
        tinydb = new TinyDB(context);
        this.purchasedObj = purchasedObj;
        this.bp = bp;
        basePaths = new BasePaths();
    }

    /**
     * isPurchasedFromDeductObj chooses the payment path: true pays from the tip jar and ignores
     * purchaseToken, false consumes the Play purchase. In the false case transactionDetails must
     * be non-null, because its order ID is read further down.
     */
    public void processPurchasedObject(boolean isPurchasedFromDeductObj, String purchaseToken, TransactionDetails transactionDetails) {
        // These defaults survive when purchasedObj is none of the four handled types, so the steps
        // below still run with a price of 0.
        float price = 0;
        String sellerName = "";
        String itemID = "";

        // May be null when nobody is signed in, because getCurrentUserName turns an empty stored
        // name into null.
        String buyerName = getCurrentUserName();
        // Each branch below overwrites this with the sale type of the item, so MONEY_GIFT remains
        // only for an unrecognised item.
        String tipType = User.TipType.MONEY_GIFT;
        if (purchasedObj instanceof ImageObject) {
            ImageObject purchasedImageObject = (ImageObject) purchasedObj;
            sellerName = purchasedImageObject.creatorName;
            price = purchasedImageObject.price;
            itemID = purchasedImageObject.ID;
            tipType = User.TipType.IMAGE_OBJECT_SALE;
        } else if (purchasedObj instanceof BackgroundObject) {
            BackgroundObject purchasedBgObject = (BackgroundObject) purchasedObj;
            sellerName = purchasedBgObject.creatorName;
            price = purchasedBgObject.price;
            itemID = purchasedBgObject.ID;
            tipType = User.TipType.BACKGROUND_OBJECT_SALE;
        } else if (purchasedObj instanceof SoundClip) {
            SoundClip purchasedClip = (SoundClip) purchasedObj;
            sellerName = purchasedClip.creatorName;
            price = purchasedClip.price;
            itemID = purchasedClip.ID;
            tipType = User.TipType.SOUND_CLIP_SALE;

        } else if (purchasedObj instanceof DuckyDspObj) {
            DuckyDspObj purchasedDspObj = (DuckyDspObj) purchasedObj;
            sellerName = purchasedDspObj.creatorName;
            price = purchasedDspObj.price;
            itemID = purchasedDspObj.ID;
            tipType = User.TipType.VOICE_FILTER_SALE;
        }

        // Tip-jar payment. For example, with price 2.0 and a balance of 10.0, the buyer's tipJar
        // gets a -2.0 entry and the balance becomes 8.0.
        if (isPurchasedFromDeductObj) {
            // The negative amount records money leaving the buyer's jar, not a gift to the seller.
            User.Tip tip = new User.Tip(sellerName, buyerName, -price, transactionDetails);
            tip.type = tipType;
            tip.objectID = itemID;
            basePaths.getNodePath(basePaths.Users, buyerName, "tipJar", "tips").push().setValue(tip);
            toast("$" + price + " will be deducted from your Tip jar");
            // The stored float balance is the local copy of the jar; it is updated right away and
            // does not wait for the database write.
            float amount = tinydb.getFloat("myBankTotal") - price;
            tinydb.putFloat("myBankTotal", amount);

            // A buyer holding the all-objects subscription is paid the price straight back: with
            // price 2.0 the balance goes 10.0 → 8.0 → 10.0, plus a +2.0 gift entry from "creator".
            if (bp.isSubscribed("all_objects_subscription")) {
                refundUser(price);
            }

        } else {
            // Consuming the token lets the same managed product be bought again for the next item.
            bp.consumePurchase(purchaseToken);
        }

        // update Users database
        // creator gets half of the following user's purchase
        User.Tip tip = new User.Tip(buyerName, sellerName, price / 2, transactionDetails);
        tip.type = tipType;
        tip.objectID = itemID;
        // The same tip object, built with buyer then seller and half the price, goes to the
        // buyer's givingsLogJar and to the seller's tipJar. For price 2.0 the seller is credited
        // 1.0.
        basePaths.getNodePath(basePaths.Users, buyerName, "givingsLogJar", "tips").push().setValue(tip);
        basePaths.getNodePath(basePaths.Users, sellerName, "tipJar", "tips").push().setValue(tip);
        // allot purchase so that users can download the objects
        if (isPurchasedFromDeductObj) {
            // A tip-jar payment has no store order, so the purchase record keeps an empty
            // transaction ID.
            allotPurchaseData(purchasedObj, "");
        } else {
            // The Play order ID ties the purchase record to the store transaction; this
            // dereference needs transactionDetails and its purchase data to be present.
            allotPurchaseData(purchasedObj, transactionDetails.purchaseInfo.purchaseData.orderId);// transactionID
        }

        // Automatically start downloading
        startDownloadingObject(purchasedObj);
    }


    /**
     * When isTipWon is true, amount is added to the balance and logged as a gift from the fixed
     * sender "creator". Otherwise amount is subtracted and only a negative entry in the user's
     * tipJar is written.
     */
    public void updateUserTipJar(boolean ShowToast, float amount, boolean isTipWon) {
        // The sender is the literal node name "creator", so gifts are also logged under that
        // user's givingsLogJar.
        String senderName = "creator";
        String receiverName = getCurrentUserName();
        // The balance is read once here and written once at the end, so each call applies exactly
        // one +amount or -amount step.
        float bankTotal = tinydb.getFloat("myBankTotal");
        float newBankTotal;
        if (isTipWon) {// -----Record a Tip for winning them

            if (ShowToast) {
                toast("You have now earned $" + amount);
                toast(" go back and use it in your purchase");
            }

            // No transaction details exist for a gift, so null is passed.
            User.Tip tip = new User.Tip(senderName, receiverName, amount, null);
            tip.type = User.TipType.MONEY_GIFT;
            tip.objectID = "";
            basePaths.getNodePath(basePaths.Users, senderName, "givingsLogJar", "tips").push().setValue(tip);
            basePaths.getNodePath(basePaths.Users, receiverName, "tipJar", "tips").push().setValue(tip);

            newBankTotal = bankTotal + (amount);
        } else {// ----------Record a deduction from the Tip jar
            // A deduction writes only to the receiver's own tipJar; nothing is logged for
            // "creator".
            User.Tip tip = new User.Tip(senderName, receiverName, -amount, null);
            tip.type = User.TipType.MONEY_GIFT;
            tip.objectID = "";
            basePaths.getNodePath(basePaths.Users, receiverName, "tipJar", "tips").push().setValue(tip);
            newBankTotal = bankTotal - amount;
            if (ShowToast) {
                toast("$" + amount + " will be deducted from your Tip jar");
            }

        }

        // For a balance of 5.0 and amount 1.5 this stores 6.5 when won and 3.5 when deducted.
        tinydb.putFloat("myBankTotal", newBankTotal);


    }
    /**
     * Refunds are recorded as a silent won tip, so the balance rises by the amount and no toast is
     * shown.
     */
    public void refundUser(float refundAmountValue) {
       updateUserTipJar(false,refundAmountValue,true);
    }
    /**
     * Marks the current user as owner of o: it appends a Purchase record under the item's
     * "purchases" list and writes the ID under the buyer's per-type ID map.
     */
    public void allotPurchaseData(Object o, String transactionID) {// update db

        String buyer = getCurrentUserName();

        // The record is always marked successful, because it is written only after payment has
        // been handled.
        Purchase purchase = new Purchase();
        purchase.isSuccess = true;
        purchase.buyer = buyer;
        purchase.transactionID = transactionID;

        if (o instanceof ImageObject) {
            ImageObject obj = (ImageObject) o;
            purchase.pricePaid = obj.price;
            // push() adds a new entry each time, so repeated purchases of one item produce several
            // records.
            basePaths.getNodePath(basePaths.ImageObjects, "Objects", obj.ID).child("purchases").push().setValue(purchase);
            // Keying the child by the ID itself means a repeat purchase writes to the same node
            // instead of adding a duplicate.
            basePaths.getNodePath(basePaths.Users, buyer, "myImageObjectsIDs").child(obj.ID).setValue(obj.ID);
        } else if (o instanceof BackgroundObject) {
            BackgroundObject obj = (BackgroundObject) o;
            purchase.pricePaid = obj.price;
            basePaths.getNodePath(basePaths.Backgrounds, "Objects", obj.ID).child("purchases").push().setValue(purchase);
            basePaths.getNodePath(basePaths.Users, buyer, "myBackgroundsIDs").child(obj.ID).setValue(obj.ID);
        } else if (o instanceof SoundClip) {
            SoundClip obj = (SoundClip) o;
            purchase.pricePaid = obj.price;
            basePaths.getNodePath(basePaths.SoundClips, "Objects", obj.ID).child("purchases").push().setValue(purchase);
            basePaths.getNodePath(basePaths.Users, buyer, "mySoundClipsIDs").child(obj.ID).setValue(obj.ID);
        } else if (o instanceof DuckyDspObj) {
            DuckyDspObj obj = (DuckyDspObj) o;
            purchase.pricePaid = obj.price;
            basePaths.getNodePath(basePaths.VoiceFilters, "Objects", obj.ID).child("purchases").push().setValue(purchase);
            basePaths.getNodePath(basePaths.Users, buyer, "myVoiceFiltersIDs").child(obj.ID).setValue(obj.ID);
        }
    }

    //----------------------------Strategy for downloading objects----------------------------------
    //> 1. Save all the required URLs from object and download manager and save IDs
    //> 2. Download the URLs and allocate folder to each fetched URL, using the object and the saved IDs
    //> 3. Save the objects together


    public void startDownloadingObject(Object o) {

        // Dispatches on the runtime type; an unrecognised object starts no download and never
        // reaches the listener.
        if (o instanceof ImageObject) {
            ImageObject obj = (ImageObject) o;
            downloadImageObject(obj);

        } else if (o instanceof BackgroundObject) {
            BackgroundObject obj = (BackgroundObject) o;
            downloadBackgroundObject(obj);
        } else if (o instanceof SoundClip) {
            SoundClip obj = (SoundClip) o;
            downloadSoundClipObject(obj);
        } else if (o instanceof DuckyDspObj) {
            DuckyDspObj obj = (DuckyDspObj) o;
            downloadVoiceFilterObject(obj);
        }
    }


    /**
     * Stored paths embed the storage root of the device that created the item, so the root is
     * swapped for this device's before anything is written. The item's ID (and the paths
     * containing it) is renamed if that ID is already saved here, then one file is fetched and the
     * item saved.
     */
    public void downloadImageObject(final ImageObject imageObject) {


        // changing path if different phone
        String new_path = Environment.getExternalStorageDirectory().getPath();

        // replaceAll treats externalStorageDirectory as a regular expression and rewrites every
        // match. For example, "/sdcard0/app/abc/img.png" with root "/sdcard0" on a device whose
        // root is "/storage/emulated/0" becomes "/storage/emulated/0/app/abc/img.png".
        imageObject.imagePath = imageObject.imagePath.replaceAll(imageObject.externalStorageDirectory, new_path);


        ///Check if ID of object is same and just change ID
        iObjecstsIds = tinydb.getListString("imageObjectsIds");

        /// step2 If ID is in already imageObject ids then change that too
        if (iObjecstsIds.contains(imageObject.ID)) {
            // The new ID stops allocateDownloadedObject from overwriting the local item that
            // already uses this ID as its TinyDB key.
            String newRandomString = getRandomSring(8);


            // Every occurrence of the old ID in the path is replaced, so the file lands in a
            // folder named after the new ID and does not clash with the existing item's file.
            imageObject.imagePath = imageObject.imagePath.replaceAll(imageObject.ID, newRandomString);

            // The ID changes only after the path rewrite, because the rewrite needs the old ID as
            // its search pattern.
            imageObject.ID = newRandomString;
        }

        // Refuses to write anywhere outside the device storage root; the item is then neither
        // downloaded nor saved.
        if (!isInsideFolder(imageObject.imagePath, new_path)) {
            return;
        }


        // dowbloading image object url
        StorageReference ref0 = FirebaseStorage.getInstance().getReference().child("files").child(imageObject.imageFileID);

        // The download URL resolves asynchronously; if it fails, no success callback runs and the
        // item is never saved.
        ref0.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {

                /// download image object here
                ///Create new folder here
                File f = new File(imageObject.imagePath);
                f.mkdirs();//create the folder directory.
                Uri destUri = Uri.parse(imageObject.imagePath);
                // The path is parsed as a Uri, and the download manager writes the file to that
                // destination.
                DownloadRequest imageObjectDownloadRequest0 = new DownloadRequest(uri)
                        .setRetryPolicy(new DefaultRetryPolicy())
                        .setDestinationURI(destUri).setPriority(DownloadRequest.Priority.HIGH)
                        .setDownloadListener(new DownloadStatusListener() {
                            @Override
                            public void onDownloadComplete(int id) {

                                /// When download complete now move this object to databse
                                allocateDownloadedObject(imageObject);

                            }

                            @Override
                            public void onDownloadFailed(int id, int errorCode, String errorMessage) {

                            }

                            @Override
                            public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {

                            }
                        });

                // A fresh manager is created for each request rather than shared across downloads.
                ThinDownloadManager downloadManager = new ThinDownloadManager();

                downloadManager.add(imageObjectDownloadRequest0);//downloading ImageObject image
            }
        });


    }

    /**
     * Same steps as downloadImageObject, using the "BgObjectsIds" list to detect an ID that is
     * already in use.
     */
    public void downloadBackgroundObject(final BackgroundObject backgroundObject) {

        // changing path if different phone
        String new_path = Environment.getExternalStorageDirectory().getPath();

        // Moves the creating device's storage root onto this device's root; as above, the old root
        // is read as a regex pattern.
        backgroundObject.imagePath = backgroundObject.imagePath.replaceAll(backgroundObject.externalStorageDirectory, new_path);

        ///Check if ID of object is same and just change ID
        bgObjecstsIds = tinydb.getListString("BgObjectsIds");

        /// step2 If ID is in already imageObject ids then change that too
        if (bgObjecstsIds.contains(backgroundObject.ID)) {
            // The 8-character replacement comes from getRandomSring, so it is built from the first
            // group of a random UUID.
            String newRandomString = getRandomSring(8);
            backgroundObject.imagePath = backgroundObject.imagePath.replaceAll(backgroundObject.ID, newRandomString);

            backgroundObject.ID = newRandomString;
        }

        // Like the image case, a path outside the storage root ends the method before any network
        // request.
        if (!isInsideFolder(backgroundObject.imagePath, new_path)) {
            return;
        }


        // dowbloading bg object url
        StorageReference ref0 = FirebaseStorage.getInstance().getReference().child("files").child(backgroundObject.imageFileID);

        // Runs once the Firebase URL is known, then hands the file to a new download manager; only
        // a completed download calls allocateDownloadedObject.
        ref0.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {

                /// download image object here
                ///Create new folder here

                File f = new File(backgroundObject.imagePath);
                f.mkdirs();//create the folder directory.
                Uri destUri = Uri.parse(backgroundObject.imagePath);
                DownloadRequest imageObjectDownloadRequest0 = new DownloadRequest(uri)
                        .setRetryPolicy(new DefaultRetryPolicy())
                        .setDestinationURI(destUri).setPriority(DownloadRequest.Priority.HIGH)
                        .setDownloadListener(new DownloadStatusListener() {
                            @Override
                            public void onDownloadComplete(int id) {

                                /// When download complete now move this object to databse
                                allocateDownloadedObject(backgroundObject);

                            }

                            @Override
                            public void onDownloadFailed(int id, int errorCode, String errorMessage) {

                            }

                            @Override
                            public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {

                            }
                        });

                ThinDownloadManager downloadManager = new ThinDownloadManager();

                downloadManager.add(imageObjectDownloadRequest0);//downloading BackgroundObject image
            }
        });


    }

    /**
     * A sound clip has two files, an icon and a sound, and both paths get the root swap and ID
     * rename. The clip is saved only after both downloads complete.
     */
    public void downloadSoundClipObject(final SoundClip soundClip) {

        // changing path if different phone
        String new_path = Environment.getExternalStorageDirectory().getPath();

        // Both paths must be rewritten from the same root so that the containment check below sees
        // them against this device's root.
        soundClip.iconPath = soundClip.iconPath.replaceAll(soundClip.externalStorageDirectory, new_path);
        soundClip.soundPath = soundClip.soundPath.replaceAll(soundClip.externalStorageDirectory, new_path);


        ///Check if ID of object is same and just change ID
        clipIds = tinydb.getListString("clipIDs");

        /// step2 If ID is in already imageObject ids then change that too
        if (clipIds.contains(soundClip.ID)) {
            // One new ID is used for both paths, keeping the icon and the sound under the same
            // renamed folder.
            String newRandomString = getRandomSring(8);

            soundClip.iconPath = soundClip.iconPath.replaceAll(soundClip.ID, newRandomString);
            soundClip.soundPath = soundClip.soundPath.replaceAll(soundClip.ID, newRandomString);


            soundClip.ID = newRandomString;
        }

        // Both files must be inside the storage root; if either is not, neither is downloaded.
        if (!isInsideFolder(soundClip.iconPath, new_path) || !isInsideFolder(soundClip.soundPath, new_path)) {
            return;
        }


        // Counts completions shared by the two listeners below. The first completion finds size 0
        // and adds its id; the second finds size 1 and saves the clip, whichever file finishes
        // first.
        ArrayList<Integer> downloadLog = new ArrayList<>(); //to track the download status

        // One manager carries both requests for this clip, and both callbacks below add to it.
        final ThinDownloadManager downloadManager = new ThinDownloadManager();
        StorageReference ref0 = FirebaseStorage.getInstance().getReference().child("files");

        // Icon and sound URLs are requested at the same time, so their callbacks and downloads may
        // finish in either order.
        ref0.child(soundClip.imageFileID).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {

                File f = new File(soundClip.iconPath);
                f.mkdirs();//create the folder directory.
                Uri destUri = Uri.parse(soundClip.iconPath);
                // This is the uri of the Firebase Storage image
                DownloadRequest imageObjectDownloadRequest0 = new DownloadRequest(uri)
                        .setRetryPolicy(new DefaultRetryPolicy())
                        .setDestinationURI(destUri).setPriority(DownloadRequest.Priority.HIGH)
                        .setDownloadListener(new DownloadStatusListener() {
                            @Override
                            public void onDownloadComplete(int id) {

                                // The count of 1 means the other file has already finished, so
                                // this completion is the last one.
                                if (downloadLog.size() == 1) {
                                    allocateDownloadedObject(soundClip);
                                } else {
                                    downloadLog.add(id);
                                }


                            }

                            @Override
                            public void onDownloadFailed(int id, int errorCode, String errorMessage) {

                            }

                            @Override
                            public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {

                            }
                        });


                downloadManager.add(imageObjectDownloadRequest0);//download self image of sound clip

            }
        });


        // Second file of the clip; its listener applies the same count-of-one rule as the icon
        // listener.
        ref0.child(soundClip.soundFileID).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {

                File f = new File(soundClip.soundPath);
                f.mkdirs();//create the folder directory.
                Uri destUri = Uri.parse(soundClip.soundPath);
                DownloadRequest imageObjectDownloadRequest0 = new DownloadRequest(uri)
                        .setRetryPolicy(new DefaultRetryPolicy())
                        .setDestinationURI(destUri).setPriority(DownloadRequest.Priority.HIGH)
                        .setDownloadListener(new DownloadStatusListener() {
                            @Override
                            public void onDownloadComplete(int id) {

                                // Mirrors the icon listener, so exactly one of the two completions
                                // triggers the save.
                                if (downloadLog.size() == 1) {
                                    allocateDownloadedObject(soundClip);
                                } else {
                                    downloadLog.add(id);
                                }

                            }

                            @Override
                            public void onDownloadFailed(int id, int errorCode, String errorMessage) {

                            }

                            @Override
                            public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {

                            }
                        });

                downloadManager.add(imageObjectDownloadRequest0);//download

            }
        });
    }


    /**
     * A voice-filter object has three files (icon, modified sound and test sound). Each gets the
     * root swap and the ID rename, and the object is saved after the third download completes.
     */
    public void downloadVoiceFilterObject(final DuckyDspObj dspObj) {

        // changing path if different phone
        String new_path = Environment.getExternalStorageDirectory().getPath();

        // All three paths are moved to this device's root before the containment check relies on
        // them.
        dspObj.iconPath = dspObj.iconPath.replaceAll(dspObj.externalStorageDirectory, new_path);
        dspObj.modedSoundPath = dspObj.modedSoundPath.replaceAll(dspObj.externalStorageDirectory, new_path);
        dspObj.testSoundPath = dspObj.testSoundPath.replaceAll(dspObj.externalStorageDirectory, new_path);


        ///Check if ID of object is same and just change ID
        dspIds = tinydb.getListString("CustomDspObjectsIds");

        /// step2 If ID is in already imageObject ids then change that too
        if (dspIds.contains(dspObj.ID)) {
            // The same new ID is substituted into all three paths so the files stay together under
            // the renamed folder.
            String newRandomString = getRandomSring(8);

            dspObj.iconPath = dspObj.iconPath.replaceAll(dspObj.ID, newRandomString);
            dspObj.modedSoundPath = dspObj.modedSoundPath.replaceAll(dspObj.ID, newRandomString);
            dspObj.testSoundPath = dspObj.testSoundPath.replaceAll(dspObj.ID, newRandomString);

            dspObj.ID = newRandomString;
        }

        // Any one of the three paths falling outside the storage root stops the whole download.
        if (!isInsideFolder(dspObj.iconPath, new_path)
                || !isInsideFolder(dspObj.modedSoundPath, new_path)
                || !isInsideFolder(dspObj.testSoundPath, new_path)) {
            return;
        }


        // Shared by the three listeners: the first two completions raise the size to 1 and then 2,
        // and the third sees 2 and saves the object.
        ArrayList<Integer> downloadLog = new ArrayList<>(); //to track the download status

        // Single manager for all three requests of this object.
        final ThinDownloadManager downloadManager = new ThinDownloadManager();



        // Every file ID is looked up under the same "files" folder of the default Firebase Storage
        // bucket.
        StorageReference ref0 = FirebaseStorage.getInstance().getReference().child("files");


        // The three URL lookups run at the same time; the save waits for the count, not for any
        // one file.
        ref0.child(dspObj.imageFileID).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {


                File f = new File(dspObj.iconPath);
                f.mkdirs();//create the folder directory.
                Uri destUri = Uri.parse(dspObj.iconPath);
                DownloadRequest imageObjectDownloadRequest0 = new DownloadRequest(uri)
                        .setRetryPolicy(new DefaultRetryPolicy())
                        .setDestinationURI(destUri).setPriority(DownloadRequest.Priority.HIGH)
                        .setDownloadListener(new DownloadStatusListener() {
                            @Override
                            public void onDownloadComplete(int id) {

                                // Size 2 means both other files have already completed, so this
                                // completion is the final one.
                                if (downloadLog.size() == 2) {
                                    allocateDownloadedObject(dspObj);
                                } else {
                                    downloadLog.add(id);
                                }


                            }

                            @Override
                            public void onDownloadFailed(int id, int errorCode, String errorMessage) {

                            }

                            @Override
                            public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {

                            }
                        });


                downloadManager.add(imageObjectDownloadRequest0);//download customDspObj image

            }
        });

        // Modified-sound download; its completion counts toward the same three-file total.
        ref0.child(dspObj.modedSoundFileID).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {


                File f = new File(dspObj.modedSoundPath);
                f.mkdirs();//create the folder directory.
                Uri destUri = Uri.parse(dspObj.modedSoundPath);
                DownloadRequest imageObjectDownloadRequest0 = new DownloadRequest(uri)
                        .setRetryPolicy(new DefaultRetryPolicy())
                        .setDestinationURI(destUri).setPriority(DownloadRequest.Priority.HIGH)
                        .setDownloadListener(new DownloadStatusListener() {
                            @Override
                            public void onDownloadComplete(int id) {

                                if (downloadLog.size() == 2) {
                                    allocateDownloadedObject(dspObj);
                                } else {
                                    downloadLog.add(id);
                                }


                            }

                            @Override
                            public void onDownloadFailed(int id, int errorCode, String errorMessage) {

                            }

                            @Override
                            public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {

                            }
                        });

                downloadManager.add(imageObjectDownloadRequest0);//download


            }
        });

        // Test-sound download, the third of the set; whichever of the three finishes last saves
        // the object.
        ref0.child(dspObj.testSoundFileID).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {


                File f = new File(dspObj.testSoundPath);
                f.mkdirs();//create the folder directory.
                Uri destUri = Uri.parse(dspObj.testSoundPath);
                DownloadRequest imageObjectDownloadRequest0 = new DownloadRequest(uri)
                        .setRetryPolicy(new DefaultRetryPolicy())
                        .setDestinationURI(destUri).setPriority(DownloadRequest.Priority.HIGH)
                        .setDownloadListener(new DownloadStatusListener() {
                            @Override
                            public void onDownloadComplete(int id) {

                                // Same threshold as the other two listeners, so the object is
                                // saved exactly once per full set.
                                if (downloadLog.size() == 2) {
                                    allocateDownloadedObject(dspObj);
                                } else {
                                    downloadLog.add(id);
                                }


                            }

                            @Override
                            public void onDownloadFailed(int id, int errorCode, String errorMessage) {

                            }

                            @Override
                            public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {

                            }
                        });

                downloadManager.add(imageObjectDownloadRequest0);//download


            }
        });


    }


    //-----------------------------------------------------------------------------------------------


    public void allocateDownloadedObject(Object o) {
        // save to tinybase and then refresh the main objects list


        if (o instanceof ImageObject) {

            ImageObject obj = (ImageObject) o;
            // Saves the item under its ID as the key, which is why the download methods rename an
            // ID already in the list.
            tinydb.putObject(obj.ID, obj);
            ArrayList<String> ImageObjectsList = tinydb.getListString("imageObjectsIds");
            // Inserting at index 0 keeps the most recently downloaded item first in the list.
            ImageObjectsList.add(0, obj.ID);
            tinydb.putListString("imageObjectsIds", ImageObjectsList);

        } else if (o instanceof BackgroundObject) {
            BackgroundObject obj = (BackgroundObject) o;
            tinydb.putObject(obj.ID, obj);
            ArrayList<String> BgObjectsList = tinydb.getListString("BgObjectsIds");
            BgObjectsList.add(0, obj.ID);
            tinydb.putListString("BgObjectsIds", BgObjectsList);
        } else if (o instanceof SoundClip) {
            SoundClip obj = (SoundClip) o;
            tinydb.putObject(obj.ID, obj);
            ArrayList<String> clipIDs = tinydb.getListString("clipIDs");
            clipIDs.add(0, obj.ID);
            tinydb.putListString("clipIDs", clipIDs);
        } else if (o instanceof DuckyDspObj) {
            DuckyDspObj obj = (DuckyDspObj) o;
            tinydb.putObject(obj.ID, obj);
            ArrayList<String> CustomDspObjectList = tinydb.getListString("CustomDspObjectsIds");
            CustomDspObjectList.add(0, obj.ID);
            tinydb.putListString("CustomDspObjectsIds", CustomDspObjectList);
        }


        /// now inform current activity
        onComplete();

    }

    /**
     * Reads the signed-in name from TinyDB and returns null instead of an empty string, so callers
     * treat "not signed in" as null.
     */
    public String getCurrentUserName() {


        String signedInUser = tinydb.getString("SignedInUser");

        if (signedInUser.isEmpty()) {
            signedInUser = null;
        }

        return signedInUser;
    }

    /**
     * Returns true only when path resolves strictly beneath base. Both the raw string and its
     * parsed Uri path are checked after canonicalisation, and null input or an I/O error gives
     * false.
     */
    private boolean isInsideFolder(String path, String base) {
        if (path == null || base == null) {
            return false;
        }
        try {
            // Canonicalising removes "." and ".." segments and resolves links, so
            // "/storage/emulated/0/../data/x" becomes "/storage/emulated/data/x" and fails the
            // prefix test.
            String basePath = new File(base).getCanonicalPath();
            // Adding the separator stops a sibling such as "/storage/emulated/01/x" from matching
            // base "/storage/emulated/0", and also rejects the base folder itself.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            // Uri parsing can read a path differently from File (for example when it has a scheme,
            // "?" or "#"), so both readings must pass.
            String uriPath = Uri.parse(path).getPath();
            if (uriPath == null) {
                return false;
            }
            // For base "/storage/emulated/0", the path "/storage/emulated/0/app/a.png" passes both
            // checks and returns true.
            return new File(path).getCanonicalPath().startsWith(prefix)
                    && new File(uriPath).getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the first length characters of a random UUID string; length must be between 0 and
     * 36, or substring throws.
     */
    public String getRandomSring(int length) {

        String randomSring = UUID.randomUUID().toString();
        // With length 8 the result is the UUID's first group, eight hex digits such as "3f2a9c1e",
        // with no hyphen.
        randomSring = randomSring.substring(0, length);

        return randomSring;
    }


    /**
     * Callable from any thread, including download and Firebase callbacks, because the toast is
     * built and shown inside the AsyncJob main-thread job.
     */
    public void toast(final String theText) {

        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {

                Toast toast = Toast.makeText(context, theText, Toast.LENGTH_LONG);
                // Centres the toast on screen with no offset.
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

            }
        });
    }


    /**
     * Replaces any earlier listener; only one is held at a time.
     */
    public void setOnDownloadObjListener(DownloadObjectListener eventListener) {
        this.downloadObjectListener = eventListener;
    }

    /**
     * Called at the end of allocateDownloadedObject, so the listener hears about saved items only,
     * never about failed or rejected downloads.
     */
    private void onComplete() {
        if (downloadObjectListener != null) {
            downloadObjectListener.onComplete();
        }
    }

    /**
     * Implemented by the caller to refresh its view once a downloaded item has been saved locally.
     */
    public interface DownloadObjectListener {
        public void onComplete();
    }


}
