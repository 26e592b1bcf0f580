/*
 * An activity for drawing an image object and saving it. At startup it picks one of two canvases:
 * the SCanvasView pen SDK, used when the manufacturer check passes and the stored
 * ForceUseRawCanvas flag is off, or a PenServiceRcanvas fallback. onCreate reads the editing state
 * from TinyDB, builds the chosen canvas and wires the save button. Every canvas accessor below
 * branches on usingSpen, so that flag must be settled before any of them runs. When an existing
 * object is edited, its stored image is loaded only after the canvas has a size. Saving either
 * writes a new PNG and records its path, or overwrites the image at editingObjectsPath, and then
 * returns RESULT_OK.
 */
package com.alroza.flipplanet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alroza.flipplanet.util.AsyncJob;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.PenServiceRcanvas;
import com.alroza.toonhive.R;
import com.samsung.spensdk.SCanvasView;
import com.samsung.spensdk.applistener.HistoryUpdateListener;
import com.samsung.spensdk.applistener.SCanvasInitializeListener;
import com.samsung.spensdk.applistener.SCanvasModeChangedListener;
import com.samsung.spensdk.example.tools.SPenSDKUtils;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class Image_Object_Canvas extends Activity
{
	private final String TAG = "SPenSDK Sample";
	private Context mContext = null;
	private final String APPLICATION_ID_NAME = "SDK Sample Application";
	private final int APPLICATION_ID_VERSION_MAJOR = 1;
	private final int APPLICATION_ID_VERSION_MINOR = 0;
	private final String APPLICATION_ID_VERSION_PATCHNAME = "Debug";
	/**
	 * Compared with the display rotation modulo 2, so rotations 1 and 3 both count as landscape.
	 */
	private final int ORIENTATION_LANDSCAPE = 1;

	private int mScreenWidth;
	private int mScreenHeight;
	private ImageView mPenBtn;
	private ImageView mEraserBtn;
	private ImageView mUndoBtn;
	private ImageView mRedoBtn;
	private FrameLayout mLayoutContainer;
	private SCanvasView mSCanvas;
	private RelativeLayout mCanvasContainer;
	private ImageView mFillingBtn;
	private Bitmap mBGBitmap;
    private Rect mSrcImageRect = null;
    /**
     * Subtracted from the screen size in setSCanvasViewLayout; both margins are raised for large
     * and 10-inch screens before the first layout.
     */
    private int CANVASVIEW_WIDTH_MARGIN = 20;
    private int CANVASVIEW_HEIGHT_MARGIN = 220;
    /**
     * Flipped on every configuration change; read together with mScreenOrientationHorizontal,
     * which is set once at startup, it tells whether the screen is now turned away from its
     * startup orientation.
     */
    private boolean mRotation = false;
    private boolean mScreenOrientationHorizontal = false;

    ImageView saveSketchBtn;
    String editingObjectsPath;
    int HighestObjNum;
    boolean iSkechedIt;
    boolean isNewObject;
    TinyDB tinydb;
    Context context;
    ArrayList<String> stampPathList;
    boolean isTablet;
    boolean is10Inch;
	/**
	 * Decides which canvas backs every accessor; it can only go from true to false during
	 * onCreate.
	 */
	boolean usingSpen;
    FrameLayout customCanvasHolder;
    public PenServiceRcanvas penServiceRcanvas;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editor_image_object);
		mContext = this;
        context = getApplicationContext();
        tinydb = new TinyDB(context);
		// The SDK path is tried only when the manufacturer string matches; a stored
		// ForceUseRawCanvas flag can still switch it off.
		usingSpen = Build.MANUFACTURER.toLowerCase().equals("samsung");
		if(usingSpen){
			if(tinydb.getBoolean("ForceUseRawCanvas")) {
				usingSpen = false;
			}
		}
        saveSketchBtn = (ImageView)findViewById(R.id.finishedBtn);
        // The editing state comes from TinyDB keys rather than from the launching intent.
        isNewObject = tinydb.getBoolean("isNewObject");
        iSkechedIt = tinydb.getBoolean("iSkechedIt");
        editingObjectsPath = tinydb.getString("editingObjectsPath");
        stampPathList = tinydb.getListString("stampPathList");
        HighestObjNum = tinydb.getInt("HighestObjNum");

		// Both screen checks must run before either init method, because those methods choose the
		// layout margins from them.
		is10Inch = is10inch();
		isTablet = IsTablet();

		if(usingSpen){
			initializeSpen();
		} else {
			initialiseRawCanvas();
		}

		// Wired after the canvas is built; the save handler calls getForegroundImage, which needs
		// the chosen canvas to exist.
		setListeners();

	}




	public void setListeners() {
		saveSketchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A new object takes the next number, and the counter is stored before the image
				// is written.
				if(isNewObject){
					//we need to add the image to the planet image list and return the new object
					HighestObjNum += 1;
					tinydb.putInt("HighestObjNum",HighestObjNum);
					// saveForegroundFrame recycles the bitmap it receives, so this foreground
					// image must not be reused afterwards.
					String savedObjPath = saveForegroundFrame(HighestObjNum, getForegroundImage(), iSkechedIt, isNewObject);
					Intent intent = new Intent();
					intent.putExtra("editedObjPath", savedObjPath);
					setResult(RESULT_OK, intent);
					// The saved path is also appended to a second stored list, idrewObjPathList,
					// which saveForegroundFrame does not touch.
					ArrayList<String> rewObjPathList = tinydb.getListString("idrewObjPathList");
					rewObjPathList.add(savedObjPath);
					tinydb.putListString("idrewObjPathList",rewObjPathList);
				} else {
					// just update and return
					tinydb.putImageWithFullPath(editingObjectsPath, getForegroundImage());
					Picasso.with(mContext).invalidate(new File(editingObjectsPath));
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
				}
            	// finish comes after setResult in both branches, so the caller always receives
            	// RESULT_OK from this button.
            	finish();
            }
        });
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(usingSpen) {
			// The SDK view is closed explicitly; a false return is only logged.
			boolean isSCanvasViewClosed = mSCanvas.closeSCanvasView();

			if (!isSCanvasViewClosed)
				Log.e(TAG, "Fail to close SCanvasView");
		} else {
			clearCanvas();
		}
	}

	@Override
	public void onBackPressed() {
		// Back never leaves at once: the dialog sets RESULT_CANCELED and finishes only when OK is
		// pressed.
		alertActivityFinish(this, "Exit sketch?");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Each configuration change delivered here is counted as one rotation before the canvas is
		// resized.
		mRotation =	(mRotation==true) ? false:true;
		setSCanvasViewLayout();
		super.onConfigurationChanged(newConfig);
	}



	/**
	 * Fits the canvas holder to the aspect ratio of mSrcImageRect, filling the width or the height
	 * minus its margin. Example on a phone, portrait at startup and not rotated: screen width 720
	 * gives width 700 and height 700 * 640 / 480 = 933. In landscape at 1280x720: height 720 - 220
	 * = 500, width 500 * 480 / 640 = 375. It needs mSrcImageRect to be set and the holder for the
	 * current mode to exist.
	 */
	void setSCanvasViewLayout() {
	  
        int imgWidth = mSrcImageRect.right - mSrcImageRect.left; 
        int imgHeight = mSrcImageRect.bottom - mSrcImageRect.top; 
        FrameLayout.LayoutParams canvasLayout = null; 
		if(usingSpen) {
        	canvasLayout = (FrameLayout.LayoutParams)mCanvasContainer.getLayoutParams();
		}else {
			canvasLayout = (FrameLayout.LayoutParams)customCanvasHolder.getLayoutParams();
		}
		int width = 0;
		int height = 0;
		// Screen size is read again on every call, so the values match the orientation after a
		// rotation.
		getScreenSize();

		// Horizontal at startup but rotated means the screen is now portrait, so the width limits
		// the size; the other two combinations mirror this.
		if (mScreenOrientationHorizontal) { 
			if (mRotation) { 
				width = mScreenWidth - CANVASVIEW_WIDTH_MARGIN;
				height = (int)((float)width * ((float)imgHeight/(float)imgWidth));
			} else { 
				height = mScreenHeight - CANVASVIEW_HEIGHT_MARGIN;
				width = (int)((float)height * ((float)imgWidth/(float)imgHeight));
			}
		} else { 
			if (mRotation) { 
				height = mScreenHeight - CANVASVIEW_HEIGHT_MARGIN;
				width = (int)((float)height * ((float)imgWidth/(float)imgHeight)); 
			} else { 
				width = mScreenWidth - CANVASVIEW_WIDTH_MARGIN;
                height = (int)((float)width * ((float)imgHeight/(float)imgWidth));
            } 
        } 
          
        canvasLayout.width = width;
        canvasLayout.height = height;
        // The holder is centred in its FrameLayout parent; on the raw path it is a different view
        // than on the SDK path.
        canvasLayout.gravity = Gravity.CENTER;

		if(usingSpen) {
			mCanvasContainer.setLayoutParams(canvasLayout);
		} else {
			customCanvasHolder.setLayoutParams(canvasLayout);
		}
    } 
	
	/**
	 * After undo or redo the buttons are enabled again from the canvas's own history state.
	 */
	private View.OnClickListener undoNredoBtnClickListener = new View.OnClickListener() { 
	
			@Override 
			public void onClick(View v) { 
					if( v.equals( mUndoBtn ) ) { 
							mSCanvas.undo(); 
					} 
					else if( v.equals( mRedoBtn ) ) { 
							mSCanvas.redo(); 
					} 
				   
					mUndoBtn.setEnabled( mSCanvas.isUndoable() ); 
					mRedoBtn.setEnabled( mSCanvas.isRedoable() ); 
			} 
			
	}; 

	private void updateModeState() 
	{
        // Only the pen and eraser buttons take part in the selection highlight; the other slots
        // are passed as null.
        SPenSDKUtils.updateModeState( mSCanvas, null, null, mPenBtn, mEraserBtn, null,
                                                 null, null, null, null );
	}
	
	public void setInitialPenWidth(float targetPenWidth) 
	{
		// Sets the stroke width through the setting view's stroke info.
		mSCanvas.getSettingViewStrokeInfo().setStrokeWidth(targetPenWidth);
	}
	
	// Canvas mode 10 is pen input, 11 is eraser; setting view 1 is pen, 2 is eraser
	View.OnClickListener mBtnClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			int btnId = v.getId(); 
			
			if (btnId == mPenBtn.getId()) 
			{
				if (mSCanvas.getCanvasMode() == 10) 
				{
					mSCanvas.setSettingViewSizeOption(1, 2);
					mSCanvas.toggleShowSettingView(1);
				}
				else 
				{
					mSCanvas.setCanvasMode(10);
					mSCanvas.showSettingView(1, false);
					updateModeState();
				}
			}
			else if (btnId == mEraserBtn.getId()) 
			{
				if (mSCanvas.getCanvasMode() == 11) 
				{
					mSCanvas.setSettingViewSizeOption(2, 0);
					mSCanvas.toggleShowSettingView(2);
				} 
				else 
				{
					mSCanvas.setCanvasMode(11);
					mSCanvas.showSettingView(2, false);
					updateModeState();
			    }	
			}	
		}	
	};
	
	/**
	 * Fills mScreenWidth and mScreenHeight from the default display in pixels.
	 */
	private void getScreenSize()
	{
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        mScreenWidth = display.getWidth();  // deprecated
        mScreenHeight = display.getHeight();  // deprecated
 	}

	/**
	 * Set-up order matters. The views are looked up first; then the SCanvasView is added. Margins,
	 * the source rect and the orientation must be set before setSCanvasViewLayout reads them. The
	 * setting view is created next, and the listeners are registered last.
	 */
	public void initializeSpen() {
		mPenBtn = (ImageView)findViewById(R.id.penBtn);
		mPenBtn.setOnClickListener(mBtnClickListener);
		mEraserBtn = (ImageView)findViewById(R.id.eraseBtn);
		mEraserBtn.setOnClickListener(mBtnClickListener);
		mUndoBtn = (ImageView)findViewById(R.id.undoBtn);
		mUndoBtn.setOnClickListener(undoNredoBtnClickListener);
		mRedoBtn = (ImageView)findViewById(R.id.redoBtn);
		mRedoBtn.setOnClickListener(undoNredoBtnClickListener);
		mLayoutContainer = (FrameLayout)findViewById(R.id.layout_container);
		mCanvasContainer = (RelativeLayout)findViewById(R.id.canvas_container);

		// Canvas mode 14 is filling; setting view 4 is the fill setting view
		mFillingBtn = (ImageView)findViewById(R.id.fillingBtn);
		// On the SDK path the fill button is hidden, yet it is still given handlers below.
		mFillingBtn.setVisibility(View.GONE);
		mFillingBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSCanvas.getCanvasMode() == 14) {
					mSCanvas.setSettingViewSizeOption(4, 0);
					mSCanvas.toggleShowSettingView(4);
				}
				else {
					mSCanvas.setCanvasMode(14);
					mSCanvas.showSettingView(4, false);
					updateModeState();
					Toast.makeText(mContext, "Tap Canvas to fill color", Toast.LENGTH_SHORT).show();
				}
			}
		});
		mFillingBtn.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// A long press sets size option 1 before either toggling the fill setting view or
				// opening it with true.
				mSCanvas.setSettingViewSizeOption(4, 1);
				if (mSCanvas.getCanvasMode() == 14) {
					mSCanvas.toggleShowSettingView(4);
				} else {
					mSCanvas.setCanvasMode(14);
					mSCanvas.showSettingView(4, true);
					updateModeState();
					Toast.makeText(mContext, "Tap Canvas to fill color", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});

        /*
         * Initiate SCanvasView
         */
		mSCanvas = new SCanvasView(mContext);
		mCanvasContainer.addView(mSCanvas);

		if (isTablet) {
            if (is10Inch) {
                CANVASVIEW_WIDTH_MARGIN = 60;
                CANVASVIEW_HEIGHT_MARGIN = 660;
            } else {
                CANVASVIEW_WIDTH_MARGIN = 40;
                CANVASVIEW_HEIGHT_MARGIN = 440;
            }
        }
        // A 480x640 rect fixes only the 3:4 portrait aspect ratio used for sizing, not pixel
        // dimensions.
        mSrcImageRect = new Rect(0, 0, 480, 640);
        // Surface.ROTATION_90 (1) and ROTATION_270 (3) are the odd rotations; both count as
        // horizontal.
        if (ORIENTATION_LANDSCAPE == ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation() % 2)
		{
            mScreenOrientationHorizontal = true;
        }

        /*
         * Set SCanvasView layout size
         */
		setSCanvasViewLayout();


		/*
		 * Create SettingView
		 */
		HashMap<String, Integer> supportedToolTypeInfo = SPenSDKUtils.getSettingLayoutLocaleResourceMap(
				true, true, false, false);
		SPenSDKUtils.addTalkbackAndDescriptionStringResourceMap(supportedToolTypeInfo);
		HashMap<String, String> supportedFontNameInfo = SPenSDKUtils.getSettingLayoutStringResourceMap(
				true, true, false, false);
		// Setting panels are placed in mLayoutContainer, outside the canvas container.
		mSCanvas.createSettingView(mLayoutContainer, supportedToolTypeInfo, supportedFontNameInfo);

		// Configure SCanvasView once it has been initialized
		SCanvasInitializeListener initListener = new SCanvasInitializeListener() {
			@Override
			public void onInitialized() {
				// Set the application ID
				boolean isSuccess = mSCanvas.setAppID(APPLICATION_ID_NAME, APPLICATION_ID_VERSION_MAJOR, APPLICATION_ID_VERSION_MINOR,
						APPLICATION_ID_VERSION_PATCHNAME);

				if (!isSuccess)	{
					Toast.makeText(mContext, "Fail to set App ID.", Toast.LENGTH_LONG).show();
				}

				// Set the title
				String title = "SPen-SDK Test";
				isSuccess = mSCanvas.setTitle(title);
				if (!isSuccess)	{
					Toast.makeText(mContext, "Fail to set Title.", Toast.LENGTH_LONG).show();
				}
				//Set initial styles
				mSCanvas.setSettingViewSizeOption(1, 3);
				mSCanvas.setFingerControlPenDrawing( false );
				mSCanvas.setEnableBoundaryTouchScroll( false );
				updateModeState();


				// Loaded in the init callback, because getCanvasWidth and getCanvasHeight are only
				// meaningful once the view is set up.
				if (!isNewObject) {
					setForegroundImage(Editor.resizeImageToFitCanvasRect(
							tinydb.getImage(editingObjectsPath),
							getCanvasWidth(), getCanvasHeight()));
				}
			}
		};
		HistoryUpdateListener historyListener = new HistoryUpdateListener() {
			@Override
			public void onHistoryChanged(boolean undoable, boolean redoable) {
				// Undo and redo button states follow the canvas history instead of being tracked
				// here.
				mUndoBtn.setEnabled(undoable);
				mRedoBtn.setEnabled(redoable);
			}
		};
		SCanvasModeChangedListener modeListener = new SCanvasModeChangedListener() {
			@Override
			public void onModeChanged(int nModeType) {
				updateModeState();
			}

			@Override
			public void onMovingModeEnabled(boolean bEnable) {
				updateModeState();
			}

			@Override
			public void onColorPickerModeEnabled(boolean bEnable) {
				updateModeState();
			}
		};

		mSCanvas.setSCanvasInitializeListener(initListener);
		mSCanvas.setHistoryUpdateListener(historyListener);
		mSCanvas.setSCanvasModeChangedListener(modeListener);
		// Both start disabled until the history listener reports changes; the pen starts selected.
		mUndoBtn.setEnabled(false);
		mRedoBtn.setEnabled(false);
		mPenBtn.setSelected(true);

	}

	/**
	 * Repeats the margin, rect and orientation steps of initializeSpen for the raw canvas path,
	 * then sizes customCanvasHolder.
	 */
	public void setCanvasRect() {
		if (isTablet) {
			if (is10Inch) {
				CANVASVIEW_WIDTH_MARGIN = 60;
				CANVASVIEW_HEIGHT_MARGIN = 660;
			} else {
				CANVASVIEW_WIDTH_MARGIN = 40;
				CANVASVIEW_HEIGHT_MARGIN = 440;
			}
		}
		mSrcImageRect = new Rect(0, 0, 480, 640);
		if (ORIENTATION_LANDSCAPE == ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation() % 2)
		{
			mScreenOrientationHorizontal = true;
		}
		setSCanvasViewLayout();
	}
		
	/**
	 * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn into a new ARGB_8888
	 * bitmap of its intrinsic size, so it needs a positive intrinsic width and height.
	 */
	public Bitmap drawableToBitmap (Drawable drawable)
{  
	   if (drawable instanceof BitmapDrawable)
{  
	       return ((BitmapDrawable)drawable).getBitmap();  
	   }
    
   Bitmap bitmap = Bitmap.createBitmap (drawable.getIntrinsicWidth (),  
	           drawable.getIntrinsicHeight (),  
	           Bitmap.Config.ARGB_8888);
	Canvas canvas = new Canvas (bitmap);
	drawable.setBounds (0, 0, canvas.getWidth (), canvas.getHeight ());
	drawable.draw (canvas);
	return bitmap;  
}  

