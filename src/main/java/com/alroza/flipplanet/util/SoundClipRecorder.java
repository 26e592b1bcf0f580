/*
 * Records a fixed-length microphone take into a temporary WAV file, plays it back, and keeps the
 * mic and play buttons, a progress bar and two wave views in step with the current state. A mic
 * click starts a RecordingThread, a progress countdown and a delayed auto-stop. The thread streams
 * 16-bit PCM into a raw file and feeds the waveform view, then converts the raw file to WAV and
 * stores its path in customDsp.testSoundPath. The flags recording, testSoundPlaying,
 * appllingEffect and thisRecordingCancelled are shared by the click handlers, the delayed stop,
 * the player's completion callback and the recording thread. hideOrShowSoundWaveTest reads them to
 * pick which view is shown.
 */
package com.alroza.flipplanet.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.toonhive.R;
import com.example.hellojni.TypeCast;
import com.google.android.glass.sample.waveform.WaveformView;
import com.pheelicks.visualizer.VisualizerView;
import com.pheelicks.visualizer.renderer.LineRenderer;
import com.pheelicks.visualizer.renderer.Renderer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import simplesound.pcm.PcmAudioHelper;
import simplesound.pcm.WavAudioFormat;

public class SoundClipRecorder {

	/**
	 * Sample rate in Hz used both to open AudioRecord and to write the WAV header in
	 * convertRawToWav; the two must match or the saved clip plays at the wrong speed.
	 */
	private static final int SAMPLING_RATE = 44100;

	/**
	 * Size in bytes from AudioRecord.getMinBufferSize; it sets how much each read in the recording
	 * loop asks for.
	 */
	private int mBufferSize;
	private RecordingThread mRecordingThread;
	/**
	 * Holds mBufferSize / 2 shorts, so one full read fills mBufferSize bytes; for example a
	 * 3528-byte minimum gives 1764 samples per read.
	 */
	private short[] mAudioBuffer;
	private byte[] audioBufferByte;
	private String mDecibelFormat;
	String recordedSoundPath, originalModSoundPath, originalTestSoundPath;
	/**
	 * Length of every take in milliseconds; it drives the progress bar maximum, the countdown and
	 * the delayed auto-stop, so 7000 gives seven-second takes.
	 */
	int recordDurationMili = 7000;
	Context context;
	TinyDB tinydb;
	/**
	 * Incremented once per started take and captured by that take's delayed stop, which acts only
	 * while the two numbers still match.
	 */
	int recordSessionCount;
	/**
	 * 1 while the test sound plays through the visualizer, 0 otherwise; the completion callback
	 * disables the visualizer only when it is 1.
	 */
	int activeWave;
	boolean waveViewShowing, thisRecordingCancelled, recording, testSoundPlaying, 
	moddedSoundPlaying, newModedSoundCreated, newTestSoundCreated, appllingEffect;

	TypeCast typeCastNative;

	MediaPlayer mediaPlayer;
	public DuckyDspObj customDsp;

	ImageButton playRecBtn, micBtn, doneEditBtn;
	WaveformView recWaveFormView;
	VisualizerView visualizerView;
	ProgressBar pb;

	public SoundClipRecorder(ImageButton micBtn, ImageButton playRecBtn,
			ImageButton doneEditBtn,  WaveformView recWaveFormView, VisualizerView visualizerView,
			ProgressBar pb, Context context){
		this.micBtn = micBtn;
		this.playRecBtn = playRecBtn;
		this.doneEditBtn = doneEditBtn;
		this.recWaveFormView = recWaveFormView;
		this.visualizerView = visualizerView;
		this.pb = pb;
		this.context = context;
		tinydb = new TinyDB(context);
		originalModSoundPath = "";
		originalTestSoundPath = "";

		recordSessionCount = 0;
		activeWave = 0;

		waveViewShowing = false;
		thisRecordingCancelled = false;
		recording = false;
		testSoundPlaying = false;
		newModedSoundCreated = false;
		newTestSoundCreated = false;
		customDsp = new DuckyDspObj();
		customDsp.creatorName = "dummyUsername";//todo: finish this. make a getUsername method
		customDsp.origin = DuckyDspObj.MY_CREATED;

		mBufferSize = AudioRecord.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		mAudioBuffer = new short[mBufferSize / 2];
		audioBufferByte = new byte[mBufferSize];
		mDecibelFormat = "%1$.1f dB";
		typeCastNative = new TypeCast();

		// Play stays disabled until the first take starts, because the mic click is what enables
		// it.
		playRecBtn.setEnabled(false);
		setListeners();
	}

