/*
 * A WebView that shows plain text as styled HTML. renderFormatted turns URL-like words into
 * anchors, wraps the result in a page with an embedded Roboto font and loads it. It then installs
 * a client that hands each tapped link to an outside activity instead of opening it in the view.
 */
package pl.bramevex.myconf.common.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;

import pl.bramevex.efa2017.R;

public class WebViewFormatted extends WebView {

    public WebViewFormatted(Context context) {
        super(context);
    }

    public WebViewFormatted(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewFormatted(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Always returns true. The transparent background lets the enclosing layout show through the
     * page.
     */
    public boolean renderFormatted(String body) {
        setBackgroundColor(Color.TRANSPARENT);
        loadHtmlData(wrapInHtmlBody(linkifyUrls(body)));
        setLinkHandler();
        return true;
    }

    private void loadHtmlData(String body) {
        loadDataWithBaseURL(null, body, "text/html", "utf-8", null);
    }

    private void setLinkHandler() {
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getContext().startActivity(launchBrowser);
            }
            catch(ActivityNotFoundException e) {
                Toast.makeText(getContext(),
                        getContext().getString(R.string.activity_not_found_exception_msg),
                        Toast.LENGTH_LONG).show();
            }
            catch(Exception e){}
            return true;
        }
    });
    }

    private String linkifyUrls(String body) {
        String[] parts = body.split("\\s");
        StringBuilder builder = new StringBuilder();
        for (String p : parts) {
            try {
                URL url = new URL(p);
                builder.append("<a href=\"").append(url).append("\">").append(url).append("</a> ");
            } catch (MalformedURLException exc) {
                builder.append(p).append(" ");
            }
        }

        return builder.toString();
    }

    private String wrapInHtmlBody(String body) {

        return "<html><style type=\"text/css\">@font-face {font-family: MyFont; " +
                "font-style: bold; src: url(\"file:///android_asset/font/Roboto-Light.ttf\")} " +
                "body { font-family: MyFont; font-size: medium; text-align: justify; color: black;}</style>"
                + "<body>"
                + body
                + "</body></html>";
    }
}
