/*
 * Returns the status bar height from the platform dimension and the action bar height from the
 * theme, in pixels, or 0 when either is not found.
 */
package pl.bramevex.myconf.common.ui;

import android.app.Activity;
import android.util.TypedValue;

public class UiUtils {

    public static int getStatusBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such resource exists.
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static int getAppBarHeight(Activity activity) {
        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true))
            return TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
        return 0;
    }
}
