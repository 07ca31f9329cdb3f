/*
 * Retries every queued download stats payload. Each payload sent successfully is removed, and
 * failed ones stay queued for a later run.
 */
package pl.bramevex.myconf.stats;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Map;

import pl.bramevex.myconf.congress.CongressPrefs;

public class SendPendingStatsTask extends AsyncTask<Void, Void, Void> {

    private Context context;

    public SendPendingStatsTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (Map.Entry<String, String> pending : CongressPrefs.getPendingDownloads(context).entrySet()) {
            // Reuses DownloadStatTask.send, so success means a response with a success status.
            if (DownloadStatTask.send(context, pending.getValue())) {
                CongressPrefs.removePendingDownload(context, pending.getKey());
            }
        }
        return null;
    }
}
