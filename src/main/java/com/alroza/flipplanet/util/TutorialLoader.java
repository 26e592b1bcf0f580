/*
 * Shows one row per entry of TUTORIALS, and each row holds a title and its own player view. A tap
 * on the title pauses whatever player ToonManager holds and reveals the row's player. It then
 * initializes that player, records it as the activity's active player, and loads the video once
 * the player reports ready.
 */
package com.alroza.flipplanet.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alroza.flipplanet.ToonManager;
import com.alroza.toonhive.R;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.pierfrancescosoffritti.youtubeplayer.player.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView;

import java.util.ArrayList;

/**
 * Fills ToonManager's help list with the tutorials: tapping a row's title plays its video in the
 * row's player; the playing player becomes ToonManager's activeYoutubePlayer (paused on pause).
 */
public class TutorialLoader {
    /** Titles and video ids of the tutorials (the tool box and audio editor show the same videos). */
    public static final String[][] TUTORIALS = {
            {"Using the tool box", "hrOI-bpIe5g"},
            {"Adding sound to your toon", "DC6i9IM3ioQ"},
    };

    ListView lv;
    ToonManager myActivity;
    Context context;

    public TutorialLoader(ListView listView, ToonManager activity) {
        lv = listView;
        myActivity = activity;
        context = activity;

        // The adapter's items are indices into TUTORIALS rather than titles, so getView looks up
        // the title and video id by index; two entries give items 0 and 1.
        ArrayList<Integer> items = new ArrayList<Integer>();
        for (int i = 0; i < TUTORIALS.length; i++) {
            items.add(i);
        }
        lv.setAdapter(new TutorialsAdapter(items));
    }

    public void playTutorial(final YouTubePlayerView playerView, final String videoId) {
        // Pausing first keeps the previously active video from playing alongside the new one.
        myActivity.pauseYoutubePlayerIfPlaying();
        playerView.setVisibility(View.VISIBLE);
        playerView.initialize(new YouTubePlayerInitListener() {
            @Override
            public void onInitSuccess(final YouTubePlayer player) {
                // Set as soon as initialization succeeds and before the video loads, so a pause
                // from the activity reaches this player.
                myActivity.activeYoutubePlayer = player;
                player.addListener(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady() {
                        // loadVideo needs a ready player; 0f starts the video from its beginning.
                        player.loadVideo(videoId, 0f);
                    }
                });
            }
        }, true);
    }

    class TutorialsAdapter extends ArrayAdapter<Integer> {
        TutorialsAdapter(ArrayList<Integer> items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are inflated only when no recycled view is offered. The title, listener and
            // player lookup below run on every bind, so a reused row plays its new tutorial.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.tutorial_item, parent, false);
            }
            final String[] tutorial = TUTORIALS[getItem(position)];
            TextView titleTv = (TextView) view.findViewById(R.id.tutorial_title_tv);
            final YouTubePlayerView playerView = (YouTubePlayerView) view.findViewById(R.id.youtube_player_view);
            titleTv.setText(tutorial[0]);
            titleTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playTutorial(playerView, tutorial[1]);
                }
            });
            return view;
        }
    }
}
