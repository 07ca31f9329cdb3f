/*
 * Holds one session's id, rank, name, conference, times, place, speakers and tracks, and orders
 * sessions by start time through compareTo. The copy constructor gives the copy its own person and
 * track lists, so changing one object's lists does not touch the other's.
 */
package pl.bramevex.myconf.current.activity;

import java.util.ArrayList;

import pl.bramevex.myconf.agenda.data.Option;
import pl.bramevex.myconf.exhibits.stand.StandPerson;

public class SessionData implements Comparable{
    private int id;
    private int rank;
    private String name;
    private String conferenceName;
    private String startTime;
    private String endTime;
    private String placeName;
    private ArrayList<StandPerson> persons;
    private ArrayList<Option> tracks;

    @Override
    public int compareTo(Object o) {
        // Because Comparable is raw, any argument is cast to SessionData, and comparing against
        // another type throws ClassCastException.
        return this.compareByStartTime((SessionData) o);
    }

    public SessionData(int id, int rank, String name, String conferenceName, String startTime,
                       String endTime, String placeName, ArrayList<StandPerson> persons,
                       ArrayList<Option> tracks) {
        this.id = id;
        this.rank = rank;
        this.name = name;
        this.conferenceName = conferenceName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.placeName = placeName;
        this.persons = persons;
        this.tracks = tracks;
    }

    public SessionData(SessionData src) {
        this.id = src.id;
        this.rank = src.rank;
        this.name = src.name;
        this.conferenceName = src.conferenceName;
        this.startTime = src.startTime;
        this.endTime = src.endTime;
        this.placeName = src.placeName;
        // A null person or track list in the source stays null in the copy. Non-null lists are
        // rebuilt element by element with new StandPerson and Option objects.
        if (src.persons != null){
            this.persons = new ArrayList<>(src.persons.size());
            for (StandPerson person : src.persons){
                StandPerson copy = new StandPerson(person.getId(), person.getName(), person.getFamilyName());
                this.persons.add(copy);
            }
        }

        if (src.tracks != null){
            this.tracks = new ArrayList<>(src.tracks.size());
            for (Option option : src.tracks){
                Option copy = new Option(option.getId(), option.getName());
                this.tracks.add(copy);
            }
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return this.name;
    }

    public String getConferenceName() {
        return this.conferenceName;
    }

    public void setConferenceName(String conferenceName) {
        this.conferenceName = conferenceName;
    }

    public String getStartTime() {
        return this.startTime;
    }
    public String getEndTime() {
        return this.endTime;
    }

    public String getPlaceName() {
        return placeName;
    }

    public ArrayList<StandPerson> getPersons() {
        return this.persons;
    }

    public void setPersons(ArrayList<StandPerson> persons) {
        this.persons = persons;
    }

    public ArrayList<Option> getTracks() {
        return this.tracks;
    }

    public void setTracks(ArrayList<Option> tracks) {
        this.tracks = tracks;
    }

    /**
     * Compares start time strings lexicographically, which matches time order only for fixed-width
     * values: "09:00" sorts before "14:30", but "9:00" would sort after it. A null start time on
     * this session throws NullPointerException.
     */
    public int compareByStartTime(SessionData otherSession){
        return this.startTime.compareTo(otherSession.startTime);
    }
}
