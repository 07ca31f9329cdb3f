/*
 * Helpers for dp-to-pixel conversion, the first and last millisecond of today, and relative time
 * text.
 */
package pl.bramevex.myconf.common;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.TypedValue;

import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    public static float dpToPx(float dp, Context context) {
        // Example: 16 dp on a display of density 2.0 gives 32.0 px, unrounded.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static Date startOfDay() {
        // Calendar.getInstance uses the default time zone, so today's bounds follow the device
        // settings.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date endOfDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        // 23:59:59.999 is the last millisecond before the next day.
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * A moment told relative to now, e.g. "5 minutes ago".
     */
    public static class RelativeTime {
        private Date date;

        public RelativeTime(Date date) {
            this.date = date;
        }

        @Override
        public String toString() {
            // The minimum resolution is one minute, so spans are never shown in seconds; the text
            // is recomputed against the clock on each toString call.
            return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS).toString();
        }
    }
}
