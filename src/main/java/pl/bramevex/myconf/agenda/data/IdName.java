/*
 * Immutable pair of integer id and name, visible only inside this package.
 */
package pl.bramevex.myconf.agenda.data;

class IdName {
	private int id;
	private String name;
	
	public IdName(int id, String name) {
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
