/*
 * Runs the ObexServer protocol over a Bluetooth socket. Closing is handed to the CloseableHolder
 * passed in rather than done on the socket directly.
 */
package com.privino.connector.core;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ObexBluetoothSocketServer extends ObexServer {
	BluetoothSocket mSocket;
	CloseableHolder mCloseableHolder;
	
	public ObexBluetoothSocketServer(BluetoothSocket socket,
			ConnectorWorker worker,
			CloseableHolder closeableHolder) {
		// Passing true means processCommand serves Bluetooth requests without waiting for
		// setAuthorized.
		super(worker, true);
		mSocket = socket;
		mCloseableHolder = closeableHolder;
	}

	@Override
	protected InputStream getInputStream() throws IOException {
		return mSocket.getInputStream();
	}

	@Override
	protected OutputStream getOutputStream() throws IOException {
		return mSocket.getOutputStream();
	}

	@Override
	protected void close() throws IOException {
		mCloseableHolder.closeCloseable(mSocket);
	}
}
