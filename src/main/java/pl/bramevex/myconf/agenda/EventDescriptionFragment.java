/*
 * Shows one conference event's details: times, location, people, description, documents, rating
 * and planner state. newInstance stores the event id in the arguments and onCreate reads it back.
 * onCreateView binds the views and, unless getEnabled() returns true, starts loadTask on a new
 * thread. loadTask reads the congress database under a read lock, fills the shared data fields and
 * posts message 1 to the handler, which fills the views on the handler's thread. The planner
 * button toggles the event between ADDED and ALLOWED, can log a stats entry and can add a calendar
 * entry. onRated refreshes the rating figures after RateDialog reports a vote.
 */
package pl.bramevex.myconf.agenda;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.agenda.data.AgendaProvider;
import pl.bramevex.myconf.agenda.data.ConferenceInfo;
import pl.bramevex.myconf.agenda.data.Document;
import pl.bramevex.myconf.agenda.data.EventSchedule;
import pl.bramevex.myconf.agenda.data.Link;
import pl.bramevex.myconf.agenda.data.Track;
import pl.bramevex.myconf.barcode.store.CalendarEventWriter;
import pl.bramevex.myconf.barcode.store.PlannerDatabase;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.ActivityLinkSpan;
import pl.bramevex.myconf.common.AnimationHelper;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.CongressSimpleFragment;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.common.SpanInfo;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.common.ui.WebViewFormatted;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress3.Congress;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.exhibits.stand.StandPerson;
import pl.bramevex.myconf.dialogs.AddToCalendarDialog;
import pl.bramevex.myconf.dialogs.ChatAccountDialog;
import pl.bramevex.myconf.dialogs.RateDialog;
import pl.bramevex.myconf.dialogs.StreamSelectDialog;
import pl.bramevex.myconf.gson.model.ratings.RateStatModel;
import pl.bramevex.myconf.navigation.FragmentHost;
import pl.bramevex.myconf.stats.LogEntryTask;
import pl.bramevex.myconf.sync.RatingsManager;
import pl.bramevex.myconf.vplayer.VPlayerInstaller;

/**
 * Implements RateDialog.RateListener so that onRated can replace the rate button with the new vote
 * count and average once a rating has been submitted.
 */
public class EventDescriptionFragment extends CongressSimpleFragment implements RateDialog.RateListener {

