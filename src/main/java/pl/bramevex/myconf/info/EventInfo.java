/*
 * Value object holding an event's id, title, description and maps link, all set in the constructor
 * and only read afterwards.
 */
package pl.bramevex.myconf.info;

public class EventInfo {
    private int id;
    private String title;
    private String description;
    private String mapsLink;

    public EventInfo(int id, String title, String description, String mapsLink) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.mapsLink = mapsLink;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getMapsLink() {
        return mapsLink;
    }
}
