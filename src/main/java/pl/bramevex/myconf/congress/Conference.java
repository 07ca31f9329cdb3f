/*
 * Plain conference record of an id and a name, ordered by id so that sorted lists of them run in
 * ascending id order.
 */
package pl.bramevex.myconf.congress;

public class Conference implements Comparable<Object> {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    @Override
    public int compareTo(Object o) {

        // o must be a Conference, or the cast throws ClassCastException.
        return Integer.valueOf(id).compareTo(((Conference) o).getId());
    }
}
