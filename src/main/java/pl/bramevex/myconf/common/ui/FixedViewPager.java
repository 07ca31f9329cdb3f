/*
 * A ViewPager that will not throw from touch interception. It skips interception entirely during a
 * fake drag, and it logs an IllegalArgumentException from the base class at debug level, returning
 * false in its place.
 */
package pl.bramevex.myconf.common.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import pl.bramevex.myconf.common.AppLog;

public class FixedViewPager extends ViewPager {
    public FixedViewPager(Context context) {
        super(context);
    }

    public FixedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        // While a fake drag runs, the pager never claims the touch stream, so child views keep
        // receiving the events.
        if (isFakeDragging()) {
            return false; //Don't do anything.
        }

        try {

            return super.onInterceptTouchEvent(event);

        } catch (IllegalArgumentException e) {
            AppLog.debug("FixedViewPager", e.getMessage()!=null?e.getMessage():"Something wrong happend in onInterceptTouchEvent");
            //do nothing, just don't fuck up or crush anything
        }
        return false;
    }
}
