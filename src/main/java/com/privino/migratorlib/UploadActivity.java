/*
 * Lets a signed-in user pick phone accounts, plus an optional row for the phone's message count,
 * and uploads them through a temporary zip file. onCreate sends a user without authorization to
 * AccountManagerActivity; otherwise LoadAccountsTask fills selectedAccounts and pendingCount, then
 * calls populateList to build the checklist. A tap on the upload control turns the checked rows
 * into the static pendingAccounts and includeUnselected, which startUpload hands to UploadTask
 * with the stored cloud credentials. Because those two fields are static, once set they make any
 * later populateList skip the checklist and upload the stored choice directly.
 */
package com.privino.migratorlib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.privino.cloud.MobileditCloud;
import com.privino.migrator.R;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class UploadActivity extends RateAppActivity implements View.OnClickListener {
    Vector<AccountListItem> items;
    ViewGroup listLayout;
    View uploadButton;

    File tempZipFile;
    MigAccounts selectedAccounts;
    static MigAccounts pendingAccounts = null;
    static boolean includeUnselected = false;

    int pendingCount;


    void showFinishedScreen() {
        FinalActivity.launch(this, R.layout.uploadfinished);
    }

    void populateList() {
        // A choice saved by an earlier tap, in this or a previous instance, bypasses the picker.
        if (pendingAccounts != null)  {
            startUpload();
            return;
        }

        uploadButton.setVisibility(View.VISIBLE);
        uploadButton.setOnClickListener(this);

        listLayout.removeAllViews();
        
        items = new Vector<AccountListItem>();
        LayoutInflater inf = LayoutInflater.from(this);

        for (int i = 0; i < selectedAccounts.size(); i++) {
            AccountListItem item = new AccountListItem(selectedAccounts.get(i), inf);
            items.add(item);
        }
        // The message row carries no account and appears only when at least one message was
        // counted.
        if (pendingCount > 0) {
            items.add(new AccountListItem(inf, pendingCount));
        }

        for (AccountListItem i: items) {
            listLayout.addView(i.getView());
        }

        listLayout.requestLayout();
    }

    void startUpload() {
        try {
            tempZipFile = File.createTempFile("Mig", ".zip");
            tempZipFile.deleteOnExit();
        } catch (IOException fnfe) {
            // Fall back to the app's cache directory
            try {
                // An IOException from the default temp directory falls back to the cache
                // directory; a failure there shows the error but leaves the activity open.
                tempZipFile = File.createTempFile("Mig", ".zip", getBaseContext().getCacheDir());
                tempZipFile.deleteOnExit();
            } catch (Exception e) {
                showToast(R.string.err_upload_createtemp, e.getMessage());
                return;
            }
        } catch (Exception e) {
            showToast(R.string.err_upload_createtemp, e.getMessage());
            finish();
            return;
        }

        MobileditCloud acc = MobileditCloud.getInstance(this);

        // UploadTask receives the temp file, the chosen accounts and whether the message row was
        // checked, plus the email and password from the shared cloud instance.
        new UploadTask(this, this, tempZipFile, pendingAccounts, includeUnselected).execute(new String[] {acc.email, acc.password});
    }

    @Override
    public void onClick(View v) {
        // Create the pending accounts list
        MigAccounts pa = new MigAccounts();
        boolean upgradeSelected = false;
        for (AccountListItem i: items) {
            if (i.isChecked()) {
                // Only the message-count row has a null account.
                if (i.account == null) {
                    upgradeSelected = true;
                }
                else { pa.addIfAbsent(i.account); }
            }
        }

        // Example: with only the message row checked, pa is empty but upgradeSelected is true, so
        // the upload still starts.
        if ((pa.isEmpty()) && (!upgradeSelected)) {
            Toast.makeText(this, "No item selected", Toast.LENGTH_SHORT).show();
            return;
        }

        pendingAccounts = pa;
        includeUnselected = upgradeSelected;
        startUpload();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uploadselector);

        listLayout = (ViewGroup) findViewById(R.id.listLayout);
        uploadButton = findViewById(R.id.tlUpload);
        uploadButton.setVisibility(View.INVISIBLE);

        MobileditCloud acc = MobileditCloud.getInstance(this);
        // finish keeps this unfilled picker off the back stack; the intent carries the action
        // value upload to the account screen.
        if (!acc.isAuthorized()) {
            Intent intent = new Intent(this, AccountManagerActivity.class);
            intent.putExtra("action", "upload");

            startActivity(intent);

            finish();
        } else {
            new LoadAccountsTask(this, this).execute(new String[] { acc.email, acc.password });
        }
    }

    /** Lists the phone's enabled accounts and counts its messages, then shows them to pick from. */
    static class LoadAccountsTask extends ProgressDialogTask<String> {
        UploadActivity activity;

        LoadAccountsTask(Context context, UploadActivity activity) {
            super(context, R.string.verifying_account);
            this.activity = activity;
        }

        @Override
        protected MigResult runInBackground(String... params) {
            // Writes straight into the activity's fields and returns null, so populateList reads
            // its results from those fields after dismissDialog.
            activity.selectedAccounts = new MigAccounts();
            for (MigAccount each : ContactSource.create(context).getAllAccounts()) {
                // Disabled accounts never reach the checklist.
                if (each.enabled) {
                    activity.selectedAccounts.addIfAbsent(each);
                }
            }
            activity.pendingCount = new SmsReader(context.getContentResolver()).getTotalCount();
            return null;
        }

        @Override
        protected void dismissDialog(MigResult res) {
            super.dismissDialog(res);
            activity.populateList();
        }
    }
}
