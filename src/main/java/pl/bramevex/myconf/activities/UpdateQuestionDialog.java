/*
 * Shows a full-width, title-less dialog that asks whether to update or download a congress, and
 * reports the choice to the activity that started it. onCreate reads the launching intent's extras
 * to pick the question text and remember the congress index and date. The two buttons then finish
 * with RESULT_CANCELED or RESULT_OK, and the OK result carries the index and date back when they
 * were supplied.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import pl.bramevex.efa2017.R;

public class UpdateQuestionDialog extends Activity {

	private Button cancelButton, downloadButton;
	private TextView questionView;
	/**
	 * -1 means no "congress_index" extra arrived; the download listener then returns RESULT_OK
	 * without any result data.
	 */
	private int congressIndex = -1;
	private boolean downloadNew = false;
	/**
	 * Boxed so that a missing "congress_date" extra (null) can be told apart from a real value; it
	 * is only forwarded when present.
	 */
	private Long congressDate = null;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change delivered to this activity dismisses the dialog as a cancel
		// rather than keeping it on screen.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.update_question_dialog);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Stretches the dialog window to the full screen width.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);
		
		questionView = (TextView) findViewById(R.id.question_message);

		cancelButton = (Button) findViewById(R.id.question_cancel_button);
		cancelButton.setOnClickListener(cancelListener);

		downloadButton = (Button) findViewById(R.id.question_download_button);
		downloadButton.setOnClickListener(downloadListener);

		Bundle bundle = getIntent().getExtras();

		if (bundle != null && !bundle.isEmpty()) {
			
			if (bundle.containsKey("congress_date"))
				congressDate = bundle.getLong("congress_date");
			
			// The question text is only appended when "update_size" is present; otherwise the
			// message view keeps whatever text the layout gives it.
			if (bundle.containsKey("update_size")) {
				
				if(bundle.containsKey("download_new"))
					downloadNew = bundle.getBoolean("download_new");
				
				if(downloadNew == false)
					questionView.append(getString(R.string.update_question));
				else
					questionView.append(getString(R.string.download_question));
			}
			if (bundle.containsKey("congress_index"))
				congressIndex = bundle.getInt("congress_index");
		}
	}

	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	};

	private View.OnClickListener downloadListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// For example, index 3 with a date gives an intent holding both extras, while index -1
			// gives a bare RESULT_OK.
			if (congressIndex != -1) {
				Intent resultIntent = new Intent().putExtra("congress_index", congressIndex);
				
				if (congressDate != null) 
					resultIntent.putExtra("congress_date", congressDate);
				
				setResult(Activity.RESULT_OK, resultIntent);
			} else {
				setResult(Activity.RESULT_OK);
			}
			finish();
		}
	};
}
