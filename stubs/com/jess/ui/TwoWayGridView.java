// Stand-in for TwoWayGridView of the jess TwoWayGridView library: a grid scrolling sideways, as many
// rows as the items' height fits in the view's height, filled column by column (the engine is the
// sephiroth HListView stand-in's AbsHListView, reached through TwoWayAbsListView; only the rows per
// column differ).
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TwoWayGridView extends TwoWayAbsListView {

    public TwoWayGridView(Context context) {
        super(context);
    }

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoWayGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int rowsPerColumn(int innerHeight, View sample) {
        int h = sample.getMeasuredHeight();
        return (h <= 0 || innerHeight <= 0) ? 1 : Math.max(1, innerHeight / h);
    }
}
