/*
 * Exhibition counterpart of Conference: keeps an exhibition's id, name and sponsor list and
 * returns the name and sponsors through Sponsored.
 */
package pl.bramevex.myconf.contacts;

import java.util.ArrayList;

public class Exhibition implements Sponsored {
	private int id;
	private String name;
	private ArrayList<Sponsor> sponsors;

	public Exhibition(int id, String name, ArrayList<Sponsor> sponsors) {
		this.id = id;
		this.name = name;
		this.sponsors = sponsors;
	}

    @Override
    public ArrayList<Sponsor> getSponsors() {
        return sponsors;
    }

    @Override
    public String getName() {
        return name;
    }
}