/**
 * On the SDK path the bitmap is set through setClearImageBitmap; otherwise it goes to the raw
 * canvas's foreground.
 */
public void setForegroundImage(Bitmap iShape) {
	if(usingSpen) {
			mSCanvas.setClearImageBitmap(iShape);
	} else {
		penServiceRcanvas.setForegroundImage(iShape);
	}
}

public Bitmap getBackgroundImage() {
	if(usingSpen) {
			return mSCanvas.getBackgroundImage();
	} else {
		return penServiceRcanvas.getBackgroundImage();
	}
}

/**
 * On the SDK path getCanvasBitmap(true) returns the canvas bitmap; the caller owns what it gets
 * and may recycle it.
 */
public Bitmap getForegroundImage() {
	if(usingSpen) {
			return mSCanvas.getCanvasBitmap(true);
	} else {
		return penServiceRcanvas.getForegroundImage();
	}
}

/**
 * Returns 0 until the chosen canvas view has been laid out.
 */
public int getCanvasWidth(){
	if(usingSpen){
		return mSCanvas.getWidth();
	} else {
		return penServiceRcanvas.rawCanvasView.getWidth();
	}
}

public int getCanvasHeight(){
	if(usingSpen){
		return mSCanvas.getHeight();
	} else {
		return penServiceRcanvas.rawCanvasView.getHeight();
	}
}

