/*
 * Static SQLite lookups for one congress id. queryCongress reads the congress row with its logo
 * location, runs queryContact and queryInfos on the same database and bundles the three results
 * into a CongressInfo. queryConferences separately lists the congress's conferences as Venue
 * objects. The list methods return null rather than an empty list when no row matches, and each
 * normal return closes its cursor first.
 */
package pl.bramevex.myconf.congress2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pl.bramevex.myconf.agenda.data.Venue;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.contacts.ContactInfo;

public class CongressQuery {

    private static ArrayList<InfoItem> queryInfos(Context context, int congressId, SQLiteDatabase db) {
        ArrayList<InfoItem> infos = new ArrayList<InfoItem>();
        String cId = String.valueOf(congressId);
        String[] selectionArgs = new String[] { cId };


        // Here alias i is the info table and info is the information table. The left outer join
        // keeps info rows that have no information row, so name, description and link can come
        // back null. Only info types whose other column equals 2 are selected.
        String SQL_INFOS_QUERY  = "select info.name, info.description, info.link, it.description " +
                                  "from info i join infotype it on (i.infotype_id = it.id) " +
                                       "left outer join information info on (i.information_id = info.id) " +
                                       "join congress_info ci on (i.id = ci.info_id) " +
                                  "where ci.congress_id = ? AND it.other = 2";

        AppLog.info("CongressAcrivityProvider", "QUERY = " + SQL_INFOS_QUERY);

        Cursor infoCursor = db.rawQuery(SQL_INFOS_QUERY, selectionArgs);

            // each item from Info list
            if (infoCursor.getCount() != 0) {
                infoCursor.moveToFirst();
                while (!infoCursor.isAfterLast()) {
                    // The columns map to InfoItem in this order: type description, name,
                    // description, link.
                    InfoItem item = new InfoItem(infoCursor.getString(3), infoCursor.getString(0), infoCursor.getString(1), infoCursor.getString(2));
                    infos.add(item);
                    if (!infoCursor.moveToNext())
                        break;
                }
                infoCursor.close();
            } else {
                infoCursor.close();
                return null;
            }
        return infos;
    }

    private static ContactInfo queryContact(Context context, int congressId, SQLiteDatabase db) {
        ContactInfo contact = null;
        Cursor contactCursor;

        String cId = String.valueOf(congressId);
        String[] selectionArgs = new String[] { cId };

        String SQL_CONTACT_QUERY =  "select name, familyname, email, phone, link " +
                                    "from contactinfo where id in " +
                                        "(select contactinfo_id from congress where id = ?)";

        AppLog.info("CongressAcrivityProvider", "QUERY = " + SQL_CONTACT_QUERY);

        contactCursor = db.rawQuery(SQL_CONTACT_QUERY, selectionArgs);
        if (contactCursor.getCount() == 0) {
            contactCursor.close();
            return null;
        }
        // If more than one row comes back, only the first one becomes the ContactInfo.
        contactCursor.moveToFirst();

        contact = new ContactInfo(contactCursor.getString(0), contactCursor.getString(1), contactCursor.getString(2), contactCursor.getString(3), contactCursor.getString(4));
        contactCursor.close();
        return contact;

    }

    public static CongressInfo queryCongress(Context context, int congressId, SQLiteDatabase db) {
        Cursor congressCursor;
        CongressInfo congressInfo;

        final String SQL_CONGRESS_QUERY =   "select c.name, c.start_time, c.end_time, i.image_location " +
                                             "from congress c left outer join image_data i on (c.logo_id = i.id) " +
                                             "where c.id = ?";

        String cId = String.valueOf(congressId);
        String[] selectionArgs = new String[] { cId };

        AppLog.info("CongressAcrivityProvider", "QUERY = " + SQL_CONGRESS_QUERY);

        congressCursor = db.rawQuery(SQL_CONGRESS_QUERY, selectionArgs);

        if (congressCursor.getCount() == 0) {
            congressCursor.close();
            return null;
        }
        congressCursor.moveToFirst();
        // The contact and info queries run while this cursor is still open, and a null from either
        // is stored as is. Because of the left outer join, the logo is null when the congress has
        // no image_data row.
        congressInfo = new CongressInfo(congressCursor.getString(0), congressCursor.getString(1), congressCursor.getString(2), congressCursor.getString(3), queryContact(context, congressId, db), queryInfos(context, congressId, db));
        congressCursor.close();
        return congressInfo;
    }

    public static ArrayList<Venue> queryConferences(Context context, int congressId, SQLiteDatabase db) {
        Venue venueItem;
        Cursor venueCursor;
        ArrayList<Venue> conferences = new ArrayList<Venue>();

        // The join with agenda keeps only conferences that have at least one agenda row, and
        // distinct folds the duplicates those rows produce; a conference with three agenda rows
        // appears once.
        final String SQL_VENUE_QUERY =  "select distinct cd.longname, c.id from cedescription cd " +
                "join conference c on (cd.id = c.cedescription_id) " +
                "join agenda a on (c.id = a.conference_id) " +
                "where c.congress_id = ?";

        String cId = String.valueOf(congressId);
        String[] selectionArgs = new String[] { cId };

        AppLog.info("CongressAcrivityProvider", "QUERY = " + SQL_VENUE_QUERY);

        venueCursor = db.rawQuery(SQL_VENUE_QUERY, selectionArgs);

        if (venueCursor.getCount() != 0) {
            venueCursor.moveToFirst();
            while (!venueCursor.isAfterLast()) {
                // Venue takes the conference id first and its long name second, the reverse of the
                // selected column order.
                venueItem = new Venue(venueCursor.getInt(1), venueCursor.getString(0));
                conferences.add(venueItem);
                if (!venueCursor.moveToNext())
                    break;
            }
            venueCursor.close();
        } else {
            venueCursor.close();
            return null;
        }
        return conferences;
    }
}
