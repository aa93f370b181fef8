/*
 * Probes Cursor by reflection for a public no-argument getType method when the class loads, and
 * ignores the result.
 */
package com.privino.connector.core;

import android.database.Cursor;

class CursorFeatures11 extends CursorFeatures {
    static {
        checkCursorType();
    }

    public static void checkCursorType() {
        try {
            Cursor.class.getMethod("getType");
        } catch (NoSuchMethodException e) {
            // method not available
        }
    }
}
