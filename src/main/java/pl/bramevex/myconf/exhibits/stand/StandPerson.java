/*
 * Holds a stand person's given name and family name, with an optional numeric id.
 */
package pl.bramevex.myconf.exhibits.stand;

public class StandPerson {

    private String name;
    private String familyName;
    /**
     * Stays 0 when built with the two-argument constructor, which is the one loadStand uses.
     */
    private int id;


    public StandPerson(String name, String familyName) {
        this.name = name;
        this.familyName = familyName;
    }

    public int getId() {
        return id;
    }

    public StandPerson(int id, String name, String familyName) {
        this.name = name;
        this.familyName = familyName;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getFamilyName() {
        return familyName;
    }
}
