/*
 * Robolectric tests of the exhibition screen on installed congress 101 data. They cover the stand
 * lists grouped by exhibition, ticking stands into Visited, the Info tab, search by stand number,
 * the stand page with its map and vote, a vote confirmed after the page was left, restoring the
 * screen while a stand page is shown, and a stand page opened with only a stand id. The helpers at
 * the end wait for the visible fragment's stand list to load, build single rows through the
 * adapter and read their texts.
 */
package pl.bramevex.myconf.activities;

import static pl.bramevex.myconf.TestCongress.visibleFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.TestCongress;
import pl.bramevex.myconf.agenda.EmptyDetailsFragment;
import pl.bramevex.myconf.agenda.StandDescriptionFragment;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.exhibits.stand.Stand;

@RunWith(RobolectricTestRunner.class)
public class ExhibitionSherlockFragmentActivityTest {

    @Test
    public void standsAreListedTickedIntoVisitedAndSearchedByNumber() {
        Context context = RuntimeEnvironment.getApplication();
        TestCongress.installRunning(context);
        ExhibitionSherlockFragmentActivity activity = Robolectric.buildActivity(ExhibitionSherlockFragmentActivity.class).setup().get();
        ActionBar bar = activity.getSupportActionBar();

        // The screen opens on the stand list; the tabs used here are 0 for Info, 1 for the stands
        // and 2 for Visited.
        ExpandableListView stands = loadedList(activity);
        assertEquals(2, stands.getExpandableListAdapter().getGroupCount());
        assertEquals(listOf("DataQuant", "Kraków FinTech Hub", "Nordbank"), namesOf(stands, 0));

        // tick DataQuant: it is in Visited; untick it there: Visited is empty
        row(stands, 0, 0).findViewById(R.id.stand_add_button).performClick();
        bar.selectTab(bar.getTabAt(2));
        ExpandableListView visited = loadedList(activity);
        assertEquals(listOf("DataQuant"), namesOf(visited, 0));
        row(visited, 0, 0).findViewById(R.id.stand_add_button).performClick();
        TestCongress.waitFor(() -> visibleFragment(activity) instanceof EmptyDetailsFragment);

        // Info tab: the exhibitions, and the venue map button as the venue has plans
        bar.selectTab(bar.getTabAt(0));
        shadowOf(Looper.getMainLooper()).idle();
        final ListView exhibitions = (ListView) activity.findViewById(R.id.exhibitionslist);
        TestCongress.waitFor(() -> exhibitions.getVisibility() == View.VISIBLE);
        assertEquals(2, exhibitions.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exhibition_venue_map_button).getVisibility());

        // search by stand number through the search dialog
        bar.selectTab(bar.getTabAt(1));
        stands = loadedList(activity);
        // The first stand is no longer visited after it was unticked in the Visited tab.
        assertFalse(((Stand) stands.getExpandableListAdapter().getChild(0, 0)).isVisited());
        // The search button is looked up from the list's root view, as it is not inside the list.
        stands.getRootView().findViewById(R.id.exhibition_search_button).performClick();
        Intent searchIntent = shadowOf(activity).getNextStartedActivity();
        ExhibitionSearchCategories search = Robolectric.buildActivity(ExhibitionSearchCategories.class, searchIntent).setup().get();
        ((TextView) search.findViewById(R.id.exhibition_search_edit_cat_stand_no)).setText("A3");
        search.findViewById(R.id.exhibition_search_cat_button).performClick();
        // The result appears in the same list view found before the search, which is polled until
        // it holds a single group.
        final ExpandableListView found = stands;
        TestCongress.waitFor(() -> found.getVisibility() == View.VISIBLE
                && found.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(listOf("Kraków FinTech Hub"), namesOf(found, 0));
    }

