/*
 * Shows a congress's exhibitions as expandable groups of stands, lets the user tick stands as
 * visited, and narrows the list through a search screen. Loading and searching run on plain
 * threads under the congress database's read lock. Each posts its list to the main-thread handler
 * as message 1, which installs the adapter, expands every group and may restore a remembered
 * scroll position. Search criteria arrive by broadcast to SearchReceiver, which is registered in
 * onAttach and unregistered in onDetach. groupPosition, childPosition and reloadOnResume decide
 * whether the list is loaded in onCreateView or deferred to onResume.
 */
package pl.bramevex.myconf.agenda;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.activities.ExhibitionSearchCategories;
import pl.bramevex.myconf.navigation.FragmentHost;
import pl.bramevex.myconf.barcode.store.PlannerDatabase;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.CongressFragment;
import pl.bramevex.myconf.common.ImageLoader;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.common.TimeUtils;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.exhibits.stand.Exhibition;
import pl.bramevex.myconf.exhibits.stand.Stand;
import pl.bramevex.myconf.exhibits.stand.StandDataLoader;

public class ExhibitionStandsFragment extends CongressFragment {

	private ExpandableListView standsList;
	private StandsAdapter standsAdapter;
	
	private ProgressBar progressBar;
	
	/**
	 * Exhibitions bound by the adapter. Only the handler sets it; searchTask reposts it unchanged
	 * when no criterion is set, and it stays null until the first load, which getGroupCount
	 * reports as 0 groups.
	 */
	private ArrayList<Exhibition> stands;
	
	private Handler handler;
	
	private final int defaultCode = 1;
	/**
	 * Passed to startActivityForResult when the search button opens ExhibitionSearchCategories; it
	 * starts at defaultCode, 1.
	 */
	private int requestCode = defaultCode;
	
	private Button searchButton;
	private Button showAllButton;
	
	private SearchReceiver searchReceiver;
	
	/**
	 * Criteria copied from the last search_stand broadcast. Each may be null, and searchTask
	 * queries the database only if at least one is non-null.
	 */
	private String standName;
	private String standNo;
	private String institutionName; 
	
	/**
	 * Ensures searchReceiver is registered once, so onDetach unregisters only a receiver that was
	 * actually registered.
	 */
	private Boolean receiverRegistered = false;

	/**
	 * Group and child of the first visible row, recorded on a child click or read back from saved
	 * state. The value -1 means there is nothing to restore, and the handler resets both to -1
	 * once it has selected that row.
	 */
	private int groupPosition = -1;
	private int childPosition = -1;
	
	/**
	 * Set by onStop, or by onCreate when saved positions exist. It makes onResume show the
	 * progress bar and start a fresh load.
	 */
	private boolean reloadOnResume;
	
	/**
	 * Stores the stand as a favourite of the current congress in the planner database. Only a true
	 * result lets the click handler update the Stand and the checkbox.
	 */
	private boolean markVisited(int standId)
	{
		return PlannerDatabase.storeExhibitionFavorite(congress.getCongressId(), standId, getActivity().getApplicationContext());
	}
	
	private boolean unmarkVisited(int standId)
	{
		return PlannerDatabase.removeExhibitionFavorite(congress.getCongressId(), standId, getActivity().getApplicationContext());
	}
	
	private Runnable loadStandsTask;
	
	private Runnable searchTask;
	
