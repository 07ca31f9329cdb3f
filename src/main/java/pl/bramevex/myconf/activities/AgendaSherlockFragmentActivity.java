/*
 * Hosts the conference agenda screen in one of two layouts: three action-bar tabs that share one
 * content container, or three fragments placed in fixed frames at once. In tab mode each tab keeps
 * a stack of fragment tags in tabStacks: showFragment pushes onto the selected tab's stack, the
 * back key pops it, and the tab listener trims, rebuilds or re-attaches the top entry, while the
 * stacks are written to and restored from the saved-instance bundle. On creation it starts
 * background tasks that copy planner selections from the congress database into favorites,
 * optional survey and data refreshes, and a runnable that reposts itself every ten minutes to
 * upload statistics and check for updates. An available update found by that check is downloaded
 * through createUpdateDownloader, and its error codes are forwarded as messages to the inherited
 * handler.
 */
package pl.bramevex.myconf.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.agenda.AgendaCurrentFragment;
import pl.bramevex.myconf.agenda.AgendaDaysPagerFragment;
import pl.bramevex.myconf.agenda.AgendaPagerFragment;
import pl.bramevex.myconf.agenda.ChatFragment;
import pl.bramevex.myconf.agenda.EmptyDetailsFragment;
import pl.bramevex.myconf.dialogs.ChatAccountDialog;
import pl.bramevex.myconf.alert.SurveyManager;
import pl.bramevex.myconf.alert.survey.SurveyDownloadTask;
import pl.bramevex.myconf.barcode.store.PlannerDatabase;
import pl.bramevex.myconf.cache.CongressDbUpdater;
import pl.bramevex.myconf.cache.CongressUpdateTask;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.cache.UpdateCheck;
import pl.bramevex.myconf.cache.UpdateErrors;
import pl.bramevex.myconf.calendar.CalendarSyncTask;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.CongressFragment;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress3.Congress;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.navigation.FragmentHost;
import pl.bramevex.myconf.stats.SyncStatsTask;
import pl.bramevex.myconf.sync.RatingsManager;

/**
 * Also serves as the chat-account dialog's listener, so an entered nickname opens the chat through
 * the same showFragment navigation used by other fragments.
 */
