/*
 * Robolectric tests of screen behaviour reached from the agenda and inbox activities: the
 * navigation drawer, the options menu, the barcode scan flow for exhibition stands, and the survey
 * check with its notification. Each test starts from the running congress installed in setUp. It
 * drives activities through their shadows, reading started intents and feeding results back with
 * receiveResult. Asynchronous work is awaited with TestCongress.waitFor rather than read once.
 */
package pl.bramevex.myconf.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.TestCongress;
import pl.bramevex.myconf.activities.AboutView;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.BarcodeResultView;
import pl.bramevex.myconf.activities.CongressDescriptionListView;
import pl.bramevex.myconf.activities.CongressManager;
import pl.bramevex.myconf.activities.InboxSherlockFragmentActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SurveysActivity;
import pl.bramevex.myconf.barcode.store.PlannerDatabase;
import pl.bramevex.myconf.gson.model.surveys.SurveyMetadataModel;
import pl.bramevex.myconf.menu.DrawerHeader;
import pl.bramevex.myconf.menu.DrawerMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context context;

    @Before
    public void setUp() {
        // Each test gets the application context with the running congress installed, which the
        // screens here depend on.
        context = RuntimeEnvironment.getApplication();
        TestCongress.installRunning(context);
    }

    @Test
    public void drawerListsTheEntriesUnderTheCongressHeaderAndOpensSpeakers() {
        Activity agenda = Robolectric.buildActivity(AgendaSherlockFragmentActivity.class).setup().get();
        ListView drawer = (ListView) agenda.findViewById(R.id.left_drawer);
        ListAdapter adapter = drawer.getAdapter();

        // Position 0 of the drawer adapter is the header with the congress long name, and menu
        // entries start at 1.
        assertEquals("EFA 2017 Annual Meeting", ((DrawerHeader) adapter.getItem(0)).getTitle());
        List<String> titles = new ArrayList<>();
        // Titles are collected from position 1 on, so title index i is adapter position i + 1.
        for (int i = 1; i < adapter.getCount(); i++)
            titles.add(((DrawerMenuItem) adapter.getItem(i)).getTitle());
        // The first eight entries keep this order and the congress list is the last entry. Entries
        // between them are not checked.
        assertEquals(Arrays.asList(context.getString(R.string.main_app_tabs_view_button_search),
                context.getString(R.string.main_app_tabs_view_button_agenda), context.getString(R.string.main_app_tabs_view_button_venue),
                context.getString(R.string.agenda_tabs_view_button_inbox), context.getString(R.string.agenda_tabs_view_button_speakers),
                context.getString(R.string.main_app_tabs_view_button_partners), context.getString(R.string.main_app_tabs_view_button_news),
                context.getString(R.string.main_app_tabs_view_button_exhibition)), titles.subList(0, 8));
        assertEquals(context.getString(R.string.conferences), titles.get(titles.size() - 1));

        // The +1 turns the title index back into the adapter position, skipping the header.
        int speakers = titles.indexOf(context.getString(R.string.agenda_tabs_view_button_speakers)) + 1;
        // A real row view from the adapter is passed, so the click handler gets the same kind of
        // view the list would give it.
        drawer.performItemClick(adapter.getView(speakers, null, drawer), speakers, speakers);

        // The tapped entry stays checked in the drawer. Building Speakers from the intent checks
        // that the screen starts with those extras.
        assertEquals(speakers, drawer.getCheckedItemPosition());
        Intent next = shadowOf(agenda).getNextStartedActivity();
        assertEquals(SpeakersSherlockFragmentActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(SpeakersSherlockFragmentActivity.class, next).setup();
    }

    @Test
    public void optionsMenuItemsOpenTheirScreens() {
        AgendaSherlockFragmentActivity agenda = Robolectric.buildActivity(AgendaSherlockFragmentActivity.class).setup().get();
        // items and screens are parallel arrays: the menu item at index i must open the screen at
        // index i.
        int[] items = {R.id.menuCongressInfo, R.id.menuSettings, R.id.menuAbout, R.id.menuCongresses};
        Class<?>[] screens = {CongressDescriptionListView.class, Preferences.class, AboutView.class, CongressManager.class};
        List<Activity> opened = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            agenda.onOptionsItemSelected(new RoboMenuItem(items[i]));
            Intent next = shadowOf(agenda).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Every opened screen is set up and kept. The first one, the congress description, is
            // checked after the loop.
            opened.add(Robolectric.buildActivity((Class<? extends Activity>) screens[i], next).setup().get());
        }
        final TextView name = (TextView) opened.get(0).findViewById(R.id.congress_description_name);
        // The description name is filled asynchronously, so the test polls for the text.
        TestCongress.waitFor(() -> "EFA 2017 Annual Meeting".equals(name.getText().toString()));
        // Rate app opens a URL taken from a string resource, checked through the started intent's
        // data string.
        agenda.onOptionsItemSelected(new RoboMenuItem(R.id.menuRateApp));
        assertEquals(context.getString(R.string.google_play_store_c4me_url), shadowOf(agenda).getNextStartedActivity().getDataString());
    }

    @Test
    public void scannedStandOfTheCongressIsMarkedVisited() {
        // The scan flow runs with the camera feature reported as present.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ActivityController<AgendaSherlockFragmentActivity> controller = Robolectric.buildActivity(AgendaSherlockFragmentActivity.class).setup();
        AgendaSherlockFragmentActivity agenda = controller.get();
        ShadowActivity shadow = shadowOf(agenda);

        agenda.onOptionsItemSelected(new RoboMenuItem(R.id.menuScan));
        // receiveResult looks up the request code by the saved intent, so the same intent objects
        // are handed back below.
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals(112, scan.requestCode);

        // A scan naming congress 101, the running congress, leads to the result screen being
        // started for result.
        shadow.receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "<congressId>101</congressId><standId>2</standId><info>DataQuant</info>"));
        ShadowActivity.IntentForResult show = shadow.getNextStartedActivityForResult();
        assertEquals(113, show.requestCode);

        BarcodeResultView result = Robolectric.buildActivity(BarcodeResultView.class, show.intent).setup().get();
        result.findViewById(R.id.barcode_result_ok).performClick();
        assertTrue(result.isFinishing());
        // The result screen's own result code and intent are passed back, as the real framework
        // would deliver them.
        shadow.receiveResult(show.intent, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());

        // Stand 2 is now in the exhibition favourites of congress 101, and the toast confirms the
        // addition.
        assertTrue(PlannerDatabase.getExhibitionFavoriteSet(101, context).contains(2));
        assertEquals(context.getString(R.string.barcode_added), ShadowToast.getTextOfLatestToast());

        // Handing back stand 2 a second time yields the already-added message.
        shadow.receiveResult(show.intent, Activity.RESULT_OK, new Intent().putExtra("stand_id", 2));
        assertEquals(context.getString(R.string.barcode_already_added), ShadowToast.getTextOfLatestToast());

        // A scan without a congress id is answered with the unsupported-code message.
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "<standId>2</standId>"));
        assertEquals(context.getString(R.string.qr_unsupported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activeSurveyAddsTheDrawerEntryAndItsDueDateNotifiesOnce() {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The survey check is started from the inbox, whose drawer gains a Surveys entry once an
        // active survey is found.
        InboxSherlockFragmentActivity inbox = Robolectric.buildActivity(InboxSherlockFragmentActivity.class).setup().get();
        final ListAdapter adapter = ((ListView) inbox.findViewById(R.id.left_drawer)).getAdapter();
        final List<Class<?>> targets = new ArrayList<>();

        inbox.startSurveysCheck();
        // The adapter is read again on every poll because the entry appears only after the check
        // finishes. targets is cleared first so earlier reads do not count.
        TestCongress.waitFor(() -> {
            targets.clear();
            for (int i = 1; i < adapter.getCount(); i++)
                targets.add(((DrawerMenuItem) adapter.getItem(i)).getTargetClass());
            return targets.contains(SurveysActivity.class);
        });

        // Exactly one notification must exist. Its pending intent carries the surveys alert action
        // and a list holding only survey 1.
        TestCongress.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Intent tap = shadowOf(shadowOf(notifications).getNotification(7879397).contentIntent).getSavedIntent();
        assertEquals(MainActivity.surveysAlertAction, tap.getAction());
        ArrayList<SurveyMetadataModel> due = tap.getParcelableArrayListExtra("notifiedList");
        assertEquals(1, due.size());
        assertEquals(1, due.get(0).getId());

        // Broadcasting that intent and idling the main looper lets the inbox react by opening
        // SurveysActivity with the same one-survey list.
        context.sendBroadcast(tap);
        shadowOf(Looper.getMainLooper()).idle();
        Intent surveys = shadowOf(inbox).getNextStartedActivity();
        assertEquals(SurveysActivity.class.getName(), surveys.getComponent().getClassName());
        assertEquals(1, surveys.<SurveyMetadataModel>getParcelableArrayListExtra("notifiedList").size());
    }
}
