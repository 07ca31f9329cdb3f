/*
 * Asks the user for a chat nickname, stores it, and hands it to the hosting activity with the
 * congress, type and room values given to newInstance. Those three values travel in the arguments
 * bundle and are read in onCreate. onCreateView wires the buttons and a NicknameWatcher built with
 * the NicknameStore pattern. onResume pre-fills the field with any saved nickname.
 */
package pl.bramevex.myconf.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Pattern;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.login.NicknameStore;
import pl.bramevex.myconf.login.NicknameWatcher;

/**
 * Customowy Dialog do wpisywania danych do chatu.
 */
public class ChatAccountDialog extends DialogFragment {

    /**
     * The host activity implements this. The dialog checks for it with instanceof and skips the
     * callback if it is absent.
     */
    public interface ChatAccountListener {
        void onChatAccountEntered(String nickname, int congressId, String type, int roomId);
    }

    /**
     * These stay 0 or null when their argument key is absent, and are then passed on as they are.
     */
    private int congressId;
    private String type;
    private int roomId;

    private Button okButton;
    private Button cancelButton;
    private EditText loginEditText;
    /**
     * Captured in onCreateView so that onResume can read the saved nickname.
     */
    private Context activity;
    private Pattern loginPattern;

    public static ChatAccountDialog newInstance(int congressId, String type, int roomId) {
        ChatAccountDialog f = new ChatAccountDialog();

        Bundle args = new Bundle();
        args.putInt("congress_id", congressId);
        args.putString("type", type);
        args.putInt("room_id", roomId);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Each key is read on its own, so a partial bundle fills only the fields it contains.
        if (args != null && !args.isEmpty()) {
            if (args.containsKey("congress_id")) {
                congressId = args.getInt("congress_id");
            }

            if(args.containsKey("type")) {
                type = args.getString("type");
            }

            if(args.containsKey("room_id")) {
                roomId = args.getInt("room_id");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();
        View rootView = inflater.inflate(R.layout.chat_account, container);
        loginPattern = NicknameStore.getNicknamePattern();

        loginEditText = (EditText) rootView.findViewById(R.id.chat_user_login);

        okButton = (Button) rootView.findViewById(R.id.chat_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // set the result by passing back to the Activity that started this fragment
                Context applicationContext = getActivity().getApplicationContext();
                // Trimmed first, so leading or trailing spaces reach neither NicknameStore nor the
                // listener.
                String nickname = loginEditText.getText().toString().trim();
                // The nickname is saved whether or not the activity implements the listener.
                NicknameStore.saveNickname(applicationContext, nickname);

                FragmentActivity ctx = getActivity();
                if (ctx != null) {
                    if (ctx instanceof ChatAccountListener) {
                        ((ChatAccountListener) ctx).onChatAccountEntered(nickname,
                                congressId, type, roomId);
                    }
                }
                // The dialog is dismissed in every case, even when no listener received the
                // nickname.
                dismiss();
            }

        });

        cancelButton = (Button) rootView.findViewById(R.id.chat_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }

        });

        // The watcher receives the field, the OK button and the nickname pattern together. The OK
        // listener itself makes no pattern check.
        loginEditText.addTextChangedListener(new NicknameWatcher(loginEditText, okButton, loginPattern));
        loginEditText.requestFocus();

        // Asks for the soft keyboard to be shown along with the focused login field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        getDialog().setTitle(getString(R.string.chat_dialog_title));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView, so loginEditText already exists. With no stored nickname, the
        // field keeps whatever it already holds.
        String nickname = NicknameStore.getNickname(activity);
        if (nickname != null) {
            loginEditText.setText(nickname);
        }
    }

}
