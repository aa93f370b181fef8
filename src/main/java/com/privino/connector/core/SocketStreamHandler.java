package com.privino.connector.core;

import android.content.ContentResolver;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;

class SocketStreamHandler extends FileCommandHandler implements Runnable {

	Socket socket;

	SocketStreamHandler(Socket socket, ContentResolver resolver) {
		super(resolver);
		this.socket = socket;
	}

	@Override
	public void run() {
		try {
			input = socket.getInputStream();
			output = socket.getOutputStream();
			processCommands();
		} catch (IOException e) {
			Log.e("SFCS3", "mainLoop", e);
		}

		try {
			socket.close();
		} catch (IOException e) {
			// Ignore
		}

    }

}
