/*
 * Shows the details of one sponsoring institution, identified by an id in the fragment arguments.
 * onCreate reads the id and an optional fallback name. onCreateView binds the views and starts a
 * background thread that reads the institution from the congress database under that congress's
 * read lock. The thread then posts a message to a Handler, which fills the views on the main
 * thread. Each section (long name, description, web link, additional info, contact, logo) is made
 * visible only when it has content, and an id of zero instead asks the host activity to show a
 * placeholder in the detail pane.
 */
package pl.bramevex.myconf.agenda;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.navigation.FragmentHost;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.AnimationHelper;
import pl.bramevex.myconf.common.CongressSimpleFragment;
import pl.bramevex.myconf.common.ImageLoader;
import pl.bramevex.myconf.common.ui.WebViewFormatted;
import pl.bramevex.myconf.contacts.AdditionalInfo;
import pl.bramevex.myconf.contacts.ContactInfo;
import pl.bramevex.myconf.contacts.Institution;
import pl.bramevex.myconf.contacts.InstitutionProvider;
import pl.bramevex.myconf.database.DatabaseHelper;

public class SponsorDescriptionFragment extends CongressSimpleFragment {

	/**
	 * Zero means no sponsor was given: onCreate stores 0 when the key is absent, and loadRunnable
	 * then sends MSG_NO_SPONSOR.
	 */
	private int sponsorId;
	/**
	 * Fallback title, used only when the loaded institution has no long name.
	 */
	private String sponsorName;
	
	/**
	 * Written by the loader thread before it sends MSG_SPONSOR_LOADED and read by the handler
	 * afterwards; if it is null the handler shows an empty page.
	 */
	private Institution sponsor;
	
	private ImageView logoView;
	private TextView logoLabel;
	private TextView longNameView;
	private WebViewFormatted descriptionView;
	private Button webpageButton;
	private TextView additionalInfoView;
	private TextView contactInfoView;
	private ProgressBar progressBar;
	private ScrollView mainView;
	
	/**
	 * Message codes shared by loadRunnable and handler.
	 */
	final private int MSG_SPONSOR_LOADED = 1;
	final private int MSG_NO_SPONSOR = 2;
	
