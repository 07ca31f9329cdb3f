/*
 * Shows the name and description of one exhibition stand, found by its id, and lets the user
 * confirm or cancel it. The stand id and congress id come from the Intent. The stand is read from
 * the congress database under that congress's read lock. On OK the stand id goes back to the
 * caller as RESULT_OK, and on cancel the result is RESULT_CANCELED.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress3.Congress;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.exhibits.stand.StandDataLoader;
import pl.bramevex.myconf.exhibits.stand.StandDetails;

public class BarcodeResultView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.barcode_result_view);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        final int standId = getIntent().getIntExtra("stand_id", -1);
        Congress congress = CongressPrefs.loadCongresses(getApplicationContext()).get(getIntent().getIntExtra(MainActivity.congressKeyExtra, -1));

        // Holds the read lock while the database is open. The helper is closed before the lock is
        // released, so the whole read stays inside the lock.
        ReentrantReadWriteLock.ReadLock rl = DatabaseLocks.getLock(congress.getName()).readLock();
        rl.lock();
        DatabaseHelper helper = DatabaseHelper.getInstance(this, congress.getName());
        SQLiteDatabase database = helper.getDatabase();
        StandDetails stand = StandDataLoader.loadStand(standId, getApplicationContext(), database);
        helper.closeDatabase();
        rl.unlock();

        // With a stand number the title reads, for example, "A12 Acme Ltd". Without one it is just
        // the name.
        if (stand != null) {
            ((TextView) findViewById(R.id.barcode_result_name)).setText(stand.getStandNo() != null ? stand.getStandNo() + " " + stand.getName() : stand.getName());
            ((TextView) findViewById(R.id.barcode_result_description)).setText(stand.getDescription());
        } else {
            // A stand that cannot be found cannot be confirmed, so only Cancel stays usable.
            findViewById(R.id.barcode_result_ok).setEnabled(false);
        }

        findViewById(R.id.barcode_result_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // Returns the same id that was passed in as "stand_id".
                result.putExtra("stand_id", standId);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        findViewById(R.id.barcode_result_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
