/*
 * Walks VenueSherlockFragmentActivity through its tabs, using the congress set up by
 * TestCongress.installRunning. On the venue tab it checks the title and opens the plans dialog,
 * checking the spinner of maps and a tap that opens the stands at a point. It waits for the loader
 * to add a third tab, the hotels tab, and checks its list. On the other-information tab, the first
 * type is clicked to open a VenueInfoTypeFragment. A second test saves state under a wide
 * landscape configuration and restores it in a narrow portrait one. Content loads in the
 * background, so steps wait on visibility or enabled state, and they idle the main looper after
 * clicks so that fragment transactions run.
 */
package pl.bramevex.myconf.activities;

import static pl.bramevex.myconf.TestCongress.visibleFragment;
import static pl.bramevex.myconf.TestCongress.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.TestCongress;
import pl.bramevex.myconf.agenda.VenueInfoFragment;
import pl.bramevex.myconf.agenda.VenueInfoTypeFragment;
import pl.bramevex.myconf.venue.Place;

@RunWith(RobolectricTestRunner.class)
public class VenueSherlockFragmentActivityTest {

    @Test
    public void eachTabAndThePlansReachTheirData() {
        Context context = RuntimeEnvironment.getApplication();
        TestCongress.installRunning(context);
        final VenueSherlockFragmentActivity activity = Robolectric.buildActivity(VenueSherlockFragmentActivity.class).setup().get();

        // Venue tab: the title, then the plans dialog with the venue's maps
        final View plansButton = activity.findViewById(R.id.venue_info_plans);
        // The button is polled until enabled before it is clicked, as the venue data loads
        // asynchronously.
        TestCongress.waitFor(() -> plansButton.isEnabled());
        assertEquals("Auditorium Maximum", ((TextView) activity.findViewById(R.id.venue_info_title)).getText().toString());
        plansButton.performClick();
        // Idling runs the pending transaction that shows the plans dialog, so it can then be found
        // by tag in the venue fragment's child manager.
        shadowOf(Looper.getMainLooper()).idle();
        final FragmentManager childManager = ((VenueInfoFragment) visibleFragment(activity)).getChildFragmentManager();
        final DialogFragment plans = (DialogFragment) childManager.findFragmentByTag("VenueMapsFragment");
        final Spinner spinner = (Spinner) plans.getDialog().findViewById(R.id.venue_plans_gallery);
        // The spinner is polled until visible before its adapter is read, since the maps load
        // asynchronously.
        TestCongress.waitFor(() -> spinner.getVisibility() == View.VISIBLE);
        assertEquals("Aula A", ((Place) spinner.getAdapter().getItem(0)).getName());
        assertEquals("Exhibition Hall", ((Place) spinner.getAdapter().getItem(1)).getName());

        // map 1 (800x600): nothing at (100,500), the Nordbank stand at (480,100)
        ImageView map = (ImageView) plans.getDialog().findViewById(R.id.venue_plans_wv);
        // Positions are given as fractions of the 800x600 picture; e.g. (100,500) becomes 0.125
        // and about 0.833, an empty spot that must open no stands dialog.
        tap(map, 100f / 800, 500f / 600);
        assertNull(childManager.findFragmentByTag("DialogStands"));
        tap(map, 480f / 800, 100f / 600);
        // A hit on a stand opens "DialogStands" in the same child manager, listing what is at that
        // point.
        DialogFragment stands = (DialogFragment) childManager.findFragmentByTag("DialogStands");
        ListView standList = (ListView) stands.getDialog().findViewById(R.id.selected_stand_lv);
        assertEquals(1, standList.getAdapter().getCount());
        // The expected value is a String, so this passes only if the adapter's item is that exact
        // String.
        assertEquals("1,1;Nordbank", standList.getAdapter().getItem(0));
        plans.dismiss();

        // Hotels tab: added by the loader as the congress has hotel information, lists the hotels
        final ActionBar bar = activity.getSupportActionBar();
        // The hotels tab is added later by the loader, so the test waits for three tabs before
        // selecting index 2.
        TestCongress.waitFor(() -> bar.getTabCount() == 3);
        bar.selectTab(bar.getTabAt(2));
        // Idling lets the tab switch attach its fragment before the hotels list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        final ListView hotels = (ListView) activity.findViewById(R.id.venuehotelslist);
        TestCongress.waitFor(() -> hotels.getVisibility() == View.VISIBLE);
        assertEquals(2, hotels.getAdapter().getCount());
        assertEquals("Hotel Copernicus", textOf(hotels.getAdapter().getView(0, null, hotels), R.id.venu_extra_info_name));

        // Other tab: the other information types, one of them opens its items
        bar.selectTab(bar.getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        final ListView types = (ListView) activity.findViewById(R.id.venueotherlist);
        TestCongress.waitFor(() -> types.getVisibility() == View.VISIBLE);
        assertEquals("Restaurants", textOf(types.getAdapter().getView(0, null, types), R.id.venue_other_infotyp));
        // Clicking position 0 with a null view is enough to fire the list's item listener; idling
        // then commits the fragment that shows that type.
        types.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VenueInfoTypeFragment.class, visibleFragment(activity).getClass());
        final ListView items = (ListView) visibleFragment(activity).getView().findViewById(R.id.venueotherparticularlist);
        TestCongress.waitFor(() -> items.getVisibility() == View.VISIBLE);
        assertEquals(1, items.getAdapter().getCount());
        assertEquals("Restauracja Wierzynek", textOf(items.getAdapter().getView(0, null, items), R.id.venu_extra_info_name));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void theTwoPanelStateOpensInTheOnePanelLayout() {
        TestCongress.installRunning(RuntimeEnvironment.getApplication());
        Bundle state = new Bundle();
        // Only the Bundle saved by this wide-screen activity is kept; the activity itself is not
        // used again.
        Robolectric.buildActivity(VenueSherlockFragmentActivity.class).setup().saveInstanceState(state);
        // Switching qualifiers before building the second activity makes it restore the
        // wide-screen state into the narrow layout.
        RuntimeEnvironment.setQualifiers("sw360dp-w360dp-h640dp-port");
        VenueSherlockFragmentActivity activity = Robolectric.buildActivity(VenueSherlockFragmentActivity.class).setup(state).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VenueInfoFragment.class, visibleFragment(activity).getClass());
    }

    /** A finger tap on the map at the given fraction of the picture, the picture being fitted to the view's centre. */
    private static void tap(ImageView map, float fx, float fy) {
        Drawable picture = map.getDrawable();
        assertNotNull(picture);
        // The scale fits the whole picture into the view and centres it, using the smaller ratio;
        // e.g. an 800x600 picture in a 400x400 view gives scale 0.5 and offsets 0 and 50, so
        // fractions (0.6, 1/6) land at (240, 100).
        float scale = Math.min((float) map.getWidth() / picture.getIntrinsicWidth(),
                (float) map.getHeight() / picture.getIntrinsicHeight());
        float x = (map.getWidth() - picture.getIntrinsicWidth() * scale) / 2 + fx * picture.getIntrinsicWidth() * scale;
        float y = (map.getHeight() - picture.getIntrinsicHeight() * scale) / 2 + fy * picture.getIntrinsicHeight() * scale;
        long time = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make one tap.
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0);
        map.dispatchTouchEvent(down);
        map.dispatchTouchEvent(up);
        // Idling the main looper past the double-tap timeout runs callbacks delayed by up to that
        // timeout, so a single-tap handler has run before the caller checks for the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }
}
