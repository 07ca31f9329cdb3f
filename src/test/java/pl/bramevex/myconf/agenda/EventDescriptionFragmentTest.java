/*
 * Exercises the presentation detail screen end to end inside the agenda activity, against a test
 * congress that TestCongress.installRunning sets up and TestCalendar backs with a recording
 * calendar. Each test first puts EventDescriptionFragment into the activity with showFragment,
 * then idles the main looper so the transaction commits. It then waits for the fragment's view to
 * finish loading before acting on it. The saved calendar choice decides what a favourite click
 * does: it inserts an event at once, asks through a dialog, or only refreshes the tablet's My
 * Agenda pane.
 */
package pl.bramevex.myconf.agenda;

import static pl.bramevex.myconf.TestCongress.findToolbar;
import static pl.bramevex.myconf.TestCongress.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.TestCongress;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.barcode.store.PlannerDatabase;
import pl.bramevex.myconf.calendar.TestCalendar;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.gson.model.ratings.RateStatModel;
import pl.bramevex.myconf.sync.RatingsManager;

@RunWith(RobolectricTestRunner.class)
public class EventDescriptionFragmentTest {

    @Test
    public void presentationShowsItselfAndEachActionReachesItsResult() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CurrentCongress congress = TestCongress.installRunning(context);
        TestCalendar.install(context);
        // The later block calls this choice the "add" mode, in which one favourite click inserts
        // exactly one calendar event with no dialog in between.
        Preferences.saveCalendarChoice(context, context.getString(R.string.one));
        RatingsManager.refreshRatings(context, congress);
        AgendaSherlockFragmentActivity activity = Robolectric.buildActivity(AgendaSherlockFragmentActivity.class).setup().get();
        // Drains the intent started during setup, so the getNextStartedActivity call after the
        // stream choice returns the player intent and not this one.
        shadowOf(activity).getNextStartedActivity();
        // The fragment is put in through the days fragment id but is looked up below by
        // android.R.id.tabcontent, which is the container it is found in under the default phone
        // configuration.
        activity.showFragment(R.id.agenda_days_fragment, EventDescriptionFragment.newInstance(1), 0, "Child");
        // Runs the pending fragment transaction; without it, findFragmentById would not yet see
        // the new fragment.
        shadowOf(Looper.getMainLooper()).idle();
        final EventDescriptionFragment fragment =
                (EventDescriptionFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
        final View view = fragment.getView();
        // The planner button becomes visible only once the fragment has loaded presentation 1, so
        // every assertion below waits on it.
        TestCongress.waitFor(() -> view.findViewById(R.id.event_description_add_del_planner).getVisibility() == View.VISIBLE);

        // title, speakers and documents
        assertEquals("Liquidity Risk and Expected Returns", textOf(view, R.id.event_description_title));
        assertEquals("Anna Kowalska", textOf(view, R.id.event_description_speakers));
        assertEquals("Anna Kowalska, Sofia Rossi", textOf(view, R.id.event_description_authors));
        TypedValue page = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, page, true);
        // The speaker name is rendered as a link, and its link colour must differ from the theme's
        // page background or the link would be invisible.
        assertNotEquals(page.data, ((TextView) view.findViewById(R.id.event_description_speakers)).getLinkTextColors().getDefaultColor());
        LinearLayout documents = (LinearLayout) view.findViewById(R.id.event_description_links_container);
        assertEquals(2, documents.getChildCount());
        assertEquals("PAPER (PDF)", ((TextView) documents.getChildAt(0)).getText().toString());
        // Each document row keeps its URL in the view tag; the label shows the type and format
        // instead.
        assertEquals("http://localhost/documents/liquidity-risk.pdf", documents.getChildAt(0).getTag());

