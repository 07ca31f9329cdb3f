/*
 * Lists the stands the user has marked as visited, grouped by exhibition, and lets each one be
 * unmarked. Every onResume shows the progress bar and loads the favourites from the planner
 * database on a plain thread under the congress read lock. The handler either shows the list
 * (message 1) or, when nothing is stored, puts an empty-details fragment into
 * exhibition_visited_fragment (message 2). Unmarking removes the stand from memory, asks an
 * ExhibitionStandsFragment to reload, and calls onResume to read the database again.
 */
package pl.bramevex.myconf.agenda;

import android.content.Context;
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
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.navigation.FragmentHost;
import pl.bramevex.myconf.barcode.store.PlannerDatabase;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.AnimationHelper;
import pl.bramevex.myconf.common.CongressFragment;
import pl.bramevex.myconf.common.ImageLoader;
import pl.bramevex.myconf.common.TimeUtils;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.exhibits.stand.Exhibition;
import pl.bramevex.myconf.exhibits.stand.Stand;

public class VisitedStandsFragment extends CongressFragment {

	private ExpandableListView standsList;
	private VisitedStandsAdapter standsAdapter;
	private ProgressBar progressBar;
	/**
	 * Assigned directly by the loading thread and read by the adapter on the main thread.
	 */
	private ArrayList<Exhibition> stands;
	private Handler handler;
	private final int defaultCode = 1;
	private final int fixedCode = 2;
	
	/**
	 * Removes the stand's favourite entry for the current congress. The in-memory list is edited
	 * only when this returns true.
	 */
	private boolean unmarkStand(int standId)
	{
		return PlannerDatabase.removeExhibitionFavorite(congress.getCongressId(), standId, getActivity().getApplicationContext());
	}
	
