/*
 * Holds the descriptive data of one congress: its dates, path, two numeric ids, short and long
 * names, place and an optional version. It also holds the JSON entry it came from, a string
 * parameter map, and icon and banner paths, which are filled in through setters after
 * construction. copy builds a new instance through the private all-fields constructor. The copy
 * gets its own params map, but it shares the JSON object, the Date objects and the strings with
 * the source. The class is Serializable, so every field it holds must be serializable for that to
 * succeed.
 */
package pl.bramevex.myconf.congress3;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class Congress implements Serializable {

    private Date startDate;
    private Date endDate;

    private String path;

    private int id;

    private int localId;

    private String name;

    private String longName;

    private String place;

    private String version;

    /**
     * The entry this congress was parsed from, as set by CongressParser. It stays null for
     * instances built directly through a public constructor until setJson is called.
     */
    private JSONObject json;

    /**
     * Parameter map built from the entry's "and_p" pairs. It is null when the entry had none, so
     * readers such as CongressDownloadTask check for null before looking up keys like "stats".
     */
    private HashMap<String, String> params;

    private String icon;

    private String banner;

    /**
     * The id and localId arguments are unboxed into int fields, so passing a null Integer throws
     * NullPointerException. version is left null.
     */
    public Congress(Date startDate, Date endDate, String path, Integer id, Integer localId, String name,
                    String longName, String place) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.path = path;
        this.id = id;
        this.localId = localId;
        this.name = name;
        this.longName = longName;
        this.place = place;
    }

    public Congress(Date startDate, Date endDate, String path, Integer id, Integer localId, String name,
                    String longName, String place, String version) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.path = path;
        this.id = id;
        this.localId = localId;
        this.name = name;
        this.longName = longName;
        this.place = place;
        this.version = version;
    }

    /**
     * This constructor is private, so within this class only copy reaches it. It is the only path
     * that sets json, params, icon and banner at construction time.
     */
    private Congress(JSONObject json, Date startDate, Date endDate, String path, Integer id, Integer localId, String name,
                     String longName, String place, String version, HashMap<String, String> params, String icon, String banner) {
        this.json = json;
        this.startDate = startDate;
        this.endDate = endDate;
        this.path = path;
        this.id = id;
        this.localId = localId;
        this.name = name;
        this.longName = longName;
        this.place = place;
        this.version = version;
        this.params = params;
        this.icon = icon;
        this.banner = banner;
    }

    /**
     * The params map is rebuilt with new HashMap, so putting entries into the copy's map leaves
     * the source's map unchanged. A null map stays null. The JSONObject is passed by reference, so
     * changes to the JSON are visible through both instances.
     */
    public static Congress copy(Congress congress) {
        return new Congress(
                congress.getJson(),
                congress.getStartDate(),
                congress.getEndDate(),
                congress.getPath(),
                congress.getId(),
                congress.getLocalId(),
                congress.getName(),
                congress.getLongName(),
                congress.getPlace(),
                congress.getVersion(),
                congress.getParams() != null ? new HashMap<String, String>(congress.getParams()) : null,
                congress.getIcon(),
                congress.getBanner()
        );
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Private, so path can be read only inside this class, for example by copy.
     */
    private String getPath() {
        return path;
    }

    public int getId() {
        return id;
    }

    public int getLocalId() {
        return localId;
    }

    public String getName() {
        return name;
    }

    public String getLongName() {
        return longName;
    }

    public String getPlace() {
        return place;
    }

    public String getVersion() {
        return version;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

}
