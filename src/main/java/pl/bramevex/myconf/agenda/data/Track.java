/*
 * Groups a named track with its integer id and the people attached to it; getPersons returns the
 * very list given to the constructor, not a copy.
 */
package pl.bramevex.myconf.agenda.data;

import java.util.ArrayList;

import pl.bramevex.myconf.exhibits.stand.StandPerson;

public class Track {
	private String name;
	private int id;
	
	public ArrayList<StandPerson> getPersons() {
		return persons;
	}

	private ArrayList<StandPerson> persons;
	
	public Track(int id, String name, ArrayList<StandPerson> persons){
		this.id = id;
		this.name = name;
		this.persons = persons;
	}

	public String getName() {
		return name;
	}
}
