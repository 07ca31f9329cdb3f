/*
 * Wraps the app's HTTP access in static helpers. Each request method builds a fresh OkHttp client
 * with a 5 s connect and 15 s read timeout and adds a device-derived User-Agent to every OkHttp
 * request. The "AnyUrl" and download methods join one path to each base URL in turn, stopping at
 * the first good answer or after the last base. Failures are logged through AppLog and come back
 * as null or partial results rather than exceptions. Other helpers check connectivity, open a link
 * in a browser, probe reachability with HttpURLConnection, and check an RSA signature using a
 * public key read from the app assets.
 */
package pl.bramevex.myconf.common.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.widget.Toast;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.common.AppLog;

/**
 * Provide service to communicate with URL
 */
public class HttpConnector {

    /**
     * True only when an active network exists and is connected or still connecting; with no active
     * network, getActiveNetworkInfo gives null and the result is false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Receives download progress as a whole percentage; within this class only downloadContent
     * reports to it.
     */
    public static interface ProgressListener {
        void onProgress(int percent);
    }

    /**
     * Body type for postBytes.
     */
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream; charset=utf-8");
    /**
     * Body type for postJsonToAnyUrl.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");


    public static void openUrl(Context context, String publicUrl) {
        try {
            if (!publicUrl.startsWith("http://") && !publicUrl.startsWith("https://"))
                publicUrl = "http://" + publicUrl;

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(publicUrl));
            // The flag lets this start an activity from a non-Activity context such as the
            // application context.
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(browserIntent);
        }
        catch (Exception e) {
            // Any failure, for example no app able to handle the intent, becomes a short toast
            // instead of an exception.
            Toast.makeText(context, context.getString(R.string.unsupported_url_fromat), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tries urls[0]+path, urls[1]+path and so on, and stops at the first 200 response with a
     * non-empty body. On the last base it stops whatever the status, so the result can be an error
     * page. Example: with bases {A, B}, A answers 500 and B answers 404; the loop ends after B and
     * returns B's body. If the final attempt throws, the body from the previous attempt is
     * returned. An empty array returns null.
     */
    public static String getContentFromAnyUrl(String path, String[] urls, ProgressListener progressListener) {

        boolean contentIsDownloading = true;
        int counter = 0;
        String content = null;

        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(15000, TimeUnit.MILLISECONDS).build();

        while (contentIsDownloading && urls.length > counter) {

            // counter is incremented here, so at the check below urls.length == counter means this
            // was the last base.
            String url = urls[counter++] + path;

            try {
                final Request request = new Request.Builder()
                        .addHeader("User-Agent", buildUserAgent())
                        .url(url).build();

                final Response response = client.newCall(request).execute();

                // string() reads the whole body into memory and closes it.
                content = response.body().string();

                if ((response.code() == 200 && content != null && !content.isEmpty()) || urls.length == counter) {
                    contentIsDownloading = false;
                }

            } catch (IOException e) {
                AppLog.debug("HttpConnector",
                        e.getMessage() != null ? e.getMessage() : "Something goes wrong with tryToGetContentAsString");
            } catch (IllegalArgumentException e) {
                // IllegalArgumentException comes from Request.Builder.url when the URL cannot be
                // parsed.
                AppLog.debug("HttpConnector",
                        e.getMessage() != null ? e.getMessage() : "Wrong url passed to method tryToGetContentAsString" + url);
            }
        }

        return content;
    }

    /**
     * Single-URL GET that returns the body whatever the status code, or null on an I/O error or an
     * unparseable URL.
     */
    public static String getContentAsString(String url, ProgressListener progressListener) {

        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(15000, TimeUnit.MILLISECONDS).build();

        String content = null;
        try {
            final Request request = new Request.Builder()
                    .addHeader("User-Agent", buildUserAgent())
                    .url(url).build();

            final Response response = client.newCall(request).execute();
            content = response.body().string();
        } catch (IOException e) {
            AppLog.debug("HttpConnector",
                    e.getMessage() != null ? e.getMessage() : "Something goes wrong with tryToGetContentAsString");
        } catch (IllegalArgumentException e) {
            AppLog.debug("HttpConnector",
                    e.getMessage() != null ? e.getMessage() : "Wrong url passed to method tryToGetContentAsString" + url);
        }

        return content;
    }

