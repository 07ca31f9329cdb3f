/*
 * Compares, off the main thread, the version CongressDbUpdater fetches with the one it has stored,
 * and passes the result to a callback on the main thread. Any difference counts as an update,
 * whether the fetched version is higher or lower.
 */
package pl.bramevex.myconf.cache;

import android.content.Context;
import android.os.AsyncTask;

import pl.bramevex.myconf.common.AppLog;

public class UpdateCheck extends AsyncTask<Void, Void, UpdateCheck.UpdateCheckResult> {

    public interface UpdateCheckCallback {
        void onResult(UpdateCheckResult result);
    }

    public static class UpdateCheckResult {
        private String version;
        private boolean updateAvailable;

        UpdateCheckResult(String version, boolean updateAvailable) {
            this.version = version;
            this.updateAvailable = updateAvailable;
        }

        public String getVersion() {
            return version;
        }

        public boolean isUpdateAvailable() {
            return updateAvailable;
        }
    }

    private Context context;
    private CongressDbUpdater updater;
    private UpdateCheckCallback callback;

    public UpdateCheck(Context context, CongressDbUpdater updater, UpdateCheckCallback callback) {
        this.context = context;
        this.updater = updater;
        this.callback = callback;
    }

    @Override
    protected UpdateCheckResult doInBackground(Void... params) {
        try {
            String version = updater.fetchVersion(updater.params, context).trim();
            // Example: a fetched " 12 " trims to "12"; a stored "11" or a null stored version
            // gives true, a stored "12" gives false.
            return new UpdateCheckResult(version, !version.equals(updater.getStoredVersion(context)));
        } catch (UpdateErrors.VersionException e) {
            AppLog.debug("UpdateCheck", e.getMessage());
            // A failed fetch becomes a null version with no update rather than an exception.
            return new UpdateCheckResult(null, false);
        }
    }

    @Override
    protected void onPostExecute(UpdateCheckResult result) {
        callback.onResult(result);
    }
}
