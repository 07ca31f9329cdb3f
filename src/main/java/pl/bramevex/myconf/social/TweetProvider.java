/*
 * Singleton that keeps per-feed tweet caches for a congress. Feeds come from the twitter_feed
 * table. Each feed's tweets and enabled flag live in a preferences file named tweets_ plus the
 * congress id. fetchTweets downloads new tweets for the enabled feeds of one type and merges them
 * into the cache by id. It then returns the cached tweets through getCachedTweets, which rebuilds
 * the feed list from the database and preferences on every call.
 */
package pl.bramevex.myconf.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.gson.model.news.Tweet;
import pl.bramevex.myconf.gson.model.news.TwitterMetadata;
import pl.bramevex.myconf.gson.model.news.TwitterType;

public class TweetProvider {

    private static TweetProvider instance;
    private Gson gson = new Gson();

    private TweetProvider() {}

    public static synchronized TweetProvider getInstance() {
        if (instance == null)
            instance = new TweetProvider();
        return instance;
    }

    public List<TwitterMetadata> getMetadataList(Context context, int congressId, SQLiteDatabase db) {
        List<TwitterMetadata> feeds = new ArrayList<TwitterMetadata>();
        SharedPreferences prefs = getPrefs(context, congressId);
        // The table stores the congress's local id, so the congress id is first mapped through the
        // saved congress list.
        int localId = CongressPrefs.loadCongresses(context).get(congressId).getLocalId();
        Cursor cursor = db.rawQuery("select name, type from twitter_feed where congress_id = ? order by id",
                new String[]{String.valueOf(localId)});
        while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            TwitterType type = TwitterType.valueOf(cursor.getString(1));
            // The cache key is type plus name, for example CHANNEL_news for a CHANNEL feed named
            // news; the flag key is then enabled_CHANNEL_news.
            String key = type.name() + "_" + name;
            // A feed with nothing cached yet starts from an empty array.
            Tweet[] posts = gson.fromJson(prefs.getString(key, "[]"), Tweet[].class);
            // Feeds count as enabled unless the flag was stored as false. The ArrayList copy is
            // needed because Arrays.asList is fixed-size, and fetchTweets appends to these posts.
            feeds.add(new TwitterMetadata(congressId, name, prefs.getBoolean("enabled_" + key, true),
                    new ArrayList<Tweet>(Arrays.asList(posts)), 0, type));
        }
        cursor.close();
        return feeds;
    }

    public void setEnabled(Context context, TwitterMetadata feed, boolean enabled) {
        // Updates the in-memory feed and persists the flag under the same key that getMetadataList
        // reads.
        feed.setEnabled(enabled);
        getPrefs(context, feed.getCongressId()).edit()
                .putBoolean("enabled_" + feed.getType().name() + "_" + feed.getName(), enabled).commit();
    }

    public List<Tweet> getCachedChannelTweets(Context context, int congressId, SQLiteDatabase db) {
        return getCachedTweets(context, congressId, db, TwitterType.CHANNEL);
    }

    public List<Tweet> getCachedTagTweets(Context context, int congressId, SQLiteDatabase db) {
        return getCachedTweets(context, congressId, db, TwitterType.TAG);
    }

    public List<Tweet> fetchChannelTweets(Context context, int congressId, SQLiteDatabase db, boolean userRefresh) {
        return fetchTweets(context, congressId, db, TwitterType.CHANNEL);
    }

    public List<Tweet> fetchTagTweets(Context context, int congressId, SQLiteDatabase db, boolean userRefresh) {
        return fetchTweets(context, congressId, db, TwitterType.TAG);
    }

    private List<Tweet> getCachedTweets(Context context, int congressId, SQLiteDatabase db, TwitterType type) {
        List<Tweet> tweets = new ArrayList<Tweet>();
        // Only enabled feeds of the requested type contribute. Tweets keep feed order, then stored
        // order within each feed.
        for (TwitterMetadata feed : getMetadataList(context, congressId, db)) {
            if (feed.getType() == type && feed.isEnabled())
                tweets.addAll(feed.getPosts());
        }
        return tweets;
    }

    /**
     * Synchronized on the singleton, so concurrent fetches cannot interleave their read, merge and
     * write of the same cache keys.
     */
    private synchronized List<Tweet> fetchTweets(Context context, int congressId, SQLiteDatabase db, TwitterType type) {
        String[] servers = context.getResources().getStringArray(R.array.tweets_servers);
        SharedPreferences prefs = getPrefs(context, congressId);
        for (TwitterMetadata feed : getMetadataList(context, congressId, db)) {
            if (feed.getType() != type || !feed.isEnabled())
                continue;
            // For congress 12 and a tag feed named a b, this requests
            // /tweets/12/tag/a%20b?since_id= followed by the feed's last id; Uri.encode escapes
            // the name.
            String path = "/tweets/" + congressId + "/" + type.name().toLowerCase(Locale.ENGLISH) + "/"
                    + Uri.encode(feed.getName()) + "?since_id=" + feed.getLastId();
            Tweet[] fetched;
            try {
                // Gson returns null for a null or empty body, which is handled below. A malformed
                // body skips only this feed.
                fetched = gson.fromJson(HttpConnector.getContentFromAnyUrl(path, servers, null), Tweet[].class);
            } catch (JsonParseException e) {
                AppLog.warning("TweetProvider", "Tweets of " + feed.getName() + " not read: " + e.getMessage());
                continue;
            }
            if (fetched == null)
                continue;
            List<Tweet> posts = feed.getPosts();
            // Cached ids are collected first, so a tweet returned again is not added twice.
            // Set.add returning false marks a duplicate, including one repeated within the fetched
            // batch.
            Set<Long> known = new HashSet<Long>();
            for (Tweet tweet : posts)
                known.add(tweet.getId());
            for (Tweet tweet : fetched) {
                if (known.add(tweet.getId()))
                    posts.add(tweet);
            }
            // commit saves the merged list before the reread below.
            prefs.edit().putString(type.name() + "_" + feed.getName(), gson.toJson(posts)).commit();
        }
        // Returns cached tweets of every enabled feed of the type, including feeds whose fetch
        // failed.
        return getCachedTweets(context, congressId, db, type);
    }

    private SharedPreferences getPrefs(Context context, int congressId) {
        // One preferences file per congress id holds every feed's tweets and flags.
        return context.getSharedPreferences("tweets_" + congressId, Context.MODE_PRIVATE);
    }
}
