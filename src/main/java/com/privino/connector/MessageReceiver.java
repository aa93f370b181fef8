/*
 * Handles incoming SMS broadcasts. parsePdus rebuilds SmsMessage objects from the "pdus" extra.
 * For SMS_DELIVER, handleMessages joins their bodies, shows a toast, writes the message into the
 * SMS content provider and posts a notification. Any exception during parsing or handling is
 * swallowed, and other actions are parsed but dropped.
 */
package com.privino.connector;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.privino.migrator.R;

public class MessageReceiver extends android.content.BroadcastReceiver {

    /**
     * Static and incremented per notification, so each received message gets a fresh id and does
     * not replace earlier ones.
     */
    static int notificationId = 1;

    void parsePdus(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("pdus")) {
            try {
                Object[] pdus = (Object[]) extras.get("pdus");

                android.telephony.gsm.SmsMessage[] messages = new android.telephony.gsm.SmsMessage[pdus.length];
                for (int i = 0; i < pdus.length; i++)
                    messages[i] = android.telephony.gsm.SmsMessage.createFromPdu((byte[]) pdus[i]);

                // handleMessages runs inside this try, so its failures are swallowed too; an empty
                // pdus array makes messages[0] throw, and nothing is stored.
                handleMessages(context, intent, messages);
            } catch (Exception ex) {
            }
        }
    }

    void handleMessages(Context context, Intent intent, android.telephony.gsm.SmsMessage[] messages) {
        if (intent.getAction().equals("android.provider.Telephony.SMS_DELIVER")) {

            // the PDUs of one broadcast are the parts of one message from one sender
            StringBuilder body = new StringBuilder();
            for (android.telephony.gsm.SmsMessage part : messages)
                body.append(part.getMessageBody());
            // The sender and timestamp are taken from the first part only.
            android.telephony.gsm.SmsMessage message = messages[0];
            {
                Toast.makeText(context, "Received message from " + message.getOriginatingAddress() + " :" + body,
                        Toast.LENGTH_SHORT).show();

                Uri inbox = Uri.parse("content://sms/");
                // One row holds the sender, the timestamp, read set to 0, the type and the joined
                // body.
                ContentValues values = new ContentValues();
                values.put("address", message.getDisplayOriginatingAddress());
                values.put("date", message.getTimestampMillis());
                values.put("read", 0);
                values.put("type", 1);
                values.put("body", body.toString());
                context.getContentResolver().insert(inbox, values);
                values.clear();

                showNotification(context, message.getDisplayOriginatingAddress(), body.toString());
            }

        }
    }

    /**
     * Notification.Builder.build needs API 16.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    void showNotification(Context context, String title, String text) {
        Notification n = new Notification.Builder(context).setContentTitle(title).setContentText(text).setSmallIcon(R.drawable.icon).build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, n);
        notificationId++;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        parsePdus(context, intent);
    }
}
