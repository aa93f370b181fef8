/*
 * Runs the TCP side of the connector. It binds the first free port in a configured range for a
 * single command-connection acceptor. Three side servers (OBEX, file and stream) are started on
 * demand, and only while the acceptor thread is alive. Each side server reports its port through a
 * status getter that makes one start attempt when the server is not running and returns -1 if it
 * still is not. Sockets handed to acceptSocket are kept so that close can shut them along with the
 * servers and the acceptor thread.
 */
package com.privino.connector.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class IpServer extends ConnectionBase implements SocketHandler {
    IpSocketAcceptor acceptor;
    Thread thread;
    /**
     * minPort and maxPort form an inclusive range; open tries each port from minPort upwards.
     */
    int maxPort;
    int minPort;
    int obexPort;
    InetAddress address;
    /**
     * When the mode is below 21, reset starts OBEX on obexPort; otherwise it passes 0.
     */
    int mode;
    int boundPort;
    SocketServer obexServer;
    SocketServer fileServer;
    SocketServer sseServer;
    /**
     * Sockets added by acceptSocket; close iterates and clears them under this Vector's lock.
     */
    private final Vector<Socket> clients;
    ServerSocket serverSocket;

    IpServer(ServiceBase connector, int minPort, int maxPort, int obexPort) {
        super(connector);
        this.minPort = minPort;
        this.maxPort = maxPort;
        this.clients = new Vector<Socket>();
        this.obexPort = obexPort;

        address = null;
        mode = getHost().networkType;

        obexServer = new ObexServerAdapter(connector, this);
        fileServer = new RequestHandlerFactory(connector, this);
        sseServer = new StreamHandlerFactory(connector, this);

        // Opening in the constructor means the port is bound and the acceptor is running as soon
        // as the server exists.
        open();
    }

    void notifyFileServer() {
        if (thread != null && thread.isAlive()) {
            fileServer.start(0, getLocalAddress(), "IP File server");
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
        // Modes below 21 restart the OBEX server at once, on the fixed port.
        if (mode < 21) {
            reset();
        }
    }

    public void onEvent(int event, String info) {
        if (acceptor != null) {
            acceptor.forwardEvent(event, info);
        }
    }

    @Override
    public void acceptSocket(Socket socket) {
        clients.add(socket);
    }

    public void setEnabled(boolean enabled) {
        if (acceptor != null) {
            acceptor.setEnabled(enabled);
        }
    }

    void notifySseServer() {
        if (thread != null && thread.isAlive()) {
            sseServer.start(0, getLocalAddress(), "IP File server 2");
        }
    }

    public void setSignal(int signalStrength) {
        if (acceptor != null) {
            acceptor.setMode(signalStrength);
        }
    }

    /**
     * Keeps the first port that binds; for example, with the range 8000 to 8002 and 8000 busy,
     * 8001 is used. If none binds, serverSocket stays null and the acceptor's loop exits
     * immediately. A new acceptor thread is created only when thread is null, so after close a
     * call rebinds and restarts, while a repeat call starts nothing new.
     */
    @Override
    void open() {
        if (serverSocket == null || serverSocket.isClosed() || !serverSocket.isBound()) {
            for (int i = minPort; i < maxPort + 1; i++) {
                try {
                    serverSocket = new ServerSocket(i);
                    boundPort = i;
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    serverSocket = null;
                }
            }
        }
        if (thread == null) {
            acceptor = new IpSocketAcceptor(serverSocket, this, this);
            thread = new Thread(acceptor, "IP SSE server");
            thread.start();
        }
    }

    @Override
    void close() {
        if (clients != null) {
            synchronized (clients) {
                for (Socket socket : clients) {
                    if (socket != null) {
                        try {
                            if (!socket.isClosed()) {
                                socket.close();
                            }
                        } catch (IOException e) {
                        }
                    }
                }
                clients.clear();
            }
        }

        obexServer.stop();
        fileServer.stop();
        sseServer.stop();

        if (acceptor != null) {
            acceptor.close();
        }
        acceptor = null;

        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
            }
        }
        thread = null;
    }

    @Override
    public int getStatus() {
        int port;
        if (obexServer.isRunning()) {
            port = obexServer.getLocalPort();
        } else {
            reset();
            port = obexServer.isRunning() ? obexServer.getLocalPort() : -1;
        }
        return port;
    }

    @Override
    int getRetryCount() {
        int port;
        if (sseServer.isRunning()) {
            port = sseServer.getLocalPort();
        } else {
            notifySseServer();
            port = sseServer.isRunning() ? sseServer.getLocalPort() : -1;
        }
        return port;
    }

    @Override
    int getTimeoutMillis() {
        int port;
        if (fileServer.isRunning()) {
            port = fileServer.getLocalPort();
        } else {
            notifyFileServer();
            port = fileServer.isRunning() ? fileServer.getLocalPort() : -1;
        }
        return port;
    }

    @Override
    void reset() {
        if (thread != null && thread.isAlive()) {
            // Starts OBEX only while the acceptor thread is alive, passing the current
            // connection's remote address.
            obexServer.start(mode < 21 ? obexPort : 0,
                    getLocalAddress(), "IP Obex server");
        }
    }

    @Override
    void shutdown() {
        // Stops only the OBEX server; the acceptor and the other side servers keep running.
        obexServer.stop();
    }

    @Override
    public InetAddress getLocalAddress() {
        // This is the remote address of the current command connection, and null when none is
        // running. The side servers are started with it.
        return acceptor != null ? acceptor.getRemoteAddress() : null;
    }
}
