package pl.bramevex.myconf.agenda.data;

import java.util.ArrayList;

import pl.bramevex.myconf.exhibits.stand.StandPerson;

public class ConferenceInfo {
	private String title;
	private String organizer;
	private String location;
	private String date;
	private String notes;
	private String token;
	private ArrayList<StandPerson> speakers, rooms;
	private ArrayList<Track> tracks;
	private ArrayList<Document> attendees; 


	public ConferenceInfo(String organizer, String title, String location, String date, String notes, ArrayList<StandPerson> speakers, ArrayList<StandPerson> rooms){
		this.organizer = organizer;
		this.title = title;
		this.location = location;
		this.date = date;
		this.notes = notes;
		this.speakers = speakers;
		this.rooms = rooms;

	}
	public ConferenceInfo(String title, String location, String date, String notes, ArrayList<StandPerson> speakers,
			ArrayList<StandPerson> rooms, ArrayList<Track> tracks, ArrayList<Document> attendees){
		this.title = title;
		this.location = location;
		this.date = date;
		this.notes = notes;
		this.speakers = speakers;
		this.rooms = rooms;
		this.tracks = tracks;
		this.attendees = attendees;
	}

	public String getTitle() {
		return title;
	}
	public String getOrganizer() {
		return organizer;
	}
	public String getLocation() {
		return location;
	}
	public String getDate() {
		return date;
	}
	public String getNotes() {
		return notes;
	}
	public ArrayList<StandPerson> getSpeakers() {
		return speakers;
	}
	public ArrayList<StandPerson> getRooms() {
		return rooms;
	}
	public ArrayList<Track> getTracks() {
		return tracks;
	}
	public ArrayList<Document> getAttendees() {
		return attendees;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}

}
