package pl.bramevex.myconf.agenda;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.CongressFragment;
import pl.bramevex.myconf.common.TimeUtils;
import pl.bramevex.myconf.congress2.NavigationDrawerQuery;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.gson.model.push.DetailedPushMessage;
import pl.bramevex.myconf.menu.DrawerHeader;
import pl.bramevex.myconf.push.PushHistory;

public class InboxFragment extends CongressFragment {

    private List<DetailedPushMessage> messages;
    private InboxAdapter adapter;
    private ListView messageList;
    private ProgressBar progressBar;
    private TextView emptyText;
    /**
     * Header title and icon of the congress, filled by the background task and used for every
     * row's sender name and avatar.
     */
    private DrawerHeader senderInfo;
    /**
     * Set to true in onActivityCreated whatever happens, so the task starts at most once per
     * instance. onViewCreated relies on it to restore visibility after the view is rebuilt.
     */
    private boolean loaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.inbox_list, container, false);
        messageList = (ListView) view.findViewById(R.id.pnotlist);
        // The adapter already exists here, because onCreate runs before onCreateView.
        messageList.setAdapter(adapter);

        progressBar = (ProgressBar) view.findViewById(R.id.pnot_particular_progress_large);
        emptyText = (TextView) view.findViewById(R.id.pnotempty);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Brings the list, the empty text and the progress bar into line with data from an earlier
        // load. On the first pass loaded is still false, so the layout defaults stay.
        if(loaded && messages != null && messages.size() > 0) {
            emptyText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            messageList.setVisibility(View.VISIBLE);
        } else if(loaded && (messages == null || messages.size() == 0)){
            progressBar.setVisibility(View.GONE);
            messageList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new InboxAdapter(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If getEnabled() is true on the first pass, the task never starts for this instance,
        // because loaded becomes true anyway.
        if(!loaded && !getEnabled()) {
            new LoadMessagesTask().execute();
        }
        loaded = true;
    }

    /**
     * Reads the outer messages field for its rows and the shared senderInfo for the sender name
     * and avatar.
     */
    private class InboxAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public InboxAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if(messages == null) return 0;
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the message object.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Each child lookup is done once per inflated row and cached in the row's tag, and
            // recycled rows reuse that holder.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.inbox_message, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView
                        .findViewById(R.id.inbox_text);
                holder.avatarView = (ImageView) convertView
                        .findViewById(R.id.inbox_avatar);
                holder.timeView = (TextView) convertView
                        .findViewById(R.id.inbox_timestamp);
                holder.titleView = (TextView) convertView
                        .findViewById(R.id.inbox_title);
                holder.screenNameView = (TextView) convertView
                        .findViewById(R.id.inbox_screenname);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            DetailedPushMessage message = messages.get(position);
            if(message != null) {
                // The timestamp becomes a Date formatted by TimeUtils.RelativeTime. When it is
                // missing, the time text is left as it was.
                if(message.getTimestamp() != null) {
                    TimeUtils.RelativeTime time = new TimeUtils.RelativeTime(new Date(message.getTimestamp()));
                    holder.timeView.setText(time.toString());
                }
                // A null or empty title falls back to the organiser string resource.
                holder.titleView.setText((message.getTitle() != null && message.getTitle().length() > 0) ?
                        message.getTitle() : parent.getContext().getString(R.string.inbox_message_from_organiser)
                );

                // An empty body both clears and hides the text view, so a recycled row does not
                // keep the previous message's text.
                if(message.getMessage() != null && !message.getMessage().isEmpty()) {
                    holder.textView.setText(message.getMessage());
                    holder.textView.setVisibility(View.VISIBLE);
                }
                else {
                    holder.textView.setText("");
                    holder.textView.setVisibility(View.GONE);
                }
            }

            if(senderInfo != null) {
                if(senderInfo.getTitle() != null) {
                    // Titles longer than 15 characters are cut: a 20-character title shows its
                    // first 15 characters plus "...", 18 characters in all.
                    if(senderInfo.getTitle().length() > 15) {
                        holder.screenNameView.setText(senderInfo.getTitle().substring(0, 15) + "...");
                    }
                    else {
                        holder.screenNameView.setText(senderInfo.getTitle());
                    }
                }

                // Without an icon, the bundled logo drawable is shown instead.
                if(senderInfo.getIcon() != null) {
                    holder.avatarView.setImageDrawable(senderInfo.getIcon());
                }
                else {
                    holder.avatarView.setImageDrawable(parent.getContext().getResources().getDrawable(R.drawable.c4me_logo_2_200_200));
                }
            }

            return convertView;
        }
    }

    /**
     * Holds a row's child views so getView skips findViewById on recycled rows.
     */
    static class ViewHolder {
        TextView titleView;
        TextView timeView;
        TextView textView;
        ImageView avatarView;
        TextView screenNameView;
    }

    /**
     * Returns null when detached, so onPostExecute shows the empty state.
     */
    private class LoadMessagesTask extends AsyncTask<Void, Void, List<DetailedPushMessage>> {
        @Override
        protected List<DetailedPushMessage> doInBackground(Void... arg0) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return null;
            }

            // Two ids are used: the app id keys the push history, and the local congress id keys
            // the header query.
            int appId = congress.getCongressId();
            int congressId = congress.getCongress().getLocalId();

            // The read lock on the congress database covers both the header query and the push
            // history read, and it is released after the database is closed.
            ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(congress.getCongress().getName()).readLock();
            lock.lock();
            DatabaseHelper helper = DatabaseHelper.getInstance(activity,
                    congress.getCongress().getName());
            SQLiteDatabase database = helper.getDatabase();
            senderInfo = NavigationDrawerQuery.queryNavigationCongress(activity, congressId, database);
            // Also assigns the fragment's field here, and showMessages assigns the same list again
            // on the main thread.
            messages = PushHistory.instance.getMessages(activity, appId);
            helper.closeDatabase();
            lock.unlock();

            return messages;
        }

        /**
         * Runs on the main thread before doInBackground, leaving only the spinner visible.
         */
        @Override
        protected void onPreExecute() {
            emptyText.setVisibility(View.GONE);
            messageList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(List<DetailedPushMessage> result) {
            showMessages(result);
        }

        /**
         * Stores the result on the fragment and ends with exactly one of the list, the empty text
         * and the progress bar visible. A null or zero-length list shows the empty text; otherwise
         * the adapter is refreshed and the list is shown.
         */
        protected void showMessages(List<DetailedPushMessage> messages) {
            InboxFragment.this.messages = messages;

            if (InboxFragment.this.messages == null
                    || InboxFragment.this.messages.size() == 0) {
                progressBar.setVisibility(View.GONE);
                messageList.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                return;
            }

            adapter.notifyDataSetChanged();
            emptyText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            messageList.setVisibility(View.VISIBLE);
            return;
        }
    }
}
