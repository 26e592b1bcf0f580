/*
 * Names the database nodes as relative keys and builds Firebase references by appending keys under
 * the root.
 */
package com.alroza.learnstation.util;

import com.firebase.client.Firebase;

public class BasePaths {
    public String root = "https://YOUR_FIREBASE_APP.firebaseio.com/";

    public String Users = "Users";
    public String Extras = "Extras";
    /**
     * Field initializers run in declaration order, so Extras is already set and this becomes
     * "Extras/Starred".
     */
    public String Starred = Extras+"/Starred";
    public String LiveSessionID_Map = "LiveSessionID_Maps";
    public String Questions = "Questions";

    public String ImageObjects="Tools/ImageObjects";
    public String Backgrounds="Tools/Backgrounds";
    public String SoundClips="Tools/SoundClips";
    public String VoiceFilters="Tools/VoiceFilters";
    public String Chats="Chats";

    // Joins the given keys under the root and returns a reference to that node.
    public Firebase getNodePath(String... paths) {
        String nodePath = root;
        for (int i=0; i<paths.length; i++) {
            String path = paths[i];
            // Every key is validated before it is appended, so one bad key aborts the call before
            // any reference is created.
            checkForInvalidKey(path);
            nodePath += ("/" + path);
        }
        return new Firebase(nodePath);
    }

    public static void checkForInvalidKey(String key) {
        // trim makes a key of only spaces count as empty; null, empty and blank keys all throw
        // NullPointerException.
        if (key == null || key.trim().isEmpty()) {
            throw new NullPointerException("invalid key/string");
        }
    }
}
