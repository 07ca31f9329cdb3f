/*
 * Exercises the survey flow under Robolectric for congress 101. In the first test, a download task
 * posts a notification, and that notification's tap intent opens the external-surveys screen,
 * whose list is then checked. In the second test, two surveys are written straight into
 * SurveyStorage, one of them with a notification date that is not a date. The test then checks
 * that the notification task still posts its notification. Both tests poll with
 * TestCongress.waitFor, because the tasks finish off the test thread, and they read posted
 * notifications by id through the shadow NotificationManager.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.TestCongress;
import pl.bramevex.myconf.alert.survey.SurveyDownloadTask;
import pl.bramevex.myconf.alert.survey.SurveyListAdapter;
import pl.bramevex.myconf.alert.survey.SurveyNotificationTask;
import pl.bramevex.myconf.alert.survey.SurveyStorage;
import pl.bramevex.myconf.gson.model.surveys.Survey;
import pl.bramevex.myconf.common.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ExternalSurveysActivityTest {

    @Test
    public void downloadedSurveysAreNotifiedAndOnlyTheActiveOnesListed() {
        Context context = RuntimeEnvironment.getApplication();
        // A running congress is set up before the host activity is built; the second test skips
        // this and stores its surveys directly.
        TestCongress.installRunning(context);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        InboxSherlockFragmentActivity host = Robolectric.buildActivity(InboxSherlockFragmentActivity.class).setup().get();

        SurveyDownloadTask.create(101, host).execute();
        // The task completes asynchronously, so the test polls until a notification with this id
        // exists before reading it.
        TestCongress.waitFor(() -> shadowOf(notifications).getNotification(7879397) != null);
        // Takes the Intent saved inside the notification's PendingIntent, so its action can be
        // checked and its extras reused exactly as a tap would deliver them.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(7879397).contentIntent).getSavedIntent();
        assertEquals(MainActivity.extSurveysAlertAction, tap.getAction());

        // Copying the tap intent's extras into a fresh Intent starts the activity with the same
        // data the notification carries.
        ExternalSurveysActivity activity = Robolectric.buildActivity(ExternalSurveysActivity.class, new Intent().putExtras(tap)).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.extsurvey_recycler_view);
        // The list is polled until visible before its items are counted, since the surveys load
        // asynchronously.
        TestCongress.waitFor(() -> list.getVisibility() == View.VISIBLE);
        // Per the test's name, only active surveys reach the adapter; with the downloaded data
        // that leaves a single row.
        assertEquals(1, list.getAdapter().getItemCount());
        // Creating and binding a holder by hand lets the test read the first row's title without a
        // layout pass of the RecyclerView.
        SurveyListAdapter.SurveyViewHolder row = (SurveyListAdapter.SurveyViewHolder) list.getAdapter().createViewHolder(list, 0);
        ((SurveyListAdapter) list.getAdapter()).onBindViewHolder(row, 0);
        assertEquals("EFA membership survey", row.titleView.getText().toString());
    }

    @Test
    public void aSurveyWithAnUnreadableNotificationDateDoesNotStopTheOthersNotification() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Today's ISO date, so survey 1 starts today and is due for notification today.
        String today = LocalDate.now().toString();
        Gson gson = new Gson();
        // Gson reads this lenient JSON with unquoted keys and single quotes; survey 2's
        // notificationDate is a word rather than a date.
        SurveyStorage.getInstance().saveSurveys(context, 101, Arrays.asList(
                gson.fromJson("{id:1, active:true, startDate:'" + today + "', notificationDate:'" + today + "'}", Survey.class),
                gson.fromJson("{id:2, active:true, startDate:'" + today + "', notificationDate:'tomorrow'}", Survey.class)));

        // Only survey 1 has a usable date, so the notification appearing shows the unreadable date
        // of survey 2 did not abort the task.
        SurveyNotificationTask.create(101, context, notifications).execute();
        TestCongress.waitFor(() -> shadowOf(notifications).getNotification(7879397) != null);
    }
}
