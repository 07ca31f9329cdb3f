/*
 * Loads speakers and single people from the SQLite database. getSpeakers reads one row per
 * person-role or person-session link and merges rows with the same contact id into one Speaker,
 * using binary search over a list kept sorted by id. It collects role labels from string
 * resources, role descriptions or session chairing. getSpeaker reads one person's contact details
 * by contact id.
 */
package pl.bramevex.myconf.speakers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.common.AppLog;

public class SpeakerProvider {
    /**
     * Returns null when no person is linked to any event or session; otherwise each speaker
     * appears once, in ascending contact-id order rather than the query's family-name order.
     * Speakers are built without an email, and null is passed in its place.
     */
    public static ArrayList<Speaker> getSpeakers(Context context, SQLiteDatabase db) {
        StringBuilder queryStringBuilder = new StringBuilder();

        queryStringBuilder.append("select ");
        queryStringBuilder.append("p.contactinfo_id, ");
        queryStringBuilder.append(" i.image_location, ");
        queryStringBuilder.append("ci.name, ");
        queryStringBuilder.append("ci.familyname, ");
        queryStringBuilder.append("ci.phone, ");
        queryStringBuilder.append("ci.link, ");
        queryStringBuilder.append("pr.id, ");
        queryStringBuilder.append("pr.description, ");
        queryStringBuilder.append("sp.session_id ");
        queryStringBuilder.append("from contactinfo ci ");
        queryStringBuilder.append("join person p on (ci.id = p.contactinfo_id) ");
        queryStringBuilder.append("left outer join event_person ep on (ep.person_id = p.id) ");
        queryStringBuilder.append("left outer join personrole pr on (pr.id = ep.personrole_id) ");
        queryStringBuilder.append("left outer join image_data i on (p.photo_id = i.id) ");
        queryStringBuilder.append("left outer join session_person sp on (p.id = sp.person_id) ");
        // Only people with an event link or a session link pass this filter; people with neither
        // are dropped, even though the joins are outer.
        queryStringBuilder.append("where ep.event_id is not null or sp.session_id is not null ");
        queryStringBuilder.append("order by ci.familyname asc");

        String query = queryStringBuilder.toString();

        AppLog.info("SpeakersActivityProvider", "QUERY = " + query);
        String[] args = new String[]{};
        Cursor cursor = db.rawQuery(query, args);
        int resultsNumber = cursor.getCount();

        ArrayList<Speaker> speakers = null;

        if (resultsNumber == 0) {
            cursor.close();
        } else {
            speakers = new ArrayList<Speaker>();

            if (resultsNumber != 0) {
                cursor.moveToFirst();
                do {
                    if (cursor.isAfterLast()) {
                        break;
                    }

                    // Null names become empty strings, and other names are trimmed.
                    String firstName = (cursor.getString(2) != null)
                            ? cursor.getString(2).trim()
                            : "";
                    String lastName = (cursor.getString(3) != null)
                           ? cursor.getString(3).trim()
                           : "";
                    String phone = cursor.getString(4);
                    // The phone keeps only the text before the first line-break tag: for example,
                    // 123<br />456 becomes 123, while a phone without the tag is kept as is.
                    if (phone != null && phone.length() > 0) {
                        int firstTagIndex = phone.indexOf("<br />");
                        if (firstTagIndex > -1) {
                            phone = phone.substring(0, firstTagIndex);
                        }
                    }
                    // The id used for merging is p.contactinfo_id, not the person id.
                    Speaker currentSpeaker = new Speaker(cursor.getInt(0), firstName,
                            lastName,
                            cursor.getString(1),
                            null,
                            phone,
                            cursor.getString(5));

                   int comparisonResult;
                    boolean shouldAddNewSpeaker = false;
                    // the list is kept sorted by id, so a speaker with several rows is merged into one entry
                    comparisonResult = Collections.binarySearch(speakers, currentSpeaker, new Speaker.IdComparator());
                    // binarySearch returns minus the insertion point minus one when the id is
                    // missing. For example, with ids [3, 7] a search for 5 gives -2, so -2 + 1 =
                    // -1, and abs gives index 1, between 3 and 7.
                    if (comparisonResult < 0) {
                        comparisonResult = Math.abs(comparisonResult + 1);
                        shouldAddNewSpeaker = true;
                    } else {
                        // An existing entry takes over, so this row's roles are added to the
                        // speaker already in the list and the freshly built object is dropped.
                        currentSpeaker = speakers.get(comparisonResult);
                    }

                    // Role ids 1 and 2 map to localized author and speaker labels. Any other role
                    // id uses its description, and the role is skipped when that description is
                    // null.
                    if (!cursor.isNull(6)) {
                        if (cursor.getInt(6) == 1) {
                            currentSpeaker.addRole(context.getResources().getString(R.string.event_description_label_author));
                        } else if (cursor.getInt(6) == 2) {
                            currentSpeaker.addRole(context.getResources().getString(R.string.event_description_label_speaker));
                        } else if (!cursor.isNull(7)) {
                            currentSpeaker.addRole(cursor.getString(7));
                        }
                    }

                    // A session link on this row adds the label Chair, and the role set keeps it
                    // only once even across many session rows.
                    if (!cursor.isNull(8)) {
                        currentSpeaker.addRole("Chair");
                    }

                    // Inserting at the computed index after the roles are added keeps the list
                    // sorted for the next binary search.
                    if (shouldAddNewSpeaker) {
                        speakers.add(comparisonResult, currentSpeaker);
                    }

                } while (cursor.moveToNext());
            }

            AppLog.info("SpeakersActivityProvider", "Got " + speakers.size() + " people ");
            cursor.close();
        }

        return speakers;
    }

    /**
     * Looks up one person by contact id, the same id that Speaker entries carry, and returns null
     * when none matches. Only the first row is used, and it includes the email that getSpeakers
     * leaves out.
     */
    public static Person getSpeaker(Context context, int id, SQLiteDatabase db) {
        Person person = null;

        StringBuilder queryStringBuilder = new StringBuilder();
        queryStringBuilder.append("select ");
        queryStringBuilder.append("p.contactinfo_id, ");
        queryStringBuilder.append(" i.image_location, ");
        queryStringBuilder.append("ci.name, ");
        queryStringBuilder.append("ci.familyname, ");
        queryStringBuilder.append("ci.email, ");
        queryStringBuilder.append("ci.phone, ");
        queryStringBuilder.append("ci.link ");
        queryStringBuilder.append("from person p ");
        queryStringBuilder.append("left outer join contactinfo ci on (p.contactinfo_id = ci.id) ");
        queryStringBuilder.append("left outer join image_data i on (p.photo_id = i.id) ");
        queryStringBuilder.append("where ci.id = ?");

        String query = queryStringBuilder.toString();
        AppLog.info("SpeakersActivityProvider", "QUERY = " + query);

        String[] args = { String.valueOf(id) };
        Cursor cursor = db.rawQuery(query, args);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            person = new Person(cursor.getInt(0),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(1),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6));
        }
        cursor.close();

        return person;
    }
}
