// Stand-in for the PugNotification library: a plain text notification, built and posted under
// the identifier given to Load.
package br.com.goncalves.pugnotification.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class Simple {

    static final String CHANNEL_ID = "pugnotification";

    private final Load load;

    Simple(Load load) {
        this.load = load;
    }

    public void build() {
        NotificationManager nm = (NotificationManager) load.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder = new Notification.Builder(load.context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(load.context);
        }
        builder.setSmallIcon(load.smallIcon)
                .setContentTitle(load.title)
                .setContentText(load.message)
                .setTicker(load.ticker)
                .setDefaults(load.defaults)
                .setPriority(load.priority)
                .setAutoCancel(load.autoCancel);
        if (load.click != null) {
            builder.setContentIntent(load.click);
        }
        if (load.lightsSet) {
            builder.setLights(load.lightsColor, load.lightsOn, load.lightsOff);
        }
        nm.notify(load.identifier, builder.build());
    }
}
