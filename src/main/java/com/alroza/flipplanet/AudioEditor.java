/*
 * Lets the user record, import, cut, paste and re-level audio layers for a stored toon, then
 * preview them with its frames as a video. onCreate loads the Toon object from TinyDB and builds
 * three adapters: audio layers, voice filters and sound clips. It then mixes the existing layers
 * with SoX in the background, and only after that renders the frames plus a blank track into a
 * preview MP4 through FfmpegController. A recording runs on RecordingThread while the preview
 * video plays; filter switches and clip taps are stamped against a StopWatch and applied
 * afterwards through the Example effector and SoxSoundWrapper. Layer paths, volumes and compile
 * flags live on the shared Toon.Sound object s, which is written back to TinyDB after edits and in
 * onDestroy.
 */
package com.alroza.flipplanet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.VideoView;

import androidx.collection.LruCache;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.SoundPoolPlayer;
import com.alroza.flipplanet.util.SoxSoundWrapper;
import com.alroza.flipplanet.util.StopWatch;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.example.hellojni.TypeCast;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.android.glass.sample.waveform.WaveformView;
import com.jni.bitmap_operations.JniBitmapHolder;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nineoldandroids.animation.Animator;
import com.pheelicks.visualizer.VisualizerView;
import com.pheelicks.visualizer.renderer.LineRenderer;
import com.pierfrancescosoffritti.youtubeplayer.player.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView;
import com.ringdroid.RingdroidSelectActivity;

import de.ankri.views.AutoScaleTextView;
import de.passsy.holocircularprogressbar.HoloCircularProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import net.sourceforge.sox.SoxController;

import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.MediaDesc;
import org.ffmpeg.android.ShellUtils;
import org.fmod.effects.Example;

import simplesound.pcm.PcmAudioHelper;
import simplesound.pcm.WavAudioFormat;

/**
 * Implements IBillingHandler so the BillingProcessor built in onCreate reports purchase results
 * here. onProductPurchased grants whichever feature purchasedItem names.
 */
public class AudioEditor extends Activity implements BillingProcessor.IBillingHandler {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. BUY_TOOL is
     * handled before the RESULT_OK check, so the grids reload even when the store screen is
     * cancelled.
     */
    int PICK_SOUND_FROM_FILE = 100;
    int CUT_AUDIO_LAYER = 200;
    int PASTE_AUDIO_LAYER = 300;
    int PICK_SOUND_CLIP = 400;
    int EDIT_FILTERS = 500;
    int BUY_TOOL = 600;
    /**
     * Index of the next frame that playAnimationWithRawFrames shows. It is set back to 0 once the
     * last frame has been shown.
     */
    int currentAnimFrame;
    Context mContext;
    Activity activity;
    HoloCircularProgressBar pBar;
    GridView filtersGridView, miniClipsGridView;
    ImageButton fromStoreBtn, chooseEffect, doneButton, fromFileBtn, fromMicBtn, recordingTooggler, alienEffectBtn, monsterEffectBtn, fanEffectBtn, smurfEffectBtn, walkietalkieEffectBtn, underwaterEffectBtn, robotEffectBtn, jiantEffectBtn, chimpEffectBtn, beeEffectBtn, churchEffectBtn, kidEffectBtn, caveEffectBtn, drunkEffectBtn, minionEffectBtn, radioEffectBtn;
    ToggleButton alienEffectTog, monsterEffectTog, fanEffectTog, smurfEffectTog, walkietalkieEffectTog, underwaterEffectTog, robotEffectTog, jiantEffectTog, chimpEffectTog, beeEffectTog, churchEffectTog, kidEffectTog, caveEffectTog, drunkEffectTog, minionEffectTog, radioEffectTog;
    ImageView canvasCurtain, playPreview, redDotView, showClipsBtn, showFiltersBtn, playingBtn;
    FrameLayout fromFileFrame, fromMicFrame, fromStoreFrame, playBtnHolder, showClipsHolder, showFiltersHolder, recordingToogglerFrame;
    LinearLayout audioInputSection, revealGridSection, effectsSection, bottomSectionFront;
    HorizontalScrollView effectsButtonsScrollV;
    VideoView videoView;
    /**
     * closeOrOpenEffectsAnimRunning and hideOrShowAnimRunning are true only while the bottom panel
     * slides, and most click handlers return early while either is set. choosingEfect tracks
     * whether the effects drawer is open, and closeOrOpenEffectsSection flips it. aboutToRecordAud
     * makes the next playVideo start a recording.
     */
    PopupMenu popupMenu; Boolean closeOrOpenEffectsAnimRunning = false,justVideoPlayingWOrecording,aLayerPlayingBeforeIntent, aboutToCancelPlayingVideo, aboutToRecordAud, choosingEfect =false, clipBtnIsPressed,filterBtnPressed;
    View depthView;
    Space revealGridSectionPlaceHolder;
    /**
     * toonO is the persisted toon, and s and f are its sound and frames objects. Changes made
     * through s (layer paths, volumes, compile flags) are written out whenever saveToonObject
     * stores toonO.
     */
    TinyDB tinydb; String toonID, toonName; public Toon toonO; public Toon.Frames f; public Toon.Sound s;
    Bitmap frame, initialTvCoverBm; float myBankTotal;
    /**
     * recordSessionCount is increased each time a recording is about to start, so a delayed stop
     * can check that it still belongs to the current session. lastplayedLayerIndex stays -1 until
     * some layer has been played.
     */
    int recordSessionCount, lastplayedLayerIndex; Boolean recording = false; Boolean hideOrShowAnimRunning = false;
    /**
     * playingLayerIndex is the layer whose row shows the stop icon. It indexes layerPlaying, and
     * mediaPlayerOncomplete clears that entry.
     */
    AudioManager audioManager; GoogleCardsAdapterSwipe auxLayersAdapter; int playingLayerIndex;
    /**
     * Timelines for a single recording: each entry pairs a StopWatch reading with a filter change
     * or a tapped clip. startRecording creates both lists fresh.
     */
    ArrayList<Example.EffectAndTime> effectsAndTimes; ArrayList<ClipsAndTime> clipsAndTimes;
    /**
     * trashedLayerList holds paths removed from the list view but not yet removed from s.
     * layerPlaying and reversedNumbers run parallel to s.auxLayerPathList. activeFilterList runs
     * parallel to dspIds, and the click handler keeps at most one entry true.
     */
    ArrayList<String> trashedLayerList, dspIds, clipIds; ArrayList<Boolean> layerPlaying, activeFilterList; ArrayList<Integer> reversedNumbers;
    /**
     * waveViewShowing flips on every hideOrShowSoundWave call. thisRecordingCancelled makes the
     * recording thread delete its WAV instead of handing it to the effects.
     */
    FfmpegController mPegFactory; Timer animationTimer; Boolean waveViewShowing = false, thisRecordingCancelled = false;
    private SoxSoundWrapper soxW;
    private RecordingThread mRecordingThread;
    private WaveformView mWaveformView;
    /**
     * mBufferSize is in bytes as returned by AudioRecord.getMinBufferSize, while mAudioBuffer
     * holds 16-bit samples, so it gets half that count.
     */
    private short[] mAudioBuffer; private int mBufferSize;
    private String mDecibelFormat;
    Example soundEffector; StopWatch stopWatch;
    private TypeCast typeCastNative;
    /**
     * usedStartFilterIndex keeps the filter that was active when a recording began, or -1 for
     * none, so its use can be logged. maxOutPutCount is the number of FFmpeg completions the
     * preview build waits for.
     */
    int selectedEffectID,usedStartFilterIndex,maxOutPutCount;
    /**
     * pasteAudioIndex remembers the layer chosen as the paste target. currentOutputCount counts
     * FFmpeg completions toward maxOutPutCount.
     */
    int previousEffectID, pasteAudioIndex, currentOutputCount;
    /**
     * maxnum is the item value the next appended layer row receives. initialGridHeight caches the
     * filter grid height the first time a slide needs it; 0 means it has not been measured yet.
     */
    private int  maxnum, maxnumFilters, maxnumSoundClips,screenWidth, screenHeight, initialGridHeight,activeFilterIndex, publishedToonCount;
    /**
     * Frames copied into native memory by loadJniFramesIntoArray. clearJniFrames frees them, and
     * onDestroy calls it.
     */
    ArrayList<JniBitmapHolder> animationFrames;
    /**
     * clipBoardAudClip is the path waiting to be pasted; while it is an empty string, every layer
     * row hides its paste button. buildLog collects FFmpeg output lines once more than 30 have
     * arrived.
     */
    String purchasedItem, clipBoardAudClip,recordedLayerPath, buildLog ="";
    int logCount = 0;
    /**
     * dspObjMap resolves a filter ID from dspIds to the DuckyDspObj stored in TinyDB under that
     * ID.
     */
    SwipeListView audioLayersLV; BillingProcessor bp; HashMap<String, DuckyDspObj> dspObjMap;
    VoiceFiltersAdapter voiceFiltersAdapter; SoundClipsAdapter soundClipsAdapter;HashMap<String, SoundClip> clipsMap;
    SoundPoolPlayer sp;
    /**
     * layerEverDeleted makes the next added layer rebuild the whole list instead of appending one
     * row.
     */
    Boolean previewPlaying, checkingIfOldVidExists,layerEverDeleted;
    SoundClip copiedClip;
    MediaPlayer mediaPlayer, animPreviewMediaPlayer, soundClipPlayer;
    /**
     * passedFreeLimit is written by the background job in updateAudioEditorUsageLog.
     * voiceFiltersAllowed decides whether the panel slide distance includes the filter grid
     * height.
     */
    Boolean activityOn, passedFreeLimit, voiceFiltersAllowed;
    /**
     * The same rate is used by AudioRecord and by the WAV header in convertRawToWav, so changing
     * one without the other would change the playback speed of recordings.
     */
    private static final int SAMPLING_RATE = 44100;
    BasePaths basePaths;
    private byte[] audioBufferByte;

    /**
     * Wires the views, loads the toon and its lists, then starts background work. The filter and
     * clip adapters and soundEffector must exist before setListeners runs, because it registers
     * listeners on the grids and on the effector.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_editor);
        mContext = getApplicationContext();
        tinydb = new TinyDB(mContext);
        basePaths = new BasePaths();
        // The processor gets this activity as its handler, and onActivityResult offers every
        // result to it before anything else.
        bp = BillingProcessor.newBillingProcessor(this, null, this);
        bp.initialize();
        myBankTotal = tinydb.getFloat("myBankTotal");
        // The cached screen size is used later to size the dialogs.
        getScreenDimensions();

        activity = this;
        depthView = findViewById(R.id.depth_view);

        recordingTooggler = (ImageButton) findViewById(R.id.record_or_addlayer);
        fromFileBtn = (ImageButton) findViewById(R.id.pic_from_my_collection);
        fromMicBtn = (ImageButton) findViewById(R.id.from_mic);
        fromStoreBtn = (ImageButton) findViewById(R.id.from_store);
        playPreview = (ImageView) findViewById(R.id.playBtn);
        canvasCurtain = (ImageView) findViewById(R.id.canvas_curtain);
        redDotView = (ImageView) findViewById(R.id.recording_indicator);
        chooseEffect = (ImageButton) findViewById(R.id.choose_effect);
        showClipsBtn = (ImageButton) findViewById(R.id.aux_clipboard);
        showFiltersBtn = (ImageButton) findViewById(R.id.show_filters);
        doneButton = (ImageButton) findViewById(R.id.doneBtn);
        recordingToogglerFrame = (FrameLayout) findViewById(R.id.record_or_addlayer_frame);
        fromFileFrame = (FrameLayout) findViewById(R.id.pic_from_my_collection_frame);
        fromMicFrame = (FrameLayout) findViewById(R.id.from_mic_frame);
        fromStoreFrame = (FrameLayout) findViewById(R.id.from_store_frame);
        playBtnHolder = (FrameLayout) findViewById(R.id.play_Btn_holder);
        bottomSectionFront = (LinearLayout) findViewById(R.id.audio_bottom_section_front);
        audioInputSection = (LinearLayout) findViewById(R.id.audio_sources_holder);
        revealGridSection = (LinearLayout) findViewById(R.id.reveal_grids_section);
        effectsSection = (LinearLayout) findViewById(R.id.effects_section_Holder);
        showClipsHolder = (FrameLayout) findViewById(R.id.aux_clipboard_section);
        showFiltersHolder = (FrameLayout) findViewById(R.id.show_filters_holder);
        revealGridSectionPlaceHolder = (Space) findViewById(R.id.reveal_grids_section_placeholder);
        robotEffectBtn = (ImageButton) findViewById(R.id.robot_effect_btn);
        jiantEffectBtn = (ImageButton) findViewById(R.id.jiant_effect_btn);
        chimpEffectBtn = (ImageButton) findViewById(R.id.chimp_effect_btn);
        monsterEffectBtn = (ImageButton) findViewById(R.id.monster_effect_btn);
        robotEffectTog = (ToggleButton) findViewById(R.id.robot_effect_toggler);
        jiantEffectTog = (ToggleButton) findViewById(R.id.jiant_effect_toggler);
        chimpEffectTog = (ToggleButton) findViewById(R.id.chimp_effect_toggler);
        monsterEffectTog = (ToggleButton) findViewById(R.id.monster_effect_toggler);
        caveEffectBtn = (ImageButton) findViewById(R.id.cave_effect_btn);
        drunkEffectBtn = (ImageButton) findViewById(R.id.drunk_effect_btn);
        alienEffectBtn = (ImageButton) findViewById(R.id.alien_effect_btn);
        minionEffectBtn = (ImageButton) findViewById(R.id.minion_effect_btn);
        caveEffectTog = (ToggleButton) findViewById(R.id.cave_effect_toggler);
        drunkEffectTog = (ToggleButton) findViewById(R.id.drunk_effect_toggler);
        alienEffectTog = (ToggleButton) findViewById(R.id.alien_effect_toggler);
        minionEffectTog = (ToggleButton) findViewById(R.id.minion_effect_toggler);
        radioEffectBtn = (ImageButton) findViewById(R.id.radio_effect_btn);
        beeEffectBtn = (ImageButton) findViewById(R.id.bee_effect_btn);
        underwaterEffectBtn = (ImageButton) findViewById(R.id.underwater_effect_btn);
        kidEffectBtn = (ImageButton) findViewById(R.id.kid_effect_btn);
        radioEffectTog = (ToggleButton) findViewById(R.id.radio_effect_toggler);
        beeEffectTog = (ToggleButton) findViewById(R.id.bee_effect_toggler);
        underwaterEffectTog = (ToggleButton) findViewById(R.id.underwater_effect_toggler);
        kidEffectTog = (ToggleButton) findViewById(R.id.kid_effect_toggler);
        churchEffectBtn = (ImageButton) findViewById(R.id.church_effect_btn);
        fanEffectBtn = (ImageButton) findViewById(R.id.fan_effect_btn);
        smurfEffectBtn = (ImageButton) findViewById(R.id.smurf_effect_btn);
        walkietalkieEffectBtn = (ImageButton) findViewById(R.id.walkieTalkie_effect_btn);
        churchEffectTog = (ToggleButton) findViewById(R.id.church_effect_toggler);
        fanEffectTog = (ToggleButton) findViewById(R.id.fan_effect_toggler);
        smurfEffectTog = (ToggleButton) findViewById(R.id.smurf_effect_toggler);
        walkietalkieEffectTog = (ToggleButton) findViewById(R.id.walkieTalkie_effect_toggler);
        pBar = (HoloCircularProgressBar) findViewById(R.id.build_Progress);
        filtersGridView = (GridView) findViewById(R.id.sound_filter_list);
        miniClipsGridView = (GridView) findViewById(R.id.sound_clips_list);
        videoView = (VideoView) findViewById(R.id.previewVideo);
        audioLayersLV = (SwipeListView) findViewById(R.id.audio_layer_swipe_list);
        effectsButtonsScrollV = (HorizontalScrollView) findViewById(R.id.effects_buttons_holder);
        // The layer list starts hidden. The first GoogleCardsAdapterSwipe.getView call makes it
        // visible, so it stays hidden while no rows exist.
        audioLayersLV.setVisibility(View.INVISIBLE);
        revealGridSection.setVisibility(View.GONE);
        revealGridSectionPlaceHolder.setVisibility(View.VISIBLE);

        // Initialize and prepare data object for Audio editing
        toonID = tinydb.getString("toonid");
        toonName = "Toon" + toonID;
        // The toon is looked up by the ID stored under "toonid", prefixed with "Toon". That key is
        // also what saveToonObject writes back to.
        toonO = tinydb.getObject(toonName, Toon.class);
        s = toonO.sound; f = toonO.frames;
        clipBoardAudClip = ""; purchasedItem ="";
        // Volumes are filled in before the layer adapter is built, since each row reads
        // s.layerVolumes at its index.
        preloadLayerVolumesifEmpty(); trashedLayerList = new ArrayList<>(); layerPlaying = new ArrayList<>(); reversedNumbers = new ArrayList<>();
        // The first frame image covers the video view until a preview starts playing.
        animationFrames = new ArrayList<>(); initialTvCoverBm = tinydb.getImage(f.framePathList.get(0));canvasCurtain.setImageBitmap(initialTvCoverBm);
        // reversedNumbers labels layers counting from the oldest. With 3 layers it becomes
        // [2,1,0], so rows 0, 1 and 2 read "Layer 3", "Layer 2" and "Layer 1", because new layers
        // are inserted at index 0.
        for (int i =0 ;  i< s.auxLayerPathList.size(); i++) {layerPlaying.add(false); reversedNumbers.add(i);} Collections.reverse(reversedNumbers);
        // maxnum starts at the layer count and is the value the next appended row gets.
        maxnum = s.auxLayerPathList.size();auxLayersAdapter = new GoogleCardsAdapterSwipe(mContext);
        auxLayersAdapter.addAll(getItemsswipe());  audioLayersLV.setAdapter(auxLayersAdapter);loadFiltersList(); loadMiniClipsList();
        publishedToonCount = tinydb.getInt("publishedToonsCount");
        recordSessionCount= 0;
        lastplayedLayerIndex = -1;
        playingLayerIndex = 0;
        currentAnimFrame= 0;
        // -1 in activeFilterIndex and usedStartFilterIndex means no voice filter is selected.
        selectedEffectID = previousEffectID = pasteAudioIndex = 0; activeFilterIndex = -1; usedStartFilterIndex = -1; initialGridHeight = 0 ; currentOutputCount = maxOutPutCount = 0;
        waveViewShowing = thisRecordingCancelled = recording = hideOrShowAnimRunning = layerEverDeleted = previewPlaying = checkingIfOldVidExists = aboutToRecordAud = aboutToCancelPlayingVideo = choosingEfect = closeOrOpenEffectsAnimRunning = justVideoPlayingWOrecording = aLayerPlayingBeforeIntent =  clipBtnIsPressed =filterBtnPressed = false;
        activityOn = true;
        voiceFiltersAllowed = true;

        // fetch wave view and compile needed resources
        mWaveformView = (WaveformView) findViewById(R.id.waveform_view);

        // add layer button to Show UI if any layers are present
        if (!s.auxLayerPathList.isEmpty()) recordingTooggler.setImageResource(R.drawable.ic_action_add_to_queue_48);
        audioManager = (AudioManager) mContext.getSystemService(AUDIO_SERVICE);

        // Example: if getMinBufferSize returns 3584 bytes, mAudioBuffer holds 1792 samples and
        // each read in RecordingThread asks for exactly that many.
        mBufferSize = AudioRecord.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mAudioBuffer = new short[mBufferSize / 2];
        audioBufferByte = new byte[mBufferSize];
        mDecibelFormat = "%1$.1f dB"; typeCastNative = new TypeCast();
        // soundEffector applies voice filters after a recording. After the filter editor has been
        // visited, onActivityResult replaces it with a new Example but keeps its completion
        // listener.
        soundEffector = new Example(mContext); effectsAndTimes = new ArrayList<>();soxW = new SoxSoundWrapper(mContext);

        // onActivityResult checks this flag after EDIT_FILTERS and resets it to false once it has
        // rebuilt the effector.
        tinydb.putBoolean("visitedFilterEditor", false);
        //compile frames and audio in background
        compileAudLayersInBackgroundIfAvailableAndThenCompileFrames();
        updateAudioEditorUsageLog();
        setListeners();
        setEffectsSectionListeners();
        // The tutorial prompt appears after 2 seconds, and only if it has never been shown on this
        // screen before.
        waitForSomeTimeShoVideoTutorial();
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Back first closes an open effects drawer, provided nothing is recording or animating. Only
     * otherwise does it return RESULT_OK and leave.
     */
    @Override
    public void onBackPressed() {
        if (!recording && choosingEfect && !closeOrOpenEffectsAnimRunning &&!hideOrShowAnimRunning ) {
            openOrCloseDrawer(true);
        }
        else
        {
            setResult(Activity.RESULT_OK, getIntent());
            super.onBackPressed();
        }
    }

