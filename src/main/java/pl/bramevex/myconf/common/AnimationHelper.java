package pl.bramevex.myconf.common;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Entry animations of the screens' views: mode 1 fades the view in over the given time,
 * mode 2 fades it in after the given delay.
 */
public final class AnimationHelper {

    public static void applyAnimation(View view, int mode, int millis) {
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        // Mode 2 waits millis and then fades for millis, e.g. 300 gives 600 ms in all. Any other
        // mode starts at once.
        if (mode == 2)
            animation.setStartOffset(millis);
        animation.setDuration(millis);
        view.startAnimation(animation);
    }
}
