/*
 * Activity logic for the conference screens. It resolves the current congress from preferences and
 * intent extras, builds the navigation drawer, turns scanned stand barcodes into favourites, runs
 * the database update check and download, and reacts to survey, social and update alert
 * broadcasts. onCreate registers the receiver and computes the drawer visibility flags.
 * setupDrawer later builds menuItems from those flags, and message 16 adds entries that background
 * checks or loaded surveys enable afterwards. The worker-thread tasks and update callbacks here do
 * not touch views; they post numbered messages to handler, which runs on the thread that created
 * the activity. Each database read holds the congress's read lock from DatabaseLocks from before
 * the database is opened until after it is closed.
 */
package pl.bramevex.myconf.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.BarcodeResultView;
import pl.bramevex.myconf.activities.CongressDescriptionListView;
import pl.bramevex.myconf.activities.CongressManager;
import pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivity;
import pl.bramevex.myconf.activities.ExternalSurveysActivity;
import pl.bramevex.myconf.activities.InboxSherlockFragmentActivity;
import pl.bramevex.myconf.activities.MyProgressDialog;
import pl.bramevex.myconf.activities.NewsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SocialsActivity;
import pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SponsorsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SurveysActivity;
import pl.bramevex.myconf.activities.VenueSherlockFragmentActivity;
import pl.bramevex.myconf.agenda.AgendaDaysPagerFragment;
import pl.bramevex.myconf.agenda.ExhibitionsFragment;
import pl.bramevex.myconf.agenda.SocialFragment;
import pl.bramevex.myconf.agenda.SpeakersFragment;
import pl.bramevex.myconf.agenda.SponsorsFragment;
import pl.bramevex.myconf.agenda.VenueExtraInfoFragment;
import pl.bramevex.myconf.agenda.VenueInfoFragment;
import pl.bramevex.myconf.agenda.VenueOtherFragment;
import pl.bramevex.myconf.alert.SocialManager;
import pl.bramevex.myconf.alert.SurveyManager;
import pl.bramevex.myconf.alert.survey.SurveyListener;
import pl.bramevex.myconf.alert.survey.SurveyNotificationTask;
import pl.bramevex.myconf.alert.survey.SurveyStorage;
import pl.bramevex.myconf.barcode.store.PlannerDatabase;
import pl.bramevex.myconf.cache.CongressDbUpdater;
import pl.bramevex.myconf.cache.CongressUpdateTask;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.cache.NotificationHelper;
import pl.bramevex.myconf.cache.UpdateCheck;
import pl.bramevex.myconf.cache.UpdateErrors;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.congress2.NavigationDrawerQuery;
import pl.bramevex.myconf.congress3.Congress;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.exhibition.ExhibitionQueries;
import pl.bramevex.myconf.gson.model.surveys.Survey;
import pl.bramevex.myconf.menu.DrawerAdapter;
import pl.bramevex.myconf.menu.DrawerHeader;
import pl.bramevex.myconf.menu.DrawerMenuItem;
import pl.bramevex.myconf.sync.RatingsManager;

public class MainActivity extends AppCompatActivity implements CongressProvider, SurveyListener {

    /**
     * Intent extra holding the numeric congress id. getCongress lets it override the stored id,
     * and it is attached when launching the description, survey, social and barcode screens.
     */
    public static String congressKeyExtra = "CURRENT_CONGRESS_KEY";

    /**
     * Boolean intent extra for the dedicated flag; when present it overrides the stored
     * "dedicated" preference in getCongress.
     */
    public static String customCongressKeyExtra = "CURRENT_CONGRESS_CUSTOM_KEY";


    /**
     * Broadcast actions matched by NotificationReceiver, each registered in onCreate under
     * broadcastPermission. The update action starts a version check rather than a download.
     */
    private static String updateAction = "pl.bramevex.myconf.UPDATE_NOTIFICATION";
    public static String surveysAlertAction = "pl.bramevex.myconf.SURVEYS_ALERT";
    public static String extSurveysAlertAction = "pl.bramevex.myconf.EXT_SURVEYS_ALERT";
    public static String socialsAlertAction = "pl.bramevex.myconf.SOCIAL_MEETINGS_ALERT";

    public static String generalInfoAction = "pl.bramevex.myconf.GENERAL_INFO";

    // only this app may send the broadcasts its receivers take
    public static String broadcastPermission = "pl.bramevex.efa2017.permission.BROADCAST";

    // Z zeskanowanego barkodu
    private static String scanResultText = "";

    /**
     * Notification texts used by handler message 10, loaded from resources in onCreate.
     */
    private String updateTitle;
    private String updateMessage;
    /**
     * Crouton created in the up-to-date case; its close button hides it through this reference.
     */
    private Crouton rateCrouton;
    /**
     * Congresses keyed by id. Loaded lazily on the first getCongress call and not reloaded
     * afterwards within this activity.
     */
    private Hashtable<Integer, Congress> congressCache;

