/*
 * Shows a horizontal list of local image files as numbered thumbnails, and opens a tapped
 * thumbnail enlarged through the owning ToonViewer. The adapter does not hold paths; it holds
 * integer positions into imagePathList, so the two must be kept in step whenever items are added,
 * replaced or cleared. getView turns each position into a visible 1-based label and a Picasso load
 * of the file, and the click listener reads that label back to find the path again.
 */
package com.alroza.learnstation.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasUser;
import com.alroza.flipplanet.ToonViewer;
import com.alroza.toonhive.R;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.sephiroth.hlistview.widget.AbsHListView;
import com.sephiroth.hlistview.widget.AdapterView;
import com.sephiroth.hlistview.widget.HListView;

import it.sephiroth.android.library.hlistviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;

import java.io.File;
import java.util.ArrayList;

public class AttachmentsLoader{
    public Dicasso dicasso;
    HListView lv;
    ToonViewer myActivity;
    Context context;
    FrameManagerAdapter frameManagerAdapter;
    /**
     * Paths of the image files; an adapter item with value i refers to element i here.
     */
    ArrayList<String> imagePathList;
    int twoDp;

    public AttachmentsLoader(HListView listView, ToonViewer toonViewer, Dicasso dicasso) {
        this.lv = listView;
        this.myActivity = toonViewer;
        this.context = toonViewer.context;
        imagePathList = new ArrayList<>();
        this.dicasso=dicasso;

        // imagePathList is still empty here, so the adapter starts with no items.
        frameManagerAdapter = new FrameManagerAdapter(getItems());
        SwingRightInAnimationAdapter swingRightInAnimationAdapter = new SwingRightInAnimationAdapter(frameManagerAdapter);
        swingRightInAnimationAdapter.setAbsHListView(listView);
        listView.setAdapter(swingRightInAnimationAdapter);

        twoDp = (int) DpToPixel(2f);
        setListeners();
    }

    public void loadQuestions(ArrayList<String> slideImageNames) {
        frameManagerAdapter.clear();
        frameManagerAdapter.notifyDataSetChanged();

        imagePathList.clear();
        // The caller's list is shallow-copied, so later changes to it do not reach the adapter's
        // index mapping.
        imagePathList = (ArrayList<String>) slideImageNames.clone();
        // getItems must run after the reassignment: three names give items 0, 1 and 2.
        frameManagerAdapter.addAll(getItems());
    }

    public void setListeners() {
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int theIndex = getWidgetIndex(view);
                String path = imagePathList.get(theIndex);
                myActivity.showEnlargeDialogLocalImage(path);
            }
        });
    }

    public void clear() {
        frameManagerAdapter.clear();
        frameManagerAdapter.notifyDataSetChanged();
        imagePathList.clear();
    }

    public void addNewItem(final String framePath) {
        // Both the list and the adapter are changed inside the job passed to
        // AsyncJob.doOnMainThread, so they are updated together.
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                imagePathList.add(framePath);
                // The new path is the last element, so its index is size minus one: with two paths
                // already present, the third gets index 2 and label "3".
                int lastItemIndex = imagePathList.size()-1;
                frameManagerAdapter.add(lastItemIndex);
                frameManagerAdapter.notifyDataSetChanged();
            }
        });
    }

    private ArrayList<Integer> getItems() {
        final ArrayList<Integer> items = new ArrayList<Integer>();

        for (int i = 0; i < imagePathList.size(); i++) {
            items.add(i);
        }
        return items;
    }

    // The widget label shows a 1-based number; convert it back to a list index.
    public int getWidgetIndex(View view) {
        // A label of "3" yields index 2; text that is not an integer throws NumberFormatException.
        int widgetIndex = Integer.valueOf(((TextView) view.findViewById(R.id.widget_index_textview)).getText().toString()) - 1;
        return widgetIndex;
    }

    public BaasUser getCurrentUser() {
        return BaasUser.current();
    }

    public void notifydataSetChangedOnUI() {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                frameManagerAdapter.notifyDataSetChanged();
            }
        });
    }

    public float DpToPixel(float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by density relative to 160 dpi: 2 dp on a 320 dpi screen gives 4 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public void adjustWidgetSize(View view) {
        // Each thumbnail takes a sixth of the list's width and nine tenths of its height: a 600 by
        // 200 list gives 100 by 180.
        int desiredWidth = (int) (lv.getWidth()/6f);
        int desiredHeight = (int) (lv.getHeight()-lv.getHeight()/10f);
        view.setLayoutParams(new AbsHListView.LayoutParams(
                desiredWidth, desiredHeight));
    }

    public void toast(final String thetext) {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(context, thetext, Toast.LENGTH_LONG).show();
            }
        });
    }

    public class FrameManagerAdapter extends ArrayAdapter<Integer> {
        View view;
        ViewHolder viewHolder;

        public FrameManagerAdapter(ArrayList<Integer> items) {
            super(items);
        }

        @Override
        public long getItemId(int position) {
            // An Integer's hashCode is its value, so the id equals the path index, which keeps ids
            // stable as hasStableIds promises.
            return getItem(position).hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            this.view = view;
            final int theIndex;
            // Only a freshly inflated view is sized and given a holder; a recycled view reuses the
            // holder stored in its tag.
            if (this.view == null) {
                this.view = LayoutInflater.from(context).inflate(R.layout.attachment_widget, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.widgetIndexTV = (TextView) this.view.findViewById(R.id.widget_index_textview);
                viewHolder.framePreview = (ImageView) this.view.findViewById(R.id.frame_display);
                adjustWidgetSize(this.view);
                this.view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            theIndex = getItem(position);
            // The label is the index plus one and is what getWidgetIndex parses on click.
            viewHolder.widgetIndexTV.setText("" + (theIndex+1));
            dicasso.picasso.load(new File(imagePathList.get(theIndex)))
                    .into(viewHolder.framePreview);

            return this.view;
        }

        private class ViewHolder {
                TextView widgetIndexTV;
                ImageView framePreview;
            }
    }

}
