/*
 * Posts the foreground notification with a Notification.Builder on API 11 and later. The caller
 * supplies the text, and tapping the notification opens ConnectorActivity with the status as the
 * "connection_type" extra. Updates pass through the inherited 2-second throttle, and removal is
 * inherited from ForegroundNotifierLegacy.
 */
package com.privino.connector;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import com.privino.migrator.R;

@TargetApi(11)
class ForegroundNotifierApi11 extends ForegroundNotifierLegacy {

    public ForegroundNotifierApi11(Service service) {
        super(service);
    }

    protected Notification.Builder buildNotification(int status, String text) {
        Intent notificationIntent = new Intent(service, ConnectorActivity.class);
        notificationIntent.putExtra("connection_type", status);

        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this request, so the extra
        // always holds the latest status.
        PendingIntent contentIntent = PendingIntent.getActivity(service, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Builder startNotification = new Notification.Builder(service).setContentText(text)
                   .setContentTitle(service.getString(R.string.app_name)).setSmallIcon(R.drawable.icon).setContentIntent(contentIntent);

        return startNotification;
    }

    @Override
    public void updateNotification(int status, int progressCurrent, int progressTotal, String message) {
        // Id 1 is shared by every variant, so each call replaces the same foreground notification;
        // progress is ignored here.
        if (shouldUpdate())
            service.startForeground(1, buildNotification(status, message).getNotification());
    }

}
