/*
 * Shows an agenda as a swipeable pager with one child page per day and a title strip above it.
 * Each time the fragment resumes with no days yet, or with reloadPending set, and getEnabled() is
 * false, loadRunnable runs on a new thread. It reads the day strings for the user's conferences
 * from the congress database into loadedDates and picks a starting page. The handler then takes
 * over on the main thread: it copies the days into dates, refreshes the pager and indicator, jumps
 * to that page and rebuilds the options menu. The menu adds a search view only once the current
 * day page exists; submitting a query opens the search screen.
 */
package pl.bramevex.myconf.agenda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.viewpagerindicator.TitlePageIndicator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.agenda.data.AgendaProvider;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.CongressFragment;
import pl.bramevex.myconf.common.TimeUtils;
import pl.bramevex.myconf.common.ui.FixedViewPager;
import pl.bramevex.myconf.congress.Conference;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.database.DatabaseHelper;

public class AgendaDaysPagerFragment extends CongressFragment {
	
	/**
	 * Created once per fragment instance in onCreate and attached again to each new pager that
	 * onCreateView builds.
	 */
	private PagerAdapter adapter;
	private FixedViewPager pager;
	private TitlePageIndicator indicator;
	// dates which are actually used
	private ArrayList<String> dates;
	// dates which are loaded in background
	private ArrayList<String> loadedDates;
	// position to jump to when dates list is assigned
	private int initialPosition;
	private int pendingPosition;
	private SearchView searchView;
	
	/**
	 * Serializes loadRunnable runs, so two threads started by successive resumes cannot interleave
	 * writes to loadedDates and initialPosition.
	 */
	private Object dataLock = new Object();
	
