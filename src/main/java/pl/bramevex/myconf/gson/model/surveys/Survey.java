/*
 * Survey model that Gson can fill and that can travel in a Parcel between Android components.
 * Description, active, the two dates and the notified flag can change; the rest is read-only.
 * Surveys sort by ascending id.
 */
package pl.bramevex.myconf.gson.model.surveys;

import android.os.Parcel;
import android.os.Parcelable;

public class Survey implements Parcelable, Comparable<Survey> {
    private int id;
    private String title;
    private String description;
    private String url;
    private boolean active;
    private String startDate;
    private String notificationDate;
    private boolean notified;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getNotificationDate() {
        return notificationDate;
    }

    public void setNotificationDate(String notificationDate) {
        this.notificationDate = notificationDate;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    @Override
    public int compareTo(Survey another) {
        // Ascending by id: ids 3 and 7 give -1, so 3 sorts first.
        return Integer.valueOf(id).compareTo(another.id);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order of the Parcel constructor field for field, or
        // values land in the wrong fields. Booleans are stored as ints, 1 for true and 0 for
        // false.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeInt(active ? 1 : 0);
        dest.writeString(startDate);
        dest.writeString(notificationDate);
        dest.writeInt(notified ? 1 : 0);
    }

    private Survey(Parcel in) {
        id = in.readInt();
        title = in.readString();
        description = in.readString();
        url = in.readString();
        // Any value other than 1 reads as false, matching the 1 or 0 written by writeToParcel.
        active = in.readInt() == 1;
        startDate = in.readString();
        notificationDate = in.readString();
        notified = in.readInt() == 1;
    }

    /**
     * Parcelable requires this public static CREATOR field; Android uses it to rebuild single
     * surveys and arrays of them.
     */
    public static final Creator<Survey> CREATOR = new Creator<Survey>() {
        public Survey createFromParcel(Parcel in) {
            return new Survey(in);
        }

        public Survey[] newArray(int size) {
            return new Survey[size];
        }
    };
}
