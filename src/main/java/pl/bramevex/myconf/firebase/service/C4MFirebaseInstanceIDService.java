/*
 * Handles Firebase instance ID token refreshes. It reads the current token, logs that a refresh
 * happened, and hands the token to sendRegistrationToServer.
 */
package pl.bramevex.myconf.firebase.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import pl.bramevex.myconf.common.AppLog;

public class C4MFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The log line records only that a refresh occurred, not the token value, and it uses the
        // messaging service's tag.
        AppLog.info("C4MFirebaseMessagingService", "Refreshed token.");

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        // The token is not sent anywhere.
    }

}
