/*
 * Sets up process-wide services once, when the application process starts and before any activity
 * runs: crash reporting, a push-message topic subscription and the shared image loader.
 * ImageLoader.getInstance() has to be initialised before any image is displayed, which is why that
 * happens in onCreate.
 */
package pl.bramevex.myconf.app;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import io.fabric.sdk.android.Fabric;

import pl.bramevex.efa2017.R;

public class C4meApp extends Application {

    public static boolean initialized = false;


    @Override
    public void onCreate() {
    	
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        // Every install subscribes to the same "android" topic, so a message sent to that topic
        // reaches all devices running the app.
        FirebaseMessaging.getInstance().subscribeToTopic("android");
		
        // Defaults for every display call: clear the target view before loading, show the unknown
        // drawable for an empty URI, and cache images both in memory and on disk.
        DisplayImageOptions cd = new DisplayImageOptions.Builder()
        .displayer(new SimpleBitmapDisplayer())
        .resetViewBeforeLoading(true)
                .showImageForEmptyUri(R.drawable.unknown)
                .cacheInMemory(true)
                .cacheOnDisk(true)
        .build();

        // The disk cache is capped at 100 files.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
           .defaultDisplayImageOptions(cd)
           .diskCacheFileCount(100)
           .build();
		
        ImageLoader.getInstance().init(config);
	}
}
