package com.alroza.flipplanet;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.alroza.flipplanet.util.BackgroundObject;
import com.alroza.flipplanet.util.DuckyDspObj;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.LoaderBackgroundObjects;
import com.alroza.flipplanet.util.LoaderImageObjects;
import com.alroza.flipplanet.util.LoaderSoundClipObjects;
import com.alroza.flipplanet.util.LoaderVoiceFilters;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.toonhive.R;
import com.etsy.android.grid.util.DynamicHeightImageView;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.pheelicks.visualizer.VisualizerView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class ToolBox extends Activity implements BillingProcessor.IBillingHandler {

    public ArrayList<Boolean> layerPlayingClips;
    public ArrayList<Boolean> playingFilterList;

    Context context;
    public boolean showingCloudBgObjects;

    public boolean showingCloudImageObjects;
    public boolean showingCloudSclipsObjects;
    public boolean showingCloudVoiceFilters;
    TinyDB tinydb;
    LoaderVoiceFilters cloudVoiceFilterLoader;
    LoaderSoundClipObjects cloudSoundClipsLoader;

    LoaderImageObjects cloudImageObjectsLoader;
    LoaderBackgroundObjects cloudBgObjectsLoader;
    public Dicasso dicasso;

    /**
     * Lists voice filters. Each item is an index into playingFilterList and, in cloud mode, into
     * the cloud loader's adaptiveList. Icons are kept in a per-adapter LRU cache.
     */
    public class VoiceFiltersAdapter extends ArrayAdapter<Integer> {

        private LruCache<String, Bitmap> mMemoryCache;

        public VoiceFiltersAdapter() {
            // The cache budget is in kilobytes, matching sizeOf below. With a 256 MB heap,
            // maxMemory is 262144 KB and the cache gets 13107 KB.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/20th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 20;

            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The view and holder fields are reassigned on every call. A recycled row reuses the
            // holder stored in its tag instead of calling findViewById again.
            view = convertView;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(
                        R.layout.sound_filter_widget2, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.widgetIndex = (TextView) view.findViewById(R.id.widget_index);
                viewHolder.playPauseBtn = (ImageView) view.findViewById(R.id.hear_preview);
                viewHolder.filterName = (TextView) view.findViewById(R.id.filter_name_tv);
                viewHolder.visualizerView = (VisualizerView) view.findViewById(R.id.visualizerView);
                viewHolder.clipIcon = (ImageView) view.findViewById(R.id.filter_icon);
                // Sizing happens only when the row is inflated, so recycled rows keep the size
                // they were given then.
                adjustWidgetSizeVoiceFilter(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // The item value, not the list position, is the key used for play state, labels and
            // lookups.
            final int itemValue = (Integer) getItem(position);


            // The visualizer is visible in both branches. Only the filter name is hidden while
            // this filter is playing.
            if (playingFilterList.get(itemValue)) {
                viewHolder.visualizerView.setVisibility(View.VISIBLE);
                viewHolder.filterName.setVisibility(View.GONE);
            } else {
                viewHolder.visualizerView.setVisibility(View.VISIBLE);
                viewHolder.filterName.setVisibility(View.VISIBLE);
            }

            // Labels are shown one-based, so item 0 is displayed as "1".
            viewHolder.widgetIndex.setText("" + (itemValue + 1));

            if (!showingCloudVoiceFilters) {

                DuckyDspObj dspObj = getDspObj(itemValue);
                viewHolder.filterName.setText(dspObj.name);

                setImageView(viewHolder, itemValue);
            } else {

                // Cloud entries are found through adaptiveList, which maps the item index to a key
                // in the loader's objects map.
                String adaptiveKey = cloudVoiceFilterLoader.adaptiveList.get(itemValue);
                DuckyDspObj dspObj = cloudVoiceFilterLoader.objects.get(adaptiveKey);
                viewHolder.filterName.setText(dspObj.name);

                try {
                    dicasso.setImageOntoDc2(dspObj.imageFileID, viewHolder.clipIcon);

                } catch (RejectedExecutionException exe) {
                    exe.printStackTrace();
                }

            }

            return view;
        }// getview()

        View view;
        ViewHolder viewHolder;

        private class ViewHolder {

            TextView widgetIndex;
            ImageView playPauseBtn;
            TextView filterName;
            VisualizerView visualizerView;
            ImageView clipIcon;
        }

        /**
         * Icons are cached under their path, so every item that shares an icon path also shares
         * one bitmap.
         */
        private void setImageView(ViewHolder holder, int position) {

            String iconPath = getDspObj(position).iconPath;

            Bitmap bitmap = getBitmapFromMemCache(iconPath);

            if (bitmap == null) {

                bitmap = tinydb.getImage(iconPath);

                addBitmapToMemoryCache(iconPath, bitmap);

            }

            holder.clipIcon.setImageBitmap(bitmap);

        }

        /**
         * An existing entry is never replaced, so the first bitmap stored for a key stays until
         * the LRU evicts it.
         */
        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        /**
         * Any exception from the cache, such as the NullPointerException LruCache throws for a
         * null key, is treated as a cache miss.
         */
        private Bitmap getBitmapFromMemCache(String key) {

            try {

                return mMemoryCache.get(key);
            } catch (Exception ex) {

                return null;
            }

        }

    }

    /**
     * Lists sound clips. Each item is an index into layerPlayingClips and, in cloud mode, into the
     * sound-clip loader's adaptiveList.
     */
    public class SoundClipsAdapter extends ArrayAdapter<Integer> {

        private LruCache<String, Bitmap> mMemoryCache;

        public SoundClipsAdapter() {
            // The cache budget is one twentieth of the maximum heap in kilobytes, the same unit
            // sizeOf returns.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/20th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 20;

            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            view = convertView;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(
                        R.layout.sound_clip_widget_mini, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.widgetIndex = (TextView) view.findViewById(R.id.widget_index);
                viewHolder.LayerNameTV = (TextView) view
                        .findViewById(R.id.sound_clip_name_textview);
                viewHolder.playPauseBtn = (ImageView) view.findViewById(R.id.play_pause_audio_layer);
                viewHolder.visualizerView = (VisualizerView) view.findViewById(R.id.visualizerView);
                viewHolder.clipIcon = (ImageView) view.findViewById(R.id.sound_clip_icon);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final int itemValue = (Integer) getItem(position);

            // A playing clip shows its visualizer and a stop icon. Otherwise the visualizer stays
            // INVISIBLE, still taking up layout space, and the play icon is shown.
            if (layerPlayingClips.get(itemValue)) {
                viewHolder.visualizerView.setVisibility(View.VISIBLE);
                viewHolder.playPauseBtn.setImageResource(R.drawable.ic_action_stop_48);
            } else {
                viewHolder.visualizerView.setVisibility(View.INVISIBLE);
                viewHolder.playPauseBtn.setImageResource(R.drawable.ic_action_play_48);
            }

            viewHolder.widgetIndex.setText("" + (itemValue + 1));

            if (!showingCloudSclipsObjects) {
                SoundClip soundClip = getSoundClip(itemValue);
                viewHolder.LayerNameTV.setText(soundClip.name);

                setImageView(viewHolder, itemValue);
            } else {

                String adaptiveKey = cloudSoundClipsLoader.adaptiveList.get(itemValue);
                SoundClip soundClip = cloudSoundClipsLoader.objects.get(adaptiveKey);
                viewHolder.LayerNameTV.setText(soundClip.name);

                try {
                    dicasso.setImageOntoDc2(soundClip.imageFileID, viewHolder.clipIcon);

                } catch (RejectedExecutionException exe) {
                    exe.printStackTrace();
                }

            }
            return view;

        }// getview()

        View view;
        ViewHolder viewHolder;

        private class ViewHolder {

            TextView widgetIndex;
            ImageView playPauseBtn;
            TextView LayerNameTV;
            VisualizerView visualizerView;
            ImageView clipIcon;
        }

        /**
         * On a cache miss the stored image is shrunk to 120x120 before caching, so the cache holds
         * only small icons.
         */
        private void setImageView(ViewHolder holder, int position) {

            String iconPath = getSoundClip(position).iconPath;

            try {

                Bitmap bitmap = getBitmapFromMemCache(iconPath);

                if (bitmap == null) {

                    bitmap = tinydb.getImage(iconPath);
                    bitmap = resizeBitmap(bitmap, 120, 120);
                    addBitmapToMemoryCache(iconPath, bitmap);

                }

                holder.clipIcon.setImageBitmap(bitmap);

            } catch (Exception ex) {

                Picasso.with(context).load(new File(iconPath)).fit().into(holder.clipIcon);
            }
        }

        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        private Bitmap getBitmapFromMemCache(String key) {

            try {

                return mMemoryCache.get(key);
            } catch (Exception ex) {

                return null;
            }

        }

    }

    /**
     * Grid of background thumbnails keyed by integer item values. The index label shows the raw
     * value, not a one-based one.
     */
    public class BackgroundsAdapter extends ArrayAdapter<Integer> {

        public LruCache<String, Bitmap> mMemoryCache;
        private final Context mContext;

        public BackgroundsAdapter(Context context, ArrayList<Integer> items) {

            super(items);
            mContext = context;
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/20th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 20;

            // The budget is one twentieth of the heap in kilobytes. Entries are sized by bitmap
            // byte count divided by 1024.
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        /**
         * Integer.hashCode returns the value itself, so the id equals the item value.
         */
        @Override
        public long getItemId(int position) {
            return ((Integer) getItem(position)).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            view = convertView;
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.mini_image_object_widget,
                        parent, false);

                viewHolder = new miniViewHolder();
                viewHolder.signifierView = (ImageView) view.findViewById(R.id.signifier);
                viewHolder.widgetIndex = (TextView) view.findViewById(R.id.publish_obj_widget_index);
                viewHolder.mImageBg = (DynamicHeightImageView) view.findViewById(R.id.stamp);
                view.setTag(viewHolder);
            } else {
                viewHolder = (miniViewHolder) view.getTag();
            }

            final int itemValue = (Integer) getItem(position);
            viewHolder.widgetIndex.setText("" + itemValue);

            // Local backgrounds go through the cache. Cloud ones are looked up through
            // adaptiveList and loaded by dicasso with no local caching.
            if (!showingCloudBgObjects) {
                setImageView(viewHolder, itemValue);
                viewHolder.signifierView.setVisibility(View.GONE);
            } else {

                String adaptiveKey = cloudBgObjectsLoader.adaptiveList.get(itemValue);
                BackgroundObject backgroundObject = cloudBgObjectsLoader.objects.get(adaptiveKey);

                dicasso.setImageOntoDc2(backgroundObject.imageFileID, viewHolder.mImageBg);
                viewHolder.signifierView.setVisibility(View.GONE);
            }

            return view;

        }// getView();

        View view;
        miniViewHolder viewHolder;

        private class miniViewHolder {

            ImageView signifierView;
            TextView widgetIndex;
            DynamicHeightImageView mImageBg;
        }

        /**
         * Paths containing "background" are read from assets with resize factor 1. All other paths
         * come from TinyDB with factor 2 and get a black drop shadow.
         */
        private void setImageView(miniViewHolder holder, int position) {

            String bgPath = getBgPath(position);

            Bitmap bgSrcBitmap = getBitmapFromMemCache(bgPath);
            Bitmap shadowBitmap;

            if (bgSrcBitmap == null) {

                if (bgPath.contains("background")) {

                    bgSrcBitmap = getAssetBackground(bgPath);
                    bgSrcBitmap = resizeBitmap(bgSrcBitmap, 1);

                } else {
                    try {
                        bgSrcBitmap = tinydb.getImage(bgPath);
                        bgSrcBitmap = resizeBitmap(bgSrcBitmap, 2);

                        shadowBitmap = addShadow(bgSrcBitmap, bgSrcBitmap.getHeight(),
                                bgSrcBitmap.getWidth(), Color.BLACK, 3, 1F, 3F);

                        bgSrcBitmap = shadowBitmap;

                    } catch (NullPointerException e) {
                        bgSrcBitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.drop_shadow);
                        return;
                    }
                }

                // Only a successfully built bitmap reaches the cache, and the shadowed version is
                // what gets stored.
                addBitmapToMemoryCache(bgPath, bgSrcBitmap);
            }

            holder.mImageBg.setImageBitmap(bgSrcBitmap);

        }

        /**
         * Adds the bitmap only when nothing is cached under the key yet.
         */
        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        /**
         * Cache errors, such as a null key, are reported as a miss.
         */
        private Bitmap getBitmapFromMemCache(String key) {
            try {
                return mMemoryCache.get(key);
            } catch (Exception ex) {
                return null;
            }
        }
    }

    /**
     * Grid of image-object thumbnails. It mirrors BackgroundsAdapter but reads the cloud loader's
     * imageObjects map.
     */
    public class ImageObjsAdapter extends ArrayAdapter<Integer> {

        public LruCache<String, Bitmap> mMemoryCache;
        private final Context mContext;

        public ImageObjsAdapter(Context context, ArrayList<Integer> items) {

            super(items);
            mContext = context;
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/20th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 20;

            // The cache is measured in kilobytes, with one twentieth of the heap budget as its
            // capacity.
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        /**
         * Because an Integer's hash code is its value, the item value doubles as a stable id.
         */
        @Override
        public long getItemId(int position) {
            return ((Integer) getItem(position)).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            view = convertView;
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.mini_image_object_widget,
                        parent, false);

                viewHolder = new miniViewHolder();
                viewHolder.signifierView = (ImageView) view.findViewById(R.id.signifier);
                viewHolder.widgetIndex = (TextView) view.findViewById(R.id.publish_obj_widget_index);
                viewHolder.mImageOBJ = (DynamicHeightImageView) view.findViewById(R.id.stamp);
                view.setTag(viewHolder);
            } else {
                viewHolder = (miniViewHolder) view.getTag();
            }

            final int itemValue = (Integer) getItem(position);
            viewHolder.widgetIndex.setText("" + itemValue);

            // Local objects use the cache. Cloud objects are resolved through adaptiveList and
            // loaded by dicasso.
            if (!showingCloudImageObjects) {
                setImageView(viewHolder, itemValue);
                viewHolder.signifierView.setVisibility(View.GONE);
            } else {

                String adaptiveKey = cloudImageObjectsLoader.adaptiveList.get(itemValue);
                ImageObject imageObject = cloudImageObjectsLoader.imageObjects.get(adaptiveKey);

                dicasso.setImageOntoDc2(imageObject.imageFileID, viewHolder.mImageOBJ);
                viewHolder.signifierView.setVisibility(View.GONE);
            }

            return view;

        }// getView();

        View view;
        miniViewHolder viewHolder;

        private class miniViewHolder {

            ImageView signifierView;
            TextView widgetIndex;
            DynamicHeightImageView mImageOBJ;
        }

        /**
         * Paths containing "stamp" are asset stamps resized with factor 1. Other paths come from
         * TinyDB, are resized with factor 2 and are given a black shadow.
         */
        private void setImageView(miniViewHolder holder, int position) {

            String ioPath = getIoPath(position);

            Bitmap ioSrcBitmap = getBitmapFromMemCache(ioPath);
            Bitmap shadowBitmap;

            if (ioSrcBitmap == null) {

                if (ioPath.contains("stamp")) {

                    ioSrcBitmap = getAssetStamp(ioPath);
                    ioSrcBitmap = resizeBitmap(ioSrcBitmap, 1);

                } else {
                    try {
                        ioSrcBitmap = tinydb.getImage(ioPath);
                        ioSrcBitmap = resizeBitmap(ioSrcBitmap, 2);

                        shadowBitmap = addShadow(ioSrcBitmap, ioSrcBitmap.getHeight(),
                                ioSrcBitmap.getWidth(), Color.BLACK, 3, 1F, 3F);

                        ioSrcBitmap = shadowBitmap;

                    } catch (NullPointerException e) {
                        ioSrcBitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.drop_shadow);
                        return;
                    }
                }

                // The shadowed bitmap is cached, so later hits skip both the resize and the shadow
                // step.
                addBitmapToMemoryCache(ioPath, ioSrcBitmap);

            }

            holder.mImageOBJ.setImageBitmap(ioSrcBitmap);

        }// setImageView()

        /**
         * Keeps the first bitmap stored for a key and never overwrites it.
         */
        private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }

        /**
         * Any exception from the cache is returned as null and treated like a miss.
         */
        private Bitmap getBitmapFromMemCache(String key) {
            try {
                return mMemoryCache.get(key);
            } catch (Exception ex) {
                return null;
            }
        }
    }
}
