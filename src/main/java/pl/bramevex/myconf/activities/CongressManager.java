/*
 * Hosts three congress lists in stacked cards for the current day, upcoming days and the past,
 * each a CongressesFragment added under a fixed tag with a filter array taken from
 * fragmentFilters. The CongressesCallbacks methods hide a card when its container opens and its
 * filter array has exactly one entry, and show it again on close. The card flags survive
 * recreation through onSaveInstanceState and are reapplied in onCreate. App bar offsets, observed
 * only between onResume and onPause, allow pull-to-refresh only when the bar is fully expanded and
 * fade in a custom title once it is nearly collapsed. The bus registration spans onCreate to
 * onDestroy, so a StartMainAppEvent can finish the screen.
 */
package pl.bramevex.myconf.activities;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.agenda.CongressesFragment;
import pl.bramevex.myconf.common.BusProvider;
import pl.bramevex.myconf.common.TimeUtils;
import pl.bramevex.myconf.common.ui.UiUtils;
import pl.bramevex.myconf.congress3.StartMainAppEvent;
import pl.bramevex.myconf.events.CongressesRefreshEvent;
import pl.bramevex.myconf.congresslist.ParcelableOption;

public class CongressManager extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener, CongressesFragment.CongressesCallbacks {

    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so onStartMainAppEvent
     * receives events only while the activity exists.
     */
    private Bus eventBus = BusProvider.getInstance();

    private SwipeRefreshLayout refreshLayout;
    /**
     * Mirrors the enabled state of refreshLayout, so onOffsetChanged calls setEnabled only when
     * the state actually flips.
     */
    private boolean swipeEnabled = true;

    private AppBarLayout appBar;
    private CollapsingToolbarLayout collapsingToolbar;
    private TextView customTitle;
    /**
     * Tracks whether the custom title has been faded in, so each fade runs once per crossing of
     * the collapse threshold rather than on every offset change.
     */
    private boolean titleVisible = false;

    private CardView topCard;
    private CardView middleCard;
    private CardView bottomCard;

    /**
     * Each flag starts true, is changed by the container callbacks, is written to the saved state
     * and is restored in onCreate.
     */
    private boolean topCardVisible = true;
    private boolean middleCardVisible = true;
    private boolean bottomCardVisible = true;

    private FloatingActionButton fab;

