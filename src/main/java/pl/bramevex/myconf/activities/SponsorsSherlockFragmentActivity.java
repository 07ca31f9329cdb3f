/*
 * Shows the congress sponsors list and, on layouts that include a detail container, a detail pane
 * beside it. onCreate puts a tagged SponsorsFragment in the list container. When the detail
 * container exists, it also puts a retained placeholder there. If the fragment manager already
 * holds either fragment under its tag, that one is reused. Sponsor details arrive through
 * showFragment, which picks the container by whether the detail pane exists and records every swap
 * on the back stack under the name "Child". The back key first closes an open drawer; otherwise,
 * once that stack is empty, it leaves for the agenda.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.agenda.EmptyDetailsFragment;
import pl.bramevex.myconf.agenda.SponsorsFragment;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.navigation.FragmentHost;

/**
 * Fragment-based display of the sponsors (partners) of the congress.
 *
 */
public class SponsorsSherlockFragmentActivity extends MainActivity implements FragmentHost
{
    private SponsorsFragment listFragment;
    private EmptyDetailsFragment detailFragment;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sponsors_fragment_view);

        super.setupDrawer(getString(R.string.main_app_tabs_view_button_partners), R.drawable.sponsors_toolbar_icon);

        FragmentManager fm = getSupportFragmentManager();
        // Looking the list up by tag first stops a recreated activity from adding a second copy on
        // top of the one the fragment manager restored.
        listFragment = (SponsorsFragment) fm.findFragmentByTag("retained");

        if (listFragment == null)
        {
            this.listFragment = SponsorsFragment.newInstance(R.id.sponsors_detail_fragment);
            fm.beginTransaction().replace(R.id.sponsors_list_fragment, this.listFragment, "retained").commitAllowingStateLoss();
            // Running the pending commit at once attaches the list before the rest of onCreate
            // inspects the layout and adds the detail placeholder.
            fm.executePendingTransactions();

        }
        // The detail container exists only in layouts that provide it; when findViewById returns
        // null, the activity works single-pane and no placeholder is added.
        FrameLayout flayout = (FrameLayout) findViewById(R.id.sponsors_detail_fragment);
        if (flayout != null)
        {
            detailFragment = (EmptyDetailsFragment) fm.findFragmentByTag("retainedDatails");
            if (detailFragment == null)
            {
                detailFragment = EmptyDetailsFragment.newInstance(getString(R.string.select_sponsor), R.drawable.one_finger_tap_gestureworks);
                // Retaining the placeholder keeps the same instance across configuration changes,
                // so the tag lookup above finds it instead of building a new one.
                detailFragment.setRetainInstance(true);
                fm.beginTransaction().replace(R.id.sponsors_detail_fragment, detailFragment, "retainedDatails").commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
        }


        // Kept so the congresses menu item can cancel all notifications before leaving this
        // screen.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        isVisible = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // An open drawer consumes the back press; the drawer is closed and nothing else
            // happens for that press.
            if (drawerLayout != null && (drawerMenu != null & drawerLayout.isDrawerOpen(drawerMenu)))
            {
                drawerLayout.closeDrawer(drawerMenu);
                return true;
            }
            else
            {
                // While fragments remain on the back stack the press falls through to
                // super.onKeyDown; only an empty stack opens the agenda of the same congress and
                // ends this activity.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                {
                    Intent agendaView = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                    agendaView.putExtra(congressKeyExtra, getCongress().getCongressId());
                    agendaView.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(agendaView);
                    finish();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume()
    {
        // isVisible is set here and in onCreate and cleared in onPause, so it reflects whether
        // this screen is in the foreground.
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
        MenuInflater inflater = getMenuInflater();
        // Dedicated congresses get the custom menu, others the full main menu.
        if (!getCongress().getDedicated())
        {
            inflater.inflate(R.menu.main_app_menu, menu);
        }
        else
        {
            inflater.inflate(R.menu.custom_app_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        // Every branch, including ids not listed here, ends by returning true after super has also
        // handled the item.
        switch (item.getItemId())
        {

            case R.id.menuCheckUpdate:
                Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
                startUpdateDownload();

                break;

            case R.id.menuCongressInfo:
                Intent infoView = new Intent(getApplicationContext(), CongressDescriptionListView.class);
                infoView.putExtra(congressKeyExtra, getCongress().getCongressId());
                startActivity(infoView);
                break;

            case R.id.menuSettings:
                Intent settingsView = new Intent(getApplicationContext(), Preferences.class);
                settingsView.putExtra(congressKeyExtra, getCongress().getCongressId());
                startActivity(settingsView);
                break;

            case R.id.menuCongresses:
                Intent listView = new Intent(getApplicationContext(), CongressManager.class);
                startActivity(listView);

                // Choosing another congress leaves this one entirely: after the congress list is
                // started, exiting is set, all notifications are cleared and the activity
                // finishes.
                exiting = true;
                notificationManager.cancelAll();
                finish();

                break;
            case R.id.menuRateApp:
                // If no app can open the store link, the exception is only printed and the user
                // stays on this screen.
                try
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url))));
                }
                catch (ActivityNotFoundException anfe)
                {
                    anfe.printStackTrace();
                }
                break;

            case R.id.menuAbout:
                Intent aboutView = new Intent(getApplicationContext(), AboutView.class);
                startActivity(aboutView);
                break;

        }
        return true;
    }

    @Override
    public void showFragment(int fragmentId, Fragment fragment, Integer transition, String tag)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FrameLayout flayout = (FrameLayout) findViewById(R.id.sponsors_detail_fragment);
        // Without a detail container the target is forced to the list container, so the new
        // fragment replaces the list and popping the back stack brings the list back.
        if (flayout == null)
        {
            fragmentId = R.id.sponsors_list_fragment;
            //it also is the details fragment...
            if (fragment instanceof EmptyDetailsFragment)
            {
            }
        }
        else
        {
            // In two-pane mode a null tag pops every earlier "Child" entry, the first one
            // included, so a newly chosen sponsor replaces the detail history instead of stacking
            // onto it; a non-null tag keeps that history.
            if (tag == null)
            {
                getSupportFragmentManager().popBackStack("Child", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            //else do not remove child

        }


        transaction.replace(fragmentId, fragment);
        if (transition != null)
        {
            transaction.setTransition(transition);
        }
        // Every swap goes under the same name "Child", which the inclusive pop above relies on;
        // the back-stack count checked in onKeyDown grows with each swap.
        transaction.addToBackStack("Child");
        transaction.commitAllowingStateLoss();
        // Executing at once leaves the new fragment attached by the time showFragment returns.
        getSupportFragmentManager().executePendingTransactions();
    }
}
