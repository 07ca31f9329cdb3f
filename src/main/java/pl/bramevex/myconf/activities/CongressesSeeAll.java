/*
 * Shows a single CongressesFragment for the filter array that the launching intent passes under
 * "filters". onCreate copies that array into ParcelableOption[] and adds the fragment under a
 * fixed tag unless one was restored. The container callbacks do nothing and the anchor view is the
 * fragment container. Up returns to CongressManager, and StartMainAppEvent closes the screen.
 */
package pl.bramevex.myconf.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Arrays;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.agenda.CongressesFragment;
import pl.bramevex.myconf.common.BusProvider;
import pl.bramevex.myconf.congress3.StartMainAppEvent;
import pl.bramevex.myconf.congresslist.ParcelableOption;

public class CongressesSeeAll extends AppCompatActivity implements CongressesFragment.CongressesCallbacks {

    private Bus eventBus = BusProvider.getInstance();

    private View fragmentContainer;

    private ParcelableOption[] filters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.actionbar_primaryDark));
        }

        setContentView(R.layout.activity_congresses_see_all);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        fragmentContainer = findViewById(R.id.seeall_fragment);

        // Precondition: the launching intent must carry a Parcelable array under "filters"; with
        // no extras or no such key, the following lines dereference null.
        Bundle extras = getIntent().getExtras();
        Parcelable[] parcelableOptions = extras.getParcelableArray("filters");
        // The bundle returns a Parcelable[], which cannot be cast to ParcelableOption[]; copyOf
        // builds an array of the subtype and throws ArrayStoreException if an element is of
        // another type.
        filters = Arrays.copyOf(parcelableOptions, parcelableOptions.length, ParcelableOption[].class);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        // A fragment restored after recreation is found by its tag and kept, so only a fresh start
        // adds one.
        CongressesFragment congressesFragment = (CongressesFragment) fm.findFragmentByTag("SEE_ALL_FRAGMENT_TAG");
        if (congressesFragment == null) {
            fragmentTransaction.add(R.id.seeall_fragment,
                    CongressesFragment.newInstanceWithOptions("SEE_ALL_FRAGMENT_TAG", filters,
                            2, 3),
                    "SEE_ALL_FRAGMENT_TAG");
        }
        fragmentTransaction.commitAllowingStateLoss();

        eventBus.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        eventBus.unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch(item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = new Intent(getApplicationContext(), CongressManager.class);
                NavUtils.navigateUpTo(this, upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public void onContainerOpened(String containerTag) {

    }

    @Override
    public void onContainerClosed(String containerTag) {

    }

    @Override
    public View getAnchorView() {
        // The whole fragment container serves as the anchor view that the fragment requests.
        return fragmentContainer;
    }

    @Subscribe
    public void onStartMainAppEvent(StartMainAppEvent event) {
        finish();
    }
}