	private Runnable loadStandsTask;
	
	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// Opens the stand's details in the exhibition_stands_fragment container rather than in
			// this fragment's own container. Returning false keeps the default click handling.
			int standId = standsAdapter.getStandId(groupPosition, childPosition);
			int exhibitionId = standsAdapter.getExhibitionId(groupPosition);
            FragmentActivity activity = getActivity();
			if (activity instanceof FragmentHost)
			{
				CongressFragment after = StandDescriptionFragment.newInstance(standId, exhibitionId);
				((FragmentHost) activity).showFragment(R.id.exhibition_stands_fragment, after, 0, "Child");
			}
			return false;
		}
	};
	
	/**
	 * Binds rows like ExhibitionStandsFragment.StandsAdapter, using the same layouts and
	 * placeholder rules. Here the checkbox action only unmarks a stand.
	 */
	public class VisitedStandsAdapter extends BaseExpandableListAdapter
	{
		
		private LayoutInflater inflater;

		int placeholderPadding;
		
		class VisitedViewHolder
		{
			TextView nameView;
			CheckBox checkBox;
			ImageView logoView;
			TextView numberView;
		}
		
		public VisitedStandsAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
			// Placeholder logo padding, 15dp converted to pixels once per adapter.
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
			VisitedViewHolder listViewHolder;
			// A new row is inflated only when there is no view to recycle. Its views are cached in
			// a VisitedViewHolder kept in the row's tag.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.stands_element_list, parent, false);
				
				listViewHolder = new VisitedViewHolder();
				
				listViewHolder.nameView = (TextView) convertView.findViewById(R.id.stand_list_name);
				listViewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.stand_add_button);
				listViewHolder.logoView = (ImageView) convertView.findViewById(R.id.stand_list_logo);
				listViewHolder.numberView = (TextView) convertView.findViewById(R.id.stand_list_no);
				
				convertView.setTag(listViewHolder);
			} else {
				listViewHolder = (VisitedViewHolder) convertView.getTag();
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
				// The fallback label is zero-based, so the first unnamed stand in a group reads
				// "Booth #0".
				listViewHolder.nameView.setText("Booth #" + childPosition);
			}
			
			if (stand.getLogoUrl() != null)
			{
				Bitmap bitmap = ImageLoader.loadBitmap(stand.getLogoUrl(), getActivity());
				int padding = (int) TimeUtils.dpToPx(2, getContext());
				listViewHolder.logoView.setPadding(padding, padding, padding, padding);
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
			
			// The Stand travels in the checkbox tag, so the click acts on the row's current data
			// after recycling.
			listViewHolder.checkBox.setTag(stand);
			listViewHolder.checkBox.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The checkbox is disabled during the database removal and enabled again
					// afterwards, whether or not the removal succeeded.
					v.setEnabled(false);
					Stand stand = (Stand) v.getTag();
					if (unmarkStand(stand.getId()))
					{
						int standId = stand.getId();
						// Groups and children are walked from the end, so removing by index never
						// shifts entries not yet checked. If one group holds the id at indexes 2
						// and 0, index 2 goes first and then 0. A group left empty is dropped, so
						// no header is shown without stands.
						for (int i = stands.size() - 1; i >= 0; i--)
						{
							ArrayList<Stand> list = stands.get(i).getStands();
							for (int j = list.size() - 1; j >= 0; j--)
							{
								if (list.get(j).getId() == standId)
								{
									list.remove(j);
								}
							}
							if (list == null || list.size() == 0)
							{
								stands.remove(i);
							}
						}
						// The stand list in exhibition_stands_fragment reloads so its checkbox for
						// this stand clears.
						Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.exhibition_stands_fragment);
						if (f != null && f instanceof ExhibitionStandsFragment)
						{
							((ExhibitionStandsFragment) f).reloadStands();
						}
						standsAdapter.notifyDataSetChanged();
				    	// Reloads from the database. If the last stand was removed, the load comes
				    	// back empty and message 2 shows the empty placeholder.
				    	VisitedStandsFragment.this.onResume();
					}
					v.setEnabled(true);
				}
			});
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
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
	
	public VisitedStandsFragment()
	{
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
				// The result is stored in the field directly on this thread. A null or empty
				// result selects message 2 instead of 1.
				stands = PlannerDatabase.getExhibitions(activity, conferenceId, db, congress.getCongressId());
				helper.closeDatabase();
				readLock.unlock();
				Message msg = handler.obtainMessage();
				if (stands != null && stands.size() > 0)
					msg.what = 1;
				else
					msg.what = 2;
				handler.sendMessage(msg);
			}			
		};
		
		
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Messages arriving after the fragment is detached are dropped, because the views,
				// getString and the host activity need it attached.
				if (!isAdded())
				{
					return;
				}
				switch(msg.what) {
		            case 1:
		            	// Setting the adapter again makes the list read the freshly loaded stands
		            	// before every group is expanded.
		            	standsList.setAdapter(standsAdapter);
		            	standsAdapter.notifyDataSetChanged();
		        		for (int i = 0; i < standsAdapter.getGroupCount(); i++) {
		        			standsList.expandGroup(i);
		        		}
		        		standsList.setOnChildClickListener(childClickListener);
		        		progressBar.setVisibility(View.GONE);
		        		standsList.setVisibility(View.VISIBLE);
		                break;
		            case 2:
		            	FragmentActivity activity = getActivity();
		            	if (activity instanceof FragmentHost)
		            	{
		                	Fragment emptyHistoryFragment = EmptyDetailsFragment.newInstance(getString(R.string.no_visited_stands), -1);
		                	((FragmentHost) activity).showFragment(R.id.exhibition_visited_fragment, emptyHistoryFragment, 0, null);
		            	}
		            	break;
				}
			}		
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.visited_stands_view, container, false);
		standsList = (ExpandableListView) view.findViewById(R.id.standslist);
		progressBar = (ProgressBar) view.findViewById(R.id.stands_progress_large);
        AnimationHelper.applyAnimation(standsList, 1, 100);
        AnimationHelper.applyAnimation(progressBar, 2, 50);

        return view;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is created before any view exists, so the handler always has one to install.
		standsAdapter = new VisitedStandsAdapter(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume and also when called directly, both after an unmark here and from
		// ExhibitionStandsFragment after a visit changes. The list stays hidden until the handler
		// shows it, and the load starts only while getEnabled() returns false.
		progressBar.setVisibility(View.VISIBLE);
		standsList.setVisibility(View.GONE);
		if (!getEnabled())
		{
			new Thread(loadStandsTask).start();
		}
	}
}
