/*
 * Stand-in for tooltip.android.library.ui.widget.Tooltip (the tooltip library is not served here).
 * Only what the app calls, dismissAll; the app shows no tooltip, so there is none to dismiss.
 */
package tooltip.android.library.ui.widget;

import android.content.Context;

public class Tooltip {

    public static void dismissAll(Context context) {
    }
}
