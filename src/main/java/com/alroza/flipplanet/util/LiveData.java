package com.alroza.flipplanet.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.alroza.flipplanet.Editor;
import com.alroza.learnstation.util.BasePaths;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.GenericTypeIndicator;
import com.firebase.client.ValueEventListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

//This class makes objects available for use in the app
//the stock files are located inside the apk assets
//imported pictures are put in the same structure
public class LiveData {
    private static LiveData instance = null;

    Context context;
    TinyDB tinydb;
    BasePaths basePaths;

    //objectLists
    public ArrayList<String> proIoObjectsIdsLocal;
    public ArrayList<String> freeIoObjectsIdsLocal;
    public ArrayList<String> freeBgObjectsIdsLocal;
    public ArrayList<String> proBgObjectsIdsLocal;

    //starred list
    ArrayList<String> starredImageObjectsIds;
    ArrayList<String> starredBackgroundObjectIds;

    //Constructor
    protected LiveData(Context context) {
        this.context = context;
        tinydb = new TinyDB(this.context);
        basePaths = new BasePaths();
        starredImageObjectsIds = new ArrayList<>();
        starredBackgroundObjectIds = new ArrayList<>();

        // Both cloud reads are single-value listeners and finish later, after the constructor
        // returns.
        getStarredImageObjectsOnCloud();
        getStarredBackgroundObjectsOnCloud();
        getLocalObjects();
    }

    /**
     * Only the first Context passed here is kept. Later calls return the existing instance and
     * ignore their argument.
     */
    public static LiveData getInstance(Context context) {
        if (instance == null) {
            instance = new LiveData(context);
        }
        return instance;
    }


