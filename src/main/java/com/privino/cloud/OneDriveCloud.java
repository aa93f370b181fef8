package com.privino.cloud;

import android.content.Context;

import com.privino.migrator.R;
import com.privino.migratorlib.MobilEditExporter;

/**
 * OneDrive in the cloud list. No OneDrive client exists in this program: the cloud is listed
 * (Pro-only, as the other foreign clouds) but never signed in, so it lists, reads and writes nothing.
 */
public class OneDriveCloud extends CloudProvider {
    private static OneDriveCloud instance;

    public static OneDriveCloud getInstance(Context context) {
        if (instance == null) {
            instance = new OneDriveCloud();
        }
        return instance;
    }

    private OneDriveCloud() {
        super("OneDrive", R.drawable.onedrive);
    }

    @Override
    public boolean isAuthorized() {
        return false;
    }

    @Override
    public MobilEditExporter.ExportOutput createWriter(String label) {
        return null;
    }
}
