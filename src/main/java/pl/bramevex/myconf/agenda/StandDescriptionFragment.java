/*
 * Shows one exhibition stand's details and lets the user cast a single vote for it. onCreate reads
 * the stand and exhibition ids from the fragment arguments and registers a vote broadcast
 * receiver. onCreateView inflates the layout and starts a background thread that loads the stand
 * under a per-congress database read lock and works out the vote status. That thread then messages
 * a main-thread handler, which fills in the name, description, extra info, persons, contact, logo
 * and a map with markers. Touching the rating bar opens a confirmation dialog, sometimes after
 * b2match account checks, and the returned broadcast starts a VoteTask that sends a checksummed
 * Base64 vote code to the servers and saves a successful vote in preferences.
 */
package pl.bramevex.myconf.agenda;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.activities.B2MatchAccountDialog;
import pl.bramevex.myconf.activities.MapRegionActivity;
import pl.bramevex.myconf.activities.QuestionDialog;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.AnimationHelper;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.CongressSimpleFragment;
import pl.bramevex.myconf.common.ImageLoader;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.common.ui.WebViewFormatted;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress3.Congress;
import pl.bramevex.myconf.contacts.AdditionalInfo;
import pl.bramevex.myconf.contacts.ContactInfo;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.exhibition.ExhibitionQueries;
import pl.bramevex.myconf.exhibits.stand.StandDataLoader;
import pl.bramevex.myconf.exhibits.stand.StandDetails;
import pl.bramevex.myconf.exhibits.stand.StandPerson;
import pl.bramevex.myconf.exhibits.stand.shape.Circle;
import pl.bramevex.myconf.exhibits.stand.shape.Rectangle;
import pl.bramevex.myconf.exhibits.stand.shape.Region;

public class StandDescriptionFragment extends CongressSimpleFragment {

    /**
     * Created in onCreate; receiverRegistered makes registration happen once and lets onDestroy
     * unregister only what was registered.
     */
    private VoteReceiver receiver = null;
    private Boolean receiverRegistered = false;

    /**
     * Stays null when the arguments carry no exhibition_id; null hides the rating bar in
     * onCreateView and skips the vote check in the loader.
     */
    private Integer exhibitionId = null;

    private int standId;

    private TextView additionalInfoView;
    private TextView personsValue;
    private TextView personsLabel;
    private TextView contactLabel;
    private TextView contactValue;
    private ImageView logoView;
    private ImageView mapView;
    private TextView mapInfoView;
    private WebViewFormatted descriptionView;
    private RatingBar voteBar;
    private RobotoTextView nameView;
    private RelativeLayout nameContainer;

    private ScrollView scrollView;
    private ProgressBar progressBar;

    /**
     * Written by the loader thread before it sends its message, and read by the handler only after
     * that message arrives; the handler treats null as nothing to show.
     */
    private StandDetails stand;

