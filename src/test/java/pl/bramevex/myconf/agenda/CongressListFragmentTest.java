/*
 * Runs congress management end to end against servers reached through localhost, plus small local
 * HttpServer instances where a test needs particular replies. The main test installs the congress
 * from the CongressManager card list and checks the files and preferences that result. It then
 * covers the splash screen and three update checks: one normal, one with no network and one after
 * the served version is raised. It ends by removing the congress. Other tests cover the app-update
 * dialog's download button, an archive cut in half that must leave nothing installed, and a first
 * mirror that fails. They also cover an update blocked by a directory where the database goes and
 * an image download retried after a 503. Downloads run asynchronously, so each step waits on a
 * condition through TestCongress.waitFor.
 */
package pl.bramevex.myconf.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.StandIn;
import pl.bramevex.myconf.TestCongress;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.CongressManager;
import pl.bramevex.myconf.activities.NewAppVerQuestionDialog;
import pl.bramevex.myconf.activities.SplashScreenView;
import pl.bramevex.myconf.activities.StatsInfoDialog;
import pl.bramevex.myconf.cache.CongressDbUpdater;
import pl.bramevex.myconf.cache.CongressUpdateTask;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.common.ZipUtils;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.congress3.Congress;
import pl.bramevex.myconf.congress3.CongressParser;
import pl.bramevex.myconf.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class CongressListFragmentTest {

    /**
     * Title of the congress card that the tests search for and check.
     */
    private static final String EFA = "EFA 2017 Annual Meeting";

    /**
     * Searches depth-first for a name label with the given text, then climbs from it to the direct
     * child of a RecyclerView, which is the whole card. It returns null when no label matches, so
     * callers poll it until the list has loaded.
     */
    private static View card(View view, String name) {
        if (view.getId() == R.id.congress_name_label && ((TextView) view).getText().toString().equals(name)) {
            while (!(view.getParent() instanceof RecyclerView)) {
                view = (View) view.getParent();
            }
            return view;
        }
        // The instanceof test is part of the loop condition, so a leaf view simply falls through
        // to the null return.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = card(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A congress counts as stored when its card's status switcher is visible; card must already
     * exist, so callers first wait for it.
     */
    private static boolean stored(View now) {
        return card(now, EFA).findViewById(R.id.congress_status_switcher).getVisibility() == View.VISIBLE;
    }

    /**
     * The list fragment lives under this tag; the tests use it both to remove a congress and as
     * the listener that updates the cards.
     */
    private static CongressListFragment nowLoader(CongressManager manager) {
        return (CongressListFragment) manager.getSupportFragmentManager().findFragmentByTag("TOP_FRAGMENT_TAG_task_fragment");
    }

    @Test
    public void chosenCongressIsInstalledOpenedUpdatedAndRemoved() throws Exception {
        StandIn.ensureRunning();
        Context app = RuntimeEnvironment.getApplication();
        CongressManager manager = Robolectric.buildActivity(CongressManager.class).setup().get();
        View now = manager.findViewById(R.id.top_card_view);
        TestCongress.waitFor(() -> card(now, EFA) != null);
        assertFalse(stored(now));

        // Clicking the card starts installation; the test waits until some activity has been
        // started.
        card(now, EFA).performClick();
        TestCongress.waitFor(() -> shadowOf(manager).peekNextStartedActivity() != null);
        Map<String, Intent> started = new HashMap<>();
        // Drains every started intent into a map keyed by class name, so the order in which the
        // activities were started does not matter.
        for (Intent i = shadowOf(manager).getNextStartedActivity(); i != null; i = shadowOf(manager).getNextStartedActivity()) {
            started.put(i.getComponent().getClassName(), i);
        }
        assertTrue(started.containsKey(StatsInfoDialog.class.getName()));
        Intent agenda = started.get(AgendaSherlockFragmentActivity.class.getName());
        // The agenda intent carries congress id 101, and the same id becomes the saved current
        // congress.
        assertEquals(101, agenda.getIntExtra(MainActivity.congressKeyExtra, -1));
        assertEquals(101, CongressPrefs.loadCurrentCongress(app).getCongressId());
        Congress congress = CongressPrefs.loadCongresses(app).get(101);
        assertEquals("efa2017", congress.getName());
        // Installation leaves a database file named after the congress and a non-empty images
        // directory.
        assertTrue(app.getDatabasePath("efa2017").isFile());
        assertTrue(app.getDir("efa2017_images", 0).list().length > 0);
        assertNotNull(CongressPrefs.loadUserConferences(app, 101));
        assertTrue(stored(now));

        // With a congress now current, a freshly built splash screen goes on to the agenda.
        SplashScreenView splash = Robolectric.buildActivity(SplashScreenView.class).setup().get();
        TestCongress.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(AgendaSherlockFragmentActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        AgendaSherlockFragmentActivity open = Robolectric.buildActivity(AgendaSherlockFragmentActivity.class, agenda).setup().get();
        shadowOf(open).clickMenuItem(R.id.menuCheckUpdate);
        TestCongress.waitFor(() -> app.getString(R.string.update_got_newest).equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the active network makes the next check report an error; the saved NetworkInfo
        // is put back so the later download can run.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(open).clickMenuItem(R.id.menuCheckUpdate);
        TestCongress.waitFor(() -> app.getString(R.string.update_error).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        String version = CongressPrefs.getVersion(app, "efa2017");
        // This POST changes the version the server offers, so the next check downloads and the
        // stored version must differ from the one saved before.
        HttpURLConnection bump = (HttpURLConnection) new URL("http://localhost/sqlites/efa2017/bump").openConnection();
        bump.setRequestMethod("POST");
        assertEquals(200, bump.getResponseCode());
        shadowOf(open).clickMenuItem(R.id.menuCheckUpdate);
        TestCongress.waitFor(() -> app.getString(R.string.update_downloaded).equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals(version, CongressPrefs.getVersion(app, "efa2017"));
        open.finish();

        // Removal is called on the fragment directly; the wait covers both the card state and the
        // database file, as both change asynchronously.
        nowLoader(manager).removeCongress(congress, manager);
        TestCongress.waitFor(() -> !stored(now) && !app.getDatabasePath("efa2017").exists());
        assertFalse(CongressPrefs.hasCongress(app, congress));
        assertNull(CongressPrefs.getVersion(app, "efa2017"));
        assertNull(CongressPrefs.loadUserConferences(app, 101));
        // -1 shows no current congress is left after removal.
        assertEquals(-1, CongressPrefs.loadCurrentCongress(app).getCongressId());
    }

    @Test
    public void aCongressNeedingANewerAppSendsTheUserToTheStorePage() {
        NewAppVerQuestionDialog dialog = Robolectric.buildActivity(NewAppVerQuestionDialog.class).setup().get();
        dialog.findViewById(R.id.question_download_button).performClick();
        assertEquals("market://details?id=pl.bramevex.efa2017", shadowOf(dialog).getNextStartedActivity().getDataString());
    }

    @Test
    public void damagedArchiveIsRefusedAndTheCongressStaysRemote() throws Exception {
        StandIn.ensureRunning();
        Context app = RuntimeEnvironment.getApplication();
        // The server list from resources is used to fetch the real archive for the current
        // version.
        String[] standIn = app.getResources().getStringArray(R.array.delta3_servers);
        String version = HttpConnector.getContentFromAnyUrl("/sqlites/efa2017/version", standIn, null);
        // The archive is unzipped to raw database bytes and rezipped under the same entry name
        // with only the first half; e.g. a 10000-byte database gives a 5000-byte entry.
        byte[] db = ZipUtils.unzip(HttpConnector.downloadContent("/sqlites/efa2017/" + version + ".compress", standIn, null)
                .toByteArray()).toByteArray();
        ByteArrayOutputStream damaged = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(damaged)) {
            zip.putNextEntry(new ZipEntry("efa2017"));
            zip.write(Arrays.copyOf(db, db.length / 2));
        }
        // Port 0 lets the system choose a free port, which is read back from getAddress to build
        // the mirror URL.
        HttpServer mirror = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mirror.createContext("/", exchange -> {
            // Paths ending in /version get the real version so an update is attempted; every other
            // path gets the truncated archive.
            byte[] body = exchange.getRequestURI().getPath().endsWith("/version") ? version.getBytes() : damaged.toByteArray();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mirror.start();
        try {
            CongressManager manager = Robolectric.buildActivity(CongressManager.class).setup().get();
            View now = manager.findViewById(R.id.top_card_view);
            TestCongress.waitFor(() -> card(now, EFA) != null);
            CongressListFragment loader = nowLoader(manager);
            Congress congress = CongressParser.parseCongresses(CongressParser.requestFromMasterServer(
                    "/availableCon2/resources/entities.tcongresses/ids/101", app), app, false).get(0);
            // A one-element array lets the anonymous listener record the outcome for the polling
            // lambda to read.
            final boolean[] refused = new boolean[1];
            new CongressDbUpdater(congress, new String[]{"http://127.0.0.1:" + mirror.getAddress().getPort()})
                    .update(app, loader, new CongressUpdateTask.OnFinishListener() {
                        @Override
                        public void onUpdateFinished(boolean success, Date date, Congress c) {
                            refused[0] = !success;
                            loader.onUpdateFinished(success, date, c);
                        }

                        @Override
                        public void onNoUpdate(Congress c) {
                            loader.onNoUpdate(c);
                        }
                    }, null, true);
            // After the refusal, no preference, database, version or leftover file in tmpsqlites
            // may remain.
            TestCongress.waitFor(() -> refused[0] && !stored(now));
            assertFalse(CongressPrefs.hasCongress(app, congress));
            assertFalse(app.getDatabasePath("efa2017").exists());
            assertNull(CongressPrefs.getVersion(app, "efa2017"));
            assertEquals(0, app.getDir("tmpsqlites", 0).list().length);
        } finally {
            mirror.stop(0);
        }
    }

    /** Runs the chooser's download (reinstall) or an update of the congress from the mirrors; tells how it ended. */
    private static String update(Context app, Congress congress, boolean reinstall, String... mirrors) throws Exception {
        // A one-element array holds the outcome: onUpdateFinished sets "installed" or "failed",
        // and onNoUpdate sets "no update". The method waits until one of these is set. The
        // fragment argument is null, so only this listener sees the result.
        final String[] end = new String[1];
        new CongressDbUpdater(congress, mirrors).update(app, null, new CongressUpdateTask.OnFinishListener() {
            @Override
            public void onUpdateFinished(boolean success, Date date, Congress c) {
                end[0] = success ? "installed" : "failed";
            }

            @Override
            public void onNoUpdate(Congress c) {
                end[0] = "no update";
            }
        }, null, reinstall);
        TestCongress.waitFor(() -> end[0] != null);
        return end[0];
    }

    @Test
    public void aMirrorAnsweringWithAnErrorPageIsPassedOverForTheNext() throws Exception {
        StandIn.ensureRunning();
        Context app = RuntimeEnvironment.getApplication();
        Congress congress = CongressParser.parseCongresses(CongressParser.requestFromMasterServer(
                "/availableCon2/resources/entities.tcongresses/ids/101", app), app, false).get(0);
        // The first mirror has no such path on localhost; the update must still succeed by moving
        // on to the second.
        assertEquals("installed", update(app, congress, true, "http://localhost/no-such-mirror", "http://localhost"));
        assertTrue(CongressPrefs.hasCongress(app, congress));
    }

    @Test
    public void anUpdateThatCannotReplaceTheDatabaseFails() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        CurrentCongress running = TestCongress.installRunning(app);
        // The stored version "0" differs from the served one, so an update is attempted rather
        // than reported as none.
        CongressPrefs.saveVersion(app, "0", "efa2017");
        File db = app.getDatabasePath("efa2017");
        // A non-empty directory replaces the database file under the same name, so the downloaded
        // database cannot take its place, and version "0" must stay.
        assertTrue(db.delete() && db.mkdir() && new File(db, "in-the-way").createNewFile());
        assertEquals("failed", update(app, running.getCongress(), false, app.getResources().getStringArray(R.array.delta3_servers)));
        assertEquals("0", CongressPrefs.getVersion(app, "efa2017"));
    }

    @Test
    public void anImageThatCouldNotBeDownloadedIsFetchedAtTheNextStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestCongress.installRunning(app);
        final int[] requests = new int[1];
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            byte[] body = "png".getBytes();
            // The counter rises on each request, so only the first request gets 503 and later ones
            // get 200.
            exchange.sendResponseHeaders(requests[0]++ == 0 ? 503 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        images.start();
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(app, "efa2017");
            SQLiteDatabase db = helper.getDatabase();
            // Adds an image row pointing at the local server and a row naming its file, then
            // closes the database so the count below reads them.
            db.execSQL("insert into image_data (id, image_link) values (99, ?)",
                    new Object[]{"http://127.0.0.1:" + images.getAddress().getPort() + "/late.png"});
            db.execSQL("insert into image_bytes (id, image_name) values (99, 'late.png')");
            helper.closeDatabase();
            // The first count comes back 0 after the failed download; the second call fetches the
            // image again, stores the file and returns 1.
            assertEquals(0, CongressPrefs.countStoredImages(app));
            assertEquals(1, CongressPrefs.countStoredImages(app));
            assertTrue(new File(app.getDir("efa2017_images", 0), "late.png").isFile());
        } finally {
            images.stop(0);
        }
    }
}
