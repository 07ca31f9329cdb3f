/*
 * Runs SQL lookups for exhibitions, stands and institutions on an open database handle that the
 * caller passes in and keeps owning; each method closes only its own cursor. getExhibitions builds
 * an Exhibition per row and calls getExhibitionPlaces for each one, so it runs one query plus one
 * more per exhibition. The list methods return null rather than an empty list when no rows match.
 * isVotableExhibition instead asks the master server for the current congress and reads one of its
 * parameters.
 */
package pl.bramevex.myconf.exhibition;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.congress3.Congress;
import pl.bramevex.myconf.congress3.CongressParser;

public class ExhibitionQueries {

    /**
     * Uses the cursor's row count, so the result is true as soon as at least one exhibition has
     * the given congress_id.
     */
    public static boolean hasExhibitions(Context context, int id, SQLiteDatabase database) {
        Boolean hasExhibitions = false;
        // The id is bound as a query argument rather than joined into the SQL text.
        String[] selectionArgs = new String[]{ String.valueOf(id) };
        String query = "";
        Cursor cursor = null;

        query = "select e.id from exhibition e where e.congress_id = ?";

        AppLog.info("ExhibitionActivityProvider", "QUERY = " + query);
        cursor = database.rawQuery(query, selectionArgs);

        if (cursor.getCount() > 0) {
            hasExhibitions = true;
        }
        AppLog.info("ExhibitionActivityProvider", "Got exhibitions " + hasExhibitions.toString());

        cursor.close();
        return hasExhibitions;
    }
	
	public static ArrayList<Exhibition> getExhibitions(Context context, int id, SQLiteDatabase database) {
        ArrayList<Exhibition> exhibitions = new ArrayList<Exhibition>();
        String[] selectionArgs = new String[]{ String.valueOf(id) };
        String query = "";
        Cursor cursor = null;


        // The left outer join keeps exhibitions that have no description row; their name and
        // description come back null. Ordering by longname puts those null names first, as SQLite
        // sorts NULL lowest.
        query = "select e.id, ce.longname, ce.description from exhibition e" +
        		" left outer join cedescription ce on (e.cedescription_id = ce.id)" +
        		" where e.congress_id = ? order by ce.longname";
        
        AppLog.info("ExhibitionActivityProvider", "QUERY = " + query);
        cursor = database.rawQuery(query, selectionArgs);
        
        // No matching rows gives null, so callers must check for null and not only for an empty
        // list.
        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }
        else if(cursor.getCount() != 0){
            cursor.moveToFirst();

            // Stops either when the cursor is past the last row or when moveToNext fails after the
            // final row.
            while(true) {
                if(cursor.isAfterLast()) break;
                // Runs a nested place query on the same database while this cursor is still open.
                exhibitions.add(new Exhibition(cursor.getInt(0), cursor.getString(1), cursor.getString(2), getExhibitionPlaces(context, cursor.getInt(0), database)));
               
                if(!cursor.moveToNext()) break;
            }
        }
        
