/*
 * Holds one conference entry's dates, title, description and people. It is built once through one
 * of two constructors and then read through getters; only the session id can change after
 * construction. The dates are kept as plain strings and are never parsed here.
 */
package pl.bramevex.myconf.agenda.data;

import java.util.ArrayList;

import pl.bramevex.myconf.exhibits.stand.StandPerson;

public class ConferenceInfo {
	private String startDate;
	private String id;
	private String endDate;
	private String title;
	private String description;
	private String sessionId;
	/**
	 * The constructors keep the caller's lists themselves rather than copies, so a change made
	 * through a getter or by the caller shows on both sides.
	 */
	private ArrayList<StandPerson> speakers, authors;
	private ArrayList<Track> tracks;
	private ArrayList<Document> documents; 


	/**
	 * Leaves tracks, documents and sessionId null, so getTracks and getDocuments return null for
	 * entries built here.
	 */
	public ConferenceInfo(String id, String startDate, String endDate, String title, String description, ArrayList<StandPerson> speakers, ArrayList<StandPerson> authors){
		this.id = id;
		this.startDate = startDate;
		this.endDate = endDate;
		this.title = title;
		this.description = description;
		this.speakers = speakers;
		this.authors = authors;

	}
	/**
	 * Sets no id, so getId returns null for entries built here.
	 */
	public ConferenceInfo(String startDate, String endDate, String title, String description, ArrayList<StandPerson> speakers,
			ArrayList<StandPerson> authors, ArrayList<Track> tracks, ArrayList<Document> documents){
		this.startDate = startDate;
		this.endDate = endDate;
		this.title = title;
		this.description = description;
		this.speakers = speakers;
		this.authors = authors;
		this.tracks = tracks;
		this.documents = documents;
	}

	public String getStartDate() {
		return startDate;
	}
	public String getId() {
		return id;
	}
	public String getEndDate() {
		return endDate;
	}
	public String getTitle() {
		return title;
	}
	public String getDescription() {
		return description;
	}
	public ArrayList<StandPerson> getSpeakers() {
		return speakers;
	}
	public ArrayList<StandPerson> getAuthors() {
		return authors;
	}
	public ArrayList<Track> getTracks() {
		return tracks;
	}
	public ArrayList<Document> getDocuments() {
		return documents;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

}
