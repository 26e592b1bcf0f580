/*
 * Keeps a library of recorded sound clips: each clip is a SoundClip object stored in TinyDB under
 * its ID, and the list stored under "clipIDs" holds their order. On start the IDs are read, each
 * clip is loaded into clipsMap, and a parallel layerPlaying flag list is built; the grid adapter's
 * items are just positions into clipIds, so the list, the map and the flags must be kept in step
 * and are rebuilt together by refreshSoundClipsList. Rows let the user play a clip with a live
 * visualizer, rename it, edit its icon, move it to the top, publish it, pick it for the caller or
 * mark it for removal. Playback state lives in mediaPlayer, lastplayedLayerIndex,
 * playingLayerIndex and playingBtn, which the row listeners and the completion listener share.
 * Removed clips are only recorded in trashList until Back deletes their files and entries.
 */
package com.alroza.flipplanet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.SoundClip;
import com.alroza.flipplanet.util.SoundClipRecorder;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.toonhive.R;
import com.fortysevendeg.swipegridview.SwipeGridView;
import com.google.android.glass.sample.waveform.WaveformView;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.pheelicks.visualizer.VisualizerView;
import com.pheelicks.visualizer.renderer.LineRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

public class SoundClipManager extends Activity
{
    /**
     * Adapter whose items are integer positions into clipIds. refreshSoundClipsList rebuilds it
     * whenever the stored list changes.
     */
    GoogleCardsAdapterSwipe auxLayersAdapter;
    SwingBottomInAnimationAdapter swingBottomInAnimationAdapter;
    Context mContext;
    TinyDB tinydb;
    SwipeGridView clipGridView;
    /**
     * One flag per entry of clipIds, in the same order. getView reads it to choose the stop or
     * play icon and to show or hide the visualizer.
     */
    ArrayList<Boolean> layerPlaying;
    /**
     * Set true when a non-blank title is saved and false when the rename dialog is cancelled.
     */
    Boolean titleEntered;
    /**
     * Position of the row whose flag and icon are reset when playback ends, fails or is replaced
     * by another row.
     */
    int playingLayerIndex;
    /**
     * Null when nothing is loaded. playSound creates it, and stopSound or the completion listener
     * releases it and sets it back to null.
     */
    MediaPlayer mediaPlayer;
    /**
     * Starts at -1, meaning no row has played yet. The play button compares it with the clicked
     * row to choose between stopping and switching.
     */
    int lastplayedLayerIndex;
    ImageButton addSoundClipBtn;
    /**
     * Clip ID to the SoundClip loaded from TinyDB. A row's clip is found through clipIds, never by
     * position alone.
     */
    HashMap<String, SoundClip> clipsMap;
    /**
     * Display order, mirrored in TinyDB under "clipIDs". New clips and moved-up clips go to index
     * 0.
     */
    ArrayList<String> clipIds;
    int maxnum;
    int screenWidth, screenHeight;
    Boolean layerEverDeleted;
    /**
     * Play/stop image of the row started last. Its parent view is used to find that row's
     * visualizer when playback ends.
     */
    ImageView playingBtn;
    int editedIconIndex;
    /**
     * Request codes for the icon canvas. onActivityResult has no branch of its own for these
     * codes, so their results go through the generic RESULT_OK branch.
     */
    final int DRAW_NEW_ICON = 100, EDIT_ICON = 200;
    /**
     * IDs of clips the user removed in this session. They stay on disk until deleteTrashedLayers
     * runs.
     */
    ArrayList<String> trashList;
    BasePaths basePaths;
    ImageButton shopClipBtn;
    /**
     * Request codes for the ToolBox store and publish screens, checked first in onActivityResult.
     */
    int BUY_TOOL = 600;
    int PUBLISH_TOOL = 700;

