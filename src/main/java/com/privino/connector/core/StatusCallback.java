/*
 * Receives progress, transfer, status, error, battery, port and clipboard notifications from the
 * connector. Through isReady, the acceptors ask whether new connections may be taken.
 */
package com.privino.connector.core;

public interface StatusCallback {
    void setProgressPercent(int p);

    void reportTransfer(long resumed, long total, String string);

    void showStatus(String string);

    void logEvent(String string, String string2);

    void clearStatus();

    void showError(String string);

    boolean isReady();

    void setBatteryLevel(int batteryLevel);

    void setPort(int port);

    void onStop();

    void notifyClipboardChanged(int size);
}