	//setListeners have public as its access modifier in case
	//i want other classes to access it and set it as well
	public void setListeners(){

		// Ignored while a sound plays or an effect is applied. When idle it starts a take; when
		// recording it sets thisRecordingCancelled before stopRecording, because stopRunning
		// copies that flag into the thread, which then discards the new WAV.
		micBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//now user can only modify one layer at a time.
				//so all layer sound must be stoped.
				if(!testSoundPlaying && !appllingEffect){

					if(!recording){
						playRecBtn.setEnabled(true);
						doneEditBtn.setEnabled(false);
						playRecBtn.setImageResource(R.drawable.ic_action_stop_32);
						startRecording();
						// The count must rise before the auto-stop is scheduled so the runnable
						// captures this take's number.
						recordSessionCount++;
						//the following method will stop recording after recordDurationMili
						waitfroAudioRecordingThenCloseRecorder(recordDurationMili, recordSessionCount);
						hideOrShowSoundWaveTest();
					}else if (recording){
						thisRecordingCancelled = true;
						stopRecording();
						hideOrShowSoundWaveTest();
					}

				}
			}});

		// Checked in order: effect in progress, recording, idle, playing. Stopping a take here
		// leaves thisRecordingCancelled false, so the take is kept, and its pending auto-stop
		// still fires later and enables doneEditBtn.
		playRecBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(appllingEffect){
					toast("please wait..");
				}else if(recording){
					stopRecording();
					hideOrShowSoundWaveTest();
				}else if(!testSoundPlaying){
					try{
						playRecBtn.setImageResource(R.drawable.ic_action_stop_32);
					}catch(Exception ex){}

					playSound(customDsp.testSoundPath);
					// playSound leaves mediaPlayer null when prepare fails; stopSound then only
					// restores the play icon and releases the visualizer.
					if(mediaPlayer == null){
						stopSound();
						return;
					}
					// The visualizer is linked only after the player has started, since it
					// attaches to that player instance.
					visualizerView.link(mediaPlayer);
					addLineRenderer(visualizerView);

					notifyUserIfVolumeIsOff();
					hideOrShowSoundWaveTest();
					activeWave = 1;//test sound
				}else {
					//stop whatever sound is playing
					boolean isItModded = moddedSoundPlaying;
					stopSound();
					hideOrShowSoundWaveTest();
				}

			}});

	}

	/**
	 * The cancel flag is reset here so a cancel from an earlier take does not carry over into this
	 * one.
	 */
	public void startRecording(){

		startProgressBar();
		mRecordingThread = new RecordingThread();
		mRecordingThread.start();

		recording = true;
		thisRecordingCancelled = false;
	}

	/**
	 * Only signals the thread. Writing, WAV conversion and the testSoundPath update finish later
	 * on the recording thread.
	 */
	public void stopRecording() {
		if (mRecordingThread != null) {
			mRecordingThread.stopRunning();
			mRecordingThread = null;
		}

		recording = false;
	}

	/**
	 * Ticks every 200 ms and shows elapsed time; with 7000 ms total and 4800 ms left the bar is
	 * set to 2200. The animated overload exists only from API 24.
	 */
	public void startProgressBar(){

		pb.setMax(recordDurationMili);
		new CountDownTimer(recordDurationMili, 200) {

			public void onTick(long millisUntilFinished) {
				if(Build.VERSION.SDK_INT >= 24){
					pb.setProgress((int) (recordDurationMili - millisUntilFinished), true);
				}else{
					pb.setProgress((int) (recordDurationMili - millisUntilFinished));
				}
			}

			public void onFinish() {
				if(Build.VERSION.SDK_INT >= 24){
					pb.setProgress(recordDurationMili, true);
				}else{
					pb.setProgress(recordDurationMili);
				}
			}
		}.start();
	}

	/**
	 * A player that is still playing is stopped and released before a new one replaces it.
	 * testSoundPlaying is set only after a successful start.
	 */
	public void playSound(String path){

		if(mediaPlayer != null) {
			try{
				if(mediaPlayer.isPlaying()){
					stopSound();//stop any existing soundPlay
				}
			}catch(Exception ex){}
		}

		mediaPlayer = new MediaPlayer();
		boolean prepared = false;
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			prepared = true;
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			//if setDataSource before and the connection not closed then u will get this error
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// When prepare failed above the player is released and left null instead of started.
		if(!prepared){
			mediaPlayer.release();
			mediaPlayer = null;
			return;
		}
		mediaPlayer.start();
		testSoundPlaying = true;


		// On natural end the player is released and nulled, the flags are cleared, the visualizer
		// is turned off when activeWave is 1, and the play icon comes back.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				mediaPlayer = null;
				hideOrShowSoundWaveTest();

				testSoundPlaying = false;
				moddedSoundPlaying = false;

				if(activeWave == 0){
				}else if(activeWave == 1){
					visualizerView.mVisualizer.setEnabled(false);
				}else{
				}

				activeWave = 0;
				playRecBtn.setImageResource(R.drawable.ic_action_play_32);
				try{
					visualizerView.release();
				}catch(Exception ex){}
			}
		});

	}

	/**
	 * The icon reset and visualizer release run even when no player exists, so this also serves as
	 * a plain UI reset.
	 */
	public void stopSound() {
		if(mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			testSoundPlaying = false;
			moddedSoundPlaying = false;
			activeWave = 0;
		}
		try{
			playRecBtn.setImageResource(R.drawable.ic_action_play_32);
			visualizerView.release();
		}catch(Exception ex){}
	}

	/**
	 * Both paints share the same translucent colour; the flash paint is five times thicker than
	 * the base line.
	 */
	private void addLineRenderer(VisualizerView visualizerView) {
		Paint linePaint = new Paint();
		linePaint.setStrokeWidth(1f);
		linePaint.setAntiAlias(true);
		linePaint.setColor(Color.argb(188, 45, 166, 203));

		Paint lineFlashPaint = new Paint();
		lineFlashPaint.setStrokeWidth(5f);
		lineFlashPaint.setAntiAlias(true);
		lineFlashPaint.setColor(Color.argb(188, 45, 166, 203));
		Renderer lineRenderer = new LineRenderer(linePaint, lineFlashPaint, true);
		visualizerView.addRenderer(lineRenderer);
	}

	/**
	 * Posts to a Handler on the calling thread. The stop runs only if the take was not cancelled
	 * and no newer take began: if take 3 is cancelled and take 4 starts within the delay, take 3's
	 * timer sees count 4 and does nothing.
	 */
	public void waitfroAudioRecordingThenCloseRecorder(int millsUntilFinish, final int recordSession){
		Runnable r = new Runnable() {
			public void run() {
				if(!thisRecordingCancelled && 
						recordSession == recordSessionCount){

					stopRecording();
					playRecBtn.setEnabled(true);
					doneEditBtn.setEnabled(true);
					YoYo.with(Techniques.Bounce).duration(370).playOn(playRecBtn);
					hideOrShowSoundWaveTest();
				}
			}
		};
		new Handler().postDelayed(r, millsUntilFinish);
	}

	/**
	 * A recording shows the waveform view and a cancel icon on the mic button; every other state
	 * shows the visualizer and the mic icon.
	 */
	public void hideOrShowSoundWaveTest(){

		if(recording){
			micBtn.setImageResource(R.drawable.ic_action_cancel);
			recWaveFormView.setVisibility(View.VISIBLE);
			visualizerView.setVisibility(View.GONE);
		}else if(testSoundPlaying){
			micBtn.setImageResource(R.drawable.ic_action_mic_32);
			recWaveFormView.setVisibility(View.GONE);
			visualizerView.setVisibility(View.VISIBLE);
		}else{
			micBtn.setImageResource(R.drawable.ic_action_mic_32);
			recWaveFormView.setVisibility(View.GONE);
			visualizerView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The volume is read on a background job; toast moves the message onto the main thread.
	 */
	public void notifyUserIfVolumeIsOff() {
		AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
			@Override
			public void doOnBackground() {
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				int volumeLevel= am.getStreamVolume(AudioManager.STREAM_MUSIC);

				if(volumeLevel < 1){
					toast("Please turn the volume up");
				}

			}});

	}

	/**
	 * Returns the first lenght characters of a random UUID string; 8 yields its first hex group,
	 * and anything above the 36-character string length throws.
	 */
	public String getRandomSring(int lenght){
		UUID uuid = UUID.randomUUID();
		String randomUUIDString = uuid.toString().substring(0, lenght);
		return randomUUIDString;
	}

	/**
	 * Builds a path under external storage and creates missing directories. A creation failure is
	 * only logged and the path is still returned.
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
	 * Runs one take from start to finish. It is created fresh per take and is driven only by
	 * stopRunning from the main thread.
	 */
	private class RecordingThread extends Thread {

		/**
		 * Read and written only through synchronized methods so the stop from the main thread is
		 * seen by the loop.
		 */
		private boolean mShouldContinue = true;
		private boolean mCancelled = false;

		String fileName_raw = "", fileName_wav = "";

		public void run()
		{
			Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

			// Opens a mono 16-bit stream, matching the mono WAV format used in convertRawToWav.
			AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					SAMPLING_RATE,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					mBufferSize);
			setupRawDataDirectory();
			setupWavDataDirectory();
			// The WAV path is published before capture starts, although the file exists only after
			// conversion.
			recordedSoundPath = fileName_wav;
			// A null stream here ends the take before capture starts.
			FileOutputStream fos = prepareWriting(fileName_raw);
			if(fos == null){
				audioRecord.release();
				return;
			}

			audioRecord.startRecording();
			//Our little lock
			ReentrantLock mutex = new ReentrantLock(true);
			// Each pass reads one buffer, appends it to the raw file and pushes it to the waveform
			// view; the stop flag is checked only between reads.
			while(shouldContinue()) {

				mutex.lock();
				//Reading data
				int bufferReadResult = audioRecord.read(mAudioBuffer, 0,
						mBufferSize / 2);

				write(fos);

				recWaveFormView.updateAudioData(mAudioBuffer);
				updateDecibelLevel();
				mutex.unlock();

			}

			// The recorder is released and the file closed before conversion so the raw file is
			// complete when it is read.
			audioRecord.stop();
			audioRecord.release();

			finishWriting(fos);
			
			//must wait for recording t end.
			convertRawToWav();
			//process has finished.
			//take final action
			if(mCancelled){
				//delete  this media in the media directory
				tinydb.deleteImage(fileName_wav);
			}else{
				// The previous test sound is handed to deleteImage only if it is non-empty and
				// differs from originalTestSoundPath, so the sound present before editing is kept.
				String oldPath = customDsp.testSoundPath;

				if(!oldPath.equals("") && 
						!originalTestSoundPath.equals(oldPath)){

					//delete the old testSound media
					tinydb.deleteImage(oldPath);
				}

				customDsp.testSoundPath = fileName_wav;
				customDsp.testSoundIsModed = false;

				newTestSoundCreated = true;

				// run() is on the recording thread, so the icon change is posted to the main
				// thread.
				AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
					@Override
					public void doInUIThread() {
						playRecBtn.setImageResource(R.drawable.ic_action_play_32);
					}});
			}

		}

		/**
		 * Packs samples little-endian, low byte first: 0x1234 becomes 0x34, 0x12 and -1 becomes
		 * 0xFF, 0xFF.
		 */
		public byte[] ShortToByte(short[] input)
		{
			int index;
			int iterations = input.length;
			int TotalBytes = input.length * 2;
			byte[] buffer = new byte[TotalBytes];
			int pos = 0;
			for (index = 0; index != iterations; ++index)
			{
				buffer[pos] = (byte) (input[index] & 0x00FF);
				buffer[pos+1] = (byte) ((input[index] & 0xFF00) >> 8);
				pos += 2;
			}
			return buffer;
		}

		/**
		 * The raw and WAV files get separate random 8-character names in the same temporary
		 * folder.
		 */
		private void setupRawDataDirectory() {
			String tempAudioLayerName = "AudioLayer"+getRandomSring(8)+".raw";
			String audioLayerPath = setupAudioFolder(".ToonHive/Temp/SoundClipRecording", tempAudioLayerName);
			fileName_raw = audioLayerPath;

		}
		private void setupWavDataDirectory() {
			String tempAudioLayerName = "AudioLayer"+getRandomSring(8)+".wav";
			String audioLayerPath = setupAudioFolder(".ToonHive/Temp/SoundClipRecording", tempAudioLayerName);
			fileName_wav = audioLayerPath;

		}
		/**
		 * Returns silently if no raw file was written. An old WAV is removed first, and the raw
		 * file is deleted only after a successful conversion.
		 */
		private void convertRawToWav(){
			File inputFile = new File(fileName_raw);
			if(!inputFile.exists())
				return;

			File outputFile = new File(fileName_wav);

			if(outputFile.exists()){

				outputFile.delete();
			}

			try {
				PcmAudioHelper.convertRawToWav(WavAudioFormat.mono16Bit(SAMPLING_RATE), inputFile, outputFile);
				inputFile.delete(); //delete the raw file
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		private void finishWriting(FileOutputStream rec){

			try {
				rec.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


		/**
		 * Converts the whole shared buffer through typeCastNative.shortToByte and appends it;
		 * write errors are printed and the loop carries on.
		 */
		private void write(FileOutputStream rec){

			try {
				rec.write(typeCastNative.shortToByte(mAudioBuffer));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		/**
		 * Deletes any old file, then opens in append mode. It returns null if the file cannot be
		 * opened, and run() stops before capture in that case.
		 */
		private FileOutputStream prepareWriting(String path){
			//Instantiating a file object
			File recordedData = new File(path);
			//deleting previous file if it exists
			if(recordedData.exists())
				recordedData.delete();
			FileOutputStream rec = null;
			//instantiating the FileOutputStream with the file object
			try {
				rec = new FileOutputStream(path,true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return rec;
		}
		private synchronized boolean shouldContinue() {
			return mShouldContinue;
		}

		/**
		 * Captures the cancel flag at stop time; a later change to thisRecordingCancelled does not
		 * affect this take.
		 */
		public synchronized void stopRunning() {
			mCancelled = thisRecordingCancelled;
			mShouldContinue = false;
		}

		/**
		 * Dividing by 32768 maps each sample into [-1, 1); a constant 16384 gives an RMS of 0.5.
		 */
		private void updateDecibelLevel() {
			// Calculate the root mean square

			double squareSum = 0;
			for (short mAudioBuffer1 : mAudioBuffer) {
				double sample = mAudioBuffer1 / 32768.0;
				squareSum += sample * sample;
			}
			double rootMeanSquare = Math.sqrt(squareSum / mAudioBuffer.length);
			Math.log10(rootMeanSquare);
		}
	}


	public void toast(final String theText){
		//need to be on the main thread, this method might be called on background thread

		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
			@Override
			public void doInUIThread() {
				Toast toast = Toast.makeText(context, theText, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}});
	}

}
