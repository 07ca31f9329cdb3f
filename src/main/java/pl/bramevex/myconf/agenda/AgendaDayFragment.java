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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.navigation.FragmentHost;
import pl.bramevex.myconf.barcode.store.PlannerDatabase;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.CongressSimpleFragment;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.current.activity.MeetingSessionItem;
import pl.bramevex.myconf.current.activity.SessionData;
import pl.bramevex.myconf.current.activity.SessionItem;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.exhibits.stand.StandPerson;
import pl.bramevex.myconf.gson.model.b2match.Meeting;

/**
 * Class to describe the internal fragment in the {@link AgendaPagerFragment}
 * that is used as the content of each page, and to display the agenda days
 */
public class AgendaDayFragment extends CongressSimpleFragment {
	private final int fragmentType = 1;
	private ListView listView;
	private ProgressBar progressBar;
	private AgendaListAdapter adapter;
	private ArrayList<SessionData> agendaItems;
	private int page;
	private String pageDate;
	private int inactiveTabColor;


	/**
	 * Packs the page index and its date into the arguments read back in onCreate; a null date
	 * means the page never loads any items.
	 */
	public static AgendaDayFragment newInstance(int page, String pageDate) {
		AgendaDayFragment fragment = new AgendaDayFragment();
		Bundle args = new Bundle();
		args.putInt("page", page);
		args.putString("page_date", pageDate);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		page = getArguments().getInt("page");
		pageDate = getArguments().getString("page_date");
		adapter = new AgendaListAdapter(getActivity());
		inactiveTabColor = getResources().getColor(R.color.tab_bg_blue_inactive);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume. The spinner stays visible and the list hidden until the handler
		// gets message 1 from loadRunnable.
		if (pageDate != null) {
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			// retrieve the agenda items for this day
			(new Thread(loadRunnable)).start();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater
				.inflate(R.layout.myagenda_single_day_view, container, false);

		listView = (ListView) rootView.findViewById(R.id.agendamyagendalist);
		progressBar = (ProgressBar) rootView.findViewById(R.id.agenda_myagenda_progress_large);
		return rootView;
	}

	/**
	 * Handler to run on the main (UI) thread to update the adapter and fill the
	 * list with data.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the fragment has detached are dropped, because
			// getActivity() and getString() would fail.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				// filling the ListView with the loaded items
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				listView.setOnItemClickListener(itemClickListener);
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				// arg1 carries the number of orphan sessions deleted by the loader. With 1 the
				// singular string is used, and with 2 or more the plural.
				if (msg.arg1 > 0) {
					if (msg.arg1 == 1) {
						Toast.makeText(
								getActivity(),
								msg.arg1
										+ " "
										+ AgendaDayFragment.this
										.getString(R.string.myagenda_removed_session),
										Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(
								getActivity(),
								msg.arg1
										+ " "
										+ AgendaDayFragment.this
										.getString(R.string.myagenda_removed_sessions),
										Toast.LENGTH_LONG).show();
					}
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Background thread to load agenda list for ListView
	 */
	private Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			final FragmentActivity context = getActivity();
			if (context != null) {
				// Takes the per-congress read lock before opening the database. It is released
				// only after closeDatabase, so the database is never closed outside the lock.
				final ReentrantReadWriteLock.ReadLock readLock =
						DatabaseLocks.getLock(congress.getCongress().getName()).readLock();
				readLock.lock();
				DatabaseHelper databaseHelper =
						DatabaseHelper.getInstance(context, congress.getCongress().getName());
				SQLiteDatabase myDatabase =  databaseHelper.getDatabase();
				int conferenceId = congress.getCongress().getLocalId();
				int congressId = congress.getCongressId();	
	
				// remove outdated sessions
				int numDeleted = PlannerDatabase.deleteOrphanSessions(context, myDatabase);
				// check whether the planner event table exists
				if (PlannerDatabase.tableExists("planner_event", context, myDatabase)) {
					// remove outdated events
					PlannerDatabase.deleteOrphanEvents(context, myDatabase);
				}
				// pageDate is checked again because this runnable reads it independently of
				// onResume. When it is null, agendaItems is left as it was and the list still gets
				// message 1.
				if (pageDate != null) {
					// get the agenda items of this day
					agendaItems = PlannerDatabase.getPlannerSessions(context, conferenceId,
							congressId, pageDate, myDatabase, congress);
				}
				databaseHelper.closeDatabase();
				readLock.unlock();
				// to run on the main application thread, as
				// GUI-related updates can be performed only on the UI thread
				Message msg = handler.obtainMessage();
				// arg1 = numDeleted drives the removal toast in the handler, even when the day has
				// no items.
				msg.what = 1;
				msg.arg1 = numDeleted;
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * Opens the details of a clicked agenda item
	 */
	private AdapterView.OnItemClickListener itemClickListener =
			new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Object constructSession = adapter.getItem(position);
			// The id is read before the item type is checked. For a SessionItem it is the event
			// id; for any other item it comes from SessionData.getId().
			int sessionOrEventId = adapter.getSessionOrEventId(position);
			if (constructSession instanceof SessionItem) {
				FragmentActivity activity = AgendaDayFragment.this.getActivity();
				if (activity instanceof FragmentHost) {
					((FragmentHost) activity).showFragment(R.id.agenda_days_fragment,
							EventDescriptionFragment.newInstance(sessionOrEventId),
							0, "Child");
				}
			} else if (constructSession instanceof MeetingSessionItem) {
				// Any failure in this block is swallowed and no fragment opens. That includes a
				// begin or end value shorter than 20 characters, or a null partner.
				try {
					MeetingSessionItem meetingSessionItem =
							(MeetingSessionItem) constructSession;
					Meeting meeting = meetingSessionItem.getMeeting();
					// launch Meeting description fragment
					FragmentActivity activity = AgendaDayFragment.this.getActivity();
					if (activity instanceof FragmentHost) {
						((FragmentHost) activity).showFragment(R.id.agenda_days_fragment,
								MeetingDescriptionFragment.newInstance(
										meetingSessionItem.getLabel(),
										meeting.getBegin().substring(0, 20),
										meeting.getEnd().substring(0, 20),
										meeting.getTable(),
										meeting.getLocation(),
										meeting.getType(),
										meeting.getPartner().getName(),
										meeting.getPartner().getOrganisation()),
								0, "Child");
					}
				} catch (Exception e) {}
			} else {
				FragmentActivity activity = AgendaDayFragment.this.getActivity();
				if (activity instanceof FragmentHost) {
					((FragmentHost) activity).showFragment(R.id.agenda_days_fragment,
							SessionDescriptionFragment.newInstance(sessionOrEventId, R.id.agenda_days_fragment),
							0, "Child");
				}
			}
		}

	};

