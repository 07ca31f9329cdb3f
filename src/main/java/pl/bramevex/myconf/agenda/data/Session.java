/*
 * Holds one agenda session: id, start and end times as strings, place, title, chairing persons and
 * tracks. Only the chairs and tracks lists can be replaced after construction; the other fields
 * stay as the constructor set them.
 */
package pl.bramevex.myconf.agenda.data;

import java.util.ArrayList;

import pl.bramevex.myconf.exhibits.stand.StandPerson;

public class Session {
	
	private int id;
	private String startTime;
	private String endTime;
	private String place;
	private String title;
	private ArrayList<StandPerson> chairs;
	private ArrayList<Option> tracks;
	 
	/**
	 * Parameter order differs from field order, with chairs before place and tracks before title,
	 * so callers must follow this signature.
	 */
	public Session(int id, String startTime, String endTime,
			ArrayList<StandPerson> chairs, String place,
			ArrayList<Option> tracks, String title) {
		this.id = id;
		this.startTime = startTime;
		this.endTime = endTime;
		this.chairs = chairs;
		this.place = place;
		this.tracks = tracks;
		this.title = title;
	}
	
	public int getId() {
		return id;
	}
	public String getStartTime() {
		return startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public ArrayList<StandPerson> getChairs() {
		return chairs;
	}
	public void setChairs(ArrayList<StandPerson> chairs) {
		this.chairs = chairs;
	}
	public String getPlace() {
		return place;
	}
	public ArrayList<Option> getTracks() {
		return tracks;
	}

	public void setTracks(ArrayList<Option> tracks) {
		this.tracks = tracks;
	}

	public String getTitle() {
		return title;
	}


}
