// Stands in for com.firebase.client.Firebase, the reference of the legacy Firebase realtime database client.
// No server: the URL's path names a node of one local JSON tree per process (see LocalDatabase).
package com.firebase.client;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Firebase extends Query {

    public interface CompletionListener {
        void onComplete(FirebaseError error, Firebase ref);
    }

    /** "https://host/a/b" names node a/b; empty segments (double slashes) fold. */
    public Firebase(String url) {
        this(segments(new ArrayList<String>(), afterHost(url)));
    }

    private Firebase(List<String> path) {
        super(path, 0, false);
    }

    /** Keeps the tree in the app's files dir, so that it lasts across starts. */
    public static void setAndroidContext(Context context) {
        LocalDatabase.open(new File(context.getFilesDir(), "local-database.json"));
    }

    /** A key holding "/" names a deeper node. */
    public Firebase child(String pathString) {
        return new Firebase(segments(new ArrayList<>(path), pathString));
    }

    /** A child with a new unique key; keys made later sort later. */
    public Firebase push() {
        return child(LocalDatabase.pushKey());
    }

    public String getKey() {
        return key();
    }

    /** Replaces the node; null deletes it. */
    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, final CompletionListener listener) {
        LocalDatabase.set(path, value);
        if (listener != null) {
            LocalDatabase.post(null, new Runnable() {
                public void run() {
                    listener.onComplete(null, Firebase.this);
                }
            });
        }
    }

    private static String afterHost(String url) {
        int scheme = url.indexOf("://");
        String rest = scheme < 0 ? url : url.substring(scheme + 3);
        int slash = rest.indexOf('/');
        return scheme < 0 ? rest : slash < 0 ? "" : rest.substring(slash);
    }

    private static List<String> segments(List<String> into, String path) {
        for (String s : path.split("/")) if (!s.isEmpty()) into.add(s);
        return into;
    }
}
