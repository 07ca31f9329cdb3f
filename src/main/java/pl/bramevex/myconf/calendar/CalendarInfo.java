package pl.bramevex.myconf.calendar;

/*
 * A struct holding information about a system calendar
 */
public class CalendarInfo {

    private String id;
    private String name;

    /**
     * Arguments are name then id, the reverse of the field order. Swapping them would label
     * calendars with their ids.
     */
    public CalendarInfo(String name, String id) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return name; // the human-readable name
    }
}