    /**
     * Set true when the launching intent carries an Action other than "nothing". Picking a clip is
     * then disabled, and a rename finishes the activity.
     */
    Boolean startedForQuickJob;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.soundclip_manager);
        mContext = getApplicationContext();

        getScreenDimensions();
        tinydb = new TinyDB(mContext);

        basePaths = new BasePaths();
        shopClipBtn = (ImageButton)findViewById(R.id.shopSoundClips_btn);

        clipGridView = (SwipeGridView)findViewById(R.id.sound_clip_list);
        addSoundClipBtn = (ImageButton)findViewById(R.id.add_sound_clips_btn);
        // clipIds must be read before loadClipsMap, which iterates it to fill clipsMap and one
        // false flag per clip.
        clipIds = tinydb.getListString("clipIDs");
        clipsMap = new HashMap<String,SoundClip>();
        layerPlaying = new ArrayList<Boolean>();
        trashList = new ArrayList<String>();

        // clipsMap and layerPlaying must already exist here, because loadClipsMap appends to them
        // instead of creating them.
        loadClipsMap();
        maxnum=clipIds.size();


        auxLayersAdapter = new GoogleCardsAdapterSwipe(mContext);
        // For example, with 3 stored IDs the adapter gets items 0, 1 and 2, and getView uses these
        // to index clipIds and layerPlaying.
        auxLayersAdapter.addAll(getItemsswipe());
        clipGridView.setAdapter(auxLayersAdapter);
        lastplayedLayerIndex = -1;
        playingLayerIndex = 0;
        layerEverDeleted = false;
        startedForQuickJob = false;


        // Attaches the button listeners and a one-shot layout listener that acts on the launching
        // intent's extras.
        setListeners();
        
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops and releases the player so a clip does not keep playing after the screen is gone.
        stopSound();
        System.gc();
    }

    @Override
    public void onBackPressed()
    {
        // Going back stores an empty pick. A path is stored here only by the pick button, which
        // finishes the activity itself.
        tinydb.putString("PickedSoundClip", "");
        // Only here are trashed clips actually deleted from storage and from the stored ID list.
        deleteTrashedLayers();
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.soundclip_manager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // After the store, the list is reloaded from TinyDB whatever the result code is.
        if(requestCode == BUY_TOOL)
        {
            refreshSoundClipsList();
            return;
        }

        if(requestCode == PUBLISH_TOOL)
        {
            // After publishing, the list is reloaded only on RESULT_OK, so a clip's changed
            // published flag is picked up from storage.
            if(resultCode == RESULT_OK)
                refreshSoundClipsList();

            return;
        }



        // -1 is the value of RESULT_OK. Every other request code ends here, including the icon
        // canvas started with EDIT_ICON.
        if (resultCode == -1)
        {
            if(intent == null)return;

            Bundle extras = intent.getExtras();
            String editedScenePath = extras.getString("editedScenePath");
            if(editedScenePath!=null)
            {
                // The bitmap cache is keyed by icon path, so dropping the edited path makes
                // setImageView reload the new icon from disk when the row is redrawn.
                auxLayersAdapter.mMemoryCache.remove(editedScenePath);
                auxLayersAdapter.notifyDataSetChanged();
            }
        }
    }

    public void setListeners()
    {
        addSoundClipBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the recorder; the new clip is created from the Done button inside the
                // dialog.
                showSoundRecorderDialog();

            }


        });

        shopClipBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent newint = new Intent(SoundClipManager.this,ToolBox.class);
                newint.putExtra("ToolType", "soundClips");
                newint.putExtra("Action", "showStore");
                // The result comes back through the BUY_TOOL branch of onActivityResult, which
                // reloads the list.
                startActivityForResult(newint, BUY_TOOL);
            }


        });

        clipGridView.getViewTreeObserver().addOnGlobalLayoutListener(                 //runs once the grid has been laid out, so its children exist
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        clipGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);  //only handle the first layout pass


                        if(getIntent().getExtras() != null)
                        {
                            // A long-clicked index from the caller only bounces that row. The
                            // return below then skips any Action handling.
                            int longClickedIndex = getIntent().getExtras().getInt("LongClickedIndex", -1);
                            if (longClickedIndex != -1)
                            {
                                try
                                {
                                    // Converts an adapter position to a child index among the
                                    // visible rows. An off-screen row gives -1, and any exception
                                    // from the animation is ignored.
                                    int index = getActualPositionGrid(longClickedIndex);
                                    View indexView = clipGridView.getChildAt(index);
                                    YoYo.with(Techniques.Bounce)
                                            .duration(300)
                                            .playOn(indexView);
                                }
                                catch (Exception e){}

                                return;
                            }

                            // Action defaults to "nothing", and Index defaults to -1.
                            String action =getIntent().getExtras().getString("Action", "nothing");
                            int index =getIntent().getExtras().getInt("Index",-1);


                            if(!action.equals("nothing"))
                            {
                                startedForQuickJob = true;

                               // With a valid index, only "Rename" does anything here. "Edit",
                               // "addNew", "Shop" and "Share" just set the quick-job flag.
                               if(index != -1 && !(action.equals("Edit") || action.equals("addNew") || action.equals("Shop") || action.equals("Share")))
                               {
                                   if(action.equals("Rename"))
                                   {
                                       // No row view is passed, so only the stored clip is
                                       // renamed, and the quick-job flag then finishes the
                                       // activity on OK.
                                       getTitleFromDialog(null, index);
                                   }
                               }

                            }
                            else if(action.equals("Explore"))
                            {
                                startedForQuickJob = true;
                            }

                        }

                    }
                });

    }

    public void showSoundRecorderDialog()
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sounnd_recorder);

        final ImageButton mic = (ImageButton)dialog.findViewById(R.id.test_sound_mic);
        ImageButton play = (ImageButton)dialog.findViewById(R.id.test_sound_play_btn);
        ImageButton done = (ImageButton)dialog.findViewById(R.id.doneBtn);
        ProgressBar indeterminateProgressBar = (ProgressBar)dialog.findViewById(R.id.quick_progress_bar_mic);
        dialog.setCanceledOnTouchOutside(false);

        //SETUP VISUALIZER
        VisualizerView mVisualizerView = (VisualizerView)dialog. findViewById(R.id.visualizerView);
        WaveformView waveform  = (WaveformView)dialog.findViewById(R.id.waveform_view);
        // The recorder wires the mic, play and done buttons to the waveform and visualizer. The
        // Done listener below reads its recorded file path.
        final SoundClipRecorder dr = new SoundClipRecorder(mic, play, done, waveform, mVisualizerView, indeterminateProgressBar ,mContext);

        done.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty path means nothing has been recorded yet.
                String path = dr.customDsp.testSoundPath;

                if (!path.isEmpty())
                {
                    // The recording is copied into a new clip folder. On failure the dialog stays
                    // open and the temporary file is kept.
                    if (creatNewSoundClip(path) == null)
                    {
                        toast("Could not save the sound clip");
                        return;
                    }

                    // Removes the temporary recording once its copy has been verified.
                    tinydb.deleteImage(path);

                    // Reloads the list so the new clip appears at the top, because
                    // creatNewSoundClip put its ID first.
                    refreshSoundClipsList();

                    toast("Sound imported \u2713");
                    toast("it can now be used when recording audio into your cartoon videoa");

                    dialog.dismiss();
                }
                else
                {
                    toast("record a sound first");
                    YoYo.with(Techniques.Bounce)
                            .duration(300)
                            .playOn(mic);
                }
            }
        });

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        // For example, on a screen 1920 pixels high the dialog is 1920 / 4.1 = 468 pixels high and
        // as wide as the screen.
        layoutParams.height  =  (int) (screenHeight/4.1f);
        layoutParams.width  = WindowManager.LayoutParams.MATCH_PARENT;


        dialog.show();
        // The copied window attributes, with the new height and width, are applied after show().
        dialog.getWindow().setAttributes(layoutParams);

    }

    public SoundClip creatNewSoundClip(String path)
    {
        // Reads the stored list, not clipIds, so IDs still waiting in the trash keep their stored
        // place until Back.
        ArrayList<String> IDList = tinydb.getListString("clipIDs");
        // Counter used only for default names. With a stored 4, the clip is named "Sound clip 5"
        // and 5 is stored back.
        int highestNum = tinydb.getInt("HighestSoundCLipNum");


        // A UUID string starts with 8 hex digits before its first dash, so the ID is those 8 hex
        // characters.
        String id = getRandomSring(8);


        int newHighestNum = highestNum + 1;

        String soundClipPath = getNewSoundCLipPath(id);

        // copyAndPasteFile reports no errors, so the check below compares existence and byte
        // length with the source instead.
        copyAndPasteFile(path, soundClipPath);
        File copied = new File(soundClipPath);
        if (!copied.exists() || copied.length() != new File(path).length())
        {
            // Returns before anything is stored, so the counter and the ID list are unchanged on
            // failure.
            return null;
        }

        // Every new clip gets the bundled sound-clip icon, saved as a PNG inside the clip's own
        // folder.
        BitmapDrawable dClip = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.sound_clip_icon_32);
        final Bitmap soundClipBitmap = drawableToBitmap(dClip);
        String dir = ".ToonHive/SoundClips/SoundClip-" + id;
        String soundClipIconPath = tinydb.putImage(dir, "SoundClip-" + id + "-Icon.png", soundClipBitmap);

        SoundClip imported = new SoundClip();
        imported.ID = id;
        imported.creatorName = getCurrentUserName();
        imported.soundPath = soundClipPath;
        imported.name = "Sound clip " + newHighestNum;
        imported.iconPath = soundClipIconPath;
        imported.origin = SoundClip.MY_CREATED;
        imported.externalStorageDirectory = Environment.getExternalStorageDirectory().getPath();

        // New clips go to the front of the stored order.
        IDList.add(0,imported.ID);

        tinydb.putObject(imported.ID, imported);
        tinydb.putInt("HighestSoundCLipNum", newHighestNum);
        // Three writes: the clip object under its ID, the bumped name counter, and the ID list
        // with the new ID first.
        tinydb.putListString("clipIDs", IDList);

        return imported;
    }

    private String getNewSoundCLipPath(String newID)
    {
        // For an ID of 8 characters X, the result is <external
        // storage>/.ToonHive/SoundClips/SoundClip-X/SoundClipX.wav.
        String soundName = "SoundClip" + newID + ".wav";
        String path =  setupAudioFolder(".ToonHive/SoundClips/SoundClip-" + newID, soundName);
        return path;
    }

    public Bitmap drawableToBitmap(Drawable drawable)
    {
        // A BitmapDrawable returns its own bitmap, with no copy made.
        if (drawable instanceof BitmapDrawable)
        {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Any other drawable is drawn onto a new ARGB bitmap at its intrinsic size.
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public String setupAudioFolder(String destination, String fileName)
    {
        File root = Environment.getExternalStorageDirectory();
        File filepath = new File(root, destination);
        // Creates any missing parent folders. If that fails, the error is only logged and the path
        // is still returned, so the later copy fails and the length check in creatNewSoundClip
        // catches it.
        if (!filepath.exists() && !filepath.mkdirs())
        {
            Log.e("While creatingsave path", "Default Save Path Creation Error");

        }

        String fullPath = filepath.getPath()+"/"+fileName;
        return fullPath;
    }

    public static void copyAndPasteFile(String sourcePath,String destinationPath)
    {
        int byteread=0;
        File oldfile=new File(sourcePath);
        File newfile =  new File(destinationPath);

        InputStream inStream = null;
        FileOutputStream fs = null;
        try
        {
            // The output is opened before the input, so the destination file is created or emptied
            // even when the source cannot be opened.
            fs = new FileOutputStream(newfile);
            inStream = new FileInputStream(oldfile);
            byte[] buffer = new byte[1024];
            // Files are copied in 1 KB chunks. On a missing source or any I/O error the stack
            // trace is printed, and any streams opened so far are still closed.
            while ( (byteread = inStream.read(buffer)) > 0)
            {
                fs.write(buffer, 0, byteread);
            }
            fs.close();
            inStream.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closing again after the normal close in the try block has no further effect, and
            // errors from closing are ignored.
            try { if (fs != null) fs.close(); } catch (IOException e) {}
            try { if (inStream != null) inStream.close(); } catch (IOException e) {}
        }
    }

    public String getRandomSring(int maxLength)
    {
        // maxLength may be at most 36, the length of a UUID string.
        return UUID.randomUUID().toString().substring(0,maxLength);
    }

    public int getActualPositionGrid(int position)
    {
        // For example, with rows 10 to 15 visible, position 12 gives child 2, and position 5 gives
        // -1.
        int first = clipGridView.getFirstVisiblePosition();
        int last = clipGridView.getLastVisiblePosition();

        if ((position < first) || (position > last))
            return -1;
        else
            return position - first;
    }

    public void stopplayingIfThisLayer(View ic_baselineVolumeUpBtn, int i)
    {
        // Acts only when row i was the last one started and a player exists. The flag and
        // visualizer are reset only if the clip is still playing.
        if(lastplayedLayerIndex==i)
        {
            if(mediaPlayer!=null)
            {
                if (mediaPlayer.isPlaying())
                {
                    stopSound();
                    layerPlaying.set(i,false);
                    VisualizerView mVisualizatorView = (VisualizerView) ic_baselineVolumeUpBtn.findViewById(R.id.visualizerView);
                    try
                    {
                        mVisualizatorView.release();
                        mVisualizatorView.clearRenderers();
                    }
                    catch (Exception e){}
                    alphaOutVisualizer(mVisualizatorView);
                }
                // The play icon is restored even if the clip had already finished. Any exception
                // from the cast is ignored.
                try
                {
                    ((ImageView)ic_baselineVolumeUpBtn).setImageResource(R.drawable.ic_action_play_48);
                }
                catch (Exception e){}

            }
        }
    }

    public void loadClipsMap()
    {
        // Appends to the existing map and flag list. Callers must reset both first, as onCreate
        // and refreshSoundClipsList do.
        for(String id: clipIds)
        {
            SoundClip clip = tinydb.getObject(id , SoundClip.class);

            clipsMap.put(id, clip);
            layerPlaying.add(false);
        }

    }

    public String getSoundPath(int index)
    {
        // index is a position in clipIds, the same number getWidgetIndex returns for a row.
        String clipID = clipIds.get(index);
        SoundClip clip = clipsMap.get(clipID);
        return clip.soundPath;
    }

    public SoundClip getSoundClip(int index)
    {
        String clipID = clipIds.get(index);
        SoundClip clip = clipsMap.get(clipID);
        return clip;
    }

    public void openSceneCanvas(Boolean clearOld, int index)
    {
        Intent newint = new Intent(this, QuickCanvas.class);
        // Both branches open the clip's current icon. clearOld only changes the isNewDrawing flag
        // written to TinyDB.
        if(clearOld)
        {
            tinydb.putBoolean("isNewDrawing", true);
            tinydb.putString("editingImagePath", this.getSoundClip(index).iconPath);
        }
        else
        {
            tinydb.putBoolean("isNewDrawing", false);
            tinydb.putString("editingImagePath", this.getSoundClip(index).iconPath);
        }


        tinydb.putInt("miniCanvasLaunchCode", 5);
        // The canvas reads its settings from TinyDB rather than from intent extras. Its result is
        // handled by the generic RESULT_OK branch of onActivityResult.
        startActivityForResult(newint, EDIT_ICON);
    }

    public void refreshSoundClipsList()
    {
        // The adapter is emptied first so no row is drawn against the list while it is being
        // replaced.
        auxLayersAdapter.clear();

        clipIds = tinydb.getListString("clipIDs");
        // Trashed clips (kept by ID) stay out of the reloaded list until Back deletes them.
        clipIds.removeAll(trashList);

        // Fresh map and flag list, so every reloaded row starts with the play icon.
        clipsMap = new HashMap<String,SoundClip>();
        layerPlaying = new ArrayList<Boolean>();
        loadClipsMap();
        maxnum=clipIds.size();

        auxLayersAdapter.addAll(getItemsswipe());
    }

    public void getTitleFromDialog(final TextView soundClipName, final int index)
    {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Sound clip title");
        alert.setMessage("Enter a title that describes this Clip.");
        // Set an EditText view to get user input
        final EditText input = new EditText(this);

        input.setSingleLine();
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int whichButton)
            {
                String initialName = input.getText().toString().trim();
                // A blank or whitespace-only title closes the dialog without saving anything.
                if (initialName.equals(""))
                {
                    return;
                }

                SoundClip clip = getSoundClip(index);
                // The object comes from clipsMap, so this changes the same instance that is saved
                // below.
                clip.name = initialName;

                // soundClipName is null when the rename comes from the launch intent, so only
                // storage is updated.
                if(soundClipName!=null)soundClipName.setText(initialName);
                titleEntered=true;

                SoundClip tempClip = getSoundClip(index);
                tinydb.putObject(tempClip.ID, tempClip);


                hideKeyboard();

                // A rename started from the launch intent ends the activity with RESULT_OK.
                if(startedForQuickJob)
                {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                titleEntered=false;
            }
        });

        alert.show();

    }

    private void hideKeyboard()
    {
        View view = this.getCurrentFocus();
        // With no focused view there is no window token, and nothing is done.
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void recycleBitmap(Bitmap bmp)
    {
        if (bmp != null)
        {
            bmp.recycle();
        }
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int newHeight, int newWidth)
    {
        // The arguments are height first, then width; they are swapped into createScaledBitmap's
        // width-then-height order, without filtering.
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
    }

    public void deleteTrashedLayers()
    {

        String userName = getCurrentUserName();

        // Clears the rows, since their positions no longer match once trashed IDs leave clipIds.
        auxLayersAdapter.clear();
        Collections.sort(trashList);
        Collections.reverse(trashList);

        // The trash holds clip IDs, so moving clips up in between does not change what is removed.
        for (String trashedId : trashList)
        {
            // Each clip is reloaded from TinyDB so its icon and sound paths can be deleted.
            SoundClip clip = tinydb.getObject(trashedId, SoundClip.class);

            tinydb.deleteImage(clip.iconPath);
            // deleteImage is used to delete the sound file too, not only images.
            tinydb.deleteImage(clip.soundPath);

            tinydb.remove(clip.ID);
            clipIds.remove(trashedId);

            // Published clips are reported only when a user is signed in, by writing the clip ID
            // under that user's trash/soundClipsIDs node.
            if(clip.published && userName != null)
            {
                basePaths
                        .getNodePath(basePaths.Users, userName, "trash", "soundClipsIDs")
                        .child(clip.ID)
                        .setValue(clip.ID);
            }


        }

        // Saves the list without the trashed IDs.
        tinydb.putListString("clipIDs", clipIds);
    }

    public void notifyUserIfVolumeIsOff()
    {
        // The volume is read on a background job; toast posts its message to the main thread
        // itself.
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob()
        {
            @Override
            public void doOnBackground()
            {
                AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
                int mediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                // A music-stream volume of 0 means media playback would be silent.
                if(mediaVolume < 1)
                {
                    toast("Please turn the volume up");
                }
            }
        });


    }

    private void addLineRenderer(VisualizerView mVisualizerView)
    {
        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(1f);
        linePaint.setAntiAlias(true);
        // A thin blue line with alpha 88 of 255 for the waveform, and a thicker, more opaque white
        // paint for flashes.
        linePaint.setColor(Color.argb(88, 0, 128, 255));

        Paint lineFlashPaint = new Paint();
        lineFlashPaint.setStrokeWidth(5f);
        lineFlashPaint.setAntiAlias(true);
        lineFlashPaint.setColor(Color.argb(188, 255, 255, 255));
        LineRenderer lineRenderer = new LineRenderer(linePaint, lineFlashPaint, true);
        mVisualizerView.addRenderer(lineRenderer);
    }

    ////////////////////////////////////// HELPER METHODS ///////////////////////////////////
    public void toast(final String thetext)
    {
        // Posts to the main thread, so it can be called from background jobs such as the volume
        // check.
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob()
        {
            @Override
            public void doInUIThread()
            {
                Toast.makeText(getApplicationContext(),thetext,Toast.LENGTH_LONG).show();
            }
        });
    }

    ////////////////////////////////////// SWIPEHELPER METHODS ///////////////////////////////////
    private ArrayList<Integer> getItemsswipe()
    {
        ArrayList<Integer> list = new ArrayList<Integer>();
        // For example, 3 clips give [0, 1, 2]. These are adapter items, not clip IDs.
        for (int i = 0; i < clipIds.size(); i++)
        {
            list.add(i);
        }

        return list;
    }

    ////////////////////////////////////////////// SOUND METHEDS ///////////////////////////////////
    public void alphaOutVisualizer(final VisualizerView mVisualizatorView)
    {
        // Fades out over 300 ms. The end action then hides the view and restores alpha to 1, so it
        // is fully visible the next time it is shown.
        mVisualizatorView.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mVisualizatorView.setAlpha(1f);
                        mVisualizatorView.setVisibility(View.INVISIBLE);
                    }
                })
                .start();
    }

    public void playSound(String filepath)
    {
        // A previous clip that is still playing is stopped first. isPlaying can throw on a player
        // in a bad state, so that check is guarded.
        if(mediaPlayer!=null)
        {
            try
            {
                if (mediaPlayer.isPlaying())
                {
                    stopSound();
                }
            }
            catch (Exception e){}

        }
        mediaPlayer = new MediaPlayer();
        boolean prepared = false;

        try
        {

            mediaPlayer.setDataSource(filepath);
            // prepare() blocks until the file is ready; any of the four caught exceptions leaves
            // prepared false.
            mediaPlayer.prepare();
            prepared = true;
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (SecurityException e1)
        {
            e1.printStackTrace();
        }
        catch (IllegalStateException e1)
        {
            e1.printStackTrace();
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }


        // When setDataSource or prepare threw above, the clip is not started: the player is released
        // and left null, and the row is put back as on completion.
        if(!prepared)
        {
            // The failure path uses playingLayerIndex and playingBtn, so the caller must set both
            // before calling.
            layerPlaying.set(playingLayerIndex,false);
            playingBtn.setImageResource(R.drawable.ic_action_play_48);
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }
        mediaPlayer.start();
        // The listener is attached after start(). It finds the visualizer through whatever
        // playingBtn is when the clip ends.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            public void onCompletion(MediaPlayer mp)
            {
                VisualizerView mVisualizerView = (VisualizerView)((View)playingBtn.getParent()).findViewById(R.id.visualizerView) ;
                mVisualizerView.mVisualizer.setEnabled(false);
                mVisualizerView.release();
                mVisualizerView.clearRenderers();
                alphaOutVisualizer(mVisualizerView);

                layerPlaying.set(playingLayerIndex,false);
                playingBtn.setImageResource(R.drawable.ic_action_play_48);
                // mp is the same player as mediaPlayer, so the second release below is wrapped in
                // a try and its error ignored.
                mp.release();
                try
                {
                    mediaPlayer.release();
                }
                catch (Exception e)
                {

                }

                // Null tells the play button and playSound that nothing is loaded.
                mediaPlayer = null;
            }
        });
    }



    public void stopSound()
    {
        // Does nothing when no player is loaded.
        if(mediaPlayer!=null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }



    ///////////////////////// UTILS ///////////////////////////////
    public int getWidgetIndex(View widgetView)
    {
        TextView widgetIndex = (TextView)widgetView.findViewById(R.id.widget_index);
        // The row shows a 1-based number written by getView. For example, the text "3" gives index
        // 2. Listeners read it from the view because rows are recycled, so a captured position may
        // be out of date.
        int index = Integer.valueOf(widgetIndex.getText().toString())-1;
        return index;
    }

    private void getScreenDimensions()
    {

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Size in pixels of the default display. Only screenHeight is used, to size the recorder
        // dialog.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
    }

    public String getCurrentUserName()
    {
        TinyDB tinydb = new TinyDB(getApplicationContext());
        String userName = tinydb.getString("SignedInUser");

        // An empty stored name means no one is signed in, and null is returned. Callers use this
        // to skip the published-clip trash upload.
        if(userName.isEmpty())
        {
            return null;
        }

        return userName;
    }

    private class GoogleCardsAdapterSwipe extends ArrayAdapter<Integer>
    	{

			/**
			 * Shared across getView calls and reassigned on each one, so they only hold the row
			 * being built.
			 */
			View view;
			ViewHolder viewHolder;
			private LruCache<String, Bitmap> mMemoryCache;



        public GoogleCardsAdapterSwipe(Context context)
        {
        	// Sets the activity's mContext field.
        	mContext=context;

        	// Max heap in kilobytes. For example, 256 MB gives 262144 KB and a cache of 13107 KB.
        	final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

	        // Use 1/20th of the available memory for this memory cache.
	        final int cacheSize = maxMemory / 20;

	        mMemoryCache = new LruCache<String, Bitmap>(cacheSize)
	        {
	            @Override
	            protected int sizeOf(String key, Bitmap bitmap)
	            {
	                // The cache size will be measured in kilobytes rather than
	                // number of items.
	                return bitmap.getByteCount() / 1024;

	            }
	        };

        }
         
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {

            // A recycled view already has its holder in its tag, so lookups happen only when a row
            // is inflated.
            view = convertView;
            if (view == null) {
                // Lets inflate the view.
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.soundclip_layer_view, parent, false);

                
                viewHolder = new ViewHolder();

                viewHolder.widgetIndex = (TextView)view.findViewById(R.id.widget_index);
                viewHolder.LayerNameTV = (TextView) view.findViewById(R.id.sound_clip_name_textview);
                viewHolder.removeLayerBtn = (ImageButton) view.findViewById(R.id.remove_layer);
                viewHolder.playPauseBtn = (ImageView) view.findViewById(R.id.play_pause_audio_layer);
                viewHolder.visualizerView = (VisualizerView) view.findViewById(R.id.visualizerView);
                viewHolder.editClipIcon = (ImageButton) view.findViewById(R.id.edit_sound_clip_icon);
                viewHolder.clipIcon = (ImageView) view.findViewById(R.id.sound_clip_icon);
                viewHolder.editClipName = (ImageButton) view.findViewById(R.id.edit_sound_clip_name);
                viewHolder.pickClipBtn = (ImageView) view.findViewById(R.id.pick_sound_clip_btn);
                viewHolder.moveUpBtn = (ImageButton) view.findViewById(R.id.move_up);
                viewHolder.publishClip = (ImageButton) view.findViewById(R.id.publish_layer);






                view.setTag(viewHolder);

            }
            else
            {
                viewHolder = (ViewHolder) view.getTag();
                
            }

            // The item is a position into clipIds and layerPlaying.
            int index = getItem(position);

            if(layerPlaying.get(index))
            {
                viewHolder.visualizerView.setVisibility(View.VISIBLE);
                viewHolder.playPauseBtn.setImageResource(R.drawable.ic_action_stop_48);
            }
            else
            {
                viewHolder.visualizerView.setVisibility(View.INVISIBLE);
                viewHolder.playPauseBtn.setImageResource(R.drawable.ic_action_play_48);
            }

            SoundClip clip = clipsMap.get(clipIds.get(index));

            // The publish button shows only for clips the user made that are not yet published.
            if(!clip.published && clip.origin.equals(SoundClip.MY_CREATED))
            {
                viewHolder.publishClip.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.publishClip.setVisibility(View.INVISIBLE);
            }


            // 1-based number that getWidgetIndex later parses back into the clip position.
            viewHolder.widgetIndex.setText("" + (index + 1));
            viewHolder.LayerNameTV.setText(clip.name);
            setImageView(viewHolder,index);

            ////////////////////////////////////// SETTING LISTENERS /////////////////////////////

            viewHolder.pickClipBtn.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Picking is ignored in quick-job mode. Otherwise the clip's path is stored in
                    // PickedSoundClip and the activity finishes with RESULT_OK.
                    if(!startedForQuickJob)
                    {
                        // The row view is the button's grandparent; the row holds the widget_index
                        // text.
                        View parentView = (View) v.getParent().getParent();
                        int index = getWidgetIndex(parentView);
                        String clipId = clipIds.get(index);
                        String path = clipsMap.get(clipId).soundPath;

                        tinydb.putString("PickedSoundClip", path);
                        setResult(RESULT_OK);
                        finish();
                    }

                }
            });

            viewHolder.pickClipBtn.setOnLongClickListener(new View.OnLongClickListener()
            {

                @Override
                public boolean onLongClick(View view)
                {
                    View parentView = (View)view.getParent().getParent();
                    int index = getWidgetIndex(parentView);
                    // A long press opens the swipe actions of that row.
                    clipGridView.openAnimate(index);
                    return true;
                }
            });

            viewHolder.publishClip.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    View parentView = (View)view.getParent().getParent();
                    int index = getWidgetIndex(parentView);

                    Intent newint = new Intent(SoundClipManager.this,ToolBox.class);
                    newint.putExtra("ToolType", "soundClips");
                    newint.putExtra("Action", "publish");
                    // ToolBox receives the clip's ID, and the PUBLISH_TOOL result reloads the list
                    // on success.
                    newint.putExtra("objectID", clipIds.get(index));
                    startActivityForResult(newint, PUBLISH_TOOL);
                }
            });

            viewHolder.moveUpBtn.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    View parentView = (View)view.getParent().getParent();
                    int index = getWidgetIndex(parentView);

                    String clipId = clipIds.get(index);

                    auxLayersAdapter.clear();

                    // Moves the ID to the front and saves the list, so the reload shows the clip
                    // first.
                    clipIds.remove(clipId);
                    clipIds.add(0,clipId);

                    tinydb.putListString("clipIDs",clipIds);

                    refreshSoundClipsList();
                    clipGridView.closeOpenedItems();
                }
            });


            viewHolder.editClipIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    View parentView = (View)v.getParent().getParent();
                    int index = getWidgetIndex(parentView);

                    editedIconIndex = index;
                    // The index is kept both in the field and in TinyDB before the canvas opens.
                    tinydb.putInt("editedIconIndex",editedIconIndex);
                    openSceneCanvas(false, index);
                }

            });

            viewHolder.editClipName.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    View parentView = (View)v.getParent().getParent();
                    int index = getWidgetIndex(parentView);

                    // The row's name view is passed so a saved title also shows at once.
                    TextView soundClipName = (TextView)parentView.findViewById(R.id.sound_clip_name_textview);
                    getTitleFromDialog(soundClipName,index);
                }

            });

            viewHolder.playPauseBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    View parentView = (View)v.getParent().getParent();
                    int index = getWidgetIndex(parentView);


                    // Clicking the row started last toggles it off. If it has already finished,
                    // only the icon is reset.
                    if(lastplayedLayerIndex == index && mediaPlayer!=null)
                    {
                        if (mediaPlayer.isPlaying())
                        {
                            stopSound();
                            layerPlaying.set(index, false);
                            VisualizerView mVisualizerView = (VisualizerView) ((View) v.getParent()).findViewById(R.id.visualizerView);
                            try
                            {
                                mVisualizerView.release();
                                mVisualizerView.clearRenderers();
                            }

                            catch (Exception e){}

                            alphaOutVisualizer(mVisualizerView);
                        }


                        try
                        {
                            ((ImageView) v).setImageResource(R.drawable.ic_action_play_48);
                        }
                        catch (Exception e){}

                        return;
                    }

                    // Switching rows resets the previous row's icon, visualizer and flag. Errors,
                    // such as a recycled view, are ignored.
                    if(lastplayedLayerIndex != -1 && lastplayedLayerIndex != index)
                    {
                        try
                        {
                            playingBtn.setImageResource(R.drawable.ic_action_play_48);

                            VisualizerView mVisualizerView = (VisualizerView) ((View) playingBtn.getParent()).findViewById(R.id.visualizerView);
                            mVisualizerView.release();
                            mVisualizerView.clearRenderers();
                            alphaOutVisualizer(mVisualizerView);
                            layerPlaying.set(playingLayerIndex,false);
                        }
                        catch (Exception e){}

                    }

                    // All playback state must be set before playSound, because its failure path
                    // and its completion listener read playingBtn and playingLayerIndex.
                    lastplayedLayerIndex = index;
                    layerPlaying.set(index,true);
                    playingLayerIndex = index;

                    playingBtn = (ImageView)v;
                    playingBtn.setImageResource(R.drawable.ic_action_stop_48);

                    playSound(getSoundPath(index));
                    // A null player means the file could not be prepared, so the visualizer is not
                    // linked.
                    if(mediaPlayer==null)
                        return;

                    VisualizerView mVisualizerView = (VisualizerView)((View)v.getParent()).findViewById(R.id.visualizerView) ;
                    mVisualizerView.setVisibility(View.VISIBLE);
                    // Attaches the visualizer to this player and adds a line renderer to draw it.
                    mVisualizerView.link(mediaPlayer);
                    addLineRenderer(mVisualizerView);

                    notifyUserIfVolumeIsOff();
                }
            });

            viewHolder.removeLayerBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Closes any swiped-open rows before the row is removed.
                    clipGridView.closeOpenedItems();
                    View parentView = (View)v.getParent().getParent();
                    int index = getWidgetIndex(parentView);

                    stopplayingIfThisLayer(parentView,index);

                    // This records the clip's ID; the actual delete waits until deleteTrashedLayers
                    // runs on Back.
                    trashList.add(clipIds.get(index));

                    // The grid position of this row, used to remove its item from the adapter.
                    int gridIndexToRemove = clipGridView.getPositionForView(parentView);
                    getWidgetIndex(parentView);

                    // Stops a clip playing in another row and resets that row's icon and
                    // visualizer.
                    if(mediaPlayer!=null && lastplayedLayerIndex != index)
                    {
                        stopSound();
                        try
                        {
                            layerPlaying.set(playingLayerIndex,false);
                            playingBtn.setImageResource(R.drawable.ic_action_play_48);
                            VisualizerView mVisualizerView = (VisualizerView) ((View) playingBtn.getParent()).findViewById(R.id.visualizerView);
                            mVisualizerView.release();
                            mVisualizerView.clearRenderers();
                            alphaOutVisualizer(mVisualizerView);
                        }
                        catch (Exception e){}
                    }

                    // Removes the row's item from the adapter, not the clip's ID from clipIds.
                    auxLayersAdapter.remove(gridIndexToRemove);
                    auxLayersAdapter.notifyDataSetChanged();

                    layerEverDeleted=true;

                    // Stops whatever is still loaded, including this row's own clip.
                    stopSound();
                }

            });

            return view;

        }
        private void setImageView(final ViewHolder viewHolder, int i)
        {
            SoundClip layer = getSoundClip(i);

        	final String path = layer.iconPath;
	  		// Icons are cached under their file path, so the same icon is read from disk only once
	  		// while it stays in the cache.
	  		final Bitmap cachedBitmap = getBitmapFromMemCache(path);
	  		
	  		if (cachedBitmap != null)
	  		{
	  			viewHolder.clipIcon.setImageBitmap(cachedBitmap);

	  	    } 
	  		else 
	  		{
	  	    	// On a miss, the icon is loaded from disk and scaled to 70 by 70 before being
	  	    	// cached and shown.
	  	    	Bitmap bitmap  = tinydb.getImage(path);
	  			Bitmap newBitmap = resizeBitmap(bitmap,70,70);
	  			
		  		addBitmapToMemoryCache(path, newBitmap);
		  		viewHolder.clipIcon.setImageBitmap(newBitmap);
			}

         }
    	 private void addBitmapToMemoryCache(String key, Bitmap bitmap) 
    	 {
    		 // An existing entry for the key is not replaced.
    		 if(getBitmapFromMemCache(key) == null) 
    		 {
    			 mMemoryCache.put(key, bitmap);
    		 }
    	 }

    	 private Bitmap getBitmapFromMemCache(String key) 
    	 {
    		 Bitmap t;
    		 // A lookup that throws, such as with a null key, counts as a cache miss.
    		 try
    		 {
    			 t = mMemoryCache.get(key);
    		 }
    		 catch(Exception e)
    		 {
    			 t=null;
    		 }
    	     return t;
    	 }

        /**
         * Holds the subviews of one inflated row, found once and kept in the row's tag.
         */
        private class ViewHolder
        {
            TextView widgetIndex;
            TextView LayerNameTV;
            ImageButton removeLayerBtn;
            ImageView playPauseBtn;
            VisualizerView visualizerView;
            ImageButton editClipIcon;
            ImageView clipIcon;
            ImageButton editClipName;
            ImageView pickClipBtn;
            ImageButton moveUpBtn;
            ImageButton publishClip;
        }

    }


}
