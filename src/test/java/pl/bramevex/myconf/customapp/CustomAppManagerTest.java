/*
 * Tests the dedicated-app start, where the splash screen installs a congress bundled in the assets
 * on first launch and opens its agenda directly. bundleRunningCongress builds an asset package
 * from data fetched from the servers after StandIn.ensureRunning. start drives the splash until it
 * launches the agenda. The test calls start twice to show that the second launch keeps the
 * congress already stored.
 */
package pl.bramevex.myconf.customapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.StandIn;
import pl.bramevex.myconf.TestCongress;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SplashScreenView;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress3.Congress;
import pl.bramevex.myconf.congress3.CongressParser;

@RunWith(RobolectricTestRunner.class)
public class CustomAppManagerTest {

    /** Adds an asset package holding ca/metadata.json and ca/efa2017.zip (made from the stand-in's efa2017) to the app's assets. */
    private static void bundleRunningCongress(Context app) throws Exception {
        StandIn.ensureRunning();
        String[] mirrors = app.getResources().getStringArray(R.array.delta3_servers);
        // The database path is built from this version string, so the version must be fetched
        // first.
        String version = HttpConnector.getContentFromAnyUrl("/sqlites/efa2017/version", mirrors, null);
        byte[] database = HttpConnector.downloadContent("/sqlites/efa2017/" + version + ".compress", mirrors, null).toByteArray();
        String entry = CongressParser.requestFromMasterServer("/availableCon2/resources/entities.tcongresses/ids/101", app);
        // The bundle is a zip with an apk suffix whose entries sit under assets/, so the asset
        // manager can read it as an asset path.
        File bundle = File.createTempFile("dedicated", ".apk");
        // try-with-resources closes the zip, so the archive is complete before it is registered.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundle))) {
            zip.putNextEntry(new ZipEntry("assets/ca/metadata.json"));
            zip.write(entry.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("assets/ca/efa2017.zip"));
            zip.write(database);
        }
        // addAssetPath is called by reflection. Afterwards the ca folder lists exactly the two
        // bundled entries.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), bundle.getAbsolutePath());
        assertEquals(2, app.getAssets().list("ca").length);
    }

    /** Starts the app at its launcher and gives the screen the splash opens. */
    private static Intent start() {
        // Every poll drains all started intents and keeps only those aimed at the agenda activity.
        // The first kept intent is returned.
        final List<Intent> opened = new ArrayList<>();
        SplashScreenView splash = Robolectric.buildActivity(SplashScreenView.class).setup().get();
        TestCongress.waitFor(() -> {
            for (Intent i = shadowOf(splash).getNextStartedActivity(); i != null; i = shadowOf(splash).getNextStartedActivity()) {
                if (i.getComponent().getClassName().equals(AgendaSherlockFragmentActivity.class.getName())) {
                    opened.add(i);
                }
            }
            return !opened.isEmpty();
        });
        return opened.get(0);
    }

    @Test
    public void splashInstallsTheBundledCongressOnceAndOpensItsAgenda() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        bundleRunningCongress(app);

        Intent agenda = start();
        // The agenda is opened for congress 101 with the custom-congress flag, and the database
        // file and the user conferences exist afterwards.
        assertEquals(101, agenda.getIntExtra(MainActivity.congressKeyExtra, -1));
        assertTrue(agenda.getBooleanExtra(MainActivity.customCongressKeyExtra, false));
        assertTrue(CongressPrefs.loadCurrentCongress(app).getDedicated());
        assertTrue(app.getDatabasePath("efa2017").isFile());
        assertNotNull(CongressPrefs.loadUserConferences(app, 101));
        Robolectric.buildActivity(AgendaSherlockFragmentActivity.class, agenda).setup();

        Congress stored = CongressPrefs.loadCongresses(app).get(101);
        // The long name is changed in storage. Finding it unchanged after the second start shows
        // the splash did not install the bundle again.
        CongressPrefs.storeCongress(app, stored, stored.getJson().put("longname", "Not installed again").toString());
        agenda = start();
        assertEquals(101, agenda.getIntExtra(MainActivity.congressKeyExtra, -1));
        assertEquals("Not installed again", CongressPrefs.loadCongresses(app).get(101).getLongName());
    }
}
