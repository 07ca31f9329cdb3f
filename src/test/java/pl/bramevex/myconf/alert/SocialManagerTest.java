/*
 * Checks that a social survey is notified once it has started and only until it is marked as
 * notified. refreshSocialConfig loads the socials for congress 101, and notifyDueSocials posts one
 * notification whose tap intent carries the due list. Once addNotifiedSocial has recorded that
 * survey, a second pass posts nothing.
 */
package pl.bramevex.myconf.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import pl.bramevex.myconf.StandIn;
import pl.bramevex.myconf.gson.model.surveys.SurveyMetadataModel;

@RunWith(RobolectricTestRunner.class)
public class SocialManagerTest {

    @Test
    public void onlySocialsNotifiedAfterTheirStartAreDueAndOnlyOnce() {
        StandIn.ensureRunning();
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Loading the social config for congress 101 must succeed before any social can be due.
        assertTrue(SocialManager.refreshSocialConfig(context, 101));
        SocialManager.notifyDueSocials(context, notifications, 101);
        // The due socials travel as a parcelable list in the saved intent behind the notification
        // posted under id 7879398.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(7879398).contentIntent).getSavedIntent();
        ArrayList<SurveyMetadataModel> due = tap.getParcelableArrayListExtra("notifiedList");
        assertEquals(1, due.size());
        assertEquals(1, due.get(0).getId());

        // Records the survey as notified for congress 101, which removes it from later due checks.
        SocialManager.addNotifiedSocial(context, 101, due.get(0));
        // Clears the posted notification so that a non-null result below could only come from a
        // new post.
        notifications.cancelAll();
        SocialManager.notifyDueSocials(context, notifications, 101);
        // No notification is posted again once the only due survey is recorded as notified.
        assertNull(shadowOf(notifications).getNotification(7879398));
    }
}
