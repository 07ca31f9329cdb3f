/*
 * Tests that C4MFirebaseMessagingService notifies only pushes addressed to the current congress
 * while still keeping other congresses' pushes in PushHistory. It also tests that tapping the
 * notification opens the inbox listing the message. push builds the data payload and topic for a
 * congress id. The running congress installed by TestCongress has id 101.
 */
package pl.bramevex.myconf.firebase.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.TestCongress;
import pl.bramevex.myconf.activities.InboxSherlockFragmentActivity;
import pl.bramevex.myconf.push.PushHistory;

@RunWith(RobolectricTestRunner.class)
public class C4MFirebaseMessagingServiceTest {

    /**
     * topic and congressId both derive from the same id, so they always agree in these messages.
     */
    private static RemoteMessage push(int congressId, String title, String body, long timestamp) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("body", body);
        data.put("timestamp", String.valueOf(timestamp));
        data.put("action", "c4me_open_inbox");
        data.put("topic", "C4ME" + congressId);
        data.put("congressId", String.valueOf(congressId));
        return new RemoteMessage("/topics/C4ME" + congressId, data);
    }

    @Test
    public void pushForTheCurrentCongressIsNotifiedAndListedInTheInbox() {
        Context context = RuntimeEnvironment.getApplication();
        TestCongress.installRunning(context);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        C4MFirebaseMessagingService service = Robolectric.setupService(C4MFirebaseMessagingService.class);

        service.onMessageReceived(push(101, "Room change", "The keynote moves to hall B.", 1700000000000L));
        service.onMessageReceived(push(102, "ESC news", "Not for this congress.", 1700000001000L));

        // Only the push for 101 is notified, yet the push for 102 is still stored in the history
        // under congress 102.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(1, PushHistory.instance.getMessages(context, 102).size());
        Notification notification = shadowOf(notifications).getNotification(20);
        // The intent saved in the notification's pending intent targets the inbox and is used to
        // start it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(InboxSherlockFragmentActivity.class.getName(), tap.getComponent().getClassName());

        InboxSherlockFragmentActivity inbox = Robolectric.buildActivity(InboxSherlockFragmentActivity.class, tap).setup().get();
        final ListView list = (ListView) inbox.findViewById(R.id.pnotlist);
        // The list becomes visible only after its messages load asynchronously, so the test polls
        // for that.
        TestCongress.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Room change", ((TextView) row.findViewById(R.id.inbox_title)).getText().toString());
        assertEquals("The keynote moves to hall B.", ((TextView) row.findViewById(R.id.inbox_text)).getText().toString());
        // The screen name column shows the congress name shortened with an ellipsis.
        assertEquals("EFA 2017 Annual...", ((TextView) row.findViewById(R.id.inbox_screenname)).getText().toString());
    }
}
