/*
 * Accepts clients on a ServerSocket and hands at most one at a time to an IPSocketServer running
 * on its own thread. The run loop keeps accepting until stop clears mRunning or close nulls the
 * socket. A new client is closed at once if the previous connection thread is still alive, if the
 * worker's listener rejects new connections, or if the peer is not loopback and connection type 2
 * is disabled. The remaining methods forward to the current connection and do nothing when there
 * is none.
 */
package com.privino.connector.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

class IPSseServer implements Runnable {
	ServerSocket mServerSocket;
	SocketHolder mSocketHolder;
	Thread mServerThread;
	IPSocketServer mServer;
	ServerBase mBaseServer;
	boolean mRunning;

	public IPSseServer(ServerSocket socket, ServerBase parent,
			SocketHolder socketHolder) {
		super();
		mBaseServer = parent;
		mServerSocket = socket;
		mSocketHolder = socketHolder;
		mServer = null;
		mServerThread = null;
		mRunning = false;
	}

	public InetAddress getClientAddress() {
		return (mServer != null && mServer.isRunning() == true) ? mServer
				.getClientAddress() : null;
	}

	public void smsNotify(int count) {
		if (mServer != null && mServer.isRunning() == true) {
			mServer.smsNotify(count);
		}
	}

	/**
	 * Granting authorization calls saveGuid before raising the flag, while revoking only clears
	 * the flag.
	 */
	public void setAuthorized(boolean authorize) {
		if (mServer != null) {
			if (authorize == true) {
				mServer.saveGuid();
			}
			mServer.setAuthorized(authorize);
		}
	}

	public void sendCamera(int cookie, String state) {
		if (mServer != null) {
			mServer.sendCamera(cookie, state);
		}
	}

	public void run() {

		Socket mainSocket;
		try {
			mRunning = true;
			while (mRunning == true && mServerSocket != null) {
				try {
					mainSocket = mServerSocket.accept();
					// mRunning is checked again because stop may have run while accept was
					// blocked.
					if (null != mainSocket && mRunning == true) {
						// only one connection at a time; Wi-Fi (type 2) may be disabled
						if (mBaseServer.getConnectorWorker() != null
								&& mBaseServer.getConnectorWorker()
										.getListener().isAcceptingNewConnection()
								&& (mainSocket.getInetAddress().isLoopbackAddress() || !mBaseServer
										.getConnectorWorker().isDisabled(2))
								&& (mServerThread == null
										|| (mServerThread != null && mServerThread
												.isAlive() == false))) {
							try {
								mServer = new IPSocketServer(mainSocket,
										mBaseServer);
								String conname = mainSocket
										.getInetAddress().toString()
										+ ":" + mainSocket.getPort();
								mServerThread = new Thread(mServer,
										"IP SSE connection " + conname);
								mServerThread.start();
							} catch (Exception e) {
								mServer = null;
								mServerThread = null;
							}
						} else
							mainSocket.close();
					}
				} catch (IOException e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		try {
			// The flag is cleared first so that run starts no new connection. The join waits at
			// most one second, so the connection thread may still be alive afterwards.
			mRunning = false;
			if (mServer != null) {
				mServer.stop();
			}
			if (mServerThread != null && mServerThread.isAlive() == true) {
				mServerThread.interrupt();
				mServerThread.join(1000);
			}
			mServer = null;
			mServerThread = null;
		} catch (Exception e) {
		}
	}

	public void close() {
		// Closing the listening socket makes a blocked accept throw. That exception is swallowed,
		// and the loop then exits on the cleared flag.
		stop();
		try {
			if (mServerSocket != null)
				mServerSocket.close();

		} catch (Exception e) {
		}
		mServerSocket = null;
	}
}
