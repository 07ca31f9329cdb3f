/*
 * Posts one download stats JSON in the background. If sending fails, the payload is queued as a
 * pending download for SendPendingStatsTask to retry.
 */
package pl.bramevex.myconf.stats;

import android.content.Context;
import android.os.AsyncTask;

import okhttp3.Response;
import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.congress.CongressPrefs;

public class DownloadStatTask extends AsyncTask<String, Void, Void> {

    private Context context;
    private int congressId;

    public DownloadStatTask(Context context, int congressId) {
        this.context = context.getApplicationContext();
        this.congressId = congressId;
    }

    @Override
    protected Void doInBackground(String... params) {
        if (!send(context, params[0])) {
            // The key is the congress id, an underscore and the current millis, so repeated
            // failures for the same congress get distinct keys.
            CongressPrefs.addPendingDownload(context, congressId + "_" + System.currentTimeMillis(), params[0]);
        }
        return null;
    }

    /**
     * Returns true only for a response with a success status; no response at all counts as
     * failure.
     */
    static boolean send(Context context, String json) {
        Response response = HttpConnector.postJsonToAnyUrl("/stats/download",
                context.getResources().getStringArray(R.array.master_servers), null, json);
        if (response == null) {
            return false;
        }
        response.close();
        return response.isSuccessful();
    }
}
