/*
 * Builds the canvas list from TinyDB unlock flags and sends each tap either into the editor or
 * into a purchase. The adapter's items are indexes into CANVASES, so the list order and labels
 * follow that array. Lock state is read again each time a row is bound.
 */
package com.alroza.flipplanet.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alroza.flipplanet.ToonManager;
import com.alroza.toonhive.R;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.ArrayList;

/**
 * Fills the canvas picker of ToonManager: one row per canvas. An unlocked canvas (TinyDB
 * "<canvas>unlocked") starts a new toon on it; a locked one is put in the cart ("canvasInCart")
 * and bought through billing, whose onProductPurchased grants it.
 */
public class CanvasesLoader {
    /** The canvases on offer; canvas1 is free (ToonManager unlocks it on start). */
    public static final String[] CANVASES = {"canvas1", "canvas2", "canvas3"};

    ListView lv;
    ToonManager myActivity;
    Context context;
    TinyDB tinydb;

    public CanvasesLoader(ListView listView, ToonManager activity) {
        lv = listView;
        myActivity = activity;
        context = activity;
        tinydb = new TinyDB(context);

        // Items are 0, 1, 2, indexes rather than ids, so the row label can be numbered from them.
        ArrayList<Integer> items = new ArrayList<Integer>();
        for (int i = 0; i < CANVASES.length; i++) {
            items.add(i);
        }
        lv.setAdapter(new CanvasesAdapter(items));
    }

    public boolean isUnlocked(String canvasId) {
        return tinydb.getBoolean(canvasId + "unlocked");
    }

    public void onCanvasChosen(String canvasId) {
        if (isUnlocked(canvasId)) {
            myActivity.processandopeneditor(canvasId);
        } else {
            // Stored before the purchase starts, so the purchase callback can tell which canvas to
            // unlock.
            tinydb.putString("canvasInCart", canvasId);
            myActivity.bp.purchase(myActivity, canvasId);
        }
    }

    class CanvasesAdapter extends ArrayAdapter<Integer> {
        CanvasesAdapter(ArrayList<Integer> items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are rebound in full below, including a new click listener, so no
            // earlier canvas id stays attached.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.canvas_item, parent, false);
            }
            final String canvasId = CANVASES[getItem(position)];
            TextView nameTv = (TextView) view.findViewById(R.id.canvas_name_tv);
            TextView lockTv = (TextView) view.findViewById(R.id.canvas_lock_tv);
            ImageView preview = (ImageView) view.findViewById(R.id.canvas_preview);
            // Labels are 1-based: item 0 shows as Canvas 1.
            nameTv.setText("Canvas " + (getItem(position) + 1));
            // Read at bind time, so a row shows an unlock only when the list binds it again.
            lockTv.setText(isUnlocked(canvasId) ? "" : "Locked: buy");
            preview.setImageResource(R.drawable.scanvas_bg);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCanvasChosen(canvasId);
                }
            });
            return view;
        }
    }
}
