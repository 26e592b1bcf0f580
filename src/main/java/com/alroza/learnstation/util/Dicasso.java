package com.alroza.learnstation.util;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.alroza.toonhive.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * Loads files kept in cloud storage (by their file id, see FileDriverC) into ImageViews through
 * Picasso. The download URI of each id is asked once and kept in uriHashMap; the profile picture id of
 * each user is read once from the database and kept in profilePicIdMap.
 */
public class Dicasso {
    private static Dicasso instance;
    private final Context app;

    public Picasso picasso;
    public HashMap<String, Uri> uriHashMap = new HashMap<>();
    public HashMap<String, String> profilePicIdMap = new HashMap<>();
    private final WeakHashMap<ImageView, String> latestIdForView = new WeakHashMap<>();

    private final LruCache memoryCache;
    private final TinyDB tinydb;
    private final BasePaths basePaths = new BasePaths();

    private Dicasso(TinyDB tinydb, Context context) {
        this.tinydb = tinydb;
        this.app = context.getApplicationContext();
        memoryCache = new LruCache(app);
        picasso = new Picasso.Builder(app).memoryCache(memoryCache).build();
    }

    public static synchronized Dicasso getInstance(TinyDB tinydb, Context context) {
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new Dicasso(tinydb, context);
        }
        return instance;
    }

    /** Fits the file into imageView, cropping what overflows. */
    public void setImageOntoDc(String fileID, ImageView imageView) {
        setImageOntoDc(fileID, imageView, 0);
    }

    /** As setImageOntoDc, showing placeholderRes until the file is there. */
    public void setImageOntoDc(final String fileID, final ImageView imageView, final int placeholderRes) {
        if (placeholderRes != 0) imageView.setImageResource(placeholderRes);
        latestIdForView.put(imageView, fileID);
        withUri(fileID, new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                if (!fileID.equals(latestIdForView.get(imageView))) return;
                RequestCreator request = picasso.load(uri).fit().centerCrop();
                if (placeholderRes != 0) request = request.placeholder(placeholderRes);
                request.into(imageView);
            }
        });
    }

    /** Fits the whole file inside imageView. */
    public void setImageOntoDc2(final String fileID, final ImageView imageView) {
        latestIdForView.put(imageView, fileID);
        withUri(fileID, new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                if (!fileID.equals(latestIdForView.get(imageView))) return;
                picasso.load(uri).fit().centerInside().into(imageView);
            }
        });
    }

    /** Puts the file into imageView at its own size. */
    public void setImageNoFitOntoDc(String fileID, final ImageView imageView) {
        withUri(fileID, new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                picasso.load(uri).into(imageView);
            }
        });
    }

    /** Shows the profile picture of userName (Users/<userName>/profilePicOnDriveID). */
    public void setProfilePicOnto(final String userName, final ImageView imageView) {
        String picID = profilePicIdMap.get(userName);
        if (picID != null) {
            setImageOntoDc(picID, imageView, R.drawable.profile_pic_placeholder);
            return;
        }
        imageView.setImageResource(R.drawable.profile_pic_placeholder);
        latestIdForView.put(imageView, userName);
        basePaths.getNodePath(basePaths.Users, userName, "profilePicOnDriveID").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String id = dataSnapshot.getValue(String.class);
                if (id == null || id.isEmpty()) return;
                profilePicIdMap.put(userName, id);
                if (userName.equals(latestIdForView.get(imageView))) setImageOntoDc(id, imageView, R.drawable.profile_pic_placeholder);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    /** Forgets the picture of fileID, so that the next load reads the stored file again. */
    public void evictImage(String fileID) {
        Uri uri = uriHashMap.remove(fileID);
        if (uri != null) picasso.invalidate(uri);
    }

    /** Forgets every picture held in memory. */
    public void evictAll() {
        memoryCache.clear();
    }

    /** Hands the download URI of fileID to onUri, asking storage only the first time. */
    private void withUri(final String fileID, final OnSuccessListener<Uri> onUri) {
        if (fileID == null || fileID.isEmpty()) return;
        Uri known = uriHashMap.get(fileID);
        if (known != null) {
            onUri.onSuccess(known);
            return;
        }
        FirebaseStorage.getInstance().getReference().child("files").child(fileID).getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        uriHashMap.put(fileID, uri);
                        onUri.onSuccess(uri);
                    }
                });
    }
}
