/*
 * Checks that SearchProvider finds people and sessions in the running congress's database when
 * queries pass through QueryNormalizer.normalize. Letter case and accents in the query do not stop
 * a match on accented names.
 */
package pl.bramevex.myconf.search;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.bramevex.myconf.TestCongress;
import pl.bramevex.myconf.common.QueryNormalizer;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.current.activity.SessionData;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.speakers.Speaker;

@RunWith(RobolectricTestRunner.class)
public class SearchProviderTest {

    @Test
    public void foldedQueriesFindAccentedNamesAndSessions() {
        Context context = RuntimeEnvironment.getApplication();
        CurrentCongress congress = TestCongress.installRunning(context);
        DatabaseHelper helper = DatabaseHelper.getInstance(context, congress.getCongress().getName());
        SQLiteDatabase db = helper.getDatabase();

        // An upper-case query without accents must still find the accented last name, and the
        // accented query finds it as well.
        ArrayList<Speaker> people = SearchProvider.searchPeople(context, db, QueryNormalizer.normalize("NOVAK"));
        assertEquals(1, people.size());
        assertEquals("Novák", people.get(0).getLastName());
        assertEquals("García", SearchProvider.searchPeople(context, db, QueryNormalizer.normalize("García")).get(0).getLastName());

        // Session search is scoped by the congress's local id, and the single term matches exactly
        // one session.
        ArrayList<SessionData> sessions = SearchProvider.searchSessions(context, congress.getCongress().getLocalId(),
                QueryNormalizer.normalize("stress"), 0, 10, db);
        assertEquals(1, sessions.size());
        assertEquals("Banking and Regulation", sessions.get(0).getName());
        helper.closeDatabase();
    }
}
