/*
 * Helpers shared by the activity tests. installRunning fetches congress 101 through the app's own
 * parser, runs the app's updater on it, waits for the result and saves the congress as current.
 * waitFor is the common way to wait: it advances the main looper in small steps while real time
 * passes, so background tasks can finish and post back. withMasterServers and serve let a test
 * point master server requests at a local server that returns a fixed body. The remaining helpers
 * look into the view and fragment tree.
 */
package pl.bramevex.myconf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.cache.CongressDbUpdater;
import pl.bramevex.myconf.cache.CongressUpdateTask;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.congress3.Congress;
import pl.bramevex.myconf.congress3.CongressParser;

public class TestCongress {

    /** Downloads and installs the stand-in's running congress (id 101, efa2017) as the chooser does, and makes it current. */
    public static CurrentCongress installRunning(Context context) {
        StandIn.ensureRunning();
        // Index 0 marks that the updater reported either outcome and index 1 holds success; an
        // array is used because the anonymous listener can only capture effectively final locals.
        final boolean[] done = new boolean[2];
        try {
            // Only the first congress parsed from the master server's reply is used.
            Congress congress = CongressParser.parseCongresses(CongressParser.requestFromMasterServer(
                    "/availableCon2/resources/entities.tcongresses/ids/101", context), context, false).get(0);
            // The updater is given the servers in R.array.delta3_servers and reports through the
            // listener below.
            new CongressDbUpdater(congress, context.getResources().getStringArray(R.array.delta3_servers))
                    .update(context, null, new CongressUpdateTask.OnFinishListener() {
                        @Override
                        public void onUpdateFinished(boolean success, Date date, Congress c) {
                            done[1] = success;
                            done[0] = true;
                        }

                        @Override
                        public void onNoUpdate(Congress c) {
                            done[0] = true;
                        }
                    }, null, true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // waitFor pumps the main looper so that callbacks posted there can run; onNoUpdate leaves
        // done[1] false, so an install that reports nothing to update fails below.
        waitFor(() -> done[0]);
        if (!done[1]) {
            throw new AssertionError("the running congress was not installed");
        }
        // The current congress is built from the copy CongressPrefs has saved under id 101, not
        // from the parsed object.
        CurrentCongress current = new CurrentCongress(101, CongressPrefs.loadCongresses(context).get(101));
        CongressPrefs.saveCurrentCongress(context, current);
        return current;
    }

    /** Runs the main looper (20 ms of its clock a step) while the app's AsyncTasks work in the background, until the condition holds (60 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // The 60 s deadline is wall-clock time, while idleFor advances the looper's own clock;
        // each pass moves both by 20 ms, so main-thread work posted 100 ms ahead runs after about
        // five passes.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle runs whatever was posted to the main looper by the time the condition held,
        // without moving the clock further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's context with other master servers (R.array.master_servers), for the code that is handed this context. */
    public static Context withMasterServers(Context base, final String... servers) {
        Resources res = base.getResources();
        // A Resources built from the base's assets, metrics and configuration that answers
        // R.array.master_servers with the given servers and every other array id as before.
        final Resources patched = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return id == R.array.master_servers ? servers : super.getStringArray(id);
            }
        };
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return patched;
            }

            // getApplicationContext returns the wrapper itself, so code that switches to the
            // application context still sees the patched resources.
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    /** A server on a free loopback port that answers every request with the body. */
    public static HttpServer serve(final byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, which callers read back through getAddress();
        // backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets status 200 and the same body, its byte length sent as the content
            // length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The fragment now shown by the activity. */
    public static Fragment visibleFragment(FragmentActivity activity) {
        // Returns the first visible fragment in the manager's list order, skipping null entries,
        // or null when none is visible.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment != null && fragment.isVisible())
                return fragment;
        return null;
    }

    /**
     * Searches the view tree depth first, the root included, and returns the first Toolbar found,
     * or null.
     */
    public static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar)
            return (Toolbar) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar toolbar = findToolbar(((ViewGroup) view).getChildAt(i));
                if (toolbar != null)
                    return toolbar;
            }
        return null;
    }

    public static String textOf(View view, int id) {
        // Throws a NullPointerException when no view has the id and a ClassCastException when that
        // view is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
