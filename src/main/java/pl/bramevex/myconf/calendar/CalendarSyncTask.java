/*
 * Runs a throttled b2match sync off the main thread. It reads one account's b2match settings,
 * calls B2MatchSync at most once per ten minutes, and then records when it ran.
 */
package pl.bramevex.myconf.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.Date;

import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress.CurrentCongress;

/*
 * A background task synchronizing b2match meetings with the calendar
 */
public class CalendarSyncTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	private CurrentCongress congress;
	private String accountKey;

	public CalendarSyncTask(CurrentCongress congress, String accountKey, Context context){

		this.congress = congress;
		this.accountKey = accountKey;
		this.context = context;
	}

    @Override
    protected Void doInBackground(Void... params) {

		try {
			if (context == null || accountKey == null) {
				return null;
			}

			SharedPreferences prefs = CongressPrefs.getMatchPrefs(context, accountKey);
			long currentTime = new Date().getTime();
			long lastUpdate = CongressPrefs.getMatchEpoch(context, accountKey);

			// sync b2match at most once every 10 min
			if ((currentTime - lastUpdate) > 600000) {
				// The user id, the sync switch and the calendar id come from the account's match
				// preferences; a missing user id makes sync return at once.
				new B2MatchSync().sync(context, accountKey, prefs.getString("user_id", null), prefs.getBoolean("sync", false),
						prefs.getString("user_cal_id", null), congress);
				// The time is recorded even when sync returned early, but not when it threw, so a
				// failed run is retried on the next call.
				CongressPrefs.saveMatchEpoch(context, accountKey, new Date().getTime()); // update time
			}
		} catch (Exception e) {
			AppLog.debug("CalendarSyncTask", "B2Match sync failed: " + e);
		}
		return null;
    }
}
