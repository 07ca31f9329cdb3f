/*
 * Push message whose fields are all fixed at construction. Its natural order puts the newest
 * timestamp first and breaks ties by id, also descending.
 */
package pl.bramevex.myconf.gson.model.push;

public class BasePushMessage implements Comparable<BasePushMessage> {
    private String id;
    private Long timestamp;
    private String message;
    private String title;
    private String messageType;

    public BasePushMessage(String id, Long timestamp, String message, String title, String messageType) {
        this.id = id;
        this.timestamp = timestamp;
        this.message = message;
        this.title = title;
        this.messageType = messageType;
    }

    public String getId() {
        return id;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessageType() {
        return messageType;
    }

    @Override
    public int compareTo(BasePushMessage another) {
        // The operands are swapped so larger timestamps sort first: this at 5 and another at 3
        // gives 3.compareTo(5), which is negative, so this comes first. Both timestamps and ids
        // must be non-null.
        int result = another.timestamp.compareTo(timestamp);
        return result != 0 ? result : another.id.compareTo(id);
    }
}
