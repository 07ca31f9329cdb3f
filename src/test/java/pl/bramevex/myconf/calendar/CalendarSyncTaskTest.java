/*
 * Robolectric tests for syncing matchmaking meetings into the device calendar. One test drives the
 * agenda screen through the account dialog and checks the calendar writes, the My agenda list and
 * the meeting detail. The other calls CalendarSyncTask.doInBackground directly against a local
 * HTTP server. Both use TestCalendar, which grants calendar permissions and records content
 * resolver inserts in place of a real provider. A nonzero match epoch in CongressPrefs marks a
 * finished sync, so each wait polls for it.
 */
package pl.bramevex.myconf.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.TestCongress;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.B2MatchAccountDialog;
import pl.bramevex.myconf.agenda.MeetingDescriptionFragment;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.congress3.Congress;
import pl.bramevex.myconf.current.activity.MeetingSessionItem;

@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTaskTest {

    @Test
    public void linkedAccountsMeetingsReachMyAgendaAndTheCalendarOnce() {
        // Both installs happen before any activity is built, so the screens see the running
        // congress and the single calendar from their first start.
        final Context context = RuntimeEnvironment.getApplication();
        TestCongress.installRunning(context);
        TestCalendar.install(context);

        // the agenda asks for the account once: user 1001, meetings copied to the calendar "Personal"
        AgendaSherlockFragmentActivity agenda = Robolectric.buildActivity(AgendaSherlockFragmentActivity.class).setup().get();
        // On its first start the agenda launches the account dialog. The captured intent is passed
        // unchanged to the dialog so it gets the same extras.
        Intent ask = shadowOf(agenda).getNextStartedActivity();
        assertEquals(B2MatchAccountDialog.class.getName(), ask.getComponent().getClassName());
        B2MatchAccountDialog dialog = Robolectric.buildActivity(B2MatchAccountDialog.class, ask).setup().get();
        ((EditText) dialog.findViewById(R.id.b2match_user_id)).setText("1001");
        ((CheckBox) dialog.findViewById(R.id.b2match_sync_checkbox)).setChecked(true);
        // The sync runs asynchronously after OK, so the next line polls until the saved match
        // epoch turns nonzero, which marks the run as done.
        dialog.findViewById(R.id.b2match_ok_button).performClick();
        TestCongress.waitFor(() -> CongressPrefs.getMatchEpoch(context, "efa2017") != 0);
        assertNotNull(B2MatchFileStore.getInstance().loadConfig(context, "efa2017"));
        List<ContentValues> events = TestCalendar.insertedEvents(context);
        // All three meetings are inserted into calendar id 1, the only calendar TestCalendar
        // offers.
        assertEquals(3, events.size());
        assertEquals("Meeting with Peter Schmidt", events.get(0).getAsString(CalendarContract.Events.TITLE));
        assertEquals(1, (int) events.get(0).getAsInteger(CalendarContract.Events.CALENDAR_ID));

        // reopened ten minutes later: no question, a second sync updates the events without writing any twice
        CongressPrefs.saveMatchEpoch(context, "efa2017", 0);
        agenda = Robolectric.buildActivity(AgendaSherlockFragmentActivity.class).setup().get();
        assertNull(shadowOf(agenda).getNextStartedActivity());
        TestCongress.waitFor(() -> CongressPrefs.getMatchEpoch(context, "efa2017") != 0);
        // Inserts stay at three while three update statements appear, so the second run rewrites
        // existing events instead of inserting them again.
        assertEquals(3, TestCalendar.insertedEvents(context).size());
        assertEquals(3, shadowOf(context.getContentResolver()).getUpdateStatements().size());

        // My agenda lists today's two meetings; a tap opens the meeting
        ActionBar bar = agenda.getSupportActionBar();
        bar.selectTab(bar.getTabAt(2));
        shadowOf(Looper.getMainLooper()).idle();
        // A final copy is needed because the lambda below cannot capture the reassigned variable
        // agenda.
        final AgendaSherlockFragmentActivity reopened = agenda;
        TestCongress.waitFor(() -> reopened.findViewById(R.id.agendamyagendalist) != null
                && reopened.findViewById(R.id.agendamyagendalist).getVisibility() == View.VISIBLE);
        ListView myAgenda = (ListView) agenda.findViewById(R.id.agendamyagendalist);
        assertEquals(2, myAgenda.getAdapter().getCount());
        MeetingSessionItem meeting = (MeetingSessionItem) myAgenda.getAdapter().getItem(0);
        assertEquals("Peter Schmidt", meeting.getMeeting().getPartner().getName());
        // A null view is enough for the list's click listener. After idling, the detail fragment
        // occupies the tab content.
        myAgenda.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        MeetingDescriptionFragment detail =
                (MeetingDescriptionFragment) agenda.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
        assertEquals("Meeting with Peter Schmidt\nNordbank AG",
                ((TextView) detail.getView().findViewById(R.id.event_description_title)).getText().toString());
    }

    /**
     * Builds one meeting object. The partner name is "P " plus the id, which is how the later
     * title check recognises m3's event.
     */
    private static String meeting(String id, String begin, String end) {
        return "{\"id\":\"" + id + "\",\"begin\":\"" + begin + "\",\"end\":\"" + end
                + "\",\"partner\":{\"name\":\"P " + id + "\",\"organisation\":\"O\"},\"type\":\"one-to-one\"}";
    }

    @Test
    public void meetingsWithUnreadableTimesStayOutOfTheCalendarAndTheSyncCompletes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestCalendar.install(context);
        // Today's date in ISO form, so all three meetings fall on the current day.
        String day = LocalDate.now().toString();
        // m1 is new and m2 already in the calendar; their times lack the seconds
        final byte[] agenda = ("{\"session_groups\":{\"1\":{\"sessions\":[{\"title\":\"Matchmaking\",\"meetings\":["
                + meeting("m1", day + "T10:00Z UTC", day + "T10:20:00Z UTC") + ","
                + meeting("m2", day + "T11:00:00Z UTC", day + "T11:20Z UTC") + ","
                + meeting("m3", day + "T12:00:00Z UTC", day + "T12:20:00Z UTC") + "]}]}}}").getBytes(StandardCharsets.UTF_8);
        // The server is stopped in finally, so it goes down even when an assertion fails.
        HttpServer b2match = TestCongress.serve(agenda);
        try {
            Congress congress = new Congress(new Date(), new Date(), "efa2017", 101, 1, "efa2017", "EFA 2017", "Krakow");
            HashMap<String, String> params = new HashMap<>();
            params.put("b2match_url", "http://127.0.0.1:" + b2match.getAddress().getPort() + "/agenda/");
            congress.setParams(params);
            // The saved user plus event id 42 for m2 mark m2 as already in the calendar, so a
            // readable m2 would be updated rather than inserted.
            CongressPrefs.saveMatchUser(context, "efa2017", "7", true, "1");
            CongressPrefs.saveMeetingEventId(context, "efa2017", "m2", 42);

            // doInBackground runs on the test thread, so its results can be asserted without
            // waiting.
            new CalendarSyncTask(new CurrentCongress(101, congress), "efa2017", context).doInBackground();
            assertNotEquals(0, CongressPrefs.getMatchEpoch(context, "efa2017"));
            assertNotNull(B2MatchFileStore.getInstance().loadConfig(context, "efa2017"));
            List<ContentValues> events = TestCalendar.insertedEvents(context);
            // Only m3 is inserted and m2 gets no update, so both meetings with a short time are
            // skipped. The epoch and config are still saved, showing the run completed.
            assertEquals(1, events.size());
            assertEquals("Meeting with P m3", events.get(0).getAsString(CalendarContract.Events.TITLE));
            assertEquals(0, shadowOf(context.getContentResolver()).getUpdateStatements().size());
        } finally {
            b2match.stop(0);
        }
    }
}
