/*
 * On API 19 and later, takes a persistable read and write grant for the Intent's data URI, and
 * keeps the inherited global-settings ADB check.
 */
package com.privino.connector;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;

@TargetApi(19)
class AdbSettingsApi19 extends AdbGlobalSettings {
    @Override
    public void grantUriPermission(ContentResolver resolver, Intent intent) {
        resolver.takePersistableUriPermission(intent.getData(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
