package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.congress.CongressPrefs;

/**
 * Pop-up dialog, window title is hidden. Lets the user enable or disable sending usage stats for a congress.
 *
 */
public class StatsQuestionDialog extends Activity
{
    private Button disableButton;
    private Button enableButton;
    private TextView messageView;
    private String congressName;


    /**
     * Handles disabling of sending usage stats for this congress
     */
    private View.OnClickListener disableListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The choice is stored per congress, keyed by the name taken from the "cName" extra.
            CongressPrefs.saveStatsEnabled(getApplicationContext(), congressName, false);
            finish();
        }
    };

    /**
     * Handles enabling of sending usage stats for this congress
     */
    private View.OnClickListener enableListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            CongressPrefs.saveStatsEnabled(getApplicationContext(), congressName, true);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Requested before setContentView, as window features must be. The window width is then
        // stretched to match the screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stats_question_dialog);
        android.view.WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);

        //set the congress name based on intent
        Intent intent = getIntent();
        // The congress name comes only from the "cName" extra; without it the dialog closes.
        if (intent != null && intent.hasExtra("cName"))
        {
            congressName = intent.getStringExtra("cName");
        }
        else
        {
            // finish() only schedules closing, so the buttons below are still wired up.
            finish(); //close, if intent didn't contain congress name
        }

        messageView = (TextView) findViewById(R.id.question_message);
        disableButton = (Button) findViewById(R.id.question_disable_button);
        enableButton = (Button) findViewById(R.id.question_enable_button);
        disableButton.setOnClickListener(disableListener);
        enableButton.setOnClickListener(enableListener);
    }
}
