/*
 * Keeps app state in Android SharedPreferences, with one named file per concern: database
 * versions, loaded congresses stored as JSON, the current congress, per-user conference lists,
 * stand votes, match settings, meeting-to-calendar links, stats flags, chat identity and pending
 * download stats. Every method is static, opens its file by name on each call and writes through a
 * synchronous commit, returning whether it succeeded. loadCongresses rebuilds Congress objects
 * from stored JSON and feeds loadCurrentCongress, countCongresses and countStoredImages.
 * countStoredImages also opens each congress database under the lock from DatabaseLocks.
 */
package pl.bramevex.myconf.congress;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.bramevex.myconf.cache.ImageUpdater;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.calendar.CalendarHelper;
import pl.bramevex.myconf.congress3.Congress;
import pl.bramevex.myconf.database.DatabaseHelper;

public class CongressPrefs {

    /**
     * Name of the preferences file that maps a congress name to its stored database version
     * string.
     */
    private static final String DB_VERSION_PREFS = "delta3_current_version";

    public static String getVersion(Context context, String congressName) {
        SharedPreferences prefs = context.getSharedPreferences(DB_VERSION_PREFS, Context.MODE_PRIVATE);
        // Returns null when no version was saved for this congress.
        return prefs.getString(congressName, null);
    }