        // favourite with the calendar mode "add": one calendar event with its title and times
        view.findViewById(R.id.event_description_add_del_planner).performClick();
        assertTrue(PlannerDatabase.isEventInPlanner(context, 1, congress.getCongressId()));
        List<ContentValues> events = TestCalendar.insertedEvents(context);
        assertEquals(1, events.size());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String today = LocalDate.now().toString();
        assertEquals("Liquidity Risk and Expected Returns", events.get(0).getAsString(CalendarContract.Events.TITLE));
        // The congress is installed as running today, so a 09:00 to 09:30 slot is parsed in the
        // default time zone to epoch milliseconds, which is what the calendar row stores in
        // DTSTART and DTEND.
        assertEquals(format.parse(today + " 09:00:00").getTime(), (long) events.get(0).getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(format.parse(today + " 09:30:00").getTime(), (long) events.get(0).getAsLong(CalendarContract.Events.DTEND));

        // a rating posted through RateDialog changes the average RatingsManager serves
        RateStatModel before = RatingsManager.getRateStats(context, congress.getCongressId(), 1);
        // Opens RateDialog as a child fragment under the tag "rateDialog"; idling the looper below
        // is what attaches it.
        view.findViewById(R.id.event_description_rate_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment rate = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("rateDialog");
        ((RatingBar) rate.getView().findViewById(R.id.rate_dialog_ratingbar)).setRating(1);
        rate.getView().findViewById(R.id.rate_dialog_rate_button).performClick();
        // The stats view is shown again once the posted rating has been stored and read back, so
        // the assertions wait for it.
        TestCongress.waitFor(() -> view.findViewById(R.id.event_description_stats_view).getVisibility() == View.VISIBLE);
        RateStatModel after = RatingsManager.getRateStats(context, congress.getCongressId(), 1);
        assertEquals(before.getNov() + 1, after.getNov());
        // The new average is the old sum plus the new rating of 1, divided by the new count; for
        // example an average of 4.0 over 3 votes becomes (12 + 1) / 4 = 3.25.
        assertEquals((before.getAvg() * before.getNov() + 1) / after.getNov(), after.getAvg(), 1e-9);
        // The screen shows the average with two decimals in the default locale, so 3.25 appears as
        // "3.25".
        assertEquals(String.format("%1$.2f", after.getAvg()), textOf(view, R.id.event_description_stats_rate));

        // with two streams, the second chosen is the one played
        ResolveInfo player = new ResolveInfo();
        // Registers a launcher activity for this package with Robolectric's package manager before
        // the stream action runs.
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "me.abitno.vplayer.t";
        player.activityInfo.name = "me.abitno.vplayer.VideoActivity";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("me.abitno.vplayer.t"), player);
        Toolbar toolbar = findToolbar(activity.getWindow().getDecorView());
        // Advances the main looper clock by 100 ms so that delayed posts run before the toolbar
        // menu is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.event_menu_stream, 0));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog streams = (AlertDialog) ((DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("dialog")).getDialog();
        // Position 1 is the second stream in the list, so the started intent must carry that
        // stream's URL.
        streams.getListView().performItemClick(null, 1, 1);
        assertEquals("http://localhost/streams/aula-a-sd.m3u8", shadowOf(activity).getNextStartedActivity().getDataString());

        // chat: a nickname of two characters keeps OK disabled
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.event_menu_chat, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike the rate dialog, the nickname dialog is added to the activity's fragment manager,
        // not to the fragment's child manager.
        DialogFragment chat = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_chat_nickname");
        EditText nickname = (EditText) chat.getView().findViewById(R.id.chat_user_login);
        View ok = chat.getView().findViewById(R.id.chat_ok_button);
        nickname.setText("ab");
        // The OK button stays disabled below three characters, so "ab" is refused and "abc" is
        // accepted.
        assertFalse(ok.isEnabled());
        nickname.setText("abc");
        assertTrue(ok.isEnabled());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the nickname replaces the description in the content container with
        // ChatFragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent) instanceof ChatFragment);
    }

