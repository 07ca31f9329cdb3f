/*
 * Keeps a user's planner for a congress. Favorite session, event and exhibition stand ids live in
 * private SharedPreferences files, one per congress, while names, times, places, people and tracks
 * come from the agenda SQLite database the caller passes in. The favorite methods write and read
 * those preference files, and the query methods turn the stored ids into an SQL IN list and join
 * them against the agenda tables. A day view is built by first asking for the scheduled days and
 * then for the items of one day. B2Match meetings are read from a stored JSON configuration and
 * merged into the same lists when the congress enables them.
 */
package pl.bramevex.myconf.barcode.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import pl.bramevex.myconf.agenda.data.Option;
import pl.bramevex.myconf.calendar.B2MatchFileStore;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.congress.Conference;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.congress3.Congress;
import pl.bramevex.myconf.current.activity.CurrentActivityProvider;
import pl.bramevex.myconf.current.activity.MeetingSessionItem;
import pl.bramevex.myconf.current.activity.SessionData;
import pl.bramevex.myconf.current.activity.SessionItem;
import pl.bramevex.myconf.exhibits.stand.Exhibition;
import pl.bramevex.myconf.exhibits.stand.Stand;
import pl.bramevex.myconf.exhibits.stand.StandPerson;
import pl.bramevex.myconf.gson.model.b2match.B2MatchResponse;
import pl.bramevex.myconf.gson.model.b2match.Meeting;
import pl.bramevex.myconf.gson.model.b2match.Session;
import pl.bramevex.myconf.gson.model.b2match.SessionGroup;

/**
 * Holds only static helpers and no state; each call is given its Context and, for queries, an open
 * agenda database.
 */
public class PlannerDatabase {

	/**
	 * Builds the preference file name for a congress, so favorites of different congresses never
	 * mix; congress 12 gives "12_session_planner".
	 */
	private static String sessionPrefsName(int id) {
		return ""+id+"_session_planner";
	}

	/**
	 * Event favorites use a separate file per congress, for example "12_event_planner", so an
	 * event id and a session id with the same number cannot clash.
	 */
	private static String eventPrefsName(int id) {
		return ""+id+"_event_planner";
	}
	
	/**
	 * Stand favorites for congress 12 go to "12_exhibition_planner"; the ids stored there are
	 * matched against stand ids in getExhibitions.
	 */
	private static String exhibitionPrefsName(int id) {
		return ""+id+"_exhibition_planner";
	}
	
