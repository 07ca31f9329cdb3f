/*
 * Reads institutions, sponsorship and congress event data from an open SQLite database through raw
 * queries and turns the rows into model objects. getInstitution merges two queries into one
 * Institution, and getSponsoringInstitutions maps institution ids to names and logos.
 * getConferences and getExhibitions list a congress's conferences or exhibitions, and each one
 * queries that event's sponsors through a private helper while its own cursor is still open. Each
 * method closes its cursors before returning, and each returns null rather than an empty
 * collection when its main query finds no rows.
 */
package pl.bramevex.myconf.contacts;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Hashtable;

import pl.bramevex.myconf.common.AppLog;

public class InstitutionProvider {
    /**
     * Builds the Institution with the given id from two queries: first its additional information
     * entries, then its own row joined with logo and contact. Returns null when no institution row
     * matches, and in that case any information entries already read are discarded.
     */
    public static Institution getInstitution(int id, Context context, SQLiteDatabase db) {
        // The same single-argument array binds the id in both queries below.
        String[] args = new String[]{String.valueOf(id)};
        Institution institution = null;

        ArrayList<AdditionalInfo> additionalInfos = new ArrayList<>();

        // The subquery resolves the institution's info ids through institution_info, and the join
        // then picks the name, description and link of each linked information row.
        String query = "SELECT inf.name, inf.description, inf.link " +
                "from information inf " +
                "join info i on (inf.id = i.information_id) " +
                "where i.id in (select info_id from institution_info where institution_id = ?)";
        AppLog.info("getInstitution", "QUERY 1 = " + query);
        Cursor cursor = db.rawQuery(query, args);

        int resultsNumber = cursor.getCount();
        // With no matching rows the list is replaced by null, so Institution.getInfos returns null
        // rather than an empty list for institutions without extra entries.
        if (resultsNumber != 0) {
            cursor.moveToFirst();
            // moveToFirst followed by a do/while on moveToNext visits each row once; the
            // isAfterLast check only ends the loop early if the cursor is already past the end.
            do{
                if (cursor.isAfterLast()) {
                    break;
                }
                String currentName = cursor.getString(0);
                String currentDescription = cursor.getString(1);
                String currentLink = cursor.getString(2);

                AdditionalInfo currentAdditionalInfo = new AdditionalInfo(currentName, currentDescription, currentLink);
                additionalInfos.add(currentAdditionalInfo);
            } while (cursor.moveToNext());
        } else {
            additionalInfos = null;
        }
        cursor.close();

      // The left outer joins keep the institution row even without a logo or a contact, and the
      // missing columns then read as null.
      query = "select im.image_location, " +
              "i.longname, " +
              "i.description, " +
              "i.link, " +
              "c.name, " +
              "c.familyname, " +
              "c.email, " +
              "c.phone, " +
              "c.link, " +
              "c.id " +
              "from institution i " +
              "left outer join image_data im on (i.logo_id  = im.id) " +
              "left outer join contactinfo c on (i.contactinfo_id = c.id) " +
              "where i.id = ?";
        AppLog.info("getInstitution", "QUERY 2 = " + query);
        cursor = db.rawQuery(query, args);

        resultsNumber = cursor.getCount();
        if (resultsNumber == 0) {
            cursor.close();
        } else {
            cursor.moveToFirst();
            ContactInfo contactInfo;
            // Column 9 is the contact id, which is null when no contactinfo row joined, so no
            // ContactInfo is built instead of one with only null fields; columns 4 to 8 feed name,
            // family name, email, phone and link.
            if (cursor.isNull(9)) {
                contactInfo = null;
            } else {
                contactInfo = new ContactInfo(cursor.getString(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getString(7),
                        cursor.getString(8));
            }

           // Only the first row of the cursor is read and any further rows are ignored.
           institution = new Institution(
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    additionalInfos,
                    contactInfo);

            cursor.close();
        }

        return institution;
    }

    /**
     * Maps each institution id to a SponsorName built from its name and logo image location,
     * reading every row of the institution table; the logo location is null when logo_id matches
     * no image. Returns null when the table is empty. A repeated id would replace the earlier
     * entry, because Hashtable.put overwrites.
     */
    public static Hashtable<Integer, SponsorName> getSponsoringInstitutions(Context context, SQLiteDatabase db) {
        Hashtable<Integer, SponsorName> sponsoringInstitutions = null;
        sponsoringInstitutions = new Hashtable<>();
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT ");
        queryBuilder.append(" inst.id, ");
        queryBuilder.append(" inst.name, ");
        queryBuilder.append("image_location ");
        queryBuilder.append("FROM institution inst ");
        queryBuilder.append(" LEFT OUTER JOIN image_data img on (inst.logo_id = img.id)");

        String query = queryBuilder.toString();

        AppLog.info("SponsorsActivityProvider", "QUERY = " + query);

        Cursor cursor = db.rawQuery(query, null);

        int resultsNumber = cursor.getCount();

        if (resultsNumber == 0) {
            cursor.close();
            sponsoringInstitutions = null;
        } else {

            if (resultsNumber != 0) {
                cursor.moveToFirst();
                do {
                    if (cursor.isAfterLast()) {
                        break;
                    }

                    // Column 0 is the key, while columns 1 and 2 give the name and the image
                    // location.
                    sponsoringInstitutions.put(cursor.getInt(0), new SponsorName(cursor.getString(1), cursor.getString(2)));
                    AppLog.info("SponsorsActivityProvider", String.valueOf(cursor.getInt(0)));
                    AppLog.info("SponsorsActivityProvider", String.valueOf(cursor.getString(1)));
                    AppLog.info("SponsorsActivityProvider", String.valueOf(cursor.getString(2)));

                } while (cursor.moveToNext());
            }

            // The logged size counts distinct keys, which can be fewer than the rows read if ids
            // repeat.
            AppLog.info("SponsorsActivityProvider", "Got " + sponsoringInstitutions.size() + " sponsoring institutions");
            cursor.close();
        }

        return sponsoringInstitutions;
    }

    // Sponsors for Exhibition or Conference -> array
    private static ArrayList<Sponsor> getExhibitionSponsors(Context context, int cedescriptionId, SQLiteDatabase db) {
        // Returns the sponsors attached to one cedescription id as Sponsor objects, or null when
        // there are none. getExhibitions calls it once for each exhibition, passing that
        // exhibition's cedescription id.
        ArrayList<Sponsor> conferenceSponsors = new ArrayList<Sponsor>();

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select s.institution_id, ");
        queryBuilder.append("st.description ");
        queryBuilder.append("from sponsor s ");
        queryBuilder.append("left outer join sponsortype st on (s.sponsortype_id = st.id) ");
        // The institution join only supplies i.name for sorting. The outer joins keep sponsors
        // that lack a type or an institution row, and their description or name then read as null.
        queryBuilder.append("left outer join institution i on (s.institution_id = i.id) ");
        queryBuilder.append("where s.cedescription_id = ? ");
        // Rows come ordered by sortorder_id and then by institution name ignoring case, and the
        // list keeps that order; for example, two sponsors with equal sortorder named beta and
        // Alpha come out as Alpha, beta.
        String QUERY_SORT_BY_SORT_ORDER = "order by s.sortorder_id, i.name COLLATE NOCASE";

        String query = queryBuilder.toString()
                + QUERY_SORT_BY_SORT_ORDER;
        String[] args = {String.valueOf(cedescriptionId)};

        // The timing covers only the rawQuery call and is written to the log below together with
        // the sponsor count.
        long timeStart = System.currentTimeMillis();
        AppLog.info("SponsorsActivityProvider", "QUERY = " + query);
        Cursor cursor = db.rawQuery(query, args);
        long timeFinish = System.currentTimeMillis();
        long timeDiff = timeFinish - timeStart;

        int resultsNumber = cursor.getCount();
        if (resultsNumber == 0) {
            cursor.close();
            conferenceSponsors = null;
        } else {
            if (resultsNumber != 0) {
                cursor.moveToFirst();
                do {
                    if (cursor.isAfterLast()) {
                        break;
                    }

                    // The Sponsor's id is the institution id, and its name is the sponsor type's
                    // description rather than the institution name; it is null when no sponsortype
                    // row joined.
                    conferenceSponsors.add(new Sponsor(cursor.getInt(0), cursor.getString(1)));
                } while (cursor.moveToNext());
            }
            AppLog.info("SponsorsActivityProvider", "Got " + conferenceSponsors.size() + " sponsors of conference_id " + cedescriptionId);
            AppLog.info("SponsorsActivityProvider", "TIME, getConferenceSponsors = " + timeDiff + "ms");
            cursor.close();
        }

        return conferenceSponsors;
    }

    /**
     * Runs the same query and returns the same result shape as getExhibitionSponsors: the sponsors
     * of a cedescription id in sort order, or null when there are none. getConferences calls it
     * once for each conference.
     */
    private static ArrayList<Sponsor> getCedescriptionSponsors(Context context, int cedescriptionId, SQLiteDatabase db) {
        ArrayList<Sponsor> cedescriptionSponsors = new ArrayList<Sponsor>();

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select s.institution_id, ");
        queryBuilder.append("st.description ");
        queryBuilder.append("from sponsor s ");
        queryBuilder.append("left outer join sponsortype st on (s.sponsortype_id = st.id) ");
        queryBuilder.append("left outer join institution i on (s.institution_id = i.id) ");
        queryBuilder.append("where s.cedescription_id = ? ");
        String QUERY_SORT_BY_SORT_ORDER = "order by s.sortorder_id, i.name COLLATE NOCASE";

        String query = queryBuilder.toString()
                + QUERY_SORT_BY_SORT_ORDER;
        String[] args = {String.valueOf(cedescriptionId)};

        long timeStart = System.currentTimeMillis();
        AppLog.info("SponsorsActivityProvider", "QUERY = " + query);
        Cursor cursor = db.rawQuery(query, args);
        long timeFinish = System.currentTimeMillis();
        long timeDiff = timeFinish - timeStart;

        int resultsNumber = cursor.getCount();
        if (resultsNumber == 0) {
            cursor.close();
            cedescriptionSponsors = null;
        } else {
            if (resultsNumber != 0) {
                cursor.moveToFirst();
                do {
                    if (cursor.isAfterLast()) {
                        break;
                    }

                    cedescriptionSponsors.add(new Sponsor(cursor.getInt(0), cursor.getString(1)));
                } while (cursor.moveToNext());
            }
            AppLog.info("SponsorsActivityProvider", "Got " + cedescriptionSponsors.size() + " sponsors of cedescription_id " + cedescriptionId);
            AppLog.info("SponsorsActivityProvider", "TIME, getConferenceSponsors = " + timeDiff + "ms");
            cursor.close();
        }

        return cedescriptionSponsors;
    }

    // Name and sponsors of Conferences -> arraylist
    public static ArrayList<Conference> getConferences(Context context, int congressId, SQLiteDatabase db) {
        // Lists the conferences of one congress with their names and sponsors. Column 0 is the
        // cedescription id, used to look up sponsors, while column 1, the conference id, becomes
        // the Conference id. Returns null when the congress has no conferences, but an empty list
        // when it has some and none of them has a sponsor.
        ArrayList<Conference> conferencesOfCongress = new ArrayList<Conference>();

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select ce.id, ");
        queryBuilder.append("c.id, ");
        queryBuilder.append("ce.name ");
        queryBuilder.append("from conference c ");
        queryBuilder.append("join cedescription ce on (c.cedescription_id = ce.id) ");
        queryBuilder.append("where c.congress_id = ?");

        String query = queryBuilder.toString();
        String[] args = { String.valueOf(congressId) };

        AppLog.info("SponsorsActivityProvider", "QUERY = " + query);
        Cursor cursor = db.rawQuery(query, args);

        int resultsNumber = cursor.getCount();
        if (resultsNumber == 0) {
            cursor.close();
            conferencesOfCongress = null;
        } else {
            if (resultsNumber != 0) {
                cursor.moveToFirst();
                do {
                    if (cursor.isAfterLast()) {
                        break;
                    }

                    // The helper opens and closes its own cursor while this one stays on the
                    // current row, so columns 1 and 2 are still read from the same conference
                    // after it returns.
                    ArrayList<Sponsor> currentConferenceSponsors = getCedescriptionSponsors(context, cursor.getInt(0), db);

                    // A null result means the conference has no sponsor rows, so it is left out of
                    // the list entirely.
                    if (currentConferenceSponsors != null) {
                        if (currentConferenceSponsors.size() > 0) {
                            conferencesOfCongress.add(new Conference(cursor.getInt(1),
                                    cursor.getString(2),
                                    currentConferenceSponsors));
                        }
                    }
                } while (cursor.moveToNext());
            }
            AppLog.info("SponsorsActivityProvider", "Got " + conferencesOfCongress.size() + " conferences of congress_id " + congressId);
            cursor.close();
        }
        return conferencesOfCongress;
    }

    // Name and sponsors of Exhibitions -> arraylist
    public static ArrayList<Exhibition> getExhibitions(Context context, int congressId, SQLiteDatabase db) {
        // Lists the exhibitions of one congress in the same way as getConferences. The
        // cedescription id in column 0 drives the sponsor lookup, and the exhibition id in column
        // 1 becomes the Exhibition id. Returns null when the congress has no exhibitions, but an
        // empty list when none of them is sponsored.
        ArrayList<Exhibition> exhibitionsOfCongress = new ArrayList<Exhibition>();

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select ce.id, ");
        queryBuilder.append("e.id, ");
        queryBuilder.append("ce.name ");
        queryBuilder.append("from exhibition e ");
        queryBuilder.append("join cedescription ce on (e.cedescription_id = ce.id) ");
        queryBuilder.append("where e.congress_id = ?");

        String query = queryBuilder.toString();
        String[] args = { String.valueOf(congressId) };

        AppLog.info("SponsorsActivityProvider", "QUERY = " + query);
        Cursor cursor = db.rawQuery(query, args);

        int resultsNumber = cursor.getCount();
        if (resultsNumber == 0) {
            cursor.close();
            exhibitionsOfCongress = null;
        } else {
            if (resultsNumber != 0) {
                cursor.moveToFirst();
                do {
                    if (cursor.isAfterLast()) {
                        break;
                    }

                    // The sponsor lookup runs its own query while this cursor stays on the current
                    // exhibition row.
                    ArrayList<Sponsor> currentExhibitionSponsors = getExhibitionSponsors(context, cursor.getInt(0), db);

                    // Exhibitions without sponsors, for which the helper returns null, are not
                    // added.
                    if (currentExhibitionSponsors != null) {
                        if (currentExhibitionSponsors.size() > 0) {
                            exhibitionsOfCongress.add(new Exhibition(cursor.getInt(1),
                                    cursor.getString(2),
                                    currentExhibitionSponsors));
                        }
                    }
                } while (cursor.moveToNext());
            }
            AppLog.info("SponsorsActivityProvider", "Got " + exhibitionsOfCongress.size() + " exhibitions of congress_id " + congressId);
            cursor.close();
        }

        return exhibitionsOfCongress;
    }

}