    protected DrawerLayout drawerLayout;
    protected RelativeLayout drawerMenu;
    private ListView drawerList;
    /**
     * Drawer entries below the header row. DrawerItemClickListener handles list position 0 itself,
     * so a list position equals the index here plus one.
     */
    private ArrayList<DrawerMenuItem> menuItems;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerAdapter menuAdapter;
    public boolean surveysEnabled = false;
    protected NotificationManager notificationManager;
    /**
     * Message codes for handler. Codes 10, 11, 12, 13 and 16 are also used as literals in this
     * class, so a new code must avoid all of these values.
     */
    private final int msgStartUpdate = 1;
    private final int msgUpToDate = 2;
    private final int msgUpdateError = 3;
    private final int msgUpdateFailed = 4;
    private final int msgShowProgress = 5;
    private final int msgBusyServer = 6;
    protected final int msgReserved = 7;
    private final int msgNoInternet = 8;
    protected boolean loading = false;
    private ActionBar actionBar;
    protected boolean isVisible;
    protected boolean exiting = false;
    protected boolean backPressedOnce = false;
    /**
     * Set from the camera system feature in onCreate; it gates the scan menu item.
     */
    protected boolean hasCamera = true;
    protected boolean scanEnabled = true;
    /**
     * Computed once in onCreate from the congress database; it decides whether setupDrawer adds
     * the exhibition entry.
     */
    private boolean hasExhibition;
    protected boolean reloadRequested = false;
    protected boolean updateRunning = false;
    /**
     * Drawer visibility flags. onCreate seeds them from stored configuration, the background
     * checks and survey callbacks may change them later, and both setupDrawer and message 16 read
     * them.
     */
    private boolean surveysVisible = true;
    private boolean extSurveysVisible = false;
    private boolean socialsVisible = true;

    private NotificationReceiver notificationReceiver;

    /**
     * Assigned in the instance initializer at the end of the class, so it is already set when any
     * listener or background task posts to it.
     */
    protected Handler handler;

    /**
     * Runs on a thread started by startSocialsCheck. It refreshes the social configuration and
     * records the result. When socials are enabled it posts message 16 so the drawer gains its
     * entry on the handler's thread, then raises notifications for due socials.
     */
    private Runnable socialsCheckTask = new Runnable() {
        @Override
        public void run() {
            boolean socialsEnabled = SocialManager.refreshSocialConfig(getApplicationContext(), getCongress().getCongressId());

            socialsVisible = socialsEnabled;

            if (socialsEnabled) {
                try {
                    // A NullPointerException from posting is only logged, so the notification step
                    // below still runs.
                    Message.obtain(handler, 16).sendToTarget();
                } catch (NullPointerException npe) {
                    AppLog.debug(getClass().getSimpleName(), npe.getMessage());
                }
                SocialManager.notifyDueSocials(getApplicationContext(), notificationManager, getCongress().getCongressId());
            }
        }
    };

    /**
     * Same flow as socialsCheckTask, for surveys: refresh the configuration on a worker thread,
     * update surveysVisible, have the handler add the drawer entry through message 16, then notify
     * due surveys. The local surveysEnabled shadows the public field of the same name, which this
     * task leaves untouched.
     */
    private Runnable surveysCheckTask = new Runnable() {
        @Override
        public void run() {
            boolean surveysEnabled = SurveyManager.refreshSurveyConfig(getApplicationContext(), getCongress().getCongressId());

            surveysVisible = surveysEnabled;

            if (surveysEnabled) {
                try {
                    Message.obtain(handler, 16).sendToTarget();
                } catch (NullPointerException npe) {
                    AppLog.debug(getClass().getSimpleName(), npe.getMessage());
                }
                SurveyManager.notifyDueSurveys(getApplicationContext(), notificationManager, getCongress().getCongressId());
            }
        }
    };

    /**
     * Worker-thread task started by startDataUpdate; it refreshes ratings for the current
     * congress.
     */
    private Runnable dataUpdateTask = new Runnable() {
        @Override
        public void run() {
            RatingsManager.refreshRatings(getApplicationContext(), getCongress());
        }
    };

    /**
     * Drawer toggle that removes this activity's croutons each time the drawer changes state, so
     * no crouton stays over a drawer that is opening or closing.
     */
    public static class DrawerToggle extends ActionBarDrawerToggle {

        Activity activity;

        public DrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {

            super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);

            this.activity = activity;

        }

