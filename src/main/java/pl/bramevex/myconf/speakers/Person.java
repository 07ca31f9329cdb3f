/*
 * Holds a person's id, first and last name, photo location and contact details, with getters only
 * and no setters.
 */
package pl.bramevex.myconf.speakers;

public class Person {

    private int id;
    private String firstName;
    private String lastName;
    private String photoLocation;
    private String email;
    private String phone;
    private String link;

    /**
     * This package-private copy constructor copies every field from another Person, and Speaker's
     * copy constructor builds on it; the String fields are shared, which is fine because String is
     * immutable.
     */
    Person(Person person) {
        this.id = person.id;
        this.firstName = person.firstName;
        this.lastName = person.lastName;
        this.photoLocation = person.photoLocation;
        this.email = person.email;
        this.phone = person.phone;
        this.link = person.link;
    }

    public Person(int id, String firstName, String lastName, String photoLocation, String email, String phone, String link) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.photoLocation = photoLocation;
        this.email = email;
        this.phone = phone;
        this.link = link;
    }
    public String getPhone() {
        return phone;
    }
     public String getLink() {
        return link;
    }

    public int getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhotoLocation() {
        return photoLocation;
    }

    public String getEmail() {
        return email;
    }



}
