/*
 * Checks the stored surveys of one congress in the background and posts one notification listing
 * those whose notification date fell within the last few days. checkAndNotify reads every saved
 * survey from SurveyStorage. notifyNewSurveys keeps active, not yet notified surveys whose date
 * parses and is due, sorts them, and hands them to NotificationHelper as an extra named
 * notifiedList.
 */
package pl.bramevex.myconf.alert.survey;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.cache.NotificationHelper;
import pl.bramevex.myconf.gson.model.surveys.Survey;

public class SurveyNotificationTask extends AsyncTask<Void, Void, Void> {

    private int congressId;
    private Context context;
    private NotificationManager notificationManager;

    private SurveyNotificationTask(int congressId, Context context, NotificationManager nm) {
        this.congressId = congressId;
        this.context = context;
        this.notificationManager = nm;
    }

    public static SurveyNotificationTask create(int congressId, Context ctx, NotificationManager nm) {
        return new SurveyNotificationTask(congressId, ctx, nm);
    }

    @Override
    protected Void doInBackground(Void... params) {
        return checkAndNotify(params);
    }

    protected Void checkAndNotify(Void... params) {

        final SurveyStorage surveyStorage = SurveyStorage.getInstance();
        List<Survey> surveys = surveyStorage.getSurveys(context, congressId);
        notifyNewSurveys(context, notificationManager, surveys);

        return null;
    }

    private void notifyNewSurveys(Context context, NotificationManager nm, List<Survey> surveys) {

        boolean isSomethingForNotification = false;

        // dateBefore below is now minus 432,000,000 ms (five days), which fits in int; it keeps
        // the current time of day, unlike the day-only dates compared with it.
        final Date dateNow = new Date();
        // five days before now
        final Date dateBefore = new Date(dateNow.getTime() - (1000 * 60 * 60 * 24 * 5));
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        List<Survey> notifiedList = null;

        if (surveys != null) {

            for (Survey survey : surveys) {

                if (!survey.isNotified() && survey.isActive()) {

                    Date notificationDate = null;
                    Date dateNowSimple = null;
                    try {
                        // A malformed notification date skips only this survey.
                        notificationDate = sdf.parse(survey.getNotificationDate());
                        // Formatting and reparsing today drops the time of day, so it compares
                        // with notificationDate, which is also a midnight value.
                        dateNowSimple = sdf.parse(sdf.format(dateNow));
                    } catch (ParseException pe) {
                        pe.printStackTrace();
                        continue;
                    }

                    // With now at noon, a date 3 days back passes both tests because dateBefore is
                    // 5 days back at noon. A date 6 days back fails the second test, tomorrow
                    // fails the first, and today passes through the equals test.
                    if (!dateNowSimple.before(notificationDate)) {

                        if (dateNowSimple.equals(notificationDate) || dateBefore.before(notificationDate)) {

                            if (notifiedList == null) {
                                notifiedList = new ArrayList<>();
                            }

                            isSomethingForNotification = true;

                            notifiedList.add(survey);
                            // Sorting after each add keeps the list in Survey's compareTo order at
                            // every point.
                            Collections.sort(notifiedList);
                        }
                    }
                }
            }
        }

        // Nothing is posted when no survey qualifies, including when storage returned null.
        if (isSomethingForNotification) {
            NotificationHelper.showNotification(
                    context.getString(R.string.notification_surveys_content_text),
                    context.getString(R.string.notification_surveys_title),
                    context.getString(R.string.notification_surveys_content_text),
                    R.drawable.c4me_512,
                    MainActivity.class,
                    7879397,
                    context,
                    nm,
                    MainActivity.extSurveysAlertAction,
                    "notifiedList",
                    notifiedList,
                    context.getString(R.string.notification_surveys_action_text),
                    R.drawable.ic_drawer);
        }
    }

}
