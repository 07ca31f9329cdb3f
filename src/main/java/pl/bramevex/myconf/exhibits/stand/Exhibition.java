/*
 * Holds one exhibition's id and name plus its stand list, which the loader sets after
 * construction.
 */
package pl.bramevex.myconf.exhibits.stand;

import java.util.ArrayList;

public class Exhibition {
    /**
     * Null until setStands runs; the loaders also store null when an exhibition has no matching
     * stands.
     */
    private ArrayList<Stand> stands;
    private int id;
    private String name;

    public Exhibition(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public ArrayList<Stand> getStands()
    {
        return stands;
    }

    public void setStands(ArrayList<Stand> stands)
    {
        this.stands = stands;
    }
}
