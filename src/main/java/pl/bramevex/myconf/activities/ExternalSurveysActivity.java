/*
 * Shows the current congress's surveys in a scrolling list backed by SurveyListAdapter. On
 * creation it clears a notification, flags any surveys passed in the launching intent as notified
 * and saves them through SurveyStorage, then starts a SurveyLoader for the congress. The loader
 * callbacks put the loaded list into the adapter and switch between the list, the empty message
 * and the progress bar, which stays visible until the first load finishes. Back returns to the
 * agenda, and the options menu opens the app-wide screens.
 */
package pl.bramevex.myconf.activities;

import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.alert.survey.SurveyListAdapter;
import pl.bramevex.myconf.alert.survey.SurveyLoader;
import pl.bramevex.myconf.alert.survey.SurveyStorage;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.gson.model.surveys.Survey;

public class ExternalSurveysActivity extends MainActivity implements
		LoaderManager.LoaderCallbacks
{

	private RecyclerView recyclerView;
	private TextView emptyView;
	private ProgressBar progressBar;
	private Menu optionsMenu;
	/**
	 * Overwritten on every onCreateOptionsMenu call, depending on scan and camera support.
	 */
	private int menuResId = R.menu.main_app_menu;
	/**
	 * Starts empty so the adapter has a list before the loader delivers data; each non-empty load
	 * result replaces it.
	 */
	private List<Survey> surveys = new ArrayList<Survey>();
	private SurveyListAdapter adapter;

	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		// The loader is registered through the raw LoaderCallbacks interface, so its result
		// arrives as Object and is cast back to the survey list that SurveyLoader produces.
		onSurveysLoaded(loader, (List<Survey>) data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.external_surveys_view);

		recyclerView = (RecyclerView) findViewById(R.id.extsurvey_recycler_view);
		emptyView = (TextView) findViewById(R.id.extsurvey_empty_view);
		progressBar = (ProgressBar) findViewById(R.id.extsurvey_activity_progress);

		setupDrawer(
				getString(R.string.main_app_tabs_view_button_surveys),
				R.drawable.survey_toolbar_icon);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
				getApplicationContext());
		recyclerView.setLayoutManager(linearLayoutManager);

		adapter = new SurveyListAdapter(getApplicationContext(), surveys);
		recyclerView.setAdapter(adapter);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		//we must remove notifications
		if (null != notificationManager)
		{
			notificationManager.cancel(7879397);
		}
		Intent intent = getIntent();
		// Surveys named in the "notifiedList" extra are flagged and written to storage before the
		// loader is started below, so the storage update comes first.
		if (null != intent && intent.hasExtra("notifiedList"))
		{
			ArrayList<Survey> notifiedList = intent
					.getParcelableArrayListExtra("notifiedList");
			for (Survey survey : notifiedList)
			{
				survey.setNotified(true);
			}
			SurveyStorage.getInstance().updateSurveys(getApplicationContext(),
					getCongress().getCongressId(), notifiedList);
		}

		// initLoader with id 1 reuses an existing loader with that id instead of starting a new
		// load, and delivers its result to onLoadFinished.
		getLoaderManager().initLoader(1, null, this);
	}

	@Override
	public Loader<List<Survey>> onCreateLoader(int id, Bundle args)
	{

		// Each loader is tied to the congress that is open when it is created; args is not used.
		return new SurveyLoader(this, getCongress().getCongressId());
	}



	public void onSurveysLoaded(Loader<List<Survey>> loader, List<Survey> surveys)
	{
		// A null or empty result shows the empty message and leaves the adapter holding the list
		// it had before.
		if ((surveys == null) || surveys.isEmpty())
		{
			showEmptyView();
		}
		else
		{
			// The adapter is pointed at the new list and told that all of its data changed before
			// the list is made visible.
			this.surveys = surveys;
			adapter.setSurveys(this.surveys);
			adapter.notifyDataSetChanged();
			showSurveyList();
		}
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		// Called when the loader's data is no longer valid, so the adapter is given a fresh empty
		// list instead of the old data.
		adapter.setSurveys(new ArrayList<Survey>());
	}

	private void showEmptyView()
	{
		recyclerView.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	private void showSurveyList()
	{
		recyclerView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 *
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		
		boolean result = false;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// When the drawer is open, back only closes it and returns true without reaching the
			// superclass.
			if ((drawerLayout != null) && (drawerMenu != null)
					& drawerLayout.isDrawerOpen(drawerMenu))
				{
					drawerLayout.closeDrawer(drawerMenu);
					return true;
				}

			// With no fragment back-stack entries, back opens the agenda for the same congress.
			// CLEAR_TOP closes any screens above an agenda already in the task, and this activity
			// finishes. The key is still passed to the superclass afterwards.
			if (getSupportFragmentManager().getBackStackEntryCount() == 0)
			{
				Intent agenda = new Intent(getApplicationContext(),
						AgendaSherlockFragmentActivity.class);

				agenda.putExtra(congressKeyExtra, getCongress().getCongressId());
				agenda.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(agenda);
				finish();
			}
		}
		result = super.onKeyDown(keyCode, event);
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		optionsMenu = menu;
		// The scan entry is offered only when scanning is enabled and the device has a camera;
		// otherwise the menu without it is inflated.
		if (scanEnabled && hasCamera)
		{
			menuResId = R.menu.main_app_menu;
		}
		else
		{
			menuResId = R.menu.main_app_menu_no_scan;
		}
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(menuResId, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The superclass sees each selection first, and this method returns true for every item,
		// including unknown ones.
		super.onOptionsItemSelected(item);

		switch (item.getItemId())
		{
		case R.id.menuRateApp:
			try
			{
				// ActivityNotFoundException is raised when no installed app can open the store
				// link; it is only logged.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url))));
			}
			catch (ActivityNotFoundException e)
			{
				e.printStackTrace();
			}
			break;
		case R.id.menuAbout:
			Intent about = new Intent(getApplicationContext(), AboutView.class);
			startActivity(about);
			break;

		case R.id.menuCheckUpdate:
			Toast.makeText(getApplicationContext(),
					getString(R.string.update_checking_updates),
					Toast.LENGTH_SHORT).show();
			startUpdateDownload();
			break;
		case R.id.menuCongressInfo:
			Intent intent = new Intent(getApplicationContext(),
					CongressDescriptionListView.class);
			intent.putExtra(congressKeyExtra, getCongress().getCongressId());
			startActivity(intent);
			break;
		case R.id.menuSettings:
			Intent settings = new Intent(getApplicationContext(),
					Preferences.class);
			settings.putExtra(congressKeyExtra, getCongress().getCongressId());
			startActivity(settings);
			break;
		case R.id.menuCongresses:
			startActivity(new Intent(getApplicationContext(),
					CongressManager.class));
			// Leaving for the congress list sets the exiting flag, cancels all notifications and
			// closes this screen.
			exiting = true;
			notificationManager.cancelAll();
			finish();
			break;
		default:
			break;
		}
		return true;
	}
}
