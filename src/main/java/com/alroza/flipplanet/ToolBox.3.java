package com.alroza.flipplanet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.anjlab.android.iab.v3.BillingProcessor;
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
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.GenericTypeIndicator;
import com.firebase.client.ValueEventListener;
import com.jess.ui.TwoWayGridView;
import com.sephiroth.hlistview.widget.HListView;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.wasabeef.blurry.Blurry;

public class ToolBox extends Activity implements BillingProcessor.IBillingHandler {
    BasePaths basePaths;
    Context context;
    String imageObjsAssetPath, bgsAssetPath;
    ImageButton expandImageObjectBtn ;
    ImageButton addImageObjectBtn ;
    ImageButton shopImageObjectBtn;
    public boolean showingCloudImageObjects = false; LoaderImageObjects cloudImageObjectsLoader;
    ImageButton addBackgroundBtn;
    ImageButton shopBackgroundBtn;
    ImageButton expandBackgroundsBtn;
    public boolean showingCloudBgObjects = false; LoaderBackgroundObjects cloudBgObjectsLoader ;

    ImageButton addSoundCLipBtn;
    ImageButton shopSoundCLipBtn;
    ImageButton expandSoundClipBtn;
    public boolean showingCloudSclipsObjects = false;  LoaderSoundClipObjects cloudSoundClipsLoader;

    ImageButton addVoiceFilterBtn;
    ImageButton shopVoiceFilterBtn;
    ImageButton expandVoiceFilterBtn;
    public boolean showingCloudVoiceFilters = false;  LoaderVoiceFilters cloudVoiceFilterLoader;

    public ArrayList<Boolean> playingFilterList;
    int lastplayedIndexFilter ;
    int playingIndexFilters;

    TinyDB tinydb;
    ArrayList<String> iObjecstsIds;
    HashMap<String,ImageObject> iObjecstsMap;
    int maxnumiObjects;

    ArrayList<String> bgObjecstsIds;
    HashMap<String,BackgroundObject> bgObjecstsMap;
    int maxnumBgs;

    public TwoWayGridView clipGridView;
    ArrayList<String> clipIds;
    HashMap<String, SoundClip> clipsMap;
    int maxnumSoundClips; public ArrayList<Boolean> layerPlayingClips;

    ArrayList<String> dspIds;
    HashMap<String,DuckyDspObj> dspObjMap;
    int maxnumVoiceFilters;

    public HListView imageObjHList;
    public HListView bgHlist; public HListView filtersHlist;

    public ImageObjsAdapter objectsGridAdapter;
    public BackgroundsAdapter backgroundsAdapter;
    public SoundClipsAdapter soundClipsAdapter;
    public VoiceFiltersAdapter voiceFiltersAdapter;

    int lastplayedLayerIndexClips;
    int playingLayerIndexClips;

    Bitmap previewImage;



