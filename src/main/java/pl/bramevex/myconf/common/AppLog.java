/*
 * Forwards messages to android.util.Log at debug, info, verbose or warning level.
 */
package pl.bramevex.myconf.common;

import android.util.Log;

/**
 * The app's log, over android.util.Log.
 */
public class AppLog {

    public static void debug(String tag, String msg) {
        // String.valueOf logs a null message, such as a null exception message, as the text null.
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void warning(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
