// Stand-in for org.ffmpeg.android.ShellUtils (the ffmpeg/sox command-line wrapper's callback holder):
// only the callback the app's callers implement.
package org.ffmpeg.android;

public class ShellUtils {

    /** Receives the tool's output lines and one processComplete per finished step. */
    public interface ShellCallback {
        void shellOut(String shellLine);

        void processComplete(int exitValue);
    }
}
