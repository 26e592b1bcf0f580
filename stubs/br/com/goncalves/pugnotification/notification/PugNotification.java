// Stand-in for the PugNotification library (br.com.goncalves.pugnotification), which no registry
// serves: with(context).load() gathers the fields of a notification; simple().build() builds a
// real android.app.Notification from them and posts it through the NotificationManager.
package br.com.goncalves.pugnotification.notification;

import android.content.Context;

public class PugNotification {

    private final Context context;

    private PugNotification(Context context) {
        this.context = context;
    }

    public static PugNotification with(Context context) {
        return new PugNotification(context);
    }

    public Load load() {
        return new Load(context);
    }
}
