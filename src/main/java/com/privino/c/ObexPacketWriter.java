package com.privino.c;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ObexPacketWriter {
	BufferedOutputStream output;
	ByteArrayOutputStream buffer;
	byte opcode;

	public ObexPacketWriter(BufferedOutputStream os) {
		output = os;
		buffer = new ByteArrayOutputStream();
	}

	void writeConnectHeader() {
		opcode = (byte) 0x80;
		buffer.write(0x10);
		buffer.write(0);
		buffer.write(16);
		buffer.write(0);
	}

	public void setOpcode(byte opcode) {
		this.opcode = opcode;
	}

	void writeInt(byte type, int value) {
		buffer.write(type);
		buffer.write(value >> 24);
		buffer.write(value >> 16);
		buffer.write(value >> 8);
		buffer.write(value);
	}

	void writeString(byte type, String value) {
		int packetLength = value.length() * 2 + 3;
		buffer.write(type);
		buffer.write(packetLength >> 8);
		buffer.write(packetLength & 0xff);

		for (int i = 0; i < value.length(); i++) {
			buffer.write(((int) value.charAt(i) >> 8));
			buffer.write(((int) value.charAt(i) & 0xff));
		}
	}

	void writeBytes(byte type, byte[] value) {
		writeBytesRange(type, value, 0, value.length);
	}

	public void writeBytesRange(byte type, byte[] value, int offset,
			int length) {
		int packetLength = length + 3;
		buffer.write(type);
		buffer.write(packetLength >> 8);
		buffer.write(packetLength & 0xff);
		buffer.write(value, offset, length);
	}

	void setBodyOpcode() {
		opcode = (byte) 0x83;
	}

	public void sendPacket() throws IOException {
		int packetLength = buffer.size() + 3;
		output.write(opcode);
		output.write(packetLength >> 8);
		output.write(packetLength & 0xff);
		buffer.writeTo(output);
		output.flush();
		buffer.reset();
	}
}
