/*
 * Removes a congress's local data on a background thread with CongressCleaner, then posts a
 * CongressProgressEvent on the shared bus from the main thread.
 */
package pl.bramevex.myconf.cache;

import android.content.Context;
import android.os.AsyncTask;

import pl.bramevex.myconf.common.BusProvider;
import pl.bramevex.myconf.congress3.Congress;
import pl.bramevex.myconf.congress3.CongressProgressEvent;

public class CongressRemoveTask extends AsyncTask<Void, Void, Void> {

    private Congress congress;
    private Context context;

    public CongressRemoveTask(Congress congress, Context context) {
        this.congress = congress;
        // The application context is kept so the running task does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        new CongressCleaner(context).remove(congress);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        BusProvider.getInstance().post(new CongressProgressEvent(congress.getId(), 1, 0));
    }
}
