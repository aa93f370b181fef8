/*
 * Registers sockets with an owner and asks it to close a given one.
 */
package com.privino.connector.core;

import java.net.Socket;

interface SocketHolder{
    void addSocket(Socket socket);
    void closeSocket(Socket socket);
}
