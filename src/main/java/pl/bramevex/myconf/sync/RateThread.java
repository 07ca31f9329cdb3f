/*
 * Thread that posts one rating and its comment as a form to /ratings/ plus the congress id, then
 * reports through the handler. On an ok reply it marks the item rated and reloads the rating
 * statistics before signalling.
 */
package pl.bramevex.myconf.sync;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.network.HttpConnector;

public class RateThread extends Thread {

    private Context context;
    private int itemId;
    private int congressId;
    private String comment;
    private String type;
    private int rating;
    private Handler handler;

    public RateThread(Activity activity, int itemId, int congressId, String comment, String type, int rating,
                      Object extras, Handler handler) {
        // Only the application context is kept, so the thread does not hold the Activity.
        this.context = activity.getApplicationContext();
        this.itemId = itemId;
        this.congressId = congressId;
        this.comment = comment;
        this.type = type;
        this.rating = rating;
        this.handler = handler;
    }

    @Override
    public void run() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", String.valueOf(itemId));
        params.put("type", type);
        params.put("rating", String.valueOf(rating));
        params.put("comment", comment);
        String result = HttpConnector.postFormToAnyUrl("/ratings/" + congressId,
                context.getResources().getStringArray(R.array.master_servers), params);
        // Only the exact body ok counts as success; null or any other reply takes the failure
        // path.
        if ("ok".equals(result)) {
            RatingsManager.setRated(context, congressId, itemId, type);
            // The reload runs on this thread before the handler is told, so the receiver can read
            // fresh stats. The message is sent whether or not the reload succeeds.
            RatingsManager.loadRatings(context, congressId);
            // Success sends what 1111 and failure sends what 1112, so receivers must handle both
            // codes.
            handler.sendEmptyMessage(1111);
        } else {
            AppLog.warning("RateThread", "Rating of " + type + " " + itemId + " not accepted: " + result);
            handler.sendEmptyMessage(1112);
        }
    }
}
