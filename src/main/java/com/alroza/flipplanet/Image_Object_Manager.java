/*
 * Activity that shows the user's image objects in a grid and the community's starred ones in a
 * horizontal list, and runs Image_Object_Canvas to draw or edit them. The grid reads two fields
 * filled by loadImageObjectsMap: the ids stored under imageObjectsIds and a map from each id to
 * its stored ImageObject. A canvas run is set up through TinyDB keys (isNewObject, iSkechedIt,
 * newObjID, editingObjectsPath), and onActivityResult reads some of them back, so they must stay
 * unchanged while the canvas is open. After a canvas run the grid is reloaded, unless the activity
 * was started for a single job.
 */
package com.alroza.flipplanet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alroza.flipplanet.util.CLoaderImageObjects;
import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.LiveData;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.Dicasso;
import com.alroza.toonhive.R;
import com.google.gson.Gson;
import com.sephiroth.hlistview.widget.HListView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * The user's image objects ("imageObjectsIds", each an ImageObject stored under its id), the image-object
 * counterpart of BackgroundManager. A tap picks one for the caller ("stamp_path", "pickedObjID"), a long
 * tap edits it in Image_Object_Canvas, "New" draws one there. Started with Action "addNew" or "Edit"
 * (with "Index") it does just that job and returns; with "Explore" a tap edits instead of picking. Below,
 * the community's image objects (CLoaderImageObjects); a tap on one shows it in the ToolBox store.
 */
public class Image_Object_Manager extends Activity {

    /**
     * Request codes that onActivityResult uses to tell a new drawing from an edit.
     */
    static final int REQUEST_CODE_DRAW_NEW_OBJECT = 500, REQUEST_CODE_EDIT_OLD_OBJECT = 600;

    public HListView imageObjHList;
    public ImageObjsAdapter objectsHlvAdapter;
    public int screenWidth, screenHeight;