    @Test
    public void standPageShowsTheStandAndVotesOnAVotableExhibition() {
        Context context = RuntimeEnvironment.getApplication();
        TestCongress.installRunning(context);
        ExhibitionSherlockFragmentActivity activity = Robolectric.buildActivity(ExhibitionSherlockFragmentActivity.class).setup().get();

        // DataQuant, exhibition 1, which the master server lists in votableExhibitions
        StandDescriptionFragment page = openStand(activity, 0, 0);
        // The name cell joins the stand number and the stand name with a colon.
        assertEquals("A2: DataQuant", text(page, R.id.new_stand_description_name));
        assertEquals("Laura Meyer", text(page, R.id.new_stand_persons_value));
        page.getView().findViewById(R.id.new_stand_description_map).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        // The map intent carries the stand's regions as a string list in the regions extra.
        assertEquals(listOf("560,60"), map.getStringArrayListExtra("regions"));
        MapRegionActivity mapScreen = Robolectric.buildActivity(MapRegionActivity.class, map).setup().get();
        // A non-null drawable shows that the map screen loaded its image.
        assertTrue(((ImageView) mapScreen.findViewById(R.id.imageView)).getDrawable() != null);
        RatingBar vote = (RatingBar) page.getView().findViewById(R.id.new_stand_description_vote);
        assertEquals(View.VISIBLE, vote.getVisibility());

        // the congress has B2Match: without an account the account dialog comes first
        vote.getOnRatingBarChangeListener().onRatingChanged(vote, 1, true);
        assertEquals(B2MatchAccountDialog.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // With a match user saved for the congress, the next vote skips the account dialog and
        // goes straight to the confirmation question.
        CongressPrefs.saveMatchUser(context, "efa2017", "4711", false, null);
        vote.getOnRatingBarChangeListener().onRatingChanged(vote, 1, true);
        Intent question = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuestionDialog.class.getName(), question.getComponent().getClassName());
        QuestionDialog dialog = Robolectric.buildActivity(QuestionDialog.class, question).setup().get();
        dialog.findViewById(R.id.question_ok_button).performClick();
        // The vote is stored under congress 101 and exhibition 1; the rating of 1 given above is
        // expected back as 2.
        TestCongress.waitFor(() -> CongressPrefs.loadStandVote(context, 101, 1) != null);
        assertEquals(Integer.valueOf(2), CongressPrefs.loadStandVote(context, 101, 1));
        // Once the vote is cast, the bar is an indicator, so it no longer takes input.
        assertTrue(vote.isIndicator());

        // a poster (exhibition 2, not votable): no vote offered
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        StandDescriptionFragment poster = openStand(activity, 1, 0);
        assertEquals("P2: Crowdfunding Returns", text(poster, R.id.new_stand_description_name));
        assertEquals(View.GONE, poster.getView().findViewById(R.id.new_stand_description_vote).getVisibility());
    }

