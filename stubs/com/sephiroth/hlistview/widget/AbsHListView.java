// Stand-in for AbsHListView of the sephiroth HListView library: a horizontal list that lays the
// adapter's views out left to right from the first visible position, scrolls them by dragging,
// reports scrolling to an OnScrollListener and turns taps / long presses into item clicks.
package com.sephiroth.hlistview.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.HashMap;

public abstract class AbsHListView extends AdapterView<ListAdapter> {

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    ListAdapter mAdapter;
    OnScrollListener mOnScrollListener;
    /** x offset (<= 0) of the first shown child */
    int mOffsetX = 0;
    /** items per column in the last layout */
    int mRows = 1;
    /** the views last shown, by position: handed back to the adapter as convertView */
    HashMap<Integer, View> mActive = new HashMap<>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged();
        }

        @Override
        public void onInvalidated() {
            dataChanged();
        }
    };
    private int mReportedFirst = -1, mReportedVisible = -1, mReportedTotal = -1;

    private float mDownX, mLastX;
    private boolean mDragging;
    private final int mTouchSlop;
    private Runnable mPendingLongPress;
    private boolean mLongPressed;

    public AbsHListView(Context context) {
        this(context, null);
    }

    public AbsHListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsHListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        mFirstPosition = 0;
        mOffsetX = 0;
        mActive.clear();
        removeAllViewsInLayout();
        if (mAdapter != null) mAdapter.registerDataSetObserver(mObserver);
        requestLayout();
        invalidate();
    }

    void dataChanged() {
        int count = getCount();
        if (mFirstPosition >= count) {
            mFirstPosition = Math.max(0, count - 1);
            mOffsetX = 0;
        }
        requestLayout();
        invalidate();
    }

    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
        reportScroll(true);
    }

    /**
     * Always 0 in this stub, which takes no header views; the library's HListView returns how many
     * header views were added to it.
     */
    public int getHeaderViewsCount() {
        return 0;
    }

    public void setSelection(int position) {
        if (position < 0) return;
        mFirstPosition = Math.min(position, Math.max(0, getCount() - 1));
        mFirstPosition -= mFirstPosition % Math.max(1, mRows);
        mOffsetX = 0;
        requestLayout();
        invalidate();
    }

    void reportScroll(boolean force) {
        if (mOnScrollListener == null) return;
        int first = mFirstPosition, visible = getChildCount(), total = getCount();
        if (!force && first == mReportedFirst && visible == mReportedVisible && total == mReportedTotal) return;
        mReportedFirst = first;
        mReportedVisible = visible;
        mReportedTotal = total;
        mOnScrollListener.onScroll(this, first, visible, total);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /** how many items stand one above the other in a column (1 for a list; a grid, such as the jess
     *  TwoWayGridView stand-in, overrides it) */
    protected int rowsPerColumn(int innerHeight, View sample) {
        return 1;
    }

    View obtainView(int position) {
        // The convertView handed to the adapter is only the view last shown at this same position,
        // or null; the library's recycler can also hand back a scrapped view from another position
        // of the same view type.
        View old = mActive.get(position);
        View child = mAdapter.getView(position, old, this);
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) lp = generateDefaultLayoutParams();
        else if (!checkLayoutParams(lp)) lp = generateLayoutParams(lp);
        child.setLayoutParams(lp);
        return child;
    }

    void measureItem(View child, int innerHeight, int rows) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        int wSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : lp.width == ViewGroup.LayoutParams.MATCH_PARENT
                ? MeasureSpec.makeMeasureSpec(Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int cell = rows > 0 ? innerHeight / rows : innerHeight;
        int hSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : lp.height == ViewGroup.LayoutParams.MATCH_PARENT && innerHeight > 0
                ? MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(cell, innerHeight > 0 ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED);
        child.measure(wSpec, hSpec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null && getCount() > 0) {
            View child = obtainView(0);
            measureItem(child, 0, 1);
            int h = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(h, height) : h;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    void layoutChildren() {
        removeAllViewsInLayout();
        int count = getCount();
        if (mAdapter == null || count == 0) {
            mActive.clear();
            reportScroll(false);
            return;
        }
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int right = getWidth() - getPaddingRight();
        HashMap<Integer, View> shown = new HashMap<>();
        int x = getPaddingLeft() + mOffsetX;
        int rows = 1;
        int pos = mFirstPosition;
        while (pos < count && (x < right || shown.isEmpty())) {
            int colWidth = 0;
            for (int row = 0; row < rows && pos < count; row++, pos++) {
                View child = obtainView(pos);
                if (pos == mFirstPosition) {
                    measureItem(child, innerHeight, 1);
                    rows = Math.max(1, rowsPerColumn(innerHeight, child));
                }
                measureItem(child, innerHeight, rows);
                int y = getPaddingTop() + row * (rows > 1 ? innerHeight / rows : 0);
                addViewInLayout(child, -1, child.getLayoutParams(), true);
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                colWidth = Math.max(colWidth, child.getMeasuredWidth());
                shown.put(pos, child);
            }
            // Columns sit edge to edge here because no divider width is added, unlike the
            // library's HListView, which leaves room for and draws a divider between items.
            x += colWidth;
            if (colWidth == 0 && getWidth() == 0) break;
        }
        mActive = shown;
        mRows = rows;
        reportScroll(false);
    }

    /** moves the content by dx pixels (negative: towards later items) */
    void scrollContent(int dx) {
        int count = getCount();
        if (count == 0 || getChildCount() == 0) return;
        mOffsetX += dx;
        int rows = mRows;
        // drop leading columns that left the view
        while (mOffsetX < 0 && getChildCount() > 0) {
            int w = getChildAt(0).getWidth();
            if (w <= 0 || -mOffsetX < w || mFirstPosition + rows >= count) break;
            mOffsetX += w;
            mFirstPosition += rows;
        }
        while (mOffsetX > 0 && mFirstPosition > 0) {
            mFirstPosition = Math.max(0, mFirstPosition - rows);
            View child = obtainView(mFirstPosition);
            measureItem(child, getHeight() - getPaddingTop() - getPaddingBottom(), rows);
            mOffsetX -= child.getMeasuredWidth();
        }
        if (mFirstPosition == 0 && mOffsetX > 0) mOffsetX = 0;
        layoutChildren();
        // keep the end of the list at the right edge
        View last = getChildAt(getChildCount() - 1);
        if (last != null && getLastVisiblePosition() == count - 1 && last.getRight() < getWidth() - getPaddingRight()) {
            int back = getWidth() - getPaddingRight() - last.getRight();
            if (mFirstPosition > 0 || mOffsetX < 0) {
                mOffsetX = Math.min(0, mOffsetX + back);
                layoutChildren();
            }
        }
        invalidate();
    }

    private View childAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (x >= c.getLeft() && x < c.getRight() && y >= c.getTop() && y < c.getBottom()) return c;
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startDrag(ev.getX());
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void startDrag(float x) {
        mDragging = true;
        mLastX = x;
        cancelLongPress();
        if (mOnScrollListener != null)
            mOnScrollListener.onScrollStateChanged(this, OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        if (mPendingLongPress != null) removeCallbacks(mPendingLongPress);
        mPendingLongPress = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            // The touched child is never set pressed in this stub, so item selectors show no
            // pressed state; the library's list highlights the item under the finger.
            case MotionEvent.ACTION_DOWN: {
                mDownX = mLastX = ev.getX();
                mDragging = false;
                mLongPressed = false;
                final View child = childAt(ev.getX(), ev.getY());
                if (child != null && mOnItemLongClickListener != null) {
                    mPendingLongPress = new Runnable() {
                        @Override
                        public void run() {
                            int pos = getPositionForView(child);
                            if (pos >= 0) mLongPressed = performItemLongClick(child, pos, getItemIdAtPosition(pos));
                        }
                    };
                    postDelayed(mPendingLongPress, ViewConfiguration.getLongPressTimeout());
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) startDrag(ev.getX());
                if (mDragging) {
                    int dx = (int) (ev.getX() - mLastX);
                    mLastX = ev.getX();
                    scrollContent(dx);
                }
                return true;
            case MotionEvent.ACTION_UP: {
                cancelLongPress();
                // Lifting the finger after a drag reports SCROLL_STATE_IDLE at once: this stub has
                // no fling, so SCROLL_STATE_FLING is never reported and the content stops where
                // the finger left it, unlike the library, which keeps scrolling after a fast
                // swipe.
                if (mDragging) {
                    mDragging = false;
                    if (mOnScrollListener != null)
                        mOnScrollListener.onScrollStateChanged(this, OnScrollListener.SCROLL_STATE_IDLE);
                } else if (!mLongPressed) {
                    View child = childAt(ev.getX(), ev.getY());
                    if (child != null) {
                        int pos = getPositionForView(child);
                        if (pos >= 0) performItemClick(child, pos, getItemIdAtPosition(pos));
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                cancelLongPress();
                mDragging = false;
                return true;
            default:
                return true;
        }
    }
}
