/*
 * Walks the app screen by screen from the splash screen and records each one. It first makes sure
 * the StandIn server answers, then builds each activity and lets settle run the main looper until
 * the activity starts another one or its visible texts stop changing. show then prints those texts
 * and writes a PNG under target/screens. The intent that settle returns becomes the next activity,
 * so the loop follows the app's own navigation until a screen starts nothing. NATIVE graphics mode
 * makes draw render real pixels, and the qualifiers fix a 360x640 dp xhdpi screen for every image.
 */
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import pl.bramevex.myconf.StandIn;
import pl.bramevex.myconf.activities.SplashScreenView;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIn.ensureRunning();
        Activity activity = Robolectric.buildActivity(SplashScreenView.class).setup().get();
        // Screens are numbered from 1, and the loop ends when settle reports no started activity,
        // so the last screen recorded is one whose texts stopped changing.
        for (int screen = 1; activity != null; screen++) {
            Intent next = settle(activity);
            show(activity, screen);
            // The next activity is built from the started intent's component class name and is
            // given that same intent, so its extras reach the new screen.
            activity = next == null ? null
                    : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    // runs the main looper while background work goes on, until a new activity starts or the screen stays the same for 2 s
    private static Intent settle(Activity activity) throws InterruptedException {
        List<String> last = null;
        long stableSince = System.currentTimeMillis();
        // Polls every 100 ms for at most 60 s; on timeout it returns null, which the caller treats
        // like a settled screen.
        for (long end = stableSince + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // The list of visible texts serves as the screen's fingerprint: any change, such as a
            // loading label replaced by data, restarts the 2 s window.
            List<String> texts = texts(activity.getWindow().getDecorView(), new ArrayList<String>());
            if (!texts.equals(last)) {
                last = texts;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince > 2000) {
                break;
            }
        }
        return null;
    }

    /**
     * Collects, depth first in child order, the text of every shown TextView whose text is not
     * empty into the given list, and returns that same list.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    private static void show(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        // File names start with the two-digit screen number, so screen 3 of an activity named X
        // becomes 03-X.png and the files sort in visiting order.
        File png = new File("target/screens", String.format("%02d-%s.png", screen, activity.getClass().getSimpleName()));
        System.out.println("== Screen " + screen + ": " + activity.getClass().getName() + " (" + png + ")");
        for (String text : texts(root, new ArrayList<String>())) {
            System.out.println("   " + text.replace('\n', ' '));
        }
        png.getParentFile().mkdirs();
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out, which setup() and the settling loop provide.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
