/*
 * The fragment loads a session's details, chairs, presentations and My agenda state on a
 * background thread. It holds the congress database read lock during the load. A Handler message
 * then fills the views on the main thread and swaps the progress bar for the content. The
 * add/remove button changes the planner entry. On adding, depending on the calendar mode setting,
 * it asks about, or directly performs, adding the session to the device calendar. Clicking a
 * presentation opens its detail in the container id given to newInstance.
 */
package pl.bramevex.myconf.agenda;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.agenda.data.AgendaProvider;
import pl.bramevex.myconf.agenda.data.Event;
import pl.bramevex.myconf.agenda.data.EventSchedule;
import pl.bramevex.myconf.barcode.store.CalendarEventWriter;
import pl.bramevex.myconf.barcode.store.PlannerDatabase;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.CongressSimpleFragment;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.common.ui.WebViewFormatted;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.dialogs.AddToCalendarDialog;
import pl.bramevex.myconf.exhibits.stand.StandPerson;
import pl.bramevex.myconf.navigation.FragmentHost;

/**
 * Session detail: name, time, place, chairs, abstract, description, the session's presentations
 * and the add/remove button of My agenda.
 */
public class SessionDescriptionFragment extends CongressSimpleFragment {

    /**
     * Arguments are stored in a Bundle, so the session and container ids are read back in
     * onCreate, also after the fragment is recreated.
     */
    public static SessionDescriptionFragment newInstance(int sessionId, int containerId) {
        SessionDescriptionFragment fragment = new SessionDescriptionFragment();

        Bundle args = new Bundle();
        args.putInt("session_id", sessionId);
        args.putInt("container_id", containerId);
        fragment.setArguments(args);

        return fragment;
    }

    private int sessionId;
    private int containerId;
    private DateFormat dateFormat;

    private EventSchedule session;
    private List<StandPerson> chairs;
    private ArrayList<Event> events;
    private boolean added;

    private RobotoTextView titleView;
    private RobotoTextView dateView;
    private RobotoTextView locationView;
    private RobotoTextView chairsView;
    private WebViewFormatted abstractView;
    private WebViewFormatted descriptionView;
    private TextView eventsLabelView;
    private LinearLayout eventsContainer;
    private Button plannerButton;
    private ScrollView scrollView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Session dates are expected as "yyyy-MM-dd HH:mm:ss"; both display and calendar export
        // parse with this format.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sessionId = getArguments().getInt("session_id");
        containerId = getArguments().getInt("container_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.session_description, container, false);

        titleView = (RobotoTextView) v.findViewById(R.id.session_description_title);
        dateView = (RobotoTextView) v.findViewById(R.id.session_description_date);
        locationView = (RobotoTextView) v.findViewById(R.id.session_description_location);
        chairsView = (RobotoTextView) v.findViewById(R.id.session_description_chairs);
        abstractView = (WebViewFormatted) v.findViewById(R.id.session_description_abstract);
        descriptionView = (WebViewFormatted) v.findViewById(R.id.session_description_desc);
        eventsLabelView = (TextView) v.findViewById(R.id.session_description_events_label);
        eventsContainer = (LinearLayout) v.findViewById(R.id.session_description_events);
        plannerButton = (Button) v.findViewById(R.id.session_description_add_del_planner);
        scrollView = (ScrollView) v.findViewById(R.id.session_description_scrollview);
        progressBar = (ProgressBar) v.findViewById(R.id.session_description_progress_large);

        // The load thread starts only when getEnabled() returns false.
        if (!getEnabled()) {
            new Thread(loadTask).start();
        }

        return v;
    }

    private Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            FragmentActivity activity = getActivity();
            // The fragment may already be detached when the thread runs. In that case nothing is
            // loaded and no message is sent.
            if (activity == null) {
                return;
            }
            String dbName = congress.getCongress().getName();
            ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(dbName).readLock();
            lock.lock();
            DatabaseHelper helper = DatabaseHelper.getInstance(activity, dbName);
            SQLiteDatabase db = helper.getDatabase();

            // The planner state is read from PlannerDatabase, not from the congress database the
            // lock guards.
            added = PlannerDatabase.isSessionInPlanner(activity, sessionId, congress.getCongressId());
            session = AgendaProvider.getSessionDetails(activity, sessionId, db);
            chairs = AgendaProvider.getSessionSpeakers(activity, sessionId, db);
            events = AgendaProvider.getSessionEvents(activity, sessionId, db);

