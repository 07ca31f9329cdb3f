/*
 * Lists a congress's sponsor groups in an expandable list, with the sponsoring institutions as
 * children, and opens the chosen one in a detail pane. onCreateView starts a thread that, under
 * the congress database's read lock, loads conferences and exhibitions as groups plus a table of
 * sponsoring institutions by id. The thread hands both to a main-thread Handler in one message.
 * The handler installs them as groups and sponsorsById, binds the adapter, expands every group and
 * enables child clicks. The instance is retained across configuration changes, and the static
 * reloadPending flag requests a fresh load on the next onResume.
 */
package pl.bramevex.myconf.agenda;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.navigation.FragmentHost;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.AnimationHelper;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.CongressSimpleFragment;
import pl.bramevex.myconf.common.ImageLoader;
import pl.bramevex.myconf.contacts.Conference;
import pl.bramevex.myconf.contacts.Exhibition;
import pl.bramevex.myconf.contacts.InstitutionProvider;
import pl.bramevex.myconf.contacts.SponsorName;
import pl.bramevex.myconf.contacts.Sponsored;
import pl.bramevex.myconf.database.DatabaseHelper;

public class SponsorsFragment extends CongressSimpleFragment
{
	/**
	 * Assigned by the loader thread; the adapter reads only groups, never these two lists.
	 */
	private ArrayList<Conference> sponsorGroupsList;
	private ArrayList<Exhibition> sponsorItemsList;
	/**
	 * Conferences followed by exhibitions; replaced only in the handler, on the main thread, so
	 * the adapter never sees a half-built list.
	 */
	private ArrayList<Sponsored> groups;
	/**
	 * Institution id to name and logo; every child row is looked up here by id.
	 */
	private Hashtable<Integer, SponsorName> sponsorsById;
	
	private ExpandableListView listView;
	private SponsorsAdapter adapter;
	
	/**
	 * Id of the pane that receives SponsorDescriptionFragment, passed in through newInstance.
	 */
	private int detailId;
	
	/**
	 * Static, so it can be set without a reference to this fragment; onResume clears it right
	 * after starting a reload.
	 */
	public static boolean reloadPending = false;
	private ProgressBar progressBar;
	
	final private int MSG_SPONSORS_LOADED = 1;
	
	public static SponsorsFragment newInstance(int detailId)
	{
		SponsorsFragment sf = new SponsorsFragment();
		
		Bundle bundle = new Bundle();
		bundle.putInt("detail_id", detailId);
		
		sf.setArguments(bundle);
		return sf;
	}
	
