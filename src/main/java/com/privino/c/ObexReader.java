package com.privino.c;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.IOException;
import java.io.OutputStream;

public class ObexReader {
	public final static byte OBEX_NAME = (byte) 0x01;
	public final static byte OBEX_BODY = (byte) 0x48;
	public final static byte OBEX_TYPE = (byte) 0x42;
	public final static byte OBEX_TARGET = (byte) 0x46;
	public final static byte OBEX_CONNECTION_ID = (byte) 0xcb;
	public final static byte OBEX_APP_PARAMETERS = (byte) 0x4C;
	private SparseArray<CharSequence> textValues;
	private SparseArray<byte[]> byteValues;
	SparseIntArray intValues; // 1-byte and 4-byte header values by header id
	private byte responseCode;
	boolean finalBit;
	private byte connectFlags;
	private OutputStream bodySink;
	boolean bodyPending;

	
	public ObexReader() {
		reset();
	}

	void reset() {
		textValues = new SparseArray<CharSequence>();
		byteValues = new SparseArray<byte[]>();
		intValues = new SparseIntArray();
		responseCode = 0x0;
		finalBit = false;
		connectFlags = 0;
		bodyPending = false;
	}

	public void setResponseCode(byte responseCode) {
		this.responseCode = responseCode;
	}

	void putInt(byte type, byte[] buffer, int offset) {
		int value = ((int) buffer[offset] & 0xff) << 24
				| ((int) buffer[offset + 1] & 0xff) << 16
				| ((int) buffer[offset + 2] & 0xff) << 8
				| ((int) buffer[offset + 3] & 0xff);
		intValues.put(type, value);
		 
	}

	void putText(byte type, byte[] buffer, int offset, int length) {
		StringBuilder result = new StringBuilder();
		int high = -1;
		for (int i = offset; i < offset + length; i++) {
			if (high == -1) {
				high = buffer[i];
				if (high < 0)
					high += 256;
				high *= 256;
			} else {
				int value = high + buffer[i];
				if (buffer[i] < 0) {
					value += 256;
				}
				high = -1;
				if (value != 0)
					result.append((char) value);
			}
		}
		textValues.put(type, result);
	}

	public void setBodySink(OutputStream bodyStream) {
		this.bodySink = bodyStream;
	}

	public boolean feed(byte[] responseBuf, int length) throws IOException {
		return parseFrom(responseBuf, length, 0);
	}

	boolean parseFrom(byte[] responseBuf, int length, int offset)
			throws IOException {
		reset();
		return parse(responseBuf, length, offset);
	}

	public byte[] getBytes(Byte type) {
		return byteValues.get(type);
	}

	public byte getResponseCode() {
		return responseCode;
	}

	public CharSequence getText(Byte type) {
		return textValues.get(type);
	}

	void putByte(byte type, byte[] buffer, int offset) {
		int value = buffer[offset] & 0xff;
		intValues.put(type, value);
	}

	void appendBytes(byte type, byte[] buffer, int offset, int length) throws IOException {
		// end-of-body header is stored as body
		if (type == (byte)0x49) {
			bodyPending = true;
			type = OBEX_BODY;
		} else if (type == OBEX_BODY)
			bodyPending = false;

		if (bodySink != null && type == OBEX_BODY) {
			bodySink.write(buffer, offset, length);
		} else {
			byte[] buf = byteValues.get(type);
			if (buf == null) {
				buf = new byte[length];
				System.arraycopy(buffer, offset, buf, 0, length);
			} else {
				byte[] oldBuf = buf;
				buf = new byte[oldBuf.length + length];
				System.arraycopy(oldBuf, 0, buf, 0, oldBuf.length);
				System.arraycopy(buffer, offset, buf, oldBuf.length, length);
			}
			byteValues.put(type, buf);
		}
	}

	boolean parse(byte[] buffer, int length, int offset) throws IOException {
		if (length < 3)
			return false;
		int packetLength = ((((int) buffer[1]) << 8) & 0xff00)
				+ ((int) buffer[2] & 0xff);

		if (packetLength > length)
			return false;
		setResponseCode((byte) (buffer[0] & 0x7f));
		finalBit = (buffer[0] & 0x80) != 0;
		offset += 3;
		if (getResponseCode() == 5) {
			connectFlags = buffer[3];
			offset = 5;
		}
		while (offset < packetLength) {
			byte type = buffer[offset];

			switch (type & 0xc0) {
			case 0x0:
			case 0x40: {
				if (offset + 3 > packetLength) {
					throw new IOException("Invalid response");
				}
				int tsz = (((int) buffer[offset + 1] << 8) & 0xff00)
						+ ((int) buffer[offset + 2] & 0xff);
				if (tsz < 3 || tsz + offset > packetLength) {
					throw new IOException("Invalid response");
				}
				switch (type & 0xc0) {
				case 0x0:
					putText(type, buffer, offset + 3, tsz - 3);
					break;
				case 0x40:
					appendBytes(type, buffer, offset + 3, tsz - 3);
					break;
				}
				offset += tsz;
				break;
			}

			case 0x80:
				if (offset + 2 > packetLength) {
					throw new IOException("Invalid response");
				}
				putByte(type, buffer, offset + 1);
				offset += 2;
				break;

			case 0xc0:
				if (offset + 5 > packetLength) {
					throw new IOException("Invalid response");
				}
				putInt(type, buffer, offset + 1);
				offset += 5;
				break;

			}
		}
		return true;

	}

	public byte getConnectFlags() {
		return connectFlags;
	}

	public boolean isBodyPending() {
		return bodyPending;
	}
}