/**
 * The SDK path uses setBackgroundImageExpress, and the raw path stretches the image.
 */
public void setBackgroundImage(Bitmap iShape) {
	if(usingSpen){
			mSCanvas.setBackgroundImageExpress(iShape);
	} else {
		penServiceRcanvas.setBackgroundImageStretch(iShape);
	}
}

/**
 * On the SDK path the view, the screen and the clipboard object list are all cleared.
 */
public void clearCanvas() {
	if(usingSpen) {
		mSCanvas.clearSCanvasView();
		mSCanvas.clearScreen();
		mSCanvas.clearClipboardSObjectList();
	} else {
		penServiceRcanvas.clearCanvas();
	}
}


	/**
	 * The file name and folder come from the stored newObjID; the HighestObjNum argument is not
	 * used in the name. An empty ID throws NullPointerException before anything is written. The
	 * existing-object branch deletes the old image and puts the new path at the old path's index,
	 * so that path must already be in stampPathList. The only call in this class passes
	 * isNewObject as true.
	 */
	public String saveForegroundFrame(int HighestObjNum,Bitmap frame,Boolean iSkechedIt, Boolean isNewObject) {
		String newObjID = tinydb.getString("newObjID");
		if(newObjID.isEmpty()){
			throw new NullPointerException();
		}
		String objectFileName = "ImageObject-" + newObjID + ".png";
		String objectFilePath = ".ToonHive/ImageObjects/imageObj-"+newObjID;

		String returnURL;
		if(isNewObject){
			returnURL = tinydb.putImage(objectFilePath, objectFileName, frame);
			stampPathList.add(returnURL);
		} else {
			//delete old image
			tinydb.deleteImage(editingObjectsPath);
			returnURL = tinydb.putImage(objectFilePath, objectFileName, frame);
			//replace the old path in the stampPathList with the new one
			int listPos = stampPathList.indexOf(editingObjectsPath);
			stampPathList.set(listPos, returnURL);
		}
		// The updated list is written back to TinyDB in both branches.
		tinydb.putListString("stampPathList",stampPathList);
        // The frame is recycled after it has been written, so the caller's bitmap is unusable
        // after this returns.
        recycleBitmap(frame);
		return returnURL;
	}

    /**
     * Reads mSCanvas, so it only works on the SDK path, where that field is not null.
     */
    public Bitmap getScaledBitmap(Bitmap sourceImage) {
        int destinationWidth = mSCanvas.getWidth();
        int destinationHeight = mSCanvas.getHeight();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceImage, destinationWidth, destinationHeight, true);
        return scaledBitmap;
    }


    public void recycleBitmap(Bitmap bitmap) {
    	if (bitmap != null) {
    		bitmap.recycle();
    	}
   	}
    
	/**
	 * The angle is in degrees. A new bitmap is returned, sized to the rotated bounds, with
	 * filtering on.
	 */
	public Bitmap RotateBitmap(Bitmap source, float angle)
{
	  Matrix matrix = new Matrix();
	  matrix.postRotate(angle);
	  return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
}

	/**
	 * The OK button dismisses, sets RESULT_CANCELED on the given activity and finishes it; Cancel
	 * only closes the dialog.
	 */
	public void alertActivityFinish( final Activity activity, String msg )
{ 
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( activity ); 
		alertDialogBuilder.setIcon(activity.getResources().getDrawable(android.R.drawable.ic_dialog_alert));
		alertDialogBuilder.setTitle(activity.getResources().getString(R.string.app_name));
		alertDialogBuilder
			.setMessage( msg ) 
		    .setPositiveButton( "OK", new DialogInterface.OnClickListener() 
		    { 
		    		@Override 
		    		public void onClick(DialogInterface dialog, int id) 
		    		{ 
			    			dialog.dismiss(); 
			    			activity.setResult( Activity.RESULT_CANCELED ); 
			    			activity.finish(); 
		    		} 
	    		}) 
	    .setNegativeButton( "Cancel", new DialogInterface.OnClickListener() 
	    { 
	    			@Override 
	    			public void onClick(DialogInterface dialog, int id) 
	    			{ 
		    	} 
	    }).show(); 
}

	/**
	 * Compares the shorter screen side in dp with 720. Example: an 800x1280 display at density 1
	 * gives 800, which is true; at density 2 it gives 400, which is false.
	 */
	public Boolean is10inch() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		float widthDp = Math.min(metrics.widthPixels / metrics.density, metrics.heightPixels
				/ metrics.density);
		return widthDp > 720;
	}
	/**
	 * True for screen layouts of size LARGE and above, that is large and xlarge.
	 */
	public boolean IsTablet() {
		return (getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	//canvas that doesnt support spen only handles simple sketching as opposed to the Spens abilities
	public void initialiseRawCanvas(){
		// Set again so callers of this method alone still get raw-mode branching.
		usingSpen = false;
		penServiceRcanvas = new PenServiceRcanvas(this,context);

		customCanvasHolder = (FrameLayout) findViewById(R.id.customCanvasHolder);
		// This is a local variable, not the field, so mCanvasContainer stays null on this path; it
		// is used only to hide the SDK container.
		RelativeLayout mCanvasContainer = (RelativeLayout)findViewById(R.id.canvas_container);
		mFillingBtn = (ImageView)findViewById(R.id.fillingBtn);
		mCanvasContainer.setVisibility(View.GONE);
		mFillingBtn.setVisibility(View.VISIBLE);
		// With mSCanvas null, the SDK-only handlers and getScaledBitmap must not run in this mode.
		mSCanvas = null;
		customCanvasHolder.setVisibility(View.VISIBLE);
		penServiceRcanvas.setModeBackToPen();
		setCanvasRect();
		if(!isNewObject) {
            // The canvas has no size before its first layout, so the existing image is loaded on
            // the first global layout pass. The listener removes itself first, which makes the
            // load happen once.
            penServiceRcanvas.rawCanvasView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                        penServiceRcanvas.rawCanvasView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    setForegroundImage(Editor.resizeImageToFitCanvasRect(tinydb.getImage(editingObjectsPath), getCanvasWidth(), getCanvasHeight()));
                }
            });
		}

	}


    /**
     * Runs on the main thread through AsyncJob, so it can be called from any thread; the toast is
     * centred.
     */
    public void toast(final String Text){
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast toast = Toast.makeText(context, Text, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });

    }

    public Drawable getAssetImage(Context context, String filename) throws IOException
    {
        AssetManager assets = context.getResources().getAssets();
        // Reads assets/drawable/<filename>.jpg; the stream is closed even when decoding throws.
        InputStream buffer = new BufferedInputStream((assets.open("drawable/" + filename + ".jpg")));
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(buffer);
        } finally {
            buffer.close();
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public float pixelsToDp(float px) {
        // Divides by densityDpi / 160. Example: at 320 dpi the factor is 2, so 100 px gives 50 dp.
        return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

}
