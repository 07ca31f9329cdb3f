/*
 * Reads venue, place, stand and information data for a congress from a SQLite database through
 * parameterised raw queries, and turns each cursor row into a model object. Each method opens a
 * cursor, walks it from the first row to the last and closes it. When the main query matches
 * nothing, the list methods return null rather than an empty list, so callers must check for null.
 * queryPlaces runs a second query for each place that has a map id, to attach that place's
 * exhibition stands. None of the methods reads its Context parameter.
 */
package pl.bramevex.myconf.venue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.info.EventInfo;

public class VenueProvider {
	
	/**
	 * Returns the venue info linked to the congress through congress.venueinfo_id. When several
	 * rows match, ei ends up holding the last row read, and it stays null when no row matches.
	 */
	public static EventInfo queryVenue(Context ctx, int congress_id, SQLiteDatabase db) {
		EventInfo ei = null;
		
		final String query = "SELECT id, name, description, link from venueinfo where id in (select venueinfo_id from congress where id = ?)";
		 final String query_args[] = new String[] {
				 String.valueOf(congress_id)
		 };
		 
		 AppLog.info("VenueActivityProvider", "QUERY = " + query);
			
		 Cursor cursor = db.rawQuery(query, query_args);
		 if (cursor.getCount() == 0) {
			 cursor.close();
		 } else {
		 
			 if (cursor.getCount() != 0) {
				 cursor.moveToFirst();
				 while(!cursor.isAfterLast()) {
					 ei = new EventInfo(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
					 cursor.moveToNext(); 
				 }
			 }

			 cursor.close();
		 }
				
		 return ei;
	}
	
	/**
	 * Builds the places of one venue, ordered by lower-cased name. The where clause drops rows
	 * without an image location. A place whose region has no map is built with the two-argument
	 * constructor, which leaves mapId null, so no stand query runs for it.
	 */
	public static ArrayList<Place> queryPlaces(Context ctx, int venueinfo_id, SQLiteDatabase db) {
		ArrayList<Place> places = new ArrayList<Place>();
		
		final String query = "SELECT p.name, i.image_location, m.id " +
							 "from place p left outer join region r on (p.region_id = r.id) " +
							 "left outer join map m on (r.map_id = m.id) " +
							 "left outer join image_data i on (m.image_data_id = i.id) " +
							 "where p.venueinfo_id = ? " +
							 "and i.image_location is not null order by lower(p.name) asc";
		
		// Selects each stand on a region of the given map that has coordinates. Columns 0 to 4 are
		// the exhibition id, stand id, stand name, region id and coordinates, passed to
		// ExhibitionStand in that order.
		final String exhibition_query = "select es.exhibition_id, s.id, s.name, r.id, r.coordinates "
				+ "from exhibition_stand es " + "join stand s on(es.stand_id=s.id) "
				+ "join region r on (s.region_id=r.id) "
				+ "where r.map_id=? and r.coordinates is not null";
		 final String query_args[] = new String[] {
				 String.valueOf(venueinfo_id)
		 };
		 
		 AppLog.info("VenueActivityProvider", "QUERY = " + query);
		 
		 Cursor cursor = db.rawQuery(query, query_args);
		 if (cursor.getCount() == 0) {
			 cursor.close();
			 places = null;
		 } else {
			 if (cursor.getCount() != 0) {
				 cursor.moveToFirst();
				 while(!cursor.isAfterLast()) {
					 // Checks isNull so that a missing map id stays null instead of being read
					 // through getInt.
					 if (cursor.isNull(2)) {
						 places.add(new Place(cursor.getString(0), cursor.getString(1)));
					 } else {
						 places.add(new Place(cursor.getString(0), cursor.getString(1), cursor.getInt(2)));
					 }
					 cursor.moveToNext();
				 }
			 }
			 
			 cursor.close();
			 
			// Runs after the place cursor is closed and reuses the cursor variable for one stand
			// query per mapped place. A place with no matching stands keeps its current stands
			// value, which is null for a freshly built place.
			for (Place p : places) {
				if (p.getMapId() != null) {

					String[] mapId = { String.valueOf(p.getMapId()) };
					
					AppLog.info("VenueActivityProvider", "QUERY = " + exhibition_query);
					
					cursor = db.rawQuery(exhibition_query, mapId);
					
					if (cursor.getCount() == 0) {
						cursor.close();
					} else {
					
						if (cursor.getCount() != 0) {
							ArrayList<ExhibitionStand> exhibitionStands = new ArrayList<ExhibitionStand>();
							cursor.moveToFirst();
							while(!cursor.isAfterLast()) {
								exhibitionStands.add(new ExhibitionStand(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
										cursor.getInt(3), cursor.getString(4)));

								// moveToNext returns false once it moves past the last row, so
								// this break ends the loop at the same point isAfterLast would.
								if (!cursor.moveToNext()) break; 
							}
							
							p.setStands(exhibitionStands);
						}

						cursor.close();
					}
				}
			}
		 }
			
		 return places;
	}
	
	/**
	 * The query parameter is ignored. Items come from this congress's info rows whose infotype has
	 * other = 0. The left joins mean a missing information or location row gives null fields
	 * rather than dropping the item.
	 */
	public static ArrayList<InformationItem> queryInformation (Context ctx, String query, int congress_id, SQLiteDatabase db) {
		ArrayList<InformationItem> info_items = new ArrayList<InformationItem>();
		// the query argument is not used, general (non-other) information is always queried
		final String info_query = "select inf.name, inf.description, inf.link, l.map_url "
				+ "from info i "
				+ "left outer join information inf on (i.information_id = inf.id) "
				+ "left outer join location l on (i.location_id = l.id) "
				+ "join congress_info coi on (i.id = coi.info_id) "
				+ "where i.infotype_id in (select id from infotype where other = 0) "
				+ "and coi.congress_id = ? ";
		 final String query_args[] = new String[] {
				 String.valueOf(congress_id)
		 };
		 
		 AppLog.info("VenueActivityProvider", "QUERY = " + info_query);
			
		 Cursor cursor = db.rawQuery(info_query, query_args);
		 if (cursor.getCount() == 0) {
			 cursor.close();
			 info_items = null;
		 } else {
			 if (cursor.getCount() != 0) {
				 cursor.moveToFirst();
				 while(!cursor.isAfterLast()) {
					 info_items.add(new InformationItem(cursor.getString(0), cursor.getString(1), 
							 cursor.getString(2), cursor.getString(3)));
					 cursor.moveToNext();
				 }
			 }
	
			 cursor.close();
		 }
		 
		 return info_items;
	}
	
	/**
	 * Same row shape as queryInformation, but filtered to one infotype id. The type and the
	 * congress id bind to the two placeholders in that order.
	 */
	public static ArrayList<InformationItem> queryInformationByType(Context ctx, int type, int congress_id, SQLiteDatabase db) {
		ArrayList<InformationItem> info_items = new ArrayList<InformationItem>();
		final String query = "select inf.name, inf.description, inf.link, l.map_url "
				+ "from info i "
				+ "left outer join information inf on (i.information_id = inf.id) "
				+ "left outer join location l on (i.location_id = l.id) "
				+ "join congress_info coi on (i.id = coi.info_id) "
				+ "where i.infotype_id = ? "
				+ "and coi.congress_id = ?";
		 final String query_args[] = new String[] {
				 String.valueOf(type),
				 String.valueOf(congress_id)
		 };
		 
		 AppLog.info("VenueActivityProvider", "QUERY = " + query);
			
		 Cursor cursor = db.rawQuery(query, query_args);
		 if (cursor.getCount() == 0) {
			 cursor.close();
			 info_items = null;
		 } else {
			 if (cursor.getCount() != 0) {
				 cursor.moveToFirst();
				 while(!cursor.isAfterLast()) {
					 info_items.add(new InformationItem(cursor.getString(0), cursor.getString(1), 
							 cursor.getString(2), cursor.getString(3)));
					 cursor.moveToNext();
				 }
			 }
	
			 cursor.close();
		 }
		 
		 return info_items;
	}
	
	/**
	 * Lists each distinct infotype flagged other = 1 that has at least one info row for this
	 * congress, sorted by description. Each returned id can be passed as the type to
	 * queryInformationByType.
	 */
	public static ArrayList<InfoType> queryOtherInfoTypes(Context ctx, int congress_id, SQLiteDatabase db) {
		ArrayList<InfoType> info_types = new ArrayList<InfoType>();
		final String query = "select distinct inf.id, inf.description, inf.other "
				+ "from infotype inf join info i on (inf.id = i.infotype_id) "
				+ "join congress_info ci on (i.id = ci.info_id) "
				+ "where ci.congress_id = ? "
				+ "AND inf.other = 1 "
				+ "ORDER BY inf.description ASC";
		 final String query_args[] = new String[] {
				 String.valueOf(congress_id)
		 };
		 
		 AppLog.info("VenueActivityProvider", "QUERY = " + query);
			
		 Cursor cursor = db.rawQuery(query, query_args);
		 if (cursor.getCount() == 0) {
			 cursor.close();
			 info_types = null;
		 } else {
			 if (cursor.getCount() != 0) {
				 cursor.moveToFirst();
				 while(!cursor.isAfterLast()) {
					 info_types.add(new InfoType(cursor.getInt(0), cursor.getString(1), cursor.getInt(2)));
					 cursor.moveToNext();
				 }
			 }
	
			 cursor.close();
		 }
		 
		 return info_types;
	}

}
