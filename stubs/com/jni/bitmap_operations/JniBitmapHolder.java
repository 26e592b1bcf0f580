// Stands in for the native bitmap store com.jni.bitmap_operations.JniBitmapHolder: keeps a copy of
// a bitmap outside the caller's one, hands out a fresh bitmap of it, and frees it.
package com.jni.bitmap_operations;

import android.graphics.Bitmap;

public class JniBitmapHolder {

    private Bitmap stored;

    public JniBitmapHolder(Bitmap bitmap) {
        if (bitmap != null) {
            stored = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
        }
    }

    /** A new bitmap of the stored pixels (the caller may recycle it), or null once freed. */
    public Bitmap getBitmap() {
        return stored == null ? null : stored.copy(stored.getConfig(), false);
    }

    public void freeBitmap() {
        if (stored != null) {
            stored.recycle();
            stored = null;
        }
    }
}