	public ExhibitionStandsFragment()
	{
		// Returns early when the fragment is detached. Otherwise it holds the read lock of the
		// congress-named lock while the database is opened, read and closed, so work under the
		// matching write lock waits for it.
		loadStandsTask = new Runnable() {
			@Override
			public void run() {
				FragmentActivity activity = getActivity();
				if (activity == null)
				{
					return;
				}
				ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(congress.getCongress().getName()).readLock();
				readLock.lock();
				DatabaseHelper helper = DatabaseHelper.getInstance(activity, congress.getCongress().getName());
				SQLiteDatabase db = helper.getDatabase();
				int conferenceId = congress.getCongress().getLocalId();
				ArrayList<Exhibition> loaded = StandDataLoader.loadExhibitions(activity, conferenceId, db, congress.getCongressId());
				helper.closeDatabase();
				readLock.unlock();
				// The list is handed to the handler instead of being assigned here, so the adapter
				// and the views change only on the main thread.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = loaded;
				handler.sendMessage(msg);
			}			
		};
		
		// With all three criteria null, the current list is posted again without touching the
		// database. A broadcast carrying only standNo searches with a null name and a null
		// institution.
		searchTask = new Runnable() {
			@Override
			public void run() {
				FragmentActivity activity = getActivity();
				if (activity == null)
				{
					return;
				}
				ArrayList<Exhibition> found = stands;
				if (standName != null || standNo!= null || institutionName!= null)
				{
					ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(congress.getCongress().getName()).readLock();
					readLock.lock();
					DatabaseHelper helper = DatabaseHelper.getInstance(activity, congress.getCongress().getName());
					SQLiteDatabase db = helper.getDatabase();
					int conferenceId = congress.getCongress().getLocalId();
					found = StandDataLoader.searchExhibitions(activity, conferenceId, standName, standNo, institutionName, db, congress.getCongressId());
					helper.closeDatabase();
					readLock.unlock();
				}
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = found;
				handler.sendMessage(msg);
			}
		};		
		
		// A Handler built with no arguments binds to the looper of the thread running the
		// constructor, which is where handleMessage runs.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what) {
		            case 1:
		            	stands = (ArrayList<Exhibition>) msg.obj;
		            	// Setting the adapter again makes the list read the new stands before the
		            	// groups are expanded.
		            	standsList.setAdapter(standsAdapter);
		        		for (int i = 0; i < standsAdapter.getGroupCount(); i++) {
		        			standsList.expandGroup(i);
		        		}
		        		// The position is restored only if it fits the new data. With 3 groups, a
		        		// saved (1, 4) is selected when group 1 has 5 children, while (1, 5) is
		        		// not.
		        		if (standsList != null && groupPosition >= 0 && groupPosition < standsList.getExpandableListAdapter().getGroupCount()
		        				&& childPosition >= 0 && childPosition < standsList.getExpandableListAdapter().getChildrenCount(groupPosition) )
		        		{
			        		// The group is selected first and then the child, so the list scrolls
			        		// to the child row inside its expanded group.
			        		standsList.setSelectedGroup(groupPosition);
			        		standsList.setSelectedChild(groupPosition, childPosition, true);
			        		groupPosition = -1;
			        		childPosition = -1;
		        		}
		        		standsAdapter.notifyDataSetChanged();
		        		standsList.setOnChildClickListener(childClickListener);
		        		progressBar.setVisibility(View.GONE);
		        		standsList.setVisibility(View.VISIBLE);
		                break;
				}
			}		
		};
	}
	
	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// Opens the stand's details in the exhibition_stands_fragment container when the host
			// activity is a FragmentHost. Returning false leaves the list's default click handling
			// in place.
			int standId = standsAdapter.getStandId(groupPosition, childPosition);
			int exhibitionId = standsAdapter.getExhibitionId(groupPosition);
            FragmentActivity activity = getActivity();
            if (activity instanceof FragmentHost)
            {
            	CongressFragment after = StandDescriptionFragment.newInstance(standId, exhibitionId);
            	((FragmentHost) activity).showFragment(R.id.exhibition_stands_fragment, after, 0, "Child");
            }
			// remember the first visible item so the list position can be restored later
			long packedPosition = standsList.getExpandableListPosition(standsList.getFirstVisiblePosition()); 
			// getPackedPositionChild gives -1 when the first visible row is a group header. In
			// that case groupPosition is set while childPosition stays -1.
			ExhibitionStandsFragment.this.groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
			ExhibitionStandsFragment.this.childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
			return false;
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.stands_view, container, false);
		standsList = (ExpandableListView) view.findViewById(R.id.standslist);
		
		showAllButton = (Button) view.findViewById(R.id.exhibition_stands_show_all);
		// Shows the full list again, with no criteria, and starts the load only while getEnabled()
		// returns false. The stored criteria are left as they were.
		showAllButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
        		if (!getEnabled())
        		{
        			new Thread(loadStandsTask).start();
        		}
			}
		});
		
		progressBar = (ProgressBar) view.findViewById(R.id.stands_progress_large);

		searchButton = (Button) view.findViewById(R.id.exhibition_search_button);
		searchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ExhibitionSearchCategories.class);
				intent.putExtra(MainActivity.congressKeyExtra, congress.getCongressId());
				startActivityForResult(intent, requestCode);
			}
		});
        
        // The first load happens here only when no position is pending. Otherwise onResume loads,
        // with reloadOnResume set by onCreate or onStop.
        if (groupPosition < 0 && childPosition < 0)
        {
	        if (!getEnabled())
	        {
	    		new Thread (loadStandsTask).start();
	        }
        }

        return view;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		standsAdapter = new StandsAdapter(getActivity());
		// Both keys are written by onSaveInstanceState, and both must be present for either one to
		// be used.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("groupPosition") 
					&& savedInstanceState.containsKey("childPosition"))
			{
				groupPosition = savedInstanceState.getInt("groupPosition");
				childPosition = savedInstanceState.getInt("childPosition");
				// onCreateView leaves the load to onResume while a position is kept
				reloadOnResume = groupPosition >= 0 || childPosition >= 0;
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// A new receiver is created on each attach. It hears two actions, search_stand and
		// search_cancelled.
		searchReceiver = new SearchReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("search_stand");
		intentFilter.addAction("search_cancelled");
		if (!receiverRegistered)
		{
			// Broadcasts reach the receiver only from senders holding
			// MainActivity.broadcastPermission.
			getActivity().registerReceiver(searchReceiver, intentFilter, MainActivity.broadcastPermission, null);
			receiverRegistered = true;
		}
	}
	
	@Override
	public void onDetach()
	{
		if (receiverRegistered)
		{
			getActivity().unregisterReceiver(searchReceiver);
			receiverRegistered = false;
		}
		super.onDetach();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// When nothing is pending, -1 is saved, so onCreate reads back -1 and leaves
		// reloadOnResume false.
		outState.putInt("groupPosition", groupPosition);
		outState.putInt("childPosition", childPosition);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Called on search_cancelled and by VisitedStandsFragment after it unmarks a stand. Unlike
	 * onResume, it keeps the current list visible while the full list loads.
	 */
	public void reloadStands()
	{
		progressBar.setVisibility(View.GONE);
		standsList.setVisibility(View.VISIBLE);
		if (!getEnabled())
		{
			new Thread(loadStandsTask).start();
		}		
	}
	
	/**
	 * Reads the fragment's stands field directly, so it always reflects the list the handler
	 * stored last. Group and child ids are plain positions, which is why hasStableIds returns
	 * false.
	 */
	public class StandsAdapter extends BaseExpandableListAdapter
	{
		private LayoutInflater inflater;

		int placeholderPadding;
		
		class ViewHolder
		{
			TextView nameView;
			CheckBox checkBox;
			ImageView logoView;
			TextView numberView;
		}
		
		public StandsAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
			// Padding for the placeholder logo, 15dp converted to pixels once per adapter.
			placeholderPadding = (int) TimeUtils.dpToPx(15, getActivity());
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return stands.get(groupPosition).getStands().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getStandId(int groupPosition, int childPosition)
		{
			return stands.get(groupPosition).getStands().get(childPosition).getId();
		}
		
		public int getExhibitionId(int groupPosition)
		{
			return stands.get(groupPosition).getId();
		}
		
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Holder reuse
			ViewHolder listViewHolder;
			// A new row is inflated only when there is no view to recycle. Its views are cached in
			// a ViewHolder kept in the row's tag.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.stands_element_list, parent, false);
				
				listViewHolder = new ViewHolder();
				
				listViewHolder.nameView = (TextView) convertView.findViewById(R.id.stand_list_name);
				listViewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.stand_add_button);
				listViewHolder.logoView = (ImageView) convertView.findViewById(R.id.stand_list_logo);
				listViewHolder.numberView = (TextView) convertView.findViewById(R.id.stand_list_no);
				
				convertView.setTag(listViewHolder);
			} else {
				listViewHolder = (ViewHolder) convertView.getTag();
			}
			
			Stand stand = stands.get(groupPosition).getStands().get(childPosition);
			
			if (stand.getNo() != null)
			{
				listViewHolder.numberView.setText(stand.getNo());
				listViewHolder.numberView.setVisibility(View.VISIBLE);
			}
			else
			{
				listViewHolder.numberView.setVisibility(View.GONE);
			}
			
			if (stand.getName() != null)
			{
				listViewHolder.nameView.setText(stand.getName());
			}
			else
			{
				// The fallback label uses the zero-based position, so the first unnamed stand in a
				// group reads "Booth #0".
				listViewHolder.nameView.setText("Booth #" + childPosition);
			}
			
			if (stand.getLogoUrl() != null)
			{
				Bitmap bitmap = ImageLoader.loadBitmap(stand.getLogoUrl(), getActivity());
				int padding = (int) TimeUtils.dpToPx(2, getContext());
				listViewHolder.logoView.setPadding(padding, padding, padding, padding);
				// Alpha and padding are set in both branches because a recycled row may still
				// carry the other branch's values.
				listViewHolder.logoView.setAlpha(1f);
				
				listViewHolder.logoView.setImageBitmap(bitmap);
			}
			else
			{
				listViewHolder.logoView.setAlpha(0.4f);
				listViewHolder.logoView.setPadding(placeholderPadding,
						placeholderPadding, placeholderPadding,	placeholderPadding);
				listViewHolder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.grey_c4me_placeholder));
			}
			
			if (stand.isVisited())
			{
				listViewHolder.checkBox.setChecked(true);
			}
			else
			{
				listViewHolder.checkBox.setChecked(false);
			}
			
			// Tagging the checkbox with its Stand lets the click handler find the current row's
			// data after the row is recycled.
			listViewHolder.checkBox.setTag(stand);
			listViewHolder.checkBox.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The checkbox is disabled while the database write runs and enabled again at
					// the end whatever the outcome. If the write fails, the Stand is left
					// unchanged.
					v.setEnabled(false);
					Stand stand = (Stand) v.getTag();
					if (!stand.isVisited())
					{
						if (markVisited(stand.getId()))
						{
							stand.setVisited(true);
							((CheckBox) v).setChecked(true);
							// The visited list is refreshed by calling its onResume directly. If
							// that container holds an EmptyDetailsFragment, it is replaced by a
							// new VisitedStandsFragment.
							Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.exhibition_visited_fragment);
							if (f != null)
							{
								f.onResume();
							}							
							if (f instanceof EmptyDetailsFragment)
							{
								Activity activity = getActivity();
								if (activity instanceof FragmentHost)
								{
									CongressFragment after = new VisitedStandsFragment();
									((FragmentHost) activity).showFragment(R.id.exhibition_visited_fragment, after, 0, null);
								}
								
							}
						}
					}
					else
					{
						if (unmarkVisited(stand.getId()))
						{
							stand.setVisited(false);
							((CheckBox) v).setChecked(false);
							Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.exhibition_visited_fragment);
							if (f != null)
							{
								f.onResume();
							}
						}
					}
					v.setEnabled(true);
				}
			});
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Returns 0 children for a null group or a group with a null stand list.
			return (stands.get(groupPosition) != null && stands.get(groupPosition).getStands() != null) ? stands.get(groupPosition).getStands().size(): 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return stands.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return stands != null ? stands.size(): 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if ( convertView == null ){
				convertView = inflater.inflate(R.layout.exhibition_stands_list_group_elem, parent, false);
			}
			TextView name = (TextView) convertView.findViewById(R.id.exhibition_stands_conf_group_name);
			name.setText(stands.get(groupPosition).getName());
				return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * search_stand stores the three extras and runs searchTask with the list hidden behind the
	 * progress bar. A missing extra becomes null, which counts as no criterion. search_cancelled
	 * reloads the full list.
	 */
	protected class SearchReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("search_stand"))
			{
				standName = intent.getStringExtra("standName");
				standNo = intent.getStringExtra("standNo");
				institutionName = intent.getStringExtra("institutionName");
				standsList.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				new Thread(searchTask).start();
			}
			else if (intent.getAction().equals("search_cancelled"))
			{
				reloadStands();
			}
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (reloadOnResume)
		{
			progressBar.setVisibility(View.VISIBLE);
			standsList.setVisibility(View.GONE);
			if (!getEnabled())
			{
				new Thread(loadStandsTask).start();
				// The flag is cleared only when a thread has started. A resume while getEnabled()
				// returns true keeps the reload pending for the next resume.
				reloadOnResume = false;
			}
		}
	}
	
	@Override
	public void onStop() {
		// Any later return to this fragment reloads the stands, so visit marks changed elsewhere
		// show up.
		reloadOnResume = true;
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
