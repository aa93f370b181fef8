/*
 * Shows a sign-up form and, when its create control is tapped, checks the typed email and the
 * password entered twice, then starts CreateAccountTask with the pair.
 */
package com.privino.migratorlib;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.privino.migrator.R;

public class CreateAccountActivity extends RateAppActivity implements View.OnClickListener {
    EditText emailField, passwordField, confirmField;

    @Override
    public void onClick(View v) {
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        String confirm = confirmField.getText().toString();

        // Checks run in order and stop at the first failure, so each tap flags at most one field;
        // an email made only of spaces still passes this length check.
        if (email.length() == 0) {
            emailField.setError(getString(R.string.err_emptyemail));
        } else if (password.length() == 0) {
            passwordField.setError(getString(R.string.err_choosepassword));
        } else if (!confirm.equals(password)) {
            // A mismatch is flagged on the password field rather than on the confirmation field.
            passwordField.setError(getString(R.string.err_password_mismatch));
        } else {

            new CreateAccountTask(this, this).execute(new String[] { email, password });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.createaccount);

        emailField = (EditText) findViewById(R.id.eEmail);
        passwordField = (EditText) findViewById(R.id.ePassword);
        confirmField = (EditText) findViewById(R.id.ePassword2);

        findViewById(R.id.tlCreate).setOnClickListener(this);
    }
}
