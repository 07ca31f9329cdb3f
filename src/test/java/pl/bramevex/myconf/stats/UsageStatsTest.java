package pl.bramevex.myconf.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.TestCongress;
import pl.bramevex.myconf.activities.StatsQuestionDialog;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.congress3.CongressDownloadTask;

@RunWith(RobolectricTestRunner.class)
public class UsageStatsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private JSONArray received() throws Exception {
        return new JSONArray(HttpConnector.getContentFromAnyUrl("/stats", app.getResources().getStringArray(R.array.master_servers), null));
    }

    private int downloadsOf101() throws Exception {
        int count = 0;
        JSONArray all = received();
        for (int i = 0; i < all.length(); i++) {
            if ("download".equals(all.getJSONObject(i).optString("action")) && all.getJSONObject(i).optInt("congress") == 101) {
                count++;
            }
        }
        return count;
    }

    private boolean receivedEntry(String entry) throws Exception {
        return received().toString().contains(entry);
    }

    private void run(AsyncTask<?, ?, ?> task) {
        TestCongress.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void downloadIsCountedAndKeptPendingWhileTheServerIsUnreachable() throws Exception {
        int before = downloadsOf101();
        CurrentCongress congress = TestCongress.installRunning(app);
        TestCongress.waitFor(() -> {
            try {
                return downloadsOf101() > before;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(CongressPrefs.getPendingDownloads(app).isEmpty());

        Context unreachable = TestCongress.withMasterServers(app, "http://127.0.0.1:1");
        CongressDownloadTask.onDownloadFinished(unreachable, null, congress.getCongress(), false);
        TestCongress.waitFor(() -> CongressPrefs.getPendingDownloads(app).size() == 1);
        String pending = CongressPrefs.getPendingDownloads(app).values().iterator().next();
        assertFalse(receivedEntry(pending));

        run(new SendPendingStatsTask(app).execute());
        assertTrue(CongressPrefs.getPendingDownloads(app).isEmpty());
        assertTrue(receivedEntry(pending));
    }

    private String addFavourite(CurrentCongress congress, int eventId) {
        String entry = LogEntryTask.buildEntry(congress.getCongressId(), eventId, "eve", 1,
                CongressPrefs.getStatsUuid(app, "efa2017"));
        run(new LogEntryTask(app).execute(new String[]{"efa2017", entry}));
        run(new SyncStatsTask(app).execute("efa2017"));
        return entry;
    }

    private void answerStatsQuestion(int button) {
        Intent intent = new Intent(app, StatsQuestionDialog.class).putExtra("cName", "efa2017");
        Robolectric.buildActivity(StatsQuestionDialog.class, intent).setup().get().findViewById(button).performClick();
    }

    @Test
    public void favouritesReachTheServerAtTheNextSyncOnlyWhileStatsAreOn() throws Exception {
        CurrentCongress congress = TestCongress.installRunning(app);
        assertEquals("on", congress.getCongress().getParams().get("stats"));

        answerStatsQuestion(R.id.question_disable_button);
        String whileOff = addFavourite(congress, 1);
        assertFalse(receivedEntry(whileOff));

        answerStatsQuestion(R.id.question_enable_button);
        String whileOn = addFavourite(congress, 2);
        assertTrue(receivedEntry(whileOn));
        assertFalse(receivedEntry(whileOff));
        assertTrue(app.getSharedPreferences(LogEntryTask.ENTRIES_PREFS + "efa2017", 0).getAll().isEmpty());
    }
}
