/*
 * Shows a congress's name, dates, contact, info items and logo. onCreate reads an optional
 * database name and local id from the intent and always starts the loader on a background thread.
 * When no name was passed, the loader takes both the name and the local id from getCongress. It
 * queries the congress under that database's read lock, stores the result in congress and messages
 * handler. On the UI thread, handler fills in the views that have data and replaces the progress
 * bar with the scroll view.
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
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.CongressProvider;
import pl.bramevex.myconf.common.ImageLoader;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.contacts.ContactInfo;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.congress2.CongressInfo;
import pl.bramevex.myconf.congress2.CongressQuery;
import pl.bramevex.myconf.congress2.InfoItem;
import pl.bramevex.myconf.congress3.Congress;

public class CongressDescriptionListView extends Activity implements CongressProvider {
	/**
	 * When null, the loader uses the current congress's name as the database name.
	 */
	private String congressName = null;
	/**
	 * Set from the intent, or overwritten by the loader from the current congress when no name was
	 * given. It stays zero when the intent has a name but no local id.
	 */
	private int congressLocalId;
	
	private TextView dateView;
	private TextView nameView;
	private ScrollView scrollView;
	private TextView infoView;
	private TextView contactView;
	private ImageView logoView;
	private ProgressBar progressView;
	private Hashtable<Integer, Congress> congressCache;
	
	private final int messageLoaded = 1;
	
	/**
	 * Hand-off from the loader to handler; it is null when the query found nothing.
	 */
	private CongressInfo congress;
	
	private Runnable loader = new Runnable() {
		@Override
		public void run() {
			// without a name from the intent, fall back to the current congress
			String dbName;
			if (congressName != null) {
				dbName = congressName;
			} else {
				CurrentCongress currCongress = getCongress();
				congressLocalId = currCongress.getCongress().getLocalId();
				dbName = currCongress.getCongress().getName();
			}
			// The lock spans opening, querying and closing the database and is released in
			// finally, so an exception in the query cannot leave it held. The loaded message is
			// sent only after the unlock, even when congress is null.
			ReentrantReadWriteLock.ReadLock l = DatabaseLocks.getLock(dbName).readLock();
			l.lock();
			DatabaseHelper helper = DatabaseHelper.getInstance(
					CongressDescriptionListView.this, dbName);
			try {
				SQLiteDatabase database = helper.getDatabase();
				congress = CongressQuery.queryCongress(getApplicationContext(),
						congressLocalId, database);
			} finally {
				helper.closeDatabase();
				l.unlock();
			}
			Message msg = handler.obtainMessage();
			msg.what = messageLoaded;
			handler.sendMessage(msg);
		}
	};
	
	/**
	 * Created as a field on the UI thread, so handleMessage runs there and may update the views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case messageLoaded:
				if (congress != null) {
					if (congress.getName() != null) {
						nameView.setText(congress.getName());
						nameView.setVisibility(View.VISIBLE);
					}
					
					// A start time alone, such as "D1 09:00", gives "Date: D1"; with an end of "D2
					// 18:00" it becomes "Date: D1 - D2". Each time string is expected to contain a
					// space.
					if (congress.getStartTime() != null || congress.getEndTime() != null) {
						// keep only the part before the first space (drops the time)
						String dateStart = congress.getStartTime();
						if (dateStart != null) dateStart = dateStart.substring(0, dateStart.indexOf(' '));
						
						String dateEnd = congress.getEndTime();
						if (dateEnd != null) dateEnd = " - " + dateEnd.substring(0, dateEnd.indexOf(' '));
						
						String date = "<b>Date: </b>" + (dateStart != null ? dateStart : "") + (dateEnd != null ? dateEnd : "");
						dateView.setText(Html.fromHtml(date));
						dateView.setVisibility(View.VISIBLE);
					}
					
					// Contacts
					ContactInfo contact = congress.getContact();
					String text = null;
					// A single contact produces the header and a break, then its name, e-mail and
					// phone, each with a trailing break only when non-empty, and the link last
					// with no break. The joined name is trimmed only to test for emptiness.
					if (contact != null) {
						text = "<b>Contact:</b>" + "<br />";
						
						String aux = (contact.getName() != null ? contact.getName() : "") + " "
								+ (contact.getFamilyName() != null ? contact.getFamilyName() : "");
						text += (aux != null && aux.trim().length() > 0) ? aux + "<br />" : "";
						aux = contact.getEmail();
						text += (aux != null && aux.length() > 0) ? aux + "<br />" : "";
						aux = contact.getPhone();
						text += (aux != null && aux.length() > 0) ? aux + "<br />" : "";
						aux = contact.getLink();
						text += (aux != null) ? aux : "";
						
						contactView.setText(Html.fromHtml(text));
						contactView.setVisibility(View.VISIBLE);
					}
					
					// Info items
					ArrayList<InfoItem> info = congress.getInfos();
					// The text is reset so the contact markup is not carried over. Each item adds
					// its name and description as separate lines and skips empty ones. The view is
					// shown whenever the list is non-null, even if the result is empty.
					text = "";
					if (info != null) {
						
						for (InfoItem item : info) {
							String aux = item.getName(); 
							text += (aux != null && aux.length() > 0) ? aux + "<br />" : "";
							aux = item.getDescription(); 
							text += (aux != null && aux.length() > 0) ? aux + "<br />" : "";
						}
						
						infoView.setText(Html.fromHtml(text));
						infoView.setVisibility(View.VISIBLE);
					}
					
					// The logo view stays hidden when no drawable can be loaded.
					Drawable logo = ImageLoader.loadDrawable(congress.getLogo(), getApplicationContext());
					if (logo != null) {
						logoView.setImageDrawable(logo);
						logoView.setVisibility(View.VISIBLE);
					}

				}
				
				// Runs whether or not anything was loaded, so the spinner is always replaced once
				// the message arrives.
				progressView.setVisibility(View.GONE);
				scrollView.setVisibility(View.VISIBLE);
				
				break;
			}
		}
	};
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.congress_description_view);
		
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        this.getWindow().setAttributes(lp);
        
		logoView = (ImageView)findViewById(R.id.congress_description_logo);
		dateView = (TextView)findViewById(R.id.congress_description_date);
		nameView = (TextView)findViewById(R.id.congress_description_name);
		contactView = (TextView)findViewById(R.id.congress_description_contact_person);
		infoView = (TextView)findViewById(R.id.congress_description_info);
		progressView = (ProgressBar)findViewById(R.id.congress_description_progress_large);
		scrollView = (ScrollView)findViewById(R.id.congress_description_scrollview);
    	
    	Bundle extras = this.getIntent().getExtras();
    	if (extras != null) {
    		if (extras.containsKey("congress_name")) {
    			congressName = extras.getString("congress_name");
    		}
    		if (extras.containsKey("congress_localid")) {
    			congressLocalId = extras.getInt("congress_localid");
    		}
    	}
    	
    	// Started unconditionally: with no extras, the loader falls back to the current congress
    	// for both the database name and the local id.
    	Thread thread = new Thread(loader);
    	thread.start();
    }
    
	/**
	 * Takes the saved current congress id, or -1 when none is stored, and lets the intent extra
	 * under MainActivity.congressKeyExtra override it. That id is then looked up in the congress
	 * table, which is loaded once and cached. Each call wraps the result in a new CurrentCongress.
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
