/*
 * Shows the about screen with an icon at the left of the title bar, and makes the logo image open
 * a web address from the string resources in whichever app handles viewing links.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import pl.bramevex.efa2017.R;

public class AboutView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window window = getWindow();
        // Window features must be requested before setContentView, or Android throws an exception.
        window.requestFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.about);
        // The icon can only be set once the feature is requested and the content view exists.
        window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.c4me_512);
        ImageView imageView = (ImageView) findViewById(R.id.about_cas_logo);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                // If no installed app can open the link, the error is only printed and the about
                // screen stays open.
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_cas_url)));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
