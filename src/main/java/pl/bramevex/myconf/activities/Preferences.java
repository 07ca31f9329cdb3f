/*
 * Settings screen built from the preferences XML. It also holds static helpers that read and write
 * the app-wide default SharedPreferences. The "stats" entry opens StatsQuestionDialog for the
 * current congress. It is removed when no congress matches the id in the Intent.
 */
package pl.bramevex.myconf.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress3.Congress;

public class Preferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        Congress congress = CongressPrefs.loadCongresses(this).get(getIntent().getIntExtra(MainActivity.congressKeyExtra, -1));
        Preference stats = findPreference("stats");
        // A missing or unknown congress id (the default is -1) finds no congress, so the stats
        // entry is hidden.
        if (congress == null) {
            getPreferenceScreen().removePreference(stats);
        } else {
            stats.setIntent(new Intent(this, StatsQuestionDialog.class).putExtra("cName", congress.getName()));
        }
    }

    public static boolean isAutoUpdateEnabled(Context context) {
        // Auto update is treated as on until the user turns it off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_update", true);
    }

    public static String getCalendarMode(Context context) {
        // Returns "0" when no mode has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("calendar_mode", "0");
    }

    public static void saveCalendarChoice(Context context, String mode) {
        // commit writes synchronously. Its boolean result is ignored.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("calendar_mode", mode).commit();
    }
}
