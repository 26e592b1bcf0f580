// Stand-in for the dialog of Android's colour-picker library (not served): a grid of colour swatches and
// a stroke-width bar; a tapped swatch goes to the colour listener and closes the dialog, a moved bar gives
// the width listener the new width.
package com.android.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {

    public interface OnWidthSelectedListener {
        void onWidthSelected(int width);
    }

    /** Largest stroke width the bar offers, in pixels. */
    public static final int MAX_WIDTH = 270;

    protected int mTitleResId;
    protected int[] mColors = new int[0];
    protected int mSelectedColor;
    protected int mColumns;
    protected int mSize;
    protected ColorPickerSwatch.OnColorSelectedListener mListener;
    protected OnWidthSelectedListener mWidthListener;

    public ColorPickerDialog() {
    }

    /** size: 1 large swatches, 2 small ones. */
    public void initialize(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        // This stub only keeps these values in fields, unlike the library's dialog, which also
        // puts them in the fragment's arguments and saved state so that a recreated dialog keeps
        // them.
        mTitleResId = titleResId;
        mColors = colors;
        mSelectedColor = selectedColor;
        mColumns = columns;
        mSize = size;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        mListener = listener;
    }

    public void setOnWidthSelectedListener(OnWidthSelectedListener listener) {
        mWidthListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        float density = getActivity().getResources().getDisplayMetrics().density;
        int side = (int) ((mSize == 1 ? 64 : 48) * density);

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(Math.max(1, mColumns));
        for (int color : mColors) {
            ColorPickerSwatch swatch = new ColorPickerSwatch(getActivity(), color, color == mSelectedColor, this);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = side;
            lp.height = side;
            lp.setMargins(side / 8, side / 8, side / 8, side / 8);
            grid.addView(swatch, lp);
        }
        root.addView(grid);

        // The width bar and its listener exist only in this stub; the library's dialog shows
        // colour swatches alone.
        SeekBar widthBar = new SeekBar(getActivity());
        widthBar.setMax(MAX_WIDTH);
        widthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mWidthListener != null) mWidthListener.onWidthSelected(Math.max(1, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        root.addView(widthBar);

        return new AlertDialog.Builder(getActivity()).setTitle(mTitleResId).setView(root).create();
    }

    @Override
    public void onColorSelected(int color) {
        mSelectedColor = color;
        if (mListener != null) mListener.onColorSelected(color);
        dismiss();
    }
}
