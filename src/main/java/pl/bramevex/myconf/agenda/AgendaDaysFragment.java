/*
 * Shows one day's agenda as an expandable list with one group per conference and the sessions
 * under it. Each resume or reload() starts loadTask on a new thread. It reads groups and sessions
 * from the congress database under a read lock, drops groups without sessions and records the
 * first session id of each conference time slot. It then posts the result to the handler, which
 * installs the data on the handler's thread, expands every group and restores a remembered
 * position. SessionAdapter draws rows from groups and visibleSessions, and SessionFilter narrows
 * visibleSessions by searching the snapshots. Clicking a session opens its details and remembers
 * the scroll position, while the scroll listener shows a floating balloon with the times of the
 * top row.
 */
package pl.bramevex.myconf.agenda;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.activities.ConferenceDescriptionView;
import pl.bramevex.myconf.common.CongressSimpleFragment;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.common.TimeUtils;
import pl.bramevex.myconf.common.ui.RobotoBoldTextView;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.navigation.FragmentHost;
import pl.bramevex.myconf.exhibits.stand.StandPerson;
import pl.bramevex.myconf.agenda.data.AgendaProvider;
import pl.bramevex.myconf.agenda.data.Session;
import pl.bramevex.myconf.agenda.data.Option;
import pl.bramevex.myconf.agenda.data.Venue;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.congress.Conference;
import pl.bramevex.myconf.congress.CongressPrefs;

public class AgendaDaysFragment extends CongressSimpleFragment {

    private int pageNumber;
    /**
     * Day whose agenda is loaded; while it is null, onResume starts no load and loadTask skips
     * getConferencesOnDay.
     */
    private String pageDate;
    private SessionAdapter adapter;
    /**
     * Groups the adapter shows, built from allGroups by copyGroupList. The filter never changes
     * this list, so a group stays listed even when a query leaves it no sessions.
     */
    private ArrayList<Venue> groups;
    private ArrayList<Venue> allGroups;
    /**
     * Set by the handler to the same list object as allGroups. The filter loops over its indexes,
     * so an empty query can restore the full loaded data.
     */
    private ArrayList<Venue> groupSnapshot;
    /**
     * Maps a group position to the sessions shown under it. The keys match positions in groups
     * because loadTask renumbers them after dropping empty groups.
     */
    private Hashtable<Integer, ArrayList<Session>> visibleSessions;
    private Hashtable<Integer, ArrayList<Session>> allSessions;
    /**
     * Set by the handler to the same map object as allSessions. An empty query returns this map as
     * it is, and other queries search it.
     */
    private Hashtable<Integer, ArrayList<Session>> sessionSnapshot;
    /**
     * Palette from R.array.colors, obtained in onCreate and recycled in onDestroy. colorCount
     * caches its length for the modulo in getChildView.
     */
    private TypedArray colors;
    private int menuSubjectColor;
    private SessionFilter filter;

    private ExpandableListView listView;
    private TextView balloonView;
    private ProgressBar progressBar;
    private final int loaderId = 1;
    // conference id + start time + end time -> id of the first session in that slot
    private HashMap<String, Integer> firstSessionIds = new HashMap<>();

    private int colorCount = 0;
    /**
     * -1 means there is no position to restore. The pair is set by a child click or from saved
     * state, and the handler uses it once and then clears it.
     */
    private int savedGroupPosition = -1;
    private int savedChildPosition = -1;
    /**
     * Monitor for loadTask, so loads started by onResume and reload run one after another instead
     * of overlapping.
     */
    private Object lock = new Object();

