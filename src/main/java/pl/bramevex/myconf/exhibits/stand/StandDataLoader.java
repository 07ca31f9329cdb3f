/*
 * Reads exhibitions, their stands and single-stand details from the SQLite database passed in, and
 * builds Exhibition, Stand and StandDetails objects from them. loadExhibitions and
 * searchExhibitions follow the same path: they query a congress's exhibitions ordered by name,
 * then run one stand query per exhibition. Each stand is flagged as visited when its id is in the
 * user's favorite set from PlannerDatabase. loadStand gathers one stand's infos, people, contact,
 * map region and logo through separate queries keyed by the same stand id. isVotingAllowed reads a
 * JSON column to decide whether voting is permitted. All methods are static and take an already
 * open database.
 */
package pl.bramevex.myconf.exhibits.stand;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

import pl.bramevex.myconf.barcode.store.PlannerDatabase;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.contacts.AdditionalInfo;
import pl.bramevex.myconf.contacts.ContactInfo;

/**
 * This class is responsible for loading stands related data from database.
 */
public class StandDataLoader {

	/**
	 * Returns null when the congress has no exhibitions at all. Otherwise it returns every
	 * exhibition, each carrying its stand list, or null when it has no stands. Stands are ordered
	 * by name ignoring case, then by stand number.
	 */
	public static ArrayList<Exhibition> loadExhibitions(Context context, int congressId, SQLiteDatabase database, int userId)
	{
        ArrayList<Exhibition> exhibitions = new ArrayList<Exhibition>();

        Cursor exhibitionCursor;
        ArrayList<Stand> stands;

        String query = "select e.id, ce.longname from exhibition e left outer join cedescription ce on (e.cedescription_id = ce.id) where e.congress_id = ? order by ce.longname";
        String[] parameters = {String.valueOf(congressId)};

        AppLog.info("StandActivityProvider", "QUERY = " + query);
        exhibitionCursor = database.rawQuery(query, parameters);
        // An empty result yields null rather than an empty list, so callers must check for null
        // before iterating.
        if(exhibitionCursor.getCount() == 0) {
            exhibitionCursor.close();
            return null;
        }

        if(exhibitionCursor.getCount() != 0){
            exhibitionCursor.moveToFirst();
            while(!exhibitionCursor.isAfterLast()){
                exhibitions.add(new Exhibition(exhibitionCursor.getInt(0), exhibitionCursor.getString(1)));
                exhibitionCursor.moveToNext();
            }
        }

        AppLog.info("StandActivityProvider", "Got " + exhibitions.size() + " exhibitions ");
        exhibitionCursor.close();

        // Fetched once and reused for every exhibition; a stand whose id is a member of this set
        // gets its visited flag set.
        HashSet<Integer> favoritesSet =  PlannerDatabase.getExhibitionFavoriteSet(userId, context);

        for(Exhibition exhibition : exhibitions){

            Cursor standsCursor;
            String[] standsQueryParams = {String.valueOf(exhibition.getId())};


            // A fresh list for each exhibition, so no two exhibitions share a stand list.
            stands = new ArrayList<Stand>();

            String standsQuery = "SELECT s.id, s.name, i.image_location, s.stand_no from exhibition_stand es  join stand s on (es.stand_id = s.id) left outer join image_data i on (s.logo_id = i.id)  where es.exhibition_id = ? order by s.name collate nocase, s.stand_no";
            AppLog.info("StandActivityProvider", "QUERY = " + standsQuery);
            standsCursor = database.rawQuery(standsQuery, standsQueryParams);

            // An exhibition without stands keeps a null list rather than an empty one.
            if(standsCursor.getCount() == 0){
                standsCursor.close();
                stands = null;
            }

            if(standsCursor.getCount() != 0){
                standsCursor.moveToFirst();
                while(!standsCursor.isAfterLast()){
                    Stand stand = new Stand(standsCursor.getInt(0), standsCursor.getString(1), standsCursor.getString(2), standsCursor.getString(3));

                    // Visited mirrors favorite status: a stand is marked visited only when its id
                    // is in the favorite set.
                    if(!favoritesSet.contains(stand.getId()))
                    {
                        stand.setVisited(false);
                    }
                    else
                    {
                        stand.setVisited(true);
                    }
                    stands.add(stand);
                    standsCursor.moveToNext();
                }
            }

            exhibition.setStands(stands);
            standsCursor.close();
        }

		return exhibitions;
	}

