// Stand-in for the view-badger BadgeView (not served): a small red round text badge put over the
// top-right corner of a target view, inside the target's parent FrameLayout.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
    final View target;

    public BadgeView(Context context, View target) {
        super(context);
        this.target = target;
        setTextColor(Color.WHITE);
        setTextSize(11);
        setGravity(Gravity.CENTER);
        setPadding(8, 2, 8, 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.RED);
        bg.setCornerRadius(40);
        setBackground(bg);
        setVisibility(View.GONE);
    }

    /** Shows the badge over the target's top-right corner. */
    public void show() {
        if (getParent() == null && target != null && target.getParent() instanceof FrameLayout) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            ((FrameLayout) target.getParent()).addView(this, lp);
            FrameLayout parent = (FrameLayout) target.getParent();
            if (parent.getWidth() > 0) {
                measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.AT_MOST));
                layout(parent.getWidth() - getMeasuredWidth(), 0, parent.getWidth(), getMeasuredHeight());
            }
        }
        setVisibility(View.VISIBLE);
    }
}
