package pl.bramevex.myconf.exhibits.stand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.bramevex.myconf.TestCongress;
import pl.bramevex.myconf.barcode.store.PlannerDatabase;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class StandDataLoaderTest {

    @Test
    public void visitedStandsSearchAndVotingOfTheExhibitions() {
        Context context = RuntimeEnvironment.getApplication();
        CurrentCongress congress = TestCongress.installRunning(context);
        int localId = congress.getCongress().getLocalId();
        int favKey = congress.getCongressId();
        DatabaseHelper helper = DatabaseHelper.getInstance(context, congress.getCongress().getName());
        SQLiteDatabase db = helper.getDatabase();
        PlannerDatabase.storeExhibitionFavorite(favKey, 2, context);

        ArrayList<Exhibition> exhibitions = StandDataLoader.loadExhibitions(context, localId, db, favKey);
        assertEquals("Finance Technology Exhibition", exhibitions.get(0).getName());
        assertEquals("DataQuant", exhibitions.get(0).getStands().get(0).getName());
        assertTrue(exhibitions.get(0).getStands().get(0).isVisited());
        assertFalse(exhibitions.get(0).getStands().get(1).isVisited());

        ArrayList<Exhibition> visited = PlannerDatabase.getExhibitions(context, localId, db, favKey);
        assertEquals(1, visited.size());
        assertEquals(1, visited.get(0).getStands().size());

        ArrayList<Exhibition> found = StandDataLoader.searchExhibitions(context, localId, null, "A3", null, db, favKey);
        assertEquals(1, found.size());
        assertEquals("Kraków FinTech Hub", found.get(0).getStands().get(0).getName());

        assertTrue(StandDataLoader.isVotingAllowed(1, context, db));
        assertFalse(StandDataLoader.isVotingAllowed(2, context, db));
        helper.closeDatabase();
    }
}
