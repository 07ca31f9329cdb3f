/*
 * Immutable contact record of name, family name, email, phone and link, fixed at construction. All
 * five are strings passed in this order, so a swapped argument still compiles; nothing is checked
 * or formatted here.
 */
package pl.bramevex.myconf.contacts;

public class ContactInfo {
    private String name;
    private String familyName;
    private String email;
    private String phone;
    private String link;

    public ContactInfo(String name, String familyName, String email, String phone, String link) {
        this.name = name;
        this.familyName = familyName;
        this.email = email;
        this.phone = phone;
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getLink() {
        return link;
    }
}
