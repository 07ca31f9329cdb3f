/*
 * Shows the venue plan images for one venue info id in a zoomable view, with a spinner to switch
 * between places. onActivityCreated either restores the place list and selection from saved state
 * and posts restoreMessage, or starts loadRunnable. That runnable queries the places under the
 * database read lock and posts loadedMessage. The handler builds a PlanAdapter over the shared
 * plans list and shows the selected image through a PhotoViewAttacher. A tap on the image is
 * mapped to bitmap pixels, and any stands whose shapes contain that point open a StandListDialog.
 * selectedMapId holds the spinner position, not a map id.
 */
package pl.bramevex.myconf.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoViewAttacher;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.CongressDialogFragment;
import pl.bramevex.myconf.common.ImageLoader;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.venue.ExhibitionStand;
import pl.bramevex.myconf.venue.Place;
import pl.bramevex.myconf.venue.VenueProvider;

/**
 * This class is fragment dialog which allows users to preview plans of congress
 * venue.
 */
public class VenuePlansDialog extends CongressDialogFragment {

	/** The venue info id. */
	private int venueInfoId;

	/** The plans image. */
	private ImageView plansImage;

	/** The label view. */
	private TextView labelView;

	/** The plans spinner. */
	private Spinner plansSpinner;

	/** The progress bar. */
	private ProgressBar progressBar;

	/** The plans. */
	private ArrayList<Place> plans;

	/** The selected map id. */
	private int selectedMapId;

	/** The photo attacher. */
	private PhotoViewAttacher photoAttacher;

	/** The adapter. */
	private PlanAdapter adapter;

	/** The loaded message. */
	private final int loadedMessage = 1;

	/** The restore message. */
	private final int restoreMessage = 3;