    /**
     * Same shape as loadExhibitions, but each stand query is narrowed by optional substring
     * filters on stand name, stand number and institution name. Exhibitions left with no matching
     * stands are removed. Returns null only when the congress has no exhibitions; when the filters
     * match nothing anywhere, the result is an empty list.
     */
    public static ArrayList<Exhibition> searchExhibitions(Context context, int congressId, String searchName, String searchNo, String searchInst, SQLiteDatabase database, int userId)
    {
        ArrayList<Exhibition> exhibitions = new ArrayList<Exhibition>();

        Cursor exhibitionCursor;
        ArrayList<Stand> stands;

        String query = "select e.id, ce.longname from exhibition e left outer join cedescription ce on (e.cedescription_id = ce.id) where e.congress_id = ? order by ce.longname";
        String[] parameters = {String.valueOf(congressId)};

        AppLog.info("StandActivityProvider", "QUERY = " + query);
        exhibitionCursor = database.rawQuery(query, parameters);
        if(exhibitionCursor.getCount() == 0) {
            exhibitionCursor.close();
            return null;
        }

        if(exhibitionCursor.getCount() != 0){
            exhibitionCursor.moveToFirst();
            while(!exhibitionCursor.isAfterLast()){
                exhibitions.add(new Exhibition(exhibitionCursor.getInt(0), exhibitionCursor.getString(1)));
                exhibitionCursor.moveToNext();
            }
        }

        AppLog.info("StandActivityProvider", "Got " + exhibitions.size() + " exhibitions ");
        exhibitionCursor.close();

        HashSet<Integer> favSet =  PlannerDatabase.getExhibitionFavoriteSet(userId, context);


        for(Exhibition exhibition : exhibitions){

            Cursor standsCursor;
            stands = new ArrayList<Stand>();

            String dbTbls = "";
            String dbQuery = "";
            // Bound values go in placeholder order: the exhibition id first, then one pattern per
            // active filter in name, number, institution order. This matches the order in which
            // dbQuery gains its ? marks.
            ArrayList<String> queryParams = new ArrayList<String>();

            queryParams.add(String.valueOf(exhibition.getId()));


            // A filter counts as active only when it is non-blank after trimming, yet the
            // untrimmed text goes into the pattern. For example, searchName " ab" gives "% ab%",
            // so the leading space must match. Any % or _ the user typed also acts as a LIKE
            // wildcard.
            if(searchName != null && searchName.trim().length() > 0)
            {
                queryParams.add("%" + searchName + "%");
                dbQuery += " and s.name LIKE ? ";
            }

            if(searchNo != null && searchNo.trim().length() > 0)
            {
                queryParams.add("%" + searchNo + "%");
                dbQuery += " and s.stand_no LIKE ? ";
            }

            if(searchInst != null && searchInst.trim().length() > 0)
            {
                queryParams.add("%" + searchInst + "%");
                // The institution table is placed in the FROM list with a trailing comma, ahead of
                // the explicit joins. It is tied to the stand only through the WHERE condition on
                // institution_id.
                dbTbls += " institution inst, ";
                dbQuery += " and inst.id = s.institution_id " + "and inst.longname LIKE ? ";
            }

            String[] params = new String[queryParams.size()];
            queryParams.toArray(params);

            // Search text reaches SQL only through bound parameters; the concatenated pieces are
            // fixed fragments chosen by which filters are active. This query also joins exhibition
            // itself, unlike the one in loadExhibitions.
            String standsQuery = "SELECT s.id, s.name, i.image_location, s.stand_no from " + dbTbls + "exhibition e join exhibition_stand es on (e.id = es.exhibition_id) join stand s on (es.stand_id = s.id) left outer join image_data i on (s.logo_id = i.id)  where es.exhibition_id = ? " + dbQuery + " order by s.name collate nocase, s.stand_no";
            AppLog.info("StandActivityProvider", "QUERY = " + standsQuery);

            standsCursor = database.rawQuery(standsQuery, params);
            if(standsCursor.getCount() == 0){
                standsCursor.close();
                stands = null;
            }

            if(standsCursor.getCount() != 0){
                standsCursor.moveToFirst();
                while(!standsCursor.isAfterLast()){
                    Stand stand = new Stand(standsCursor.getInt(0), standsCursor.getString(1), standsCursor.getString(2), standsCursor.getString(3));

                    if(!favSet.contains(stand.getId()))
                    {
                        stand.setVisited(false);
                    }
                    else
                    {
                        stand.setVisited(true);
                    }
                    stands.add(stand);
                    standsCursor.moveToNext();
                }
            }

            AppLog.info("StandActivityProvider", "Got " + (stands != null ? stands.size() : 0) + " stands of congress_id " + congressId);
            exhibition.setStands(stands);
            standsCursor.close();
        }

        // Walks backwards so that removing index i does not shift indices still to be visited. For
        // example, with three exhibitions where 0 and 2 have null stands, removing 2 and then 0
        // leaves only the original 1.
        for(int i = exhibitions.size() - 1; i >= 0; i--)
        {
            if (exhibitions.get(i).getStands() == null)
            {
                exhibitions.remove(i);
            }
        }


        return exhibitions;
    }

