// Stand-in for the S Pen SDK's canvas-ready listener (a device SDK not to be had here).
package com.samsung.spensdk.applistener;

public interface SCanvasInitializeListener {
    void onInitialized();
}
