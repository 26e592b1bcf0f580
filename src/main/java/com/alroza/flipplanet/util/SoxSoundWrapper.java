/*
 * Wraps SoxController calls that build audio files on external storage. It pastes clips at time
 * offsets into a target sound by padding each clip with leading silence and mixing, and it also
 * converts channel counts and trims. Each operation creates its own SoxController with a callback
 * that ignores shell output. Errors are printed rather than thrown, so callers can only tell
 * failure by whether output files exist. pasteClips and increaseAudioChannels stage their work in
 * files under .ToonHive/Temp and write the result to the caller's path.
 */
package com.alroza.flipplanet.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.alroza.flipplanet.AudioEditor;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.sourceforge.sox.SoxController;

import org.ffmpeg.android.ShellUtils;

public class SoxSoundWrapper {

	Context mContext;
	ArrayList<String> soundsToMix;
	String tempRecievingSound = "", finalDeliveryPath;
	/**
	 * Never reset, so padded clip names keep increasing across calls on one instance.
	 */
	int clipCounter = 0;

	public SoxSoundWrapper(Context context){
		mContext = context;
		
	}
	//the clip to be pasted. target sound
	public void pasteClips(ArrayList<AudioEditor.ClipsAndTime> clips, 
			String finalDeliveryPath, double audioLenght){
		// The target is copied first so the mix can read the original while writing to the same
		// path. A copy whose length differs aborts the paste, and each clip is padded by its time
		// before mixing.
		this.finalDeliveryPath = finalDeliveryPath;
		
		tempRecievingSound = setupAudioFolder(".ToonHive/Temp", "tempRecievingSound.wav");
		// A stale copy is removed so the existence and length check reflects this copy only.
		new File(tempRecievingSound).delete();
		copyAndPasteFile(finalDeliveryPath, tempRecievingSound);//copy the file to temp dir
		File tempCopy = new File(tempRecievingSound);
		if (!tempCopy.exists() || tempCopy.length() != new File(finalDeliveryPath).length())
			return;

		soundsToMix = new ArrayList<String>();
		soundsToMix.add(tempRecievingSound);
		for(AudioEditor.ClipsAndTime cat : clips){

			clipCounter++;
			//copy the clip to here
			String getTempClip = setupAudioFolder(".ToonHive/Temp", "paddedAudioClip"+clipCounter+".wav");
			new File(getTempClip).delete();
			addSpaceToBeginingOfAudio(cat.soundPath, cat.time, getTempClip);
			// Only clips whose padded file was produced are mixed, because a failed pad deletes
			// its output.
			if (new File(getTempClip).exists())
				soundsToMix.add(getTempClip);
		}

		// Half a second is added to a given length; -1 is passed on unchanged.
		if(audioLenght != -1)
			mixSounds(soundsToMix, this.finalDeliveryPath, audioLenght + 0.5);
		else
			mixSounds(soundsToMix, this.finalDeliveryPath, audioLenght);
	}
	

	public void increaseAudioChannels(String inputPath, int channelNumber){
		this.finalDeliveryPath = inputPath;
		
		// The conversion writes to a temp file, which is then copied over the input path.
		String modedChanelSound = setupAudioFolder(".ToonHive/Temp", "tempModedChanelSound.wav");
		//create Temp file first
		increaseChannels(inputPath, channelNumber, modedChanelSound);
		//copy the modedSound back to the REAL dir.
		copyAndPasteFile(modedChanelSound, this.finalDeliveryPath);
	}
	public void addSpaceToBeginingOfAudio(String inputPath, double secondsToPad, String outputPath){

		ShellUtils.ShellCallback sc = new ShellUtils.ShellCallback(){

			@Override
			public void shellOut(String shellLine) {

			}

			@Override
			public void processComplete(int exitValue) {

			}};
		SoxController sox = null;
		try {
			sox = new SoxController(mContext, sc);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			sox.padBeginingOfAudio(inputPath, outputPath, secondsToPad);
		} catch (Exception e) {
			e.printStackTrace();
			// Deleting the output on failure lets pasteClips skip this clip.
			new File(outputPath).delete();
		}
	}


	public void mixSounds(ArrayList<String> inputPaths, String outputPath, double levelSetting){

		ShellUtils.ShellCallback sc = new ShellUtils.ShellCallback(){

			@Override
			public void shellOut(String shellLine) {

			}

			@Override
			public void processComplete(int exitValue) {

			}};
		SoxController sox = null;
		try {
			sox = new SoxController(mContext, sc);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			sox.combineMix(inputPaths, outputPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void trimAudioAndSave(String inputPath, String outputPath, 
			double startTime, double endTimeIfNeg_IsDuration){

		ShellUtils.ShellCallback sc = new ShellUtils.ShellCallback(){

			@Override
			public void shellOut(String shellLine) {

			}

			@Override
			public void processComplete(int exitValue) {

			}};
			SoxController sox = null;
			try {
				sox = new SoxController(mContext, sc);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				sox.trimAudio2(inputPath, startTime, endTimeIfNeg_IsDuration, false, outputPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	private void increaseChannels(String inputPath, int channelNumber, String outputPath){

		ShellUtils.ShellCallback sc = new ShellUtils.ShellCallback(){

			@Override
			public void shellOut(String shellLine) {

			}

			@Override
			public void processComplete(int exitValue) {

			}};
		SoxController sox = null;
		try {
			sox = new SoxController(mContext, sc);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A stale output is removed first so an old file is not taken as this run's result.
		new File(outputPath).delete();
		try {
			sox.convertMonoToStereo(inputPath, channelNumber, outputPath);//input 2 for stereo, input 1 for mono
		} catch (Exception e) {
			e.printStackTrace();
			new File(outputPath).delete();
		}
	}


	
	public void toast(final String message){
		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
			@Override
			public void doInUIThread() {
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			}});

	}
	/**
	 * Same path building as the recorder's helper: missing directories are created, failures are
	 * only logged, and the path is always returned.
	 */
	public String setupAudioFolder(String fileLocation,String fileName) {

		File sampleDir = null;
		File sdcard = Environment.getExternalStorageDirectory();

		sampleDir = new File(sdcard, fileLocation);
		// check if the directory exist
		// if not, create it
		if (!sampleDir.exists()) {

			boolean result = sampleDir.mkdirs();
			if (!result) {
				Log.e("While creatingsave path", "Default Save Path Creation Error");
			}
		}

		String audioPath = sampleDir.getPath() + "/"+fileName;

		return audioPath;
	}
	/**
	 * Copies in 1 KB chunks and overwrites the destination. If the source cannot be opened, the
	 * destination is never opened and stays unchanged.
	 */
	public static void copyAndPasteFile(String oldLocation, String newLocation){
		InputStream in = null;
		OutputStream out = null;
		File n = new File(oldLocation);
		File nf = new File(newLocation);
		try {
			in = new FileInputStream(n);
			out = new FileOutputStream(nf);

			byte[] buf = new byte[1024];
			int len;
			// Stopping on a read of 0 or less ends the copy at end of file; streams are closed
			// in the finally block if an exception is thrown.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * Null-tolerant close used in finally. Closing a stream that was already closed in the try
	 * block does no harm.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