	/**
	 * Stores the id both as key (its decimal text) and as value, so getSessionFavorites can return
	 * the values directly as integers and containsSessionFavorite can test the key. Storing the
	 * same id twice overwrites the one entry. Returns true in every case; commit writes
	 * synchronously.
	 */
	public static boolean storeSessionFavorite(int congressId, int sessionId, Context c) {
	    SharedPreferences settings = 
	              c.getSharedPreferences(sessionPrefsName(congressId), Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt(""+sessionId, sessionId);
	    editor.commit();
	    return true;
	}
	
	/**
	 * Removes the key written by storeSessionFavorite; removing an id that is not stored leaves
	 * the file unchanged. Returns true in every case.
	 */
	public static boolean removeSessionFavorite(int congressId, int sessionId, Context c) {
		
	    SharedPreferences settings = 
	              c.getSharedPreferences(sessionPrefsName(congressId), Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.remove(""+sessionId);
	    editor.commit();

	    return true;
	}
	
	/**
	 * Returns <code>null</code> if there is no such preference or an array of session ids
	 */
	public static Integer[] getSessionFavorites(int congressId, Context c) {
		
		// The values, not the keys, are returned, and toArray needs every value to be an Integer,
		// which holds as long as only storeSessionFavorite writes this file. The order follows the
		// map and is not sorted.
		SharedPreferences settings = c.getSharedPreferences(sessionPrefsName(congressId), Context.MODE_PRIVATE);
		Map<String,?> prefsMap = settings.getAll();
		
		Integer[] result = null;
		
		// An empty file gives null rather than an empty array; toSqlIdList turns that null into
		// "()" for callers that build queries.
		if(prefsMap == null || prefsMap.isEmpty()) return result;
		
		result = prefsMap.values().toArray(new Integer[prefsMap.size()]);

		return result;
	}
	
	/**
	 * Tests the key form of the id, matching how storeSessionFavorite writes it.
	 */
	private static boolean containsSessionFavorite(int congressId, int sessionId, Context c) {
		SharedPreferences settings = c.getSharedPreferences(sessionPrefsName(congressId), Context.MODE_PRIVATE);
		return settings.contains(""+sessionId);
	}
	
	/**
	 * Same scheme as sessions but in the event file: the key is the id's text and the value the id
	 * itself; returns true in every case.
	 */
	public static boolean storeEventFavorite(int congressId, int eventId, Context c) {
		
	    SharedPreferences settings = 
	              c.getSharedPreferences(eventPrefsName(congressId), Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt(""+eventId, eventId);
	    editor.commit();
	    return true;
	}
	
	/**
	 * Drops the event key; returns true even when the id was not stored.
	 */
	public static boolean removeEventFavorite(int congressId, int eventId, Context c) {
	    
		SharedPreferences settings = 
	              c.getSharedPreferences(eventPrefsName(congressId), Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.remove(""+eventId);
	    editor.commit();
	    
	    return true;
	}
	
	/**
	 * Returns <code>null</code> if there is no such preference or an array of event ids
	 */
	public static Integer[] getEventFavorites(int congressId, Context c) {
		
		// Same contract as getSessionFavorites: all values must be Integers, the order is
		// unspecified, and an empty file yields null.
		SharedPreferences settings = c.getSharedPreferences(eventPrefsName(congressId), Context.MODE_PRIVATE);
		Map<String,?> prefsMap = settings.getAll();
		
		Integer[] result = null;
		
		if(prefsMap == null || prefsMap.isEmpty()) return result;
		
		result = prefsMap.values().toArray(new Integer[prefsMap.size()]);

		return result;
	}

	/**
	 * Key lookup in the event file, used by isEventInPlanner.
	 */
	private static boolean containsEventFavorite(int congressId, int eventId, Context c) {
		
		SharedPreferences settings = c.getSharedPreferences(eventPrefsName(congressId), Context.MODE_PRIVATE);

		return settings.contains(""+eventId);
	}
	
	/**
	 * Reads every session_id from the planner_session table. Returns null when the table is
	 * missing or has no rows, otherwise a list in cursor order; duplicate rows are kept.
	 */
	public static List<Integer> getPlannerSessionIds(Context c, SQLiteDatabase agendaDb) {
		List<Integer> internalList = null;

		if (tableExists("planner_session", c, agendaDb)) {
			Cursor cursor = agendaDb
					.rawQuery("select session_id from planner_session", null);
			if (cursor.getCount() > 0) {
				internalList = new ArrayList<Integer>();

				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					internalList.add(cursor.getInt(0));

					// Stops on the last row without testing isAfterLast again.
					if (!cursor.moveToNext())
						break;
				}
			} else {
				cursor.close();
				return internalList;
			}
			cursor.close();
		}

		return internalList;
	}
	
	/**
	 * Same as getPlannerSessionIds but for the planner_event table and its event_id column: null
	 * when the table is missing or empty.
	 */
	public static List<Integer> getPlannerEventIds(Context c, SQLiteDatabase agendaDb) {
		List<Integer> internalList = null;

		if (tableExists("planner_event", c, agendaDb)) {
			Cursor cursor = agendaDb
					.rawQuery("select event_id from planner_event", null);
			if (cursor.getCount() > 0) {
				internalList = new ArrayList<Integer>();

				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					internalList.add(cursor.getInt(0));

					if (!cursor.moveToNext())
						break;
				}
			} else {
				cursor.close();
				return internalList;
			}
			cursor.close();
		}

		return internalList;
	}
	
	//PLANNER
	/**
	 * Clears planner sessions table
	 */
	public static void clearPlannerSessions(Context c, SQLiteDatabase agendaDb) {
		// The existence check keeps the delete from running on a database without this table; an
		// SQL error is logged and swallowed, so callers get no signal that rows remain.
		if (tableExists("planner_session", c, agendaDb)) {
			try {
				agendaDb.execSQL("delete from planner_session");
			} catch (SQLException e) {
				AppLog.info("PlannerActivityProvider",
						"Something wrong with the sql statement. Delete operation has been not executed");
			}
		}
	}
	
	/**
	 * Clears planner events table
	 */
	public static void clearPlannerEvents(Context c, SQLiteDatabase agendaDb) {
		// Same guard and error handling as clearPlannerSessions, for planner_event.
		if (tableExists("planner_event", c, agendaDb)) {
			try {
				agendaDb.execSQL("delete from planner_event");
			} catch (SQLException e) {
				AppLog.info("PlannerActivityProvider",
						"Something wrong with the sql statement. Delete operation has been not executed");
			}
		}
	}

	/**
	 * Finds which of the given conferences contains the session, through the agenda join table.
	 * Returns -1 when none matches; when several match, the first row returned is used.
	 */
	public static int findConferenceIdForSession(Context c, int sessionId,
			ArrayList<Conference> conferences, SQLiteDatabase agendaDb) {

		int conferenceId = -1;

		// The session id is bound as a parameter, while the conference ids are written into the
		// SQL text below.
		String[] params = { String.valueOf(sessionId) };

		String listOfIds = "";

		// Joins the ids with ", ", so conferences with ids 4, 5 and 6 give "4, 5, 6"; an empty
		// conference list leaves the IN list empty.
		for (int i = 0; i < conferences.size(); i++) {

			listOfIds += String.valueOf(conferences.get(i).getId());

			if (i != conferences.size() - 1) {
				listOfIds += ", ";
			}
		}

		// find the conference for the session
		String sql = "select c.id from tsession s join agenda a on (a.session_id = s.id) "
				+ "join conference c on (c.id = a.conference_id) where c.id in ("
				+ listOfIds + ") and s.id = ?";

		AppLog.info("PlannerActivityProvider", "QUERY = " + sql);

		Cursor cursorConf = agendaDb.rawQuery(sql, params);

		if (cursorConf.getCount() == 0) {
			cursorConf.close();
			return conferenceId;
		}

		cursorConf.moveToFirst();
		conferenceId = cursorConf.getInt(0);

		cursorConf.close();

		return conferenceId;
	}

	/**
	 * Checks session presence in planner
	 */
	public static boolean isSessionInPlanner(Context c, int sessionId, int congressId) {
		// Answers from the congress's session favorites file, not from the database.
		return containsSessionFavorite(congressId, sessionId, c);
	}

	/**
	 * Returns the start and end time texts of a session as a two-element array, or null when no
	 * tsession row has that id.
	 */
	public static String[] getSessionTimes(Context c, int sessionId, SQLiteDatabase agendaDb) {

	    String[] params = { String.valueOf(sessionId) };
	    
	    String sql = "select start_time, end_time from tsession where id = ?";

	    AppLog.info("PlannerActivityProvider", "QUERY = " + sql);

	    Cursor cur = agendaDb.rawQuery(sql, params);

	    String[] times = new String[2];

	    if (cur.getCount() == 0) {
	        cur.close();
	                return null;
	    }

	    if (cur.getCount() != 0) {
	        // If several rows came back, the last row's times would be the ones returned.
	        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
	            times[0] = cur.getString(0);
	            times[1] = cur.getString(1);
	        }
	    }

	    cur.close();

	    return times;
	}


	/**
	 * Deletes planner_session rows whose session_id no longer exists in tsession and returns how
	 * many were removed; any exception, including a missing table, is logged and yields 0.
	 */
	public static int deleteOrphanSessions(Context c, SQLiteDatabase agendaDb) {
		int result = 0;

		try {
			result = agendaDb.delete("planner_session",
					"session_id not in (select id from tsession)", null);
		} catch (Exception e) {
			AppLog.debug("PlannerActivityProvider",
					"Deleting sessions, SQL error. Exc.msg:" + e.getMessage());
			return 0;
		}

		AppLog.info("PlannerActivityProvider",
				"Sessions has been deleted, number of deleted session: "
						+ result);

		return result;
	}

	// with "(" and ")" parentheses
	private static String toSqlIdList(Integer[] ids) {
		// Renders ids as an SQL list in parentheses, separated by commas with no spaces, so {3, 7,
		// 9} gives "(3,7,9)"; null or empty input gives "()". The comma is skipped after the last
		// element.
		StringBuilder result = new StringBuilder("(");

		try {
			if (ids != null && ids.length > 0) {
				for (int i = 0; i < ids.length; i++) {

					result.append(ids[i]);

					if (i == (ids.length - 1))
						continue;

					result.append(",");
				}
			}
		} catch (Exception e) {

			e.printStackTrace();

		}

		result.append(")");

		return result.toString();
	}

	/**
	 * Lists the distinct dates, ascending, of favorite sessions that belong to the congress.
	 * sFavId picks the favorites file and congressId filters the agenda; returns null when no
	 * session matches.
	 */
	public static ArrayList<String> getScheduledDays(Context c, int congressId, int sFavId, SQLiteDatabase agendaDb) {

	    ArrayList<String> days = new ArrayList<String>();
	    
        String[] params = { String.valueOf(congressId) }; // for congress id param in where clause

	    // date(s.start_time) keeps only the day part, so a session spanning several days is listed
	    // under its start day only.
	    String sql = "select distinct date(s.start_time) as date from tsession s "
	            + "join agenda a on (a.session_id = s.id) "
	            + "join conference c on (c.id = a.conference_id)  "
	            + "where s.id in " + toSqlIdList(getSessionFavorites(sFavId, c))
	            + " and congress_id = ? order by date asc ";
	    
	    AppLog.info("PlannerActivityProvider", "QUERY 1 = " + sql);

	    Cursor cur = agendaDb.rawQuery(sql, params);

	    if (cur.getCount() == 0) {
	        cur.close();
	        return null;
	    }

	    if (cur.getCount() != 0) {
	        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
	            days.add(cur.getString(0));
	        }
	    }

	    AppLog.info("PlannerActivityProvider", "Got " + days.size()
	            + " unique days of scheduled sessions " + congressId);

	    cur.close();

	    return days;
	}

