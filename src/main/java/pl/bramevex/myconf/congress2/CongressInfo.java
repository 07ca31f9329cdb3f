/*
 * Holds one congress as read from the database: its name, its start and end times as strings, its
 * logo location, its contact and its info items.
 */
package pl.bramevex.myconf.congress2;

import java.util.ArrayList;

import pl.bramevex.myconf.contacts.ContactInfo;

public class CongressInfo {
    private String name;
    private String startTime;
    private String endTime;
    private ContactInfo contact;
    private String logo;
    /**
     * The getter returns this stored list itself. CongressQuery stores null here when no info rows
     * match, and null in contact when there is no contact row.
     */
    private ArrayList<InfoItem> infos;

    public CongressInfo(String name, String startTime, String endTime, String logo, ContactInfo contact, ArrayList<InfoItem> infos) {
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        this.contact = contact;
        this.logo = logo;
        this.infos = infos;
    }

    public String getName() {
        return name;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public ContactInfo getContact() {
        return contact;
    }

    public ArrayList<InfoItem> getInfos() {
        return infos;
    }
    public String getLogo() {
        return logo;
    }
}
