/*
 * Shows a two-button question about adding an item to the calendar, can remember the answer in
 * Preferences, and passes the choice back to the fragment that opened it. newInstance stores the
 * caller as the target fragment, and onCreate reads it back. Each button listener checks the
 * target's type and calls dismissDialog or addToCalendar on an EventDescriptionFragment or a
 * SessionDescriptionFragment.
 */
package pl.bramevex.myconf.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.agenda.SessionDescriptionFragment;
import pl.bramevex.myconf.agenda.EventDescriptionFragment;

/**
 * Customowy dialog: Dodaj do Kalendarza?.
 */

public class AddToCalendarDialog extends DialogFragment {

    /**
     * Read from getTargetFragment in onCreate. If it is neither description fragment type, the
     * buttons still save a remembered choice but call nothing on it.
     */
    private Fragment targetFragment;
    private CheckBox rememberCheckBox;
    private Button dontAddButton;
    private Button addButton;

    public static AddToCalendarDialog newInstance(Fragment targetFragment) {
        AddToCalendarDialog dialog = new AddToCalendarDialog();
        // Request code 0 is never read here; the target is kept only so the listeners can call
        // back into it.
        dialog.setTargetFragment(targetFragment, 0);
        return dialog;
    }

    /**
     * Wymagane puste publiczne zadeklarowanie dla NewInstace
     */
    public AddToCalendarDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        targetFragment = getTargetFragment();
        // The no-title style lets the custom layout supply the whole dialog look.
        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_CustomDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.add_to_calendar_question_dialog, container, false);

        // Both listeners read this at click time, so it must be bound before any click can arrive.
        rememberCheckBox = (CheckBox) v.findViewById(R.id.calendar_checkbox);

        dontAddButton = (Button) v.findViewById(R.id.calendar_dont_add_button);
        dontAddButton.setOnClickListener(dontAddClickListener);

        addButton = (Button) v.findViewById(R.id.calendar_add_button);
        addButton.setOnClickListener(addClickListener);

        return v;
    }

    private View.OnClickListener dontAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The choice is stored only when the box is checked, and the stored value is the
            // R.string.two resource text. The add button stores a different value.
            if (rememberCheckBox.isChecked()) {
                Preferences.saveCalendarChoice(getActivity(), getString(R.string.two));
            }

            // Any exception thrown by the target's callback is printed and swallowed, so the click
            // does not propagate it.
            try {
                if (targetFragment instanceof EventDescriptionFragment) { // Event
                    ((EventDescriptionFragment) targetFragment).dismissDialog();
                } else if (targetFragment instanceof SessionDescriptionFragment) { // Session
                    ((SessionDescriptionFragment) targetFragment).dismissDialog();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Stores the R.string.one resource text, the counterpart to the value the refuse
            // button saves.
            if (rememberCheckBox.isChecked()) {
                Preferences.saveCalendarChoice(getActivity(), getString(R.string.one));
            }

            try {
                // Neither listener calls dismiss on this dialog itself.
                if (targetFragment instanceof EventDescriptionFragment) { // Event
                    ((EventDescriptionFragment) targetFragment).addToCalendar();
                } else if (targetFragment instanceof SessionDescriptionFragment) { // Session
                    ((SessionDescriptionFragment) targetFragment).addToCalendar();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

}
