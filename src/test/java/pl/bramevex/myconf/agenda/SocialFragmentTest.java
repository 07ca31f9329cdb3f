/*
 * Checks the news screen, which merges the cached tweets of several feeds into one list with the
 * newest first. The feeds are cached as JSON in the "tweets_101" preferences. The test drops a
 * tweet from the channel's cache and calls refreshTweets to show that a refresh asks only for
 * tweets newer than the feed's last id. It then switches the channel off in the filter drawer and
 * checks that only the hashtag's tweets remain.
 */
package pl.bramevex.myconf.agenda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.TestCongress;
import pl.bramevex.myconf.activities.NewsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.gson.model.news.Tweet;

@RunWith(RobolectricTestRunner.class)
public class SocialFragmentTest {

    /**
     * Base for the tweet ids; the feeds hold T + 101 to T + 105, a value far beyond the int range,
     * so ids are compared as longs.
     */
    private static final long T = 900000000000000000L;

    @Test
    public void newsListsTheFeedsNewestFirstRefreshesIncrementallyAndFiltersByFeed() {
        Context context = RuntimeEnvironment.getApplication();
        TestCongress.installRunning(context);
        SearchSherlockFragmentActivity host = Robolectric.buildActivity(SearchSherlockFragmentActivity.class).setup().get();
        // Drawer position 7 is the News entry.
        shadowOf((ListView) host.findViewById(R.id.left_drawer)).performItemClick(7); // News
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(NewsSherlockFragmentActivity.class.getName(), next.getComponent().getClassName());
        NewsSherlockFragmentActivity activity = Robolectric.buildActivity(NewsSherlockFragmentActivity.class, next).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.newsexpandablelist);
        TestCongress.waitFor(() -> list.getVisibility() == View.VISIBLE);
        // The full list shows all five tweets with the highest id first.
        assertEquals(Arrays.asList(T + 105, T + 104, T + 103, T + 102, T + 101), ids(list));

        // the cached channel feed loses its oldest tweet: a refresh from the feed's last id does not fetch it again
        String key = "CHANNEL_efa2017";
        // The channel's cached array is stored as JSON, keyed by feed name, in private
        // preferences; mode 0 is MODE_PRIVATE.
        Tweet[] channel = new Gson().fromJson(context.getSharedPreferences("tweets_101", 0).getString(key, null), Tweet[].class);
        // Keeps the first two entries of the newest-first array; the channel holds T+105, T+102
        // and T+101, so T+101 is dropped and stays gone after the refresh.
        context.getSharedPreferences("tweets_101", 0).edit()
                .putString(key, new Gson().toJson(Arrays.asList(channel).subList(0, 2))).commit();
        // The news fragment is registered under the tag "retained".
        SocialFragment fragment = (SocialFragment) activity.getSupportFragmentManager().findFragmentByTag("retained");
        fragment.refreshTweets();
        TestCongress.waitFor(() -> list.getAdapter().getCount() == 4);
        // Only the dropped T+101 is missing, which shows that the refresh asked for nothing at or
        // below the channel's last id.
        assertEquals(Arrays.asList(T + 105, T + 104, T + 103, T + 102), ids(list));

        // switching the channel off in the filter drawer leaves the hashtag's tweets
        final ListView feeds = (ListView) activity.findViewById(R.id.news_filter_list);
        assertEquals("@efa2017", feeds.getAdapter().getItem(0));
        // Clicking a drawer entry toggles that feed off and the list is rebuilt.
        shadowOf(feeds).performItemClick(0);
        TestCongress.waitFor(() -> list.getAdapter().getCount() == 2);
        // What is left are the hashtag's tweets, still newest first.
        assertEquals(Arrays.asList(T + 104, T + 103), ids(list));
    }

    /**
     * Reads the tweet id of every adapter row, in display order.
     */
    private static List<Long> ids(ListView list) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((Tweet) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }
}
