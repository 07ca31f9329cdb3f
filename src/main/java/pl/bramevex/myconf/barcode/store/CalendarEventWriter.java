/*
 * Adds one event to the device calendar through CalendarHelper, using the first calendar it
 * returns and the device's default time zone id.
 */
package pl.bramevex.myconf.barcode.store;

import android.app.Activity;

import java.util.TimeZone;

import pl.bramevex.myconf.calendar.CalendarHelper;
import pl.bramevex.myconf.calendar.CalendarInfo;
import pl.bramevex.myconf.common.AppLog;

public class CalendarEventWriter {

    public static void addEvent(String title, String description, String location, Long startMs, Long endMs,
                                Activity activity) {
        CalendarInfo[] calendars = CalendarHelper.queryCalendars(activity);
        // Without any calendar the event is dropped with just a logged warning.
        if (calendars == null || calendars.length == 0) {
            AppLog.warning("CalendarEventWriter", "No device calendar for " + title);
            return;
        }
        // The calendar id is held as a string; parseInt throws NumberFormatException if it is not
        // numeric.
        CalendarHelper.insertEvent(activity, Integer.parseInt(calendars[0].getId()), startMs, endMs,
                title, location, description, TimeZone.getDefault().getID());
    }
}
