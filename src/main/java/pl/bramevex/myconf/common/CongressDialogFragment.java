/*
 * Base dialog fragment that reads the current congress from its host activity on attach; the
 * activity must implement CongressProvider or the cast throws.
 */
package pl.bramevex.myconf.common;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import pl.bramevex.myconf.congress.CurrentCongress;

public abstract class CongressDialogFragment extends DialogFragment {

    protected CurrentCongress congress;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        congress = ((CongressProvider) activity).getCongress();
    }
}