    @Test
    public void theCalendarQuestionStillActsAfterARotation() {
        Context context = RuntimeEnvironment.getApplication();
        TestCongress.installRunning(context);
        TestCalendar.install(context);
        // Under this choice a favourite click asks through a dialog tagged "Dialog" before it
        // inserts anything.
        Preferences.saveCalendarChoice(context, context.getString(R.string.zero));
        ActivityController<AgendaSherlockFragmentActivity> controller = Robolectric.buildActivity(AgendaSherlockFragmentActivity.class).setup();
        controller.get().showFragment(R.id.agenda_days_fragment, EventDescriptionFragment.newInstance(1), 0, "Child");
        shadowOf(Looper.getMainLooper()).idle();
        // The view is held in a one-slot array so the lambdas can see it after it is replaced by
        // the recreated activity's view.
        final View[] view = {controller.get().getSupportFragmentManager().findFragmentById(android.R.id.tabcontent).getView()};
        TestCongress.waitFor(() -> view[0].findViewById(R.id.event_description_add_del_planner).getVisibility() == View.VISIBLE);
        view[0].findViewById(R.id.event_description_add_del_planner).performClick();
        // Leaves the calendar question open while the activity is recreated.
        shadowOf(Looper.getMainLooper()).idle();

        // recreate() runs a full destroy and create cycle, as a rotation does; the fragment
        // manager restores the open dialog.
        AgendaSherlockFragmentActivity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        view[0] = activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent).getView();
        // The restored dialog's add button must still insert into the calendar even though the
        // fragment it was first shown for is gone.
        TestCongress.waitFor(() -> view[0].findViewById(R.id.event_description_add_del_planner).getVisibility() == View.VISIBLE);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog")).getView()
                .findViewById(R.id.calendar_add_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one event is inserted, not one per activity instance.
        assertEquals(1, TestCalendar.insertedEvents(context).size());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Dialog"));
    }

    @Test
    public void aPresentationWithoutSessionOrTimesShowsItself() {
        Context context = RuntimeEnvironment.getApplication();
        CurrentCongress congress = TestCongress.installRunning(context);
        DatabaseHelper helper = DatabaseHelper.getInstance(context, congress.getCongress().getName());
        // Strips presentation 2 of its session and times, so the fragment must build its screen
        // from the presentation row alone.
        helper.getDatabase().execSQL("update event set session_id = null, start_time = null, end_time = null where id = 2");
        // Closes the helper's database before the activity opens its own connection.
        helper.closeDatabase();
        AgendaSherlockFragmentActivity activity = Robolectric.buildActivity(AgendaSherlockFragmentActivity.class).setup().get();
        activity.showFragment(R.id.agenda_days_fragment, EventDescriptionFragment.newInstance(2), 0, "Child");
        shadowOf(Looper.getMainLooper()).idle();
        final View view = activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent).getView();
        TestCongress.waitFor(() -> view.findViewById(R.id.event_description_scrollview).getVisibility() == View.VISIBLE);
        assertEquals("Momentum in Emerging Markets", textOf(view, R.id.event_description_title));
        // With no start time there is no date to show, so the start-date view is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.event_description_start_date).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletTheFavouriteRefreshesTheMyAgendaPane() {
        Context context = RuntimeEnvironment.getApplication();
        TestCongress.installRunning(context);
        Preferences.saveCalendarChoice(context, context.getString(R.string.two));
        AgendaSherlockFragmentActivity activity = Robolectric.buildActivity(AgendaSherlockFragmentActivity.class).setup().get();
        final View myAgenda = activity.findViewById(R.id.agenda_my_agenda_fragment);
        // My Agenda starts with its empty text because nothing is favourited yet.
        TestCongress.waitFor(() -> myAgenda.findViewById(R.id.myagendaemptytext).getVisibility() == View.VISIBLE);
        activity.showFragment(R.id.agenda_days_fragment, EventDescriptionFragment.newInstance(1), 0, "Child");
        shadowOf(Looper.getMainLooper()).idle();
        final View days = activity.findViewById(R.id.agenda_days_fragment);
        TestCongress.waitFor(() -> days.findViewById(R.id.event_description_add_del_planner).getVisibility() == View.VISIBLE);
        days.findViewById(R.id.event_description_add_del_planner).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The list view may not exist until the pane has been rebuilt, so the wait checks it for
        // null before reading its visibility.
        TestCongress.waitFor(() -> myAgenda.findViewById(R.id.agendamyagendalist) != null
                && myAgenda.findViewById(R.id.agendamyagendalist).getVisibility() == View.VISIBLE);
        // The single favourite shows up as one row in the other pane without any navigation.
        assertEquals(1, ((ListView) myAgenda.findViewById(R.id.agendamyagendalist)).getAdapter().getCount());
    }
}
