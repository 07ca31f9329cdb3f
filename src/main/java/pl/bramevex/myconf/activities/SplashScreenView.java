package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.Calendar;
import java.util.Date;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.agenda.CongressListFragment;
import pl.bramevex.myconf.common.AppUtils;
import pl.bramevex.myconf.common.BackKeyActivity;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.customapp.CustomAppManager;
import pl.bramevex.myconf.stats.SendPendingStatsTask;

/**
 * The first displayed view after launching the app. The view updates it's progress bar with values between 0 and 100. Loading is launched
 * in an instance of LoadTask class (asynctask). After load is finished either activates the current congress or starts CongressManager.
 *
 */
public class SplashScreenView extends BackKeyActivity
{
    /**
     * displays progress of the load task
     */
    private ProgressBar progressBar;

    /**
     * handler posting the progress updates to the view - updates the progressBar
     */
    private Handler uiHandler = new Handler();

    /**
     * main image view, displays logo and disappears after shrinkAnimation
     */
    private ImageView mainImage;

    /**
     * progress in percent 0-100
     */
    private int progress;

    /**
     * initial logo animation
     */
    private Animation logoAnimation;

    /**
     * pcss logo shrink (disappear) animation
     */
    private Animation shrinkAnimation;

    /**
     * pcss logo re-appear animation
     */
    private Animation growAnimation;

    /**
     * for holding numeric date (elapsed loading time calculation)
     */
    private Date startDate;

    /**
     * loading start time
     */
    private long startTime;

    /**
     * loading end time
     */
    private Date endDate;

    /**
     * loading end time
     */
    private long endTime;

    /**
     * minimum time to display (show progress bar) for
     */
    private long minDisplayMillis = 2000;

    /**
     * notification manager object , used for creating update reminder notification, if necessary
     */
    private NotificationManager notificationManager;


