/*
 * Makes sure a local HTTP server answers before tests reach it. If the probe request gets status
 * 200, nothing is done; otherwise StandInServer.java is launched as a separate java process, with
 * its output sent to a temp log, and the probe is retried every 200 ms for up to 60 s. The method
 * is synchronized, so concurrent callers in one JVM do not launch the process while another caller
 * is waiting.
 */
package pl.bramevex.myconf;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class StandIn {

    public static synchronized void ensureRunning() {
        if (answers()) {
            return;
        }
        try {
            File log = File.createTempFile("stand-in-server", ".log");
            final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StandInServer.java")
                    .redirectErrorStream(true).redirectOutput(log).start();
            // The shutdown hook stops the server process when the test JVM exits, so it does not
            // outlive the run.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    server.destroy();
                }
            });
            // Polling also stops when the process has exited, and the exception below then names
            // the log to read.
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && server.isAlive(); Thread.sleep(200)) {
                if (answers()) {
                    return;
                }
            }
            throw new IllegalStateException("the stand-in server did not start, see " + log);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean answers() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost/app/version").openConnection();
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(5000);
            // Any exception, such as a refused connection or a timeout, counts as not answering;
            // only status 200 counts as up.
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }
}
