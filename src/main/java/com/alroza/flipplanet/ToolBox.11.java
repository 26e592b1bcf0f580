package com.alroza.flipplanet;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.BackgroundObject;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.LoaderBackgroundObjects;
import com.alroza.flipplanet.util.LoaderImageObjects;
import com.alroza.flipplanet.util.LoaderSoundClipObjects;
import com.alroza.flipplanet.util.LoaderVoiceFilters;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.App;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.jess.ui.TwoWayAbsListView;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.pheelicks.visualizer.VisualizerView;
import com.sephiroth.hlistview.widget.AbsHListView;
import java.util.ArrayList;

public class ToolBox extends Activity implements BillingProcessor.IBillingHandler {

    //////////////// LOADERS //////////////
    LoaderImageObjects cloudImageObjectsLoader;
    LoaderSoundClipObjects cloudSoundClipsLoader;
    LoaderBackgroundObjects cloudBgObjectsLoader;
    LoaderVoiceFilters cloudVoiceFilterLoader;



    public ImageObjsAdapter objectsGridAdapter;
    public BackgroundsAdapter backgroundsAdapter;
    public SoundClipsAdapter soundClipsAdapter;
    public VoiceFiltersAdapter voiceFiltersAdapter;


    //////////////// ID AREAS //////////////
    ArrayList<String> iObjecstsIds;
    ArrayList<String> bgObjecstsIds;
    ArrayList<String> clipIds;


    //////////////// PLAYER //////////////
    MediaPlayer mediaPlayer;


    //////////////// TOP BAR //////////////
    ImageButton shopImageObjectBtn;
    ImageButton shopBackgroundBtn;
    ImageButton shopSoundCLipBtn;
    ImageButton shopVoiceFilterBtn;
    public boolean showingCloudImageObjects;
    public boolean showingCloudBgObjects;
    public boolean showingCloudSclipsObjects;
    public boolean showingCloudVoiceFilters;


    //////////////// SEARCH AREA //////////////
    ImageButton addImageObjectBtn;
    ImageButton addBackgroundBtn;
    ImageButton addSoundCLipBtn;
    ImageButton addVoiceFilterBtn;
    EditText searchTbIO;
    EditText searchTbBG;
    EditText searchTbSC;
    EditText searchTbVF;

    //////////////// EXPAND AREA //////////////
    ImageButton expandImageObjectBtn;
    ImageButton expandBackgroundsBtn;
    ImageButton expandSoundClipBtn;
    ImageButton expandVoiceFilterBtn;


    TextView imageObjectTitleTV;
    TextView backgroundsTitleTV;
    TextView soundCLipsTitleTV;
    TextView voiceFilterTitleTV;


    boolean isBackStageJob;//when set, object syncing doesn't wait for the loaders

    TinyDB tinydb;

    Context context;

    float myBankTotal;

    public Dicasso dicasso;

    BasePaths basePaths;

    public int screenHeight,screenWidth;



    //////////////// ACTIVITY EVENTS //////////////

    @Override
    public void onPurchaseHistoryRestored() {

    }





