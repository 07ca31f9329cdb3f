/*
 * Lists the venue information items of one type for the current congress. newInstance stores the
 * type id and description as fragment arguments, and onCreate reads them back and builds the
 * adapter. onCreateView starts a background thread that fills extraInfoList while holding the
 * congress's read lock, then messages the handler. On the UI thread the handler attaches the
 * adapter, hides the progress bar and shows the list. Each row shows a name, an HTML description
 * and optional link and map icons that open the URL in a viewer.
 */
package pl.bramevex.myconf.agenda;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.AnimationHelper;
import pl.bramevex.myconf.common.CongressSimpleFragment;
import pl.bramevex.myconf.venue.InformationItem;
import pl.bramevex.myconf.venue.VenueProvider;
import pl.bramevex.myconf.database.DatabaseHelper;

public class VenueInfoTypeFragment extends CongressSimpleFragment
{
	/**
	 * Replaced by the loader thread; the adapter is attached to the list only in the handler,
	 * after this assignment.
	 */
	private ArrayList<InformationItem> extraInfoList; 
	private ProgressBar progressBar;
    private ExtraInfoAdapter adapter;
    private ListView listView;
    
    private String infoTypeDescription;
    private int infoTypeId;
    
    private final int messageWhat = 1;
	
    /**
     * A null argument leaves its key out of the bundle, so onCreate keeps the field default: 0 for
     * the id and null for the description.
     */
    static VenueInfoTypeFragment newInstance(Integer infoTypeId, String infoTypeDescription)
    {
        VenueInfoTypeFragment f = new VenueInfoTypeFragment();

        // Supply the info type as arguments.
        Bundle args = new Bundle();
        if(infoTypeId!=null)
        {
        	args.putInt("infotype_id", infoTypeId);
        }
        if(infoTypeDescription!=null)
        {
        	args.putString("infotype_description", infoTypeDescription);
        }
        
        f.setArguments(args);
        return f;
    }
	
    public VenueInfoTypeFragment()
    {
        super();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View view = inflater.inflate(R.layout.venue_other_particular_view, container, false);

        listView = (ListView) view.findViewById(R.id.venueotherparticularlist);
        progressBar = (ProgressBar) view.findViewById(R.id.venue_other_particular_progress_large);

        AnimationHelper.applyAnimation(listView, 1, 100);
        AnimationHelper.applyAnimation(progressBar, 2, 50);

		// The load is started on every view creation, so recreating the view queries the database
		// again.
		new Thread(loadRunnable).start();

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The adapter exists before onCreateView starts the loader, so the handler can always
		// attach it.
		adapter = new ExtraInfoAdapter(getActivity());
		Bundle arguments = getArguments(); 
		if(arguments!=null && !arguments.isEmpty())
		{
			if (arguments.containsKey("infotype_description")) 
			{
				infoTypeDescription = arguments.getString("infotype_description");
			}
			if (arguments.containsKey("infotype_id")) 
			{
				infoTypeId = arguments.getInt("infotype_id");
			}
		}
	}

  /**
   * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
   */
  static class ViewHolder
  {
	  TextView nameView;
	  TextView descriptionView;
	  ImageView linkView;
	  ImageView mapView;
  }

	
	private class ExtraInfoAdapter extends BaseAdapter
	{
    	private LayoutInflater inflater;
    	private Context context;
    	
		public ExtraInfoAdapter(Context context)
		{
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			// Returns 0 until the loader has assigned the list.
			return extraInfoList != null ? extraInfoList.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position itself rather than the InformationItem; rows read extraInfoList
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			
			// A null convertView means no row is available to recycle: a new row is inflated and
			// its holder stored as the tag, while reused rows read the holder back.
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.venue_extra_info_other_list_elem, parent, false);
				
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.venu_extra_info_name);
				holder.descriptionView = (TextView) convertView.findViewById(R.id.venu_extra_info_description);
				holder.linkView = (ImageView) convertView.findViewById(R.id.venu_extra_info_link);
				holder.mapView = (ImageView) convertView.findViewById(R.id.venu_extra_info_map);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			InformationItem information = extraInfoList.get(position);
			