    /**
     * Listens for the vote action that showVoteDialog hands to QuestionDialog as broadcast_intent,
     * and turns each matching broadcast into a network vote.
     */
    protected class VoteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals("pl.bramevex.myconf.standvote")) {

                // A b2match_id extra selects the three-argument form, because VoteTask reads any
                // third parameter as the b2match id and adds it to the vote code.
                if(intent.hasExtra("b2match_id")) {

                    new VoteTask().execute(StandDescriptionFragment.this.standId, StandDescriptionFragment.this.exhibitionId, intent.getStringExtra("b2match_id"));
                }
                else {

                    new VoteTask().execute(StandDescriptionFragment.this.standId, StandDescriptionFragment.this.exhibitionId);
                }
            }
        }
    }

    /**
     * NON_VOTED is the start value; the loader changes it only when a saved vote exists for this
     * exhibition. voteStatusPending stays true unless the exhibition is votable, and true makes
     * the handler hide the rating bar.
     */
    private VoteState voteState = VoteState.NON_VOTED;
    private boolean voteStatusPending = true;

    /**
     * Unscaled marker positions filled in by drawPointer and handed to MapRegionActivity when the
     * map is tapped; null means no markers were computed.
     */
    private ArrayList<Point> regionPoints = null;

    /**
     * Parameters are stand id, exhibition id and an optional b2match id. The result is null when
     * the exhibition is not votable, true only when a server answers exactly "ok", and false
     * otherwise, including after any exception.
     */
    private class VoteTask extends AsyncTask<Object, Object, Boolean> {

        private String b2matchId = null;
        private int standId;
        private int exhibitionId;
        /**
         * Read when the task is constructed on the main thread, before doInBackground; it becomes
         * the first field of the vote code and the key under which a successful vote is saved.
         */
        private int accountId = StandDescriptionFragment.this.congress.getCongressId();
        // the vote is answered and saved after the user may have left the stand page
        private Context context = getActivity().getApplicationContext();

        /**
         * Joins a 14-digit checksummed number with the account, exhibition, stand and optional
         * b2match ids, then Base64-encodes the text; returns null when any step fails.
         */
        private String buildVoteCode(int accountId, int exhibitionId, int standId, String b2matchId) {

            String voteCode = null;

            try {

                // The remainder keeps the value within 0 to 9999999999, at most ten digits, which
                // is the range buildVoteNumber pads and weighs.
                long randNumber = Math.abs(new Random().nextLong()) % 10000000000L;
                String voteCodeBase = buildVoteNumber(randNumber);
                String voteCodeString;

                if(voteCodeBase != null) {

                    if(b2matchId != null) {

                        // Example: base "00000000420020", account 5, exhibition 3, stand 17,
                        // b2match id "u9" gives "00000000420020,5;3;17;u9" before encoding.
                        voteCodeString = voteCodeBase +
                            "," + accountId + ";" + exhibitionId + ";" + standId + ";" + b2matchId;
                    }
                    else {

                        voteCodeString = voteCodeBase +
                                "," + accountId + ";" + exhibitionId + ";" + standId;
                    }

                    // URL_SAFE avoids characters that would clash in the query string built in
                    // doInBackground, and NO_WRAP keeps line breaks out of the code.
                    voteCode = Base64.encodeToString(voteCodeString.getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
                }
            }
            catch(Exception e) {}

            return voteCode;
        }

        /**
         * Returns the number zero-padded to ten digits followed by a four-digit weighted digit
         * sum, or null if formatting fails.
         */
        private String buildVoteNumber(long voteCode) {

            String outputNumber = null;
            long checkSum = 0;
            // The weights add up to 144, so the sum is at most 9 × 144 = 1296 and always fits in
            // the four checksum digits.
            int[] checkDigits = new int[] {93,7,12,9,4,2,5,3,1,8};
            long workNumber = voteCode;

            try {

                int divNumber = 9;

                // Ten passes with i = 1, 10, … 10^9 read the digits from least significant
                // upwards; each digit takes its weight from the end of the array backwards.
                for(long i = 1; i < 10000000000L; i *= 10) {

                    checkSum += (workNumber / i) % 10 * (checkDigits[divNumber--]);
                }

                // Example: 42 gives 2 × 8 + 4 × 1 = 20, so the result is "0000000042" + "0020" =
                // "00000000420020".
                outputNumber = String.format("%1$010d%2$04d", voteCode, checkSum);
            }
            catch(Exception e) {
                }

            return outputNumber;
        }

        protected Boolean doInBackground(Object... params) {

            try {

                // The parameters arrive boxed as Integer from the receiver; the casts unbox them.
                standId = (int)params[0];
                exhibitionId = (int)params[1];

                String voteCode;

                if(params.length > 2) {

                    b2matchId = params[2].toString();

                    voteCode = buildVoteCode(accountId, exhibitionId, standId, b2matchId);
                }
                else {

                    voteCode = buildVoteCode(accountId, exhibitionId, standId, null);
                }

                if(voteCode != null) {

                    String parameters = "?vote=" + voteCode;

                    // Checked after the code is built but before any network call; returning null
                    // makes onVoteResult hide the rating bar instead of reporting an invalid vote.
                    if(ExhibitionQueries.isVotableExhibition(exhibitionId, congress, context) == false) {

                        return null;
                    }

                    // Only the path and query are given; HttpConnector gets the server list from
                    // resources, and only the exact reply "ok" counts as an accepted vote.
                    String result = HttpConnector.getContentFromAnyUrl("/standvote/resources/vote" + parameters,
                            context.getResources().getStringArray(R.array.master_servers),
                            null);

                    if(result != null && result.equals("ok")) {

                        return true;
                    }
                }
            }
            catch(Exception e) {}

            return false;
        }

        protected void onPostExecute(Boolean result) {

            onVoteResult(result);
        }

        /**
         * Runs on the main thread and updates the rating bar and voteState to match the server
         * answer, giving the user a toast for each of the three outcomes.
         */
        protected void onVoteResult(Boolean result) {

            if(result == null) {

                voteBar.setVisibility(View.GONE);

                Toast.makeText(context, context.getString(R.string.exhibition_voting_not_available), Toast.LENGTH_SHORT).show();
            }
            else if(result) {

                // vote only for this
                voteState = VoteState.VOTED_THIS;
                voteBar.setRating(1);
                voteBar.setIsIndicator(true);
                voteBar.setEnabled(false);

                // Saving the stand under account and exhibition is what lets the loader later tell
                // VOTED_THIS from VOTED_OTHER.
                CongressPrefs.saveStandVote(context, accountId, exhibitionId, standId);

                Toast.makeText(context, context.getString(R.string.exhibition_thank_you_for_your_vote), Toast.LENGTH_SHORT).show();
            }
            else {

                // A rejected or failed vote puts the bar back into an active, empty state so the
                // user can try again.
                voteState = VoteState.NON_VOTED;
                voteBar.setRating(0);
                voteBar.setIsIndicator(false);
                voteBar.setEnabled(true);

                Toast.makeText(context, context.getString(R.string.exhibition_invalid_vote), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * VOTED_OTHER means the saved vote for this exhibition names another stand; the bar then shows
     * zero stars and stays locked.
     */
    public enum VoteState { VOTED_THIS, VOTED_OTHER, NON_VOTED }

    /**
     * Message code the loader sends to the handler when loading ends.
     */
    private static final int initialMode = 1;

    private Handler handler;

    private Runnable loadRunnable;

    /**
     * Builds both the loader and the handler here, so they exist before onCreateView starts the
     * thread that uses them.
     */
    public StandDescriptionFragment() {

        super();

        // Does the database and preference work off the main thread, then passes control to the
        // handler; it does nothing when the fragment is no longer attached to an activity.
        this.loadRunnable = new Runnable() {

            @Override
            public void run() {

                Activity activity = getActivity();

                if(activity != null) {

                    Context appContext = activity.getApplicationContext();

                    String congressName = congress.getCongress().getName();

                    // The lock is shared by congress name, so this read lock lets other readers in
                    // but waits while a writer holds the write lock on the same database.
                    ReentrantReadWriteLock databaseLock = DatabaseLocks.getLock(congressName);
                    ReentrantReadWriteLock.ReadLock databaseReadLock = databaseLock.readLock();

                    databaseReadLock.lock();

                    DatabaseHelper dbHelper = DatabaseHelper.getInstance(appContext, congressName);

                    try {

                        SQLiteDatabase database = dbHelper.getDatabase();

                        stand = StandDataLoader.loadStand(standId, appContext, database);

                        // Vote status is only worked out for votable exhibitions; otherwise
                        // voteStatusPending stays true and the bar is hidden later.
                        if(exhibitionId != null && ExhibitionQueries.isVotableExhibition(exhibitionId, congress, getActivity())) {

                            // check vote status
                            voteStatusPending = false;

                            Integer lastVote =
                                    CongressPrefs.loadStandVote(appContext, congress.getCongressId(), exhibitionId);

                            if (lastVote != null) {

                                // standId is a primitive int, so the saved Integer is unboxed and
                                // compared by value.
                                if (lastVote == standId) {

                                    voteState = VoteState.VOTED_THIS;
                                } else {

                                    voteState = VoteState.VOTED_OTHER;
                                }
                            }
                        }
                    }
                    finally {

                        // Runs even when loading throws, so the helper is always closed and the
                        // read lock always released; closing comes first, while the lock is still
                        // held.
                        dbHelper.close();

                        databaseReadLock.unlock();
                    }

                    // The handler, not this thread, touches the views, since the views may only be
                    // changed on the thread the handler is bound to.
                    Message message = handler.obtainMessage();
                    message.what = initialMode;
                    handler.sendMessage(message);
                }
            }
        };

        // Created without a Looper, so it is bound to the looper of the thread that constructs the
        // fragment.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                switch(msg.what) {
                    case initialMode:
                        if(StandDescriptionFragment.this.stand != null) {

                            // Pending status means the exhibition is not votable or there is none,
                            // so the bar is hidden.
                            if(voteStatusPending == false) {

                                switch(voteState) {

                                    case VOTED_THIS:
                                        voteBar.setRating(1);
                                        voteBar.setIsIndicator(true);
                                        voteBar.setEnabled(false);
                                        break;
                                    case VOTED_OTHER:
                                        voteBar.setRating(0);
                                        voteBar.setIsIndicator(true);
                                        voteBar.setEnabled(false);
                                        break;
                                    case NON_VOTED:
                                        // add click listener to dialog question
                                        voteBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

                                            @Override
                                            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                                                // setRating calls made by the code also fire this
                                                // listener; checking fromUser keeps those calls from
                                                // opening the dialog again.
                                                if(fromUser == true) {

                                                    Activity activity = getActivity();

                                                    if(activity != null) {

                                                        final Congress mainCongress = StandDescriptionFragment.this.congress.getCongress();

                                                        // Only the exact string "true" under "b2match" sends
                                                        // the vote through the b2match account checks.
                                                        if(mainCongress.getParams() != null &&
                                                                mainCongress.getParams().containsKey("b2match") &&
                                                                mainCongress.getParams().get("b2match").equals("true")) {

                                                            // exhibition is connected with b2match
                                                            if(CongressPrefs.hasMatchUser(activity, mainCongress.getName()) == false) {

                                                                // no user created in b2match

                                                                voteBar.setRating(0);

                                                                // Without a b2match user the vote is not sent; the
                                                                // user is sent to account creation instead, and the
                                                                // bar is reset first so no star stays set.
                                                                Intent intent = new Intent(activity, B2MatchAccountDialog.class);
                                                                intent.putExtra("cName", mainCongress.getName());
                                                                intent.putExtra("can_vote", true);
                                                                intent.putExtra("dialog_title", activity.getString(R.string.b2match_vote_case_dialog_title));
                                                                intent.putExtra(MainActivity.congressKeyExtra, StandDescriptionFragment.this.congress.getCongressId());
                                                                StandDescriptionFragment.this.startActivity(intent);

                                                                // The warning appears 1.5 seconds later, after the
                                                                // account dialog has had time to start.
                                                                handler.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {

                                                                        Toast.makeText(getActivity(), R.string.b2match_stand_vote_warn, Toast.LENGTH_LONG).show();
                                                                    }
                                                                }, 1500);
                                                            }
                                                            else {

                                                                // b2match user created

                                                                SharedPreferences prefs = CongressPrefs.getMatchPrefs(activity, mainCongress.getName());
                                                                // A missing user_id becomes null, so the dialog is
                                                                // then opened as for a vote without b2match.
                                                                String b2matchUserId = prefs.getString("user_id", null);

                                                                showVoteDialog(b2matchUserId);
                                                            }
                                                        }
                                                        else {
                                                            // normal exhibition, without b2match
                                                            showVoteDialog(null);
                                                        }
                                                    }
                                                }
                                            }
                                        });

                                        // Enabled only after the listener is attached, so the
                                        // first touch already reaches it.
                                        voteBar.setEnabled(true);
                                        voteBar.setRating(0);
                                        voteBar.setIsIndicator(false);
                                        break;
                                }
                            }
                            else {

                                voteBar.setVisibility(View.GONE);
                            }

                            nameContainer.setVisibility(View.VISIBLE);

                            if(StandDescriptionFragment.this.stand.getName() != null) {

                                String number = StandDescriptionFragment.this.stand.getStandNo();
                                // Example: stand number "A12" and name "Foo" show as "A12: Foo";
                                // an empty or null number shows just "Foo".
                                String namePrepend = number != null && number.length() > 0 ? number + ": " : "";
                                nameView.setText(namePrepend + StandDescriptionFragment.this.stand.getName());
                                nameView.setVisibility(View.VISIBLE);
                            }

                            String description = StandDescriptionFragment.this.stand.getDescription();

                            if(StandDescriptionFragment.isBlank(description) == false) {

                                descriptionView.renderFormatted(description);
                                descriptionView.setVisibility(View.VISIBLE);
                            }

                            // Builds one HTML block: a bold heading, then every non-empty name,
                            // description and link, each ending with a line break.
                            if(StandDescriptionFragment.this.stand.getInfos() != null) {

                                String additionalInfo = "<b>" + getString(R.string.stand_description_label_additional_info) + ":</b><br />";

                                for(AdditionalInfo info : StandDescriptionFragment.this.stand.getInfos()) {

                                    String key = info.getName();
                                    additionalInfo += (key.length() > 0 ? key + "<br />" : "");
                                    String value1 = info.getDescription();
                                    additionalInfo += (value1.length() > 0 ? value1 + "<br />" : "");
                                    String value2 = info.getLink();
                                    additionalInfo += (value2.length() > 0 ? value2 + "<br />" : "");
                                }

                                int brLength = "<br />".length();

                                // Strips the last "<br />"; example: heading, then one info with
                                // name "Hall" only, gives heading + "<br />Hall" with no trailing
                                // break.
                                String finalAdditionalInfo = additionalInfo.substring(0, additionalInfo.length() - brLength);
                                additionalInfoView.setText(Html.fromHtml(finalAdditionalInfo));
                                additionalInfoView.setVisibility(View.VISIBLE);
                            }

                            if(StandDescriptionFragment.this.stand.getPersons() != null) {

                                personsLabel.setVisibility(View.VISIBLE);
                                // Upper-cases whatever label text the layout already holds.
                                personsLabel.setText(personsLabel.getText().toString().toUpperCase());

                                String standPersons = "";

                                for(StandPerson person : StandDescriptionFragment.this.stand.getPersons()) {

                                    String personName = person.getName() + " " + person.getFamilyName();

                                    // People whose first and family names are both blank are
                                    // skipped; example: "Ann Lee" and "Bo Kim" join into "Ann Lee,
                                    // Bo Kim" once the trailing separator is cut.
                                    standPersons += (personName.trim().length() > 0 ? personName + ", " : "");
                                }

                                if(standPersons.endsWith(", ")) {

                                    standPersons = standPersons.substring(0, standPersons.length() - ", ".length());
                                }

                                personsValue.setText(Html.fromHtml(standPersons));
                                personsValue.setVisibility(View.VISIBLE);
                            }

                            ContactInfo contact = StandDescriptionFragment.this.stand.getContact();

                            if(contact != null) {
                                contactLabel.setVisibility(View.VISIBLE);

                                String contactInfo = "";

                                // Name, e-mail and phone each get their own line only when
                                // non-empty; the link is added last with no break after it.
                                String contactName = contact.getName() + " " + contact.getFamilyName();
                                contactInfo += (contactName.trim().length() > 0 ? contactName + "<br />" : "");
                                String contactMail = contact.getEmail();
                                contactInfo += (contactMail.length() > 0 ? contactMail + "<br />" : "");
                                String contactPhone = contact.getPhone();
                                contactInfo += (contactPhone.length() > 0 ? contactPhone + "<br />" : "");
                                String contactSkype = contact.getLink();
                                contactInfo += contactSkype;

                                contactValue.setText(Html.fromHtml(contactInfo));
                                contactValue.setVisibility(View.VISIBLE);
                            }

                            String logoPath = StandDescriptionFragment.this.stand.getLogoLocation();
                            Drawable logo = ImageLoader.loadDrawable(logoPath, getActivity());

                            if(logo != null) {

                                logoView.setImageDrawable(logo);
                                logoView.setVisibility(View.VISIBLE);
                            }
                            else {

                                logoView.setVisibility(View.GONE);
                            }

                            String worldMapPath = StandDescriptionFragment.this.stand.getMapLocation();
                            // The map section and its click handler appear only when the map
                            // bitmap loads; without it the map stays hidden.
                            Bitmap mapBitmap = ImageLoader.loadBitmap(worldMapPath, getActivity());

                            if(mapBitmap != null) {

                                Resources resources = getResources();
                                Drawable pointer = resources.getDrawable(R.drawable.pointer_big);

                                // Subtracted from each scaled position, which moves the marker
                                // bitmap's top-left corner 6 px left and 45 px up from the point.
                                Point pointerDimensions = new Point(6, 45);

                                if(StandDescriptionFragment.this.stand.getShape() != null) {

                                    View rootView = getView();
                                    // The map is scaled to the width of the fragment's root view,
                                    // or 0 when there is no view yet.
                                    int mapImageWidth = rootView != null ? rootView.getWidth() : 0;
                                    drawPointer(StandDescriptionFragment.this.mapView, mapBitmap, pointer, StandDescriptionFragment.this.stand.getShape(), pointerDimensions, mapImageWidth);
                                }

                                StandDescriptionFragment.this.mapView.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        // A tap does nothing without a map path, and starts
                                        // MapRegionActivity only when drawPointer has filled
                                        // regionPoints.
                                        if(StandDescriptionFragment.this.stand.getMapLocation() != null && StandDescriptionFragment.this.stand.getMapLocation().length() > 0) {

                                            try {

                                                Intent intent = new Intent(getActivity(), MapRegionActivity.class);

                                                if(StandDescriptionFragment.this.regionPoints != null) {

                                                    ArrayList<String> stringRegionPoints = new ArrayList<String>();

                                                    for(int i = 0; i < StandDescriptionFragment.this.regionPoints.size(); i++) {

                                                        // Each point travels as an "x,y" string in unscaled
                                                        // map coordinates, for example "400,300".
                                                        stringRegionPoints.add(StandDescriptionFragment.this.regionPoints.get(i).x + "," + StandDescriptionFragment.this.regionPoints.get(i).y);
                                                    }

                                                    intent.putStringArrayListExtra("regions", stringRegionPoints);
                                                    intent.putExtra("map_path", StandDescriptionFragment.this.stand.getMapLocation());
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                    startActivity(intent);
                                                }
                                            } catch(Exception e) {
                                                AppLog.info("StandDescriptionView", e.getMessage());
                                            }
                                        }
                                    }
                                });

                                StandDescriptionFragment.this.mapInfoView.setVisibility(View.VISIBLE);
                                StandDescriptionFragment.this.mapView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Runs whether or not the stand loaded, so the spinner never stays over
                        // the content once the message arrives.
                        progressBar.setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);

                        break;
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.new_stand_description_view, container, false);

        logoView = (ImageView)view.findViewById(R.id.new_stand_descripiton_logo);
        nameContainer = (RelativeLayout)view.findViewById(R.id.new_stand_description_name_cont);
        voteBar = (RatingBar)view.findViewById(R.id.new_stand_description_vote);

        // A fragment without an exhibition never shows the rating bar; the loader also skips the
        // vote check in that case.
        if(exhibitionId == null) {

            voteBar.setVisibility(View.GONE);
        }

        nameView = (RobotoTextView)view.findViewById(R.id.new_stand_description_name);
        descriptionView = (WebViewFormatted)view.findViewById(R.id.new_stand_description_description);
        additionalInfoView = (TextView)view.findViewById(R.id.new_stand_description_additional_info);
        personsValue = (TextView)view.findViewById(R.id.new_stand_persons_value);
        personsLabel = (TextView)view.findViewById(R.id.new_stand_persons_label);
        contactLabel = (TextView)view.findViewById(R.id.new_contact_persons_label);
        contactValue = (TextView)view.findViewById(R.id.new_contact_persons_value);
        mapView = (ImageView)view.findViewById(R.id.new_stand_description_map);
        mapInfoView = (TextView)view.findViewById(R.id.new_stand_description_map_info);

        this.scrollView = (ScrollView)view.findViewById(R.id.stand_description_scrollview);
        this.progressBar = (ProgressBar)view.findViewById(R.id.stand_description_progress_large);

        AnimationHelper.applyAnimation(scrollView, 1, 100);
        AnimationHelper.applyAnimation(progressBar, 2, 50);

        // A new loader thread starts each time the view is created; the views it needs are all
        // bound above before it can report back.
        Thread thread = new Thread(loadRunnable);
        thread.start();

        return view;
    }

    /**
     * Always stores both ids, so a fragment made here always has a non-null exhibitionId.
     */
    public static StandDescriptionFragment newInstance(int standId, int exhibitionId) {

        StandDescriptionFragment fragment = new StandDescriptionFragment();
        Bundle args = new Bundle();
        args.putInt("stand_id", standId);
        args.putInt("exhibition_id", exhibitionId);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        receiver = new VoteReceiver();

        if(!receiverRegistered) {

            // Registered with the app's broadcast permission, so only senders holding it reach the
            // receiver; it is bound to the activity and removed in onDestroy.
            getActivity().registerReceiver(receiver, new IntentFilter("pl.bramevex.myconf.standvote"), MainActivity.broadcastPermission, null);

            receiverRegistered = true;
        }

        // retrieve arguments
        Bundle args = getArguments();

        // Missing keys leave standId at 0 and exhibitionId at null.
        if(args != null && args.isEmpty() == false) {

            if(args.containsKey("stand_id")) {

                standId = args.getInt("stand_id");
            }

            if(args.containsKey("exhibition_id")) {

                exhibitionId = args.getInt("exhibition_id");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(receiverRegistered) {

            // Unregisters from the activity it was registered with.
            getActivity().unregisterReceiver(receiver);

            receiverRegistered = false;
        }
    }

    /**
     * True for null, empty or whitespace-only text, which keeps the description view hidden.
     */
    private static boolean isBlank(String value) {

        return value == null || value.trim().equals("");
    }

    /**
     * Opens the yes/no vote dialog and tells it which action to broadcast back; any exception is
     * swallowed, so the vote simply does not start.
     */
    private void showVoteDialog(String b2matchId) {

        try {

            if(getActivity() != null) {

                // The star the user touched is cleared until the vote is confirmed and VoteTask
                // sets the final state.
                voteBar.setRating(0);

                Intent intent = new Intent(getActivity(), QuestionDialog.class);
                intent.putExtra("message", getString(R.string.stand_description_vote_info));
                intent.putExtra("ok_button", getString(R.string.stand_description_vote));
                intent.putExtra("cancel_button", getString(R.string.stand_description_votecancel));
                if (b2matchId != null) {

                    intent.putExtra("b2match_id", b2matchId);
                }
                intent.putExtra("broadcast_intent", "pl.bramevex.myconf.standvote");
                startActivity(intent);
            }
        }
        catch (Exception e) {}
    }

    /**
     * Scales the map to the given width, draws the marker at each circle centre or rectangle
     * position, records the unscaled points in regionPoints, and puts the result into the
     * ImageView.
     */
    private void drawPointer(ImageView mapView, Bitmap mapImage, Drawable pointerImage, Region region, Point offset, int width) {

        Paint paint;
        ArrayList<Point> pointers = null;

        // Example: a 1080 px view and a 2160 px map give 0.5, so a centre at (400, 300) draws the
        // marker at (200 − 6, 150 − 45) = (194, 105).
        float resizeRatio = (float)width / (float)mapImage.getWidth();

        int scaledWidth = (int)(mapImage.getWidth() * resizeRatio);
        int scaledHeight = (int)(mapImage.getHeight() * resizeRatio);

        int pointerWidth = pointerImage.getIntrinsicWidth();
        int pointerHeight = pointerImage.getIntrinsicHeight();

        // Other shape types, or null lists, leave pointers null, so the map is drawn without
        // markers and regionPoints keeps its earlier value.
        if(region.getShapeType() == Region.ShapeType.CIRCLE) {

            if(region.getCircles() != null) {

                ArrayList<Point> points = new ArrayList<Point>();
                this.regionPoints = new ArrayList<Point>();

                for(Circle circle : region.getCircles()) {

                    Point center = circle.getCenter();
                    points.add(new Point((int)(center.x * resizeRatio - offset.x), (int)(center.y * resizeRatio - offset.y)));
                    this.regionPoints.add(new Point(center.x, center.y));
                }

                pointers = points;
            }
        }
        else if(region.getShapeType() == Region.ShapeType.RECTANGLE ) {

            if(region.getRectangles() != null) {

                ArrayList<Point> points = new ArrayList<Point>();
                this.regionPoints = new ArrayList<Point>();

                for(Rectangle rectangle : region.getRectangles()) {

                    Point center = rectangle.getPosition();
                    points.add(new Point((int)(center.x * resizeRatio - offset.x), (int)(center.y * resizeRatio - offset.y)));
                    this.regionPoints.add(new Point(center.x, center.y));
                }

                pointers = points;
            }
        }

        // tries twice, e.g. when the scaled bitmap does not fit in memory
        int counter = 2;

        while(counter > 0) {

            if(counter < 2) {

                AppLog.debug("StandDescriptionFragment.putPointer", String.valueOf(counter));
            }

            try {

                Bitmap bitmap;

                // At ratio 1 createScaledBitmap can return the source bitmap itself, so a mutable
                // copy is made instead, since the canvas must draw onto a bitmap that can be
                // changed.
                if(resizeRatio == 1) {

                    bitmap = mapImage.copy(Bitmap.Config.RGB_565, true);
                }
                else {

                    bitmap = Bitmap.createScaledBitmap(mapImage, scaledWidth, scaledHeight, true);
                }

                Canvas canvas = new Canvas();
                canvas.setBitmap(bitmap);
                Bitmap shapeMarkerBitmap = ((BitmapDrawable)pointerImage).getBitmap();

                if(pointers != null) {

                    for(Point pointer : pointers) {

                        paint = new Paint();
                        canvas.drawBitmap(shapeMarkerBitmap, pointer.x, pointer.y, paint);
                    }
                }

                // The view height follows the scaled bitmap plus 10 px, so the map is not cropped.
                mapView.getLayoutParams().height = scaledHeight + 10;
                mapView.setImageBitmap(bitmap);

                // Leaves the loop after the first success, so the retry only happens after an
                // error.
                break;
            }
            catch(OutOfMemoryError e) {

            }
            catch(Exception e) {

                e.printStackTrace();
            }

            counter--;
        }
    }
}
