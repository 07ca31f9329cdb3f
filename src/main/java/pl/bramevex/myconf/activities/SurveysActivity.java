/*
 * Shows the congress surveys in a full-screen WebView. onCreate records surveys passed in from a
 * notification and sets up the WebView. On a fresh start only, it runs loadAddressTask on a worker
 * thread. That task fetches the survey address and reports to messageHandler with message 17 and
 * the address, or 18 when it is offline or the fetch returns nothing. The WebViewClient shows a
 * progress bar while pages load. From the shape of each finished URL, it injects a generated salt,
 * records a submitted survey or hides surveys already submitted.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.alert.SurveyManager;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.gson.model.surveys.SurveyMetadataModel;

/**
 * Single-activity display of the surveys (browsing uses a webkit view displayed at the whole screen)
 *
 */
public class SurveysActivity extends MainActivity
{
    private WebView webView;
    private ProgressBar progressBar;

    private Menu menu;
    /**
     * Starts as the main menu; onCreateOptionsMenu replaces it depending on scanning support.
     */
    private int menuResId = R.menu.main_app_menu;

    /**
     * Task launched in a separate thread, fetches the survey address
     */
    private Runnable loadAddressTask = new Runnable()
    {
        public void run()
        {
            // Runs on a worker thread, so it touches no views; its result reaches the UI only
            // through messageHandler.
            String address = null;
            if (HttpConnector.isNetworkAvailable(getApplicationContext()))
            {
                // address stays null when offline, so both no network and a failed fetch end in
                // message 18.
                address = SurveyManager.fetchSurvey(getApplicationContext(), getCongress().getCongressId());
            }
            if (address != null)
            {
                Message addressMessage = Message.obtain(messageHandler, 17);
                Bundle addressBundle = new Bundle();
                addressBundle.putString("ADDRESS", address);
                addressMessage.setData(addressBundle);
                addressMessage.sendToTarget();
            }
            else
            {
                Message addressMessage = Message.obtain(messageHandler, 18);
                addressMessage.sendToTarget();
            }
        }
    };

