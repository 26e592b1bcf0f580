/*
 * Drives a record-and-play-back control: the mic button starts a background thread that streams
 * microphone PCM into a raw file and the waveform view, then converts it to WAV and stores it as
 * customDsp.testSoundPath. The play button either stops a recording or plays that path through
 * MediaPlayer, with a visualizer attached. A recording ends on cancel, on a play-button press, or
 * when a delayed Handler task fires after recordDurationMili. Flags shared by the click handlers,
 * the delayed task and the thread (recording, testSoundPlaying, appllingEffect,
 * thisRecordingCancelled) decide what each press does. hideOrShowSoundWaveTest is called after
 * each state change to bring icons and views in line with those flags.
 */
package com.alroza.flipplanet.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.alroza.flipplanet.Editor;
import com.alroza.flipplanet.util.AsyncJob.OnBackgroundJob;
import com.alroza.flipplanet.util.AsyncJob.OnMainThreadJob;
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

public class DuckyRecorder {
	
    Context context;
	Editor editor;
	TinyDB tinydb;

	ImageButton playRecBtn;
	ImageButton micBtn;
	ImageButton doneEditBtn;
	
	WaveformView recWaveFormView;
	private String mDecibelFormat;
	
	VisualizerView visualizerView;
	MediaPlayer mediaPlayer;
	
	/**
	 * Maximum recording length in milliseconds, taken from the toon's maxAnimTime in seconds (for
	 * example, 10 becomes 10000). Both the progress bar and the auto-stop timeout use it.
	 */
	int recordDurationMili;
	ProgressBar pb;
	
	private static final int SAMPLING_RATE = 44100;
    private int mBufferSize;
    
    private short[] mAudioBuffer;
    private byte[] audioBufferByte;
    String originalModSoundPath;
    /**
     * The recording thread never deletes a test sound whose path equals this one when it replaces
     * customDsp.testSoundPath.
     */
    String originalTestSoundPath;
    TypeCast typeCastNative;

    public DuckyDspObj customDsp;
    private RecordingThread mRecordingThread;
    private CountDownTimer progressTimer;
    int recordSessionCount;// a unique number is needed for every recording instance
		    
	/**
	 * 0 when nothing is playing; the play button sets it to 1, and only then does playback
	 * completion disable the visualizer.
	 */
	int activeWave;
	boolean waveViewShowing;
	boolean thisRecordingCancelled;
	boolean moddedSoundPlaying;
	boolean recording;
	boolean testSoundPlaying;
	/**
	 * While true, mic presses are ignored and play presses only show a wait toast.
	 */
	boolean appllingEffect;
	
	boolean newModedSoundCreated;
	boolean newTestSoundCreated;
	
