/*
 * Holds four strings, a name, a description, a link and a map URL, which the constructor stores as
 * given, null included, and which only getters read back, as the class has no setter.
 */
package pl.bramevex.myconf.venue;

public class InformationItem {
    private String name;
    private String description;
    private String link;
    private String mapUrl;

    public InformationItem(String name, String description, String link, String mapUrl) {
        this.name = name;
        this.description = description;
        this.link = link;
        this.mapUrl = mapUrl;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public String getMapUrl() {
        return mapUrl;
    }
}