    Context context;
    TinyDB tinydb;
    GridView objectsGrid;
    MyObjectsAdapter myObjectsAdapter;
    ArrayList<String> ids;
    HashMap<String, ImageObject> objects;
    CLoaderImageObjects cloudImageObjectsLoader;
    /**
     * startedForQuickJob ends the activity after its one canvas run; exploreMode makes a grid tap
     * edit an object instead of picking it.
     */
    boolean startedForQuickJob, exploreMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_object_manager);
        context = getApplicationContext();
        tinydb = new TinyDB(context);
        getScreenDimensions();

        objectsGrid = (GridView) findViewById(R.id.my_objects_grid);
        imageObjHList = (HListView) findViewById(R.id.imageObjs_cloud);
        Button addObjectBtn = (Button) findViewById(R.id.add_object_btn);

        // Must run before the adapter is set, since the adapter reads ids and objects.
        loadImageObjectsMap();
        myObjectsAdapter = new MyObjectsAdapter();
        objectsGrid.setAdapter(myObjectsAdapter);

        objectsHlvAdapter = new ImageObjsAdapter(context, new ArrayList<Integer>());
        imageObjHList.setAdapter(objectsHlvAdapter);
        cloudImageObjectsLoader = new CLoaderImageObjects(this);
        getAllImageObjectsOnCloud();

        addObjectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCanvasForNewObject();
            }
        });
        objectsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (exploreMode) {
                    editObject(position);
                } else {
                    pickObject(position);
                }
            }
        });
        objectsGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                editObject(position);
                return true;
            }
        });
        imageObjHList.setOnItemClickListener(new com.sephiroth.hlistview.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(com.sephiroth.hlistview.widget.AdapterView<?> parent, View view, int position, long id) {
                // The object id comes from the tapped view's widget index in the loader's
                // adaptiveList, not from the list position.
                String objectID = cloudImageObjectsLoader.adaptiveList.get(cloudImageObjectsLoader.getWidgetIndex(view));
                Intent intent = new Intent(Image_Object_Manager.this, ToolBox.class);
                intent.putExtra("ToolType", "imageObjects");
                intent.putExtra("Action", "showAnObject");
                intent.putExtra("objectJson", new Gson().toJson(cloudImageObjectsLoader.imageObjects.get(objectID)));
                startActivity(intent);
            }
        });

        Bundle bundle = getIntent().getExtras();
        // No extras or no Action gives "nothing", the normal browsing mode.
        String action = bundle == null ? "nothing" : bundle.getString("Action", "nothing");
        if (action.equals("addNew")) {
            startedForQuickJob = true;
            openCanvasForNewObject();
        } else if (action.equals("Edit")) {
            startedForQuickJob = true;
            // Without an Index, the first object is edited.
            editObject(bundle.getInt("Index", 0));
        } else if (action.equals("Explore")) {
            exploreMode = true;
        }
    }

    public void loadImageObjectsMap() {
        ids = tinydb.getListString("imageObjectsIds");
        objects = new HashMap<>();
        for (String id : ids) {
            objects.put(id, tinydb.getObject(id, ImageObject.class));
        }
    }

    /** The community's starred image objects that the user does not have yet. */
    public void getAllImageObjectsOnCloud() {
        ArrayList<String> cloudIds = new ArrayList<>(LiveData.getInstance(context).getStarredImageObjectsIds());
        // Ids the user already has are removed, so only objects they lack are loaded.
        cloudIds.removeAll(ids);
        cloudImageObjectsLoader.loadQuestions(cloudIds, CLoaderImageObjects.STORE_ALL);
    }

    public void pickObject(int index) {
        ImageObject io = objects.get(ids.get(index));
        Intent resultIntent = new Intent();
        // The caller gets the image path and the object id; Editor keeps the id together with the
        // time of use.
        resultIntent.putExtra("stamp_path", io.imagePath);
        resultIntent.putExtra("pickedObjID", io.ID);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    public void openCanvasForNewObject() {
        tinydb.putBoolean("isNewObject", true);
        tinydb.putBoolean("iSkechedIt", true);
        // A fresh 8-character id is stored before the canvas opens, and onActivityResult reads it
        // back as the new object's id.
        tinydb.putString("newObjID", UUID.randomUUID().toString().substring(0, 8));
        startActivityForResult(new Intent(this, Image_Object_Canvas.class), REQUEST_CODE_DRAW_NEW_OBJECT);
    }

    public void editObject(int index) {
        ImageObject io = objects.get(ids.get(index));
        tinydb.putBoolean("isNewObject", false);
        // The path is read again after the edit to clear Picasso's cached copy.
        tinydb.putString("editingObjectsPath", io.imagePath);
        startActivityForResult(new Intent(this, Image_Object_Canvas.class), REQUEST_CODE_EDIT_OLD_OBJECT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new object is stored under its id, and the id is inserted at index 0 of
        // imageObjectsIds so it shows first in the grid.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_DRAW_NEW_OBJECT && data != null) {
            ImageObject io = new ImageObject();
            io.ID = tinydb.getString("newObjID");
            io.imagePath = data.getStringExtra("editedObjPath");
            io.origin = ImageObject.MY_CREATED;
            io.creatorName = tinydb.getString("SignedInUser");
            tinydb.putObject(io.ID, io);
            ArrayList<String> idsArray = tinydb.getListString("imageObjectsIds");
            idsArray.add(0, io.ID);
            tinydb.putListString("imageObjectsIds", idsArray);
        }
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_EDIT_OLD_OBJECT) {
            // The file is edited in place, so only the cached picture has to be dropped.
            Picasso.with(context).invalidate(new File(tinydb.getString("editingObjectsPath")));
        }
        // A single-job start passes the canvas's result code on, with no data, and ends without
        // reloading.
        if (startedForQuickJob) {
            setResult(resultCode);
            finish();
            return;
        }
        // Reloading from TinyDB brings in the new or edited object before the grid is redrawn.
        loadImageObjectsMap();
        myObjectsAdapter.notifyDataSetChanged();
    }

    private void getScreenDimensions() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
    }

    static void loadInto(Context context, String path, ImageView iv) {
        // Strings with a file: or http scheme are loaded as URIs; anything else is treated as a
        // local file path.
        if (path.startsWith("file:") || path.startsWith("http")) {
            Picasso.with(context).load(path).fit().centerInside().into(iv);
        } else {
            Picasso.with(context).load(new File(path)).fit().centerInside().into(iv);
        }
    }

    /** The user's image objects, in "imageObjectsIds" order. */
    class MyObjectsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ids.size();
        }

        @Override
        public Object getItem(int position) {
            return objects.get(ids.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.image_object_item, parent, false);
            ((TextView) view.findViewById(R.id.widget_index_textview)).setText(String.valueOf(position + 1));
            ImageObject io = objects.get(ids.get(position));
            // An id with no stored object leaves the cell's image view untouched.
            if (io != null) loadInto(context, io.imagePath, (ImageView) view.findViewById(R.id.stamp));
            return view;
        }
    }

    /** The community's image objects; each item is a position in the loader's adaptiveList. */
    public class ImageObjsAdapter extends ArrayAdapter<Integer> {
        public ImageObjsAdapter(Context context, ArrayList<Integer> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.image_object_item, parent, false);
            ((TextView) view.findViewById(R.id.widget_index_textview)).setText(String.valueOf(position + 1));
            // Each item is an index into adaptiveList, whose id then looks up the object in the
            // loader's imageObjects.
            ImageObject io = cloudImageObjectsLoader.imageObjects.get(cloudImageObjectsLoader.adaptiveList.get(getItem(position)));
            if (io != null) {
                // The picture is fetched through Dicasso by its imageFileID, not by a path.
                Dicasso.getInstance(new com.alroza.learnstation.util.TinyDB(context), context)
                        .setImageOntoDc(io.imageFileID, (ImageView) view.findViewById(R.id.stamp));
            }
            return view;
        }
    }
}
