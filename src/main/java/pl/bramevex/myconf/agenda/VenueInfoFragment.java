/*
 * Shows the details of the current congress's venue: its title, formatted description, a maps link
 * and a button for floor plans, all read from the congress's local SQLite database. loadRunnable
 * runs on a background thread. It holds the congress's read lock while it queries the venue and
 * its places, stores the results in venueInfo and hasPlans, then sends a message to handler. The
 * handler fills the views on the UI thread, hides the progress bar and shows the scroll view. The
 * activity's surveysEnabled flag is saved and restored with instance state and decides whether the
 * plans dialog is reopened once loading finishes.
 */
package pl.bramevex.myconf.agenda;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.AnimationHelper;
import pl.bramevex.myconf.common.CongressFragment;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.common.ui.WebViewFormatted;
import pl.bramevex.myconf.venue.Place;
import pl.bramevex.myconf.venue.VenueProvider;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.info.EventInfo;
import pl.bramevex.myconf.dialogs.VenuePlansDialog;

public class VenueInfoFragment extends CongressFragment
{
    /**
     * Written by the loader thread and read by the handler only after its message arrives; stays
     * null when the database has no venue for this congress.
     */
    private EventInfo venueInfo;
    private RobotoTextView titleView;
    private WebViewFormatted descriptionView;
    private Button mapsButton;
    private Button plansButton;
    private ScrollView scrollView;
    private ProgressBar progressBar;

    /**
     * Declared final with a constant initializer, so it is a compile-time constant and can serve
     * as the case label in the handler's switch.
     */
    private final int messageWhat = 1;

    /**
     * Static, so one value is shared by every instance; onResume clears it after starting a
     * reload.
     */
    public static boolean reloadOnResume = false;

    /**
     * Starts false; the loader sets it true only when the venue has at least one place.
     */
    private boolean hasPlans;

    /**
     * Key used to look up an already shown plans dialog in the child fragment manager, so a second
     * copy is not added.
     */
    private String dialogTag = "VenueMapsFragment";
    private VenuePlansDialog mapDialog;

    public VenueInfoFragment()
    {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.new_venue_info_view, container, false);

        titleView = (RobotoTextView) view.findViewById(R.id.venue_info_title);
        descriptionView = (WebViewFormatted) view.findViewById(R.id.venue_info_description);
        mapsButton = (Button) view.findViewById(R.id.venue_info_maps);
        plansButton = (Button) view.findViewById(R.id.venue_info_plans);
        scrollView = (ScrollView) view.findViewById(R.id.venue_venue_scrollview);
        progressBar = (ProgressBar) view.findViewById(R.id.venue_venue_progress_large);

        AnimationHelper.applyAnimation(scrollView, 1, 100);
        AnimationHelper.applyAnimation(progressBar, 2, 50);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Loading starts only when getEnabled() returns false, and it runs off the UI thread
        // because it queries the database.
        if (!getEnabled())
            new Thread(loadRunnable).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The flag is restored only when a saved state holds the key, so on a fresh start the
        // activity's current value is left as it is.
        if(savedInstanceState != null && savedInstanceState.containsKey("isDialogOpened"))
        {
            ((MainActivity) getActivity()).surveysEnabled = savedInstanceState.getBoolean("isDialogOpened");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saving the activity's flag lets onCreate put it back after recreation, and the handler
        // then reopens the dialog when the reload finishes.
        outState.putBoolean("isDialogOpened", ((MainActivity) getActivity()).surveysEnabled);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Clearing the flag right after starting the thread means one request causes at most one
        // reload.
        if (reloadOnResume && !getEnabled())
        {
            new Thread(loadRunnable).start();
            reloadOnResume = false;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    private View.OnClickListener plansClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            FragmentManager manager = getChildFragmentManager();
            // After a configuration change the fragment manager may already hold the dialog;
            // reusing it keeps repeated taps from stacking dialogs.
            mapDialog = (VenuePlansDialog) manager.findFragmentByTag(dialogTag);
            if (mapDialog == null)
            {
                // venueInfo is non-null here, because this listener is attached only in the
                // handler's branch where venueInfo is non-null.
                mapDialog = VenuePlansDialog.newInstance(venueInfo.getId());
                mapDialog.show(manager, dialogTag);
            }

            // remember that the plans dialog is open so it can be restored
            ((MainActivity) getActivity()).surveysEnabled = true;
        }
    };

