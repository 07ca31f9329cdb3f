/*
 * Runs text searches over the conference SQLite database for sessions, events and people, each
 * driven by one raw SQL query whose searched text is lowercased and has common accented vowels and
 * ç replaced by plain letters before a LIKE match. The two paged searches first build items from
 * the main query, then run three follow-up queries per item for persons, tracks and conference
 * names, and finally sort the list. searchPeople folds the one-row-per-role result into one
 * Speaker per contact, using an id-ordered list and binary search, then reorders by name. Every
 * method closes the cursors it opens but leaves the caller's database open.
 */
package pl.bramevex.myconf.search;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.agenda.data.Option;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.current.activity.CurrentActivityProvider;
import pl.bramevex.myconf.current.activity.SessionData;
import pl.bramevex.myconf.current.activity.SessionItem;
import pl.bramevex.myconf.exhibits.stand.StandPerson;
import pl.bramevex.myconf.speakers.Speaker;

/**
 * Holds no state; all three methods are static and work only on the database handle passed in.
 */
public class SearchProvider {

    /**
     * Returns one page of sessions of the given congress whose text matches search, each filled
     * with speakers, tracks and conference names. Besides the main query, every result row costs
     * three more queries plus the place-name lookup.
     */
    public static ArrayList<SessionData> searchSessions(final Context ctx, int congressId, String search,
                                                        int page, int elementsPerPage, SQLiteDatabase db){
        ArrayList<SessionData> sessionItems = new ArrayList<SessionData>();
        // The surrounding % lets the term match anywhere; a % or _ inside search also acts as a
        // wildcard. Only the column side is lowercased and accent-folded, while the pattern is
        // bound exactly as given.
        String searchString = "%" + search + "%";
        String[] args = new String[] { searchString, String.valueOf(congressId) };
        // The searched text joins name, description, abstract and place name with ||, and SQLite
        // yields NULL if any part is NULL, so such a row never matches. distinct collapses repeats
        // from several agenda rows of one session. page is used directly as the row offset:
        // elementsPerPage 20 with page 40 returns rows 41 to 60.
        String queryStr = "select distinct s.id, s.name, s.start_time, s.end_time, "
                + "s.name||' '||s.description||' '||s.abstract" +
                "||' '||p.name as coltosearch from tsession s "
                + "join agenda a on (s.id = a.session_id) "
                + "join place p on (p.id = s.place_id) "
                + "join conference c on (c.id = a.conference_id) "
                + "where replace(replace(replace(replace(replace(replace(replace(replace(\nreplace(replace(replace("
                + " lower(coltosearch), 'á','a'), 'ã','a'), 'â','a'), 'é','e'), 'ê','e'), 'í','i'),\n"
                + "'ó','o') ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c')"
                + " LIKE ? and c.congress_id = ? "
                + "order by s.start_time "
                + "limit " + elementsPerPage + " offset " + page;
        AppLog.info("SearchActivityProvider", "QUERY = " + queryStr);
        Cursor cursor = db.rawQuery(queryStr, args);

        if (cursor.getCount() == 0){
            cursor.close();
        }
        if (cursor.getCount() != 0){
            // create item list
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                // The -1 and null fill fields this search does not load. Persons and tracks start
                // as empty lists so the loop below can append to them, and the place name comes
                // from a separate lookup by session id.
                SessionData item = new SessionData(cursor.getInt(0), -1, cursor.getString(1), null,
                        cursor.getString(2), cursor.getString(3),
                        CurrentActivityProvider.getPlaceName(ctx, cursor.getInt(0), db), new ArrayList<StandPerson>(), new ArrayList<Option>());
                sessionItems.add(item);
                if (!cursor.moveToNext()) break;
            }
        }
        AppLog.info("SearchActivityProvider","Got " + sessionItems.size() + " current sessions ");
        cursor.close();

