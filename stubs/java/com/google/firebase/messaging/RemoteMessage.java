/*
 * Stand-in for Firebase Cloud Messaging's message (a Google push service, not rebuilt here):
 * a data message built from its data map.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Here this is the "timestamp" data field, not an id assigned by FCM.
     */
    public String getMessageId() {
        return data.get("timestamp");
    }

    public String getCollapseKey() {
        return null;
    }

    public String getMessageType() {
        return null;
    }

    public long getSentTime() {
        return 0;
    }

    public int getTtl() {
        return 0;
    }

    public String getTo() {
        return null;
    }

    public Map<String, String> getData() {
        return data;
    }
}
