/*
 * Checks the people screen: it opens the screen from the drawer, checks which speakers are listed
 * and in what order, and narrows the list with the toolbar SearchView. It then opens a person's
 * page and follows one of that person's presentation buttons. The final step replaces the list
 * container with EventDescriptionFragment, which shows that presentation's title.
 */
package pl.bramevex.myconf.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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

@RunWith(RobolectricTestRunner.class)
public class SpeakersFragmentTest {

    @Test
    public void speakersAreFilteredAndThePersonPageOpensAPresentation() {
        TestCongress.installRunning(RuntimeEnvironment.getApplication());
        SearchSherlockFragmentActivity host = Robolectric.buildActivity(SearchSherlockFragmentActivity.class).setup().get();
        // Drawer position 5 is the Speakers entry.
        shadowOf((ListView) host.findViewById(R.id.left_drawer)).performItemClick(5); // Speakers
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(SpeakersSherlockFragmentActivity.class.getName(), next.getComponent().getClassName());
        SpeakersSherlockFragmentActivity activity = Robolectric.buildActivity(SpeakersSherlockFragmentActivity.class, next).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.speakerslist);
        // The adapter is set asynchronously and may still be null at first.
        TestCongress.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // everyone with a presentation or a session, by family name; Schmidt has neither
        assertEquals(6, list.getAdapter().getCount());
        // Sorting is by family name, so Dubois comes first.
        assertEquals("Marc Dubois", name(list, 0));

        MenuItem filter = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_filter_people);
        // The action view must be expanded before setQuery, and the second argument submits the
        // query.
        filter.expandActionView();
        ((SearchView) MenuItemCompat.getActionView(filter)).setQuery("kowal", true);
        // "kowal" matches "Kowalska" as a lower-case prefix, leaving a single row.
        TestCongress.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Anna Kowalska", name(list, 0));

        // Tapping the row opens the person page, which fills the events container with one button
        // per presentation.
        shadowOf(list).performItemClick(0);
        final LinearLayout events = (LinearLayout) activity.findViewById(R.id.speaker_events_container);
        TestCongress.waitFor(() -> events != null && events.getChildCount() > 0);
        assertEquals("Anna Kowalska", ((TextView) activity.findViewById(R.id.speaker_description_name)).getText().toString());
        // Anna Kowalska has four presentations, each a Button whose label is the presentation
        // title.
        assertEquals(4, events.getChildCount());
        Button first = (Button) events.getChildAt(0);
        assertEquals("Bank Capital Requirements and Lending", first.getText().toString());

        // A button click opens the presentation in the speakers list container.
        first.performClick();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.speakers_list_fragment) instanceof EventDescriptionFragment);
        final TextView title = (TextView) activity.findViewById(R.id.event_description_title);
        TestCongress.waitFor(() -> title.getVisibility() == View.VISIBLE);
        assertEquals("Bank Capital Requirements and Lending", title.getText().toString());
    }

    /**
     * Asks the adapter to build the row afresh, so the name can be read even for rows that are not
     * laid out on screen.
     */
    private static String name(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.speaker_name)).getText().toString();
    }
}
