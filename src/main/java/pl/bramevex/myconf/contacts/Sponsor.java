/*
 * Pairs an integer id with a display name for one sponsor entry.
 */
package pl.bramevex.myconf.contacts;

public class Sponsor {
	private int id;
	private String name;

	public Sponsor(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
