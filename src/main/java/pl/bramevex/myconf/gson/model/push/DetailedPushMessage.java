/*
 * Extends a push message with a channel and a status, and saves it into a per-channel message log
 * kept as JSON in SharedPreferences. save reads the stored list and marks this message NEW. It
 * adds the message and re-sorts the list only when no equal message is already present, and then
 * writes the list back.
 */
package pl.bramevex.myconf.gson.model.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DetailedPushMessage extends BasePushMessage {
    private String status;
    private String channel;

    public DetailedPushMessage(String id, Long timestamp, String title, String message,
                               String messageType, String channel) {
        super(id, timestamp, message, title, messageType);
        this.channel = channel;
    }

    public DetailedPushMessage(BasePushMessage basePushMessage, String channel) {
        super(basePushMessage.getId(), basePushMessage.getTimestamp(),
                basePushMessage.getMessage(), basePushMessage.getTitle(), basePushMessage.getMessageType());
        this.channel = channel;
    }

    public String getStatus() {
        return status;
    }

    private void setStatus(String status) {
        this.status = status;
    }

    private String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void save(Context context) {
        ArrayList<DetailedPushMessage> list = null;
        // The preferences file name is "MSG" plus the channel, so each channel keeps a separate
        // log. A null channel gives the name "MSGnull".
        SharedPreferences notifiesLogs =
                context.getSharedPreferences("MSG" + getChannel(), Context.MODE_PRIVATE);
        String jsonList = notifiesLogs.getString("messages",
                null);
        if (jsonList != null) {
            Gson g = new Gson();
            // The anonymous TypeToken subclass keeps the generic List type, which Gson needs in
            // order to rebuild DetailedPushMessage elements.
            Type msgType = new TypeToken<List<DetailedPushMessage>>() {
            }.getType();
            list = g.fromJson(jsonList, msgType);
        }
        if (list == null) {
            list = new ArrayList<>();
        }
        setStatus("NEW");

        // binarySearch needs the list sorted by the messages' natural order, which holds because
        // each write below sorts first. When a match is found, nothing is written, so the
        // duplicate is not added and the stored status is unchanged.
        int i = Collections.binarySearch(list, this);
        if (i < 0) {
            list.add(this);
            Collections.sort(list);
            Gson g = new Gson();
            // commit writes synchronously on the calling thread.
            notifiesLogs.edit()
                    .putString("messages", g.toJson(list))
                    .commit();
        }
    }
}
