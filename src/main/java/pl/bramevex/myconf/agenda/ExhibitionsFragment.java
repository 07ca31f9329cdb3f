/*
 * Shows the current congress's exhibitions, each with an upper-cased name, an HTML description and
 * images of its places, plus a venue-map button that appears only when the venue has plans. A
 * background thread reads the venue, its places and the exhibitions from the congress database
 * under that database's read lock. It then posts the list to a Handler on the main thread. The
 * worker writes event and hasPlans, and the handler reads them to set up the button. Loading
 * starts in onActivityCreated unless getEnabled() is true, and starts again on onResume while the
 * static reloadPending flag is set.
 */
package pl.bramevex.myconf.agenda;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.dialogs.VenuePlansDialog;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.AnimationHelper;
import pl.bramevex.myconf.common.CongressFragment;
import pl.bramevex.myconf.common.ImageLoader;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.info.EventInfo;
import pl.bramevex.myconf.exhibition.Exhibition;
import pl.bramevex.myconf.exhibition.ExhibitionQueries;
import pl.bramevex.myconf.venue.Place;
import pl.bramevex.myconf.venue.VenueProvider;

public class ExhibitionsFragment extends CongressFragment {

    private ArrayList<Exhibition> exhibitions;
    private EventInfo event;
    private ListView exhibitionsList;
    /**
     * Static, so it is shared by every instance. When it is set, the next onResume of an instance
     * whose getEnabled() is false starts a reload and clears the flag; while getEnabled() is true
     * the flag stays set.
     */
    public static boolean reloadPending = false;

    private ExhibitionAdapter adapter;
    private ProgressBar progressBar;

    /**
     * Code the worker thread puts in Message.what so handleMessage knows the exhibition list has
     * finished loading.
     */
    private final int loadedWhat = 1;

    /**
     * Set by the worker thread when the venue has at least one place. It is updated only when a
     * venue was found, which is why the handler also checks event before showing the button.
     */
    private boolean hasPlans;
    private Button venueMapButton;

