/*
 * Tests the congress chooser against the StandIn server, and the check on replies from master
 * servers. One test follows the splash screen to the chooser, checks which congresses appear in
 * the top and bottom cards, and then searches them. The other takes a real signed reply, alters
 * one word, serves it from a local server and expects the parser to refuse it.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.StandIn;
import pl.bramevex.myconf.TestCongress;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.common.network.HttpConnectorException;
import pl.bramevex.myconf.congress3.CongressParser;

@RunWith(RobolectricTestRunner.class)
public class CongressManagerTest {

    /**
     * Gathers, depth first, the texts of the shown congress name labels under a view; each label
     * with that id is cast to TextView.
     */
    static List<String> names(View view) {
        List<String> names = new ArrayList<>();
        if (view.getId() == R.id.congress_name_label && view.isShown()) {
            names.add(((TextView) view).getText().toString());
        }
        // The loop condition tests instanceof before every child, so for a plain View the loop
        // body never runs.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            names.addAll(names(((ViewGroup) view).getChildAt(i)));
        }
        return names;
    }

    @Test
    public void launcherOpensTheChooserWhichListsAndSearchesTheServersCongresses() {
        StandIn.ensureRunning();
        SplashScreenView splash = Robolectric.buildActivity(SplashScreenView.class).setup().get();
        // peek leaves the intent in place for getNextStartedActivity below; the splash screen
        // starts the chooser only after its own work, hence the wait.
        TestCongress.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(splash).getNextStartedActivity();
        assertEquals(CongressManager.class.getName(), chooser.getComponent().getClassName());

        CongressManager manager = Robolectric.buildActivity(CongressManager.class, chooser).setup().get();
        View now = manager.findViewById(R.id.top_card_view);
        View past = manager.findViewById(R.id.bottom_card_view);
        // Each congress is expected in exactly one card; the two checks after the wait make sure
        // neither name also appears in the other card.
        TestCongress.waitFor(() -> names(now).contains("EFA 2017 Annual Meeting") && names(past).contains("ESC Congress 2016"));
        assertFalse(names(now).contains("ESC Congress 2016"));
        assertFalse(names(past).contains("EFA 2017 Annual Meeting"));

        manager.findViewById(R.id.fab).performClick();
        CongressesSearch search = Robolectric.buildActivity(CongressesSearch.class, shadowOf(manager).getNextStartedActivity()).setup().get();
        EditText text = (EditText) search.findViewById(R.id.congresses_search_edit);
        View results = search.findViewById(R.id.search_fragment);
        // A partial, lower-case phrase must narrow the results to the one matching congress; the
        // search is driven by the text change alone, as no button is pressed.
        text.setText("annual mee");
        TestCongress.waitFor(() -> names(results).equals(java.util.Collections.singletonList("EFA 2017 Annual Meeting")));
        text.setText("no such congress");
        // A query with no match shows the hint text, which must carry the no-items message.
        TestCongress.waitFor(() -> results.findViewById(R.id.congresses_hint_text).isShown());
        assertEquals(search.getString(R.string.congresses_no_items),
                ((TextView) results.findViewById(R.id.congresses_hint_text)).getText().toString());
    }

    @Test
    public void aListWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
        StandIn.ensureRunning();
        Context app = RuntimeEnvironment.getApplication();
        String path = "/availableCon2/resources/entities.tcongresses/ids/101";
        // Fetches the genuine signed reply for congress 101 from the configured master servers.
        String signed = HttpConnector.getContentFromAnyUrl(path, app.getResources().getStringArray(R.array.master_servers), null);
        // Replacing one word keeps the body's format intact but no longer matches its signature,
        // so only the signature check can refuse it.
        final byte[] forged = signed.replace("Kraków", "Krakow").getBytes(StandardCharsets.UTF_8);
        HttpServer server = TestCongress.serve(forged);
        try {
            // The wrapped context sends master server requests to the local server, which answers
            // every path with the altered body.
            Context forger = TestCongress.withMasterServers(app, "http://127.0.0.1:" + server.getAddress().getPort());
            // requestFromMasterServer must throw HttpConnectorException; if it returns normally,
            // fail ends the test with an AssertionError that the catch does not take.
            CongressParser.requestFromMasterServer(path, forger);
            fail("a forged list was accepted");
        } catch (HttpConnectorException expected) {
        } finally {
            // stop(0) closes the server at once, on every outcome.
            server.stop(0);
        }
    }
}