	// returns planned sessions, events and B2Match meetings for the given day
		public static ArrayList<SessionData> getPlannerSessions(Context c, int conferenceId,
				int sFavId, String day, SQLiteDatabase agendaDb, CurrentCongress cc) {

			// Builds one day's list in stages: favorite sessions active on the day, then favorite
			// events, then persons, tracks and conference names for each entry, then B2Match
			// meetings, and sorts the list once at the end.
			ArrayList<SessionData> sessions = new ArrayList<SessionData>();

			// This single-element array is reused: first bound to conferenceId for both list
			// queries, which compare it with c.congress_id, then overwritten with each entry's id
			// for the per-entry queries.
			String[] params = { String.valueOf(conferenceId) }; // for congress id
																// param in
																// where clause

			String query1 = "select distinct s.id, s.name, s.start_time, s.end_time "
					+ "from tsession s join agenda a on (s.id = a.session_id) "
					+ "join conference c on (c.id = a.conference_id) "
					+ "where s.id in "
					+ toSqlIdList(getSessionFavorites(sFavId, c)) + " and strftime('%Y-%m-%d', '" + day
					+ "') between date(s.start_time) and date(s.end_time) "
					// to select only sessions from current conference
					+ "and c.congress_id = ? order by s.start_time";

			// An event counts for the day when the day lies between its effective start and end
			// dates, where a missing event start or end is replaced by its session's; the four
			// branches cover each null combination. An event with no start but an end on the
			// session's second day is shown on each day from the session's start up to that end.
			String query2 = "select distinct e.id, s.id, e.title, e.start_time, e.end_time, s.start_time, s.end_time "
					+ "from event e "
					+ "join tsession s on (e.session_id = s.id) "
					+ "join agenda a on (s.id = a.session_id) "
					+ "join conference c on (c.id = a.conference_id) "
					+ "where e.id in "
					+ toSqlIdList(getEventFavorites(sFavId, c))

					+ " and ((e.start_time is null and e.end_time is null and strftime('%Y-%m-%d', '"
					+ day
					+ "') between date(s.start_time) and date(s.end_time)) "
					+ "or (e.start_time is not null and e.end_time is not null and strftime('%Y-%m-%d', '"
					+ day
					+ "') between date(e.start_time) and date(e.end_time)) "
					+ "or (e.start_time is null and e.end_time is not null and strftime('%Y-%m-%d', '"
					+ day
					+ "') between date(s.start_time) and date(e.end_time)) "
					+ "or (e.start_time is not null and e.end_time is null and strftime('%Y-%m-%d', '"
					+ day + "') between date(e.start_time) and date(s.end_time)))"

					+ " and c.congress_id = ? order by e.start_time, s.start_time";

			AppLog.info("PlannerActivityProvider", "QUERY = " + query1);

			// The first query keeps favorite sessions whose date range covers the day, so a
			// multi-day session appears on each of its days.
			Cursor cur = agendaDb.rawQuery(query1, params);

			if (cur.getCount() == 0) {
				cur.close();
			}

			if (cur.getCount() != 0) {
				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
					// Sessions get -1 as the second argument and null as the fourth; the place
					// name is looked up by session id through CurrentActivityProvider, and the
					// empty persons and tracks lists are filled in later.
					sessions.add(new SessionData(cur.getInt(0), -1, cur
							.getString(1), null, cur.getString(2), cur
							.getString(3), CurrentActivityProvider.getPlaceName(c, cur.getInt(0),
							agendaDb), new ArrayList<StandPerson>(),
							new ArrayList<Option>()));
				}
			}

