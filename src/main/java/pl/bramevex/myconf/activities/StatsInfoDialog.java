/*
 * Shows the statistics information layout as a title-less, full-width window that closes itself
 * when its OK button is pressed.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import pl.bramevex.efa2017.R;

/**
 * Displays a one-button dialog with information about collecting usage statistics.
 *
 */
public class StatsInfoDialog extends Activity
{
    private Button okButton;

    /**
     * Closes the dialog when clicked
     */
    private View.OnClickListener okClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The title feature must be requested before any content is set, so it comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stats_info_dialog);
        android.view.WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Stretches the window to the parent's width.
        layoutParams.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);

        okButton = (Button) findViewById(R.id.stats_ok_button);
        okButton.setOnClickListener(okClickListener);

    }
}
