// Stand-in for the S Pen SDK's history listener (a device SDK not to be had here).
package com.samsung.spensdk.applistener;

public interface HistoryUpdateListener {
    void onHistoryChanged(boolean undoable, boolean redoable);
}
