/*
 * Shows a full-width, untitled search dialog with two auto-complete fields, one for a stand name
 * and one for a stand number, and reports the outcome by broadcast. On create, a worker thread
 * resolves the congress, reads suggestion lists from its database under that congress's read lock
 * and posts message 1 to the UI handler, which attaches the lists as drop-down adapters. The
 * search button or Back sends either "search_stand" with trimmed non-empty extras or
 * "search_cancelled", then finishes the activity.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.CongressProvider;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.congress3.Congress;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.exhibition.ExhibitionQueries;

public class ExhibitionSearchCategories extends Activity implements CongressProvider {

	private AutoCompleteTextView standNoInput;
	private AutoCompleteTextView standNameInput;
	private ArrayList<String> standNoSuggestions;
	private ArrayList<String> standNameSuggestions;
	private ArrayList<String> categories;
	private Button searchButton;
	private Context appContext;
	private String standName;
	private String standNo;
	

	final private int defaultValue = 1;
	/**
	 * Congresses by id, loaded on the first getCongress call and reused on later calls.
	 */
	private Hashtable<Integer, Congress> congresses;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		appContext = getApplicationContext();
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exhibition_search_categories);
        
        // Stretches the window horizontally to fill its parent while keeping the other window
        // attributes as they are.
        LayoutParams params = getWindow().getAttributes();
        params.width = LayoutParams.FILL_PARENT;
        getWindow().setAttributes(params);
        
        standNameInput = (AutoCompleteTextView) findViewById(R.id.exhibition_search_edit_cat_stand_name);
        standNoInput = (AutoCompleteTextView) findViewById(R.id.exhibition_search_edit_cat_stand_no);
        
        searchButton = (Button) findViewById(R.id.exhibition_search_cat_button);
        searchButton.setOnClickListener(searchClickListener);
        
        // Suggestions come from a database query, so they load off the main thread; the fields
        // accept typing before the handler attaches any adapter.
        new Thread(loadTask).start();
	}

	
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			standName = standNameInput.getText().toString();
	        standNo = standNoInput.getText().toString(); 
	                                                     
	        
	        // The test is on untrimmed text, so a field holding only spaces counts as filled; if
	        // both hold only spaces, the else branch sends "search_stand" with no extras at all,
	        // because each trimmed value is empty.
	        if((standName == null || standName.length() == 0) && 
	        		(standNo == null || standNo.length() == 0)) {
	            
	            Intent intent = new Intent();
	            intent.setAction("search_cancelled");
	            sendBroadcast(intent);
				finish();
	        } else {
	        	
	        	Intent intent = new Intent();
	        	if(standName != null && standName.trim().length() > 0)
	        		intent.putExtra("standName", standName.trim());
	        	
	        	if(standNo != null && standNo.trim().length() > 0)
	        		intent.putExtra("standNo", standNo.trim());
	        	
	            intent.setAction("search_stand");
	            sendBroadcast(intent);	            
	            finish();
	        }
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports a cancellation just like an empty search, and the key still goes on to the
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent();
			intent.setAction("search_cancelled");
			sendBroadcast(intent);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}


	@Override
	public CurrentCongress getCongress() {
		
		// -1 is the fallback when no congress id has been stored.
		int storedCongressId=-1;
		SharedPreferences pref = getApplicationContext().getSharedPreferences("current_congress", 
				  Context.MODE_PRIVATE);
        if(pref != null) {
        	storedCongressId = pref.getInt("congressId", -1);
        }
		if(congresses==null)
			congresses = CongressPrefs.loadCongresses(getApplicationContext());
		
		// The intent extra wins over the stored id, e.g. an intent carrying 7 selects congress 7
		// whatever the preference holds; without the extra the stored id, or -1, is looked up.
		int congId = getIntent().getIntExtra(MainActivity.congressKeyExtra, storedCongressId);
		Congress cong = congresses.get(congId);
		
		CurrentCongress curr = new CurrentCongress();
		curr.setCongressId(cong.getId());
		curr.setCongress(cong);
		
		return curr;
	}
	
	/** Wczytuje podpowiedzi z bazy kongresu w osobnym wątku i powiadamia uchwyt. */
	final private Runnable loadTask = new Runnable() {

		@Override
		public void run() {
			Congress cong = getCongress().getCongress();
			// The read lock is keyed by the congress name and held across opening, querying and
			// closing the helper.
			final ReadLock readLock = DatabaseLocks.getLock(cong.getName()).readLock();
			readLock.lock();
					
			DatabaseHelper databaseHelper = DatabaseHelper.getInstance(ExhibitionSearchCategories.this, cong.getName());
			SQLiteDatabase c4meDb = databaseHelper.getDatabase();
		
			Context context = getApplicationContext();
			standNameSuggestions = ExhibitionQueries.getStandNames(context, c4meDb);
			standNoSuggestions =  ExhibitionQueries.getStandNumbers(context, c4meDb);
			categories =  ExhibitionQueries.getInstitutionNames(context, c4meDb);
			
			databaseHelper.close();
			
			readLock.unlock();
			
			// The lists were assigned on this worker thread; the message hands control to the UI
			// thread, where the views can be changed.
			Message msg = uiHandler.obtainMessage();
			msg.what = 1;
			uiHandler.sendMessage(msg);
		}
	};
	
	/**
	 * A Handler built without a looper binds to the thread that creates the activity, the main
	 * thread, so handleMessage runs where views may be touched.
	 */
	final private Handler uiHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:

				// A null list leaves its field without suggestions instead of failing.
				if(standNameSuggestions != null) {

					ArrayAdapter<String> adapter = new ArrayAdapter<String>(appContext, R.layout.c4me_dropdown_elem, standNameSuggestions);
					standNameInput.setAdapter(adapter);
				}
				
				if(standNoSuggestions != null) {
					
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(appContext, R.layout.c4me_dropdown_elem, standNoSuggestions);
					standNoInput.setAdapter(adapter);
				}
				break;				
			}
			
			
		}
	};
	
}