	/**
	 * Written by the recording thread before capture starts, so it names the WAV target even while
	 * the recording is still in progress.
	 */
	String recordedSoundPath;
	
	
	public DuckyRecorder(ImageButton _micBtn,ImageButton _playRecBtn,ImageButton _doneEditBtn,
			WaveformView _recWaveFormView,VisualizerView _visualizerView,ProgressBar _pb,
			Context _context,Editor _editor){
		
		micBtn = _micBtn;
		playRecBtn = _playRecBtn;
		doneEditBtn = _doneEditBtn;
		recWaveFormView  = _recWaveFormView;
		visualizerView  = _visualizerView;
		pb = _pb;
		context = _context;
		editor = _editor;
		tinydb = new TinyDB(_context);
		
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
		customDsp.creatorName = "dummyUsername";
		customDsp.origin = DuckyDspObj.MY_CREATED;
		
		recordDurationMili = editor.toonO.maxAnimTime * 1000;
   		// Returns a size in bytes, and that size is also passed to the AudioRecord constructor in
   		// the recording thread.
   		mBufferSize = AudioRecord.getMinBufferSize(SAMPLING_RATE,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		// Holds half as many shorts as the byte count, because each 16-bit sample takes two bytes.
		mAudioBuffer = new short[mBufferSize / 2];
		audioBufferByte = new byte[mBufferSize];
		mDecibelFormat = "%1$.1f dB";
		
		typeCastNative = new TypeCast();
		// Stays disabled until the first mic press, which enables it as the stop control.
		playRecBtn.setEnabled(false);
		setListeners();
	}
	
	public void setListeners(){
		micBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0) {
            	// Mic presses are ignored while a sound is playing or an effect is being applied.
            	if(testSoundPlaying==false && appllingEffect==false){
            		if(recording==false){
            			playRecBtn.setEnabled(true);
            			doneEditBtn.setEnabled(false);
            			playRecBtn.setImageResource(R.drawable.ic_action_stop_32);
            			startRecording();
            			
            			// Incremented after the start and passed to the timeout, so an earlier
            			// session's timeout cannot stop a later recording. For example, if session
            			// 3 is cancelled and session 4 starts, the session-3 task sees 3 != 4 and
            			// does nothing. The cancel flag alone would not be enough, because
            			// startRecording resets it.
            			recordSessionCount++;

            			waitfroAudioRecordingThenCloseRecorder(recordDurationMili,recordSessionCount);

                	    hideOrShowSoundWaveTest();
            		}else if(recording==true){
            			// This flag is set before stopping. stopRecording hands it to the recording
            			// thread, which checks it after the loop ends to decide whether to delete
            			// the file it just wrote.
            			thisRecordingCancelled = true;
                   	    stopRecording(); // -- cancel the recording
                   	    hideOrShowSoundWaveTest();
            		}
            	}
            	
            }
		});
		
		playRecBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view){
				if(appllingEffect){
					toast("please wait..");
					return;
				}
				
				// Stopping here leaves thisRecordingCancelled false, so the thread keeps the file.
				// The pending timeout still fires later with a matching session, and it is what
				// re-enables the done button.
				if(recording==true){
                	
               	    stopRecording(); // -- stop the recording
               	    hideOrShowSoundWaveTest();
                	    
				}else if(testSoundPlaying==false){
					
					try {
						playRecBtn.setImageResource(R.drawable.ic_action_stop_32);
						
					} catch (Exception e) {}
					
					playSound(customDsp.testSoundPath);
					// playSound leaves mediaPlayer null when preparing fails; stopSound then
					// restores the play icon.
					if(mediaPlayer == null){
						stopSound();
						return;
					}
					visualizerView.link(mediaPlayer);
					addLineRenderer(visualizerView);
					
                	notifyUserIfVolumeIsOff();
                	
                	hideOrShowSoundWaveTest();
					
					// Tells the completion listener that this playback owns the visualizer link.
					activeWave = 1;
					
				}//testSoundPlaying
				else{
					if(moddedSoundPlaying==true){
						
						stopSound();
						hideOrShowSoundWaveTest();
						
					}else{
						
						stopSound();
						hideOrShowSoundWaveTest();
						
					}
				}
				
			}
		});
		
	}
	
	public void startRecording() {
		
		startProgressBar();
	    // The thread starts before the flags change, so recording becomes true just after capture
	    // may already have begun.
	    mRecordingThread = new RecordingThread();
        mRecordingThread.start();
        recording = true;
        // Reset so that an earlier cancel does not mark this recording for deletion.
        thisRecordingCancelled = false;
        
    }
	
	
	public void stopRecording() {
        if (mRecordingThread != null) {
        	// The cancel flag is copied to the thread before it is told to stop, so the thread
        	// reads the right value when its loop exits. Conversion and deletion then finish on
        	// that thread after this method returns.
        	mRecordingThread.cancelled = thisRecordingCancelled;
        	mRecordingThread.stopRunning();
           	// Dropping the reference makes a second call only cancel the timer and clear the flag.
           	mRecordingThread = null;
           	
        }
        if (progressTimer != null) {
        	progressTimer.cancel();
        }
        recording = false;
	}
	
	public void  startProgressBar()
    {
        pb.setMax(recordDurationMili);
        if (progressTimer != null) {
        	progressTimer.cancel();
        }
        // Ticks every 200 ms and shows elapsed time as total minus remaining; with 10000 total and
        // 7400 remaining the bar shows 2600.
        progressTimer = new CountDownTimer(recordDurationMili, 200)
        {
        	@Override
            public void onTick(long millisUntilFinished)
            {
        		// The two-argument setProgress overload, which animates the change, exists only
        		// from API 24.
        		if (Build.VERSION.SDK_INT >= 24) {
            		pb.setProgress((int) (recordDurationMili - millisUntilFinished),true);
            		}
            		else {
            		pb.setProgress((int) (recordDurationMili - millisUntilFinished));
            		}

            }

            @Override
            public void onFinish()
            {
            	if (Build.VERSION.SDK_INT >= 24) {
            		pb.setProgress(recordDurationMili,true);
            		}
            		else {
            		pb.setProgress(recordDurationMili);
            		}
            }
        }.start();
    }
	
	public void playSound(String url)
    {
		
    	// A player that is still playing is stopped and released before being replaced.
    	if (mediaPlayer!=null){
            try{
	    	    if (mediaPlayer.isPlaying()) {
	    	         stopSound();
	    	    }
            }catch(Exception e){}
    	}

        mediaPlayer = new MediaPlayer();
        boolean prepared = false;
   	try {
   	       
	    mediaPlayer.setDataSource(url);
	    mediaPlayer.prepare();
	    prepared = true;
   	 
   	} catch (IllegalArgumentException e) {
   	    e.printStackTrace();
   	} catch (SecurityException e) {
   	    e.printStackTrace();
   	} catch (IllegalStateException e) {
   	    e.printStackTrace();
   	} catch (IOException e) {
   	    e.printStackTrace();
   	}
        // When setDataSource or prepare failed above the player is released and left null instead of started.
        if(!prepared){
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }

        mediaPlayer.start();
         testSoundPlaying = true;
        mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            	// The finished player is released and cleared here, so stopSound later sees null
            	// and skips stop/release.
            	mp.release();
            	mediaPlayer = null;
            	hideOrShowSoundWaveTest();
                testSoundPlaying = false;
                moddedSoundPlaying = false;
                
                // The visualizer is disabled only for playback started by the play button
                // (activeWave 1).
                if(activeWave!=0 && activeWave==1){
                	visualizerView.mVisualizer.setEnabled(false);
                }
                
                else if (activeWave!=0 && activeWave==2){
                	
                }
                
            	activeWave = 0;
            	
            	playRecBtn.setImageResource(R.drawable.ic_action_play_32);
            	
                try {
                
                	// Exceptions from releasing the visualizer are swallowed, so completion always
                	// finishes.
                	visualizerView.release();

                } catch (Exception e) {}
                
             				
            }

            });
    }

    public void stopSound()

    {
  	  
        // Flags are reset only when a player existed; the icon reset and visualizer release below
        // run in every case, with any exception ignored.
        if (mediaPlayer != null) {
	    mediaPlayer.stop();
	    mediaPlayer.release();
	    mediaPlayer = null;
            testSoundPlaying = false;
            moddedSoundPlaying = false;
            activeWave = 0;
        }
        try {
        	playRecBtn.setImageResource(R.drawable.ic_action_play_32);
        	
			visualizerView.release();
			
        } catch (Exception e) {}
    }

    
    private void addLineRenderer(VisualizerView _v) {

        // Two paints share one colour; the normal line is 1 px wide and the flash line is 5 px.
        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(1f);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.argb(188, 45, 166, 203));

        Paint lineFlashPaint = new Paint();
        lineFlashPaint.setStrokeWidth(5f);
        lineFlashPaint.setAntiAlias(true);
        lineFlashPaint.setColor(Color.argb(188, 45, 166, 203));
        Renderer lineRenderer = new LineRenderer(linePaint, lineFlashPaint, true);
        _v.addRenderer(lineRenderer);
    }
    
    public void  waitfroAudioRecordingThenCloseRecorder(int delayMillis,final int sessionCount){
    	
		// Runs once after the delay. It acts only when this recording was not cancelled and no
		// newer session has started.
		Runnable waitForRecordingTime = new Runnable() {
            public void run() {
            	
            
            	if(thisRecordingCancelled==false){
            	 if(sessionCount==recordSessionCount){
	            	 stopRecording();
	            	 
	            	 playRecBtn.setEnabled(true);
                     doneEditBtn.setEnabled(true);
                     
                     YoYo.with(Techniques.Bounce)
                     .duration(370)
                     .playOn(playRecBtn);
                     hideOrShowSoundWaveTest();
            	 }
            	}
            }
        };
        // The Handler binds to the calling thread's Looper; the mic click handler calls this on
        // the UI thread.
        new Handler().postDelayed(waitForRecordingTime, delayMillis);
    	
    }
    
    
    public void hideOrShowSoundWaveTest(){
    	
    	// Recording shows the cancel icon and the live waveform; in every other state the mic icon
    	// and the visualizer are shown.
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
     * Captures mono 16-bit audio at SAMPLING_RATE until stopRunning is called. It then finalises
     * the WAV file and either discards it or makes it the new test sound.
     */
    private class RecordingThread extends Thread {

        private boolean mShouldContinue = true;
        boolean cancelled = false;
        String fileName_raw = "";
        
        String fileName_wav = "";

        @Override
        public void run() {
            // Raises this thread to audio priority, which lowers the risk of buffer overruns while
            // it reads.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            
            final AudioRecord record = new AudioRecord(
                    MediaRecorder.AudioSource.MIC, SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);

            // Order matters: the raw name uses the current highestAudNum and the WAV setup then
            // increments it. For example, with a count of 4 the files are AudioLayer4.raw and
            // AudioLayer5.wav, and 5 is persisted.
            setupRawDataDirectory();
            setupWavDataDirectory();
            
            recordedSoundPath = fileName_wav;
            
            FileOutputStream os = prepareWriting(fileName_raw);
            // If the output file cannot be opened, the recorder is released and the thread ends
            // without capturing.
            if (os == null) {
                record.release();
                return;
            }
           
            record.startRecording();

            ReentrantLock lock = new ReentrantLock(true);

            // Each pass reads up to mBufferSize/2 samples, appends them to the raw file and pushes
            // them to the waveform view.
            while (shouldContinue()) {
                lock.lock();
                record.read(mAudioBuffer, 0, mBufferSize / 2);
               
                write(os);
                recWaveFormView.updateAudioData(mAudioBuffer);
                updateDecibelLevel();
                lock.unlock();
            }

            // The recorder is stopped and released before the file is closed and converted, so
            // conversion works on a complete raw file.
            record.stop();
            record.release();
            
            finishWriting(os);
            convertRawToWav();
            
            if(cancelled==true){
            	tinydb.deleteImage(fileName_wav);
            }else{
                //delete the previous test sound this recording replaces, unless it is the original one
                String overWritingPath = customDsp.testSoundPath;
            	
            	// Skips an empty path and the original test sound, so only a previous recording
            	// made here is deleted.
            	if((!overWritingPath.equals("")) && (!originalTestSoundPath.equals(overWritingPath))){
            		tinydb.deleteImage(overWritingPath);	
            	}

        		customDsp.testSoundPath = recordedSoundPath;
        		customDsp.testSoundIsModed = false;
        		newTestSoundCreated = true;
        		
        		// This thread is not the UI thread, so the icon change is posted to the main
        		// thread.
        		AsyncJob.doOnMainThread(new OnMainThreadJob() {
					@Override
					public void doInUIThread() {

						playRecBtn.setImageResource(R.drawable.ic_action_play_32);
						
            	}});
            }
            
        }
        
        public static final byte BITS_PER_BYTE = 8;
        public static final int MASK_8BIT = 0x000000FF;
        public static final int MASK_HIGH_BYTE = 0x0000FF00;
        /**
         * Writes each sample little-endian, low byte first. For example, 0x1234 becomes 0x34,
         * 0x12, and -2 (0xFFFE) becomes 0xFE, 0xFF.
         */
        public byte[] ShortToByte(short[] recordBuffer) {     
            final int maxLength = recordBuffer.length;
             	   
            final byte[] newBuffer = new byte[recordBuffer.length * 2];
     
            for(int inPos = 0, outPos = 0; inPos != maxLength; ++inPos, outPos += 2) {
                final short value = recordBuffer[inPos];
     
                newBuffer[outPos] = (byte)(value & MASK_8BIT);
                newBuffer[outPos + 1] = (byte)((value & MASK_HIGH_BYTE) >> BITS_PER_BYTE);
            }
            return newBuffer;
        }
        
      
        private void setupRawDataDirectory() {

            // The name uses the counter before setupWavDataDirectory increments it.
            String fname = "AudioLayer" + editor.s.highestAudNum + ".raw";

            String extraPath = ".ToonHive/Toons/"+editor.toonName+"/Audios/AudioLayers";
            fileName_raw = setupAudioFolder(extraPath,fname);
            
        }
        
        private void setupWavDataDirectory() {
        	
        	editor.s.highestAudNum++;
        	
            String fname = "AudioLayer" + editor.s.highestAudNum + ".wav";
    						
            String extraPath = ".ToonHive/Toons/"+editor.toonName+"/Audios/AudioLayers";
            
            // Persists the new counter under the toon name, so later recordings continue numbering
            // from it.
            tinydb.putInt(editor.toonName+"HighestAudioNum", editor.s.highestAudNum);
    		
            fileName_wav = setupAudioFolder(extraPath,fname);
        }

        /**
         * Returns early when no raw file exists. Otherwise it replaces any existing WAV with a
         * mono 16-bit file at SAMPLING_RATE, and deletes the raw file only if conversion succeeds.
         */
        private void convertRawToWav() {
        		
        	        File sourceFile = new File(fileName_raw);
        	
        	        if (!sourceFile.exists()) {        	            
        	       	            return ;
        	        }
        	
        	        File targetFile= new File(fileName_wav);
        	
        	        if ( targetFile.exists() ) {        	          
        	            targetFile.delete();
        	        }
        	
        	        try {
        	            PcmAudioHelper.convertRawToWav( WavAudioFormat.mono16Bit( SAMPLING_RATE ) , sourceFile , targetFile );
        	            sourceFile.delete();
        	        } catch (IOException e) {
        	            e.printStackTrace();        	         
        	        }
        }

        /**
         * A failed close is only logged; conversion is still attempted afterwards.
         */
        private void finishWriting(FileOutputStream os) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        private void write(FileOutputStream os) {
   
            try {
            // Converts all of mAudioBuffer with TypeCast.shortToByte and appends it to the stream.
            byte[] b = TypeCast.shortToByte(mAudioBuffer);
            os.write(b);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private FileOutputStream prepareWriting(String filename_raw) {
        	
        	File file = new File(filename_raw);
        	
			try {
                // The old file is deleted first, so append mode starts from an empty file.
                if(file.exists()){
                	file.delete();
                }
                
                return new FileOutputStream(filename_raw,true);
			} catch (FileNotFoundException e) {
                e.printStackTrace();
            }
			// Null tells run that the file could not be opened.
			return null;
        }

        /**
         * Synchronized together with stopRunning, so a stop set from the UI thread becomes visible
         * to the recording loop.
         */
        private synchronized boolean shouldContinue() {
            return mShouldContinue;
        }

        public synchronized void stopRunning() {
        	mShouldContinue = false;
        }

        /**
         * Normalises each sample by 32768 into the range -1 to 1 and takes the root mean square;
         * for example, every sample at 16384 gives 0.5.
         */
        private void updateDecibelLevel() {
            double sum = 0;
            for (short rawSample : mAudioBuffer) {
                double sample = (double) rawSample / 32768;
                sum +=  sample * sample;
            }
            double rms = Math.sqrt(sum / mAudioBuffer.length);
            Math.log10(rms);
        }
    }
    
    //common functions
		public void notifyUserIfVolumeIsOff(){
	    	
	    	// The volume check runs on a background job; toast posts itself to the main thread, so
	    	// calling it from here is allowed.
	    	AsyncJob.doInBackground(new OnBackgroundJob() {
          		@Override
          		  public void doOnBackground() {
          				
          				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
          			    //if volume is off
          				if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < 1){
          			       
          					toast("Please turn the volume up");
          				
                   }
          				
          		  }
      	});
	    	
	    }
	    
	    public String getRandomSring(int length) {
	        // A UUID string has 36 characters, so any length above 36 throws
	        // StringIndexOutOfBoundsException.
	        return UUID.randomUUID().toString().substring(0, length);
	    }
	    
	    /**
	     * Builds the path under the external storage root and creates missing folders. The path is
	     * returned even when folder creation fails, and the failure is only logged.
	     */
	    public String setupAudioFolder(String _path, String _fName) {
	    	
			final File textFileDir = Environment.getExternalStorageDirectory(); 
	        File folder = new File(textFileDir, _path);
	        if (!folder.exists()) {
	            // try creating the folder
	            boolean created = folder.mkdirs();
	            if (!created) {
	                Log.e("While creatingsave path", "Default Save Path Creation Error");
	            }
	        }
	        return folder.getPath()+"/"+_fName;
			
		}
	    
	    public void toast(final String theText){
			// Always posts to the main thread, so it can be called from background jobs and the
			// recording thread.
			AsyncJob.doOnMainThread(new OnMainThreadJob() {
				@Override
				public void doInUIThread() {
					
					Toast toast = Toast.makeText(context, theText, Toast.LENGTH_LONG);
			        toast.setGravity(Gravity.CENTER, 0, 0);
			        toast.show();
			    	
				}});
		}
	
	
}
