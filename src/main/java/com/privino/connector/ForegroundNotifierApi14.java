/*
 * Adds a determinate progress bar to the API 11 notification whenever the total is nonzero.
 */
package com.privino.connector;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;

@TargetApi(14)
class ForegroundNotifierApi14 extends ForegroundNotifierApi11 {

    public ForegroundNotifierApi14(Service service) {
        super(service);
    }

    @Override
    public void updateNotification(int status, int progressCurrent, int progressTotal, String message) {
        if (shouldUpdate()) {
            Notification.Builder notificationBuilder = buildNotification(status, message);
            // A total of 0 shows no bar; 40 of 200 shows a bar one fifth full.
            if (progressTotal != 0)
                notificationBuilder.setProgress(progressTotal, progressCurrent, false);
            service.startForeground(1, notificationBuilder.getNotification());
        }
    }
}