			AppLog.info("PlannerActivityProvider", "Got " + sessions.size()
					+ " current sessions ");

			cur.close();

			// events without own start or end time take their session's times
			Cursor curEvents = agendaDb.rawQuery(query2, params);

			if (curEvents.getCount() == 0) {
				curEvents.close();
			}

			if (curEvents.getCount() != 0) {
				for (curEvents.moveToFirst(); !curEvents.isAfterLast(); curEvents.moveToNext()) {
					// Prefers the event's own times and falls back on the session's, the same rule
					// the query used to choose the day.
					String eventStart = curEvents.getString(3);
					String eventEnd = curEvents.getString(4);
					String start = curEvents.getString(5);
					String end = curEvents.getString(6);

					if (eventStart != null) {
						start = eventStart;
					}
					if (eventEnd != null) {
						end = eventEnd;
					}

					// Events become SessionItem entries that carry both the event id and its
					// session id; the place is looked up by the session id, since this query reads
					// no place for the event itself.
					sessions.add(new SessionItem(curEvents.getInt(0), curEvents
							.getInt(1), -1, curEvents.getString(2), null, start,
							end, CurrentActivityProvider.getPlaceName(c,
							curEvents.getInt(1), agendaDb),
							new ArrayList<StandPerson>(),
							new ArrayList<Option>()));
				}
			}

			curEvents.close();

