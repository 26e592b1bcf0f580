// Stand-in for org.ffmpeg.android.filters.OverlayVideoFilter: the overlay filter description; the
// overlay itself is drawn by FfmpegController.overlayALogo.
package org.ffmpeg.android.filters;

public class OverlayVideoFilter {
    public OverlayVideoFilter() {
    }
}
