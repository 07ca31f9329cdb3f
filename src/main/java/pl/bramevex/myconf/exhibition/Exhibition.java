/*
 * Holds one exhibition row with its name, its description and the places loaded for it. The id is
 * stored but has no getter.
 */
package pl.bramevex.myconf.exhibition;

import java.util.ArrayList;

public class Exhibition {
    private int id;
    private String name;
    private String description;
    /**
     * Null when the exhibition's place query returned no rows.
     */
    private ArrayList<ExhibitionPlace> places;

    public Exhibition(int id, String name, String description, ArrayList<ExhibitionPlace> places) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.places = places;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<ExhibitionPlace> getPlaces() {
        return places;
    }
}