    /**
     * Starts the background load. The start time taken here is the reference for the minimum
     * display time applied in loadAppData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //          Lower the background brightness
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Dims whatever lies behind this window to 70 percent. The dim flag set below is what
        // makes dimAmount take effect.
        layoutParams.dimAmount = 0.7f;
        getWindow().setAttributes(layoutParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        setContentView(R.layout.splash_screen);
        mainImage = (ImageView) findViewById(R.id.SplashMainImage);
        logoAnimation = AnimationUtils.loadAnimation(this, R.anim.logo_anim);
        shrinkAnimation = AnimationUtils.loadAnimation(this, R.anim.shrink_to_middle);
        growAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_from_middle);
        mainImage.startAnimation(logoAnimation);
        //progress bar updated by LoadTask
        this.progressBar = (ProgressBar) findViewById(R.id.splash_screen_progress_bar);

        startDate = new Date();
        startTime = startDate.getTime();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // LoadTask runs loadAppData off the UI thread, so the sleeps there do not freeze the logo
        // animation.
        new LoadTask().execute();
        // Pending stats are sent by a separate task, independent of LoadTask and of which screen
        // follows.
        SendPendingStatsTask task = new SendPendingStatsTask(getApplicationContext());
        task.execute();

    }

    /**
     * loads app data
     */
    private void loadAppData()
    {
        Context context = getApplicationContext();

        // This runs on the LoadTask worker thread. Each updateProgress call only posts work to the
        // UI thread.
        updateProgress(20);

        //load custom app, if it's available
        if (CustomAppManager.getInstance().ensureCustomAppLoaded(context))
        {
            // With a custom app loaded, the same loading steps run, but the market version check
            // further down is skipped.
            CongressPrefs.loadCongresses(context);
            updateProgress(40);
            CongressPrefs.countStoredImages(context);
            updateProgress(80);

            endDate = new Date();
            endTime = endDate.getTime();
            long elapsedTimeMillis = endTime - startTime;
            // Pads loading to at least minDisplayMillis: if loading took 500 ms, the thread sleeps
            // another 1500 ms. An interrupt just ends the wait early.
            if (elapsedTimeMillis < minDisplayMillis)
            {
                try
                {
                    Thread.sleep(minDisplayMillis - elapsedTimeMillis);

                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

        }
        else
        { //normal (no custom app) situation

            CongressPrefs.loadCongresses(context);
            updateProgress(40);
            CongressPrefs.countStoredImages(context);
            updateProgress(80);

            endDate = new Date();
            endTime = endDate.getTime();
            long elapsedTimeMillis = endTime - startTime;
            if (elapsedTimeMillis < minDisplayMillis)
            {
                try
                {
                    Thread.sleep(minDisplayMillis - elapsedTimeMillis);

                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            // The update reminder needs network, both version strings and a market version newer
            // than the installed one. Otherwise no notification is posted.
            if (HttpConnector.isNetworkAvailable(context))
            {
                String marketVersion = AppUtils.getMarketAppVersion(context.getResources().getStringArray(R.array.master_servers));
                String appVersion = AppUtils.getVersionName(context);
                if (appVersion != null && marketVersion != null &&
                        AppUtils.isNewerVersion(context, appVersion, marketVersion))
                {
                    AppUtils.showUpdateNotification(getString(R.string.new_app_notify_message), getString(R.string.new_app_notify_title),
                            getString(R.string.new_app_notify_flow_message), R.drawable.c4me_512, 2, context, notificationManager);
                }
            }
        }

        // Ensures a user UUID exists in the private "chat_settings" preferences on every launch,
        // custom app or not, before progress reaches 100.
        SharedPreferences pref = context.getSharedPreferences("chat_settings", Context.MODE_PRIVATE);
        CongressPrefs.getOrCreateUserUuid(pref);
        updateProgress(100);
    }

    /**
     * Posts progress update actions to the UI handler (updates the progressBar when on current thread)
     *
     * @param progress percent, between 0 and 100
     */
    private void updateProgress(final int progress)
    {
        // Kept in a field because the posted runnable reads it when it runs, by which time it may
        // already hold a newer value than this call's.
        this.progress = progress;
        // Posted at the front of the queue so the bar moves ahead of other pending UI work. The
        // handler is created with the activity, so it runs on the main thread.
        uiHandler.postAtFrontOfQueue(new Runnable()
        {
            public void run()
            {
                progressBar.setProgress(SplashScreenView.this.progress);
                //Swap the logo midway through loading, unless the app is dedicated
                CurrentCongress cc = CongressPrefs.loadCurrentCongress(getApplicationContext());
                // The logo swap is skipped for dedicated congresses and when no current congress
                // is stored. It triggers only on the call that reports 40.
                if (cc != null && !cc.getDedicated())
                {
                    if (progress == 40)
                    {
                        mainImage.startAnimation(shrinkAnimation);
                        // The listener is attached right after starting the animation, so its end
                        // callback still fires when the shrink finishes.
                        shrinkAnimation.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation)
                            {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                // The image is hidden while it is swapped, then grown back from
                                // the middle with the new logo.
                                mainImage.setVisibility(View.GONE);
                                mainImage.setImageResource(R.drawable.pcss_new_white_logo);
                                mainImage.startAnimation(growAnimation);
                                mainImage.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        });
    }


    /**
     * AsyncTask, loads the app data in the background and displays the progress bar by updating
     * <code>progressBar</code> value several times.
     */
    private class LoadTask extends AsyncTask<Void, Void, CurrentCongress>
    {
        @Override
        protected CurrentCongress doInBackground(Void... params)
        {
            loadAppData();
            // Read after loadAppData so the result reflects the congresses just loaded.
            return CongressPrefs.loadCurrentCongress(getApplicationContext());
        }

        protected void onPostExecute(CurrentCongress v)
        {
            this.onLoaded(v);
        }

        /**
         * Activates the loaded congress directly if it is dedicated or its date is within the last week,
         * otherwise starts CongressManager.
         */
        protected void onLoaded(CurrentCongress cc)
        {
            if (cc != null)
            {
                // A dedicated congress is always activated, whatever its dates.
                if (cc.getDedicated())
                {
                    CongressListFragment.activateCongress(cc, getApplicationContext());
                    finish();

                }
                else
                {
                    Calendar oneWeekAgo = Calendar.getInstance();
                    // 168 hours is seven days back from now.
                    oneWeekAgo.add(Calendar.HOUR_OF_DAY, -168);
                    // Opens the congress list when the congress id is -1 or the congress ended
                    // seven or more days ago. For example, one that ended 8 days ago opens the
                    // list, while one that ended 3 days ago is activated directly.
                    if (cc == null || cc.getCongressId() == -1 || !cc.getCongress().getEndDate().after(oneWeekAgo.getTime()))
                    {
                        Intent selectCongress = new Intent(getApplicationContext(), CongressManager.class);
                        startActivity(selectCongress);
                    }
                    else
                    {
                        CongressListFragment.activateCongress(cc, getApplicationContext());
                    }
                    // The splash finishes in both branches so that back does not return to it.
                    finish();
                }

            }
        }
    }
}
