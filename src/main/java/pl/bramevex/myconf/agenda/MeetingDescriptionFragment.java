/*
 * Displays one meeting's details: the other person and their organisation, the start and end time,
 * and the location, table and type. newInstance stores eight strings under short bundle keys, and
 * onCreate reads them back into fields. onCreateView looks up five TextViews, and populateViews
 * fills them with HTML-formatted text built from those fields.
 */
package pl.bramevex.myconf.agenda;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.common.AppLog;

public class MeetingDescriptionFragment extends Fragment {
	private TextView titleView;
	private TextView locationView;
	private TextView titleLabelView;
	private TextView startDateView;
	private TextView endDateView;

	private DateFormat dateFormat;

	/**
	 * Filled from arguments in onCreate, and each one is null when its key is absent.
	 */
	private String session, beginDate, endDate, table, location, type, personName, personOrg;
	
	public static MeetingDescriptionFragment newInstance(String session, String beginDate, String endDate, String table,String location,String type,String personName, String personOrg) {
		MeetingDescriptionFragment xf = new MeetingDescriptionFragment();
		
		Bundle args = new Bundle();
		// These literal keys must match the ones read in onCreate.
		args.putString("seT", session);
		args.putString("beg", beginDate);
		args.putString("end", endDate); 
		args.putString("table", table);
		args.putString("locat", location);
		args.putString("type", type);
		args.putString("pName", personName);
		args.putString("pOrg", personOrg);
		xf.setArguments(args);
		
		return xf;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Bundle b = getArguments();
		// Without arguments, every field stays null.
		if (b != null && !b.isEmpty()) {
			session = b.getString("seT");
			beginDate = b.getString("beg");
			endDate = b.getString("end");	
			table = b.getString("table");
			location =  b.getString("locat");	
			type = b.getString("type");
			personName = b.getString("pName");
			personOrg =  b.getString("pOrg");			
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		AppLog.verbose("B2matchMeetingDescriptionFragment", "onCreateView");
		View v = inflater.inflate(R.layout.b2match_meeting_description, container, false);
		
		titleView = (TextView) v.findViewById(R.id.event_description_title);
		titleLabelView = (TextView) v.findViewById(R.id.event_description_title_label);
		locationView = (TextView) v.findViewById(R.id.event_description_location);
		startDateView = (TextView) v.findViewById(R.id.event_description_start_date);
		endDateView = (TextView) v.findViewById(R.id.event_description_end_date);
		// Needs the views found above, so it must come after the findViewById calls.
		populateViews();

		return v;
	}

	/**
	 * Whitespace-only input counts as blank: "  " gives false.
	 */
	private static boolean isNotBlank(String data) {
		return data != null && !data.trim().equals("");
	}
	
	/**
	 * Takes only the "yyyy-MM-dd" day part and rewrites it as abbreviated weekday, abbreviated
	 * month and day without a leading zero, using the default locale.
	 */
	private String formatDate(String nativeDate){
		String outputDateString = "";
		SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat outputDateFormat = new SimpleDateFormat("EEE, MMM d");
		Date date = null;
		try {
			date = inputDateFormat.parse(nativeDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		outputDateString = outputDateFormat.format(date);
		return outputDateString;
	}

	private void populateViews() {
		String str = titleLabelView.getText().toString();
		// Reads the label text from the layout and shows it upper-cased.
		titleLabelView.setText(str.toUpperCase());
		titleLabelView.setVisibility(View.VISIBLE);
		
		// Bold person name, then the organisation on a new line. Html.fromHtml turns the tags into
		// styling.
		str = "<b>" + getString(R.string.meeting_with_) + personName + "</b><br />" + personOrg;
		titleView.setText(Html.fromHtml(str));
		titleView.setVisibility(View.VISIBLE);
		
		// Dates come as "yyyy-MM-ddTHH:mm:ssZ"; show the day and the hours without seconds
		if (isNotBlank(beginDate)){
			// Both dates must be non-blank. Otherwise both date views keep the visibility set in
			// the layout.
			if (isNotBlank(endDate)){
				str = beginDate.substring(0, beginDate.lastIndexOf('T'));
				// Drops the text up to the last 'T' and the final character, then cuts at the last
				// colon: "T09:30:00Z" gives "09:30".
				String consToHour = beginDate.substring(beginDate.lastIndexOf('T')+1, beginDate.length()-1);
				consToHour = consToHour.substring(0, consToHour.lastIndexOf(":"));
				str = formatDate(str)+", <b>"+consToHour+"</b> -";
				startDateView.setText(Html.fromHtml(str));
				startDateView.setVisibility(View.VISIBLE);
				
				// The end view shows only the hour, with no day.
				consToHour = endDate.substring(endDate.lastIndexOf('T')+1, endDate.length()-1);
				consToHour = consToHour.substring(0, consToHour.lastIndexOf(":"));
				str = "<b>"+consToHour+"</b>";
				
				endDateView.setText(Html.fromHtml(str));
				endDateView.setVisibility(View.VISIBLE);
			}
		}	
		
		str="";
		String loc = "", tab = "", ty = "";
		// Each part is added only when non-empty and starts with a line break. For example, only
		// table "5" gives "<br />table <b>5</b>".
		if (location != null && location.length() > 0)
		loc = "<br />"+this.getString(R.string.my_agenda_location_string)+" <b>"+ location+"</b>";
		if (table != null && table.length() > 0)
		tab ="<br />table <b>"+ table+"</b>";
		if (type != null && type.length() > 0)
		ty = "<br /><b>"+type+"</b>";
		str = loc + tab +ty;
		locationView.setText(Html.fromHtml(str));
		// Shown even when all three parts are empty and the text is blank.
		locationView.setVisibility(View.VISIBLE);
	}
}
