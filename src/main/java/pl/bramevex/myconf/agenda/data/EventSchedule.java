/*
 * Holds the descriptive data of one scheduled event, all as strings: name, summary, description,
 * map location, coordinates, start and end dates and location. Values are fixed by the constructor
 * and only read back; nothing is parsed or checked, so dates and coordinates keep whatever format
 * the caller passed.
 */
package pl.bramevex.myconf.agenda.data;

public class EventSchedule {
    private String name;
    private String summary;
    private String description;
    private String mapLocation;
    private String coordinates;
    private String startDate;
    private String endDate;
    private String location;

    /**
     * All eight parameters are strings, so a swapped pair such as startDate and endDate still
     * compiles.
     */
    public EventSchedule(String name, String summary, String description, String mapLocation,
                         String coordinates, String startDate, String endDate, String location) {
        this.name = name;
        this.summary = summary;
        this.description = description;
        this.mapLocation = mapLocation;
        this.coordinates = coordinates;
        this.startDate = startDate;
        this.endDate = endDate;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getMapLocation() {
        return mapLocation;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getLocation() {
        return location;
    }
}
