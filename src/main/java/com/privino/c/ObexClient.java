package com.privino.c;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ObexClient {
	BufferedInputStream input;
	BufferedOutputStream output;
	Integer connectionId;
	ObexReader reader;

	public ObexClient(BufferedInputStream input, BufferedOutputStream output) {
		super();
		this.input = input;
		this.output = output;
		reader = new ObexReader();
	}

	private void readResponse(int headers) throws IOException {
		int pos = 0;
		byte[] buffer = new byte[65536];
		while (true) {
			int chunk = input.read(buffer, pos, buffer.length - pos);
			if (chunk == -1)
				throw new IOException("Stream closed before a complete response was received");
			pos += chunk;
			if (reader.parse(buffer, pos, headers))
				break;
		}
	}

	public ObexReader getReader() {
		return reader;
	}

	public boolean connect(byte[] target) throws IOException {
		ObexPacketWriter opw = new ObexPacketWriter(output);
		reader.reset();
		opw.writeConnectHeader();
		if (target != null) {
			opw.writeBytes(ObexReader.OBEX_TARGET, target);
		}
		opw.sendPacket();
		readResponse(4);
		if (reader.intValues.indexOfKey(ObexReader.OBEX_CONNECTION_ID) >= 0) {
			connectionId = reader.intValues
					.get(ObexReader.OBEX_CONNECTION_ID);
		} else {
			connectionId = null;
		}
		// the reader stores the response code without the final bit
		return reader.getResponseCode() == 0x20;
	}

	
	public byte[] getObject(String name, byte[] listFilter, byte[] offset,
			OutputStream dataSink) throws IOException {
		ObexPacketWriter opw = new ObexPacketWriter(output);
		reader.reset();
		reader.setBodySink(dataSink);
		opw.setBodyOpcode();
		if (connectionId != null)
			opw.writeInt(ObexReader.OBEX_CONNECTION_ID, connectionId);
		if (name != null)
			opw.writeString(ObexReader.OBEX_NAME, name);
		if (listFilter != null)
			opw.writeBytes(ObexReader.OBEX_TYPE, listFilter);
		if (offset != null) {
			opw.writeBytes(ObexReader.OBEX_APP_PARAMETERS, offset);
		}
	
		opw.sendPacket();
		try {
			while (true) {
				readResponse(0);
				// continue (0x90 without the final bit)
				if (reader.getResponseCode() == (byte)0x10) {
					opw.setBodyOpcode();
					if (connectionId != null)
						opw.writeInt(ObexReader.OBEX_CONNECTION_ID, connectionId);
					opw.sendPacket();
				} else
					break;
			} 
			return reader.getBytes(ObexReader.OBEX_BODY);
		} finally {
			reader.setBodySink(null);
		}

	}

	public boolean disconnect() throws IOException {
		ObexPacketWriter opw = new ObexPacketWriter(output);
		reader.reset();
		opw.setOpcode((byte) 0x81);
		if (connectionId != null)
			opw.writeInt(ObexReader.OBEX_CONNECTION_ID, connectionId);
		opw.sendPacket();
		readResponse(0);
		connectionId = null;
		return true;
	}
}
