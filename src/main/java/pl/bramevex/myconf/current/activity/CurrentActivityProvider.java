/*
 * Builds the list of sessions running at a given moment for a set of conferences by running raw
 * SQL against an SQLite database. getCurrentSessions first selects the matching sessions and looks
 * up each one's place through getPlaceName. It then runs one query per session for its persons,
 * tracks and conference names, and fills the results into the SessionData objects. Each cursor is
 * closed once its rows are read.
 */
package pl.bramevex.myconf.current.activity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pl.bramevex.myconf.agenda.data.Option;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.congress.Conference;
import pl.bramevex.myconf.exhibits.stand.StandPerson;

public class CurrentActivityProvider {

    /**
     * Returns null, not an empty list, when no session matches. Otherwise each returned session
     * has its place, persons, tracks and conference name resolved, though persons or tracks are
     * null when none are linked.
     */
    public static ArrayList<SessionData> getCurrentSessions(Context ctx,
                                                            ArrayList<Conference> conf, String currentTime, SQLiteDatabase db) {
        ArrayList<SessionData> session = new ArrayList<SessionData>();
        // The same one-element array is reused as the bind argument for the per-session queries,
        // where arg[0] is overwritten with each session id.
        String arg[] = {currentTime};

        String confIdString = "";
        // Joins the conference ids into the IN list: ids 3 and 7 give "3, 7". The ids are
        // concatenated into the SQL text, not bound.
        for (int i = 0; i < conf.size(); i++){
            confIdString+= conf.get(i).getId();
            if (i != conf.size() -1){
                confIdString+=", ";
            }
        }

        // distinct stops a session that is linked to several selected conferences through agenda
        // rows from appearing more than once. The time test is inclusive at both ends and compares
        // text, so stored start and end times must use the same 'YYYY-MM-DD HH:MM:SS' layout that
        // strftime produces for text order to match time order.
        String selectorSession = "select distinct s.id, s.name, s.start_time, s.end_time "
                + "from " + "tsession s "
                + "join agenda a on (s.id = a.session_id) "
                + "join conference c on (c.id = a.conference_id) "
                + "where strftime('%Y-%m-%d %H:%M:%S', ?) between s.start_time and s.end_time "
                + "and c.id in ("+confIdString+")";


        AppLog.info("CurrentActivityProvider", "QUERY = " + selectorSession);
        Cursor cc1;
        cc1 = db.rawQuery(selectorSession, arg);
        if (cc1.getCount() == 0) {
            cc1.close();
            return null;
        } else {
            cc1.moveToFirst();
            while (!cc1.isAfterLast()) {
                // Rank is -1, and the conference name stays null until the fourth query below
                // fills it. The empty lists give the person and track loops something to add to.
                // getPlaceName runs its own query for each row while this cursor is still open.
                session.add(new SessionData(cc1.getInt(0), -1, cc1.getString(1), null, cc1.getString(2), cc1
                        .getString(3), getPlaceName(ctx, cc1.getInt(0), db), new ArrayList<StandPerson>(),
                        new ArrayList<Option>()));
                cc1.moveToNext();
            }
        }

        AppLog.info("CurrentActivityProvider", "Got " + session.size() + " current sessions ");
        cc1.close();
        for (SessionData sd : session) {
            // Session persons
            arg[0] = String.valueOf(sd.getId());
            String selectorPersons = "select ci.name, ci.familyname "
                    + "from contactinfo ci "
                    + "join person p on (ci.id = p.contactinfo_id) "
                    + "join session_person sp on (sp.person_id = p.id) "
                    + "where sp.session_id = ? ";

            AppLog.info("CurrentActivityProvider", "QUERY 2 = " + selectorPersons);
            Cursor cc2 = db.rawQuery(selectorPersons, arg);
            // When no persons are linked, the empty list is replaced by null, so callers of
            // getPersons must handle null.
            if (cc2.getCount() == 0) {
                sd.setPersons(null);
            } else {
                cc2.moveToFirst();
                while (!cc2.isAfterLast()) {
                    sd.getPersons().add(new StandPerson(cc2.getString(0), cc2.getString(1)));
                    cc2.moveToNext();
                }
            }
            cc2.close();
            String selectorTracks = "select t.id, t.description "
                    + "from track t "
                    + "join session_track st on (t.id = st.track_id) "
                    + "where st.session_id = ? ";
            AppLog.info("CurrentActivityProvider", "QUERY 3 = " + selectorTracks);
            Cursor cc3 = db.rawQuery(selectorTracks, arg);
            // Tracks follow the same rule: when none are linked, getTracks returns null.
            if (cc3.getCount() == 0) {
                cc3.close();
                sd.setTracks(null);
            } else {
                cc3.moveToFirst();
                while (!cc3.isAfterLast()) {
                    sd.getTracks().add(new Option(cc3.getInt(0), cc3.getString(1)));
                    cc3.moveToNext();
                }
            }
            cc3.close();

            // The left outer join keeps conferences that have no description row. Their null names
            // are skipped below.
            String selectorConferenceName = "select ce.name from conference c "
                    + "left outer join cedescription ce on (c.cedescription_id = ce.id) "
                    + "join agenda a on (c.id = a.conference_id) "
                    + "where a.session_id = ? ";
            AppLog.info("CurrentActivityProvider", "QUERY 4 = " + selectorConferenceName);
            Cursor cc4 = db.rawQuery(selectorConferenceName, arg);
            if (cc4.getCount() != 0) {
                String confNames = "";
                cc4.moveToFirst();
                while (!cc4.isAfterLast()) {
                    if (!cc4.isNull(0))
                        confNames += cc4.getString(0) + ", ";
                    if (!cc4.moveToNext()){
                        break;
                    }
                }
                // Drops the trailing separator, so "Alpha, Beta, " becomes "Alpha, Beta". If every
                // name was null, the string stays empty and the conference name remains null.
                if (confNames != null && confNames.length() > 2) {
                    sd.setConferenceName(confNames.substring(0, confNames.length() - 2));
                }
            }
            cc4.close();

        }
        return session;
    }

    /**
     * Returns the name of the place linked to the session, or null when the session has no
     * matching place row. Only the first row is read.
     */
    public static String getPlaceName(Context ctx, int sessionId, SQLiteDatabase db) {
        String placeName = null;
        String arg[] = {String.valueOf(sessionId)};
        String sql = "select p.name from tsession s join place p on (s.place_id = p.id) where s.id = ?";
        AppLog.info("CurrentActivityProvider", "QUERY = " + sql);
        Cursor cc1 = db.rawQuery(sql, arg);
        if (cc1.getCount() == 0) {
            cc1.close();
        } else {
            cc1.moveToFirst();
            placeName = cc1.getString(0);
            cc1.close();
        }

        return placeName;
    }
}
