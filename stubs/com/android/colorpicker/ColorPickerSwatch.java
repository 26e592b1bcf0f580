// Stand-in for the colour swatch of Android's colour-picker library (not served): a square of one colour
// that tells its listener the colour when tapped; the selected one shows a border.
package com.android.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class ColorPickerSwatch extends View implements View.OnClickListener {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    final int color;
    final OnColorSelectedListener listener;

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.listener = listener;
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        if (checked) d.setStroke(6, Color.DKGRAY);
        setBackground(d);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) listener.onColorSelected(color);
    }
}
