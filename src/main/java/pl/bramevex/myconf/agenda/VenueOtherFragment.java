/*
 * Lists venue info types queried from the congress database and opens a detail fragment for the
 * tapped row. A background thread started from onCreateView, or from onResume when reloadPending
 * is set, runs the query under the congress read lock and posts the result to the handler. On the
 * main thread the handler stores it in infoTypes and shows the list, or hides the list and shows
 * the empty text. The adapter reads infoTypes directly, so its rows follow the latest result.
 */
package pl.bramevex.myconf.agenda;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.AnimationHelper;
import pl.bramevex.myconf.common.CongressFragment;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.navigation.FragmentHost;
import pl.bramevex.myconf.venue.InfoType;
import pl.bramevex.myconf.venue.VenueProvider;

public class VenueOtherFragment extends CongressFragment {
	
	private VenueOtherAdapter adapter;
	private ListView listView;
	private ProgressBar progressBar;
	private ArrayList<InfoType> infoTypes;
	private TextView emptyText;
	
	/**
	 * Static, so one flag is shared by every instance of this fragment.
	 */
	public static boolean reloadPending = false;

	/**
	 * Message codes shared by loadRunnable and the handler.
	 */
	private final int messageLoaded = 1;
	private final int messageEmpty = 2;
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			openInfoType(position);
		}
	};
	
	private Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				ReentrantReadWriteLock.ReadLock lock = 
					DatabaseLocks.getLock(congress.getCongress().getName()).readLock();
				lock.lock();
				DatabaseHelper helper =
					DatabaseHelper.getInstance(activity, congress.getCongress().getName());
				SQLiteDatabase db = helper.getDatabase();

				int congressId = congress.getCongress().getLocalId();
				ArrayList<InfoType> loaded = VenueProvider.queryOtherInfoTypes(activity, congressId, db);
				helper.closeDatabase();
				lock.unlock();
				
				Message message = handler.obtainMessage();
				message.obj = loaded;
				// A null or empty result is sent as messageEmpty.
				if (loaded != null && loaded.size() > 0) {
					message.what = messageLoaded;
				} else {
					message.what = messageEmpty;
				}
				handler.sendMessage(message);
			}
		}
	};
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Assigned before the switch, so an empty result also replaces the previous list.
			infoTypes = (ArrayList<InfoType>) msg.obj;
			switch(msg.what) {
				default:
				break;

				case messageLoaded:
					// The adapter and click listener are attached only after a non-empty load.
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					listView.setOnItemClickListener(itemClickListener);
					emptyText.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					break;

				case messageEmpty:
					progressBar.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
					emptyText.setVisibility(View.VISIBLE);
					break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.venue_other_view, container, false);
		listView = (ListView) view.findViewById(R.id.venueotherlist);
		progressBar = (ProgressBar) view.findViewById(R.id.venue_other_progress_large);
		emptyText = (TextView) view.findViewById(R.id.venueotheremptytext);

		AnimationHelper.applyAnimation(listView, 1, 100);
		AnimationHelper.applyAnimation(progressBar, 2, 50);

		// Starts from onCreateView, so each time the view is rebuilt the data is queried again.
		if (!getEnabled()) {
			(new Thread(loadRunnable)).start();
		}
		
		return view;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		adapter = new VenueOtherAdapter(getActivity());
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (reloadPending && !getEnabled()) {
			(new Thread(loadRunnable)).start();
			// Cleared after the thread starts.
			reloadPending = false;
		}
	}
	
	private void openInfoType(int position) {
		// Rows map one to one onto infoTypes, so the clicked position indexes it directly.
		int infoTypeId = infoTypes.get(position).getId();
		String infoTypeName = infoTypes.get(position).getName();
		FragmentActivity activity = getActivity();
		// Only a host implementing FragmentHost can show the detail fragment; with any other host
		// the tap does nothing.
		if (activity instanceof FragmentHost) {
			((FragmentHost) activity).showFragment(
				R.id.venue_other_fragment,
				VenueInfoTypeFragment.newInstance(infoTypeId, infoTypeName),
				0,
				"Child");
		}
	}

	private class VenueOtherAdapter extends BaseAdapter {
	
		private LayoutInflater inflater;
		
		public VenueOtherAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return infoTypes != null ? infoTypes.size(): 0;
		}
		
		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the InfoType.
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when the list offers one and inflates a new row only
			// otherwise.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.venue_other_list_elem, parent, false);
			}
			TextView infoTypText = (TextView)convertView.findViewById(R.id.venue_other_infotyp);
			infoTypText.setText(infoTypes.get(position).getName());
			return convertView;
		}
	}

}
