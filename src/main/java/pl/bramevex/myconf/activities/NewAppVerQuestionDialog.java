/*
 * Full-width dialog with two buttons. Cancel just closes it. Update opens the store page URL from
 * a string resource in whatever app handles ACTION_VIEW, then closes the dialog.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import pl.bramevex.efa2017.R;

/**
 * Tells the user that a congress needs a newer version of the app and offers to update it.
 */
public class NewAppVerQuestionDialog extends Activity {

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    private View.OnClickListener updateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url))));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature is requested before super.onCreate and setContentView, because window
        // features must be set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_app_ver_question_dialog);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        findViewById(R.id.question_cancel_button).setOnClickListener(cancelListener);
        findViewById(R.id.question_download_button).setOnClickListener(updateListener);
    }
}
