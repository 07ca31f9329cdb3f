/*
 * Builds and posts a notification whose tap and optional action button share one PendingIntent: a
 * broadcast for a real action, otherwise an activity start.
 */
package pl.bramevex.myconf.cache;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;

import pl.bramevex.myconf.common.MainActivity;

public class NotificationHelper {

    /**
     * Shows a notification. A tap (and the action button, when actionTitle is given) sends the broadcast
     * action, with extrasValue under extrasName, to MainActivity's receiver; when there is no action the
     * receiver handles (none, or generalInfoAction), it opens target.
     */
    @SuppressWarnings("unchecked")
    public static void showNotification(String ticker, String title, String text, int icon, Class<?> target,
                                        int notifId, Context context, NotificationManager notificationManager,
                                        String action, String extrasName, Object extrasValue,
                                        String actionTitle, Integer actionIcon) {
        PendingIntent pendingIntent;
        if (action != null && !action.equals(MainActivity.generalInfoAction)) {
            Intent intent = new Intent(action);
            // Only an ArrayList value is attached, through an unchecked cast to Parcelable
            // elements; any other value or a null extrasName sends the broadcast without extras.
            if (extrasName != null && extrasValue instanceof ArrayList)
                intent.putParcelableArrayListExtra(extrasName, (ArrayList<? extends Parcelable>) extrasValue);
            // notifId is also the request code, so with FLAG_UPDATE_CURRENT a later call with the
            // same id and action updates this PendingIntent's extras instead of adding a second
            // one.
            pendingIntent = PendingIntent.getBroadcast(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent intent = new Intent(context, target);
            // NEW_TASK lets the activity start from outside an activity task; CLEAR_TOP closes the
            // activities above an existing target instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pendingIntent = PendingIntent.getActivity(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        if (actionTitle != null)
            builder.addAction(actionIcon != null ? actionIcon : 0, actionTitle, pendingIntent);
        notificationManager.notify(notifId, builder.build());
    }
}
