/*
 * Pairs a conference's id and name with its sponsor list and exposes the name and sponsors through
 * the Sponsored interface, which Exhibition also implements.
 */
package pl.bramevex.myconf.contacts;

import java.util.ArrayList;

public class Conference implements Sponsored {
	private int id;
	private String name;
	private ArrayList<Sponsor> sponsors;

	public Conference(int id, String name, ArrayList<Sponsor> sponsors) {
		this.id = id;
		this.name = name;
		this.sponsors = sponsors;
	}

	public String getName() {
		return name;
	}

	@Override
	public ArrayList<Sponsor> getSponsors() {
		return sponsors;
	}
}
