/*
 * Runs in the background to store or remove a Congress through CongressCleaner, then reports the
 * outcome on the UI thread. doInBackground delegates to downloadCongress, which catches any
 * exception into a DownloadResult instead of throwing. onPostExecute passes that result to
 * onDownloadFinished. On success it posts a progress event, wraps the congress in a
 * CurrentCongress, subscribes to the congress's push topic, and sends a download statistics entry;
 * it can then show the stats dialog. On failure it posts a failure progress event.
 * onDownloadFinished and showStatsIfEnabled are static, so other code can call them without
 * running a task.
 */
package pl.bramevex.myconf.congress3;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import pl.bramevex.myconf.activities.StatsInfoDialog;
import pl.bramevex.myconf.agenda.CongressListFragment;
import pl.bramevex.myconf.cache.CongressCleaner;
import pl.bramevex.myconf.common.BusProvider;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.gson.model.stats.DownloadStatsEntry;
import pl.bramevex.myconf.stats.DownloadStatTask;

public class CongressDownloadTask extends AsyncTask {

    private Context context;
    @Override
    protected Object doInBackground(Object[] params) {
        return downloadCongress(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((DownloadResult) result);
    }

    public CongressDownloadTask(Context context) {
        this.context = context;
    }

    /**
     * Expects params[0] to be a Congress and params[1] a Boolean, where true stores and false
     * removes. A wrong type, a missing element or a null Boolean raises an exception that is kept
     * in result.error. result.congress is assigned first, so it is already set if the failure
     * comes from params[1].
     */
    protected DownloadResult downloadCongress(Object... params) {
        DownloadResult result = new DownloadResult();

        try {
            result.congress = (Congress)params[0];

            if ((Boolean)params[1]) {
                CongressCleaner cleaner = new CongressCleaner(context);
                cleaner.store((Congress) params[0]);
            } else {
                CongressCleaner cleaner = new CongressCleaner(context);
                cleaner.remove((Congress) params[0]);
            }
        } catch (Exception e) {
            result.error = e;
        }

        return result;
    }

    protected void handleResult(DownloadResult result) {
        onDownloadFinished(context, result.error, result.congress, true);
    }

    public static void onDownloadFinished(Context context, Exception error, Congress congress, boolean showStats) {
        if (error == null) {

            BusProvider.getInstance().post(new CongressProgressEvent(congress.getId(), 3, 100));

            CurrentCongress currentCongress = new CurrentCongress();
            currentCongress.setCongressId(congress.getId());
            currentCongress.setCongress(congress);

            // For a congress with id 42 the topic is "C4ME42", the same form
            // C4MFirebaseMessagingService compares an incoming message's topic against.
            String topic = "C4ME"+currentCongress.getCongressId();
            FirebaseMessaging.getInstance().subscribeToTopic(topic);

            //REPORT DOWNLOAD EVENT
            String srv = "unknown";
            // The server field is always recorded as "unknown", and the entry is tagged with the
            // "download" action.
            DownloadStatsEntry downloadStatsEntry = new DownloadStatsEntry.StatsBuilder(context, currentCongress)
                    .action("download")
                    .congress(currentCongress.getCongressId())
                    .server(srv)
                    .build();
            DownloadStatTask downloadStatsTask = new DownloadStatTask(context, downloadStatsEntry.getCongress());
            Gson gson = new Gson();
            // The entry is serialized to JSON text with Gson, and that text is the task's only
            // argument.
            downloadStatsTask.execute(gson.toJson(downloadStatsEntry));

            if (showStats) {
                showStatsIfEnabled(currentCongress, context);
            }
        } else {
            BusProvider.getInstance().post(new CongressProgressEvent(congress.getId(), 1, 0));
        }
    }

    public static void showStatsIfEnabled(CurrentCongress currentCongress, Context context) {
        // Acts only when a congress number is set on CongressListFragment and it equals this
        // congress's id; the null check keeps the Integer unboxing from throwing. The congress is
        // activated whether or not the dialog is shown.
        if (CongressListFragment.congressInNbr != null && currentCongress.getCongressId() == CongressListFragment.congressInNbr) {
            CongressListFragment.activateCongress(currentCongress, context);
            // Any exception from reading params or starting the dialog is swallowed here, so the
            // activation above still stands.
            try {
                Congress congress = currentCongress.getCongress();
                if (congress.getParams()!=null && congress.getParams().containsKey("stats") && congress.getParams().get("stats").equals("on")) {
                    Intent i = new Intent(context, StatsInfoDialog.class);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-Activity
                    // context. SINGLE_TOP reuses the dialog if it is already at the top of the
                    // stack.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(i);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Carries the outcome from the background thread to onPostExecute. error is null on success.
     */
    class DownloadResult {
        public Exception error;
        public Congress congress;
    }
}
