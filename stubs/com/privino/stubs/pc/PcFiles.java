package com.privino.stubs.pc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the PC program's file transfers (the PC program is not in the tree), beside PcClient:
 * the PC's requests on the phone's OBEX-style file port (SETPATH, GET of a file, a folder listing
 * or an lstat, PUT of a file, rename through the App header, delete by a PUT without body) and on
 * the Bluetooth FAST channel (varint request code, then varint-length UTF-8 strings). It works on
 * any stream pair: a TCP socket's or the streams of a Bluetooth socket.
 */
public class PcFiles {
	final DataInputStream in;
	final OutputStream out;
	/** Response code of the last OBEX reply (0xA0 OK, 0x90 continue, 0xC4 not found, ...). */
	public int code;

	public PcFiles(InputStream in, OutputStream out) {
		this.in = new DataInputStream(in);
		this.out = out;
	}

	/** A Name header: UTF-16BE text ending in a 16-bit zero. */
	public static byte[] name(String text) {
		byte[] value = (text.isEmpty() ? "" : text + "\0").getBytes(StandardCharsets.UTF_16BE);
		return header(0x01, value);
	}

	/** A header with a 16-bit length (ids 0x00-0x7F: text and byte sequences). */
	public static byte[] header(int id, byte[] value) {
		return concat(new byte[] {(byte) id, (byte) ((value.length + 3) >> 8), (byte) (value.length + 3)}, value);
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		for (byte[] part : parts)
			buf.write(part, 0, part.length);
		return buf.toByteArray();
	}

	/** Sends one packet (opcode, 16-bit length, then the fields) and reads the reply; returns the bodies it holds. */
	public byte[] send(int opcode, byte[]... fields) throws IOException {
		byte[] body = concat(fields);
		out.write(concat(new byte[] {(byte) opcode, (byte) ((body.length + 3) >> 8), (byte) (body.length + 3)}, body));
		out.flush();
		code = in.readUnsignedByte();
		byte[] reply = new byte[in.readUnsignedShort() - 3];
		in.readFully(reply);
		ByteArrayOutputStream bodies = new ByteArrayOutputStream();
		for (int i = 0; i < reply.length;) {
			int id = reply[i] & 0xFF;
			int length = (id & 0xC0) == 0x80 ? 2 : (id & 0xC0) == 0xC0 ? 5 : ((reply[i + 1] & 0xFF) << 8) + (reply[i + 2] & 0xFF);
			if (id == 0x48 || id == 0x49)
				bodies.write(reply, i + 3, length - 3);
			i += length;
		}
		return bodies.toByteArray();
	}

	/** SETPATH (0x85): flags byte (2 = don't create), constants byte, Name. Returns the response code. */
	public int setPath(String folder, boolean create) throws IOException {
		send(0x85, new byte[] {(byte) (create ? 0 : 2), 0}, name(folder));
		return code;
	}

	/** GET (0x83) with the given headers, then empty GETs while the phone answers continue; null unless it ends OK. */
	public byte[] get(byte[]... headers) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (byte[] part = send(0x83, headers);; part = send(0x83)) {
			data.write(part, 0, part.length);
			if (code != 0x90)
				return code == 0xA0 ? data.toByteArray() : null;
		}
	}

	/** GET of the listing of the current folder (type x-obex/folder-listing). */
	public String listing() throws IOException {
		byte[] xml = get(header(0x42, "x-obex/folder-listing\0".getBytes(StandardCharsets.US_ASCII)));
		return xml == null ? null : new String(xml, StandardCharsets.UTF_8);
	}

	/** PUT (0x82) of a whole file in one packet (End-of-Body); no body deletes the file. Returns the response code. */
	public int put(String file, byte[] data) throws IOException {
		send(0x82, name(file), data == null ? new byte[0] : header(0x49, data));
		return code;
	}

	/** PUT (0x82) without body, Name = new name, App header [1][length][old name]. Returns the response code. */
	public int rename(String oldName, String newName) throws IOException {
		byte[] old = oldName.getBytes(StandardCharsets.UTF_8);
		send(0x82, name(newName), header(0x4C, concat(new byte[] {1, (byte) old.length}, old)));
		return code;
	}

	static void writeVarint(ByteArrayOutputStream target, int value) {
		do {
			target.write((value & 0x7F) | (value > 0x7F ? 0x80 : 0));
			value >>>= 7;
		} while (value != 0);
	}

	int readVarint() throws IOException {
		int value = 0;
		for (int shift = 0;; shift += 7) {
			int b = in.readUnsignedByte();
			value |= (b & 0x7F) << shift;
			if (b < 0x80)
				return value;
		}
	}

	/**
	 * A FAST-channel request: the code (16 get, 20 listing, 24 lstat, ...) and its paths. Reads the reply: data
	 * chunks (68, length, bytes) up to OK (70, 0), returned joined; an error (65, length, code, message) gives null.
	 */
	public byte[] fast(int request, String... paths) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		writeVarint(buf, request);
		for (String path : paths) {
			byte[] text = path.getBytes(StandardCharsets.UTF_8);
			writeVarint(buf, text.length);
			buf.write(text, 0, text.length);
		}
		out.write(buf.toByteArray());
		out.flush();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (;;) {
			int reply = readVarint();
			byte[] chunk = new byte[readVarint()];
			in.readFully(chunk);
			if (reply == 70)
				return data.toByteArray();
			if (reply != 68)
				return null;
			data.write(chunk, 0, chunk.length);
		}
	}
}
