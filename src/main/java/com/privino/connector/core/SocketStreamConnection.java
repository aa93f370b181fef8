/*
 * Runs an AbstractFileTransfer over a TCP socket. Input and output come from the socket's streams,
 * and closing the transfer closes the socket, which also closes both streams.
 */
package com.privino.connector.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class SocketStreamConnection extends AbstractFileTransfer {
    Socket socket;
    
    public SocketStreamConnection(Socket socket, ServiceBase serviceBase, boolean addLength) {
        super(serviceBase, addLength);
        
        this.socket = socket;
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
    protected void closeTransfer() throws IOException {
        socket.close();
    }
}