    /**
     * Builds the fragment with the event id under the "event_id" argument key; onCreate reads the
     * same key, so the two must stay in step.
     */
    public static EventDescriptionFragment newInstance(int eventId) {
        EventDescriptionFragment fragment = new EventDescriptionFragment();

        Bundle args = new Bundle();
        args.putInt("event_id", eventId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Application context taken in onCreate and passed to LogEntryTask and CongressPrefs when a
     * planner change is logged.
     */
    private Context appContext;
    /**
     * Pattern "yyyy-MM-dd HH:mm:ss", which addToCalendar uses to turn event or session times into
     * epoch milliseconds.
     */
    private DateFormat dateFormat;
    /**
     * Filled by loadTask on its worker thread and read later by the handler, the planner listener
     * and addToCalendar; all of them are null until the load has run.
     */
    private ConferenceInfo eventDetails;
    /**
     * Session start time at index 0 and end time at index 1. They are used when the event itself
     * lacks one of its times, and they are set only together with eventSchedule.
     */
    private String[] sessionDates;
    private EventSchedule eventSchedule;
    /**
     * Video links for the event; a non-empty list makes onCreateOptionsMenu show the stream item.
     */
    private List<Link> streams;

    private RobotoTextView titleView;
    private RobotoTextView locationView;
    private RobotoTextView authorsLabelView;
    private RobotoTextView authorsView;
    private RobotoTextView speakersLabelView;
    private RobotoTextView speakersView;
    private RobotoTextView othersView;
    private RobotoTextView othersLabelView;
    private RobotoTextView startDateView;
    private RobotoTextView endDateView;
    private WebViewFormatted descriptionView;
    private TextView documentsLabelView;

    private LinearLayout statsView;
    private TextView statsNovView;
    private TextView statsRateView;

    public final int initialFlag = 0;
    private final int defaultFlag = 1;

    private ImageButton rateButton;
    private Button plannerButton;

    private ScrollView scrollView;
    private ProgressBar progressBar;

    /**
     * Planner state of the event. loadTask and the planner listener only ever assign ALLOWED or
     * ADDED, so DENIED reaches only the do-nothing default branches.
     */
    public static enum PlannerStatus {
        ALLOWED, DENIED, ADDED
    }

    /**
     * Written by loadTask on the worker thread and then flipped by each successful planner click;
     * the handler uses it to pick the button label and icon.
     */
    private PlannerStatus status;
    /**
     * Stays 0 when the arguments lack "event_id", and every database query and rating call then
     * uses 0.
     */
    private int eventId;

    private View speakersSeparator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so that later stats calls use a context that does not depend on the fragment still
        // being attached.
        appContext = getActivity().getApplicationContext();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Bundle args = getArguments();
        // Reads the id only when the key is present, so a fragment created without newInstance
        // keeps eventId at 0.
        if (args != null && !args.isEmpty() && args.containsKey("event_id")) {
            eventId = args.getInt("event_id");
        }
    }

    // Loads the event data in the background and notifies the handler
    private Runnable loadTask = new Runnable() {

        @Override
        public void run() {
            // The worker thread can start after the fragment has been detached; with no activity
            // there is no context for the queries, so the load is abandoned.
            FragmentActivity activity = getActivity();

            if (activity == null) {
                return;
            }

            // The lock is chosen by congress name, so this read blocks only while a writer for the
            // same congress holds its write lock.
            ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(
                    congress.getCongress().getName()).readLock();
            lock.lock();

            // The database from this helper is closed in the finally block below, so no query may
            // run after the try ends.
            DatabaseHelper helper = DatabaseHelper.getInstance(activity, congress.getCongress().getName());
            SQLiteDatabase db = helper.getDatabase();

            try {
                // Sets the planner state before any details load; the handler later relies on
                // status being set when it fills the planner button.
                if (PlannerDatabase.isEventInPlanner(activity, eventId, congress.getCongressId())) {
                    status = PlannerStatus.ADDED;
                } else {
                    status = PlannerStatus.ALLOWED;
                }

                eventDetails = AgendaProvider.getEventDetails(activity, eventId, db);
                streams = AgendaProvider.getEventVideos(activity, eventId, db);

                // Session data is loaded only when the event names a session; the session id must
                // parse as an integer.
                if (eventDetails != null && eventDetails.getSessionId() != null) {
                    int sessionId = Integer.parseInt(eventDetails.getSessionId());

                    // sessionDates and eventSchedule are assigned together here, so addToCalendar
                    // can use eventSchedule whenever sessionDates is non-null.
                    sessionDates = PlannerDatabase.getSessionTimes(activity, sessionId, db);
                    eventSchedule = AgendaProvider.getSessionDetails(activity, sessionId, db);
                }

                // Message 1 is the only code the handler acts on; it is posted before the database
                // closes, but the handler reads only the fields filled above.
                Message msg = handler.obtainMessage();
                msg.what = 1;
                handler.sendMessage(msg);
            } finally {
                // Closing and unlocking happen even if a query throws, so a failed load does not
                // hold the read lock.
                helper.closeDatabase();
                lock.unlock();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        AppLog.verbose("EventDescriptionFragment", "onCreateView");

        // Needed for onCreateOptionsMenu to be called; the menu is rebuilt later by the handler
        // once the streams are known.
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.new_event_description, container,
                false);

        titleView = (RobotoTextView) v.findViewById(R.id.event_description_title);

        locationView = (RobotoTextView) v.findViewById(R.id.event_description_location);

        authorsLabelView = (RobotoTextView) v.findViewById(R.id.event_description_authors_label);
        authorsView = (RobotoTextView) v.findViewById(R.id.event_description_authors);
        speakersLabelView = (RobotoTextView) v.findViewById(R.id.event_description_speakers_label);
        speakersView = (RobotoTextView) v.findViewById(R.id.event_description_speakers);
        othersView = (RobotoTextView) v.findViewById(R.id.event_description_others);
        othersLabelView = (RobotoTextView) v.findViewById(R.id.event_description_others_label);
        startDateView = (RobotoTextView) v.findViewById(R.id.event_description_start_date);
        endDateView = (RobotoTextView) v.findViewById(R.id.event_description_end_date);
        descriptionView = (WebViewFormatted) v
                .findViewById(R.id.event_description_desc);
        documentsLabelView = (TextView) v
                .findViewById(R.id.event_description_documents_label);
        plannerButton = (Button) v
                .findViewById(R.id.event_description_add_del_planner);

        speakersSeparator = v
                .findViewById(R.id.event_description_speakers_separator);
        scrollView = (ScrollView) v
                .findViewById(R.id.event_description_scrollview);
        progressBar = (ProgressBar) v
                .findViewById(R.id.event_description_progress_large);

        statsView = (LinearLayout) v
                .findViewById(R.id.event_description_stats_view);
        statsNovView = (TextView) v
                .findViewById(R.id.event_description_stats_nov);
        statsRateView = (TextView) v
                .findViewById(R.id.event_description_stats_rate);
        rateButton = (ImageButton) v
                .findViewById(R.id.event_description_rate_button);

        // Applies AnimationHelper effects to the content and the progress bar, whose visibility
        // the handler swaps once loading ends.
        AnimationHelper.applyAnimation(scrollView, 1, 200);
        AnimationHelper.applyAnimation(progressBar, 2, 50);

        // The load runs each time the view is created and getEnabled() is false; when it returns
        // true the progress bar is never replaced, because only the handler hides it.
        if (!getEnabled()) {
            new Thread(loadTask).start();
        }

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.event_menu, menu);

        // On the first menu pass streams is usually still null because loading is asynchronous;
        // the handler then calls supportInvalidateOptionsMenu so this check runs again with the
        // loaded list.
        if (streams != null && !streams.isEmpty()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            MenuItem stream = menu.findItem(R.id.event_menu_stream);
            stream.setVisible(true);
            stream.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // One stream is played straight away through VPlayerInstaller; two or more
                    // open StreamSelectDialog with all their URLs in list order.
                    if (streams.size() < 2) {
                        new VPlayerInstaller(getActivity(), streams.get(0)
                                .getUrl()).play();
                    } else {
                        ArrayList<String> steramUrls = new ArrayList<String>();

                        for (Link streamLink : streams) {
                            steramUrls.add(streamLink.getUrl());
                        }

                        StreamSelectDialog.newInstance(steramUrls)
                                .show(getChildFragmentManager(), "dialog");
                    }

                    return true;
                }
            });
        }

        // Chat is offered only when the congress params contain "p_chat" with the value "true", in
        // any letter case, and only on Gingerbread or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Congress cong = congress.getCongress();

            if (cong.getParams() != null && cong.getParams().containsKey("p_chat") &&
                    cong.getParams().get("p_chat").equalsIgnoreCase("true")) {
                MenuItem chat = menu.findItem(R.id.event_menu_chat);
                chat.setVisible(true);
                chat.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The chat needs the network. Without it, a long toast is shown and
                        // neither the stored account nor the dialog is used.
                        if (HttpConnector.isNetworkAvailable(getActivity().getApplicationContext())) {
                            SharedPreferences prefs = CongressPrefs.getChatSettings(getActivity().getApplicationContext());
                            String userName = CongressPrefs.getUserNickname(prefs);
                            String userHash = CongressPrefs.getUserUuid(prefs);

                            // With both a stored nickname and a uuid, the chat opens at once
                            // through the host activity. Otherwise ChatAccountDialog collects an
                            // account for the same congress, the "presentation" type and this
                            // event id.
                            if (userName != null && userHash != null) {
                                FragmentActivity activity = getActivity();

                                // The callback is delivered only if the host activity implements
                                // ChatAccountListener; otherwise the click does nothing.
                                if (activity != null && activity instanceof ChatAccountDialog.ChatAccountListener) {
                                    ChatAccountDialog.ChatAccountListener listener
                                            = (ChatAccountDialog.ChatAccountListener) activity;

                                    listener.onChatAccountEntered(
                                            userName,
                                            congress.getCongressId(),
                                            "presentation",
                                            eventId);
                                }
                            } else {
                                FragmentManager fm = getFragmentManager();

                                ChatAccountDialog chatAccountDialog =
                                        ChatAccountDialog.newInstance(congress.getCongressId(), "presentation", eventId);

                                chatAccountDialog.show(fm, "fragment_chat_nickname");
                            }
                        } else {
                            Toast.makeText(
                                    getActivity().getApplicationContext(),
                                    R.string.chat_requires_internet_connection,
                                    Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                });
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Stores the event as a planner favourite for this congress and returns the store's boolean
     * result; the ALLOWED branch switches state only when it is true.
     */
    private boolean canAddToPlanner() {
        return PlannerDatabase.storeEventFavorite(congress.getCongressId(), eventId,
                getActivity().getApplicationContext());
    }

    /**
     * Removes the event from the planner favourites and returns the store's boolean result; the
     * ADDED branch switches state only when it is true.
     */
    private boolean isInPlanner() {
        return PlannerDatabase.removeEventFavorite(congress.getCongressId(), eventId,
                getActivity().getApplicationContext());
    }

    // ONCLICK ---------------------------------------------
    private View.OnClickListener linkClickListener = new View.OnClickListener() {
        // Each document view stores its URL as its tag, so the listener opens whatever URL was set
        // on the clicked view.
        public void onClick(View v) {
            HttpConnector.openUrl(getActivity(), v.getTag().toString());
        }
    };

    // PLANNER
    // -------------------------------------------------------------------------
    private View.OnClickListener plannerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Toggles the planner state: ALLOWED adds the event and ADDED removes it, each
            // changing status, label and icon only if the store call reports success.
            switch (status) {
                case ALLOWED:
                    if (canAddToPlanner()) {
                        try {
                            Congress kongres = congress.getCongress();

                            // A stats entry is sent only when the congress params contain "stats"
                            // equal to "on", exactly as written; action 1 records an add.
                            if (kongres.getParams() != null
                                    && kongres.getParams().containsKey("stats")
                                    && kongres.getParams().get("stats").equals("on")) {
                                // The entry carries the congress id, the event id, the "eve" type,
                                // the action number and the stats uuid for the congress name; any
                                // exception while building or starting the task is swallowed, so
                                // the planner change still completes.
                                new LogEntryTask(appContext).execute(new String[]{kongres.getName(),
                                        LogEntryTask.buildEntry(kongres.getId(),
                                                eventId, "eve",
                                                1, CongressPrefs.getStatsUuid(appContext, kongres.getName()))});
                            }
                        } catch (Exception e) {

                        }

                        // status is changed here, after the store succeeds, so a failed store
                        // leaves both the state and the button as they were.
                        status = PlannerStatus.ADDED;
                        ((Button) view).setText(getString(R.string.session_event_list_view_del_from_planner));
                        Drawable del_icon = getResources().getDrawable(R.drawable.del_from_planer);

                        ((Button) view).setCompoundDrawablesWithIntrinsicBounds(del_icon, null, null, null);

                        // The calendar mode string decides what follows: a value equal to
                        // R.string.zero asks the user through AddToCalendarDialog, R.string.one
                        // writes the calendar entry at once, and any other value skips the
                        // calendar.
                        String settingsVal = Preferences.getCalendarMode(getActivity());

                        String startDateStr = eventDetails.getStartDate();
                        String endDateStr = eventDetails.getEndDate();

                        // Calendar handling and the my-agenda refresh run only when session times
                        // were loaded; an event with no session adds to the planner without them.
                        if (sessionDates != null) {
                            String hourStart = null, hourEnd = null;

                            if (startDateStr == null && endDateStr == null) {
                                hourStart = sessionDates[0];
                                hourEnd = sessionDates[1];
                            } else if (startDateStr == null && endDateStr != null) {
                                hourStart = sessionDates[0];
                            } else if (startDateStr != null && endDateStr == null) {
                                hourEnd = sessionDates[1];
                            }

                            if (settingsVal.equals(getString(R.string.zero))) {
                                AddToCalendarDialog.newInstance(EventDescriptionFragment.this).show(getActivity().getSupportFragmentManager(), "Dialog");
                            } else if (settingsVal.equals(getString(R.string.one))) {
                                addToCalendar();
                            }

                            // When the my-agenda fragment is on screen, it is replaced with a new
                            // AgendaPagerFragment through the FragmentHost activity so that it
                            // shows the changed planner.
                            if (getActivity().getSupportFragmentManager().findFragmentById(R.id.agenda_my_agenda_fragment) != null) {
                                if (getActivity() instanceof FragmentHost) {
                                    FragmentHost fragmentContainer = (FragmentHost) getActivity();
                                    fragmentContainer.showFragment(R.id.agenda_my_agenda_fragment, new AgendaPagerFragment(), 0, null);
                                }
                            }
                        }
                    }
                    break;

                case ADDED:
                    // Action 2 in the stats entry records a removal; the same "stats" equal to
                    // "on" check applies.
                    if (isInPlanner()) {
                        Congress kongres = congress.getCongress();

                        if (kongres.getParams() != null
                                && kongres.getParams().containsKey("stats")
                                && kongres.getParams().get("stats").equals("on")) {
                            new LogEntryTask(appContext).execute(new String[]{kongres.getName(),
                                    LogEntryTask.buildEntry(kongres.getId(),
                                            eventId, "eve",
                                            2, CongressPrefs.getStatsUuid(appContext, kongres.getName()))});
                        }

                        status = PlannerStatus.ALLOWED;
                        ((Button) view).setText(getString(R.string.session_event_list_view_add_to_planner));
                        Drawable del_icon = getResources().getDrawable(R.drawable.add_to_planer);

                        ((Button) view).setCompoundDrawablesWithIntrinsicBounds(del_icon, null, null, null);
                    }

                    // This refresh runs after every click in the ADDED state, even when the
                    // removal reported failure.
                    if (getActivity().getSupportFragmentManager().findFragmentById(R.id.agenda_my_agenda_fragment) != null) {
                        if (getActivity() instanceof FragmentHost) {
                            FragmentHost fragmentContainer = (FragmentHost) getActivity();
                            fragmentContainer.showFragment(R.id.agenda_my_agenda_fragment, new AgendaPagerFragment(), 0, null);
                        }
                    }

                    break;

                default:
                    break;
            }
        }
    };

    // Fills the views once the event data has been loaded
    private Handler handler = new Handler() {

        // Runs on the thread whose looper was current when the fragment was constructed; it
        // returns early if the fragment has been detached meanwhile.
        @Override
        public void handleMessage(Message msg) {

            FragmentActivity activity = getActivity();

            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    // Rebuilds the options menu so that the stream item can appear now that
                    // streams has been loaded.
                    if (streams != null && !streams.isEmpty()) {
                        getActivity().supportInvalidateOptionsMenu();
                    }

                    // With no event details, every detail view keeps its layout visibility, but
                    // the progress bar is still swapped for the content at the end.
                    if (eventDetails != null) {
                        if (eventDetails.getTitle() != null) {
                            titleView.setText(eventDetails.getTitle());
                            titleView.setVisibility(View.VISIBLE);
                        }

                        Map<String, List<SpanInfo>> physicalMap = null;

                        // Builds a map from each track name to the linked people in that track.
                        // HashMap gives no set order for the tracks, and a repeated track name
                        // keeps only the last track's people.
                        if (eventDetails.getTracks() != null) {
                            physicalMap = new HashMap<String, List<SpanInfo>>();

                            for (int j = 0; j < eventDetails.getTracks().size(); j++) {
                                Track speaker = eventDetails.getTracks().get(j);

                                List<SpanInfo> phisicsSpans = new ArrayList<SpanInfo>();

                                // Each person's text is the name, a space and the family name,
                                // trimmed; a text that is empty after trimming is dropped.
                                for (StandPerson phisics : speaker.getPersons()) {
                                    String physicsStr = new StringBuilder()
                                            .append(phisics.getName()).append(" ")
                                            .append(phisics.getFamilyName()).toString();
                                    SpanInfo physicSpan = new SpanInfo();
                                    physicSpan.text = physicsStr.trim();
                                    // The cast needs the host activity to be a MainActivity, else
                                    // a ClassCastException is thrown; the span links the text to
                                    // the person's id.
                                    physicSpan.span = new ActivityLinkSpan(phisics.getId(), (MainActivity)getActivity(), physicSpan.text.toString());
                                    physicSpan.start = 0;
                                    physicSpan.end = physicSpan.text.length();
                                    SpannableString tempDocSpan = new SpannableString(physicSpan.text);
                                    tempDocSpan.setSpan(physicSpan.span, physicSpan.start, physicSpan.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    if (physicSpan.text.length() > 0) {
                                        phisicsSpans.add(physicSpan);
                                    }
                                }

                                physicalMap.put(speaker.getName(), phisicsSpans);
                            }
                        }

                        // Accumulates "track name newline, people joined by comma and space,
                        // newline" for each track. For example, a track T with people P1 and P2
                        // gives "T\nP1, P2\n".
                        SpannableString physuArrSpan = new SpannableString("");

                        if (physicalMap != null) {
                            for (String key : physicalMap.keySet()) {
                                SpannableString physicsSpan = new SpannableString(TextUtils.concat(physuArrSpan, key + "\n"));

                                SpannableString tempDocSpan = new SpannableString("");

                                for (int i = 0; i < physicalMap.get(key).size(); i++) {
                                    SpanInfo span = physicalMap.get(key).get(i);

                                    SpannableString otherSpan = new SpannableString(
                                            span.text);
                                    otherSpan.setSpan(span.span, span.start,
                                            span.end,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    // The first person starts the line and each later one is
                                    // appended after ", ", so a track with no people gives just
                                    // its name line followed by an empty line.
                                    if (i == 0) {
                                        tempDocSpan = new SpannableString(
                                                otherSpan);
                                    } else {
                                        tempDocSpan = new SpannableString(
                                                TextUtils.concat(tempDocSpan,
                                                        ", ", otherSpan));
                                    }
                                }

                                physuArrSpan = new SpannableString(
                                        TextUtils.concat(physicsSpan,
                                                tempDocSpan, "\n"));
                            }

                            // LinkMovementMethod makes the ActivityLinkSpan ranges clickable
                            // inside the TextView.
                            othersView.setLinkTextColor(getResources().getColor(R.color.new_holo_background));
                            othersView.setText(physuArrSpan);
                            othersView.setMovementMethod(LinkMovementMethod
                                    .getInstance());

                            othersLabelView.setVisibility(View.VISIBLE);
                            othersView.setVisibility(View.VISIBLE);
                        }

                        // Ratings shown or offered only when ratings are enabled. A rated event
                        // with stats shows the vote count and the average to two decimals, for
                        // example 4.333 shown as 4.33 in a locale that uses a dot.
                        if (RatingsManager.ratingsEnabled) {

                            RateStatModel rateDetails = RatingsManager.getRateStats(getActivity(), congress.getCongressId(), eventId);

                            if (RatingsManager.isRated(getActivity(), congress.getCongressId(), eventId, RatingsManager.PAPER_TYPE) && rateDetails != null) {
                                statsNovView.setText(String.valueOf(rateDetails.getNov()));
                                statsRateView.setText(String.format("%1$.2f", rateDetails.getAvg()));
                                statsView.setVisibility(View.VISIBLE);
                            } else if (!RatingsManager.isRated(getActivity(), congress.getCongressId(), eventId, RatingsManager.PAPER_TYPE)) {
                                rateButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!HttpConnector.isNetworkAvailable(getActivity().getApplicationContext())) {
                                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.session_event_list_view_offline_mode), Toast.LENGTH_SHORT).show();
                                        } else {
                                            RateDialog
                                                    .newInstance(eventId, RatingsManager.PAPER_TYPE, congress.getCongressId())
                                                    .show(getChildFragmentManager(), "rateDialog");
                                        }
                                    }
                                });
                                rateButton.setVisibility(View.VISIBLE);
                            }
                        }

                        // The location label text comes from a string resource, with the location
                        // in bold after a space; the whole string is parsed as HTML.
                        if (eventSchedule != null && eventSchedule.getLocation() != null) {
                            locationView.setText(Html.fromHtml(getString(R.string.my_agenda_location_string)
                                    + " <b>" +
                                    eventSchedule.getLocation()
                                    + "</b>"));

                            locationView.setVisibility(View.VISIBLE);
                        }

                        // The button listener is set on every load and reads status when it is
                        // clicked, not when it is set.
                        plannerButton.setVisibility(View.VISIBLE);
                        plannerButton.setOnClickListener(plannerClickListener);

                        // The label and icon follow the status read by loadTask; a DENIED status
                        // would leave the layout's own text.
                        switch (status) {
                            case ALLOWED:
                                plannerButton.setText(getString(R.string.session_event_list_view_add_to_planner));

                                Drawable add_icon = getResources().getDrawable(R.drawable.add_to_planer);

                                plannerButton.setCompoundDrawablesWithIntrinsicBounds(add_icon, null, null, null);

                                break;

                            case ADDED:
                                plannerButton.setText(getString(R.string.session_event_list_view_del_from_planner));

                                Drawable del_icon = getResources().getDrawable(R.drawable.del_from_planer);

                                plannerButton.setCompoundDrawablesWithIntrinsicBounds(del_icon, null, null, null);

                                break;

                            default:
                                break;
                        }

                        plannerButton.setVisibility(View.VISIBLE);

                        // Speakers are built like the track people: "name familyName" trimmed,
                        // linked to the person id, and empty texts skipped.
                        List<SpanInfo> speakerList = null;

                        if (eventDetails.getSpeakers() != null) {
                            speakerList = new ArrayList<SpanInfo>();

                            for (StandPerson speaker : eventDetails.getSpeakers()) {
                                String speakerName = new StringBuilder().append(speaker.getName()).append(" ").append(speaker.getFamilyName()).toString();

                                // The built name always contains the separating space, so this
                                // check never skips; the trimmed-length check below is what drops
                                // empty names.
                                if (speakerName == null || speakerName.length() == 0) {
                                    continue;
                                }

                                SpanInfo speakerSpan = new SpanInfo();
                                speakerSpan.text = speakerName.trim();
                                speakerSpan.span = new ActivityLinkSpan(speaker.getId(), (MainActivity)getActivity(), speakerSpan.text.toString());
                                speakerSpan.start = 0;
                                speakerSpan.end = speakerSpan.text.length();
                                SpannableString tempDocSpan = new SpannableString(speakerSpan.text);
                                tempDocSpan.setSpan(speakerSpan.span, speakerSpan.start, speakerSpan.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                if (speakerSpan.text.length() > 0) {
                                    speakerList.add(speakerSpan);
                                }
                            }
                        }

                        // A non-null but empty speaker list leaves speakerArrSpan null, so the
                        // label and view are shown with empty text.
                        if (speakerList != null) {
                            SpannableString speakerArrSpan = null;

                            for (int i = 0; i < speakerList.size(); i++) {
                                SpanInfo span = speakerList.get(i);

                                SpannableString otherSpan = new SpannableString(
                                        span.text);
                                otherSpan.setSpan(span.span, span.start,
                                        span.end,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                if (speakerArrSpan == null) {
                                    speakerArrSpan = new SpannableString(
                                            otherSpan);
                                } else {
                                    speakerArrSpan = new SpannableString(
                                            TextUtils.concat(speakerArrSpan,
                                                    ", ", otherSpan));
                                }
                            }

                            speakersView.setLinkTextColor(getResources().getColor(R.color.new_holo_background));
                            speakersView.setText(speakerArrSpan);
                            speakersView.setMovementMethod(LinkMovementMethod
                                    .getInstance());

                            // The separator is shown only together with the speaker label and
                            // text.
                            speakersSeparator.setVisibility(View.VISIBLE);
                            speakersLabelView.setVisibility(View.VISIBLE);
                            speakersView.setVisibility(View.VISIBLE);
                        }

                        // Authors follow the same build and join steps as speakers, with the same
                        // empty-list behaviour.
                        List<SpanInfo> authors = null;

                        if (eventDetails.getAuthors() != null) {
                            authors = new ArrayList<SpanInfo>();

                            for (StandPerson author : eventDetails.getAuthors()) {
                                String authorName = new StringBuilder().append(author.getName()).append(" ").append(author.getFamilyName()).toString();

                                if (authorName == null || authorName.length() == 0) {
                                    continue;
                                }

                                SpanInfo authorSpan = new SpanInfo();
                                authorSpan.text = authorName.trim();
                                authorSpan.span = new ActivityLinkSpan(author.getId(), (MainActivity)getActivity(), authorSpan.text.toString());
                                authorSpan.start = 0;
                                authorSpan.end = authorSpan.text.length();
                                SpannableString tempDocSpan = new SpannableString(authorSpan.text);
                                tempDocSpan.setSpan(authorSpan.span, authorSpan.start, authorSpan.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                if (authorSpan.text.length() > 0) {
                                    authors.add(authorSpan);
                                }
                            }
                        }

                        if (authors != null) {
                            SpannableString authorsArrSpan = null;

                            for (int i = 0; i < authors.size(); i++) {
                                SpanInfo span = authors.get(i);

                                SpannableString otherSpan = new SpannableString(
                                        span.text);
                                otherSpan.setSpan(span.span, span.start,
                                        span.end,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                if (authorsArrSpan == null) {
                                    authorsArrSpan = new SpannableString(
                                            otherSpan);
                                } else {
                                    authorsArrSpan = new SpannableString(
                                            TextUtils.concat(authorsArrSpan,
                                                    ", ", otherSpan));
                                }
                            }

                            authorsView.setLinkTextColor(getResources().getColor(R.color.new_holo_background));
                            authorsView.setText(authorsArrSpan);
                            authorsView.setMovementMethod(LinkMovementMethod
                                    .getInstance());
                            authorsLabelView.setVisibility(View.VISIBLE);
                            authorsView.setVisibility(View.VISIBLE);
                        }
                        String startDay, hourStart, dateStart;

                        // Event times are preferred when both are non-blank and are shown with the
                        // hour in orange; otherwise the session schedule times are used without
                        // colour, and with neither, both date views stay hidden.
                        if (!isBlank(eventDetails.getStartDate())
                                && !isBlank(eventDetails.getEndDate())) {
                            String startDate = eventDetails.getStartDate();

                            // Both time strings are expected as "date space time". The date part
                            // before the last space is reformatted by formatDate.
                            int startSpace = startDate.lastIndexOf(' ');
                            startDay = startDate.substring(0, startSpace);
                            dateStart = formatDate(startDay);
                            // For a value ending in " 09:30:00", this takes " 09:30:0" because the
                            // last character is excluded, and cutting at the last colon gives "
                            // 09:30" with its leading space.
                            hourStart = startDate.substring(startDate.lastIndexOf(' '), startDate.length() - 1);

                            String hourStartFinal = hourStart.substring(0, hourStart.lastIndexOf(":"));

                            startDateView
                                    .setText(Html
                                            .fromHtml(dateStart
                                                    + ", <b><font color=\"orange\">"
                                                    + hourStartFinal
                                                    + "</font></b> -"));
                            startDateView.setVisibility(View.VISIBLE);

                            String endDate = eventDetails.getEndDate();
                            // The end time goes through the same cut as the start time, so only
                            // hours and minutes are shown; the end date is never shown.
                            String hourEnd = endDate.substring(endDate.lastIndexOf(' '), endDate.length() - 1);
                            String hourEndFinal = hourEnd.substring(0, hourEnd.lastIndexOf(":"));

                            endDateView.setText(Html.fromHtml("<b><font color=\"orange\">"
                                    + hourEndFinal + "</font></b>"));
                            endDateView.setVisibility(View.VISIBLE);
                        } else if (eventSchedule != null) {
                            String startDate = eventSchedule.getStartDate();
                            int startSpace = startDate.lastIndexOf(' ');
                            startDay = startDate.substring(0, startSpace);
                            dateStart = formatDate(startDay);
                            hourStart = startDate.substring(startDate.lastIndexOf(' '), startDate.length() - 1);

                            String hourStartFinal = hourStart.substring(0, hourStart.lastIndexOf(":"));

                            startDateView
                                    .setText(Html
                                            .fromHtml(dateStart + ", <b>"
                                                    + hourStartFinal
                                                    + "</b> -"));
                            startDateView.setVisibility(View.VISIBLE);

                            String endDate = eventSchedule.getEndDate();
                            String hourEnd = endDate.substring(endDate.lastIndexOf(' '), endDate.length() - 1);
                            String hourEndFinal = hourEnd.substring(0, hourEnd.lastIndexOf(":"));

                            endDateView.setText(Html.fromHtml("<b>"
                                    + hourEndFinal + "</b>"));
                            endDateView.setVisibility(View.VISIBLE);
                        }

                        // A non-blank description is rendered by WebViewFormatted; a blank one
                        // leaves the view with its layout visibility.
                        String desc = eventDetails.getDescription();

                        if (!isBlank(desc)) {
                            descriptionView.renderFormatted(desc);
                            descriptionView.setVisibility(View.VISIBLE);
                        }

                        // Each document becomes a link view with a download icon; a blank title
                        // falls back to the default materials string, and any other title is
                        // trimmed and upper-cased.
                        if (eventDetails.getDocuments() != null) {
                            documentsLabelView.setVisibility(View.VISIBLE);

                            for (Document docLink : eventDetails.getDocuments()) {
                                RobotoLightTextView downloadButton = new RobotoLightTextView(getActivity());
                                // Padding and margins below are raw pixel values, so the spacing
                                // does not scale with screen density.
                                downloadButton.setLayoutParams(new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.FILL_PARENT));
                                String title = docLink.getTitle();

                                if (isBlank(docLink.getTitle())) {
                                    downloadButton.setText(getResources().getString(R.string.event_description_download_materials));
                                } else {
                                    downloadButton.setText(title.trim().toUpperCase());
                                }

                                downloadButton.setBackgroundColor(getResources()
                                        .getColor(
                                                android.R.color.transparent));
                                // The URL stored in the tag is what linkClickListener opens when
                                // the view is tapped.
                                downloadButton.setTag(docLink.getUrl());
                                downloadButton.setTextColor(getResources()
                                        .getColor(R.color.tab_bg_blue_active));
                                downloadButton.setTextSize(
                                        TypedValue.COMPLEX_UNIT_PX,
                                        getResources().getDimension(
                                                R.dimen.presentation_doc_font));
                                downloadButton.setPadding(3, 5, 5, 5);
                                downloadButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                                downloadButton
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                                R.drawable.av_download, 0, 0,
                                                0);
                                downloadButton
                                        .setOnClickListener(linkClickListener);

                                // The container is looked up in the activity's view hierarchy, not
                                // the fragment's own view, so it must be attached to the activity
                                // at this point; each load appends the documents again.
                                LinearLayout linkContainer = (LinearLayout) getActivity().findViewById(R.id.event_description_links_container);
                                linkContainer.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);

                                LinearLayout.LayoutParams paramsLa = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                paramsLa.setMargins(10, 2, 0, 0);

                                linkContainer.addView(downloadButton, paramsLa);
                            }
                        }
                    }

                    // Always swaps the progress bar for the content once message 1 is handled,
                    // whether or not details were found.
                    progressBar.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * True for null, empty or whitespace-only strings, so "  " counts as blank.
     */
    private static boolean isBlank(String str) {
        if (str == null || str.trim().equals("")) {
            return true;
        }

        return false;
    }

    /**
     * Parses a "yyyy-MM-dd" day and formats it as "EEE, MMM d" in the default locale, giving the
     * short weekday, short month and day number; a parse error is only printed.
     */
    private String formatDate(String startDate) {
        Date date = null;
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        try {
            date = sdf.parse(startDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        DateFormat parser = new SimpleDateFormat("EEE, MMM d");
        return parser.format(date);
    }

    /**
     * Public so that AddToCalendarDialog, given this fragment, can trigger it; the planner
     * listener also calls it directly in the immediate calendar mode.
     */
    public void addToCalendar() {
        String startDateStr = eventDetails.getStartDate();
        String endDateStr = eventDetails.getEndDate();

        // Only runs when session times exist. A missing event start or end is taken from
        // sessionDates index 0 or 1, and when both event times are set they are used as they are.
        if (sessionDates != null) {
            String hourStart = startDateStr, hourEnd = endDateStr;

            if (startDateStr == null && endDateStr == null) {
                hourStart = sessionDates[0];
                hourEnd = sessionDates[1];
            } else if (startDateStr == null && endDateStr != null) {
                hourStart = sessionDates[0];
            } else if (startDateStr != null && endDateStr == null) {
                hourEnd = sessionDates[1];
            }

            // Times must match "yyyy-MM-dd HH:mm:ss"; on a parse error the error is printed and
            // null values are passed on to CalendarEventWriter.
            Long startDate = null, endDate = null;

            try {
                startDate = new Long(dateFormat.parse(hourStart).getTime());
                endDate = new Long(dateFormat.parse(hourEnd).getTime());
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            // eventSchedule is non-null here because loadTask sets it together with sessionDates.
            CalendarEventWriter.addEvent(eventDetails.getTitle(), eventDetails.getDescription(),
                    eventSchedule.getLocation(), startDate, endDate, getActivity());
        }

        // Dismisses the add-to-calendar dialog, found by its "Dialog" tag, whether or not an entry
        // was written.
        DialogFragment newFragment = (DialogFragment) getFragmentManager()
                .findFragmentByTag("Dialog");

        if (newFragment != null) {
            newFragment.dismiss();
        }
    }

    /**
     * Closes the "Dialog"-tagged dialog without writing a calendar entry; a missing dialog is
     * ignored.
     */
    public void dismissDialog() {
        DialogFragment newFragment = (DialogFragment) getFragmentManager()
                .findFragmentByTag("Dialog");

        if (newFragment != null) {
            newFragment.dismiss();
        }
    }

    /**
     * Called by RateDialog after a vote; it reloads the stats for this event and swaps the rate
     * button for the figures.
     */
    @Override
    public void onRated(DialogFragment dialog) {
        RateStatModel rateStat = RatingsManager.getRateStats(getActivity(), congress.getCongressId(), eventId);

        // Without stats the method returns early, leaving the button and the dialog as they are.
        if (rateStat == null) {
            return;
        }

        statsNovView.setText(String.valueOf(rateStat.getNov()));
        statsRateView.setText(String.format("%1$.2f", rateStat.getAvg()));
        rateButton.setVisibility(View.GONE);
        statsView.setVisibility(View.VISIBLE);

        // Clears the dialog's submitting flag before dismissing it; other DialogFragment types are
        // just dismissed.
        if (dialog instanceof RateDialog) {
            ((RateDialog) dialog).submitting = false;
        }

        dialog.dismiss();
    }
}
