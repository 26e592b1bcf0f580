/*
 * Encodes a list of image files into an animated GIF off the calling thread and writes it to
 * savePath. Each frame is decoded, optionally scaled to preferedVidW by preferedVidH, optionally
 * stamped with a logo in its bottom-right corner, added to an AnimatedGifEncoder that writes into
 * an in-memory buffer, and then recycled. Progress goes to the registered GifBuildListener as a
 * percentage of frames done, with 100 sent once, after the file write. The size and logo fields
 * should be set before a build starts, since the worker thread reads them as it runs.
 */
package com.alroza.flipplanet.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.widget.Toast;

import com.alroza.toonhive.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GifBuilder {
	/**
	 * When true, buildGifFromFrames stamps the logo on each frame; buildGif never reads it.
	 */
	public boolean buildWithLogo = true;
	public boolean gifWithLogoBuilt = false;
	/**
	 * Zero means keep each frame's decoded size; only the width is tested, and the height is then
	 * used as given.
	 */
	public int preferedVidW = 0;
	public int preferedVidH = 0;
	public int preferedLogoWidth = 0;
	public int preferedLogoHeight = 0;
	
	int fps;
	public String videoPath;
	public String savePath;
	ArrayList<String> framePaths;
	Context context;
	
	public GifBuilder(Context context,String videoPath, int inputFps, String savePath)
	{
		this.videoPath = videoPath;
		fps = inputFps;
		this.savePath = savePath;
		this.context = context;
	}
	
	public GifBuilder(Context context, ArrayList<String> inputFrames, int inputFps, String savePath)
	{
		framePaths = inputFrames;
		
		fps = inputFps;
		this.savePath = savePath;
		this.context = context;
	}
	
	/**
	 * The work runs as an AsyncJob background job, so this returns at once; completion is known
	 * only from the final 100 progress update.
	 */
	public void buildGifFromFrames()
	{
		AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
			
			@Override
			public void doOnBackground() {
				int amountOfImages = framePaths.size();
				float percentDone=0;
				int counter =0;

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				
				AnimatedGifEncoder encoder = new AnimatedGifEncoder();
				encoder.setFrameRate(fps);
				encoder.start(bos);
				
				// Decoded once, shared by every frame, and recycled after the loop.
				Bitmap logoBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.toon_hive_logo);
				
				for (String imagePath : framePaths) 
				{
					Bitmap imageBm;
					if(preferedVidW!=0){
						imageBm = BitmapFactory.decodeFile(imagePath);
						Bitmap decodedBm = imageBm;
						imageBm = resizeBitmap(imageBm, preferedVidW, preferedVidH);
						// createScaledBitmap can return the same instance when the size already
						// matches, so the source is recycled only if a new bitmap came back.
						if(decodedBm != imageBm)
							recycleBitmap(decodedBm);
					}else{
						imageBm = BitmapFactory.decodeFile(imagePath);
					}
					
					
					if(buildWithLogo) {
						Bitmap frameBm = imageBm;
						imageBm = getLogoOverLayedBm(imageBm, logoBm); // rebind imageBm to the new image
						// The overlay is a new bitmap, so the plain frame can be freed now.
						recycleBitmap(frameBm);
					}
					
					encoder.addFrame(imageBm);
					// Each frame is freed right after the encoder gets it, before the next file is
					// decoded.
					recycleBitmap(imageBm);
					counter++;	
					
					// With 4 frames the third pass gives 3/4*100 = 75; the last gives 100, which
					// is held back so 100 is reported only after the file is written.
					percentDone = (((float)counter/(float)amountOfImages))*100;
					if(percentDone<100)
						onBuildProgressUpdated(percentDone);
					
				}
				recycleBitmap(logoBm);
				encoder.finish();
				
				saveByte(bos.toByteArray());
				
				if(buildWithLogo)
					gifWithLogoBuilt=true;
				
				onBuildProgressUpdated(100);
				
			}
		});
	}
	
	public void saveByte(byte[] _bytes, String path)
	{
		try {
			BufferedOutputStream _bos = new BufferedOutputStream(new FileOutputStream(this.savePath));
			_bos.write(_bytes);
			_bos.flush();
			_bos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The stream is closed even if the write fails; I/O errors are printed and swallowed, so
	 * callers cannot tell whether the file was written.
	 */
	public void saveByte(byte[] _bytes)
	{
		try {
			BufferedOutputStream _bos = new BufferedOutputStream(new FileOutputStream(this.savePath));
			try {
				_bos.write(_bytes);
				_bos.flush();
			} finally {
				_bos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same loop as buildGifFromFrames on a plain Thread, without the logo and with setRepeat(0),
	 * which makes the GIF loop forever.
	 */
	public void buildGif()
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				int amountOfImages = framePaths.size();
				float percentDone=0;
				int counter =0;

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				
				AnimatedGifEncoder encoder = new AnimatedGifEncoder();
				encoder.start(bos);
				encoder.setRepeat(0);
				encoder.setFrameRate(fps);
				
				for (String imagePath : framePaths) 
				{
					Bitmap imageBm;
					if(preferedVidW!=0){
						imageBm = BitmapFactory.decodeFile(imagePath);
						imageBm = resizeBitmap(imageBm, preferedVidW, preferedVidH);
					}else{
						imageBm = BitmapFactory.decodeFile(imagePath);
					}
					
					encoder.addFrame(imageBm);
					recycleBitmap(imageBm);
					counter++;	
					
					percentDone = (((float)counter/(float)amountOfImages))*100;
					if(percentDone<100)
						onBuildProgressUpdated(percentDone);
					
				}
				encoder.finish();
				
				// Unlike saveByte, this creates missing parent folders first.
				save(bos);
				
				onBuildProgressUpdated(100);
			}
			
		}).start();
		
	}
	
	private void save(ByteArrayOutputStream bos)
	{
		try {
			FileOutputStream fos=null;
			File file = new File(savePath);
			// make sure the folder that will hold the file exists
			File parent = file.getParentFile();
			if(parent != null && !parent.exists())
				parent.mkdirs();
			fos = new FileOutputStream(savePath);
			try {
				// Closing a ByteArrayOutputStream has no effect, so only closing fos matters here.
				bos.writeTo(fos);
				bos.flush();
				fos.flush();
			} finally {
				bos.close();
				fos.close();
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A 480x360 frame with a 100x50 logo gives left 380 and top 310; a logo larger than the frame
	 * gets negative offsets and is clipped by the canvas.
	 */
	public Bitmap getLogoOverLayedBm(Bitmap frameBitmap, Bitmap logoBitmap)
	{
		if(preferedLogoWidth!=0){
			logoBitmap = resizeBitmap(logoBitmap, preferedLogoWidth, preferedLogoHeight);
		}
		
		return mergeBitmaps(frameBitmap, logoBitmap, frameBitmap.getWidth()-logoBitmap.getWidth(), frameBitmap.getHeight()-logoBitmap.getHeight());
	}
	
	/**
	 * The output is a new ARGB_8888 bitmap owned by the caller; both inputs are left untouched.
	 */
	public Bitmap mergeBitmaps(Bitmap bottomBitmap, Bitmap topBitmap, int left, int top)
	{
		Bitmap combinedBitmap = Bitmap.createBitmap(bottomBitmap.getWidth(), bottomBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(combinedBitmap);
		
		canvas.drawBitmap(bottomBitmap, 0f, 0f, null);
		canvas.drawBitmap(topBitmap, left, top, null);
		
		return combinedBitmap;
	}

	/**
	 * filter false means nearest-neighbour sampling, so scaled frames keep hard pixel edges.
	 */
	public Bitmap resizeBitmap(Bitmap bitmap, int width, int height)
	{
		return Bitmap.createScaledBitmap(bitmap, width, height, false);
	}
	
	//free the bitmap's pixel memory, if there is a bitmap
	public void recycleBitmap(Bitmap bm)
	{
		if(bm != null)
		{
			bm.recycle();
		}	
	}
	
	/**
	 * Toasts must be shown on the main thread, so the call is posted there, letting the build
	 * threads use it.
	 */
	public void toast(final String theText)
	{		
		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
			
			@Override
			public void doInUIThread() {
				Toast.makeText(context, theText, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private GifBuildListener gifBuildListener;
	
	public void setOnGIFBuildListener(GifBuildListener listener) {
		gifBuildListener = listener;
	}
	
	/**
	 * Called on the build thread, not the main thread, so UI work inside it must be posted over.
	 */
	public interface GifBuildListener{
		public void onProgressUpdated(float progressPercent);
	}
	
	private void onBuildProgressUpdated(float progressPercent) {
		if(gifBuildListener!=null)
			gifBuildListener.onProgressUpdated(progressPercent);
	}
	
}