	public SponsorsFragment()
	{
		// Retained instances keep the loaded data and adapter when the activity is recreated.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceData)
	{
		AppLog.verbose("SponsorsFragment", "OnCreateView()");
		
		View view = inflater.inflate(R.layout.sponsors_view, container, false);
		
		listView = (ExpandableListView)view.findViewById(R.id.sponsorsexpandablelist);
		progressBar = (ProgressBar)view.findViewById(R.id.sponsors_progress_large);
		
		AnimationHelper.applyAnimation(listView, 1, 100);
		AnimationHelper.applyAnimation(progressBar, 2, 50);
		
		new Thread(loadRunnable).start();
		
		return view;
	}
	
	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
				long id) {
			onChildSelected(groupPosition, childPosition);
			// Returning false leaves the click unconsumed after the detail has been opened.
			return false;
		}
	};
	
	private class SponsorsAdapter extends BaseExpandableListAdapter
	{
		private LayoutInflater inflater;
		
		public SponsorsAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			// A group with a null sponsor list has no children.
			return groups.get(groupPosition).getSponsors() != null ? groups.get(groupPosition).getSponsors().get(childPosition) : null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			// Ids are plain positions, consistent with hasStableIds returning false.
			return childPosition;
		}

		public int getSponsorId(int groupPosition, int childPosition)
		{
			// Maps a clicked position to the institution id that the detail fragment loads.
			return groups.get(groupPosition).getSponsors().get(childPosition).getId();
		}
		
		public String getSponsorName(int sponsorId)
		{
			// Null while the table is not loaded or when it lacks the id; the detail fragment then
			// has no fallback name.
			return (sponsorsById == null || sponsorsById.get(sponsorId) == null) ? null : sponsorsById.get(sponsorId).getName();
		}
		
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent)
		{
			View view;
			if (convertView == null)
				view = inflater.inflate(R.layout.sponsors_list_elem, parent, false);
			else
				view = convertView;
			
			// The row's description is the child's own name in upper case (for example "Abc"
			// becomes "ABC"), while the institution name and logo come from sponsorsById.
			int sponsorId = groups.get(groupPosition).getSponsors().get(childPosition).getId();
			((TextView)view.findViewById(R.id.spons_description)).setText(groups.get(groupPosition).getSponsors().get(childPosition).getName().toUpperCase());
			((TextView)view.findViewById(R.id.spons_name)).setText(sponsorsById.get(sponsorId).getName());
			
			Drawable icon = ImageLoader.loadDrawable(sponsorsById.get(sponsorId).getLogo(), getActivity());
			// Rows are recycled, so a missing logo sets a blank image instead of leaving the
			// previous row's icon.
			if (icon != null)
				((ImageView)view.findViewById(R.id.spons_list_icon)).setImageDrawable(icon);
			else
				((ImageView)view.findViewById(R.id.spons_list_icon)).setImageResource(R.drawable.blank);
			
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			return groups.get(groupPosition).getSponsors() != null ? groups.get(groupPosition).getSponsors().size() : 0;
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount()
		{
			// Before the first load, groups is null and the list shows nothing.
			return groups != null ? groups.size() : 0;
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent)
		{
			View view;
			if (convertView == null)
				view = inflater.inflate(R.layout.sponsors_list_group_elem, parent, false);
			else
				view = convertView;
			
			TextView groupNameView = (TextView)view.findViewById(R.id.sponsors_group_name);
			groupNameView.setText(groups.get(groupPosition).getName());
			
			return view;
		}
		
		@Override
		public boolean hasStableIds()
		{
			return false;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}
	};
	
	private void onChildSelected(int groupPosition, int childPosition)
	{
		// Sends the chosen institution's id and display name to the host, which shows the detail
		// in the pane given by detailId.
		int sponsorId = adapter.getSponsorId(groupPosition, childPosition);
		
		FragmentActivity activity = getActivity();
		if (activity instanceof FragmentHost) {
			((FragmentHost)activity).showFragment(detailId, SponsorDescriptionFragment
					.newInstance(sponsorId, adapter.getSponsorName(sponsorId)), 0, null);
		}
	}
	
	private Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs off the main thread; a detached fragment has no activity, and the load is
			// skipped.
			Context context = getActivity();
			if (context == null) return;
			context = context.getApplicationContext();
			ReentrantReadWriteLock dbLock = DatabaseLocks.getLock(
					congress.getCongress().getName());
			ReentrantReadWriteLock.ReadLock readLock = dbLock.readLock();
			readLock.lock();
			DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context,
					congress.getCongress().getName());
			SQLiteDatabase database = databaseHelper.getDatabase();
			
			// Conferences and exhibitions are both queried by the congress's local id.
			int congressId = congress.getCongress().getLocalId();
			
			sponsorGroupsList = InstitutionProvider.getConferences(context, congressId, database);
			sponsorItemsList = InstitutionProvider.getExhibitions(context, congressId, database);
			// Builds a fresh list instead of filling the live field, so the adapter's data changes
			// only in the handler; a null result from either query is skipped.
			ArrayList<Sponsored> loadedGroups = new ArrayList<Sponsored>();
			if (sponsorGroupsList != null)
				loadedGroups.addAll(sponsorGroupsList);
			if (sponsorItemsList != null)
				loadedGroups.addAll(sponsorItemsList);
			Hashtable<Integer, SponsorName> loadedSponsors = InstitutionProvider.getSponsoringInstitutions(context, database);
			
			// The database is closed while the read lock is still held, then the lock is released.
			databaseHelper.closeDatabase();
			readLock.unlock();
			
			Message msg = handler.obtainMessage();
			msg.what = MSG_SPONSORS_LOADED;
			// Both results travel in one message, in the order the handler unpacks them: groups
			// first, then the id table.
			msg.obj = new Object[] { loadedGroups, loadedSponsors };
			handler.sendMessage(msg);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceData)
	{
		super.onCreate(savedInstanceData);
		
		AppLog.verbose("SponsorsFragment", "OnCreate()");
		
		// The adapter is created once; because the instance is retained, it survives view
		// recreation.
		adapter = new SponsorsAdapter(getActivity());
		AppLog.verbose("SponsorsFragment", "Created()");
		
		setRetainInstance(true);
		
		// Expects the arguments set by newInstance.
		detailId = getArguments().getInt("detail_id");
	}
	
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case MSG_SPONSORS_LOADED:
					// Casts rely on the array order built in loadRunnable.
					groups = (ArrayList<Sponsored>) ((Object[]) msg.obj)[0];
					sponsorsById = (Hashtable<Integer, SponsorName>) ((Object[]) msg.obj)[1];
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					// Every group starts expanded, so all sponsors are visible without tapping a
					// heading.
					for (int i = 0; i < adapter.getGroupCount(); i++)
						listView.expandGroup(i);
					listView.setOnChildClickListener(childClickListener);
					
					// The spinner is swapped for the list only after data and listeners are in
					// place.
					progressBar.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				break;
			}
		}
	};
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		AppLog.verbose("SponsorsFragment", "OnResume()");
		// listView was set in onCreateView, which runs before onResume.
		listView.requestFocus();
		
		// A pending reload re-runs the same loader, and its result replaces the data through the
		// handler.
		if (SponsorsFragment.reloadPending) {
			new Thread(loadRunnable).start();
			SponsorsFragment.reloadPending = false;
		}
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		AppLog.verbose("SponsorsFragment", "OnAtach()");
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		AppLog.verbose("SponsorsFragment", "OnDetach()");
	}
	
	@Override
	public void onDestroyView()
	{
		AppLog.verbose("SponsorsFragment", "OnDestroyView()");
		super.onDestroyView();
	}
}
