/*
 * Turns a Toon's frame images and sound layers into an MP4 with FFmpeg and SoX. It can also stamp
 * a logo onto a finished video, and it reports progress to one listener. buildToonVideo works out
 * from the Toon's flags whether the video is stale, then runs a background job. When needed, that
 * job copies or mixes the aux audio layers into one compiled file and hands control to createToon,
 * which picks the audio, pads short animations and starts the slideshow encode. The shell
 * callbacks count finished processes in currentOutputCount against maxOutPutCount; at 100 percent
 * they mark the Toon built and delete the FFmpeg temp folder. Paths sit under external storage,
 * and some are kept in TinyDB between calls.
 */
package com.alroza.flipplanet.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.alroza.flipplanet.AudioEditor;
import com.alroza.toonhive.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import net.sourceforge.sox.SoxController;

import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.MediaDesc;
import org.ffmpeg.android.ShellUtils;
import org.ffmpeg.android.filters.OverlayVideoFilter;

public class ToonBuilder {

    /**
     * Single receiver of progress events; while it is null, onBuildProgressUpdated drops every
     * event.
     */
    private ToonVideoBuildListener toonVideoBuildListener;

    Context context;

    TinyDB tinydb;

    public Toon toonO;
    String toonName;
    Toon.Frames frames;
    Toon.Sound sound;
    Toon.Haptics haptics;
    /**
     * Output path of the latest logo overlay; stays empty until addLogoToVideoInBg sets it.
     */
    public String readyToonWithLogoPath ="";
    /**
     * Only addLogoToVideoInBg writes this field, and it sets it to true.
     */
    public boolean addingLogo =false;
    /**
     * Passed unchanged to createSlideshowFromImagesAndAudio on every build.
     */
    public boolean downsizeImages =true;

    /**
     * This constructor leaves toonO, frames, sound and haptics null, so only the path, file and
     * toast helpers can be used with it.
     */
    public ToonBuilder(Context context) {
        this.context = context;
        tinydb = new TinyDB( context );
    }


    /**
     * The frames, sound and haptics objects are the Toon's own, so flags written here show on the
     * passed Toon; an id of 7 gives the folder name Toon7.
     */
    public ToonBuilder(Context context, Toon toon) {
        this.context = context;
        tinydb =new TinyDB( context );
        this.toonO =toon;
        this.toonName = "Toon" +toon.id;
        this.frames = toonO.frames;
        this.sound = toonO.sound;
        this.haptics = toonO.haptics;
        new OverlayVideoFilter();
    }

