/*
 * Caches each conference's social configuration and records which socials were notified or
 * submitted, all in the SharedPreferences file named by the conference id plus "_social_config".
 * refreshSocialConfig downloads the config JSON through the proxy servers and stores it, or reads
 * the stored copy when offline. isSocialConfigured and notifyDueSocials read that stored copy
 * back. Every stored value is a JSON array of SurveyMetadataModel decoded with Gson, and the
 * notified and submitted lists are re-sorted on each write so that binarySearch can look them up.
 * notifyDueSocials picks the active socials that are due today and shows one notification listing
 * them.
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

public class SocialManager {


    /**
     * Without a network this returns null and makes no request. Otherwise it returns whatever
     * HttpConnector.findReachableUrl yields for this conference's social path, tried against the
     * proxy_servers array.
     */
    public static String fetchSocialResource(Context context, int confId) {
        String str = null;
        if (HttpConnector.isNetworkAvailable(context)) {
            String resource = "/SocialProxy/resources/social/" + confId;
            str = HttpConnector.findReachableUrl(resource, context.getResources().getStringArray(R.array.proxy_servers));
        }
        return str;
    }

    /**
     * Gives true as soon as one entry has an active flag of exactly 1. Flags of 0 or 2 never
     * count. A parse failure is logged and, like an empty or missing list, gives false.
     */
    private static boolean hasActiveSocial(String str) {

        Type collectionType = new TypeToken<List<SurveyMetadataModel>>(){}.getType();
        ArrayList<SurveyMetadataModel> surveysMetadata = null;
        try {
            // Gson builds an ArrayList for a List type token, which is why the result can be held
            // in an ArrayList variable.
            surveysMetadata = new Gson().fromJson(str, collectionType);
        } catch (Exception e) {
            AppLog.debug(SurveyManager.class.getSimpleName(), e.getMessage());
        }
        if (null != surveysMetadata && surveysMetadata.size() > 0) {
            for (SurveyMetadataModel surveyMetadataModel : surveysMetadata) {
                if (1 == surveyMetadataModel.getActive()) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Answers only from the stored copy and never touches the network. It returns false when no
     * config was ever saved for this conference.
     */
    public static boolean isSocialConfigured(Context context, int confId) {
        SharedPreferences settings = context.getSharedPreferences(confId + "_social_config", Context.MODE_PRIVATE);

        String str;
        if (settings.contains("pl.bramevex.myconf.socials.CONFIG")) {
            str = settings.getString("pl.bramevex.myconf.socials.CONFIG", "");
            return hasActiveSocial(str);
        }

        return false;
    }


    /**
     * Online, this fetches the path ending in "/config", which differs from fetchSocialResource's
     * path. On success it replaces the stored copy and answers from it. Offline, it answers from
     * whatever copy is stored. When online but every proxy fails, it returns false and leaves the
     * old stored copy untouched.
     */
    public static boolean refreshSocialConfig(Context context, int confId) {

        boolean hasSocials = false;
        String str;
        SharedPreferences settings;

        if (!HttpConnector.isNetworkAvailable(context)) {
            settings = context.getSharedPreferences(confId + "_social_config", Context.MODE_PRIVATE);
            if (settings.contains("pl.bramevex.myconf.socials.CONFIG")) {
                str = settings.getString("pl.bramevex.myconf.socials.CONFIG", "");
                hasSocials = hasActiveSocial(str);
            }
        } else {
            String resource = "/SocialProxy/resources/social/" + confId + "/config";
            str = HttpConnector.getContentFromAnyUrl(resource, context.getResources().getStringArray(R.array.proxy_servers), null);
            if (null != str) {
                settings = context.getSharedPreferences(confId + "_social_config", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.remove("pl.bramevex.myconf.socials.CONFIG");
                editor.putString("pl.bramevex.myconf.socials.CONFIG", str);
                // commit writes synchronously on the calling thread. Its boolean result is ignored
                // here.
                editor.commit();
                if (settings.contains("pl.bramevex.myconf.socials.CONFIG")) {
                    str = settings.getString("pl.bramevex.myconf.socials.CONFIG", "");
                    hasSocials = hasActiveSocial(str);
                }
            }
        }
        return hasSocials;
    }


    /**
     * Scans the stored submitted list for the id in order, so this check does not depend on the
     * list being sorted.
     */
    private static boolean isSocialSubmitted(Context context, int confId, int socialId) {
        SharedPreferences settings = context.getSharedPreferences(confId + "_social_config", Context.MODE_PRIVATE);
        if (settings.contains("pl.bramevex.myconf.socials.SUBMITTED")) {
            String json = settings.getString("pl.bramevex.myconf.socials.SUBMITTED", null);
            if (null != json) {
                Type collectionType = new TypeToken<List<SurveyMetadataModel>>(){}.getType();
                ArrayList<SurveyMetadataModel> content = new Gson().fromJson(json, collectionType);
                for (SurveyMetadataModel sm : content) {
                    if (socialId == sm.getId()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * The key, comma included, must match character for character the one used by
     * getNotifiedSocials and addNotifiedSocial. binarySearch only works because addNotifiedSocial
     * keeps this list sorted by the model's natural ordering. A probe built from the id alone
     * matches when that ordering compares by id.
     */
    private static boolean isSocialNotified(Context context, int confId, int socialId) {
        SharedPreferences settings = context.getSharedPreferences(confId + "_social_config", Context.MODE_PRIVATE);
        if (settings.contains("pl.bramevex,myconf.socials.NOTIFIED")) {
            String json = settings.getString("pl.bramevex,myconf.socials.NOTIFIED", null);
            Type collectionType = new TypeToken<List<SurveyMetadataModel>>(){}.getType();
            ArrayList<SurveyMetadataModel> json_arraylist = new Gson().fromJson(json, collectionType);
            int index = Collections.binarySearch(json_arraylist, new SurveyMetadataModel(socialId));
            if (index >= 0) { // social already notified
                return true;
            }
        }
        return false;
    }


    /**
     * Entries are skipped in this order: already submitted, already notified, inactive (flag 0),
     * unparsable dates, or not due today. The starting notified list is the stored one, and each
     * due entry is appended and the list re-sorted. This method never saves that list; it only
     * travels as the notification extra. Nothing is shown when no stored config exists or none is
     * due.
     */
    public static void notifyDueSocials(Context context,
                                        NotificationManager notificationManager, int confId) {

        Date currentDate = new Date();
        // The pattern has no time part, so each parsed date falls at midnight in the default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        boolean notify = false;
        ArrayList<SurveyMetadataModel> socialsConfig = getSocialConfig(context, confId);
        if (null != socialsConfig) {
            ArrayList<SurveyMetadataModel> notifiedList = getNotifiedSocials(context, confId);
            if (null == notifiedList) {
                notifiedList = new ArrayList<>();
            }
            for (SurveyMetadataModel sm : socialsConfig) {
                if (isSocialSubmitted(context, confId, sm.getId())) {
                    continue; // ankieta wypełniona, powiadomienie jest zbędne
                } else if (isSocialNotified(context, confId, sm.getId())) {
                    continue; // ankieta powiadomiona, nie powtarzam powiadomienia
                } else if (sm.getActive() == 0) {
                    continue; // ankieta nieaktywna, nie mogę wysłać powiadomienia
                } else {
                    Date startDate = null;
                    Date notifyDate = null;
                    Date today = null;
                    try {
                        startDate = sdf.parse(sm.getStart_s());
                        notifyDate = sdf.parse(sm.getNotify_s());
                        // Formatting now and parsing it back truncates the current moment to
                        // midnight, so equals compares whole days instead of instants.
                        String currentDateStr = sdf.format(currentDate);
                        today = sdf.parse(currentDateStr);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        continue;
                    }

                    /*
                    1. Sprawdzam, czy notifyDate <= startDate
                    2. Jeżeli nie, sprawdzam, czy currentDate nie jest wcześniejsze od notifyDate.
                       (czyli jeżeli notifyDate = 2014-11-22, trzeba do 22 dzisiaj)
                        - jeśli nie, to sprawdzam, czy currentDate == notifyDate (czyli jedynie
                          jeżeli currentData = 2014-11-22).
                    3. Wyznaczam zbiór ankiet, które zostaną przypomniane.
                    4. Jeżeli jakieś ankiety do przypomnienia są, generuję powiadomienie informujące
                       o ankietach do wypełnienia.
                    */

                    if (!notifyDate.after(startDate)) continue;
                    // Together with the check above, a social qualifies only when its notify date
                    // is strictly after its start date and today is exactly the notify date.
                    // Example: with start 2014-11-20 and notify 2014-11-22, it qualifies on the
                    // 22nd only. On the 23rd it fails the equality, so once that day passes it is
                    // never offered again. A social whose notify date equals its start date is
                    // always skipped.
                    if (today.before(notifyDate)) continue;
                    if (!today.equals(notifyDate)) continue;

                    notify = true;
                    // Adding to the copy of the stored list means the extra carries previously
                    // notified socials together with the new ones.
                    notifiedList.add(sm);
                    Collections.sort(notifiedList);
                }
            }
            // A single notification covers all due socials, and its fixed id differs from the one
            // SurveyManager uses.
            if (notify) {
                // The ticker and the body both use the same content-text string.
                final String tickerText = context.getString(R.string.notification_socials_content_text);
                final String contentTitle = context.getString(R.string.notification_socials_title);
                final String contentText = context.getString(R.string.notification_socials_content_text);
                final int contentIcon = R.drawable.c4me_512;
                @SuppressWarnings("unchecked")
                final Class<MainActivity> callingClass = MainActivity.class;
                final int NOTIFICATION_ID = 7879398;
                String appAction = MainActivity.socialsAlertAction; // co ma się stać przy kliknięciu na notyfikację
                String extrasName = "notifiedList";
                Object extrasValue = notifiedList;
                String actionName = context.getString(R.string.notification_socials_action_text);
                Integer actionIcon = R.drawable.ic_drawer;
                NotificationHelper.showNotification(tickerText, contentTitle, contentText, contentIcon, callingClass, NOTIFICATION_ID,
                        context, notificationManager, appAction, extrasName, extrasValue, actionName, actionIcon);
            }
        }
    }


    /**
     * Returns null when nothing is stored or the JSON fails to parse, which makes notifyDueSocials
     * do nothing.
     */
    private static ArrayList<SurveyMetadataModel> getSocialConfig(Context context, int confId) {
        SharedPreferences settings = context.getSharedPreferences(confId + "_social_config", Context.MODE_PRIVATE);
        ArrayList<SurveyMetadataModel> content = null;
        if (settings.contains("pl.bramevex.myconf.socials.CONFIG")) {
            String json = settings.getString("pl.bramevex.myconf.socials.CONFIG", null);
            if (null != json) {
                Type collectionType = new TypeToken<List<SurveyMetadataModel>>(){}.getType();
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
     * Returns null when nothing is stored. Unlike getSocialConfig, a parse error here is not
     * caught.
     */
    private static ArrayList<SurveyMetadataModel> getNotifiedSocials(Context context, int confId) {
        SharedPreferences settings = context.getSharedPreferences(confId + "_social_config", Context.MODE_PRIVATE);
        ArrayList<SurveyMetadataModel> notifiedList = null;
        if (settings.contains("pl.bramevex,myconf.socials.NOTIFIED")) {
            String json = settings.getString("pl.bramevex,myconf.socials.NOTIFIED", null);
            if (null != json) {
                Type collectionType = new TypeToken<List<SurveyMetadataModel>>(){}.getType();
                notifiedList = new Gson().fromJson(json, collectionType);
            }
        }
        return notifiedList;
    }


    /**
     * Decodes the stored list, or starts an empty one, and inserts the model only when
     * binarySearch misses. It re-sorts to keep the order later searches need, then saves. A
     * duplicate writes nothing. The whole passed model is stored, so entries keep all its fields,
     * whereas addSubmittedSocial stores a model built from the id alone.
     */
    public static void addNotifiedSocial(Context context, int confId, SurveyMetadataModel social) {
        final Type collectionType = new TypeToken<List<SurveyMetadataModel>>(){}.getType();
        SharedPreferences settings = context.getSharedPreferences(confId + "_social_config", Context.MODE_PRIVATE);
        String json_str = settings.getString("pl.bramevex,myconf.socials.NOTIFIED", null);
        ArrayList<SurveyMetadataModel> json_arraylist;
        if (json_str == null) {
            json_arraylist = new ArrayList<>();
        } else {
            json_arraylist = new Gson().fromJson(json_str, collectionType);
        }

        int index = Collections.binarySearch(json_arraylist, social);
        if (index < 0) {
            json_arraylist.add(social);
            Collections.sort(json_arraylist);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("pl.bramevex,myconf.socials.NOTIFIED", new GsonBuilder().create().toJson(json_arraylist));
            editor.commit();
        }
    }


    /**
     * Returns null when nothing was ever submitted, otherwise the decoded list. No ordering is
     * guaranteed beyond the sort applied on each write.
     */
    public static ArrayList<SurveyMetadataModel> getSubmittedSocials(Context context, int confId) {
        SharedPreferences settings = context.getSharedPreferences(confId + "_social_config", Context.MODE_PRIVATE);
        ArrayList<SurveyMetadataModel> submittedSocialsList = null;
        if (settings.contains("pl.bramevex.myconf.socials.SUBMITTED")) {
            String encodedSubmitted = settings.getString("pl.bramevex.myconf.socials.SUBMITTED", null);
            if (null != encodedSubmitted) {
                Type collectionType = new TypeToken<List<SurveyMetadataModel>>(){}.getType();
                submittedSocialsList = new Gson().fromJson(encodedSubmitted, collectionType);
            }
        }
        return submittedSocialsList;
    }


    /**
     * Follows the same load, search, insert, sort and save steps as addNotifiedSocial, but under
     * the SUBMITTED key. isSocialSubmitted later matches these entries by id only.
     */
    public static void addSubmittedSocial(Context context, int confId, int socialId) {
        final Type collectionType = new TypeToken<List<SurveyMetadataModel>>(){}.getType();
        SharedPreferences settings = context.getSharedPreferences(confId + "_social_config", Context.MODE_PRIVATE);
        String json_str = settings.getString("pl.bramevex.myconf.socials.SUBMITTED", null);
        ArrayList<SurveyMetadataModel> json_arraylist;
        if (json_str == null) {
            json_arraylist = new ArrayList<>();
        } else {
            json_arraylist = new Gson().fromJson(json_str, collectionType);
        }
        SurveyMetadataModel social = new SurveyMetadataModel(socialId);

        int index = Collections.binarySearch(json_arraylist, social);
        if (index < 0) {
            json_arraylist.add(social);
            Collections.sort(json_arraylist);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("pl.bramevex.myconf.socials.SUBMITTED", new GsonBuilder().create().toJson(json_arraylist));
            editor.commit();
        }
    }

}
