// Replacement for org.ffmpeg.android.FfmpegController (a wrapper that ran the ffmpeg program): the
// slideshow (frame images to an H.264 MP4 with the WAV's 16-bit PCM as its audio track, cut to the
// frames' length) and the logo overlay (keeping the input's audio track) are done in Java with the
// served jcodec H.264 encoder and MP4 muxer.
// The callback's processComplete comes as the callers count it: once per frame, once for the audio
// step and once when the file is finished (frames + 2) for a slideshow; once for an overlay. A step
// that fails throws, and no later step is reported.
package org.ffmpeg.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.jcodec.api.FrameGrab;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.wav.WavHeader;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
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
     * Encodes the images, each shown durationPerFrame seconds, into out with the audio WAV's samples,
     * as far as the frames last; length ("HH:mm:ss") is the clip's length and the frames already fix it.
     */
    public void createSlideshowFromImagesAndAudio(ArrayList<MediaDesc> images, MediaDesc audio, MediaDesc out,
                                                  double durationPerFrame, String length, boolean downsizeImages,
                                                  ShellUtils.ShellCallback callback) throws Exception {
        int fps = Math.max(1, (int) Math.round(1 / durationPerFrame));
        File outFile = new File(out.path);
        if (outFile.getParentFile() != null) {
            outFile.getParentFile().mkdirs();
        }
        SeekableByteChannel ch = NIOUtils.writableChannel(outFile);
        int w = 0, h = 0;
        try {
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(ch);
            H264Track encoder = new H264Track(muxer, fps);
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
                encoder.add(toPicture(bm, w, h));
                bm.recycle();
                shellOut(callback, "frame " + image.path);
                complete(callback, 0);
            }
            shellOut(callback, "audio " + audio.path + " length " + length);
            WavHeader wav = WavHeader.read(new File(audio.path));
            AudioFormat format = wav.getFormat();
            ByteBuffer pcm = NIOUtils.fetchFromFile(new File(audio.path));
            long videoBytes = (long) images.size() * format.getSampleRate() / fps * format.getFrameSize();
            pcm.limit((int) Math.min(pcm.limit(), wav.dataOffset + Math.min(wav.dataSize, videoBytes))).position(wav.dataOffset);
            muxer.addPCMAudioTrack(format).addSamples(pcm.slice());
            complete(callback, 0);
            muxer.finish();
        } finally {
            ch.close();
        }
        complete(callback, 0);
    }

    /**
     * Writes out as the video, of the same size and with the same audio, with the logo image drawn
     * flush with the bottom-right corner.
     */
    public void overlayALogo(MediaDesc video, MediaDesc logo, MediaDesc out, ShellUtils.ShellCallback callback) throws Exception {
        Bitmap logoBm = BitmapFactory.decodeFile(logo.path);
        SeekableByteChannel in = NIOUtils.readableChannel(new File(video.path));
        SeekableByteChannel ch = NIOUtils.writableChannel(new File(out.path));
        try {
            FrameGrab grab = FrameGrab.createFrameGrab(in);
            DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
            int fps = Math.max(1, (int) Math.round(meta.getTotalFrames() / Math.max(0.001, meta.getTotalDuration())));
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(ch);
            H264Track encoder = new H264Track(muxer, fps);
            Picture frame;
            while ((frame = grab.getNativeFrame()) != null) {
                Picture rgb = Picture.createCropped(frame.getWidth(), frame.getHeight(), ColorSpace.RGB, frame.getCrop());
                Transform t = ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB);
                t.transform(frame, rgb);
                if (logoBm != null) {
                    drawOver(rgb, logoBm, frame.getCroppedWidth() - logoBm.getWidth(), frame.getCroppedHeight() - logoBm.getHeight());
                }
                encoder.add(rgb);
            }
            for (DemuxerTrack sound : MP4Demuxer.createMP4Demuxer(in).getAudioTracks()) {
                PCMMP4MuxerTrack track = muxer.addPCMAudioTrack(sound.getMeta().getAudioCodecMeta().getFormat());
                for (Packet p; (p = sound.nextFrame()) != null; ) {
                    track.addSamples(p.getData());
                }
            }
            muxer.finish();
        } finally {
            in.close();
            ch.close();
        }
        complete(callback, 0);
    }

    /** H.264 frames of RGB pictures in a video track of the muxer, each 1/fps second long. */
    private static class H264Track {
        private final H264Encoder h264 = H264Encoder.createH264Encoder();
        private final MP4Muxer muxer;
        private final int fps;
        private MuxerTrack track;
        private int frameNo;

        H264Track(MP4Muxer muxer, int fps) {
            this.muxer = muxer;
            this.fps = fps;
        }

        void add(Picture rgb) throws IOException {
            Picture yuv = Picture.createCropped(rgb.getWidth(), rgb.getHeight(), ColorSpace.YUV420J, rgb.getCrop());
            ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(rgb, yuv);
            if (track == null) {
                Size size = new Size(rgb.getCroppedWidth(), rgb.getCroppedHeight());
                track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(size, ColorSpace.YUV420J));
            }
            VideoEncoder.EncodedFrame f = h264.encodeFrame(yuv, ByteBuffer.allocate(h264.estimateBufferSize(yuv)));
            track.addFrame(Packet.createPacket(f.getData(), frameNo, fps, 1, frameNo++, f.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
        }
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
