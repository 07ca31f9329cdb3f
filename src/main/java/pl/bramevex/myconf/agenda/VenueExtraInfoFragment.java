package pl.bramevex.myconf.agenda;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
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
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.CongressFragment;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.venue.InformationItem;
import pl.bramevex.myconf.venue.VenueProvider;

public class VenueExtraInfoFragment extends CongressFragment {

	private ArrayList<InformationItem> venueInfos;

	/**
	 * Static and shared by every instance. When it is set, the next onResume with getEnabled()
	 * false reloads the items and clears the flag.
	 */
	public static boolean reloadPending = false;

	private VenueExtraInfoAdapter adapter;
	private ListView infoList;
	private ProgressBar progressBar;
	private TextView emptyText;

	/**
	 * Category passed to the information query, so only items of this type are listed.
	 */
	private final String hotelType = "hotel";

	/**
	 * Message codes understood by handleMessage: 2 opens a URL, 1 shows the loaded items, 3 shows
	 * the empty text.
	 */
	private final int openMapWhat = 2;
	private final int loadedWhat = 1;
	private final int emptyWhat = 3;

	/**
	 * Bundle key under which the click listeners pass the URL to the handler.
	 */
	private final String mapUrlKey = "mapurl";

	/**
	 * Runs off the main thread and returns early when detached. The read lock is held only while
	 * the query runs and is released after the database is closed.
	 */
	private Runnable loadTask = new Runnable() {
		@Override
		public void run() {
			FragmentActivity activity = getActivity();
			if (activity == null) {
				return;
			}

			ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(congress.getCongress().getName()).readLock();
			lock.lock();
			DatabaseHelper helper = DatabaseHelper.getInstance(activity,
					congress.getCongress().getName());
			SQLiteDatabase database = helper.getDatabase();
			int currentCongressId = congress.getCongress().getLocalId();
			ArrayList<InformationItem> loaded = VenueProvider.queryInformation(activity, hotelType,
					currentCongressId, database);
			helper.closeDatabase();
			lock.unlock();

			Message message = handler.obtainMessage();
			message.obj = loaded;
			// A null or empty result goes out as emptyWhat, so the handler shows the empty text
			// instead of the list.
			if (loaded != null && loaded.size() > 0) {
				message.what = loadedWhat;
			} else {
				message.what = emptyWhat;
			}
			handler.sendMessage(message);
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case loadedWhat:
				venueInfos = (ArrayList<InformationItem>) message.obj;
				infoList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				emptyText.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				infoList.setVisibility(View.VISIBLE);
				break;
			// Handled here so startActivity runs on the main thread.
			case openMapWhat:
				try {
					String url = message.getData().getString(mapUrlKey);
					if (!url.startsWith("http://") && !url.startsWith("https://")){
						url = "http://" + url;
					}

					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
				} catch (Exception e) {
					AppLog.debug(VenueExtraInfoFragment.class.getSimpleName(),
							e.getMessage());
				}
				break;
			case emptyWhat:
				// Stores the empty or null result, so getCount reports 0.
				venueInfos = (ArrayList<InformationItem>) message.obj;
				progressBar.setVisibility(View.GONE);
				infoList.setVisibility(View.GONE);
				emptyText.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.venue_hotels_view,
				container, false);
		infoList = (ListView) view.findViewById(R.id.venuehotelslist);
		progressBar = (ProgressBar) view
				.findViewById(R.id.venue_hotels_progress_large);
		emptyText = (TextView) view.findViewById(R.id.venuehotelsemptytext);

		AnimationHelper.applyAnimation(infoList,
				1, 100);
		AnimationHelper.applyAnimation(progressBar, 2, 50);

		AppLog.debug(VenueExtraInfoFragment.class.getName(), ": onCreateView");
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// When getEnabled() is true no load starts, and the views stay as the layout defines them.
		if (getEnabled()) {
			return;
		}
		new Thread(loadTask).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new VenueExtraInfoAdapter(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when the flag is set and getEnabled() is false; otherwise the flag stays
		// set for a later resume.
		if (reloadPending == true) {
			if (!getEnabled()) {
				new Thread(loadTask).start();
				reloadPending = false;
			}

		}

	}

	private class VenueExtraInfoAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public VenueExtraInfoAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			if (venueInfos == null) {
				return 0;
			}
			return venueInfos.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the item.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = this.inflater.inflate(
						R.layout.venue_extra_info_list_elem, parent, false);
			}

			TextView tvName = (TextView) convertView
					.findViewById(R.id.venu_extra_info_name);

			RobotoLightTextView tvDescription = (RobotoLightTextView) convertView
					.findViewById(R.id.venu_extra_info_description);
			ImageView ivLink = (ImageView) convertView
					.findViewById(R.id.venu_extra_info_link);
			ImageView ivMap = (ImageView) convertView
					.findViewById(R.id.venu_extra_info_map);
			InformationItem item = venueInfos.get(position);
			tvName.setText(item.getName());

			String description = item.getDescription();
			// A null or empty description hides its view; any other description is rendered from
			// HTML and shown.
			if (description != null && description.length() > 0) {
				tvDescription.setText(Html.fromHtml(description));
				tvDescription.setVisibility(View.VISIBLE);
			} else {
				tvDescription.setVisibility(View.GONE);
			}

			// The link icon appears only for a non-empty link. The URL is kept in the view's tag
			// and read at click time, so a recycled row opens its current item's link.
			if (item.getLink() != null && item.getLink().length() > 0) {
				ivLink.setVisibility(View.VISIBLE);
				ivLink.setTag(item.getLink());
				ivLink.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = v.getTag().toString();

						if (url.equals("")) {
							return;
						}

						Message message = handler.obtainMessage();
						message.what = openMapWhat;
						Bundle bundle = new Bundle();
						bundle.putString(mapUrlKey, url);
						message.setData(bundle);
						handler.sendMessage(message);

					}
				});
			} else {
				ivLink.setVisibility(View.GONE);
			}

			// The map icon shows for any non-null map URL, including an empty one. Clicking an
			// empty URL does nothing, and a null tag shows the no-map toast instead.
			if (item.getMapUrl() != null) {
				ivMap.setTag(item.getMapUrl());
				ivMap.setFocusable(true);
				ivMap.setVisibility(View.VISIBLE);
				ivMap.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getTag() == null) {
							Toast.makeText(getActivity(), getString(R.string.no_map), Toast.LENGTH_SHORT).show();
							return;
						}

						String url = v.getTag().toString();

						if (url.equals("")) {
							return;
						}

						Message message = handler.obtainMessage();
						message.what = openMapWhat;
						Bundle bundle = new Bundle();
						bundle.putString(mapUrlKey, url);
						message.setData(bundle);
						handler.sendMessage(message);
					}
				});
			} else {
				ivMap.setVisibility(View.GONE);
			}

			return convertView;
		}
	}
}
