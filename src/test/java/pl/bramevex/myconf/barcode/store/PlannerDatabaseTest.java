/*
 * Checks the planner queries for the days and sessions of a user's favourites. Favourites are
 * stored under the congress id, while the schedule is read with the congress's local id from the
 * open database. Two presentations lose their own times, so their sessions' days must be used. The
 * favourites are stored in an unsorted order and share days, so the day lists must come back
 * sorted and without duplicates.
 */
package pl.bramevex.myconf.barcode.store;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.bramevex.myconf.TestCongress;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class PlannerDatabaseTest {

    @Test
    public void favouriteDaysAreSortedWithoutDuplicates() {
        Context context = RuntimeEnvironment.getApplication();
        CurrentCongress congress = TestCongress.installRunning(context);
        int localId = congress.getCongress().getLocalId();
        // Favourites are keyed by the congress id, which is a different value from the local id
        // used for schedule rows.
        int favKey = congress.getCongressId();
        String today = LocalDate.now().toString();
        String tomorrow = LocalDate.now().plusDays(1).toString();
        DatabaseHelper helper = DatabaseHelper.getInstance(context, congress.getCongress().getName());
        SQLiteDatabase db = helper.getDatabase();
        // presentations 7 (tomorrow) and 12 (today) have no times of their own: their sessions' days count
        db.execSQL("update event set start_time = null, end_time = null where id in (7, 12)");
        // The order is unsorted and several presentations fall on the same day, so the day queries
        // must sort and merge them.
        for (int eventId : new int[] {9, 7, 12, 1, 4}) {
            PlannerDatabase.storeEventFavorite(favKey, eventId, context);
        }
        // Favourite sessions count towards the scheduled days alongside the favourite
        // presentations.
        PlannerDatabase.storeSessionFavorite(favKey, 7, context);
        PlannerDatabase.storeSessionFavorite(favKey, 3, context);

        // Five presentations spread over two days give exactly two entries, today before tomorrow.
        assertEquals(Arrays.asList(today, tomorrow), PlannerDatabase.getEventDays(context, localId, favKey, db));
        assertEquals(Arrays.asList(today, tomorrow), PlannerDatabase.getScheduledDays(context, localId, favKey, db));
        // Four planner sessions fall on today's date for these favourites.
        assertEquals(4, PlannerDatabase.getPlannerSessions(context, localId, favKey, today, db, congress).size());
        // Releases the helper's connection that the queries above shared.
        helper.closeDatabase();
    }
}
