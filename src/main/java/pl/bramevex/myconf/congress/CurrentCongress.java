/*
 * Holds the congress chosen as current: its id, the Congress object and a dedicated flag.
 * CongressPrefs saves only the id and the flag and refills the congress from the loaded
 * congresses. The congress can therefore be null while congressId is set.
 */
package pl.bramevex.myconf.congress;

import java.io.Serializable;

import pl.bramevex.myconf.congress3.Congress;

public class CurrentCongress implements Serializable{
    private int congressId;
    private Congress congress;
    private boolean dedicated;

    public CurrentCongress() {
    }

    /**
     * dedicated stays false with this constructor.
     */
    public CurrentCongress(int congressId, Congress congress) {
        this.congressId = congressId;
        this.congress = congress;
    }

    public CurrentCongress(int congressId, Congress congress, boolean dedicated) {
        this.congressId = congressId;
        this.congress = congress;
        this.dedicated = dedicated;
    }

    public int getCongressId() {
        return congressId;
    }

    public void setCongressId(int congressId) {
        this.congressId = congressId;
    }

    public Congress getCongress() {
        return congress;
    }

    public void setCongress(Congress congress) {
        this.congress = congress;
    }

    public boolean getDedicated() {
        return dedicated;
    }

    public void setDedicated(boolean dedicated) {
        this.dedicated = dedicated;
    }
}
