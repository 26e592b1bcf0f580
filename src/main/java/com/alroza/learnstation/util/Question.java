package com.alroza.learnstation.util;

import com.shaded.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * A published toon as kept in the database under QuestionObjects/<ID>: what it is, where its files
 * are in storage and which tools it uses. Unknown fields are skipped on read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Question {
    public String ID = "", creatorName = "", title = "", description = "", questionText = "", subject = "";
    public int index = 0;
    public Calendar postTime = Calendar.getInstance();
    public boolean answered = false, isMod = false;
    /** Null while nobody is in a session on this question. */
    public Session currentSession = null;
    /** Set on search only, never stored with meaning. */
    public int queryScore = 0;

    //files in storage, by id
    public String videoFileID = "", sourceFileID = "", coverImageID = "";
    public int sourceFileSize = 0;
    public ArrayList<QuestionPic> qPics = new ArrayList<>();

    //the toon itself
    public String localToonID = "";
    public int versionNumber = 0, fps = 0, frameCount = 0;
    public ArrayList<Integer> hapticInts = new ArrayList<>();
    public HashMap<String, Calendar> imageObjects = new HashMap<>();
    public HashMap<String, Calendar> backgroundObjects = new HashMap<>();
    public HashMap<String, Calendar> soundCLips = new HashMap<>();
    public HashMap<String, Calendar> voiceFilters = new HashMap<>();

    /** What this version changed, when it is a mod or an update. */
    public Mod modObj = null;

    public Question() {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class QuestionPic {
        public String picOnDriveID = "";

        public QuestionPic() {
        }
    }

    /** One modification of a toon, kept under the modded toon's "mods" and as its own modObj. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Mod {
        public String modderName = "", moddedToonID = "", thisModificationToonID = "",
                modShortDescription = "", modLongDescription = "", objKeyOnParent = "";
        public int versionOfToonModed = 0;
        public boolean isAnUpdateByCreator = false, approved = false, seen = false;

        public Mod() {
        }
    }

    /** A live session on the question and the people in it. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Session {
        public ArrayList<Learner> learners = new ArrayList<>();

        public Session() {
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Learner {
        public String name = "";
        /** What the person does in the session, e.g. TO_TEACH or TO_LEARN. */
        public String role = "";

        public Learner() {
        }
    }
}