    /**
     * Shows another user's published tools in place of the local ones; a null ID or missing user
     * record leaves the views unchanged.
     */
    public void showExternalUserObjects(String theUserId){

        if(theUserId == null){
            return;
        }
        hideAllActionButtons();

        //users
        basePaths.getNodePath(basePaths.Users,theUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User targetUser = dataSnapshot.getValue(User.class);
                if(targetUser == null){
                    return;
                }

                // Wait until all cloud loaders have been created
                while(cloudImageObjectsLoader == null || cloudBgObjectsLoader == null|| cloudSoundClipsLoader == null|| cloudVoiceFilterLoader == null) {

                }


                // Each showing flag is set just before its loader is asked to fetch, so the flag
                // is already true when that category's cloud load starts.
                showingCloudImageObjects = true;
                // User records keep the tool IDs as map values, while toon records keep them as
                // map keys (see showToonTools), so each source is read differently.
                ArrayList<String> iObIds = new ArrayList<String>(targetUser.myImageObjectsIDs.values());
                cloudImageObjectsLoader.loadQuestions(iObIds,LoaderImageObjects.STORE_ALL);
                showingCloudBgObjects = true;
                ArrayList<String> bgIds = new ArrayList<String>(targetUser.myBackgroundsIDs.values());
                cloudBgObjectsLoader.loadObjects(bgIds,LoaderImageObjects.STORE_ALL);
                showingCloudSclipsObjects = true;
                ArrayList<String> clipIds = new ArrayList<String>(targetUser.mySoundClipsIDs.values());
                cloudSoundClipsLoader.loadObjects(clipIds,LoaderImageObjects.STORE_ALL);
                showingCloudVoiceFilters = true;
                ArrayList<String> fIds = new ArrayList<String>(targetUser.myVoiceFiltersIDs.values());
                cloudVoiceFilterLoader.loadObjects(fIds,LoaderImageObjects.STORE_ALL);

                // The toast appears only when all four lists are empty; one tool in any category
                // is enough to suppress it.
                boolean noTools = iObIds.isEmpty() && bgIds.isEmpty() && clipIds.isEmpty() && fIds.isEmpty();
                if(noTools){
                    toast(targetUser.name + " doesn't have any tools yet");
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }
    /**
     * Shows the tools used by one toon; a null ID or missing toon record leaves the views
     * unchanged.
     */
    public void showToonTools(String theToonId){

        if(theToonId == null){
            return;
        }
        hideAllActionButtons();

        basePaths.getNodePath(basePaths.Questions, "QuestionObjects").child(theToonId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Question toon = dataSnapshot.getValue(Question.class);
                if(toon == null){
                    return;
                }
                // This expects all four cloud loaders to exist already; they are created on
                // background threads by the load* methods.
                showingCloudImageObjects = true;
                // Toon records key their tool maps by ID, so the keys, not the values, are the IDs
                // to fetch.
                ArrayList<String> iObId = new ArrayList<String>(toon.imageObjects.keySet());
                cloudImageObjectsLoader.loadQuestions(iObId, LoaderImageObjects.STORE_ALL);
                showingCloudBgObjects = true;
                ArrayList<String> bgIds = new ArrayList<String>(toon.backgroundObjects.keySet());
                cloudBgObjectsLoader.loadObjects(bgIds,LoaderImageObjects.STORE_ALL);
                showingCloudSclipsObjects = true;
                ArrayList<String> clipIds = new ArrayList<String>(toon.soundCLips.keySet());
                cloudSoundClipsLoader.loadObjects(clipIds,LoaderImageObjects.STORE_ALL);
                showingCloudVoiceFilters = true;
                ArrayList<String> fIds = new ArrayList<String>(toon.voiceFilters.keySet());
                cloudVoiceFilterLoader.loadObjects(fIds,LoaderImageObjects.STORE_ALL);



            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
}
    /**
     * INVISIBLE keeps each button's layout space, so the rows don't shift while cloud items are
     * shown.
     */
    public void hideAllActionButtons() {

        addImageObjectBtn.setVisibility(View.INVISIBLE);
        shopImageObjectBtn.setVisibility(View.INVISIBLE);
        expandImageObjectBtn.setVisibility(View.INVISIBLE);

        addBackgroundBtn.setVisibility(View.INVISIBLE);
        shopBackgroundBtn.setVisibility(View.INVISIBLE);
        expandBackgroundsBtn.setVisibility(View.INVISIBLE);

        addSoundCLipBtn.setVisibility(View.INVISIBLE);
        shopSoundCLipBtn.setVisibility(View.INVISIBLE);
        expandSoundClipBtn.setVisibility(View.INVISIBLE);

        addVoiceFilterBtn.setVisibility(View.INVISIBLE);
        shopVoiceFilterBtn.setVisibility(View.INVISIBLE);
        expandVoiceFilterBtn.setVisibility(View.INVISIBLE);
    }
    public void setSmoothBgOnListViews() {


        // The drawing cache is enabled only long enough to copy it; createBitmap makes a separate
        // bitmap, so the copy outlives the cache once it is disabled.
        filtersHlist.setDrawingCacheEnabled(true);
        Bitmap bitmap =  Bitmap.createBitmap(filtersHlist.getDrawingCache());
        filtersHlist.setDrawingCacheEnabled(false);

        //Set blur options and show
        ImageView view = (ImageView) findViewById(R.id.image_view_for_the_bg);
        // Radius 25 with sampling 2 blurs a half-size copy, which is cheaper than blurring at full
        // size.
        Blurry.with(context)
                .radius(25)
                .sampling(2)
                .from(bitmap)
                .into(view);



        // One Drawable instance is shared as the background of all four list views.
        Drawable blurredBg = view.getDrawable();

        // The helper ImageView only carries the blurred result and is hidden once its drawable is
        // taken.
        view.setVisibility(View.GONE);
        imageObjHList.setBackground(blurredBg);
        bgHlist.setBackground(blurredBg);
        clipGridView.setBackground(blurredBg);
        filtersHlist.setBackground(blurredBg);
    }

    public void loadImageObjects(){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // Get local data
                loadImageObjectsMap();
                // The count is taken only after the map is rebuilt, so it matches the list the
                // adapter positions are built from.
                maxnumiObjects = iObjecstsIds.size();
                objectsGridAdapter = new ImageObjsAdapter(context, getItemsImageObjs());
                // The cloud loader is assigned on the background thread; the show* methods read it
                // later.
                cloudImageObjectsLoader = new LoaderImageObjects(ToolBox.this);


                // Attaching the adapter touches a view, so it is posted to the main thread.
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        imageObjHList.setAdapter(objectsGridAdapter);
                    }
                });
            }
        });


    }

    public void loadImageObjectsMap(){
        iObjecstsIds = tinydb.getListString("imageObjectsIds");
        iObjecstsMap = new HashMap<>();
        // An empty ID list leaves the map empty. A repeated ID keeps both list positions, and both
        // resolve to the single map entry.
        if(!iObjecstsIds.isEmpty()) {
            for (String iOid:
                 iObjecstsIds) {
                ImageObject imo = tinydb.getObject(iOid,ImageObject.class);
                iObjecstsMap.put(iOid,imo);
            }
        }
    }
    public void showMylocalImageObjects(){
        maxnumiObjects = iObjecstsIds.size();
        objectsGridAdapter.clear();
        objectsGridAdapter.addAll(getItemsImageObjs());
    }

    /**
     * index is a position in iObjecstsIds; every stored ID needs a matching map entry, or
     * currentIo is null here.
     */
    public String getIoPath(int index){
        String id = iObjecstsIds.get(index);
        ImageObject currentIo =  iObjecstsMap.get(id);
        String path = currentIo.imagePath;
        return path;
    }
    public ImageObject getIoObject(int index){
        String id = iObjecstsIds.get(index);
        ImageObject currentIo =  iObjecstsMap.get(id);
        return currentIo;
    }
    /**
     * Cloud indexes count into the loader's adaptiveList, not into the local ID list, so a
     * position must be paired with whichever list the view is showing.
     */
    public ImageObject getCloudIoObject(int index){
        String id = cloudImageObjectsLoader.adaptiveList.get(index);
        ImageObject currentIo = cloudImageObjectsLoader.imageObjects.get(id);
        return  currentIo;
    }
    public void getAllQuestions(){
        final Firebase db = basePaths.getNodePath(basePaths.Questions, "QuestionObjects");
        db.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                db.removeEventListener(this);
                HashMap<String,String> qIds = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String,String>>(){});
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

    }




    public void loadBackgrounds(){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // Get local data
                loadBgObjectsMap();
                maxnumBgs = bgObjecstsIds.size();
                backgroundsAdapter = new BackgroundsAdapter(context, getItemsBgs());
                cloudBgObjectsLoader = new LoaderBackgroundObjects(ToolBox.this);


                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        bgHlist.setAdapter(backgroundsAdapter);
                    }
                });
            }
        });


    }

    public void loadBgObjectsMap(){
        bgObjecstsIds = tinydb.getListString("BgObjectsIds");
        bgObjecstsMap = new HashMap<>();
        if(!bgObjecstsIds.isEmpty()) {
            for (String iOid:
                    bgObjecstsIds) {
                BackgroundObject imo = tinydb.getObject(iOid,BackgroundObject.class);
                bgObjecstsMap.put(iOid,imo);
            }
        }
    }
    public void showMylocalBgObjects(){
        maxnumBgs = bgObjecstsIds.size();
        backgroundsAdapter.clear();
        backgroundsAdapter.addAll(getItemsBgs());
    }

    public String getBgPath(int index){
        String id = bgObjecstsIds.get(index);
        BackgroundObject currentobj =  bgObjecstsMap.get(id);
        return currentobj.imagePath;
    }
    public BackgroundObject getBgObject(int index){
        String id = bgObjecstsIds.get(index);
        BackgroundObject currentobj =  bgObjecstsMap.get(id);
        return currentobj;
    }
    public BackgroundObject getCloudBgObject(int index){
        String id = cloudBgObjectsLoader.adaptiveList.get(index);
        BackgroundObject currentobj = cloudBgObjectsLoader.objects.get(id);
        return  currentobj;
    }


    public void loadSoundClips(){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                clipIds = tinydb.getListString("clipIDs");
                clipsMap = new HashMap<>();
                layerPlayingClips = new ArrayList<>();
                for (String id: clipIds
                     ) {
                    SoundClip sc = tinydb.getObject(id,SoundClip.class);
                    clipsMap.put(id,sc);
                }
                maxnumSoundClips = clipIds.size();
                soundClipsAdapter = new SoundClipsAdapter();
                soundClipsAdapter.addAll(getItemsSoundClips());
                cloudSoundClipsLoader = new LoaderSoundClipObjects(ToolBox.this);


                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        clipGridView.setAdapter(soundClipsAdapter);
                          // -1 is outside every valid position and stands for no clip played yet;
                          // these reset together with the new adapter.
                          lastplayedLayerIndexClips = -1;
                         playingLayerIndexClips = 0;
                    }
                });
            }
        });
    }
    public void showMyLocalSoundClipObjects(){
        maxnumSoundClips = clipIds.size();
        soundClipsAdapter.clear();
        // Cleared before addAll, because getItemsSoundClips appends one entry per clip.
        layerPlayingClips.clear();
        soundClipsAdapter.addAll(getItemsSoundClips());
    }

    public String getSoundPath(int index){
        String id = clipIds.get(index);
        SoundClip currentobj =  clipsMap.get(id);
        return currentobj.soundPath;
    }
    public SoundClip getSoundClip(int index){
        String id = clipIds.get(index);
        return  clipsMap.get(id);
    }
    public SoundClip getCloudScObject(int index){
        String id = cloudSoundClipsLoader.adaptiveList.get(index);
        SoundClip curObj = cloudSoundClipsLoader.objects.get(id);
        return  curObj;
    }

    public void loadVoiceFilters(){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // Get local data
                dspIds = tinydb.getListString("CustomDspObjectsIds");
                dspObjMap = new HashMap<>();
                playingFilterList = new ArrayList<>();
                for (String id: dspIds
                     ) {
                    DuckyDspObj sc = tinydb.getObject(id,DuckyDspObj.class);
                    dspObjMap.put(id,sc);
                }
                maxnumVoiceFilters = dspIds.size();
                voiceFiltersAdapter = new VoiceFiltersAdapter();
                cloudVoiceFilterLoader  = new LoaderVoiceFilters(ToolBox.this);
                voiceFiltersAdapter.addAll(getItemsVoiceFilters());

                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        filtersHlist.setAdapter(voiceFiltersAdapter);
                        // Same reset as for sound clips: -1 means no filter played yet.
                        lastplayedIndexFilter = -1;
                        playingIndexFilters = 0;
                    }
                });
            }
        });

    }
    public void showMyLocalVoiceFilterObjects(){
        maxnumVoiceFilters = dspIds.size();
        voiceFiltersAdapter.clear();
        // Cleared before addAll, because getItemsVoiceFilters appends one entry per filter.
        playingFilterList.clear();
        voiceFiltersAdapter.addAll(getItemsVoiceFilters());
    }

    public DuckyDspObj getDspObj(int index){
        String dspObjId = dspIds.get(index);
        DuckyDspObj dspObj = dspObjMap.get(dspObjId);
        return dspObj;
    }
    public DuckyDspObj getCloudVfObject(int index){
        String id = cloudVoiceFilterLoader.adaptiveList.get(index);
        DuckyDspObj curObj = cloudVoiceFilterLoader.objects.get(id);
        return  curObj;
    }






    /**
     * Adapter items are positions 0..n-1 into iObjecstsIds, not the IDs themselves; three stored
     * IDs give [0, 1, 2].
     */
    private ArrayList<Integer> getItemsImageObjs(){
        ArrayList<Integer> al = new ArrayList<>();
        for (int i = 0; i < iObjecstsIds.size(); i++){
            al.add(Integer.valueOf(i));
        }
        return al;
    }
    private ArrayList<Integer> getItemsBgs(){
        ArrayList<Integer> al = new ArrayList<>();
        for (int i = 0; i < bgObjecstsIds.size(); i++){
            al.add(Integer.valueOf(i));
        }
        return al;
    }
    /**
     * Adds one false per clip to layerPlayingClips as well, so that list lines up with the
     * positions only if it was empty beforehand, as showMyLocalSoundClipObjects ensures by
     * clearing it first.
     */
    private ArrayList<Integer> getItemsSoundClips(){
        ArrayList<Integer> al = new ArrayList<>();
        for (int i = 0; i < clipIds.size(); i++){
            al.add(Integer.valueOf(i));
            layerPlayingClips.add(false);
        }
        return al;
    }
    /**
     * Also appends one false per filter to playingFilterList, so that list must be cleared first
     * to stay index-aligned with dspIds.
     */
    private ArrayList<Integer> getItemsVoiceFilters(){
        ArrayList<Integer> al = new ArrayList<>();
        for (int i = 0; i < dspIds.size(); i++){
            al.add(Integer.valueOf(i));
            playingFilterList.add(false);
        }
        return al;
    }



    //assets
    private ArrayList<String> getStampPathsInAssets(){
        AssetManager am = getAssets();
        String[] stampPathArray = null;
        try {
            stampPathArray = am.list(imageObjsAssetPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ArrayList<String> stampPaths = new ArrayList<String>(Arrays.asList(stampPathArray));
        return stampPaths;
    }
    private ArrayList<String> getbackgroundPathsInAssets(){
        AssetManager am = getAssets();
        String[] backgroundPathArray = null;
        try {
            backgroundPathArray = am.list(bgsAssetPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ArrayList<String> backgroundPaths = new ArrayList<String>(Arrays.asList(backgroundPathArray));
        return backgroundPaths;
    }
    /**
     * Integer division: 1080x720 with factor 4 gives 270x180. A factor of 0 throws
     * ArithmeticException, and a factor larger than a side gives a 0 size, which
     * createScaledBitmap rejects.
     */
    public Bitmap resizeBitmap(Bitmap bm, int factor){

        int width = bm.getWidth();

        int height = bm.getHeight();

        int scaledWidth = width / factor;

        int scaledHeight = height / factor;

        Bitmap scaledBm = Bitmap.createScaledBitmap(bm, scaledWidth, scaledHeight, false);


        return  scaledBm;
    }
    /**
     * Takes height before width, the reverse of createScaledBitmap's argument order, so callers
     * must pass (bm, height, width).
     */
    public static Bitmap resizeBitmap(Bitmap bm, int Height, int Width){

        Bitmap scaledBm = Bitmap.createScaledBitmap(bm, Width, Height, false);


        return  scaledBm;
    }
    /**
     * Returns null when the asset can't be opened; decodeStream also gives null for data it can't
     * decode.
     */
    public Bitmap getAssetStamp(String fileName){
        AssetManager assetManager = context.getAssets();
        InputStream istr = null;
        Bitmap bitmap = null;
        try {
           istr = assetManager.open("spen_sdk_resource_stamp/" + fileName);
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
            e.printStackTrace();
            return  null;
        }
        return bitmap;
    }
    /**
     * Same contract as getAssetStamp, read from the background asset folder.
     */
    public Bitmap getAssetBackground(String fileName){
        AssetManager assetManager = context.getAssets();
        InputStream istr = null;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open("spen_sdk_resource_background/" + fileName);
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
            e.printStackTrace();
            return  null;
        }
        return bitmap;
    }

    public void showImagePreviewDialog(final String previewPath){

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        dialog.setContentView(R.layout.tool_box_image_preview_dialog);
        FrameLayout holder = (FrameLayout) dialog.findViewById(R.id.image_preview_holder);
        ImageView preview = (ImageView) dialog.findViewById(R.id.image_preview);

        // Stored images are checked first; assets are a fallback chosen by substring, and a path
        // containing both "stamp" and "background" goes to the stamp folder.
        previewImage = tinydb.getImage(previewPath);
        if(previewImage == null) {
            if (previewPath.contains("stamp")) {
                previewImage = getAssetStamp(previewPath);
            } else if(previewPath.contains("background")){
                previewImage = getAssetBackground(previewPath);
            }
        }

        previewImage = addShadowA(previewImage);
        int w = previewImage.getWidth();
        int h = previewImage.getHeight();

        preview.setImageBitmap(previewImage);

        // Recycles whatever previewImage holds when the dialog closes, since that field is shared
        // by every preview.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
               recycleBitmap(previewImage);
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Window attributes are applied after show() so the dialog is sized to wrap its content.
        dialog.show();
        dialog.getWindow().setAttributes(lp);


    }





        /**
         * Only the two exact, case-sensitive names match; a null user name is never allowed.
         */
        public boolean isSpeciallyAllowed(){
        String userName = getCurrentUserName();
            if(userName == null){
                return false;
            }
        return userName.equals("sampleowner") || userName.equals("creator");
        }



}
