/*
 * Adds an integer id to an EventSchedule; the other eight constructor arguments go unchanged to
 * the superclass constructor.
 */
package pl.bramevex.myconf.agenda.data;

public class DetailedEvent extends EventSchedule {

	private int id;

	public DetailedEvent(int id, String name, String summary, String description, String mapLocation, String coordinates, String startDate,
						 String endDate, String location) {
		super(name, summary, description, mapLocation, coordinates, startDate, endDate, location);
		this.id = id;
	}
	public int getId(){
		return id;
	}
}
