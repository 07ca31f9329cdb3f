/*
 * Reads the stored push messages of one congress from its preferences file as a JSON list.
 */
package pl.bramevex.myconf.push;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import pl.bramevex.myconf.gson.model.push.DetailedPushMessage;

public class PushHistory {
    public static final PushHistory instance = new PushHistory();

    public List<DetailedPushMessage> getMessages(Context context, int congressId) {
        // The file name is MSGID followed by the id, for example MSGID12 for congress 12.
        String json = context.getSharedPreferences("MSG" + "ID" + congressId, Context.MODE_PRIVATE).getString("messages", null);
        // Returns null, not an empty list, when nothing has been saved yet.
        if (json == null)
            return null;
        // The anonymous TypeToken keeps the generic element type, so Gson builds
        // DetailedPushMessage objects rather than maps.
        return new Gson().fromJson(json, new TypeToken<List<DetailedPushMessage>>() {}.getType());
    }
}
