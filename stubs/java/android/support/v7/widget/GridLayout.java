/*
 * Stand-in for android.support.v7.widget.GridLayout (gridlayout-v7 is not served here): the framework's
 * android.widget.GridLayout under the support name. Its layout attributes are the android: ones.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GridLayout extends android.widget.GridLayout {

    public GridLayout(Context context) {
        super(context);
    }

    public GridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
