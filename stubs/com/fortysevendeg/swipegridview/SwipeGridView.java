// Stands in for the swipe grid com.fortysevendeg.swipegridview.SwipeGridView: a GridView whose cells
// can be opened (shifted aside to show their back buttons) and closed again.
package com.fortysevendeg.swipegridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import java.util.HashSet;
import java.util.Set;

public class SwipeGridView extends GridView {

    private final Set<Integer> opened = new HashSet<Integer>();

    public SwipeGridView(Context context) {
        super(context);
    }

    public SwipeGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void openAnimate(int position) {
        View cell = getChildAt(position - getFirstVisiblePosition());
        if (cell != null) cell.animate().translationX(-cell.getWidth() / 2f).setDuration(250).start();
        opened.add(position);
    }

    public void closeOpenedItems() {
        for (int position : opened) {
            View cell = getChildAt(position - getFirstVisiblePosition());
            if (cell != null) cell.animate().translationX(0).setDuration(250).start();
        }
        opened.clear();
    }

    public boolean isOpened(int position) {
        return opened.contains(position);
    }
}
