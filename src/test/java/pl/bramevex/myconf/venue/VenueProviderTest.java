/*
 * Checks that the places of the installed running test congress keep their exhibition stands'
 * shapes through a Parcel round trip. It loads the venue's places from the congress database,
 * writes them into a Parcel as a typed list and reads a fresh list back through Place.CREATOR. It
 * then probes points on the second place's plan.
 */
package pl.bramevex.myconf.venue;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Parcel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.bramevex.myconf.TestCongress;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class VenueProviderTest {

    @Test
    public void standsOnAPlanAreFoundByTheirShapesAfterTheDialogIsRestored() {
        Context context = RuntimeEnvironment.getApplication();
        CurrentCongress congress = TestCongress.installRunning(context);
        DatabaseHelper helper = DatabaseHelper.getInstance(context, congress.getCongress().getName());
        SQLiteDatabase db = helper.getDatabase();
        ArrayList<Place> places = VenueProvider.queryPlaces(context,
                VenueProvider.queryVenue(context, congress.getCongress().getLocalId(), db).getId(), db);
        // The places are fully read before the database is closed, and every assertion below uses
        // only the copies rebuilt from the parcel.
        helper.closeDatabase();

        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(places);
        // The read position must go back to 0 first; otherwise createTypedArrayList would start
        // reading after the data just written.
        parcel.setDataPosition(0);
        ArrayList<Place> plans = parcel.createTypedArrayList(Place.CREATOR);
        parcel.recycle();

        assertEquals(4, plans.size());
        Place hall = plans.get(1);
        assertEquals("Exhibition Hall", hall.getName());
        assertEquals("Nordbank", standsAt(hall, 480, 100));
        assertEquals("Kraków FinTech Hub", standsAt(hall, 490, 310));
        assertEquals("Sovereign Bond Spreads", standsAt(hall, 600, 460));
        // A point that lies inside no stand's shape gives the empty string.
        assertEquals("", standsAt(hall, 10, 590));
    }

    private static String standsAt(Place place, int x, int y) {
        String names = "";
        for (ExhibitionStand stand : place.getStands()) {
            // Stands without a shape are skipped. The names of all stands containing the point are
            // joined in getStands order, so expecting a single name also asserts that no other
            // stand covers that point.
            if (stand.getShape() != null && stand.getShape().contains(new Point(x, y))) {
                names += stand.getName();
            }
        }
        return names;
    }
}
