/*
 * Shows the sessions running right now in the user's chosen conferences, with a progress bar and a
 * time-left label for each. onCreate builds the adapter and onCreateView finds the list, the
 * spinner and the empty-state text. onResume starts a background thread only when getEnabled()
 * returns false. That thread reads the congress database under a shared read lock and posts a
 * state code to the handler. On the UI thread the handler either shows the empty text or hands
 * loadedItems to the adapter through currentItems. Tapping a row asks the hosting activity to open
 * that session's description.
 */
package pl.bramevex.myconf.agenda;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.navigation.FragmentHost;
import pl.bramevex.myconf.common.AnimationHelper;
import pl.bramevex.myconf.common.CongressFragment;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.exhibits.stand.StandPerson;
import pl.bramevex.myconf.congress.Conference;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.current.activity.CurrentActivityProvider;
import pl.bramevex.myconf.current.activity.SessionData;

/**
 * Fragment wyświetlający listę obecnych sesji.
 */
public class AgendaCurrentFragment extends CongressFragment {
    private ListView listView;
    private ProgressBar progressBar;
    private String leftTimeLabel;
    private AgendaAdapter adapter;
    private TextView emptyText;
    private ArrayList<SessionData> currentItems;
    /**
     * Shared by the adapter for both formatting and parsing, so its pattern must match the start
     * and end strings that SessionData returns.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Written by the background thread and copied into currentItems only by the handler, so the
     * adapter reads a list only after the handler has handed it over.
     */
    private ArrayList<SessionData> loadedItems;
    /**
     * These are constant values, which lets them serve as case labels in the handler's switch.
     */
    private final int stateLoaded = 1;
    private final int stateEmpty = 2;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row position indexes currentItems directly, because getItemId returns the
            // position rather than the session id.
            int sessionId = adapter.getSessionId(position);
            FragmentActivity activity = getActivity();
            // If the host activity is not a FragmentHost, the tap does nothing; otherwise the
            // description replaces the content of the agenda_days_fragment container under the tag
            // "Child".
            if(activity instanceof FragmentHost) {
                ((FragmentHost)activity).showFragment(R.id.agenda_days_fragment,
                        SessionDescriptionFragment.newInstance(sessionId, R.id.agenda_days_fragment), 0, "Child");
            }
        }
    };

    public AgendaCurrentFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.agenda_current_view, container, false);
        listView = (ListView)rootView.findViewById(R.id.agendacurrentlist);
        progressBar = (ProgressBar)rootView.findViewById(R.id.agenda_current_progress_large);
        emptyText = (TextView)rootView.findViewById(R.id.agendacurrentemptytext);
        AnimationHelper.applyAnimation(listView, 1, 100);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        leftTimeLabel = getString(R.string.agenda_current_left_time);
        // The adapter is only created here; it is attached to the list once the first non-empty
        // result arrives.
        adapter = new AgendaAdapter(getActivity());
    }

    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            FragmentActivity activity = getActivity();
            if(activity != null) {
                // The lock is keyed by the same congress name used to open the database, and it is
                // held until after closeDatabase, so writers taking the matching write lock cannot
                // change the data in the middle of this read.
                ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(congress.getCongress().getName()).readLock();
                lock.lock();
                DatabaseHelper helper = DatabaseHelper.getInstance(activity, congress.getCongress().getName());
                SQLiteDatabase database = helper.getDatabase();
                Date currentDate = new GregorianCalendar().getTime();
                // The current time is sent to the query as text in the same pattern the adapter
                // later parses.
                String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(currentDate);

                ArrayList<Conference> conferences = CongressPrefs.loadUserConferences(activity, congress.getCongressId());
                // With no saved conferences no query runs; on the first load loadedItems then
                // stays null, which leads to the empty state.
                if(conferences != null && conferences.size() > 0) {
                    loadedItems = CurrentActivityProvider.getCurrentSessions(activity, conferences, formattedDate, database);
                }
                helper.closeDatabase();
                lock.unlock();
                // The handler was created on the thread that built the fragment, so handleMessage
                // runs there and may touch the views, which this thread must not do.
                Message msg = handler.obtainMessage();
                if(loadedItems != null && loadedItems.size() > 0)
                    msg.what = stateLoaded;
                else
                    msg.what = stateEmpty;
                handler.sendMessage(msg);
            }
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
                case stateEmpty:
                {
                    progressBar.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                    break;
                }

                case stateLoaded: {
                    // currentItems is replaced only here, on the UI thread, just before the
                    // adapter is told the data changed.
                    currentItems = loadedItems;
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    listView.setOnItemClickListener(itemClickListener);

                    progressBar.setVisibility(View.GONE);
                    emptyText.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    break;
                }

                default:
                    break;
            }
        }};

    @Override
    public void onResume() {
        super.onResume();
        // Each qualifying resume starts a fresh thread and a fresh query.
        if(!getEnabled()) {
            new Thread(loadRunnable).start();
        }
    }

    private class AgendaAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public AgendaAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list can ask for a count before any data has
            // been loaded.
            return currentItems != null ? currentItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return currentItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public int getSessionId(int position) {
            return currentItems.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Rows are recycled: the child views are looked up once per inflated row and are then
            // read back from the tag.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.agenda_current_list_elem, parent, false);
                holder = new ViewHolder();
                holder.confName = (TextView)convertView.findViewById(R.id.agenda_current_conf_name);
                holder.sessionName = (RobotoTextView)convertView.findViewById(R.id.agenda_current_session_name);
                holder.sessionPersons = (RobotoTextView)convertView.findViewById(R.id.agenda_current_session_persons);
                holder.sessionPlace = (RobotoTextView)convertView.findViewById(R.id.agenda_current_session_place);
                holder.sessionProgress = (ProgressBar)convertView.findViewById(R.id.agenda_current_session_progressbar);
                holder.sessionProgressText = (TextView)convertView.findViewById(R.id.agenda_current_session_progresstext);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            SessionData sessionData = currentItems.get(position);
            holder.confName.setText(sessionData.getConferenceName());
            holder.sessionName.setText(sessionData.getName());
            holder.sessionPlace.setText(sessionData.getPlaceName());
            ArrayList<StandPerson> persons = sessionData.getPersons();
            // Names are joined with ", ". A person whose first and family names are both blank is
            // skipped, and the trailing separator is removed, so "A B" and "C D" give "A B, C D".
            String personStr = "";
            if(persons != null) {
                for (StandPerson person : persons) {
                    String fullname = person.getName() + " " + person.getFamilyName();
                    fullname = fullname.trim().length() > 0 ? fullname + ", " : "";
                    personStr += fullname;
                }
                if(personStr.endsWith(", "))
                    personStr = personStr.substring(0, personStr.length() - ", ".length());
            }
            holder.sessionPersons.setText(personStr);

            // Example: a session runs from 10:00 to 11:30 and it is now 10:45. Then the bar has a
            // max of 90 and progress of 45, and the text is "45' " followed by the time-left
            // label.
            String currentDate = dateFormat.format(new GregorianCalendar().getTime());
            int minuteDuration = (Integer)formatDuration(sessionData.getStartTime(), sessionData.getEndTime(), true);
            int minuteProgress = (Integer)formatDuration(sessionData.getStartTime(), currentDate, true);
            String progressText = (String)formatDuration(currentDate, sessionData.getEndTime(), false);

            holder.sessionProgress.setMax(minuteDuration);
            holder.sessionProgress.setProgress(minuteProgress);
            holder.sessionProgressText.setText(progressText);

            return convertView;
        }

        // Returns the difference in minutes, or a "time left" label when isMinute is false.
        Object formatDuration(String start, String end, boolean isMinute)
        {
            // -1 marks a part that was not computed. After a parse failure the minute mode returns
            // -1, and the text mode skips every part, leaving only the label.
            int days = -1, hours = -1, minutes = -1;
            try {
                Date startDate = dateFormat.parse(start);
                Date endDate = dateFormat.parse(end);

                Calendar startCal = Calendar.getInstance();
                startCal.setTime(startDate);

                Calendar endCal = Calendar.getInstance();
                endCal.setTime(endDate);

                long timeDiff = endCal.getTimeInMillis() - startCal.getTimeInMillis();
                // Integer division truncates to whole minutes; an end time earlier than the start
                // gives a negative value.
                minutes = (int)(timeDiff / (1000 * 60));
                // The value is split only in text mode and only above 60 minutes, so exactly 60
                // shows as "60' ". For 150 minutes it gives 30 minutes and 2 hours, which reads
                // "2h 30' ".
                if(!isMinute && minutes > 60)
                {
                    minutes %= 60;
                    hours = (int)(timeDiff / (1000 * 60 * 60));
                    // Days are split off only above 24 hours. For 26h 5m this gives 1 day, 2 hours
                    // and 5 minutes, while exactly 24h stays "24h ".
                    if(hours > 24)
                    {
                        hours %= 24;
                        days = (int)(timeDiff / (1000 * 60 * 60 * 24));
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } finally {
               // The return inside finally covers both the parsed and the failed path. The result
               // is an Integer in minute mode and a String otherwise, and getView casts it to
               // match.
               if(isMinute)
                   return minutes;
                else {
                   String result = "";
                   if(days > 0)
                       result += days + "d ";
                   if(hours > 0)
                       result += hours + "h ";
                   // Zero parts are left out, so exactly 2 hours reads "2h " followed by the
                   // label.
                   if(minutes > 0)
                       result += minutes + "' ";
                   result += leftTimeLabel;
                   return result;
               }
            }
        }

        class ViewHolder {
            TextView confName;
            RobotoTextView sessionName;
            RobotoTextView sessionPlace;
            RobotoTextView sessionPersons;
            ProgressBar sessionProgress;
            TextView sessionProgressText;
        }
    }
}
