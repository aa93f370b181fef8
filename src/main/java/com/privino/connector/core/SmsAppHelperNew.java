/*
 * Telephony-backed SMS default handling. getSmsApp reports the system's default SMS package, and
 * setSmsApp asks the user, through the system's change-default activity, to make a package the
 * default.
 */
package com.privino.connector.core;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

class SmsAppHelperNew extends SmsAppHelper {
    public SmsAppHelperNew() {}
    @Override
    public String getSmsApp(Context ctx) {
        String retVal = Telephony.Sms.getDefaultSmsPackage(ctx);
        // An empty string is returned when this app itself is the default.
        if (ctx.getPackageName().equals(retVal)) {
            retVal = "";
        }
        return retVal;
    }
    @Override
    @android.annotation.TargetApi(19)
    public void setSmsApp(Context ctx, String packageName) {
        // A null or empty name requests this app itself.
        if ((packageName == null) || packageName.isEmpty()) {
            packageName = ctx.getPackageName();
        }
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
        // NEW_TASK lets a context that is not an activity start the prompt.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
