// Stands in for simplesound.pcm.PcmAudioHelper: writes raw little-endian PCM as a WAV file.
package simplesound.pcm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PcmAudioHelper {

    /** Writes a 44-byte RIFF/WAVE header of the given format, then the raw PCM bytes of rawSource. */
    public static void convertRawToWav(WavAudioFormat format, File rawSource, File wavTarget) throws IOException {
        long dataLength = rawSource.length();
        try (InputStream in = new BufferedInputStream(new FileInputStream(rawSource));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(wavTarget))) {
            out.write(header(format, dataLength));
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    static byte[] header(WavAudioFormat format, long dataLength) {
        int channels = format.getChannels();
        int bits = format.getSampleSizeInBits();
        int rate = format.getSampleRate();
        int blockAlign = channels * bits / 8;
        byte[] h = new byte[44];
        ascii(h, 0, "RIFF");
        int32(h, 4, 36 + dataLength);
        ascii(h, 8, "WAVE");
        ascii(h, 12, "fmt ");
        int32(h, 16, 16);
        int16(h, 20, 1); // PCM
        int16(h, 22, channels);
        int32(h, 24, rate);
        int32(h, 28, (long) rate * blockAlign);
        int16(h, 32, blockAlign);
        int16(h, 34, bits);
        ascii(h, 36, "data");
        int32(h, 40, dataLength);
        return h;
    }

    private static void ascii(byte[] b, int at, String s) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) s.charAt(i);
    }

    private static void int16(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private static void int32(byte[] b, int at, long v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
    }
}
