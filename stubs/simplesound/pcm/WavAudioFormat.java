// Stands in for simplesound.pcm.WavAudioFormat: the sample rate, sample size and channels of a WAV file.
package simplesound.pcm;

public class WavAudioFormat {

    private final int sampleRate;
    private final int sampleSizeInBits;
    private final int channels;

    public WavAudioFormat(int sampleRate, int sampleSizeInBits, int channels) {
        this.sampleRate = sampleRate;
        this.sampleSizeInBits = sampleSizeInBits;
        this.channels = channels;
    }

    public static WavAudioFormat mono16Bit(int sampleRate) {
        return new WavAudioFormat(sampleRate, 16, 1);
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSampleSizeInBits() {
        return sampleSizeInBits;
    }

    public int getChannels() {
        return channels;
    }
}
