/*
 * Runs ConnectorCommandHandler's command protocol over a TCP socket, supplying the socket's
 * streams and closing the socket when the stream ends. Loopback clients are authorized from the
 * start and get session id 1. Other clients get session id 2 and start unauthorized until
 * setAuthorized is called.
 */
package com.privino.connector.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

class SocketConnection extends ConnectorCommandHandler {
    Socket socket;

    public SocketConnection(Socket socket, ConnectionBase connector) {
        super(connector);
        this.socket = socket;
        setAuthorized(isLocal());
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
    protected void onStreamClosed() throws IOException {
        socket.close();
    }

    @Override
    protected int getSessionId() {
        return isLocal() ? 1 : 2;
    }

    boolean isLocal() {
        return socket.getInetAddress().isLoopbackAddress();
    }

    public InetAddress getRemoteAddress() {
        return socket != null ? socket.getInetAddress() : null;
    }
}
