/*
 * Wraps one accepted TCP socket as a Server connection by supplying its streams and its close.
 * Clients that connect over loopback are authorized as soon as the wrapper is built.
 */
package com.privino.connector.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

class IPSocketServer extends Server {
	Socket mSocket;
	InetAddress mAllowedAddress;

	@SuppressWarnings("deprecation")
	boolean isAdb() {
	    return mSocket.getInetAddress().isLoopbackAddress();
	}

	public IPSocketServer(Socket mainSocket, ServerBase parent) {
		super(parent);
		mSocket = mainSocket;
		// A remote peer passes false here and stays unauthorized until a later
		// setAuthorized(true), for example through IPSseServer.setAuthorized.
		setAuthorized(isAdb());
	}

	public InetAddress getClientAddress() {
		return mSocket != null ? mSocket.getInetAddress() : null;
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
		mSocket.close();
	}

	@Override
	protected int getConnectionType() {
		// 1 = ADB (loopback), 2 = Wi-Fi
		return isAdb() ? 1 : 2;
	}

}
