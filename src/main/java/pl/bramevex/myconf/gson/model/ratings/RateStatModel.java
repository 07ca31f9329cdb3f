/*
 * Gson model of one item's rating statistics, with id, type, nov and avg kept as delivered.
 */
package pl.bramevex.myconf.gson.model.ratings;

public class RateStatModel {
    private int id;
    private String type;
    private int nov;
    private double avg;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public int getNov() {
        return nov;
    }

    public double getAvg() {
        return avg;
    }
}