	/**
	 * Builds a StandDetails from five side queries and one main query, all bound to the same
	 * parameters array holding the stand id. Each empty side result becomes null in the result.
	 * Only a missing stand row makes the method return null, and that row is checked last, after
	 * the other queries have run.
	 */
	public static StandDetails loadStand(int standId, Context context, SQLiteDatabase database)
	{
		Cursor infoCursor;
		String query1 = "SELECT inf.name, inf.description, inf.link from information inf join info i on (inf.id = i.information_id) where i.id in (select info_id from stand_info where stand_id = ?)";
		String[] parameters = {String.valueOf(standId)};
		ArrayList<AdditionalInfo> infos = new ArrayList<AdditionalInfo>();

		AppLog.info("StandActivityProvider", "QUERY 1 = " + query1);
		infoCursor = database.rawQuery(query1, parameters);
		// No rows means null infos, not an empty list.
		if(infoCursor.getCount() == 0) {
            infos = null;
		}
		else
		{
			infoCursor.moveToFirst();
			while(!infoCursor.isAfterLast()){
				AdditionalInfo additionalInfo = new AdditionalInfo(infoCursor.getString(0), infoCursor.getString(1), infoCursor.getString(2));
				infos.add(additionalInfo);
				infoCursor.moveToNext();
			}
		}

		infoCursor.close();

        Cursor personCursor;
        String query2 = "SELECT c.name, c.familyname from contactinfo c join person p on (p.contactinfo_id = c.id) where p.id in (select person_id from stand_person where stand_id  =  ?)";
        ArrayList<StandPerson> standPersons = new ArrayList<StandPerson>();

        AppLog.info("StandActivityProvider", "QUERY 2 = " + query2);
        personCursor = database.rawQuery(query2, parameters);
        if(personCursor.getCount() == 0) {
            // No linked persons gives null rather than an empty list.
            standPersons = null;
        }
        else
        {
            personCursor.moveToFirst();
            while(!personCursor.isAfterLast()){
                StandPerson standPerson = new StandPerson(personCursor.getString(0), personCursor.getString(1));
                standPersons.add(standPerson);
                personCursor.moveToNext();
            }
        }

        personCursor.close();

        ContactInfo standContact;
        Cursor contactCursor;
        String query3 = "select name, familyname, email, phone, link from contactinfo where id in (select contactinfo_id from stand where id = ?)";
        AppLog.info("StandActivityProvider", "QUERY 3 = " + query3);
        contactCursor = database.rawQuery(query3, parameters);
        // Only the first row is read; the contact is found through the stand's contactinfo_id.
        if(contactCursor.getCount() == 0) {
            standContact = null;
        }
        else
        {
            contactCursor.moveToFirst();
            standContact = new ContactInfo(contactCursor.getString(0), contactCursor.getString(1), contactCursor.getString(2),
                    contactCursor.getString(3), contactCursor.getString(4));
        }
        contactCursor.close();


        String mapLocation;
        String coordinates;
        Cursor mapCursor;
        String query4 = "select r.coordinates, i.image_location from region r join map m on (r.map_id = m.id) join image_data i on (m.image_data_id = i.id) where r.id in (select region_id from stand where id = ?)";

        AppLog.info("StandActivityProvider", "QUERY 4 = " + query4);
        mapCursor = database.rawQuery(query4, parameters);
        // Coordinates and the map image come from the stand's region and that region's map.
        // Without a match both stay null, and StandDetails then gets no shape.
        if(mapCursor.getCount() == 0) {
            mapLocation = null;
            coordinates = null;
        }
        else
        {
            mapCursor.moveToFirst();
            coordinates = mapCursor.getString(0);
            mapLocation = mapCursor.getString(1);
        }

        mapCursor.close();

        Cursor logoCursor;
        String query5 = "select image_location from image_data where id in (select logo_id from stand where id = ?)";
        String logoLocation;

        AppLog.info("StandActivityProvider", "QUERY 5 = " + query5);
        logoCursor = database.rawQuery(query5, parameters);
        if(logoCursor.getCount() == 0) {
            // A stand without a logo row yields a null logo location.
            logoLocation = null;
        }
        else
        {
            logoCursor.moveToFirst();
            logoLocation = logoCursor.getString(0);
        }

        logoCursor.close();

        String name;
        String description;
        String standNo;
        String detailsQuery = "select name, abstract, id, stand_no from stand where id = ?";
        Cursor detailsCursor;

        AppLog.info("StandActivityProvider", "QUERY 4 = " + detailsQuery);
        detailsCursor = database.rawQuery(detailsQuery, parameters);
        // The stand row itself is required; its absence discards all the side data gathered above.
        if(detailsCursor.getCount() == 0) {
            detailsCursor.close();
            return null;
        }

        detailsCursor.moveToFirst();
        name = detailsCursor.getString(0);
        description = detailsCursor.getString(1);
        standNo = detailsCursor.getString(3);

        detailsCursor.close();

        StandDetails stand = new StandDetails(logoLocation, name, description, infos, standPersons, standContact, mapLocation, coordinates, standNo);

		return stand;
	}

