/*
 * Static helpers for the chat nickname: a validation pattern for input fields, plus saving and
 * reading through the chat settings from CongressPrefs.
 */
package pl.bramevex.myconf.login;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Pattern;

import pl.bramevex.myconf.congress.CongressPrefs;

public class NicknameStore {

    /**
     * A new pattern is compiled on each call. Example: "ab" does not match, while "abc" and "a b
     * c" do, and "ab'c" does not.
     */
    public static Pattern getNicknamePattern() {
        //At least three characters, no single or double quotes
        return Pattern.compile("[^'\"]{3}[^'\"]*");
    }

    public static void saveNickname(Context context, String username) {
        CongressPrefs.getChatSettings(context);
        CongressPrefs.saveNickname(context, username);
    }

    public static String getNickname(Context context) {
        SharedPreferences prefs = CongressPrefs.getChatSettings(context);
        // Null when the chat settings are unavailable or when nothing is stored under
        // user_nickname.
        if (prefs != null)
            return prefs.getString("user_nickname",null);
        else
            return null;
        }
}