    /**
     * The arguments are read back in onCreate under the same keys, "page" and "page_date".
     */
    public static AgendaDaysFragment newInstance(int num, String page_date)
    {
        AgendaDaysFragment f = new AgendaDaysFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("page", num);
        bundle.putString("page_date", page_date);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the TypedArray obtained in onCreate; colors must not be read after this.
        colors.recycle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Resources res = getResources();
        colors = res.obtainTypedArray(R.array.colors);
        colorCount = colors.length();
        menuSubjectColor = res.getColor(R.color.agenda_menu_subject);
        // getArguments is expected to hold the bundle set by newInstance.
        pageNumber = getArguments().getInt("page");
        pageDate = getArguments().getString("page_date");

        adapter = new SessionAdapter(getActivity());

        // Both keys must be present, and their values may still be -1 if no child was clicked
        // before the state was saved.
        if (savedInstanceState != null && savedInstanceState.containsKey("groupPosition") && savedInstanceState.containsKey("childPosition")) {
            savedGroupPosition = savedInstanceState.getInt("groupPosition");
            savedChildPosition = savedInstanceState.getInt("childPosition");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pageDate != null) {
            // A fresh load runs on every resume, and each load replaces the list data through the
            // handler.
            new Thread(loadTask).start();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes -1 unless a child click has recorded a position since the last restore.
        outState.putInt("groupPosition", savedGroupPosition);
        outState.putInt("childPosition", savedChildPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // Hides the time balloon so it isn't still showing when the fragment comes back.
        balloonView.setVisibility(View.GONE);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = null;
        v = (ViewGroup) inflater.inflate(R.layout.agenda_single_day_view, container, false);
        listView = (ExpandableListView) v.findViewById(R.id.agendadaysexpandablelist);
        progressBar = (ProgressBar) v.findViewById(R.id.agenda_days_progress_large);
        balloonView = (TextView) v.findViewById(R.id.agenda_days_baloon);
        setHasOptionsMenu(true);
        // The list gets its adapter and click listener later from the handler; only scrolling is
        // wired here.
        listView.setOnScrollListener(scrollListener);
        return v;
    }

    /**
     * Only the map is new: it holds the same keys and the same ArrayList objects, so a change to a
     * list through one map shows in the other. Null input gives null.
     */
    private static Hashtable<Integer, ArrayList<Session>> copySessionMap(Hashtable<Integer, ArrayList<Session>> map){
        Hashtable<Integer, ArrayList<Session>> new_map = null;
        if (map != null) {
            new_map = new Hashtable<Integer, ArrayList<Session>>(map.size());
            new_map.putAll(map);
        }
        return new_map;
    }

    /**
     * Builds a new list with a Venue constructed from each element, in the same order; null input
     * gives null.
     */
    private static ArrayList<Venue> copyGroupList(ArrayList<Venue> val){
        ArrayList<Venue> new_map = null;
        if (val != null) {
            new_map = new ArrayList<Venue>(val.size());
            for (Venue grp : val){
                Venue new_group = new Venue(grp);
                new_map.add(new_group);
            }
        }
        return new_map;
    }


    /**
     * Group positions index both groups and visibleSessions, and getChild, getChildrenCount and
     * getSessionId look up visibleSessions by that position, so the two must stay aligned.
     */
    public class SessionAdapter extends BaseExpandableListAdapter implements Filterable
    {
        private LayoutInflater inflater;

        public SessionAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public Filter getFilter()
        {
            // The filter is created on first use and then kept in the fragment's field.
            if (filter == null)
            {
                filter = new SessionFilter();
            }
            return filter;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            return visibleSessions.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // Ids are plain positions, and hasStableIds reports true for them.
            return childPosition;
        }

        /**
         * Used by the child click listener to get the database id of the clicked session.
         */
        public int getSessionId(int groupPosition, int childPosition)
        {
            return visibleSessions.get(groupPosition).get(childPosition).getId();

        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View row, ViewGroup parent)
        {
            try {
                // A recycled row is reused when given; on the normal path every field is set again
                // below, so old values do not carry over.
                if (row == null) {
                    row = inflater.inflate(R.layout.agenda_days_list_elem, parent, false);
                }

                LinearLayout main_layout = (LinearLayout) row.findViewById(R.id.main_layout);
                TextView color = (TextView) row.findViewById(R.id.sess_track);
                TextView time = (TextView) row.findViewById(R.id.sess_start_time);
                RobotoBoldTextView title = (RobotoBoldTextView) row.findViewById(R.id.session_elem_title);
                RobotoTextView place = (RobotoTextView) row.findViewById(R.id.session_elem_place);
                RobotoTextView chairs = (RobotoTextView) row.findViewById(R.id.session_elem_chairs);
                ImageView iconPerson = (ImageView) row.findViewById(R.id.session_elem_person_icon);
                ImageView iconHome = (ImageView) row.findViewById(R.id.session_elem_home_icon);
                // A missing group list or a null session entry gives a newly inflated empty row in
                // place of the recycled one.
                if (visibleSessions == null
                        || visibleSessions.get(groupPosition) == null
                        || visibleSessions.get(groupPosition).get(childPosition) == null)
                    return inflater.inflate(R.layout.agenda_days_list_elem, parent, false);

                int conference_id = groups.get(groupPosition).getId();
                Session sessionObject = visibleSessions.get(groupPosition).get(childPosition);

                ArrayList<Option> tracks_list = sessionObject.getTracks();
                // The first track sets the stripe color: its name is parsed as a color string such
                // as "#FF8800". Sessions with no tracks use menuSubjectColor.
                if (tracks_list != null && tracks_list.size() > 0) {
                    try {
                        color.setBackgroundColor(Color.parseColor(tracks_list.get(0).getName()));
                    } catch (Exception e) {
                        // fall back to a palette color picked by the track id
                        try {
                            // With colorCount 5, track id 12 picks palette entry 12 % 5 = 2. If
                            // this fails too, the row is returned with its other views left as
                            // they were.
                            color.setBackgroundColor(colors.getColor(tracks_list.get(0).getId() % colorCount, 0));
                        }
                        catch (Exception g){
                            return row;
                        }
                    }
                } else {
                    color.setBackgroundColor(menuSubjectColor);
                }

                String start_time = "";

                String startTime = sessionObject.getStartTime();
                String endTime = sessionObject.getEndTime();

                // Shows the part of each time between the first space and the last colon, so a
                // value ending in " 09:30:00" shows "09:30". The end time goes on a second line,
                // and only when a start time exists.
                if (startTime!=null)
                {
                    int timeLength = startTime.indexOf(" ");
                    int timeLength2 = startTime.lastIndexOf(":");

                    start_time+=startTime.substring(timeLength + 1, timeLength2);

                    if (endTime!=null)
                    {
                        timeLength = endTime.indexOf(" ");
                        timeLength2 = endTime.lastIndexOf(":");
                        start_time += "\n" + endTime.substring(timeLength + 1,timeLength2);
                    }

                }

                // The key is built the same way as in loadTask: an int followed by strings joins
                // as text, so conference 3 with times s and e gives "3"+s+e. The first session
                // recorded for that slot gets white time text, and later ones use
                // new_holo_background. A session with no recorded key stays white.
                if (firstSessionIds.containsKey(conference_id + sessionObject.getStartTime() + sessionObject.getEndTime())) {
                    int id_tmp = firstSessionIds.get(conference_id + sessionObject.getStartTime() + sessionObject.getEndTime());
                    if (sessionObject.getId() == id_tmp) {
                        time.setTextColor(getActivity().getResources().getColor(R.color.white));
                    } else
                        time.setTextColor(getActivity().getResources().getColor(R.color.new_holo_background));
                }else
                    time.setTextColor(getActivity().getResources().getColor(R.color.white));

                time.setText(start_time);

                ArrayList<StandPerson> persons = sessionObject.getChairs();
                String chairs_text="";
                // Non-blank names are joined with ", " and the trailing separator is cut off: "A
                // B", " ", "C D" give "A B, C D". A non-null list that is empty or all blank still
                // shows the view and icon with empty text.
                if (persons!=null){
                    for (StandPerson person : persons){
                        String full_name = person.getName()+" "+person.getFamilyName();
                        chairs_text+=(full_name.trim().length()>0?full_name+", ":"");
                    }
                    if (chairs_text.endsWith(", "))
                        chairs_text=chairs_text.substring(0,chairs_text.length()-", ".length());

                    // The text is parsed as HTML, so any tags or entities in names are rendered,
                    // not shown as typed.
                    chairs.setText(Html.fromHtml(chairs_text));
                    chairs.setVisibility(View.VISIBLE);
                    iconPerson.setVisibility(View.VISIBLE);
                }
                else {
                    chairs.setVisibility(View.GONE);
                    iconPerson.setVisibility(View.GONE);
                }

                String place_text = sessionObject.getPlace();

                // Null becomes empty text. The place view is always shown, but the home icon only
                // appears for a non-empty place.
                if (place_text!=null && place_text.length()>0){
                } else {
                    place_text = "";
                }

                place.setText(Html.fromHtml(place_text));
                place.setVisibility(View.VISIBLE);

                if (place_text!=null && place_text.length()>0){
                    iconHome.setVisibility(View.VISIBLE);
                }
                else{
                    iconHome.setVisibility(View.GONE);
                }

                title.setText(sessionObject.getTitle());

                // The background alternates by position within the group, so the striping starts
                // again in every group.
                if (childPosition % 2 == 0) {
                    main_layout.setBackgroundColor(getResources().getColor(R.color.white));
                } else {
                    main_layout.setBackgroundColor(getResources().getColor(R.color.abs__background_holo_light));
                }


            }
            catch (Exception e){
                // Any error while binding returns the row as far as it was filled, rather than
                // letting the exception reach the list.
                return row;
            }

            return row;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {

            // Hashtable lookup by the autoboxed position; a group with no entry counts as having
            // no children.
            if (visibleSessions.get(groupPosition)!=null)
                return visibleSessions.get(groupPosition).size();
            else
                return 0;
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            // Returns the Venue at this position in groups, the filter-independent list.
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount()
        {
            if (groups!=null)
                return groups.size();
            else
                return 0;
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        /**
         * Group headers are reused like child rows, and their views are filled from groups by
         * position.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.agenda_days_list_group_elem2, parent, false);
            }

            TextView title = (TextView) v.findViewById(R.id.agenda_days_conf_group_name);
            TextView info = (TextView) v.findViewById(R.id.agenda_days_conf_group_info);

            try {
                title.setText(groups.get(groupPosition).getName());
                // The conference id is stored as the tag, so the click listener reads it from the
                // clicked view and does not depend on the header's current position.
                info.setTag(groups.get(groupPosition).getId());
                // A focusable child inside a list row would take the row's clicks, so the info
                // view is made non-focusable.
                info.setFocusable(false);
                info.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(getActivity(), ConferenceDescriptionView.class);
                        intent.putExtra("conference_id", (Integer)(v.getTag()));
                        // The description screen gets the conference id, the congress name as the
                        // database name, and the congress id.
                        intent.putExtra("db_name", congress.getCongress().getName());
                        intent.putExtra(MainActivity.congressKeyExtra, congress.getCongressId());
                        startActivity(intent);
                    }
                });
            } catch (Exception e) {

            }

            return v;
        }

        @Override
        public boolean hasStableIds()
        {
            // Children and groups use their positions as ids, as returned by getChildId and
            // getGroupId.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }
    }

    /**
     * Searches the snapshots, not the displayed map, so each new query starts from all loaded
     * sessions.
     */
    class SessionFilter extends Filter
    {
        public SessionFilter()
        {
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            // Filter runs this method on its own worker thread, and only the snapshots are read
            // here.
            FilterResults results = new FilterResults();
            if (constraint == null || constraint.length() == 0)
            {

                // A null or empty query returns the snapshot map itself, not a copy. The count is
                // the number of groups.
                results.values = sessionSnapshot;

                results.count = sessionSnapshot.size();

            }
            else
            {

                Hashtable<Integer, ArrayList<Session>> newValues = new Hashtable<Integer, ArrayList<Session>>();


                // Produces keys 0 to groupSnapshot.size()-1, one list per group even when nothing
                // matches, so group positions stay valid for the adapter.
                for (int i=0; i<groupSnapshot.size(); i++)
                {
                    ArrayList<Session> sessionListItem = new ArrayList<Session>();
                    for (Session sessionElement : sessionSnapshot.get(i)){

                        // Matching is a case-insensitive substring test on the trimmed title or,
                        // when present, the trimmed place; the query "hall" matches the place "
                        // Main Hall".
                        if (sessionElement.getTitle().trim().toUpperCase().contains(constraint.toString().toUpperCase())
                                || ((sessionElement.getPlace()!=null && sessionElement.getPlace().trim().toUpperCase().contains(constraint.toString().toUpperCase())))){
                            // A new Session is built from the matching one's fields, and contains
                            // uses Session.equals to skip duplicates within a group.
                            Session element = new Session(sessionElement.getId(), sessionElement.getStartTime(), sessionElement.getEndTime(),
                                    sessionElement.getChairs(), sessionElement.getPlace(), sessionElement.getTracks(), sessionElement.getTitle());
                            if (!sessionListItem.contains(element))
                                sessionListItem.add(element);
                        }
                    }


                    newValues.put(i, sessionListItem);

                }
                results.values = newValues;
                // Counts groups, not matching sessions.
                results.count = newValues.size();

            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {

            // Both the displayed map and allSessions take the result, while the snapshots stay as
            // loaded.
            visibleSessions = (Hashtable<Integer, ArrayList<Session>>) results.values;
            allSessions = visibleSessions;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Built with the no-argument constructor, so it runs messages on the looper of the thread that
     * creates the fragment. The scroll listener also posts its hide task here.
     */
    private Handler handler= new Handler(){
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // loadTask sends what 1 with groups, sessions and first-session ids, in that
                    // order.
                    Object[] loaded = (Object[]) msg.obj;
                    allGroups = (ArrayList<Venue>) loaded[0];
                    allSessions = (Hashtable<Integer, ArrayList<Session>>) loaded[1];
                    firstSessionIds = (HashMap<String, Integer>) loaded[2];
                    // The snapshots share the loaded objects. visibleSessions gets a new map and
                    // groups a new list, so the filter's later reassignments leave the snapshots
                    // as loaded.
                    groupSnapshot = allGroups;
                    sessionSnapshot = allSessions;
                    visibleSessions = copySessionMap(allSessions);
                    groups = copyGroupList(allGroups);
                    // Setting the adapter again resets the list to the new data before the groups
                    // are expanded.
                    listView.setAdapter(adapter);

                    // Every group starts expanded, one expandGroup call per group in the new data.
                    for (int i=0; i<adapter.getGroupCount(); i++)
                        listView.expandGroup(i);

                    if (listView!=null) {
                        // A saved position is applied only when it fits the new data. For example,
                        // group 2 child 5 needs at least 3 groups and at least 6 children in group
                        // 2. It is then cleared, so later reloads leave the user's scroll alone.
                        if (savedGroupPosition >= 0 && savedGroupPosition < listView.getExpandableListAdapter().getGroupCount()
                                && savedChildPosition >= 0 && savedChildPosition < listView.getExpandableListAdapter().getChildrenCount(savedGroupPosition)) {
                            listView.setSelectedGroup(savedGroupPosition);
                            listView.setSelectedChild(savedGroupPosition, savedChildPosition, true);
                            savedGroupPosition = -1;
                            savedChildPosition = -1;
                        }
                    }

                    adapter.notifyDataSetChanged();

                    // Child clicks are handled once data exists, and the progress bar is swapped
                    // for the list.
                    listView.setOnChildClickListener(childClickListener);
                    progressBar.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    private Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            // getActivity is checked inside the lock, so a load queued behind another does nothing
            // if the fragment was detached meanwhile.
            synchronized (lock) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // A read lock keyed by the congress name is held while the database is read,
                    // and it is released after the database is closed.
                    ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(congress.getCongress().getName()).readLock();
                    readLock.lock();
                    DatabaseHelper helper = DatabaseHelper.getInstance(activity, congress.getCongress().getName());
                    SQLiteDatabase db = helper.getDatabase();

                    // The user's conferences are passed to getConferencesOnDay. With none, nothing
                    // is queried and the current allGroups, allSessions and firstSessionIds are
                    // sent back unchanged, which are null on a first load.
                    ArrayList<Conference> user_conferences = CongressPrefs.loadUserConferences(activity, congress.getCongressId());
                    // built here and handed to the handler, which swaps them in on the UI thread
                    ArrayList<Venue> loadedGroups = allGroups;
                    Hashtable<Integer, ArrayList<Session>> loadedSessions = allSessions;
                    HashMap<String, Integer> loadedFirstIds = firstSessionIds;

                    if (user_conferences != null && user_conferences.size() > 0) {
                        int database_id = congress.getCongress().getLocalId();
                        if (pageDate != null)
                            loadedGroups = AgendaProvider.getConferencesOnDay(activity, database_id, pageDate, user_conferences, db);
                        if (loadedGroups != null) {
                            loadedFirstIds = new HashMap<>();
                            loadedSessions = new Hashtable<>();
                            int groups_size = loadedGroups.size();
                            // groups without sessions are dropped, so indexes shift by the number removed
                            int removed = 0;
                            for (int i = 0; i < groups_size; i++) {
                                // Take groups A, B and C where B has null sessions. At i=0, A's
                                // sessions go under key 0. At i=1, B is removed from index 1 and
                                // removed becomes 1. At i=2, C is read from index 1 and stored
                                // under key 1, so the keys match list positions.
                                int conference_id = loadedGroups.get(i - removed).getId();
                                ArrayList<Session> sessions = AgendaProvider.getSessions(activity, conference_id, pageDate, database_id, db);

                                if (sessions != null) {
                                    for (Session session : sessions) {
                                        if (session != null) {
                                            // Only the first session id seen for a conference and
                                            // time slot is kept; later sessions with the same key
                                            // leave it unchanged.
                                            String str = conference_id + session.getStartTime() + session.getEndTime();
                                            int sessionId = session.getId();
                                            if (!loadedFirstIds.containsKey(str))
                                                loadedFirstIds.put(str, sessionId);
                                        }
                                    }
                                    // A non-null but empty session list keeps its group, which
                                    // then shows no children.
                                    loadedSessions.put(i - removed, sessions);
                                } else {
                                    loadedGroups.remove(i - removed);
                                    removed++;
                                }
                            }
                        }
                    }
                    helper.closeDatabase();
                    readLock.unlock();
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    // The loaded values go to the handler's thread, where the fields are replaced.
                    msg.obj = new Object[] {loadedGroups, loadedSessions, loadedFirstIds};
                    handler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Starts another load thread; the lock in loadTask makes it wait for any load already running.
     */
    public void reload() {
        (new Thread(loadTask)).start();
    }

    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // The clicked position is turned into a session id before the detail fragment is shown
            // through the hosting activity.
            int sessionId = adapter.getSessionId(groupPosition, childPosition);
            FragmentActivity activity = getActivity();
            if (activity instanceof FragmentHost) {
                ((FragmentHost) activity).showFragment(R.id.agenda_days_fragment, SessionDescriptionFragment.newInstance(sessionId,
                        R.id.agenda_days_fragment), 0, "Child");
            }
            // Records the first visible row, not the clicked one, so coming back restores the
            // scroll position. If a group header is at the top, the child is -1 and the handler
            // skips the restore.
            long packedCoords = listView.getExpandableListPosition(listView.getFirstVisiblePosition());
            savedGroupPosition = ExpandableListView.getPackedPositionGroup(packedCoords);
            savedChildPosition = ExpandableListView.getPackedPositionChild(packedCoords);
            // Returning false tells the list this listener did not consume the click.
            return false;
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        Runnable hideBalloon = new Runnable() {
            @Override
            public void run() {
                balloonView.setVisibility(View.GONE);
            }
        };

        @Override
        public void onScrollStateChanged(AbsListView arg0, int scrollState) {
            // When scrolling stops, the balloon hides after 1000 ms. A touch scroll or a fling
            // cancels any pending hide and shows the balloon again.
            if (scrollState == SCROLL_STATE_IDLE)
                handler.postDelayed(hideBalloon, 1000);
            else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                handler.removeCallbacks(hideBalloon);
                balloonView.setVisibility(View.VISIBLE);
            } else if (scrollState == SCROLL_STATE_FLING) {
                handler.removeCallbacks(hideBalloon);
                balloonView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onScroll(AbsListView view, int l, int visibleItemCount, int totalItemCount) {
            try {
                // l is the flat position of the first visible row. A group header there yields
                // child -1, which hides the balloon.
                long packedPos = listView.getExpandableListPosition(l);
                int groupPosition = ExpandableListView.getPackedPositionGroup(packedPos);
                int childPosition = ExpandableListView.getPackedPositionChild(packedPos);

                if (groupPosition >= 0 && childPosition >= 0) {
                    Session item = visibleSessions.get(groupPosition).get(childPosition);
                    String startTime = item.getStartTime();
                    String endTime = item.getEndTime();
                    String startEndTimes = "";

                    // The times are cut the same way as in getChildView, start and end on separate
                    // lines.
                    if (startTime != null) {
                        int timeLength = startTime.indexOf(" ");
                        int timeLength2 = startTime.lastIndexOf(":");
                        startEndTimes += startTime.substring(timeLength + 1, timeLength2);
                        if (endTime != null) {
                            timeLength = endTime.indexOf(" ");
                            timeLength2 = endTime.lastIndexOf(":");
                            startEndTimes += "\n" + endTime.substring(timeLength + 1, timeLength2);
                        }
                    }

                    // The first child of the first group moves the balloon down by 30 dp; every
                    // other row sets zero margins.
                    if (groupPosition == 0 && childPosition == 0) {
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(balloonView.getLayoutParams());
                        lp.setMargins(0, (int) TimeUtils.dpToPx(30.0F, getActivity()), 0, 0);
                        balloonView.setLayoutParams(lp);
                    } else {
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(balloonView.getLayoutParams());
                        lp.setMargins(0, 0, 0, 0);
                        balloonView.setLayoutParams(lp);
                    }
                    balloonView.setText(startEndTimes);
                } else
                    balloonView.setVisibility(View.GONE);

            } catch (Exception e) {
                // Any error while updating the balloon is only printed, and scrolling goes on.
                e.printStackTrace();
            }
        }
    };
}
