/*
 * Tests usage statistics sent to the master servers. A congress download is reported, kept pending
 * while the servers cannot be reached, and sent later by SendPendingStatsTask. Favourites are
 * reported at the next sync only while the user has stats switched on. received fetches GET /stats
 * from the master servers, and downloadsOf101 counts the download records for congress 101 in it.
 * Checks therefore compare against what the server holds.
 */
package pl.bramevex.myconf.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.StandIn;
import pl.bramevex.myconf.TestCongress;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.activities.StatsQuestionDialog;
import pl.bramevex.myconf.agenda.EventDescriptionFragment;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.congress3.CongressDownloadTask;

@RunWith(RobolectricTestRunner.class)
public class UsageStatsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The bodies the stand-in received at its stats endpoints (GET /stats). */
    private String received() {
        return HttpConnector.getContentFromAnyUrl("/stats", app.getResources().getStringArray(R.array.master_servers), null);
    }

    private int downloadsOf101() throws Exception {
        int count = 0;
        // The body is parsed as a JSON array of objects. A record missing action or congress gets
        // "" or 0 from optString and optInt, so it never counts.
        JSONArray all = new JSONArray(received());
        for (int i = 0; i < all.length(); i++) {
            if ("download".equals(all.getJSONObject(i).optString("action")) && all.getJSONObject(i).optInt("congress") == 101) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only waits until the task reports FINISHED. The caller must already have started it.
     */
    private void run(AsyncTask<?, ?, ?> task) {
        TestCongress.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void downloadIsCountedAndKeptPendingWhileTheServerIsUnreachable() throws Exception {
        StandIn.ensureRunning();
        // The count is taken before installing, so downloads recorded by earlier runs do not skew
        // the check.
        int before = downloadsOf101();
        CurrentCongress congress = TestCongress.installRunning(app);
        TestCongress.waitFor(() -> {
            // The checked exception from JSON parsing is rethrown unchecked so it can leave the
            // lambda.
            try {
                return downloadsOf101() > before;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Exactly one more download is recorded, and nothing is left pending.
        assertEquals(before + 1, downloadsOf101());
        assertTrue(CongressPrefs.getPendingDownloads(app).isEmpty());

        // Nothing listens on port 1 of localhost, so the report fails and is stored as pending.
        Context unreachable = TestCongress.withMasterServers(app, "http://127.0.0.1:1");
        CongressDownloadTask.onDownloadFinished(unreachable, null, congress.getCongress(), false);
        TestCongress.waitFor(() -> CongressPrefs.getPendingDownloads(app).size() == 1);
        String pending = CongressPrefs.getPendingDownloads(app).values().iterator().next();
        // The pending text must not reach the server before the resend.
        assertFalse(received().contains(pending));

        // The resend uses app, which still points at the reachable servers, so it delivers the
        // pending entry and clears it.
        run(new SendPendingStatsTask(app).execute());
        assertTrue(CongressPrefs.getPendingDownloads(app).isEmpty());
        assertTrue(received().contains(pending));
    }

    private void answerStatsQuestion(AgendaSherlockFragmentActivity agenda, int button) {
        agenda.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettings));
        Preferences settings = Robolectric.buildActivity(Preferences.class, shadowOf(agenda).getNextStartedActivity()).setup().get();
        // Item 2 of the settings screen opens the stats question dialog, where the given button is
        // clicked.
        settings.getPreferenceScreen().onItemClick(null, null, 2, 0);
        Intent question = shadowOf(settings).getNextStartedActivity();
        Robolectric.buildActivity(StatsQuestionDialog.class, question).setup().get().findViewById(button).performClick();
    }

    private void addFavourite(AgendaSherlockFragmentActivity agenda, int eventId) {
        // Shows the event detail, waits for the planner button to appear, then clicks it to add
        // the event to the favourites.
        agenda.showFragment(R.id.agenda_days_fragment, EventDescriptionFragment.newInstance(eventId), 0, "Child");
        shadowOf(Looper.getMainLooper()).idle();
        View view = agenda.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent).getView();
        TestCongress.waitFor(() -> view.findViewById(R.id.event_description_add_del_planner).getVisibility() == View.VISIBLE);
        view.findViewById(R.id.event_description_add_del_planner).performClick();
    }

    @Test
    public void favouritesReachTheServerAtTheNextSyncOnlyWhileStatsAreOn() throws Exception {
        CurrentCongress congress = TestCongress.installRunning(app);
        assertEquals("on", congress.getCongress().getParams().get("stats"));
        Preferences.saveCalendarChoice(app, app.getString(R.string.two));
        String uuid = CongressPrefs.getStatsUuid(app, "efa2017");
        AgendaSherlockFragmentActivity agenda = Robolectric.buildActivity(AgendaSherlockFragmentActivity.class).setup().get();

        answerStatsQuestion(agenda, R.id.question_disable_button);
        addFavourite(agenda, 1);
        // Advancing the main looper ten minutes runs everything posted for that span, which is
        // when the next sync sends its records.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));

        answerStatsQuestion(agenda, R.id.question_enable_button);
        addFavourite(agenda, 2);
        // The record for event 2 carries the stats uuid read earlier and must not arrive before
        // the next sync.
        assertFalse(received().contains("101;2;eve;1;" + uuid));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        TestCongress.waitFor(() -> received().contains("101;2;eve;1;" + uuid));
        // Event 1 was added while stats were off, so its record never reaches the server, even
        // after the later sync.
        assertFalse(received().contains("101;1;eve;1;" + uuid));
    }
}
