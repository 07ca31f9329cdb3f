/*
 * Hosts the exhibition screens inside the drawer-equipped main activity in one of two layouts.
 * Without a stands container it uses a tabbed action bar with three tabs, each owning a stack of
 * fragment tags; the tab listeners, Back and showFragment push, detach, attach and pop fragments
 * in the shared tab content area according to these stacks, which are saved and rebuilt across
 * recreation. With the stands container, three fragments are placed side by side once and
 * showFragment does plain replace transactions on the fragment back stack. Back on the root of a
 * stack, or in the side-by-side layout, leaves for the agenda activity.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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
import pl.bramevex.myconf.navigation.FragmentHost;
import pl.bramevex.myconf.agenda.EmptyDetailsFragment;
import pl.bramevex.myconf.agenda.ExhibitionStandsFragment;
import pl.bramevex.myconf.agenda.ExhibitionsFragment;
import pl.bramevex.myconf.agenda.VisitedStandsFragment;
import pl.bramevex.myconf.common.CongressFragment;
import pl.bramevex.myconf.common.MainActivity;

public class ExhibitionSherlockFragmentActivity extends MainActivity implements FragmentHost {

  /**
   * Tags set on the three action bar tabs; they are the keys of tabStacks.
   */
  enum TabKind {
    INFO,
    STANDS,
    VISITED,
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only the tabbed layout has stacks; the selected tab index and a serializable copy of the
    // stacks are saved under "tab" and "stacks", which onCreate and onRestoreInstanceState read
    // back.
    if (this.tabStacks == null) {
      return;
    }
    ActionBar actionBar = getSupportActionBar();
    outState.putInt("tab", actionBar.getSelectedNavigationIndex());
    outState.putSerializable("stacks", this.tabStacks);
  }

  private int selectedTabIndex = 0;

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // onCreate has already rebuilt the stacks, so only the selected tab is restored, and only in
    // tab navigation mode when the index differs.
    if (tabStacks == null)
      return;
    ActionBar actionBar = getSupportActionBar();
    if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS)
      return;
    this.selectedTabIndex = savedInstanceState.getInt("tab", 0);
    if (this.selectedTabIndex != actionBar.getSelectedNavigationIndex())
      actionBar.setSelectedNavigationItem(this.selectedTabIndex);
  }

  /** Stosy tagów fragmentów przypisane do tagu zakładki. */
  private HashMap<TabKind, Stack<String>> tabStacks;

  /**
   * When set, it is re-enabled each time a tab is selected.
   */
  private CongressFragment fragmentCallback;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.exhibition_fragment_activity);

    ActionBar b = getSupportActionBar();

    super.setupDrawer(getString(R.string.main_app_tabs_view_button_exhibition), R.drawable.exhibition_toolbar_icon);

    FrameLayout exContainer = (FrameLayout) findViewById(R.id.exhibition_stands_fragment);
    if (exContainer == null) {// Sprawdzenie, czy układ zawiera fragment dla tabletów.
      b.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
      // Each restored stack is copied into a new Stack per tab, so the map held by the activity
      // has exactly the declared types.
      if (savedInstanceState != null && savedInstanceState.getSerializable("stacks") != null) {
        @SuppressWarnings("unchecked")
        HashMap<TabKind, Stack<String>> stacks = (HashMap<ExhibitionSherlockFragmentActivity.TabKind, Stack<String>>) savedInstanceState.getSerializable("stacks");
        if (stacks != null) {
          this.tabStacks = new HashMap<TabKind, Stack<String>>();
          for (TabKind kind : stacks.keySet()) {
            Stack<String> stack = new Stack<String>();
            stack.addAll(stacks.get(kind));
            this.tabStacks.put(kind, stack);
          }
        }
      } else {
        // A fresh start begins with three empty stacks; selecting a tab gives its stack a root
        // fragment.
        this.tabStacks = new HashMap<TabKind, Stack<String>>();
        this.tabStacks.put(TabKind.INFO, new Stack<String>());
        this.tabStacks.put(TabKind.STANDS, new Stack<String>());
        this.tabStacks.put(TabKind.VISITED, new Stack<String>());
      }

      ActionBar.Tab infoTab = b.newTab().setTag(TabKind.INFO);
      ActionBar.Tab standsTab = b.newTab().setTag(TabKind.STANDS);
      ActionBar.Tab visitedTab = b.newTab().setTag(TabKind.VISITED);

      infoTab.setText(getString(R.string.exhibition_tabs_view_button_info));
      standsTab.setText(getString(R.string.exhibition_tabs_view_button_stands));
      visitedTab.setText(getString(R.string.exhibition_tabs_view_button_visited));

      infoTab.setTabListener(new TabSwitchListener());
      standsTab.setTabListener(new TabSwitchListener());
      visitedTab.setTabListener(new TabSwitchListener());

      b.addTab(infoTab, false);
      // Adding the stands tab as selected fires its listener, which builds the stands root; the
      // other two stacks stay empty until their tabs are chosen.
      b.addTab(standsTab, true); // this is the main tab
      b.addTab(visitedTab, false);
    } else { // Układ dedykowany dla tabletów.
      ExhibitionsFragment infoFragment = new ExhibitionsFragment();
      // Each commit is allowed even after state was saved, and executePendingTransactions below
      // runs all three at once so the fragments exist before onCreate returns.
      getSupportFragmentManager().beginTransaction().replace(R.id.exhibition_info_fragment, infoFragment).commitAllowingStateLoss();

      ExhibitionStandsFragment standsFragment = new ExhibitionStandsFragment();
      getSupportFragmentManager().beginTransaction().replace(R.id.exhibition_stands_fragment, standsFragment).commitAllowingStateLoss();

      VisitedStandsFragment visitedFragment = new VisitedStandsFragment();
      getSupportFragmentManager().beginTransaction().replace(R.id.exhibition_visited_fragment, visitedFragment).commitAllowingStateLoss();

      getSupportFragmentManager().executePendingTransactions();
    }

    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // isVisible is true from here and onResume until onPause.
    isVisible = true;
  }

  private class TabSwitchListener implements ActionBar.TabListener {

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
      if (fragmentCallback != null)
        fragmentCallback.setEnabled(true);

      Stack<String> stack = tabStacks.get(tab.getTag());
      // After onTabUnselected a stack is always empty, so a new root is built and pushed; a
      // non-empty stack here comes from restored state, and only its top fragment is attached
      // again.
      if (stack.isEmpty()) {
        Fragment f;
        switch ((TabKind) tab.getTag()) {
        case INFO:
          f = Fragment.instantiate(ExhibitionSherlockFragmentActivity.this, ExhibitionsFragment.class.getName());
          break;
        case STANDS:
          f = Fragment.instantiate(ExhibitionSherlockFragmentActivity.this, ExhibitionStandsFragment.class.getName());
          // Only the stands root keeps its instance across configuration changes.
          f.setRetainInstance(true);
          break;
        case VISITED:
          f = Fragment.instantiate(ExhibitionSherlockFragmentActivity.this, VisitedStandsFragment.class.getName());
          break;
        default:
          throw new IllegalArgumentException("Unknown tab");
        }
        addFragmentToStack(f, stack, ft);
      } else {
        attachTopFragment(stack, ft);
      }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
      // Leaving a tab discards its whole stack, root included, so coming back to the tab starts
      // from a new root fragment.
      Stack<String> stack = tabStacks.get(tab.getTag());
      // Wyczyść stos i usuń fragmenty ze stosu.
      clearBackStack(tab, ft, stack);
      // Usuń i ostatni (podstawowy) element ze stosu.
      String hint = stack.pop();
      Fragment fragment = getSupportFragmentManager().findFragmentByTag(hint);
      if (fragment != null)
        ft.remove(fragment);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

      // Reselecting a tab resets the inherited backPressedOnce flag.
      backPressedOnce = false;

      Stack<String> stack = tabStacks.get(tab.getTag());
      // Wyczyść stos i usuń fragmenty ze stosu.
      clearBackStack(tab, ft, stack);
      // Reselecting trims the stack to its root and reattaches it, e.g. a stack [root, a, b]
      // becomes [root] with a and b removed.
      attachTopFragment(stack, ft);
    }

    private void clearBackStack(ActionBar.Tab tab, FragmentTransaction ft, Stack<String> stack) {
      // Stops at one entry, so the root tag always stays; an empty stack is left as it is.
      while (stack.size() > 1) {
        String hint = stack.pop();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(hint);
        if (fragment != null)
          ft.remove(fragment);
      }
      // This flushes transactions already committed; the removals added to ft take effect only
      // when ft itself is committed.
      getSupportFragmentManager().executePendingTransactions();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean superKey = true;
    // Only Back with an empty fragment back stack is handled here; entries pushed by showFragment
    // in the side-by-side layout are popped by the default handling first.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (getSupportFragmentManager().getBackStackEntryCount() == 0)) {

      if (drawerLayout.isDrawerOpen(drawerMenu)) {
        drawerLayout.closeDrawer(drawerMenu);
        superKey = true;
      } else if (tabStacks != null) {
        ActionBar.Tab tab = getSupportActionBar().getSelectedTab();
        Stack<String> stack = tabStacks.get(tab.getTag());
        // A stack of one holds just the root, so Back opens the agenda activity for the same
        // congress without animation and finishes this one; with two or more entries the top is
        // popped and removed, and the fragment beneath is reattached.
        if (stack.size() < 2) {
          // Przejdź na activity z agendą, gdy nie ma więcej fragmentów.
          Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
          intent.putExtra(MainActivity.congressKeyExtra, getCongress().getCongressId());
          intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          startActivity(intent);
          finish();
        } else {
          String hintFrom = stack.pop();
          // Usuń z referencji oraz przeładuj fragment "z tyłu".
          FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
          Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(hintFrom);
          if (oldFragment != null)
            ft.remove(oldFragment);
          attachTopFragment(stack, ft);
          ft.commitAllowingStateLoss();
        }
        superKey = true;
      } else {
        // Without stacks, as in the side-by-side layout, Back always goes to the agenda.
        Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
        intent.putExtra(MainActivity.congressKeyExtra, getCongress().getCongressId());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
        superKey = true;
      }
    } else {
      superKey = super.onKeyDown(keyCode, event);
    }
    return superKey;
  }

  @Override
  protected void onResume() {
    super.onResume();
    isVisible = true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    isVisible = false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    // Dedicated congresses get a separate menu resource.
    if (!getCongress().getDedicated()) {
      inflater.inflate(R.menu.main_app_menu, menu);
    } else {
      inflater.inflate(R.menu.custom_app_menu, menu);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    super.onOptionsItemSelected(item);

    switch (item.getItemId()) {
    case R.id.menuCheckUpdate:
      Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
      startUpdateDownload();
      break;
    case R.id.menuCongressInfo:
      Intent intent = new Intent(getApplicationContext(), CongressDescriptionListView.class);
      intent.putExtra(MainActivity.congressKeyExtra, getCongress().getCongressId());
      startActivity(intent);
      break;
    case R.id.menuSettings:
      Intent cIntent = new Intent(getApplicationContext(), Preferences.class);
      cIntent.putExtra(MainActivity.congressKeyExtra, getCongress().getCongressId());
      startActivity(cIntent);
      break;
    case R.id.menuCongresses:
      Intent congressIntent = new Intent(getApplicationContext(), CongressManager.class);
      startActivity(congressIntent);
      // Before leaving for the congress manager, the exiting flag is set and every notification of
      // this app is cancelled.
      exiting = true;
      notificationManager.cancelAll();
      finish();
      break;
    case R.id.menuRateApp:

      Intent marketIntent;
      // If no activity can open the store link, only the stack trace is printed.
      try {
        marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url)));
        startActivity(marketIntent);
      } catch (ActivityNotFoundException aex) {
        aex.printStackTrace();
      }
      break;

    case R.id.menuAbout:
      Intent aIntent = new Intent(getApplicationContext(), AboutView.class);
      startActivity(aIntent);
      break;
    }

    // True is returned for every item, handled or not.
    return true;
  }

  @Override
  public void showFragment(int containerViewId, Fragment fragment, Integer transit, String backStackTag) {
    if (tabStacks != null) {// Tu obsługa wyłącznie dla bocznego menu.
      // In tabbed mode the container, transition and tag arguments are ignored; the fragment goes
      // on top of the current tab's stack.
      switchFragment(fragment);
    } else {

      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      // Without the stands container the fragment goes into the tab content area; empty-detail and
      // congress fragments are not added to the back stack, any other one is added under "Child".
      if (findViewById(R.id.exhibition_stands_fragment) == null) {

        if (((fragment instanceof EmptyDetailsFragment) || (fragment instanceof CongressFragment))) {
          backStackTag = null;
        } else {
          backStackTag = "Child";
        }
        containerViewId = android.R.id.tabcontent;
      }

      ft.replace(containerViewId, fragment);
      if (transit != null)
        ft.setTransition(transit);

      if (backStackTag != null)
        ft.addToBackStack(backStackTag);
      ft.commitAllowingStateLoss();
      // Runs the commit at once so the new fragment is in place when showFragment returns.
      getSupportFragmentManager().executePendingTransactions();
    }
  }

  private void switchFragment(Fragment f) {
    ActionBar.Tab tab = getSupportActionBar().getSelectedTab();
    Stack<String> stack = tabStacks.get(tab.getTag());

    // Podmiana fragmentu na FragmentTransaction.
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

    // Odłącz fragment szczytowy.
    String hintFrom = stack.peek();
    // Detaching rather than removing keeps the fragment in the manager, so Back can reattach it
    // later by its tag.
    Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(hintFrom);
    if (oldFragment != null)
      ft.detach(oldFragment);

    // Dodaj nowy do referencji.
    addFragmentToStack(f, stack, ft);
    // Wykonaj transakcję.
    ft.commitAllowingStateLoss();
  }

  private void addFragmentToStack(Fragment f, Stack<String> stack, FragmentTransaction ft) {
    // A random UUID gives each fragment a unique tag, the only key the stacks keep for finding it
    // again.
    String hint = UUID.randomUUID().toString();
    ft.add(android.R.id.tabcontent, f, hint);
    stack.push(hint);
  }

  private void attachTopFragment(Stack<String> stack, FragmentTransaction ft) {
    // Requires a non-empty stack; a tag whose fragment is no longer in the manager is skipped.
    String hint = stack.peek();
    Fragment fragment = getSupportFragmentManager().findFragmentByTag(hint);
    if (fragment != null) {
      ft.attach(fragment);
    }
  }
}
