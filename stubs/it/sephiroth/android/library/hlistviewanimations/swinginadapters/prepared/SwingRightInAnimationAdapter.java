// Stand-in for SwingRightInAnimationAdapter of the sephiroth hlistview-animations library: wraps an
// adapter for an HListView and slides each item in from the right the first time it is shown.
package it.sephiroth.android.library.hlistviewanimations.swinginadapters.prepared;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sephiroth.hlistview.widget.AbsHListView;

import java.util.HashSet;

public class SwingRightInAnimationAdapter extends BaseAdapter {

    private static final long DURATION = 300;

    private final BaseAdapter mDecoratedBaseAdapter;
    private AbsHListView mListView;
    private final HashSet<Integer> mAnimated = new HashSet<>();

    public SwingRightInAnimationAdapter(BaseAdapter baseAdapter) {
        mDecoratedBaseAdapter = baseAdapter;
        mDecoratedBaseAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (mDecoratedBaseAdapter.getCount() == 0) mAnimated.clear();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                mAnimated.clear();
                notifyDataSetInvalidated();
            }
        });
    }

    public void setAbsHListView(AbsHListView listView) {
        mListView = listView;
    }

    public AbsHListView getAbsHListView() {
        return mListView;
    }

    public BaseAdapter getDecoratedBaseAdapter() {
        return mDecoratedBaseAdapter;
    }

    @Override
    public int getCount() {
        return mDecoratedBaseAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mDecoratedBaseAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mDecoratedBaseAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mDecoratedBaseAdapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return mDecoratedBaseAdapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mDecoratedBaseAdapter.getViewTypeCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = mDecoratedBaseAdapter.getView(position, convertView, parent);
        // This stub slides in each position the first time it is shown, in any order and with no
        // delay between items. The library's animation adapter animates only positions beyond the
        // last animated one and staggers them with a delay.
        if (mAnimated.add(position)) {
            float from = mListView != null && mListView.getWidth() > 0 ? mListView.getWidth() : 300f;
            view.setTranslationX(from);
            view.animate().translationX(0f).setDuration(DURATION).start();
        }
        return view;
    }
}
