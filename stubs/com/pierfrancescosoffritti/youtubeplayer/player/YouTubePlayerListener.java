// Stand-in for com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerListener (a web video
// player's events): the events the app's listeners take.
package com.pierfrancescosoffritti.youtubeplayer.player;

public interface YouTubePlayerListener {
    void onReady();

    /** state: 0 ended, 1 playing, 2 paused */
    void onStateChange(int state);

    void onPlaybackQualityChange(int playbackQuality);

    void onPlaybackRateChange(String playbackRate);

    void onError(int error);

    void onApiChange();

    void onCurrentSecond(float second);

    void onVideoDuration(float duration);

    void onVideoTitle(String videoTitle);

    void onVideoId(String videoId);

    void onMessage(String message);
}
