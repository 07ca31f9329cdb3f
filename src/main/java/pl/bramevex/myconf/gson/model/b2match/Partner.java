/*
 * Gson model naming a meeting partner, whose organisation is a plain string.
 */
package pl.bramevex.myconf.gson.model.b2match;

public class Partner {
    private String name;
    private String organisation;

    public String getName() {
        return name;
    }

    public String getOrganisation() {
        return organisation;
    }
}
