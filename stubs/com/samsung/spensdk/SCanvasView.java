// Stand-in for the S Pen SDK's SCanvasView (a device SDK not to be had here): a plain view that keeps
// the canvas mode, a bitmap and a background, and says it is ready once it is attached. It draws nothing
// by pen; the app uses its own canvas (CanvasView) wherever the SDK is missing.
package com.samsung.spensdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import com.samsung.spensdk.applistener.HistoryUpdateListener;
import com.samsung.spensdk.applistener.SCanvasInitializeListener;
import com.samsung.spensdk.applistener.SCanvasModeChangedListener;

import java.util.HashMap;

public class SCanvasView extends View {
    int canvasMode = 10;
    Bitmap image, background;
    SCanvasInitializeListener initializeListener;
    SCanvasModeChangedListener modeChangedListener;
    final SettingStrokeInfo strokeInfo = new SettingStrokeInfo();

    public SCanvasView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (initializeListener != null) initializeListener.onInitialized();
    }

    public void setSCanvasInitializeListener(SCanvasInitializeListener l) { initializeListener = l; }
    public void setHistoryUpdateListener(HistoryUpdateListener l) { }
    public void setSCanvasModeChangedListener(SCanvasModeChangedListener l) { modeChangedListener = l; }

    public boolean closeSCanvasView() { return true; }
    /**
     * Undo and redo do nothing, and isUndoable and isRedoable always return false, because no
     * strokes are kept; the SDK's canvas steps through its drawing history.
     */
    public void undo() { }
    public void redo() { }
    public boolean isUndoable() { return false; }
    public boolean isRedoable() { return false; }
    public SettingStrokeInfo getSettingViewStrokeInfo() { return strokeInfo; }
    public int getCanvasMode() { return canvasMode; }

    public void setCanvasMode(int mode) {
        canvasMode = mode;
        if (modeChangedListener != null) modeChangedListener.onModeChanged(mode);
    }

    public void setSettingViewSizeOption(int settingView, int option) { }
    public void toggleShowSettingView(int settingView) { }
    public void showSettingView(int settingView, boolean show) { }
    public void createSettingView(FrameLayout container, HashMap<String, Integer> toolTypes, HashMap<String, String> fontNames) { }
    public boolean setAppID(String name, int major, int minor, String patch) { return true; }
    public boolean setTitle(String title) { return true; }
    public void setFingerControlPenDrawing(boolean enable) { }
    public void setEnableBoundaryTouchScroll(boolean enable) { }
    public void setClearImageBitmap(Bitmap bm) { image = bm; }
    public Bitmap getBackgroundImage() { return background; }
    public void setBackgroundImageExpress(Bitmap bm) { background = bm; }

    /**
     * This gives a view-sized bitmap with only the image from setClearImageBitmap at the top-left
     * and no strokes or background, and foregroundOnly is ignored.
     */
    public Bitmap getCanvasBitmap(boolean foregroundOnly) {
        Bitmap out = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        if (image != null) new android.graphics.Canvas(out).drawBitmap(image, 0, 0, null);
        return out;
    }

    public void clearSCanvasView() { image = null; }
    public void clearScreen() { image = null; }
    public void clearClipboardSObjectList() { }
}
