/*
 * Drives the WebView of SurveysActivity once the survey list URL for congress 101 has loaded. The
 * test calls the WebViewClient's onPageFinished directly, so the order of those calls mimics
 * navigation. When a survey page finishes, the client must inject a setSalt call with a checked
 * number. When a "/done" page finishes and the list is shown again, the client must inject hide
 * for that survey.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.TestCongress;

@RunWith(RobolectricTestRunner.class)
public class SurveysActivityTest {

    @Test
    public void surveyPagesGetASaltAndSubmittedSurveysAreHidden() {
        Context context = RuntimeEnvironment.getApplication();
        TestCongress.installRunning(context);
        SurveysActivity activity = Robolectric.buildActivity(SurveysActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.survey_activity_webview);
        final ShadowWebView page = shadowOf(webView);
        final String list = "http://localhost/SurveyProxy/resources/survey/101";
        // Waiting for the list URL ensures the activity has installed its WebViewClient before the
        // test reads it.
        TestCongress.waitFor(() -> list.equals(page.getLastLoadedUrl()));
        WebViewClient client = page.getWebViewClient();

        client.onPageFinished(webView, list + "/2");
        // The salt must be exactly fourteen digits, captured as ten digits followed by a
        // four-digit check value.
        Matcher salt = Pattern.compile("javascript:setSalt\\('(\\d{10})(\\d{4})'\\);").matcher(page.getLastLoadedUrl());
        assertTrue(page.getLastLoadedUrl(), salt.matches());
        // The check value is the weighted sum of the ten digits; e.g. digits 1000000001 give 93*1
        // + 8*1 = 101, written as 0101.
        int[] weights = {93, 7, 12, 9, 4, 2, 5, 3, 1, 8};
        int sum = 0;
        for (int i = 0; i < 10; i++)
            sum += (salt.group(1).charAt(i) - '0') * weights[i];
        assertEquals(sum, Integer.parseInt(salt.group(2)));

        // Finishing the "/2/done" page marks survey 2 as submitted, so the next finish on the list
        // URL injects a hide call for it.
        client.onPageFinished(webView, list + "/2/done");
        client.onPageFinished(webView, list);
        assertEquals("javascript:hide('2');", page.getLastLoadedUrl());
    }
}
