package com.privino.connector.core;

import java.net.Socket;

public class StreamHandlerFactory extends SocketServer {

	ServiceBase server;

	public StreamHandlerFactory(ServiceBase server, SocketHandler handler) {
		super(handler);
		this.server = server;
	}

	@Override
	protected Runnable createConnectionRunnable(Socket socket) {
		return new SocketStreamHandler(socket, server.getContentResolver());
	}
}
