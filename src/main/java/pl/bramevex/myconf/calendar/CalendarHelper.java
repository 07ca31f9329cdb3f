/*
 * Wraps the Android calendar content provider with static methods that list calendars and insert,
 * update or delete single events. Every method catches its own exceptions, so callers learn of a
 * failure only through a null result or not at all. insertEvent checks the WRITE_CALENDAR
 * permission but not the API level; updateEvent and deleteEvent check the API level but not the
 * permission, so a refused permission shows up there only as a swallowed exception.
 */
package pl.bramevex.myconf.calendar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;

/*
 * A Calendar access helper
 */
public class CalendarHelper {

    /**
     * Queries calendar and returns existing calendars with their IDs names
     *
     * @return array of CalendarInfo on success, null otherwise
     */
    public static CalendarInfo[] queryCalendars(Context ctx) {
        CalendarInfo[] cals = null;
        try {

            // Only the row id and display name are read; the id is kept as a string in
            // CalendarInfo.
            String[] projection = {"_id", "calendar_displayName"};
            Uri calendarContent = Uri.parse("content://com.android.calendar/calendars");
            Cursor managedCursor = ctx.getContentResolver().query(calendarContent, projection, null, null, null);
            // No cursor or no rows leaves cals null, so callers get null both for an empty
            // calendar list and for a failed query, for example when calendar read access is not
            // granted.
            if (managedCursor != null && managedCursor.moveToFirst()) {

                // The array is sized from the row count, and the do-while fills one slot per row,
                // starting with the row that moveToFirst selected.
                cals = new CalendarInfo[managedCursor.getCount()];
                String calName;
                String calVal;
                int count = 0;
                int nameCol = managedCursor.getColumnIndex(projection[1]);
                int idCol = managedCursor.getColumnIndex(projection[0]);
                do {
                    calName = managedCursor.getString(nameCol);
                    calVal = managedCursor.getString(idCol);
                    cals[count++] = new CalendarInfo(calName, calVal);

                } while (managedCursor.moveToNext());

                managedCursor.close();

            }
        } catch (Exception e) {

            e.printStackTrace();
        }


        return cals;
    }

    /**
     * Inserts an event with given properties and a 15 mins reminder
     *
     * @return ID of inserted event on success, null otherwise
     */
    public static Long insertEvent(Context context, int calId, long begin, Long end, String title, String location, String description, String timezone) {

        Long eventId = null;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {

            try {
                ContentResolver cr = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.DTSTART, begin);

                // A null end leaves DTEND out, so the event is inserted without an end time.
                if (end != null) values.put(CalendarContract.Events.DTEND, end);

                values.put(CalendarContract.Events.TITLE, title);

                // A null location is left out of the insert.
                if (location != null) values.put(CalendarContract.Events.EVENT_LOCATION, location);

                values.put(CalendarContract.Events.DESCRIPTION, description);
                values.put(CalendarContract.Events.CALENDAR_ID, calId);
                values.put(CalendarContract.Events.EVENT_TIMEZONE, timezone);

                Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                // The new event's id is the last segment of the returned URI; the reminder below
                // needs it.
                eventId = Long.parseLong(uri.getLastPathSegment());

                // The reminder fires 15 minutes before the start, using the calendar's default
                // method. If inserting it fails, the event id is still returned.
                ContentValues reminders = new ContentValues();
                reminders.put(CalendarContract.Reminders.MINUTES, 15);
                reminders.put(CalendarContract.Reminders.EVENT_ID, eventId);
                reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_DEFAULT);

                cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);

            } catch (Exception e) {
            }
        }

        return eventId;
    }

    /**
     * Updates an event by a given ID
     */
    public static void updateEvent(Context context, long eventId, long begin, long end, String title, String location, String description, String timezone) {

        // Only the fields put here change; a null location keeps whatever location the event
        // already had.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                ContentResolver cr = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.DTSTART, begin);
                values.put(CalendarContract.Events.DTEND, end);
                values.put(CalendarContract.Events.TITLE, title);

                if (location != null) values.put(CalendarContract.Events.EVENT_LOCATION, location);

                values.put(CalendarContract.Events.DESCRIPTION, description);
                values.put(CalendarContract.Events.EVENT_TIMEZONE, timezone);

                Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);

                cr.update(uri, values, null, null);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Deletes an event by a given ID
     */
    public static void deleteEvent(Context context, long eventId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                ContentResolver cr = context.getContentResolver();
                Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
                cr.delete(uri, null, null);
            } catch (Exception e) {

            }
        }
    }
}
