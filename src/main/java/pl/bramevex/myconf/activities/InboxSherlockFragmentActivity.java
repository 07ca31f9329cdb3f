/*
 * Hosts the inbox list in a retained InboxFragment under the shared drawer and toolbar. On
 * creation it reuses the fragment tagged "retained" if the fragment manager still holds it;
 * otherwise it adds a new one and runs the transaction at once. The inherited isVisible flag
 * follows the resume and pause callbacks, so it is true only while this screen is in the
 * foreground. Back returns to the agenda, and the options menu depends on whether the congress is
 * dedicated.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.agenda.InboxFragment;
import pl.bramevex.myconf.common.MainActivity;

public class InboxSherlockFragmentActivity extends MainActivity
{

	private InboxFragment inboxFragment;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inbox_fragment_view);

		super.setupDrawer(
				getString(R.string.main_app_tabs_view_button_inbox),
				R.drawable.survey_toolbar_icon);

		FragmentManager fm = getSupportFragmentManager();

		// reuse the retained fragment if it already exists
		inboxFragment = (InboxFragment) fm
				.findFragmentByTag("retained");
		// After a configuration change the retained fragment survives and is found by its tag, so
		// a second copy is not added.
		if (inboxFragment == null)
		{
			// add the fragment
			inboxFragment = new InboxFragment();
			inboxFragment.setRetainInstance(true);
			// commitAllowingStateLoss lets the commit go through even after state has been saved,
			// and executePendingTransactions applies it right away so the fragment is attached
			// before onCreate returns.
			fm.beginTransaction()
					.replace(R.id.inbox_list_fragment, inboxFragment, "retained")
					.commitAllowingStateLoss();
			fm.executePendingTransactions();
		}

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		isVisible = true;
	}

	/**
	 *
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;

		// Any key, not only back, closes an open drawer, and the method returns true without
		// calling the superclass.
		if ((drawerLayout != null) && (drawerMenu != null)
				& drawerLayout.isDrawerOpen(drawerMenu))
		{
			drawerLayout.closeDrawer(drawerMenu);
		}
		else
		{
			// Unlike the surveys screen, the agenda is started without CLEAR_TOP; the flag only
			// turns off the transition animation.
			if ((keyCode == KeyEvent.KEYCODE_BACK)
					&& (getSupportFragmentManager()
							.getBackStackEntryCount() == 0))
			{
				Intent agenda = new Intent(getApplicationContext(),
						AgendaSherlockFragmentActivity.class);

				agenda.putExtra(congressKeyExtra, getCongress().getCongressId());
				agenda.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(agenda);
				finish();
			}
			// When the drawer is closed, every key reaches the superclass and its result is
			// returned.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onResume()
	{
		// Set before super.onResume and cleared before super.onPause, so superclass code in those
		// callbacks already sees the new value.
		isVisible = true;
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		isVisible = false;
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		MenuInflater menuInflater = getMenuInflater();
		// Dedicated congresses get their own menu resource instead of the app-wide one.
		if (!getCongress().getDedicated())
			menuInflater.inflate(R.menu.main_app_menu, menu);
		else
			menuInflater.inflate(R.menu.custom_app_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// After the superclass sees the selection, the shared items are handled here and true is
		// returned for all of them.
		super.onOptionsItemSelected(item);

		switch (item.getItemId())
		{
			case R.id.menuRateApp:
			{
				try
				{
					startActivity(
							new Intent(
									Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url))));
				}
				catch (ActivityNotFoundException e)
				{
					e.printStackTrace();
				}
				break;
			}

			case R.id.menuAbout:
				Intent intent = new Intent(getApplicationContext(),
						AboutView.class);
				startActivity(intent);
				break;

			case R.id.menuCheckUpdate:
				Toast.makeText(getApplicationContext(),
						getString(R.string.update_checking_updates),
						Toast.LENGTH_SHORT).show();
				startUpdateDownload();
				break;
			case R.id.menuCongressInfo:
				Intent info = new Intent(getApplicationContext(),
						CongressDescriptionListView.class);
				info.putExtra(congressKeyExtra, getCongress().getCongressId());
				startActivity(info);
				break;
			case R.id.menuSettings:
				Intent settings = new Intent(getApplicationContext(),
						Preferences.class);
				settings.putExtra(congressKeyExtra, getCongress().getCongressId());
				startActivity(settings);
				break;
			case R.id.menuCongresses:
				startActivity(new Intent(getApplicationContext(), CongressManager.class));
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