    public static String getContentWithHeaders(String url, Headers headers, ProgressListener progressListener) {

        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(15000, TimeUnit.MILLISECONDS).build();

        String content = null;
        try {
            // The caller's headers are set first; addHeader then appends User-Agent, so it is
            // present even if the caller's set lacks it.
            final Request request = new Request.Builder().headers(headers)
                    .addHeader("User-Agent", buildUserAgent())
                    .url(url).build();

            final Response response = client.newCall(request).execute();
            content = response.body().string();
        } catch (IOException e) {
            AppLog.debug("HttpConnector",
                    e.getMessage() != null ? e.getMessage() : "Something goes wrong with tryToGetContentAsString");
        } catch (IllegalArgumentException e) {
            AppLog.debug("HttpConnector",
                    e.getMessage() != null ? e.getMessage() : "Wrong url passed to method tryToGetContentAsString" + url);
        }

        return content;
    }

    /**
     * Streams the body of each base+path attempt into one shared buffer until a 200 response
     * arrives or the bases run out. The returned buffer can be empty, and it always holds only the
     * last attempt's bytes.
     */
    public static ByteArrayOutputStream downloadContent(String path, String[] urls, ProgressListener progressListener) {

        boolean contentIsDownloading = true;
        int counter = 0;
        InputStream is = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(15000, TimeUnit.MILLISECONDS).build();

        while (contentIsDownloading && urls.length > counter) {

            String url = urls[counter++] + path;
            buffer.reset(); // only the last tried mirror's bytes are returned

            // The request is built outside the try, and only IOException is caught below, so an
            // unparseable URL throws IllegalArgumentException out of this method.
            Request request = new Request.Builder()
                    .addHeader("User-Agent", buildUserAgent())
                    .url(url).build();

            try {
                final Response response = client.newCall(request).execute();
                is = response.body().byteStream();

                byte[] responseBody = new byte[1024];
                // contentLength is -1 when the server sends no length, and progress reporting is
                // then skipped.
                long contentLength = response.body().contentLength();

                long messageGap = new Date().getTime();
                int lastPercent = 0;
                int read = 0;

                while ((read = is.read(responseBody)) != -1) {
                    if (read > 0) {
                        buffer.write(responseBody, 0, read);
                        responseBody = new byte[1024];

                        // Reports at most about once per second. Example: after 524288 of 2097152
                        // bytes the percent is 25.
                        if(progressListener != null && contentLength != -1 && new Date().getTime() - messageGap > 1000) {
                            messageGap = new Date().getTime();
                            // The float factor keeps the division from truncating to 0 before the
                            // multiply.
                            int percent = (int) (buffer.size() * 1F / contentLength * 100);
                            // Repeated equal percentages are not reported again.
                            if(lastPercent != percent) progressListener.onProgress(percent);
                            lastPercent = percent;
                        }
                    }
                }

                // The loop ends on a 200 response or after the last base, whichever comes first.
                if ((response.code() == 200 && is != null) || urls.length == counter)
                    contentIsDownloading =false;

            } catch (IOException e) {
                AppLog.debug("HttpConnector",
                        e.getMessage() != null ? e.getMessage() : "Something goes wrong with tryToGetContentAsByteStream");
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        AppLog.debug("HttpConnector",
                                e.getMessage() != null ? e.getMessage() : "Something goes wrong with tryToGetContentAsByteStream");
                    }
                }
            }
        }

        return buffer;
    }

    /**
     * Sends the same form to each base+path in turn and returns the body of the first 2xx
     * response, or of the last base's response whatever its status. It returns null if every
     * attempt throws. With null or empty params no body is set, so the request goes out as a GET.
     */
    public static String postFormToAnyUrl(String path, String[] urls, Map<String, String> params) {

        String response = null;
        int counter = 0;
        boolean contentIsDownloading = true;

        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(15000, TimeUnit.MILLISECONDS).build();

        // One builder is shared by all attempts; only its URL changes per loop.
        final Request.Builder request = new Request.Builder()
                .addHeader("User-Agent", buildUserAgent());

        if(params != null && params.size() > 0 ) {
            final FormBody.Builder formBuilder = new FormBody.Builder();
            for(Map.Entry<String, String> entry : params.entrySet()) {
                formBuilder.add(entry.getKey(), entry.getValue());
            }
            request.post(formBuilder.build());
        }

        while (contentIsDownloading && counter < urls.length) {

            String url = urls[counter++] + path;

            try {
                request.url(url);
            } catch (IllegalArgumentException e) {
                AppLog.debug("HttpConnector",
                        e.getMessage() != null ? e.getMessage() : "Something goes wrong with sendPost");
            }

            try {

                // The broad catch means any failure, including one while building the request,
                // moves on to the next base.
                final Response httpResponse = client.newCall(request.build()).execute();

                if (httpResponse.isSuccessful() || counter == urls.length) {
                    response = httpResponse.body().string();
                    contentIsDownloading = false;
                }

            } catch (Exception e) {
                AppLog.debug("HttpConnector",
                        e.getMessage() != null ? e.getMessage() : "Something goes wrong with sendPost method");
            }
        }

        return response;
    }

    /**
     * Posts the same JSON body to each base+path in turn and returns the OkHttp Response itself,
     * so the caller must read or close its body. The result is the first successful response, or
     * the last response received, or null if every call threw. Caller headers are applied only
     * when the set is non-empty.
     */
    public static Response postJsonToAnyUrl(String path, String[] urls, Headers headers, String data) {

        Response httpResponse = null;
        int counter = 0;
        boolean contentIsDownloading = true;

        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(15000, TimeUnit.MILLISECONDS).build();

        final Request.Builder requestBuilder = new Request.Builder();

        if(headers != null && headers.size() > 0  ) {
            requestBuilder.headers(headers);
        }

        requestBuilder.addHeader("User-Agent", buildUserAgent());
        // The body is created once and reused for every attempt.
        requestBuilder.post(RequestBody.create(JSON, data));

        while (contentIsDownloading && counter < urls.length) {

            String url = urls[counter++] + path;

            try {

                requestBuilder.url(url);

                httpResponse = client.newCall(requestBuilder.build()).execute();

                if (httpResponse.isSuccessful() || counter == urls.length) {
                    contentIsDownloading = false;
                }

            } catch (IOException e) {
                AppLog.debug("HttpConnector",
                        e.getMessage() != null ? e.getMessage() : "Something wrong happend in sendPost method");
            } catch (IllegalArgumentException e) {
                AppLog.debug("HttpConnector",
                        e.getMessage() != null ? e.getMessage() : "Wrong URL passed to sendPost method: " + url);
            }
        }

        return httpResponse;
    }

    /**
     * Single-URL POST of raw bytes. It returns the unread Response for the caller to consume and
     * close, or null on an I/O error or an unparseable URL.
     */
    public static Response postBytes(String url, Headers headers, byte[] data) {

        Response httpResponse = null;

        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(15000, TimeUnit.MILLISECONDS).build();

        final Request.Builder requestBuilder = new Request.Builder();

        if(headers != null && headers.size() > 0  ) {
            requestBuilder.headers(headers);
        }
        requestBuilder.addHeader("User-Agent", buildUserAgent());
        requestBuilder.addHeader("Transfer-Encoding", "chunked");
        requestBuilder.post(RequestBody.create(OCTET_STREAM, data));

        try {

            requestBuilder.url(url);

            httpResponse = client.newCall(requestBuilder.build()).execute();

        } catch (IOException e) {
            AppLog.debug("HttpConnector",
                    e.getMessage() != null ? e.getMessage() : "Something wrong happend in sendPost method");
        } catch (IllegalArgumentException e) {
            AppLog.debug("HttpConnector",
                    e.getMessage() != null ? e.getMessage() : "Wrong URL passed to sendPost method: " + url);
        }

        return httpResponse;
    }

    /**
     * Probes base+path for each base in order and returns the first that answers 200; if none
     * does, it returns the last base+path. Example: with {A, B, C} where only B answers 200, A is
     * probed, then B, and the result is B+path. An empty array fails at urls[0].
     */
    public static String findReachableUrl(String path, String[] urls) {
        int counter = 0;
        boolean urlWasFound = false;

        while (!urlWasFound || counter < urls.length) {
            urlWasFound = isUrlReachable(urls[counter] + path);
            // Breaking on the last index keeps counter inside the array, so the return line never
            // reads past its end.
            if (urlWasFound || counter == urls.length - 1) {
                break;
            }
            counter++;
        }

        return urls[counter] + path;
    }

    /**
     * Opens a plain HttpURLConnection with platform default timeouts and method. The result is
     * true only for status 200, and any exception, such as a malformed URL or a timeout, gives
     * false.
     */
    private static boolean isUrlReachable(String url) {
        HttpURLConnection urlConnection = null;
        boolean result = false;
        try {
            urlConnection = (HttpURLConnection) (new URL(url)).openConnection();
            if (urlConnection.getResponseCode() == 200) {
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Expects data as "<Base64 signature>;<payload>". The split is at the first ';', so the
     * payload may contain ';' but the signature part cannot. The payload's UTF-8 bytes are checked
     * with SHA1withRSA against the asset key. Null, empty or semicolon-free input, and any
     * exception, give false.
     */
    public static boolean verifySignature(Context context, String data) {
        boolean isVerified = false;

        try {

            if (data != null && data.length() > 0) {
                int index = data.indexOf(';');
                if (index != -1) {
                    String sign = data.substring(0, index);                 // signPart
                    String signedData = data.substring(index + 1);

                    RSAPublicKey pk = (RSAPublicKey) loadPublicKey(context);

                    Signature sig = Signature.getInstance("SHA1withRSA");
                    sig.initVerify(pk);
                    sig.update(signedData.getBytes("UTF-8"));

                    // Base64.DEFAULT accepts line breaks inside the encoded signature.
                    isVerified = sig.verify(Base64.decode(sign, Base64.DEFAULT));

                    if (isVerified) {
                        AppLog.warning(HttpConnector.class.getName(), "Server Verified [String]");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            isVerified = false;
        }

        return isVerified;
    }

    /**
     * Reads the whole asset into memory and parses the bytes as an X.509-encoded RSA public key.
     */
    private static PublicKey loadPublicKey(Context context) throws IOException,
            NoSuchAlgorithmException, InvalidKeySpecException {

        InputStream is = context.getAssets().open("pu_key.der.zip");
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int read = 0;
        while ((read = is.read(buffer)) != -1) {
            if (read > 0) {
                bout.write(buffer, 0, read);
                buffer = new byte[1024];
            }
        }
        byte[] keyBytes = bout.toByteArray();
        // The stream is closed only after a full read; an exception during reading leaves it to
        // the caller's catch.
        is.close();

        X509EncodedKeySpec spec =
                new X509EncodedKeySpec(keyBytes);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(spec);
    }

    /**
     * Builds "c4me_and/1.0 (Android <release>; <device>[ <model>][ <product>])", leaving out model
     * and product when they equal device. Example: release "8.0", device "foo", model "foo",
     * product "bar" gives "c4me_and/1.0 (Android 8.0; foo bar)".
     */
    private static String buildUserAgent() {
        StringBuilder buf = new StringBuilder();

        String andVer = Build.VERSION.RELEASE;
        String device = Build.DEVICE;
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        if (device.equals(model)) {
            // If they are the same, make it null
            model = null;
        }
        if (device.equals(product)) {
            product = null;
        }

        buf.append("c4me_and/").append("1.0");
        buf.append(" (").append("Android");
        buf.append(" ").append(andVer).append(";").append(" ");
        buf.append(device);
        if (model != null) {
            buf.append(" ").append(model);
        }
        if (product != null) {
            buf.append(" ").append(product);
        }
        buf.append(")");

        return buf.toString();
    }
}
