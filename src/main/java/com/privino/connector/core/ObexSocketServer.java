/*
 * Runs the ObexServer protocol over a TCP socket. The caller decides whether the connection starts
 * authorized, and unlike the base class it reports the peer address.
 */
package com.privino.connector.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

class ObexSocketServer extends ObexServer {

	Socket mSocket;

	public ObexSocketServer(Socket socket, ConnectorWorker worker, boolean authorized) {
		super(worker, authorized);
		mSocket = socket;
	}

	@Override
	public InetAddress getClientAddress() {
		// Returns null when no socket was given.
		return mSocket == null ? null : mSocket.getInetAddress();
	}

	@Override
	protected void close() throws IOException {
		mSocket.close();
	}

	@Override
	protected InputStream getInputStream() throws IOException {
		return mSocket.getInputStream();
	}

	@Override
	protected OutputStream getOutputStream() throws IOException {
		return mSocket.getOutputStream();
	}
}
