/*
 * Describes one survey of a congress: its id, title, description, active value, congress id and
 * two time strings. It can pass through an Android Parcel or Java serialization, and it sorts by
 * id alone.
 */
package pl.bramevex.myconf.gson.model.surveys;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SurveyMetadataModel implements Parcelable, Serializable, Comparable<SurveyMetadataModel> {
    /**
     * Fixed so that Java serialization accepts instances written earlier. Changing it makes
     * previously serialized data fail to load.
     */
    private static final long serialVersionUID = -7919774020112149433L;

    private int id;
    private String title;
    private String description;
    private int active;
    private int congressId;
    private String start_s;
    private String notify_s;

    /**
     * Only the id is set; the strings stay null and the other int fields stay 0, which still
     * leaves compareTo working because it reads the id alone.
     */
    public SurveyMetadataModel(int id) {
        this.id = id;
    }

    public SurveyMetadataModel(int id, String title, String description, int active, int congressId,String start_s,String notify_s) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.active = active;
        this.congressId = congressId;
        this.start_s =start_s;
        this.notify_s = notify_s;
    }

    public String getStart_s(){
        return this.start_s;
    }
    public String getNotify_s() { return this.notify_s; }

    public void setStart_s(String start)
    {
        this.start_s = start;
    }
    public void setNotify_s(String notify)
    {
        this.notify_s  = notify;
    }
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getCongressId() {
        return congressId;
    }

    public void setCongressId(int congressId) {
        this.congressId = congressId;
    }

    /**
     * Orders by id only, so two surveys with equal ids compare as 0 even when their other fields
     * differ. Ids 3 and 7 give a negative result.
     */
    @Override
    public int compareTo(SurveyMetadataModel another) {
        Integer thisId = this.getId();
        Integer anotherId = another.getId();
        return thisId.compareTo(anotherId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the Parcel constructor's reads exactly. Adding a field means
     * inserting it at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeInt(this.active);
        dest.writeInt(this.congressId);
        dest.writeString(this.start_s);
        dest.writeString(this.notify_s);

    }

    /**
     * Reads id, title, description, active, congress id, then the start and notify strings, in the
     * order they were written.
     */
    private SurveyMetadataModel(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
        this.active = in.readInt();
        this.congressId = in.readInt();
        this.start_s = in.readString();
        this.notify_s = in.readString();
    }

    /**
     * Android uses this CREATOR to rebuild surveys, and arrays of them, from a Parcel.
     */
    public static final Creator<SurveyMetadataModel> CREATOR = new Creator<SurveyMetadataModel>() {
        public SurveyMetadataModel createFromParcel(Parcel in) {
            return new SurveyMetadataModel(in);
        }

        public SurveyMetadataModel[] newArray(int size) {
            return new SurveyMetadataModel[size];
        }
    };
}
