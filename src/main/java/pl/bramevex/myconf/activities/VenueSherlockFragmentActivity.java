/*
 * Hosts the venue screen in one of two layouts, chosen by whether the layout contains the
 * venue_hotels_fragment container. In the multi-panel layout, the venue, hotels and other
 * fragments are placed side by side once. In the one-panel layout, action-bar tabs are shown, and
 * each tab keeps a stack of fragment tags. showFragment pushes onto the selected tab's stack, Back
 * pops from it, and unselecting or reselecting a tab unwinds it. The Hotels tab is only added
 * after HotelCheckLoader reports true, and the tab stacks and selected index survive recreation
 * through the saved instance state.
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Stack;
import java.util.UUID;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.agenda.EmptyDetailsFragment;
import pl.bramevex.myconf.agenda.VenueExtraInfoFragment;
import pl.bramevex.myconf.agenda.VenueInfoFragment;
import pl.bramevex.myconf.agenda.VenueOtherFragment;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.CongressFragment;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.navigation.FragmentHost;
import pl.bramevex.myconf.loaders.HotelCheckLoader;

public class VenueSherlockFragmentActivity extends MainActivity implements LoaderManager.LoaderCallbacks<Boolean>,
        FragmentHost {

    /**
     * Maps each tab to its fragment tags, bottom (root) to top. It is null in the multi-panel
     * layout, and showFragment, onKeyDown and the save/restore methods use that null as the layout
     * test.
     */
    private HashMap<VenueTab, Stack<String>> tabStacks;
    private ActionBar actionBar;
    /**
     * Selected tab index restored from saved state; addHotelsTab selects the Hotels tab on arrival
     * when this is 2.
     */
    private int currentTab = 0;
    private CongressFragment contentFragmentHolder;

    enum VenueTab {
        VENUE, HOTELS, OTHER
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
        addHotelsTab(loader, result);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Tab state is saved only in the one-panel layout.
        if (tabStacks != null) {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("stacks", tabStacks);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (tabStacks != null && getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
            currentTab = savedInstanceState.getInt("tab", 0);
            // The bounds check matters because the Hotels tab may not be added yet: a saved index
            // 2 with only two tabs (2 < 2 fails) is skipped here, and addHotelsTab selects it
            // later.
            if (currentTab != getSupportActionBar().getSelectedNavigationIndex()
                    && currentTab < getSupportActionBar().getNavigationItemCount()) {
                getSupportActionBar().setSelectedNavigationItem(currentTab);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // set content
        super.onCreate(savedInstanceState);
        setContentView(R.layout.venue_fragment_activity);
        super.setupDrawer(getString(R.string.main_app_tabs_view_button_venue), R.drawable.info_toolbar_icon);
        actionBar = getSupportActionBar();

        FrameLayout big_portait_layout = (FrameLayout) findViewById(R.id.venue_hotels_fragment);
        if (big_portait_layout == null) // One Panel Layout
        {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            if (savedInstanceState != null && savedInstanceState.getSerializable("stacks") != null) {
                // The restored map is copied into a new HashMap with fresh Stack instances,
                // keeping each tab's tags in the same bottom-to-top order.
                HashMap<VenueTab, Stack<String>> stackClone = (HashMap<VenueTab, Stack<String>>) savedInstanceState
                        .getSerializable("stacks");
                if (stackClone != null) {
                    tabStacks = new HashMap<VenueTab, Stack<String>>();
                    for (VenueTab key : stackClone.keySet()) {
                        Stack<String> stack = new Stack<String>();
                        stack.addAll(stackClone.get(key));
                        tabStacks.put(key, stack);
                    }
                }
            } else // Init tabs
            {
                tabStacks = new HashMap<VenueTab, Stack<String>>();
                tabStacks.put(VenueTab.VENUE, new Stack<String>());
                tabStacks.put(VenueTab.HOTELS, new Stack<String>());
                tabStacks.put(VenueTab.OTHER, new Stack<String>());
            }

            // Hotel Tab loader, it adds Hotels Info Tab on load
            getLoaderManager().initLoader(1, null, this);

            // Venue and Other take indices 0 and 1; Hotels is later inserted at index 2, after
            // Other.
            ActionBar.Tab venueTab = actionBar.newTab().setTag(VenueTab.VENUE);
            ActionBar.Tab otherTab = actionBar.newTab().setTag(VenueTab.OTHER);
            venueTab.setText(getString(R.string.venue_tabs_view_venue));
            otherTab.setText(getString(R.string.venue_tabs_view_other));

            TabSwitchListener listener = new TabSwitchListener();
            venueTab.setTabListener(listener);
            otherTab.setTabListener(listener);
            // Adding the first tab selects it, which runs onTabSelected and pushes the Venue root
            // fragment.
            actionBar.addTab(venueTab, 0);
            actionBar.addTab(otherTab, 1);
        } else {
            VenueInfoFragment venueFrag = new VenueInfoFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.venue_info_fragment, venueFrag)
                    .commitAllowingStateLoss();
            VenueExtraInfoFragment hotelsFrag = new VenueExtraInfoFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.venue_hotels_fragment, hotelsFrag)
                    .commitAllowingStateLoss();
            VenueOtherFragment otherFrag = new VenueOtherFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.venue_other_fragment, otherFrag)
                    .commitAllowingStateLoss();
            // Runs the three replacements at once so the fragments exist before the activity
            // continues.
            getSupportFragmentManager().executePendingTransactions();
        }
        // init notification manager
        this.notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        this.isVisible = true;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back is handled here only when the fragment manager's back stack is empty; all other
        // keys and cases go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (this.drawerLayout != null && this.drawerMenu != null & this.drawerLayout.isDrawerOpen(this.drawerMenu)) {
                this.drawerLayout.closeDrawer(this.drawerMenu);
            } else if (tabStacks != null) {
                ActionBar.Tab tab = getSupportActionBar().getSelectedTab();
                Stack<String> stack = tabStacks.get(tab.getTag());
                // A stack holding only its root (or nothing) leaves the venue screen and reopens
                // the agenda for the same congress.
                if (stack.size() < 2) {
                    // Back to the agenda
                    Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                    intent.putExtra(MainActivity.congressKeyExtra, getCongress().getCongressId());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    finish();
                } else {
                    // For example, with a stack of R, A and B, B is popped and removed, and A,
                    // detached earlier by pushTopFragment, is attached again.
                    String top = stack.pop();
                    FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                    Fragment frag = getSupportFragmentManager().findFragmentByTag(top);
                    //Remove current fragment
                    if (frag != null)
                        trans.remove(frag);
                    attachTopFragment(stack, trans);
                    trans.commitAllowingStateLoss();
                }
            } else {
                // Back to the agenda
                Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                intent.putExtra(MainActivity.congressKeyExtra, getCongress().getCongressId());
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.isVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.isVisible = false;
    }

    @Override
    protected void onDestroy() {
        AppLog.debug(VenueSherlockFragmentActivity.class.getName(), ": onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();

        // Dedicated congresses get the custom menu; the others get the main app menu.
        if (!this.getCongress().getDedicated()) {
            inflater.inflate(R.menu.main_app_menu, menu);
        } else
            inflater.inflate(R.menu.custom_app_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is handled here, and true is returned even for unmatched ids.
        super.onOptionsItemSelected(item);

        Intent intent;

        switch (item.getItemId()) {
            case R.id.menuCongressInfo:

                Context context = getApplicationContext();
                intent = new Intent(context, CongressDescriptionListView.class);

                intent.putExtra(MainActivity.congressKeyExtra, getCongress().getCongressId());
                startActivity(intent);
                break;
            case R.id.menuSettings:

                context = getApplicationContext();
                intent = new Intent(context, Preferences.class);

                intent.putExtra(MainActivity.congressKeyExtra, getCongress().getCongressId());
                startActivity(intent);
                break;

            case R.id.menuCheckUpdate:

                Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT)
                        .show();
                startUpdateDownload();
                break;

            case R.id.menuAbout:
                intent = new Intent(getApplicationContext(), AboutView.class);
                startActivity(intent);

                break;
            case R.id.menuCongresses:
                intent = new Intent(getApplicationContext(), CongressManager.class);
                startActivity(intent);
                // Leaving for the congress list marks the activity as exiting, clears all of its
                // notifications and finishes it.
                this.exiting = true;

                this.notificationManager.cancelAll();

                finish();
                break;
            case R.id.menuRateApp:
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(getString(R.string.google_play_store_c4me_url)));
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        // Loader id 1 from onCreate; the loader's Boolean result decides in addHotelsTab whether
        // the Hotels tab exists.
        return new HotelCheckLoader(this, this.getCongress());
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) {
    }

    public void addHotelsTab(Loader<Boolean> loader, Boolean result) {
        // A null or false result adds no tab, so Hotels stays absent for congresses where the
        // check fails.
        if (actionBar != null && result != null && result.booleanValue()) {
            ActionBar.Tab hotelsTab = actionBar.newTab().setTag(VenueTab.HOTELS);
            hotelsTab.setText(getString(R.string.venue_tabs_view_hotels));
            hotelsTab.setTabListener(new TabSwitchListener());
            // The third argument selects the new tab only when the saved selection was index 2.
            actionBar.addTab(hotelsTab, 2, currentTab == 2);
        }
    }

    @Override
    public void showFragment(int containerId, Fragment fragment, Integer transition, String stackName) {
        // In the one-panel layout, the container, transition and stack name are ignored, and the
        // fragment is pushed onto the selected tab's stack instead.
        if (tabStacks != null) {
            pushTopFragment(fragment);
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // on the one-panel layout everything goes into the tab content
            FrameLayout big_portrait_layout = (FrameLayout) findViewById(R.id.venue_hotels_fragment);
            // With the one-panel layout, content is redirected into the tab area, and the
            // back-stack name is cleared for EmptyDetailsFragment and CongressFragment or forced
            // to "Child" for others.
            if (big_portrait_layout == null)
                containerId = android.R.id.tabcontent;
            if (big_portrait_layout == null && (fragment instanceof EmptyDetailsFragment || fragment instanceof CongressFragment))
                stackName = null;
            else if (big_portrait_layout == null && !(fragment instanceof EmptyDetailsFragment))
                stackName = "Child";

            transaction.replace(containerId, fragment);

            if (transition != null)
                transaction.setTransition(transition.intValue());
            if (stackName != null)
                transaction.addToBackStack(stackName);
            transaction.commitAllowingStateLoss();
            // Commits and executes immediately so the new fragment is in place when showFragment
            // returns.
            getSupportFragmentManager().executePendingTransactions();
        }

    }

    /**
     * Detaching the current top keeps it in the fragment manager, so Back can attach it again;
     * peek requires the selected tab's stack to be non-empty.
     */
    private void pushTopFragment(Fragment fragment) {
        ActionBar.Tab tab = getSupportActionBar().getSelectedTab();
        Stack<String> stack = tabStacks.get(tab.getTag());
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        String top = stack.peek();
        Fragment frag = getSupportFragmentManager().findFragmentByTag(top);
        if (frag != null)
            trans.detach(frag);
        addToStack(fragment, stack, trans);
        trans.commitAllowingStateLoss();
    }

    private void addToStack(Fragment fragment, Stack<String> stack, FragmentTransaction trans) {
        // A random UUID gives each pushed fragment a unique tag, so findFragmentByTag resolves the
        // exact instance recorded in the stack.
        String tag = UUID.randomUUID().toString();
        trans.add(android.R.id.tabcontent, fragment, tag);
        stack.push(tag);
    }

    /**
     * Re-shows the fragment at the top of the stack by attaching it; nothing happens if no
     * fragment carries that tag.
     */
    private void attachTopFragment(Stack<String> stack, FragmentTransaction trans) {
        String top = stack.peek();
        Fragment frag = getSupportFragmentManager().findFragmentByTag(top);
        if (frag != null)
            trans.attach(frag);
    }

    private class TabSwitchListener implements ActionBar.TabListener {

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (contentFragmentHolder != null) {
                contentFragmentHolder.setEnabled(true);
            }
            Stack<String> stack = tabStacks.get(tab.getTag());
            // An empty stack means the tab was never shown or was fully unwound by
            // onTabUnselected, so its root fragment is created anew from the tab's tag.
            if (stack.isEmpty()) {
                Fragment frag = null;
                switch ((VenueTab) tab.getTag()) {
                    case VENUE:
                        frag = Fragment.instantiate(VenueSherlockFragmentActivity.this, VenueInfoFragment.class
                                .getName());
                        break;
                    case HOTELS:
                        frag = Fragment.instantiate(VenueSherlockFragmentActivity.this, VenueExtraInfoFragment.class
                                .getName());
                        break;
                    case OTHER:
                        frag = Fragment.instantiate(VenueSherlockFragmentActivity.this, VenueOtherFragment.class
                                .getName());
                        break;
                    default:
                        // Reached only if a tab carries a tag outside the three VenueTab values.
                        throw new IllegalArgumentException("Unknown tab");
                }
                addToStack(frag, stack, ft);
            } else {
                attachTopFragment(stack, ft);
            }

        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            Stack<String> stack = tabStacks.get(tab.getTag());
            // The stack is unwound completely, root included. For example, R, A and B becomes R
            // after popToRoot, and then R is popped and removed too, so returning to the tab shows
            // a fresh root.
            popToRoot(tab, ft, stack);
            String top = stack.pop();
            Fragment frag = getSupportFragmentManager().findFragmentByTag(top);
            if (frag != null)
                ft.remove(frag);
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Clears the inherited backPressedOnce flag before unwinding the tab.
            backPressedOnce = false;
            Stack<String> stack = tabStacks.get(tab.getTag());
            // Reselecting a tab returns it to its root fragment, which is attached again in the
            // same transaction.
            popToRoot(tab, ft, stack);
            attachTopFragment(stack, ft);
        }

        private void popToRoot(ActionBar.Tab tab, FragmentTransaction ft, Stack<String> stack) {
            // Removes every fragment above the bottom entry; a stack of size 0 or 1 is left
            // untouched.
            while (stack.size() > 1) {
                String top = stack.pop();
                Fragment frag = getSupportFragmentManager().findFragmentByTag(top);
                if (frag != null)
                    ft.remove(frag);
            }
            getSupportFragmentManager().executePendingTransactions();
        }

    }

}
