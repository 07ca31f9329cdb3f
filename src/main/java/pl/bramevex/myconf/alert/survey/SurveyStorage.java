/*
 * Persists surveys per congress in a private SharedPreferences file named SURVEY_EXT_ plus the
 * congress id, one entry per survey, keyed by its id with its Gson JSON as the value. saveSurveys
 * and updateSurveys merge incoming surveys into stored ones, synchronized on the single shared
 * instance. getSurveys reads all entries back, and getActiveSurveys filters them by the active
 * flag and start date.
 */
package pl.bramevex.myconf.alert.survey;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.gson.model.surveys.Survey;

public class SurveyStorage {

    /**
     * One Gson instance serves all calls; Gson is thread-safe.
     */
    private Gson gson = new Gson();

    private static final SurveyStorage instance = new SurveyStorage();

    private SurveyStorage() {}

    public static SurveyStorage getInstance() {
        return instance;
    }

    /**
     * For an id already stored, only active, start date, notification date and description are
     * copied, so the stored notified flag and other fields survive a fresh download.
     */
    public synchronized void saveSurveys(Context context, int congressId, List<Survey> surveys) {

        final SharedPreferences sharedPreferences = context.getSharedPreferences("SURVEY_EXT_" + congressId, Context.MODE_PRIVATE);
        final SharedPreferences.Editor sper = sharedPreferences.edit();

        if (surveys != null && !surveys.isEmpty()) {
            for (Survey survey : surveys) {
                if (sharedPreferences.contains(String.valueOf(survey.getId()))) {
                    Survey surveyToSave = gson.fromJson(sharedPreferences.getString(String.valueOf(survey.getId()), null), Survey.class);
                    surveyToSave.setActive(survey.isActive());
                    surveyToSave.setStartDate(survey.getStartDate());
                    surveyToSave.setNotificationDate(survey.getNotificationDate());
                    surveyToSave.setDescription(survey.getDescription());
                    sper.putString(String.valueOf(surveyToSave.getId()), gson.toJson(surveyToSave, Survey.class));
                    // Commits after each survey, so surveys written before a later failure stay
                    // saved.
                    sper.commit();
                } else {
                    // An unknown id is stored as received, including its notified value.
                    sper.putString(String.valueOf(survey.getId()), gson.toJson(survey, Survey.class));
                    sper.commit();
                }
            }
        }

    }

    public List<Survey> getSurveys(Context context, int congressId) {

        final SharedPreferences sharedPreferences = context.getSharedPreferences("SURVEY_EXT_" + congressId, Context.MODE_PRIVATE);
        final Map<String, ?> surveysMap = sharedPreferences.getAll();
        // Stays null when the file has no entries, so callers must handle null as well as a list.
        List<Survey> surveys = null;

        if (surveysMap != null && !surveysMap.isEmpty()) {
            surveys = new ArrayList<Survey>(surveysMap.size());
            for (Map.Entry<String,?> entry : surveysMap.entrySet()) {
                try {
                    // A non-string or malformed entry fails the cast or parse and is logged and
                    // skipped, so the list can be shorter than the map.
                    final Survey aSurvey = gson.fromJson((String) entry.getValue(), Survey.class);
                    surveys.add(aSurvey);
                } catch (Exception e) {
                    AppLog.debug("SurveyStorageHelper", e.getMessage() != null ? e.getMessage() : "Error in SSH.get()");
                }
            }
        }

        return surveys;
    }

    public List<Survey> getActiveSurveys(Context context, int congressId) {
        final List<Survey> surveys = getSurveys(context, congressId);
        final List<Survey> activeSurveys = new ArrayList<>();
        final Date dateNow = new Date();
        final SimpleDateFormat simp = new SimpleDateFormat("yyyy-MM-dd");

        if (surveys == null) {
            return activeSurveys;
        }

        for (Survey survey : surveys) {
            try {
                // The start date parses to midnight of that day, so a survey starting today passes
                // via before(dateNow), while equals only matches at exactly midnight. A null or
                // malformed date lands in the catch and the survey is left out.
                final Date date = simp.parse(survey.getStartDate());
                if (survey.isActive() && (date.equals(dateNow) || date.before(dateNow))) {
                    activeSurveys.add(survey);
                }
            } catch (Exception pe) {
                AppLog.debug("SurveyStorageHelper", "Problem with parsing date");
            }
        }

        return  activeSurveys;
    }

    /**
     * Same merge as saveSurveys except that the notified flag is also copied from the incoming
     * survey, so a changed notified state is stored.
     */
    public synchronized void updateSurveys(Context context, int congressId, List<Survey> surveys) {

        final SharedPreferences sharedPreferences = context.getSharedPreferences("SURVEY_EXT_" + congressId, Context.MODE_PRIVATE);
        final SharedPreferences.Editor sper = sharedPreferences.edit();

        if (surveys != null && !surveys.isEmpty()) {
            for (Survey surveyToUpdate : surveys) {
                if (sharedPreferences.contains(String.valueOf(surveyToUpdate.getId()))) {
                    final Survey survey = gson.fromJson(sharedPreferences.getString(String.valueOf(surveyToUpdate.getId()), null), Survey.class);
                    survey.setActive(surveyToUpdate.isActive());
                    survey.setStartDate(surveyToUpdate.getStartDate());
                    survey.setNotified(surveyToUpdate.isNotified());
                    survey.setNotificationDate(surveyToUpdate.getNotificationDate());
                    survey.setDescription(surveyToUpdate.getDescription());
                    sper.putString(String.valueOf(survey.getId()), gson.toJson(survey, Survey.class));
                    sper.commit();
                } else {
                    sper.putString(String.valueOf(surveyToUpdate.getId()), gson.toJson(surveyToUpdate, Survey.class));
                    sper.commit();
                }
            }
        }
    }
}
