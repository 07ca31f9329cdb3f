/*
 * An exhibition stand with id, name, logo URL and number fixed at construction, plus a visited
 * flag that starts false and is the only changeable field.
 */
package pl.bramevex.myconf.exhibits.stand;

public class Stand {
    private int id;
    private String name;
    private String logoUrl;
    /**
     * The stand number is kept as a string, not an int.
     */
    private String no;
    private boolean visited;

    public Stand(int id, String name, String logoUrl, String no) {
        this.id = id;
        this.name = name;
        this.logoUrl = logoUrl;
        this.no = no;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getNo() {
        return no;
    }

    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }
}
