/*
 * Reads and changes the default SMS app. create returns SmsAppHelperNew when that class loads;
 * otherwise it returns this base, whose getter returns an empty string and whose setter does
 * nothing.
 */
package com.privino.connector.core;

import android.content.Context;

public class SmsAppHelper {
    public SmsAppHelper() {}
    public String getSmsApp(Context ctx) {return "";}
    public void setSmsApp(Context ctx, String packageName) {}
    public static SmsAppHelper create() {
        try {
            Class.forName("com.privino.connector.core.SmsAppHelperNew");
            return new SmsAppHelperNew();
        } catch (Exception e) {
            return new SmsAppHelper();
        }
    }
}
