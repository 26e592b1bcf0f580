// Stand-in for the PugNotification library: the fields of one notification, set one by one.
package br.com.goncalves.pugnotification.notification;

import android.app.PendingIntent;
import android.content.Context;

public class Load {

    final Context context;
    int identifier;
    String title;
    String message;
    String ticker;
    int smallIcon;
    int defaults;
    int priority;
    PendingIntent click;
    boolean lightsSet;
    int lightsColor;
    int lightsOn;
    int lightsOff;
    boolean autoCancel;

    Load(Context context) {
        this.context = context;
    }

    public Load identifier(int identifier) {
        this.identifier = identifier;
        return this;
    }

    /**
     * A null or blank title is stored as given in this stub, unlike the PugNotification library,
     * which rejects a null title with an IllegalStateException and a blank one with an
     * IllegalArgumentException.
     */
    public Load title(String title) {
        this.title = title;
        return this;
    }

    public Load message(String message) {
        this.message = message;
        return this;
    }

    public Load ticker(String ticker) {
        this.ticker = ticker;
        return this;
    }

    public Load smallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    /** The Notification.DEFAULT_* bits (sound, vibrate, lights) the notification plays. */
    public Load flags(int flags) {
        this.defaults = flags;
        return this;
    }

    public Load priority(int priority) {
        this.priority = priority;
        return this;
    }

    public Load click(PendingIntent click) {
        this.click = click;
        return this;
    }

    public Load lights(int color, int onMs, int offMs) {
        lightsSet = true;
        lightsColor = color;
        lightsOn = onMs;
        lightsOff = offMs;
        return this;
    }

    public Load autoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
        return this;
    }

    public Simple simple() {
        return new Simple(this);
    }
}
