/*
 * Shows one published toon from the database and this device's local frames of it. The question
 * object is read once and fills title, description and creator; the video comes from the
 * "vidFileID" extra when given, otherwise from the question's videoFileID, resolved to a download
 * URL in Firebase Storage. Separately, the device's saved toons are scanned for the first one that
 * is this toon or descends from it, and its frames are shown. The question field stays null until
 * that read completes, so the creator and mod buttons ignore taps before then; modding also needs
 * a signed-in user and hands the question to ToonProjectDownloader.
 */
package com.alroza.flipplanet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.flipplanet.util.ToonProjectDownloader;
import com.alroza.learnstation.Profile;
import com.alroza.learnstation.util.AttachmentsLoader;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.learnstation.util.Question;
import com.alroza.toonhive.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.sephiroth.hlistview.widget.HListView;

import java.io.File;

/**
 * Shows a published toon (extra "questionID", optionally "vidFileID"): its video, title, description
 * and creator, the local images this device has of it, and "Mod this toon", which imports it.
 */
public class ToonViewer extends Activity {

    /**
     * The application context, used by toast() and the two TinyDB instances.
     */
    public Context context;
    TinyDB tinydb;
    BasePaths basePaths = new BasePaths();
    /**
     * Image loader shared with AttachmentsLoader and the enlarge dialog, built over the
     * learnstation TinyDB rather than the flipplanet one.
     */
    Dicasso dicasso;
    AttachmentsLoader attachmentsLoader;
    /**
     * Null until loadQuestion's callback sets it, and it stays null when the toon no longer
     * exists; the click listeners check it first.
     */
    Question question;
    String questionID;
    TextView titleTv, descriptionTv, creatorTv;
    VideoView videoView;
    Button modBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toon_viewer);
        context = getApplicationContext();
        tinydb = new TinyDB(context);
        dicasso = Dicasso.getInstance(new com.alroza.learnstation.util.TinyDB(context), context);
        titleTv = (TextView) findViewById(R.id.toon_title_tv);
        descriptionTv = (TextView) findViewById(R.id.toon_description_tv);
        creatorTv = (TextView) findViewById(R.id.toon_creator_tv);
        videoView = (VideoView) findViewById(R.id.toon_video_view);
        modBtn = (Button) findViewById(R.id.mod_toon_btn);
        attachmentsLoader = new AttachmentsLoader((HListView) findViewById(R.id.attachments_hlv), this, dicasso);

        questionID = getIntent().getStringExtra("questionID");
        String vidFileID = getIntent().getStringExtra("vidFileID");
        // With an ID in the intent the video starts right away, without waiting for the database
        // read.
        if (vidFileID != null) {
            playVideo(vidFileID);
        }
        // Listeners are attached before the question arrives, which is why they test question for
        // null.
        loadLocalImages();
        setListeners();
        loadQuestion();
    }

    private void loadQuestion() {
        basePaths.getNodePath(basePaths.Questions, "QuestionObjects", questionID)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // getValue gives null when nothing is stored under the ID, handled just
                        // below.
                        question = dataSnapshot.getValue(Question.class);
                        if (question == null) {
                            toast("This toon is no longer available");
                            return;
                        }
                        titleTv.setText(question.title);
                        descriptionTv.setText(question.description);
                        creatorTv.setText(question.creatorName);
                        // Mod is possible only when the toon has a non-empty source file to
                        // download.
                        modBtn.setEnabled(!question.sourceFileID.isEmpty());
                        // Only when no video ID came with the intent, so a video already started
                        // from the extra is not started twice.
                        if (getIntent().getStringExtra("vidFileID") == null) {
                            playVideo(question.videoFileID);
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                    }
                });
    }

    private void playVideo(String videoFileID) {
        // Covers both a missing extra or field and an empty ID before a storage reference is
        // built.
        if (videoFileID == null || videoFileID.isEmpty()) {
            return;
        }
        // Files live under "files/<id>" in the default bucket; the URL lookup is asynchronous and
        // only success is handled.
        FirebaseStorage.getInstance().getReference().child("files").child(videoFileID).getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        // The URL is streamed directly; the Tasks success callback runs on the
                        // main thread by default, so the view can be touched here.
                        videoView.setVideoURI(uri);
                        videoView.start();
                    }
                });
    }

    /** The frames of the local toons made from this one, or of the toon itself on its creator's device. */
    private void loadLocalImages() {
        // Stops at the first match in "allToons" order, so at most one toon's frames are shown.
        for (String toonID : tinydb.getListString("allToons")) {
            Toon toon = tinydb.getObject("Toon" + toonID, Toon.class);
            // A match is the local toon published as questionID or one whose parentsToonDocID
            // contains it, such as a mod made on this device.
            if (toon != null && (questionID.equals(toon.toonDocID) || toon.parentsToonDocID.contains(questionID))) {
                attachmentsLoader.loadQuestions(toon.frames.framePathList);
                return;
            }
        }
    }

    private void setListeners() {
        creatorTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the question loads does nothing.
                if (question != null) {
                    Intent intent = new Intent(ToonViewer.this, Profile.class);
                    intent.putExtra("userName", question.creatorName);
                    startActivity(intent);
                }
            }
        });
        modBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (question == null) {
                    return;
                }
                // An empty "SignedInUser" is treated as nobody signed in.
                if (tinydb.getString("SignedInUser").isEmpty()) {
                    toast("Sign in to mod this toon");
                    return;
                }
                // TO_MOD mode; modBtn is registered with the downloader to be disabled while the
                // download runs.
                ToonProjectDownloader downloader =
                        new ToonProjectDownloader(question, ToonViewer.this, ToonProjectDownloader.TO_MOD);
                downloader.addViewTODisableWhileDOwnloading(modBtn);
                downloader.modToon();
            }
        });
    }

    /**
     * A title-less dialog with a zoomable PhotoView of the local file at path, fitted with
     * CENTER_INSIDE.
     */
    public void showEnlargeDialogLocalImage(String path) {
        Dialog dialog = new Dialog(ToonViewer.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.enlarge_image_dialog);
        PhotoView photo = (PhotoView) dialog.findViewById(R.id.iv_photo);
        photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        dicasso.picasso.load(new File(path)).into(photo);
        dialog.show();
    }

    public void toast(final String theText) {
        // Posted to the main thread so it can be called from background callbacks.
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(context, theText, Toast.LENGTH_LONG).show();
            }
        });
    }
}
