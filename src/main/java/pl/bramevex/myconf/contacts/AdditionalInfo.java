/*
 * Immutable item of extra information with a name, a description and a link, set by the
 * constructor and only read back.
 */
package pl.bramevex.myconf.contacts;

public class AdditionalInfo {
    private String name;
    private String description;
    private String link;

    public AdditionalInfo(String name, String description, String link) {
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
