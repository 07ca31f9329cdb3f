/*
 * Reads the conference agenda from an SQLite database for display: congress days, the conferences
 * (venues) running on a day, the sessions of a venue on that day, and the events, speakers,
 * tracks, videos, documents and contacts that belong to them. Every public method is static and
 * takes an open SQLiteDatabase. Each runs one or more rawQuery calls with ? placeholders, walks
 * each Cursor into model objects and closes it. Many methods return null instead of an empty list
 * when nothing matches, so callers must check for null. getEventDetails first checks the schema
 * with columnExists, and getConferenceDetails pulls in getConferenceContacts; the other methods do
 * not depend on each other, so the order of calls does not matter.
 */
package pl.bramevex.myconf.agenda.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.congress.Conference;
import pl.bramevex.myconf.contacts.ContactInfo;
import pl.bramevex.myconf.exhibits.stand.StandPerson;

/**
 * Holder of static query helpers with no fields, so no state is kept between calls and the
 * database handle passed in decides which data is read.
 */
public class AgendaProvider {
    /**
     * Looks up the people linked to a session through session_person and returns one StandPerson
     * per row, built from the contact id, name and family name. Returns null, not an empty list,
     * when the session has no linked people.
     */
    public static List<StandPerson> getSessionSpeakers(final Context con, final int sessionId,
                                                                          final SQLiteDatabase db) {

        List<StandPerson> list = null;
        // rawQuery only takes String arguments, so the int id is converted here and bound to the
        // single ? placeholder.
        final String id = String.valueOf(sessionId);
        // The joins go from session_person to person and then to contactinfo, so the id returned
        // in column 0 is the contact id, not the person id.
        final String query = "select ci.id, ci.name, ci.familyname from contactinfo ci "
                + "join person p on (ci.id = p.contactinfo_id) "
                + "join session_person sp on (sp.person_id = p.id) where sp.session_id = ?";
        final String[] whereArgs = new String[] {
            id
        };

        AppLog.info("AgendaActivityProvider", "QUERY 1 = " + query);
        final Cursor c = db.rawQuery(query, whereArgs);
        // The list is created only when rows exist, which is what makes an empty result come back
        // as null.
        if (c.getCount() != 0) {
            list = new ArrayList<StandPerson>();
            // Cursor walk used throughout this class: move to the first row, read it, and stop
            // once moveToNext reports no further row; the isAfterLast test guards the same
            // condition a second time.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Column indexes follow the select list: 0 id, 1 name, 2 familyname.
                final int speakerContactId = c.getInt(0);
                final String speakerName = c.getString(1);
                final String speakerFname = c.getString(2);
                list.add(new StandPerson(speakerContactId, speakerName, speakerFname));

                if (!c.moveToNext()) {
                    break;
                }
            }
        }
        c.close();