    /**
     * All three players are stopped: the layer player, the preview audio and the clip player.
     */
    @Override protected void onPause() {  super.onPause(); stopSound(); stopSoundForVideoPreview();stopPlayingClip();}
    /**
     * activityOn is cleared so late FFmpeg callbacks and addNewAudioLayer do nothing. Billing, the
     * players and the sound pool are released, the FFmpeg and temp folders deleted, and bitmaps
     * and native frames freed. Pending layer deletions are committed before the toon is saved in
     * the background, so the saved lists no longer hold removed layers.
     */
    @Override protected void onDestroy() {super.onDestroy(); activityOn = false;if (bp != null) {bp.release();} if(auxLayersAdapter != null){  auxLayersAdapter = null; } stopSound(); stopSoundForVideoPreview(); stopPlayingClip(); try{if(sp != null){sp.release(); } }catch(NullPointerException e){e.printStackTrace();} if(mediaPlayer != null){mediaPlayer =null;} DeleteRecursive(new File(tinydb.getString("previewVidFFmpegTempFolder"))); DeleteRecursive(setupCustomFile(".ToonHive/Temp")); recycleBitmap(initialTvCoverBm); clearJniFrames(); deleteTrashedLayers(); saveToonObject(true);  setResult(Activity.RESULT_OK, getIntent()); System.gc();}

    /**
     * Grid adapter whose items are indexes into clipIds. Each cell shows the clip number, name and
     * icon, plus a copy button that puts the clip's sound on the clipboard for pasting into a
     * layer.
     */
    private class SoundClipsAdapter extends ArrayAdapter<Integer> {

        View view;
        ViewHolder viewHolder;
        private LruCache<String, Bitmap> mMemoryCache;
        /**
         * The constructor writes the outer activity's mContext, which getView then uses for
         * inflating.
         */
        public SoundClipsAdapter(Context c){
            mContext = c;
            // The cache budget is one twentieth of the heap limit in kilobytes. For example, a 256
            // MB limit is 262144 KB, giving a cache of 13107 KB as counted by sizeOf.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 20;
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
        /**
         * Reuses a recycled cell and its tagged holder when one is passed in; otherwise it
         * inflates a new cell. The viewHolder field always ends up pointing at the cell being
         * filled.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            view = convertView;
            if (view == null){
                LayoutInflater layoutInflater = LayoutInflater.from(mContext);
                view = layoutInflater.inflate(R.layout.mini_sound_clip_widget, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.widgetIndex = (TextView) view.findViewById(R.id.widget_index);
                viewHolder.clipIcon = (ImageView) view.findViewById(R.id.mini_clip_icon);
                viewHolder.nameTV = (AutoScaleTextView) view.findViewById(R.id.sound_clip_name_textview);
                viewHolder.copyClip = (ImageButton) view.findViewById(R.id.copy_mini_clip);
                viewHolder.copyBtnParent = (FrameLayout) view.findViewById(R.id.copy_btn_holder);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            int getItem = getItem(position);
            // The cell shows index+1, and getWidgetIndex subtracts 1 again when the cell is
            // clicked, so this text is how a click finds its clip.
            viewHolder.widgetIndex.setText(""+(getItem+1));
            viewHolder.nameTV.setText(getSoundClip(getItem).name);
            // The copy button is hidden during a recording, and startRecording and stopRecording
            // refresh this adapter when that state changes.
            if (!recording) viewHolder.copyBtnParent.setVisibility(View.VISIBLE);
            else viewHolder.copyBtnParent.setVisibility(View.INVISIBLE);

            view.setSoundEffectsEnabled(false);
            setImageView(viewHolder,getItem);

            viewHolder.copyClip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The copy button sits three parents below the cell root that holds the index
                    // text.
                    int lClickedIndex = getWidgetIndex((View) v.getParent().getParent().getParent());
                    copiedClip = getSoundClip(lClickedIndex);
                    // Setting the clipboard path and refreshing the layer adapter makes every
                    // layer row show its paste button. The path is also stored under
                    // "clipBoardAudioPath".
                    clipBoardAudClip = copiedClip.soundPath;
                    tinydb.putString("clipBoardAudioPath",clipBoardAudClip);
                    auxLayersAdapter.notifyDataSetChanged();
                }
            });
            return view;
        }


        private class ViewHolder {
            TextView widgetIndex;
            ImageView clipIcon; AutoScaleTextView nameTV;
            ImageButton copyClip; FrameLayout copyBtnParent;
        }

        /**
         * Icons are cached by their stored path. On a miss the image is loaded from TinyDB and
         * cached before it is shown.
         */
        private void setImageView(ViewHolder viewHolder, int getItem) {
            final String imageKey = getSoundClip(getItem).iconPath;
            final Bitmap bitmap = getBitmapFromMemCache(imageKey);
            if (bitmap == null) {
                Bitmap freshBitMap = tinydb.getImage(imageKey);
                addBitmapToMemoryCache(imageKey, freshBitMap);
                viewHolder.clipIcon.setImageBitmap(freshBitMap);
            } else {
                viewHolder.clipIcon.setImageBitmap(bitmap);
            }
        }
        /**
         * Only the first bitmap stored for a key is kept; later calls with the same key do
         * nothing.
         */
        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }
        /**
         * Any exception from the lookup is swallowed and treated as a cache miss.
         */
        private Bitmap getBitmapFromMemCache(String key) {
            Bitmap bitmap = null;

            try {
                bitmap = mMemoryCache.get(key);

            } catch (Exception e) {

            }

            return bitmap;
        }
    }

