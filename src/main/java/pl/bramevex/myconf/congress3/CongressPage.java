/*
 * Pairs a list of congress items with a total count; both are fixed at construction and exposed
 * read-only.
 */
package pl.bramevex.myconf.congress3;

import java.util.ArrayList;

import pl.bramevex.myconf.agenda.CongressesFragment.CongressItem;

public class CongressPage {

    private ArrayList<CongressItem> items;
    private int total;

    public CongressPage(ArrayList<CongressItem> items, int total) {
        this.items = items;
        this.total = total;
    }

    public ArrayList<CongressItem> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }
}