        return list;
    }

    /**
     * Same shape as getSessionSpeakers, but for the videostreams tied to an event through
     * event_videostream. Each row becomes a Link of video id and link text, and no rows yield
     * null.
     */
    public static List<Link> getEventVideos(final Context con, final int id, final SQLiteDatabase db) {

        List<Link> list = null;
        final String idStr = String.valueOf(id);
        // The join has no ON clause; the where condition v.id = ev.videostream_id does the
        // matching, which gives the same rows as an inner join.
        final String query = "select v.id, v.videolink from videostream v "
                + "join event_videostream ev where v.id = " + "ev.videostream_id and ev.event_id = ?";
        final String[] whereArgs = new String[] {
            idStr
        };

        AppLog.info("AgendaActivityProvider", "QUERY 1 = " + query);
        final Cursor c = db.rawQuery(query, whereArgs);
        if (c.getCount() != 0) {
            list = new ArrayList<Link>();
            c.moveToFirst();
            while (!c.isAfterLast()) {
                final int videoId = c.getInt(0);
                String videoLink = c.getString(1);
                list.add(new Link(videoId, videoLink));

                if (!c.moveToNext()) {
                    break;
                }
            }
        }
        c.close();

        return list;
    }

    /**
     * Session counterpart of getEventVideos, reading session_videostream instead; returns null
     * when the session has no videos.
     */
    public static List<Link> getSessionVideos(final Context con, final int id,
                                                              final SQLiteDatabase db) {

        List<Link> list = null;
        final String idStr = String.valueOf(id);
        final String query = "select v.id, v.videolink from videostream v join "
                + "session_videostream sv where v.id = "
                + "sv.videostream_id and sv.session_id = ?";
        final String[] whereArgs = new String[] {
            idStr
        };

        AppLog.info("AgendaActivityProvider", "QUERY 1 = " + query);
        final Cursor c = db.rawQuery(query, whereArgs);
        if (c.getCount() != 0) {
            list = new ArrayList<Link>();
            c.moveToFirst();
            while (!c.isAfterLast()) {
                final int videoId = c.getInt(0);
                final String videoLink = c.getString(1);
                list.add(new Link(videoId, videoLink));

                if (!c.moveToNext()) {
                    break;
                }
            }
        }
        c.close();

        return list;
    }

    /**
     * Lists the distinct calendar days on which agenda sessions of the given congress start,
     * limited to the conferences passed in. Days are date() strings in yyyy-MM-dd form, in
     * ascending order. Returns null when nothing matches.
     */
    public static ArrayList<String> getCongressDays(final Context con, final int congressId,
                                                    final ArrayList<Conference> conferences,
                                                                    final SQLiteDatabase db) {

        final ArrayList<String> days = new ArrayList<String>();
        final String id = String.valueOf(congressId);
        String cInString = "";
        // Builds the id list for the SQL IN clause by hand, because one ? cannot bind a list. For
        // conferences with ids 3, 7 and 9 the loop yields "3, 7, 9"; the separator is skipped
        // after the last item.
        for (int i = 0; i < conferences.size(); i++) {
            cInString += String.valueOf(conferences.get(i).getId());
            if (i != conferences.size() - 1) {
                cInString += ", ";
            }
        }
        // Obtain all unique days
        final String query =
                "select distinct date(s.start_time) as date " + "from tsession s join agenda a "
                        + "on (s.id = a.session_id) " + "where conference_id "
                        + "in (select id from conference where congress_id = ? and id in ("
                        + cInString + ")) order by date asc ";
        final String[] whereArgs = new String[] {
            id
        };

        AppLog.info("AgendaActivityProvider", "QUERY 1 = " + query);
        // The subquery keeps only conference ids that both belong to the congress (the bound ?)
        // and appear in the built list. Taking date() of each session start means a session that
        // crosses midnight counts only for the day it starts.
        final Cursor c = db.rawQuery(query, whereArgs);
        // An empty result closes the cursor and returns null rather than the empty list allocated
        // above.
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        if (c.getCount() != 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // The strings keep SQLite's yyyy-MM-dd form, which is the pattern
                // getConferencesOnDay uses to parse its day argument.
                days.add(c.getString(0));

                if (!c.moveToNext()) {
                    break;
                }
            }
        }

        AppLog.info("AgendaActivityProvider",
            "Got " + days.size() + " unique days of congress " + congressId);

        c.close();
        return days;
    }

    /**
     * Returns the conferences of the congress, taken from the given list, whose session span
     * covers the given day, each as a Venue of conference id and description name. A first query
     * lists the candidate conferences. For each one, a second query finds its earliest session
     * start date and latest session end date, and the conference is kept when the day falls
     * between them inclusively. Returns null only when there is no candidate; if candidates exist
     * but none covers the day, an empty list is returned.
     */
    public static ArrayList<Venue> getConferencesOnDay(final Context con, final int congressId,
                                                       final String day,
                                                       final ArrayList<Conference> conferences,
                                                                       final SQLiteDatabase db) {

        final ArrayList<Venue> conf = new ArrayList<Venue>();
        final String id = String.valueOf(congressId);

        String cInString = "";
        // Same hand-built IN list as in getCongressDays.
        for (int i = 0; i < conferences.size(); i++) {
            cInString += String.valueOf(conferences.get(i).getId());
            if (i != conferences.size() - 1) {
                cInString += ", ";
            }
        }
        // All conferences of the congress
        final String query =
                "select conf.id, ce.name from conference conf left outer join "
                        + "cedescription ce on (conf.cedescription_id = ce.id) "
                        + "where congress_id = ? and conf.id in ( " + cInString + " )";
        final String[] whereArgs = new String[] {
            id
        };

        AppLog.info("AgendaActivityProvider", "QUERY 1 = " + query);
        // The left outer join keeps conferences without a cedescription row; their name column is
        // then null, and so is the name of their Venue.
        final Cursor c = db.rawQuery(query, whereArgs);
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        // One formatter serves the whole loop and is used only inside this call. The day argument
        // and the date() results share the yyyy-MM-dd layout it parses.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if (c.getCount() != 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                AppLog.info("AgendaActivityProvider", "QUERY 2 = " + "select date(min(s.start_time)), "
                        + "date(max(s.end_time)) from tsession s join agenda a "
                        + "on (s.id = a.session_id) where a.conference_id = ?");
                // A nested query runs for each conference while the outer cursor still sits on
                // that conference's row, so c.getInt(0) is the conference id. Min and max are
                // taken over all of the conference's agenda sessions, so gaps are not detected: a
                // conference with sessions on the first and third day also matches the second.
                final Cursor s = db.rawQuery(
                    "select date(min(s.start_time)), date(max(s.end_time)) "
                        + "from tsession s join agenda a on (s.id = a.session_id) where "
                        + "a.conference_id = ?", new String[] {
                    String.valueOf(c.getInt(0))
                });
                // An aggregate without GROUP BY yields one row, so this branch runs even for a
                // conference with no sessions. Its two columns are then null, parsing fails, and
                // the handler below skips that conference.
                if (s.getCount() != 0) {
                    s.moveToFirst();
                    try {
                        final Date minTime = sdf.parse(s.getString(0));
                        final Date maxTime = sdf.parse(s.getString(1));
                        final Date dayTime = sdf.parse(day);
                        // Inclusive range test on whole days: with minimum day M, maximum day X
                        // and requested day D, the conference is added when M <= D and X >= D, so
                        // a D equal to either end still counts.
                        if (minTime.compareTo(dayTime) <= 0
                                && maxTime.compareTo(dayTime) >= 0) {
                            final int venueId = c.getInt(0);
                            final String venueName = c.getString(1);
                            conf.add(new Venue(venueId, venueName));
                        }
                    } catch (final Exception e) {
                        // A parse failure drops only this conference; the loop carries on with the
                        // next one.
                        e.printStackTrace();
                    }
                }
                // The inner cursor is closed on every iteration, including after a parse failure,
                // before the outer cursor moves on.
                s.close();

                if (!c.moveToNext()) {
                    break;
                }
            }
        }

        AppLog.info("AgendaActivityProvider", "Got " + conf.size() + " conferences at " + day
                + " and congress: " + congressId);

        c.close();
        return conf;
    }

    /**
     * Loads the sessions of one conference (venueId) of the congress that run on the given day,
     * then fills in each session's speakers and tracks with two more queries per session. A
     * session is selected when the day lies between the date parts of its start and end, so a
     * session spanning several days appears on each of them. Returns null when no session matches.
     */
    public static ArrayList<Session> getSessions(final Context con, final int venueId,
                                                              final String daySpecified,
                                                              final int congressId,
                                                              final SQLiteDatabase db) {

        final ArrayList<Session> sessions = new ArrayList<Session>();
        final String id = String.valueOf(congressId);

        // get sessions
        final String query =
                "SELECT distinct s.id, s.start_time, s.end_time, p.name, s.name "
                        + "from tsession s "
                        + "left outer join place p on (s.place_id = p.id) "
                        + "left outer join session_track st on (s.id=st.session_id) "
                        + "where s.id in (select a.session_id from conference c join agenda a on "
                        + "(c.id = a.conference_id) where c.id = " + venueId
                        + " and c.congress_id = ?) and strftime('%Y-%m-%d', ?"
                        + ") between date(s.start_time) and date(s.end_time) "
                        + "order by s.start_time, s.end_time, lower(s.name), st.track_id";
        // This one-element array is not used by the first query, which binds two arguments. It is
        // overwritten with each session id in the loop below.
        final String[] whereArgs = new String[] {
            id
        };

        AppLog.info("AgendaActivityProvider", "QUERY 1 = " + query);
        // The argument order must match the placeholders: the congress id binds to c.congress_id =
        // ? and the day binds to strftime('%Y-%m-%d', ?), which reduces the input to its date
        // part. venueId is written into the SQL text directly as an int.
        final Cursor c = db.rawQuery(query, new String[] {
            id, String.valueOf(daySpecified)
        });
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        if (c.getCount() != 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Speakers and tracks start as empty lists and are filled in the second pass. The
                // place is null when the session has no place row, because of the left outer join.
                sessions.add(new Session(c.getInt(0), // ID
                        c.getString(1), // START TIME
                        c.getString(2), // END TIME
                        new ArrayList<StandPerson>(), // PARTNERS
                        c.getString(3), // PLACE
                        new ArrayList<Option>(), // OPTIONS (tracks)
                        c.getString(4))); // TITLE

                if (!c.moveToNext()) {
                    break;
                }
            }
        }

        AppLog.info("AgendaActivityProvider", "Got " + sessions.size() + " sessions");

        c.close();

        // step through them to add speakers and tracks
        for (final Session event : sessions) {
            final int eventId = event.getId();
            final String eId = String.valueOf(eventId);

            // ADD SPEAKERS (partners)
            final String queryPartners =
                    "select ci.id, ci.name, ci.familyname from contactinfo ci " + "join person p on "
                            + "(ci.id = p.contactinfo_id) join session_person sp on (sp.person_id = p.id) "
                            + "where sp.session_id = ? ";
            // Reuses the one-element array for the current session id; the query text is the same
            // as in getSessionSpeakers.
            whereArgs[0] = eId;

            AppLog.info("AgendaActivityProvider", "QUERY 2 = " + queryPartners);
            final Cursor p = db.rawQuery(queryPartners, whereArgs);
            // no partners found
            if (p.getCount() == 0) {
                p.close();
                event.setChairs(null);
            }

            if (p.getCount() != 0) {
                p.moveToFirst();
                while (!p.isAfterLast()) {
                    // Rows are appended to the list returned by getChairs(), in the order the
                    // query yields them, since the query has no ORDER BY.
                    event.getChairs().add(
                        new StandPerson(p.getInt(0), p.getString(1), p.getString(2)));
                    if (!p.moveToNext()) {
                        break;
                    }
                }
            }
            p.close();

            // ADD OPTIONS (tracks)
            final String queryTracks = "select t.id, t.description from track t join "
                    + "session_track st on (t.id = st.track_id) " + "where st.session_id = ? ";
            whereArgs[0] = eId;

            AppLog.info("AgendaActivityProvider", "QUERY 2 = " + queryTracks);
            final Cursor t = db.rawQuery(queryTracks, whereArgs);
            // no tracks found
            if (t.getCount() == 0) {
                t.close();
                event.setTracks(null);
            }
            if (t.getCount() != 0) {
                t.moveToFirst();
                while (!t.isAfterLast()) {
                    event.getTracks().add(new Option(t.getInt(0), t.getString(1)));
                    if (!t.moveToNext()) {
                        break;
                    }
                }
            }
            t.close();
        }

        c.close();
        return sessions;
    }

    /**
     * Reads one session's display details: name, abstract, description, map image location, region
     * coordinates, start, end and place name. Because the joins from place to region, map and
     * image_data are left outer joins, the session row is still returned when any link is missing,
     * with the missing columns null. Returns null when no session has the id; only the first row
     * is read.
     */
    public static EventSchedule getSessionDetails(final Context con, final int sessionId,
                                                                  final SQLiteDatabase db) {

        EventSchedule session = null;
        final String id = String.valueOf(sessionId);
        final String query =
                "select s.name, s.abstract, s.description, i.image_location, r.coordinates, s.start_time, s.end_time, p.name "
                        + "from tsession s left outer join place p on (s.place_id = p.id) "
                        + "left outer join region r on (p.region_id = r.id) "
                        + "left outer join map m on (r.map_id = m.id) "
                        + "left outer join image_data i on (m.image_data_id = i.id) "
                        + "where s.id = ? ";
        final String[] whereArgs = new String[] {
            id
        };

        AppLog.info("AgendaActivityProvider", "QUERY = " + query);
        final Cursor c = db.rawQuery(query, whereArgs);
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        c.moveToFirst();
        // The constructor arguments follow the select list, index 0 through 7.
        session = new EventSchedule(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
            c.getString(4), c.getString(5), c.getString(6), c.getString(7));
        c.close();
        return session;
    }

    /**
     * Lists the events of a session ordered by sort_index ascending, each with its id, start, end,
     * title, sort index and rating; the speaker lists start empty. Returns null when the session
     * has no events.
     */
    public static ArrayList<Event> getSessionEvents(final Context con, final int sessionId,
                                                                final SQLiteDatabase db) {

        final ArrayList<Event> events = new ArrayList<Event>();
        final String id = String.valueOf(sessionId);
        final String query =
                "select id, start_time, end_time, title, sort_index, rating " + "from event "
                        + "where session_id = ? " + "order by sort_index asc";
        final String[] whereArgs = new String[] {
            id
        };

        AppLog.info("AgendaActivityProvider", "QUERY 1 = " + query);
        final Cursor c = db.rawQuery(query, whereArgs);
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        if (c.getCount() != 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                events.add(new Event(c.getInt(0), // ID
                        c.getString(1), // START TIME
                        c.getString(2), // END TIME
                        c.getString(3), // TITLE
                        new ArrayList<StandPerson>(), // SPEAKERS
                        c.getInt(4), // SORT INDEX
                        c.getFloat(5))); // EVENT RATING
                if (!c.moveToNext()) {
                    break;
                }
            }
        }

        AppLog.info("AgendaActivityProvider", "Got " + events.size() + " events of session: "
                + sessionId);

        c.close();
        return events;
    }

    /**
     * Finds the events a contact takes part in through event_person. The argument is compared with
     * p.contactinfo_id, so callers pass a contact id. Distinct folds several person links to one
     * event into a single row, and the results are ordered by title. Speakers, authors and persons
     * are left null.
     */
    public static ArrayList<ConferenceInfo> getPersonEvents(final Context con,
                                                            final int personId,
                                                                        final SQLiteDatabase db) {

        ArrayList<ConferenceInfo> personEvents = null;
        final String id = String.valueOf(personId);
        final String query = "select distinct e.id, e.start_time, e.end_time, e.title "
                + "from event e join event_person ep on (e.id = ep.event_id) "
                + "join person p on (p.id = ep.person_id) where p.contactinfo_id = ? "
                + "order by e.title";
        final String[] whereArgs = new String[] {
            id
        };

        final ArrayList<ConferenceInfo> conferenceList = new ArrayList<ConferenceInfo>();
        final Cursor cEvents = db.rawQuery(query, whereArgs);
        // The id column is read with getString, so ConferenceInfo receives the event id as text.
        if (cEvents.getCount() != 0) {
            cEvents.moveToFirst();
            while (!cEvents.isAfterLast()) {
                // must set null since there is difference between arrays with 0 elements
                conferenceList.add(new ConferenceInfo(cEvents.getString(0), // id
                        cEvents.getString(1), // start
                        cEvents.getString(2), // end
                        cEvents.getString(3), // title
                        null, null, null));
                // The result is set only on reaching the last row. On an empty cursor the loop
                // never runs and null is returned.
                if (!cEvents.moveToNext()) {
                    personEvents = conferenceList;
                    break;
                }
            }
        }
        cEvents.close();
        cEvents.close();
        return personEvents;
    }

    /**
     * Lists the sessions a contact is linked to through session_person, again matching on
     * person.contactinfo_id, ordered by session name. Each becomes a DetailedEvent with only the
     * id and name set and the other seven fields null. Returns null when the contact has no
     * sessions.
     */
    public static ArrayList<DetailedEvent> getPersonSessions(final Context con,
                                                             final int personId,
                                                                         final SQLiteDatabase db) {

        final String id = String.valueOf(personId);
        final String query_sessions = "select s.id, s.name from tsession s "
                + "join session_person sp on (s.id = sp.session_id) join person p on "
                + "(sp.person_id = p.id) where p.contactinfo_id = ? " + "order by s.name";
        final String[] whereArgs = new String[] {
            id
        };

        ArrayList<DetailedEvent> personSessions = new ArrayList<DetailedEvent>();

        final Cursor cSessions = db.rawQuery(query_sessions, whereArgs);
        if (cSessions.getCount() != 0) {
            cSessions.moveToFirst();
            while (!cSessions.isAfterLast()) {
                // must set null since there is difference between arrays with 0 elements
                personSessions.add(new DetailedEvent(cSessions.getInt(0), // id
                        cSessions.getString(1), // name
                        null, null, null, null, null, null, null));
                if (!cSessions.moveToNext()) {
                    break;
                }
            }
        } else {
            // The empty case replaces the allocated list with null, giving callers the same
            // no-data signal as the other lookups.
            cSessions.close();
            personSessions = null;
        }
        cSessions.close();
        return personSessions;
    }

    private static boolean columnExists(final Context con, final SQLiteDatabase db,
                                                    final String table, final String columnToFind) {
        // The table name is placed straight into the text; the caller in this class passes the
        // literal event_person.
        final String query = "pragma table_info(" + table + ")";
        AppLog.info("AgendaActivityProvider", "QUERY 1 = " + query);
        try {
            final Cursor c = db.rawQuery(query, null);
            if (c.getCount() == 0) {
                c.close();
                return false;
            }
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // The first matching row ends the search with true. Otherwise the loop exits
                // through the moveToNext check with false.
                if (c.getString(1).equalsIgnoreCase(columnToFind)) {
                    AppLog.info("AgendaActivityProvider", "Column " + columnToFind
                            + " exists in the table " + table);
                    c.close();
                    return true;
                }
                if (!c.moveToNext()) {
                    c.close();
                    return false;
                }
            }
            if (c != null && !c.isClosed()) {
                c.close();
            }
        } catch (final Exception ex) {

            return false;
        }
        return false;
    }

    /**
     * Builds the full detail view of one event: people with personrole 2 as speakers, personrole 1
     * as authors, every personrole above 2 with its people, the attached documents, and finally
     * the event's own times, title, abstract and session id. Each list is null when its query
     * finds nothing, so callers can tell "none" from an empty list. The event row is read last, so
     * for an unknown event id all the earlier queries still run before null is returned.
     */
    public static ConferenceInfo getEventDetails(final Context con, final int eventId,
            final SQLiteDatabase db) {

        final String id = String.valueOf(eventId);
        final String[] whereArgs = new String[] {
            id
        };
        ArrayList<StandPerson> eventSpeakers = new ArrayList<StandPerson>();
        ArrayList<StandPerson> eventAuthors = new ArrayList<StandPerson>();
        ArrayList<IdName> eventOtherPersonroles = new ArrayList<IdName>();
        ArrayList<Track> eventPersons = new ArrayList<Track>();
        ArrayList<Document> eventDocumentLinks = new ArrayList<Document>();

        // This schema check decides whether people come back ordered by event_person.sort_index.
        final boolean hasSortIndex = columnExists(con, db, "event_person", "sort_index");
        String queryEnt = "";
        if (hasSortIndex) {
            // With the column present, people are joined through event_person and ordered by its
            // sort_index, and distinct drops a contact listed twice for the role.
            queryEnt =
                    "select distinct ci.id, ci.name, ci.familyname from contactinfo ci join "
                            + "person p on (ci.id = p.contactinfo_id) "
                            + "join event_person epp on (epp.person_id = p.id) where event_id = ? "
                            + "and personrole_id = 2 order by epp.sort_index asc";
        } else {
            // Fallback when event_person has no sort_index: the nested IN subqueries return each
            // matching contact once, with no ORDER BY.
            queryEnt =
                    "select id, name, familyname from contactinfo where id in ( select "
                            + "contactinfo_id from person where id in (select ep.person_id from "
                            + "event_person ep where event_id = ? and personrole_id = 2 ))";
        }
        AppLog.info("AgendaActivityProvider", "QUERY 1 = " + queryEnt);
        Cursor ce = db.rawQuery(queryEnt, whereArgs);
        if (ce.getCount() == 0) {
            // no speakers of this event, remember this as null
            eventSpeakers = null;
        }

        // Reached only when there are rows, so eventSpeakers is still the list allocated at the
        // top.
        if (ce.getCount() != 0) {
            ce.moveToFirst();
            while (!ce.isAfterLast()) {
                final StandPerson sp =
                        new StandPerson(ce.getInt(0), ce.getString(1), ce.getString(2));
                eventSpeakers.add(sp);
                if (!ce.moveToNext()) {
                    break;
                }
            }
        }
        ce.close();

        if (eventSpeakers != null) {
            AppLog.info("AgendaActivityProvider", "Got " + eventSpeakers.size()
                    + " authors of event " + eventId);
        } else {
            AppLog.info("AgendaActivityProvider", "eventSpeakers == null");
        }


        // Same two query forms as above, now for personrole_id 1, filling eventAuthors.
        if (hasSortIndex) {
            queryEnt =
                    "select distinct ci.id, ci.name, ci.familyname from contactinfo ci join "
                            + "person p on (ci.id = p.contactinfo_id) "
                            + "join event_person epp on (epp.person_id = p.id) where event_id = ? "
                            + "and personrole_id = 1 order by epp.sort_index asc";
        } else {
            queryEnt =
                    "select id, name, familyname from contactinfo where id in ( select "
                            + "contactinfo_id from person where id in (select ep.person_id from "
                            + "event_person ep where event_id = ? and personrole_id = 1 ))";
        }
        AppLog.info("AgendaActivityProvider", "QUERY 1 = " + queryEnt);
        ce = db.rawQuery(queryEnt, whereArgs);
        if (ce.getCount() == 0) {
            // no authors of this event, remember this as null
            eventAuthors = null;
        }


        if (ce.getCount() != 0) {
            ce.moveToFirst();
            while (!ce.isAfterLast()) {
                final StandPerson sp =
                        new StandPerson(ce.getInt(0), ce.getString(1), ce.getString(2));
                eventAuthors.add(sp);
                if (!ce.moveToNext()) {
                    break;
                }
            }
        }
        ce.close();

        if (eventAuthors != null) {
            AppLog.info("AgendaActivityProvider", "Got " + eventAuthors.size()
                    + " authors of event " + eventId);
        } else {
            AppLog.info("AgendaActivityProvider", "eventAuthors == null");
        }


        // Collects the distinct other personroles used on this event, those with an id above 2,
        // together with their description from personrole.
        queryEnt =
                "select distinct id, description from personrole pr where id in "
                        + "(select ep.personrole_id from event_person ep where event_id = ? and "
                        + "personrole_id > 2 )";
        AppLog.info("AgendaActivityProvider", "QUERY 1 = " + queryEnt);
        ce = db.rawQuery(queryEnt, whereArgs);
        if (ce.getCount() == 0) {
            // no other personroles of this event, remember this as null
            eventOtherPersonroles = null;
            // eventPersons is set to null together with the role list, so an event without other
            // roles passes null to ConferenceInfo. When roles exist it stays a list, which can be
            // empty if none of the roles yields a person.
            eventPersons = null;
        }

        if (ce.getCount() != 0) {
            ce.moveToFirst();
            while (!ce.isAfterLast()) {
                final IdName person =
                        new IdName(ce.getInt(0), ce.getString(1));
                eventOtherPersonroles.add(person);
                if (!ce.moveToNext()) {
                    break;
                }
            }
        }
        ce.close();

        if (eventOtherPersonroles != null) {
            AppLog.info("AgendaActivityProvider",
                "Got " + eventOtherPersonroles.size() + " other personroles of event " + eventId);
        } else {
            AppLog.info("AgendaActivityProvider", "eventOtherPersonroles == null");
        }

        // collect the persons of each other personrole
        if (eventOtherPersonroles != null) {
            for (int i = 0; i < eventOtherPersonroles.size(); i++) {
                // Two arguments in placeholder order: the event id, then this role's id.
                final String[] nextArgs = new String[] {
                    id, String.valueOf(eventOtherPersonroles.get(i).getId())
                };

                // add to array - ONLY IF there are persons of other personroles
                ArrayList<StandPerson> eventPersonArray = new ArrayList<StandPerson>();

                // This per-role query uses the nested IN form whatever hasSortIndex says, so
                // people of the other roles are never ordered by sort_index.
                queryEnt =
                        "select id, name, familyname from contactinfo where id in ( select "
                                + "contactinfo_id from person where id in (select ep.person_id from "
                                + "event_person ep where event_id = ? and personrole_id = ? ))";
                AppLog.info("AgendaActivityProvider", "QUERY 1 = " + queryEnt);

                // Each role gets its own query. A role with people becomes a Track holding the
                // role id, its description and those people; a role without people is left out of
                // eventPersons.
                ce = db.rawQuery(queryEnt, nextArgs);
                if (ce.getCount() == 0) {
                    // no persons of this personrole, remember this as null
                    ce.close();
                    eventPersonArray = null;
                }

                if (ce.getCount() != 0) {
                    ce.moveToFirst();
                    while (!ce.isAfterLast()) {
                        final StandPerson sp =
                                new StandPerson(ce.getInt(0), ce.getString(1), ce.getString(2));
                        eventPersonArray.add(sp);
                        if (!ce.moveToNext()) {
                            break;
                        }
                    }
                }
                ce.close();
                if (eventPersonArray != null) {
                    eventPersons.add(new Track(eventOtherPersonroles.get(i).getId(),
                        eventOtherPersonroles.get(i).getName(), eventPersonArray));
                    AppLog.info("AgendaActivityProvider", "Got " + eventPersonArray.size()
                            + " eventPersons of event " + eventId);
                } else {
                    AppLog.info("AgendaActivityProvider", "eventPersons == null");
                }
            }
        }
        ce.close();


        // Documents are read in database order as name and link pairs; no documents gives null.
        final String queryc = "select name, link from document where event_id = ? ";
        AppLog.info("AgendaActivityProvider", "QUERY 1 = " + queryc);


        final Cursor cc = db.rawQuery(queryc, whereArgs);
        if (cc.getCount() != 0) {
            cc.moveToFirst();
            while (!cc.isAfterLast()) {
                eventDocumentLinks.add(new Document(cc.getString(0), cc.getString(1)));
                if (!cc.moveToNext()) {
                    break;
                }
            }
        } else {
            eventDocumentLinks = null;
        }
        cc.close();

        if (eventDocumentLinks != null) {
            AppLog.info("AgendaActivityProvider", "Got " + eventDocumentLinks.size()
                    + " documents of event " + eventId);
        } else {
            AppLog.info("AgendaActivityProvider", "eventDocumentLinks == null");
        }

        // get event information
        final String query =
                "select start_time, end_time, title, abstract, session_id from event where id = ?";
        AppLog.info("AgendaActivityProvider", "QUERY 3 = " + query);
        // The event row is read after every related list is collected; if it is missing, null is
        // returned and those lists are discarded.
        final Cursor c = db.rawQuery(query, whereArgs);
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        c.moveToFirst();
        final ConferenceInfo conferenceInfo =
                new ConferenceInfo(c.getString(0), // start time
                        c.getString(1), // end time
                        c.getString(2), // title
                        c.getString(3), // abstract
                        eventSpeakers, eventAuthors, eventPersons, eventDocumentLinks);
        // The session id is read as a string and attached after construction through setSessionId.
        conferenceInfo.setSessionId(c.getString(4));
        c.close();

        return conferenceInfo;
    }

    /**
     * Returns the contact details of the institutions linked to the conference's cedescription
     * through cedescription_institution. Each becomes one ContactInfo with name, family name,
     * email, phone and link. Returns null when no institution is linked.
     */
    private static ArrayList<ContactInfo> getConferenceContacts(final Context con,
                                                                           final int conferenceId,
                                                                           final SQLiteDatabase db) {

        final ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
        final String id = String.valueOf(conferenceId);
        final String[] whereArgs = new String[] {
            id
        };

        // get contact info of the institutions
        final String query =
                "select ci.name, ci.familyname, ci.email, ci.phone, ci.link "
                        + "from cedescription ce "
                        + "join cedescription_institution cei on (ce.id = cei.cedescription_id) "
                        + "join institution i on (i.id = cei.institution_id) join "
                        + "contactinfo ci on (i.contactinfo_id = ci.id) "
                        + "where ce.id in (select cedescription_id from conference where id = ?)";
        AppLog.info("AgendaActivityProvider", "QUERY = " + query);

        // The subquery resolves the conference id to its cedescription_id, so a conference without
        // a description matches nothing and yields null.
        final Cursor c = db.rawQuery(query, whereArgs);
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        if (c.getCount() != 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                final ContactInfo contact =
                        new ContactInfo(c.getString(0), c.getString(1), c.getString(2),
                            c.getString(3), c.getString(4));
                contacts.add(contact);
                if (!c.moveToNext()) {
                    break;
                }
            }
        }

        AppLog.info("AgendaActivityProvider", "Got " + contacts.size() + " contacts");
        c.close();

        return contacts;
    }

    /**
     * Loads a conference's description (long name, logo image location, start and end date,
     * description text) by resolving its cedescription, and attaches the institution contacts from
     * getConferenceContacts. Returns null when the conference has no description row; the contacts
     * list inside can itself be null.
     */
    public static ConferenceDescription getConferenceDetails(final Context con,
                                                             final int conferenceId,
            final int congressId, final SQLiteDatabase db) {

        ConferenceDescription details = null;
        final String id = String.valueOf(conferenceId);
        // The left outer join on image_data keeps descriptions without a logo, which then have a
        // null image location.
        final String query =
                "select ce.id, ce.longname, i.image_location, ce.start_date, ce.end_date, "
                        + "ce.description "
                        + "from cedescription ce left outer join image_data i on (ce.logo_id = i.id) "
                        + "where ce.id in (select cedescription_id from conference where id = ?) ";

        final String[] whereArgs = new String[] {
            id
        };

        AppLog.info("AgendaActivityProvider", "QUERY = " + query);
        final Cursor c = db.rawQuery(query, whereArgs);
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        c.moveToFirst();
        // The constructor takes columns 1 to 5 in select order, followed by the contacts. The
        // contacts are fetched with a second query before this cursor is closed.
        details =
                new ConferenceDescription(c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getString(5), getConferenceContacts(con, conferenceId, db));
        c.close();
        return details;
    }

}