    /**
     * Opens the venue plans dialog for the loaded venue. The handler attaches this listener only
     * when event is non-null, so event.getId() has a value here.
     */
    private View.OnClickListener mapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            VenuePlansDialog.newInstance(event.getId()).show(getFragmentManager(), "Dialog");
        }
    };

    /**
     * Runs off the main thread and returns early when the fragment is detached, because the
     * activity is needed as context for the helper and the queries. It holds the congress
     * database's read lock across every query, then releases it before handing the list to the
     * handler.
     */
    private Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

			ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(congress.getCongress().getName()).readLock();
			lock.lock();
			DatabaseHelper helper = DatabaseHelper.getInstance(activity,
					congress.getCongress().getName());
			SQLiteDatabase database = helper.getDatabase();
            int currentCongressId = congress.getCongress().getLocalId();

            // The venue is loaded first because its id is needed to find its places. A null venue
            // skips the places query and leaves hasPlans unchanged.
            event = VenueProvider.queryVenue(activity, currentCongressId, database);

            if(event != null) {
                ArrayList<Place> places = VenueProvider.queryPlaces(activity, event.getId(), database);
                hasPlans = places != null && places.size() > 0;
            }

            ArrayList<Exhibition> loaded = ExhibitionQueries.getExhibitions(activity, currentCongressId, database);
            // The database is closed and the lock released before posting, so the main thread
            // never waits on them.
            helper.closeDatabase();
            lock.unlock();

            // obtainMessage takes a pooled Message bound to this handler; the list travels in obj,
            // and the handler casts it back.
            Message message = handler.obtainMessage();
            message.what = loadedWhat;
            message.obj = loaded;
            handler.sendMessage(message);
        }
    };

    /**
     * Created while the fragment is built, so handleMessage runs on that thread and can touch
     * views. It sets the map button, swaps in the new list, notifies the adapter, and then
     * replaces the spinner with the list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case loadedWhat:
                    if (event != null && hasPlans) {
                        venueMapButton.setOnClickListener(mapClickListener);
                        venueMapButton.setVisibility(View.VISIBLE);
                    } else {
                        venueMapButton.setVisibility(View.GONE);
                    }
                    exhibitions = (ArrayList<Exhibition>) message.obj;
                    // The adapter is attached here rather than in onCreateView, so the list stays
                    // without data until the first load completes.
                    exhibitionsList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    exhibitionsList.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only inflates the layout and finds the views. Loading waits for onActivityCreated, because
     * the worker needs getActivity() and the handler needs these views to exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.exhibitions_view, container,
                false);
        exhibitionsList = (ListView) view
                .findViewById(R.id.exhibitionslist);
        progressBar = (ProgressBar) view
                .findViewById(R.id.exhibitions_progress_large);
        venueMapButton = (Button) view
                .findViewById(R.id.exhibition_venue_map_button);

        AnimationHelper.applyAnimation(exhibitionsList,
                1, 100);
        AnimationHelper.applyAnimation(progressBar, 2, 50);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);



        // When getEnabled() is true no load is started, and the views stay as the layout defines
        // them.
        if (getEnabled()) {
            return;
        }
        new Thread(loadTask).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, before any load can finish, so the handler finds it already set.
        adapter = new ExhibitionAdapter(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (reloadPending == true) {
            if (!getEnabled()) {
                new Thread(loadTask).start();
                reloadPending = false;
            }

        }

    }

    /**
     * Reads the outer exhibitions field directly, so its rows change only after the handler
     * replaces that field and calls notifyDataSetChanged.
     */
    private class ExhibitionAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;

        int itemHeightPx;
        float itemHeight;
        float density;

        public ExhibitionAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);

            this.density = this.context.getResources().getDisplayMetrics().density;
            itemHeight = 200f;
            // A fixed 200dp image height converted to pixels: density 2.0 gives round(200 * 2.0) =
            // 400 px, and density 1.5 gives 300 px.
            itemHeightPx = Math.round(itemHeight * density);
        }

        @Override
        public int getCount() {
            // Before the first load finishes the list is null, and returning 0 keeps the list
            // empty.
            if (exhibitions == null) {
                return 0;
            }
            return exhibitions.size();
        }

        @Override
        public Object getItem(int position) {
            return exhibitions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so a new row is inflated only when no old one is offered.
            if (convertView == null) {
                convertView = this.inflater.inflate(
                        R.layout.exhibition_descr_list_elem, parent, false);
            }

            TextView name = (TextView) convertView
                    .findViewById(R.id.exhibition_name);
            TextView description = (TextView) convertView
                    .findViewById(R.id.exhibition_descr);
            LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.exhibition_linearlayout);

            Exhibition exhibition = exhibitions.get(position);
            // The name and the description are set only when present. Markup in the description is
            // rendered as styled text.
            if (exhibition.getName() != null) {
                name.setText(exhibition.getName().toUpperCase());
            }

            if (exhibition.getDescription() != null) {
                description.setText(Html.fromHtml(exhibition.getDescription()));
            }

            // Cleared first because a recycled row still holds the image views of the exhibition
            // it last showed.
            linearLayout.removeAllViews();
            if(exhibition.getPlaces() != null) {
                for(int i = 0; i < exhibition.getPlaces().size(); i++) {
                    Drawable drawable = null;

                    // Only places whose image loads to a drawable get an ImageView. Each image is
                    // itemHeightPx tall and as wide as its content, and FIT_CENTER keeps its
                    // aspect ratio within that height.
                    if((drawable = ImageLoader.loadDrawable(exhibition.getPlaces().get(i).getImageLocation(), getActivity())) != null) {
                        ImageView imageView = new ImageView(getActivity());
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                itemHeightPx, Gravity.CENTER);
                        imageView.setLayoutParams(layoutParams);
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imageView.setImageDrawable(ImageLoader.loadDrawable(exhibition.getPlaces().get(i).getImageLocation(), getActivity()));
                        linearLayout.addView(imageView);
                    }

                }
            }

            return convertView;
        }
    }
}
