package com.privino.migratorlib;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.privino.cloud.CloudAccount;
import com.privino.migrator.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Vector;

public class UploadActivity extends BaseActivity implements View.OnClickListener {
    Vector<UploadItem> items;
    ViewGroup listLayout;
    View uploadButton;

    File tempZipFile;
    MigAccounts selectedAccounts;
    static MigAccounts pendingAccounts = null;
    static boolean includeUnselected = false;

    int pendingCount;


    void showFinishedScreen() {
        FinalActivity.show(this, R.layout.uploadfinished);
    }

    void populateList() {
        // A selection stored by an earlier onClick skips the list and goes straight to upload; the
        // static fields outlive this activity instance.
        if (pendingAccounts != null)  {
            startUpload();
            return;
        }

        uploadButton.setVisibility(View.VISIBLE);
        uploadButton.setOnClickListener(this);

        listLayout.removeAllViews();
        
        items = new Vector<UploadItem>();
        LayoutInflater inf = LayoutInflater.from(this);

        for (int i = 0; i < selectedAccounts.size(); i++) {
            UploadItem item = new UploadItem(selectedAccounts.get(i), inf);
            items.add(item);
        }
        // The extra item built from pendingCount has a null account, which onClick treats as the
        // upgrade choice.
        if (pendingCount > 0) {
            items.add(new UploadItem(inf, pendingCount));
        }

        for (UploadItem i: items) {
            listLayout.addView(i.getView());
        }

        listLayout.requestLayout();
    }

    void startUpload() {
        try {
            tempZipFile = File.createTempFile("Mig", ".zip");
            // The temp file is removed at VM exit only, so each upload leaves it on disk until
            // then.
            tempZipFile.deleteOnExit();
        } catch (FileNotFoundException fnfe) {
            // Fall back to the app's cache directory
            try {
                // A FileNotFoundException from the default temp directory falls back to the cache
                // directory; a failure there shows the error but leaves the activity open.
                tempZipFile = File.createTempFile("Mig", ".zip", getBaseContext().getCacheDir());
                tempZipFile.deleteOnExit();
            } catch (Exception e) {
                showError(R.string.err_upload_createtemp, e.getMessage());
                return;
            }
        } catch (Exception e) {
            showError(R.string.err_upload_createtemp, e.getMessage());
            // Any other failure creating the file closes the activity after showing the error.
            finish();
            return;
        }

        CloudAccount acc = CloudAccount.getInstance(this);

        new UploadTask(this, this, tempZipFile, pendingAccounts, includeUnselected).execute(new String[] {acc.email, acc.password});
    }

    @Override
    public void onClick(View v) {
        // Create the pending accounts list
        MigAccounts pa = new MigAccounts();
        boolean upgradeSelected = false;
        for (UploadItem i: items) {
            if (i.isSelected()) {
                if (i.account == null) {
                    upgradeSelected = true;
                }
                else { pa.add(i.account); }
            }
        }

        // Nothing is uploaded unless at least one account or the upgrade item is ticked.
        if ((pa.isEmpty()) && (!upgradeSelected)) {
            Toast.makeText(this, "No item selected", Toast.LENGTH_SHORT).show();
            return;
        }

        // Stored statically so populateList can resume the upload without showing the list again.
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

        CloudAccount acc = CloudAccount.getInstance(this);
        if (!acc.isLoggedIn()) {
            Intent intent = new Intent(this, AccountManagerActivity.class);
            intent.putExtra("action", "upload");

            startActivity(intent);

            // The activity closes rather than waiting; the account manager is told the pending
            // action is "upload".
            finish();
        } else {
            new LoadAccountsTask(this, this).execute(new String[] { acc.email, acc.password });
        }
    }
}
