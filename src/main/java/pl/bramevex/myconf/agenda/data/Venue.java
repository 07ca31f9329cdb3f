/*
 * Immutable id and name pair; the copy constructor builds a separate Venue with the same id and
 * name as another one.
 */
package pl.bramevex.myconf.agenda.data;

public class Venue {
	private int id;
	private String name;
	
	public Venue(int id, String name){
		this.id = id;
		this.name = name;
	}
	public Venue(Venue other){
		this.id = other.id;
		this.name = other.name;
	}
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	
}