        AppLog.info("ExhibitionActivityProvider", "Got " + exhibitions.size() + " exhibitions ");
        cursor.close();
        return exhibitions;
    }

    private static ArrayList<ExhibitionPlace> getExhibitionPlaces(Context context, int id, SQLiteDatabase database){
        ArrayList<ExhibitionPlace> exhibitionPlaces = new ArrayList<ExhibitionPlace>();
        String[] selectionArgs = new String[]{ String.valueOf(id) };

        String query = "";
        Cursor cursor = null;

        // Places are tied to an exhibition through the exhibition's venueinfo_id. The image is
        // reached through the chain region, map and image_data, all left joined, so a break
        // anywhere in that chain leaves image_location null without dropping the place.
        query = "select p.name, p.description, i.image_location from place p" +
                " left outer join region r on (p.region_id = r.id)" +
                " left outer join map m on (r.map_id = m.id)" +
                " left outer join image_data i on (m.image_data_id = i.id)" +
                " where p.venueinfo_id in (select venueinfo_id from exhibition where id = ?) ";

        AppLog.info("ExhibitionActivityProvider", "QUERY = " + query);
        cursor = database.rawQuery(query, selectionArgs);

        // Returns null when there are no places, and that null becomes the Exhibition's places
        // value.
        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }
        else if(cursor.getCount() != 0){
            cursor.moveToFirst();

            while(true) {
                if(cursor.isAfterLast()) break;
                exhibitionPlaces.add(new ExhibitionPlace(cursor.getString(0), cursor.getString(1), cursor.getString(2)));

                if(!cursor.moveToNext()) break;
            }
        }

        AppLog.info("ExhibitionActivityProvider", "Got " + exhibitionPlaces.size() + " exhibition places ");
        cursor.close();
        return exhibitionPlaces;
    }

    public static ArrayList<String> getStandNumbers(Context context, SQLiteDatabase database) {
        ArrayList<String> standNumbers = new ArrayList<String>();
        String query = "";
        Cursor cursor = null;

        // Not filtered by congress; it returns every distinct stand number in the database.
        query = "select distinct s.stand_no from stand s";

        AppLog.info("ExhibitionActivityProvider", "QUERY = " + query);
        cursor = database.rawQuery(query, null);

        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }
        else if(cursor.getCount() != 0){
            cursor.moveToFirst();

            while(true) {
                if(cursor.isAfterLast()) break;
                standNumbers.add(cursor.getString(0));

                if(!cursor.moveToNext()) break;
            }
        }

        AppLog.info("ExhibitionActivityProvider", "Got " + standNumbers.size() + " stand numbers ");
        cursor.close();

        return standNumbers;
    }

    public static ArrayList<String> getStandNames(Context context, SQLiteDatabase database) {
        ArrayList<String> standNames = new ArrayList<String>();
        String query = "";
        Cursor cursor = null;

        // Not filtered by congress. DISTINCT keeps a single NULL if some stands have no name, and
        // getString returns it as a null entry.
        query = "select distinct s.name from stand s";

        AppLog.info("ExhibitionActivityProvider", "QUERY = " + query);
        cursor = database.rawQuery(query, null);

        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }
        else if(cursor.getCount() != 0){
            cursor.moveToFirst();

            while(true) {
                if(cursor.isAfterLast()) break;
                standNames.add(cursor.getString(0));

                if(!cursor.moveToNext()) break;
            }
        }

        AppLog.info("ExhibitionActivityProvider", "Got " + standNames.size() + " stand names ");
        cursor.close();

        return standNames;
    }

    public static ArrayList<String> getInstitutionNames(Context context, SQLiteDatabase database) {
        ArrayList<String> institutionNames = new ArrayList<String>();
        String query = "";
        Cursor cursor = null;

        // Lists every distinct institution longname in the database, with no congress filter.
        query = "select distinct i.longname from institution i";

        AppLog.info("ExhibitionActivityProvider", "QUERY = " + query);
        cursor = database.rawQuery(query, null);

        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }
        else if(cursor.getCount() != 0){
            cursor.moveToFirst();

            while(true) {
                if(cursor.isAfterLast()) break;
                institutionNames.add(cursor.getString(0));

                if(!cursor.moveToNext()) break;
            }
        }

        AppLog.info("ExhibitionActivityProvider", "Got " + institutionNames.size() + " institution longnames ");
        cursor.close();

        return institutionNames;
    }

    // Fetches the current congress from the server and checks its "votableExhibitions" id list
    public static boolean isVotableExhibition(int exhibition_id, CurrentCongress currentCongress, Context context) {
        // Rejects negative ids and missing arguments before making any server request.
        if (exhibition_id < 0 || context == null || currentCongress == null) {
            return false;
        }
        // The request path ends with the current congress's id; a null reply means no answer and
        // gives false.
        String message = CongressParser.requestFromMasterServer("/availableCon2/resources/entities.tcongresses/ids/" + currentCongress.getCongress().getId(), context);
        if (message == null) {
            return false;
        }
        List<Congress> congresses = null;
        Congress congress = null;
        try {
            congresses = CongressParser.parseCongresses(message, context, true);
            // Exactly one parsed congress is accepted; zero or several leave congress null, and so
            // does a parse exception.
            if (congresses.size() == 1) {
                congress = congresses.get(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (congress == null) {
            return false;
        }
        if (congress.getParams() != null && congress.getParams().get("votableExhibitions") != null) {
            String votesString = congress.getParams().get("votableExhibitions");
            // For example, "3,7,12" with exhibition_id 7 splits into "3", "7" and "12", and the
            // second entry matches, so the result is true. An entry with spaces such as " 7" fails
            // parseInt, is logged and skipped.
            String[] ids = votesString.split(",");
            if (ids.length > 0) {
                for (String id : ids) {
                    try {
                        if (exhibition_id == Integer.parseInt(id)) {
                            return true;
                        }
                    } catch (NumberFormatException e) {
                        AppLog.debug("ExhibitionActivityProvider", "Can't parse exhibition id");
                    }
                }
            }
        }
        return false;
    }
}
