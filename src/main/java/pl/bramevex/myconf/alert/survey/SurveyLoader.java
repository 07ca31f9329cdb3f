/*
 * Loads the stored active surveys for one congress on a worker thread via
 * SurveyStorage.getActiveSurveys, which never returns null. deliverResult then sorts that list in
 * place by Survey's natural order before passing it on.
 */
package pl.bramevex.myconf.alert.survey;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.Collections;
import java.util.List;

import pl.bramevex.myconf.gson.model.surveys.Survey;

public class SurveyLoader extends AsyncTaskLoader {

    private int congressId;

    public SurveyLoader(Context context, int congressId) {
        super(context);
        this.congressId = congressId;
    }

    @Override
    public List<Survey> loadInBackground() {
        return loadSurveys();
    }

    public List<Survey> loadSurveys() {

        return SurveyStorage
                .getInstance()
                .getActiveSurveys(getContext(), congressId);
    }

    @Override
    public void deliverResult(Object data) {
        // The loader is used raw, so the result arrives as Object and is cast back.
        sortAndDeliver((List<Survey>) data);
    }

    public void sortAndDeliver(List<Survey> surveys) {
        Collections.sort(surveys);
        super.deliverResult(surveys);
    }

    @Override
    protected void onStartLoading() {
        // Loads afresh every time loading starts; no earlier result is kept.
        forceLoad();
    }

}
