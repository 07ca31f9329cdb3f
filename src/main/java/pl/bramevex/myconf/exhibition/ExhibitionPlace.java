/*
 * Holds one place's name, description and map image location as read from the database; only the
 * image location has a getter.
 */
package pl.bramevex.myconf.exhibition;

public class ExhibitionPlace {
    private String name;
    private String description;
    private String imageLocation;

    public ExhibitionPlace(String name, String description, String imageLocation) {
        this.name = name;
        this.description = description;
        this.imageLocation = imageLocation;
    }

    public String getImageLocation() {
        return imageLocation;
    }
}
