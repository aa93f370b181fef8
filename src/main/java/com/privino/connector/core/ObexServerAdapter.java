/*
 * A side server whose accepted sockets each run a SocketStreamConnection, created with its third
 * argument true.
 */
package com.privino.connector.core;

import java.net.Socket;

class ObexServerAdapter extends SocketServer {
    ServiceBase connector;

    public ObexServerAdapter(ServiceBase connector, SocketHandler callback) {
        super(callback);
        this.connector = connector;
    }

    @Override
    protected Runnable createConnectionRunnable(Socket connected) {
        return new SocketStreamConnection(connected, connector, true);
    }
}
