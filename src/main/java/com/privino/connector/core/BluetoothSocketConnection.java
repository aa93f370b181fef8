/*
 * Adapts a Bluetooth socket to the command handler by supplying the socket's streams and a fixed
 * session id of 4. The connection is marked authorized at construction, and when the stream closes
 * the socket is removed from the tracker.
 */
package com.privino.connector.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@TargetApi(5)
class BluetoothSocketConnection extends ConnectorCommandHandler {
	
	BluetoothSocket socket;
	SocketTracker listener;
	
	public BluetoothSocketConnection(BluetoothSocket socket, ConnectionBase connectionBase, SocketTracker listener) {
		super(connectionBase);
		this.socket = socket;
		this.listener = listener;
		setAuthorized(true);
	}

	@Override
	protected InputStream openInput() throws IOException {
		return socket.getInputStream();
	}

	@Override
	protected OutputStream openOutput() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	protected int getSessionId() {
		return 4;
	}

	@Override
	protected void onStreamClosed() {
		listener.unregister(socket);
	}
}
