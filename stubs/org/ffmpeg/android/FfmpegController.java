// Replacement for org.ffmpeg.android.FfmpegController (a wrapper that ran the ffmpeg program): the
// slideshow (frame images to an H.264 MP4) and the logo overlay are done in Java with the served
// jcodec encoder. The audio track is not muxed in (jcodec's simple encoder writes video only).
// The callback's processComplete comes as the callers count it: once per frame, once for the audio
// step and once when the file is finished (frames + 2) for a slideshow; once for an overlay.
package org.ffmpeg.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class FfmpegController {
    /** The width frames are scaled down to when downsizing is asked for. */
    public static final int DOWNSIZED_WIDTH = 640;

    private final Context context;
    private final File tempDir;

    public FfmpegController(Context context, File tempDir) throws FileNotFoundException, IOException {
        this.context = context;
        this.tempDir = tempDir;
    }

    /**
     * Encodes the images, each shown durationPerFrame seconds, into out. The audio file is only
     * checked for; length ("HH:mm:ss") is the clip's length and the frames already fix it.
     */
    public void createSlideshowFromImagesAndAudio(ArrayList<MediaDesc> images, MediaDesc audio, MediaDesc out,
                                                  double durationPerFrame, String length, boolean downsizeImages,
                                                  ShellUtils.ShellCallback callback) throws Exception {
        int fps = Math.max(1, (int) Math.round(1 / durationPerFrame));
        File outFile = new File(out.path);
        if (outFile.getParentFile() != null) {
            outFile.getParentFile().mkdirs();
        }
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(outFile, fps);
        int w = 0, h = 0;
        try {
            for (MediaDesc image : images) {
                Bitmap bm = BitmapFactory.decodeFile(image.path);
                if (bm == null) {
                    throw new IOException("cannot read frame " + image.path);
                }
                if (w == 0) {
                    w = bm.getWidth();
                    h = bm.getHeight();
                    if (downsizeImages && w > DOWNSIZED_WIDTH) {
                        h = h * DOWNSIZED_WIDTH / w;
                        w = DOWNSIZED_WIDTH;
                    }
                    w &= ~1;
                    h &= ~1;
                }
                encoder.encodeNativeFrame(toPicture(bm, w, h));
                bm.recycle();
                shellOut(callback, "frame " + image.path);
                complete(callback, 0);
            }
            shellOut(callback, "audio " + (audio == null ? "none" : audio.path) + " length " + length);
            complete(callback, 0);
        } finally {
            encoder.finish();
        }
        complete(callback, 0);
    }

    /** Writes out as the video with the logo image drawn flush with the bottom-right corner. */
    public void overlayALogo(MediaDesc video, MediaDesc logo, MediaDesc out, ShellUtils.ShellCallback callback) throws Exception {
        Bitmap logoBm = BitmapFactory.decodeFile(logo.path);
        SeekableByteChannel in = NIOUtils.readableChannel(new File(video.path));
        int exit = 0;
        try {
            FrameGrab grab = FrameGrab.createFrameGrab(in);
            DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
            int fps = Math.max(1, (int) Math.round(meta.getTotalFrames() / Math.max(0.001, meta.getTotalDuration())));
            SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(new File(out.path), fps);
            try {
                Picture frame;
                while ((frame = grab.getNativeFrame()) != null) {
                    Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
                    Transform t = ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB);
                    t.transform(frame, rgb);
                    if (logoBm != null) {
                        drawOver(rgb, logoBm, frame.getCroppedWidth() - logoBm.getWidth(), frame.getCroppedHeight() - logoBm.getHeight());
                    }
                    encoder.encodeNativeFrame(rgb);
                }
            } finally {
                encoder.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            exit = 1;
        } finally {
            in.close();
        }
        complete(callback, exit);
    }

    /** The bitmap scaled to w x h as an RGB picture (semi-transparent pixels laid over white). */
    static Picture toPicture(Bitmap bm, int w, int h) {
        Bitmap scaled = (bm.getWidth() == w && bm.getHeight() == h) ? bm : Bitmap.createScaledBitmap(bm, w, h, true);
        int[] px = new int[w * h];
        scaled.getPixels(px, 0, w, 0, 0, w, h);
        Picture pic = Picture.create(w, h, ColorSpace.RGB);
        byte[] d = pic.getPlaneData(0);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int a = Color.alpha(c);
            d[3 * i] = (byte) (over(Color.red(c), a) - 128);
            d[3 * i + 1] = (byte) (over(Color.green(c), a) - 128);
            d[3 * i + 2] = (byte) (over(Color.blue(c), a) - 128);
        }
        if (scaled != bm) {
            scaled.recycle();
        }
        return pic;
    }

    private static int over(int v, int alpha) {
        return (v * alpha + 255 * (255 - alpha)) / 255;
    }

    private static void drawOver(Picture rgb, Bitmap logo, int left, int top) {
        int pw = rgb.getWidth();
        byte[] d = rgb.getPlaneData(0);
        for (int y = 0; y < logo.getHeight(); y++) {
            int py = top + y;
            if (py < 0 || py >= rgb.getHeight()) continue;
            for (int x = 0; x < logo.getWidth(); x++) {
                int px = left + x;
                if (px < 0 || px >= pw) continue;
                int c = logo.getPixel(x, y);
                int a = Color.alpha(c);
                int i = 3 * (py * pw + px);
                d[i] = blend(d[i], Color.red(c), a);
                d[i + 1] = blend(d[i + 1], Color.green(c), a);
                d[i + 2] = blend(d[i + 2], Color.blue(c), a);
            }
        }
    }

    private static byte blend(byte under, int top, int alpha) {
        int u = under + 128;
        return (byte) ((top * alpha + u * (255 - alpha)) / 255 - 128);
    }

    private static void shellOut(ShellUtils.ShellCallback callback, String line) {
        if (callback != null) callback.shellOut(line);
    }

    private static void complete(ShellUtils.ShellCallback callback, int exit) {
        if (callback != null) callback.processComplete(exit);
    }
}
