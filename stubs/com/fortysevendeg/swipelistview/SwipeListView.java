// Stands in for the swipe list com.fortysevendeg.swipelistview.SwipeListView: a ListView whose rows
// can be opened (shifted aside to show their back buttons) and closed again.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

public class SwipeListView extends ListView {

    private final Set<Integer> opened = new HashSet<Integer>();

    public SwipeListView(Context context) {
        super(context);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void openAnimate(int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row != null) row.animate().translationX(-row.getWidth() / 2f).setDuration(250).start();
        opened.add(position);
    }

    public void closeOpenedItems() {
        for (int position : opened) {
            View row = getChildAt(position - getFirstVisiblePosition());
            if (row != null) row.animate().translationX(0).setDuration(250).start();
        }
        opened.clear();
    }

    public boolean isOpened(int position) {
        return opened.contains(position);
    }
}
