/*
 * Fakes the device calendar for Robolectric. install grants the calendar permissions and binds a
 * one-row cursor to the calendars URI. insertedEvents reads back the event inserts recorded by the
 * shadow content resolver.
 */
package pl.bramevex.myconf.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/** The device calendar for tests: Robolectric has no calendar provider, so its content resolver records what is written. */
public class TestCalendar {

    /** Gives the app the calendar permissions and one calendar, "Personal" with id 1. */
    public static void install(Context context) {
        shadowOf((Application) context.getApplicationContext())
                .grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Queries to the calendars URI now get OneCalendar, which holds id "1" and name
        // "Personal".
        shadowOf(context.getContentResolver()).setCursor(Uri.parse("content://com.android.calendar/calendars"),
                new OneCalendar());
    }

    /** The events inserted so far. */
    public static List<ContentValues> insertedEvents(Context context) {
        List<ContentValues> events = new ArrayList<ContentValues>();
        for (ShadowContentResolver.InsertStatement insert : shadowOf(context.getContentResolver()).getInsertStatements()) {
            // Inserts to any URI other than the events URI are left out.
            if (CalendarContract.Events.CONTENT_URI.equals(insert.getUri())) {
                events.add(insert.getContentValues());
            }
        }
        return events;
    }

    /**
     * A one-row cursor. position starts before the first row, moveToNext succeeds once from there,
     * and every column other than _id reads as the calendar name.
     */
    private static class OneCalendar extends BaseCursor {
        private int position = -1;

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public boolean moveToFirst() {
            position = 0;
            return true;
        }

        @Override
        public boolean moveToNext() {
            // From -1 the first call gives 0 and true, and the next gives 1 and false.
            return ++position < 1;
        }

        @Override
        public int getColumnIndex(String column) {
            // Any column name other than _id maps to index 1.
            return "_id".equals(column) ? 0 : 1;
        }

        @Override
        public String getString(int column) {
            return column == 0 ? "1" : "Personal";
        }

        @Override
        public void close() {
        }
    }
}
