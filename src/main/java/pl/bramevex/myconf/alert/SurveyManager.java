/*
 * Caches each conference's survey configuration and the lists of notified and submitted surveys in
 * the SharedPreferences file named by the conference id plus "_survey_config". An INTERVAL
 * timestamp in the same file limits refreshes to once a minute, and refreshSurveyConfig also
 * resets it whenever it stores a fresh download. notifyDueSurveys reads the stored config, drops
 * submitted, already-notified and inactive surveys, and keeps those whose notify date lies between
 * five days ago and today. It then shows one notification listing them. The notified and submitted
 * lists are kept sorted on write so binarySearch can query them.
 */
package pl.bramevex.myconf.alert;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.cache.NotificationHelper;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.gson.model.surveys.SurveyMetadataModel;

public class SurveyManager {


    /**
     * Returns true and records the current time when no timestamp exists or at least 60000 ms have
     * passed since the stored one. A false result leaves the timestamp alone. Example: stored
     * 10:00:00.000, now 10:00:59.999, difference 59999, so false. At 10:01:00.000 the difference
     * is 60000, so it returns true and the new timestamp becomes 10:01:00.000.
     */
    public static boolean shouldRefreshSurveys(Context context, int confId) {
        boolean shouldRefresh = false;
        SharedPreferences settings = context.getSharedPreferences(confId + "_survey_config", Context.MODE_PRIVATE);
        Date currentTime = new Date();
        long current = currentTime.getTime();
        if (settings.contains("pl.bramevex.myconf.surveys.INTERVAL")) {
            long difference = current - settings.getLong("pl.bramevex.myconf.surveys.INTERVAL", 0);
            shouldRefresh = difference >= 1000 * 60; // ODŚWIEŻANIE CO MINUTĘ
        } else {
            shouldRefresh = true;
        }
        if (shouldRefresh) {
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("pl.bramevex.myconf.surveys.INTERVAL");
            editor.putLong("pl.bramevex.myconf.surveys.INTERVAL", current);
            editor.commit();
        }
        return shouldRefresh;
    }


    /**
     * Without a network this returns null and makes no request. Otherwise it returns what
     * HttpConnector.findReachableUrl yields for the survey path over the proxy_servers array.
     */
    public static String fetchSurvey(Context context, int confId) {
        String str = null;
        if (HttpConnector.isNetworkAvailable(context)) {
            String resource = "/SurveyProxy/resources/survey/" + confId;
            str = HttpConnector.findReachableUrl(resource, context.getResources().getStringArray(R.array.proxy_servers));
        }
        return str;
    }

    /**
     * An empty string returns false before any parsing. After that, only an entry whose active
     * flag is exactly 1 counts, and a parse failure is logged and treated like an empty list.
     */
    private static boolean hasActiveSurvey(String str) {

        if (str.equals("")) return false;
        Type collectionType =
                new TypeToken<List<SurveyMetadataModel>>(){}
                        .getType();
        ArrayList<SurveyMetadataModel> json_arraylist = null;
        try {
            json_arraylist = new Gson().fromJson(str, collectionType);
        } catch (Exception e) {
            AppLog.debug(SurveyManager.class.getSimpleName(), e.getMessage());
        }
        if (null != json_arraylist && json_arraylist.size() > 0) {
            for (SurveyMetadataModel sm : json_arraylist) {
                if (sm.getActive() == 1) return true;
            }
        }
        return false;
    }


    /**
     * Reads only the stored copy and never touches the network. It returns false when no config
     * was ever saved.
     */
    public static boolean hasActiveSurveyConfig(Context context, int confId) {
        SharedPreferences settings = context.getSharedPreferences(confId + "_survey_config", Context.MODE_PRIVATE);

        String str;
        if (settings.contains("pl.bramevex.myconf.surveys.CONFIG")) {
            str = settings.getString("pl.bramevex.myconf.surveys.CONFIG", "");
            return hasActiveSurvey(str);
        }


        return false;
    }


