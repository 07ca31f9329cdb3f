/*
 * Handles incoming Firebase push messages. It logs the message metadata and reads the title, body,
 * timestamp, action, topic and congress id from the data payload. It saves the message as a
 * DetailedPushMessage, then shows a notification that opens the inbox. The notification appears
 * only when the action is "c4me_open_inbox" and the topic matches the current congress's "C4ME"
 * topic, the same form CongressDownloadTask subscribes to. Failures while parsing or handling the
 * payload are caught and logged at debug level, so a malformed message never escapes this method.
 */
package pl.bramevex.myconf.firebase.service;

import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.activities.InboxSherlockFragmentActivity;
import pl.bramevex.myconf.cache.NotificationHelper;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.gson.model.push.DetailedPushMessage;

public class C4MFirebaseMessagingService extends FirebaseMessagingService {

    @Override

    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLog.info("C4MFirebaseMessagingService", "From: " + remoteMessage.getFrom());
        AppLog.info("C4MFirebaseMessagingService", "MessageId: " + remoteMessage.getMessageId());
        AppLog.info("C4MFirebaseMessagingService", "CollapseKey: " + remoteMessage.getCollapseKey());
        AppLog.info("C4MFirebaseMessagingService", "MessageType: " + remoteMessage.getMessageType());
        AppLog.info("C4MFirebaseMessagingService", "SentTime: " + remoteMessage.getSentTime());
        AppLog.info("C4MFirebaseMessagingService", "TTL: " + remoteMessage.getTtl());
        AppLog.info("C4MFirebaseMessagingService", "To: " + remoteMessage.getTo());


        if (remoteMessage.getData() != null) {
            try {
                String title = remoteMessage.getData().get("title");
                String body = remoteMessage.getData().get("body");
                // A missing or non-numeric timestamp makes Long.parseLong throw
                // NumberFormatException, and the whole message is dropped. congressId below is
                // handled the same way.
                long timeStamp = Long.parseLong(remoteMessage.getData().get("timestamp"));
                String action = remoteMessage.getData().get("action");
                String to = remoteMessage.getData().get("topic");

                int congressId = Integer.parseInt(remoteMessage.getData().get("congressId"));

                // The timestamp's decimal text is passed as the first argument, and the congress
                // is tagged as "ID" followed by its number, for example "ID7".
                DetailedPushMessage detailedPushMessage = new DetailedPushMessage(String.valueOf(timeStamp), timeStamp, title, body, action, "ID" + congressId);

                Context context = getApplicationContext();
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The message is saved before the topic check, so every message that parses is
                // stored even when no notification is shown.
                detailedPushMessage.save(context);

                int currentCongressId = CongressPrefs.loadCurrentCongress(context).getCongressId();

                // The action is compared first with a null-safe equals, so topic is read only for
                // inbox actions. For example, topic "C4ME12" with current congress 12 shows the
                // notification. A null topic at that point throws NullPointerException, which the
                // first catch below logs.
                if ("c4me_open_inbox".equals(action) && to.equals("C4ME"+currentCongressId)) {
                    NotificationHelper.showNotification(body, title, body, R.drawable.c4me_512, InboxSherlockFragmentActivity.class, 20, context, notificationManager, MainActivity.generalInfoAction, null, null, title, R.drawable.ic_drawer);
                }

            } catch (NullPointerException e) {
                AppLog.debug("C4MFirebaseMessagingService", e.getMessage() != null ? e.getMessage() : "Something was null");
            } catch (NumberFormatException e) {
                AppLog.debug("C4MFirebaseMessagingService", e.getMessage() != null ? e.getMessage() : "Can't parse the timestamp or congressId");
            } catch (Exception e) {
                AppLog.debug("C4MFirebaseMessagingService", e.getMessage() != null ? e.getMessage() : "Something went very wrong!");
            }
        }
    }

}
