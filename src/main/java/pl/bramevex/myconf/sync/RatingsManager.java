/*
 * Keeps rating statistics and per-item rated flags for each congress in a preferences file named
 * ratings_ plus the congress id. loadRatings fetches the statistics JSON, stores it with a refresh
 * time, and sets the process-wide ratingsEnabled flag that isRefreshDue reads. getRateStats parses
 * the stored JSON on every call.
 */
package pl.bramevex.myconf.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.gson.model.ratings.RateStatModel;

public class RatingsManager {

    public static final String PAPER_TYPE = "paper";

    /**
     * Static and held in memory only, so it is false again in a new process until a load succeeds.
     */
    public static boolean ratingsEnabled = false;

    private static final long REFRESH_INTERVAL = 10 * 60 * 1000;

    private static SharedPreferences getPrefs(Context context, int congressId) {
        return context.getSharedPreferences("ratings_" + congressId, Context.MODE_PRIVATE);
    }

    public static boolean isRefreshDue(Context context, int congressId) {
        long lastRefresh = getPrefs(context, congressId).getLong("refreshed", 0);
        // A refresh is due when no load has succeeded in this process or the last store is over 10
        // minutes old. With nothing stored, lastRefresh is 0, so the difference is always large.
        return !ratingsEnabled || System.currentTimeMillis() - lastRefresh > REFRESH_INTERVAL;
    }

    public static void refreshRatings(Context context, CurrentCongress congress) {
        loadRatings(context, congress.getCongressId());
    }

    static boolean loadRatings(Context context, int congressId) {
        String json = HttpConnector.getContentFromAnyUrl("/ratings/" + congressId,
                context.getResources().getStringArray(R.array.master_servers), null);
        try {
            RateStatModel[] stats = new Gson().fromJson(json, RateStatModel[].class);
            // Gson returns null for a null or empty body, so a failed download stores nothing and
            // returns false.
            if (stats != null) {
                // The raw JSON is stored rather than the parsed array, and getRateStats parses it
                // again.
                getPrefs(context, congressId).edit()
                        .putString("stats", json)
                        .putLong("refreshed", System.currentTimeMillis())
                        .commit();
                ratingsEnabled = true;
                return true;
            }
        } catch (JsonParseException e) {
            AppLog.warning("RatingsManager", "Invalid ratings of congress " + congressId);
        }
        return false;
    }

    public static RateStatModel getRateStats(Context context, int congressId, int itemId) {
        String json = getPrefs(context, congressId).getString("stats", null);
        if (json != null) {
            RateStatModel[] stats = new Gson().fromJson(json, RateStatModel[].class);
            for (RateStatModel stat : stats) {
                // Only statistics of type paper are returned, whatever the item's actual type.
                if (stat.getId() == itemId && PAPER_TYPE.equals(stat.getType())) {
                    return stat;
                }
            }
        }
        return null;
    }

    public static boolean isRated(Context context, int congressId, int itemId, String type) {
        // The key combines type and item, for example rated_paper_42.
        return getPrefs(context, congressId).getBoolean("rated_" + type + "_" + itemId, false);
    }

    static void setRated(Context context, int congressId, int itemId, String type) {
        getPrefs(context, congressId).edit().putBoolean("rated_" + type + "_" + itemId, true).commit();
    }
}
