/*
 * Listens on a Bluetooth RFCOMM service record and hands each accepted socket to a
 * FileRequestHandler on its own thread, which reads through the host's content resolver. The
 * server socket and every handed-off client socket are registered with the SocketTracker. accept
 * sits outside the inner try, so any exception from it, such as the one thrown once the server
 * socket is closed, ends run through the outer catch, and the finally then closes the server
 * socket.
 */
package com.privino.connector.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

@TargetApi(5)
class BluetoothAcceptThread implements Runnable {	
	
	// Service record UUID of the FAST connection.
	private final static UUID BT_UUID = UUID.fromString("42f75319-27b2-4113-94c5-e251070a0eac");
	private final static String BT_SERVER_NAME = "MOBILedit! FAST connection";

	private BluetoothAdapter adapter; 
	private ServiceBase host; 
	SocketTracker listener;
	
	public BluetoothAcceptThread(BluetoothAdapter adapter, ServiceBase host, SocketTracker listener) {
		this.adapter = adapter;
		this.host = host;
		this.listener = listener;
	}

	public void run() {
		BluetoothServerSocket serverSocket = null;
		try 
		{			
			// If listening fails, nothing is registered and the finally sees a null server socket.
			serverSocket = adapter.listenUsingRfcommWithServiceRecord(BT_SERVER_NAME, BT_UUID);
			listener.register(serverSocket);
		
			for (;;) {
				BluetoothSocket socket = serverSocket.accept();
				try
				{
					if (socket == null) continue;
					// Connections that arrive while the host state is not ready are closed at
					// once, and the loop waits for the next one.
					if (host.getState().isReady() == false) {
						socket.close();
						continue;
					}					
					// Start the file handler.

					listener.register(socket);					
					FileRequestHandler requestHandler = new FileRequestHandler(socket, host.getContentResolver());					
					new Thread(requestHandler, "MEConnector BT FAST server").start();
				}
				catch (IOException e)
				{
					// An error here indicates an error while manipulating the socket, which can be safely ignored.
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		finally
		{
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
