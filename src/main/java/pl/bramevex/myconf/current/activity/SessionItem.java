/*
 * Extends SessionData with an event id and a selected flag that starts true for every new item.
 */
package pl.bramevex.myconf.current.activity;

import java.util.ArrayList;

import pl.bramevex.myconf.agenda.data.Option;
import pl.bramevex.myconf.exhibits.stand.StandPerson;

public class SessionItem extends SessionData{

    private boolean selected = true;
    private int eventId;

    public SessionItem(int eventId, int id, int rank, String name, String conferenceName, String startTime,
                               String endTime, String placeName, ArrayList<StandPerson> persons, ArrayList<Option> tracks) {
        super(id, rank, name, conferenceName, startTime, endTime, placeName, persons, tracks);

        this.eventId = eventId;
    }

    /**
     * The copy goes through SessionData's deep copy and takes the event id. selected is not
     * copied, so a copy starts selected.
     */
    public SessionItem(SessionItem src) {
        super(src);
        this.eventId = src.eventId;
    }

    public int getEventId() {
        return eventId;
    }
}