            helper.closeDatabase();
            lock.unlock();
            // All fields are assigned before the message is sent, so the handler sees the loaded
            // values.
            handler.sendEmptyMessage(1);
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Ignores messages that arrive after the fragment lost its activity, and any message
            // other than 1.
            if (getActivity() == null || msg.what != 1) {
                return;
            }
            // When the session is missing, only the progress bar is hidden and the empty scroll
            // view is shown.
            if (session != null) {
                titleView.setText(session.getName());
                titleView.setVisibility(View.VISIBLE);

                if (session.getStartDate() != null && session.getEndDate() != null) {
                    try {
                        // A start of "2017-05-10 09:30:00" and an end of "2017-05-10 11:00:00"
                        // display as the day, then "09:30 - 11:00" in bold. If parsing fails the
                        // date line stays hidden.
                        dateView.setText(Html.fromHtml(
                                new SimpleDateFormat("EEE, MMM d").format(dateFormat.parse(session.getStartDate()))
                                        + ", <b>" + hours(session.getStartDate()) + " - "
                                        + hours(session.getEndDate()) + "</b>"));
                        dateView.setVisibility(View.VISIBLE);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                if (session.getLocation() != null) {
                    locationView.setText(Html.fromHtml(getString(R.string.my_agenda_location_string)
                            + " <b>" + session.getLocation() + "</b>"));
                    locationView.setVisibility(View.VISIBLE);
                }

                if (chairs != null) {
                    String chairsText = "";
                    for (StandPerson chair : chairs) {
                        // Trimming drops the stray space when one name part is empty, and blank
                        // names are skipped. The result is joined with ", ", e.g. "Chair Anna
                        // Nowak, Jan Kowal".
                        String name = (chair.getName() + " " + chair.getFamilyName()).trim();
                        if (name.length() > 0) {
                            chairsText += (chairsText.length() > 0 ? ", " : "") + name;
                        }
                    }
                    chairsView.setText(getString(R.string.chair) + " " + chairsText);
                    chairsView.setVisibility(View.VISIBLE);
                }

                if (session.getSummary() != null && session.getSummary().trim().length() > 0) {
                    abstractView.renderFormatted(session.getSummary());
                    abstractView.setVisibility(View.VISIBLE);
                }

                if (session.getDescription() != null && session.getDescription().trim().length() > 0) {
                    descriptionView.renderFormatted(session.getDescription());
                    descriptionView.setVisibility(View.VISIBLE);
                }

                if (events != null) {
                    eventsLabelView.setVisibility(View.VISIBLE);
                    for (Event event : events) {
                        RobotoTextView eventView = new RobotoTextView(getActivity());
                        String time = event.getStartTime() != null ? hours(event.getStartTime()) + "  " : "";
                        eventView.setText(time + event.getTitle());
                        eventView.setPadding(5, 10, 5, 10);
                        // The event id is stored as the view's tag and read back in
                        // eventClickListener.
                        eventView.setTag(event.getId());
                        eventView.setOnClickListener(eventClickListener);
                        eventsContainer.addView(eventView);
                    }
                }

                showPlannerButton();
                plannerButton.setOnClickListener(plannerClickListener);
                plannerButton.setVisibility(View.VISIBLE);
            }
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Returns the text between the first space and the last colon. For "2017-05-10 09:30:00" that
     * is the characters from 11 up to 16, "09:30".
     */
    private static String hours(String dateTime) {
        return dateTime.substring(dateTime.indexOf(' ') + 1, dateTime.lastIndexOf(':'));
    }

    /**
     * Text and icon both follow the added flag, so this runs after every change to it.
     */
    private void showPlannerButton() {
        plannerButton.setText(getString(added ? R.string.session_event_list_view_del_from_planner
                : R.string.session_event_list_view_add_to_planner));
        Drawable icon = getResources().getDrawable(added ? R.drawable.del_from_planer : R.drawable.add_to_planer);
        plannerButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    private View.OnClickListener eventClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentActivity activity = getActivity();
            // Only a host implementing FragmentHost can show the event detail. Otherwise the click
            // does nothing.
            if (activity instanceof FragmentHost) {
                ((FragmentHost) activity).showFragment(containerId,
                        EventDescriptionFragment.newInstance((Integer) v.getTag()), 0, "Child");
            }
        }
    };

    private View.OnClickListener plannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FragmentActivity activity = getActivity();
            if (added) {
                // Removing never touches the device calendar.
                PlannerDatabase.removeSessionFavorite(congress.getCongressId(), sessionId, activity);
                added = false;
            } else {
                PlannerDatabase.storeSessionFavorite(congress.getCongressId(), sessionId, activity);
                added = true;
                String calendarMode = Preferences.getCalendarMode(activity);
                // A mode equal to the "zero" resource shows the dialog, and it receives this
                // fragment. A mode equal to "one" adds the event at once. Any other mode does
                // neither.
                if (calendarMode.equals(getString(R.string.zero))) {
                    AddToCalendarDialog.newInstance(SessionDescriptionFragment.this)
                            .show(activity.getSupportFragmentManager(), "Dialog");
                } else if (calendarMode.equals(getString(R.string.one))) {
                    addToCalendar();
                }
            }
            showPlannerButton();

            // If a My agenda fragment is on screen, it is replaced with a new AgendaPagerFragment
            // so it shows the change.
            if (activity.getSupportFragmentManager().findFragmentById(R.id.agenda_my_agenda_fragment) != null
                    && activity instanceof FragmentHost) {
                ((FragmentHost) activity).showFragment(R.id.agenda_my_agenda_fragment, new AgendaPagerFragment(),
                        0, null);
            }
        }
    };

    public void addToCalendar() {
        try {
            // Both dates are parsed with the stored format to epoch milliseconds. If either fails
            // to parse, nothing is written, and the dialog is still dismissed.
            CalendarEventWriter.addEvent(session.getName(), session.getSummary(), session.getLocation(),
                    dateFormat.parse(session.getStartDate()).getTime(),
                    dateFormat.parse(session.getEndDate()).getTime(), getActivity());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        dismissDialog();
    }

    public void dismissDialog() {
        // Looks up the dialog by the "Dialog" tag used when it was shown. Nothing happens if it is
        // not showing.
        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("Dialog");
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
