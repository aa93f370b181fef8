/*
 * Selects the foreground notification variant by SDK level: one for 14 and up, one for 11 to 13,
 * or a base that ignores every update and removal. shouldUpdate is the shared throttle that the
 * subclasses call before posting.
 */
package com.privino.connector;

import android.app.Service;

import com.privino.connector.core.AndroidCompat;

class ForegroundNotifier {

    public static ForegroundNotifier create(Service service) {
        ForegroundNotifier result;
        if (AndroidCompat.getSdkVersion() >= 14) {
            result = new ForegroundNotifierApi14(service);
        } else if (AndroidCompat.getSdkVersion() >= 11) {
            result = new ForegroundNotifierApi11(service);
        } else {
            result = new ForegroundNotifier();
        }
        return result;
    }

    protected ForegroundNotifier() {
    }

    void updateNotification(int serviceStatus, int progressCurrent, int progressTotal, String message) {
    }

    void removeNotification() {
    }

    long lastUpdate = 0;
    /**
     * Returns true at most once per 2000 ms and records that time. For example, with lastUpdate at
     * 10000, a call at 11500 returns false and a call at 12001 returns true.
     */
    boolean shouldUpdate() {
        long now = System.currentTimeMillis();
        if (now - 2000 > lastUpdate) {
            lastUpdate = now;
            return true;
        }
        return false;
    }
}
