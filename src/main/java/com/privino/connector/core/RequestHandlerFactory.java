package com.privino.connector.core;

import java.net.Socket;

class RequestHandlerFactory extends SocketServer {

	ServiceBase server;

	public RequestHandlerFactory(ServiceBase server, SocketHandler handler) {
		super(handler);
		this.server = server;
	}

	@Override
	protected Runnable createConnectionRunnable(Socket socket) {
		return new SocketRequestHandler(socket, server.getContentResolver());
	}

}
