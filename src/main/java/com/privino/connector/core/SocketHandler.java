/*
 * SocketServer calls this for each accepted socket before it starts that socket's worker thread.
 */
package com.privino.connector.core;

import java.net.Socket;

interface SocketHandler
{
	void acceptSocket(Socket socket);
}
