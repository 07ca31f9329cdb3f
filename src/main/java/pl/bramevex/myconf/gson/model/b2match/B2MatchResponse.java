/*
 * Holds the top-level fields of a meeting-service response: server and conference time and zone
 * strings, the participant, the organisation, the agenda state and session groups keyed by string.
 * The field names are in snake_case. If the object is filled by name-based JSON mapping, renaming
 * a field changes which key fills it.
 */
package pl.bramevex.myconf.gson.model.b2match;

import java.util.Map;

public class B2MatchResponse {
    /**
     * Times and zones are kept as raw strings, and nothing here parses or converts them.
     */
    private String server_time;
    private String server_timezone;
    private String conference_timezone;
    private Participant participant;
    private Organisation organisation;
    private String agenda_state;
    /**
     * The group map stays null until something sets it, so readers must check for null before
     * iterating.
     */
    private Map<String, SessionGroup> session_groups;

    public String getServer_time() {
        return server_time;
    }

    public void setServer_time(String server_time) {
        this.server_time = server_time;
    }

    public String getServer_timezone() {
        return server_timezone;
    }

    public void setServer_timezone(String server_timezone) {
        this.server_timezone = server_timezone;
    }

    public String getConference_timezone() {
        return conference_timezone;
    }

    public void setConference_timezone(String conference_timezone) {
        this.conference_timezone = conference_timezone;
    }

    public Participant getParticipant() {
        return participant;
    }

    public void setParticipant(Participant participant) {
        this.participant = participant;
    }

    public Organisation getOrganisation() {
        return organisation;
    }

    public void setOrganisation(Organisation organisation) {
        this.organisation = organisation;
    }

    public String getAgenda_state() {
        return agenda_state;
    }

    public void setAgenda_state(String agenda_state) {
        this.agenda_state = agenda_state;
    }

    public Map<String, SessionGroup> getSession_groups() {
        return session_groups;
    }

    public void setSession_groups(Map<String, SessionGroup> session_groups) {
        this.session_groups = session_groups;
    }
}
