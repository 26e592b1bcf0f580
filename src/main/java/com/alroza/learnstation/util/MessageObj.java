package com.alroza.learnstation.util;

import com.shaded.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * One chat message, kept under Chats/<conversationID>/messages/<ID>, with an optional attached photo
 * (a storage file id) and the users who have seen it or been notified of it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageObj {
    /** Value of readSatus once the recipient has seen the message. */
    public static String seen = "seen";

    public String ID = "", message = "", author = "", authorPicID = "";
    private String conversationID = "";
    /** Null when no photo is attached. */
    private String attachedPhotoDriveID = null;
    public ArrayList<String> reciepientNames = new ArrayList<>();
    public String readSatus = "";
    public HashMap<String, String> seenLog = new HashMap<>();
    public HashMap<String, String> notifiedLog = new HashMap<>();
    /** A comment on a mod rather than a chat message; toonDocID names the toon. */
    public boolean isOfMod = false;
    public String toonDocID = "";
    /** A sent object (its JSON), and the local photo to upload with its size. */
    public String extraData = "", localPath = "";
    public int photoWidth = 0, photoHeight = 0;

    public MessageObj() {
    }

    public MessageObj(String message, String conversationID, String author, String authorPicID, String... reciepientNames) {
        this.message = message;
        this.conversationID = conversationID;
        this.author = author;
        this.authorPicID = authorPicID;
        this.reciepientNames = new ArrayList<>(Arrays.asList(reciepientNames));
    }

    public String getMessage() {
        return message;
    }

    public String getAuthor() {
        return author;
    }

    public String getConversationID() {
        return conversationID;
    }

    public String getAttachedPhotoDriveID() {
        return attachedPhotoDriveID;
    }

    public void setAttachedPhotoDriveID(String attachedPhotoDriveID) {
        this.attachedPhotoDriveID = attachedPhotoDriveID;
    }
}
