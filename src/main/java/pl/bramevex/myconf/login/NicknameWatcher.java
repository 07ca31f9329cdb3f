/*
 * Keeps a button enabled only while the field's trimmed text matches the given pattern, and strips
 * single and double quotes from the text after each edit.
 */
package pl.bramevex.myconf.login;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Pattern;

public class NicknameWatcher implements TextWatcher {

    private EditText input;
    private Button button;
    private Pattern pattern;

    public NicknameWatcher(EditText input, Button button, Pattern pattern) {
        this.input = input;
        this.button = button;
        this.pattern = pattern;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count){}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable s) {

        try {
            String inputStr = null;
            if (input.getText()!=null)
                inputStr = input.getText().toString().trim();

            // The match uses the trimmed text, so surrounding spaces do not count. With the
            // NicknameStore pattern, "  ab  " leaves the button disabled.
            if (input != null && inputStr != null && pattern.matcher(inputStr).matches())
                button.setEnabled(true);
            else
                button.setEnabled(false);

            String sStr = s.toString();
            if (sStr.contains("'") || sStr.contains("\"")) {
                sStr = sStr.replaceAll("'","").replaceAll("\"","");
                // If this watcher is attached to the same field, setText runs it again. On that
                // pass the text holds no quotes, so this branch is skipped and the repetition
                // stops.
                input.setText(sStr);
            }
        }
        catch(Exception e) {}
    }

}
