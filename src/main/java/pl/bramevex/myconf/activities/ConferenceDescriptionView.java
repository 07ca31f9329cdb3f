/*
 * Shows the details of one conference. onCreate reads the conference id and database name from the
 * intent extras and, when both are present, starts a background thread running loader. The loader
 * reads the description under that database's shared read lock and posts a message to handler,
 * which fills in only the views whose data is present and then swaps the progress bar for the
 * scroll view. The description field is the hand-off between the two threads, and getCongress
 * chooses which congress the query is scoped to.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.agenda.data.AgendaProvider;
import pl.bramevex.myconf.agenda.data.ConferenceDescription;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.CongressProvider;
import pl.bramevex.myconf.common.ImageLoader;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.contacts.ContactInfo;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.congress3.Congress;

public class ConferenceDescriptionView extends Activity implements CongressProvider {
	
	/**
	 * Zero means no id came with the intent, and the loader is then not started.
	 */
	private int conferenceId;
	
	/**
	 * Filled by getCongress on its first call and reused by later calls.
	 */
	Hashtable<Integer, Congress> congressCache;
	
	private TextView dateView;
	private TextView longNameView;
	private ScrollView scrollView;
	private TextView descriptionView;
	private TextView contactView;
	private ImageView logoView;
	private ProgressBar progressView;
	private String dbName = null;
	
	private final int messageLoaded = 1;

	/**
	 * Written by the loader thread and read by handler once the loaded message arrives; it stays
	 * null when the query returns nothing.
	 */
	ConferenceDescription description;
	
	/**
	 * Runs off the UI thread. The read lock for dbName is taken before the helper opens the
	 * database and released only after the database is closed, in a finally block, so a failing
	 * query still releases it. The message goes out after the unlock, even when description came
	 * back null.
	 */
	Runnable loader = new Runnable() {
		public void run() {
			ReentrantReadWriteLock.ReadLock l = DatabaseLocks.getLock(dbName).readLock();
			l.lock();
			DatabaseHelper databaseHelper = DatabaseHelper.getInstance(ConferenceDescriptionView.this, dbName);
			try {
				SQLiteDatabase database = databaseHelper.getDatabase();
				
				// The local id of the congress chosen by getCongress scopes the conference query.
				int cid = ConferenceDescriptionView.this.getCongress().getCongress().getLocalId();
				
				description = AgendaProvider.getConferenceDetails(getApplicationContext(), conferenceId, cid, database);
			} finally {
				databaseHelper.closeDatabase();
				l.unlock();
			}
			
			Message msg = handler.obtainMessage();
			msg.what = messageLoaded;
			handler.sendMessage(msg);
		}
	};
	
	/**
	 * Created as a field, so it binds to the thread that constructs the activity, the UI thread,
	 * and handleMessage may touch the views.
	 */
	Handler handler = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			
			case messageLoaded:
				if (description != null) {
					if (description.getLongName() != null) {
						longNameView.setText(description.getLongName());
						longNameView.setVisibility(View.VISIBLE);
					}
					
					// Either date alone is enough: a start of "D1 09:00" with no end gives "Date:
					// D1", and adding an end of "D2 18:00" gives "Date: D1 - D2". Each date string
					// is expected to contain a space.
					if (description.getStartDate() != null || description.getEndDate() != null) {
						// keep only the part before the first space (drops the time)
						String dateStart = description.getStartDate();
						if (dateStart != null) dateStart = dateStart.substring(0, dateStart.indexOf(' '));
						
						String dateEnd = description.getEndDate();
						if (dateEnd != null) dateEnd = " - " + dateEnd.substring(0, dateEnd.indexOf(' '));
						
						String date = "<b>Date: </b>" + (dateStart != null ? dateStart : "") + (dateEnd != null ? dateEnd : "");
						dateView.setText(Html.fromHtml(date));
						dateView.setVisibility(View.VISIBLE);
					}
					
					if (description.getDescription() != null) {
						descriptionView.setText(Html.fromHtml(description.getDescription()));
						descriptionView.setVisibility(View.VISIBLE);
					}
					
					ArrayList<ContactInfo> contacts = description.getContacts();
					String text = null;
					// Each contact adds a line break, then its full name, e-mail and phone, each
					// followed by a break only when non-empty, then the link with no trailing
					// break. A contact with only a given name adds "name <br />", because the
					// joined name is trimmed only for the emptiness check.
					if (contacts != null) {
						text = "<b>Contact:</b>";
						
						for (ContactInfo contact : contacts) {
							text += "<br />";
							
							String aux = (contact.getName() != null ? contact.getName() : "") + " "
									+ (contact.getFamilyName() != null ? contact.getFamilyName() : "");
							text += (aux.trim().length() > 0) ? aux + "<br />" : "";
							aux = contact.getEmail();
							text += (aux != null && aux.length() > 0) ? aux + "<br />" : "";
							aux = contact.getPhone();
							text += (aux != null && aux.length() > 0) ? aux + "<br />" : "";
							aux = contact.getLink();
							text += (aux != null) ? aux : "";
						}
						
						contactView.setText(Html.fromHtml(text));
						contactView.setVisibility(View.VISIBLE);
					}
					
					// The logo view stays hidden when no drawable can be loaded.
					Drawable logo = ImageLoader.loadDrawable(description.getLogo(), getApplicationContext());
					if (logo != null) {
						logoView.setImageDrawable(logo);
						logoView.setVisibility(View.VISIBLE);
					}
				}
				
				// Runs whether or not a description was loaded, so the spinner is cleared as soon
				// as the message arrives.
				progressView.setVisibility(View.GONE);
				scrollView.setVisibility(View.VISIBLE);
				break;
				
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conference_description_view);
		
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        this.getWindow().setAttributes(lp);
		
		logoView = (ImageView)findViewById(R.id.conference_description_logo);
		dateView = (TextView)findViewById(R.id.conference_description_date);
		longNameView = (TextView)findViewById(R.id.conference_description_longname);
		descriptionView = (TextView)findViewById(R.id.conference_description_description);
		contactView = (TextView)findViewById(R.id.conference_description_contact_person);
		scrollView = (ScrollView)findViewById(R.id.conference_description_scrollview);
		progressView = (ProgressBar)findViewById(R.id.conference_description_progress_large);
		
		Bundle extras = this.getIntent().getExtras();
		if (extras != null && !extras.isEmpty()) {
			if (extras.containsKey("conference_id")) {
				conferenceId = extras.getInt("conference_id");
			}
			if (extras.containsKey("db_name")) {
				dbName = extras.getString("db_name");
			}
		}
		
		// Without both values nothing is loaded and the progress bar stays on screen.
		if (conferenceId != 0 && dbName != null) {
			Thread thread = new Thread(loader);
			thread.start();
		}
	}
	
	/**
	 * Reads the stored current congress id, or -1 when none is saved. The intent extra under
	 * MainActivity.congressKeyExtra overrides that id, which is then looked up in the cached
	 * congress table. A new CurrentCongress is built on every call.
	 */
	@Override
	public CurrentCongress getCongress() {
		// get congressId 
		int congressId = -1;
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("current_congress", Context.MODE_PRIVATE);
		if (prefs != null) {
			congressId = prefs.getInt("congressId", -1);
		}
		
		if (congressCache == null) {
			congressCache = CongressPrefs.loadCongresses(getApplicationContext());
		}
		
		int resultId = getIntent().getIntExtra(MainActivity.congressKeyExtra, congressId);
		
		Congress result = congressCache.get(resultId);
		
		CurrentCongress cc = new CurrentCongress();
		cc.setCongressId(result.getId());
		cc.setCongress(result);
		return cc;
	}

}
