/*
 * Carries one named option with an enabled flag and a display label, and is Parcelable so it can
 * pass between Android components. The private Parcel constructor reads the fields back in exactly
 * the order writeToParcel writes them: name, flag byte, label.
 */
package pl.bramevex.myconf.congresslist;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableOption implements Parcelable {
    private String name;
    private boolean enabled;
    private String label;

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ParcelableOption(String name, boolean enabled, String label) {
        this.name = name;
        this.enabled = enabled;
        this.label = label;
    }

    private ParcelableOption(Parcel in) {
        this.name = in.readString();
        // Any non-zero byte reads as true, which matches the 1 or 0 written in writeToParcel.
        this.enabled = in.readByte() != 0;
        this.label = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeByte((byte) (enabled ? 1 : 0));
        parcel.writeString(label);
    }

    /**
     * Android requires this static CREATOR to rebuild instances, and arrays of them, from a
     * Parcel.
     */
    public static final Creator<ParcelableOption> CREATOR = new Creator<ParcelableOption>() {
        @Override
        public ParcelableOption createFromParcel(Parcel in) {
            return new ParcelableOption(in);
        }

        @Override
        public ParcelableOption[] newArray(int size) {
            return new ParcelableOption[size];
        }
    };
}
