/*
 * Searches conference sessions, events and people for a typed query and shows the hits in one list
 * with sticky section headers. A search starts from the button, a keyboard action or text passed
 * in the arguments. performSearch normalises the text and starts a SearchTask, which queries the
 * congress database off the main thread under a read lock and writes raw pages into the loaded*
 * fields. The task then posts itself to handler, which accepts only the newest task, copies those
 * pages into the lists ResultsAdapter reads, and calls showResults to either finish or chain the
 * next page. loadOffset, pendingQuery and cancelled carry the paging state that onPause and
 * onResume use to stop and replay an unfinished page.
 */
package pl.bramevex.myconf.agenda;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.navigation.FragmentHost;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.AnimationHelper;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.CongressSimpleFragment;
import pl.bramevex.myconf.common.ImageLoader;
import pl.bramevex.myconf.common.QueryNormalizer;
import pl.bramevex.myconf.common.TimeUtils;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.exhibits.stand.StandPerson;
import pl.bramevex.myconf.current.activity.SessionData;
import pl.bramevex.myconf.current.activity.SessionItem;
import pl.bramevex.myconf.search.SearchProvider;
import pl.bramevex.myconf.speakers.Speaker;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchFragment extends CongressSimpleFragment {
    private static boolean resumeReset = false;
    private ResultsAdapter adapter;
    private EditText searchField;
    private ImageButton searchButton;
    private StickyListHeadersListView resultsList;
    private SmoothProgressBar progressBar;
    /**
     * Index of the first visible row; it is updated when scrolling settles and on save, and
     * onCreateView restores it only when it still fits the adapter's count.
     */
    private int listPosition;
    /**
     * Mirror of the search field's text, kept current by the TextWatcher so a retained instance
     * can put it back into a newly inflated field.
     */
    private String searchText;
    /**
     * Container id read from the arguments in onCreate and passed both to the host's showFragment
     * and to the detail fragments created on item click.
     */
    private int detailId;
    /**
     * Pixel sizes converted from dp in onCreateView; bindRoles and buildRolesLegend size and space
     * the role badges with them.
     */
    private int iconSizeLarge;
    private int iconSizeSmall;
    private int iconMargin;
    private int iconSpacing;
    /**
     * Badge text sizes read from dimension resources; bindRoles picks small, medium or large by
     * how many roles a person has.
     */
    private int roleTextSizeSmall;
    private int roleTextSizeMedium;
    private int roleTextSizeLarge;
    /**
     * The roles legend currently on screen, if any; every path that hides it also sets this back
     * to null, so a legend is hidden at most once.
     */
    private Crouton activeTooltip;
    /**
     * Built in onCreate; parses stored start times so that dayDateFormat can turn them into a
     * short month-and-day label.
     */
    private SimpleDateFormat isoDateFormat;
    private SimpleDateFormat dayDateFormat;
    /**
     * Header titles for the three result sections, resolved once in onCreate and handed to
     * bindSeparatorView.
     */
    private String sessionsSeparator;
    private String eventsSeparator;
    private String peopleSeparator;
    /**
     * Lists the adapter displays; handler replaces or appends to them on the main thread, always
     * from copies of the matching loaded* field.
     */
    private ArrayList<SessionData> sessions;
    /**
     * Raw page written by SearchTask on its worker thread; null when that type was excluded from
     * the page or, for people, when the page offset is not zero.
     */
    private ArrayList<SessionData> loadedSessions;
    private ArrayList<SessionItem> events;
    private ArrayList<SessionItem> loadedEvents;
    private ArrayList<Speaker> people;
    private ArrayList<Speaker> loadedPeople;
    /**
     * Most recently started task; handler ignores messages from any other task, and onPause
     * cancels it.
     */
    private AsyncTask<Void, Void, Void> loadTask;
    /**
     * Offset for the next page to request; it grows by pageSize each time a task starts, so while
     * a task runs it is one page ahead of that task's own offset.
     */
    private int loadOffset = 0;
    /**
     * Rows asked for per result type per page; showResults treats a type that returns fewer rows
     * than this as finished.
     */
    private int pageSize = 50;
    /**
     * Set when onPause stops a load; while set, handler discards results, and onResume clears it
     * when it replays the page.
     */
    private boolean cancelled = false;
    /**
     * Non-null while the current query still has a page running or waiting; holds the normalised
     * text and which types are finished, so onResume can rebuild the task.
     */
    private SearchQuery pendingQuery = null;
    /**
     * Message codes for handler, picked in deliverResult from the task's offset: the first page
     * replaces the lists and later pages append to them.
     */
    private final int firstLoadMode = 1;
    private final int nextLoadMode = 2;
    /**
     * Progress bar visibility kept both in a field and in saved state, so a rebuilt view shows the
     * bar again while a load is still going.
     */
    private int progressVisibility = View.GONE;

    Object lock = new Object();

    /**
     * Stores only the container id; no search runs until the user enters text.
     */
    public static SearchFragment newInstance(int detailId) {
        SearchFragment f = new SearchFragment();

        Bundle args = new Bundle();
        args.putInt("detail_id", detailId);
        f.setArguments(args);

        return f;
    }

    /**
     * Also stores textToSearch, which onActivityCreated types into the field and searches once
     * when there is no saved state.
     */
    public static SearchFragment newInstanceWithText(int detailId, String textToSearch) {
        SearchFragment f = new SearchFragment();

        Bundle args = new Bundle();
        args.putInt("detail_id", detailId);
        args.putString("textToSearch", textToSearch);
        f.setArguments(args);

        return f;
    }

    /**
     * Inflates the layout, converts icon sizes, wires the search triggers and list listeners, and
     * attaches the adapter built in onAttach. Because the instance is retained, searchText,
     * progressVisibility, listPosition and the result lists outlive the old views and are applied
     * to the new ones here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_view, container, false);
        Context appCon = getActivity().getApplicationContext();

        // If dpToPx multiplies by a density of 2, these come to 96 px and 48 px with a 1 px margin
        // and 2 px spacing; ceil keeps the half-dp margin at least 1 px even at density 1, where
        // it would be 0.5.
        iconSizeLarge = (int) TimeUtils.dpToPx(48, appCon);
        iconSizeSmall = (int) TimeUtils.dpToPx(24, appCon);
        iconMargin = (int) Math.ceil(TimeUtils.dpToPx(0.5f, appCon));
        iconSpacing = iconMargin * 2;
        roleTextSizeSmall = (int) getResources().getDimension(R.dimen.peopleRolesSTextsize);
        roleTextSizeMedium = (int) getResources().getDimension(R.dimen.peopleRolesMTextsize);
        roleTextSizeLarge = (int) getResources().getDimension(R.dimen.peopleRolesLTextsize);

        searchField = (EditText) view.findViewById(R.id.searchet);
        searchButton = (ImageButton) view.findViewById(R.id.searchbt);
        resultsList = (StickyListHeadersListView) view.findViewById(R.id.speakerslist);

        resultsList.setFastScrollEnabled(true);
        resultsList.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Records the top row only once scrolling stops, not on every scroll frame.
                if (scrollState == SCROLL_STATE_IDLE) {
                    listPosition = view.getFirstVisiblePosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        resultsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list dismisses an open roles legend; returning false lets the
                // list still handle the scroll or click.
                if (activeTooltip != null) {
                    Crouton.hide(activeTooltip);
                    activeTooltip = null;
                }
                return false;
            }
        });

        if (searchText != null)
            searchField.setText(searchText);

        searchField.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Searches on the Next or Done IME actions or on a hardware Enter key-down;
                // returning false leaves the default editor handling in place as well.
                if (EditorInfo.IME_ACTION_NEXT == actionId || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_DOWN == event.getAction()) || EditorInfo.IME_ACTION_DONE == actionId) {
                    String searchMe = searchField.getText().toString();
                    performSearch(searchMe);
                }
                return false;
            }
        });

        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String searchMe = searchField.getText().toString();
                performSearch(searchMe);
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps searchText current on every edit, not only when a search runs, so rotation
                // keeps unsent text too.
                searchText = editable.toString();
            }
        });

        resultsList.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    listPosition = view.getFirstVisiblePosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        progressBar = (SmoothProgressBar) view.findViewById(R.id.search_progress);
        // Reapplies the retained or restored state, so a load started before the view was rebuilt
        // still shows its progress bar.
        progressBar.setVisibility(progressVisibility);

        AnimationHelper.applyAnimation(resultsList, 1, 100);
        AnimationHelper.applyAnimation(progressBar, 2, 50);

        resultsList.setAdapter(adapter);
        resultsList.setOnItemClickListener(itemClickListener);

        // Restores the scroll spot only if it indexes an existing row; for example listPosition 30
        // is skipped when a newer search left only 10 rows.
        if (resultsList != null && resultsList.getAdapter() != null && (listPosition >= 0 && listPosition < resultsList.getAdapter().getCount()))
            resultsList.setSelection(listPosition);

        return view;
    }

    /**
     * Runs after onCreateView, so the field and progress bar already exist here. Saved state wins
     * over the arguments: the passed search text is used only on a start without saved state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("listPosition"))
                listPosition = savedInstanceState.getInt("listPosition");

            if (savedInstanceState.containsKey("searchText")) {
                searchText = savedInstanceState.getString("searchText");
                searchField.setText(searchText);
            }

            if (savedInstanceState.containsKey("pbVisibility")) {
                progressVisibility = savedInstanceState.getInt("pbVisibility");
                progressBar.setVisibility(progressVisibility);
            }

        } else {
            Bundle args = getArguments();
            // The key is removed after searching so a later start without saved state does not run
            // the same search again from the same arguments.
            if (args.containsKey("textToSearch")) {
                String argSearch = args.getString("textToSearch");
                if (argSearch != null) {
                    searchField.setText(argSearch);
                    searchText = argSearch;

                    performSearch(argSearch);

                    getArguments().remove("textToSearch");
                }
            }
        }
    }

    /**
     * Creates a fresh adapter bound to the newly attached activity's inflater; since getCount
     * reads the fragment's own lists, retained results show again at once.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        adapter = new ResultsAdapter();
        adapter.setInflater(activity.getLayoutInflater());
    }

    /**
     * Sets up date formats and section titles before any view exists, and reads the container id
     * from the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dayDateFormat = new SimpleDateFormat("MMM dd");

        sessionsSeparator = getString(R.string.search_separator_sessions);
        eventsSeparator = getString(R.string.search_separator_events);
        peopleSeparator = getString(R.string.search_separator_people);

        // Below Honeycomb a page may hold up to 100000 rows per type, so a search there normally
        // finishes in a single task.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
            pageSize = 100000;

        // Keeps this instance, its fields and its running task across configuration changes; only
        // the views are rebuilt.
        setRetainInstance(true);

        Bundle args = getArguments();

        if (args != null && !args.isEmpty() && args.containsKey("detail_id"))
            detailId = args.getInt("detail_id");
    }

    /**
     * Stops an unfinished load and rewinds loadOffset by one page so onResume asks for the same
     * page again. With pageSize 50, a task for offset 50 leaves loadOffset at 100; the rewind
     * makes it 50, and onResume then starts offset 50 and moves it back to 100. A task cancelled
     * before finishing gets onCancelled instead of onPostExecute, and a message already queued is
     * dropped by handler because cancelled is set.
     */
    @Override
    public void onPause() {
        if (pendingQuery != null) {
            loadTask.cancel(true);
            cancelled = true;
            loadOffset -= pageSize; // previous loadOffset
        }

        super.onPause();
    }

    /**
     * Replays a page stopped in onPause using the exclusions saved in pendingQuery.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (resumeReset)
            resumeReset = false;

        // A replayed offset of 0 goes back through firstLoadMode, so a search paused on its first
        // page still replaces the lists rather than appending.
        if (cancelled && pendingQuery != null) {
            cancelled = false;

            loadTask = new SearchTask(getActivity().getApplicationContext(), pendingQuery.text, loadOffset, pageSize, pendingQuery.excludeSessions, pendingQuery.excludeEvents);
            loadOffset += pageSize;

            // SERIAL_EXECUTOR runs tasks one at a time, so a replayed or chained page never
            // queries the database alongside an earlier task that is still winding down.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            else
                loadTask.execute();
        }
    }

    private void performSearch(String searchMe) {
        // Needs at least three non-space characters; for example "ab " trims to two and only shows
        // the hint toast.
        if (searchMe == null || searchMe.trim().length() < 3) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.search_hint), Toast.LENGTH_SHORT).show();
        } else {
            searchMe = QueryNormalizer.normalize(searchMe);
            // Starts over at the first page; the displayed lists keep the old results until the
            // first page of the new query arrives.
            loadOffset = 0;

            progressVisibility = View.VISIBLE;
            progressBar.setVisibility(progressVisibility);

            pendingQuery = new SearchQuery(searchMe, false, false);

            // Cancelling and replacing loadTask means a late result from the old query fails
            // handler's loadTask check and is dropped.
            if (loadTask != null)
                loadTask.cancel(true);

            loadTask = new SearchTask(getActivity().getApplicationContext(), searchMe, loadOffset, pageSize, false, false);
            loadOffset += pageSize;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            else
                loadTask.execute();
        }
    }

    /**
     * Dispatches on the item's class: events and sessions open their description fragments, and
     * anything else is taken to be a Speaker.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            if (adapter != null) {
                Object item = adapter.getItem(position);
                if (item != null) {
                    if (item instanceof SessionItem) {
                        openEvent(((SessionItem) item).getEventId());
                    } else if (item instanceof SessionData) {
                        openSession(((SessionData) item).getId());
                    } else {
                        openPerson(((Speaker) item).getId());
                    }
                }
            }
        }
    };

    /**
     * Opens nothing unless the host activity implements FragmentHost; detailId tells the host
     * where the description goes. openEvent and openPerson below follow the same pattern.
     */
    private void openSession(int sessionId) {
        FragmentActivity hostActivity = getActivity();
        if (hostActivity instanceof FragmentHost) {
            ((FragmentHost) hostActivity).showFragment(detailId,
                    SessionDescriptionFragment.newInstance(sessionId, detailId), 0, null);
        }
    }

    private void openEvent(int eventId) {
        FragmentActivity hostActivity = getActivity();
        if (hostActivity instanceof FragmentHost) {
            ((FragmentHost) hostActivity).showFragment(detailId,
                    EventDescriptionFragment.newInstance(eventId), 0, null);
        }
    }

    private void openPerson(int personId) {
        FragmentActivity hostActivity = getActivity();
        if (hostActivity instanceof FragmentHost) {
            ((FragmentHost) hostActivity).showFragment(detailId,
                    PersonDescriptionFragment.newInstance(personId, detailId), 0, null);
        }
    }

    /**
     * Refreshes the three fields from the live views and writes them under the keys
     * onActivityCreated reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (resultsList != null) {
            listPosition = resultsList.getFirstVisiblePosition();
            outState.putInt("listPosition", listPosition);
        }

        if (searchField != null) {
            searchText = searchField.getText().toString();
            outState.putString("searchText", searchText);
        }

        if (progressBar != null) {
            progressVisibility = progressBar.getVisibility();
            outState.putInt("pbVisibility", progressVisibility);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Returns null for null input, otherwise a new list with a new SessionData built from each
     * element, so the displayed list is a separate object from loadedSessions, which the next task
     * reassigns.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<SessionData> copySessions(ArrayList<SessionData> sessions) {
        ArrayList<SessionData> sessionsNew = null;

        if (sessions != null) {
            sessionsNew = new ArrayList<SessionData>(sessions.size());

            for (SessionData s : sessions)
                sessionsNew.add(new SessionData(s));
        }

        return sessionsNew;
    }

    /**
     * Same as copySessions, for people.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<Speaker> copyPeople(ArrayList<Speaker> people) {
        ArrayList<Speaker> peopleNew = null;

        if (people != null) {
            peopleNew = new ArrayList<Speaker>(people.size());

            for (Speaker s : people)
                peopleNew.add(new Speaker(s));
        }

        return peopleNew;
    }

    /**
     * Same as copySessions, for events.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<SessionItem> copyEvents(ArrayList<SessionItem> events) {
        ArrayList<SessionItem> eventsNew = null;

        if (events != null) {
            eventsNew = new ArrayList<SessionItem>(events.size());

            for (SessionItem s : events)
                eventsNew.add(new SessionItem(s));
        }

        return eventsNew;
    }

    /**
     * Shows sessions, then events, then people as one flat list. Each section's position range
     * comes from the current list sizes, and the same section index serves as view type and sticky
     * header id, so each section gets a single header.
     */
    private class ResultsAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        private LayoutInflater inflater;

        public void setInflater(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the adapter can be attached before any search has
            // run.
            return (sessions != null ? sessions.size() : 0) + (events != null ? events.size() : 0) + (people != null ? people.size() : 0);
        }

        /**
         * 0 for session
         * 1 for event
         * 2 for person
         */
        @Override
        public int getItemViewType(int position) {
            // Worked example: with 3 sessions, 2 events and 4 people, pageEvents is 3 and end is
            // 5, so positions 0 to 2 are sessions, 3 and 4 events, and 5 to 8 people.
            int page = 0;
            int pageEvents = sessions != null ? sessions.size() : 0;
            int end = pageEvents + (events != null ? events.size() : 0);

            if (position >= pageEvents) {
                if (position >= end) { // if people
                    page = 2;
                } else { // if events
                    page = 1;
                }
            }

            return page;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Maps a flat position to its list by subtracting the sizes of earlier sections; with 3
         * sessions and 2 events, position 4 is events index 1 and position 6 is people index 1.
         */
        @Override
        public Object getItem(int position) {
            int pageEvents = sessions != null ? sessions.size() : 0;
            int pagePeople = pageEvents + (events != null ? events.size() : 0);

            int page = getItemViewType(position);

            if (page == 1)
                return events.get(position - pageEvents);
            else if (page == 0)
                return sessions.get(position);
            else if (page == 2)
                return people.get(position - pagePeople);

            return null;
        }

        /**
         * The row id is just the position, so it does not follow an item across reloads.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView only if its tag marks it as a session row, then fills day, time
         * range, title, chair names and room.
         */
        private View bindSessionView(int position, View convertView) {
            if (convertView == null || !convertView.getTag().equals("ses")) {
                convertView = inflater.inflate(R.layout.search_session_list_elem, null);
            }

            convertView.setTag("ses");
            SessionData s = (SessionData) getItem(position);

            String timeSession = "";
            String dateSession = "";

            // Both labels stay empty without a start time; a start time that fails to parse still
            // gets its clock part below but no day.
            if (s.getStartTime() != null) {
                try {
                    Date date = isoDateFormat.parse(s.getStartTime());
                    dateSession += dayDateFormat.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Keeps the text after the first space up to the last colon, dropping the date and
                // seconds, so a value ending in " 09:30:00" yields 09:30; an end time adds a
                // second line below it.
                timeSession += s.getStartTime().substring(s.getStartTime().indexOf(" ") + 1, s.getStartTime().lastIndexOf(":"));

                if (s.getEndTime() != null) {
                    timeSession += "\n" + s.getEndTime().substring(s.getEndTime().indexOf(" ") + 1, s.getEndTime().lastIndexOf(":"));
                }
            }
            ((TextView) convertView.findViewById(R.id.my_agenda_sess_start_time)).setText(timeSession);
            ((TextView) convertView.findViewById(R.id.my_agenda_sess_day)).setText(dateSession);
            ((RobotoTextView) convertView.findViewById(R.id.myagenda_sess_elem_subject)).setText(s.getName());

            ArrayList<StandPerson> persons = s.getPersons();
            String chairText = "";

            // Joins every person whose name and family name together are not blank with ", ",
            // prefixed by the chair label, then strips the last separator; a non-null but empty
            // list leaves only the label.
            if (persons != null) {
                chairText = getString(R.string.chair) + " ";

                for (StandPerson per : persons) {
                    String speakerName = per.getName() + " " + per.getFamilyName();
                    chairText += (speakerName.trim().length() > 0 ? speakerName + ", " : "");
                }

                if (chairText.endsWith(", ")) {
                    chairText = chairText.substring(0, chairText.length() - ", ".length());
                }
            }

            ((RobotoTextView) convertView.findViewById(R.id.myagenda_sess_elem_chairs)).setText(chairText);

            RobotoTextView placeText = (RobotoTextView) convertView.findViewById(R.id.myagenda_sess_elem_place);

            // Cleared explicitly when there is no place, since a recycled row may still show an
            // earlier session's room.
            if (s.getPlaceName() != null)
                placeText.setText(getResources().getString(R.string.my_agenda_location_string) + " " + s.getPlaceName());
            else
                placeText.setText("");

            return convertView;
        }

        /**
         * Same tag check and time formatting as bindSessionView, using the event row layout; the
         * title is set only when the name is non-null.
         */
        private View bindEventView(int position, View convertView) {
            if (convertView == null || !convertView.getTag().equals("eve")) {
                convertView = inflater.inflate(R.layout.search_event_list_elem, null);
            }

            // "yyyy-MM-dd HH:mm:ss"
            convertView.setTag("eve");
            SessionItem s = (SessionItem) getItem(position);

            String timeEvent = "";
            String dateEvent = "";

            if (s.getStartTime() != null) {
                try {
                    Date date = isoDateFormat.parse(s.getStartTime());
                    dateEvent += dayDateFormat.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                timeEvent += s.getStartTime().substring(s.getStartTime().indexOf(" ") + 1, s.getStartTime().lastIndexOf(":"));

                if (s.getEndTime() != null) {
                    timeEvent += "\n" + s.getEndTime().substring(s.getEndTime().indexOf(" ") + 1, s.getEndTime().lastIndexOf(":"));
                }
            }

            ((TextView) convertView.findViewById(R.id.my_agenda_event_start_time)).setText(timeEvent);
            ((TextView) convertView.findViewById(R.id.my_agenda_event_day)).setText(dateEvent);

            RobotoTextView subject = (RobotoTextView) convertView.findViewById(R.id.my_agenda_event_elem_subject);

            if (s.getName() != null)
                subject.setText(s.getName());

            return convertView;
        }

        /**
         * Fills name, phone and photo, tags the icon switcher with its Speaker so the shared click
         * code can read it back, and hands the switcher to bindRoles. An exception inside the try
         * leaves the row with whatever had been set before it.
         */
        private View bindPersonView(int position, View convertView) {
            if (convertView == null || !convertView.getTag().equals("ppl")) {
                convertView = inflater.inflate(R.layout.speakers_element_list, null);
            }

            convertView.setTag("ppl");
            TextView salutation = (TextView) convertView.findViewById(R.id.speaker_name);
            TextView phone = (TextView) convertView.findViewById(R.id.person_extra);
            ImageView image = (ImageView) convertView.findViewById(R.id.speaker_list_icon);

            ViewSwitcher switcher = (ViewSwitcher) convertView.findViewById(R.id.speaker_list_icon_container);
            GridLayout roleContainer = (GridLayout) convertView.findViewById(R.id.speaker_list_icon_gridview);

            Speaker item = (Speaker) getItem(position);

            try {
                salutation.setText(item.getFirstName() + " " + item.getLastName());

                // A null drawable falls back to the placeholder icon, and bindRoles then may show
                // role badges in its place.
                Drawable photo = ImageLoader.loadDrawable(item.getPhotoLocation(), getActivity());

                if (photo != null)
                    image.setImageDrawable(photo);
                else
                    image.setImageResource(R.drawable.person_no_image_icon);

                if (item.getPhone() != null && item.getPhone().length() > 0)
                    phone.setText(item.getPhone());
                else
                    phone.setText("");

                switcher.setTag(item);

                // Builds the legend from the tagged speaker and shows it as a Crouton with
                // duration -1, which keeps it up until one of the Crouton.hide calls here runs;
                // that is why any earlier legend is hidden first and the new one is stored in
                // activeTooltip.
                switcher.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (activeTooltip != null) {
                            Crouton.hide(activeTooltip);
                            activeTooltip = null;
                        }

                        Speaker roles = (Speaker) view.getTag();
                        if (roles.getRoles() != null) {
                            try {
                                View rolesView = buildRolesLegend(roles);
                                Crouton tooltip = Crouton.make(getActivity(), rolesView);
                                activeTooltip = tooltip;
                                tooltip.setConfiguration(new Configuration.Builder()
                                        .setDuration(-1).build());

                                tooltip.show();
                            } catch (Exception ex) {
                            }
                        }
                    }
                });

                bindRoles(switcher, roleContainer, item, photo);
            } catch (Exception e) {
            }

            return convertView;
        }

        /**
         * For each role string, adds a badge with its first character upper-cased and a label with
         * the rest, so a role "Speaker" becomes badge S and label "peaker". Throws when there are
         * no roles; the click handler only calls it with non-null roles and ignores the exception.
         */
        private View buildRolesLegend(Speaker roles) throws SpeakersFragment.RolesNotFoundException {
            if (roles == null || roles.getRoles() == null || roles.getRoles().size() <= 0)
                throw new SpeakersFragment.RolesNotFoundException("There is no roles related with the contactinfo id: " + roles.getId());

            View actionView = getLayoutInflater(null).inflate(R.layout.roles_legend_crouton, null);

            ImageView xico = (ImageView) actionView.findViewById(R.id.close_iv);
            LinearLayout rolesCont = (LinearLayout) actionView.findViewById(R.id.roles_container_ll);

            // The close icon hides the legend through the same shared field as the list touch and
            // switcher click paths.
            xico.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activeTooltip != null) {
                        Crouton.hide(activeTooltip);
                        activeTooltip = null;
                    }
                }
            });

            int rolesNo = roles.getRoles().size();
            String[] rolesArr = new String[rolesNo];

            try {
                rolesArr = roles.getRoles().toArray(new String[rolesNo]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Badges are small squares with an eighth of their size as right gap; labels keep the
            // badge height and take a third of it as gap, so a 48 px badge gets 6 px and its label
            // 16 px.
            LayoutParams rParams = new LayoutParams(iconSizeSmall, iconSizeSmall);
            rParams.setMargins(0, 0, iconSizeSmall / 8, 0);

            LayoutParams labParams = new LayoutParams(LayoutParams.WRAP_CONTENT, iconSizeSmall);
            labParams.setMargins(0, 0, iconSizeSmall / 3, 0);

            Context appContext = getActivity().getApplicationContext();

            for (int i = 0, n = rolesNo; i < n; i++) {
                String roleName = rolesArr[i].length() > 0 ? rolesArr[i].substring(1) : "";

                RobotoLightTextView role = new RobotoLightTextView(appContext);
                role.setGravity(Gravity.CENTER);
                role.setTextColor(Color.WHITE);
                String roleVal = "" + (rolesArr[i].length() > 0 ? rolesArr[i].substring(0, 1) : "");
                role.setText(roleVal.toUpperCase());

                role.setTextSize(TypedValue.COMPLEX_UNIT_DIP, roleTextSizeSmall);
                role.setTypeface(null, Typeface.BOLD);
                role.setLayoutParams(rParams);

                // Here the badge color goes by position in the list, not by role letter; the
                // fourth and every later badge share one color.
                switch (i) {
                    case 0:
                        role.setBackgroundColor(0xFF0EAEEC);
                        break;
                    case 1:
                        role.setBackgroundColor(0xFF31B06B);
                        break;
                    case 2:
                        role.setBackgroundColor(0xFFE1AA0F);
                        break;
                    case 3:
                        role.setBackgroundColor(0xFFF4448C);
                        break;
                    default: // falls through
                    case 4:
                        role.setBackgroundColor(0xFFF4448C);
                        break;
                }

                rolesCont.addView(role);

                RobotoLightTextView roleLabel = new RobotoLightTextView(appContext);
                roleLabel.setGravity(Gravity.CENTER);
                roleLabel.setTextColor(Color.WHITE);
                roleLabel.setText(roleName);
                roleLabel.setBackgroundColor(0xFFFFFF);
                roleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, roleTextSizeSmall);
                roleLabel.setTypeface(null, Typeface.BOLD);
                roleLabel.setLayoutParams(labParams);

                rolesCont.addView(roleLabel);
            }

            return actionView;
        }

        private View bindSeparatorView(int position, View convertView, String type) {
            if (convertView == null || !convertView.getTag().equals("sep")) {
                convertView = inflater.inflate(R.layout.search_separator_list_elem, null);
            }

            convertView.setTag("sep");

            TextView separator = (TextView) convertView.findViewById(R.id.search_separator_text);

            separator.setText(type);

            return convertView;
        }

        /**
         * Picks the binder by section; each binder checks the recycled view's tag itself before
         * reusing it.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);

            View resView = null;

            switch (type) {
                case 0:
                    resView = bindSessionView(position, convertView);
                    break;
                case 1:
                    resView = bindEventView(position, convertView);
                    break;
                case 2:
                    resView = bindPersonView(position, convertView);
                    break;
            }

            return resView;
        }

        /**
         * Builds the header for the row's section through bindSeparatorView with that section's
         * title.
         */
        @Override
        public View getHeaderView(int i, View view, ViewGroup viewGroup) {
            int id = getItemViewType(i);

            if (id == 1)
                return bindSeparatorView(i, view, eventsSeparator);
            else if (id == 0)
                return bindSeparatorView(i, view, sessionsSeparator);

            return bindSeparatorView(i, view, peopleSeparator);
        }

        /**
         * Equal to the view type, so all rows of one section share a header and the header changes
         * exactly where the section changes.
         */
        @Override
        public long getHeaderId(int i) {
            int id = getItemViewType(i);

            if (id == 1)
                return 1;
            else if (id == 0)
                return 0;

            return 2;
        }
    }

    /**
     * Maps an upper-case role initial to one of four color resources; any other initial gets the
     * same color as S.
     */
    private int roleColor(Context context, String role) {
        int roleColor;

        switch (role) {
            case "S":
                roleColor = ContextCompat.getColor(context, R.color.role_icon_bg_col1);
                break;
            case "A":
                roleColor = ContextCompat.getColor(context, R.color.role_icon_bg_col2);
                break;
            case "C":
                roleColor = ContextCompat.getColor(context, R.color.role_icon_bg_col3);
                break;
            case "D":
                roleColor = ContextCompat.getColor(context, R.color.role_icon_bg_col4);
                break;
            default:
                roleColor = ContextCompat.getColor(context, R.color.role_icon_bg_col1);
                break;
        }

        return roleColor;
    }

    /**
     * Shows either the person's image or a grid of up to four role badges in the switcher, sizing
     * the badges so they fill the same box whatever their count.
     */
    private void bindRoles(ViewSwitcher switcher, GridLayout roleContainer, Speaker s, Drawable photo) {
        // A ViewSwitcher holds two children; this puts the non-ImageView child in front, so each
        // later showNext brings the ImageView back. The net result is the badge grid only when
        // there is no photo and at least one role, otherwise the ImageView with photo or
        // placeholder.
        if (switcher.getCurrentView() instanceof ImageView)
            switcher.showNext();

        if (photo != null) {
            switcher.showNext();
        } else {
            // Recycled rows may still hold badges from an earlier person, so the grid is emptied
            // before rebuilding.
            roleContainer.removeAllViews();

            if (s.getRoles() != null && s.getRoles().size() > 0) {
                Activity roleHost = getActivity();

                if (roleHost != null) {
                    RobotoLightTextView role;
                    GridLayout.LayoutParams rParams;

                    int rolesNo = s.getRoles().size();

                    String[] rolesArr = new String[rolesNo];

                    try {
                        rolesArr = s.getRoles().toArray(new String[rolesNo]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // At most four badges are drawn; more roles than that are signalled by the
                    // fourth badge below.
                    int l = rolesNo;
                    if (l > 4) {
                        l = 4;
                    }

                    // Every badge starts as a small square with small text and a margin on all
                    // sides; the switch below only enlarges it.
                    for (int i = 0; i < l; i++) {
                        role = new RobotoLightTextView(roleHost);
                        rParams = new GridLayout.LayoutParams();
                        role.setGravity(Gravity.CENTER);
                        role.setTextColor(Color.WHITE);
                        String roleVal = "" + (rolesArr[i].length() > 0 ? rolesArr[i].substring(0, 1) : "");
                        role.setText(roleVal);
                        role.setTextSize(TypedValue.COMPLEX_UNIT_DIP, roleTextSizeSmall);
                        role.setHeight(iconSizeSmall);
                        role.setWidth(iconSizeSmall);

                        String rol = rolesArr[i].substring(0, 1).toUpperCase();
                        int roleColor = roleColor(getActivity(), rol);

                        // Sizes by count: one role gives one large badge, wide and with large
                        // text; two give two badges of small width and large height; three give
                        // two small badges and a wide third spanning grid columns 0 and 1; four or
                        // more give four small squares, the fourth reading "..." when there are
                        // more than four.
                        switch (i) {
                            case 0:
                                role.setBackgroundColor(roleColor);
                                if (rolesNo < 3) {
                                    role.setHeight(iconSizeLarge);
                                    role.setTextSize(TypedValue.COMPLEX_UNIT_DIP, roleTextSizeMedium);
                                }
                                if (rolesNo < 2) {
                                    // Wide is large plus spacing: at density 2 that is 96 + 2 = 98
                                    // px, plus its 1 px margins gives 100, the same span as two 48
                                    // px badges with 1 px margins on each side.
                                    role.setWidth(iconSizeLarge + iconSpacing);
                                    role.setTextSize(TypedValue.COMPLEX_UNIT_DIP, roleTextSizeLarge);
                                }
                                break;
                            case 1:
                                role.setBackgroundColor(roleColor);
                                if (rolesNo < 3) {
                                    role.setHeight(iconSizeLarge);
                                    role.setTextSize(TypedValue.COMPLEX_UNIT_DIP, roleTextSizeMedium);
                                }
                                break;
                            case 2:
                                role.setBackgroundColor(roleColor);
                                if (rolesNo < 4) {
                                    role.setWidth(iconSizeLarge + iconSpacing);
                                    rParams.columnSpec = GridLayout.spec(0, 2);
                                }
                                break;
                            case 3:
                                role.setBackgroundColor(roleColor);
                                if (rolesNo > 4) {
                                    role.setText("...");
                                }
                                break;
                        }

                        rParams.setMargins(iconMargin, iconMargin, iconMargin, iconMargin);
                        role.setLayoutParams(rParams);

                        roleContainer.addView(role);
                    }
                }
            } else {
                switcher.showNext();
            }
        }
    }

    /**
     * One page request; query, offset and exclusions are fixed at construction, and the congress's
     * local id is read then, on the thread that creates the task.
     */
    private class SearchTask extends AsyncTask<Void, Void, Void> {
        String query;
        int offset;
        int pageSize;
        boolean excludeSessions;
        boolean excludeEvents;
        Context context;
        int conferenceId;

        public SearchTask(Context context, String query, int offset, int pageSize, boolean excludeSessions, boolean excludeEvents) {
            this.query = query;
            this.offset = offset;
            this.pageSize = pageSize;
            this.excludeSessions = excludeSessions;
            this.excludeEvents = excludeEvents;
            this.context = context;
            conferenceId = congress.getCongress().getLocalId();
        }

        /**
         * Runs the page's queries on a worker thread, holding this congress's read lock from
         * before the database is opened until after it is closed. Results go into the fragment's
         * loaded* fields rather than a return value; handler reads them only after checking this
         * task is still loadTask.
         */
        @Override
        protected Void doInBackground(Void... params) {
            AppLog.debug("GetDataFromDB", "working.. (ctx=" + context + ")");

            DatabaseHelper db;
            SQLiteDatabase database;

            if (context != null) {
                ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(congress.getCongress().getName()).readLock();
                readLock.lock();

                db = DatabaseHelper.getInstance(context, congress.getCongress().getName());
                database = db.getDatabase();

                if (!excludeSessions)
                    loadedSessions = SearchProvider.searchSessions(context, conferenceId, query, offset, pageSize, database);
                else
                    loadedSessions = null;

                if (!excludeEvents)
                    loadedEvents = SearchProvider.searchEvents(context, conferenceId, query, offset, pageSize, database);
                else
                    loadedEvents = null;

                if (offset == 0) // load people only once
                    loadedPeople = SearchProvider.searchPeople(context, database, query);
                else
                    loadedPeople = null;

                db.closeDatabase();
                readLock.unlock();
            }

            return null;
        }

        /**
         * Runs on the main thread once the queries finish, unless the task was cancelled first.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            deliverResult(aVoid);
        }

        /**
         * Posts the task itself to handler, with a mode taken from its offset: offset 0 means the
         * first page of a new or replayed search.
         */
        protected void deliverResult(Void result) {
            super.onPostExecute(result);

            Message m = handler.obtainMessage();
            if (offset == 0)
                m.what = firstLoadMode;
            else
                m.what = nextLoadMode;
            m.obj = this;
            handler.sendMessage(m);
        }
    }

    /**
     * Main-thread receiver for finished pages; it is the only place the displayed lists change.
     */
    private Handler handler = new Handler() {
        // Drops the message when the fragment has no activity, since showResults needs one to
        // start the next task or hide the keyboard.
        public void handleMessage(Message m) {
            Context appCon = getActivity();
            appCon = (appCon != null) ? appCon.getApplicationContext() : null;

            // only the newest task's result is taken: a newer task may be rewriting the loaded fields
            if (appCon != null && m.obj == loadTask) {
                switch (m.what) {
                    case firstLoadMode:
                        // loadOffset is positive whenever a task has started, because each start
                        // adds pageSize right after creating the task.
                        if (!cancelled && loadOffset > 0) {
                            sessions = copySessions(loadedSessions);
                            events = copyEvents(loadedEvents);
                            people = copyPeople(loadedPeople);

                            showResults(((SearchTask) m.obj).query);
                        }
                        break;
                    case nextLoadMode:
                        // Appends only the types this page queried; people load only at offset 0,
                        // so loadedPeople is null here and the people list keeps its first-page
                        // contents.
                        if (!cancelled && loadOffset > 0) {
                            final ArrayList<SessionData> newSessions = copySessions(loadedSessions);
                            final ArrayList<SessionItem> newEvents = copyEvents(loadedEvents);
                            final ArrayList<Speaker> newPeople = copyPeople(loadedPeople);

                            if (loadedSessions != null)
                                sessions.addAll(newSessions);

                            if (loadedEvents != null)
                                events.addAll(newEvents);

                            if (loadedPeople != null)
                                people.addAll(newPeople);

                            showResults(((SearchTask) m.obj).query);
                        }
                        break;

                }
            }
        }
    };

    /**
     * Refreshes the list, then decides whether another page is needed: a type is finished when it
     * was excluded (null) or returned fewer rows than pageSize. With pageSize 50, 50 sessions and
     * 12 events leave sessions open and events finished, so the next task asks for offset 50
     * without events; if that returns 20 sessions, the search ends.
     */
    private void showResults(String query) {
        adapter.notifyDataSetChanged();

        boolean finalSes = loadedSessions == null || loadedSessions.size() < pageSize;
        boolean finalEve = loadedEvents == null || loadedEvents.size() < pageSize;

        if (finalSes && finalEve) {
            // Clearing pendingQuery marks the search complete, so onPause no longer cancels or
            // rewinds anything.
            pendingQuery = null;

            progressVisibility = View.GONE;
            progressBar.setVisibility(progressVisibility);

            // Once all pages are in, hides the soft keyboard from whichever view currently has
            // focus.
            View v = getActivity().getCurrentFocus();
            if (v != null) {
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                }
            }
        } else {
            // Records the exclusions for this next page so onPause and onResume can replay it with
            // the same settings.
            pendingQuery = new SearchQuery(query, finalSes, finalEve);

            loadTask = new SearchTask(getActivity().getApplicationContext(), query, loadOffset, pageSize, finalSes, finalEve);
            loadOffset += pageSize;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            else
                loadTask.execute();
        }
    }

    /**
     * Snapshot of an unfinished query: its normalised text and which result types no longer need
     * pages.
     */
    private static class SearchQuery {
        String text;
        boolean excludeSessions;
        boolean excludeEvents;

        public SearchQuery(String text, boolean excludeSessions, boolean excludeEvents) {
            this.text = text;
            this.excludeSessions = excludeSessions;
            this.excludeEvents = excludeEvents;
        }
    }
}
