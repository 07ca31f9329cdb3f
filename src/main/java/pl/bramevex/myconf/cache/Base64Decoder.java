package pl.bramevex.myconf.cache;

import android.util.Base64;

/**
 * Base64 of the app, over android.util.Base64 (the flags are its own).
 */
public class Base64Decoder {

    public static byte[] decode(String data, int flags) {
        return Base64.decode(data, flags);
    }

    public static String encodeToString(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }
}