    //////////////// VOICE FILTERS //////////////
    int LastPlayedAsset;
    View playingFilterWidget;
    public void handleClickedVoiceFilter(DuckyDspObj item, Dialog dialog,boolean isVideoModded){

        TextView nameVFTv= (TextView) dialog.findViewById(R.id.filter_name_tv);
        // The same click toggles the filter: while a sound is playing it stops playback and hides
        // the visualizer, otherwise it starts the filtered sound.
        if(mediaPlayer!=null && mediaPlayer.isPlaying()){
            stopSound();
            //flip the name back in
            YoYo.with(Techniques.FlipInX)
                    .duration(350)
                    .playOn(nameVFTv);

            final VisualizerView visualizerView= (VisualizerView) dialog.findViewById(R.id.visualizerView);
            // release and clearRenderers may throw when the visualizer was never linked, for
            // example on a first stop; the failure is ignored so the fade-out below still runs.
            try{
                visualizerView.release();
                visualizerView.clearRenderers();
            }catch (Exception ee){}

            alphaOutVisualizer(visualizerView);

        }else{
            LinearLayout widget= (LinearLayout) dialog.findViewById(R.id.toolbox_filter_widget);
            playingFilterWidget=widget;
            //animate name flip out when showing visualizer
            YoYo.with(Techniques.FlipOutX)
                    .duration(350)
                    .playOn(nameVFTv);
            // Records that the last playback came from a voice filter.
            LastPlayedAsset=2;
            // Video-modded filters are fetched from cloud storage by file id, and the visualizer
            // is looked up in the widget's parent view rather than in the dialog.
            if(isVideoModded){
                View rl= (View) widget.getParent();
                VisualizerView visualizerView=(VisualizerView)rl.findViewById(R.id.visualizerView);
                playSoundFromID(item.modedSoundFileID, visualizerView);
            }else {
                playSound(item.modedSoundPath,false);
                //start building visualizer
                final VisualizerView visualizerView=(VisualizerView)dialog.findViewById(R.id.visualizerView);
                visualizerView.setVisibility(View.VISIBLE);

                // link is called after playSound so the visualizer attaches to the player that
                // playSound has just set up.
                visualizerView.link(mediaPlayer);
                addLineRenderer(visualizerView);
            }


            notifyUserIfVolumeIsOff();
        }
    }