			String name = information.getName();
			String description = information.getDescription();

			if(name!=null)
			{
				holder.nameView.setText(name.trim());
			}

			if(description!=null)
			{
				// Html.fromHtml turns the description's markup into styled text; a null
				// description clears the text a recycled row may still show.
				holder.descriptionView.setText(Html.fromHtml(description.trim()));
			}
			else
			{
				holder.descriptionView.setText("");
			}

			// The link icon appears only for a non-empty link, and the link itself travels in the
			// view's tag to the click handler.
			if(information.getLink()!=null && information.getLink().length()>0)
			{
				holder.linkView.setTag(information.getLink());
				holder.linkView.setVisibility(View.VISIBLE);

				holder.linkView.setFocusable(true);
				
				holder.linkView.setOnClickListener(new View.OnClickListener()
				{
							
					@Override
					public void onClick(View view)
					{
						try
						{
							String link  = view.getTag().toString();
							if(!link.startsWith("http://") && !link.startsWith("https://"))
								link = "http://" + link; 
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
							startActivity(intent);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}			
					}
				});
			}
			else
			{
				holder.linkView.setVisibility(View.GONE);
			}
			
			// Any non-null map URL shows the icon, including an empty one; clicking with an empty
			// URL does nothing.
			if(information.getMapUrl()!=null)
			{
				holder.mapView.setTag(information.getMapUrl());
				holder.mapView.setFocusable(false);
				holder.mapView.setVisibility(View.VISIBLE);
				holder.mapView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if(v.getTag()==null)
						{
							// A short toast uses the no_map string.
							Toast.makeText(getActivity(), getString(R.string.no_map), Toast.LENGTH_SHORT).show();
						}
						else
						{
							try
							{
								String link  = v.getTag().toString();
								if(!link.equals(""))
								{
									if(!link.startsWith("http://") && !link.startsWith("https://"))
										link = "http://" + link; 
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
									startActivity(intent);
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}	
						}
					}
				});
			}
			else
			{
				holder.mapView.setVisibility(View.GONE);
			}
			
			return convertView;
			
		}
		
	};

    private Runnable loadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
        	Context activity = getActivity();
        	// With no attached activity nothing is loaded and no message is sent, so the progress
        	// bar stays visible.
        	if (activity != null)
        	{
        		Context context = activity.getApplicationContext();
	            // The read lock for this congress is taken before the helper opens the database
	            // and released after it is closed.
	            ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(congress.getCongress().getName()).readLock();
	            lock.lock();
	
	            DatabaseHelper helper = DatabaseHelper.getInstance(context, congress.getCongress().getName());
	            SQLiteDatabase db = helper.getDatabase();
	
	            int congressId = congress.getCongress().getLocalId();
	            // The list holds the items matching infoTypeId for this congress's local id.
	            extraInfoList = VenueProvider.queryInformationByType(context, infoTypeId, congressId, db);
	
	            helper.closeDatabase();
				lock.unlock();
	
				Message msg = handler.obtainMessage();
				msg.what = messageWhat;
				handler.sendMessage(msg);
			}
        }
    };

    // created on the UI thread together with the fragment
    private Handler handler = new Handler()
    {
    	@Override
    	public void handleMessage(Message message)
    	{
    		switch (message.what)
    		{
	    		case messageWhat:
	    			// Attaching the adapter here, after the data arrives, keeps the list from
	    			// reading extraInfoList before the loader sets it.
	    			listView.setAdapter(adapter);
	    			adapter.notifyDataSetChanged();

	    			progressBar.setVisibility(View.GONE);
	    			listView.setVisibility(View.VISIBLE);
	    			break;
    			default:
	    			break;
	        }
    	}
	
    };

}
