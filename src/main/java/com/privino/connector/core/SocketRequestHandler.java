package com.privino.connector.core;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;

class SocketRequestHandler implements Runnable {

	Socket socket;
    ByteBuffer dataBuffer;
    ByteBuffer headerBuffer;
	ContentResolver contentResolver;

	public SocketRequestHandler(Socket socket, ContentResolver contentResolver) {
        this.socket = socket;
        this.contentResolver = contentResolver;
	}

    // Writes an unsigned varint: 7 bits per byte, lowest group first, high bit marks continuation.
    private void writeVarint(ByteBuffer buffer, int value) {
        int t = value;
        do {
            int b = t & 0x7f;
            t >>= 7;
            if(t != 0) {
                b |= 0x80;
            }
            buffer.put((byte)b);
        } while (t != 0);
    }

    private void receiveFile(SocketChannel channel) throws IOException {
    	String path = readString(headerBuffer);
    	FileOutputStream fos = new FileOutputStream(path);
    	FileChannel fc = fos.getChannel();
        dataBuffer.clear();
        headerBuffer.clear();
        headerBuffer.put((byte)0);
        headerBuffer.flip();
        channel.write(headerBuffer);
        for(;;) {
        	int nRead = channel.read(dataBuffer);
        	if (nRead == -1) {
        		break;
        	}
            dataBuffer.flip();
            fc.write(dataBuffer);
            dataBuffer.clear();
        }
        fos.close();
    }

    private void receiveContent(SocketChannel channel, Socket socket) throws IOException {
    	String uri = readString(headerBuffer);
        OutputStream out = contentResolver.openOutputStream(Uri.parse(uri));
        headerBuffer.clear();
        headerBuffer.put((byte)0);
        headerBuffer.flip();
        channel.write(headerBuffer);
        byte[] buffer = new byte[1024 * 64];
        InputStream in = socket.getInputStream();
        for(;;) {
            int nRead = in.read(buffer);
            if (nRead == 0) {
            	continue;
            }
            if (nRead == -1) {
            	break;
            }
            out.write(buffer, 0, nRead);
        }
        out.close();
        in.close();
    }

    // Reads a varint written in the format of writeVarint.
    private int readVarint(ByteBuffer buffer) {
        int i = 0;
        int r = 0;
        for(;;) {
            int b = (int)buffer.get();
            r += (b & 0x7f) << i;
            i += 7;
            if (b >= 0) {
                break;
            }
        }
        return r;
    }

    private void sendFile(SocketChannel channel) throws IOException {
    	String path = readString(headerBuffer);
    	FileInputStream fis = new FileInputStream(path);
    	FileChannel fc = fis.getChannel();
        dataBuffer.clear();
        for(;;) {
        	int nRead = fc.read(dataBuffer);
        	if (nRead == -1) {
        		break;
        	}
            dataBuffer.flip();
            channel.write(dataBuffer);
            dataBuffer.clear();
        }
        fis.close();
    }

    private void sendContent(SocketChannel channel) throws IOException {
    	String uri = readString(headerBuffer);
        InputStream in = contentResolver.openInputStream(Uri.parse(uri));
        dataBuffer.clear();
        byte[] buffer = new byte[1024 * 64];
        for(;;) {
            int nRead = in.read(buffer);
            if (nRead == -1) {
            	break;
            }
            dataBuffer.put(buffer, 0, nRead);
            dataBuffer.flip();
            channel.write(dataBuffer);
            dataBuffer.clear();
        }
        in.close();
    }

	private void writeUid(SocketChannel channel) throws IOException {
        dataBuffer.clear();
        headerBuffer.clear();
        headerBuffer.put((byte)0);
        headerBuffer.put((byte)1);
        headerBuffer.put((byte)1);
        writeVarint(headerBuffer, android.os.Process.myUid());
        headerBuffer.flip();
        channel.write(headerBuffer);
	}

    // Reads a varint length followed by that many UTF-8 bytes.
    String readString(ByteBuffer buffer)
    {
        int length = readVarint(buffer);
        byte[] data = new byte[length];
        buffer.get(data);
        String result = null;
        try {
        	result = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }
    
	@Override
	public void run() {
		try {
			dataBuffer = ByteBuffer.allocateDirect(1024 * 1024);
			headerBuffer = ByteBuffer.allocate(1024 * 4);
			headerBuffer.clear();
			dataBuffer.clear();
			SocketChannel channel = socket.getChannel();
			channel.read(headerBuffer);
			headerBuffer.flip();
	        int command = readVarint(headerBuffer);
	        switch (command) {
	        case 0: // uid request
	        	writeUid(channel);
	            break;
	        case 1: // file to client
	        	sendFile(channel);
	            break;
	        case 2: // file from client
	        	receiveFile(channel);
	            break;
	        case 3: // content uri to client
	        	sendContent(channel);
	            break;
	        case 4: // content uri from client
	        	receiveContent(channel, socket);
	            break;
	        }
			socket.close();
		} catch (IOException e) {
		}
	}

}
