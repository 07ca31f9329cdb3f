/*
 * Robolectric tests of the agenda screen on congress data installed from the StandIn server. The
 * first walks the Days tab, a conference description, the search box, the Ongoing tab and adding
 * and removing a session in My agenda. The second restores state saved under a large landscape
 * configuration into a phone-sized one. The third holds the congress database's write lock so that
 * My agenda's load stays blocked while the user leaves the tab, and checks that the load still
 * deletes a stale planner row. Waits mostly go through TestCongress.waitFor rather than fixed
 * sleeps.
 */
package pl.bramevex.myconf.activities;

import static pl.bramevex.myconf.TestCongress.visibleFragment;
import static pl.bramevex.myconf.TestCongress.findToolbar;
import static pl.bramevex.myconf.TestCongress.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.TestCongress;
import pl.bramevex.myconf.agenda.AgendaDaysFragment;
import pl.bramevex.myconf.agenda.AgendaDaysPagerFragment;
import pl.bramevex.myconf.agenda.SessionDescriptionFragment;
import pl.bramevex.myconf.agenda.data.Session;
import pl.bramevex.myconf.agenda.data.Venue;
import pl.bramevex.myconf.barcode.store.PlannerDatabase;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.current.activity.SessionData;
import pl.bramevex.myconf.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class AgendaSherlockFragmentActivityTest {

    @Test
    public void daysOngoingMyAgendaAndSearch() {
        Context context = RuntimeEnvironment.getApplication();
        TestCongress.installRunning(context);
        Preferences.saveCalendarChoice(context, context.getString(R.string.two));
        final AgendaSherlockFragmentActivity activity = Robolectric.buildActivity(AgendaSherlockFragmentActivity.class).setup().get();
        // Drains any activity start made during setup, so later getNextStartedActivity calls see
        // only the intents caused by the test's own clicks.
        shadowOf(activity).getNextStartedActivity();
        ActionBar bar = activity.getSupportActionBar();

        // Days: the two congress days, opened on today, today's conferences with their sessions
        final AgendaDaysPagerFragment daysPager = (AgendaDaysPagerFragment) visibleFragment(activity);
        final ExpandableListView[] today = new ExpandableListView[1];
        // The day page and its list appear asynchronously; the lambda stores the list found for
        // page 0 in today[0], so it can be used after the wait.
        TestCongress.waitFor(() -> (today[0] = dayList(daysPager, 0)) != null && today[0].getVisibility() == View.VISIBLE);
        assertEquals(2, ((android.support.v4.view.ViewPager) daysPager.getView().findViewById(R.id.pager)).getAdapter().getCount());
        ExpandableListAdapter days = today[0].getExpandableListAdapter();
        assertEquals(2, days.getGroupCount());
        assertEquals("EFA 2017", ((Venue) days.getGroup(0)).getName());
        assertEquals("Doctoral Workshop", ((Venue) days.getGroup(1)).getName());
        assertEquals(4, days.getChildrenCount(0));
        // Child 2 of group 0 is the third session of the first conference, in adapter order.
        assertEquals("Asset Pricing I", ((Session) days.getChild(0, 2)).getTitle());
        // getChildView with a null convert view inflates a fresh row, so its texts can be read
        // without the list having drawn it.
        View row = days.getChildView(0, 2, false, null, today[0]);
        // The start cell holds the start and end times on two lines.
        assertEquals("09:00\n10:30", textOf(row, R.id.sess_start_time));
        assertEquals("Aula A", textOf(row, R.id.session_elem_place));
        assertEquals("Marc Dubois", textOf(row, R.id.session_elem_chairs));
        // The info button lives in the group header view, so that header is built with
        // getGroupView and clicked directly.
        days.getGroupView(0, true, null, today[0]).findViewById(R.id.agenda_days_conf_group_info).performClick();
        Intent description = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConferenceDescriptionView.class.getName(), description.getComponent().getClassName());
        // The default 0 makes a missing extra fail the check, since the expected conference id is
        // 1.
        assertEquals(1, description.getIntExtra("conference_id", 0));
        final ConferenceDescriptionView conference = Robolectric.buildActivity(ConferenceDescriptionView.class, description).setup().get();
        TestCongress.waitFor(() -> conference.findViewById(R.id.conference_description_scrollview).getVisibility() == View.VISIBLE);
        assertEquals("EFA 2017 Main Conference", textOf(conference.findViewById(android.R.id.content), R.id.conference_description_longname));

        // a search of two characters toasts, one of three starts the search
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MenuItem search = findToolbar(activity.getWindow().getDecorView()).getMenu().findItem(R.id.menu_filter_agenda);
        assertNotNull(search);
        // The SearchView is only reachable once the action view is expanded; setQuery with submit
        // true fires the submit handling as a user's search would.
        MenuItemCompat.expandActionView(search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(search);
        searchView.setQuery("As", true);
        assertEquals(context.getString(R.string.search_hint), ShadowToast.getTextOfLatestToast());
        // The too-short query only shows a toast, so no activity may have been started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        searchView.setQuery("Asset", true);
        Intent searchIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchSherlockFragmentActivity.class.getName(), searchIntent.getComponent().getClassName());
        assertEquals("Asset", searchIntent.getStringExtra("textToSearch"));

        // Ongoing: the all-day poster session runs, the early registration (00:00-00:01) is over
        bar.selectTab(bar.getTabAt(1));
        // Tab changes run fragment transactions on the main looper; idling first lets the ongoing
        // list exist before findViewById.
        shadowOf(Looper.getMainLooper()).idle();
        final ListView ongoing = (ListView) activity.findViewById(R.id.agendacurrentlist);
        TestCongress.waitFor(() -> ongoing.getVisibility() == View.VISIBLE);
        List<String> running = new ArrayList<String>();
        // Names are collected in adapter order, so the click below can use the position of a given
        // title.
        for (int i = 0; i < ongoing.getAdapter().getCount(); i++) {
            running.add(((SessionData) ongoing.getAdapter().getItem(i)).getName());
        }
        assertTrue(running.contains("Poster Session and Exhibition"));
        assertFalse(running.contains("Early registration"));

        // the session detail adds it to My agenda
        ongoing.performItemClick(null, running.indexOf("Poster Session and Exhibition"), 0);
        toggleFavourite(activity, "Poster Session and Exhibition");
        bar.selectTab(bar.getTabAt(2));
        shadowOf(Looper.getMainLooper()).idle();
        // The My agenda list may not exist until its fragment is created, hence the null check
        // inside the wait.
        TestCongress.waitFor(() -> activity.findViewById(R.id.agendamyagendalist) != null
                && activity.findViewById(R.id.agendamyagendalist).getVisibility() == View.VISIBLE);
        ListView myAgenda = (ListView) activity.findViewById(R.id.agendamyagendalist);
        assertEquals(1, myAgenda.getAdapter().getCount());
        assertEquals("Poster Session and Exhibition", ((SessionData) myAgenda.getAdapter().getItem(0)).getName());

        // removed in the detail, it leaves My agenda
        myAgenda.performItemClick(null, 0, 0);
        toggleFavourite(activity, "Poster Session and Exhibition");
        // Switching to Days and back to My agenda brings the list back in place of the detail
        // page, now without the removed session.
        bar.selectTab(bar.getTabAt(0));
        bar.selectTab(bar.getTabAt(2));
        shadowOf(Looper.getMainLooper()).idle();
        final TextView empty = (TextView) activity.findViewById(R.id.myagendaemptytext);
        // The empty-state text becoming visible shows that no session is left in My agenda.
        TestCongress.waitFor(() -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void theThreePaneStateOpensInTheTabLayout() {
        TestCongress.installRunning(RuntimeEnvironment.getApplication());
        Bundle state = new Bundle();
        // The agenda is built under the large landscape qualifiers from @Config, and its state is
        // saved into the bundle.
        Robolectric.buildActivity(AgendaSherlockFragmentActivity.class).setup().saveInstanceState(state);
        // Changing to a small portrait configuration before the second activity makes it restore
        // the large-screen state into the tab layout.
        RuntimeEnvironment.setQualifiers("sw360dp-w360dp-h640dp-port");
        AgendaSherlockFragmentActivity activity = Robolectric.buildActivity(AgendaSherlockFragmentActivity.class).setup(state).get();
        shadowOf(Looper.getMainLooper()).idle();
        // The restored screen must show the days pager rather than a fragment carried over from
        // the other layout.
        assertEquals(AgendaDaysPagerFragment.class, visibleFragment(activity).getClass());
    }

    @Test
    public void myAgendaLeftWhileItsLoadRemovesAStaleSession() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CurrentCongress congress = TestCongress.installRunning(context);
        // Session 3 is stored as a favourite, so My agenda has a real entry besides the stale row
        // added below.
        PlannerDatabase.storeSessionFavorite(congress.getCongressId(), 3, context);
        ActivityController<AgendaSherlockFragmentActivity> controller = Robolectric.buildActivity(AgendaSherlockFragmentActivity.class).setup();
        final AgendaSherlockFragmentActivity activity = controller.get();
        ActionBar bar = activity.getSupportActionBar();
        // The lock is looked up by congress name; the helper below relies on the load queueing on
        // this lock while the test holds its write side.
        ReentrantReadWriteLock lock = DatabaseLocks.getLock(congress.getCongress().getName());
        SQLiteDatabase db = DatabaseHelper.getInstance(context, congress.getCongress().getName()).getDatabase();

        // the pager's load
        lock.writeLock().lock();
        // Session id 999 is added straight to the planner table as the stale entry that the load
        // is expected to delete.
        db.execSQL("insert into planner_session (session_id) values (999)");
        bar.selectTab(bar.getTabAt(2));
        // Runs the tab's fragment transaction now, so the load starts while the lock is still
        // held.
        activity.getSupportFragmentManager().executePendingTransactions();
        leaveMyAgendaWhileItLoads(activity, lock, db);

        // the day page's load when the screen comes back
        bar.selectTab(bar.getTabAt(2));
        TestCongress.waitFor(() -> activity.findViewById(R.id.agendamyagendalist) != null
                && activity.findViewById(R.id.agendamyagendalist).getVisibility() == View.VISIBLE);
        // The second round repeats the set-up, with the load started by pausing and resuming the
        // activity instead of by selecting the tab.
        lock.writeLock().lock();
        db.execSQL("insert into planner_session (session_id) values (999)");
        controller.pause().resume();
        leaveMyAgendaWhileItLoads(activity, lock, db);
    }

    /** With the load waiting for the database the test holds, goes to Days, then lets the load remove the stale session and report it. */
    private static void leaveMyAgendaWhileItLoads(AgendaSherlockFragmentActivity activity, ReentrantReadWriteLock lock,
                                                  final SQLiteDatabase db) throws InterruptedException {
        // The do-while sleeps at least 100 ms and then polls until some thread is queued on the
        // lock, which means the load has started and is blocked.
        do Thread.sleep(100); while (!lock.hasQueuedThreads());
        ActionBar bar = activity.getSupportActionBar();
        // Leaving for Days while the load is blocked makes the load finish after its fragment is
        // gone.
        bar.selectTab(bar.getTabAt(0));
        activity.getSupportFragmentManager().executePendingTransactions();
        // The write lock is released by this thread, which took it in the test, and the blocked
        // load can then go on.
        lock.writeLock().unlock();
        // The wait pumps the looper while it polls the row count, so main-thread work of the load
        // is delivered meanwhile.
        TestCongress.waitFor(() -> DatabaseUtils.queryNumEntries(db, "planner_session", "session_id = 999") == 0);
        // The short sleep and the final idle let the load post its report after the deletion and
        // have it run.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toggleFavourite(AgendaSherlockFragmentActivity activity, String title) {
        // Idles first so that the detail fragment put in place by the preceding click is attached
        // before visibleFragment is asked.
        shadowOf(Looper.getMainLooper()).idle();
        final View detail = ((SessionDescriptionFragment) visibleFragment(activity)).getView();
        // Waits until the add/remove button is visible before reading the title and clicking it.
        TestCongress.waitFor(() -> detail.findViewById(R.id.session_description_add_del_planner).getVisibility() == View.VISIBLE);
        assertEquals(title, textOf(detail, R.id.session_description_title));
        detail.findViewById(R.id.session_description_add_del_planner).performClick();
    }

    /**
     * Returns the list of the day-page fragment whose page argument matches and whose view exists;
     * it is null until the pager has created that page, and callers poll for it.
     */
    private static ExpandableListView dayList(AgendaDaysPagerFragment pager, int page) {
        for (Fragment fragment : pager.getChildFragmentManager().getFragments()) {
            if (fragment instanceof AgendaDaysFragment && fragment.getArguments().getInt("page") == page
                    && fragment.getView() != null) {
                return (ExpandableListView) fragment.getView().findViewById(R.id.agendadaysexpandablelist);
            }
        }
        return null;
    }
}
