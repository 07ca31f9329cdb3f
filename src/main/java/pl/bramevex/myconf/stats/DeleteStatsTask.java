/*
 * Background task that clears all logged stats entries of the congress named in the first
 * parameter.
 */
package pl.bramevex.myconf.stats;

import android.content.Context;
import android.os.AsyncTask;

public class DeleteStatsTask extends AsyncTask<String, Void, Void> {

    private Context context;

    public DeleteStatsTask(Context context) {
        // Only the application context is kept, so no Activity is held while the task runs.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(String... params) {
        context.getSharedPreferences(LogEntryTask.ENTRIES_PREFS + params[0], Context.MODE_PRIVATE).edit().clear().commit();
        return null;
    }
}