    /**
     * Handles communication with the thread loading survey address
     */
    private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The Handler is created along with the activity, so these cases run on the thread
            // that owns the views and may change the WebView and progress bar.
            switch (msg.what)
            {
                case 17: //address loaded
                    Bundle data = msg.getData();
                    if (data != null)
                    {
                        // A message 17 without an ADDRESS entry, or with a null address, is
                        // ignored.
                        if (data.containsKey("ADDRESS"))
                        {
                            String address = data.getString("ADDRESS");
                            if (address != null)
                            {
                                // loadUrl triggers onPageStarted below, which swaps the progress
                                // bar in.
                                webView.loadUrl(address);
                            }
                        }
                    }
                    break;

                case 18: //address not available
                    webView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    // The bundled offline page is shown instead of a remote one.
                    webView.loadUrl("file:///android_asset/html/error_no_connection.html");
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.surveys_activity);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null)
        {
            // The notification under this id is removed as soon as the screen opens.
            notificationManager.cancel(7879397);
        }

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("notifiedList"))
        {
            // Each survey delivered with the intent is stored as notified for the current congress
            // before any page is loaded.
            for (SurveyMetadataModel notifiedSurvey : intent.<SurveyMetadataModel>getParcelableArrayListExtra("notifiedList"))
            {
                SurveyManager.addNotifiedSurvey(getApplicationContext(), getCongress().getCongressId(), notifiedSurvey);

            }
        }

        super.setupDrawer(getString(R.string.main_app_tabs_view_button_surveys), R.drawable.survey_toolbar_icon);

        progressBar = (ProgressBar) findViewById(R.id.survey_activity_progress);
        webView = (WebView) findViewById(R.id.survey_activity_webview);
        WebSettings webSettings = webView.getSettings();
        // Needed because the page functions setSalt and hide are called through javascript: URLs
        // once pages finish.
        webSettings.setJavaScriptEnabled(true);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setOnTouchListener(
                new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        switch (event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_UP:
                                // Requesting focus on touch lets text fields in the page receive
                                // keyboard input; returning false leaves the event for the WebView
                                // to handle as usual.
                                if (!v.hasFocus())
                                {
                                    v.requestFocus();
                                }
                                break;

                            default:
                                break;
                        }

                        return false;
                    }
                }
        );

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true means the WebView never follows a link by itself: a link is
                // loaded here only when the network is available, otherwise the offline page is
                // shown.
                if (HttpConnector.isNetworkAvailable(getApplicationContext()))
                {
                    view.loadUrl(url);
                }
                else
                {
                    webView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    view.loadUrl("file:///android_asset/html/error_no_connection.html");

                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                // Hidden while loading so only the progress bar shows; onPageFinished and
                // onReceivedError make it visible again.
                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                if (url.matches("^https?://[A-Za-z./]*/[0-9]+/[0-9]+$"))
                {
                    // The random value is reduced modulo 10^10 so that buildSalt can format it as
                    // a ten-digit field before it is passed to the page's setSalt function.
                    long salt = Math.abs(new SecureRandom().nextLong())%10000000000L;
                    view.loadUrl("javascript:setSalt('"+buildSalt(salt)+"');");
                }
                else if (url.matches("^https?://[A-Za-z./]*/[0-9]+/[0-9]+/done$"))
                {
                    String[] m = url.split("/");
                    if (m != null && m.length > 0)
                    {
                        try
                        {
                            int surveyId = Integer.parseInt(m[m.length - 2]);
                            SurveyManager.addSubmittedSurvey(getApplicationContext(), getCongress().getCongressId(), surveyId);
                        }
                        catch (NumberFormatException e)
                        {
                            // A non-numeric segment skips recording and, because of this early
                            // return, also skips super.onPageFinished.
                            return;
                        }
                    }
                }
                else if (url.matches("^https?://[A-Za-z./]*/[0-9]+$"))
                {
                    // On the list page, each survey already submitted for this congress is hidden
                    // by id through the page's hide function.
                    ArrayList<SurveyMetadataModel> surveysDone = SurveyManager.getSubmittedSurveys(getApplicationContext(), getCongress().getCongressId());
                    if (surveysDone != null && surveysDone.size() > 0)
                    {
                        for (SurveyMetadataModel done : surveysDone)
                        {
                            view.loadUrl("javascript:hide('" + done.getId() + "');");
                        }
                    }
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                // Only a failure of the main document stops loading; errors on images or other
                // subresources let the page continue. The view is made visible either way.
                if (request.isForMainFrame())
                    view.stopLoading();
                super.onReceivedError(view, request, error);
            }
        });

        // A restored instance skips the fetch because onRestoreInstanceState reloads the WebView's
        // saved state instead.
        if (savedInstanceState == null)
        {
            Thread loadTask = new Thread(loadAddressTask);
            loadTask.start();
        }
    }

    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history and page so a recreated activity can show them again without
        // fetching the address.
        webView.saveState(outState);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    /**
     * Appends a weighted checksum of the 10 digits of the given number as 4 more digits.
     */
    private String buildSalt(long salt) {
        // The weight at index k multiplies the k-th digit of the ten-digit value counted from the
        // left.
        int weights[] = new int[] { 93 , 7 , 12 , 9 , 4 , 2 , 5 , 3 , 1 , 8 };
        long checksum = 0L;
        String saltedNumber = null;
        try {
            // i steps through the place values 1, 10, up to 10^9 while cnt counts 9 down to 0, so
            // the rightmost digit uses weights[9] and the leftmost weights[0]. Example: salt 1
            // gives checksum 1*8 = 8 and the result 00000000010008. The weights sum to 144, so a
            // checksum of at most 9*144 = 1296 fits in four digits.
            for (long i = 1L, cnt = 9; i < 10000000000L; i *= 10L) {
                checksum += (salt / i % 10) * weights[(int)cnt--];
            }
            // Zero-padded to ten digits of salt plus four of checksum, fourteen characters in all;
            // if an exception is thrown, null is returned.
            saltedNumber = String.format("%1$010d%2$04d", salt, checksum);
        } catch (Exception ee) {}

        return saltedNumber;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // An open drawer is closed and the press is consumed.
            if (drawerLayout != null && (drawerMenu != null & drawerLayout.isDrawerOpen(drawerMenu)))
            {
                drawerLayout.closeDrawer(drawerMenu);
                return true;
            }
            else
            {
                // With an empty back stack the user goes to this congress's agenda; CLEAR_TOP
                // brings back an agenda activity already in the task and drops those above it.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                {
                    Intent agendaView = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                    agendaView.putExtra(congressKeyExtra, getCongress().getCongressId());
                    agendaView.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(agendaView);
                    finish();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume()
    {
        // isVisible is true between onResume and onPause.
        isVisible = true;
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        isVisible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        this.menu = menu;

        // The menu with the scan item is used only when scanning is enabled and the device has a
        // camera; otherwise the variant without it is inflated.
        if (scanEnabled && hasCamera)
        {
            menuResId = R.menu.main_app_menu;

        }
        else
        {
            menuResId = R.menu.main_app_menu_no_scan;
        }
        getMenuInflater().inflate(menuResId, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        // Every id, whether listed here or not, leads to returning true after super has handled
        // the item.
        switch (item.getItemId())
        {
            case R.id.menuCheckUpdate:
                Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
                startUpdateDownload();


                break;

            case R.id.menuCongressInfo:
                Intent infoView = new Intent(getApplicationContext(), CongressDescriptionListView.class);
                infoView.putExtra(congressKeyExtra, getCongress().getCongressId());
                startActivity(infoView);
                break;

            case R.id.menuSettings:
                Intent settingsView = new Intent(getApplicationContext(), Preferences.class);
                settingsView.putExtra(congressKeyExtra, getCongress().getCongressId());
                startActivity(settingsView);
                break;

            case R.id.menuCongresses:
                Intent listView = new Intent(getApplicationContext(), CongressManager.class);
                startActivity(listView);

                // Leaving for the congress list sets exiting, clears all notifications and
                // finishes this activity.
                exiting = true;
                notificationManager.cancelAll();
                finish();

                break;

            case R.id.menuRateApp:
                // If no app can open the store link, the exception is only printed.
                try
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url))));
                }
                catch (ActivityNotFoundException e)
                {
                    e.printStackTrace();
                }
                break;

            case R.id.menuAbout:
                Intent aboutView = new Intent(getApplicationContext(), AboutView.class);
                startActivity(aboutView);
                break;

        }
        return true;
    }
}
