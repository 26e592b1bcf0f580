package com.alroza.flipplanet.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * One animation project: its frames, sound layers and haptics, the tools it uses and its publishing
 * state. Stored in TinyDB as JSON under "Toon" + id.
 */
public class Toon {
    public String id = "", title = "", description = "", canvasName = "";
    public int appBuildVersion = 0;
    /** Frames per second and the longest the animation may last, in seconds. */
    public int fps = 12, maxAnimTime = 7;
    /** Index in frames.framePathList of the frame shown as cover. */
    public int coverIndex = 0;

    public Frames frames = new Frames();
    public Sound sound = new Sound();
    public Haptics haptics = new Haptics();

    //the tools used, by ID, with the time they were added
    public HashMap<String, Calendar> imageObjects = new HashMap<>();
    public HashMap<String, Calendar> backgroundObjects = new HashMap<>();
    public HashMap<String, Calendar> soundCLips = new HashMap<>();
    public HashMap<String, Calendar> voiceFilters = new HashMap<>();

    //built files
    public String previewVideoPath = "", readyToonPath = "", coverPath = "";
    public boolean toonVideoBuilt = false;
    public int audCompileCount = 0;

    //publishing
    public boolean published = false, editMade = false, isMod = false;
    public int versionNumber = 0;
    public String toonDocID = "", creatorUserName = "", cloudVidOnDriveId = "", externalStorageDirectory = "";
    public ArrayList<String> parentsToonDocID = new ArrayList<>();

    public Toon() {
    }

    public Toon(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public static class Frames {
        /** The frames as built (backgrounds merged in) and as drawn. */
        public ArrayList<String> framePathList = new ArrayList<>();
        public ArrayList<String> foregroundpathList = new ArrayList<>();
        public String shadowFramePath = "", prevCroppingBgPath = "";
        /** How far the animation is, from 0 to 1. */
        public float progress = 0;
        public boolean toonReachedSixPointFiveSec = false;
    }

    public static class Sound {
        public ArrayList<String> auxLayerPathList = new ArrayList<>();
        public ArrayList<Double> layerVolumes = new ArrayList<>();
        public String compiledAudioPath = "";
        public boolean layersCompiled = false, previewVideoBuilt = false;
        public int highestAudNum = 0;
    }

    public static class Haptics {
        public ArrayList<Integer> hapticInts = new ArrayList<>();
        public boolean activeAudIsUpToDate = false, readyToonBuilt = false;
    }

    /** True when the drawn frames last at least 6.5 seconds at this toon's fps. */
    public boolean animationReachedSixAndHalfSecs() {
        return frames.foregroundpathList.size() >= 6.5 * fps;
    }

    /** A toon can be shared once its animation is long enough and it has sound. */
    public boolean isReadyToShare() {
        return animationReachedSixAndHalfSecs() && !sound.auxLayerPathList.isEmpty();
    }

    public void incrementAudCompileCount() {
        audCompileCount++;
    }
}
