/*
 * News screen built on MainActivity, whose drawer, notification manager and visibility flags it
 * uses. It hosts a single SocialFragment and a side drawer listing Twitter tags and accounts as
 * checkable filters. The fragment supplies the filter list through setTwitterMetadata. Ticking an
 * entry stores the new state in TweetProvider and makes the fragment reload its cached tweets.
 * Back closes the menu drawer first, and otherwise returns to the agenda screen. The options menu
 * opens other screens or leaves for the congress list.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.List;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.agenda.SocialFragment;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.gson.model.news.TwitterMetadata;
import pl.bramevex.myconf.gson.model.news.TwitterType;
import pl.bramevex.myconf.social.TweetProvider;

public class NewsSherlockFragmentActivity extends MainActivity {

    private SocialFragment socialFragment;
    private RelativeLayout filterDrawer;
    private ListView filterList;
    private List<TwitterMetadata> twitterMetadata;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_fragment_view);
        super.setupDrawer(getString(R.string.main_app_tabs_view_button_news), R.drawable.news_toolbar_icon);

        filterDrawer = (RelativeLayout) findViewById(R.id.news_filter_drawer);
        filterList = (ListView) findViewById(R.id.news_filter_list);
        filterList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        filterList.setOnItemClickListener(filterClickListener);

        FragmentManager fm = getSupportFragmentManager();
        // After a recreation the fragment found under the tag "retained" is reused, so a second
        // copy is never added.
        socialFragment = (SocialFragment) fm.findFragmentByTag("retained");
        if (socialFragment == null) {
            socialFragment = new SocialFragment();
            fm.beginTransaction().replace(R.id.news_list_fragment, socialFragment, "retained").commitAllowingStateLoss();
            // Runs the transaction at once, so the fragment is attached before onCreate returns.
            fm.executePendingTransactions();
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // isVisible follows the activity lifecycle: true here and in onResume, false in onPause.
        isVisible = true;
    }

    public void setTwitterMetadata(List<TwitterMetadata> metadata) {
        twitterMetadata = metadata;
        String[] names = new String[metadata.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = (metadata.get(i).getType() == TwitterType.TAG ? "#" : "@") + metadata.get(i).getName();
        }
        filterList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < names.length; i++) {
            filterList.setItemChecked(i, metadata.get(i).isEnabled());
        }
    }

    private AdapterView.OnItemClickListener filterClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads the row's new check state after the click has toggled it, then reloads the
            // cached tweets so the filter takes effect.
            TweetProvider.getInstance().setEnabled(getApplicationContext(), twitterMetadata.get(position), filterList.isItemChecked(position));
            socialFragment.loadCachedTweets();
        }
    };

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public RelativeLayout getFilterDrawer() {
        return filterDrawer;
    }

    public RelativeLayout getMenuDrawer() {
        return drawerMenu;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open menu drawer and consumes the key. If the fragment back stack
        // is empty, it opens the agenda for the same congress without animation and finishes this
        // screen. The key is still passed to super in that case.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            if (drawerLayout != null && drawerMenu != null && drawerLayout.isDrawerOpen(drawerMenu)) {
                drawerLayout.closeDrawer(drawerMenu);
                return true;
            } else {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                    intent.putExtra(congressKeyExtra, getCongress().getCongressId());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    finish();
                }
            }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        isVisible = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isVisible = false;
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();

        // Dedicated congresses get their own menu resource.
        if (!getCongress().getDedicated())
            inflater.inflate(R.menu.main_app_menu, menu);
        else
            inflater.inflate(R.menu.custom_app_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menuCheckUpdate: {
                Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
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
            // Leaving for the congress list marks the activity as exiting and clears all
            // notifications before finishing.
            case R.id.menuCongresses: {
                startActivity(new Intent(getApplicationContext(), CongressManager.class));
                exiting = true;
                notificationManager.cancelAll();
                finish();
                break;
            }
            case R.id.menuRateApp: {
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
        // Every item counts as handled, including ids not listed above.
        return true;
    }
}
