/*
 * Lets the user sign in to the cloud account, and through a nested task deletes an account's
 * backups. onCreate fills the email and password fields from the stored cloud credentials. The
 * sign-in button starts SignInTask, which verifies them off the UI thread and, on success, saves
 * what the fields hold and leaves the screen. DeleteAccountTask first lists the account's files
 * with one CloudSession, then opens a second session to delete them one by one. It keeps each
 * session in client so abort can reach the request in flight.
 */
package com.privino.migratorlib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.privino.cloud.MobileditCloud;
import com.privino.migrator.R;

public class AccountManagerActivity extends RateAppActivity implements View.OnClickListener {

    public static class DeleteAccountTask extends ProgressDialogTask<String> {

        /**
         * Session of the request in flight; it is set and cleared on the background thread and
         * read by abort from another thread, so it is null between requests.
         */
        private CloudSession client;

        protected DeleteAccountTask(Context context) {
            super(context, R.string.deleting_account);
            // the cloud settings start it outside this screen: the requests carry the app version
            ResourcesBase.setContext(context);
        }

        @Override
        protected MigResult runInBackground(String... params) {
            MigResult res = new MigResult(context);
            // deleteAccount returns true once it has settled the outcome (error or skipped);
            // deletion runs only on a false return with res still successful, and params are read
            // as email then password.
            if (!deleteAccount(res, params[0], params[1]) && res.isSuccess()) {
                // the check passed: each of the account's backups is deleted (TYPE E)
                client = new CloudSession(this);
                try {
                    for (ServerFile file : res.files)
                        if (client.deleteFile(params[0], params[1], file.id).status != 3) {
                            res.setErrorRes(R.string.srverr_unknown);
                            break;
                        }
                } catch (Exception e) {
                    Log.e("DeleteTask", "error", e);
                    res.setError(e.getMessage());
                } finally {
                    // Closed in finally so the session ends whether the loop finishes, breaks or
                    // throws.
                    client.close();
                    client = null;
                }
            }
            return res;
        }

        @Override
        public final void abort() {
            super.abort();
            // Reading the field once into a local keeps the null check and the call on the same
            // object, since the background thread may null client in between.
            CloudSession current = client;
            if (current != null) {
                current.abort();
            }
        }

        /**
         * The progress hooks here and below are left empty, so progress reported through this task
         * has no effect.
         */
        public void setProgressValue(int value) {
        }

        public void setProgressText(String text) {
        }

        /**
         * Checks the credentials by listing the account's files; returns true when res already
         * holds the final outcome and false when the caller should go on, e.g. status 3 without an
         * abort stores the file list and returns false, while status 4 sets the bad-login message
         * and returns true.
         */
        protected final boolean deleteAccount(MigResult res, String email, String pass) {
            try {
                client = new CloudSession(this);
                AccountXmlHandler verify = client.listFiles(email, pass);
                // status codes reported by the server
                switch (verify.status) {
                case 3:
                case 6:
                    res.files = verify.files;
                    // Checked right after the listing so an abort prevents any delete session from
                    // starting.
                    if (isAborted()) {
                        res.markSkipped();
                        return true;
                    }
                    break;

                case 1:
                case 4:
                    res.setErrorRes(R.string.srverr_bad_login);
                    return true;

                case 2:
                    res.setErrorRes(R.string.srverr_not_activated);
                    return true;

                default:
                    res.setErrorRes(R.string.srverr_unknown);
                    return true;
                }
            } catch (Exception e) {
                // The message is kept in res and the method falls through to the abort check
                // below, returning false; the caller's isSuccess check then decides whether
                // deletion runs.
                Log.e("CheckTask", "error", e);
                res.setError(e.getMessage());
            } finally {
                // If the CloudSession constructor throws, client is still null here.
                if (client != null)
                    client.close();
                client = null;
            }
            // Reached after the break or an exception: an abort that arrived during the request
            // still takes precedence.
            if (isAborted()) {
                res.markSkipped();
                return true;
            }
            return false;
        }

        public void setProgressMax(int max) {
        }

        @Override
        public void addProgress(int step) {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
        }
    }

    class SignInTask extends VerifyAccountTask {
        SignInTask(Context context) {
            super(context);
        }
        @Override
        protected final void dismissDialog(MigResult res) {
            super.dismissDialog(res);
            if (res.isSuccess()) {
                MobileditCloud cloud = MobileditCloud.getInstance(AccountManagerActivity.this);
                // Credentials are read again from the fields, not taken from the execute
                // arguments, so they reflect the fields when the dialog closes.
                cloud.saveCredentials(AccountManagerActivity.this, emailField.getText().toString(), passwordField.getText().toString());
                // an upload that sent the user here to sign in goes on
                if ("upload".equals(action))
                    startActivity(new Intent(AccountManagerActivity.this, UploadActivity.class));
                finish();
            } else {
                // On failure the screen stays open so the user can correct the fields and retry.
                Toast.makeText(context, res.message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    EditText emailField;

    EditText passwordField;

    String action;

    void startSignIn() {
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        // Passes email then password as the task's two arguments.
        new SignInTask(this).execute(email, password);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tlSignIn) {
            startSignIn();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.migrator_account_manager);
        if (getIntent()!=null) {
            // action stays null without the extra; only the value "upload" changes what a
            // successful sign-in does.
            action = getIntent().getStringExtra("action");
        }

        emailField = (EditText) findViewById(R.id.eEmail);
        MobileditCloud cloud = MobileditCloud.getInstance(this);
        emailField.setText(cloud.email);

        passwordField = (EditText) findViewById(R.id.ePassword);
        passwordField.setText(cloud.password);

        View signIn = findViewById(R.id.tlSignIn);
        signIn.setOnClickListener(this);
        signIn.setVisibility(View.VISIBLE);
    }
}