    /**
     * Grid adapter over indexes into dspIds. Each cell shows a filter icon and number on a
     * background that marks whether it is active, and a click toggles it so that at most one
     * filter is active at a time.
     */
    private class VoiceFiltersAdapter extends ArrayAdapter<Integer> {
        View view;
        ViewHolder viewHolder;
        private LruCache<String, Bitmap> mMemoryCache;
        public VoiceFiltersAdapter(Context c){
            mContext = c;
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 20;
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };

        }


        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            view = convertView;
            if (view == null){
                LayoutInflater layoutInflater = LayoutInflater.from(mContext);
                view = layoutInflater.inflate(R.layout.filter_activation_widget, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.widgetIndex = (TextView) view.findViewById(R.id.widget_index);
                viewHolder.stateIndicator =  view.findViewById(R.id.filter_togggle_indicator);
                viewHolder.clipIcon = (ImageView) view.findViewById(R.id.filter_icon);
                viewHolder.filterView = (LinearLayout)  view.findViewById(R.id.the_filter_widget);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // The active state is read from activeFilterList at the same index as the filter.
            int getItem = getItem(position);

            // show whether this filter is active
            boolean activeFilter = activeFilterList.get(getItem);
            if (activeFilter) setViewBg(viewHolder.stateIndicator, true);
            else setViewBg(viewHolder.stateIndicator,false);

            viewHolder.widgetIndex.setText(""+(getItem+1));

            setImageView(viewHolder,getItem);

            viewHolder.filterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Choosing a different filter first clears the old one. Example: filter 2 is
                    // active and filter 5 is clicked, so entry 2 becomes false, entry 5 true, and
                    // activeFilterIndex becomes 5.
                    int clickPosition = getWidgetIndex(view);
                    if (activeFilterIndex != -1 && activeFilterIndex != clickPosition){
                        activeFilterList.set(activeFilterIndex, false);
                    }
                    // Clicking the active filter turns it off. During a recording the change is
                    // stamped with a null DSP, so from that moment the timeline has no filter.
                    if (activeFilterList.get(clickPosition)){
                        activeFilterList.set(clickPosition, false);
                        if (recording) stampEffectK(null);
                        activeFilterIndex = -1;
                    } else{
                        // stampEffectK runs before activeFilterIndex changes, so it still sees the
                        // filter that was active until now.
                        if (recording) stampEffectK(getDspObj(clickPosition));
                        activeFilterList.set(clickPosition, true);
                        activeFilterIndex = clickPosition;
                    }

                    voiceFiltersAdapter.notifyDataSetChanged();

                }
            });

            viewHolder.filterView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The menu opens only outside a recording; returning false there lets the
                    // press be treated as a normal touch.
                    if (recording) return false;
                    showPopupMenuFilterGrid( (View) view.getParent(), getWidgetIndex(view));
                    return true;
                }
            });

            return view;
        }

        private class ViewHolder {
            TextView widgetIndex;
            ImageView clipIcon; View stateIndicator; LinearLayout filterView;
        }
        /**
         * The two background bitmaps are decoded once and cached under their resource ID as a
         * string, so repeated redraws reuse them.
         */
        private void setViewBg(View view, boolean active) {
            int drawableID;
            String imageKey;
            if (active){
                drawableID = R.drawable.snote_btn_pressed_holo_dark;
                imageKey = drawableID+"";
            } else {
                drawableID = R.drawable.snote_popup_in_bg02;
                imageKey = drawableID+"";
            }

            final Bitmap bitmap = getBitmapFromMemCache(imageKey);
            if (bitmap == null) {
                Bitmap fresBitmap = BitmapFactory.decodeResource(getResources(), drawableID);
                addBitmapToMemoryCache(imageKey, fresBitmap);
                view.setBackground(new BitmapDrawable(getResources(),fresBitmap));

            }  else {
                view.setBackground(new BitmapDrawable(getResources(),bitmap));
            }
        }
        /**
         * Same cache-then-load path as the clip adapter, keyed by the filter's icon path.
         */
        private void setImageView(ViewHolder viewHolder, int getItem) {
            final String imageKey = getDspObj(getItem).iconPath;
            final Bitmap bitmap = getBitmapFromMemCache(imageKey);
            if (bitmap == null) {
                Bitmap freshBitMap = tinydb.getImage(imageKey);
                addBitmapToMemoryCache(imageKey, freshBitMap);
                viewHolder.clipIcon.setImageBitmap(freshBitMap);
            } else {
                viewHolder.clipIcon.setImageBitmap(bitmap);
            }
        }
        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }
        private Bitmap getBitmapFromMemCache(String key) {
            Bitmap bitmap = null;

            try {
                bitmap = mMemoryCache.get(key);

            } catch (Exception e) {

            }

            return bitmap;
        }

    }

    /**
     * Swipe-list adapter for the audio layers. Items are indexes into s.auxLayerPathList, and each
     * row offers play/stop with a visualizer, delete, cut, paste and volume up and down.
     */
    private class GoogleCardsAdapterSwipe extends ArrayAdapter<Integer> {
        View view;
        ViewHolder viewHolder;

        /**
         * Like the other adapters, this constructor sets the outer mContext that getView inflates
         * with.
         */
        public GoogleCardsAdapterSwipe(Context c) {
            mContext = c;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            view = convertView;

            if (view == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(mContext);
                view = layoutInflater.inflate(R.layout.audio_layer_view, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.widgetIndex = (TextView) view.findViewById(R.id.widget_index);
                viewHolder.LayerIndex = (TextView) view.findViewById(R.id.layer_id);
                viewHolder.removeLayerBtn = (ImageButton) view.findViewById(R.id.remove_layer);
                viewHolder.cutLayerBtn = (ImageButton) view.findViewById(R.id.cut_Layer);
                viewHolder.pasteClipBtn = (ImageButton) view.findViewById(R.id.paste_audio_clip);
                viewHolder.playPauseBtn = (ImageView) view.findViewById(R.id.play_pause_audio_layer);
                viewHolder.visualizerView = (VisualizerView) view.findViewById(R.id.visualizerView);
                viewHolder.volFive =  view.findViewById(R.id.volumeFive);
                viewHolder.volFour =  view.findViewById(R.id.volumeFour);
                viewHolder.volThree =  view.findViewById(R.id.volumeThree);
                viewHolder.volTwo =  view.findViewById(R.id.volumeTwo);
                viewHolder.increaseVol = (Button) view.findViewById(R.id.increase_volume);
                viewHolder.decreaseVol = (Button) view.findViewById(R.id.decrease_volume);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Drawing any row makes the list visible; onCreate left it hidden.
            audioLayersLV.setVisibility(View.VISIBLE);
            int getItem = getItem(position);
            // The play icon and the visualizer follow layerPlaying at this index.
            if (layerPlaying.get(getItem)) {
                viewHolder.visualizerView.setVisibility(View.VISIBLE); viewHolder.playPauseBtn.setImageResource(R.drawable.ic_action_stop_48);
            }
            else { viewHolder.visualizerView.setVisibility(View.INVISIBLE);  viewHolder.playPauseBtn.setImageResource(R.drawable.ic_action_play_48);
            }
            // Once a clipboard path exists, every row shows a paste button.
            if (!clipBoardAudClip.equals("") ) {
                viewHolder.pasteClipBtn.setVisibility(View.VISIBLE);
            } else viewHolder.pasteClipBtn.setVisibility(View.GONE);

            viewHolder.widgetIndex.setText(""+(getItem+1));
            viewHolder.LayerIndex.setText("Layer "+ (reversedNumbers.get(getItem)+1));
            // The stored level decides how many bars are drawn lit, using the holder getView has
            // just filled.
            double volLevel = s.layerVolumes.get(getItem);
            setVolumeLevel(volLevel, false,null);

            // plays and stops the selected audio layer
            viewHolder.playPauseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // get current layerIndex
                    int lClickedIndex = getWidgetIndex((View) v.getParent().getParent());
                    // A second click on the row that last played stops it while its player exists.
                    // Otherwise the previously playing row's icon and visualizer are reset and
                    // this layer starts.
                    if (lastplayedLayerIndex == lClickedIndex && mediaPlayer != null ) {
                        if (mediaPlayer.isPlaying()) {
                            stopSound();
                            layerPlaying.set(lClickedIndex, false);
                            VisualizerView visualizer = (VisualizerView) ((View) v.getParent()).findViewById(R.id.visualizerView);

                            // Visualizer teardown errors are ignored so the play icon still
                            // resets.
                            try {
                                visualizer.release();
                                visualizer.clearRenderers();
                            } catch (Exception e) {}
                            alphaOutVisualizer(visualizer);

                        }
                        try {
                            ((ImageView) v).setImageResource(R.drawable.ic_action_play_48);
                        } catch (Exception e) {}

                    } else {
                        // stop last played layer
                        if (lastplayedLayerIndex != -1 && lastplayedLayerIndex != lClickedIndex) {

                            // playingBtn still refers to the previous row's button here, and it is
                            // replaced a few lines below.
                            try {
                                playingBtn.setImageResource(R.drawable.ic_action_play_48);
                                VisualizerView visualizer = (VisualizerView) ((View) playingBtn.getParent()).findViewById(R.id.visualizerView);
                                visualizer.release();visualizer.clearRenderers();
                                alphaOutVisualizer(visualizer);
                                layerPlaying.set(playingLayerIndex, false);
                            } catch (Exception e) {}
                        }
                        // These are updated before playSound, so mediaPlayerOncomplete can reset
                        // this row through playingBtn and playingLayerIndex.
                        lastplayedLayerIndex = lClickedIndex;
                        layerPlaying.set(lClickedIndex, true);
                        playingLayerIndex = lClickedIndex;

                        playingBtn = (ImageView) v;
                        ((ImageView) v).setImageResource(R.drawable.ic_action_stop_48);
                        playSound( s.auxLayerPathList.get(lClickedIndex));
                        VisualizerView visualizer = ((VisualizerView) ((View) v.getParent()).findViewById(R.id.visualizerView));
                        visualizer.setVisibility(View.VISIBLE);

                        // Linked after playSound, because playSound creates the new mediaPlayer
                        // the visualizer attaches to.
                        visualizer.link(mediaPlayer);
                        addLineRenderer(visualizer);
                        notifyUserIfVolumeIsOff();
                    }
                }
            });

            // delete an auxiliary audio layer
            viewHolder.removeLayerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Swiped-open rows are closed before the clicked row is looked up.
                    audioLayersLV.closeOpenedItems();

                    // get current layerIndex
                    View selectedLayer = ((View) v.getParent().getParent()) ;
                    // lPosition is the list position used to remove the row, while lClickedIndex
                    // is the layer index read from the row's text; they can differ.
                    int lPosition = audioLayersLV.getPositionForView(selectedLayer);
                    int lClickedIndex = getWidgetIndex(selectedLayer);
                    // Marks the mix stale. The path is then queued in trashedLayerList and the row
                    // removed, and resetLayerList deletes the path from s and rebuilds the list.
                    s.layersCompiled = false;

                    // trash the layer from the list of layers
                    trashedLayerList.add(s.auxLayerPathList.get(lClickedIndex));

                    // remove the layer view
                    auxLayersAdapter.remove(lPosition);
                    auxLayersAdapter.notifyDataSetChanged();

                    layerEverDeleted = true;
                    // Playback stops only if the deleted row was the one playing.
                    if (lClickedIndex == playingLayerIndex) stopSound();

                    resetLayerList();
                    toonO.editMade = true;
                    // Saved synchronously, so the stored toon matches the rebuilt list right away.
                    saveToonObject(false);
                    // resetLayerList has emptied the trash list, so this just tests whether any
                    // layer remains. With none left, the toggler goes back to the mic icon.
                    if ((s.auxLayerPathList.size() - trashedLayerList.size()) == 0){
                        recordingTooggler.setImageResource(R.drawable.ic_action_mic_48);
                    }
                }
            });

            // cut an auxiliary audio layer
            viewHolder.cutLayerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The layer path, a temp clipboard target and the job name are passed through
                    // TinyDB keys, and the edit activity is opened by class name. The
                    // CUT_AUDIO_LAYER result reads "clipBoardAudioPath" back.
                    int lClickedIndex = getWidgetIndex((View) view.getParent().getParent());

                    String path = s.auxLayerPathList.get(lClickedIndex);
                    String clipBoardPath = setupAudioFolder(".ToonHive/Temp","ClipBoardAudio.wav");
                    tinydb.putString("toBeCutAudioPath", path);
                    tinydb.putString("clipBoardAudioPath", clipBoardPath);
                    tinydb.putString("wavEditorJob", "cutLayer");

                    Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(path));
                    intent.putExtra("was_get_content_intent", false);
                    intent.setClassName("com.alroza.toonhive", "com.ringdroid.RingdroidEditActivity");
                    // stop playing layer
                    stopAnyPlayingLayer();
                    // Layer and preview playback stop before the editor opens.
                    stopSoundForVideoPreview();
                    startActivityForResult(intent, CUT_AUDIO_LAYER);
                }
            });

            // paste Audio clips from clipBoard to any auxiliaryAudio layer
            viewHolder.pasteClipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The PASTE_AUDIO_LAYER result marks the mix stale and logs copiedClip against
                    // the toon.
                    int lIndex = getWidgetIndex((View) view.getParent().getParent());
                    pasteAudioIndex = lIndex;
                    String toBePastedPath = s.auxLayerPathList.get(lIndex);

                    tinydb.putString("pastingIntoLayerPath", toBePastedPath);
                    tinydb.putString("wavEditorJob","pasteClip");
                    Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(toBePastedPath));
                    intent.putExtra("was_get_content_intent", false);
                    intent.putExtra("requestCode", PASTE_AUDIO_LAYER);
                    intent.setClassName("com.alroza.toonhive", "com.ringdroid.RingdroidEditActivity");

                    stopAnyPlayingLayer();
                    stopSoundForVideoPreview();
                    startActivityForResult(intent, PASTE_AUDIO_LAYER);
                }
            });
            // Adjust Volume
            viewHolder.increaseVol.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The volume buttons sit four parents below the row root that holds the index
                    // text.
                    final View mLayer = (View) v.getParent().getParent().getParent().getParent();
                    final int layerIndex = getWidgetIndex(mLayer);
                    // Stored levels run from 0.25 to 1 in 0.25 steps. Adding 1 makes 2 the
                    // ceiling, so a stored 1 returns here.
                    double currentVol = s.layerVolumes.get(layerIndex)+ 1;
                    if (currentVol >= 2) return;
                    // Example: a stored 0.5 gives currentVol 1.5 and newVol 1.75, so the new
                    // stored level is 0.75 and SoX scales the file by 0.75/0.5 = 1.5.
                    final double newVol = round(currentVol + 0.25 , 2);
                    // SoX writes into a shared temp file. The callback copies it over the layer
                    // and updates the stored level only on exit code 0, so a failed run leaves
                    // both unchanged.
                    final  String adjustedVolPath = getVolTempPath();
                    final String layerAud = s.auxLayerPathList.get(layerIndex);

                    ShellUtils.ShellCallback resampleCallback = new ShellUtils.ShellCallback() {
                        @Override
                        public void shellOut(String msg) {
                        }
                        @Override
                        public void processComplete(int exitValue) {
                            if (exitValue == 0 ){
                                copyAndPasteFile(adjustedVolPath, layerAud);
                                s.layerVolumes.set(layerIndex,newVol - 1);
                                s.layersCompiled = false;
                                setVolumeLevel(newVol - 1, true, mLayer);
                                toonO.editMade = true;
                            }

                        }
                    };

                    SoxController sc = null;
                    try {
                        sc = new SoxController(mContext, resampleCallback);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The factor is relative to the current level because the file already carries
                    // the previous gain.
                    sc.adjustVolume(layerAud, (newVol - 1) / (currentVol - 1), adjustedVolPath ); // new level over old

                }
            });
            // Adjust Volume
            viewHolder.decreaseVol.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final View mLayer = (View) v.getParent().getParent().getParent().getParent();
                    final int layerIndex = getWidgetIndex(mLayer);
                    // Example: a stored 1 becomes 0.75 with factor 0.75, and a stored 0.25 returns
                    // at once, so 0.25 is the floor.
                    double currentVol = s.layerVolumes.get(layerIndex);

                    // Exact equality holds here because every stored level is a multiple of 0.25
                    // rounded to two places, and doubles represent those exactly.
                    if (currentVol == 0.25) return;
                    final double newVol = round(currentVol - 0.25 , 2) ;
                    final String adjustedVolPath = getVolTempPath();
                    final String layerAud = s.auxLayerPathList.get(layerIndex);

                    ShellUtils.ShellCallback resampleCallback = new ShellUtils.ShellCallback() {
                        @Override
                        public void shellOut(String msg) {
                        }
                        @Override
                        public void processComplete(int exitValue) {
                            if (exitValue == 0 ){
                                copyAndPasteFile(adjustedVolPath, layerAud);
                                s.layerVolumes.set(layerIndex, newVol);
                                s.layersCompiled = false;
                                setVolumeLevel(newVol, true, mLayer);
                                toonO.editMade = true;
                            }

                        }
                    };
                    SoxController sc = null;
                    try {
                        sc = new SoxController(mContext, resampleCallback);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    sc.adjustVolume(layerAud, newVol / currentVol, adjustedVolPath ); // new level over old
                }
            });

            return view;
        }
        private class ViewHolder {
            TextView widgetIndex,LayerIndex;
            ImageView playPauseBtn; VisualizerView visualizerView;
            ImageButton removeLayerBtn, cutLayerBtn, pasteClipBtn;
            Button increaseVol, decreaseVol;
            View volTwo,volThree,volFour,volFive;
        }

        /**
         * Lights bars from volTwo upward: 0.25 lights one bar, 0.5 two, 0.75 three and 1 all four,
         * using "#bbbbbb" for lit and "#646665" for unlit. With rev true the bars are found under
         * rootView after a volume change; otherwise the holder from getView is used. Other values
         * leave the colours as they are.
         */
        public void setVolumeLevel(double min, Boolean rev, View rootView ){
            if (rev){
                View viewV5 = rootView.findViewById(R.id.volumeFive);
                View viewV4 = rootView.findViewById(R.id.volumeFour);
                View viewV3 = rootView.findViewById(R.id.volumeThree);
                View viewV2 = rootView.findViewById(R.id.volumeTwo);
                if (min == 0.25) {
                    viewV5.setBackgroundColor(Color.parseColor("#646665"));
                    viewV4.setBackgroundColor(Color.parseColor("#646665"));
                    viewV3.setBackgroundColor(Color.parseColor("#646665"));
                    viewV2.setBackgroundColor(Color.parseColor("#bbbbbb"));
                } else if (min == 0.5){
                    viewV5.setBackgroundColor(Color.parseColor("#646665"));
                    viewV4.setBackgroundColor(Color.parseColor("#646665"));
                    viewV3.setBackgroundColor(Color.parseColor("#bbbbbb"));
                    viewV2.setBackgroundColor(Color.parseColor("#bbbbbb"));
                } else if (min == 0.75){
                    viewV5.setBackgroundColor(Color.parseColor("#646665"));
                    viewV4.setBackgroundColor(Color.parseColor("#bbbbbb"));
                    viewV3.setBackgroundColor(Color.parseColor("#bbbbbb"));
                    viewV2.setBackgroundColor(Color.parseColor("#bbbbbb"));
                } else if  (min == 1){
                    viewV5.setBackgroundColor(Color.parseColor("#bbbbbb"));
                    viewV4.setBackgroundColor(Color.parseColor("#bbbbbb"));
                    viewV3.setBackgroundColor(Color.parseColor("#bbbbbb"));
                    viewV2.setBackgroundColor(Color.parseColor("#bbbbbb"));
                }

            } else {
                if (min == 0.25) {
                    viewHolder.volFive.setBackgroundColor(Color.parseColor("#646665"));
                    viewHolder.volFour.setBackgroundColor(Color.parseColor("#646665"));
                    viewHolder.volThree.setBackgroundColor(Color.parseColor("#646665"));
                    viewHolder.volTwo.setBackgroundColor(Color.parseColor("#bbbbbb"));
                } else if (min == 0.5){
                    viewHolder.volFive.setBackgroundColor(Color.parseColor("#646665"));
                    viewHolder.volFour.setBackgroundColor(Color.parseColor("#646665"));
                    viewHolder.volThree.setBackgroundColor(Color.parseColor("#bbbbbb"));
                    viewHolder.volTwo.setBackgroundColor(Color.parseColor("#bbbbbb"));
                } else if (min == 0.75){
                    viewHolder.volFive.setBackgroundColor(Color.parseColor("#646665"));
                    viewHolder.volFour.setBackgroundColor(Color.parseColor("#bbbbbb"));
                    viewHolder.volThree.setBackgroundColor(Color.parseColor("#bbbbbb"));
                    viewHolder.volTwo.setBackgroundColor(Color.parseColor("#bbbbbb"));
                } else if  (min == 1){
                    viewHolder.volFive.setBackgroundColor(Color.parseColor("#bbbbbb"));
                    viewHolder.volFour.setBackgroundColor(Color.parseColor("#bbbbbb"));
                    viewHolder.volThree.setBackgroundColor(Color.parseColor("#bbbbbb"));
                    viewHolder.volTwo.setBackgroundColor(Color.parseColor("#bbbbbb"));
                }
            }
        }

    }
    /**
     * Journal entry for a clip tapped during a recording. The constructor divides the given time
     * by 1000 and keeps the remainder modulo 60, so 4500 becomes 4.5 and 75000 becomes 15.0.
     */
    public static class ClipsAndTime {
        public double time = 0; public String soundPath="";
        public ClipsAndTime(double time, String soundPath){
            this.time = (time / 1000) % 60;
            this.soundPath= soundPath;
        }
    }

    /**
     * Attaches every main-screen click handler plus the effector's completion listener. It relies
     * on the grids and soundEffector already existing.
     */
    public void setListeners(){

        // Enable Recording from any in existing layer condition
        recordingTooggler.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Taps are ignored while a panel slides or while a plain preview plays.
                if (closeOrOpenEffectsAnimRunning || hideOrShowAnimRunning || justVideoPlayingWOrecording) return;
                // With no layers, the first tap goes straight to recording. Sliding the wave view
                // in starts the video and the recorder when that animation ends.
                if ((s.auxLayerPathList.isEmpty() && !waveViewShowing) ) {
                    recordingTooggler.setImageResource(R.drawable.ic_action_cancel_48);
                    aboutToRecordAud = true;
                    hideOrShowSoundWave();
                } else if (recording) {
                    // A tap during a recording cancels it. The thread deletes its WAV, and because
                    // aboutToCancelPlayingVideo is set, the panel slide-back stops the video when
                    // it ends.
                    thisRecordingCancelled = true;
                    stopRecording();
                    aboutToCancelPlayingVideo = true;
                    hideOrShowSoundWave();
                    canvasCurtain.setVisibility(View.VISIBLE);
                    audioInputSection.setVisibility(View.VISIBLE);
                    playBtnHolder.setVisibility(View.VISIBLE);
                    previewPlaying = false;
                } else {
                    // With layers present, a tap opens the three source choices, unless a
                    // recording is already pending.
                    if (aboutToRecordAud) return;
                    showAudioSourceButtons(true);
                }
            }
        });
        // open ring droid to select a sound from your sdcard
        fromFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeOrOpenEffectsAnimRunning || hideOrShowAnimRunning) return;
                showAudioSourceButtons(false);
                // The new layer path is reserved here and stored under "toBeCutAudioPath". The
                // PICK_SOUND_FROM_FILE result reads that same key.
                String path = setupNewLayerDirectory();
                tinydb.putString("toBeCutAudioPath", path);
                tinydb.putString("wavEditorJob", "pickSound");
                stopAnyPlayingLayer();
                stopSoundForVideoPreview();
                Intent intent = new Intent(AudioEditor.this, RingdroidSelectActivity.class);
                startActivityForResult(intent, PICK_SOUND_FROM_FILE);
            }
        });
        // record directly with the mic
        fromMicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeOrOpenEffectsAnimRunning || hideOrShowAnimRunning || justVideoPlayingWOrecording) return;
                recordingTooggler.setImageResource(R.drawable.ic_action_cancel_48);
                showAudioSourceButtons(false);
                aboutToRecordAud = true;
                hideOrShowSoundWave();
            }
        });
        // go to sound store
        fromStoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeOrOpenEffectsAnimRunning || hideOrShowAnimRunning) return;
                // The store opens only before the free limit is passed or after clips have been
                // unlocked; otherwise the unlock dialog is shown.
                if (passedFreeLimit && !tinydb.getBoolean("SoundClipsUnlocked")) showSoundClipInfoDialog(true);
                else {
                    Intent lintent = new Intent(AudioEditor.this, ToolBox.class);
                    lintent.putExtra("ToolType", "soundClips");
                    lintent.putExtra("Action", "showStore");
                    startActivityForResult(lintent, BUY_TOOL);
                }

            }
        });
        // Preview Button
        playPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (previewPlaying) return;
                justVideoPlayingWOrecording = true;
                // No live layers means the video plays alone. Example: 2 paths with 2 of them
                // trashed count as none.
                Boolean noAudLayer = s.auxLayerPathList.isEmpty() || (s.auxLayerPathList.size() - trashedLayerList.size()) <= 0;

                if (noAudLayer) playVideo(false);
                else {
                    // A compiled mix is replayed from compiledAudioPath; otherwise the layers are
                    // mixed first and playback starts from the mix callback.
                    if (s.layersCompiled) {
                        String audPath = s.compiledAudioPath;
                        playSoundAndVideoAnimation(audPath);
                    } else {
                        s.layersCompiled = true;
                        try {
                            mixAllLayersAndPlay();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // open or close the effects section
        chooseEffect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeOrOpenEffectsAnimRunning || hideOrShowAnimRunning) return;
                if (waveViewShowing) {
                    return;
                }
                showClipsBtn.setSelected(false);
                showFiltersBtn.setSelected(false);
                // Opening the drawer fades out the input buttons and hides the waveform before the
                // panel slides; closing fades the buttons back in.
                if (!choosingEfect) {
                    alphaOutAudioInputSection(true);
                    mWaveformView.setVisibility(View.GONE);
                    closeOrOpenEffectsSection();
                } else {
                    alphaOutAudioInputSection(false);
                    closeOrOpenEffectsSection();
                }
            }
        });

        // Handle Clips Holder Button
        showClipsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeOrOpenEffectsAnimRunning || hideOrShowAnimRunning)  return;
                stopAnyPlayingLayer();
                if (passedFreeLimit && !isSoundClipsUnlocked()) {
                    showSoundClipInfoDialog(false);
                    return;
                }
                // During a recording the panel does not slide, and the button only swaps which
                // grid is visible.
                if (recording) {
                    if (!miniClipsGridView.isShown()) {
                        miniClipsGridView.setVisibility(View.VISIBLE);
                        filtersGridView.setVisibility(View.GONE);
                    }
                    return;
                }
                // A closed drawer opens on clips. An open drawer that already shows clips closes.
                // An open drawer showing filters switches to clips and swaps the icons.
                if (!choosingEfect) {
                    openOrCloseDrawer(false);
                    miniClipsGridView.setVisibility(View.VISIBLE);
                    filtersGridView.setVisibility(View.GONE);
                } else {
                    if (miniClipsGridView.isShown()) openOrCloseDrawer(true);
                    else {
                        miniClipsGridView.setVisibility(View.VISIBLE);
                        filtersGridView.setVisibility(View.GONE);
                        showClipsBtn.setImageResource(R.drawable.ic_action_collapse_32);
                        showFiltersBtn.setImageResource(R.drawable.sound_wave_icon);
                    }
                }
            }
        });

        // Handle Filter Holder Button
        showFiltersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeOrOpenEffectsAnimRunning || hideOrShowAnimRunning) return;
                stopAnyPlayingLayer();
                if (passedFreeLimit && !isVoiceFiltersUnlocked()) {
                    showVoiceFilterInfoDialog();
                    return;
                }
                if (recording) {
                    if (!filtersGridView.isShown()) {
                        filtersGridView.setVisibility(View.VISIBLE);
                        miniClipsGridView.setVisibility(View.GONE);
                    }
                    return;
                }
                if (!choosingEfect) {
                    openOrCloseDrawer(false);
                    filtersGridView.setVisibility(View.VISIBLE);
                    miniClipsGridView.setVisibility(View.GONE);
                } else {
                    if (filtersGridView.isShown()) openOrCloseDrawer(true);
                    else {
                        filtersGridView.setVisibility(View.VISIBLE);
                        miniClipsGridView.setVisibility(View.GONE);
                        showFiltersBtn.setImageResource(R.drawable.ic_action_collapse_32);
                        showClipsBtn.setImageResource(R.drawable.ic_action_volume_on);
                    }
                }
            }
        });

        // open ClipManager
        showClipsBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (passedFreeLimit && !isSoundClipsUnlocked()) {
                    showSoundClipInfoDialog(false);
                    return true;
                }
                Intent lintent = new Intent(AudioEditor.this, SoundClipManager.class);
                startActivityForResult(lintent,PICK_SOUND_CLIP);
                return true;
            }
        });

        showFiltersBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (passedFreeLimit && !isVoiceFiltersUnlocked()) {
                    showVoiceFilterInfoDialog();
                    return true;
                }
                Intent lintent = new Intent(AudioEditor.this, VoiceFilterManager.class);
                startActivityForResult(lintent,EDIT_FILTERS);
                return true;
            }
        });

        // A tap outside a recording just previews the clip. During a recording the tap is
        // journaled for later pasting and logged on the toon.
        miniClipsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int position, long l) {
                final int lClickedIndex = getWidgetIndex(view);
                final String clipPath =  getSoundPath(lClickedIndex);
                // During a recording the tap is journaled on the main thread with the elapsed
                // StopWatch time. clipsAndTimes is later mixed into the recorded layer.
                if (recording) {
                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                        @Override
                        public void doInUIThread() {
                            // add this click to the journal
                            clipsAndTimes.add(new ClipsAndTime(stopWatch.elapsedTime(), clipPath));
                        }
                    });
                   stopPlayingClip();

                    // log this clip's use on the toon
                    SoundClip clip = getSoundClip(lClickedIndex);
                    // Clip use is logged against the toon with the current time.
                    toonO.soundCLips.put(clip.ID, Calendar.getInstance());

                    // Live playback happens only with a wired headset. It uses the preloaded pool
                    // slot at the same index, or MediaPlayer when that slot is not loaded yet.
                    if (audioManager.isWiredHeadsetOn()){
                        if (sp.isSoundLoaded(lClickedIndex)) {
                            sp.playSound(lClickedIndex);
                        }
                        else playSoundClip(clipPath);
                } else toast("Connect a headset to hear the effect Live while recording");
                } else {
                    stopPlayingClip();
                    playSoundClip(clipPath);


                }
                notifyUserIfVolumeIsOff();
            }
        });
        miniClipsGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (recording) return false;
                int lLongClickedIndex = getWidgetIndex(view);
                showPopupMenuClipsGrid(view, lLongClickedIndex);
                return true;
            }
        });

        // Saving happens in onDestroy, which finish() leads to; this handler only sets the result
        // and closes.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_OK, getIntent());
                finish();
                toast("Changes Saved \u2713");
            }
        });

        // When the effector finishes filtering a recording, the filter selection is cleared and
        // the journaled clips are mixed into the new layer at their times.
        soundEffector.setFilterApplicationListener(new Example.FilterApplicationListenerr() {
            @Override
            public void onComplete() {
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        deactivateAnyActiveVoiceFilter();
                        SoxSoundWrapper clipPaster = new SoxSoundWrapper(mContext);
                        clipPaster.pasteClips(clipsAndTimes, recordedLayerPath, getDurationForAudio());
                    }
                });

            }
        });

        }
    /**
     * Reads the signed-in user once from Firebase and, in the background, adds every tip amount
     * onto the in-memory myBankTotal before persisting it. It returns at once when nobody is
     * signed in or the user node is empty.
     */
    public void sumUpWallet(){
        final String currentUserName = getCurrentUserName();
        if (currentUserName == null) return;
        basePaths.getNodePath(basePaths.Users).child(currentUserName).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        final User u = dataSnapshot.getValue(User.class);
                        if (u == null) {
                            return;
                        }
                        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                            @Override
                            public void doOnBackground() {
                                for (User.Tip tip : u.tipJar.tips.values()) {
                                    myBankTotal = myBankTotal + tip.amount;
                                }
                                tinydb.putFloat("myBankTotal", myBankTotal);
                            }
                        });

                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                }
        );
    }
    /**
     * positive true records a gift of amount from "creator", both in the giver's log and in the
     * user's jar, and adds it locally. positive false pushes a negative tip into the jar and
     * subtracts it. Example: a balance of 7 after a 5 deduction becomes 2. msg controls the
     * toasts.
     */
    public void updateUserTipJar(boolean msg, float amount, boolean positive){
        String activeUser = getCurrentUserName();
        myBankTotal = tinydb.getFloat("myBankTotal");
        if(positive){
            if(msg) {toast("You have now earned $"+amount);  toast(" go back and use it in your purchase");}

            User.Tip tip2 = new User.Tip("creator", activeUser, amount, null);
            tip2.type = User.TipType.MONEY_GIFT;
            tip2.objectID = "";
            // add to the giving tip jar log
            basePaths.getNodePath(basePaths.Users, "creator", "givingsLogJar", "tips").push().setValue(tip2);
            // add to the tip jar
            basePaths.getNodePath(basePaths.Users,activeUser, "tipJar", "tips").push().setValue(tip2);
            // add to the personal collection
            myBankTotal = myBankTotal + amount;

        }
        else{
            User.Tip tip2 = new User.Tip("creator", activeUser, - amount, null);
            tip2.type = User.TipType.MONEY_GIFT;
            tip2.objectID = "";
            // add to the user tipJar
            basePaths.getNodePath(basePaths.Users, activeUser, "tipJar", "tips").push().setValue(tip2);
            myBankTotal = myBankTotal - amount;
            if(msg) toast("$"+amount+" will be deducted from your Tip jar");
        }
        tinydb.putFloat("myBankTotal", myBankTotal);
    }
    /**
     * Credits the amount to the jar without showing any message.
     */
    public void refundUser(float amount){
        updateUserTipJar(false, amount, true);
    }

    /**
     * The dialog is four fifths of the screen wide and a 2.6th of it tall, so 1080x1920 gives
     * 864x738. The size is applied after show().
     */
    public void showWatchGuideVideoDialog(){
        final Dialog confirmExitdialog = new Dialog(this);
        confirmExitdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmExitdialog.setContentView(R.layout.dialog_watch_tutorial);
        final ImageButton stillInSessionBtn = (ImageButton) confirmExitdialog.findViewById(R.id.still_in_session);
        final ImageButton noLongerInSessionBtn = (ImageButton) confirmExitdialog.findViewById(R.id.no_longer_in_session);
        TextView title = (TextView) confirmExitdialog.findViewById(R.id.question_tv);
         title.setText("Get familiar with the Audio editor \n\n  Watch the video \uD83D\uDC47");
        confirmExitdialog.setCanceledOnTouchOutside(false);

        stillInSessionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExitdialog.dismiss();
                showYoutubePlayerDialog("DC6i9IM3ioQ");

            }
        });

        noLongerInSessionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExitdialog.dismiss();
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(confirmExitdialog.getWindow().getAttributes());
        params.width = (int) (screenWidth - screenWidth / 5F);
        params.height = (int) (screenHeight / 2.6F);
        confirmExitdialog.show(); confirmExitdialog.getWindow().setAttributes(params);
    }
    /**
     * The player loads the video once ready, closes at the video's end through a listener added
     * later, and on dismiss releases the player and locks portrait.
     */
    public void showYoutubePlayerDialog(String videoID){
        final String vId = videoID;
        final Dialog confirmExitdialog = new Dialog(this);
        confirmExitdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmExitdialog.setContentView(R.layout.dialog_youtube_player);
        confirmExitdialog.setCanceledOnTouchOutside(false);

        final YouTubePlayerView youTubePlayerView = (YouTubePlayerView) confirmExitdialog.findViewById(R.id.youtube_player_view);

        youTubePlayerView.initialize( new YouTubePlayerInitListener() {
            @Override
            public void onInitSuccess(final YouTubePlayer initializedYouTubePlayer) {
                initializedYouTubePlayer.addListener(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady() {
                        initializedYouTubePlayer.loadVideo(vId, 0);

                        waitAndAddVideoEndListener(confirmExitdialog, initializedYouTubePlayer);

                    }

                });
            }
        }, true);

        youTubePlayerView.getPlayerUIController().showFullscreenButton(false);

        confirmExitdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                youTubePlayerView.release();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(confirmExitdialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        confirmExitdialog.show(); confirmExitdialog.getWindow().setAttributes(params);
    }
    /**
     * The end listener is attached one second later through a main-thread Handler; only
     * onStateChange acts.
     */
    public void waitAndAddVideoEndListener( final Dialog dialog, final YouTubePlayer initializedYouTubePlayer){
        Runnable task = new Runnable() {
            @Override
            public void run() {
                initializedYouTubePlayer.addListener(new YouTubePlayerListener() {
                    @Override
                    public void onStateChange(int state) {
                        // state 0: the video has ended
                        if (state == 0) dialog.dismiss();
                    }

                    @Override
                    public void onReady() {

                    }

                    @Override
                    public void onPlaybackQualityChange(int i) {

                    }

                    @Override
                    public void onPlaybackRateChange(String s) {

                    }

                    @Override
                    public void onApiChange() {

                    }

                    @Override
                    public void onCurrentSecond(float v) {

                    }

                    @Override
                    public void onVideoDuration(float v) {

                    }

                    @Override
                    public void onVideoTitle(String s) {

                    }

                    @Override
                    public void onVideoId(String s) {

                    }

                    @Override
                    public void onError(int i) {

                    }

                    @Override
                    public void onMessage(String s) {

                    }
                });
            }
        };
        Handler h = new Handler();
        h.postDelayed(task, 1000);
    }
   /**
    * Sound clips unlock at 6 published toons or through the stored flag; voice filters need 12 or
    * their own flag.
    */
   public boolean isSoundClipsUnlocked(){
        return publishedToonCount >= 6 || tinydb.getBoolean("SoundClipsUnlocked");
    }
    public void grantUnlockSoundClips(){
        tinydb.putBoolean("SoundClipsUnlocked", true);
        toast("You now have access to Sound clips!");
    }
    /**
     * The grant methods store the unlock flag that the matching is...Unlocked check reads.
     */
    public boolean isVoiceFiltersUnlocked(){
        return publishedToonCount >= 12 || tinydb.getBoolean("VoiceFiltersUnlocked") ;
    }   public void grantUnlockVoiceFilter(){
        tinydb.putBoolean("VoiceFiltersUnlocked", true);
        toast("You now have access to the Voice filters engine!");
    }
    /**
     * Which feature to grant comes from purchasedItem, set by the unlock dialog that started the
     * purchase, not from productId.
     */
    @Override public void onProductPurchased(String productId, TransactionDetails details) {
        if (purchasedItem.equals("unlockSoundClips")) grantUnlockSoundClips();
        else if (purchasedItem.equals("unlockVoiceFilter")) grantUnlockVoiceFilter();
    }
    /**
     * Dispatches results from the store, file picker, clip manager, editor and filter editor by
     * request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing results are offered first; only results it does not handle go to the superclass.
        // Dispatch continues either way.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BUY_TOOL) {
            refreshFiltersList();
            refreshSoundClipsList();
            return;
        }
        // Apart from BUY_TOOL, every request needs RESULT_OK.
        if (resultCode != RESULT_OK) return;
        if (requestCode == PICK_SOUND_FROM_FILE) {
            String pickedPath = tinydb.getString("toBeCutAudioPath");
            // A zero-length file at the reserved path means the pick produced nothing usable.
            // File.length also returns 0 for an absent file.
            if (new File(pickedPath).length() == 0) {
                toast("Oops! \n try using another sound. .WAV sounds recommended");
                return;
            }
            addPickedAudioToLayers(pickedPath);
            // The layer is added first and then converted in place to two channels if it has
            // fewer. A getChannelCount result of -1 also triggers the conversion.
            if (getChannelCount(pickedPath) < 2) soxW.increaseAudioChannels(pickedPath, 2);
            toonO.editMade = true;
            saveToonObject(true);
        } else if (requestCode == PICK_SOUND_CLIP) {
            String pickedClip = tinydb.getString("PickedSoundClip");
            if (!pickedClip.equals("")) {
                // A picked clip is copied to a fresh layer file, so later edits to the layer leave
                // the clip's own file alone.
                String newLayerPath = getPathForNewlayer();
                copyAndPasteFile(pickedClip, newLayerPath);
                addPickedAudioToLayers(newLayerPath);
                toonO.editMade = true;
            }
            refreshSoundClipsList();
        } else if (requestCode == CUT_AUDIO_LAYER) {
            // The editor wrote the cut audio to the clipboard path stored before launch.
            clipBoardAudClip = tinydb.getString("clipBoardAudioPath");
            showClipsHolder.setVisibility(View.VISIBLE);
            showPasteButtons(View.VISIBLE);
            toast("Open a layer and click Paste.");
            // In the background, the cut audio is kept as a new sound clip and loaded into the
            // sound pool; the grid is then refreshed on the main thread.
            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                @Override
                public void doOnBackground() {
                    // keep the cut audio as a new sound clip
                    copiedClip = creatNewSoundClip(clipBoardAudClip);
                    sp.loadSound(clipBoardAudClip);
                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                        @Override
                        public void doInUIThread() {
                            refreshSoundClipsList();
                        }
                    });
                }
            });
        } else if (requestCode == PASTE_AUDIO_LAYER) {
            s.layersCompiled = false;
            toonO.editMade = true;
            toonO.soundCLips.put(copiedClip.ID, Calendar.getInstance());
            saveToonObject(true);
        } else if (requestCode == EDIT_FILTERS) {
            refreshFiltersList();
            // A new effector is built but keeps the listener set in setListeners, so clip pasting
            // after a recording still runs.
            if (tinydb.getBoolean("visitedFilterEditor")) {
                Example.FilterApplicationListenerr listener = soundEffector.getFilterApplicationListener();
                soundEffector = new Example(mContext);
                soundEffector.setFilterApplicationListener(listener);
                tinydb.putBoolean("visitedFilterEditor", false);
            }
        }
    }
    @Override public void onBillingError(int ErrorCode, Throwable error) {}
    @Override public void onBillingInitialized() {}
    @Override public void onPurchaseHistoryRestored() {}
    /**
     * A single "Options" item opens the clip manager with the long-pressed index, and only while
     * the clip grid is visible.
     */
    private void showPopupMenuClipsGrid(View view, final int LClickedIndex) {
        popupMenu = new PopupMenu(mContext, view);
        popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, "Options");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId())
                {
                    case 1:
                        if (miniClipsGridView.isShown()) {
                            Intent lintent = new Intent(AudioEditor.this, SoundClipManager.class);
                            lintent.putExtra("LongClickedIndex", LClickedIndex);
                            startActivityForResult(lintent,PICK_SOUND_CLIP);
                        }
                        break;
                }
                return true;
            }
        });

        popupMenu.show();

    }
    /**
     * "Hear sample" plays the filter's processed sample outside a recording, after stopping layers
     * and clips. "Options" opens the filter manager at that index.
     */
    private void showPopupMenuFilterGrid(View view, final int LClickedIndex) {
        popupMenu = new PopupMenu(mContext, view);
        popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, "Hear sample");
        popupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, "Options");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId())
                {
                    case 1:
                        if (recording) {
                            toast("finish the recording first");
                            return false;
                        }
                        stopAnyPlayingLayer();
                        stopPlayingClip();
                        DuckyDspObj dspObj = getDspObj(LClickedIndex);
                        playSoundClip(dspObj.modedSoundPath);
                        break;
                    case 2:
                        if (filtersGridView.isShown()) {
                            Intent lintent = new Intent(AudioEditor.this, VoiceFilterManager.class);
                            lintent.putExtra("LongClickedIndex", LClickedIndex);
                            startActivityForResult(lintent,EDIT_FILTERS);
                        }
                        break;
                }
                return true;
            }
        });

        popupMenu.show();

    }
    /**
     * Adds this toon to the stored set of voiced toons. passedFreeLimit becomes true once the set
     * holds more than 3, for example when a fourth distinct toon is opened; reopening a toon does
     * not grow the set.
     */
    public void updateAudioEditorUsageLog(){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                Set<String> set =  tinydb.getStringSet("voicedToons");
                set.add(toonID);
                tinydb.putStringSet("voicedToons", set);
                int audioEditorLimit = 3;
                passedFreeLimit = set.size() > audioEditorLimit;
            }
        });
    }
    /**
     * Updates only the rows on screen; off-screen rows pick up the right state in getView from
     * clipBoardAudClip. A failure on one row is logged and the loop goes on.
     */
    public void showPasteButtons(int place){
        int first = audioLayersLV.getFirstVisiblePosition();
        int last = audioLayersLV.getLastVisiblePosition();
        for (int i = first; i <= last; i++){
            try{
                // Converts the adapter position into the child index inside the visible window.
                int actualPlace = getActualPosition(i);
                View view3 = audioLayersLV.getChildAt(actualPlace);
                ImageButton pasteBtn = ((ImageButton) view3.findViewById(R.id.paste_audio_clip));
                pasteBtn.setVisibility(place);
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }
    /**
     * Fades over 600 ms. A fade-out hides the section at the end; a fade-in shows the waveform at
     * the end if a recording is pending.
     */
    public void alphaOutAudioInputSection(Boolean fadeOut){
        if (fadeOut) audioInputSection.animate().alpha(0.0f).setDuration(600).withEndAction(new Runnable() { public void run() { audioInputSection.setVisibility(View.INVISIBLE); } }).start();
        else {
            audioInputSection.setVisibility(View.VISIBLE);
            audioInputSection.animate().alpha(1.0f).setDuration(600).withEndAction(new Runnable() {
                public void run() {  if (aboutToRecordAud) {mWaveformView.setVisibility(View.VISIBLE);} }
            }).start();
        }
    }
    /**
     * Starts a fresh recording session: clears both timelines, starts a new StopWatch, launches
     * the thread and sets recording. It also notes the filter active at this moment for usage
     * logging.
     */
    public void  startRecording(){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                recordingTooggler.setImageResource(R.drawable.ic_action_cancel_48); soundClipsAdapter.notifyDataSetChanged();
            }
        });
        usedStartFilterIndex = activeFilterIndex;
         effectsAndTimes = new ArrayList<>(); clipsAndTimes = new ArrayList<>(); stopWatch = new StopWatch();
         mRecordingThread = new RecordingThread(); mRecordingThread.start(); recording = true; thisRecordingCancelled = false;
    }
    /**
     * Only signals the thread, which then finishes writing and converting on its own. The mic icon
     * returns only when the recording was cancelled and no layers exist.
     */
    public void stopRecording(){
        if (mRecordingThread != null) {
            mRecordingThread.stopRunning();
            mRecordingThread = null;
        }
        recording = false;
        if (!thisRecordingCancelled) recordingTooggler.setImageResource(R.drawable.ic_action_add_to_queue_48);
        else if (s.auxLayerPathList.isEmpty()) recordingTooggler.setImageResource(R.drawable.ic_action_mic_48);
        else recordingTooggler.setImageResource(R.drawable.ic_action_add_to_queue_48);
        soundClipsAdapter.notifyDataSetChanged();
    }
    /**
     * Posts to the main thread, so background jobs can call it.
     */
    public void toast(final String theText){AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {@Override public void doInUIThread() { Toast.makeText(getApplicationContext(), theText, Toast.LENGTH_LONG ).show();}});}
    /**
     * Captures microphone PCM until stopRunning, streaming it to a raw file and the waveform view.
     * It then wraps the data as a WAV at recordedLayerPath and passes it on for effects unless the
     * recording was cancelled.
     */
    private class RecordingThread extends Thread {
        private boolean mShouldContinue = true;
        String fileName_raw ="";
        String fileName_wav ="";
        @Override
        public void run() {
            // Mono 16-bit capture at SAMPLING_RATE with the minimum buffer size measured in
            // onCreate.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC,SAMPLING_RATE,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT,mBufferSize);
            // The raw name uses the current highestAudNum and the WAV name the incremented one, so
            // this order matters: with highestAudNum 4 the files are AudioLayer4.raw and
            // AudioLayer5.wav. recordedLayerPath is set before any audio is read.
            setupRawDataDirectory(); setupWavDataDirectory();  recordedLayerPath = fileName_wav;
            FileOutputStream os = prepareWriting(fileName_raw);
            // Each pass of the loop below reads up to mBufferSize/2 samples, appends them as bytes
            // and pushes them to the waveform. Once stopRunning clears the flag, the recorder is
            // stopped and released and the raw file is closed and converted, all before the cancel
            // check.
            record.startRecording();ReentrantLock ticker = new ReentrantLock(true);
            while (shouldContinue()) { ticker.lock();record.read(mAudioBuffer, 0, mBufferSize/2); write(os); mWaveformView.updateAudioData(mAudioBuffer); updateDecibelLevel(); ticker.unlock(); } record.stop(); record.release(); finishWriting(os); convertRawToWav();
            // A cancelled recording leaves no WAV behind. Otherwise the effect step is posted to
            // the main thread.
            if (thisRecordingCancelled) deleteFileIfExists(fileName_wav);
            else{
                // must be on main thread
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        applySelectedEffect();
                    }
                });
                // Reset once the effect job has been posted; applySelectedEffect reads only the
                // timelines.
                previousEffectID = 0; stopWatch = null;
            }
        }
        /**
         * Picks one processing path. With no stamps and a filter still active, that filter is
         * applied to the whole file. Stamped changes are applied through the timeline. With no
         * filter, clips are pasted into a stereo copy, and a plain recording is only made stereo.
         */
        public void applySelectedEffect(){
            // An empty timeline means the filter never changed during the recording.
            if (effectsAndTimes.isEmpty() && activeFilterIndex != -1) {
                // apply only one filter
                soundEffector.applyEffect(recordedLayerPath, getDspObj(activeFilterIndex));
            } else if (!effectsAndTimes.isEmpty()) {
                soundEffector.applyEffects(recordedLayerPath, effectsAndTimes);
            }
            else if (!clipsAndTimes.isEmpty()){
                // The layer is made two-channel, then the journaled clips are mixed in at their
                // times within the toon's duration.
                soxW.increaseAudioChannels(recordedLayerPath, 2);
                soxW.pasteClips(clipsAndTimes, recordedLayerPath, getDurationForAudio());
            }
            else{
                // A plain recording is still converted to two channels.
                soxW.increaseAudioChannels(recordedLayerPath, 2);
            }

            // In the background, the start filter and every non-null stamped filter are logged on
            // the toon with the current time.
            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                @Override
                public void doOnBackground() {
                    if (usedStartFilterIndex != -1){
                        DuckyDspObj  dspObj = getDspObj(usedStartFilterIndex);
                        toonO.voiceFilters.put(dspObj.ID, Calendar.getInstance());
                    }
                    for (Example.EffectAndTime item: effectsAndTimes) {
                        if (item.effect != null){
                            toonO.voiceFilters.put(item.effect.ID, Calendar.getInstance());
                        } }
                }
            });
        }
        /**
         * Little-endian split, low byte first: 0x1234 becomes 0x34 then 0x12, so the output is
         * twice the input length.
         */
        public byte[] ShortToByte(short [] input){
            int index;int iterations = input.length;
            byte [] buffer = new byte[input.length * 2];
            index = 0;
            for(int i = 0; i != iterations; ++i) {
                buffer[index] = (byte) (input[i] & 0x00FF);
                buffer[index + 1] = (byte) ((input[i] & 0xFF00) >> 8);
                index += 2;
            }
            return buffer;
        }
        private void setupRawDataDirectory(){

            String fileName = "AudioLayer" + s.highestAudNum + ".raw";
            String destSubDir = ".ToonHive/Toons/" + toonName + "/Audios/AudioLayers";
            fileName_raw = setupAudioFolder(destSubDir,fileName);

        }
        /**
         * Increments the layer counter and persists it under toonName+"HighestAudioNum" before
         * building the WAV path.
         */
        private void setupWavDataDirectory(){
            s.highestAudNum++;
            String fileName = "AudioLayer" + s.highestAudNum + ".wav";
            String destSubDir = ".ToonHive/Toons/" + toonName + "/Audios/AudioLayers";
            tinydb.putInt(toonName+"HighestAudioNum",s.highestAudNum);
            fileName_wav = setupAudioFolder(destSubDir,fileName);
        }
        /**
         * Does nothing when the raw file is absent. The raw file is deleted only after
         * convertRawToWav has finished without an IOException; on failure it stays.
         */
        private void convertRawToWav(){
            File dataFile= new File(fileName_raw); if (!dataFile.exists()) return;
            File destinationFile = new File(fileName_wav); if (destinationFile.exists()) destinationFile.delete();
            try {
                WavAudioFormat wavformat = WavAudioFormat.mono16Bit(SAMPLING_RATE);
                PcmAudioHelper.convertRawToWav(wavformat, dataFile,destinationFile);
                dataFile.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        private void finishWriting(FileOutputStream os) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        /**
         * Writes the whole sample buffer through the native TypeCast.shortToByte, two bytes per
         * sample.
         */
        private void write(FileOutputStream os){
            try {
                os.write(TypeCast.shortToByte(mAudioBuffer));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        /**
         * Any old file is deleted first, so the append stream starts from empty. Returns null if
         * the stream cannot be opened.
         */
        private FileOutputStream prepareWriting(String destinationPath){

            File destinationFile = new File(destinationPath);if (destinationFile.exists()) destinationFile.delete();
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(destinationPath, true);// The true will append the new data
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return os;
        }
        /**
         * Both are synchronized, so a flag cleared from the UI thread becomes visible to the
         * recording loop.
         */
        private synchronized boolean shouldContinue() {return mShouldContinue;}
        public synchronized void stopRunning() { mShouldContinue = false; }
        private void updateDecibelLevel() {
            double sum = 0;
            for (short rawSample : mAudioBuffer) {
                double sample = rawSample / 32768.0;
                sum += sample * sample;
            }
            double rootMeanSquared = Math.sqrt(sum / mAudioBuffer.length);
            double decibelLevel = Math.log10(rootMeanSquared);
        }
    }

    /**
     * Example: 10 dp at 320 dpi gives 10 * 320/160 = 20 px.
     */
    public static float DpToPixel(float dp, Context context) {
        float densityDpi = (float) context.getResources().getDisplayMetrics().densityDpi;
        float pixels = dp * (densityDpi / 160f);
        return pixels;
    }
    private void getScreenDimensions() {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        screenWidth = display.getWidth();  // deprecated
        screenHeight = display.getHeight();  // deprecated
    }
    /**
     * Adapter items are plain indexes 0..n-1 into the matching list.
     */
    private ArrayList<Integer> getItemsswipe() {
        ArrayList<Integer> items = new ArrayList<Integer>();
        for (int i = 0; i < s.auxLayerPathList.size(); i++) {
            items.add(i);
        }
        return items;
    }
    private ArrayList<Integer> getItemsFilter() {
        ArrayList<Integer> items = new ArrayList<Integer>();
        for (int i = 0; i < dspIds.size(); i++) {
            items.add(i);
        }
        return items;
    }
    private ArrayList<Integer> getItemsMiniClips() {
        ArrayList<Integer> items = new ArrayList<Integer>();
        for (int i = 0; i < clipIds.size(); i++) {
            items.add(i);
        }
        return items;
    }
    /**
     * Empties the adapter, removes trashed layers from s along with their files, then builds a new
     * adapter and new parallel lists from what remains.
     */
    public void resetLayerList(){
        auxLayersAdapter.clear(); auxLayersAdapter.notifyDataSetChanged();
        deleteTrashedLayers();
        crateNewLayerList();
        layerEverDeleted = false;
    }

    /**
     * With bg true the toon is serialized in a background job; otherwise the caller waits for the
     * write.
     */
    public void saveToonObject(boolean bg){
        if (bg)  AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                tinydb.putObject(toonName, toonO);
            }
        });
        else tinydb.putObject(toonName, toonO);
    }


    /**
     * sounds false also plays a sample sound before the text appears. Unlock pays 5 from the tip
     * jar when the stored balance allows it, or else starts a billing purchase. purchasedItem is
     * set first so the billing callback knows what to grant.
     */
    public void showSoundClipInfoDialog(boolean sounds){
        final Dialog policyDialog = new Dialog(this);
        policyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        policyDialog.setContentView(R.layout.dialog_unlock_feature);
        final TextView featuresTv = (TextView) policyDialog.findViewById(R.id.features_tv);
        final TextView requirementsTv = (TextView) policyDialog.findViewById(R.id.unlock_requirments_tv);
        final ImageButton cancelBtn= (ImageButton) policyDialog.findViewById(R.id.cancel);
        final ImageButton unlockBtn = (ImageButton) policyDialog.findViewById(R.id.yes_unlock);

        String feats, reqs;
        if (sounds) {
            feats = " Sound Clips can be accessed after you have unlocked access to it ";
            reqs = " \n  You can unlock it now \uD83D\uDC47";
        }
        else {
            stopSound(); playSoundInRes(R.raw.soundclip_rpg_plus);
            feats = " \u2022 Like the Bomb you just heard exploding,  \n " +
                    "\u2022 You can add sound effects to your toons";

            reqs = " \n \n   You can unlock it now \uD83D\uDC47";
        }

        featuresTv.setText(feats);
        requirementsTv.setText(reqs);

        unlockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                policyDialog.dismiss();
                purchasedItem = "unlockSoundClips";
                if (myJarCanAfford(5)) {updateUserTipJar(true,5,false); grantUnlockSoundClips();}
                else bp.purchase(activity, "activate_sound_clips");
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                policyDialog.dismiss();
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(policyDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = (int) (screenHeight / 2F);
        policyDialog.show(); policyDialog.getWindow().setAttributes(params);

    }
    /**
     * Same flow as the clip dialog, but it plays a filtered sample, costs 10 from the jar and uses
     * the voice-filter product.
     */
    public void showVoiceFilterInfoDialog(){
        final Dialog policyDialog = new Dialog(this);
        policyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        policyDialog.setContentView(R.layout.dialog_unlock_feature);
        final TextView featuresTv = (TextView) policyDialog.findViewById(R.id.features_tv);
        final TextView requirementsTv = (TextView) policyDialog.findViewById(R.id.unlock_requirments_tv);
        final ImageButton cancelBtn= (ImageButton) policyDialog.findViewById(R.id.cancel);
        final ImageButton unlockBtn = (ImageButton) policyDialog.findViewById(R.id.yes_unlock);

        String feats, reqs;
            stopSound(); playSoundInRes(R.raw.mouse_bomb_scream);
            feats = " \u2022 Like the filtered voice you just heard,  \n " +
                    "\u2022 You can apply different voice filters to the characters in your toons.";
            reqs = " \n \n  You can unlock it now \uD83D\uDC47";

        featuresTv.setText(feats);
        requirementsTv.setText(reqs);

        unlockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                policyDialog.dismiss();
                purchasedItem = "unlockVoiceFilter";
                if (myJarCanAfford(10)) {updateUserTipJar(true,10,false); grantUnlockVoiceFilter();}
                else bp.purchase(activity, "activate_voice_filters");
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                policyDialog.dismiss();
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(policyDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = (int) (screenHeight / 2F);
        policyDialog.show(); policyDialog.getWindow().setAttributes(params);

    }

    /**
     * Reads the first track only and returns -1 when the source cannot be opened.
     */
    public static int getChannelCount(String path){
        int channels = -1;
        MediaExtractor extractor = new MediaExtractor(); try {extractor.setDataSource(path);} catch (IOException e) {e.printStackTrace(); extractor.release(); return channels;} MediaFormat format = extractor.getTrackFormat(0);
        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        extractor.release();
        return channels;
    }
    /**
     * The slide direction comes from choosingEfect inside closeOrOpenEffectsSection; close only
     * chooses whether the input buttons fade in or out.
     */
    public void openOrCloseDrawer(boolean close){
        if(close){
            alphaOutAudioInputSection(false);
            closeOrOpenEffectsSection();
        }
        else{
            mWaveformView.setVisibility(View.GONE);
            alphaOutAudioInputSection(true);
            closeOrOpenEffectsSection();
        }
    }
    /**
     * Also refreshes the filter grid, so the active background disappears.
     */
    public void deactivateAnyActiveVoiceFilter(){
        // deactivate any active filters
        if (activeFilterIndex != -1){
            activeFilterList.set(activeFilterIndex,false);
            activeFilterIndex = -1;
            voiceFiltersAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Rounds half up on the exact binary value. For example, 1.125 is exact in binary, so
     * round(1.125, 2) gives 1.13. Negative places throw.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
    public DuckyDspObj getDsp(Object obj){return (DuckyDspObj) obj;}
    /**
     * Resolves a grid position to an ID through dspIds and then to the stored object; the position
     * must be below dspIds.size().
     */
    public DuckyDspObj getDspObj(int index){
        String dspObjID = dspIds.get(index);
        DuckyDspObj dspObj = dspObjMap.get(dspObjID);
        return dspObj;
    }
    /**
     * Rebuilds the ID list, the object map and an all-false active list, then sets a new 4-column
     * adapter.
     */
    public void loadFiltersList(){
        dspIds = tinydb.getListString("CustomDspObjectsIds");
        dspObjMap = new HashMap<>(); activeFilterList = new ArrayList<>();
        for (String id: dspIds) {
            DuckyDspObj dspObj = tinydb.getObject(id, DuckyDspObj.class);
            dspObjMap.put(id, dspObj);
            activeFilterList.add(false);
        }
        filtersGridView.setNumColumns(4);
        maxnumFilters = dspIds.size();
        voiceFiltersAdapter = new VoiceFiltersAdapter(mContext);
        voiceFiltersAdapter.addAll(getItemsFilter());
        filtersGridView.setAdapter(voiceFiltersAdapter);
    }
    public void loadMiniClipsList(){
        clipIds = tinydb.getListString("clipIDs");
        clipsMap = new HashMap<>();
        loadSoundClips();
        miniClipsGridView.setNumColumns(2);
        maxnumSoundClips = clipIds.size();
        soundClipsAdapter = new SoundClipsAdapter(mContext);
        soundClipsAdapter.addAll(getItemsMiniClips());
        miniClipsGridView.setAdapter(soundClipsAdapter);
    }

    /**
     * The pool receives paths in clipIds order, so pool index i plays grid clip i, which the
     * recording tap relies on.
     */
    public void loadSoundClips(){
        ArrayList<String> soundPaths = new ArrayList<>();
        SoundClip clip;
        for (String id: clipIds) {
            clip = tinydb.getObject(id, SoundClip.class);
            clipsMap.put(id, clip);
            soundPaths.add(clip.soundPath);
        }
        loadSoundPoolInBg(soundPaths);
    }
    public String getSoundPath(int index){return clipsMap.get(clipIds.get(index)).soundPath;}
    public SoundClip getSoundClip(int index){return clipsMap.get(clipIds.get(index));}
    /**
     * Cached icons are evicted so edited icons reload. activeFilterIndex is reset because
     * loadFiltersList marks every filter inactive.
     */
    public void refreshFiltersList() {
        voiceFiltersAdapter.clear();voiceFiltersAdapter.mMemoryCache.evictAll();loadFiltersList();
        activeFilterIndex = -1;
    }
    /**
     * Mirrors loadMiniClipsList after evicting the icon cache, and also reloads the sound pool.
     */
    public void refreshSoundClipsList(){
        soundClipsAdapter.clear(); soundClipsAdapter.mMemoryCache.evictAll();
        clipIds = tinydb.getListString("clipIDs");clipsMap = new HashMap<>();loadSoundClips();miniClipsGridView.setNumColumns(2);
        maxnumSoundClips = clipIds.size();soundClipsAdapter = new SoundClipsAdapter(mContext);soundClipsAdapter.addAll(getItemsMiniClips());
        miniClipsGridView.setAdapter(soundClipsAdapter);
    }
    /**
     * The new pool is assigned before the old one is released, so sp never points at a released
     * pool.
     */
    public void loadSoundPoolInBg(final ArrayList<String> clipPathsArray){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                SoundPoolPlayer oldSp = sp;
                sp = new SoundPoolPlayer(clipPathsArray);
                if (oldSp != null) oldSp.release();
            }
        });

    }

    /**
     * Only an empty list is filled, with 1.0 per layer, which is the top level and lights all
     * bars.
     */
    public void preloadLayerVolumesifEmpty(){
        if (s.layerVolumes.isEmpty()){
            for(int i = 0; i < s.auxLayerPathList.size(); i++){
                s.layerVolumes.add(0, 1D);
            }
        }
    }
    /**
     * Checks the music stream in the background and toasts when its level is 0.
     */
    public void notifyUserIfVolumeIsOff(){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int currentLevel = audio.getStreamVolume( AudioManager.STREAM_MUSIC); if (currentLevel < 1) toast("Please turn the volume up");
            }
        });

    }
    /**
     * Copies the audio into a new clip folder and saves a default icon. Example: with
     * HighestSoundCLipNum 3, the clip is named "Sound clip 4". Its 8-character ID is put first in
     * clipIDs, and the object, counter and ID list are all persisted.
     */
    public SoundClip creatNewSoundClip(String pathFile){
        final ArrayList<String> clipIds = tinydb.getListString("clipIDs");
        int n = tinydb.getInt("HighestSoundCLipNum");
        String name,LogociconPath, clipOrigin, externalDire;
        String id = getRandomSring(8); n++;
        String soundPath = getNewSoundCLipPath(id);

        copyAndPasteFile(pathFile, soundPath);
        name = "Sound clip " + n;
        BitmapDrawable initialDrawable = (BitmapDrawable)  mContext.getResources().getDrawable(R.drawable.sound_clip_icon_32);
        Bitmap initialBitmap = drawableToBitmap(initialDrawable);
        LogociconPath = tinydb.putImage((".ToonHive/SoundClips/SoundClip-" + id), ("SoundClip-"+id+"-Icon.png"),initialBitmap);

        clipOrigin = SoundClip.MY_CREATED;
        externalDire = Environment.getExternalStorageDirectory().getPath();
        SoundClip clip = new SoundClip();
        clip.ID = id; clip.creatorName =                    getCurrentUserName();
        clip.soundPath =                    soundPath;
        clip.name =                         name ;
        clip.iconPath =                     LogociconPath ;
        clip.origin =                       clipOrigin;
        clip.externalStorageDirectory =     externalDire;
        clipIds.add(0, clip.ID);
        tinydb.putObject(clip.ID, clip);
        tinydb.putInt("HighestSoundCLipNum", n);
        tinydb.putListString("clipIDs", clipIds);

        return clip;
    }

    private String getNewSoundCLipPath(String id) {
        String fileName = "SoundClip" + id + ".wav";
        String destSubDir = ".ToonHive/SoundClips/SoundClip-"+id;
        return setupAudioFolder(destSubDir,fileName);
    }
    /**
     * Reads "SignedInUser" and returns null when it is empty.
     */
    public String getCurrentUserName(){
        TinyDB tinydb = new TinyDB(getApplicationContext());
        String response = tinydb.getString("SignedInUser");
        return response.isEmpty()? null : response;
    }
    /**
     * A BitmapDrawable's own bitmap is returned as is; other drawables are drawn at their
     * intrinsic size.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
    /**
     * Sends the text through ACTION_SEND as plain text.
     */
    public void shareText(String theWord) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, theWord);
        share.setType("text/plain");
        startActivity(share);

    }
    /**
     * Skips the build when a preview already exists. Otherwise it disables play and record until
     * FFmpeg reports every expected completion.
     */
    public void compileFramesInBackground(){
        if (s.previewVideoBuilt) {enablePlayButtonAndRecordingToglerOnUI(); return;}
        playPreview.setEnabled(false); recordingTooggler.setEnabled(false);

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // Output lines are counted, and those after the 30th are kept in buildLog.
                final ShellUtils.ShellCallback callback = new ShellUtils.ShellCallback() {
                    @Override
                    public void shellOut(String msg) { logCount++; if (logCount > 30){  buildLog  = buildLog + "\n" + msg;  }
                    }
                    @Override
                    public void processComplete(int exitValue) {
                        // Completions arriving after onDestroy are ignored.
                        if (!activityOn) return;
                        currentOutputCount++;
                        // Example: 10 frames means 12 expected completions, so after 6 the bar
                        // shows 0.5 and the twelfth marks the build done.
                        float frac = (float) currentOutputCount/ (float) maxOutPutCount;
                        pBar.updateProgressBarAnimate(pBar,frac);
                        if (frac == 1) {
                            s.previewVideoBuilt = true;
                            enablePlayButtonAndRecordingToglerOnUI();
                            saveToonObject(true);
                            waitAndShareText(5000, buildLog);
                        }
                    }
                };
                // The frame list is trimmed before frames are counted or listed.
                removeShadowFromFramesPlusWrongs();
                // The blank track is copied to storage once, and its path is then reused from
                // "emptyAudPath".
                if (tinydb.getString("emptyAudPath").equals("")) copyEmptySoundResourceToSDCard();
                ArrayList<MediaDesc> mediaDescList = new ArrayList<MediaDesc>();
                for (String framePath: f.framePathList) {
                    mediaDescList.add(new MediaDesc(framePath));
                }
                String audioFilePath = tinydb.getString("emptyAudPath");
                mPegFactory = null;
                String destSubDir = ".ToonHive/Toons/" + toonName + "/";
                String outPutPath = setupAudioFolder(destSubDir,"preview.mp4");
                // Delete previous previews if any
                deleteFileIfExists(outPutPath);
                toonO.previewVideoPath = outPutPath;
                // The build counts as done only when currentOutputCount reaches exactly the frame
                // count plus 2.
                maxOutPutCount = f.framePathList.size()+2;

                try {
                    mPegFactory = new FfmpegController(mContext, getTempDirectory());
                    // Each frame lasts 1/fps seconds, and the output length is the frame count
                    // over fps as HH:mm:ss.
                    mPegFactory.createSlideshowFromImagesAndAudio( mediaDescList, new MediaDesc(audioFilePath),new MediaDesc(outPutPath), getDurationPerFrame(toonO.fps), getFormatedLength(),true, callback );
                } catch (FileNotFoundException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}catch (Exception e ){e.printStackTrace();}

            }
        });
    }

    public void animateOutProgressBarOnUI(){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                pBar.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() { public void run() { pBar.setVisibility(View.GONE);} }).start();

            }
        });
    }
    /**
     * Also hides the progress bar.
     */
    public void enablePlayButtonAndRecordingToglerOnUI(){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                playPreview.setEnabled(true); recordingTooggler.setEnabled(true);
                pBar.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Bumps highestAudNum on s; the counter is persisted when the toon is saved.
     */
    public String setupNewLayerDirectory(){
        this.s.highestAudNum++;
        String fileName = "AudioLayer" + s.highestAudNum + ".wav";
        String destSubDir = ".ToonHive/Toons/" + toonName + "/Audios/AudioLayers";
        String thePath = setupAudioFolder(destSubDir,fileName);
        return thePath;
    }
    /**
     * Recreates all parallel lists with every layer marked not playing, then resets maxnum and the
     * adapter.
     */
    public void crateNewLayerList(){
        trashedLayerList = new ArrayList<>(); layerPlaying = new ArrayList<>(); reversedNumbers = new ArrayList<>();
        for (int i =0 ;  i< s.auxLayerPathList.size(); i++) {layerPlaying.add(false); reversedNumbers.add(i);}
        Collections.reverse(reversedNumbers);
        maxnum = s.auxLayerPathList.size(); auxLayersAdapter = new GoogleCardsAdapterSwipe(mContext);
        auxLayersAdapter.addAll(getItemsswipe());
        audioLayersLV.setAdapter(auxLayersAdapter);
    }
    public void setEffectsSectionListeners(){
        View.OnClickListener effectsBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // the effect buttons have no action
            }
        };
        robotEffectBtn.setOnClickListener(effectsBtnListener); jiantEffectBtn.setOnClickListener(effectsBtnListener); chimpEffectBtn.setOnClickListener(effectsBtnListener); monsterEffectBtn.setOnClickListener(effectsBtnListener);
        robotEffectTog.setOnClickListener(effectsBtnListener); jiantEffectTog.setOnClickListener(effectsBtnListener); chimpEffectTog.setOnClickListener(effectsBtnListener); monsterEffectTog.setOnClickListener(effectsBtnListener);
        caveEffectBtn.setOnClickListener(effectsBtnListener); drunkEffectBtn.setOnClickListener(effectsBtnListener); alienEffectBtn.setOnClickListener(effectsBtnListener); minionEffectBtn.setOnClickListener(effectsBtnListener);
        caveEffectTog.setOnClickListener(effectsBtnListener); drunkEffectTog.setOnClickListener(effectsBtnListener); alienEffectTog.setOnClickListener(effectsBtnListener); minionEffectTog.setOnClickListener(effectsBtnListener);
        radioEffectBtn.setOnClickListener(effectsBtnListener); beeEffectBtn.setOnClickListener(effectsBtnListener); underwaterEffectBtn.setOnClickListener(effectsBtnListener); kidEffectBtn.setOnClickListener(effectsBtnListener);
        radioEffectTog.setOnClickListener(effectsBtnListener); beeEffectTog.setOnClickListener(effectsBtnListener); underwaterEffectTog.setOnClickListener(effectsBtnListener); kidEffectTog.setOnClickListener(effectsBtnListener);
        churchEffectBtn.setOnClickListener(effectsBtnListener); fanEffectBtn.setOnClickListener(effectsBtnListener); smurfEffectBtn.setOnClickListener(effectsBtnListener); walkietalkieEffectBtn.setOnClickListener(effectsBtnListener);
        churchEffectTog.setOnClickListener(effectsBtnListener); fanEffectTog.setOnClickListener(effectsBtnListener); smurfEffectTog.setOnClickListener(effectsBtnListener); walkietalkieEffectTog.setOnClickListener(effectsBtnListener);
    }
    /**
     * Adds a timeline entry at the current StopWatch time; null means no filter from then on. On
     * the first change, a filter that was active from the start is stamped first at the fixed time
     * 20.
     */
    public void stampEffectK(final DuckyDspObj dspObj){
        if (effectsAndTimes.isEmpty() && activeFilterIndex != -1){
            Example.EffectAndTime effectAndTime = new Example.EffectAndTime(20, getDspObj(activeFilterIndex));
            effectsAndTimes.add(effectAndTime);
        }
        Example.EffectAndTime effectAndTime = new Example.EffectAndTime((int) stopWatch.elapsedTime(), dspObj);
        effectsAndTimes.add(effectAndTime);

    }
    public void toggleEffet(int lSelectedImageId){}

    /**
     * Maps button numbers 1-16 to effect numbers, returns -1 when the same button is pressed twice
     * in a row, and passes other values through. The press is always stored in previousEffectID.
     * Example: button 3 after button 1 gives 1; button 3 again gives -1.
     */
    public int getEffectorNum(int lSelectedImageId){
        int effectID = -1;
        switch (lSelectedImageId) {
            case -1: break;
            case 1: if (previousEffectID == 1) break; effectID = 4; break;
            case 2: if (previousEffectID == 2) break; effectID = 2; break;
            case 3: if (previousEffectID == 3) break; effectID = 1; break;
            case 4: if (previousEffectID == 4) break; effectID = 10; break;
            case 5: if (previousEffectID == 5) break; effectID = 3; break;
            case 6: if (previousEffectID == 6) break; effectID = 9; break;
            case 7: if (previousEffectID == 7) break; effectID = 5; break;
            case 8: if (previousEffectID == 8) break; effectID = 11; break;
            case 9: if (previousEffectID == 9) break; effectID = 7; break;
            case 10: if (previousEffectID == 10) break; effectID = 13; break;
            case 11: if (previousEffectID == 11) break; effectID = 17; break;
            case 12: if (previousEffectID == 12) break; effectID = 14; break;
            case 13: if (previousEffectID == 13) break; effectID = 15; break;
            case 14: if (previousEffectID == 14) break; effectID = 16; break;
            case 15: if (previousEffectID == 15) break; effectID = 6; break;
            case 16: if (previousEffectID == 16) break; effectID = 18; break;
            default: effectID = lSelectedImageId; break;
        }
        previousEffectID = lSelectedImageId;
        return effectID;

    }
    /**
     * Unchecks only the toggle numbered by selectedEffectID, from 1 to 16.
     */
    public void uncheckEveryOtherToggler(){
        switch (selectedEffectID) {
            case 1: robotEffectTog.setChecked(false); break;
            case 2: jiantEffectTog.setChecked(false); break;
            case 3: chimpEffectTog.setChecked(false); break;
            case 4: monsterEffectTog.setChecked(false); break;
            case 5: caveEffectTog.setChecked(false); break;
            case 6: drunkEffectTog.setChecked(false); break;
            case 7: alienEffectTog.setChecked(false); break;
            case 8: minionEffectTog.setChecked(false); break;
            case 9: radioEffectTog.setChecked(false); break;
            case 10: beeEffectTog.setChecked(false); break;
            case 11: underwaterEffectTog.setChecked(false); break;
            case 12: kidEffectTog.setChecked(false); break;
            case 13: churchEffectTog.setChecked(false); break;
            case 14: fanEffectTog.setChecked(false); break;
            case 15: smurfEffectTog.setChecked(false); break;
            case 16: walkietalkieEffectTog.setChecked(false); break;
        }
    }
    /**
     * Same numbering as setupNewLayerDirectory: the counter is bumped first, so each call yields a
     * new file name.
     */
    public String getPathForNewlayer(){
        s.highestAudNum++;
        String fileName = "AudioLayer" + s.highestAudNum + ".wav";
        String destSubDir = ".ToonHive/Toons/" + toonName + "/Audios/AudioLayers";
        String thePath  = setupAudioFolder(destSubDir,fileName);
        return thePath;

    }
    public void incrementAudCompileCount(){toonO.incrementAudCompileCount();}
    /**
     * Deletes children depth-first, so each directory is empty by the time it is deleted.
     */
    public static void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) for (File child : fileOrDirectory.listFiles()) DeleteRecursive(child);
        fileOrDirectory.delete();
    }
    public void vibrate(int durationInMillis){
        Vibrator vbo = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vbo.vibrate(durationInMillis);
    }
    public void deleteFileIfExists(String filePath){File fileTemp = new File(filePath);if (fileTemp.exists()) fileTemp.delete();}
    /**
     * Example: 48 frames at 12 fps gives 4000 ms, formatted as "00:00:04". The UTC zone keeps a
     * local offset from shifting the hours.
     */
    public String getFormatedLength(){
        int audLength = (int)((float)f.framePathList.size()/(float)toonO.fps * 1000);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        df.setTimeZone(tz);
        String time = df.format(new Date(audLength));
        return time;
    }
    /**
     * Copies the blank audio resource into Temp2; getResaveDirectory stores its path under
     * "emptyAudPath".
     */
    public void copyEmptySoundResourceToSDCard(){
        try {
            copyRawFile(mContext, R.raw.one_minute_blank_audio, getResaveDirectory(),"755");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Overwrites the destination in 1 KB chunks. Errors are logged, and the finally block closes
     * both streams.
     */
    public static void copyAndPasteFile(String audIn, String makupAud){
        File  soundClipADone = new File(audIn);
        File  soundClip = new File(makupAud);
        FileOutputStream fos = null;
        InputStream fin = null;
        try {
            fos = new FileOutputStream(soundClip);
            fin = new FileInputStream(soundClipADone);
            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = fin.read(buf))>0){
                fos.write(buf, 0, i );
            }
            fos.close();fin.close();
        } catch (FileNotFoundException e) { e.printStackTrace(); } catch (IOException e) {e.printStackTrace();}
        finally {
            try { if (fos != null) fos.close(); } catch (IOException e) {e.printStackTrace();}
            try { if (fin != null) fin.close(); } catch (IOException e) {e.printStackTrace();}
        }

    }
    /**
     * Every volume change writes to this single temp path before copying over the layer.
     */
    private String getVolTempPath() {
        String fileName = "adjustedVolSound.wav";
        String destFolder = ".ToonHive/Temp2";
        return setupAudioFolder(destFolder, fileName);
    }
    private File getResaveDirectory() {
        String fileName = "1minuteEmptyAud.mp3";
        String destFolder = ".ToonHive/Temp2";
        String thePath = setupAudioFolder(destFolder,fileName);
        tinydb.putString("emptyAudPath",thePath);
        return new File(thePath);
    }
    /**
     * The path is stored so onDestroy can delete the folder.
     */
    public File getTempDirectory() {
        File storageDir =  setupCustomFile(".ToonHive/FFmpegTemp");
        tinydb.putString("previewVidFFmpegTempFolder", storageDir.getPath());
        return storageDir;
    }
    /**
     * Takes the first characters of a random UUID string; with length 8 this is the first group,
     * hex digits only.
     */
    public String getRandomSring(int length) {
        UUID uuid = UUID.randomUUID();
        String myRandom = uuid.toString().substring(0, length);
        return myRandom;
    }

    /**
     * Copies the resource, then runs chmod through the shell and waits for it to exit.
     */
    private  static void copyRawFile(Context ctx, int resid,File file,String mode) throws IOException, InterruptedException{
        String cmd = "chmod "+mode+" "+file.getAbsolutePath();
        FileOutputStream out = new FileOutputStream(file); InputStream is = ctx.getResources().openRawResource(resid); byte buf[] = new byte[1024];int len;
        while ((len = is.read(buf)) > 0)  out.write(buf, 0, len);
        out.close(); is.close(); Runtime.getRuntime().exec(cmd).waitFor();
    }
    public File setupCustomFile(String theFolder){
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard, theFolder);
        if (!dir.exists() ) if(!dir.mkdirs()) Log.e("While creatingsave path", "Default Save Path Creation Error");
        return dir;
    }
    /**
     * Runs once the video has played. It acts only when the recording was not cancelled and no
     * newer session has started. Example: cancel, then record again, and recordSessionCount
     * becomes 2, so the stale task from session 1 does nothing.
     */
    public void waitfroAudioRecordingThenCloseRecorder( double time, final int sessionId ){
        Runnable task = new Runnable() {
            public void run() {
                if (!thisRecordingCancelled && sessionId == recordSessionCount) {
                    stopRecording();
                    // The new layer goes to index 0 in reversedNumbers, the paths and the volumes
                    // alike, so the lists stay aligned.
                    reversedNumbers.add(0, s.auxLayerPathList.size());
                    s.layersCompiled = false;
                    s.auxLayerPathList.add(0, recordedLayerPath);
                    s.layerVolumes.add(0, 1D);
                    toonO.editMade = true;

                    // After a deletion the whole list is rebuilt; otherwise one row is appended,
                    // selected and animated in.
                    if (layerEverDeleted) {
                        auxLayersAdapter.clear();
                        auxLayersAdapter.notifyDataSetChanged();
                        deleteTrashedLayers();
                        crateNewLayerList();
                        hideOrShowSoundWave();
                        layerEverDeleted = false;
                        saveToonObject(true);
                    } else{
                        addNewAudioLayer();
                        saveToonObject(true);
                        audioLayersLV.setSelection(0);
                        animateNewLayerInSlideINDown();
                        hideOrShowSoundWave();
                    }

                }
            }

        };
        Handler h = new Handler();
        h.postDelayed(task, (long)time);
    }
    /**
     * Resets logCount, so the next build counts its output lines from zero again.
     */
    public void waitAndShareText( int time, final String theWord ){
        Runnable task = new Runnable() {
            public void run() {
                shareText(theWord);
                logCount = 0;
            }

        };
        Handler h = new Handler();
        h.postDelayed(task, time);
    }
    public void startRecordingInBG() {AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {@Override public void doOnBackground() {startRecording(); }});}
    /**
     * Mixes only when the layers are stale and no edit was made this session; otherwise it goes
     * straight to the frame build.
     */
    public void compileAudLayersInBackgroundIfAvailableAndThenCompileFrames(){
        if (!s.layersCompiled && !toonO.editMade) {
            playPreview.setEnabled(false); recordingTooggler.setEnabled(false);
            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                @Override
                public void doOnBackground() {
                    // mix them all in background
                    Boolean singleAudLayer = (s.auxLayerPathList.size()- trashedLayerList.size() == 1);
                    // Example: 3 paths with 2 trashed counts as a single layer, which is copied
                    // instead of mixed.
                    if (singleAudLayer){
                        ArrayList<String> tempLayer = (ArrayList<String>) s.auxLayerPathList.clone();
                        removeTrashedLayersFromLayerListClone(tempLayer);

                        copyTheOnlyLayerToCompiledAudioDestination(tempLayer.get(0));
                        s.layersCompiled = true;
                        compileFramesInBackground();
                    }
                    else{
                        final ShellUtils.ShellCallback callback = new ShellUtils.ShellCallback()
                        {
                            // For several layers, the frame build starts from the SoX completion
                            // callback, so the mix is finished first.
                            @Override
                            public void processComplete(int exitValue) {incrementAudCompileCount(); compileFramesInBackground(); }

                            @Override public void shellOut(String msg) { }
                        };
                        SoxController sc = null;
                        try {sc = new SoxController(mContext, callback);} catch (FileNotFoundException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}
                        // compiledAudioPath is set before mixing, and every mix overwrites the
                        // same file.
                        String preConvertedAud2Path = getToonAudioOutPath(); s.compiledAudioPath = preConvertedAud2Path;
                        ArrayList<String> tempLayer = (ArrayList<String>) s.auxLayerPathList.clone();
                        removeTrashedLayersFromLayerListClone(tempLayer);
                        sc.combineMix(tempLayer, preConvertedAud2Path);
                        s.layersCompiled = true;
                    }

                }
            });
        }
        else compileFramesInBackground();
    }
    /**
     * SoX writes to a temp path stored under "AudEditorResampledAudio", and the callback copies
     * that file over recordedLayerPath.
     */
    public void setStrictSampleRate(String inPut){
        ShellUtils.ShellCallback resampleCallback = new ShellUtils.ShellCallback() {
            @Override
            public void shellOut(String msg) {
            }
            @Override
            public void processComplete(int exitValue) {
                copyAndPasteFile(tinydb.getString("AudEditorResampledAudio"), recordedLayerPath);

            }
        };
        SoxController sc = null;
        try {
            sc = new SoxController(mContext, resampleCallback);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String resampledAudPath = getResampledAudioOutPath();
        tinydb.putString("AudEditorResampledAudio", resampledAudPath);
        sc.setStrictSampleRate(inPut, resampledAudPath);
    }
    /**
     * Starts the player from a background job.
     */
    public void playSoundInBackground(final MediaPlayer mp){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                mp.start();
            }
        });
    }

    /**
     * The video starts in the same onPrepared callback as the audio, and the player releases
     * itself on completion.
     */
    public void playSoundAndVideoAnimation(String audioPath){
        animPreviewMediaPlayer = new MediaPlayer();
        try{animPreviewMediaPlayer.setDataSource(audioPath); animPreviewMediaPlayer.prepare();} catch (IllegalStateException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}
        animPreviewMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mediaPlayer) {
                // start playing when prepared
                mediaPlayer.start();
                // play video
                playVideo(false);
            }
        });
        animPreviewMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { @Override public void onCompletion(MediaPlayer mediaPlayer) {mediaPlayer.release();}});
    }
    /**
     * Any previous clip player is released before a new one is made; each player releases itself
     * on completion.
     */
    public void playSoundClip(String audioPath){
        if (soundClipPlayer != null) soundClipPlayer.release();
        soundClipPlayer = new MediaPlayer();
        try {
            soundClipPlayer.setDataSource(audioPath);
            soundClipPlayer.prepare();
        } catch (IllegalStateException e) {e.printStackTrace(); } catch (IOException e) {e.printStackTrace();}
        soundClipPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {@Override public void onPrepared(MediaPlayer mediaPlayer) {playSoundInBackground(mediaPlayer);}});
        soundClipPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { @Override public void onCompletion(MediaPlayer mediaPlayer) {mediaPlayer.release();}});
    }
    public void stopPlayingClip(){
        try{
            if (soundClipPlayer != null && soundClipPlayer.isPlaying()){
                soundClipPlayer.stop();
            }
       } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    /**
     * With rec true, a red dot shows, and the recording starts when the video is prepared. The
     * stop is scheduled for the video length plus 200 ms. previewPlaying blocks another call until
     * the video completes.
     */
    public void playVideo(final Boolean rec){
        aboutToRecordAud = rec;
        if (previewPlaying) return;
        previewPlaying = true;
        playBtnHolder.setVisibility(View.INVISIBLE);
       if(!rec) audioInputSection.setVisibility(View.INVISIBLE); else redDotView.setVisibility(View.VISIBLE);
        canvasCurtain.setVisibility(View.GONE);
        String videoUrl = toonO.previewVideoPath;
        videoView.setVideoPath(videoUrl);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer_vp) {
                mediaPlayer_vp.start();
                if (aboutToRecordAud){
                    startRecording();
                    // Example: 48 foreground frames at 12 fps is 4.0 s, so the stop runs after
                    // 4200 ms.
                    double vidDuration = getDurationForAudio()* 1000;
                    double delayTime = vidDuration + 200;
                    waitfroAudioRecordingThenCloseRecorder(delayTime, recordSessionCount);
                }
                aboutToRecordAud = false;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopSoundForVideoPreview();
                // Completion restores the cover image and the buttons and clears both preview
                // flags.
                canvasCurtain.setVisibility(View.VISIBLE);audioInputSection.setVisibility(View.VISIBLE); playBtnHolder.setVisibility(View.VISIBLE); redDotView.setVisibility(View.INVISIBLE);
                previewPlaying = justVideoPlayingWOrecording = false;
            }
        });
    }

    public void stopSoundForVideoPreview(){
        try {
            if (animPreviewMediaPlayer != null && animPreviewMediaPlayer.isPlaying()) {
                animPreviewMediaPlayer.stop();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same single-copy or SoX-mix split as the startup compile, but it plays the result instead of
     * building frames.
     */
    public void mixAllLayersAndPlay() throws FileNotFoundException, IOException {
       Boolean singleAudLayer = (s.auxLayerPathList.size()- trashedLayerList.size() == 1);
       if (singleAudLayer){
                    ArrayList<String> tempLayer = (ArrayList<String>) s.auxLayerPathList.clone();
                    removeTrashedLayersFromLayerListClone(tempLayer);
                    copyTheOnlyLayerToCompiledAudioDestination(tempLayer.get(0));
                    playSoundAndVideoAnimation(s.compiledAudioPath);
       }
        else{
            final ShellUtils.ShellCallback callback = new ShellUtils.ShellCallback()
            {
                @Override
                public void processComplete(int exitValue) {
                    incrementAudCompileCount();
                    String audPath = s.compiledAudioPath;
                    playSoundAndVideoAnimation(audPath);
                }
                @Override public void shellOut(String msg) { }
            };
            SoxController sc = new SoxController(mContext, callback);
            String preConvertedAud2Path = getToonAudioOutPath(); s.compiledAudioPath = preConvertedAud2Path;
            ArrayList<String> tempLayer = (ArrayList<String>) s.auxLayerPathList.clone();
            removeTrashedLayersFromLayerListClone(tempLayer);
            sc.combineMix(tempLayer, preConvertedAud2Path);
            s.layersCompiled = true;
            saveToonObject(true);
            }
    }
    /**
     * Points compiledAudioPath at the toon's mix file and copies the single layer there.
     */
    public void copyTheOnlyLayerToCompiledAudioDestination(String layer){
        try {String preConvertedAud2Path = getToonAudioOutPath(); s.compiledAudioPath = preConvertedAud2Path;
            copyRawFileFromSystem(mContext,layer, new File(preConvertedAud2Path),"755");} catch (IOException e) {e.printStackTrace();} catch (InterruptedException e) {e.printStackTrace();}
    }
    /**
     * A plain byte copy that overwrites the target file.
     */
    public void copyRawFileFromSystem(Context ctx, String ins,File file,String mode) throws IOException, InterruptedException{
        FileOutputStream out = new FileOutputStream(file); InputStream is =  new FileInputStream(ins); byte buf[] = new byte[1024];int len;
        while ((len = is.read(buf)) > 0) { out.write(buf, 0, len); }
        out.close(); is.close();
    }
    private String getToonAudioOutPath(){
        String fileName = "compiledAudio.wav";String destFolder = ".ToonHive/Toons/" + toonName + "/Audios";
        return setupAudioFolder(destFolder, fileName);
    }
    private String getResampledAudioOutPath(){
        String fileName = "resampledAudio.wav";
        String destFolder = ".ToonHive/Temp";
        return setupAudioFolder(destFolder, fileName);
    }

    /**
     * Drops trailing frame paths until there are no more than foreground paths.
     */
    public void removeShadowFromFramesPlusWrongs() {
        while(f.framePathList.size() > f.foregroundpathList.size())  {  f.framePathList.remove(f.framePathList.size() - 1);  }
    }
    /**
     * The timer fires every 1000/fps ms after a 200 ms delay. With 12 fps, integer division gives
     * 83 ms. Each tick hops to the UI thread, then to a background job that takes the next native
     * frame.
     */
    public void playAnimationWithRawFrames(Boolean audPlaying){
        if(previewPlaying) return;
        previewPlaying = true;
        playBtnHolder.setVisibility(View.INVISIBLE);
        if(!audPlaying) audioInputSection.setVisibility(View.INVISIBLE);
        loadJniFramesIntoArray(); canvasCurtain.setVisibility(View.VISIBLE); animationTimer = new Timer();
        animationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override public void run() {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                            @Override public void doOnBackground() {
                                // Past the last frame, the timer is cancelled and the buttons
                                // return on the main thread.
                                if (currentAnimFrame < f.framePathList.size()) {
                                    JniBitmapHolder jbm = animationFrames.get(currentAnimFrame);
                                    recycleBitmap(frame); frame = jbm.getBitmap();
                                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                        @Override public void doInUIThread() { canvasCurtain.setImageBitmap(frame); }
                                    });
                                    currentAnimFrame++;
                                } else {
                                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                        @Override public void doInUIThread() {
                                            animationTimer.cancel();
                                            currentAnimFrame = 0;
                                            audioInputSection.setVisibility(View.VISIBLE);
                                            playBtnHolder.setVisibility(View.VISIBLE);
                                            previewPlaying = false;
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        }, 200, 1000/ toonO.fps);
    }

    /**
     * Disables play and record while frames load, and enables them again afterwards.
     */
    public void preloadJniFramesInBackground(){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob()
                {@Override
                public void doInUIThread() {
                    playPreview.setEnabled(false); recordingTooggler.setEnabled(false);}});
                loadJniFramesIntoArray();
                enablePlayButtonAndRecordingToglerOnUI();
            }
        });
    }

    /**
     * Loads only when the array is empty, iterating over a copy of the path list. Each frame is
     * copied into native memory and its Java bitmap recycled.
     */
    public void loadJniFramesIntoArray(){
        Bitmap bm; JniBitmapHolder jbm;
        if (animationFrames.isEmpty()){
            for (String framePath: (ArrayList<String>) f.framePathList.clone()) {
                bm = tinydb.getImage(framePath);
                jbm = new JniBitmapHolder(bm);
                recycleBitmap(bm);
                animationFrames.add(jbm);
            }
        }
     }
    public void clearJniFrames(){
        JniBitmapHolder jbm;
        for (JniBitmapHolder holder: animationFrames) {
            jbm = holder; jbm.freeBitmap();
        } animationFrames.clear();
     }
    public static void recycleBitmap(Bitmap bm) { if(bm != null) bm.recycle(); }
    /**
     * The row is removed from the adapter only when the slide-out animation ends.
     */
    public void removeLayer(final View view, final int position){
        YoYo.with(Techniques.SlideOutDown).duration(350).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                auxLayersAdapter.remove(position);
                auxLayersAdapter.notifyDataSetChanged();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).playOn(view);
    }
    /**
     * The path and its volume are removed at the same index; tinydb.deleteImage receives every
     * trashed path. The trash list is cleared at the end.
     */
    public void deleteTrashedLayers(){
        for (String layerToDelete: trashedLayerList ) {
            int positionToBeDeleted ;
            if(s.auxLayerPathList.contains(layerToDelete)) {
                positionToBeDeleted = s.auxLayerPathList.indexOf(layerToDelete);
                s.auxLayerPathList.remove(positionToBeDeleted);
                s.layerVolumes.remove(positionToBeDeleted);
            }
            tinydb.deleteImage(layerToDelete);
        }
        trashedLayerList.clear();
    }

    /**
     * Removes trashed paths from a copy, so mixes skip them while s stays untouched.
     */
    public void removeTrashedLayersFromLayerListClone(ArrayList<String> layerListClone){
        for (String trash: trashedLayerList) {
            if(layerListClone.contains(trash)) {layerListClone.remove(trash);}
        }
    }
    /**
     * Two paints: a thin translucent line and a thicker flash line.
     */
    private void addLineRenderer(VisualizerView visualizer) {
        Paint linePaint = new Paint(); linePaint.setStrokeWidth(1f); linePaint.setAntiAlias(true); linePaint.setColor(Color.argb(88, 0, 128, 255));
        Paint lineFlashPaint = new Paint(); lineFlashPaint.setStrokeWidth(5f); lineFlashPaint.setAntiAlias(true); lineFlashPaint.setColor(Color.argb(188, 255, 255, 255));
        LineRenderer lineRenderer = new LineRenderer(linePaint, lineFlashPaint, true); visualizer.addRenderer(lineRenderer);
    }
    /**
     * Alpha is restored to 1 after the row is hidden, so the visualizer is fully opaque the next
     * time it is shown.
     */
    public void alphaOutVisualizer( final VisualizerView visualizer){
        visualizer.animate().alpha(0.0f).setDuration(300).withEndAction(new Runnable() { public void run() { visualizer.setAlpha(1f); visualizer.setVisibility(View.INVISIBLE); } }).start();
    }
    /**
     * Reverses the "index+1" text the adapters write, so "3" yields 2.
     */
    public static int getWidgetIndex(View widgetButton) {
        TextView widgetIndex = (TextView) widgetButton.findViewById(R.id.widget_index);
        return Integer.valueOf(widgetIndex.getText().toString())-1;
    }
    /**
     * The player releases itself when playback completes.
     */
    public void playSoundInRes(final int resID){
        MediaPlayer mp = MediaPlayer.create(mContext, resID);
        mp.start();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { @Override public void onCompletion(MediaPlayer mediaPlayer) {mediaPlayer.release(); }});
    }
    /**
     * Stops any playing layer, then prepares and starts a new player. On completion it resets the
     * row through mediaPlayerOncomplete.
     */
    public void playSound(String soundPath) {
        if (mediaPlayer != null) { try { if (mediaPlayer.isPlaying()) { stopSound(); } } catch (Exception e) {
        } }
        mediaPlayer = new MediaPlayer();
        try {  mediaPlayer.setDataSource(soundPath); mediaPlayer.prepare(); } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayer.start(); mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { @Override public void onCompletion(MediaPlayer mediaPlayer) { mediaPlayerOncomplete(); } });
    } public void mediaPlayerOncomplete() {
        // Disables and detaches the visualizer under playingBtn, marks the layer not playing,
        // resets the icon and releases the player.
        View vvParrent = (View) playingBtn.getParent(); VisualizerView visualizer = (VisualizerView) vvParrent.findViewById(R.id.visualizerView);
        visualizer.mVisualizer.setEnabled(false); visualizer.release(); visualizer.clearRenderers();
        alphaOutVisualizer(visualizer); layerPlaying.set(playingLayerIndex, false); playingBtn.setImageResource(R.drawable.ic_action_play_48);
        try { mediaPlayer.release(); } catch (Exception e) {     } mediaPlayer = null;
    } public void stopSound() { if (mediaPlayer != null) {
        // stopSound only stops and releases the player. stopAnyPlayingLayer also resets the
        // playing row through mediaPlayerOncomplete.
        mediaPlayer.stop(); mediaPlayer.release(); mediaPlayer = null; } } public void stopAnyPlayingLayer() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayerOncomplete();
    } public void stopSoundClipSound(){
        // Stops and releases the clip player and clears the reference.
        if (soundClipPlayer != null){soundClipPlayer.stop(); soundClipPlayer.release(); soundClipPlayer = null;}
    }

    /**
     * show true shrinks the toggler away and fades in the source frames. show false restores the
     * toggler at once and hides the frames.
     */
    public void showAudioSourceButtons(Boolean show){
        if (show){
            recordingToogglerFrame.animate().scaleX(0F).scaleY(0F).setDuration(250).withEndAction(new Runnable() {
                public void run() {recordingToogglerFrame.setVisibility(View.GONE); } }).start();
            fromFileFrame.setAlpha(0f);fromFileFrame.setVisibility(View.VISIBLE);fromMicFrame.setAlpha(0f);fromMicFrame.setVisibility(View.VISIBLE);fromStoreFrame.setAlpha(0f);fromStoreFrame.setVisibility(View.VISIBLE);fromStoreFrame.setVisibility(View.INVISIBLE);
            fromFileFrame.animate().alpha(1F).setDuration(300).start();fromMicFrame.animate().alpha(1F).setDuration(300).start();fromStoreFrame.animate().alpha(1F).setDuration(300).start();
        }
        else{
            recordingToogglerFrame.animate().scaleX(1F).scaleY(1F).setDuration(0).start(); recordingToogglerFrame.setVisibility(View.VISIBLE);
            fromFileFrame.setAlpha(1F);fromFileFrame.setVisibility(View.GONE);fromMicFrame.setAlpha(1F);fromMicFrame.setVisibility(View.GONE);fromStoreFrame.setAlpha(1F);fromStoreFrame.setVisibility(View.GONE);
        }
    }
    /**
     * Posted so the selection happens after the list has laid out the new row.
     */
    private void scrollToBottom(final boolean newcard) {
        audioLayersLV.post(new Runnable() { public void run() { if(newcard){ int addedLastID = auxLayersAdapter.getCount()-1; audioLayersLV.setSelection(addedLastID); } } });
    }

    /**
     * Creates the directory under external storage if needed and returns the path string; the file
     * itself is not created.
     */
    public String setupAudioFolder(String destinationSubDir, String fileName){
        String thePath = "";
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard, destinationSubDir);

        if (!dir.exists() ) {if(!dir.mkdirs()) { Log.e("While creatingsave path", "Default Save Path Creation Error"); } }
        thePath = dir.getPath() + "/" + fileName;
        return thePath;
    }
    /**
     * The slide distance is the waveform height, plus the filter grid height when
     * voiceFiltersAllowed is set. The grid height is cached on the first call.
     */
    public void hideOrShowSoundWave() {
        if(initialGridHeight == 0) initialGridHeight = filtersGridView.getHeight();
        int var = 0;
        if (!voiceFiltersAllowed)  var = mWaveformView.getHeight();
        else var = mWaveformView.getHeight()+initialGridHeight;

        if (!waveViewShowing) {
            bottomSectionFront.animate().translationYBy(var).setDuration(600).setListener(new android.animation.Animator.AnimatorListener() {
                        @Override  public void onAnimationStart(android.animation.Animator animation) { hideOrShowAnimRunning = true; }
                        @Override  public void onAnimationEnd(android.animation.Animator animation) {
                            hideOrShowAnimRunning = false;
                            // A cancelled recording stops the video only after the slide has
                            // finished.
                            if (aboutToCancelPlayingVideo){
                                videoView.stopPlayback();
                                aboutToCancelPlayingVideo = false;
                            }
                            // The session count rises before the video starts, so the stop
                            // scheduled in playVideo carries the new session.
                            if (aboutToRecordAud){
                                recordSessionCount++;
                                playVideo(aboutToRecordAud);
                            }
                        }
                        @Override  public void onAnimationCancel(android.animation.Animator animation) {}
                        @Override  public void onAnimationRepeat(android.animation.Animator animation) {}}
                    ).start();

        }  else {
            // The slide-back also hides the effects section when it ends.
            bottomSectionFront.animate().translationYBy(-var).setDuration(500).setListener(new android.animation.Animator.AnimatorListener() {
                @Override  public void onAnimationStart(android.animation.Animator animation) { hideOrShowAnimRunning = true; }
                @Override  public void onAnimationEnd(android.animation.Animator animation) { hideOrShowAnimRunning = false;
                    effectsSection.setVisibility(View.GONE);}
                @Override  public void onAnimationCancel(android.animation.Animator animation) {}
                @Override  public void onAnimationRepeat(android.animation.Animator animation) {}}).start();

        }
        waveViewShowing = !waveViewShowing;

    }
    /**
     * Example: 48 foreground frames at 12 fps gives 4.0 seconds.
     */
    public double getDurationForAudio(){
        float fps = (float) toonO.fps;
        return f.foregroundpathList.size() / fps;
    }

    /**
     * Slides the panel by the grid height, or by 0 when filters are off. The direction comes from
     * choosingEfect, which flips at the end.
     */
    public void closeOrOpenEffectsSection() {
        int var = 0;
        if(voiceFiltersAllowed) {
            if (initialGridHeight == 0) initialGridHeight = filtersGridView.getHeight();
            var = initialGridHeight;
        }
      
        // Opening hides the waveform first and sets the collapse icon on whichever grid is
        // showing.
        if(!choosingEfect)  {
                   mWaveformView.setVisibility(View.GONE);bottomSectionFront.animate().translationYBy(var).setDuration(600).setListener(new android.animation.Animator.AnimatorListener() {
                @Override public void onAnimationStart(android.animation.Animator animation) { closeOrOpenEffectsAnimRunning = true; }
                @Override public void onAnimationEnd(android.animation.Animator animation) { closeOrOpenEffectsAnimRunning = false;chooseEffect.setImageResource(R.drawable.ic_action_collapse_32);
                            if (miniClipsGridView.isShown()){ showClipsBtn.setImageResource(R.drawable.ic_action_collapse_32);} else {showFiltersBtn.setImageResource(R.drawable.ic_action_collapse_32);}
                }
                @Override public void onAnimationCancel(android.animation.Animator animation) {}
                @Override public void onAnimationRepeat(android.animation.Animator animation) {}}
            ).start();
        }else{
            // Closing shows the waveform again and restores the clip and filter icons.
            bottomSectionFront.animate().translationYBy(-var).setDuration(500)
                    .setListener(new android.animation.Animator.AnimatorListener() {
                        @Override  public void onAnimationStart(android.animation.Animator animation) { closeOrOpenEffectsAnimRunning = true; }
                        @Override  public void onAnimationEnd(android.animation.Animator animation) { closeOrOpenEffectsAnimRunning = false; mWaveformView.setVisibility(View.VISIBLE); chooseEffect.setImageResource(R.drawable.ic_action_collapse_32); showClipsBtn.setImageResource(R.drawable.ic_action_volume_on);
                            showFiltersBtn.setImageResource(R.drawable.sound_wave_icon);
                        }
                        @Override  public void onAnimationCancel(android.animation.Animator animation) {}
                        @Override  public void onAnimationRepeat(android.animation.Animator animation) {}})

                    .start();
        }
        choosingEfect = !choosingEfect;
    }
    /**
     * Does nothing once the activity is destroyed. Otherwise it appends a row with value maxnum
     * and advances maxnum.
     */
    public void addNewAudioLayer(){
        if (!activityOn)return;
        layerPlaying.add(false); auxLayersAdapter.add(maxnum); auxLayersAdapter.notifyDataSetChanged();
        maxnum++;
    }
    /**
     * Inserts the path at index 0 with full volume and marks the mix stale, then either rebuilds
     * the list after a deletion or appends one row.
     */
    public void addPickedAudioToLayers(String path){
        reversedNumbers.add(0, s.auxLayerPathList.size());
        s.layersCompiled = false;
        s.auxLayerPathList.add(0, path);
        s.layerVolumes.add(0, 1D);
        if (layerEverDeleted) {
            auxLayersAdapter.clear(); auxLayersAdapter.notifyDataSetChanged();
            deleteTrashedLayers(); crateNewLayerList();
            saveToonObject(true);
            animateNewLayerInSlideINDown();
            layerEverDeleted = false;
        } else {
            addNewAudioLayer();
            saveToonObject(true);
            audioLayersLV.setSelection(0); animateNewLayerInSlideINDown();
        }

    }
    public void animateNewLayerInSlideINDown(){
        try {
            YoYo.with(Techniques.SlideInDown).duration(509).playOn(audioLayersLV.getChildAt(getActualPosition(0)));
        }catch (Exception e){e.printStackTrace();}
    }
    /**
     * Converts an adapter position to a child index. Example: with first visible position 3 and no
     * headers, position 5 is child 2.
     */
    public int getActualPosition(int place){
        int var = audioLayersLV.getFirstVisiblePosition() - audioLayersLV.getHeaderViewsCount();
       return place - var;

    }
    /**
     * Same formula as the static DpToPixel, truncated to int.
     */
    public int DpToPixel(float Dp) {
        return (int) (Dp * ((float)mContext.getResources().getDisplayMetrics().densityDpi / 160F));
    }

    /**
     * Example: 12 fps gives about 0.0833 seconds per frame.
     */
    public double getDurationPerFrame(int fps){
        float period = (float) 1/ (float) fps;
        return period;
    }
    /**
     * Compares against the stored total, not the in-memory myBankTotal.
     */
    public boolean myJarCanAfford(float amount){
        float myBank = tinydb.getFloat("myBankTotal");
        return myBank >= amount;
    }

    /**
     * After 2 seconds the guide dialog is shown once, and the flag is stored so it never shows
     * again.
     */
    public void waitForSomeTimeShoVideoTutorial(){
        Runnable task = new Runnable() {
            public void run() {
                if (!tinydb.getBoolean("tipsHasShownOnAudioEditor")) {
                    showWatchGuideVideoDialog();
                    tinydb.putBoolean("tipsHasShownOnAudioEditor", true);
                }

            }

        };
        Handler h = new Handler();
        h.postDelayed(task, 2000);
    }

}