    /**
     * Clears toonO.toonVideoBuilt when the video is stale, then rebuilds in the background.
     */
    public void buildToonVideo(){
        // Only a completed createToon encode sets haptics.readyToonBuilt to true here, so false
        // means the current frames have not been fully built yet.
        final Boolean framesAltered = ! haptics.readyToonBuilt;
        // Both flags are read before the job is queued, so the branch inside uses their values
        // from call time.
        final Boolean compiledAudIsReplaced =lastUsedCompiledAudioIsReplaced() ;

        if (!sound.layersCompiled ||
                framesAltered ||
                compiledAudIsReplaced) {
            toonO.toonVideoBuilt =false;
        }

        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // Layers are compiled (one copied, more mixed) when they are not yet. With no aux
                // layers, createToon falls back to the stored empty audio.
                if(! sound.auxLayerPathList.isEmpty()){
                    // Unmixed layers go through combineAudioLayersAndCreateToon, which calls
                    // createToon itself. Replaced audio is rebuilt and then marked current.
                    // Otherwise the existing compiled file is reused.
                    if( ! sound.layersCompiled){
                        combineAudioLayersAndCreateToon();
                    }else if( compiledAudIsReplaced){
                        createToon();
                        // This runs as soon as createToon has started the encode; the encode's end
                        // is reported separately through its callback.
                        unifyCompiledAudioCount();
                    }else {
                        createToon();
                    }
                }else {
                    createToon();
                }
            }
        });
    }

    /**
     * Uses the same staleness test as buildToonVideo without building anything. A false result
     * also clears toonO.toonVideoBuilt.
     */
    public boolean isToonVideoBuilt(){
        final Boolean framesAltered = ! haptics.readyToonBuilt;
        final Boolean compiledAudIsReplaced =lastUsedCompiledAudioIsReplaced() ;

        if (sound.layersCompiled && !framesAltered && ! compiledAudIsReplaced) {
            return true;
        }else{
            toonO.toonVideoBuilt= false;
            return false;
        }
    }



    /**
     * Returns at once; the listener receives progress 100 when the overlay process completes.
     */
    public void addLogoToVideo(final String baseVideoPath) {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                //run in background
                addLogoToVideoInBg(baseVideoPath);
            }
        });
    }

    /**
     * Shared by the logo overlay and createToon callbacks. createToon resets it before each
     * build, so every build counts from zero.
     */
    int currentOutputCount =0;
    /**
     * Reads the base video's size and shrinks the bundled logo if it is large. It saves the logo
     * as a PNG through TinyDB, then starts the FFmpeg overlay into a new file under
     * ToonHive/ToonHiveSharedVideos.
     */
    private void addLogoToVideoInBg(String baseVideoPath) {
        addingLogo=true;
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.toon_hive_logo);
        getVideoDimensions(baseVideoPath);

        // For a 480-pixel-high video the limit is 96. A 300×300 logo is larger, so it is scaled
        // once to 100×100, with no further check.
        if( (videoHeight/5) < bm.getHeight()){
            bm = resizeBitmap( bm , bm.getHeight()/3 ,bm.getWidth()/3);
        }

        // FFmpeg reads the logo from this PNG file, so the bitmap is recycled straight after
        // saving.
        String logoPath = tinydb.putImage( ".ToonHive" , "toonHiveLogo.png" ,bm );
        recycleBitmap(bm);

        ShellUtils.ShellCallback shellCallback =new ShellUtils.ShellCallback() {

            @Override
            public void shellOut(String arg0) {
            }

            @Override
            public void processComplete(int exitValue) {
                // Progress is reported as 100 whatever exitValue is.
                currentOutputCount ++;
                onBuildProgressUpdated(100  ,toonO );
            }
        };

        // The eight random characters give each shared video a new name; the delete covers a clash
        // with an existing file.
        readyToonWithLogoPath = setupAudioFolder("ToonHive/ToonHiveSharedVideos" , "ToonWithLogo"+getEightRandomSring()+".mp4" );
        deleteFileIfExists(readyToonWithLogoPath);

        // Any exception while the overlay is set up or started is only printed, and no progress
        // event is sent.
        try {
            MediaDesc inOverlay = new MediaDesc(baseVideoPath);
            MediaDesc inSub = new MediaDesc(logoPath);
            MediaDesc out = new MediaDesc( readyToonWithLogoPath );

            FfmpegController fc = new FfmpegController(context , getTempDirectory() );
            fc.overlayALogo(inOverlay, inSub, out, shellCallback );

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Number of processComplete calls one createToon build expects (frames plus two); the progress
     * percent divides by it.
     */
    int maxOutPutCount =0;
    /**
     * One layer is copied as the compiled audio and the Toon is built at once. Several layers are
     * mixed by SoX into compiledAudio.wav, and its callback then marks them compiled and calls
     * createToon.
     */
    public void combineAudioLayersAndCreateToon(){

        if( new Boolean( sound.auxLayerPathList.size() == 1 )  ) {
            copyTheOnlyLayerToCompiledAudioDestination( sound.auxLayerPathList.get(0) );
            sound.layersCompiled=true;

            createToon();
            return;
        }

        ShellUtils.ShellCallback shellCallback =new ShellUtils.ShellCallback() {

            @Override
            public void shellOut(String arg0) {
            }

            @Override
            public void processComplete(int exitValue) {
                // The layers are marked compiled whatever exitValue is.
                sound.layersCompiled =true;
                createToon();
            }
        };

        SoxController sc=null;
        try {
            sc = new SoxController( context, shellCallback );
        } catch (IOException e) {
        }

        // The path is set on the shared sound object before mixing, so createToon reads the same
        // file.
        sound.compiledAudioPath = getToonAudioOutPath();

        ArrayList<MediaDesc> auxLayerDescList = new ArrayList<MediaDesc>();
        for (String audioPath : sound.auxLayerPathList) {
            auxLayerDescList.add( new MediaDesc(audioPath) );
        }

        sc.combineMix( auxLayerDescList , new MediaDesc(sound.compiledAudioPath) );

    }




    /**
     * Picks the audio, drops trailing shadow frames, pads animations shorter than two seconds and
     * resets the counter. It then starts one FFmpeg slideshow encode to ReadyToon.mp4 in the
     * Toon's folder.
     */
    public void createToon(){
        String audPathToUse= sound.compiledAudioPath;
        File compiledAud = new File( audPathToUse );
        // With no compiled file on disk, the one-minute blank audio resource is used instead. It
        // is copied to storage the first time, and its path is read back from TinyDB under
        // "emptyAudPath".
        if( ! compiledAud.exists() ){
            //use a temp yet diffent audiopath
            String currentEmptyAudPath =tinydb.getString("emptyAudPath");

            // getResaveDirectory stores the path before the copy runs, so the read below finds it.
            if ( currentEmptyAudPath.isEmpty() ){
                //create and add an empty audio
                copyEmptySoundResourceToSDCard();
            }
            audPathToUse =tinydb.getString("emptyAudPath");
        }

        String previewLogoVideo =toonO.previewVideoPath;
        // Reset so that increments from an earlier overlay or build don't skew this build's
        // percent.
        currentOutputCount =0;

        ShellUtils.ShellCallback shellCallback =new ShellUtils.ShellCallback() {

            @Override
            public void shellOut(String arg0) {
            }

            @Override
            public void processComplete(int exitValue) {
                currentOutputCount ++;
                // With 24 frames, maxOutPutCount is 26. After 13 callbacks progress is 50, and
                // only the 26th gives exactly 100, which triggers the cleanup and sets both built
                // flags.
                float progress = 100 * ((float) currentOutputCount  / (float) maxOutPutCount);
                if(progress ==100 ){
                    //build done. do cleanings

                    deleteFFmpedTempFolder();
                    toonO.toonVideoBuilt= true;
                    haptics.readyToonBuilt= true;

                }
                onBuildProgressUpdated(progress  ,toonO );
            }
        };

        // Trailing shadow entries are removed before counting, so they are neither encoded nor
        // counted.
        removeAnyShadowFramePath();

        ArrayList<MediaDesc> videoFrameFilesDesc = new ArrayList<MediaDesc>();


        String framesListStr = null;

            // The two-second test counts frames.foregroundpathList, while the padding below copies
            // framePathList.
            if(! animationReached(2.0 , frames.foregroundpathList) )
            {
                //the animation is short

                String lastFramePath = frames.framePathList.get(frames.framePathList.size()-1);

                ArrayList normalizedFrames = (ArrayList) frames.framePathList.clone() ;

                // At 12 fps, 10 frames last 0.83 s, so the last frame is added 14 times until the
                // list holds 24 entries, which is exactly 2.0 s.
                while(! animationReached(2.0 , normalizedFrames) )
                {
                    normalizedFrames.add(lastFramePath);
                }

                maxOutPutCount = normalizedFrames.size() + 2;
                // For example, 24 frames at 12 fps give "00:00:02".
                framesListStr = getFormatedLength(normalizedFrames);
                for (String framePath : (ArrayList<String>) normalizedFrames) {
                    videoFrameFilesDesc.add( new MediaDesc(framePath) );
                }

            }else{

                maxOutPutCount = frames.framePathList.size() + 2;
                framesListStr = getFormatedLength( frames.framePathList );
                for (String framePath : frames.framePathList ) {
                    videoFrameFilesDesc.add( new MediaDesc(framePath) );
                }
            }




        String readyToonPath;

            // The name is fixed per Toon, so each build replaces the previous file. The path is
            // stored on the Toon before the encode starts.
            readyToonPath =setupAudioFolder(".ToonHive/Toons/"+toonName+"/" , "ReadyToon.mp4" );
            deleteFileIfExists(readyToonPath);
            toonO.readyToonPath =readyToonPath;

        ArrayList<MediaDesc> imgaeFilesDesc = videoFrameFilesDesc;
        MediaDesc overlaySound = new MediaDesc( audPathToUse );
        MediaDesc out = new MediaDesc( readyToonPath );

        FfmpegController fc;
        try {
            fc = new FfmpegController(context , getTempDirectory());
            Boolean toonVideoBuilt =toonO.toonVideoBuilt;
            // Each frame is shown for 1/fps seconds, for example about 0.083 s at 12 fps.
            fc.createSlideshowFromImagesAndAudio(imgaeFilesDesc, overlaySound, out , getDurationPerFrame(toonO.fps), framesListStr, downsizeImages  , shellCallback);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Walks back from the end and removes entries equal to shadowFramePath, stopping at the first
     * different one. For example, [a, s, b, s, s] becomes [a, s, b].
     */
    public void removeAnyShadowFramePath() {
        for(int i = frames.framePathList.size() -1 ;  (i > -1) ;  i-- ){
            if( frames.framePathList.get(i).equals( frames.shadowFramePath ) ){
                frames.framePathList.remove(i);
            }else {
                return;
            }
        }
    }


    /**
     * unifyCompiledAudioCount is the only method here that sets the flag this reads, and it sets
     * it to true.
     */
    public Boolean lastUsedCompiledAudioIsReplaced() {
        return ! haptics.activeAudIsUpToDate ;
    }

    public void unifyCompiledAudioCount() {
        haptics.activeAudIsUpToDate =true;
    }

    public void deleteFileIfExists(String path){
        File f= new File(path);
        if ( f.exists() ) {
            f.delete();
        }
    }





    /**
     * The division is done in float and then widened; 24 fps gives about 0.0417.
     */
    public double getDurationPerFrame(int fps){
        return  1f/fps;
    }

    /**
     * Frame count divided by fps in float; 30 frames at 12 fps is 2.5 s, which reaches 2.0.
     */
    public Boolean animationReached( double i_seconds, ArrayList<String> framesArrayList)
    {
        float ani_s=(float) framesArrayList.size() /toonO.fps ;

        return ani_s >= i_seconds ;

    }

    /**
     * The milliseconds become a Date from the epoch, formatted in UTC so no local offset is added.
     * Because HH is hour of day, 24 hours or more wraps around.
     */
    public String getFormatedLength(){

        int duration = (int) ((float) frames.framePathList.size() /toonO.fps *1000);
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(timeZone);
        return formatter.format(new Date(duration));
    }

    /**
     * Same formatting, but for the given list instead of framePathList.
     */
    public String getFormatedLength( ArrayList<String> framePathList ){

        int duration = (int) ((float) framePathList.size() /toonO.fps *1000);
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(timeZone);
        return formatter.format(new Date(duration));
    }


    public void recycleBitmap(Bitmap bm){

        if ( bm != null ){
            bm.recycle();
        }
    }

    /**
     * The compiled path is set on sound first, so createToon finds the copy.
     */
    public void copyTheOnlyLayerToCompiledAudioDestination(String layerAudioPath) {
        sound.compiledAudioPath =getToonAudioOutPath();
        AudioEditor.copyAndPasteFile(layerAudioPath, sound.compiledAudioPath);
    }


    /**
     * Each call rewrites the "previewVidFFmpegTempFolder" key, which deleteFFmpedTempFolder later
     * reads.
     */
    public File getTempDirectory() {
        File direct = setupCustomFile(".ToonHive/FFmpegTemp");
        tinydb.putString("previewVidFFmpegTempFolder", direct.getPath());
        return direct;
    }


    public void copyEmptySoundResourceToSDCard(){
        try {
            copyRawFile(context,
                    R.raw.one_minute_blank_audio,
                    getResaveDirectory(),
                    "755");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * "emptyAudPath" is stored before the file is written, so the key is set even if the copy
     * fails.
     */
    private File  getResaveDirectory(){
        String path=setupAudioFolder( ".ToonHive/Temp2" , "1minuteEmptyAud.mp3" );

        tinydb.putString("emptyAudPath", path);
        return new File( path );
    }


    /**
     * Copies the resource in 1 KB chunks until read returns 0 or -1. It then runs chmod with the
     * given mode on the copy and waits for it to finish.
     */
    private static void copyRawFile(final Context ctx, final int resid,
                                    final File file,
                                    final String mode) throws IOException, InterruptedException {
        final String abspath = file.getAbsolutePath();
        // Copy the raw resource into the target file
        final FileOutputStream out = new FileOutputStream(file);
        final InputStream is = ctx.getResources().openRawResource(resid);
        byte buf[] = new byte[1024];
        int len;
        while ((len = is.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        out.close();
        is.close();
        // Change the permissions
        Runtime.getRuntime().exec("chmod "+mode+" "+abspath).waitFor();
    }

    /**
     * The first eight characters of a random UUID are hex digits, such as "3f2a9c1d".
     */
    public String getEightRandomSring(){
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Takes height before width, while createScaledBitmap takes width first; filtering is off.
     */
    public Bitmap resizeBitmap(Bitmap resized , int mHeight , int mWidth){
        return Bitmap.createScaledBitmap(resized, mWidth , mHeight , false);
    }

    /**
     * A failed mkdirs is only logged, and the File is returned either way.
     */
    public File setupCustomFile(String dirPath) {
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard, dirPath);

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Log.e("While creatingsave path" ,
                        "Default Save Path Creation Error");
            }
        }
        return dir;
    }


    /**
     * Filled by getVideoDimensions and read by the logo size check.
     */
    int videoHeight;
    int videoWidth;

    private String getToonAudioOutPath() {
        String path=setupAudioFolder( ".ToonHive/Toons/"+toonName+"/Audios", "compiledAudio.wav");
        return path;
    }

    /**
     * If a dimension is missing, Integer.valueOf(null) throws NumberFormatException, which escapes
     * to the caller; the retriever is released in either case.
     */
    private void getVideoDimensions(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);

            final String hight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            videoWidth=Integer.valueOf( retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) );
            videoHeight =Integer.valueOf( hight  );
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates only the folder, not the file. ("x/y", "a.mp4") gives "<external
     * storage>/x/y/a.mp4".
     */
    public String setupAudioFolder( String dirPath , String filename ) {
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard, dirPath );

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Log.e("While creatingsave path" ,
                        "Default Save Path Creation Error");
            }
        }
        return dir.getPath() + "/" + filename;
    }

    /**
     * Deletes the folder that getTempDirectory last recorded.
     */
    public void deleteFFmpedTempFolder() {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                //run in background
                //to delte in recusrsive mode .. delete thw child first and then the parent
                DeleteRecursive( new File( tinydb.getString("previewVidFFmpegTempFolder") )  );
            }
        });
    }
    /**
     * Children are deleted first because File.delete cannot remove a non-empty directory.
     */
    public static void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }




    public void setToonVideoBuildListener(ToonVideoBuildListener toonVideoBuildListener) {
        this.toonVideoBuildListener = toonVideoBuildListener;
    }

    // Events
    public interface ToonVideoBuildListener {
        void onProgressUpdated(float progress , Toon toonO);
    }


    // Invokers
    private void onBuildProgressUpdated(float progress  , Toon toonO) {
        // Called from the shell callbacks; the listener is invoked directly, with no switch to the
        // main thread.
        if(toonVideoBuildListener != null) {
            toonVideoBuildListener.onProgressUpdated(progress  ,toonO);
        }
    }

    public void toast(final String theText){
        //show toast at the ui thread / main thread
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(context, theText, Toast.LENGTH_LONG).show();
            }
        });
    }


}
