package pl.bramevex.myconf.agenda.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.bramevex.myconf.TestCongress;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class AgendaProviderTest {

    @Test
    public void daysConferencesAndSessionsOfTheUsersConferences() {
        Context context = RuntimeEnvironment.getApplication();
        CurrentCongress congress = TestCongress.installRunning(context);
        int localId = congress.getCongress().getLocalId();
        String today = LocalDate.now().toString();
        String tomorrow = LocalDate.now().plusDays(1).toString();
        DatabaseHelper helper = DatabaseHelper.getInstance(context, congress.getCongress().getName());
        SQLiteDatabase db = helper.getDatabase();

        ArrayList<pl.bramevex.myconf.congress.Conference> tabs = CongressPrefs.loadUserConferences(context, congress.getCongressId());
        assertEquals(Arrays.asList(today, tomorrow), AgendaProvider.getCongressDays(context, localId, tabs, db));

        ArrayList<Venue> conferences = AgendaProvider.getConferencesOnDay(context, localId, tomorrow, tabs, db);
        assertEquals(2, conferences.size());
        assertEquals("EFA 2017", conferences.get(0).getName());
        assertEquals("Industry Forum", conferences.get(1).getName());

        Event2 session = AgendaProvider.getSessions(context, 1, today, localId, db).get(2);
        assertEquals("Asset Pricing I", session.getUrl());
        assertEquals("Aula A", session.getStatus());
        assertEquals("Dubois", session.getPartners().get(0).getFamilyName());
        assertEquals("Asset Pricing", session.getOptions().get(0).getName());
        helper.closeDatabase();
    }
}
