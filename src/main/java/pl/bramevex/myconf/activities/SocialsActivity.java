/*
 * Shows the congress social forms in a WebView. On a fresh start onCreate runs loadAddressTask on
 * a new thread. The task asks SocialManager for the page address and posts message 17 with it, or
 * 18 without it, to addressHandler, which loads the address or a bundled error page on the main
 * thread. The WebViewClient swaps the page and a progress bar while pages load. After each load it
 * sorts the URL into one of three shapes: a form page receives a salted number through setSalt, a
 * done page records its form as submitted, and a list page hides each submitted form. On
 * recreation the WebView state comes back from the instance bundle and the address is not fetched
 * again.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.alert.SocialManager;
import pl.bramevex.myconf.common.MainActivity;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.gson.model.surveys.SurveyMetadataModel;

public class SocialsActivity extends MainActivity {

    /**
     * Holds the options menu passed to onCreateOptionsMenu.
     */
    private Menu menu;

    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Set in onCreateOptionsMenu according to whether scanning is possible.
     */
    private int menuResId = R.menu.main_app_menu;



    /**
     * Runs on a background thread because fetchSocialResource is called here off the main thread;
     * this task never touches views and only reports back through addressHandler.
     */
    private Runnable loadAddressTask = new Runnable() {

        @Override
        public void run() {

            String address = null;
            // With no network the address stays null, so the error path is taken without trying a
            // fetch.
            if (HttpConnector.isNetworkAvailable(getApplicationContext())) {
                address = SocialManager.fetchSocialResource(getApplicationContext(), getCongress().getCongressId());
            }

            if (address != null) {
                // Message.obtain reuses a pooled message already targeted at addressHandler; the
                // address travels in its data bundle under "ADDRESS".
                Message msg = Message.obtain(addressHandler, 17);
                Bundle bundle = new Bundle();
                bundle.putString("ADDRESS", address);
                msg.setData(bundle);
                msg.sendToTarget();

            } else {
                Message.obtain(addressHandler, 18).sendToTarget();
            }
        }
    };

    /**
     * Created during construction of the activity, which happens on the main thread, so
     * handleMessage runs there and can use webView and progressBar.
     */
    private Handler addressHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message inputMessage) {

            switch (inputMessage.what) {

                // A missing key or null address leaves the page untouched, and the progress bar
                // stays as it was.
                case 17: { // address fetched
                    Bundle bundle = inputMessage.getData();
                    if (bundle != null && bundle.containsKey("ADDRESS")) {
                        String address = bundle.getString("ADDRESS");
                        if (address != null)
                            webView.loadUrl(address);
                    }
                    break;
                }
                case 18: { // address unavailable
                    // The WebView is shown and the spinner hidden before the local error page
                    // loads, because this path does not go through a normal page start.
                    webView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    webView.loadUrl("file:///android_asset/html/error_no_connection.html");

                    break;
                }

            }
        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.surveys_activity);

        // Clears one fixed notification each time this screen is created.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(7879398);

        Intent intent = getIntent();
        // Forms listed in the launching intent are handed to SocialManager as notified for the
        // current congress.
        if (intent != null && intent.hasExtra("notifiedList")) {
            ArrayList<SurveyMetadataModel> notifiedList = intent.getParcelableArrayListExtra("notifiedList");
            if (notifiedList != null) {
                for (SurveyMetadataModel item : notifiedList)
                    SocialManager.addNotifiedSocial(getApplicationContext(), getCongress().getCongressId(), item);
            }
        }

        super.setupDrawer(getString(R.string.main_app_tabs_view_button_socials), R.drawable.survey_toolbar_icon);

        progressBar = (ProgressBar) findViewById(R.id.survey_activity_progress);
        webView = (WebView) findViewById(R.id.survey_activity_webview);
        // JavaScript must be on, because the page scripts setSalt and hide are called through
        // javascript: URLs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.requestFocus(View.FOCUS_DOWN);
        // Tapping takes focus back to the WebView so the page can get key input; returning false
        // leaves the touch for the WebView to handle as usual.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus())
                            v.requestFocus();
                        break;
                }
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links load inside this WebView when the network is up and go to the local error
                // page otherwise; returning true means the system never opens them elsewhere.
                if (HttpConnector.isNetworkAvailable(getApplicationContext())) {
                    view.loadUrl(url);
                } else {
                    webView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    view.loadUrl("file:///android_asset/html/error_no_connection.html");
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The WebView is hidden for the whole load and reappears in onPageFinished or
                // onReceivedError.
                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);

                // A URL whose path ends in two number segments is a single form page. The part
                // before the numbers may hold only letters, dots and slashes, so a URL with
                // digits, hyphens or a port in it matches none of the three shapes and gets no
                // script.
                if (url.matches("^https?://[A-Za-z./]*/[0-9]+/[0-9]+$")) { // display page
                    // A random long taken modulo 10^10 gives a value of up to ten digits, which
                    // formatSaltedNumber zero-pads and extends with its checksum.
                    final long salt = Math.abs(new SecureRandom().nextLong()) % (long) Math.pow(10, 10);
                    view.loadUrl("javascript:setSalt('" + formatSaltedNumber(salt) + "');");

                } else if (url.matches("^https?://[A-Za-z./]*/[0-9]+/[0-9]+/done$")) { // completed successfully
                    // For a path ending "/12/34/done", splitting on "/" puts "34" second from the
                    // end, so form 34 is recorded as submitted.
                    String[] parts = url.split("/");
                    if (parts != null && parts.length > 0) {
                        try {
                            int socialFormId = Integer.parseInt(parts[parts.length - 2]);
                            SocialManager.addSubmittedSocial(getApplicationContext(), getCongress().getCongressId(), socialFormId);
                        } catch (NumberFormatException e) {
                            // A number too large for int ends the callback here, and the super
                            // call below is skipped.
                            return;
                        }
                    }
                } else if (url.matches("^https?://[A-Za-z./]*/[0-9]+$")) { // check if form filled out
                    // On the form list page, hide is called once per form recorded as submitted
                    // for this congress.
                    ArrayList<SurveyMetadataModel> submittedSocials = SocialManager.getSubmittedSocials(getApplicationContext(), getCongress().getCongressId());

                    if (submittedSocials != null && submittedSocials.size() > 0) {
                        for (SurveyMetadataModel item : submittedSocials)
                            view.loadUrl("javascript:hide('" + item.getId() + "');");
                    }
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                // Only a main-frame failure stops the load; failed sub-resources leave the rest of
                // the page loading.
                if (request.isForMainFrame())
                    view.stopLoading();
                super.onReceivedError(view, request, error);
            }
        });
        // A new fetch starts only on a fresh start; after recreation the page comes from the state
        // saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            new Thread(loadAddressTask).start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history into the same bundle that onRestoreInstanceState hands back.
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    // Ten digits of the number followed by a four digit weighted checksum of them
    private String formatSaltedNumber(long n) {
        // weights[9] applies to the units digit and weights[0] to the leading digit. For n =
        // 1234567890 the sum is 0·8 + 9·1 + 8·3 + 7·5 + 6·2 + 5·4 + 4·9 + 3·12 + 2·7 + 1·93 = 279,
        // so the result is "12345678900279".
        int[] weights = {93, 7, 12, 9, 4, 2, 5, 3, 1, 8};
        long checksum = 0L;
        int counter = 9;
        String saltedNumberString = null;
        try {
            // Ten passes, with mm running from 1 to 10^9, pick the digits from units upward. The
            // largest possible checksum is 9 × 144 = 1296, so it fits the four-digit field.
            for (long mm = 1; mm < 10000000000L; mm *= 10) {
                checksum += weights[counter--] * ((n / mm) % 10);
            }

            // %010d pads n to ten digits and %04d pads the checksum to four, for example 279
            // becomes "0279".
            saltedNumberString = String.format("%1$010d%2$04d", n, checksum);
        } catch (Exception ignored) {
        }
        return saltedNumberString;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            if (drawerLayout != null && drawerMenu != null & drawerLayout.isDrawerOpen(drawerMenu)) {
                drawerLayout.closeDrawer(drawerMenu);
                return true;
            } else {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                    intent.putExtra(congressKeyExtra, getCongress().getCongressId());
                    // CLEAR_TOP closes the activities above an agenda screen already in the task
                    // instead of stacking a new one on top of them.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    finish();
                }
            }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // isVisible is true only between onResume and onPause.
        isVisible = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isVisible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /*
    * Menu
    */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        this.menu = menu;

        // The scan item appears only when scanning is enabled and the device has a camera;
        // otherwise the no-scan menu is used.
        if (scanEnabled && hasCamera)
            menuResId = R.menu.main_app_menu;
        else
            menuResId = R.menu.main_app_menu_no_scan;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuResId, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menuCheckUpdate: {
                Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT)
                        .show();
                startUpdateDownload();
                break;
            }
            case R.id.menuCongressInfo: {
                Intent intent = new Intent(getApplicationContext(), CongressDescriptionListView.class);
                intent.putExtra(congressKeyExtra, getCongress().getCongressId());
                startActivity(intent);
                break;
            }
            case R.id.menuSettings: {
                Intent intent = new Intent(getApplicationContext(), Preferences.class);
                intent.putExtra(congressKeyExtra, getCongress().getCongressId());
                startActivity(intent);
                break;
            }
            case R.id.menuCongresses: {
                startActivity(new Intent(getApplicationContext(), CongressManager.class));
                exiting = true;
                // Marks the exit, clears every notification of the app and closes this screen
                // after opening the congress list.
                notificationManager.cancelAll();
                finish();
                break;
            }
            case R.id.menuRateApp: {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url))));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.menuAbout: {
                startActivity(new Intent(getApplicationContext(), AboutView.class));
                break;
            }

        }
        // Every selection counts as handled, even an id that none of the cases matched.
        return true;
    }


}