        // set persons and tracks
        for (SessionData item : sessionItems){
            // One argument array, the item id bound as session_id, serves all three follow-up
            // queries.
            args = new String[] { String.valueOf(item.getId()) };
            // person
            String queryStr2 = "select ci.name, ci.familyname from contactinfo ci join person p on (ci.id = p.contactinfo_id)"
                    + " join session_person sp on (sp.person_id = p.id)"
                    + " where sp.session_id = ? ";
            AppLog.info("SearchActivityProvider", "QUERY 2 = " + queryStr2);
            cursor = db.rawQuery(queryStr2, args);
            // With no linked persons the list is replaced by null rather than left empty, so
            // callers must expect null here.
            if (cursor.getCount() == 0){
                cursor.close();
                item.setPersons(null);
            }
            if (cursor.getCount() != 0){
                cursor.moveToFirst();
                while (!cursor.isAfterLast()){
                    StandPerson person = new StandPerson(cursor.getString(0), cursor.getString(1));
                    item.getPersons().add(person);
                    if (!cursor.moveToNext()) break;
                }
            }
            cursor.close();
            // tracks

            String queryStr3 = "select t.id, t.description from track t join session_track st on (t.id = st.track_id)"
                    + " where st.session_id = ? ";
            AppLog.info("SearchActivityProvider", "QUERY 3 = " + queryStr3);
            cursor = db.rawQuery(queryStr3, args);
            // As with persons, a session without tracks ends up with a null track list.
            if (cursor.getCount() == 0 ){
                cursor.close();
                item.setTracks(null);
            }
            if (cursor.getCount() != 0){
                cursor.moveToFirst();
                while (!cursor.isAfterLast()){
                    Option op = new Option(cursor.getInt(0), cursor.getString(1));
                    item.getTracks().add(op);
                    if (!cursor.moveToNext()) break;
                }
            }
            cursor.close();
            // CE
            String queryStr4 = "select ce.name from conference c left outer join cedescription ce on (c.cedescription_id = ce.id) "
                    + "join agenda a on (c.id = a.conference_id) where a.session_id = ? ";
            AppLog.info("SearchActivityProvider", "QUERY 4 = " + queryStr4);

            cursor = db.rawQuery(queryStr4, args);
            if (cursor.getCount() != 0){
                String cedNames = "";
                cursor.moveToFirst();
                while (!cursor.isAfterLast()){
                    cedNames += cursor.getString(0) + ", ";
                    if (!cursor.moveToNext()) break;
                }
                // The trailing separator is cut off, so "A, B, " becomes "A, B". A single empty
                // name leaves just ", " (length 2), and then no conference name is set.
                if (cedNames != null && cedNames.length() > 2){
                    cedNames = cedNames.substring(0, cedNames.length() - 2);
                    item.setConferenceName(cedNames);
                }
            }
            cursor.close();
        }
        // The list is reordered by SessionData's own natural ordering after all details are
        // attached, replacing the SQL start_time order.
        if (sessionItems != null) Collections.sort(sessionItems);
        return sessionItems;
    }

    /**
     * Same paging and enrichment as searchSessions, but it matches events by title and abstract
     * and returns SessionItem objects that carry both the event id and its session id.
     */
    public static ArrayList<SessionItem> searchEvents(Context ctx, int congressId, String search, int page, int elementsPerPage, SQLiteDatabase db){
        ArrayList<SessionItem> eventItems = new ArrayList<SessionItem>();
        String searchString = "%"+search+"%";
        String[] args = new String[] {searchString, String.valueOf(congressId) };
        // Columns 5 and 6 carry the session times, which serve as a fallback below. Rows are
        // ordered by event start and then session start, and page again acts as a raw row offset.
        String queryStr = "select distinct e.id, s.id, e.title, e.start_time, e.end_time, s.start_time, s.end_time, "
                + "e.title||' '||e.abstract as coltosearch from event e "
        + "join tsession s on (e.session_id = s.id) "
        + "join agenda a on (s.id = a.session_id) "
        + "join conference c on (c.id = a.conference_id) "
        + "where replace(replace(replace(replace(replace(replace(replace(replace(\nreplace(replace(replace("
                +" lower(coltosearch), 'á','a'), 'ã','a'), 'â','a'), 'é','e'), 'ê','e'), 'í','i'),\n"
                +"'ó','o') ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c')"
                +" LIKE ? and c.congress_id = ? "
                +"order by e.start_time, s.start_time "
                +"limit "+elementsPerPage+" offset "+page;
        AppLog.info("SearchActivityProvider", "QUERY = " + queryStr);
        Cursor cursor = db.rawQuery(queryStr, args);

        if (cursor.getCount() == 0){
            cursor.close();
        }
        if (cursor.getCount() != 0){
            // create item list
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                String startTime = cursor.getString(3);
                String endTime = cursor.getString(4);
                String sessionStartTime = cursor.getString(5);
                String sessionEndTime = cursor.getString(6);
                // events without own times take the times of their session
                if(startTime == null) {
                    startTime = sessionStartTime;
                }
                if(endTime == null) {
                    endTime = sessionEndTime;
                }
                // The event id goes first and the session id (column 1) second; the place name is
                // looked up by the session id.
                SessionItem item = new SessionItem(cursor.getInt(0), cursor.getInt(1), -1, cursor.getString(2), null,
                        startTime, endTime, CurrentActivityProvider.getPlaceName(ctx, cursor.getInt(1), db),
                        new ArrayList<StandPerson>(), new ArrayList<Option>());
                eventItems.add(item);
                if (!cursor.moveToNext()) break;
            }
        }
        cursor.close();

        // set persons and tracks
        for (SessionData item : eventItems){
            args = new String[] { String.valueOf(item.getId()) };
            // person
            String queryStr2 = "select ci.name, ci.familyname from contactinfo ci join person p on (ci.id = p.contactinfo_id)"
                    + " join session_person sp on (sp.person_id = p.id)"
                    + " where sp.session_id = ? ";
            AppLog.info("SearchActivityProvider", "QUERY 2 = " + queryStr2);
            cursor = db.rawQuery(queryStr2, args);
            if (cursor.getCount() == 0){
                cursor.close();
                item.setPersons(null);
            }
            if (cursor.getCount() != 0){
                cursor.moveToFirst();
                while (!cursor.isAfterLast()){
                    StandPerson person = new StandPerson(cursor.getString(0), cursor.getString(1));
                    item.getPersons().add(person);
                    if (!cursor.moveToNext()) break;
                }
            }
            cursor.close();
            // tracks

            String queryStr3 = "select t.id, t.description from track t join session_track st on (t.id = st.track_id)"
                    + " where st.session_id = ? ";
            AppLog.info("SearchActivityProvider", "QUERY 3 = " + queryStr3);
            cursor = db.rawQuery(queryStr3, args);
            if (cursor.getCount() == 0 ){
                cursor.close();
                item.setTracks(null);
            }
            if (cursor.getCount() != 0){
                cursor.moveToFirst();
                while (!cursor.isAfterLast()){
                    Option op = new Option(cursor.getInt(0), cursor.getString(1));
                    item.getTracks().add(op);
                    if (!cursor.moveToNext()) break;
                }
            }
            cursor.close();
            // CE
            String queryStr4 = "select ce.name from conference c left outer join cedescription ce on (c.cedescription_id = ce.id) "
                    + "join agenda a on (c.id = a.conference_id) where a.session_id = ? ";
            AppLog.info("SearchActivityProvider", "QUERY 4 = " + queryStr4);

            cursor = db.rawQuery(queryStr4, args);
            if (cursor.getCount() != 0){
                String cedNames = "";
                cursor.moveToFirst();
                while (!cursor.isAfterLast()){
                    cedNames += cursor.getString(0) + ", ";
                    if (!cursor.moveToNext()) break;
                }
                if (cedNames != null && cedNames.length() > 2){
                    cedNames = cedNames.substring(0, cedNames.length() - 2);
                    item.setConferenceName(cedNames);
                }
            }
            cursor.close();
        }
        // As in searchSessions, the final order comes from the items' natural ordering, not from
        // the query.
        if (eventItems != null) Collections.sort(eventItems);
        return eventItems;

    }

    /**
     * Finds people linked to at least one event or session whose name, family name or phone
     * contains search. It returns null, not an empty list, when nothing matches.
     */
    public static ArrayList<Speaker> searchPeople(Context ctx, SQLiteDatabase db, String search){
        ArrayList<Speaker> speakers = new ArrayList<Speaker>();
        String searchString = "%"+search+"%";
        String[] args = new String[] {searchString };
        // The left outer joins give one row per combination of a person's event roles and
        // sessions, so one contact can appear many times. The where clause drops contacts with
        // neither an event link nor a session link.
        String queryStr = "select p.contactinfo_id,  i.image_location, ci.name, ci.familyname, ci.phone, ci.link, pr.id, " +
                "pr.description, sp.session_id, ci.name||' '||ci.familyname||' '||ci.phone as colstosearch from contactinfo ci join person p on (ci.id = p.contactinfo_id) " +
                "left outer join event_person ep on (ep.person_id = p.id) "+
                "left outer join personrole pr on (pr.id = ep.personrole_id) "+
                "left outer join image_data i on (p.photo_id = i.id) "+
                "left outer join session_person sp on (p.id = sp.person_id) "+
                "where (ep.event_id is not null or sp.session_id is not null) "+
                "and replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace("+
                " lower(colstosearch), 'á','a'), 'ã','a'), 'â','a'), 'é','e'), 'ê','e'), 'í','i'),"+
                "'ó','o') ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c')"+
                " LIKE ? "+
                "order by ci.familyname asc";
        AppLog.info("SearchActivityProvider", "QUERY = " + queryStr);
        Cursor c = db.rawQuery(queryStr, args);
        if (c.getCount() == 0){
            c.close();
            speakers= null;
        } else {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String name = "";
                if (c.getString(2) != null) {
                    name = c.getString(2).trim();
                }
                String fname = "";
                if (c.getString(3) != null) {
                    fname = c.getString(3).trim();
                }
                // Column 4 is ci.phone, passed on as the Speaker's sixth argument and cut at the
                // first "<br />", so "x<br />y" becomes "x".
                String bio = c.getString(4);
                if (bio != null && bio.length() > 0){
                    int index = bio.indexOf("<br />");
                    if (index > -1){
                        bio = bio.substring(0, index);
                    }
                }
                Speaker sp = new Speaker(c.getInt(0), name, fname, c.getString(1),null, bio , c.getString(5));
                // a person appears once per role; merge roles into the already listed entry
                int idx = Collections.binarySearch(speakers, sp, new Speaker.IdComparator());
                if (idx < 0) {
                    // speakers is kept sorted by id, and binarySearch returns -(insertionPoint) -
                    // 1 for a new id. With ids [3, 7] and new id 5 it returns -2, idx + 1 is -1,
                    // and abs gives 1, so the list becomes [3, 5, 7]. A found id swaps sp for the
                    // listed object, and -1 marks it as not to insert.
                    idx = Math.abs(idx + 1);
                } else {
                    sp = speakers.get(idx);
                    idx = -1;
                }
                // Personrole ids 1 and 2 map to localized author and speaker labels, while any
                // other role uses its description when present. Roles are added to sp, which may
                // be the already listed entry.
                if (!c.isNull(6)) {
                    if (c.getInt(6) == 1) {
                        sp.addRole(ctx.getResources().getString(R.string.event_description_label_author));
                    } else if (c.getInt(6) == 2) {
                        sp.addRole(ctx.getResources().getString(R.string.event_description_label_speaker));
                    } else if (!c.isNull(7)) {
                        sp.addRole(c.getString(7));
                    }

                }
                // Any row with a session link adds "Chair", once per such row.
                if (!c.isNull(8)) {
                    sp.addRole("Chair");
                }
                // Only new contacts are inserted, at the computed position, which keeps the id
                // order the next binary search relies on.
                if (idx != -1)
                    speakers.add(idx, sp);
                if (!c.moveToNext()) break;
            }

            // the entries were kept in id order to merge roles; the list is shown by family name
            Collections.sort(speakers, new Speaker.NameComparator());
            AppLog.info("SearchActivityProvider", "Got " + speakers.size() + " people ");
            c.close();
        }

        return speakers;
    }


    }
