/*
 * Stores a stats entry in the congress's entries preferences file, but only when stats are enabled
 * for that congress. SyncStatsTask later sends and removes these entries.
 */
package pl.bramevex.myconf.stats;

import android.content.Context;
import android.os.AsyncTask;

import pl.bramevex.myconf.congress.CongressPrefs;

public class LogEntryTask extends AsyncTask<String, Void, Void> {

    static final String ENTRIES_PREFS = "stats_entries_";

    private Context context;

    public LogEntryTask(Context context) {
        this.context = context.getApplicationContext();
    }

    public static String buildEntry(int congressId, int itemId, String itemType, int action, String statsUuid) {
        // Fields are joined by semicolons, for example 12;42;paper;3, then the uuid and the
        // millis. The trailing time keeps repeated identical actions distinct.
        return congressId + ";" + itemId + ";" + itemType + ";" + action + ";" + statsUuid + ";" + System.currentTimeMillis();
    }

    @Override
    protected Void doInBackground(String... params) {
        String congressName = params[0];
        if (CongressPrefs.isStatsEnabled(context, congressName)) {
            // The entry is both key and value, so an identical string stored twice is kept only
            // once.
            context.getSharedPreferences(ENTRIES_PREFS + congressName, Context.MODE_PRIVATE).edit()
                    .putString(params[1], params[1]).commit();
        }
        return null;
    }
}