    //transfer the free objects each to the different galleries on background
    //mark stockObjectsInstalled = true
    public void transferStockObjects() {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                //if already installed, do not install again
                if (tinydb.getBoolean("stockObjectsInstalled")) {
                    return;
                }
                try {
                    //1. get all free image objects put them in image image gallery
                    for (String name : listAssetFilesIoFree()) {
                        // The list is read again and saved after every object. If a run stops
                        // partway, the objects already stored stay in the list, and the contains
                        // check skips them on the next run.
                        ArrayList<String> collectionList = tinydb.getListString("imageObjectsIds");
                        // Strip the prefix and extension to get the id, so "ImageObject-cat.png"
                        // becomes "cat". This id is both the TinyDB key and the entry in
                        // "imageObjectsIds".
                        String objectId = name.replace("ImageObject-", "").replace(".png", "");
                        if (collectionList.contains(objectId)) {
                            continue;
                        }

                        ImageObject gi = new ImageObject();
                        gi.ID = objectId;
                        gi.creatorName = "creator";
                        gi.origin = ImageObject.DOWNLOADED;//because these are supposed to be downloaded
                        gi.price = 3;
                        gi.imagePath = saveAssetIoObjectLocal(objectId, getFreeAssetIoImage(name));//all are free
                        tinydb.putObject(objectId, gi);
                        // Insert at index 0 so the newest ids come first in the gallery list.
                        collectionList.add(0, gi.ID);
                        tinydb.putListString("imageObjectsIds", collectionList);
                    }

                    //2. get all free background objects put them in background gallery
                    for (String name : listAssetFilesBgFree()) {
                        ArrayList<String> collectionList = tinydb.getListString("BgObjectsIds");
                        // "Background-sky.png" becomes "sky", which matches the id format used for
                        // "BgObjectsIds".
                        String objectId = name.replace("Background-", "").replace(".png", "");
                        if (collectionList.contains(objectId)) {
                            continue;
                        }

                        BackgroundObject gi = new BackgroundObject();
                        gi.ID = objectId;
                        gi.creatorName = "creator";
                        gi.origin = ImageObject.DOWNLOADED;//because these are supposed to be downloaded
                        gi.price = 3;
                        gi.imagePath = saveAssetBgObjectLocal(objectId, getFreeAssetBGImage(name));//all are free

                        tinydb.putObject(objectId, gi);
                        collectionList.add(0, gi.ID);
                        tinydb.putListString("BgObjectsIds", collectionList);
                    }

                    //3. set stockObjectsInstalled=true
                    tinydb.putBoolean("stockObjectsInstalled", true);


                } catch (Exception e) {
                    e.printStackTrace();
                    // This job runs off the main thread, so the message is posted to the UI thread
                    // through toast().
                    toast(e.getLocalizedMessage());
                }
            }
        });
    }


    //load a free background image from the assets folder
    public Bitmap getFreeAssetBGImage(String name) throws IOException {
        AssetManager assetManager = context.getResources().getAssets();
        BufferedInputStream in = new BufferedInputStream(assetManager.open("bgs/free/" + name));
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    //load a free image object from the assets folder
    public Bitmap getFreeAssetIoImage(String name) throws IOException {
        AssetManager assetManager = context.getResources().getAssets();
        BufferedInputStream in = new BufferedInputStream(assetManager.open("image_objects/free/" + name));
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }


    //create and store a background object pointing at the given image path
    public BackgroundObject setupNewObjectGalleryBGF(String imageId, String newImagePath) {
        BackgroundObject gi = new BackgroundObject();
        gi.imagePath = newImagePath;
        gi.ID = imageId;
        tinydb.putObject(imageId, gi);
        return gi;
    }

    //save to internal app storage
    public String saveAssetBgObjectLocal(final String fileName, Bitmap tempInput) {
        // An empty name is rejected with a NullPointerException. A null name also throws one, from
        // isEmpty().
        if (fileName.isEmpty()) {
            throw new NullPointerException();
        }
        final String file = "Background-" + fileName + ".png";
        String q = ".ToonHive/Backgrounds/Background-" + fileName;
        //store the image and return the path of the stored copy
        String newImagePath = tinydb.putImage(q, file, tempInput);
        // The bitmap is recycled once it has been stored. Callers must not use the passed bitmap
        // after this call.
        recycleBitmap(tempInput);
        return newImagePath;
    }

    //save to internal app storage
    public String saveAssetIoObjectLocal(final String fileName, Bitmap tempInput) {
        // An empty name is rejected with a NullPointerException. A null name also throws one, from
        // isEmpty().
        if (fileName.isEmpty()) {
            throw new NullPointerException();
        }
        final String file = "ImageObject-" + fileName + ".png";
        String q = ".ToonHive/ImageObjects/imageObj-" + fileName;
        //store the image and return the path of the stored copy
        String newImagePath = tinydb.putImage(q, file, tempInput);
        recycleBitmap(tempInput);
        return newImagePath;
    }

    //move the file to somewhere more permanent
    public String saveImportedBackground(String newImageId, String imagePath) {
        if (newImageId.isEmpty()) {
            throw new NullPointerException();
        }

        //where are we to save
        final String file = "Background-" + newImageId + ".png";
        String folder = ".ToonHive/Backgrounds/Background-" + newImageId;

        //1. reduce the image so that it fits the canvas
        Bitmap tempInput = Editor.resizeImageToFitCanvasRect(tinydb.getImage(imagePath), 2500, 2500);
        String newImagePath = tinydb.putImage(folder, file, tempInput);

        //delete the old image, it is stored in the folder now
        tinydb.deleteImage(imagePath);
        return newImagePath;
    }


    /**
     * The four public lists stay null until this background job has assigned them.
     */
    public void getLocalObjects() {
        //list the asset objects on background
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                try {
                    //get pro io list
                    proIoObjectsIdsLocal = listAssetFiles("image_objects/pro");//pro, refers to the name of the folder in assets
                    freeIoObjectsIdsLocal = listAssetFiles("image_objects/free");//free, refers to the name of the folder in assets
                    proBgObjectsIdsLocal = listAssetFiles("bgs/pro");
                    freeBgObjectsIdsLocal = listAssetFiles("bgs/free");
                } catch (IOException e) {
                }

            }
        });
    }

    /**
     * This runs on the caller's thread, unlike getLocalObjects, so it can be used right after the
     * collection changes.
     */
    public void refreshIoProList() {
        try {
            proIoObjectsIdsLocal = listAssetFiles("image_objects/pro");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void refreshBgProList() {
        try {
            proBgObjectsIdsLocal = listAssetFiles("bgs/pro");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //fetch the starred image object ids from the cloud
    public void getStarredImageObjectsOnCloud() {
        basePaths.getNodePath(basePaths.Starred, "ImageObjects").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                HashMap<String, String> td = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, String>>() {
                });
                if (td == null) {
                    return;
                }
                // Only the map values are kept as ids, and the keys are dropped. A null snapshot
                // returns early and keeps the previous list.
                starredImageObjectsIds = new ArrayList<>(td.values());
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    public void getStarredBackgroundObjectsOnCloud() {
        basePaths.getNodePath(basePaths.Starred, "Backgrounds").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                HashMap<String, String> td = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, String>>() {
                });
                if (td == null) {
                    return;
                }
                // Only the map values are kept as ids. A null snapshot leaves the earlier list in
                // place.
                starredBackgroundObjectIds = new ArrayList<>(td.values());
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    /**
     * This stays the empty list from the constructor until the cloud callback replaces it.
     */
    public ArrayList<String> getStarredImageObjectsIds() {
        return starredImageObjectsIds;
    }

    public ArrayList<String> getStarredBackgroundObjectIds() {
        return starredBackgroundObjectIds;
    }


    //get file list from specified folder as asset urls
    private ArrayList<String> listAssetFiles(String path) throws IOException {
        AssetManager am = context.getResources().getAssets();
        String[] files = am.list(path);
        ArrayList<String> filesList = new ArrayList<>(Arrays.asList(files));

        //needed to prevent this pro folder from displaying all the pro objects everytime
        ArrayList<String> list = new ArrayList<>();

        //get the list from pro folder and don't include those already in my collections
        if (path.contains("image_objects/pro")) {
            ArrayList<String> collectionList = tinydb.getListString("imageObjectsIds");
            for (String name : filesList) {
                String objectId = name.replace("ImageObject-", "").replace(".png", "");
                if (!collectionList.contains(objectId)) {
                    list.add("file:///android_asset/" + path + "/" + name);
                }
            }
        } else if (path.contains("bgs/pro")) {
            ArrayList<String> collectionList = tinydb.getListString("BgObjectsIds");
            for (String name : filesList) {
                String objectId = name.replace("Background-", "").replace(".png", "");
                if (!collectionList.contains(objectId)) {
                    list.add("file:///android_asset/" + path + "/" + name);
                }
            }
        } else {
            for (String name : filesList) {
                // Free folders are listed in full, each entry as an asset URL.
                list.add("file:///android_asset/" + path + "/" + name);
            }
        }
        return list;
    }

    /**
     * This returns bare file names, not URLs, because the install loop derives ids and opens
     * assets from them.
     */
    private ArrayList<String> listAssetFilesBgFree() throws IOException {
        AssetManager am = context.getResources().getAssets();
        String[] files = am.list("bgs/free");
        return new ArrayList<>(Arrays.asList(files));
    }


    /**
     * This returns bare file names, not URLs, because the install loop derives ids and opens
     * assets from them.
     */
    private ArrayList<String> listAssetFilesIoFree() throws IOException {
        AssetManager am = context.getResources().getAssets();
        String[] files = am.list("image_objects/free");
        return new ArrayList<>(Arrays.asList(files));
    }


    //free the bitmap's memory
    public static void recycleBitmap(Bitmap bp) {
        bp.recycle();
    }

    public void toast(final String thetext) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(context, thetext, Toast.LENGTH_LONG).show();
            }
        });
    }

}
