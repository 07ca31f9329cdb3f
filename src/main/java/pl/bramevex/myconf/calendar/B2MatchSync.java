/*
 * Downloads a user's b2match meetings, mirrors them into a chosen system calendar and stores the
 * raw reply for the congress. sync fetches JSON from the congress's "b2match_url" parameter with
 * the user id appended, parses it with Gson and, when syncing is switched on, walks every session
 * group, session and meeting. For each meeting, an event id stored in CongressPrefs decides
 * between updating the existing calendar event and inserting a new one, whose id is then stored.
 * Events tracked for meetings missing from the reply are then deleted and forgotten.
 */
package pl.bramevex.myconf.calendar;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.congress3.Congress;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.gson.model.b2match.B2MatchResponse;
import pl.bramevex.myconf.gson.model.b2match.Meeting;
import pl.bramevex.myconf.gson.model.b2match.Session;
import pl.bramevex.myconf.gson.model.b2match.SessionGroup;

/*
 * Syncs b2match configuration with the online service
 */
class B2MatchSync {

    /**
     * Shared by every parseTime call and retargeted to a new zone before each parse, so one
     * instance must not parse from two threads at once.
     */
    private SimpleDateFormat sdf;

    public B2MatchSync() {

        // The trailing Z is a quoted literal, not a zone pattern, so the zone comes only from
        // setTimeZone in parseTime.
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    }


    public void sync(Context c, String congressName, String b2matchUid, Boolean shouldSync, String b2matchCal, CurrentCongress congress) {

        if (b2matchUid == null) {
            return;
        }

        String response = fetchResponse(c, b2matchUid, congress);
        if (response == null) {
            return;
        }
        B2MatchResponse resp = new Gson().fromJson(response, B2MatchResponse.class);

        // A non-numeric calendar id makes parseInt throw, which leaves sync before the reply is
        // saved.
        if (shouldSync != null && shouldSync && b2matchCal != null) {

            int b2CalId = Integer.parseInt(b2matchCal);
            applySessions(c, b2CalId, congressName, resp);
        }

        // The raw reply is stored even when calendar syncing is off.
        B2MatchFileStore.getInstance().saveConfig(c, congressName, response);
    }

    private String fetchResponse(Context c, String uid, CurrentCongress congress) {

        Congress conf = congress.getCongress();
        // Without a "b2match_url" parameter there is nothing to fetch, so sync stops without
        // touching the calendar or the store.
        if (conf.getParams() == null || !conf.getParams().containsKey("b2match_url")) {
            return null;
        }

        String url = conf.getParams().get("b2match_url") + uid;
        return HttpConnector.getContentAsString(url, null);
    }

