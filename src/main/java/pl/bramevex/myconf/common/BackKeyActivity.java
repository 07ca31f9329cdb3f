package pl.bramevex.myconf.common;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * An activity that the back key does not close (it runs to its end).
 */
public class BackKeyActivity extends Activity {

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key keeps the activity open; other keys get default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        return super.onKeyDown(keyCode, event);
    }
}
