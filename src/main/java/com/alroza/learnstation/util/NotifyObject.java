package com.alroza.learnstation.util;

import com.shaded.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A notification for a user, kept under the user's "notifications": what happened (type) on which
 * question.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotifyObject {
    /**
     * Values of type.
     */
    public static String ACTIVITY_ON_QUESTION = "ACTIVITY_ON_QUESTION", MISSED_INVITE = "MISSED_INVITE",
            TRIGGER_NEW_REPLY = "TRIGGER_NEW_REPLY", TRIGGER_FOLLOW_UP_REPLY = "TRIGGER_FOLLOW_UP_REPLY";

    public String type = "", questionID = "", questionSubject = "", notifyText = "";
    public Question affiliatedQuestion = null;

    public NotifyObject() {
    }
}
