// Stand-in for the S Pen SDK's stroke settings (a device SDK not to be had here).
package com.samsung.spensdk;

public class SettingStrokeInfo {
    float strokeWidth;

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }
}
