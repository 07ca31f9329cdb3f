/*
 * Shows the current congress's tweets, read through TweetProvider from the congress database, with
 * swipe-to-refresh, a tap-to-retry empty view and a filter drawer toggle in the options menu. Two
 * AsyncTasks do the work: LoadCachedTweetsTask reads the cached channel and tag tweets, and
 * RefreshTweetsTask calls the fetch methods. Both merge the two lists, order them, load the
 * metadata and hold the congress's read lock while they use the database. Their onPostExecute
 * stores the list in the tweets field that TweetAdapter reads, and switches between the progress
 * bar, the list and the empty view. The instance is retained, so tweets, metadata and the refresh
 * flags survive activity recreation.
 */
package pl.bramevex.myconf.agenda;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import com.nostra13.universalimageloader.core.ImageLoader;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.activities.NewsSherlockFragmentActivity;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.AnimationHelper;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.CongressFragment;
import pl.bramevex.myconf.common.TimeUtils;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.gson.model.news.Tweet;
import pl.bramevex.myconf.gson.model.news.TwitterMetadata;
import pl.bramevex.myconf.gson.model.news.TwitterUser;
import pl.bramevex.myconf.social.TweetProvider;

public class SocialFragment extends CongressFragment {
    private ListView listView;
    private TextView emptyView;
    private ProgressBar progressBar;
    private List<Tweet> tweets;
    private List<TwitterMetadata> metadata;
    private TweetAdapter adapter;
    private SimpleDateFormat dateFormat;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Matches a tweet's created_at text: weekday, month name, day, time, zone offset and year,
     * using English names; lenient parsing is switched on in onCreate.
     */
    private final String dateFormatPattern = "EEE MMM dd HH:mm:ss ZZZZZ yyyy";
    /**
     * True from RefreshTweetsTask.onPreExecute until its deliverTweets; while it is true,
     * onActivityCreated leaves the progress bar up instead of showing the empty view.
     */
    private boolean refreshing = false;
    /**
     * Limits the automatic refresh in onActivityCreated to one per retained instance.
     */
    private boolean autoRefreshStarted = false;
    /**
     * Entities handled by fixAmpersands; only "&amp;" has a replacement.
     */
    private final String[] htmlEntities = {"&amp;"};
    public static boolean loadedOnce = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.news_view, container, false);
        listView = (ListView) viewRoot.findViewById(R.id.newsexpandablelist);
        progressBar = (ProgressBar) viewRoot.findViewById(R.id.news_progress_large);
        emptyView = (TextView) viewRoot.findViewById(R.id.social_empty_view);
        refreshLayout = (SwipeRefreshLayout) viewRoot.findViewById(R.id.ptr_layout);
        AnimationHelper.applyAnimation(listView, 2, 100);
        return viewRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tapping the empty view retries the load through retryClickListener.
        this.emptyView.setOnClickListener(this.retryClickListener);
        if (this.refreshLayout != null) {
            // A swipe starts a RefreshTweetsTask; the layout's spinner is already showing at that
            // point, so that task records wasRefreshing as true.
            this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    (new RefreshTweetsTask()).execute();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // Retaining the instance keeps tweets, metadata, dateFormat and the flags across
        // configuration changes; onActivityCreated relies on this to show the list again without a
        // reload.
        this.setRetainInstance(true);
        // The English locale keeps day and month names matching the tweet text whatever the device
        // language.
        this.dateFormat = new SimpleDateFormat(dateFormatPattern, Locale.ENGLISH);
        dateFormat.setLenient(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fresh adapter is created per activity because it holds a LayoutInflater from that
        // activity; it still reads the retained tweets field.
        this.adapter = new TweetAdapter(getActivity());
        this.listView.setAdapter(adapter);
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            if (activity instanceof NewsSherlockFragmentActivity) {
                // Retained metadata is handed to the host again after recreation.
                if (metadata != null) ((NewsSherlockFragmentActivity)activity).setTwitterMetadata(metadata);
            }
        }
        // Loading is the default. A non-empty retained list replaces it with the list, and an
        // empty one replaces it with the empty view unless a refresh is still running.
        showLoading();
        if(this.tweets != null && this.tweets.size() > 0){
            showList();
        }
        if((this.tweets == null || this.tweets.size() == 0) && !this.refreshing){
            showEmptyView();
        }
        // A refresh starts the first time getEnabled() returns false here; the flag stops later
        // recreations from starting another.
        if (!this.getEnabled() && !this.autoRefreshStarted) {
            (new RefreshTweetsTask()).execute();
            this.autoRefreshStarted = true;
        }
    }

    /**
     * Each of the three show methods leaves exactly one of the progress bar, the list and the
     * empty view visible.
     */
    private void showEmptyView() {
        this.progressBar.setVisibility(View.GONE);
        this.listView.setVisibility(View.GONE);
        this.emptyView.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        this.progressBar.setVisibility(View.VISIBLE);
        this.listView.setVisibility(View.GONE);
        this.emptyView.setVisibility(View.GONE);
    }

    private void showList() {
        this.progressBar.setVisibility(View.GONE);
        this.listView.setVisibility(View.VISIBLE);
        this.emptyView.setVisibility(View.GONE);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.social_menu, menu);
        MenuItem filter = menu.findItem(R.id.social_menuitem_filter);
        // The filter item toggles the host's filter drawer. When that drawer is closed, the menu
        // drawer is closed first and the filter drawer opened; when it is open, it is closed. The
        // click counts as handled whenever an activity exists, even if either drawer is missing.
        filter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = false;
                // The cast requires the host to be a NewsSherlockFragmentActivity.
                NewsSherlockFragmentActivity activity = (NewsSherlockFragmentActivity) getActivity();
                if (activity != null) {

                    DrawerLayout dl = activity.getDrawerLayout();
                    RelativeLayout rl = activity.getFilterDrawer();
                    RelativeLayout menuDrawer = activity.getMenuDrawer();
                    if (rl != null && dl != null) {
                        if (!dl.isDrawerOpen(rl)) {
                            dl.closeDrawer(menuDrawer);
                            dl.openDrawer(rl);
                        } else {
                            dl.closeDrawer(rl);
                        }
                    }
                    result = true;
                }
                return result;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Returns the text with each "&amp;" turned into "&", or the text itself when it is null or
     * lacks the entity; for example "Q&amp;A" becomes "Q&A". The entity has no regex
     * metacharacters, so replaceAll treats it literally.
     */
    private String fixAmpersands(String text) {
        String replaced = null;
        if (text != null) {
            for (String ent : htmlEntities) {
                if (text.contains(ent)) {
                    if (ent.equals("&amp;")) {
                        replaced = text.replaceAll(ent, "&");
                    }
                }

            }

        }
        return replaced != null ? replaced : text;
    }

    private class TweetAdapter extends BaseAdapter implements Filterable {
        private LayoutInflater inflater;
        public TweetAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            // A null list counts as empty, so the adapter can be set before any load finishes.
            return tweets != null ? tweets.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return tweets.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id follows the row position, not the tweet, across
            // reloads.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TweetViewHolder holder;
            // A new row is inflated and its child views are cached in a TweetViewHolder stored as
            // the tag; a reused row gets its holder back from that tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.social_item, parent, false);
                holder = new TweetViewHolder();
                holder.screenName = (TextView) convertView.findViewById(R.id.social_screenname);
                holder.timestamp = (TextView) convertView.findViewById(R.id.social_timestamp);
                holder.text = (TextView) convertView.findViewById(R.id.social_text);
                holder.avatar = (ImageView) convertView.findViewById(R.id.social_avatar);
                holder.photo = (ImageView) convertView.findViewById(R.id.social_photo);
                convertView.setTag(holder);
            } else {
                holder = (TweetViewHolder) convertView.getTag();
            }
            Tweet tweet = tweets.get(position);
            TwitterUser user = tweet.getUser();
            if (user != null) {
                holder.screenName.setText(user.getName());
                String imgUrl = user.getProfile_image_url();
                if (imgUrl != null) {
                    holder.avatar.setVisibility(View.VISIBLE);
                    // The avatar is loaded asynchronously into the row's ImageView by the
                    // Universal Image Loader singleton.
                    ImageLoader.getInstance().displayImage(user.getProfile_image_url(), holder.avatar);
                }
            }

            String txt = tweet.getText();
            // Tweet text is shown with "&amp;" decoded by fixAmpersands.
            if (txt != null) holder.text.setText(fixAmpersands(txt));

            // Only the first media entry is used. A null anywhere along the chain, or an empty
            // media list, lands in the catch, which hides the photo, so a recycled row does not
            // keep another tweet's image visible. The URL is stored as the tag for
            // imageClickListener.
            try {
                String mediaUrl = tweet.getEntities().getMedia().get(0).getMedia_url();
                ImageLoader.getInstance().displayImage(mediaUrl, holder.photo);
                holder.photo.setTag(mediaUrl);
                holder.photo.setVisibility(View.VISIBLE);
                holder.photo.setOnClickListener(imageClickListener);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                holder.photo.setVisibility(View.GONE);
            }
            try {
                // The created_at string is parsed with dateFormat and shown as a
                // TimeUtils.RelativeTime. On a parse failure the raw string and the stack trace
                // are printed, and the timestamp view is left unchanged.
                String created = tweet.getCreated_at();
                Date date = dateFormat.parse(created);
                if (date != null) {
                    TimeUtils.RelativeTime relTime = new TimeUtils.RelativeTime(date);
                    holder.timestamp.setText(relTime.toString());
                }else{
                    holder.timestamp.setText(tweet.getCreated_at());
                }
            } catch (ParseException ex) {
                System.out.println(tweet.getCreated_at());
                ex.printStackTrace();
            }

            return convertView;
        }

        @Override
        public Filter getFilter() {
            // No filtering is provided; getFilter returns null.
            return null;
        }

        class TweetViewHolder {
            TextView screenName, timestamp, text;
            ImageView avatar, photo;
        }
    }

    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Retries only when getEnabled() returns false and no refresh spinner is running. It
            // turns the spinner on before starting, so the new task sees wasRefreshing as true.
            if(!getEnabled()){
                if(!refreshLayout.isRefreshing()){
                    refreshLayout.setRefreshing(true);
                    (new RefreshTweetsTask()).execute();
                }
            }
        }
    };

    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v != null){
                if(v.getTag() != null){
                    if(HttpConnector.isNetworkAvailable(getActivity())){
                        Intent mediaIntent = new Intent();
                        mediaIntent.setAction(Intent.ACTION_VIEW);
                        mediaIntent.setDataAndType(Uri.parse(v.getTag().toString()),"image/*");
                        try {
                            startActivity(mediaIntent);
                        } catch (ActivityNotFoundException e) {
                            AppLog.debug(SocialFragment.class.getSimpleName(), "No activity found for handling this situation");
                        }
                    }
                }
            }
        }
    };

    /**
     * Reads only the cached tweets; the public loadCachedTweets starts it.
     */
    private class LoadCachedTweetsTask extends AsyncTask<Void,Void,List<Tweet>> {
        Context context;
        @Override
        protected List<Tweet> doInBackground(Void... voids) {
            return loadTweets(voids);
        }

        @Override
        protected void onPostExecute(List<Tweet> tweets) {
            deliverTweets(tweets);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread, so the application context is captured here
            // for use in doInBackground; the fragment must be attached at this point.
            context = getActivity().getApplicationContext();
            showLoading();
        }

        protected List<Tweet> loadTweets(Void... params) {
            List<Tweet> loadedTweets = new ArrayList<>();
            TweetProvider tweetProvider = TweetProvider.getInstance();
            // The read lock on the congress name spans opening the database, all reads and closing
            // it. Channel and tag tweets are concatenated, sorted by Tweet's natural ordering and
            // then reversed, giving descending order of that ordering.
            ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(congress.getCongress().getName()).readLock();
            readLock.lock();
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context,congress.getCongress().getName());
            SQLiteDatabase db = dbHelper.getDatabase();
            int congressId = congress.getCongressId();

            List<Tweet> channelTweets = tweetProvider.getCachedChannelTweets(context, congressId, db);
            List<Tweet> tagTweets = tweetProvider.getCachedTagTweets(context, congressId, db);

            if (channelTweets != null) loadedTweets.addAll(channelTweets);
            if (tagTweets != null) loadedTweets.addAll(tagTweets);

            Collections.sort(loadedTweets);
            Collections.reverse(loadedTweets);

            // metadata is written here on the background thread and read in deliverTweets after
            // the task completes.
            metadata = tweetProvider.getMetadataList(context, congressId, db);

            dbHelper.closeDatabase();
            readLock.unlock();

            return loadedTweets;
        }

        protected void deliverTweets(List<Tweet> tweets) {
            refreshLayout.setRefreshing(false);
            // Any non-null result, even an empty one, replaces the list; an empty or missing list
            // then falls through to the empty view.
            if (tweets != null) {
                SocialFragment.this.tweets = tweets;
                showList();
                adapter.notifyDataSetChanged();
            }
            if(SocialFragment.this.tweets == null || SocialFragment.this.tweets.size() == 0){
                showEmptyView();
            }
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                if (activity instanceof NewsSherlockFragmentActivity) {
                    if (metadata != null) ((NewsSherlockFragmentActivity)activity).setTwitterMetadata(metadata);
                }
            }

        }
    }

    /**
     * Gets tweets through TweetProvider's fetch methods; it is started by the swipe, the retry
     * tap, the first automatic refresh and refreshTweets.
     */
    private class RefreshTweetsTask extends AsyncTask<Void,Void,List<Tweet>> {
        Context context;
        boolean wasRefreshing = false;

        @Override
        protected List<Tweet> doInBackground(Void... voids) {
            return loadTweets(voids);
        }

        @Override
        protected void onPostExecute(List<Tweet> tweets) {
            deliverTweets(tweets);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before any work, so an onActivityCreated that runs during the task keeps the
            // loading state.
            refreshing = true;
            context = getActivity().getApplicationContext();
            // The progress bar is shown only when the refresh layout is not on screen; a visible
            // layout shows its own spinner instead.
            if(!refreshLayout.isShown()){
                showLoading();
            }
            // Records whether the swipe spinner was already running when the task began; this
            // value is passed as the last argument of both fetch calls.
            this.wasRefreshing = refreshLayout.isRefreshing();
        }

        protected List<Tweet> loadTweets(Void... params) {
            List<Tweet> loadedTweets = new ArrayList<>();
            TweetProvider tweetProvider = TweetProvider.getInstance();
            ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(congress.getCongress().getName()).readLock();
            readLock.lock();
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context, congress.getCongress().getName());
            SQLiteDatabase db = dbHelper.getDatabase();
            int congressId = congress.getCongressId();
            List<Tweet> channelTweets = tweetProvider.fetchChannelTweets(context, congressId, db, wasRefreshing);
            List<Tweet> tagTweets = tweetProvider.fetchTagTweets(context, congressId, db, wasRefreshing);

            // Empty results are skipped as well as null ones.
            if (channelTweets != null && channelTweets.size() > 0) loadedTweets.addAll(channelTweets);
            if (tagTweets != null && tagTweets.size() > 0) loadedTweets.addAll(tagTweets);

            Collections.sort(loadedTweets);
            Collections.reverse(loadedTweets);

            metadata = tweetProvider.getMetadataList(context, congressId, db);

            dbHelper.closeDatabase();
            readLock.unlock();

            return loadedTweets;
        }

        protected void deliverTweets(List<Tweet> tweets) {
            refreshLayout.setRefreshing(false);
            refreshing = false;
            // Unlike the cached load, an empty result keeps the previous tweets. A non-empty
            // result replaces the list, an empty one keeps showing an existing non-empty list, and
            // only when both are empty does the empty view appear.
            if (tweets != null && tweets.size() > 0) {
                SocialFragment.this.tweets = tweets;
                showList();
                adapter.notifyDataSetChanged();
            } else if (SocialFragment.this.tweets != null && SocialFragment.this.tweets.size() > 0) {
                showList();
            } else {
                showEmptyView();
            }
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                if (activity instanceof NewsSherlockFragmentActivity) {
                    if (metadata != null) ((NewsSherlockFragmentActivity) activity).setTwitterMetadata(metadata);
                }
            }
        }
    }

    /**
     * Each call creates and executes a new LoadCachedTweetsTask.
     */
    public void loadCachedTweets(){
        (new LoadCachedTweetsTask()).execute();
    }

    /**
     * Each call creates and executes a new RefreshTweetsTask, the same task the swipe gesture
     * starts.
     */
    public void refreshTweets() {
        (new RefreshTweetsTask()).execute();
    }
}
