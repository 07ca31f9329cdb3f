/*
 * Displays a congress summary: a banner and a logo loaded with Universal Image Loader, plus title,
 * date and place text. newInstance packs the five strings into the arguments, and onCreate copies
 * them into fields. onCreateView fills the layout and falls back to bundled drawables when an
 * image URL is missing. onCreateDialog removes the window title so that only the layout shows.
 */
package pl.bramevex.myconf.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import pl.bramevex.efa2017.R;

public class CongressInfoDialog extends DialogFragment {
    private String iconUrl;
    private String bannerUrl;
    private String title;
    private String date;
    private String place;

    /**
     * The drawer background is used for loading, empty URI and failure, so the banner area always
     * shows an image. Loaded banners are cached both in memory and on disk.
     */
    private DisplayImageOptions bannerOptions = new DisplayImageOptions.Builder()
            .displayer(new SimpleBitmapDisplayer())
            .resetViewBeforeLoading(true)
            .showImageOnLoading(R.drawable.drawer_bg)
            .showImageForEmptyUri(R.drawable.drawer_bg)
            .showImageOnFail(R.drawable.drawer_bg)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
    /**
     * The same policy as the banner options, but using the grey placeholder drawable for the logo.
     */
    private DisplayImageOptions logoOptions = new DisplayImageOptions.Builder()
            .displayer(new SimpleBitmapDisplayer())
            .resetViewBeforeLoading(true)
            .showImageOnLoading(R.drawable.grey_c4me_placeholder)
            .showImageForEmptyUri(R.drawable.grey_c4me_placeholder)
            .showImageOnFail(R.drawable.grey_c4me_placeholder)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    /**
     * Any argument may be null. The view sets text or loads an image only for non-null values.
     */
    public static CongressInfoDialog newInstance(String icon,
                                                 String banner,
                                                 String title,
                                                 String date,
                                                 String place) {
        CongressInfoDialog cid = new CongressInfoDialog();

        Bundle args = new Bundle();
        args.putString("ICON_PARAM", icon);
        args.putString("BANNER_PARAM", banner);
        args.putString("TITLE_PARAM", title);
        args.putString("DATE_PARAM", date);
        args.putString("PLACE_PARAM", place);

        cid.setArguments(args);
        return cid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments all five fields stay null, and the view shows the placeholders and the
        // layout's own texts.
        if (getArguments() != null) {
            iconUrl = getArguments().getString("ICON_PARAM");
            bannerUrl = getArguments().getString("BANNER_PARAM");
            title = getArguments().getString("TITLE_PARAM");
            date = getArguments().getString("DATE_PARAM");
            place = getArguments().getString("PLACE_PARAM");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.congress_info_dialog, container);

        ImageView congressBannerImage = (ImageView) rootView.findViewById(R.id.congress_banner_image);
        // A null value, an empty string or the literal text "null" all count as having no banner.
        // In each case drawer_bg is set directly and no load is started.
        if (bannerUrl == null || bannerUrl.isEmpty() || "null".equals(bannerUrl)) {
            congressBannerImage.setImageResource(R.drawable.drawer_bg);
        } else {
            // resetViewBeforeLoading is set, so the loading placeholder from bannerOptions
            // replaces any earlier image while the banner loads.
            ImageLoader.getInstance().displayImage(bannerUrl, congressBannerImage, bannerOptions);
        }

        ImageView congressLogoImage = (ImageView) rootView.findViewById(R.id.congress_logo_image);
        // The logo uses the same three no-URL cases, with the grey placeholder as the fallback.
        if (iconUrl == null || iconUrl.isEmpty() || "null".equals(iconUrl)) {
            congressLogoImage.setImageResource(R.drawable.grey_c4me_placeholder);
        } else {
            ImageLoader.getInstance().displayImage(iconUrl, congressLogoImage, logoOptions);
        }

        TextView congressTitle = (TextView) rootView.findViewById(R.id.congress_title);
        // Only null is skipped here, so an empty string is still set and clears the layout's text.
        if(title != null) {
            congressTitle.setText(title);
        }

        TextView congressDate = (TextView) rootView.findViewById(R.id.date_text);
        if(date != null) {
            congressDate.setText(date);
        }

        TextView congressPlace = (TextView) rootView.findViewById(R.id.place_text);
        if(place != null) {
            congressPlace.setText(place);
        }

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is added, which is why it is done on
        // the freshly created dialog here.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
