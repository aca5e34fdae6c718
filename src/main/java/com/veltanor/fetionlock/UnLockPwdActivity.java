/*
 * Builds a message, a password field and an Unlock button in code. Each tap reads the password
 * stored under LockSettings' password key and compares it with the typed text. An empty field gets
 * a prompt. A mismatch gets a retry message and an emptied field. A match calls the base class's
 * unlock. The stored value is read again on every tap, so a password changed in the preferences
 * applies without reopening the screen.
 */
package com.veltanor.fetionlock;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltanor.fetionlock.base.BaseActivity;
import com.veltanor.fetionlock.core.LockSettings;
import com.veltanor.utils.Preferences;

/**
 * Unlocks the app in front with the password kept in the preferences.
 */
public class UnLockPwdActivity extends BaseActivity {
    private EditText passwordField;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        message = new TextView(this);
        message.setId(android.R.id.message);
        // The extra is shown as it came. A missing extra is joined into the text as "null".
        message.setText("Enter the password to open " + getIntent().getStringExtra("PackageName"));
        passwordField = new EditText(this);
        passwordField.setId(android.R.id.edit);
        // The text-password variation masks the typed characters.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button unlockButton = new Button(this);
        unlockButton.setId(android.R.id.button1);
        unlockButton.setText("Unlock");
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPassword();
            }
        });
        layout.addView(message);
        layout.addView(passwordField);
        layout.addView(unlockButton);
        setContentView(layout);
    }

    private void checkPassword() {
        String entered = passwordField.getText().toString();
        // With no stored password the default is null, and equals(null) is false, so every
        // non-empty entry counts as wrong.
        String password = Preferences.getInstance(this).getString(LockSettings.getInstance().getPasswordKey(), null);
        // The empty check comes first, so an empty tap only prompts and never counts as a wrong
        // try.
        if (entered.length() == 0) {
            message.setText("Enter the password.");
        } else if (!entered.equals(password)) {
            message.setText("Wrong password. Try again.");
            // After a wrong entry such as "1357" against a stored "2468", the field is cleared for
            // the next attempt.
            passwordField.setText("");
        } else {
            unlock();
        }
    }
}
