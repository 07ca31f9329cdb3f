/*
 * Opens the Preferences screen and checks that it starts with calendar mode "0" and has two
 * preferences. It then picks the third entry of the second preference's choice dialog and expects
 * the stored mode to read "2", with "Never add" as the shown entry.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void settingsChangeTheCalendarMode() {
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        assertEquals("0", Preferences.getCalendarMode(settings));
        assertEquals(2, settings.getPreferenceScreen().getPreferenceCount());

        ListPreference mode = (ListPreference) settings.getPreferenceScreen().getPreference(1);
        // Clicking position 1 of the screen opens the ListPreference's choice dialog, which
        // becomes the latest dialog.
        settings.getPreferenceScreen().onItemClick(null, null, 1, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // Clicking the row at index 2 selects that value; dismissing the dialog and idling the
        // main looper let the change be stored before it is read back.
        choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("2", Preferences.getCalendarMode(settings));
        assertEquals("Never add", mode.getEntry());
    }
}