    private void applySessions(Context c, int calId, String congressName, B2MatchResponse resp) {

        // CalendarContract exists only from API 14, so older devices skip both the mirroring and
        // the cleanup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && resp != null) {

            // Used as a set of the meeting ids seen in this reply; the values stay null.
            HashMap<String, Long> updatedMeetings = new HashMap<>();
            Map<String, SessionGroup> sessionGroups = resp.getSession_groups();
            if (sessionGroups != null) {

                Iterator<String> groupKeys = sessionGroups.keySet().iterator();
                while (groupKeys.hasNext()) {

                    String nextKey = groupKeys.next();
                    SessionGroup g = sessionGroups.get(nextKey);
                    Session[] sessions = g.getSessions();

                    if (sessions != null) {
                        for (Session session : sessions) {
                            Meeting meetings[] = session.getMeetings();

                            if (meetings != null) {

                                for (Meeting meeting : meetings) {
                                    String zone;

                                    try {
                                        String begin = meeting.getBegin();
                                        int utcPart1 = begin.indexOf('Z');
                                        int utcPart2 = begin.indexOf(' ');

                                        // The zone is the text after the first 'Z' and before the
                                        // first space, so "…ZUTC x" gives "UTC". With no space, or
                                        // with a space before the Z, substring throws and zone
                                        // becomes null, and createMeeting and updateMeeting then
                                        // do nothing.
                                        zone = begin.substring(utcPart1 + 1, utcPart2);
                                    } catch (Exception e) {
                                        zone = null;
                                    }

                                    long eventId = CongressPrefs.getMeetingEventId(c, congressName, meeting.getId());
                                    if (eventId != -1) { // a calendar event exists for this meeting
                                        updateMeeting(c, eventId, meeting, session.getTitle(), zone);
                                    } else { // no calendar event yet
                                        createMeeting(c, calId, meeting, session.getTitle(), zone, congressName);
                                    }
                                    // Recorded even when the zone did not parse, so an event
                                    // already tracked for this meeting survives the cleanup below.
                                    updatedMeetings.put(meeting.getId(), null);
                                }
                            }
                        }
                    }
                }
            }

            // remove calendar events of meetings no longer present
            Map<String, Long> existingEventIds = CongressPrefs.getMeetingEventIds(c, congressName);
            // Ids to forget are collected during the scan and removed from CongressPrefs only
            // after it. If the reply had no session groups, nothing was recorded above, so every
            // tracked event is deleted.
            List<String> ids = new ArrayList<>();
            if (existingEventIds != null) {

                Iterator<String> it = existingEventIds.keySet().iterator();
                while (it.hasNext()) {
                    String part = it.next();
                    if (!updatedMeetings.containsKey(part)) {
                        long eventId = existingEventIds.get(part);
                        CalendarHelper.deleteEvent(c, eventId);
                        ids.add(part);
                    }
                }

                for (String id : ids) {
                    CongressPrefs.removeMeetingEventId(c, congressName, id);
                }
            }
        }
    }

    private void createMeeting(Context c, int calId, Meeting meeting, String sessionTitle, String zone, String congressName) {

        if (zone != null) {

            Long beginTime = parseTime(meeting.getBegin(), zone);
            // A failed end parse still creates the event, only without an end time, because
            // insertEvent accepts a null end.
            Long endTime = parseTime(meeting.getEnd(), zone);
            String title = c.getString(R.string.meeting_with_) + meeting.getPartner().getName();
            String description = sessionTitle + "\n" +
                    meeting.getPartner().getName() + " (" + meeting.getPartner().getOrganisation() + ")\n" + meeting.getType() + "\n\n" +
                    c.getString(R.string.from_b2match);
            // Location and table are joined with no separator, so "Hall A" and "12" give "Hall
            // A12"; when both are null the location is empty.
            String location = "";
            if (meeting.getLocation() != null) {
                location += meeting.getLocation();
            }
            if (meeting.getTable() != null) {
                location += meeting.getTable();
            }

            // create an event in the system calendar (not for a meeting whose begin does not parse)
            Long id = beginTime != null ? CalendarHelper.insertEvent(c, calId, beginTime, endTime, title, location, description, "UTC") : null;
            if (id != null) { // to track future updates
                CongressPrefs.saveMeetingEventId(c, congressName, meeting.getId(), id);
            }

        }

    }

    private void updateMeeting(Context c, long eventId, Meeting meeting, String sessionTitle, String zone) {

        if (zone != null) {

            Long beginTime = parseTime(meeting.getBegin(), zone);
            Long endTime = parseTime(meeting.getEnd(), zone);
            String title = c.getString(R.string.meeting_with_) + meeting.getPartner().getName();
            String description = sessionTitle + "\n" +
                    meeting.getPartner().getName() + " (" + meeting.getPartner().getOrganisation() + ")\n" + meeting.getType() + "\n\n" +
                    c.getString(R.string.from_b2match);
            String location = "";
            if (meeting.getLocation() != null) {
                location += meeting.getLocation();
            }
            if (meeting.getTable() != null) {
                location += meeting.getTable();
            }

            // update event in system calendar (left as it is when a time does not parse)
            if (beginTime != null && endTime != null)
                CalendarHelper.updateEvent(c, eventId, beginTime, endTime, title, location, description, "UTC");

        }

    }

    /**
     * Parses the text up to and including the first 'Z' in the given zone and returns epoch
     * milliseconds, or null on any failure. Text without a 'Z' becomes an empty string, which
     * fails to parse and gives null; an unknown zone id falls back to GMT, as TimeZone.getTimeZone
     * does.
     */
    private Long parseTime(String time, String zone) {

        Long millis = null;
        try {
            int utcPart = time.indexOf('Z');
            String part = time.substring(0, utcPart + 1);
            sdf.setTimeZone(TimeZone.getTimeZone(zone));
            Date d = sdf.parse(part);
            millis = d.getTime();

        } catch (Exception e) {
        }

        return millis;
    }
}
