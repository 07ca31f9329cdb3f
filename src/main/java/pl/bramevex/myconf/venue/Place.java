/*
 * Holds one place of a venue, with its name, image location, optional map id and the exhibition
 * stands on that map, and writes it to and reads it from an Android Parcel. writeToParcel and the
 * private Parcel constructor use the same field order: name, image location, map id, then the
 * typed stand list, which is read back through ExhibitionStand.CREATOR.
 */
package pl.bramevex.myconf.venue;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Place implements Parcelable {
	private String name;
	
	private String imageLocation;
	
	/**
	 * Boxed so that a place without a map can hold null; the two-argument constructor leaves it
	 * unset.
	 */
	private Integer mapId;
	
	private ArrayList<ExhibitionStand> stands;
	
	public Place(String name, String imageLocation) {
		this.name = name;
		this.imageLocation = imageLocation;
	}
	
	public Place(String name, String imageLocation, Integer mapId) {
		this.name = name;
		this.imageLocation = imageLocation;
		this.mapId = mapId;
	}
	
	/**
	 * Reads the fields in the order writeToParcel wrote them; any mismatch would shift every later
	 * value.
	 */
	private Place(Parcel in) {
		name = in.readString();
		imageLocation = in.readString();
		mapId = in.readInt();
		stands = in.createTypedArrayList(ExhibitionStand.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(imageLocation);
		dest.writeInt(mapId);
		
		dest.writeTypedList(stands);
	}

	public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {

		@Override
		public Place createFromParcel(Parcel source) {

			return new Place(source);
		}

		@Override
		public Place[] newArray(int size) {

			return new Place[size];
		}

	};

	public String getName() {
		return name;
	}

	public String getImageLocation() {
		return imageLocation;
	}

	public Integer getMapId() {
		return mapId;
	}

	public ArrayList<ExhibitionStand> getStands() {
		return stands;
	}

	public void setStands(ArrayList<ExhibitionStand> stands) {
		this.stands = stands;
	}


}
