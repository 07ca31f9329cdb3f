/*
 * Fetches the survey list for one congress off the main thread and reports it to a SurveyListener.
 * doInBackground builds the request path, gets the response through HttpConnector and parses it
 * with Gson, turning a parse failure into null. onPostExecute then calls onSurveysLoaded for a
 * non-empty list and onNoSurveys otherwise, both on the UI thread.
 */
package pl.bramevex.myconf.alert.survey;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.gson.model.surveys.Survey;

public class SurveyDownloadTask extends AsyncTask<Void, Void, List<Survey>> {

    private int congressId;
    private SurveyListener listener;

    /**
     * Private so instances come from create; an AsyncTask instance can be executed only once, so
     * each download needs a new one.
     */
    private SurveyDownloadTask(int congressId, SurveyListener listener) {
        this.congressId = congressId;
        this.listener = listener;
    }

    public static SurveyDownloadTask create(int congressId, SurveyListener listener) {
        return new SurveyDownloadTask(congressId, listener);
    }

    @Override
    protected List<Survey> doInBackground(Void... params) {
        return downloadSurveys(params);
    }

    protected List<Survey> downloadSurveys(Void... params) {

        final String uri = "/survey-list/surveys?congressId=" + congressId;
        // The listener is cast to Context to read the server list from resources, so it must be a
        // Context or this call throws.
        final String strResponse = HttpConnector.getContentFromAnyUrl(uri, ((Context) listener).getResources().getStringArray(R.array.external_survey_servers), null);
        List<Survey> surveys;

        try {

            final Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic List<Survey> type at runtime so
            // Gson builds Survey objects; a null or empty response gives null rather than an
            // exception.
            Type type = new TypeToken<List<Survey>>() {}.getType();
            surveys = gson.fromJson(strResponse, type);

        } catch (JsonParseException jsonParseException) {
            AppLog.info("SurveyExtDownloadAT", jsonParseException.getMessage() != null ? jsonParseException.getMessage() : "Something wrong with parsing json");
            surveys = null;
        } catch (NullPointerException npe) {
            AppLog.info("SurveyExtDownloadAT", npe.getMessage() != null ? npe.getMessage() : "Somewhere above null appeared");
            surveys = null;
        }

        return surveys;
    }

    @Override
    protected void onPostExecute(List<Survey> surveys) {
        deliverToListener(surveys);
    }

    protected void deliverToListener(final List<Survey> surveys) {
        // A failed download and an empty list are handled alike: both reach onNoSurveys.
        if (surveys != null && !surveys.isEmpty()) {
            if (listener != null) {
                listener.onSurveysLoaded(surveys);
            }
        } else {
            if (listener != null) {
                listener.onNoSurveys();
            }
        }
    }

}
