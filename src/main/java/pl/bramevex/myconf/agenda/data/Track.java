package pl.bramevex.myconf.agenda.data;

import java.util.ArrayList;

import pl.bramevex.myconf.exhibits.stand.StandPerson;

public class Track {
	private String label;
	private int id;
	
	public ArrayList<StandPerson> getSlots() {
		return slots;
	}

	private ArrayList<StandPerson> slots;
	
	public Track(int id, String label, ArrayList<StandPerson> slots){
		this.id = id;
		this.label = label;
		this.slots = slots;
	}

	public String getLabel() {
		return label;
	}
}
