/*
 * Listens for Bluetooth RFCOMM connections under a fixed service record. Each accepted link is
 * handled on its own thread by a BluetoothSocketConnection, but only while the host state reports
 * ready; links accepted while the host is not ready are closed at once. The listening socket and
 * every link handed on are registered with the shared tracker.
 */
package com.privino.connector.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

@TargetApi(5)
class BluetoothServerThread implements Runnable {
    ConnectionBase service;
    BluetoothAdapter adapter;
    SocketTracker tracker;

    public BluetoothServerThread(BluetoothAdapter btAdapter, ConnectionBase connector, SocketTracker socketTracker) {
        service = connector;
        adapter = btAdapter;
        tracker = socketTracker;
        service = connector;
    }

    @Override
    public void run() {
        try {
            BluetoothServerSocket server = adapter.listenUsingRfcommWithServiceRecord(
                    "MOBILedit! connection", UUID.fromString("42f75319-27ae-4113-94c5-e251070a0eac"));

            // Registering the listener lets the tracker's owner close it, which makes accept throw
            // and ends the loop below.
            tracker.register(server);

            for (;;) {
                try {
                    BluetoothSocket connected = server.accept();
                    if (connected != null) {
                        if (!service.getHost().getState().isReady()) {
                            connected.close();
                        } else {
                            tracker.register(connected);
                            Runnable connection = new BluetoothSocketConnection(
                                    connected, service, tracker);
                            (new Thread(connection, "MEConnector BT SSE server")).start();
                        }
                    }
                } catch (IOException e) {
                    break; // the server socket is closed
                }
            }
        } catch (Exception e) {
            // Failure to open the listener, or any exception other than an IOException from the
            // accept loop, is logged and ends the thread.
            e.printStackTrace();
        }
    }
}
