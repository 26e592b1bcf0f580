// Stand-in for pl.droidsonroids.gif.GifDrawable (its decoder is native code for Android devices that
// cannot load on this JVM): shows the GIF's first frame; start/stop only mark it running.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable implements Animatable {
    private boolean running;
    private boolean recycled;

    public GifDrawable(String filePath) throws IOException {
        super((Resources) null, firstFrame(filePath));
    }

    private static Bitmap firstFrame(String filePath) throws IOException {
        byte[] head = new byte[6];
        InputStream in = new FileInputStream(filePath);
        try {
            if (in.read(head) != 6 || !new String(head, "US-ASCII").startsWith("GIF8")) {
                throw new IOException("not a GIF: " + filePath);
            }
        } finally {
            in.close();
        }
        // BitmapFactory decodes only the first frame, so unlike the library this drawable never
        // animates.
        Bitmap bm = BitmapFactory.decodeFile(filePath);
        if (bm == null) {
            throw new IOException("cannot decode " + filePath);
        }
        return bm;
    }

    @Override
    public void start() {
        // Only sets the flag, unlike the library, where start plays the animation.
        running = !recycled;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public void recycle() {
        running = false;
        recycled = true;
        if (getBitmap() != null) getBitmap().recycle();
    }

    public boolean isRecycled() {
        return recycled;
    }
}
