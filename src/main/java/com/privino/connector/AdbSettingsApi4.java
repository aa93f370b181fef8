/*
 * Restricts the service Intent built by the base class to this app's own package, using
 * Intent.setPackage from API 4.
 */
package com.privino.connector;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;

@TargetApi(4)
class AdbSettingsApi4 extends AdbSettings {
    @Override
    public Intent createIntent(Context context) {
        Intent result = super.createIntent(context);
        result.setPackage(context.getPackageName());
        return result;
    }
}