	/**
	 * Static, so one flag is shared by every instance of this fragment; onResume clears it when it
	 * starts a load.
	 */
	public static boolean reloadPending = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Uses the child fragment manager because the day pages are nested fragments owned by this
		// fragment.
		adapter = new DaysPagerAdapter(getChildFragmentManager());
    }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.agenda_days_pager_fragment_view, container, false);

        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);

        pager = (FixedViewPager) v.findViewById(R.id.pager);
        pager.setPageMargin((int)TimeUtils.dpToPx(5.0f, getActivity().getApplication()));
        indicator = (TitlePageIndicator) v.findViewById(R.id.indicator);
        indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
        indicator.setTextColor(0xAABBCCDD);
		indicator.setSelectedColor(0xAA112233);

        pager.setAdapter(adapter);
        // Bound after setAdapter, because the indicator takes its page count and titles from the
        // pager's adapter.
        indicator.setViewPager(pager);

        return v;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		// The flag is cleared before the thread starts, so a later resume does not start a second
		// reload for the same request.
		if ((dates == null || reloadPending) && !getEnabled()) {
			reloadPending = false;
			(new Thread(loadRunnable)).start();
		}
	}
	
	/**
	 * Returns null for null input; the copy gives the UI its own list, apart from the loadedDates
	 * list that the loader thread replaces.
	 */
	private static ArrayList<String> copyList(ArrayList<String> list) {
		ArrayList<String> result = null;
		if (list != null) {
			result = new ArrayList<String>(list.size());
			for (String str: list) {
				result.add(new String(str));
			}
		}
		return result;
	}
	
	// today's position, else the first later day, else 0; -1 when no dates are loaded
	private int findTodayIndex() {
		// Stays -1 only when loadedDates is null; a loaded but empty list gives 0.
		int index = -1;
		Date todayDate = new GregorianCalendar().getTime();
		// Same yyyy-MM-dd shape as the stored day strings, so contains() can match today's string
		// exactly.
		SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd");
		String todayString = simpleFormat.format(todayDate);
		if (loadedDates != null) {
			index = 0;
			if (loadedDates.contains(todayString)) {
				index = loadedDates.indexOf(todayString);
			} else {
				// todayDate carries the current time, while parsed days fall at midnight, so only
				// later days pass after(). For days 2017-05-10 and 2017-05-12 and today
				// 2017-05-11, index is 1. If every day is past, index stays 0. An unparsable entry
				// is skipped.
				for (int i = 0; i < loadedDates.size(); i++) {
					try {
						Date tempDate = simpleFormat.parse(loadedDates.get(i));
						if (tempDate.after(todayDate)) {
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
	 * Creates one AgendaDaysFragment per entry in dates and keeps the live instances by position,
	 * so the options menu can reach the page on screen.
	 */
	private class DaysPagerAdapter extends FragmentStatePagerAdapter {
		
		/**
		 * Holds only pages that are instantiated and not yet destroyed.
		 */
		SparseArray<AgendaDaysFragment> pages;
		Calendar calendar;
		SimpleDateFormat titleFormat;
		
		public DaysPagerAdapter(FragmentManager fm) {
			super(fm);
			pages = new SparseArray<AgendaDaysFragment>();
			calendar = Calendar.getInstance();
			titleFormat = new SimpleDateFormat("EEE d MMM");
		}
		
		public AgendaDaysFragment getCachedPage(int position) {
			return pages.get(position);
		}
		
		public AgendaDaysFragment createPage(int position) {
			// Runs only for positions below getCount(), so dates is non-null here.
			return AgendaDaysFragment.newInstance(position, dates.get(position));
		}

		@Override
		public Fragment getItem(int position) {
			return createPage(position);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			pages.remove(position);
			super.destroyItem(container, position, object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			AgendaDaysFragment fragment =
				(AgendaDaysFragment)super.instantiateItem(container, position);
			pages.put(position, fragment);
			return fragment;
		}

		@Override
		public int getCount() {
			// Zero pages until the handler assigns dates.
			return dates != null ? dates.size() : 0;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			String title = "";
			if (dates != null) {
				// Reads fixed character positions. "2017-05-12" gives year 2017, month 5 - 1 = 4
				// (Calendar months start at 0) and day 12, formatted as "EEE d MMM" in the default
				// locale.
				calendar.set(Calendar.YEAR, Integer.valueOf(dates.get(position).substring(0, 4)));
				calendar.set(Calendar.MONTH, Integer.valueOf(dates.get(position).substring(5, 7)) - 1);
				calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(dates.get(position).substring(8, 10)));
				title = titleFormat.format(calendar.getTime());
			}
			return title;
		}
	}
	
	private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextChange(String newText) {
			return true;
		}
		@Override
		public boolean onQueryTextSubmit(String query) {
			// Three or more characters open the search screen, shorter input shows a hint, and
			// null is ignored; returning true marks the submit as handled.
			if(query != null && query.length() >= 3){
				Intent searchIntent = new Intent(getActivity(), SearchSherlockFragmentActivity.class);
				searchIntent.putExtra("textToSearch", query);
				searchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				Activity theActivity = null;
				// The host is finished only when it is the agenda activity, so the search screen
				// takes its place instead of stacking on top of it.
				if (getActivity() instanceof AgendaSherlockFragmentActivity) {
					theActivity = getActivity();
				}
				startActivity(searchIntent);
				if (theActivity != null) {
					try {
						theActivity.finish();
					}catch (Exception e) {
						AppLog.info("AgendaDaysPagerFragment", "Activity could not be finished or already finished!");
					}
				}
			}else if(query != null && query.length() < 3){
				Toast.makeText(getActivity(), getActivity().getString(R.string.search_hint), Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch(itemId) {
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (adapter != null && pager != null) {
			final AgendaDaysFragment currentPage = ((DaysPagerAdapter) adapter).getCachedPage(pager.getCurrentItem());
			// Until the current page has been instantiated no search item is added; the handler
			// invalidates the menu after loading so this runs again.
			if(currentPage != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				inflater.inflate(R.menu.search_within_fragment, menu);
				
				searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_filter_agenda));
				searchView.setQueryHint(getActivity().getString(R.string.search_hint));
	
				MenuItemCompat.OnActionExpandListener expandListener = new MenuItemCompat.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						return true;
					}
					
					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						// Reloads the page captured when the menu was built.
						currentPage.reload();
						return true;
					}
				};
				
				MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.menu_filter_agenda), expandListener);
				searchView.setOnQueryTextListener(queryListener);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Built on the fragment's creating thread, so handleMessage runs there and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 1:
					dates = copyList(loadedDates);
					adapter.notifyDataSetChanged();
					indicator.notifyDataSetChanged();
					indicator.setCurrentItem(initialPosition);
					// The fragment may have been detached while the loader ran.
					if (getActivity() != null)
						getActivity().supportInvalidateOptionsMenu();
					break;

				default:
					break;
			}
		}
	};

	private Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized(dataLock) {
				Activity activity = getActivity();
				
				if(activity != null) {
					Context context = activity.getApplicationContext();
					// Read lock for this congress's database, held from opening the helper until
					// after it is closed.
					ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(congress.getCongress().getName()).readLock();
					lock.lock();
					DatabaseHelper helper = DatabaseHelper.getInstance(context, congress.getCongress().getName());
					SQLiteDatabase db = helper.getDatabase();
					ArrayList<Conference> userConferences =
						CongressPrefs.loadUserConferences(context, congress.getCongressId());
					// With no user conferences, loadedDates and initialPosition keep their earlier
					// values, yet the message below is still sent.
					if (userConferences != null && userConferences.size() > 0) {
						int congressId = congress.getCongress().getLocalId();
						loadedDates = AgendaProvider.getCongressDays(context, congressId, userConferences, db);
						initialPosition = pendingPosition = findTodayIndex();
					}
					helper.closeDatabase();
					lock.unlock();

					// Sent whenever an activity was attached, so the UI always picks up whatever
					// loadedDates now holds.
					Message message = handler.obtainMessage();
					message.what = 1;
					handler.sendMessage(message);
				}
			}
		}
	};

}
