// Stand-in for the S Pen SDK's mode listener (a device SDK not to be had here).
package com.samsung.spensdk.applistener;

public interface SCanvasModeChangedListener {
    void onModeChanged(int nModeType);

    void onMovingModeEnabled(boolean bEnable);

    void onColorPickerModeEnabled(boolean bEnable);
}