    /**
     * Keyed by the same tags used for the fragments; the length of each array decides in
     * onContainerOpened whether that card may be hidden.
     */
    private HashMap<String, ParcelableOption[]> fragmentFilters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.actionbar_primaryDark));
        }

        setContentView(R.layout.activity_congress_manager);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        customTitle = (TextView) findViewById(R.id.toolbar_custom_title);
        setSupportActionBar(myToolbar);
        // The toolbar's own title stays hidden; customTitle is shown instead, and only when
        // onOffsetChanged finds the bar nearly collapsed.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ImageView actionbarImage = (ImageView) findViewById(R.id.actionbar_image);

            int statusBarHeight = UiUtils.getStatusBarHeight(this);

            // The image gets a 35 dp margin on every side, and the top margin also adds the status
            // bar height. If dpToPx gives 70 px and the status bar is 48 px, the margins are 70,
            // 118, 70 and 70.
            int margin = (int) TimeUtils.dpToPx(35, this);
            CollapsingToolbarLayout.LayoutParams lp = new CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.setMargins(margin, statusBarHeight + margin, margin, margin);
            actionbarImage.setLayoutParams(lp);
        }

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent searchIntent = new Intent(getApplicationContext(), CongressesSearch.class);
                CongressManager.this.startActivity(searchIntent);
            }
        });

        appBar = (AppBarLayout) findViewById(R.id.app_bar);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.content_congress_manager);
        int appBarHeight = UiUtils.getAppBarHeight(this);
        // Makes the refresh spinner travel down to the app bar height.
        refreshLayout.setProgressViewOffset(true, 0, appBarHeight);
        refreshLayout.setColorSchemeResources(R.color.actionbar_accent);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped right after posting CongressesRefreshEvent, so it does
                // not wait for any reload triggered by the event.
                BusProvider.getInstance().post(new CongressesRefreshEvent());
                refreshLayout.setRefreshing(false);
            }
        });

        topCard = (CardView) findViewById(R.id.top_card_view);
        middleCard = (CardView) findViewById(R.id.middle_card_view);
        bottomCard = (CardView) findViewById(R.id.bottom_card_view);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        // Both values are in Unix seconds; tomorrow holds the end of today, not the start of the
        // next day.
        long today = TimeUtils.startOfDay().getTime() / 1000;
        long tomorrow = (TimeUtils.endOfDay().getTime() / 1000);

        fragmentFilters = new HashMap<>();
        // The three paths split time without overlap. With today = 1000000, top covers 1000000 to
        // the end of that day, middle starts at 1086400 (one day of 86400 s later) and runs to
        // 2147483647, the largest int, and bottom covers 0 to 999999.
        fragmentFilters.put("TOP_FRAGMENT_TAG", new ParcelableOption[] {
                new ParcelableOption(getString(R.string.now_filter_label), false,
                        "/availableCon2/resources/entities.tcongresses/date/" + today + "/" + tomorrow + "/")
        });
        fragmentFilters.put("MIDDLE_FRAGMENT_TAG", new ParcelableOption[] {
                new ParcelableOption(getString(R.string.upcoming_filter_label), false,
                        "/availableCon2/resources/entities.tcongresses/dates-asc/" + (today + 86400) + "/2147483647/")
        });
        // The bottom array has two options, the second with a null path, so its length of 2 keeps
        // onContainerOpened from ever hiding the bottom card.
        fragmentFilters.put("BOTTOM_FRAGMENT_TAG", new ParcelableOption[] {
                new ParcelableOption(getString(R.string.past_filter_label), false,
                        "/availableCon2/resources/entities.tcongresses/date/0/" + (today - 1) + "/"),
                new ParcelableOption(getString(R.string.offline_filter_label), true, null)
        });

        // After recreation the FragmentManager restores tagged fragments itself; adding only when
        // the tag lookup fails avoids stacking a second copy in the card.
        if (fm.findFragmentByTag("TOP_FRAGMENT_TAG") == null) {
            fragmentTransaction.add(R.id.top_card_view,
                    CongressesFragment.newInstance("TOP_FRAGMENT_TAG",
                            fragmentFilters.get("TOP_FRAGMENT_TAG")),
                    "TOP_FRAGMENT_TAG");
        }
        if (fm.findFragmentByTag("MIDDLE_FRAGMENT_TAG") == null) {
            fragmentTransaction.add(R.id.middle_card_view,
                    CongressesFragment.newInstance("MIDDLE_FRAGMENT_TAG",
                            fragmentFilters.get("MIDDLE_FRAGMENT_TAG")),
                    "MIDDLE_FRAGMENT_TAG");
        }
        if (fm.findFragmentByTag("BOTTOM_FRAGMENT_TAG") == null) {
            fragmentTransaction.add(R.id.bottom_card_view,
                    CongressesFragment.newInstance("BOTTOM_FRAGMENT_TAG",
                            fragmentFilters.get("BOTTOM_FRAGMENT_TAG")),
                    "BOTTOM_FRAGMENT_TAG");
        }
        // Commits even if the state has already been saved, without throwing.
        fragmentTransaction.commitAllowingStateLoss();

        eventBus.register(this);

        // The containsKey checks keep the default of true when a key is absent, and the view
        // visibility is set to match each restored flag.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("TOP_CARD_VISIBLE_PARAM")) {
                topCardVisible = savedInstanceState.getBoolean("TOP_CARD_VISIBLE_PARAM");
                topCard.setVisibility(topCardVisible ? View.VISIBLE : View.GONE);
            }

            if (savedInstanceState.containsKey("MIDDLE_CARD_VISIBLE_PARAM")) {
                middleCardVisible = savedInstanceState.getBoolean("MIDDLE_CARD_VISIBLE_PARAM");
                middleCard.setVisibility(middleCardVisible ? View.VISIBLE : View.GONE);
            }

            if (savedInstanceState.containsKey("BOTTOM_CARD_VISIBLE_PARAM")) {
                bottomCardVisible = savedInstanceState.getBoolean("BOTTOM_CARD_VISIBLE_PARAM");
                bottomCard.setVisibility(bottomCardVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, so offset callbacks arrive only while the activity is in the
        // foreground.
        appBar.removeOnOffsetChangedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        appBar.addOnOffsetChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        eventBus.unregister(this);
    }

    @Override
    public void onContainerOpened(String containerTag) {
        if ("TOP_FRAGMENT_TAG".equals(containerTag)) {
            // Only a card with a single filter is hidden; with the map built in onCreate this
            // applies to the top and middle cards.
            if (fragmentFilters.get("TOP_FRAGMENT_TAG").length == 1) {
                topCardVisible = false;
                findViewById(R.id.top_card_view).setVisibility(View.GONE);
            }
        }
        if ("MIDDLE_FRAGMENT_TAG".equals(containerTag)) {
            if (fragmentFilters.get("MIDDLE_FRAGMENT_TAG").length == 1) {
                middleCardVisible = false;
                findViewById(R.id.middle_card_view).setVisibility(View.GONE);
            }
        }
        if ("BOTTOM_FRAGMENT_TAG".equals(containerTag)) {
            if (fragmentFilters.get("BOTTOM_FRAGMENT_TAG").length == 1) {
                bottomCardVisible = false;
                findViewById(R.id.bottom_card_view).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Showing the card does not depend on the filter count, so closing always restores it and
     * marks it visible for the saved state.
     */
    @Override
    public void onContainerClosed(String containerTag) {
        if ("TOP_FRAGMENT_TAG".equals(containerTag)) {
            topCardVisible = true;
            findViewById(R.id.top_card_view).setVisibility(View.VISIBLE);
        }
        if ("MIDDLE_FRAGMENT_TAG".equals(containerTag)) {
            middleCardVisible = true;
            findViewById(R.id.middle_card_view).setVisibility(View.VISIBLE);
        }
        if ("BOTTOM_FRAGMENT_TAG".equals(containerTag)) {
            bottomCardVisible = true;
            findViewById(R.id.bottom_card_view).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View getAnchorView() {
        // The floating action button serves as the anchor view that the fragments ask for through
        // the callbacks.
        return fab;
    }

    @Subscribe
    public void onStartMainAppEvent(StartMainAppEvent event) {
        finish();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // An AppBarLayout offset is 0 when fully expanded and negative while collapsing, so
        // pull-to-refresh works only with the bar fully open.
        if (offset == 0) {
            if (!swipeEnabled) {
                swipeEnabled = true;
                refreshLayout.setEnabled(swipeEnabled);
            }
        } else {
            if (swipeEnabled) {
                swipeEnabled = false;
                refreshLayout.setEnabled(swipeEnabled);
            }
        }

        // Height plus the negative offset is the visible bar height. With height 600 and minimum
        // height 150 the threshold is 300: offset -320 leaves 280 and shows the title, while
        // offset -200 leaves 400 and hides it.
        if (collapsingToolbar.getHeight() + offset < ViewCompat.getMinimumHeight(collapsingToolbar) * 2) {
            if (!titleVisible) {
                titleVisible = true;
                customTitle.setVisibility(View.VISIBLE);
                fadeIn(customTitle);
            }
        } else {
            if (titleVisible) {
                titleVisible = false;
                // Below API 12, fadeOut returns at once, so the title must be hidden here
                // directly; fadeIn has no such branch because the visibility is already set before
                // it is called.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                    customTitle.setVisibility(View.GONE);
                }
                fadeOut(customTitle);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("TOP_CARD_VISIBLE_PARAM", topCardVisible);
        outState.putBoolean("MIDDLE_CARD_VISIBLE_PARAM", middleCardVisible);
        outState.putBoolean("BOTTOM_CARD_VISIBLE_PARAM", bottomCardVisible);
    }

    private void fadeIn(View v) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return;
        }
        // Starting from alpha 0 makes the fade begin from transparent even if a fade-out was
        // stopped partway.
        v.setAlpha(0);
        v.animate().alpha(1);
    }

    private void fadeOut(final View v) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return;
        }
        // A view's animator keeps its listener across animations, so onAnimationEnd clears it.
        // Otherwise a later fadeIn would end by setting the view to GONE.
        v.animate().alpha(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @TargetApi(12)
            @Override
            public void onAnimationEnd(Animator animator) {
                v.setVisibility(View.GONE);
                v.animate().setListener(null);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }
}