			// fill persons
			for (SessionData sessionData : sessions) {

				String query = "select ci.name, ci.familyname from contactinfo ci "
						+ "join person p on (ci.id = p.contactinfo_id) "
						+ "join session_person sp on (sp.person_id = p.id)"
						+ " where sp.session_id = ? ";

				// Persons are matched through session_person using each entry's getId, so the
				// result depends on which id an entry reports.
				params[0] = String.valueOf(sessionData.getId());

				AppLog.info("PlannerActivityProvider", "QUERY 2 = " + query);
				
				Cursor curPersons = agendaDb
						.rawQuery(query, params);

				if (curPersons.getCount() == 0) {
					curPersons.close();
					// An entry without people gets null instead of its empty list, so later
					// readers must check for null.
					sessionData.setPersons(null);
				}

				if (curPersons.getCount() != 0) {
					for (curPersons.moveToFirst(); !curPersons.isAfterLast(); curPersons
							.moveToNext()) {

						sessionData.getPersons().add(
								new StandPerson(curPersons.getString(0),
										curPersons.getString(1)));
					}
				}

				curPersons.close();
			}

			// fill tracks
			for (SessionData sessionData : sessions) {

				String query = "select t.id, t.description from track t "
						+ "join session_track st on (t.id = st.track_id) "
						+ "where st.session_id = ? ";

				params[0] = String.valueOf(sessionData.getId());

				AppLog.info("PlannerActivityProvider", "QUERY 3 = " + query);
				
				Cursor curTrack = agendaDb
						.rawQuery(query, params);

				if (curTrack.getCount() == 0) {
					curTrack.close();
					// Same convention for tracks: when no rows are found, the tracks are set to
					// null.
					sessionData.setTracks(null);
				}

				if (curTrack.getCount() != 0) {
					for (curTrack.moveToFirst(); !curTrack.isAfterLast(); curTrack
							.moveToNext()) {

						sessionData.getTracks().add(
								new Option(curTrack.getInt(0), curTrack
										.getString(1)));
					}
				}

				curTrack.close();
			}

			// fill conference name (-s)
			for (SessionData sessionData : sessions) {
				
				// A session can be linked to several conferences through agenda, so every non-null
				// conference name is collected.
				String query4 = "select ce.name from conference c left outer join cedescription ce on (c.cedescription_id = ce.id) "
						+ "join agenda a on (c.id = a.conference_id) "
						+ "where a.session_id = ? ";
				
				params[0] = String.valueOf(sessionData.getId());

				AppLog.info("PlannerActivityProvider", "QUERY 4 = " + query4);
				Cursor curConference = agendaDb
						.rawQuery(query4, params);

				if (curConference.getCount() != 0) {
					String conferenceName="";
					
					for (curConference.moveToFirst(); !curConference.isAfterLast(); curConference
							.moveToNext()) {
						// Names are joined with ", " and the trailing separator is then cut, so
						// "A, " and "B, " give "A, B"; when all names are null, nothing is set.
						if (!curConference.isNull(0))
							conferenceName += curConference.getString(0)+", ";
					}
					if (conferenceName!=null && conferenceName.length() > 2) {
						sessionData.setConferenceName(conferenceName.substring(0, conferenceName.length()-2));
					}
				}
				
				curConference.close();

			}
			
			//add B2Match sessions
			try {
			    // B2Match meetings are added only when the congress parameter "b2match" is "true"
			    // and CongressPrefs.isMatchDontAsk holds for the congress name.
			    Congress o = cc.getCongress();
			    
			    if (o.getParams()!=null && o.getParams().containsKey("b2match") 
		    		&& o.getParams().get("b2match").equals("true")
		    		&& CongressPrefs.isMatchDontAsk(c, o.getName())) {	
			
			    	String ccName = o.getName();
			    	
			        // The saved JSON is parsed leniently with Gson into B2MatchResponse; a failure
			        // here or a null further down throws into the catch below, leaving the
			        // database results in place.
			        String strText = B2MatchFileStore.getInstance().loadConfig(c, ccName);		
			        
			    	JsonReader reader = new JsonReader(new StringReader(strText));
			        reader.setLenient(true);			    	
				    Gson gson = new Gson();
			        B2MatchResponse resp = gson.fromJson(reader, B2MatchResponse.class);			        
			        
					Map<String,SessionGroup> sgs = resp.getSession_groups();
					
					if (sgs!=null) {
						Set<String> keys = sgs.keySet();
						
						if (keys!=null) {
							// Walks session groups, then their sessions, then their meetings; a
							// null array at either of the two inner levels is skipped.
							for (String key : keys) {
								SessionGroup sg = sgs.get(key);
								
								Session[] sessios = sg.getSessions();
								
								if (sessios!=null) {
									for (Session session : sessios) {
										Meeting[] meetings = session.getMeetings();
										
										if (meetings!=null) {
											for (Meeting m : meetings) {
												String begin = m.getBegin();
												
												if (begin!=null && begin.length() >= 10) {
													// Matches a meeting to the day by the first ten
													// characters of its begin text, so day must be
													// written in the same year-month-day form.
													if (begin.substring(0,10).equals(day)) {
														// Begin and end are cut to at most 19 characters and
														// their first "T" becomes a space, so an ISO text
														// with seconds and a zone keeps only its date and
														// time; an empty or missing end is passed as null.
														MeetingSessionItem item = new MeetingSessionItem(begin.substring(0, Math.min(19, begin.length())).replaceFirst("T", " "), 
																(m.getEnd()!=null && m.getEnd().length()>0)? m.getEnd().substring(0, Math.min(19, m.getEnd().length())).replaceFirst("T", " "): null, 
																session.getTitle(), m);
														sessions.add(item);
													}
												}
												
											}
										}
									}
								}
							}
						}
					}
			    }
			} catch (Exception e) {
				// Any failure while reading meetings is only logged, so the planner still shows
				// the sessions and events found earlier.
				AppLog.debug("PlannerActivityProvider", "B2Match meetings not read: " + e);
			}
			
