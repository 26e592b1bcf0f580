/*
 * Plain data model of one user profile: public fields with defaults, and no-argument constructors,
 * let it be mapped to and from stored data, and every annotated class ignores unknown properties.
 * Nested types group related state: two tip jars of Tip records, mastery points, a trash bin of ID
 * maps, a canvas size and a Ring that tracks a call to this user. The name constructor binds a new
 * Ring to that name. Ring.resetAndUpdate clears the call state and writes the Ring back under the
 * user's "ringer" node through BasePaths.
 */
package com.alroza.learnstation.util;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.shaded.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
    public String name = "", password = "", continent = "", profilePicOnDriveID = "";
    /**
     * Status values that onlineStatus is meant to hold; userIsAvailable compares against AVAILABLE
     * only.
     */
    public static String AVAILABLE = "AVAILABLE", IN_A_SESSION_TEACHING = "IN_A_SESSION_TEACHING",
            IN_A_SESSION_LEARNING = "IN_A_SESSION_LEARNING", OFFLINE = "OFFLINE";
    /**
     * Starts empty, so userIsAvailable returns false until the status is set to AVAILABLE.
     */
    public String onlineStatus = "";
    public HashMap<String,Double> ratings = new HashMap<>();
    public HashMap<String,NotifyObject> notifications = new HashMap<>();
    public HashMap<String,Boolean> mutedQuestions = new HashMap<>();
    public ArrayList<String> askedQuestionsIDs = new ArrayList<>();
    public Set<String> subscribedSubjects = new HashSet<>(); //all the subjects the user is subscribed to as stream
    public HashMap<String,Calendar> peopleIFollow = new HashMap<>();
    public HashMap<String,Calendar> peopleFollowingMe = new HashMap<>();
    public HashMap<String,Calendar> peopleIBlocked = new HashMap<>();
    public HashMap<String,String> personalStream = new HashMap<>();
    public HashMap<String,String> subScribedChatsIDs = new HashMap<>();
    public HashMap<String,String> driveFolderIDs = new HashMap<>();
    public TipJar tipJar = new TipJar();
    public TipJar givingsLogJar = new TipJar(); //like a history/log of giving away tips to people
    public Mastery mastery = new Mastery();
    public PenPoint penPoint = new PenPoint();
    public HashMap<String,Integer> toonsIveRated = new HashMap<>();
    public HashMap<String,Calendar> myBookMarks = new HashMap<>();
    public HashMap<String,ModInvoke> toonSourcesDownloaded = new HashMap<>();
    public HashMap<String,String> myImageObjectsIDs = new HashMap<>(),
            myBackgroundsIDs = new HashMap<>(),
            mySoundClipsIDs = new HashMap<>(),
            myVoiceFiltersIDs = new HashMap<>();
    public Trash trash = new Trash();
    public int toonTotalCount = 0;
    public CanvasDimension canvasDimension = new CanvasDimension();

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CanvasDimension{
        public int widthDp = 0, heightDp = 0;
        public CanvasDimension(){}
        public CanvasDimension(int widthDp, int heightDp){
            this.widthDp = widthDp;
            this.heightDp = heightDp;
        }
       /**
        * True when either side is larger, not both, so two sizes can each be "greater" than the
        * other: 400x300 against 300x500 is true (width 400 > 300), and 300x500 against 400x300 is
        * also true (height 500 > 300). Equal sizes give false.
        */
       public boolean isGreaterThan(CanvasDimension canvasDimension){
            if(this.widthDp > canvasDimension.widthDp ||
                    this.heightDp > canvasDimension.heightDp){
                return true;
            }
            return false;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Trash{
        public HashMap<String,String> toonIDs = new HashMap<>(),
                                      imageObjectsIDs = new HashMap<>(),
                                      backgroundsIDs = new HashMap<>(),
                                      soundClipsIDs = new HashMap<>(),
                                      voiceFiltersIDs = new HashMap<>();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Ring{
        public String userCalled = "";
        public boolean callInitiated = false, ringing = false;
        public String caller = "";
        /**
         * "ringing" is the starting answer state, and resetAndUpdate puts it back.
         */
        public String answered = "ringing";
        public String questionID = "";
        public String sessionID = "";
        public boolean enteredSession = false;

        public Ring(){}

        public Ring(String userCalled){
            this.userCalled = userCalled;
        }

        /**
         * Clears the flags, caller, question and answer state but leaves userCalled and sessionID
         * as they are, then stores this same object at Users/userCalled/ringer. userCalled
         * therefore decides which user's node is overwritten, so it must be set, as the String
         * constructor does.
         */
        public void resetAndUpdate(){
            ringing = false;
            callInitiated = false;
            caller = "";
            questionID = "";
            answered = "ringing";
            enteredSession = false;
            BasePaths basePaths = new BasePaths();
            basePaths.getNodePath(basePaths.Users,userCalled,"ringer").setValue(Ring.this);
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ModInvoke{
        public String toonID = "";
        public HashMap<String,Boolean> versionsModed = new HashMap<>();
        public ModInvoke(){}
        public ModInvoke(String toonID){
            this.toonID = toonID;
        }
    }


    /**
     * String constants for Tip.type; a new Tip starts as MONEY_GIFT.
     */
    public static class TipType{
        public static String MONEY_GIFT = "MONEY_GIFT",
                            DEDUCTION = "DEDUCTION",
                            IMAGE_OBJECT_SALE = "IMAGE_OBJECT_SALE",
                            BACKGROUND_OBJECT_SALE = "BACKGROUND_OBJECT_SALE",
                            SOUND_CLIP_SALE = "SOUND_CLIP_SALE",
                            VOICE_FILTER_SALE = "VOICE_FILTER_SALE";
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Tip{
        public String type = TipType.MONEY_GIFT,objectID = "";
        public boolean seen = false;
        public boolean cashedOut = false;
        public String tipperUserName,recieverUserName;
        public float amount;
        public String orderId, productId, purchaseToken;
        public Calendar purchaseTime;
        public int timeStamp;
        public Tip(){}
        /**
         * With purchase details, the order ID, product ID and token are copied from them. With
         * null details, one 8-character random string fills all three, so they are equal. Either
         * way purchaseTime is set to the current moment.
         */
        public Tip(String tipperUserName, String recieverUserName, float amount, TransactionDetails details){
            this.tipperUserName = tipperUserName;
            this.recieverUserName = recieverUserName;
            this.amount = amount;
            if(details != null) {
                this.orderId = details.orderId;
                this.productId = details.productId;
                this.purchaseToken = details.purchaseToken;
            }
            else {
                this.orderId = getRandomSring(8);
                this.productId = this.orderId;
                this.purchaseToken = this.orderId;
            }
            this.purchaseTime = Calendar.getInstance();
            this.timeStamp = (int)System.currentTimeMillis();
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TipJar{
        /**
         * Tips are keyed by string; cashed-out ones are kept in their own map.
         */
        public HashMap<String,Tip> tips = new HashMap<>();
        public HashMap<String,Tip> cashedOutTips = new HashMap<>();
        public String paymentEmail = "";
        public TipJar(){}
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Mastery{
        public ArrayList<String> masterySubjects = new ArrayList<>();
        /**
         * teachings are like points for different subjects eg: "engineering" -> 200
         */
        public HashMap<String,Integer> teachings = new HashMap<>();
        public ArrayList<String> questionsTaught = new ArrayList<>();
        public Mastery(){}

    }

    public User(){}

    /**
     * Only this constructor creates ringer; the no-argument one leaves it null unless mapped data
     * fills it.
     */
    public User(String name){
        this.name = name;
        this.ringer = new Ring(this.name);
    }

    public boolean userIsAvailable(){
        return  this.onlineStatus.equals(AVAILABLE);
    }

    /**
     * Returns the first stringLength characters of a random UUID's 36-character text. With 8 you
     * get the first hex group, since the first hyphen sits at index 8. A length above 36 throws
     * StringIndexOutOfBoundsException.
     */
    public static String getRandomSring(int stringLength){
        return UUID.randomUUID().toString().substring(0, stringLength);
    }

    public Ring ringer;
}
