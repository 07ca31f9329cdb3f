/*
 * Collects a star rating and an optional comment of up to 300 characters, and submits them on a
 * background RateThread. The item, type and congress come from newInstance. The thread receives
 * this dialog's Handler, whose messages either notify the parent fragment through RateListener or
 * clear the submitting flag. While the flag is set, taps on the rate button are ignored. Network
 * availability is checked before each submission, and the comment counter turns red past the
 * limit.
 */
package pl.bramevex.myconf.dialogs;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.common.network.HttpConnector;
import pl.bramevex.myconf.sync.RateThread;

/**
 * Customowy Dialog do wystawiania oceny oraz komentarza.
 * <p/>
 * Musi być zimplementowany w rodzicu
 * interfejs {@link RateListener}, żeby dostać callback
 * z wystawionym ratingiem.
 */
public class RateDialog extends DialogFragment {

    /**
     * Set true when a RateThread starts and cleared only by message 1112. Until that message
     * arrives, every tap on the rate button does nothing.
     */
    public boolean submitting = false;

    /**
     * Looked up through getParentFragment, so the host activity is not consulted. Without a parent
     * implementing it, no callback is made.
     */
    public interface RateListener {
        /**
         * Callback. Wywoływane w momencie udanego
         * wysłania Ratingu (z callbackiem Handlera
         * i kodem 1111)
         *
         * @param dialog dialog z danymi.
         */
        void onRated(DialogFragment dialog);
    }

    private int itemId;
    private String type;
    private int congressId;

    private Button cancelButton;
    private Button rateButton;
    private RatingBar ratingBar;
    private EditText commentEditText;
    private TextView commentLengthText;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the dialog, so
     * messages sent through it by the RateThread are handled on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Passes this dialog to the parent's onRated. This branch leaves submitting true.
                case 1111:
                    Fragment parent = getParentFragment();
                    if (parent != null) {
                        if (parent instanceof RateListener) {
                            ((RateListener) parent).onRated(self());
                        }
                    }
                    break;
                // Clearing the flag lets the rate button start a new submission.
                case 1112:
                    submitting = false;
                    break;
            }
        }
    };

    /**
     * The arguments use the keys "id", "congressId" and "type", and onCreate needs all three.
     */
    public static RateDialog newInstance(int id, String type, int congressId) {
        RateDialog f = new RateDialog();

        // Supply parameters as an argument.
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putInt("congressId", congressId);
        args.putString("type", type);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the normal style with a title, because onViewCreated later sets a title and a left
        // icon.
        this.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogPlatformDependent);

        Bundle args = getArguments();
        if (args != null && !args.isEmpty()) {
            // All or nothing: if any key is missing, itemId and congressId stay 0 and type stays
            // null.
            if (args.containsKey("id") && args.containsKey("type") && args.containsKey("congressId")) {
                itemId = args.getInt("id");
                type = args.getString("type");
                congressId = args.getInt("congressId");
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rate_dialog, container);

        cancelButton = (Button) rootView.findViewById(R.id.rate_dialog_cancel_button);
        rateButton = (Button) rootView.findViewById(R.id.rate_dialog_rate_button);

        ratingBar = (RatingBar) rootView.findViewById(R.id.rate_dialog_ratingbar);
        commentEditText = (EditText) rootView.findViewById(R.id.rate_dialog_comment);
        commentLengthText = (TextView) rootView.findViewById(R.id.rate_dialog_comment_length);
        // The listeners are attached later, in onViewCreated, once every view field is bound.
        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle(R.string.rating_dialog_rating_and_comment);
        getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
        getDialog().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_edit);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // Any positive value enables submit: for example 0.5 enables it and 0 disables it.
                if (v > 0) {
                    // Enable Button
                    rateButton.setEnabled(true);
                } else {
                    // Disable Button
                    rateButton.setEnabled(false);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i2, int i3) {
                // An empty comment clears the counter. Otherwise it shows the length, for example
                // 42 characters gives "42/300".
                if (s != null && s.toString().length() == 0) {
                    commentLengthText.setText("");
                } else {
                    commentLengthText.setText(s.toString().length() + "/300");
                }
                // At 301 characters or more the counter turns red, and at 300 or fewer it returns
                // to the theme text colour. The text itself is not cut; the limit is enforced on
                // submit.
                if (s != null && s.toString().length() > 300) {
                    commentLengthText.setTextColor(Color.RED);
                } else {
                    commentLengthText.setTextColor(getResources().getColor(R.color.abs__primary_text_holo_light));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made while a submission is active are ignored.
                if (!submitting) {
                    // Validate rating and comment
                    if (!HttpConnector.isNetworkAvailable(getActivity().getApplicationContext())) {
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.session_event_list_view_offline_mode), Toast.LENGTH_SHORT).show();
                    } else {
                        // The cast drops fractional stars, so 3.5 is sent as 3 and 0.5 is sent as
                        // 0.
                        int rating = (int) ratingBar.getRating();
                        String comment = commentEditText.getText().toString();
                        // The limit matches the counter: a 300-character comment is accepted, and
                        // a 301-character one is refused with a toast.
                        if (comment != null && comment.length() <= 300) {
                            submitting = true;
                            RateThread rateThread = new RateThread(getActivity(),
                                    itemId,
                                    congressId,
                                    comment,
                                    type,
                                    rating,
                                    null,
                                    handler);
                            // The flag is already set before the thread starts, so a second tap
                            // cannot start a parallel submission.
                            rateThread.start();
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.rating_dialog_edit_comment_too_long), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });



    }

    /**
     * Gives the anonymous Handler the enclosing dialog to pass to onRated.
     */
    private RateDialog self() {
        return this;
    }

}
