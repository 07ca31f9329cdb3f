/*
 * Lists the stream URIs given to newInstance as numbered choices, and plays the chosen one. Each
 * item's label is a string resource plus its 1-based position. Tapping an item passes the URI at
 * the same index to a VPlayerInstaller.
 */
package pl.bramevex.myconf.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.vplayer.VPlayerInstaller;

/**
 * This class is a fragment dialog which show list of current live streams.
 */
public class StreamSelectDialog extends DialogFragment {

	/** The stream uris. */
	private ArrayList<String> streamUris;

	/**
	 * New instance.
	 * 
	 * @param streamUris
	 *          the stream uris
	 * @return the stream select dialog
	 */
	public static StreamSelectDialog newInstance(ArrayList<String> streamUris) {
		StreamSelectDialog dialog = new StreamSelectDialog();
		Bundle args = new Bundle();
		args.putStringArrayList("stream_uris", streamUris);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The list is read from the arguments each time the dialog is built, so a recreated dialog
		// shows the same streams.
		streamUris = getArguments().getStringArrayList("stream_uris");
		String[] items = new String[streamUris.size()];
		for (int i = 0; i < items.length; i++) {
			// Labels never show the URI itself. Item i reads as the resource text plus i + 1, for
			// example "…3" for the third stream, and which maps straight back into streamUris.
			items[i] = getActivity().getString(R.string.stream_space) + (i + 1);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.available_streams)
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new VPlayerInstaller(getActivity(), streamUris.get(which)).play();
					}
				});

		return builder.create();
	}
}
