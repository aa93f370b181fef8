/*
 * Holds the service for the notifier subclasses. On its own, it posts a minimal foreground
 * notification with only the icon, the app name as ticker and the current time, ignoring the
 * status, progress and text. Removal stops foreground mode and removes the notification.
 */
package com.privino.connector;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;

import com.privino.migrator.R;

import java.util.Calendar;

@TargetApi(5)
class ForegroundNotifierLegacy extends ForegroundNotifier {
    Service service;

    public ForegroundNotifierLegacy(Service service) {
        this.service = service;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void updateNotification(int status, int progressCurrent, int progressTotal, String message) {
        if (shouldUpdate()) {
            service.startForeground(1, new Notification(R.drawable.icon, service.getString(R.string.app_name), Calendar
                    .getInstance().getTimeInMillis()));
        }
    }

    @Override
    void removeNotification() {
        service.stopForeground(true);
    }

}
