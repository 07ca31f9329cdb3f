/*
 * Shows a server-hosted chat page inside a WebView for one room. newInstance packs the room
 * settings into the fragment arguments, and onCreate copies them into fields. onCreateView builds
 * the view and installs a client that shows a spinner while a page loads, then calls the page's
 * initChatroom script. onResume must therefore run after onCreateView, because it uses the WebView
 * to load the chat URL, which includes an autoscroll value taken from the screen height.
 */
package pl.bramevex.myconf.agenda;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import pl.bramevex.efa2017.R;

public class ChatFragment extends Fragment {
    private ProgressBar progressBar;
    private WebView webView;
    private String nickname;
    private String uuid;
    private int congressId;
    private String chatType;
    private int roomId;
    /**
     * Fallback autoscroll value, kept whenever updateAutoScroll throws before assigning.
     */
    private int autoScroll = 300;

    /**
     * Bundle keys shared by newInstance and onCreate, so both sides must use the same constants.
     */
    final static String ARG_NICKNAME = "nickname";
    final static String ARG_UUID = "uuid";
    final static String ARG_CONGRESSID = "congressid";
    final static String ARG_TYPE = "type";
    final static String ARG_ROOMID = "roomid";

    /**
     * The framework recreates fragments through this no-argument constructor, so all settings
     * travel in the arguments bundle instead.
     */
    public ChatFragment() {
    }

    public static ChatFragment newInstance(String nickname, String uuid, int congressId, String type, int roomId) {
        ChatFragment f = new ChatFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NICKNAME, nickname);
        args.putString(ARG_UUID, uuid);
        args.putInt(ARG_CONGRESSID, congressId);
        args.putString(ARG_TYPE, type);
        args.putInt(ARG_ROOMID, roomId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each field is read only when its key is present. A missing key leaves null or 0; for
        // example, roomId 0 puts "/0" into the URL.
        Bundle args = getArguments();
        if (args != null && !args.isEmpty()) {
            if (args.containsKey(ARG_NICKNAME))
                nickname = args.getString(ARG_NICKNAME);

            if (args.containsKey(ARG_UUID))
                uuid = args.getString(ARG_UUID);

            if (args.containsKey(ARG_CONGRESSID))
                congressId = args.getInt(ARG_CONGRESSID);

            if (args.containsKey(ARG_TYPE))
                chatType = args.getString(ARG_TYPE);

            if (args.containsKey(ARG_ROOMID))
                roomId = args.getInt(ARG_ROOMID);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chat_fragment, container, false);

        progressBar = (ProgressBar) v.findViewById(R.id.chat_progress_large);

        webView = (WebView)v.findViewById(R.id.chat_webview);
        webView.getSettings().setJavaScriptEnabled(true);

        // The WebView is hidden while a page loads and reshown when it finishes, with the progress
        // bar doing the opposite.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                view.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished load. A null nickname or uuid is concatenated as the
                // text null inside the quotes, and the third argument is always an empty string.
                view.loadUrl("javascript:initChatroom('" + escapeForJs(nickname) + "','" + escapeForJs(uuid) + "','');");

                // The extra script call is made only below API 11.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    view.loadUrl("javascript:android22fix();");

                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
        });

        return v;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeForJs(String value) {
        if (value == null)
            return null;
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: a'b\ becomes a\'b\\.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Must run before the URL is built because the value goes into the query: a
        // 1920-pixel-high screen gives "?autoscroll=960&css=mobile".
        updateAutoScroll();
        webView.loadUrl(getString(R.string.chat_server) + "/chat/openchat/" + congressId + "/" + chatType + "/"
                + roomId + "?autoscroll=" + autoScroll + "&css=mobile");

        webView.requestFocus(View.FOCUS_DOWN);
        // A new listener is set on each resume, replacing the previous one. Returning false leaves
        // the event to the WebView, so taps and scrolling still work.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }

                return false;
            }
        });
    }

    // Sets the chat's autoscroll value to half of the screen height
    private void updateAutoScroll() {
        try {
            // Any exception, such as a null activity, is swallowed and leaves autoScroll
            // unchanged.
            WindowManager wm = (WindowManager)getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int screenHeight;

            // Display.getSize exists from API 13; older devices use the deprecated getHeight.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                screenHeight = size.y;
            } else {
                screenHeight = display.getHeight();
            }

            // Integer division rounds down: a height of 1281 gives 640.
            autoScroll = screenHeight / 2;
        }
        catch (Exception e) {}
    }
}
