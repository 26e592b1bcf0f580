// Stand-in for com.bugsense.trace.BugSenseHandler (a crash-report service that cannot be had here):
// it starts no session and sends nothing.
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {
    public static void initAndStartSession(Context context, String apiKey) {
    }
}
