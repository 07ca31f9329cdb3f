/*
 * Uploads the logged stats entries of one congress as a JSON array, at most once per ten-minute
 * interval. Once the server accepts them, it removes only the entries it sent.
 */
package pl.bramevex.myconf.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

import okhttp3.Response;
import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.congress.CongressPrefs;

public class SyncStatsTask extends AsyncTask<String, Void, Void> {

    /**
     * 600000 ms, that is 10 minutes.
     */
    private static final long SYNC_INTERVAL = 10 * 60 * 1000;

    private Context context;

    public SyncStatsTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(String... params) {
        String congressName = params[0];
        long now = System.currentTimeMillis();
        SharedPreferences entries = context.getSharedPreferences(LogEntryTask.ENTRIES_PREFS + congressName, Context.MODE_PRIVATE);
        // Entries are stored with key equal to value, so the key set is the entry list.
        Set<String> sent = entries.getAll().keySet();
        // Skips when nothing is logged or the last successful sync is under 10 minutes old: a sync
        // 4 minutes ago gives 240000 < 600000, so nothing is uploaded.
        if (sent.isEmpty() || now - CongressPrefs.getStatsEpoch(context, congressName) < SYNC_INTERVAL) {
            return null;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("congress", congressName);
            body.put("entries", new JSONArray(sent));
            Response response = HttpConnector.postJsonToAnyUrl("/stats/log",
                    context.getResources().getStringArray(R.array.master_servers), null, body.toString());
            if (response != null) {
                response.close();
                if (response.isSuccessful()) {
                    SharedPreferences.Editor editor = entries.edit();
                    // Only the sent snapshot is removed, so entries logged during the upload stay
                    // for the next sync.
                    for (String entry : sent) {
                        editor.remove(entry);
                    }
                    editor.commit();
                    // The epoch advances only on success, so a failed post is retried on the next
                    // run.
                    CongressPrefs.saveStatsEpoch(context, congressName, now);
                }
            }
        } catch (JSONException e) {
            AppLog.debug("SyncStatsTask", e.getMessage());
        }
        return null;
    }
}
