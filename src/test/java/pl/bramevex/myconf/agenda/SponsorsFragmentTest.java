/*
 * Checks the partners screen: an expandable list groups sponsors under each conference, then under
 * exhibitions, and lists only groups that have sponsors. Each child row shows the sponsor's level
 * and short name. Tapping a child opens the sponsor's page with the long name and an HTML
 * description in a WebView.
 */
package pl.bramevex.myconf.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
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
import pl.bramevex.myconf.activities.SponsorsSherlockFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class SponsorsFragmentTest {

    @Test
    public void sponsoredConferencesListTheirSponsorsAndATapShowsTheSponsor() {
        TestCongress.installRunning(RuntimeEnvironment.getApplication());
        SearchSherlockFragmentActivity host = Robolectric.buildActivity(SearchSherlockFragmentActivity.class).setup().get();
        // Drawer position 6 is the Partners entry.
        shadowOf((ListView) host.findViewById(R.id.left_drawer)).performItemClick(6); // Partners
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(SponsorsSherlockFragmentActivity.class.getName(), next.getComponent().getClassName());
        SponsorsSherlockFragmentActivity activity = Robolectric.buildActivity(SponsorsSherlockFragmentActivity.class, next).setup().get();
        final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.sponsorsexpandablelist);
        // The adapter arrives after loading, so the wait checks that it exists and has groups.
        TestCongress.waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();

        // conferences, then exhibitions; only those with sponsors
        assertEquals(3, adapter.getGroupCount());
        assertEquals("EFA 2017", groupName(list, 0));
        assertEquals("Doctoral Workshop", groupName(list, 1));
        assertEquals("Exhibition", groupName(list, 2));
        // The first conference has three sponsors; its first child is the gold-level Nordbank.
        assertEquals(3, adapter.getChildrenCount(0));
        // Passing a null convertView makes the adapter inflate a new row to read from.
        View child = adapter.getChildView(0, 0, false, null, list);
        assertEquals("GOLD SPONSOR", ((TextView) child.findViewById(R.id.spons_description)).getText().toString());
        assertEquals("Nordbank", ((TextView) child.findViewById(R.id.spons_name)).getText().toString());
        // The second group's first sponsor is of a different level, which shows that levels are
        // kept per conference.
        assertEquals("SILVER SPONSOR", ((TextView) adapter.getChildView(1, 0, false, null, list).findViewById(R.id.spons_description)).getText().toString());

        // performItemClick needs the flat position, so the packed position of group 0, child 0 is
        // converted first.
        list.performItemClick(child, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        final TextView longName = (TextView) activity.findViewById(R.id.sponsor_description_longname);
        TestCongress.waitFor(() -> longName != null && longName.getVisibility() == View.VISIBLE);
        assertEquals("Nordbank AG", longName.getText().toString());
        WebView description = (WebView) activity.findViewById(R.id.sponsor_description);
        // The description is loaded as HTML through loadDataWithBaseURL, so the check reads the
        // last data that was passed in.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("A European bank for corporate and retail clients."));
    }

    private static String groupName(ExpandableListView list, int group) {
        View view = list.getExpandableListAdapter().getGroupView(group, true, null, list);
        return ((TextView) view.findViewById(R.id.sponsors_group_name)).getText().toString();
    }
}
