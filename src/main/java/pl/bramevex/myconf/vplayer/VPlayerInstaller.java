package pl.bramevex.myconf.vplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pl.bramevex.efa2017.R;

public class VPlayerInstaller {
    final private static String TAG = VPlayerInstaller.class.getSimpleName();
    /**
     * Immutable list filled in the static block. Each instance points targetPackages at it.
     */
    final private static List<String> VPLAYER_PACKAGES;

    private final Activity activity;
    private String streamUrl;
    private String titleText;
    private String messageText;
    private String yesLabel;
    private String noLabel;
    private List<String> targetPackages;

    public VPlayerInstaller(Activity activity, String streamUrl) {
        this.activity = activity;
        this.streamUrl = streamUrl;
        this.titleText = activity.getString(R.string.stream_install_vplayer_title);
        this.messageText = activity.getString(R.string.stream_install_vplayer_long);
        this.yesLabel = activity.getString(R.string.stream_dialog_yes);
        this.noLabel = activity.getString(R.string.stream_dialog_no);
        this.targetPackages = VPLAYER_PACKAGES;
    }

    /**
     * Returns null when the player was launched, or the shown install dialog otherwise so the
     * caller can keep or dismiss it. The action is replaced and an explicit component is set, so
     * only that one activity receives the URL.
     */
    final public AlertDialog play() {
        Intent intent = new Intent("me.abitno.vplayer.t");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        String playerPackage = resolvePlayerPackage(intent);
        AlertDialog dialog;
        if (playerPackage == null) {
            dialog = showInstallDialog();
        } else {
            intent.setComponent(new ComponentName("me.abitno.vplayer.t", "me.abitno.vplayer.VideoActivity"));
            intent.setAction("me.abitno.vplayer.action.VIEW");
            intent.setData(Uri.parse(streamUrl));
            intent.putExtra("displayName", streamUrl);
            intent.setPackage(playerPackage);
            activity.startActivity(intent);
            dialog = null;
        }
        return dialog;
    }

    /**
     * play uses a null result to choose the install dialog instead of launching the player.
     */
    @SuppressWarnings(value = "NullableProblems")
    private String resolvePlayerPackage(Intent intent) {
        // the player counts as installed when it has a launch intent
        if (activity.getPackageManager().getLaunchIntentForPackage("me.abitno.vplayer.t")!= null) {
            return "me.abitno.vplayer.t";
        }
        else return null;
    }

    /**
     * The negative button has no listener and only closes the dialog, and setCancelable lets back
     * dismiss it too. If no app handles the market URI, the exception is logged as a warning and
     * nothing else happens.
     */
    private AlertDialog showInstallDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleText);
        builder.setMessage(messageText);
        builder.setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String targetPackage;
                if (targetPackages.contains("me.abitno.vplayer.t")) {
                    targetPackage = "me.abitno.vplayer.t";
                } else {
                    // otherwise, present the best one (first on the list)
                    targetPackage = targetPackages.get(0);
                }

                Uri uri = Uri.parse("market://details?id=" + targetPackage);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "Google Play is not installed; cannot install " + targetPackage);
                }
            }
        });
        builder.setNegativeButton(noLabel, null);
        builder.setCancelable(true);
        return builder.show();
    }

    static {
        VPLAYER_PACKAGES = listOf("me.abitno.vplayer.t");
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the array, and the unmodifiable wrapper also
     * rejects set. Any change attempt throws UnsupportedOperationException.
     */
    private static List<String> listOf(String... packages) {
        return Collections.unmodifiableList(Arrays.asList(packages));
    }
}
