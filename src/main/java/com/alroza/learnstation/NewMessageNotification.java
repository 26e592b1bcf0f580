/*
 * Builds and posts, or cancels, one notification for new messages. Both notify and cancel address
 * it by the same tag and id 0, so a later notify replaces the one already shown and cancel removes
 * it. Title and text are fixed, while the caller supplies the ticker and the count shown. Tapping
 * the notification opens MainActivity and dismisses the notification.
 */
package com.alroza.learnstation;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.alroza.toonhive.R;

public class NewMessageNotification {
    private static final String NOTIFICATION_TAG = "NewMessage";

    /**
     * ticker is the preview text shown when the notification arrives; number is the count
     * displayed on it.
     */
    public static void notify(final Context context, final String ticker, final int number) {

        context.getResources();

        final String title = "test TItle";
        final String text = "text template";

        // Request code 0 is reused with FLAG_UPDATE_CURRENT, so repeated calls update the same
        // PendingIntent instead of creating new ones.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)

                // Set required fields, including the small icon, the
                // notification title, and text.
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)

                .setDefaults(Notification.DEFAULT_ALL)

                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

                // Set ticker text (preview) information for this notification.
                .setTicker(ticker)

                // Show a number. This is useful when stacking notifications of
                // a single type.
                .setNumber(number)

                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))

                .setAutoCancel(true);

        notify(context, builder.build());
    }

    private static void notify(final Context context, final Notification notification) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 5 the tag plus id 0 identifies the notification; older versions fall back to
        // the tag's hash code as an integer id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            nm.notify(NOTIFICATION_TAG, 0, notification);
        } else {
            nm.notify(NOTIFICATION_TAG.hashCode(), notification);
        }
    }

    public static void cancel(final Context context) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Mirrors the branch in notify so the cancel targets exactly the notification notify
        // posted on this API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            nm.cancel(NOTIFICATION_TAG, 0);
        } else {
            nm.cancel(NOTIFICATION_TAG.hashCode());
        }
    }
}
