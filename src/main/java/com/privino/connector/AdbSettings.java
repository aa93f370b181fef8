/*
 * Picks the ADB settings variant for the running SDK level and supplies the base behavior: the ADB
 * check in the secure settings table, an explicit Intent for ConnectorService, and no URI
 * permission grant.
 */
package com.privino.connector;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.privino.connector.core.AndroidCompat;

class AdbSettings {

    /**
     * Checks from newest to oldest, so API 19 and up get AdbSettingsApi19, 17 and 18 get
     * AdbGlobalSettings, 4 to 16 get AdbSettingsApi4, and lower levels get this base class.
     */
    public static AdbSettings create() {
        if (AndroidCompat.getSdkVersion() >= 19) {
            return new AdbSettingsApi19();
        } else if (AndroidCompat.getSdkVersion() >= 17) {
            return new AdbGlobalSettings();
        } else if (AndroidCompat.getSdkVersion() >= 4) {
            return new AdbSettingsApi4();
        } else {
            return new AdbSettings();
        }
    }

    public boolean isAdbDisabled(ContentResolver resolver) {
        return "0".equals(Settings.Secure.getString(resolver, Settings.Secure.ADB_ENABLED));
    }

    public Intent createIntent(Context context) {
        return new Intent(context, ConnectorService.class);
    }

    public void grantUriPermission(ContentResolver resolver, Intent intent) {

    }
}
