/*
 * Lists stands passed in as encoded strings, and opens a StandDescriptionDialog for the stand the
 * user taps. Each entry holds an expo id before the first comma, a stand id between that comma and
 * the first semicolon, and the display name after the semicolon. The inner adapter shows only the
 * name, and the click listener parses the two ids.
 */
package pl.bramevex.myconf.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pl.bramevex.efa2017.R;

public class StandListDialog extends DialogFragment {

	/**
	 * Null when no list was passed, in which case the adapter reports zero rows.
	 */
	private ArrayList<String> stands;

	private ListView standsList;
	private StandAdapter adapter;

	public static StandListDialog newInstance(ArrayList<String> stands) { //Parsed list of Stands Ex: 159,913;Tytul jakids 
		StandListDialog f = new StandListDialog();
		Bundle args = new Bundle();
		// A null list leaves the key out, so the containsKey check in onCreate keeps stands null.
		if(stands != null)
			args.putStringArrayList("stands", stands);
		f.setArguments(args);
		return f;
	}

	/**
	 * Wymagane puste publiczne zadeklarowanie dla NewInstace
	 */
	public StandListDialog() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_CustomDialog);
		Bundle args = getArguments();
		if (args != null && !args.isEmpty()) {
			if (args.containsKey("stands")) {
				stands = args.getStringArrayList("stands");
			}
		}
		// The adapter reads the outer stands field directly, so it sees the list assigned just
		// above.
		adapter = new StandAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.selected_stands, container);
		standsList = (ListView) v.findViewById(R.id.selected_stand_lv);
		standsList.setAdapter(adapter);
		standsList.setOnItemClickListener(itemClickListener);
		return v;
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			try
			{
				// For "12,34;Hall A" this gives expo "12", and the next step gives stand "34".
				String expo = stands.get(position).substring(0, stands.get(position).indexOf(","));
				String stand = stands.get(position).substring(
													stands.get(position).indexOf(",") + 1,
													stands.get(position).indexOf(";"));
				// A missing comma or semicolon, or ids that are not numbers, throw here and end up
				// as the no-more-information toast.
				int expoId = Integer.parseInt(expo);
				int standId = Integer.parseInt(stand);
				// newInstance takes the stand id first and then the expo id.
				StandDescriptionDialog standDescriptionDialog = StandDescriptionDialog.newInstance(standId, expoId);
				standDescriptionDialog.show(getFragmentManager(), "DialogStandDescription");
			}catch(Exception ex){
				Toast.makeText(getActivity(),
						R.string.there_is_no_more_information, 
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	private class StandAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public StandAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			// Returns 0 instead of failing when no list was given.
			int ile = 0;
			if (stands != null) {
				ile = stands.size();
			}
			return ile;
		}

		@Override
		public Object getItem(int i) {
			return stands.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				// A row is inflated only when no recycled view is supplied.
				view = inflater.inflate(R.layout.selected_stands_list_elem, viewGroup, false);
			}

			TextView standName = (TextView) view.findViewById(R.id.selected_stands_name);
			try
			{
				// Shows the text after the first semicolon, for example "Hall A". With no
				// semicolon, indexOf returns -1 and the whole string is shown. Any exception is
				// ignored, so the row keeps its previous text.
				standName.setText(stands.get(i).substring(stands.get(i).indexOf(";")+1));
			}catch(Exception ex){}
			
			return view;
		}
	}

}
