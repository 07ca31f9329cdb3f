/*
 * Carries the details of one institution as InstitutionProvider.getInstitution assembles them:
 * logo image location, long name, description, link, a list of additional information entries and
 * contact details. There are no setters, the getters return the stored references, and both the
 * infos list and the contact can be null when the database has none.
 */
package pl.bramevex.myconf.contacts;

import java.util.ArrayList;

public class Institution {

    private String logo;
    private String longName;
    private String description;
    private String link;
    private ArrayList<AdditionalInfo> infos;
    private ContactInfo contact;

    public Institution(String logo, String longName, String description, String link, ArrayList<AdditionalInfo> infos, ContactInfo contact) {
        this.logo = logo;
        this.longName = longName;
        this.description = description;
        this.link = link;
        this.infos = infos;
        this.contact = contact;
    }

    public String getLogo() {
        return logo;
    }

    public String getLongName() {
        return longName;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public ArrayList<AdditionalInfo> getInfos() {
        return infos;
    }

    public ContactInfo getContact() {
        return contact;
    }

}