	/**
	 * Adapter to link the agenda items (stored in agendaItems)
	 * to the corresponding fields in the list
	 */
	private class AgendaListAdapter extends BaseAdapter {
		// Widgets
		private LayoutInflater inflater;

		public AgendaListAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Return the size of the agendaItems list
			return agendaItems != null ? agendaItems.size() : 0;
		}

		/**
		 * The view type selects the layout in getView: 1 for SessionItem, 2 for
		 * MeetingSessionItem, 0 for everything else.
		 */
		@Override
		public int getItemViewType (int position) {
			Object agendaObject = agendaItems.get (position);
			if (agendaObject instanceof SessionItem) {
				return 1;
			}
			if (agendaObject instanceof MeetingSessionItem) {
				return 2;
			}
			return 0;
		}

		@Override
		public int getViewTypeCount () {
			return 3;
		}

		/**
		 * Both branches return the same entry, so this is simply agendaItems.get(position).
		 */
		@Override
		public Object getItem(int position) {
			// Some logic to check if the session or event should be returned
			return isPresentation (position) ? agendaItems.get(position) :
				agendaItems.get (position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Returns the sort order of a presentation, or the ID of any other
		 * agenda item.
		 * 
		 * @param position List index for an agendaItems entry
		 */
		public int getSessionOrEventId(int position) {
			Object agendaSession = null;

			int sessionOrEventId = -1;
			if (isPresentation(position)) {
				agendaSession = agendaItems.get(position);
				sessionOrEventId =
						((SessionItem) agendaSession).getEventId();
			} else {
				agendaSession = agendaItems.get(position);
				sessionOrEventId =
						((SessionData) agendaSession).getId();
			}
			return sessionOrEventId;
		}

		/**
		 * Checks if the agenda item is a presentation
		 * from a conference.
		 * 
		 * @return true if it is
		 */
		public boolean isPresentation(int position) {
			if (agendaItems.get(position) instanceof SessionItem) {
				return true;
			} else {
				return false;
			}
		}

		public View getSessionView (int position, View convertView) {
			View sessionView;
			// Each layout is tagged "ses", "eve" or "b2m", so a recycled view of another layout is
			// inflated afresh. An untagged convertView would throw here.
			if (convertView == null ||
					! convertView.getTag().equals ("ses")) {
				// it is not a recycled view, so inflate a new one
				// Use a layout to lay out the views within the list item
				sessionView = inflater.inflate(R.layout.agenda_my_agenda_list_elem, null);
			} else {
				sessionView = convertView;
			}
			sessionView.setTag ("ses");

			Object agendaItem = agendaItems.get(position);

			// Only non-presentation items are filled in. In view type 0 this always holds, since
			// SessionItem maps to type 1.
			if (! isPresentation(position)) {
				SessionData session = (SessionData) agendaItem;
				// conference name and item type
				TextView sessionTextView = (TextView) sessionView.findViewById(
						R.id.myagenda_sess_conf_name);
				sessionTextView.setText(
						session.getConferenceName() + " (" +
								getString(R.string.session) + ")");
				// session start time
				String timeText = "";
				// Keeps the text from after the first space up to the last colon. For a value
				// ending in " 09:30:00", the space is at index 10 and the last colon at 16, so
				// "09:30" is kept. The end time, when present, goes on a second line.
				if(session.getStartTime() != null) {
					// keep the hours and minutes, dropping the date and the seconds
					timeText = timeText +
							session.getStartTime().substring(
									session.getStartTime().indexOf(" ")+1,
									session.getStartTime().lastIndexOf(":"));
					if (session.getEndTime() != null) {
						timeText = timeText + "\n" + 
								session.getEndTime().substring(
										session.getEndTime().indexOf(" ") + 1,
										session.getEndTime().lastIndexOf(":"));
					}
				}
				TextView timeTextView = (TextView) sessionView.findViewById(
						R.id.my_agenda_sess_start_time);
				timeTextView.setText(timeText);
				// session subject
				RobotoTextView subjectTextView = (RobotoTextView) sessionView.findViewById(
						R.id.myagenda_sess_elem_subject);
				subjectTextView.setText(session.getName());
				// chairs
				String chairs = "";
				// With a non-null list, the chair label is shown even if every name is blank.
				// Blank names are left out, and the trailing ", " is cut, giving "label A B, C D".
				if (session.getPersons() != null) {
					chairs = getString (R.string.chair) + " ";
					for (StandPerson person: session.getPersons()) {
						String personString = person.getName() + " " +
								person.getFamilyName();
						// skip persons with an empty name
						chairs = chairs + (personString.trim().length() > 0 ?
								personString + ", " : "");
					}
					if (chairs.endsWith(", ")) {
						chairs = chairs.substring(0, chairs.length() - ", ".length());
					}
				}
				TextView chairsTextView = (RobotoTextView) sessionView.findViewById(
						R.id.myagenda_sess_elem_chairs);
				chairsTextView.setText(chairs);
				// place name
				RobotoTextView placeTextView = (RobotoTextView) sessionView.findViewById(
						R.id.myagenda_sess_elem_place);
				// Set to empty when there is no place, so a recycled view does not show the
				// previous row's place.
				if(session.getPlaceName() != null) {
					placeTextView.setText(getResources().getString(R.string.my_agenda_location_string) +
							" " + session.getPlaceName());
				} else {
					placeTextView.setText("");
				}
			}
			return sessionView;

		}

		/**
		 * This view is used for view type 1, so it renders SessionItem presentations.
		 */
		public View getEventView (int position, View convertView) {
			View eventView;
			if (convertView == null ||
					! convertView.getTag().equals ("eve")) {
				// it is not a recycled view, so inflate a new one
				// Use a layout to lay out the views within the list item
				eventView = inflater.inflate(R.layout.agenda_my_agenda_event_list_elem, null);
			} else {
				eventView = convertView;
			}
			eventView.setTag ("eve");

			Object agendaItem = agendaItems.get(position);

			if (isPresentation(position)) {
				SessionItem session = (SessionItem) agendaItem;
				// conference name and item type
				TextView presentationTextView = (TextView) eventView.findViewById(
						R.id.my_agenda_event_conf_name);
				presentationTextView.setText(
						session.getConferenceName() + " (" +
								getString(R.string.presentation) + ")");
				// presentation start time
				String timeText = "";
				if(session.getStartTime() != null) {
					// keep the hours and minutes, dropping the date and the seconds
					timeText = timeText +
							session.getStartTime().substring(
									session.getStartTime().indexOf(" ")+1,
									session.getStartTime().lastIndexOf(":"));
					if (session.getEndTime() != null) {
						timeText = timeText + "\n" + 
								session.getEndTime().substring(
										session.getEndTime().indexOf(" ") + 1,
										session.getEndTime().lastIndexOf(":"));
					}
				}
				TextView timeTextView = (TextView) eventView.findViewById(
						R.id.my_agenda_event_start_time);
				timeTextView.setText(timeText);
				// presentation subject
				RobotoTextView subjectTextView = (RobotoTextView) eventView.findViewById(
						R.id.my_agenda_event_elem_subject);
				if (session.getName() != null) {
					subjectTextView.setText(session.getName());
				}
			}
			return eventView;
		}

		public View getMeetingView (int position, View convertView) {
			View meetingView;
			// check if it was a recycled view passed as convertView
			if (convertView == null ||
					! convertView.getTag().equals ("b2m")) {
				// it is not a recycled view, so inflate a new one
				// use a layout to lay out the views within the list item
				meetingView = inflater.inflate(R.layout.agenda_my_agenda_b2match_list_elem, null);
			} else {
				meetingView = convertView;
			}
			meetingView.setTag ("b2m");

			Object agendaItem = agendaItems.get(position);

			// The meeting partner must be non-null here, because getName and getOrganisation are
			// called on it unchecked.
			if (agendaItem instanceof MeetingSessionItem) {
				MeetingSessionItem meetingSession = (MeetingSessionItem) agendaItem;
				// b2Match meeting name including the label
				TextView presentationTextView = (TextView) meetingView.findViewById(
						R.id.myagenda_sess_conf_name);
				presentationTextView.setText(
						meetingSession.getLabel() + " (" +
								getString(R.string.b2match_label) + ")");
				// meeting start time
				String timeText = "";
				if(meetingSession.getStartTime() != null) {
					// keep the hours and minutes, dropping the date and the seconds
					timeText = timeText +
							meetingSession.getStartTime().substring(
									meetingSession.getStartTime().indexOf(" ")+1,
									meetingSession.getStartTime().lastIndexOf(":"));
					if (meetingSession.getEndTime() != null) {
						timeText = timeText + "\n" + 
								meetingSession.getEndTime().substring(
										meetingSession.getEndTime().indexOf(" ") + 1,
										meetingSession.getEndTime().lastIndexOf(":"));
					}
				}
				TextView timeTextView = (TextView) meetingView.findViewById(
						R.id.my_agenda_sess_start_time);
				timeTextView.setText(timeText);
				// The meeting time cell gets the inactive tab colour, loaded once in onCreate.
				timeTextView.setBackgroundColor(inactiveTabColor);
				// with whom this meeting is
				TextView subjectTextView = (TextView) meetingView.findViewById(
						R.id.myagenda_sess_elem_subject);
				// The label and the partner name are joined with no separator, so any space must
				// come from the string resource.
				subjectTextView.setText(
						getResources().getString(R.string.b2match_meeting_with) +
						meetingSession.getMeeting().getPartner().getName());
				// adds organisation
				String organisation = meetingSession.getMeeting().getPartner().getOrganisation();
				TextView organisationTextView = (TextView) meetingView.findViewById(
						R.id.myagenda_sess_elem_affilation);
				organisationTextView.setText(organisation);
				TextView placeTextView = (TextView) meetingView.findViewById(
						R.id.myagenda_sess_elem_place);
				// The separating space is added only when a location was written. With only a
				// table, the text starts straight with the table part.
				if (meetingSession.getMeeting().getLocation() != null ||
						meetingSession.getMeeting().getTable() != null) {
					String locationString = "";
					if (meetingSession.getMeeting().getLocation() != null &&
							meetingSession.getMeeting().getLocation().length() > 0) {
						locationString = getResources().
								getString(R.string.my_agenda_location_string) + " " +
								meetingSession.getMeeting().getLocation();
					}
					String tableString = "";
					if (meetingSession.getMeeting().getTable() != null &&
							meetingSession.getMeeting().getTable().length() > 0) {
						tableString = getResources().
								getString(R.string.b2match_table) + " " +
								meetingSession.getMeeting().getTable();
					}
					placeTextView.setText(locationString +
							(locationString.length() > 0 ? " " : "") +
							tableString);
				}
			}
			return meetingView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View agendaView = null;

			int viewType = getItemViewType (position);
			// Type 1 goes to getEventView, type 2 to getMeetingView, and type 0 to getSessionView.
			switch (viewType) {
			case 1:
				agendaView = getEventView (position, convertView);
				break;
			case 2:
				agendaView = getMeetingView (position, convertView);
				break;
			default:
				agendaView = getSessionView (position, convertView);
				break;
			}

			return agendaView;
		}
	}
}
