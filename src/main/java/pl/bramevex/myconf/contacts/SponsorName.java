/*
 * Immutable pair of a sponsor's name and logo string, set once by the constructor.
 */
package pl.bramevex.myconf.contacts;

public class SponsorName {
    private String name;
    private String logo;

    public SponsorName(String name, String logo) {
        this.name = name;
        this.logo = logo;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }
}
