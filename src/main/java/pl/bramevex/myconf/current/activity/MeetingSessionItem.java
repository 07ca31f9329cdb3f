/*
 * Wraps a meeting and its label as a SessionData that has only start and end times set, so it can
 * be sorted by start time alongside ordinary sessions.
 */
package pl.bramevex.myconf.current.activity;

import pl.bramevex.myconf.gson.model.b2match.Meeting;

/**
 * Special {@link pl.bramevex.myconf.current.activity.SessionData} for B2Match meetings.
 */
public class MeetingSessionItem extends SessionData {

    private String label;
    private Meeting meeting;

    public MeetingSessionItem(String startTime, String endTime, String label, Meeting meeting) {
        // id and rank are -1, and name, conference name, place, persons and tracks are all null.
        super(-1, -1, null, null, startTime,
                endTime, null, null, null);
        this.label = label;
        this.meeting = meeting;
    }

    public String getLabel() {
        return label;
    }

    public Meeting getMeeting() {
        return meeting;
    }
}