    /**
     * A download uri cached in dicasso.uriHashMap is played through the proxy at once. Otherwise
     * the uri is fetched from storage under "files/<id>", cached, and then played, so that later
     * plays skip the lookup.
     */
    public void playSoundFromID(String soundFileID, final VisualizerView currentVisualizer) {
        Uri preRetrievedUri=dicasso.uriHashMap.get(soundFileID);
        if (preRetrievedUri!=null){
            String uri= App.getProxy(context).getProxyUrl(preRetrievedUri.toString(),true);
            playSound(uri,true);

            currentVisualizer.setVisibility(View.VISIBLE);
            // Linking happens after playSound for the same reason as in handleClickedVoiceFilter:
            // the visualizer must attach to the current player.
            currentVisualizer.link(mediaPlayer);
            addLineRenderer(currentVisualizer);
        }else {
            FirebaseStorage.getInstance().getReference().child("files").child(soundFileID).getDownloadUrl()
                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri downloadUrl) {
                    //preRetrieve uri
                    dicasso.uriHashMap.put(soundFileID,downloadUrl);
                    String uri= App.getProxy(context).getProxyUrl(downloadUrl.toString(),true);
                    playSound(uri,true);

                    currentVisualizer.setVisibility(View.VISIBLE);
                    currentVisualizer.link(mediaPlayer);
                    addLineRenderer(currentVisualizer);
                }
            });
        }
    }

    /**
     * Warms the uri cache and the proxy for a sound before it is played, so a later
     * playSoundFromID hits the cache. An id that is already cached is left alone.
     */
    public void startPreloadingSound(final String soundFileID) {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                Uri preRetrievedUri = dicasso.uriHashMap.get(soundFileID);
                if(preRetrievedUri!=null){
                    return;
                }
                FirebaseStorage.getInstance().getReference().child("files").child(soundFileID).getDownloadUrl()
                        .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri downloadUrl) {

                        dicasso.uriHashMap.put(soundFileID,downloadUrl);

                        //prefetch sound through the proxy
                        String uri= App.getProxy(context).getProxyUrl(downloadUrl.toString(),true);
                        preloadSoundFromCLoud(uri);

                    }
                });

            }
        });
    }





    public void setAppFont() {
        TextView toolboxTitle = (TextView) findViewById(R.id.toolbox_title_tv);
        TextView imageObjectTitle = (TextView) findViewById(R.id.image_objects_title);
        TextView backgroundsTitle = (TextView) findViewById(R.id.backgrounds_title);
        TextView soundCLipsTitle = (TextView) findViewById(R.id.soundclips_title);
        TextView voiceFilterTitle = (TextView) findViewById(R.id.voiceFilter_title);


        Typeface type = Typeface.createFromAsset(getAssets(),
                "fonts/salsa_regular.ttf");

        toolboxTitle.setTypeface(type);

    }

    public void hideVoiceFilterSection() {
        // The voice filter section is the view three levels above its add button, so this depends
        // on that layout nesting. INVISIBLE keeps the section's space in the layout.
        View vfSection = (View) addVoiceFilterBtn.getParent().getParent().getParent();
        vfSection.setVisibility(View.INVISIBLE);
    }


    //////////////////////////STORE/////////////////////////////////

    public void makeWIdgetMatchParentVF(View widget) {

        // One sixth of the screen height, for example 1920 / 6 = 320 px, with the width filling
        // the parent.
        float promVal = (float) screenHeight / 6;
        widget.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) promVal));
    }



    public void makeWIdgetMatchParentSC(View widget) {
        // One twelfth of the screen height, for example 1920 / 12 = 160 px.
        float promVal = (float) screenHeight / 12;
        widget.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) promVal));
    }

    public void adjustWidgetSizeVoiceFilter(View widget) {

        // Four voice filter widgets fit across the screen, for example 1080 / 4 = 270 px each.
        float promValView = (float) screenWidth / 4;
        widget.setLayoutParams(new AbsHListView.LayoutParams((int) promValView, ViewGroup.LayoutParams.MATCH_PARENT));

    }


    public void adjustWidgetSizeSoundCLip(View widget) {

        // Slightly under half the screen width and one thirteenth of the height, for example 1080
        // / 2.2 ≈ 490 px by 1920 / 13 ≈ 147 px after truncation.
        float promValView = (float) screenWidth / 2.2f;
        float promValViewH = (float) screenHeight / 13f;

        // Uses the TwoWayAbsListView params type because the widget is placed inside that list;
        // the other sizers use the params type of their own container.
        widget.setLayoutParams(new TwoWayAbsListView.LayoutParams((int) promValView, (int) promValViewH));

    }


    public void showEnlargeDialog(String imageUrl) {

        final Dialog dialog = new Dialog(this);
        //Remove default title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // inflate a custom layout
        dialog.setContentView(R.layout.enlarge_image_dialog);


        PhotoView photoView = (PhotoView) dialog.findViewById(R.id.iv_photo);
        photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        dicasso.setImageNoFitOntoDc(imageUrl, photoView);


        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {

            }
        });


        // The window attributes are copied and widened to MATCH_PARENT so the dialog fills the
        // screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());

        // fill the screen
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

        // show dialog full screen
        dialog.show();
        // The attributes are applied after show(), once the dialog window has been set up.
        dialog.getWindow().setAttributes(lp);

    }



    /**
     * Each store view clears its adapter before loading, so store items do not mix with the local
     * list. The shop and add buttons change their icons, the search box is hidden and the title is
     * shown.
     */
    public void showStoreImageObjects() {
        objectsGridAdapter.clear();
        showingCloudImageObjects = true;
        shopImageObjectBtn.setImageResource(R.drawable.ic_action_person_32);
        addImageObjectBtn.setImageResource(R.drawable.ic_action_search_32);
        expandImageObjectBtn.setImageResource(R.drawable.thunder_c);
        searchTbIO.setVisibility(View.GONE);
        imageObjectTitleTV.setVisibility(View.VISIBLE);

        // All four store views pass LoaderImageObjects.STORE_ALL as the query mode, the sound
        // clip, background and voice filter views included.
        getAllImageObjectsOnCloud(LoaderImageObjects.STORE_ALL);

    }

    public void showStoreBgObjects() {
        backgroundsAdapter.clear();
        showingCloudBgObjects = true;
        shopBackgroundBtn.setImageResource(R.drawable.ic_action_person_32);
        addBackgroundBtn.setImageResource(R.drawable.ic_action_search_32);
        expandBackgroundsBtn.setImageResource(R.drawable.thunder_c);
        searchTbBG.setVisibility(View.GONE);
        backgroundsTitleTV.setVisibility(View.VISIBLE);

        getAllBgObjectsOnCloud(LoaderImageObjects.STORE_ALL);

    }

    public void showStoreSoundClips() {
        soundClipsAdapter.clear();

        showingCloudSclipsObjects = true;
        shopSoundCLipBtn.setImageResource(R.drawable.ic_action_person_32);
        addSoundCLipBtn.setImageResource(R.drawable.ic_action_search_32);
        expandSoundClipBtn.setImageResource(R.drawable.thunder_c);
        searchTbSC.setVisibility(View.GONE);
        soundCLipsTitleTV.setVisibility(View.VISIBLE);

        getAllSoundClipsOnCloud(LoaderImageObjects.STORE_ALL);
    }

    public void showStoreVoiceFilters() {
        voiceFiltersAdapter.clear();
        showingCloudVoiceFilters = true;
        shopVoiceFilterBtn.setImageResource(R.drawable.ic_action_person_32);
        addVoiceFilterBtn.setImageResource(R.drawable.ic_action_search_32);
        expandVoiceFilterBtn.setImageResource(R.drawable.thunder_c);
        searchTbVF.setVisibility(View.GONE);
        voiceFilterTitleTV.setVisibility(View.VISIBLE);

        getAllVoiceFiltersOnCloud(LoaderImageObjects.STORE_ALL);
    }




    public void syncMyObjectsIfInitialLunch() {
        // The flag is stored in TinyDB under "initialToolBoxLaunch", and the full sync runs only
        // while it reads false.
        boolean isLunch = tinydb.getBoolean("initialToolBoxLaunch");
        if (!isLunch) {// download objects from cloud that i dont have
            syncAllObjectsStockAndMine();
            tinydb.putBoolean("initialToolBoxLaunch", false);
        }
    }


    /**
     * Adds tips until the running total reaches the price and returns early. An empty tip jar
     * gives a total of 0, which affords only a price of 0 or less.
     */
    public boolean walletCanAfford(User me, int price) {
        float walletTotal = 0;
        for (User.Tip tip : me.tipJar.tips.values()) {
            walletTotal += tip.amount;

            if (walletTotal >= price) {
                return true;
            }
        }

        // Reached only when the tips sum to less than the price, or when there are no tips at all.
        return walletTotal >= price;

    }


    /**
     * Reads the current user once and adds every tip amount into myBankTotal on a background job,
     * so the total is not ready when this method returns.
     */
    public void sumUpWallet() {

        final String me = getCurrentUserName();
        // Without a signed-in user name there is no node to read, so nothing is summed.
        if (me == null) return;
        basePaths.getNodePath(basePaths.Users).child(me).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final User user = dataSnapshot.getValue(User.class);
                if (user == null) return;
                AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                    @Override
                    public void doOnBackground() {

                        for (User.Tip tip : user.tipJar.tips.values()) {
                            myBankTotal += tip.amount;
                        }

                    }
                });

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }


    public void syncMyObjects(final boolean isAndroidWallPaper) {

        String me;
        // The wallpaper path reads the signed-in user's node, while any other call reads the fixed
        // "creator" node, so the same sync covers both the user's own items and the stock items.
        if (isAndroidWallPaper) {
            me = getCurrentUserName();
        } else {
            me = "creator";
        }
        // A single-value listener reads the node once and then detaches, so each call makes
        // exactly one pass over the ids.
        basePaths.getNodePath(basePaths.Users).child(me).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User user = dataSnapshot.getValue(User.class);
                // A missing user node ends the sync with nothing downloaded.
                if (user == null) return;

                if (!isBackStageJob) {

                    // Unless isBackStageJob is set, this loop holds the callback until all four
                    // cloud loaders have been assigned, so the lookups and downloads below run
                    // only once every loader field is non-null.
                    while (cloudImageObjectsLoader == null
                            || cloudBgObjectsLoader == null
                            || cloudSoundClipsLoader == null
                            || cloudVoiceFilterLoader == null
                            ) {
                    }

                }

                // Image objects and backgrounds are synced only for the wallpaper path; the
                // "creator" path syncs sound clips alone.
                if (isAndroidWallPaper) {
                    for (String id : user.myImageObjectsIDs.values()) {
                        //check if we already have this object
                        //then dont download it
                        if (iObjecstsIds.contains(id) || user.trash.imageObjectsIDs.containsKey(id)) {//object exists
                        } else {
                            downloadImageObject(id);
                        }

                    }

                }

                if (isAndroidWallPaper) {
                    for (String id : user.myBackgroundsIDs.values()) {

                        if (bgObjecstsIds.contains(id) || user.trash.backgroundsIDs.containsKey(id)) {
                        } else {
                            downloadBgObject(id);
                        }

                    }

                }

                // Sound clips are synced for both paths, with the same skip rule of already held
                // or in trash.
                for (String id : user.mySoundClipsIDs.values()) {


                    if (clipIds.contains(id) || user.trash.soundClipsIDs.containsKey(id)) {
                    } else {
                        downloadSoundClip(id);
                    }

                }


            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });

    }


    public void downloadImageObject(String id) {

        basePaths.getNodePath(basePaths.ImageObjects, "Objects", id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                ImageObject io = dataSnapshot.getValue(ImageObject.class);

                // A null object is reported as a connection problem, though a missing id in the
                // database would produce the same message.
                if (io == null) {

                    toast("Check your internet connection and try again");
                } else {

                    downloadImageObject(io);

                }


            }


            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }


    public void downloadBgObject(String id) {
        basePaths.getNodePath(basePaths.Backgrounds, "Objects", id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                BackgroundObject io = dataSnapshot.getValue(BackgroundObject.class);
                if (io == null) {
                    toast("Check your internet connection and try again");
                } else {

                    downloadBackgroundObject(io);

                }


            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }


    public void downloadSoundClip(String id) {
        basePaths.getNodePath(basePaths.SoundClips, "Objects", id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                SoundClip io = dataSnapshot.getValue(SoundClip.class);
                if (io == null) {
                    toast("Check your internet connection and try again");
                } else {
                    downloadSoundClipObject(io);
                }


            }


            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }


    public void downloadVoiceFilter(String id) {

        basePaths.getNodePath(basePaths.VoiceFilters, "Objects", id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                DuckyDspObj io = dataSnapshot.getValue(DuckyDspObj.class);
                if (io == null) {
                    toast("Check your internet connection and try again");
                } else {
                    downloadVoiceFilterObject(io);
                }


            }



            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });


    }

    public float DpToPixel(float dp) {

        // Converts dp to pixels against the 160 dpi baseline, for example 10 dp at 480 dpi gives
        // 10 × 3 = 30 px.
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);

    }


    public void requestReadWritepermision(){

        Permissions.check(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, "Please provide File permission so this app can save your drawings ..."
                ,new Permissions.Options()
                        .setRationaleDialogTitle("Info")
                        .setSettingsDialogTitle("Warning"),new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        // The result is stored so other screens can check the permission without
                        // asking again.
                        tinydb.putBoolean("readWritePermisionGranted",true);
                    }
                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                      tinydb.putBoolean("readWritePermisionGranted",false);
                    }
                });
    }



    public void requestMicPermision(){

        Permissions.check(this, new String[]{Manifest.permission.RECORD_AUDIO}, "Provide Mic " +
                "permission so you can record your voice into your cartoons",new Permissions.Options()
                .setRationaleDialogTitle("Info")
                .setSettingsDialogTitle("Warning"), new PermissionHandler() {
            @Override
            public void onGranted() {
                // Only a grant is stored; a denial leaves any earlier stored value unchanged.
                tinydb.putBoolean("micPermisionGranted",true);
            }
            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {

            }
        });
    }




}
