/*
 * Callback contract for a host that shows a fragment in a container.
 */
package pl.bramevex.myconf.navigation;

import android.support.v4.app.Fragment;

public interface FragmentHost {

    void showFragment(int containerId, Fragment fragment, Integer transition, String backStackName);
}
