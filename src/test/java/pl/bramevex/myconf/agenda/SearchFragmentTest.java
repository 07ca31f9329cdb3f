package pl.bramevex.myconf.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.TestCongress;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.current.activity.SessionData;
import pl.bramevex.myconf.speakers.Speaker;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    @Test
    public void aTitleWordFindsTheSessionAndAFamilyNameThePerson() {
        TestCongress.installRunning(RuntimeEnvironment.getApplication());
        SearchSherlockFragmentActivity activity = Robolectric.buildActivity(SearchSherlockFragmentActivity.class).setup().get();
        final StickyListHeadersListView results = (StickyListHeadersListView) activity.findViewById(R.id.speakerslist);

        search(activity, "pricing");
        TestCongress.waitFor(() -> results.getAdapter().getCount() > 0);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Asset Pricing I", ((SessionData) results.getAdapter().getItem(0)).getName());

        search(activity, "dubois");
        TestCongress.waitFor(() -> results.getAdapter().getItem(0) instanceof Speaker);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Dubois", ((Speaker) results.getAdapter().getItem(0)).getLastName());

        search(activity, "pricing");
        TestCongress.waitFor(() -> results.getAdapter().getItem(0) instanceof SessionData);
        results.getWrappedList().performItemClick(null, 0, 0);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.search_list_fragment) instanceof ConfirmationTarget);
    }

    private static void search(SearchSherlockFragmentActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.searchet)).setText(text);
        activity.findViewById(R.id.searchbt).performClick();
    }
}
