/*
 * Drives the search screen: it reaches the screen from the navigation drawer of another activity,
 * submits queries through the text box and search button, and checks the mixed result list. A
 * session title word yields SessionData rows and a family name yields Speaker rows. Tapping a
 * session replaces the result list with its description.
 */
package pl.bramevex.myconf.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.TestCongress;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivity;
import pl.bramevex.myconf.current.activity.SessionData;
import pl.bramevex.myconf.speakers.Speaker;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    @Test
    public void aTitleWordFindsTheSessionAndAFamilyNameThePerson() {
        TestCongress.installRunning(RuntimeEnvironment.getApplication());
        SpeakersSherlockFragmentActivity host = Robolectric.buildActivity(SpeakersSherlockFragmentActivity.class).setup().get();
        // Drawer position 1 is the Search entry; the click starts a new activity instead of
        // switching fragments.
        shadowOf((ListView) host.findViewById(R.id.left_drawer)).performItemClick(1); // Search
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(SearchSherlockFragmentActivity.class.getName(), next.getComponent().getClassName());
        // The search activity is built from the captured intent so that it receives any extras the
        // drawer put in.
        SearchSherlockFragmentActivity activity = Robolectric.buildActivity(SearchSherlockFragmentActivity.class, next).setup().get();
        final StickyListHeadersListView results = (StickyListHeadersListView) activity.findViewById(R.id.speakerslist);

        search(activity, "pricing");
        TestCongress.waitFor(() -> results.getAdapter().getCount() > 0);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Asset Pricing I", ((SessionData) results.getAdapter().getItem(0)).getName());

        // The lower-case query still finds "Dubois", so name matching ignores case.
        search(activity, "dubois");
        // Both searches return one row, so the wait checks the row's type rather than the count,
        // which would already hold before the new results arrive.
        TestCongress.waitFor(() -> results.getAdapter().getItem(0) instanceof Speaker);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Dubois", ((Speaker) results.getAdapter().getItem(0)).getLastName());

        search(activity, "pricing");
        TestCongress.waitFor(() -> results.getAdapter().getItem(0) instanceof SessionData);
        // The click goes to the wrapped plain ListView, because the sticky-header wrapper does not
        // take item clicks itself.
        results.getWrappedList().performItemClick(null, 0, 0);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.search_list_fragment) instanceof SessionDescriptionFragment);
        final TextView title = (TextView) activity.findViewById(R.id.session_description_title);
        TestCongress.waitFor(() -> title.getVisibility() == View.VISIBLE);
        assertEquals("Asset Pricing I", title.getText().toString());
    }

    /**
     * Types the query and presses the button; results arrive asynchronously, so callers wait on
     * the adapter.
     */
    private static void search(SearchSherlockFragmentActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.searchet)).setText(text);
        activity.findViewById(R.id.searchbt).performClick();
    }
}
