// Stand-in for org.ffmpeg.android.MediaDesc: a media file handed to FfmpegController or SoxController.
package org.ffmpeg.android;

public class MediaDesc {
    public String path;

    public MediaDesc() {
    }

    public MediaDesc(String path) {
        this.path = path;
    }
}
