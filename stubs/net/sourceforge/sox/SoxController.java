// Replacement for net.sourceforge.sox.SoxController (a wrapper that ran the sox program): the same
// operations done in plain Java on 16-bit PCM WAV files (mix, pad, volume, channels, trim, sample
// rate). Each operation runs at once on the caller's thread and then calls the callback's
// processComplete once: 0 when the output was written, 1 when the input could not be read or written.
package net.sourceforge.sox;

import android.content.Context;

import org.ffmpeg.android.MediaDesc;
import org.ffmpeg.android.ShellUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SoxController {
    /** The rate setStrictSampleRate brings every file to: the rate the app's recorders use. */
    public static final int STRICT_SAMPLE_RATE = 44100;

    private final Context context;
    private final ShellUtils.ShellCallback callback;

    public SoxController(Context context, ShellUtils.ShellCallback callback) throws FileNotFoundException, IOException {
        this.context = context;
        this.callback = callback;
    }

    /** Mixes the inputs into one file as long as the longest: samples are added and clipped. */
    public void combineMix(List<String> inputPaths, String outputPath) {
        try {
            ArrayList<Wav> inputs = new ArrayList<Wav>();
            for (String p : inputPaths) {
                inputs.add(Wav.read(p));
            }
            if (inputs.isEmpty()) {
                throw new IOException("nothing to mix");
            }
            int rate = inputs.get(0).sampleRate;
            int channels = 1;
            for (Wav w : inputs) {
                channels = Math.max(channels, w.channels());
            }
            int frames = 0;
            for (int i = 0; i < inputs.size(); i++) {
                Wav w = inputs.get(i).withRate(rate).withChannels(channels);
                inputs.set(i, w);
                frames = Math.max(frames, w.frames());
            }
            short[][] out = new short[channels][frames];
            for (int c = 0; c < channels; c++) {
                for (int f = 0; f < frames; f++) {
                    // sox's -m mix lowers each input to 1/n of its level by default. This stub
                    // adds the samples at full level and only clips the sum at the 16-bit limits.
                    int sum = 0;
                    for (Wav w : inputs) {
                        if (f < w.frames()) {
                            sum += w.data[c][f];
                        }
                    }
                    out[c][f] = clip(sum);
                }
            }
            new Wav(rate, out).write(outputPath);
            done(0);
        } catch (IOException e) {
            e.printStackTrace();
            // The sox program exits with 2 when processing a file fails and with 1 for bad
            // command-line arguments. This stub reports every read or write failure, in every
            // operation here, as 1.
            done(1);
        }
    }

    public void combineMix(ArrayList<MediaDesc> inputs, MediaDesc output) {
        ArrayList<String> paths = new ArrayList<String>();
        for (MediaDesc m : inputs) {
            paths.add(m.path);
        }
        combineMix(paths, output.path);
    }

    /** Writes the input with the given seconds of silence before it. */
    public void padBeginingOfAudio(String inputPath, String outputPath, double secondsToPad) {
        try {
            Wav in = Wav.read(inputPath);
            int pad = (int) Math.round(Math.max(0, secondsToPad) * in.sampleRate);
            short[][] out = new short[in.channels()][pad + in.frames()];
            for (int c = 0; c < in.channels(); c++) {
                System.arraycopy(in.data[c], 0, out[c], pad, in.frames());
            }
            new Wav(in.sampleRate, out).write(outputPath);
            done(0);
        } catch (IOException e) {
            e.printStackTrace();
            done(1);
        }
    }

    /** Multiplies every sample by volume (1 keeps the level), clipping at the 16-bit limits. */
    public void adjustVolume(String inputPath, double volume, String outputPath) {
        try {
            Wav in = Wav.read(inputPath);
            short[][] out = new short[in.channels()][in.frames()];
            for (int c = 0; c < in.channels(); c++) {
                for (int f = 0; f < in.frames(); f++) {
                    out[c][f] = clip((int) Math.round(in.data[c][f] * volume));
                }
            }
            new Wav(in.sampleRate, out).write(outputPath);
            done(0);
        } catch (IOException e) {
            e.printStackTrace();
            done(1);
        }
    }

    /** Writes the input with channelNumber channels (2 for stereo, 1 for mono). */
    public void convertMonoToStereo(String inputPath, int channelNumber, String outputPath) {
        try {
            Wav.read(inputPath).withChannels(channelNumber).write(outputPath);
            done(0);
        } catch (IOException e) {
            e.printStackTrace();
            done(1);
        }
    }

    /**
     * Keeps the part from startTime (seconds). With lengthIsEndTime the third value is the end time;
     * else it is the length from startTime. A negative value keeps everything up to the end.
     */
    public void trimAudio2(String inputPath, double startTime, double lengthOrEnd, boolean lengthIsEndTime, String outputPath) {
        try {
            Wav in = Wav.read(inputPath);
            int from = (int) Math.min(in.frames(), Math.max(0, Math.round(startTime * in.sampleRate)));
            int to;
            if (lengthOrEnd < 0) {
                to = in.frames();
            } else {
                double end = lengthIsEndTime ? lengthOrEnd : startTime + lengthOrEnd;
                to = (int) Math.min(in.frames(), Math.max(from, Math.round(end * in.sampleRate)));
            }
            short[][] out = new short[in.channels()][to - from];
            for (int c = 0; c < in.channels(); c++) {
                System.arraycopy(in.data[c], from, out[c], 0, to - from);
            }
            new Wav(in.sampleRate, out).write(outputPath);
            done(0);
        } catch (IOException e) {
            e.printStackTrace();
            done(1);
        }
    }

    /** Writes the input resampled to STRICT_SAMPLE_RATE. */
    public void setStrictSampleRate(String inputPath, String outputPath) {
        try {
            Wav.read(inputPath).withRate(STRICT_SAMPLE_RATE).write(outputPath);
            done(0);
        } catch (IOException e) {
            e.printStackTrace();
            done(1);
        }
    }

    private void done(int exitValue) {
        if (callback != null) {
            callback.processComplete(exitValue);
        }
    }

    private static short clip(int v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
    }

    /** A 16-bit PCM WAV held as one sample array per channel. */
    static class Wav {
        final int sampleRate;
        final short[][] data;

        Wav(int sampleRate, short[][] data) {
            this.sampleRate = sampleRate;
            this.data = data;
        }

        int channels() {
            return data.length;
        }

        int frames() {
            return data[0].length;
        }

        static Wav read(String path) throws IOException {
            byte[] b;
            InputStream in = new FileInputStream(new File(path));
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
                b = bos.toByteArray();
            } finally {
                in.close();
            }
            if (b.length < 12 || !"RIFF".equals(new String(b, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(b, 8, 4, "US-ASCII"))) {
                throw new IOException("not a WAV file: " + path);
            }
            int pos = 12, channels = 0, rate = 0, bits = 0, format = 0;
            while (pos + 8 <= b.length) {
                String id = new String(b, pos, 4, "US-ASCII");
                int size = le32(b, pos + 4);
                int body = pos + 8;
                if (id.equals("fmt ")) {
                    format = le16(b, body);
                    channels = le16(b, body + 2);
                    rate = le32(b, body + 4);
                    bits = le16(b, body + 14);
                } else if (id.equals("data")) {
                    // sox reads WAV files of other bit depths and encodings and converts them.
                    // This stub rejects anything but 16-bit integer PCM with an IOException, which
                    // the operations report as 1.
                    if (format != 1 || bits != 16 || channels < 1) {
                        throw new IOException("not 16-bit PCM: " + path);
                    }
                    int len = Math.min(size < 0 ? Integer.MAX_VALUE : size, b.length - body);
                    int frames = len / (2 * channels);
                    short[][] d = new short[channels][frames];
                    for (int f = 0; f < frames; f++) {
                        for (int c = 0; c < channels; c++) {
                            d[c][f] = (short) le16(b, body + 2 * (f * channels + c));
                        }
                    }
                    return new Wav(rate, d);
                }
                pos = body + size + (size & 1);
            }
            throw new IOException("no data chunk: " + path);
        }

        Wav withChannels(int n) {
            if (n == channels()) {
                return this;
            }
            short[][] d = new short[n][frames()];
            for (int f = 0; f < frames(); f++) {
                int sum = 0;
                for (int c = 0; c < channels(); c++) {
                    sum += data[c][f];
                }
                for (int c = 0; c < n; c++) {
                    // more channels: copy the existing ones round; fewer: the average of all
                    d[c][f] = n > channels() ? data[c % channels()][f] : (short) (sum / channels());
                }
            }
            return new Wav(sampleRate, d);
        }

        Wav withRate(int rate) {
            if (rate == sampleRate) {
                return this;
            }
            int frames = (int) ((long) frames() * rate / sampleRate);
            short[][] d = new short[channels()][frames];
            for (int c = 0; c < channels(); c++) {
                for (int f = 0; f < frames; f++) {
                    // sox's rate effect resamples through a band-limited filter. This stub draws a
                    // straight line between the two nearest source samples, with no filtering.
                    double src = (double) f * sampleRate / rate;
                    int i = (int) src;
                    double t = src - i;
                    int a = data[c][Math.min(i, frames() - 1)];
                    int z = data[c][Math.min(i + 1, frames() - 1)];
                    d[c][f] = (short) Math.round(a + (z - a) * t);
                }
            }
            return new Wav(rate, d);
        }

        void write(String path) throws IOException {
            int ch = channels(), frames = frames();
            int dataLen = frames * ch * 2;
            byte[] b = new byte[44 + dataLen];
            put(b, 0, "RIFF");
            put32(b, 4, 36 + dataLen);
            put(b, 8, "WAVE");
            put(b, 12, "fmt ");
            put32(b, 16, 16);
            put16(b, 20, 1);
            put16(b, 22, ch);
            put32(b, 24, sampleRate);
            put32(b, 28, sampleRate * ch * 2);
            put16(b, 32, ch * 2);
            put16(b, 34, 16);
            put(b, 36, "data");
            put32(b, 40, dataLen);
            int p = 44;
            for (int f = 0; f < frames; f++) {
                for (int c = 0; c < ch; c++) {
                    put16(b, p, data[c][f]);
                    p += 2;
                }
            }
            File out = new File(path);
            if (out.getParentFile() != null) {
                out.getParentFile().mkdirs();
            }
            OutputStream os = new FileOutputStream(out);
            try {
                os.write(b);
            } finally {
                os.close();
            }
        }

        private static int le16(byte[] b, int p) {
            return (short) ((b[p] & 0xff) | (b[p + 1] << 8));
        }

        private static int le32(byte[] b, int p) {
            return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16 | (b[p + 3] & 0xff) << 24;
        }

        private static void put(byte[] b, int p, String s) {
            for (int i = 0; i < 4; i++) {
                b[p + i] = (byte) s.charAt(i);
            }
        }

        private static void put16(byte[] b, int p, int v) {
            b[p] = (byte) v;
            b[p + 1] = (byte) (v >> 8);
        }

        private static void put32(byte[] b, int p, int v) {
            put16(b, p, v);
            put16(b, p + 2, v >> 16);
        }
    }
}
