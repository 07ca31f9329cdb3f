/*
 * Placeholder fragment that shows an optional message and an optional icon when no item is
 * selected. newInstance stores the text and the icon id in the argument bundle, but only when they
 * are given. onCreate reads them back into fields, and onCreateView applies them to the inflated
 * layout, keeping the layout's own content for anything left out. The lifecycle callbacks only add
 * verbose log entries.
 */
package pl.bramevex.myconf.agenda;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.common.AnimationHelper;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.ui.RobotoTextView;

/**
 * Domyślnie dołączany fragment, informujący o braku wybranego obiektu.
 */
public class EmptyDetailsFragment extends Fragment {
    private String displayedText;
    private int iconResId;

    public static EmptyDetailsFragment newInstance(String text, int iconResId)
    {
        EmptyDetailsFragment emptyFragment = new EmptyDetailsFragment();

        Bundle args = new Bundle();
        // A null text or an icon id that is not positive is not stored, so the fields keep their
        // defaults of null and 0 and the layout is left unchanged for that part.
        if(text != null)
            args.putString("displayedText", text);
        if(iconResId > 0)
            args.putInt("iconId", iconResId);
        emptyFragment.setArguments(args);

        return emptyFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.verbose("DefaultDetailsFragment", "onCreateView");
        View view = inflater.inflate(R.layout.empty_fragment, container, false);
        AnimationHelper.applyAnimation(view, 2, 50);
        RobotoTextView textView = (RobotoTextView)view.findViewById(R.id.empty_fragment_textview);
        ImageView imageView = (ImageView)view.findViewById(R.id.empty_fragment_image);

        if(displayedText != null) {
            textView.setText(displayedText);
        }
        if(iconResId > 0) {
            // The image view is made visible only in this branch, so without an icon its
            // visibility comes from the layout.
            imageView.setImageDrawable(getResources().getDrawable(iconResId));
            imageView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AppLog.verbose("DefaultDetailsFragment", "onAttach");
    }

    @Override
    public void onDetach() {
        AppLog.verbose("DefaultDetailsFragment", "onDetach");
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.verbose("DefaultDetailsFragment", "onCreate");
        Bundle args = getArguments();
        // The values are read from the arguments on every onCreate, so they are restored when the
        // system recreates the fragment from its saved arguments.
        if(args != null && !args.isEmpty()) {
            if(args.containsKey("displayedText"))
                displayedText = args.getString("displayedText");
            if(args.containsKey("iconId"))
                iconResId = args.getInt("iconId");
        }
    }
}
