/*
 * Dialog-style activity that needs the congress name in the "cName" extra and finishes when it is
 * missing. Each button starts QuestionActionTask with the application context and then closes the
 * dialog, so the background work outlives the activity.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.calendar.B2MatchFileStore;

/**
 * Asks the user a question about the B2Match meetings of a congress.
 * Both answers run QuestionActionTask; the positive one sets its download flag.
 */

public class DelB2MatchQuestionDialog extends Activity {
    /**
     * Stays null when the extra is missing; the task then returns without doing anything.
     */
    private String congressName;

    private TextView messageView;
    private Button cancelButton;
    private Button downloadButton;

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The application context is passed because the task keeps running after finish() ends
            // this activity.
            new QuestionActionTask(congressName, false, getApplicationContext()).execute();
            finish();
        }
    };

    private View.OnClickListener downloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new QuestionActionTask(congressName, true, getApplicationContext()).execute();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.del_b2match_question_dialog);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Widens the dialog window to the full screen width.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        Intent intent = getIntent();
        if (intent == null || !intent.hasExtra("cName")) {
            finish();
        } else {
            congressName = intent.getStringExtra("cName");
        }

        messageView = (TextView) findViewById(R.id.question_message);
        cancelButton = (Button) findViewById(R.id.question_cancel_button);
        downloadButton = (Button) findViewById(R.id.question_download_button);

        cancelButton.setOnClickListener(cancelListener);
        downloadButton.setOnClickListener(downloadListener);
    }

    /**
     * Holds its own copies of the name, flag and context, so it does not depend on the finished
     * activity. The download flag goes unchanged to clearMeetings.
     */
    public class QuestionActionTask extends AsyncTask<Void, Void, Void> {

        String congressName;
        boolean download = false;

        Context context;

        public QuestionActionTask(String congressName, boolean download, Context context) {
            this.congressName = congressName;
            this.download = download;
            this.context = context;
        }

        /**
         * Clears the congress meetings and deletes its B2Match config.
         */
        protected Void doInBackground(Void... params) {
            // Skips all work when either value is null, for example when the dialog finished for
            // lack of a name.
            if (context == null || congressName == null) {
                return null;
            }

            CongressPrefs.clearMeetings(context, congressName, download);
            B2MatchFileStore.getInstance().deleteConfig(context, congressName);

            return null;
        }
    }
}
