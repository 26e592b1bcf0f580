// Part of the stand-in for the Ringdroid sound editor (com.ringdroid): reads and writes 16-bit PCM
// WAV files and does the cutting and mixing its two screens need.
package com.ringdroid;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WavAudio {

    public int sampleRate;
    public int channels;
    /** Interleaved 16-bit samples. */
    public short[] samples;

    public WavAudio(int sampleRate, int channels, short[] samples) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.samples = samples;
    }

    public static WavAudio read(String path) throws IOException {
        byte[] b = readAll(new File(path));
        if (b.length < 12 || !tag(b, 0, "RIFF") || !tag(b, 8, "WAVE")) throw new IOException("not a WAV file: " + path);
        int rate = 0, ch = 0, bits = 0, pos = 12;
        while (pos + 8 <= b.length) {
            int size = int32(b, pos + 4);
            if (tag(b, pos, "fmt ")) {
                if (int16(b, pos + 8) != 1) throw new IOException("not PCM: " + path);
                ch = int16(b, pos + 10);
                rate = int32(b, pos + 12);
                bits = int16(b, pos + 22);
            } else if (tag(b, pos, "data")) {
                if (bits != 16 || ch < 1) throw new IOException("not 16-bit PCM: " + path);
                int len = Math.min(size < 0 ? Integer.MAX_VALUE : size, b.length - pos - 8) / 2;
                short[] s = new short[len];
                for (int i = 0; i < len; i++) s[i] = (short) ((b[pos + 8 + 2 * i] & 0xFF) | (b[pos + 9 + 2 * i] << 8));
                return new WavAudio(rate, ch, s);
            }
            pos += 8 + size + (size & 1);
        }
        throw new IOException("no data in " + path);
    }

    public void write(String path) throws IOException {
        int dataLen = samples.length * 2;
        byte[] out = new byte[44 + dataLen];
        put(out, 0, "RIFF"); put32(out, 4, 36 + dataLen); put(out, 8, "WAVE");
        put(out, 12, "fmt "); put32(out, 16, 16); put16(out, 20, 1); put16(out, 22, channels);
        put32(out, 24, sampleRate); put32(out, 28, sampleRate * channels * 2); put16(out, 32, channels * 2);
        put16(out, 34, 16); put(out, 36, "data"); put32(out, 40, dataLen);
        for (int i = 0; i < samples.length; i++) {
            out[44 + 2 * i] = (byte) samples[i];
            out[45 + 2 * i] = (byte) (samples[i] >> 8);
        }
        try (OutputStream os = new FileOutputStream(path)) {
            os.write(out);
        }
    }

    public double seconds() {
        return frames() / (double) sampleRate;
    }

    public int frames() {
        return samples.length / channels;
    }

    /** The stretch from start to end seconds. */
    public WavAudio cut(double start, double end) {
        int from = clampFrame(start), to = Math.max(from, clampFrame(end));
        short[] s = new short[(to - from) * channels];
        System.arraycopy(samples, from * channels, s, 0, s.length);
        return new WavAudio(sampleRate, channels, s);
    }

    /** This sound with clip added in from atSeconds on (clip taken to this rate and channel count). */
    public WavAudio mixIn(WavAudio clip, double atSeconds) {
        int offset = clampFrame(atSeconds);
        int clipFrames = (int) ((long) clip.frames() * sampleRate / clip.sampleRate);
        int total = Math.max(frames(), offset + clipFrames);
        short[] s = new short[total * channels];
        System.arraycopy(samples, 0, s, 0, samples.length);
        for (int f = 0; f < clipFrames; f++) {
            int cf = (int) ((long) f * clip.sampleRate / sampleRate);
            for (int c = 0; c < channels; c++) {
                int cc = Math.min(c, clip.channels - 1);
                int i = (offset + f) * channels + c;
                int v = s[i] + clip.samples[cf * clip.channels + cc];
                s[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
            }
        }
        return new WavAudio(sampleRate, channels, s);
    }

    private int clampFrame(double seconds) {
        return (int) Math.max(0, Math.min(frames(), Math.round(seconds * sampleRate)));
    }

    private static byte[] readAll(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        }
    }

    private static boolean tag(byte[] b, int at, String t) {
        for (int i = 0; i < 4; i++) if (at + i >= b.length || b[at + i] != t.charAt(i)) return false;
        return true;
    }

    private static int int16(byte[] b, int at) {
        return (b[at] & 0xFF) | ((b[at + 1] & 0xFF) << 8);
    }

    private static int int32(byte[] b, int at) {
        return (b[at] & 0xFF) | ((b[at + 1] & 0xFF) << 8) | ((b[at + 2] & 0xFF) << 16) | ((b[at + 3] & 0xFF) << 24);
    }

    private static void put(byte[] b, int at, String t) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) t.charAt(i);
    }

    private static void put16(byte[] b, int at, int v) {
        b[at] = (byte) v; b[at + 1] = (byte) (v >> 8);
    }

    private static void put32(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
    }
}
