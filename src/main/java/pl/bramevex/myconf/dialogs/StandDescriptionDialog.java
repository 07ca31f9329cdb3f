/*
 * Shows one exhibition stand's details in a no-title dialog, filling only the sections for which
 * the stand has data. onCreate reads the stand and exhibition ids that newInstance put in the
 * arguments. onCreateView then inflates the views and starts a worker thread running loadRunnable.
 * Under the congress database read lock, the worker loads the StandDetails and the stored vote,
 * then sends message 1 to uiHandler. The handler builds the name, description, additional info,
 * persons, contact and logo, then swaps the progress bar for the scroll view. The fields
 * standData, voteStatus and canVote are written on the worker thread and read afterwards by the
 * handler.
 */
package pl.bramevex.myconf.dialogs;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.CongressDialogFragment;
import pl.bramevex.myconf.common.ImageLoader;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.contacts.AdditionalInfo;
import pl.bramevex.myconf.contacts.ContactInfo;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.exhibits.stand.StandDataLoader;
import pl.bramevex.myconf.exhibits.stand.StandDetails;
import pl.bramevex.myconf.exhibits.stand.StandPerson;

/**
 * This class is a fragment dialog which shows information about the stand it
 * is opened with.
 */
public class StandDescriptionDialog extends CongressDialogFragment {

	/** The vote status. */
	private VoteStatus voteStatus;

	/** The can vote. */
	private boolean canVote;

	/** The stand id. */
	private int standId;

	/** The logo image. */
	private ImageView logoImage;

	/** The name container. */
	private RelativeLayout nameContainer;

	/** The vote button. */
	private Button voteButton;

	/** The stand name. */
	private TextView nameView;

	/** The stand description. */
	private TextView descriptionView;

	/** The additional info about stand. */
	private TextView additionalInfoView;

	/** The stand persons label. */
	private TextView personsLabelView;

	/** The contact label. */
	private TextView contactLabelView;

	/** The stand persons. */
	private TextView personsValueView;

	/** The contact persons. */
	private TextView contactValueView;

	/** The scroll view. */
	private ScrollView scrollView;

	/** The progress bar. */
	private ProgressBar progressBar;

	/** The exhibition id. */
	private Integer exhibitionId = null;

	/** The stand data. */
	private StandDetails standData;

	/**
	 * The tap points.
	 */
	ArrayList<Point> tapPoints = null;

	/** Style for the dialog. */
	private final int styleNoTitle = DialogFragment.STYLE_NO_TITLE;

	/**
	 * Instantiates a new stand description dialog.
	 */
	public StandDescriptionDialog() {
		// Starting state, kept until loadRunnable finds that voting applies and reads a stored
		// vote.
		voteStatus = VoteStatus.NON_VOTED;
		canVote = true;
	}

