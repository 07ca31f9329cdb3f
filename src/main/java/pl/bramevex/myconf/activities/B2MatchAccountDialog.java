/*
 * Shows a full-width dialog that collects a B2Match user id for one congress and stores it. OK
 * saves the id, the calendar choice and a stored epoch of 0 through CongressPrefs, then starts a
 * CalendarSyncTask for the congress. Cancel can instead record that the user should not be asked
 * again. The congress name ("cName") and id come from the launching Intent and key every stored
 * value.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.calendar.CalendarHelper;
import pl.bramevex.myconf.calendar.CalendarInfo;
import pl.bramevex.myconf.calendar.CalendarSyncTask;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress.CurrentCongress;

/**
 * Asks for the B2Match account of a congress: the user id, whether to copy the meetings
 * into a device calendar and which one, or not to ask again.
 */
public class B2MatchAccountDialog extends Activity {
    private String congressName;
    private int congressId;

    private EditText userIdEdit;
    private CheckBox syncCheckBox;
    private Spinner calendarSpinner;
    private CheckBox dontAskCheckBox;

    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String userId = userIdEdit.getText().toString().trim();
            // An empty or all-blank id leaves the dialog open and saves nothing.
            if (userId.length() == 0) {
                return;
            }
            // Sync counts as on only when the box is checked and the spinner has a selection, so
            // an empty or missing calendar list never yields a calendar id.
            boolean sync = syncCheckBox.isChecked() && calendarSpinner.getSelectedItem() != null;
            String calendarId = sync ? ((CalendarInfo) calendarSpinner.getSelectedItem()).getId() : null;
            CongressPrefs.saveMatchUser(getApplicationContext(), congressName, userId, sync, calendarId);
            // The epoch for this congress is written as 0 each time an account is saved, before
            // the sync task starts.
            CongressPrefs.saveMatchEpoch(getApplicationContext(), congressName, 0);
            // The congress is looked up again in the stored congress map by the id from the
            // Intent. The sync task runs after the preferences above are saved, so it sees the new
            // values.
            CurrentCongress congress = new CurrentCongress(congressId,
                    CongressPrefs.loadCongresses(getApplicationContext()).get(congressId));
            new CalendarSyncTask(congress, congressName, getApplicationContext()).execute();
            finish();
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The "don't ask" choice is stored only on cancel. OK ignores that checkbox.
            if (dontAskCheckBox.isChecked()) {
                CongressPrefs.setMatchDontAsk(getApplicationContext(), congressName);
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, so the title bar is removed first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b2match_account_dialog);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Stretches the window to the full screen width.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        Intent intent = getIntent();
        congressName = intent.getStringExtra("cName");
        // If the Intent has no congress id, the id falls back to -1.
        congressId = intent.getIntExtra(MainActivity.congressKeyExtra, -1);

        TextView titleView = (TextView) findViewById(R.id.b2match_dialog_title);
        if (intent.hasExtra("dialog_title")) {
            titleView.setText(intent.getStringExtra("dialog_title"));
        }
        userIdEdit = (EditText) findViewById(R.id.b2match_user_id);
        syncCheckBox = (CheckBox) findViewById(R.id.b2match_sync_checkbox);
        calendarSpinner = (Spinner) findViewById(R.id.b2match_calendar_spinner);
        dontAskCheckBox = (CheckBox) findViewById(R.id.b2match_dont_ask_checkbox);

        CalendarInfo[] calendars = CalendarHelper.queryCalendars(getApplicationContext());
        if (calendars != null) {
            ArrayAdapter<CalendarInfo> adapter = new ArrayAdapter<CalendarInfo>(this,
                    android.R.layout.simple_spinner_item, calendars);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            calendarSpinner.setAdapter(adapter);
        } else {
            // With no calendar list there is nothing to sync into, so the sync option cannot be
            // turned on.
            syncCheckBox.setEnabled(false);
        }
        syncCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                calendarSpinner.setEnabled(isChecked);
            }
        });
        // The spinner starts disabled and follows the sync checkbox only after the checkbox
        // changes.
        calendarSpinner.setEnabled(false);

        findViewById(R.id.b2match_ok_button).setOnClickListener(okListener);
        findViewById(R.id.b2match_cancel_button).setOnClickListener(cancelListener);
    }
}
