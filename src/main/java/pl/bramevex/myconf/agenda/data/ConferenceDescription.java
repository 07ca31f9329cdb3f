/*
 * Holds one conference's long name, logo, start and end dates, description and contacts. The
 * values are set once in the constructor and only read afterwards through getters.
 */
package pl.bramevex.myconf.agenda.data;

import java.util.ArrayList;

import pl.bramevex.myconf.contacts.ContactInfo;

public class ConferenceDescription {
    private String longName;
    private String logo;
    private String startDate;
    private String endDate;
    private String description;
    private ArrayList<ContactInfo> contacts;

    public ConferenceDescription(String longName, String logo, String startDate, String endDate,
                                 String description, ArrayList<ContactInfo> contacts) {
        this.longName = longName;
        this.logo = logo;
        this.startDate = startDate;
        this.endDate = endDate;
        this.description = description;
        this.contacts = contacts;
    }

    public String getLongName() {
        return longName;
    }

    public String getLogo() {
        return logo;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the same list passed to the constructor, so changes to it are seen by every holder
     * of this object.
     */
    public ArrayList<ContactInfo> getContacts() {
        return contacts;
    }
}
