/*
 * Base fragment that reads the current congress from its host activity, which must implement
 * CongressProvider, when attached, and keeps an enabled flag that starts false and changes only
 * through setEnabled.
 */
package pl.bramevex.myconf.common;

import android.app.Activity;
import android.support.v4.app.Fragment;

import pl.bramevex.myconf.congress.CurrentCongress;

public abstract class CongressFragment extends Fragment {

    protected CurrentCongress congress;

    private boolean enabled = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        congress = ((CongressProvider) activity).getCongress();
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
