package pl.bramevex.myconf.agenda.data;

public class DetailedEvent extends EventSchedule {

	private int capacity;

	public DetailedEvent(int capacity, String title, String subtitle, String start, String end, String location, String description,
						 String notes_authors, String status) {
		super(title, subtitle, start, end, location, description, notes_authors, status);
		this.capacity = capacity;
	}
	public int getCapacity(){
		return capacity;
	}
}
