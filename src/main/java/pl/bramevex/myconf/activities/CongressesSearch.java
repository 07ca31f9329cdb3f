/*
 * Searches congresses by name, showing the results in a CongressesFragment under the search field.
 * Each edit cancels pending work on handler and schedules a lookup 250 ms later, so only the last
 * edit in a burst runs. The delayed task trims the text and hides the results when the text is
 * empty; otherwise it builds a pname query path from the URL-encoded text. The first query adds
 * the fragment, or reuses one restored under its tag, and later queries pass the new filter to
 * loadFilter. Up navigation returns to CongressManager, and StartMainAppEvent closes the screen.
 */
package pl.bramevex.myconf.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.agenda.CongressesFragment;
import pl.bramevex.myconf.common.BusProvider;
import pl.bramevex.myconf.congress3.StartMainAppEvent;
import pl.bramevex.myconf.congresslist.ParcelableOption;

public class CongressesSearch extends AppCompatActivity implements CongressesFragment.CongressesCallbacks {

    private Bus eventBus = BusProvider.getInstance();

    private EditText searchEdit;

    private CongressesFragment searchFragment;
    private View searchFragmentContainer;

    /**
     * Created while the activity is constructed on the main thread, so the delayed searches run
     * where view and fragment changes are allowed.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.actionbar_primaryDark));
        }

        setContentView(R.layout.activity_congresses_search);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        searchEdit = (EditText) findViewById(R.id.congresses_search_edit);
        searchEdit.addTextChangedListener(new SearchTextWatcher());
        searchEdit.requestFocus();
        // Opens the keyboard on entry, with focus already on the search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        searchFragmentContainer = findViewById(R.id.search_fragment);

        eventBus.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any search still waiting on the handler, so none runs after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        eventBus.unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch(item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = new Intent(getApplicationContext(), CongressManager.class);
                // CLEAR_TOP returns to an existing CongressManager by removing the activities
                // above it, rather than stacking a new one.
                NavUtils.navigateUpTo(this, upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * The search screen has one results container and no cards, so there is nothing to hide or
     * show.
     */
    @Override
    public void onContainerOpened(String containerTag) {

    }

    @Override
    public void onContainerClosed(String containerTag) {

    }

    @Override
    public View getAnchorView() {
        return searchEdit;
    }

    @Subscribe
    public void onStartMainAppEvent(StartMainAppEvent event) {
        finish();
    }

    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void afterTextChanged(Editable editable) {
            // Debounces typing. Typing "abc" quickly queues three tasks, the first two are removed
            // here, and only "abc" is searched, 250 ms after the last key.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (searchEdit != null) {
                        String searchText = searchEdit.getText().toString().trim();
                        // Trimming means whitespace-only input counts as empty; INVISIBLE keeps
                        // the container's space in the layout.
                        if (searchText.length() == 0) {
                            searchFragmentContainer.setVisibility(View.INVISIBLE);
                        } else {
                            searchFragmentContainer.setVisibility(View.VISIBLE);

                            String queryPath = "/availableCon2/resources/entities.tcongresses/pname/%s/";
                            // Uri.encode escapes spaces and slashes, so "a/b c" becomes
                            // "a%2Fb%20c" and stays a single path segment.
                            String resultsUrl = String.format(queryPath, Uri.encode(searchText));

                            // The field is null on the first query and after recreation, so the
                            // tag lookup below reuses a restored fragment instead of adding a
                            // duplicate.
                            if (searchFragment == null) {
                                FragmentManager fm = getSupportFragmentManager();
                                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                                searchFragment = (CongressesFragment) fm.findFragmentByTag("SEARCH_FRAGMENT_TAG");
                                if (searchFragment == null) {
                                    searchFragment = CongressesFragment
                                            .newInstanceWithOptions("SEARCH_FRAGMENT_TAG", new ParcelableOption[]{
                                                            new ParcelableOption("Results:", false, resultsUrl)
                                                    },
                                                    2,
                                                    1);
                                    fragmentTransaction.add(R.id.search_fragment, searchFragment, "SEARCH_FRAGMENT_TAG");
                                } else {
                                    searchFragment.loadFilter(new ParcelableOption("Results:", false, resultsUrl));
                                }
                                // Committed on both branches; when the fragment was restored, the
                                // transaction has nothing to add.
                                fragmentTransaction.commitAllowingStateLoss();
                            } else {
                                searchFragment.loadFilter(new ParcelableOption("Results:", false, resultsUrl));
                            }
                        }
                    }
                }
            }, 250);
        }
    }
}