    public static Boolean saveVersion(Context context, String version, String congressName) {
        SharedPreferences prefs = context.getSharedPreferences(DB_VERSION_PREFS, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString(congressName, version);
        // commit writes synchronously and reports whether the write reached storage; callers get
        // that result.
        return editor.commit();
    }

    public static Boolean removeVersion(Context context, String congressName) {
        SharedPreferences prefs = context.getSharedPreferences(DB_VERSION_PREFS, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.remove(congressName);
        return editor.commit();
    }

    public static CurrentCongress loadCurrentCongress(Context context) {
        // Missing values fall back to defaults, so if nothing was saved the result has id -1, a
        // null congress and dedicated false.
        SharedPreferences prefs = context.getSharedPreferences("current_congress", Context.MODE_PRIVATE);
        CurrentCongress cc = null;
        if (prefs != null) {
            // Only the id is stored for the current congress, so the Congress object is looked up
            // among the loaded congresses; it ends up null when that id is not stored there,
            // including the default -1.
            Hashtable<Integer, Congress> congresses = loadCongresses(context);
            Integer ccId = prefs.getInt("congressId", -1);
            boolean dedicated = prefs.getBoolean("dedicated", false);
            cc = new CurrentCongress();
            cc.setCongressId(ccId);
            cc.setCongress(congresses.get(ccId));
            cc.setDedicated(dedicated);
        }
        return cc;
    }

    public static Hashtable<Integer, Congress> loadCongresses(Context context) {
        Hashtable<Integer, Congress> result = new Hashtable<Integer, Congress>();
        SharedPreferences prefs = context.getSharedPreferences("loaded_congresses", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Each entry is one congress: the key is its id as text, as written by storeCongress,
            // and the value is its JSON.
            HashMap<String, String> congressesMap = (HashMap<String, String>) prefs.getAll();
            if (congressesMap != null && congressesMap.size() > 0) {
                // Dates must match this pattern, where Z takes a numeric zone offset such as
                // +0100. The parser is created once and reused for every entry.
                SimpleDateFormat sdfParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
                JSONObject jsonCongress;

                for (Map.Entry<String, String> congressJsonEntry : congressesMap.entrySet()) {
                    // A failure in one entry, such as a missing field or an unparseable date, is
                    // printed and only that congress is skipped, so the result may hold fewer
                    // congresses than are stored.
                    try {
                        jsonCongress = new JSONObject(congressJsonEntry.getValue());
                        Congress c = new Congress(
                                sdfParser.parse(jsonCongress.getString("startDate")),
                                sdfParser.parse(jsonCongress.getString("endDate")),
                                jsonCongress.getString("path"),
                                jsonCongress.getInt("id"),
                                jsonCongress.getInt("localId"),
                                jsonCongress.getString("name"),
                                jsonCongress.getString("longname"),
                                jsonCongress.getString("place")
                        );
                        c.setJson(jsonCongress);

                        // and_p is an optional array of objects with keyV and valV, each becoming
                        // one params entry. A later duplicate keyV overwrites an earlier one.
                        // Params are set only when the array has elements.
                        if (jsonCongress.has("and_p") && jsonCongress.getJSONArray("and_p").length() > 0) {
                            JSONArray jsonParams = jsonCongress.getJSONArray("and_p");
                            HashMap<String, String> congressParams = new HashMap<String, String>(jsonParams.length());
                            JSONObject jsonParam;
                            for (int i = 0; i < jsonParams.length(); i++) {
                                jsonParam = jsonParams.getJSONObject(i);
                                congressParams.put(jsonParam.getString("keyV"), jsonParam.getString("valV"));
                            }
                            c.setParams(congressParams);
                        }

                        if (jsonCongress.has("icon")) {
                            c.setIcon(jsonCongress.getString("icon"));
                        }

                        if (jsonCongress.has("banner")) {
                            c.setBanner(jsonCongress.getString("banner"));
                        }

                        // Keyed by the id inside the JSON, not by the preference key.
                        result.put(c.getId(), c);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    public static ArrayList<Conference> loadUserConferences(Context context, int userId) {
        // Each user has a separate file with the id appended to the name, so user 5 reads
        // user_conferences5.
        SharedPreferences prefs = context.getSharedPreferences("user_conferences" + userId, Context.MODE_PRIVATE);
        if (prefs != null) {
            HashMap<String, String> conferencesMap = (HashMap<String, String>) prefs.getAll();
            if (conferencesMap != null && conferencesMap.size() > 0) {
                ArrayList<Conference> conferences = new ArrayList<Conference>();
                Conference simpleConference;
                for (Map.Entry<String, String> conferenceEntry : conferencesMap.entrySet()) {
                    simpleConference = new Conference();
                    // Keys must be numeric ids; a non-numeric key throws NumberFormatException,
                    // which is not caught here.
                    simpleConference.setId(Integer.parseInt(conferenceEntry.getKey()));
                    simpleConference.setName(conferenceEntry.getValue());
                    conferences.add(simpleConference);
                }
                if (conferences != null) {
                    // A null comparator sorts by natural order, that is by Conference.compareTo,
                    // so the list comes back in ascending id order.
                    Collections.sort(conferences, null);
                }
                return conferences;
            }
        }
        // Callers get null, not an empty list, when the user has no stored conferences.
        return null;
    }

    public static Boolean saveCurrentCongress(Context context, CurrentCongress cc) {
        SharedPreferences prefs = context.getSharedPreferences("current_congress",
                Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        // Only the id and the dedicated flag are kept; loadCurrentCongress rebuilds the Congress
        // object from the loaded congresses.
        editor.putInt("congressId", cc.getCongressId());
        editor.putBoolean("dedicated", cc.getDedicated());
        return editor.commit();
    }

    public static void clearCurrentCongress(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("current_congress",
                Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        // The commit result is dropped, so callers cannot tell whether clearing succeeded.
        editor.clear().commit();
    }

    public static Boolean storeCongress(Context context, Congress congress, String congressJson) {
        SharedPreferences prefs = context.getSharedPreferences("loaded_congresses",
                Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        // The JSON must carry the fields loadCongresses reads (startDate, endDate, path, id,
        // localId, name, longname, place), or that entry is skipped on load.
        editor.putString(String.valueOf(congress.getId()), congressJson);
        return editor.commit();
    }

    public static Boolean removeCongress(Context context, Congress congress) {
        SharedPreferences prefs = context.getSharedPreferences("loaded_congresses",
                Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        // Removal is by congress id, matching the key storeCongress writes.
        editor.remove(String.valueOf(congress.getId()));
        return editor.commit();
    }

    public static Boolean hasCongress(Context context, Congress congress) {
        SharedPreferences prefs = context.getSharedPreferences("loaded_congresses",
                Context.MODE_PRIVATE);
        // True when an entry exists under this congress id, whether or not its JSON would load.
        return prefs.contains(String.valueOf(congress.getId()));
    }

    public static Boolean saveUserConferences(Context context, ArrayList<Conference> conferences, int userId) {
        SharedPreferences prefs = context.getSharedPreferences("user_conferences" + userId,
                Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        // Within one commit, clear is applied before the puts, so the file ends up holding exactly
        // this list. If two entries share an id, the later name overwrites the earlier one.
        editor.clear();
        // Sorts the caller's list in place by id.
        Collections.sort(conferences, null);
        for (int i = 0; i < conferences.size(); i++) {
            editor.putString(String.valueOf(conferences.get(i).getId()), conferences.get(i).getName());
        }
        return editor.commit();
    }

    public static Boolean clearUserConferences(Context context, int userId) {
        SharedPreferences prefs = context.getSharedPreferences("user_conferences" + userId,
                Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.clear();
        return editor.commit();
    }

    public static int countCongresses(String congressName, Context context) {
        // Rebuilds every stored congress from JSON on each call, then counts those whose name
        // equals congressName exactly, case included.
        Hashtable<Integer, Congress> conferences = CongressPrefs.loadCongresses(context);
        int result = 0;
        for (Congress c : conferences.values()) {
            if (c.getName().equals(congressName))
                result++;
        }
        return result;
    }

    public static int countStoredImages(Context context) {
        int result = 0;
        Hashtable<Integer, Congress> congresses = CongressPrefs.loadCongresses(context);
        if (congresses != null && congresses.size() > 0) {
            // The loop iterates over a copy of the loaded table.
            Hashtable<Integer, Congress> tmpCongresses = new Hashtable<Integer, Congress>();
            tmpCongresses.putAll(congresses);
            String congressName;
            for (Congress congress : tmpCongresses.values()) {
                congressName = congress.getName();
                // each congress database is read under its own read lock
                ReentrantReadWriteLock.ReadLock r = DatabaseLocks.getLock(congressName).readLock();
                // The lock is taken before the try, so the unlock in finally runs only once the
                // lock is held.
                r.lock();
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context, congressName);
                SQLiteDatabase database = null;
                try {
                    database = databaseHelper.getDatabase();
                    // The image store for a congress is named after it with an _images suffix.
                    ImageUpdater imageUpdater = new ImageUpdater(congressName + "_images", context, database);
                    // Sums the counts returned by updateImages across all congresses; the result
                    // stays 0 when no congresses are stored.
                    result += imageUpdater.updateImages();
                } finally {
                    // closeDatabase is called only when getDatabase returned a database. If
                    // opening fails, the read lock is still released.
                    if (database != null)
                        databaseHelper.closeDatabase();
                    r.unlock();
                }
            }
        }
        return result;
    }


    public static Boolean saveStandVote(Context context, int userId, int congressId, int vote) {
        SharedPreferences prefs = context.getSharedPreferences("stand_votes",
                Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        // The key joins the user and congress ids, so user 7 voting in congress 12 is stored under
        // 7_12.
        editor.putInt(userId + "_" + congressId, vote);
        return editor.commit();
    }

    public static Integer loadStandVote(Context context, int userId, int congressId) {
        SharedPreferences prefs = context.getSharedPreferences("stand_votes", Context.MODE_PRIVATE);
        if (prefs != null) {
            // -1 marks a missing vote, so a stored vote of -1 also reads back as null.
            int vote = prefs.getInt(userId + "_" + congressId, -1);
            if (vote != -1) {
                return vote;
            }
        }
        return null;
    }

    public static Boolean saveMatchUser(Context context, String congressName, String id, Boolean sync, String user_cal_id) {
        // Match settings live in one file per congress name.
        SharedPreferences prefs = context.getSharedPreferences("b2match_congress_" + congressName, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString("user_id", id);
        // With a null sync, the earlier sync flag and calendar id are left unchanged.
        if (sync != null) {
            editor.putBoolean("sync", sync);
            editor.putString("user_cal_id", user_cal_id);
        }


        // Saving a match user also sets dont_ask, as setMatchDontAsk does.
        editor.putBoolean("dont_ask", true);
        return editor.commit();
    }

    public static Boolean setMatchDontAsk(Context context, String congressName) {
        SharedPreferences prefs = context.getSharedPreferences("b2match_congress_" + congressName, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putBoolean("dont_ask", true);
        return editor.commit();
    }

    public static Boolean saveMatchEpoch(Context context, String congressName, long epoch) {
        SharedPreferences prefs = context.getSharedPreferences("b2match_congress_" + congressName, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putLong("epoch", epoch);
        return editor.commit();
    }

    public static long getMatchEpoch(Context context, String congressName) {
        SharedPreferences prefs = context.getSharedPreferences("b2match_congress_" + congressName, Context.MODE_PRIVATE);
        // Returns 0 when no epoch was saved.
        return prefs.getLong("epoch", 0);
    }

    public static Boolean isMatchDontAsk(Context context, String congressName) {
        SharedPreferences prefs = context.getSharedPreferences("b2match_congress_" + congressName, Context.MODE_PRIVATE);
        return prefs.getBoolean("dont_ask", false);
    }

    public static Boolean hasMatchUser(Context context, String congressName) {
        SharedPreferences prefs = context.getSharedPreferences("b2match_congress_" + congressName, Context.MODE_PRIVATE);
        // True only when a non-null user id is stored.
        return prefs.getString("user_id", null) != null;
    }

    public static SharedPreferences getMatchPrefs(Context context, String congressName) {
        return context.getSharedPreferences("b2match_congress_" + congressName, Context.MODE_PRIVATE);
    }

    public static Boolean clearMeetings(Context context, String congressName, boolean deleteFromCalendar) {
        SharedPreferences prefs = context.getSharedPreferences("b2match_meetings_" + congressName, Context.MODE_PRIVATE);
        // Each meetings entry maps a meeting id to a calendar event id stored as a long. When
        // asked, every linked event is deleted from the calendar before the entries are cleared.
        if (deleteFromCalendar) {
            Map<String, ?> map = prefs.getAll();
            for (String key : map.keySet()) {
                // A value that is not a Long throws ClassCastException here.
                CalendarHelper.deleteEvent(context, ((Long) map.get(key)).longValue());
            }
        }
        Editor editor = prefs.edit();
        editor.clear();
        // The match settings file is cleared only after the meetings file commits. If the first
        // commit fails, both files stay as they were, apart from calendar deletions already made.
        // The method returns true only when both commits succeed.
        if (editor.commit()) {
            SharedPreferences prefs2 = context.getSharedPreferences("b2match_congress_" + congressName, Context.MODE_PRIVATE);
            Editor editor2 = prefs2.edit();
            editor2.clear();
            if (editor2.commit()) {
                return true;
            }
        }
        return false;
    }

    public static long getMeetingEventId(Context context, String congressName, String meetingId) {
        SharedPreferences prefs = context.getSharedPreferences("b2match_meetings_" + congressName, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Returns -1 when no event is linked to this meeting.
            return prefs.getLong(meetingId, -1);
        }
        return -1;
    }

    public static Boolean saveMeetingEventId(Context context, String congressName, String meetingId, long eventId) {
        SharedPreferences prefs = context.getSharedPreferences("b2match_meetings_" + congressName, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putLong(meetingId, eventId);
        return editor.commit();
    }

    public static Boolean removeMeetingEventId(Context context, String congressName, String meetingId) {
        SharedPreferences prefs = context.getSharedPreferences("b2match_meetings_" + congressName, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.remove(meetingId);
        return editor.commit();
    }

    public static Map<String, Long> getMeetingEventIds(Context context, String congressName) {
        SharedPreferences prefs = context.getSharedPreferences("b2match_meetings_" + congressName, Context.MODE_PRIVATE);
        // The map comes straight from getAll, which the platform says must not be modified;
        // getPendingDownloads returns a copy instead.
        return (Map<String, Long>) prefs.getAll();
    }


    public static Boolean saveStatsEnabled(Context context, String congressName, boolean enabled) {
        // All stats settings share one file, keyed by the congress name plus a suffix.
        SharedPreferences prefs = context.getSharedPreferences("stats", Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putBoolean(congressName + "_enable", enabled);
        return editor.commit();
    }

    public static Boolean saveStatsEpoch(Context context, String congressName, long epoch) {
        SharedPreferences prefs = context.getSharedPreferences("stats", Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putLong(congressName + "_epoch", epoch);
        return editor.commit();
    }

    private static Boolean saveStatsUuid(Context context, String congressName, String uuid) {
        SharedPreferences prefs = context.getSharedPreferences("stats", Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString(congressName + "_uuid", uuid);
        return editor.commit();
    }

    public static Boolean isStatsEnabled(Context context, String congressName) {
        SharedPreferences prefs = context.getSharedPreferences("stats", Context.MODE_PRIVATE);
        // Stats count as enabled until they are disabled explicitly.
        return prefs.getBoolean(congressName + "_enable", true);
    }

    public static long getStatsEpoch(Context context, String congressName) {
        SharedPreferences prefs = context.getSharedPreferences("stats", Context.MODE_PRIVATE);
        // Returns 0 when no epoch was saved.
        return prefs.getLong(congressName + "_epoch", 0);
    }

    private static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static String getStatsUuid(Context context, String congressName) {
        SharedPreferences prefs = context.getSharedPreferences("stats", Context.MODE_PRIVATE);
        String uuid = prefs.getString(congressName + "_uuid", null);
        // The id is created on first request and saved, so later calls return the same id. If the
        // save fails, this id is still returned and the next call creates a new one.
        if (uuid == null) {
            uuid = generateUuid();
            saveStatsUuid(context, congressName, uuid);
        }
        return uuid;
    }

    public static SharedPreferences getChatSettings(Context context) {
        return context.getSharedPreferences("chat_settings", Context.MODE_PRIVATE);
    }

    public static Boolean saveNickname(Context context, String nickname) {
        SharedPreferences prefs = context.getSharedPreferences("chat_settings", Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString("user_nickname", nickname);
        return editor.commit();
    }

    public static String getUserUuid(SharedPreferences prefs) {
        // Returns null when no id is stored, without creating one as getOrCreateUserUuid does.
        if (prefs.contains("user_uuid")) {
            return prefs.getString("user_uuid", null);
        }
        return null;
    }

    public static String getUserNickname(SharedPreferences prefs) {
        // Returns null when no nickname was saved.
        if (prefs.contains("user_nickname")) {
            return prefs.getString("user_nickname", null);
        }
        return null;
    }

    public static String getOrCreateUserUuid(SharedPreferences prefs) {
        String uuid;
        if (prefs.contains("user_uuid")) {
            uuid = prefs.getString("user_uuid", null);
        } else {
            Editor editor = prefs.edit();
            uuid = generateUuid();
            editor.putString("user_uuid", uuid);
            editor.commit();
        }
        return uuid;
    }


    public static boolean isRateClicked(Context context) {
        // Uses the app's default preferences file, not one of the named files above.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // False until markRateClicked has run.
        if (prefs.contains("crouton_rate_clicked")) {
            return prefs.getBoolean("crouton_rate_clicked", false);
        }
        return false;
    }

    public static void markRateClicked(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putBoolean("crouton_rate_clicked", true);
        editor.commit();
    }

    /* Stats sending */

    public static Boolean addPendingDownload(Context context, String statsKey, String statsValue) {
        SharedPreferences prefs = context.getSharedPreferences("pending_downloads_stats", Context.MODE_PRIVATE);
        // Only the first value for a key is kept; a repeated key returns true without writing.
        if (!prefs.contains(statsKey)) {
            Editor editor = prefs.edit();
            editor.putString(statsKey, statsValue);
            return editor.commit();
        }
        return true;
    }

    public static Boolean removePendingDownload(Context context, String statsKey) {
        SharedPreferences prefs = context.getSharedPreferences("pending_downloads_stats", Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.remove(statsKey);
        return editor.commit();
    }

    public static Map<String, String> getPendingDownloads(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pending_downloads_stats", Context.MODE_PRIVATE);
        Map<String, String> result = new HashMap<String, String>();
        // Copies the stored entries into a new map, so callers can change the result without
        // touching the preferences.
        result.putAll((Map<String, String>) prefs.getAll());
        return result;
    }
}
