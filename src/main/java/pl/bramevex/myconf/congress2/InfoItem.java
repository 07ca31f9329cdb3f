/*
 * Plain holder for one info row: its type description, name, description and link. The last three
 * are null when the info row has no information row.
 */
package pl.bramevex.myconf.congress2;

public class InfoItem {
    private String infoType;
    private String name;
    private String description;
    private String link;

    public InfoItem(String infoType, String name, String description, String link) {
        this.infoType = infoType;
        this.name = name;
        this.description = description;
        this.link = link;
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
}