    /**
     * Online, this downloads the "/config" path. On success it stores the body and resets INTERVAL
     * to now in the same commit, so shouldRefreshSurveys waits a full minute after a successful
     * download. Offline, it answers from the stored copy. When online but the download fails, it
     * returns false and changes nothing.
     */
    public static boolean refreshSurveyConfig(Context context, int confId) {

        boolean hasSurveys = false;
        String str;
        SharedPreferences settings;

        if (!HttpConnector.isNetworkAvailable(context)) {
            settings = context.getSharedPreferences(confId + "_survey_config", Context.MODE_PRIVATE);
            if (settings.contains("pl.bramevex.myconf.surveys.CONFIG")) {
                str = settings.getString("pl.bramevex.myconf.surveys.CONFIG", "");
                hasSurveys = hasActiveSurvey(str);
            }
        } else {
            String resource = "/SurveyProxy/resources/survey/" + confId + "/config";
            str = HttpConnector.getContentFromAnyUrl(resource, context.getResources().getStringArray(R.array.proxy_servers), null);
            if (null != str) {
                settings = context.getSharedPreferences(confId + "_survey_config", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.remove("pl.bramevex.myconf.surveys.CONFIG");
                editor.putString("pl.bramevex.myconf.surveys.CONFIG", str);
                editor.remove("pl.bramevex.myconf.surveys.INTERVAL");
                Date currentTime = new Date();
                long current = currentTime.getTime();
                editor.putLong("pl.bramevex.myconf.surveys.INTERVAL", current);
                editor.commit();
                if (settings.contains("pl.bramevex.myconf.surveys.CONFIG")) {
                    str = settings.getString("pl.bramevex.myconf.surveys.CONFIG", "");
                    hasSurveys = hasActiveSurvey(str);
                }
            }
        }
        return hasSurveys;
    }


    /**
     * Scans the stored submitted list for the id in order, so this check does not need sorted
     * data.
     */
    private static boolean isSurveySubmitted(Context context, int confId, int surveyId) {
        SharedPreferences settings = context.getSharedPreferences(confId + "_survey_config", Context.MODE_PRIVATE);
        if (settings.contains("pl.bramevex.myconf.surveys.SUBMITTED")) {
            String json = settings.getString("pl.bramevex.myconf.surveys.SUBMITTED", null);
            if (null != json) {
                Type collectionType =
                        new TypeToken<List<SurveyMetadataModel>>(){}
                                .getType();
                ArrayList<SurveyMetadataModel> content = new Gson().fromJson(json, collectionType);
                for (SurveyMetadataModel sm : content) {
                    if (surveyId == sm.getId()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * The comma-containing key must match the one used by getNotifiedSurveys and
     * addNotifiedSurvey. binarySearch depends on addNotifiedSurvey keeping the list sorted by the
     * model's natural ordering, probed here with a model built from the id alone.
     */
    private static boolean isSurveyNotified(Context context, int confId, int surveyId) {
        SharedPreferences settings = context.getSharedPreferences(confId + "_survey_config", Context.MODE_PRIVATE);
        if (settings.contains("pl.bramevex,myconf.surveys.NOTIFIED")) {
            String json = settings.getString("pl.bramevex,myconf.surveys.NOTIFIED", null);
            Type collectionType =
                    new TypeToken<List<SurveyMetadataModel>>(){}
                            .getType();
            ArrayList<SurveyMetadataModel> json_arraylist = new Gson().fromJson(json, collectionType);
            int index = Collections.binarySearch(json_arraylist, new SurveyMetadataModel(surveyId));
            if (index >= 0) { // survey already notified
                return true;
            }
        }
        return false;
    }


    /**
     * Unlike the social check, no start date is consulted; only the notify date and the five-day
     * window decide. Due surveys are appended to a copy of the stored notified list, which is
     * re-sorted and passed as the notification extra. This method never writes that list back.
     */
    public static void notifyDueSurveys(Context context,
                                  NotificationManager notificationManager, int confId) {

        Date currentDate = new Date();
        long current = currentDate.getTime();
        // Five days is 432000000 ms. lastPossibleDate keeps the current time of day and is not
        // truncated to midnight.
        long timeToSubtract = 1000L * 60L * 60L * 24L * 5L; // 5 DAYS
        Date lastPossibleDate = new Date(current - timeToSubtract);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        boolean notify = false;
        ArrayList<SurveyMetadataModel> surveysConfig = getSurveyConfig(context, confId);
        if (null != surveysConfig) {
            ArrayList<SurveyMetadataModel> notifiedList = getNotifiedSurveys(context, confId);
            if (null == notifiedList) {
                notifiedList = new ArrayList<>();
            }
            for (SurveyMetadataModel sm : surveysConfig) {
                if (isSurveySubmitted(context, confId, sm.getId())) {
                    continue; // ankieta wypełniona, powiadomienie jest zbędne
                } else if (isSurveyNotified(context, confId, sm.getId())) {
                    continue; // ankieta powiadomiona, nie powtarzam powiadomienia
                } else if (sm.getActive() == 0) {
                    continue; // ankieta nieaktywna, nie mogę wysłać powiadomienia
                } else {
                    Date notifyDate = null;
                    Date today = null;
                    try {
                        notifyDate = sdf.parse(sm.getNotify_s());
                        String currentDateStr = sdf.format(currentDate);
                        // Formatting and re-parsing the current moment truncates it to midnight,
                        // so it can be compared with the midnight-based notify date.
                        today = sdf.parse(currentDateStr);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        continue;
                    }

                    /*
                    1. Sprawdzam, czy notifyDate mieści się okresie - [kiedyś wysłane, dzisiaj]
                    2. Wyznaczam zbiór ankiet, które zostaną przypomniane.
                    3. Jeżeli jakieś ankiety do przypomnienia są, generuję powiadomienie informujące
                       o ankietach do wypełnienia.
                    */

                    if (today.before(notifyDate)) continue;
                    // A survey is kept when its notify date is today, or when it lies strictly
                    // after lastPossibleDate and not after today. Example: now is 2014-11-22
                    // 15:00, so lastPossibleDate is 2014-11-17 15:00. A notify date of 2014-11-18
                    // qualifies and 2014-11-23 does not. 2014-11-17 at midnight falls before
                    // lastPossibleDate and is skipped.
                    if (!today.equals(notifyDate) && !lastPossibleDate.before(notifyDate)) continue;

                    notify = true;

                    // The list is re-sorted after each append so that it keeps the order the
                    // stored notified list uses.
                    notifiedList.add(sm);
                    Collections.sort(notifiedList);
                }
            }
            // One notification covers all due surveys, and its fixed id differs from the one
            // SocialManager uses.
            if (notify) {
                final String tickerText = context.getString(R.string.notification_surveys_content_text);
                final String contentTitle = context.getString(R.string.notification_surveys_title);
                final String contentText = context.getString(R.string.notification_surveys_content_text);
                final int contentIcon = R.drawable.notification_lollipop;
                @SuppressWarnings("unchecked")
                final Class<MainActivity> callingClass = MainActivity.class;
                final int NOTIFICATION_ID = 7879397;
                String appAction = MainActivity.surveysAlertAction; // co ma się stać przy kliknięciu na notyfikację
                String extrasName = "notifiedList";
                Object extrasValue = notifiedList;
                String actionName = context.getString(R.string.notification_surveys_action_text);
                Integer actionIcon = R.drawable.ic_drawer;
                NotificationHelper.showNotification(tickerText, contentTitle, contentText, contentIcon, callingClass, NOTIFICATION_ID,
                        context, notificationManager, appAction, extrasName, extrasValue, actionName, actionIcon);
            }
        }
    }


    /**
     * Returns null when no config is stored or the JSON fails to parse, in which case
     * notifyDueSurveys does nothing.
     */
    private static ArrayList<SurveyMetadataModel> getSurveyConfig(Context context, int confId) {
        SharedPreferences settings = context.getSharedPreferences(confId + "_survey_config", Context.MODE_PRIVATE);
        ArrayList<SurveyMetadataModel> content = null;
        if (settings.contains("pl.bramevex.myconf.surveys.CONFIG")) {
            String json = settings.getString("pl.bramevex.myconf.surveys.CONFIG", null);
            if (null != json) {
                Type collectionType =
                        new TypeToken<List<SurveyMetadataModel>>(){}
                                .getType();
                try {
                    content = new Gson().fromJson(json, collectionType);
                } catch (Exception e) {
                    content = null;
                }
            }
        }
        return content;
    }


    /**
     * Returns null when nothing is stored. Parse errors are not caught here, unlike in
     * getSurveyConfig.
     */
    private static ArrayList<SurveyMetadataModel> getNotifiedSurveys(Context context, int confId) {
        SharedPreferences settings = context.getSharedPreferences(confId + "_survey_config", Context.MODE_PRIVATE);
        ArrayList<SurveyMetadataModel> notifiedList = null;
        if (settings.contains("pl.bramevex,myconf.surveys.NOTIFIED")) {
            String json = settings.getString("pl.bramevex,myconf.surveys.NOTIFIED", null);
            if (null != json) {
                Type collectionType =
                        new TypeToken<List<SurveyMetadataModel>>(){}
                                .getType();
                notifiedList = new Gson().fromJson(json, collectionType);
            }
        }
        return notifiedList;
    }


    /**
     * Decodes the stored list or starts an empty one, then adds the whole passed model only when
     * binarySearch misses. It re-sorts to keep the order isSurveyNotified relies on and saves. A
     * survey already present writes nothing.
     */
    public static void addNotifiedSurvey(Context context, int confId, SurveyMetadataModel survey) {
        final Type collectionType =
                new TypeToken<List<SurveyMetadataModel>>(){}
                        .getType();
        SharedPreferences settings = context.getSharedPreferences(confId + "_survey_config", Context.MODE_PRIVATE);
        String json_str = settings.getString("pl.bramevex,myconf.surveys.NOTIFIED", null);
        ArrayList<SurveyMetadataModel> json_arraylist;
        if (json_str == null) {
            json_arraylist = new ArrayList<>();
        } else {
            json_arraylist = new Gson().fromJson(json_str, collectionType);
        }

        int index = Collections.binarySearch(json_arraylist, survey);
        if (index < 0) {
            json_arraylist.add(survey);
            Collections.sort(json_arraylist);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("pl.bramevex,myconf.surveys.NOTIFIED", new GsonBuilder().create().toJson(json_arraylist));
            editor.commit();
        }
    }


    /**
     * Returns null when nothing was ever submitted, otherwise the decoded list.
     */
    public static ArrayList<SurveyMetadataModel> getSubmittedSurveys(Context context, int confId) {
        SharedPreferences settings = context.getSharedPreferences(confId + "_survey_config", Context.MODE_PRIVATE);
        ArrayList<SurveyMetadataModel> submittedSurveysList = null;
        if (settings.contains("pl.bramevex.myconf.surveys.SUBMITTED")) {
            String encodedSubmitted = settings.getString("pl.bramevex.myconf.surveys.SUBMITTED", null);
            if (null != encodedSubmitted) {
                Type collectionType =
                        new TypeToken<List<SurveyMetadataModel>>(){}
                                .getType();
                submittedSurveysList = new Gson().fromJson(encodedSubmitted, collectionType);
            }
        }
        return submittedSurveysList;
    }


    /**
     * Stores a model built from the id alone, because isSurveySubmitted compares ids only. The
     * rest follows the same steps as addNotifiedSurvey: a duplicate id writes nothing, and a new
     * one is inserted, sorted and saved.
     */
    public static void addSubmittedSurvey(Context context, int confId, int surveyId) {
        final Type collectionType =
                new TypeToken<List<SurveyMetadataModel>>(){}
                        .getType();
        SharedPreferences settings = context.getSharedPreferences(confId + "_survey_config", Context.MODE_PRIVATE);
        String json_str = settings.getString("pl.bramevex.myconf.surveys.SUBMITTED", null);
        ArrayList<SurveyMetadataModel> json_arraylist;
        if (json_str == null) {
            json_arraylist = new ArrayList<>();
        } else {
            json_arraylist = new Gson().fromJson(json_str, collectionType);
        }
        SurveyMetadataModel survey = new SurveyMetadataModel(surveyId);

        int index = Collections.binarySearch(json_arraylist, survey);
        if (index < 0) {
            json_arraylist.add(survey);
            Collections.sort(json_arraylist);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("pl.bramevex.myconf.surveys.SUBMITTED", new GsonBuilder().create().toJson(json_arraylist));
            editor.commit();
        }
    }

}
