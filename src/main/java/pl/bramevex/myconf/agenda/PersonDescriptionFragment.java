/*
 * Shows one person's details and the events and sessions linked to them, loading the data off the
 * main thread. onCreate reads the person id and an optional target container id from the
 * arguments. onCreateView binds the views and starts a thread running loadRunnable, which reads
 * the person, events and sessions from the congress database under that congress's read lock. The
 * thread then messages uiHandler, which fills the fields on the main thread, builds one button per
 * event and session, and swaps the progress bar for the scroll view. Clicking one of those buttons
 * places a detail fragment in the container held by containerId.
 */
package pl.bramevex.myconf.agenda;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.agenda.data.AgendaProvider;
import pl.bramevex.myconf.agenda.data.ConferenceInfo;
import pl.bramevex.myconf.agenda.data.DetailedEvent;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.AnimationHelper;
import pl.bramevex.myconf.common.CongressSimpleFragment;
import pl.bramevex.myconf.common.ImageLoader;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.navigation.FragmentHost;
import pl.bramevex.myconf.speakers.Person;
import pl.bramevex.myconf.speakers.SpeakerProvider;

/**
 * Fragment for Person
 */
public class PersonDescriptionFragment extends CongressSimpleFragment {
    /**
     * Person object for which this fragment is used
     */
    private Person description;
    /**
     * Container for things like photo, name, email...
     */
    private ScrollView scrollView;
    /**
     * Displays person photo
     */
    private ImageView photoView;
    /**
     * Displays person's name
     */
    private TextView nameView;
    /**
     * Displayes person's email
     */
    private Button emailButton;
    /**
     * Displays person's affiliation
     */
    private RobotoLightTextView affiliationView;
    /**
     * Displays person's link
     */
    private Button linkButton;
    /**
     * Label above events button container
     */
    private TextView eventsLabel;
    /**
     * Label above sessions button container
     */
    private TextView sessionsLabel;
    /**
     * Displayed while all containers are invisible
     */
    private ProgressBar progressBar;
    /**
     * Container for Buttons linking to events the person is scheduled for
     */
    private LinearLayout eventsContainer;
    /**
     * Container for Buttons linking to sessions the person is scheduled for
     */
    private LinearLayout sessionsContainer;
    /**
     * Id of the container in which detail fragments are placed.
     */
    private int containerId = R.id.speakers_detail_fragment;
    /**
     * Person id
     */
    private int contactInfoId;
    /**
     * Pattern for checking whether string is valid a email.
     */
    private final Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
            "\\@" +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
            "(" +
            "\\." +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
            ")+");
    /**
     * Default display mode.
     */
    private final int defaultMode = 1;
    /**
     * Filled by loadRunnable on its background thread and read by uiHandler after its message
     * arrives; null until then, and a null list skips its whole section of the screen.
     */
    private ArrayList<ConferenceInfo> events = null;
    private ArrayList<DetailedEvent> sessions = null;

    /**
     * Mail button on click listener.
     * Parses mail and either opens mail app chooser
     * or do nothing.
     */
    private View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String emailString = (String) v.getTag();
            if (emailPattern.matcher(emailString).matches()) {
                // ACTION_SEND with the address in EXTRA_EMAIL lets the user pick a mail app
                // through a chooser titled by the string resource.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailString});
                startActivity(Intent.createChooser(intent, getString(R.string.speaker_description_send_mail_intent_dialog)));
            }
        }
    };

    /**
     * Click listener for link button
     * It opens the url stored in the button's tag.
     */
    private View.OnClickListener linkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the link string stored by uiHandler; HttpConnector.openUrl receives it
            // together with the current activity.
            HttpConnector.openUrl(getActivity(), v.getTag().toString());
        }
    };

    /**
     * Click listener for events buttons
     * Opens detailed info page for event with clicked name.
     */
    private View.OnClickListener eventClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the event id stored when the button was built; the toString and parseInt
            // round trip expects it to print as a plain integer, otherwise parseInt throws
            // NumberFormatException.
            String tagString = v.getTag().toString();
            int eventId = Integer.parseInt(tagString);
            FragmentActivity activity = getActivity();
            // Only a FragmentHost activity can show the child; under any other activity the click
            // does nothing. The event fragment goes into containerId under the tag "Child".
            if (activity instanceof FragmentHost) {
                ((FragmentHost) activity).showFragment(containerId, EventDescriptionFragment.newInstance(eventId), 0, "Child");
            }
        }
    };

    /**
     * Click listener for sessions buttons
     * Opens detailed info for session with
     * clicked name.
     */
    private View.OnClickListener sessionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same id round trip as for events; the session fragment also receives containerId, so
            // its own detail fragments land in the same container.
            String tagString = v.getTag().toString();
            int sessionId = Integer.parseInt(tagString);
            FragmentActivity activity = getActivity();
            if (activity instanceof FragmentHost) {
                ((FragmentHost) activity).showFragment(containerId, SessionDescriptionFragment.newInstance(sessionId, containerId), 0, "Child");
            }
        }
    };

    /**
     * Loads person data from database.
     * After data is loaded the handler is sent
     * a message to update UI.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable runs on its own thread, so the fragment may already be detached; with
            // no activity it returns without posting, and the progress bar stays visible.
            Context context = getActivity();
            if (context == null) {
                return;
            }
            Context appContext = context.getApplicationContext();
            // The read lock is looked up by congress name and held across opening the database,
            // all three queries and closing it, so these reads do not overlap a holder of the
            // matching write lock.
            ReentrantReadWriteLock.ReadLock rl = DatabaseLocks.getLock(congress.getCongress().getName()).readLock();
            rl.lock();
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(appContext, congress.getCongress().getName());
            SQLiteDatabase db = dbHelper.getDatabase();
            // The three results go into fields rather than into the message; uiHandler reads them
            // once the message arrives.
            description = SpeakerProvider.getSpeaker(appContext, contactInfoId, db);
            events = AgendaProvider.getPersonEvents(appContext, contactInfoId, db);
            sessions = AgendaProvider.getPersonSessions(appContext, contactInfoId, db);

            // The database is closed before the lock is released, so the whole open and close pair
            // stays inside the locked section.
            dbHelper.closeDatabase();
            rl.unlock();

            // A what value of 1 is the only code uiHandler acts on; any other value is ignored.
            Message fragmentFilledMessage = uiHandler.obtainMessage();
            fragmentFilledMessage.what = 1;
            uiHandler.sendMessage(fragmentFilledMessage);
        }
    };

    /**
     * Handler fit for updating UI on main thread
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // With a null person nothing is shown: the progress bar stays up and the
                    // scroll view stays hidden.
                    if (description != null) {
                        // Names go through Html.fromHtml, so markup or entities stored in them
                        // render as formatted text; the name appears only when both parts are
                        // non-null.
                        if (description.getFirstName() != null && description.getLastName() != null) {
                            nameView.setText(Html.fromHtml(description.getFirstName() + " " + description.getLastName()));
                            nameView.setVisibility(View.VISIBLE);
                        }
                        // The email and link buttons are tagged with their string, given their
                        // listener and enabled only when the value is non-empty; otherwise they
                        // keep their layout state.
                        if (description.getEmail() != null && description.getEmail().length() > 0) {
                            emailButton.setTag(description.getEmail());
                            emailButton.setOnClickListener(emailClickListener);
                            emailButton.setVisibility(View.VISIBLE);
                            emailButton.setEnabled(true);
                        }
                        if (description.getPhone() != null && description.getPhone().length() > 0) {
                            // The phone value is what fills the affiliation view.
                            affiliationView.setText(Html.fromHtml(description.getPhone()));
                            affiliationView.setVisibility(View.VISIBLE);
                        }
                        if (description.getLink() != null && description.getLink().length() > 0) {
                            linkButton.setTag(description.getLink());
                            linkButton.setOnClickListener(linkClickListener);
                            linkButton.setVisibility(View.VISIBLE);
                            linkButton.setEnabled(true);
                        }
                        // Without a photo location the image view is removed from layout with GONE
                        // rather than left blank.
                        String photoLocation = description.getPhotoLocation();
                        if (photoLocation != null && photoLocation.length() > 0) {
                            Drawable img = ImageLoader.loadDrawable(photoLocation, getActivity());
                            photoView.setImageDrawable(img);
                        } else {
                            photoView.setVisibility(View.GONE);
                        }
                        // A non-null list shows its label even when it is empty; buttons are added
                        // in list order.
                        if (events != null) {
                            eventsLabel.setText(eventsLabel.getText().toString());
                            eventsLabel.setVisibility(View.VISIBLE);

                            // Fetched once before the loop. If the fragment is detached or the
                            // container is missing, the loop breaks on its first item, leaving the
                            // label visible with no buttons.
                            Context context = getActivity();

                            for (ConferenceInfo eventInfo : events) {
                                if (context != null && eventsContainer != null) {
                                    Button eventButton = new Button(context);
                                    eventButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    eventButton.setText(eventInfo.getTitle());
                                    eventButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bottom_bg_blue_selector));
                                    // This id tag is what eventClickListener parses back into an
                                    // int.
                                    eventButton.setTag(eventInfo.getId());
                                    eventButton.setTextColor(Color.WHITE);
                                    // On API 14 and later the button's text transformation is
                                    // cleared, so the title shows as stored rather than as
                                    // transformed by the button style.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                        eventButton.setTransformationMethod(null);
                                    }
                                    eventButton.setMinLines(2);
                                    eventButton.setPadding(5, 5, 5, 5);
                                    // The system view icon is drawn at the right end of the
                                    // button, at its intrinsic size.
                                    eventButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_view, 0);
                                    eventButton.setOnClickListener(eventClickListener);
                                    // Each button fills the container's width and leaves a 2-pixel
                                    // gap below it.
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    params.setMargins(0, 0, 0, 2);
                                    eventsContainer.addView(eventButton, params);
                                } else {
                                    break;
                                }
                            }
                        }
                        if (sessions != null) {
                            sessionsLabel.setText(sessionsLabel.getText().toString());
                            sessionsLabel.setVisibility(View.VISIBLE);

                            Context context = getActivity();
                            // Built the same way as the event buttons, but the text is the session
                            // name and the tag is the session id read by sessionClickListener.
                            for (DetailedEvent sessionInfo : sessions) {
                                if (context != null && sessionsContainer != null) {
                                    Button sessionButton = new Button(context);
                                    sessionButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    sessionButton.setText(sessionInfo.getName());
                                    sessionButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bottom_bg_blue_selector));
                                    sessionButton.setTag(sessionInfo.getId());
                                    sessionButton.setTextColor(Color.WHITE);
                                    sessionButton.setMinLines(2);
                                    sessionButton.setPadding(5, 5, 5, 5);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                        sessionButton.setTransformationMethod(null);
                                    }
                                    sessionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_view, 0);
                                    sessionButton.setOnClickListener(sessionClickListener);
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    params.setMargins(0, 0, 0, 2);
                                    sessionsContainer.addView(sessionButton, params);
                                } else {
                                    break;
                                }
                            }
                        }
                        // Reached only with a non-null person, so the content is revealed once
                        // every field and button is in place.
                        progressBar.setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Factory method for this fragment.
     */
    public static PersonDescriptionFragment newInstance(int contactInfoId, int containerId) {
        // A zero container id is left out of the arguments, so onCreate keeps the default speakers
        // detail container.
        PersonDescriptionFragment fragment = new PersonDescriptionFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("contact_info_id", contactInfoId);
        if (containerId != 0) {
            bundle.putInt("container", containerId);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.person_description_fragment, container, false);

        photoView = (ImageView) rootView.findViewById(R.id.speaker_description_photo);
        nameView = (TextView) rootView.findViewById(R.id.speaker_description_name);
        emailButton = (Button) rootView.findViewById(R.id.speaker_description_email);
        eventsLabel = (TextView) rootView.findViewById(R.id.speaker_description_events_label);
        sessionsLabel = (TextView) rootView.findViewById(R.id.person_description_sessions_label);
        affiliationView = (RobotoLightTextView) rootView.findViewById(R.id.speaker_description_aff);
        linkButton = (Button) rootView.findViewById(R.id.speaker_description_link);
        scrollView = (ScrollView) rootView.findViewById(R.id.speaker_description_scrollview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.speaker_description_progress_large);
        eventsContainer = (LinearLayout) rootView.findViewById(R.id.speaker_events_container);
        sessionsContainer = (LinearLayout) rootView.findViewById(R.id.person_sessions_container);

        AnimationHelper.applyAnimation(scrollView, 1, 200);
        AnimationHelper.applyAnimation(progressBar, 2, 50);

        // Loading starts every time the view is created, after all view fields are bound, because
        // uiHandler writes into them when the thread's message arrives.
        new Thread(loadRunnable).start();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments or keys leave contactInfoId at 0 and containerId at its default.
        Bundle extras = getArguments();
        if (extras != null) {
            if (!extras.isEmpty()) {
                if (extras.containsKey("contact_info_id")) {
                    contactInfoId = extras.getInt("contact_info_id");
                }
                if (extras.containsKey("container")) {
                    containerId = extras.getInt("container");
                }
            }
        }
    }

    @Override
    public void onResume() {
        // The host must be an AppCompatActivity with a support action bar; the title display is
        // switched on whenever this fragment resumes.
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

}
