/*
 * Callback for a survey download: a non-empty list or no surveys.
 */
package pl.bramevex.myconf.alert.survey;

import java.util.List;

import pl.bramevex.myconf.gson.model.surveys.Survey;

public interface SurveyListener {

    void onSurveysLoaded(List<Survey> surveys);

    void onNoSurveys();

}
