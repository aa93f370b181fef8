/*
 * Keeps the connection state for the service and pushes each change to the bound client Messengers
 * as ConnectorMessage broadcasts, while mirroring it into the foreground notification. Status
 * callbacks set the state, progress and text fields and then call updateStatus, which picks a
 * display text, updates the notification and broadcasts. A timer runs once per second and drops a
 * nonzero state back to 1 when no update has reset idleTicks. The timer, reportTransfer and
 * setBatteryLevel synchronize on this object, and the owning service must cancel timer when it is
 * done.
 */
package com.privino.connector;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.privino.connector.core.ServiceBase;
import com.privino.connector.core.StatusCallback;
import com.privino.migrator.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ConnectorController extends ServiceBase implements StatusCallback {

    /**
     * Bound client Messengers, changed only through addClient and removeClient; addClient rejects
     * null and duplicates.
     */
    Vector<Messenger> clients;
    String peerName;
    ConnectorService service;
    /**
     * Last transfer position and size from reportTransfer; both are reset to 0 whenever
     * setBatteryLevel sets a state other than 12.
     */
    long progressCurrent = 0;
    long progressTotal = 0;
    /**
     * updateStatus shows statusMessage only for states above 8, shows the authorization text for
     * 2, and removes the notification for 1.
     */
    int state; // current state
    String statusMessage; // custom status message
    /**
     * Set by showError; updateStatus prefers it over any state-derived text whenever statusMessage
     * gives nothing.
     */
    String deviceName;
    Timer timer;
    /**
     * Seconds since the last reportTransfer or setBatteryLevel, counted by the timer.
     */
    int idleTicks;

    AdbSettings adbHelper;

    ConnectorController(ConnectorService service) {
        this.service = service;
        adbHelper = AdbSettings.create();
        peerName = "";
        progressCurrent = 0;
        progressTotal = 0;
        // Starts in state 1, the state in which updateStatus removes the notification.
        state = 1;
        clients = new Vector<Messenger>();
        idleTicks = 0;

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                synchronized (ConnectorController.this) {
                    idleTicks++;
                    // after more than five idle seconds fall back to state 1
                    if (idleTicks > 5 && state != 0) {
                        // Once idleTicks passes five, every later tick repeats this until
                        // reportTransfer or setBatteryLevel resets the count; state 0 is never
                        // overridden.
                        state = 1;
                        updateStatus();
                    }
                }
            }
        };
        timer = new Timer();
        // First tick after one second, then one every second, on the Timer's own thread.
        timer.schedule(task, 1000, 1000);
    }

    synchronized void broadcast(ConnectorMessage msg) {
        // With no clients, no Bundle is built.
        if (clients.isEmpty())
            return;

        // Each client gets its own Message instance, and a failed send does not stop the rest.
        Bundle b = new Bundle();
        b.putParcelable("CM", msg);

        for (Messenger client : clients) {
            Message s = Message.obtain(null, 0);
            s.setData(b);
            try {
                client.send(s);
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
    }

    /**
     * Sends code 1 with the clipboard under key "CH" to every client; the service calls this for
     * its message 8.
     */
    synchronized void broadcastState() {
        if (clients.isEmpty())
            return;

        Bundle b = new Bundle();
        b.putParcelable("CH", clipboard);

        for (Messenger client : clients) {
            Message s = Message.obtain(null, 1);
            s.setData(b);
            try {
                client.send(s);
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
    }

    @Override
    public void setProgressPercent(int percent) {
        // Code 6 carries the percent in the second constructor argument.
        broadcast(new ConnectorMessage(6, 0, percent, 0, 0, "", "", ""));
    }

    @Override
    public synchronized void reportTransfer(long current, long total, String hint) {
        progressCurrent = current;
        progressTotal = total;
        // State 12 marks a transfer, and because 12 is above 8 updateStatus shows the hint. A null
        // hint becomes empty, so the fallback text is used instead.
        state = 12;
        statusMessage = hint == null ? "" : hint;
        idleTicks = 0;
        updateStatus();
    }

    synchronized void addClient(Messenger msg) {
        if (msg != null && !clients.contains(msg)) {
            clients.add(msg);
            // A newly added client is sent the current port, status and clipboard size immediately.
            setPort(getPort());
            updateStatus();
            notifyClipboardChanged(clipboard.size());
        }
    }

    synchronized void removeClient(Messenger msg) {
        if (msg != null)
            clients.remove(msg);
    }

    @Override
    public void showStatus(String peerName) {
        // Only stores the peer name; nothing is sent until the next updateStatus.
        this.peerName = peerName;
    }

    @Override
    public void logEvent(String text, String name) {
        peerName = name;
        // Code 3 carries the peer name and the event text.
        broadcast(new ConnectorMessage(3, 0, 0, 0, 0, name, text, ""));
    }

    String getResourceString(int id) {
        return service.getString(id);
    }

    /**
     * Example: peer "" and name "X" give the connected text followed by " (X)". A non-empty peer
     * is appended right after the connected-to text, with no separator.
     */
    String describeConnection(String peer, String name) {
        StringBuilder sb = new StringBuilder();
        if (peer == null || peer.length() <= 0) {
            sb.append(getResourceString(R.string.con_stConnected));
        } else {
            sb.append(getResourceString(R.string.con_stConnectedTo)).append(peer);
        }
        if (name != null && name.length() > 0) {
            sb.append(" (").append(name).append(')');
        }

        return sb.toString();
    }

    @Override
    public void clearStatus() {
        broadcast(new ConnectorMessage(7, 0, 0, 0, 0, "", "", ""));
    }

    @Override
    public void showError(String text) {
        // The text is kept as deviceName, which updateStatus shows whenever statusMessage does not
        // apply.
        deviceName = text;
        updateStatus();
    }

    /**
     * Chooses the text by priority: statusMessage for states above 8, then deviceName, then a
     * state-derived string. For example, state 12 with an empty hint and no deviceName yields
     * describeConnection's text. This method is not synchronized; every caller here except
     * showError holds this object's lock.
     */
    void updateStatus() {
        String text = null;
        if (state > 8)
            text = statusMessage;
        if (TextUtils.isEmpty(text))
            text = deviceName;

        if (TextUtils.isEmpty(text)) {
            // State 2 shows the authorization text and any other state above 1 describes the
            // connection. State 0 or 1 ends in the Wi-Fi address from WifiPage when status bit 2
            // is set, and otherwise shows the waiting text.
            if (state == 2)
                text = getResourceString(R.string.con_stAuthorization);
            else if (state > 1)
                text = describeConnection(peerName, deviceName);
            else if ((getStatus() & 2) != 0)
                text = getResourceString(R.string.con_stListenOn) + WifiPage.getWifiAddress(service);
            else
                text = getResourceString(R.string.con_stWaiting);
        }

        // Any state other than 1 updates the notification, with the long progress values cast to
        // int.
        if (state == 1)
            service.notifier.removeNotification();
        else {
            service.notifier.updateNotification(getStatus(), (int) progressCurrent, (int) progressTotal, text);
        }
        // Code 1 carries the state, the progress, the service status and the chosen text.
        broadcast(new ConnectorMessage(1, state, progressCurrent, progressTotal, getStatus(), "", text, ""));
    }

    @Override
    public synchronized void setBatteryLevel(int level) {
        // Maps the level to a state: with ADB off, levels below 4 become 0; otherwise 0 becomes 1.
        // For example, level 3 with ADB off gives 0, level 0 with ADB on gives 1, and level 5
        // stays 5.
        if (adbHelper.isAdbDisabled(getContentResolver()) && level < 4)
            level = 0;
        else if (level == 0)
            level = 1;

        state = level;

        // Any state other than 12 ends a transfer, so its progress and hint are cleared.
        if (state != 12) {
            progressCurrent = progressTotal = 0;
            statusMessage = "";
        }
        idleTicks = 0;
        updateStatus();
    }

    @Override
    public void setPort(int port) {
        // Code 4 carries the port in the second constructor argument.
        broadcast(new ConnectorMessage(4, port, 0, 0, 0, "", "", ""));
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onStop() {
        // Code 2 signals onStop to every client.
        broadcast(new ConnectorMessage(2, 0, 0, 0, 0, "", "", ""));
    }

    /** Code 5: the clipboard history's size, which shows or hides the screens' history button. */
    @Override
    public void notifyClipboardChanged(int size) {
        broadcast(new ConnectorMessage(5, size, 0, 0, 0, "", "", ""));
    }

    @Override
    public StatusCallback getState() {
        // The controller serves as its own StatusCallback.
        return this;
    }
}