	/**
	 * New instance.
	 * 
	 * @param venueInfoId
	 *          the info id
	 * @return the venue plans dialog
	 */
	public static VenuePlansDialog newInstance(int venueInfoId) {
		VenuePlansDialog dialog = new VenuePlansDialog();
		Bundle args = new Bundle();
		// Only a positive id is stored. Otherwise venueInfoId stays 0 and is passed to queryPlaces
		// as 0.
		if (venueInfoId > 0) {
			args.putInt("venueinfoId", venueInfoId);
		}
		dialog.setArguments(args);
		// A retained instance keeps its fields, including plans and the adapter, across activity
		// recreation.
		dialog.setRetainInstance(true);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.venue_plans_gallery, container);
		plansImage = (ImageView) rootView.findViewById(R.id.venue_plans_wv);
		labelView = (TextView) rootView.findViewById(R.id.venue_plans_gallery_label);
		plansSpinner = (Spinner) rootView.findViewById(R.id.venue_plans_gallery);
		progressBar = (ProgressBar) rootView
				.findViewById(R.id.venu_plans_progress_large);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style must be set before the dialog is created, which is why it is done in onCreate.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// venueInfoId has to be assigned here, before loadRunnable starts, because the query reads
		// it.
		Bundle args = getArguments();
		if (args != null && !args.isEmpty()) {
			if (args.containsKey("venueinfoId")) {
				venueInfoId = args.getInt("venueinfoId");
			}
		}
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("maps"))
				plans = savedInstanceState.getParcelableArrayList("maps");
			if (savedInstanceState.containsKey("venueMapId"))
				selectedMapId = savedInstanceState.getInt("venueMapId");
		}
		// The restore path needs both a saved bundle and a non-null list. If "maps" was missing, a
		// fresh query runs instead. Restore goes through the handler, so the spinner setup runs
		// after this method returns.
		if (savedInstanceState != null && plans != null) {
			Message msg = handler.obtainMessage();
			msg.what = restoreMessage;
			handler.sendMessage(msg);
		} else {
			new Thread(loadRunnable).start();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isDialogOpened", getDialog().isShowing());
		// The spinner position and the place list are saved together, so a restored selection
		// indexes the same list. putParcelableArrayList requires Place to be Parcelable.
		outState.putInt("venueMapId", selectedMapId);
		outState.putParcelableArrayList("maps", plans);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Acts only when a dialog exists and is no longer showing; then it clears surveysEnabled
		// on the host. The cast requires the host activity to be a MainActivity.
		if (getDialog() != null) {
			if (!getDialog().isShowing()) {
				((MainActivity) getActivity()).surveysEnabled = false;
			}
		}
		super.onDismiss(dialog);
	}

	/** The load runnable. */
	private Runnable loadRunnable = new Runnable() {

		@Override
		public void run() {
			// acquire read lock
			ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks
					.getLock(congress.getCongress().getName())
					.readLock();
			// The lock is per congress name and is held over the query and closeDatabase, as in
			// the stand dialog.
			readLock.lock();
			DatabaseHelper dbInstance = DatabaseHelper.getInstance(
					getActivity(),
					congress.getCongress().getName());
			SQLiteDatabase dbReadable = dbInstance.getDatabase();
			plans = VenueProvider
					.queryPlaces(getActivity(), venueInfoId, dbReadable);
			dbInstance.closeDatabase();
			//release read lock
			readLock.unlock();
			// The loaded result is handed to the handler only after the lock is released. The
			// handler reads plans from the shared field.
			Message msg = handler.obtainMessage();
			msg.what = loadedMessage;
			handler.sendMessage(msg);
		}
	};

	/**
	 * The item selected listener.
	 */
	private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The stored position is later used to index plans on reload and restore. If
			// resolvePath returns null, the current image stays.
			selectedMapId = position;
			String imagePath = ImageLoader
					.resolvePath(plans.get(position).getImageLocation(),
							getActivity());
			if (imagePath != null) {
				plansImage.setImageDrawable(loadDrawable(imagePath));
				// A new attacher is made for each image, limiting zoom to between 1x and 5x, with
				// 2.5x as the middle level.
				photoAttacher = new PhotoViewAttacher(plansImage);
				photoAttacher.setMaximumScale(5.0f);
				photoAttacher.setMinimumScale(1.0f);
				photoAttacher.setMediumScale(2.5f);
				photoAttacher.setOnPhotoTapListener(zoomListener);
				plansImage.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// nothing to do here
		}
	};

	/**
	 * The photo tap listener.
	 */
	OnPhotoTapListener zoomListener = new OnPhotoTapListener() {
		@Override
		public void onPhotoTap(ImageView view, float xVal, float yVal) {
			// The PhotoView library reports the tap as fractions of the image. Multiplying by the
			// bitmap size gives pixel coordinates: yVal 0.25 on a bitmap 2000 high gives y = 500.
			// The cast requires the shown drawable to be a BitmapDrawable.
			BitmapDrawable bmpDrw = (BitmapDrawable) view.getDrawable();
			float y = bmpDrw.getBitmap().getHeight() * yVal;
			float x = bmpDrw.getBitmap().getWidth() * xVal;
			// An unselected spinner (position -1) falls back to position 0 for the map id.
			// selectedMap is read at the raw position.
			Integer mapId = ((Place) adapter
					.getItem(plansSpinner.getSelectedItemPosition() == -1 ? 0
							: plansSpinner.getSelectedItemPosition())).getMapId();
			Place selectedMap = (Place) adapter.getItem(plansSpinner.getSelectedItemPosition());
			if (plans != null && plans.size() > 0 && mapId != null
					&& selectedMap.getStands() != null) {
				Point tapPoint = new Point((int) x, (int) y);
				ArrayList<String> values = new ArrayList<String>();
				// Finds the first place with the same map id, collects the selected place's stands
				// whose shape contains the tap, then stops. Each match is encoded as
				// "exhibitionId,standId;name", for example "3,17;Stand X".
				for (int i = 0; i < plans.size(); i++) {
					Integer itemMapId = plans.get(i).getMapId();
					if (itemMapId != null && itemMapId.equals(mapId)) {
						ArrayList<ExhibitionStand> stands = selectedMap.getStands();
						if (stands != null && stands.size() > 0) {
							for (ExhibitionStand stand : stands) {
								if (stand.getShape() != null
										&& stand.getShape().contains(tapPoint))
									values.add(stand.getExhibitionId() + ","
											+ stand.getStandId() + ";" + stand.getName());
							}
						}
						break;
					}
				}
				if (values.size() > 0) {
					// The stand list opens only when at least one stand matched. A tap on empty
					// floor does nothing.
					StandListDialog.newInstance(values).show(getFragmentManager(), "DialogStands");
				}
			}
		}
	};

	/**
	 * The adapter.
	 */
	public class PlanAdapter extends BaseAdapter {
		
		/** The inflater. */
		private LayoutInflater inflater;
		
		/** The context. */
		private Context context;

		/**
		 * Instantiates a new plan adapter.
		 * 
		 * @param context
		 *          the context
		 */
		public PlanAdapter(Context context) {
			super();
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			// The adapter has no copy of its own; it reads the dialog's plans field, so it must
			// not be queried while plans is null. Item ids are simply positions.
			return plans.size();
		}

		@Override
		public Object getItem(int position) {
			return plans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused. Only text1 is set, to the place name, and the same
			// dropdown layout serves both the closed spinner and its list.
			if (convertView == null) {
				convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item,
						null);
			}

			TextView textItem = (TextView) convertView.findViewById(android.R.id.text1);
			textItem.setText(plans.get(position).getName());

			return convertView;
		}
	}

	/**
	 * The handler.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case loadedMessage :
					FragmentActivity activity = getActivity();
					if (activity != null) {
						// On first load selectedMapId is 0, so the first plan is drawn before the
						// adapter exists. setSelection then selects the same position. The
						// progress bar is hidden even when no places came back.
						if (plans != null && plans.size() > 0) {
							String imagePath = ImageLoader
									.resolvePath(plans.get(selectedMapId).getImageLocation(),
											activity);
							if (imagePath != null) {
								plansImage.setImageDrawable(loadDrawable(imagePath));
								photoAttacher = new PhotoViewAttacher(plansImage);
								photoAttacher.setMaximumScale(5.0f);
								photoAttacher.setMinimumScale(1.0f);
								photoAttacher.setMediumScale(2.5f);
								photoAttacher.setOnPhotoTapListener(zoomListener);
								plansImage.setVisibility(View.VISIBLE);
							}
							adapter = new PlanAdapter(activity);
							plansSpinner.setAdapter(adapter);
							plansSpinner.setSelection(selectedMapId, true);
							plansSpinner.setOnItemSelectedListener(itemSelectedListener);
						}
						progressBar.setVisibility(View.GONE);
						plansImage.setVisibility(View.VISIBLE);
						labelView.setVisibility(View.VISIBLE);
						plansSpinner.setVisibility(View.VISIBLE);
					}
					break;
				// Converts a screen tap to image coordinates as (tap + scroll) / scale: x 100,
				// scroll 300, scale 2 gives 200. Unlike the tap listener, this loop does not stop
				// at the first match, so each place sharing the map id adds the selected map's
				// matches again.
				case 2 :
					if (adapter != null) {
						Integer mapId = ((Place) adapter
								.getItem(plansSpinner.getSelectedItemPosition() == -1 ? 0
										: plansSpinner.getSelectedItemPosition()))
								.getMapId();
						Place selectedMap = (Place) adapter
								.getItem(plansSpinner.getSelectedItemPosition());
						if (plans != null && plans.size() > 0 && mapId != null
								&& selectedMap.getStands() != null) {
							float xVal = msg.getData().getFloat("x");
							float yVal = msg.getData().getFloat("y");
							int xScrl = msg.getData().getInt("scrlx");
							int yScrl = msg.getData().getInt("scrly");
							float scaleVal = msg.getData().getFloat("scale");
							int x = (int) ((xVal + (float) xScrl) / scaleVal);
							int y = (int) ((yVal + (float) yScrl) / scaleVal);
							Point tapPoint = new Point(x, y);
							AppLog.verbose("Webview", "X:" + xVal + " Y:" + yVal);
							AppLog.verbose("Webview", "XSCRL:" + xScrl + " YSCRL:" + yScrl);
							AppLog.verbose("Webview", "int x = (int) ((xVal + (float) xScrl)"
									+ " / scaleVal) ======== " + x);
							AppLog.verbose("Webview", "int y = (int) ((yVal + (float) yScrl)"
									+ " / scaleVal) ======== " + y);
							AppLog.verbose("Webview",
									"Tapped point: " + tapPoint + " Scale:" + scaleVal);
							ArrayList<String> values = new ArrayList<String>();
							for (int i = 0; i < plans.size(); i++) {
								Integer itemMapId = plans.get(i).getMapId();
								if (itemMapId != null && itemMapId.equals(mapId)) {
									ArrayList<ExhibitionStand> stands = selectedMap.getStands();
									if (stands != null && stands.size() > 0) {
										for (ExhibitionStand stand : stands) {
											if (stand.getShape() != null
													&& stand.getShape().contains(tapPoint))
												values.add(stand.getExhibitionId() + ","
														+ stand.getStandId() + ";"
														+ stand.getName());
										}
									}
								}
							}
							if (values.size() > 0) {
								StandListDialog.newInstance(values).show(getFragmentManager(),
										"DialogStands");
							}
						}
					}
					break;
				// Rebuilds the spinner from the restored list without touching the database. This
				// branch does not set the image itself.
				case restoreMessage :
					activity = getActivity();
					if (activity != null) {
						adapter = new PlanAdapter(activity);
						plansSpinner.setAdapter(adapter);
						plansSpinner.setSelection(selectedMapId, true);
						plansSpinner.setOnItemSelectedListener(itemSelectedListener);

						progressBar.setVisibility(View.GONE);
						plansImage.setVisibility(View.VISIBLE);
						labelView.setVisibility(View.VISIBLE);
						plansSpinner.setVisibility(View.VISIBLE);
					}
					break;
			}
		}
	};

	/**
	 * Load drawable.
	 * 
	 * @param filepath
	 *          the filepath
	 * @return the drawable
	 */
	public Drawable loadDrawable(String filepath) {
		// A null result or an exception while decoding the file falls back to the unknown
		// drawable, so this method never returns null from its own path.
		Drawable d = null;
		try {
			d = Drawable.createFromPath(filepath);
			if (d != null) {
				return d;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getResources().getDrawable(R.drawable.unknown);
	}
}