public class AgendaSherlockFragmentActivity extends MainActivity implements FragmentHost,
		ChatAccountDialog.ChatAccountListener {
	private CongressFragment refreshableFragment;

	private final String TAG = AgendaSherlockFragmentActivity.class.getSimpleName();
	/**
	 * Maps each tab to a stack of fragment tags whose bottom entry is the tab's root fragment and
	 * whose top entry is the one on screen; it stays null in the fixed-frame layout, and every
	 * tab-mode path checks it for null.
	 */
	private HashMap<TabType, Stack<String>> tabStacks;
	public int updateCount = 0;

	/**
	 * Runs on the main thread through periodicHandler: onCreate posts it at once, and each run
	 * reposts it 600,000 ms (10 × 60 × 1000) later, so it repeats only while the activity lives
	 * and exiting is false.
	 */
	private Runnable periodicTask = new Runnable() {

		@Override
		public void run() {
			if (!exiting) {
				Context context = getApplicationContext();
				// forcing upload statistics from time to time, but only when
				// the
				// application is running (e.g. it has one of its Activity in
				// foreground)
				Congress congress = getCongress().getCongress();
				// Statistics are uploaded only when the congress params map exists and holds
				// "stats" equal to "on"; a missing map or key skips the upload.
				if (congress.getParams() != null && congress.getParams().containsKey("stats")
						&& congress.getParams().get("stats").equals("on"))
					new SyncStatsTask(context).execute(congress.getName());
				if (Preferences.isAutoUpdateEnabled(context)) {
					doAutoUpdate();

				}
				// The repost sits inside the exiting check, so once exiting is set the run after
				// that point never happens and the chain ends.
				periodicHandler.postDelayed(this, 10 * 60 * 1000);
			}
		}
	};

	/**
	 * Created with no Looper argument while the activity is built, so it posts to the main
	 * thread's queue.
	 */
	private Handler periodicHandler = new Handler();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agenda_fragment_view);
		final ActionBar actionBar = getSupportActionBar();
		setupDrawer(getString(R.string.main_app_tabs_view_button_agenda), R.drawable.agenda_toolbar_icon);

		// Both planner sync tasks start on every creation, including recreation after rotation,
		// and run off the main thread.
		int congressKey = getCongress().getCongressId();
		SessionSyncTask syncTask = new SessionSyncTask();
		syncTask.execute();
		StandSyncTask standsTask = new StandSyncTask();
		standsTask.execute();

		// Social, survey and initial survey-download work start together, and only when the survey
		// manager reports that a refresh is due for this congress.
		if (SurveyManager.shouldRefreshSurveys(getApplicationContext(), congressKey)) {
			startSocialsCheck();
			startSurveysCheck();
			SurveyDownloadTask initialDownloadTask = SurveyDownloadTask.create(congressKey, this);
			initialDownloadTask.execute();
		}

		if (RatingsManager.isRefreshDue(getApplicationContext(),congressKey)) {
			startDataUpdate();
		}

		// The layout decides the mode: without the my-agenda frame the screen uses tabs with
		// per-tab stacks; with it, the three fragments are placed in their frames and tabStacks
		// stays null.
		FrameLayout tab3fragment = (FrameLayout) this.findViewById(R.id.agenda_my_agenda_fragment);
		if (tab3fragment == null) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			// A saved bundle without a "stacks" entry, for example one saved by the fixed-frame
			// layout, falls through to the branch that creates three empty stacks.
			if (savedInstanceState != null && savedInstanceState.getSerializable("stacks") != null) {
				HashMap<TabType, Stack<String>> oldStacks = (HashMap<TabType, Stack<String>>) savedInstanceState
						.getSerializable("stacks");
				if (oldStacks != null) {
					// Each restored stack is copied into a new Stack, so the map holds fresh Stack
					// objects keyed by TabType.
					tabStacks = new HashMap<TabType, Stack<String>>();
					for (TabType key : oldStacks.keySet()) {
						Stack<String> stack = new Stack<String>();
						stack.addAll(oldStacks.get(key));
						tabStacks.put(key, stack);
					}
				}
			} else {
				tabStacks = new HashMap<TabType, Stack<String>>();
				tabStacks.put(TabType.DAYS, new Stack<String>());
				tabStacks.put(TabType.ONGOING, new Stack<String>());
				tabStacks.put(TabType.MYAGENDA, new Stack<String>());
			}

			// The first tab added becomes selected, which calls onTabSelected: an empty stack gets
			// a new root fragment, and a restored stack has its top fragment re-attached.
			ActionBar.Tab tab = actionBar.newTab().setTag(TabType.DAYS);
			ActionBar.Tab tab2 = actionBar.newTab().setTag(TabType.ONGOING);
			ActionBar.Tab tab3 = actionBar.newTab().setTag(TabType.MYAGENDA);
			tab.setText(getString(R.string.agenda_tabs_view_button_days));
			tab2.setText(getString(R.string.agenda_tabs_view_button_current));
			tab3.setText(getString(R.string.agenda_tabs_view_button_myagenda));
			tab.setTabListener(new TabSwitchListener());
			tab2.setTabListener(new TabSwitchListener());
			tab3.setTabListener(new TabSwitchListener());
			actionBar.addTab(tab);
			actionBar.addTab(tab2);
			actionBar.addTab(tab3);
		} else {
			AgendaDaysPagerFragment tab1 = new AgendaDaysPagerFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.agenda_days_fragment, tab1)
					.commitAllowingStateLoss();
			AgendaCurrentFragment tab2 = new AgendaCurrentFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.agenda_current_fragment, tab2)
					.commitAllowingStateLoss();
			AgendaPagerFragment tab3 = new AgendaPagerFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.agenda_my_agenda_fragment, tab3)
					.commitAllowingStateLoss();
			// Runs the three commits now, so the fragments exist when onCreate returns.
			getSupportFragmentManager().executePendingTransactions();
		}

		// periodic updates
		periodicHandler.post(periodicTask);

		// When the "b2match" param is "true", the account dialog opens unless the user chose not
		// to be asked again; in that case calendar sync runs instead.
		Congress congress = getCongress().getCongress();
		if (congress.getParams() != null && congress.getParams().containsKey("b2match")
				&& congress.getParams().get("b2match").equals("true")) {
			if (!CongressPrefs.isMatchDontAsk(getApplicationContext(), congress.getName())) {
				Intent intent = new Intent(getApplicationContext(), B2MatchAccountDialog.class);
				intent.putExtra("cName", congress.getName());
				intent.putExtra(congressKeyExtra, getCongress().getCongressId());
				startActivity(intent);
			} else {
				new CalendarSyncTask(getCongress(), congress.getName(), getApplicationContext()).execute();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The double-press exit flag is cleared each time the screen returns, so a press before
		// pausing never counts toward exit.
		isVisible = true;
		backPressedOnce = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isVisible = false;
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);
			if (tabStacks != null) {
				// Only tab mode restores the selected tab; index 0 is the default, and the tab is
				// set only when it differs from the current one, which avoids a needless reselect.
				int tab = savedInstanceState.getInt("tab", 0);
				if (tab != getSupportActionBar().getSelectedNavigationIndex()) {
					getSupportActionBar().setSelectedNavigationItem(tab);
				}
			}
		} catch (final Throwable t) {
			// Any failure while restoring is logged to Crashlytics instead of crashing the
			// activity.
			Crashlytics.logException(t);
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the keys that onCreate and onRestoreInstanceState read back; nothing is written
		// in the fixed-frame layout.
		if (tabStacks != null) {
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("stacks", tabStacks);
		}
	}

	@Override
	protected void onDestroy() {
		AppLog.debug(AgendaSherlockFragmentActivity.class.getName(), ": onDestroy");
		// Removing the callback ends the periodic chain even when exiting was never set.
		periodicHandler.removeCallbacks(periodicTask);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		// Dedicated congress apps get a different menu resource from the general one.
		if (!getCongress().getDedicated()) {
			inflater.inflate(R.menu.main_app_menu, menu);
		} else {
			inflater.inflate(R.menu.custom_app_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		super.onOptionsItemSelected(menuItem);
		switch (menuItem.getItemId()) {
		// A manual update check shows a toast, then starts the update download and a survey check.
		case R.id.menuCheckUpdate:
			Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT)
					.show();
			startUpdateDownload();
			startSurveysCheck();
			break;

		case R.id.menuCongressInfo:
			final Intent infoIntent = new Intent(getApplicationContext(), CongressDescriptionListView.class);
			infoIntent.putExtra(MainActivity.congressKeyExtra, getCongress().getCongressId());
			startActivity(infoIntent);
			break;
		case R.id.menuSettings:
			final Intent intent = new Intent(getApplicationContext(), Preferences.class);
			intent.putExtra(MainActivity.congressKeyExtra, getCongress().getCongressId());
			startActivity(intent);
			break;

		case R.id.menuCongresses:
			final Intent congressIntent = new Intent(getApplicationContext(), CongressManager.class);
			startActivity(congressIntent);
			// exiting stops the periodic task from reposting before this activity finishes and
			// hands over to the congress list.
			exiting = true;
			notificationManager.cancelAll();
			finish();
			break;

		case R.id.menuRateApp:
			// The store URL comes from a string resource; if no app can open it, the exception is
			// only printed.
			final Intent marketIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(getString(R.string.google_play_store_c4me_url)));
			try {
				startActivity(marketIntent);
			} catch (ActivityNotFoundException anfe) {
				anfe.printStackTrace();
			}
			break;
		case R.id.menuAbout:
			final Intent aboutIntent = new Intent(getApplicationContext(), AboutView.class);
			startActivity(aboutIntent);
			break;

		}
		// Returns true for every item, including ones not handled above.
		return true;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back handling goes in this order: close an open drawer, then, only when the fragment
		// manager's back stack is empty, pop the tab stack or run the double-press exit; a
		// non-empty back stack falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (drawerLayout != null && drawerMenu != null & drawerLayout.isDrawerOpen(drawerMenu)) {
				drawerLayout.closeDrawer(drawerMenu);
				return true;
			}
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				if (tabStacks != null) {
					final ActionBar actionBar = getSupportActionBar();
					final ActionBar.Tab selectedTab = actionBar.getSelectedTab();
					final Stack<String> stack = tabStacks.get(selectedTab.getTag());
					// only one fragment on the stack, exiting
					if (stack.size() < 2) {
						if (backPressedOnce) {
							exiting = true;
							notificationManager.cancelAll();
							finish();
							return true;
						} else {
							backPressedOnce = true;
							Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
							return true;
						}
					}
					// Pops the top tag, removes that fragment and re-attaches the new top, which
					// swapFragment had detached, all in one transaction.
					final String fragmentTag = stack.pop();
					final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					final Fragment fragmentToRemove = getSupportFragmentManager().findFragmentByTag(fragmentTag);
					if (fragmentToRemove != null) {
						transaction.remove(fragmentToRemove);
					}
					attachTopFragment(stack, transaction);
					transaction.commitAllowingStateLoss();
					return true;
				} else {
					// In the fixed-frame layout the same two-press exit applies once the back
					// stack is empty.
					if (backPressedOnce) {
						exiting = true;
						notificationManager.cancelAll();
						finish();
						return true;
					} else {
						backPressedOnce = true;
						Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
						return true;
					}
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void showFragment(int containerId, final Fragment next, final Integer transitionType,
			String stackName) {
		// Any navigation cancels a pending first back press.
		backPressedOnce = false;
		if (tabStacks != null) {
			// In tab mode containerId, transitionType and stackName are ignored; the fragment
			// always goes onto the selected tab's stack.
			swapFragment(next);
		} else {
			final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			FrameLayout tab3fragment = (FrameLayout) this.findViewById(R.id.agenda_my_agenda_fragment);
			// Without the my-agenda frame the tab content container is the target:
			// EmptyDetailsFragment and CongressFragment replace the content without a back-stack
			// entry, and every other fragment is stacked as "Child".
			if (tab3fragment == null) {
				containerId = android.R.id.tabcontent;
				if (next instanceof EmptyDetailsFragment || next instanceof CongressFragment) {
					stackName = null;
				} else {
					stackName = "Child";
				}
			}
			transaction.replace(containerId, next);
			if (transitionType != null)
				transaction.setTransition(transitionType);
			// add transaction to back stack so the back key can unwind it
			if (stackName != null) {
				transaction.addToBackStack(stackName);
			}

			transaction.commitAllowingStateLoss();
			// Runs the transaction at once so the new fragment is in place when showFragment
			// returns.
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * Detaches rather than removes the current top, so its fragment and state are kept for back
	 * navigation. This needs a non-empty stack, because peek throws EmptyStackException on an
	 * empty one; onTabSelected always leaves a root entry.
	 */
	private void swapFragment(final Fragment next) {
		final ActionBar actionBar = getSupportActionBar();
		final ActionBar.Tab selectedTab = actionBar.getSelectedTab();
		final Stack<String> stack = tabStacks.get(selectedTab.getTag());
		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		final String fragmentTag = stack.peek();
		final Fragment current = getSupportFragmentManager().findFragmentByTag(fragmentTag);
		if (current != null) {
			transaction.detach(current);
		}

		pushFragment(next, stack, transaction);
		transaction.commitAllowingStateLoss();
	}

	private void pushFragment(final Fragment next, final Stack<String> stack, final FragmentTransaction transaction) {
		// A random UUID tag lets findFragmentByTag find exactly this instance, and the stack keeps
		// only Strings, which can be serialized into the bundle.
		final String tag = UUID.randomUUID().toString();
		transaction.add(android.R.id.tabcontent, next, tag);
		stack.push(tag);
	}

	private void attachTopFragment(final Stack<String> stack, final FragmentTransaction transaction) {
		// Requires a non-empty stack; a tag with no matching fragment is skipped, and nothing is
		// attached.
		final String fragmentTagToAttach = stack.peek();
		final Fragment fragmentToAttach = getSupportFragmentManager().findFragmentByTag(fragmentTagToAttach);
		if (fragmentToAttach != null) {
			transaction.attach(fragmentToAttach);
		}
	}

	/**
	 * Used as both tab tags and tabStacks keys; enums are Serializable, so the map can be written
	 * to the bundle.
	 */
	enum TabType {
		DAYS, ONGOING, MYAGENDA
	}

	@Override
	public void onChatAccountEntered(String nickname, int congressId, String type, int roomId) {
		SharedPreferences chatSettings = CongressPrefs.getChatSettings(getApplicationContext());
		// The device id comes from the chat settings preferences and is passed to the chat
		// fragment together with the current congress id.
		String deviceId = CongressPrefs.getUserUuid(chatSettings);
		ChatFragment fragment = ChatFragment.newInstance(nickname, deviceId, getCongress().getCongressId(), type,
				roomId);
		// Container, transition 0 and "Child" are honoured only in the fixed-frame layout; in tab
		// mode the chat is pushed onto the selected tab's stack.
		showFragment(R.id.agenda_days_fragment, fragment, 0, "Child");
	}

	private class TabSwitchListener implements ActionBar.TabListener {
		public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction fragmentTransaction) {
			backPressedOnce = false;
			if (refreshableFragment != null) {
				refreshableFragment.setEnabled(true);
			}
			final Stack<String> stack = tabStacks.get(tab.getTag());
			// An empty stack, after first launch or after onTabUnselected emptied it, gets a fresh
			// root fragment that matches the tab type; otherwise the existing top is re-attached.
			if (stack.isEmpty()) {
				Fragment fragment = null;
				switch ((TabType) tab.getTag()) {
				case DAYS:
					fragment = Fragment.instantiate(AgendaSherlockFragmentActivity.this, AgendaDaysPagerFragment.class
							.getName());
					break;

				case ONGOING:
					fragment = Fragment.instantiate(AgendaSherlockFragmentActivity.this, AgendaCurrentFragment.class
							.getName());
					break;

				case MYAGENDA:
					fragment = Fragment.instantiate(AgendaSherlockFragmentActivity.this, AgendaPagerFragment.class
							.getName());
					break;

				default:
					throw new IllegalArgumentException("Unknown tab");
				}
				pushFragment(fragment, stack, fragmentTransaction);
			} else {
				attachTopFragment(stack, fragmentTransaction);
			}
		}

		public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction fragmentTransaction) {
			final Stack<String> stack = tabStacks.get(tab.getTag());
			// Trims the stack down to its root, then pops and removes the root too, so the stack
			// is empty and the next selection builds a new root.
			clearStack(tab, fragmentTransaction, stack);
			final String fragmentTag = stack.pop();
			final Fragment current = getSupportFragmentManager().findFragmentByTag(fragmentTag);
			if (current != null) {
				fragmentTransaction.remove(current);
			}
		}

		/**
		 * Reselecting a tab returns it to its root: deeper entries are removed and the root, which
		 * was detached when a child was pushed, is attached again.
		 */
		public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction fragmentTransaction) {
			backPressedOnce = false;
			final Stack<String> stack = tabStacks.get(tab.getTag());
			clearStack(tab, fragmentTransaction, stack);
			attachTopFragment(stack, fragmentTransaction);
		}

		private void clearStack(final ActionBar.Tab tab, final FragmentTransaction fragmentTransaction,
				final Stack<String> stack) {
			// Pops every entry above the bottom one and removes each fragment in the transaction
			// passed in; a stack of zero or one entry is left unchanged.
			while (stack.size() > 1) {
				final String fragmentTag = stack.pop();
				final Fragment current = getSupportFragmentManager().findFragmentByTag(fragmentTag);
				if (current != null) {
					fragmentTransaction.remove(current);
				}
			}
			// Flushes transactions already committed; the transaction passed in is not committed
			// here.
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	private class StandSyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// Copies planner stand ids from the congress database into exhibition favorites for
			// this congress while holding that congress's read lock, then clears the planner
			// stands and closes the database before releasing the lock.
			int congressId = getCongress().getCongressId();
			String congressName = getCongress().getCongress().getName();

			ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(congressName).readLock();
			readLock.lock();

			DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext(), congressName);
			SQLiteDatabase db = databaseHelper.getDatabase();

			List<Integer> planner_exhibitor_ids = PlannerDatabase.getPlannerStandIds(getApplicationContext(), db);
			// A null or empty id list skips the copy, but the planner stands are still cleared.
			if (planner_exhibitor_ids != null && planner_exhibitor_ids.size() > 0) {
				for (Integer exhibitionId : planner_exhibitor_ids) {
					PlannerDatabase.storeExhibitionFavorite(congressId, exhibitionId, getApplicationContext());
				}
			}
			PlannerDatabase.clearPlannerStands(getApplicationContext(), db);
			databaseHelper.closeDatabase();
			readLock.unlock();

			try {
				// The favorites are read back only for logging, after the lock is released; any
				// exception is printed and the task still ends normally.
				Integer[] stand_ids_from_id = PlannerDatabase.getExhibitionFavorites(congressId,
						getApplicationContext());
				if (stand_ids_from_id != null && stand_ids_from_id.length > 0) {
					for (Integer standId : stand_ids_from_id) {
						AppLog.info("AgendaSherlockFragmentActivity/Stand" + standId, "" + standId);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

	}

	private class SessionSyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// Works the same way as StandSyncTask, for sessions and events: both id lists are read
			// before either table is cleared, so clearing sessions cannot affect the event read.
			int congressId = getCongress().getCongressId();
			String congressName = getCongress().getCongress().getName();

			ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(congressName).readLock();
			readLock.lock();

			DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext(), congressName);
			SQLiteDatabase db = databaseHelper.getDatabase();

			List<Integer> planner_session_ids = PlannerDatabase.getPlannerSessionIds(getApplicationContext(), db);
			List<Integer> planner_event_ids = PlannerDatabase.getPlannerEventIds(getApplicationContext(), db);
			if (planner_session_ids != null && planner_session_ids.size() > 0) {
				for (Integer sessionId : planner_session_ids) {
					PlannerDatabase.storeSessionFavorite(congressId, sessionId, getApplicationContext());
				}
			}
			if (planner_event_ids != null && planner_event_ids.size() > 0) {
				for (Integer eventId : planner_event_ids) {
					PlannerDatabase.storeEventFavorite(congressId, eventId, getApplicationContext());
				}
			}
			PlannerDatabase.clearPlannerSessions(getApplicationContext(), db);
			PlannerDatabase.clearPlannerEvents(getApplicationContext(), db);
			databaseHelper.closeDatabase();
			readLock.unlock();

			try {
				// The read-back favorites are only logged, one line per id, under a tag that
				// includes the id.
				Integer[] session_ids_from_id = PlannerDatabase.getSessionFavorites(congressId, getApplicationContext());
				Integer[] event_ids_from_id = PlannerDatabase.getEventFavorites(congressId, getApplicationContext());
				if (session_ids_from_id != null && session_ids_from_id.length > 0) {
					for (Integer sessionId : session_ids_from_id) {
						AppLog.info("AgendaSherlockFragmentActivity/Session" + sessionId, "" + sessionId);
					}
				}
				if (event_ids_from_id != null && event_ids_from_id.length > 0) {
					for (Integer eventId : event_ids_from_id) {
						AppLog.info("AgendaSherlockFragmentActivity/Presentation" + eventId, "" + eventId);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

	}

	/**
	 * Asks the updater for a version check, and the result arrives at updateCheckListener; a
	 * VersionException is logged at debug level, and no update follows.
	 */
	private void doAutoUpdate() {
		CongressDbUpdater cdu = createUpdateDownloader();
		try {
			cdu.checkVersion(getApplicationContext(), updateCheckListener);
		} catch (UpdateErrors.VersionException e) {
			AppLog.debug("doAutoUpdate", e.getMessage());
		}
	}

	private CongressUpdateTask.OnFinishListener syncListener = new CongressUpdateTask.OnFinishListener() {

		@Override
		public void onUpdateFinished(boolean success, Date lastUpdate, Congress congress) {
		}

		@Override
		public void onNoUpdate(Congress congress) {
		}
	};

	private CongressUpdateTask.OnProgressListener messageListener = new CongressUpdateTask.OnProgressListener() {

		@Override
		public void onProgress(int result, Congress congress) {

			// Only progress results -1, -3 and -2 send a message, with what 11, 12 and 13 in that
			// order. For example, onProgress(-3) sends what 12, and any other result sends
			// nothing.
			Message msg = handler.obtainMessage();
			// negative results are update errors, forwarded to the handler
			switch (result) {

			case -1:
				msg.what = 11;
				handler.sendMessage(msg);
				break;

			case -3:
				msg.what = 12;
				handler.sendMessage(msg);
				break;

			case -2:
				msg.what = 13;
				handler.sendMessage(msg);
				break;
			}
		}
	};

	private UpdateCheck.UpdateCheckCallback updateCheckListener = new UpdateCheck.UpdateCheckCallback() {

		@Override
		public void onResult(final UpdateCheck.UpdateCheckResult updateCheckResult) {
			// Only an available update leads to any action: with a network a fresh updater
			// downloads it and reports through messageListener and syncListener; without one,
			// message 10 goes to the handler.
			if (updateCheckResult.isUpdateAvailable()) {
				if (HttpConnector.isNetworkAvailable(getApplicationContext())) {
					CongressDbUpdater dbUpdaterAuto = createUpdateDownloader();
					try {
						dbUpdaterAuto.update(getApplicationContext(), messageListener, syncListener, null, false);
					} catch (UpdateErrors.UpdateException e) {
					}
				} else {
					Message msg = handler.obtainMessage();
					msg.what = 10;
					handler.sendMessage(msg);
				}
			}
		}
	};

}
