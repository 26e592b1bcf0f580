// Stand-in for com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer (a web video service's
// player, which cannot be reached here): keeps the video asked for and tells its listeners of the
// state changes; it plays nothing.
package com.pierfrancescosoffritti.youtubeplayer.player;

import java.util.ArrayList;

public class YouTubePlayer {
    public static final int ENDED = 0, PLAYING = 1, PAUSED = 2;

    private final ArrayList<YouTubePlayerListener> listeners = new ArrayList<YouTubePlayerListener>();
    private String videoId;
    private int state = -1;

    public boolean addListener(YouTubePlayerListener listener) {
        return !listeners.contains(listener) && listeners.add(listener);
    }

    public boolean removeListener(YouTubePlayerListener listener) {
        return listeners.remove(listener);
    }

    public void loadVideo(String videoId, float startSeconds) {
        this.videoId = videoId;
        for (YouTubePlayerListener l : new ArrayList<YouTubePlayerListener>(listeners)) {
            l.onVideoId(videoId);
            // onCurrentSecond is sent once with the start time and never advances, unlike the
            // library's player, which keeps reporting the current second while the video plays.
            l.onCurrentSecond(startSeconds);
        }
        setState(PLAYING);
    }

    public void play() {
        if (videoId != null) setState(PLAYING);
    }

    public void pause() {
        if (state == PLAYING) setState(PAUSED);
    }

    public String getVideoId() {
        return videoId;
    }

    public int getState() {
        return state;
    }

    void ready() {
        for (YouTubePlayerListener l : new ArrayList<YouTubePlayerListener>(listeners)) {
            l.onReady();
        }
    }

    private void setState(int newState) {
        state = newState;
        for (YouTubePlayerListener l : new ArrayList<YouTubePlayerListener>(listeners)) {
            l.onStateChange(newState);
        }
    }
}