    @Test
    public void aVoteAnsweredAfterTheStandPageWasLeftIsKept() {
        Context context = RuntimeEnvironment.getApplication();
        TestCongress.installRunning(context);
        CongressPrefs.saveMatchUser(context, "efa2017", "4711", false, null);
        ExhibitionSherlockFragmentActivity activity = Robolectric.buildActivity(ExhibitionSherlockFragmentActivity.class).setup().get();
        RatingBar vote = (RatingBar) openStand(activity, 0, 0).getView().findViewById(R.id.new_stand_description_vote);
        vote.getOnRatingBarChangeListener().onRatingChanged(vote, 1, true);
        // The question is confirmed in its own activity, and back is pressed right after, so the
        // stand page is gone before the vote's result can arrive.
        Robolectric.buildActivity(QuestionDialog.class, shadowOf(activity).getNextStartedActivity()).setup().get()
                .findViewById(R.id.question_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        TestCongress.waitFor(() -> CongressPrefs.loadStandVote(context, 101, 1) != null);
        assertEquals(Integer.valueOf(2), CongressPrefs.loadStandVote(context, 101, 1));
    }

    @Test
    public void standsAreListedAgainAfterTheScreenIsRestoredOnAStandPage() {
        TestCongress.installRunning(RuntimeEnvironment.getApplication());
        ActivityController<ExhibitionSherlockFragmentActivity> first = Robolectric.buildActivity(ExhibitionSherlockFragmentActivity.class).setup();
        openStand(first.get(), 0, 0);
        Bundle saved = new Bundle();
        // Pause, save and stop follow the order the system uses before destroying an activity, so
        // the bundle holds the state with the stand page shown.
        first.pause().saveInstanceState(saved).stop();

        // the system restores the screen on the stand page; back shows the stands again
        ExhibitionSherlockFragmentActivity activity = Robolectric.buildActivity(ExhibitionSherlockFragmentActivity.class).setup(saved).get();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(listOf("DataQuant", "Kraków FinTech Hub", "Nordbank"), namesOf(loadedList(activity), 0));
    }

    @Test
    public void standPageWithoutAnExhibitionShowsTheStandWithoutAVote() {
        TestCongress.installRunning(RuntimeEnvironment.getApplication());
        ExhibitionSherlockFragmentActivity activity = Robolectric.buildActivity(ExhibitionSherlockFragmentActivity.class).setup().get();
        final StandDescriptionFragment page = new StandDescriptionFragment();
        Bundle args = new Bundle();
        // Only a stand_id argument is set on this page.
        args.putInt("stand_id", 2);
        page.setArguments(args);
        // The page is put into the stands container through the activity's own showFragment.
        activity.showFragment(R.id.exhibition_stands_fragment, page, 0, "Child");
        shadowOf(Looper.getMainLooper()).idle();
        TestCongress.waitFor(() -> page.getView().findViewById(R.id.stand_description_scrollview).getVisibility() == View.VISIBLE);
        assertEquals("A2: DataQuant", text(page, R.id.new_stand_description_name));
        assertEquals(View.GONE, page.getView().findViewById(R.id.new_stand_description_vote).getVisibility());
    }

    private static StandDescriptionFragment openStand(ExhibitionSherlockFragmentActivity activity, int group, int child) {
        ExpandableListView stands = loadedList(activity);
        // performItemClick needs the flat position derived from the packed group and child
        // position; with group 0 expanded and holding three children, child 0 of group 1 is flat
        // position 5.
        stands.performItemClick(row(stands, group, child), stands.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(group, child)), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The click makes the stand page the visible fragment; the cast fails if any other
        // fragment is visible.
        final StandDescriptionFragment page = (StandDescriptionFragment) visibleFragment(activity);
        TestCongress.waitFor(() -> page.getView().findViewById(R.id.stand_description_scrollview).getVisibility() == View.VISIBLE);
        return page;
    }

    private static ExpandableListView loadedList(ExhibitionSherlockFragmentActivity activity) {
        // Idling first lets pending tab or back transactions finish, so visibleFragment returns
        // the fragment that now holds the list.
        shadowOf(Looper.getMainLooper()).idle();
        final Fragment fragment = visibleFragment(activity);
        final ExpandableListView list = (ExpandableListView) fragment.getView().findViewById(R.id.standslist);
        TestCongress.waitFor(() -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    private static View row(ExpandableListView list, int group, int child) {
        // Builds a fresh row through the adapter with no view to recycle, independent of what the
        // list has drawn.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    private static List<String> namesOf(ExpandableListView list, int group) {
        List<String> names = new ArrayList<String>();
        // Reads the name cell of each child row of the group, in adapter order.
        for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(group); i++)
            names.add(((TextView) row(list, group, i).findViewById(R.id.stand_list_name)).getText().toString());
        return names;
    }

    /**
     * Returns a mutable ArrayList; by the List equality contract it equals any list holding the
     * same elements in the same order, which assertEquals relies on.
     */
    private static List<String> listOf(String... names) {
        List<String> list = new ArrayList<String>();
        for (String name : names)
            list.add(name);
        return list;
    }

    /**
     * Reads the text of a TextView inside the fragment's view, found by id.
     */
    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }
}
