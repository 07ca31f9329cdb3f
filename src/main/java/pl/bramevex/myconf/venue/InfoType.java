/*
 * Value object whose id, name and other int are fixed by the constructor; only id and name have
 * getters.
 */
package pl.bramevex.myconf.venue;

public class InfoType {
    private int id;
    private String name;
    private int other;

    public InfoType(int id, String name, int other) {
        this.id = id;
        this.name = name;
        this.other = other;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
