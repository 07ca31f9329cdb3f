/*
 * Keeps one b2match configuration text per congress in the app's private files, in a file named
 * "b2match_" plus the congress token. All access goes through a lazily created single instance
 * whose methods are synchronized on it, so a save, a load and a delete never overlap. Failures are
 * absorbed: saving prints a stack trace, loading returns null, and deleting a missing file has no
 * effect.
 */
package pl.bramevex.myconf.calendar;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import pl.bramevex.myconf.common.AppLog;

/*
 * A store for b2match configuration
 */
public class B2MatchFileStore {

    private static B2MatchFileStore instance = null;

    private B2MatchFileStore() {
    }

    public static B2MatchFileStore getInstance() {
        if (instance == null) {
            instance = new B2MatchFileStore();
        }
        return instance;
    }

    /**
     * Saves b2match configuration for given congress
     */
    public synchronized void saveConfig(Context context, String congressToken, String b2matchConfig) {

        FileOutputStream outputStream;

        try {
            // MODE_PRIVATE replaces any earlier file for the same token instead of appending to
            // it; the text is written as bytes in the platform default charset.
            outputStream = context.openFileOutput("b2match_" + congressToken, Context.MODE_PRIVATE);
            outputStream.write(b2matchConfig.getBytes());
            outputStream.close();
        }
        catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Loads b2match configuration for given congress, returns null when configuration is not found
     */
    public synchronized String loadConfig(Context context, String congressToken) {

        FileInputStream inputStream = null;

        try {
            inputStream = context.openFileInput("b2match_" + congressToken);
            StringBuffer fileContent = new StringBuffer("");
            int n;
            byte[] buffer = new byte[1024];
            // Reads 1024-byte chunks until read returns -1 at end of file; an empty file yields an
            // empty string, not null.
            while ((n = inputStream.read(buffer)) != -1) {
                fileContent.append(new String(buffer, 0, n));
            }
            return fileContent.toString();
        }
        catch (Exception e) {
            // Reached when the file is missing or unreadable; execution then falls through to
            // return null.
            AppLog.debug("B2matchFileAccess", "Can't find the b2match configuration");
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Deletes b2match configuration for given congress
     */
    public synchronized void deleteConfig(Context context, String congress) {

        try {
            context.deleteFile("b2match_" + congress);
        }
        catch (Exception e) {

            e.printStackTrace();
        }
    }
}