    /**
     * Voting is allowed only when an exhibition_extra row whose id equals the stand id holds JSON
     * with a "vote" object whose "allow" value is "1". For example, {"vote":{"allow":"1"}} gives
     * true, while {"vote":{"allow":"0"}} gives false. A missing row, missing keys, unparseable
     * JSON or any other exception all give false.
     */
    public static boolean isVotingAllowed(int standId, Context context, SQLiteDatabase database)
    {
        boolean result = true;

        try
        {
            Cursor extraInfoCursor;
            String query = "SELECT exh_e.extra_json from exhibition_extra exh_e where exh_e.id = ?";
            String[] parameters = {String.valueOf(standId)};

            AppLog.info("StandActivityProvider", "QUERY 1 = " + query);
            extraInfoCursor = database.rawQuery(query, parameters);
            if(extraInfoCursor.getCount() > 0)
            {
                extraInfoCursor.moveToFirst();
                String jsonString = extraInfoCursor.getString(0);
                // Closed before parsing, so a JSON failure below does not leave this cursor open.
                extraInfoCursor.close();

                JSONObject jsonObject = new JSONObject(jsonString);
                JSONObject votingJSONObject = jsonObject.getJSONObject("vote");

                if(votingJSONObject.getString("allow").equals("1"))
                {
                    result = true;
                }
                else
                {
                    result = false;
                }
            }
            else
            {
                extraInfoCursor.close();
                result = false;
            }
        }
        catch(Exception ex)
        {
            result = false;
        }


        return result;
    }

}
