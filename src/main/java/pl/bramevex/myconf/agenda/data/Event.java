/*
 * Holds one agenda event: id, start and end times as strings, title, speakers, a sort index and a
 * rating, all fixed by the constructor with no setters.
 */
package pl.bramevex.myconf.agenda.data;

import java.util.ArrayList;

import pl.bramevex.myconf.exhibits.stand.StandPerson;

public class Event {
    private int id;
    private String startTime;
    private String endTime;
    private String title;
    private ArrayList<StandPerson> speakers;
    private int sortIndex;
    private float rating;

    public Event(int id, String startTime, String endTime, String title, ArrayList<StandPerson> speakers,
                 int sortIndex, float rating) {
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.title = title;
        // The caller's speaker list is stored as the same reference, not copied, so later changes
        // to it show through getSpeakers.
        this.speakers = speakers;
        this.sortIndex = sortIndex;
        this.rating = rating;
    }

    public int getId() {
        return id;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<StandPerson> getSpeakers() {
        return speakers;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public float getRating() {
        return rating;
    }
}