	/**
	 * New instance.
	 * 
	 * @param standId
	 *          the stand id
	 * @param exhibitionId
	 *          the exhibition id
	 * @return the stand description dialog
	 */
	public static StandDescriptionDialog newInstance(int standId,
			int exhibitionId) {
		StandDescriptionDialog dialog = new StandDescriptionDialog();
		Bundle args = new Bundle();
		// Both ids are stored, or neither. For example, newInstance(5, 0) leaves the bundle empty,
		// so onCreate keeps standId at 0 and exhibitionId null, and loadRunnable then skips the
		// voting lookup.
		if (standId > 0 && exhibitionId > 0) {
			args.putInt("stand_id", standId);
			args.putInt("exhibition_id", exhibitionId);
		}
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.new_stand_dialog_description_view, container, false);
		logoImage = (ImageView) rootView
				.findViewById(R.id.new_stand_descripiton_logo);
		nameContainer = (RelativeLayout) rootView
				.findViewById(R.id.new_stand_description_name_cont);
		voteButton = (Button) rootView.findViewById(R.id.new_stand_description_vote);
		// The vote button starts hidden, whatever the layout declares.
		voteButton.setVisibility(View.GONE);
		nameView = (TextView) rootView.findViewById(R.id.new_stand_description_name);
		descriptionView = (TextView) rootView
				.findViewById(R.id.new_stand_description_description);
		additionalInfoView = (TextView) rootView
				.findViewById(R.id.new_stand_description_additional_info);
		personsValueView = (TextView) rootView
				.findViewById(R.id.new_stand_persons_value);
		personsLabelView = (TextView) rootView
				.findViewById(R.id.new_stand_persons_label);
		contactLabelView = (TextView) rootView
				.findViewById(R.id.new_contact_persons_label);
		contactValueView = (TextView) rootView
				.findViewById(R.id.new_contact_persons_value);
		scrollView = (ScrollView) rootView
				.findViewById(R.id.stand_description_scrollview);
		progressBar = (ProgressBar) rootView
				.findViewById(R.id.stand_description_progress_large);
		// The load starts only after every view field is assigned, because the handler writes into
		// them. It runs off the main thread because it queries the database.
		new Thread(loadRunnable).start();
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate, before the dialog itself is built, so the no-title style and custom
		// theme take effect.
		setStyle(styleNoTitle, R.style.Theme_CustomDialog);
		Bundle args = getArguments();
		// Each key is checked on its own. Because newInstance writes both keys or none, in
		// practice both are present or the bundle is empty.
		if (args != null && !args.isEmpty()) {
			if (args.containsKey("stand_id")) {
				standId = args.getInt("stand_id");
			}
			if (args.containsKey("exhibition_id")) {
				exhibitionId = args.getInt("exhibition_id");
			}
		}
	}

	/**
	 * Checks if is blank.
	 * 
	 * @param s
	 *          the string to check
	 * @return true, if is blank
	 */
	private static boolean isBlank(String s) {
		// Whitespace counts as blank, so "  " returns true, the same as null or "".
		return (s == null || s.trim().equals(""));
	}

	/**
	 * The handler.
	 */
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A message can arrive after the fragment is detached. With no activity, the handler
			// skips all view updates and the image loading that needs a context.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
				// Message 1 is the only value loadRunnable sends. Any other value falls through to
				// the default branch and does nothing.
				case 1:
					if (standData != null) {
						nameContainer.setVisibility(View.VISIBLE);
						if (standData.getName() != null) {
							// The stand number prefixes the name with a colon: "B4" and "Stand X"
							// give "B4: Stand X". A null or empty number shows just the name.
							String standNo = standData.getStandNo();
							if (standNo == null || standNo.length() <= 0) {
								standNo = "";
							} else {
								standNo += ": ";
							}
							nameView.setText(standNo + standData.getName());
							nameView.setVisibility(View.VISIBLE);
						}
						if (!isBlank(standData.getDescription())) {
							descriptionView.setText(Html.fromHtml(standData
									.getDescription()));
							descriptionView.setVisibility(View.VISIBLE);
						}
						if (standData.getInfos() != null) {
							// Builds HTML that starts with a bold heading. Each non-empty name,
							// description and link is followed by its own line break.
							String info = "<b>Additional info:</b><br />";
							for (AdditionalInfo details : standData.getInfos()) {
								String line = details.getName();
								info += line.length() > 0 ? line + "<br />" : "";
								line = details.getDescription();
								info += line.length() > 0 ? line + "<br />" : "";
								line = details.getLink();
								info += line.length() > 0 ? line + "<br />" : "";
							}
							// Every piece ends in "<br />", including the heading, so the last
							// break is always there to cut. With no non-empty entries, only the
							// bare heading remains.
							info = info.substring(0,
									info.length() - "<br />".length());
							additionalInfoView.setText(Html.fromHtml(info));
							additionalInfoView.setVisibility(View.VISIBLE);
						}
						if (standData.getPersons() != null) {
							personsLabelView.setVisibility(View.VISIBLE);
							String persons = "";
							for (StandPerson person : standData.getPersons()) {
								// Each person is "name familyName". An entry whose trimmed text is
								// empty is dropped; the rest are joined with ", ".
								String personString = person.getName() + " "
										+ person.getFamilyName();
								persons += personString.trim().length() > 0
										? personString + ", "
										: "";
							}
							// Trims the separator after the last person, so "A B, C D, " becomes
							// "A B, C D". If every entry was empty, the empty string stays as it
							// is.
							persons = persons.endsWith(", ")
									? persons.substring(0,
											persons.length() - ", ".length())
									: persons;
							personsValueView.setText(Html.fromHtml(persons));
							personsValueView.setVisibility(View.VISIBLE);
						}
						ContactInfo contact = standData.getContact();
						if (contact != null) {
							contactLabelView.setVisibility(View.VISIBLE);
							String contactString = "";
							// Null name parts become empty strings. A missing name then leaves
							// only a space, which the trim check below rejects.
							String personString = (contact.getName() != null ? contact.getName() : "") + " "
									+ (contact.getFamilyName() != null ? contact.getFamilyName() : "");
							contactString += personString.trim().length() > 0
									? personString + "<br />"
									: "";
							String link = contact.getLink();
							contactString += link != null && link.length() > 0
									? link + "<br />"
									: "";
							String phone = contact.getPhone();
							contactString += phone != null && phone.length() > 0
									? phone + "<br />"
									: "";
							String email = contact.getEmail();
							// The email is appended without a break, so when present it ends the
							// text with no trailing line break.
							contactString += email != null ? email : "";
							contactValueView
									.setText(Html.fromHtml(contactString));
							contactValueView.setVisibility(View.VISIBLE);
						}
						// The logo is loaded on the handler's thread. A null result leaves the
						// logo view hidden.
						Drawable logo = ImageLoader
								.loadDrawable(standData.getLogoLocation(), getActivity());
						if (logo != null) {
							logoImage.setImageDrawable(logo);
							logoImage.setVisibility(View.VISIBLE);
						}
					}
					// Runs even when standData is null, so the progress bar is always replaced.
					// The scroll view then shows only the sections made visible above.
					progressBar.setVisibility(View.GONE);
					scrollView.setVisibility(View.VISIBLE);
					break;
				default :
					break;
			}
		}
	};

	/**
	 * The load runnable.
	 */
	private Runnable loadRunnable = new Runnable() {

		@Override
		public void run() {
			// If the fragment is already detached, the worker returns before any database work and
			// never posts a message.
			if (getActivity() == null) {
				return;
			}

			// acquire read lock
			ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks
					.getLock(congress.getCongress().getName())
					.readLock();
			// The lock is per congress name. It is held across opening the database, both queries
			// and closing, so nothing holding that congress's write lock runs alongside this read.
			// It is released only after closeDatabase.
			readLock.lock();
			DatabaseHelper dbInstance = DatabaseHelper.getInstance(
					getActivity(),
					congress.getCongress().getName());
			SQLiteDatabase dbReadable = dbInstance.getDatabase();
			FragmentActivity activity = getActivity();
			standData = StandDataLoader
					.loadStand(standId,
							activity,
							dbReadable);
			// Voting state is looked up only with an exhibition id and when isVotingAllowed
			// returns true. In that case canVote becomes false, and the stored vote decides the
			// status.
			if (exhibitionId != null
					&& StandDataLoader.isVotingAllowed(exhibitionId,
									activity,
									dbReadable)) {
				canVote = false;
				Integer votedStand = CongressPrefs
						.loadStandVote(activity,
								congress.getCongressId(),
								exhibitionId);
				if (votedStand != null) {
					// The stored Integer is unboxed and compared by value. A match gives
					// VOTED_THIS, any other id gives VOTED_OTHER, and a null stored vote leaves
					// NON_VOTED.
					if (votedStand == standId)
						voteStatus = VoteStatus.VOTED_THIS;
					else
						voteStatus = VoteStatus.VOTED_OTHER;
				}
			}
			dbInstance.closeDatabase();
			//release read lock
			readLock.unlock();
			// The message is sent only after the lock is released, so the view updates run on the
			// handler's thread without holding the database lock.
			Message message = uiHandler.obtainMessage();
			message.what = 1;
			uiHandler.sendMessage(message);
		}
	};

	/**
	 * Dialog states for voting.
	 */
	public enum VoteStatus {
		
		/** The voted this. */
		VOTED_THIS, 
 /** The voted other. */
 VOTED_OTHER, 
 /** The non voted. */
 NON_VOTED
	}

}
