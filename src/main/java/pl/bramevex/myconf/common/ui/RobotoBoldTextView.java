/*
 * A TextView that draws its text in the bold Roboto face from the app's assets; each of the three
 * constructors applies the face once the base constructor has run.
 */
package pl.bramevex.myconf.common.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoBoldTextView extends TextView {

  /**
   * Static, so it is shared by every instance of this class: the asset is read only on the first
   * construction and reused afterwards.
   */
  private static Typeface typeface;

  public RobotoBoldTextView(final Context context,
                            final AttributeSet attrs,
                            final int defStyle) {
    super(context, attrs, defStyle);
    applyTypeface();
  }

  public RobotoBoldTextView(final Context context,
                            final AttributeSet attrs) {
    super(context, attrs);
    applyTypeface();
  }

  public RobotoBoldTextView(final Context context) {
    super(context);
    applyTypeface();
  }

  private void applyTypeface() {
    if(typeface == null) {
      typeface = Typeface.createFromAsset(getContext().getAssets(),"font/Roboto-Bold.ttf");
    }
    setTypeface(typeface, Typeface.NORMAL);
  }

}
