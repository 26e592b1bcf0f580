package com.alroza.flipplanet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.alroza.flipplanet.util.Toon;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.learnstation.util.Question;
import com.alroza.learnstation.util.User;
import com.alroza.toonhive.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.gson.Gson;
import com.pierfrancescosoffritti.youtubeplayer.player.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView;
import com.sephiroth.hlistview.widget.HListView;
import java.util.ArrayList;
import java.util.HashMap;

import jp.wasabeef.blurry.Blurry;

public class ToolBox extends Activity implements BillingProcessor.IBillingHandler {
    Context context;

    Activity myActivity;
    BasePaths basePaths;

    public int screenWidth;
    public int screenHeight;
    float myBankTotal;
    TinyDB tinydb;

    public HListView filtersHlist;
    public Dicasso dicasso;
    FrameLayout vfListHolder, ioListHolder, bgListHolder, scListHolder;

    ImageView profilePic;


    public void handleIntentTask() {

        ViewTreeObserver vto = filtersHlist.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                filtersHlist.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                setSmoothBgOnListViews();

                loadVoiceFilters();
                if (getIntent().getExtras() != null) {
                    String toolType = getIntent().getExtras().getString("ToolType", "nothing");
                    String action = getIntent().getExtras().getString("Action", "nothing");


                    if (action.equals("showUserObjects")) {
                        String externalUser = getIntent().getExtras().getString("externalUser", "nothing");
                        showExternalUserObjects(externalUser);
                        profilePic.setVisibility(View.VISIBLE);
                        dicasso.setProfilePicOnto(externalUser, profilePic);
                        return;
                    } else if (action.equals("publishToonTools")) {
                        String toonId = getIntent().getExtras().getString("toonID", "nothing");
                        publishToonTools(toonId);
                        return;
                    } else if (action.equals("downloadToonTools")) {
                        String toonId = getIntent().getExtras().getString("toonID", "nothing");
                        publishToonTools(toonId);
                        return;
                    }else if (action.equals("showToonTools")) {
                        String toonDocId = getIntent().getExtras().getString("toonDocID", "nothing");
                        showToonTools(toonDocId);
                        return;
                    }else if (action.equals("showAnObject")) {
                        if(toolType.equals("imageObjects")) {
                            String objectJson = getIntent().getExtras().getString("objectJson");
                            Gson gson = new Gson();
                            ImageObject io = gson.fromJson(objectJson, ImageObject.class);
                            showBuyObjectDialog(io);
                        }if(toolType.equals("backgroundObjects")) {
                            String objectJson = getIntent().getExtras().getString("objectJson");
                            Gson gson = new Gson();
                            BackgroundObject io = gson.fromJson(objectJson, BackgroundObject.class);
                            showBuyBgObjectDialog(io);
                        }
                        return;
                    }  else if (!toolType.equals("nothing")) {
                        if (getCurrentUserName() == null) {
                            promptLogin();
                            return;
                        }

                        if (toolType.equals("imageObjects")) {
                            Blurry.with(context).radius(25).sampling(2).onto(bgListHolder);
                            Blurry.with(context).radius(25).sampling(2).onto(scListHolder);
                            Blurry.with(context).radius(25).sampling(2).onto(vfListHolder);
                            if (action.equals("showStore")) {
                                showStoreImageObjects();
                            } else if (action.equals("publish")) {
                                String oid = getIntent().getExtras().getString("objectID");
                                showPublishObjectDialog(iObjecstsMap.get(oid));
                            }
                        } else if (toolType.equals("backgroundObjects")) {
                            Blurry.with(context).radius(25).sampling(2).onto(ioListHolder);
                            Blurry.with(context).radius(25).sampling(2).onto(scListHolder);
                            Blurry.with(context).radius(25).sampling(2).onto(vfListHolder);
                            if (action.equals("showStore")) {
                                showStoreBgObjects();
                            } else if (action.equals("publish")) {
                                String oid = getIntent().getExtras().getString("objectID");
                                showPublishBgDialog(bgObjecstsMap.get(oid));
                            }
                        } else if (toolType.equals("soundClips")) {
                            Blurry.with(context).radius(25).sampling(2).onto(ioListHolder);
                            Blurry.with(context).radius(25).sampling(2).onto(bgListHolder);
                            Blurry.with(context).radius(25).sampling(2).onto(vfListHolder);
                            if (action.equals("showStore")) {
                                showStoreSoundClips();
                            } else if (action.equals("publish")) {
                                String oid = getIntent().getExtras().getString("objectID");
                                showPublishSoundClipDialog(clipsMap.get(oid));
                            }
                        } else if (toolType.equals("voiceFilters")) {
                            Blurry.with(context).radius(25).sampling(2).onto(ioListHolder);
                            Blurry.with(context).radius(25).sampling(2).onto(bgListHolder);
                            Blurry.with(context).radius(25).sampling(2).onto(scListHolder);
                            if (action.equals("showStore")) {
                                showStoreVoiceFilters();
                            } else if (action.equals("publish")) {
                                String oid = getIntent().getExtras().getString("objectID");
                                showPublishVoiceFilterDialog(dspObjMap.get(oid));
                            }
                        }
                    }

                } else {
                    int longclickNotifyCountToolB = tinydb.getInt("longclickNotifyCountToolB");
                    if (longclickNotifyCountToolB < 4) {
                        toast("Long click any object for options");
                        tinydb.putInt("longclickNotifyCountToolB", longclickNotifyCountToolB + 1);
                    }

                    boolean tipsHasShoown = tinydb.getBoolean("tipsHasShownOnToolbox");
                    if (!tipsHasShoown) {
                        showWatchGuideVideoDialog();
                        tinydb.putBoolean("tipsHasShownOnToolbox", true);
                    }

                }


            }
        });
    }

    public void updateUserTipJar(boolean isEarned, float theGift, boolean isAdded) {
        String uid = getCurrentUserName();


        if (isAdded) {
            if (isEarned) {
                toast("You have now earned $" + theGift);
                toast(" go back and use it in your purchase");
            }

            User.Tip tip;
            tip = new User.Tip("creator", uid, theGift, null);

            tip.type = User.TipType.MONEY_GIFT;
            tip.objectID = "";
            basePaths.getNodePath(basePaths.Users, "creator", "givingsLogJar", "tips").push().setValue(tip);



            basePaths.getNodePath(basePaths.Users, uid, "tipJar", "tips").push().setValue(tip);
            myBankTotal += theGift;
        } else {
            User.Tip tip = new User.Tip("creator", uid, -theGift, null);
            tip.type = User.TipType.MONEY_GIFT;
            tip.objectID = "";
            basePaths.getNodePath(basePaths.Users, uid, "tipJar", "tips").push().setValue(tip);

            myBankTotal -= theGift;
            if (isEarned) {
                toast("$" + theGift + " will be deducted from your Tip jar");

            }
        }

        tinydb.putFloat("myBankTotal", myBankTotal);
    }

    public void refundUser(float theGift) {
        updateUserTipJar(false, theGift, true);
    }

    public void showWatchGuideVideoDialog() {
        final Dialog confirmExitdialog = new Dialog(this);
        confirmExitdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmExitdialog.setContentView(R.layout.dialog_watch_tutorial);
        ImageButton still = (ImageButton) confirmExitdialog.findViewById(R.id.still_in_session);
        ImageButton no = (ImageButton) confirmExitdialog
                .findViewById(R.id.no_longer_in_session);
        TextView questionTv = confirmExitdialog.findViewById(R.id.question_tv);
        questionTv.setText("Get familiar with your ToolBox \n\n  Watch the video \uD83D\uDC47");


        confirmExitdialog.setCanceledOnTouchOutside(false);
        still.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmExitdialog.dismiss();
                showYoutubePlayerDialog("hrOI-bpIe5g");
            }
        });
        no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmExitdialog.dismiss();

            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(confirmExitdialog.getWindow().getAttributes());
        lp.width = (int) (screenWidth - screenWidth / 5f);
        lp.height = (int) (screenHeight / 2.6f);
        confirmExitdialog.show();
        confirmExitdialog.getWindow().setAttributes(lp);

    }


    public void showYoutubePlayerDialog(final String videoID) {
        final Dialog confirmExitdialog = new Dialog(myActivity);
        confirmExitdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmExitdialog.setContentView(R.layout.dialog_youtube_player);
        confirmExitdialog.setCanceledOnTouchOutside(false);


        final YouTubePlayerView youTubePlayerView = confirmExitdialog.findViewById(R.id.youtube_player_view);

        youTubePlayerView.initialize(new YouTubePlayerInitListener() {
            @Override
            public void onInitSuccess(final YouTubePlayer initializedYouTubePlayer) {
                initializedYouTubePlayer.addListener(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady() {
                        initializedYouTubePlayer.loadVideo(videoID, 0f);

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
                myActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(confirmExitdialog.getWindow().getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        confirmExitdialog.show();
        confirmExitdialog.getWindow().setAttributes(lp);

    }


    public void waitAndAddVideoEndListener(final Dialog confirmExitdialog, final YouTubePlayer initializedYouTubePlayer) {
        Runnable runnable = new Runnable() {
            public void run() {
                initializedYouTubePlayer.addListener(new YouTubePlayerListener() {
                    @Override
                    public void onReady() {

                    }

                    @Override
                    public void onStateChange(int i) {
                        // state 0: playback ended
                        if (i == 0) {
                            confirmExitdialog.dismiss();
                        }
                    }

                    @Override
                    public void onPlaybackQualityChange(int i) {

                    }

                    @Override
                    public void onPlaybackRateChange(String s) {

                    }

                    @Override
                    public void onError(int i) {

                    }

                    @Override
                    public void onCurrentSecond(float v) {

                    }

                    @Override
                    public void onVideoDuration(float v) {

                    }

                    @Override
                    public void onVideoId(String s) {

                    }

                    @Override
                    public void onMessage(String s) {

                    }

                    @Override
                    public void onApiChange() {

                    }

                    @Override
                    public void onVideoTitle(String s) {

                    }
                });
            }
        };

        Handler myHandler = new Handler();
        myHandler.postDelayed(runnable, 1000);
    }


    public void downloadToonTools(final String toonID) {
        AsyncJob.OnBackgroundJob onBackgroundJob = new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {

                basePaths.getNodePath(basePaths.Users, getCurrentUserName()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        dwnToon = dataSnapshot.getValue(Question.class);
                        if (dwnToon == null) return;

                        publishingIDs.addAll(dwnToon.imageObjects.keySet());
                        publishingIDs.addAll(dwnToon.backgroundObjects.keySet());
                        publishingIDs.addAll(dwnToon.soundCLips.keySet());
                        publishingIDs.addAll(dwnToon.voiceFilters.keySet());

                        // wait until every cloud loader exists
                        while (cloudImageObjectsLoader == null || cloudBgObjectsLoader == null || cloudSoundClipsLoader == null || cloudVoiceFilterLoader == null) {

                        }
                        AsyncJob.OnMainThreadJob onMainThreadJob = new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                publishNextObjOnQue();

                            }
                        };
                        AsyncJob.doOnMainThread(onMainThreadJob);

                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });


            }
        };
        AsyncJob.doInBackground(onBackgroundJob);

    }

    Question dwnToon;


    public void publishToonTools(final String toonID) {
        AsyncJob.OnBackgroundJob onBackgroundJob = new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {

                basePaths.getNodePath(basePaths.Users, getCurrentUserName()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        pubUser = dataSnapshot.getValue(User.class);
                        if (pubUser == null) return;


                        String toonName = "Toon" + toonID;
                        toonO = tinydb.getObject(toonName, Toon.class);

                        publishingIDs.addAll(toonO.imageObjects.keySet());
                        publishingIDs.addAll(toonO.backgroundObjects.keySet());
                        publishingIDs.addAll(toonO.soundCLips.keySet());
                        publishingIDs.addAll(toonO.voiceFilters.keySet());

                        // wait until every cloud loader exists
                        while (cloudImageObjectsLoader == null || cloudBgObjectsLoader == null || cloudSoundClipsLoader == null || cloudVoiceFilterLoader == null) {

                        }
                        AsyncJob.OnMainThreadJob onMainThreadJob = new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                publishNextObjOnQue();

                            }
                        };
                        AsyncJob.doOnMainThread(onMainThreadJob);

                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });


            }
        };
        AsyncJob.doInBackground(onBackgroundJob);

    }

    public void publishNextObjOnQue() {
        if (publishingIDs.isEmpty()) {
            finish();
            return;
        }

        String pid = publishingIDs.remove(0);

        if (iObjecstsIds.contains(pid)) {
            ImageObject obj = iObjecstsMap.get(pid);
            if (!obj.published && obj.origin.equals(ImageObject.MY_CREATED)) {
                showPublishObjectDialog(obj);
            } else {
                publishNextObjOnQue();
            }
        } else if (bgObjecstsIds.contains(pid)) {
            BackgroundObject obj = bgObjecstsMap.get(pid);
            if (!obj.published && obj.origin.equals(BackgroundObject.MY_CREATED)) {
                showPublishBgDialog(obj);
            } else {
                publishNextObjOnQue();
            }
        } else if (clipIds.contains(pid)) {
            SoundClip obj = clipsMap.get(pid);
            if (!obj.published && obj.origin.equals(SoundClip.MY_CREATED)) {
                showPublishSoundClipDialog(obj);
            } else {
                publishNextObjOnQue();
            }
        } else if (dspIds.contains(pid)) {
            DuckyDspObj obj = dspObjMap.get(pid);
            if (!obj.published && obj.origin.equals(DuckyDspObj.MY_CREATED)) {
                showPublishVoiceFilterDialog(obj);
            } else {
                publishNextObjOnQue();
            }
        } else {
            try {
                publishNextObjOnQue();
            } finally {

            }

        }
    }

    ArrayList<String> publishingIDs;
    User pubUser;
    Toon toonO;
    ArrayList<String> iObjecstsIds;
    HashMap<String, ImageObject> iObjecstsMap;
    ArrayList<String> bgObjecstsIds;
    HashMap<String, BackgroundObject> bgObjecstsMap;
    ArrayList<String> clipIds;
    HashMap<String, SoundClip> clipsMap;
    ArrayList<String> dspIds;
    HashMap<String, DuckyDspObj> dspObjMap;
    LoaderImageObjects cloudImageObjectsLoader;
    LoaderBackgroundObjects cloudBgObjectsLoader;
    LoaderSoundClipObjects cloudSoundClipsLoader;
    LoaderVoiceFilters cloudVoiceFilterLoader;


}
