/*
 * Gson model for one meeting in a b2match session. Gson fills the private fields by matching JSON
 * keys to field names, and the getters only read them; begin and end stay unparsed strings.
 */
package pl.bramevex.myconf.gson.model.b2match;

public class Meeting {
    private String id;
    private String begin;
    private String end;
    private Partner partner;
    private String type;
    private String location;
    private String table;

    public String getId() {
        return id;
    }

    public String getBegin() {
        return begin;
    }

    public String getEnd() {
        return end;
    }

    public Partner getPartner() {
        return partner;
    }

    public String getType() {
        return type;
    }

    public String getLocation() {
        return location;
    }

    public String getTable() {
        return table;
    }
}
