/*
 * Runs as a dialog-style activity that asks whether to add one event to the device calendar and
 * reports the answer to its caller as the activity result. onCreate reads the event's title,
 * description, start and end times and location from the intent extras and wires the two buttons.
 * The add button parses both times and passes them as milliseconds to
 * CalendarEventWriter.addEvent, then returns RESULT_OK. The other button, or a parse failure,
 * returns RESULT_CANCELED without writing anything. When the checkbox is ticked, either button
 * first saves the choice through Preferences.saveCalendarChoice.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.barcode.store.CalendarEventWriter;

public class AddToCalendarQuestionDialog extends Activity {

    private String eventTitle;
    private String eventDescription;
    /**
     * Start and end are text in the pattern set on dateFormat in onCreate.
     */
    private String startTime;
    private String endTime;
    private String eventLocation;
    private DateFormat dateFormat;
    private Button dontAddButton;
    private Button addButton;
    private CheckBox calendarCheckBox;

    /**
     * Saves the string resource "two" as the remembered choice, where the add button saves "one".
     */
    private View.OnClickListener dontAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Remember the "don't add" choice when the user asked not to be asked again
            if (calendarCheckBox.isChecked()) {
                Preferences.saveCalendarChoice(getApplicationContext(), getString(R.string.two));
            }
            setResult(RESULT_CANCELED);
            AddToCalendarQuestionDialog.this.finish();
        }
    };

    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Remember the "add" choice when the user asked not to be asked again
            if (calendarCheckBox.isChecked()) {
                Preferences.saveCalendarChoice(getApplicationContext(), getString(R.string.one));
            }
            // These stay null only if parsing fails, and in that case the method returns before
            // they are used.
            Long startTimeInMilis = null;
            Long endTimeInMilis = null;
            try {
                // SimpleDateFormat without an explicit zone reads the time in the device's default
                // time zone.
                startTimeInMilis = dateFormat.parse(startTime).getTime();
                endTimeInMilis = dateFormat.parse(endTime).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                setResult(RESULT_CANCELED);
                AddToCalendarQuestionDialog.this.finish();
                return;
            }
            // The activity itself is passed as the context the calendar write needs.
            CalendarEventWriter.addEvent(eventTitle, eventDescription, eventLocation, startTimeInMilis, endTimeInMilis,
                    AddToCalendarQuestionDialog.this);
            setResult(RESULT_OK);
            AddToCalendarQuestionDialog.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before the content view is set, so the dialog has no title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_to_calendar_question_dialog);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Stretches the dialog across the full screen width instead of the theme's narrower
        // default.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final Bundle extras = getIntent().getExtras();
        // Without extras all event fields stay null.
        if (extras != null && !extras.isEmpty()) {
            eventTitle = extras.getString("title");
            eventDescription = extras.getString("description");
            startTime = extras.getString("start_time");
            endTime = extras.getString("end_time");
            eventLocation = extras.getString("location");
        }
        dontAddButton = (Button) findViewById(R.id.calendar_dont_add_button);
        dontAddButton.setOnClickListener(dontAddClickListener);
        addButton = (Button) findViewById(R.id.calendar_add_button);
        addButton.setOnClickListener(addClickListener);
        // The listeners read this checkbox only when clicked, which happens after onCreate has
        // assigned it.
        calendarCheckBox = (CheckBox) findViewById(R.id.calendar_checkbox);
    }
}
