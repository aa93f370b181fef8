/*
 * Accepts TCP connections on the given server socket and runs at most one command connection at a
 * time, on its own thread. While that thread is alive, further sockets are closed. A socket is
 * kept only while the host state is ready and it either comes from loopback or status flag 2 is
 * set. The other methods pass settings and results to the current connection, reading the field
 * once into a local so that a concurrent reset to null cannot slip between the check and the call.
 */
package com.privino.connector.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

class IpSocketAcceptor implements Runnable {
    ConnectionBase owner;
    ServerSocket serverSocket;
    SocketHandler callback;

    SocketConnection connection;
    Thread connectionThread;
    /**
     * Set by run and cleared by closeConnection; the accept loop stops once it sees false.
     */
    boolean running;

    public IpSocketAcceptor(ServerSocket serverSocket, ConnectionBase connector, SocketHandler callback) {
        owner = connector;
        this.serverSocket = serverSocket;
        this.callback = callback;
        connection = null;
        connectionThread = null;
        running = false;
    }

    /**
     * Returns null when there is no connection or it has stopped running.
     */
    public InetAddress getRemoteAddress() {
        SocketConnection current = connection;
        return current != null && current.isRunning() ?
                current.getRemoteAddress() : null;
    }

    public void setMode(int mode) {
        SocketConnection current = connection;
        if (current != null && current.isRunning()) {
            current.setSmsResult(mode);
        }
    }

    /**
     * Enabling first calls reauthorizeIfPending and then sets the flag; disabling only clears the
     * flag.
     */
    public void setEnabled(boolean enabled) {
        SocketConnection current = connection;
        if (current != null) {
            if (enabled) {
                current.reauthorizeIfPending();
            }
            current.setAuthorized(enabled);
        }
    }

    /**
     * Stops the connection, interrupts its thread and waits up to one second. Exceptions are
     * swallowed so that close still goes on to close the listening socket.
     */
    public void closeConnection() {
        try {
            running = false;
            SocketConnection current = connection;
            if (current != null) {
                current.stop();
            }
            if (connectionThread != null && connectionThread.isAlive()) {
                connectionThread.interrupt();
                connectionThread.join(1000);
            }
            connection = null;
            connectionThread = null;
        } catch (Exception e) {
        }
    }

    /**
     * Closing the listening socket makes a blocked accept throw. Because running is already false,
     * the loop then ends.
     */
    public void close() {
        closeConnection();
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Exception e) {
        }
        serverSocket = null;
    }

    public void forwardEvent(int result, String data) {
        SocketConnection current = connection;
        if (current != null) {
            current.setMediaResult(result, data);
        }
    }

    @Override
    public void run() {
        try {
            running = true;
            while (running && serverSocket != null) {
                try {
                    Socket connected = serverSocket.accept();
                    if (connected == null || !running) {
                        continue;
                    }
                    // status flag 2 permits connections from other hosts
                    if (owner.getHost() != null && owner.getHost().getState().isReady() &&
                            (connected.getInetAddress().isLoopbackAddress() ||
                                    !owner.getHost().hasNoFlag(2))) {
                        // A new connection starts only when none exists or the previous thread has
                        // finished; otherwise the socket falls through to the close below.
                        if (connectionThread == null || (connectionThread != null && !connectionThread.isAlive())) {
                            try {
                                connection = new SocketConnection(connected, owner);
                                String connectionName = connected.getInetAddress().toString() + ":" + connected.getPort();
                                connectionThread = new Thread(connection, "IP SSE connection " + connectionName);
                                connectionThread.start();
                            } catch (Exception e) {
                                connection = null;
                                connectionThread = null;
                                try {
                                    connected.close();
                                } catch (IOException e1) {
                                }
                            }
                            continue;
                        }
                    }
                    connected.close();
                } catch (IOException e) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