	/**
	 * A null id or name leaves that key out of the bundle, so newInstance(null, name) ends with
	 * sponsorId 0 and shows the placeholder.
	 */
	static SponsorDescriptionFragment newInstance(Integer sponsorId, String name) {
		SponsorDescriptionFragment sdf = new SponsorDescriptionFragment();
		
		Bundle bundle = new Bundle();
		if (sponsorId != null)
			bundle.putInt("sponsors_id", sponsorId);
		if (name != null)
			bundle.putString("sponsor_name", name);
		
		sdf.setArguments(bundle);
		return sdf;
	}
	
		
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceData) {
		
		View view = inflater.inflate(R.layout.sponsor_description_view_new, container, false);
		
		logoView = (ImageView)view.findViewById(R.id.sponsor_description_logo);
		logoLabel = (TextView)view.findViewById(R.id.sponsor_description_logo_label);
		longNameView = (TextView)view.findViewById(R.id.sponsor_description_longname);
		descriptionView = (WebViewFormatted)view.findViewById(R.id.sponsor_description);
		webpageButton = (Button)view.findViewById(R.id.sponsor_webpage_btn);
		additionalInfoView = (TextView)view.findViewById(R.id.sponsor_description_additional_info);
		contactInfoView = (TextView)view.findViewById(R.id.sponsor_contact_info);
		mainView = (ScrollView)view.findViewById(R.id.sponsor_description_mainview);
		progressBar = (ProgressBar)view.findViewById(R.id.sponsor_description_progress_large);
		
		AnimationHelper.applyAnimation(mainView, 1, 100);
		AnimationHelper.applyAnimation(progressBar, 2, 50);
		
		// Loading starts only after every view field is assigned, because the handler writes to
		// them once the thread finishes.
		new Thread(loadRunnable).start();
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceData) {
		super.onCreate(savedInstanceData);
		
		// With no arguments, sponsorId keeps its default 0 and sponsorName stays null.
		Bundle arguments = getArguments();
		if (arguments == null || arguments.isEmpty())
			return;
		
		if (arguments.containsKey("sponsors_id")) {
			sponsorId = arguments.getInt("sponsors_id");
		} else {
			sponsorId = 0;
		}
		
		if (arguments.containsKey("sponsor_name")) {
			sponsorName = arguments.getString("sponsor_name");
		}
	}
	
	/**
	 * True for null, empty or whitespace-only text; for example "  " counts as blank.
	 */
	private static boolean isBlank(String s) {
		if (s == null || s.trim().equals(""))
			return true;
		return false;
	}
	
	private Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs off the main thread; if the fragment is already detached, getActivity returns
			// null and nothing is loaded or posted.
			Context activity = getActivity();
			if (activity == null)
				return;
			
			Context context = activity.getApplicationContext();

			if (sponsorId != 0) {
				// The lock is looked up by congress name, so readers of the same congress share it
				// while its write lock is held out; the database is closed before the lock is
				// released.
				ReentrantReadWriteLock dbLock = DatabaseLocks.getLock(congress.getCongress().getName());
				ReentrantReadWriteLock.ReadLock readLock = dbLock.readLock();
				readLock.lock();
				DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context, congress.getCongress().getName());
				SQLiteDatabase database = databaseHelper.getDatabase();
				
				sponsor = InstitutionProvider.getInstitution(sponsorId, context, database);
				
				databaseHelper.closeDatabase();
				readLock.unlock();
				
				// Views may only be touched on the main thread, so the result is handed to the
				// handler instead of being applied here.
				Message msg = handler.obtainMessage();
				msg.what = MSG_SPONSOR_LOADED;
				handler.sendMessage(msg);
			} else {
				Message msg = handler.obtainMessage();
				msg.what = MSG_NO_SPONSOR;
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * The target address comes from the button's tag, which handleMessage sets together with this
	 * listener.
	 */
	private View.OnClickListener webpageClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				String url = v.getTag().toString();
				if (!url.startsWith("http://") && !url.startsWith("https://"))
					url = "http://" + url;
				
				Intent webpageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(webpageIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Created with the fragment, which is normally on the main thread, so handleMessage runs
	 * there.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SPONSOR_LOADED:
					if (sponsor != null) {
						// The stored long name wins; the argument name is used only when it is
						// null or empty, and with neither the view keeps its layout visibility.
						if (sponsor.getLongName() != null && sponsor.getLongName().length() > 0) {
							longNameView.setText(sponsor.getLongName());
							longNameView.setVisibility(View.VISIBLE);
						} else if (sponsorName != null && sponsorName.length() > 0) {
							longNameView.setText(sponsorName);
							longNameView.setVisibility(View.VISIBLE);
						}
						
						if (!isBlank(sponsor.getDescription())) {
							descriptionView.renderFormatted(sponsor.getDescription());
							descriptionView.setVisibility(View.VISIBLE);
						}
						
						if (!isBlank(sponsor.getLink())) {
							webpageButton.setTag(sponsor.getLink());
							webpageButton.setOnClickListener(webpageClickListener);
							webpageButton.setVisibility(View.VISIBLE);
						}
						
						// Builds one HTML block: a bold heading, then each non-empty name,
						// description and link of every entry, each followed by a break.
						if (sponsor.getInfos() != null) {
							String htmlNl = "<br />";
							String htmlSec = "<b>Additional info:</b>" + htmlNl;
							for (AdditionalInfo info : sponsor.getInfos()) {
								String tmp;

								tmp = info.getName();
								htmlSec = htmlSec + ((tmp != null && tmp.length() > 0) ? tmp + htmlNl : "");
								
								tmp = info.getDescription();
								htmlSec = htmlSec + ((tmp != null && tmp.length() > 0) ? tmp + htmlNl : "");
								
								tmp = info.getLink();
								htmlSec = htmlSec + ((tmp != null && tmp.length() > 0) ? tmp + htmlNl : "");
							}
							// Drops the last break so the text does not end on an empty line; with
							// an empty list, it is the heading's own break that is removed.
							htmlSec = htmlSec.substring(0, htmlSec.length() - htmlNl.length());
							
							additionalInfoView.setText(Html.fromHtml(htmlSec));
							additionalInfoView.setVisibility(View.VISIBLE);
						}
						
						// Name and family name share one line separated by a space; phone, email
						// and link each get their own line, and fields blank after trimming are
						// skipped.
						ContactInfo contactInfo = sponsor.getContact();
						if (contactInfo != null) {
							String htmlNl = "<br />";
							String htmlSec = "<b>Contact:</b>" + htmlNl;
							
							if (contactInfo.getName() != null && contactInfo.getName().trim().length() > 0)
								htmlSec = htmlSec + contactInfo.getName() + " ";
							if (contactInfo.getFamilyName() != null && contactInfo.getFamilyName().trim().length() > 0)
								htmlSec = htmlSec + contactInfo.getFamilyName() + htmlNl;
							if (contactInfo.getPhone() != null && contactInfo.getPhone().trim().length() > 0)
								htmlSec = htmlSec + contactInfo.getPhone() + htmlNl;
							if (contactInfo.getEmail() != null && contactInfo.getEmail().trim().length() > 0)
								htmlSec = htmlSec + contactInfo.getEmail() + htmlNl;
							if (contactInfo.getLink() != null && contactInfo.getLink().trim().length() > 0)
								htmlSec = htmlSec + contactInfo.getLink() + htmlNl;
							
							contactInfoView.setText(Html.fromHtml(htmlSec));
							contactInfoView.setVisibility(View.VISIBLE);
						}
						
						// The logo label is shown only together with a logo that actually loaded.
						Drawable logoDrawable = ImageLoader.loadDrawable(sponsor.getLogo(), getActivity());
						if (logoDrawable != null) {
							logoLabel.setVisibility(View.VISIBLE);
							logoView.setImageDrawable(logoDrawable);
							logoView.setVisibility(View.VISIBLE);
						}
					}
					
					// Runs even when sponsor is null, so the spinner is always replaced by the
					// content view, empty or not.
					progressBar.setVisibility(View.GONE);
					mainView.setVisibility(View.VISIBLE);
				break;
				
				case MSG_NO_SPONSOR:
					// Puts a placeholder into the sponsors detail pane; a host that is not a
					// FragmentHost sees no change.
					FragmentActivity activity = getActivity();
					if (activity instanceof FragmentHost) {
						((FragmentHost)activity).showFragment(R.id.sponsors_detail_fragment,
								EmptyDetailsFragment.newInstance("Select sponsor from the left panel", R.drawable.one_finger_tap_gestureworks), 0, null);
					}
				break;
			}
		}
		
	};
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