			// sessions, events and meetings are sorted together
			if (sessions != null) {
				// Sorting relies on the natural order of SessionData, which sessions, events and
				// meetings all share.
				Collections.sort(sessions);
			}

			return sessions;
		}
		
		
		/*
		 * Exhibitions and their's stands
		 * 
		 * -----------------------------------------------------------------------------------------
		 */
		
		public static boolean storeExhibitionFavorite(int congressId, int exhibitionId, Context c) {
		    // Same key and value scheme as session favorites, but the result of commit is
		    // returned, so false means the write did not complete.
		    SharedPreferences settings = 
		              c.getSharedPreferences(exhibitionPrefsName(congressId), Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putInt(""+exhibitionId, exhibitionId);
		    return editor.commit();
		}
		
		/**
		 * Returns the result of commit; removing an id that is not stored still commits.
		 */
		public static boolean removeExhibitionFavorite(int congressId, int exhibitionId, Context c) {
			
		    SharedPreferences settings = 
		              c.getSharedPreferences(exhibitionPrefsName(congressId), Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.remove(""+exhibitionId);
		    return editor.commit();
		}
		
		/**
		 * Returns <code>null</code> if there is no such preference or an array of exhibition ids
		 */
		public static Integer[] getExhibitionFavorites(int congressId, Context c) {
			
			// Same contract as the other favorite getters: all values must be Integers, and an
			// empty file gives null.
			SharedPreferences settings = c.getSharedPreferences(exhibitionPrefsName(congressId), Context.MODE_PRIVATE);
			Map<String,?> prefsMap = settings.getAll();
			
			Integer[] result = null;
			
			if(prefsMap == null || prefsMap.isEmpty()) return result;
			
			result = prefsMap.values().toArray(new Integer[prefsMap.size()]);

			return result;
		}
		
		public static HashSet<Integer> getExhibitionFavoriteSet(int congressId, Context c) {
			// Returns the stand favorites as a set for quick membership tests, empty rather than
			// null when nothing is stored. The cast of the values relies on
			// storeExhibitionFavorite writing only ints.
			HashSet<Integer> set = new HashSet<Integer>();
			
			SharedPreferences settings = c.getSharedPreferences(exhibitionPrefsName(congressId), Context.MODE_PRIVATE);
			Map<String,?> prefsMap = settings.getAll();
			
			if(prefsMap == null || prefsMap.isEmpty()) return set;
			
			for (Integer i : (Collection<Integer>) prefsMap.values()) {
				set.add(i);
			}
			
			return set;
		}
		
		/**
		 * Lists the congress's exhibitions ordered by long name, each holding only its favorite
		 * stands. The conferenceId argument is compared with e.congress_id, while congressId
		 * selects the favorites file. Returns null when the congress has no exhibitions.
		 */
		public static ArrayList<Exhibition> getExhibitions(Context c, int conferenceId, SQLiteDatabase agendaDb, int congressId) {
			ArrayList<Exhibition> exhibitions = new ArrayList<Exhibition>();

			String[] params = { String.valueOf(conferenceId) };

			String sql = "select e.id, ce.longname from exhibition e left outer join cedescription ce on (e.cedescription_id = ce.id) where e.congress_id = ? order by ce.longname";

			AppLog.info("PlannerActivityProvider", "QUERY = " + sql);

			Cursor cur = agendaDb.rawQuery(sql, params);

			if (cur.getCount() == 0) {
				// There are no exhibitions for this conference !
				cur.close();
				return null;
			}

			if (cur.getCount() != 0) {
				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
					exhibitions.add(new Exhibition(
							cur.getInt(0),
							cur.getString(1)));
				}
			}

			AppLog.info("PlannerActivityProvider", "Got " + exhibitions.size()
					+ " exhibitions ");

			cur.close();

			
			// Stand favorites become text such as "3, 7"; with none stored, the string stays
			// empty.
			Integer[] exhIds = getExhibitionFavorites(congressId,c);
			StringBuilder exbIdStr = new StringBuilder();
			
			if (exhIds !=null && exhIds.length > 0) {
				exbIdStr.append(""+exhIds[0]);
				for (int i = 1; i < exhIds.length; i++) {
					exbIdStr.append(", "+exhIds[i]);
				}
			}			
			
			// Read stands for each exhibition
			for (Exhibition exhibition : exhibitions) {

				// The shared params array now carries the exhibition id, replacing the congress id
				// bound earlier.
				params[0] = String.valueOf(exhibition.getId());

				ArrayList<Stand> stands = new ArrayList<Stand>();

				// Stands are reached through exhibition_stand, their logo path comes from
				// image_data when present, and they are ordered by name ignoring case, then by
				// stand number.
				sql = "SELECT s.id, s.name, i.image_location, s.stand_no from exhibition e join exhibition_stand es "
						+ " on (e.id = es.exhibition_id) join stand s on (es.stand_id = s.id) left outer join image_data i on (s.logo_id = i.id) "
						+ " where es.exhibition_id = ? and s.id in (" + exbIdStr.toString() + ")"
						+ " order by s.name collate nocase, s.stand_no";
				
				AppLog.info("PlannerActivityProvider", "QUERY = " + sql);

				cur = agendaDb.rawQuery(sql, params);

				if (cur.getCount() == 0) {
					// There are no stands for this exhibition !
					cur.close();
					// An exhibition with no favorite stand gets null stands, which the pruning
					// loop below relies on.
					stands = null;
				}

				if (cur.getCount() != 0) {
					for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
						Stand sta = new Stand(
								cur.getInt(0),
								cur.getString(1), cur.getString(2),
								cur.getString(3));
						// Every listed stand is a favorite, so each one is marked visited.
						sta.setVisited(true);
						stands.add(sta);
					}
				}

				exhibition.setStands(stands);
				cur.close();
			}

			// Walks backwards so that removing an entry does not shift the indices still to be
			// checked; exhibitions without favorite stands are dropped.
			for (int i = exhibitions.size() - 1; i >= 0; i--) {
				if (exhibitions.get(i).getStands() == null) {
					exhibitions.remove(i);
				}
			}

			return exhibitions;
		}

		//STAND PLANNER
		
		public static List<Integer> getPlannerStandIds(Context c, SQLiteDatabase agendaDb) {
			// Reads stand_id values from planner_stand; null when the table is missing or empty.
			List<Integer> internalList = null;

			if (tableExists("planner_stand", c, agendaDb)) {
				Cursor cursor = agendaDb
						.rawQuery("select stand_id from planner_stand", null);
				if (cursor.getCount() > 0) {
					internalList = new ArrayList<Integer>();

					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						internalList.add(cursor.getInt(0));

						if (!cursor.moveToNext())
							break;
					}
				} else {
					cursor.close();
					return internalList;
				}
				cursor.close();
			}

			return internalList;
		}
		
		//PLANNER
		
		/**
		 * Clears planner stands table
		 */
		public static void clearPlannerStands(Context c, SQLiteDatabase agendaDb) {
			// Empties planner_stand when it exists; SQL errors are only logged.
			if (tableExists("planner_stand", c, agendaDb)) {
				try {
					agendaDb.execSQL("delete from planner_stand");
				} catch (SQLException e) {
					AppLog.info("PlannerActivityProvider",
							"Something wrong with the sql statement. Delete operation has been not executed");
				}
			}
		}
		
		/**
		 * Checks event presence in planner
		 */
		public static boolean isEventInPlanner(Context c, int eventId, int congressId) {
			
			// Answers from the congress's event favorites file.
			return containsEventFavorite(congressId, eventId, c);
		}
		
		
		public static boolean tableExists(String tableName, Context c, SQLiteDatabase agendaDb) {

		    // Looks the name up in sqlite_master; the result is true when any of its rows has this
		    // tbl_name.
		    String query = "select DISTINCT tbl_name from sqlite_master " + 
		            "where tbl_name = ?";

		    boolean tableExists = false;

		    Cursor cursor = agendaDb.rawQuery(query, new String[] { String.valueOf(tableName) });

		    if (cursor != null) {
		        if (cursor.getCount() > 0) {
		            tableExists = true; 
		            cursor.close();
		        }         
		        cursor.close();
		    }

		    return tableExists;
		}
		
		/**
		 * Removes planner_event rows whose event no longer exists in the event table; returns the
		 * count, or 0 after any exception such as a missing table.
		 */
		public static int deleteOrphanEvents(Context c, SQLiteDatabase agendaDb) {
			int result = 0;

			try {
				result = agendaDb.delete("planner_event",
                    "event_id not in (select id from event)", null);
			} catch (Exception e) {
				AppLog.debug("PlannerActivityProvider",
						"Deleting events, SQL error. Exc.msg:" + e.getMessage());
				return 0;
			}

			AppLog.info("PlannerActivityProvider",
					"Events has been deleted, number of deleted events: "
							+ result);

			return result;
		}
	
		/**
		 * Returns a list of days for scheduled events, basing on the favorite event ids;
		 * an event without its own start time uses its session's date
		 * 
		 * @param sFavId
		 *            id passed to <code>eventPrefsName</code> to get favorite events
		 */
		public static ArrayList<String> getEventDays(Context c, int conferenceId,
				int sFavId, SQLiteDatabase agendaDb) {

		    ArrayList<String> days = new ArrayList<String>();
		    
	        String[] params = { String.valueOf(conferenceId) }; // for congress id param in where clause

		    // Selects both the event's own date and its session's start date, so an event without
		    // a start time can fall back on the session's date.
		    String sql = "select distinct date(e.start_time) as date, date(ts.start_time) as session_date from event e "
		            + "join tsession ts on (ts.id = e.session_id) "
		    		+ "join agenda a on (a.session_id = ts.id) "
		            + "join conference c on (c.id = a.conference_id) "
		            + "where e.id in " + toSqlIdList(getEventFavorites(sFavId, c))
		            + " and congress_id = ? order by date asc ";

		    AppLog.info("PlannerActivityProvider", "QUERY 1 = " + sql);

		    Cursor cur = agendaDb.rawQuery(sql, params);

		    if (cur.getCount() == 0) {
		        cur.close();
		        return null;
		    }

		    if (cur.getCount() != 0) {
		        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
		        	//Avoiding duplicates
		        	String e = cur.getString(0);
		        	
		        	// The fallback is applied row by row, only when the event's own date is null.
		        	if (e == null) {
		        		e = cur.getString(1);
		        	}
		        	// binarySearch needs a sorted list, so the list is re-sorted after each
		        	// insert; a date already present, or a null one, is skipped. Two events on the
		        	// same day therefore give one entry.
		        	if (e !=null && Collections.binarySearch(days, e)<0) {
		        		days.add(e);
		        		Collections.sort(days);
		        	}
		        	
		        }
		    }

		    AppLog.info("PlannerActivityProvider", "Got " + days.size()
		            + " unique days of scheduled events " + sFavId);

		    cur.close();

		    return days;
		}
		
		/**
		 * Returns a sorted list of days of B2Match meetings,
		 * or <code>null</code> if B2Match is not enabled or has no session groups
		 */
		public static ArrayList<String> getB2MatchDays(Context c, int congressId, CurrentCongress cc) {
			// days stays null unless B2Match is enabled and the response has session groups; with
			// groups but no usable meetings, an empty list is returned.
			ArrayList<String> days = null;
			
			try {
			    Congress o = cc.getCongress();
	    
			    if (o.getParams()!=null && o.getParams().containsKey("b2match") 
			    		&& o.getParams().get("b2match").equals("true")
			    		&& CongressPrefs.isMatchDontAsk(c, o.getName())) {
	
			    	String ccName = o.getName();
			    	
			        String strText = B2MatchFileStore.getInstance().loadConfig(c, ccName);		
			        
			    	JsonReader reader = new JsonReader(new StringReader(strText));
			        reader.setLenient(true);			    	
				    Gson gson = new Gson();
			        B2MatchResponse resp = gson.fromJson(reader, B2MatchResponse.class);			        
			        
					Map<String,SessionGroup> sgs = resp.getSession_groups();
					
					if (sgs!=null) {
						days = new ArrayList<String>();
						
						// Only begin prefixes shaped as four, two and two digits joined by dashes
						// are kept, so a malformed text never becomes a day.
						Pattern pDate = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
							
						Set<String> keys = sgs.keySet();
						
						if (keys!=null) {
							for (String key : keys) {
								SessionGroup sg = sgs.get(key);
								
								Session[] sessios = sg.getSessions();
								
								if (sessios!=null) {
									for (Session session : sessios) {
										Meeting[] meetings = session.getMeetings();
										
										if (meetings!=null) {
											for (Meeting m : meetings) {
												String begin = m.getBegin();
												
												if (begin!=null && begin.length() >= 10) {
												    String sBegin = begin.substring(0, 10);
													
										    		// Same sorted-insert rule as getEventDays: sorting
										    		// after each add keeps binarySearch valid and keeps
										    		// duplicates out.
										    		if (pDate.matcher(sBegin).matches() && Collections.binarySearch(days, sBegin)<0) {
										    			days.add(sBegin);
										    			Collections.sort(days);
										    		}	
												}
												
											}
										}
									}
								}
							}
						}
					}
			    }
			} catch (Exception e) {
				// Errors in loading or parsing are logged, and whatever days were collected before
				// the failure are still returned.
				AppLog.debug("PlannerActivityProvider", "B2Match meetings not read: " + e);
			}

			return days;
		}

}
