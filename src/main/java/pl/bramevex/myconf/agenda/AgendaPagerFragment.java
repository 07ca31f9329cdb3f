package pl.bramevex.myconf.agenda;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.TitlePageIndicator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.CongressFragment;
import pl.bramevex.myconf.common.TimeUtils;
import pl.bramevex.myconf.common.ui.FixedViewPager;
import pl.bramevex.myconf.barcode.store.PlannerDatabase;
import pl.bramevex.myconf.database.DatabaseHelper;

public class AgendaPagerFragment extends CongressFragment {
	private PagerAdapter pagerAdapter;	// Adapter
	private FixedViewPager viewPager; // Pager widget
	private TitlePageIndicator indicator;
	private ArrayList<String> dates;
	private ArrayList<String> sessionDates;
	private int currentPosition;
	private LinearLayout container;
	private TextView emptyView;

	// serializes the background loads
	private Object dataLock = new Object();

	public static boolean loadingInProgress = false;
	public static boolean updatePending = false;

	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		pagerAdapter = new DayPagerAdapter(getChildFragmentManager());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater
				.inflate(R.layout.myagenda_pager_fragment_view, container, false);

		// Set up the ViewPager and its title indicator.
		viewPager = (FixedViewPager) rootView.findViewById(R.id.pager);
		viewPager.setPageMargin((int) TimeUtils.dpToPx(5.0f, getActivity().getApplication()));
		indicator = (TitlePageIndicator) rootView.findViewById(R.id.indicator);
		indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);  
		indicator.setTextColor(0xaabbccdd);
		indicator.setSelectedColor(0xaa112233);

		emptyView = (TextView) rootView.findViewById(R.id.myagendaemptytext);
		this.container =
				(LinearLayout) rootView.findViewById(R.id.myagenda_pager_container);
		viewPager.setAdapter(pagerAdapter);
		indicator.setViewPager(viewPager);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads dates only once per instance. After that, dates is non-null and later resumes do
		// not reload unless the load produced null.
		if (dates == null && !getEnabled()) {
			(new Thread(loader)).start();
		}
	}
	
	/**
	 * Handler to run on the main (UI) thread to update the pager with the loaded dates.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				// msg.obj is a copy made by copyList, so the list shown by the pager is never the
				// one a later loader run mutates.
				dates = (ArrayList<String>) msg.obj;
				if (dates != null) {
					try {
						// show the loaded dates in the pager
						viewPager.setAdapter(pagerAdapter);
						indicator.setViewPager(viewPager);
						pagerAdapter.notifyDataSetChanged();
						indicator.notifyDataSetChanged();
						indicator.setCurrentItem(currentPosition);
						emptyView.setVisibility(View.GONE);
						container.setVisibility(View.VISIBLE);
					} catch (Exception e) {}
				} else {
					// no dates to show, set the empty text view
					emptyView.setVisibility(View.VISIBLE);
					container.setVisibility(View.GONE);
				}
				if (msg.arg1 > 0) {
					if (msg.arg1 == 1) {
						Toast.makeText(
								getActivity(),
								msg.arg1 + " " + AgendaPagerFragment.this.getString(R.string.myagenda_removed_session),
								Toast.LENGTH_LONG).show();
					} else {
						Toast
						.makeText(
								getActivity(),
								msg.arg1
										+ " "
										+ AgendaPagerFragment.this.getString(R.string.myagenda_removed_sessions),
										Toast.LENGTH_LONG).show();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Copy a list of strings.
	 */
	private static ArrayList<String> copyList(ArrayList<String> original) {
		// Returns null for null input, so the handler can tell "no dates" from an empty list.
		ArrayList<String> copy = null;
		if (original != null) {
			copy = new ArrayList<String>(original.size());
			for (String string: original) {
				copy.add(new String(string));
			}
		}
		return copy;
	}
	
	/**
	 * Background thread to load the agenda dates
	 */
	private Runnable loader = new Runnable() {
		@Override
		public void run() {
			synchronized (dataLock) {
				final FragmentActivity context = getActivity();
				if (context == null) {
					return;
				}
				final ReentrantReadWriteLock.ReadLock readLock =
						DatabaseLocks.getLock(congress.getCongress().getName()).readLock();
				// Read lock per congress name. It is released after closeDatabase, matching the
				// order in AgendaDayFragment.
				readLock.lock();
				DatabaseHelper databaseHelper =
						DatabaseHelper.getInstance(context, congress.getCongress().getName());
				SQLiteDatabase myDatabase =  databaseHelper.getDatabase();
				int conferenceId = congress.getCongress().getLocalId();
				int congressId = congress.getCongressId();
				
				// remove outdated sessions
				int numDeleted = 0;
				numDeleted = PlannerDatabase.deleteOrphanSessions(context, myDatabase);
				// get the sessions/days to populate the interface with
				sessionDates = PlannerDatabase.getScheduledDays(context, conferenceId, congressId, myDatabase);
	
				// check whether the planner event table exists
				if (PlannerDatabase.tableExists("planner_event", context, myDatabase)) {
					// remove outdated events
					PlannerDatabase.deleteOrphanEvents(context, myDatabase);
					// to find out if there are any custom events
					ArrayList<String> eventDates = PlannerDatabase.getEventDays(context, conferenceId,
							congressId, myDatabase);
					if(eventDates != null && sessionDates != null) {
						for (String day: eventDates) {
							// binarySearch needs sessionDates in ascending order. "yyyy-MM-dd"
							// strings sort chronologically, and every added day re-sorts the list
							// before the next search.
							if (Collections.binarySearch(sessionDates, day) < 0) {
								sessionDates.add(day);
								// keep the dates sorted for the binary search
								Collections.sort(sessionDates);
							}
						}
					} else if (eventDates != null && sessionDates == null) {
						// sessionDates then refers to the event list as returned, without sorting
						// it.
						sessionDates = eventDates;
					}
					// to find out if there are any B2Match meetings
					ArrayList<String> meetingDates =
							PlannerDatabase.getB2MatchDays(context, congressId, congress);
					if (meetingDates != null && meetingDates.size() > 0) {
						if (sessionDates == null) {
							sessionDates = meetingDates;
						} else {
							for (String day: meetingDates) {
								if (Collections.binarySearch(sessionDates, day) < 0) {
									sessionDates.add(day);
									// keep the dates sorted for the binary search
									Collections.sort(sessionDates);
								}
							}
						}
					}			
				}
				// Computed under dataLock from the merged list. It stays -1 only when sessionDates
				// is null.
				currentPosition = findTodayIndex();
				databaseHelper.closeDatabase();
				readLock.unlock();
				// to run on the main application thread, as
				// GUI-related updates can be performed only on the UI thread
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.arg1 = numDeleted;
				msg.obj = copyList(sessionDates);
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * Finds out what day value should be used as current item on the viewPager. If
	 * today is not one of the dates, the first later date is used, or the first
	 * date if there is none.
	 * 
	 * @return current day index, or -1 if there are no dates
	 */
	private int findTodayIndex() {
		Date now = new GregorianCalendar().getTime();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String today = df.format(now);
		int index = -1;
		if (sessionDates != null) {
			if (sessionDates.contains(today)) {
				index = sessionDates.indexOf(today);
			} else {
				index = 0;
				for (int i = 0; i < sessionDates.size(); i++) {
					try {
						// A parsed date is midnight of that day, so only days strictly after today
						// match; today itself is handled by contains above. When every date has
						// passed, the index stays 0. An unparsable entry is skipped.
						if (df.parse(sessionDates.get(i)).after(now)) {
							index = i;
							break;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return index;
	}
		
	/**
	 * Adapter for viewPager included in {@link AgendaPagerFragment}
	 */
	private class DayPagerAdapter extends FragmentStatePagerAdapter {

		SimpleDateFormat titleFormat;
		Calendar cal = Calendar.getInstance();

		public DayPagerAdapter(FragmentManager fm) {
			super(fm);
			titleFormat = new SimpleDateFormat("EEE d MMM");
		}

		/**
		 * Method to create a page instance of {@code AgendaDayFragment}
		 * for the date at the given index.
		 * 
		 * @param pageNumber List index for a page
		 */
		public AgendaDayFragment createPage(int pageNumber) {
			// The page index doubles as the index into dates, so pages must be created only while
			// dates is non-null.
			return AgendaDayFragment.newInstance(pageNumber, dates.get(pageNumber));  
		}
		
		@Override
		public Fragment getItem(int pageNumber) {
			return createPage(pageNumber);
		}

		@Override
		public int getCount() {
			return dates != null ? dates.size() : 0;
		}

		/**
		 * Makes all pages be recreated on notifyDataSetChanged()
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int page) {
			String pageTitle = "";
			if (dates != null) {
				// the date in a short format like "Mon 11 Jun"
				cal.set(Calendar.YEAR, Integer.valueOf(dates.get(page).substring(0, 4)));
				cal.set(Calendar.MONTH, Integer.valueOf(dates.get(page).substring(5, 7)) - 1);
				cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(dates.get(page).substring(8, 10)));
				pageTitle = titleFormat.format(cal.getTime());
			}
			return pageTitle;
		}

	}
}
