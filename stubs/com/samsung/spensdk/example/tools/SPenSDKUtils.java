// Stand-in for the S Pen SDK sample's SPenSDKUtils (a device SDK not to be had here): marks the tool
// button of the canvas's current mode as selected; the setting-layout maps are empty.
package com.samsung.spensdk.example.tools;

import android.view.View;

import com.samsung.spensdk.SCanvasView;

import java.util.HashMap;

public class SPenSDKUtils {
    public static void updateModeState(SCanvasView canvas, View settingBtn, View textBtn, View penBtn, View eraserBtn,
                                       View fillingBtn, View undoBtn, View redoBtn, View selectBtn, View colorBtn) {
        if (penBtn != null) penBtn.setSelected(canvas.getCanvasMode() == 10);
        if (eraserBtn != null) eraserBtn.setSelected(canvas.getCanvasMode() == 11);
        if (fillingBtn != null) fillingBtn.setSelected(canvas.getCanvasMode() == 14);
    }

    public static HashMap<String, Integer> getSettingLayoutLocaleResourceMap(boolean pen, boolean eraser, boolean text, boolean filling) {
        return new HashMap<>();
    }

    public static void addTalkbackAndDescriptionStringResourceMap(HashMap<String, Integer> map) {
    }

    public static HashMap<String, String> getSettingLayoutStringResourceMap(boolean pen, boolean eraser, boolean text, boolean filling) {
        return new HashMap<>();
    }
}
