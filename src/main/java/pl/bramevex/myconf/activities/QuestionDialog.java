/*
 * Generic full-width yes/no dialog. Its message and both button labels come from Intent extras. OK
 * sends a broadcast whose action is the "broadcast_intent" extra and then closes; Cancel only
 * closes. The caller decides what the answer does by listening for that action.
 */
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

public class QuestionDialog extends Activity {

    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent broadcast = new Intent(getIntent().getStringExtra("broadcast_intent"));
            // Passes "b2match_id" on to the receiver only when the caller supplied it.
            if (getIntent().hasExtra("b2match_id")) {
                broadcast.putExtra("b2match_id", getIntent().getStringExtra("b2match_id"));
            }
            sendBroadcast(broadcast);
            finish();
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.question_dialog);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        Intent intent = getIntent();
        TextView messageView = (TextView) findViewById(R.id.question_message);
        Button okButton = (Button) findViewById(R.id.question_ok_button);
        Button cancelButton = (Button) findViewById(R.id.question_cancel_button);

        // Missing extras give null text here.
        messageView.setText(intent.getStringExtra("message"));
        okButton.setText(intent.getStringExtra("ok_button"));
        cancelButton.setText(intent.getStringExtra("cancel_button"));

        okButton.setOnClickListener(okListener);
        cancelButton.setOnClickListener(cancelListener);
    }
}
