/*
 * Reads the ADB setting from the global settings table on API 17 and later, and reports it
 * disabled only when the value is exactly "0".
 */
package com.privino.connector;

import android.annotation.TargetApi;
import android.content.ContentResolver;

@TargetApi(17)
class AdbGlobalSettings extends AdbSettingsApi4 {
    @Override
    public boolean isAdbDisabled(ContentResolver resolver) {
        return "0".equals(android.provider.Settings.Global.getString(resolver, android.provider.Settings.Global.ADB_ENABLED));
    }
}
