package pl.bramevex.myconf.activities;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import pl.bramevex.efa2017.R;

public class Preferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    public static boolean isAutoUpdateEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_update", true);
    }

    public static String getCalendarMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("calendar_mode", "0");
    }

    public static void saveCalendarChoice(Context context, String mode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("calendar_mode", mode).commit();
    }
}
