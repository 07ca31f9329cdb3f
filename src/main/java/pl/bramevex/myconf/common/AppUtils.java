/*
 * Version helpers: reading the installed version name, comparing dotted version strings, fetching
 * the newest published version from servers, and posting a notification that opens the store URL
 * from resources.
 */
package pl.bramevex.myconf.common;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.common.network.HttpConnector;

public class AppUtils {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.debug("AppUtils", e.getMessage());
            return null;
        }
    }

    /**
     * @return true when the dotted numeric version other is higher than current
     */
    public static boolean isNewerVersion(Context context, String current, String other) {
        // split takes a regular expression, hence the escaped dot; a non-numeric part makes
        // parseInt throw NumberFormatException.
        String[] currentParts = current.trim().split("\\.");
        String[] otherParts = other.trim().split("\\.");
        // Missing parts count as 0. Example: current 1.2 and other 1.2.1 compare 1=1, 2=2, then
        // 0<1, so true; 1.10 against 1.9 compares 10 with 9 and returns false; equal versions
        // return false.
        for (int i = 0; i < Math.max(currentParts.length, otherParts.length); i++) {
            int c = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            int o = i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0;
            if (o != c)
                return o > c;
        }
        return false;
    }

    /**
     * @return the newest version of the app the master servers know, or null
     */
    public static String getMarketAppVersion(String[] servers) {
        String version = HttpConnector.getContentFromAnyUrl("/app/version", servers, null);
        // Surrounding whitespace such as a trailing newline is trimmed; null passes through
        // unchanged.
        return version != null ? version.trim() : null;
    }

    public static void showUpdateNotification(String message, String title, String flowMessage, int icon, int notifId,
                                              Context context, NotificationManager notificationManager) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.google_play_store_c4me_url)));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // notifId is also the request code, so a repeat call with the same id updates the existing
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setTicker(message)
                .setContentTitle(title)
                .setContentText(flowMessage)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        notificationManager.notify(notifId, builder.build());
    }
}