    private View.OnClickListener linkClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            try
            {
                String link = view.getTag().toString();
                if (!link.startsWith("http://") && !link.startsWith("https://"))
                    link = "http://" + link;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(intent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    private Runnable loadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            FragmentActivity activity = getActivity();
            // getActivity() returns null once the fragment is detached; then nothing is loaded and
            // no message is sent, so the progress bar stays.
            if (activity != null)
            {
                // The read lock comes from the lock keyed by congress name and is held from
                // opening the database until after it is closed.
                ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(congress.getCongress().getName()).readLock();
                lock.lock();
                DatabaseHelper helper = DatabaseHelper.getInstance(activity, congress.getCongress().getName());
                SQLiteDatabase db = helper.getDatabase();

                int congressId = congress.getCongress().getLocalId();

                // A null venue skips the place query, so hasPlans keeps its previous value.
                venueInfo = VenueProvider.queryVenue(activity, congressId, db);
                ArrayList<Place> venuePlaces;

                if (venueInfo != null)
                {
                    venuePlaces = VenueProvider.queryPlaces(activity, venueInfo.getId(), db);
                    if (venuePlaces != null && venuePlaces.size() > 0)
                        hasPlans = true;
                }

                helper.closeDatabase();
                lock.unlock();
                // Results reach the UI through the handler, because the views can only be changed
                // on the UI thread.
                Message msg = handler.obtainMessage();
                msg.what = messageWhat;
                handler.sendMessage(msg);
            }
        }
    };

    // created on the UI thread together with the fragment
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            switch (message.what)
            {
                case messageWhat:
                    if (venueInfo != null)
                    {
                        FragmentActivity activity = getActivity();
                        if(activity != null)
                        {
                            // When the flag is set, the dialog is reopened only after venueInfo is
                            // available, since newInstance needs its id.
                            if(((MainActivity) activity).surveysEnabled)
                            {
                                FragmentManager manager = getChildFragmentManager();
                                mapDialog = (VenuePlansDialog) manager.findFragmentByTag(dialogTag);
                                if (mapDialog == null)
                                {
                                    mapDialog = VenuePlansDialog.newInstance(venueInfo.getId());
                                    mapDialog.show(manager, dialogTag);
                                }
                            }
                        }
                        // The plans button becomes visible for any loaded venue but is enabled
                        // only when hasPlans is true.
                        plansButton.setOnClickListener(plansClickListener);
                        plansButton.setVisibility(View.VISIBLE);

                        if (venueInfo.getTitle() != null)
                        {
                            titleView.setText(venueInfo.getTitle());
                            titleView.setVisibility(View.VISIBLE);
                        }

                        if (venueInfo.getDescription() != null)
                        {
                            descriptionView.renderFormatted(venueInfo.getDescription());
                            descriptionView.setVisibility(View.VISIBLE);
                        }

                        if (venueInfo.getMapsLink() != null)
                        {
                            mapsButton.setOnClickListener(linkClickListener);
                            mapsButton.setTag(venueInfo.getMapsLink());
                            mapsButton.setVisibility(View.VISIBLE);
                            mapsButton.setEnabled(true);
                        }

                        if (hasPlans)
                            plansButton.setEnabled(true);
                    }

                    // These two steps run even when venueInfo is null, so the progress bar always
                    // gives way to the (possibly empty) content.
                    progressBar.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }
        }

    };
}