        @Override
        public void onDrawerStateChanged(int newState) {

            if (activity != null) {

                Crouton.clearCroutonsForActivity(activity);

            }

        }

    }


    /**
     * Completion callback for CongressDbUpdater.update. A failed update and a "no update" result
     * both post msgUpdateFailed, so both show the same update-error toast. A successful update
     * posts nothing from here.
     */
    private CongressUpdateTask.OnFinishListener updateFinishListener = new CongressUpdateTask.OnFinishListener() {
        @Override
        public void onUpdateFinished(boolean success, Date modDate, Congress congress) {
            if (!success) {
                final Message message = handler.obtainMessage();
                message.what = msgUpdateFailed;
                handler.sendMessage(message);
            }
        }

        @Override
        public void onNoUpdate(Congress dbCongress) {

            final Message message = handler.obtainMessage();
            message.what = msgUpdateFailed;
            handler.sendMessage(message);

        }
    };

    /**
     * Maps update progress codes to handler messages. -1 posts 11, which opens the progress
     * screen. -2 posts 13, which sends the dismiss broadcast. -3 posts 12, which sets the fragment
     * reload flags, dismisses and toasts. Any other value, including positive progress, is
     * ignored.
     */
    private CongressUpdateTask.OnProgressListener updateListener = new CongressUpdateTask.OnProgressListener() {
        @Override
        public void onProgress(int progress, Congress newCongress) {
            // Obtained before the switch, so for an ignored value this message is fetched but
            // never sent.
            final Message message = handler.obtainMessage();
            switch (progress) {
                case -3:
                    message.what = 12;
                    handler.sendMessage(message);
                    break;
                case -2:
                    message.what = 13;
                    handler.sendMessage(message);
                    break;
                case -1:
                    message.what = 11;
                    handler.sendMessage(message);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Turns the version check into a message. An available update posts msgStartUpdate, which
     * starts the download. No update with a null version posts msgUpdateError. Anything else posts
     * msgUpToDate. For example, no update and a null version gives the error toast, not the
     * up-to-date one.
     */
    private UpdateCheck.UpdateCheckCallback updateCheckCallback = new UpdateCheck.UpdateCheckCallback() {
        @Override
        public void onResult(UpdateCheck.UpdateCheckResult result) {
            final Message message = handler.obtainMessage();
            if (result.isUpdateAvailable())
                message.what = msgStartUpdate;
            else if (result.getVersion() == null)
                message.what = msgUpdateError;
            else message.what = msgUpToDate;
            handler.sendMessage(message);
        }
    };

    /**
     * Builds a fresh CurrentCongress on each call. The id and dedicated flag come first from the
     * "current_congress" preferences (defaults -1 and false), and intent extras then override
     * them; a stored id of 5 with an extra of 7 yields congress 7. The chosen id must be a key in
     * congressCache, because the Congress found there supplies both the id and the data.
     */
    @Override
    public CurrentCongress getCongress() {
        int congressId = -1;
        boolean dedicated = false;
        SharedPreferences congressPrefs = getApplicationContext().getSharedPreferences("current_congress", Activity.MODE_PRIVATE);
        if (congressPrefs != null) {
            congressId = congressPrefs.getInt("congressId", -1);
            dedicated = congressPrefs.getBoolean("dedicated", false);
        }

        if (congressCache == null)
            congressCache = CongressPrefs.loadCongresses(getApplicationContext());
        congressId = getIntent().getIntExtra(congressKeyExtra, congressId);
        dedicated = getIntent().getBooleanExtra(customCongressKeyExtra, dedicated);

        Congress c = congressCache.get(congressId);
        CurrentCongress current = new CurrentCongress();
        current.setCongressId(c.getId());
        current.setCongress(c);
        current.setDedicated(dedicated);
        return current;

    }

    /**
     * drawerToggle is assigned only in setupDrawer, so it is null until that method succeeds; the
     * exception that syncState then raises is ignored, as in onConfigurationChanged.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        try {
            drawerToggle.syncState();

        } catch (Exception ex) {

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            drawerToggle.onConfigurationChanged(newConfig);

        } catch (Exception ex) {

        }

    }

    /**
     * Callback for loaded external surveys. It stores them under the current congress id and
     * starts their notification task. When the drawer already exists it posts message 16, which
     * adds the external surveys entry.
     */
    @Override
    public void onSurveysLoaded(List<Survey> surveys) {
        // Set before posting, so the handler's extSurveysVisible check on message 16 sees true.
        extSurveysVisible = true;
        int curCongressId = getCongress().getCongressId();
        SurveyStorage.getInstance().saveSurveys(getApplicationContext(), curCongressId, surveys);
        SurveyNotificationTask
                .create(curCongressId, getApplicationContext(), notificationManager)
                .execute();
        if (menuItems != null && menuAdapter != null) {
            try {
                Message.obtain(handler, 16).sendToTarget();
            } catch (NullPointerException npe) {
                AppLog.debug(getClass().getSimpleName(), npe.getMessage());
            }
        }
    }

    /**
     * Hides the external surveys entry only for drawers built after this call; an entry already in
     * menuItems is not removed.
     */
    @Override
    public void onNoSurveys() {
        AppLog.verbose("SherlockFragmentActivityMy", "There are no ext-surveys for this conference");
        extSurveysVisible = false;
    }

    /**
     * Builds the drawer from the visibility flags computed in onCreate, so it must run after
     * onCreate and after a layout containing the drawer views is in place. Any failure, such as a
     * missing view or action bar, is logged and leaves the drawer partly set up, with drawerToggle
     * possibly still null.
     */
    protected void setupDrawer(String title, int icon) {
        try {
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerList = (ListView) findViewById(R.id.left_drawer);
            drawerMenu = (RelativeLayout) findViewById(R.id.drawer_menu);
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

            // Entries are appended with rising numeric keys from 0 to 11; each optional entry is
            // skipped when its flag is off.
            menuItems = new ArrayList<DrawerMenuItem>();

            menuItems.add(new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_search), R.drawable.search, SearchSherlockFragmentActivity.class, 0));
            menuItems.add(new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_agenda), R.drawable.agenda_toolbar_icon, AgendaSherlockFragmentActivity.class, 1));
            menuItems.add(new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_venue), R.drawable.info_toolbar_icon, VenueSherlockFragmentActivity.class, 2));
            menuItems.add(new DrawerMenuItem(getString(R.string.agenda_tabs_view_button_inbox), R.drawable.survey_toolbar_icon, InboxSherlockFragmentActivity.class, 3));
            menuItems.add(new DrawerMenuItem(getString(R.string.agenda_tabs_view_button_speakers), R.drawable.presenters_toolbar_icon, SpeakersSherlockFragmentActivity.class, 4));
            menuItems.add(new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_partners), R.drawable.sponsors_toolbar_icon, SponsorsSherlockFragmentActivity.class, 5));
            menuItems.add(new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_news), R.drawable.news_toolbar_icon, NewsSherlockFragmentActivity.class, 6));

            if (hasExhibition)
                menuItems.add(new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_exhibition), R.drawable.exhibition_toolbar_icon, ExhibitionSherlockFragmentActivity.class, 7));

            if (surveysVisible)
                menuItems.add(new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_surveys), R.drawable.survey_toolbar_icon, SurveysActivity.class, 8));

            if (extSurveysVisible)
                menuItems.add(new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_surveys), R.drawable.survey_toolbar_icon, ExternalSurveysActivity.class, 9));
            if (socialsVisible) {
                menuItems.add(new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_socials), R.drawable.survey_toolbar_icon, SocialsActivity.class, 10));
            }

            // The congress manager entry appears only for congresses that are not dedicated.
            if (!getCongress().getDedicated())
                menuItems.add(new DrawerMenuItem(getString(R.string.conferences), R.drawable.setup_toolbar_icon, CongressManager.class, 11));


            // Reads the header from the congress database under the read lock; an exception there
            // skips the rest of the setup and goes to the catch below.
            DrawerHeader headerView = queryDrawerHeader();

            menuAdapter = new DrawerAdapter(getLayoutInflater(), menuItems, headerView);

            drawerList.setAdapter(menuAdapter);

            drawerList.setOnItemClickListener(new DrawerItemClickListener());

            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

            // Enable up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            getSupportActionBar().setIcon(icon);

            setTitle(title);

            // Created last, so an earlier failure leaves drawerToggle null; onPostCreate and
            // onConfigurationChanged tolerate that.
            drawerToggle = new DrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_toggle_open, R.string.drawer_toggle_close);
            drawerLayout.setDrawerListener(drawerToggle);

        } catch (Exception e) {
            AppLog.debug(getClass().getSimpleName(), e.toString());

        }

    }

    /**
     * Takes the congress's read lock before opening its database and releases it in the finally
     * block only after the database is closed, so the lock is freed even if the query throws.
     * Locks are keyed by the congress name, the same key DatabaseHelper uses.
     */
    private DrawerHeader queryDrawerHeader() {
        Context context = getApplicationContext();


        int congressLocalId = getCongress().getCongress().getLocalId();

        ReentrantReadWriteLock.ReadLock rl = DatabaseLocks.getLock(getCongress().getCongress().getName()).readLock();
        rl.lock();
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(this, getCongress().getCongress().getName());
        try {
            SQLiteDatabase database = dbHelper.getDatabase();

            return NavigationDrawerQuery.queryNavigationCongress(context, congressLocalId, database);
        } finally {
            dbHelper.closeDatabase();
            rl.unlock();
        }
    }

    /**
     * Row 0 opens the description for the current congress. Any other row maps to menuItems index
     * position - 1, so row 3 selects menuItems.get(2). Exceptions are logged and the click is
     * dropped.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                if (position == 0) {
                    Intent intent = new Intent(getApplicationContext(), CongressDescriptionListView.class);
                    intent.putExtra(MainActivity.congressKeyExtra, getCongress().getCongressId());
                    startActivity(intent);
                } else
                    selectDrawerItem(position - 1);
            } catch (Exception ex) {
                AppLog.debug(getClass().getCanonicalName(), ex.getMessage());
            }
        }
    }

    /**
     * Takes a menuItems index. It checks list row index + 1, shows the item's icon and title and
     * closes the drawer. If the target class differs from this activity's class, it starts the
     * target without animation, passes the index as listElemId, and finishes this activity.
     * Choosing the current screen only closes the drawer.
     */
    private void selectDrawerItem(int position) {
        drawerList.setItemChecked(position + 1, true);
        getSupportActionBar().setIcon(menuItems.get(position).getIconRes());
        setTitle(menuItems.get(position).getTitle());
        drawerLayout.closeDrawer(drawerMenu);

        if (getClass() != menuItems.get(position).getTargetClass()) {
            Intent intent = new Intent(getApplicationContext(), menuItems.get(position).getTargetClass());
            intent.putExtra("listElemId", position);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The toggle consumes home and up presses first. The scan item starts an external scanner with
     * request code 112 only when a camera exists, and a toast is shown if no app handles the scan
     * intent. The method returns false even after starting the scan.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (drawerToggle.onOptionsItemSelected(item))
                return true;
            if (item.getItemId() == R.id.menuScan && hasCamera)
                startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 112);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), getString(R.string.activity_not_found_exception_msg), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {

        }

        return false;
    }

    /**
     * Dialog 111 shows the last scan, parsed from the static scanResultText. For example,
     * congressId 12, standId 34 and no info tag gives "12 34 null". Text that does not parse gives
     * the unsupported message.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 111:
                // Sprawdz czy dane zawieraja CongressId
                // W przeciwnym razie wyswietl komunikat, ze kod QR jest nieobslugiwany
                ScanResult result = parseScanResult(scanResultText);
                if (result != null)
                    ((AlertDialog) dialog).setMessage(result.congressId + " " + result.standId + " " + result.info);
                else
                    ((AlertDialog) dialog).setMessage(getString(R.string.qr_unsupported));
                break;

        }
    }

    /**
     * Each call starts a new plain thread. Nothing here waits for it or cancels it, and its
     * results reach the drawer only through message 16.
     */
    protected void startSurveysCheck() {
        Thread checkThread = new Thread(surveysCheckTask);
        checkThread.start();
    }

    protected void startSocialsCheck() {
        Thread checkThread = new Thread(socialsCheckTask);
        checkThread.start();
    }

    protected void startDataUpdate() {
        Thread updateThread = new Thread(dataUpdateTask);
        updateThread.start();
    }

    /**
     * Returns true only when the stand was not yet a favourite and storing it succeeded. A stand
     * already in the favourite set returns false without any write.
     */
    private boolean isBarcodeAdded(int standLocalId) {
        if (PlannerDatabase.getExhibitionFavoriteSet(this.getCongress().getCongressId(), getApplicationContext()).contains(standLocalId))
            return false;
        return PlannerDatabase.storeExhibitionFavorite(this.getCongress().getCongressId(), standLocalId, getApplicationContext());
    }

    /**
     * Fields keep their Java defaults (0, 0 and null) unless parseScanResult fills them.
     */
    public class ScanResult {
        public int congressId;
        public int standId;
        public String info;
    }

    /**
     * Returns null unless the text has both a numeric congressId tag and a numeric standId tag.
     * Info is optional and stays null when absent;
     * "<congressId>7</congressId><standId>21</standId>" gives 7, 21 and null. DOTALL lets the text
     * span lines, and the greedy leading .* makes a repeated tag yield its last occurrence. An
     * empty string returns null. A digit run beyond int range makes parseInt throw
     * NumberFormatException to the caller.
     */
    private ScanResult parseScanResult(String scanResult) {
        ScanResult result = new ScanResult();
        Pattern p = Pattern.compile(".*<congressId>([0-9]+)</congressId>.*", Pattern.DOTALL);
        Matcher m = p.matcher(scanResult);
        if (m.matches()) {
            result.congressId = Integer.parseInt(scanResult.substring(m.start(1), m.end(1)));
            p = Pattern.compile(".*<standId>([0-9]+)</standId>.*", Pattern.DOTALL);
            m = p.matcher(scanResult);
            if (m.matches()) {

                result.standId = Integer.parseInt(scanResult.substring(m.start(1), m.end(1)));
                p = Pattern.compile(".*<info>(.+)</info>.*", Pattern.DOTALL);
                m = p.matcher(scanResult);
                if (m.matches())
                    result.info = scanResult.substring(m.start(1), m.end(1));
            } else {
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Handles the registered alert actions. activityClass is the class of the activity that
     * registered the receiver, so an alert for the screen already shown is ignored instead of
     * reopening it. Other actions have no effect here.
     */
    private class NotificationReceiver extends BroadcastReceiver {

        private Class activityClass;

        public NotificationReceiver(Class activityClass) {
            this.activityClass = activityClass;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(MainActivity.updateAction)) {
                    startUpdateDownload();
                } else if (action.equals(MainActivity.surveysAlertAction)) {
                    // Forwards the notifiedList extra and the congress id to the surveys screen,
                    // then finishes this activity. The external surveys and socials branches
                    // follow the same pattern.
                    if (!activityClass.equals(SurveysActivity.class)) {
                        Intent surveysIntent = new Intent(getApplicationContext(), SurveysActivity.class);
                        surveysIntent.putParcelableArrayListExtra("notifiedList", intent.getParcelableArrayListExtra("notifiedList"));
                        surveysIntent.putExtra(MainActivity.congressKeyExtra, getCongress().getCongressId());
                        surveysIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(surveysIntent);
                        finish();
                    }
                } else if (action.equals(MainActivity.extSurveysAlertAction)) {
                    if (!activityClass.equals(ExternalSurveysActivity.class)) {
                        Intent surveysIntent = new Intent(getApplicationContext(), ExternalSurveysActivity.class);
                        surveysIntent.putParcelableArrayListExtra("notifiedList", intent.getParcelableArrayListExtra("notifiedList"));
                        surveysIntent.putExtra(MainActivity.congressKeyExtra, getCongress().getCongressId());
                        surveysIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(surveysIntent);
                        finish();
                    }
                } else if (action.equals(MainActivity.socialsAlertAction)) {
                    if (!activityClass.equals(SocialsActivity.class)) {
                        Intent socialsIntent = new Intent(getApplicationContext(), SocialsActivity.class);
                        socialsIntent.putParcelableArrayListExtra("notifiedList", intent.getParcelableArrayListExtra("notifiedList"));
                        socialsIntent.putExtra(MainActivity.congressKeyExtra, getCongress().getCongressId());
                        socialsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(socialsIntent);
                        finish();
                    }
                }
            }
        }
    }

    /**
     * setupDrawer reads the flags computed here, so it gives the intended menu only when called
     * after this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Status bar colouring needs Lollipop or later, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.actionbar_primaryDark));
        }

        actionBar = getSupportActionBar();

        Context context = getApplicationContext();

        PackageManager packageManager = context.getPackageManager();
        // A single receiver is registered once for each of the five actions, and only senders
        // holding broadcastPermission reach it. unregisterReceiver in onDestroy removes all five
        // registrations at once.
        notificationReceiver = new NotificationReceiver(this.getClass());
        registerReceiver(notificationReceiver, new IntentFilter(updateAction), broadcastPermission, null);
        registerReceiver(notificationReceiver, new IntentFilter(surveysAlertAction), broadcastPermission, null);
        registerReceiver(notificationReceiver, new IntentFilter(extSurveysAlertAction), broadcastPermission, null);
        registerReceiver(notificationReceiver, new IntentFilter(socialsAlertAction), broadcastPermission, null);
        registerReceiver(notificationReceiver, new IntentFilter(generalInfoAction), broadcastPermission, null);
        updateTitle = getString(R.string.update_notification_title);
        updateMessage = getString(R.string.update_notification_message);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Uses the same order as queryDrawerHeader: lock, then open; close, then unlock. Only the
        // exhibition query uses the database, but the other flags are also computed while the lock
        // is held.
        ReentrantReadWriteLock.ReadLock rl = DatabaseLocks.getLock(getCongress().getCongress().getName()).readLock();
        rl.lock();
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context, getCongress().getCongress().getName());
        SQLiteDatabase database = databaseHelper.getDatabase();
        hasExhibition = ExhibitionQueries.hasExhibitions(getApplicationContext(), getCongress().getCongress().getLocalId(), database);
        hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        int curCongressId = getCongress().getCongressId();
        surveysVisible = SurveyManager.hasActiveSurveyConfig(getApplicationContext(), curCongressId);
        socialsVisible = SocialManager.isSocialConfigured(getApplicationContext(), curCongressId);
        List<Survey> extsurveys = SurveyStorage.getInstance().getSurveys(getApplicationContext(), curCongressId);

        // A null or empty stored list keeps the external surveys entry hidden.
        extSurveysVisible = extsurveys != null && !extsurveys.isEmpty();

        databaseHelper.closeDatabase();
        rl.unlock();
    }

    /**
     * The binary search assumes menuItems is sorted in DrawerMenuItem's natural order, and message
     * 16 re-sorts after every insertion to keep it so. A non-negative index means an item equal by
     * compareTo is already present.
     */
    private boolean containsMenuItem(DrawerMenuItem item) {
        return Collections.binarySearch(menuItems, item) >= 0;
    }

    /**
     * Checks three request codes independently: 112 for the scanner result, 113 for the stand
     * result screen and 114 for update confirmation. Only the block that matches the request code
     * runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 112) {

            if (resultCode == RESULT_OK) {
                // Stored in the static field so that dialog 111 can show the same scan later.
                scanResultText = intent.getStringExtra("SCAN_RESULT");
                // Handle successful scan
                String scanFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");

                ScanResult result = parseScanResult(scanResultText);

                // A parsed scan opens the stand view with the scanned stand id and the current
                // congress id.
                if (result != null) {
                    Intent startIntent = new Intent(getApplicationContext(), BarcodeResultView.class);
                    startIntent.putExtra("stand_id", result.standId);
                    startIntent.putExtra(MainActivity.congressKeyExtra, this.getCongress().getCongressId());
                    // Start scan result intent
                    startActivityForResult(startIntent, 113);
                } else {
                    Toast.makeText(this, getString(R.string.qr_unsupported), Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Handle cancel
                AppLog.verbose(AgendaSherlockFragmentActivity.class.getSimpleName(), "Handle cancel");
            }

        }

        if (requestCode == 113 && resultCode == RESULT_OK) {
            // -1 is the default when the extra is missing, and that case is skipped without a
            // toast.
            int standId = intent.getIntExtra("stand_id", -1);
            if (standId != -1) {
                if (isBarcodeAdded(standId)) {
                    Toast.makeText(this, getString(R.string.barcode_added), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.barcode_already_added), Toast.LENGTH_SHORT).show();
                }
            }
        }

        // A confirmed request 114 starts the full update directly, without a version check. A
        // thrown UpdateException posts msgUpdateFailed.
        if (requestCode == 114 && resultCode == RESULT_OK) {

            CongressDbUpdater cu = createUpdateDownloader();
            try {
                cu.update(getApplicationContext(), updateListener, updateFinishListener, null, false);

            } catch (UpdateErrors.UpdateException e) {
                e.printStackTrace();
                final Message message = handler.obtainMessage();
                message.what = msgUpdateFailed;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Inflates the custom crouton layout. Tapping the text goes through rateClickListener. The
     * close icon marks rating as handled, which stops later prompts because the handler checks
     * isRateClicked, and then hides the crouton.
     */
    private View createRateCrouton() {
        View view = getLayoutInflater().inflate(R.layout.rate_crouton, null);
        final ImageView close = (ImageView) view.findViewById(R.id.rate_crouton_close);
        final TextView crouton_text = (TextView) view.findViewById(R.id.rate_crouton_text);
        crouton_text.setOnClickListener(rateClickListener);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CongressPrefs.markRateClicked(getApplicationContext());
                if (rateCrouton != null)
                    Crouton.hide(rateCrouton);
            }
        });
        return view;
    }

    /**
     * Marks rating as handled before launching the store page, so the prompt stops even when no
     * app can open the link and ActivityNotFoundException is caught.
     */
    private View.OnClickListener rateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                CongressPrefs.markRateClicked(getApplicationContext());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url)));
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {

                ex.printStackTrace();
            }
        }
    };
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Croutons are cleared before the receiver is unregistered and the superclass is
        // destroyed.
        Crouton.clearCroutonsForActivity(this);
        if (null != notificationReceiver)
            unregisterReceiver(notificationReceiver);
        super.onDestroy();

    }

    /**
     * Builds a new updater for the current congress on each call, using the server list from the
     * delta3_servers string array.
     */
    protected CongressDbUpdater createUpdateDownloader() {
        Resources resources = getApplicationContext().getResources();
        String[] servers = resources.getStringArray(R.array.delta3_servers);
        return new CongressDbUpdater(getCongress().getCongress(), servers);
    }

    /**
     * Starts a version check whose outcome arrives in updateCheckCallback. A VersionException
     * thrown at the start posts msgUpdateError instead.
     */
    protected void startUpdateDownload() {
        CongressDbUpdater cu = createUpdateDownloader();

        try {
            cu.checkVersion(getApplicationContext(), updateCheckCallback);

        } catch (UpdateErrors.VersionException e) {
            e.printStackTrace();
            final Message message = handler.obtainMessage();
            message.what = msgUpdateError;
            handler.sendMessage(message);
        }
    }

    {
        // Created with no Looper argument, so it is bound to the thread that constructs the
        // activity. UI work posted by the worker threads and update callbacks runs here.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    // Starts the download with both listeners; progress and completion come back
                    // as messages 11, 12 and 13, or as msgUpdateFailed.
                    case msgStartUpdate: {
                        CongressDbUpdater cu = createUpdateDownloader();
                        try {

                            cu.update(getApplicationContext(), updateListener, updateFinishListener, null, false);

                        } catch (UpdateErrors.UpdateException e) {
                            // Show error message
                            e.printStackTrace();
                            final Message message = handler.obtainMessage();
                            message.what = msgUpdateFailed;
                            handler.sendMessage(message);
                        }
                        break;
                    }
                    case msgUpdateError:
                        Toast.makeText(getApplicationContext(), getString(R.string.update_error), Toast.LENGTH_SHORT).show();
                        break;
                    case msgBusyServer:
                        Toast.makeText(getApplicationContext(), getString(R.string.update_busy_server), Toast.LENGTH_SHORT).show();
                        break;
                    case msgNoInternet:
                        Toast.makeText(getApplicationContext(), getString(R.string.update_no_internet_conn), Toast.LENGTH_SHORT).show();
                        break;
                    case msgUpdateFailed:
                        Toast.makeText(getApplicationContext(), getString(R.string.update_error), Toast.LENGTH_SHORT).show();
                        break;
                    case msgUpToDate:
                        Toast.makeText(getApplicationContext(), getString(R.string.update_got_newest), Toast.LENGTH_SHORT).show();
                        // The rating crouton lasts 3000 ms and appears only when rating has not
                        // been handled and the congress is not dedicated.
                        if (!CongressPrefs.isRateClicked(getApplicationContext()) && !getCongress().getDedicated()) {
                            de.keyboardsurfer.android.widget.crouton.Configuration croutonConfiguration = new de.keyboardsurfer.android.widget.crouton.Configuration.Builder().setDuration(3000).build();
                            rateCrouton = Crouton.make(MainActivity.this, createRateCrouton());
                            rateCrouton.setConfiguration(croutonConfiguration);
                            rateCrouton.setOnClickListener(rateClickListener);
                            rateCrouton.show();
                        }
                        break;
                    // msgShowProgress and 11 open the same progress screen with the same text.
                    case msgShowProgress: {
                        Intent progressIntent = new Intent(getApplicationContext(), MyProgressDialog.class);
                        progressIntent.putExtra("message", getString(R.string.congress_updating_db));
                        startActivity(progressIntent);
                        break;
                    }
                    case 11: {
                        Intent progressIntent = new Intent(getApplicationContext(), MyProgressDialog.class);
                        progressIntent.putExtra("message", getString(R.string.congress_updating_db));
                        startActivity(progressIntent);
                        break;
                    }
                    // Handles message 12: sets the static flags on the listed fragment classes,
                    // broadcasts the dismiss_my_dialog action, toasts and offers rating. Unlike
                    // msgUpToDate, this rating prompt ignores the dedicated flag.
                    case 12: {
                        Context context = getApplicationContext();

                        SponsorsFragment.reloadPending = true;
                        SocialFragment.loadedOnce = true;
                        VenueInfoFragment.reloadOnResume = true;
                        VenueOtherFragment.reloadPending = true;
                        VenueExtraInfoFragment.reloadPending = true;
                        ExhibitionsFragment.reloadPending = true;
                        AgendaDaysPagerFragment.reloadPending = true;
                        SpeakersFragment.reloadOnResume = true;

                        Intent intent = new Intent();
                        intent.setAction("dismiss_my_dialog");
                        sendBroadcast(intent);
                        Toast.makeText(context, getString(R.string.update_downloaded), Toast.LENGTH_SHORT).show();
                        if (!CongressPrefs.isRateClicked(getApplicationContext())) {
                            de.keyboardsurfer.android.widget.crouton.Configuration croutonConfiguration = new de.keyboardsurfer.android.widget.crouton.Configuration.Builder().setDuration(3000).build();

                            Crouton.makeText(MainActivity.this, getString(R.string.crouton_rate_app), Style.INFO).setConfiguration(croutonConfiguration).setOnClickListener(rateClickListener).show();
                        }
                        break;
                    }
                    // Sends only the dismiss broadcast, with no toast.
                    case 13: {

                        Intent intent = new Intent();
                        intent.setAction("dismiss_my_dialog");
                        sendBroadcast(intent);
                        break;
                    }
                    case 10:
                        // Shows the update notification only when no update is running and the
                        // activity is visible; updateAction and this class are passed to
                        // NotificationHelper.
                        if (!updateRunning && isVisible) {
                            NotificationHelper.showNotification(updateMessage, updateTitle,
                                    updateMessage, R.drawable.c4me_512, MainActivity.class, 10, getApplicationContext(), notificationManager, updateAction, null, null, null, null);
                        }
                        break;
                    case 16:
                        // Add drawer entries that became available after the background checks

                        if (menuAdapter != null && menuItems != null && surveysVisible) {
                            // The two surveys entries (keys 8 and 9) use the same title string, so
                            // with both flags on the drawer shows two entries with the same label.
                            DrawerMenuItem surveyItem = new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_surveys), R.drawable.survey_toolbar_icon, SurveysActivity.class, 8);

                            if (!containsMenuItem(surveyItem)) {
                                menuItems.add(surveyItem);
                                // Sorting after each insertion keeps the list ordered for the
                                // binary search in the next containsMenuItem check. Entries are
                                // only added here, never removed, so a flag that later turns false
                                // leaves its entry in place.
                                Collections.sort(menuItems);
                                menuAdapter.notifyDataSetChanged();
                            }
                        }

                        if (menuAdapter != null && menuItems != null && socialsVisible) {
                            DrawerMenuItem socialItem = new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_socials), R.drawable.survey_toolbar_icon, SocialsActivity.class, 10);

                            if (!containsMenuItem(socialItem)) {
                                menuItems.add(socialItem);
                                Collections.sort(menuItems);
                                menuAdapter.notifyDataSetChanged();
                            }
                        }

                        if (menuAdapter != null && menuItems != null && extSurveysVisible) {
                            DrawerMenuItem extSurveyItem = new DrawerMenuItem(getString(R.string.main_app_tabs_view_button_surveys), R.drawable.survey_toolbar_icon, ExternalSurveysActivity.class, 9);
                            if (!containsMenuItem(extSurveyItem)) {
                                menuItems.add(extSurveyItem);
                                Collections.sort(menuItems);
                                menuAdapter.notifyDataSetChanged();
                            }
                        }

                        break;
                }
            }

        };
    }
}
