/*
 * Immutable pair of integer id and name, read through plain getters.
 */
package pl.bramevex.myconf.agenda.data;

public class Option {
	private int id;
	private String name;
	
	public Option(int id, String name) {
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
