/*
 * Chooses a cursor-feature helper by SDK level. From level 11 it tries to load and use
 * CursorFeatures11; at lower levels, or if loading fails, it uses this base class.
 */
package com.privino.connector.core;

import android.database.Cursor;

public class CursorFeatures {
    static {
        // Runs the reflective isLong probe once, when the class is first initialised.
        checkCursorLong();
    }

    public static void checkCursorLong() {
        try {
            Cursor.class.getMethod("isLong");
        } catch (NoSuchMethodException e) {
            // method not available
        }
    }

    public static CursorFeatures create() {
        if (AndroidCompat.getSdkVersion() >= 11) {
            try {
                // Loading the class by name first means a class that cannot link on this device is
                // caught here as a Throwable, rather than failing at the construction below.
                Class.forName("com.privino.connector.core.CursorFeatures11");
                return new CursorFeatures11();
            } catch (Throwable e) {
                // ignore
            }
        }
        return new CursorFeatures();
    }
}
