/*
 * Runs the speakers screen: a SpeakersFragment in the list container and, in layouts with a detail
 * container, an EmptyDetailsFragment placeholder that waits for a speaker to be picked. Both
 * fragments are first looked up by tag, so instances restored after recreation are reused rather
 * than added again. Later fragments, including a chat opened from ChatAccountDialog, arrive
 * through showFragment, which falls back to the list container when the layout has no detail pane.
 * The back key closes the drawer, then with an empty back stack goes to the agenda screen, and
 * pausing dismisses any open tooltips.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

import tooltip.android.library.ui.widget.Tooltip;
import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.agenda.ChatFragment;
import pl.bramevex.myconf.agenda.EmptyDetailsFragment;
import pl.bramevex.myconf.agenda.SpeakersFragment;
import pl.bramevex.myconf.dialogs.ChatAccountDialog;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.common.CongressFragment;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.navigation.FragmentHost;

/**
 * Hosts fragments for its children and receives the chat account chosen in the dialog; both paths
 * go through showFragment.
 */
public class SpeakersSherlockFragmentActivity extends MainActivity implements FragmentHost, ChatAccountDialog.ChatAccountListener {

    /**
     * Exists only in layouts that have the detail container.
     */
    private EmptyDetailsFragment detailsFragment;
    private SpeakersFragment speakersFragment;
    private int speakersMenuRes = R.menu.main_app_menu_with_search;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speakers_fragment_view);
        super.setupDrawer(getString(R.string.agenda_tabs_view_button_speakers), R.drawable.presenters_toolbar_icon);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the manager has already restored the list fragment under "retained", so
        // the tag lookup prevents a duplicate.
        speakersFragment = (SpeakersFragment) fm.findFragmentByTag("retained");
        if (speakersFragment == null) {
            speakersFragment = SpeakersFragment.newInstance(R.id.speakers_detail_fragment);
            // The list fragment is told to open details in speakers_detail_fragment, and
            // executePendingTransactions attaches it before onCreate goes on.
            fm.beginTransaction().replace(R.id.speakers_list_fragment, speakersFragment, "retained").commitAllowingStateLoss();
            fm.executePendingTransactions();
        }

        FrameLayout container = (FrameLayout) findViewById(R.id.speakers_detail_fragment);
        // The detail placeholder is set up only when this layout defines the container.
        if (container != null) {

            detailsFragment = (EmptyDetailsFragment) fm.findFragmentByTag("retainedDatails");
            if (detailsFragment == null) {
                detailsFragment = EmptyDetailsFragment.newInstance(getString(R.string.speakers_activity_default_fragment), R.drawable.one_finger_tap_gestureworks);
                // Retaining the placeholder keeps one instance across configuration changes, so it
                // is found again by tag.
                detailsFragment.setRetainInstance(true);
                fm.beginTransaction().replace(R.id.speakers_detail_fragment, detailsFragment, "retainedDatails").commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
        }

        // Used by the congresses menu item to cancel every notification.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        isVisible = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open drawer and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            if (drawerLayout != null && drawerMenu != null & drawerLayout.isDrawerOpen(drawerMenu)) {
                drawerLayout.closeDrawer(drawerMenu);
                return true;
            } else {
                // An empty fragment back stack means there is nothing left to pop here, so the
                // agenda for the same congress opens without animation and this screen finishes.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                    intent.putExtra(congressKeyExtra, getCongress().getCongressId());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    finish();
                }
            }
        // The key also reaches the base class after the agenda switch and when fragment entries
        // remain.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        isVisible = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Open tooltips are dismissed so none stay over the screen once it is no longer in front.
        Tooltip.dismissAll(this);
        isVisible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /*
    * Menu
    */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();

        // Dedicated congresses use custom_app_menu; all others use main_app_menu.
        if (!getCongress().getDedicated())
            inflater.inflate(R.menu.main_app_menu, menu);
        else
            inflater.inflate(R.menu.custom_app_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class handles the item before the shared ids are matched below.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menuCheckUpdate: {
                Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT)
                        .show();
                startUpdateDownload();
                break;
            }
            case R.id.menuCongressInfo: {
                Intent intent = new Intent(getApplicationContext(), CongressDescriptionListView.class);
                intent.putExtra(congressKeyExtra, getCongress().getCongressId());
                startActivity(intent);
                break;
            }
            case R.id.menuSettings: {
                Intent intent = new Intent(getApplicationContext(), Preferences.class);
                intent.putExtra(congressKeyExtra, getCongress().getCongressId());
                startActivity(intent);
                break;
            }
            case R.id.menuCongresses: {
                startActivity(new Intent(getApplicationContext(), CongressManager.class));
                exiting = true;
                // Clears the notifications of the app and closes this screen on the way to the
                // congress list.
                notificationManager.cancelAll();
                finish();
                break;
            }
            case R.id.menuRateApp: {
                // Try Google play
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url))));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.menuAbout: {
                startActivity(new Intent(getApplicationContext(), AboutView.class));
                break;
            }

        }
        // True is returned for any item, whether or not a case handled it.
        return true;
    }


    @Override
    public void showFragment(int containerResId, Fragment newFragment, Integer transition, String backstackName) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        FrameLayout container = (FrameLayout) findViewById(containerResId);
        // Without a detail pane the fragment replaces the speakers list itself.
        if (container == null) {
            containerResId = R.id.speakers_list_fragment;
            if (!(newFragment instanceof EmptyDetailsFragment) && !(newFragment instanceof CongressFragment)) {
            }
        } else {
            // A null backstackName clears the "Child" entries first; the pop is queued before this
            // commit, so it runs first when executePendingTransactions flushes both.
            if (backstackName == null)
                getSupportFragmentManager().popBackStack("Child", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        ft.replace(containerResId, newFragment);
        if (transition != null)
            ft.setTransition(transition);
        // Every entry is added as "Child" regardless of the passed name, so later pops find all of
        // them.
        ft.addToBackStack("Child");
        ft.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void onChatAccountEntered(String nickname, int congressId, String type, int roomId) {
        // Opens the chat in the detail container for the current congress with the stored chat
        // user UUID; passing "Child" keeps the current details on the stack.
        showFragment(R.id.speakers_detail_fragment,
                ChatFragment.newInstance(nickname, CongressPrefs.getUserUuid(CongressPrefs.getChatSettings(getApplicationContext())), getCongress().getCongressId(), type, roomId),
                FragmentTransaction.TRANSIT_NONE, "Child");
    }


}
