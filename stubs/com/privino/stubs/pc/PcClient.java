package com.privino.stubs.pc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the PC program that drives the phone's connector service (not in the tree): it
 * connects to a TCP port on this machine, sends each request in the SSE framing (0xFD opens a
 * list, 0xFF separates atoms, 0xFE closes; lists nest) and decodes each reply into nested lists
 * of strings.
 *
 * Run: java com.privino.stubs.pc.PcClient HOST PORT 'REQUEST' ...; a request is its atoms
 * separated by spaces, ( ) around a nested list, '' for an empty atom, e.g. '8 guid PC 1234' or
 * '11 content://sms (_id body)'.
 */
public class PcClient implements AutoCloseable {
	final Socket socket;
	final InputStream in;
	final OutputStream out;

	public PcClient(InetAddress host, int port) throws IOException {
		socket = new Socket(host, port);
		socket.setSoTimeout(20000);
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	/** Over a stream pair that is already open, e.g. a Bluetooth socket's; close() then closes nothing. */
	public PcClient(InputStream in, OutputStream out) {
		socket = null;
		this.in = in;
		this.out = out;
	}

	/** Sends one request (atoms as Strings or numbers, nested lists as Lists) and reads its reply. */
	public List<Object> request(Object... items) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		encode(buf, java.util.Arrays.asList(items));
		out.write(buf.toByteArray());
		out.flush();
		return readReply();
	}

	static void encode(ByteArrayOutputStream buf, List<?> list) {
		buf.write(0xFD);
		boolean first = true;
		for (Object item : list) {
			if (item instanceof List) {
				encode(buf, (List<?>) item);
			} else {
				if (!first)
					buf.write(0xFF);
				byte[] b = String.valueOf(item).getBytes(StandardCharsets.UTF_8);
				buf.write(b, 0, b.length);
			}
			first = false;
		}
		buf.write(0xFE);
	}

	/** Reads one reply: bytes before its first 0xFD are skipped; it ends when its top list closes. */
	@SuppressWarnings("unchecked")
	public List<Object> readReply() throws IOException {
		List<List<Object>> stack = new ArrayList<List<Object>>();
		ByteArrayOutputStream word = new ByteArrayOutputStream();
		boolean afterSeparator = false;
		List<Object> root = null;
		for (;;) {
			int b = in.read();
			if (b < 0)
				throw new IOException("connection closed");
			if (root == null) {
				if (b == 0xFD)
					stack.add(root = new ArrayList<Object>());
				continue;
			}
			List<Object> current = stack.get(stack.size() - 1);
			if (b == 0xFD || b == 0xFE || b == 0xFF) {
				if (word.size() > 0 || (b == 0xFF && afterSeparator))
					current.add(new String(word.toByteArray(), StandardCharsets.UTF_8));
				word.reset();
				afterSeparator = b == 0xFF;
				if (b == 0xFD) {
					List<Object> child = new ArrayList<Object>();
					current.add(child);
					stack.add(child);
				} else if (b == 0xFE) {
					stack.remove(stack.size() - 1);
					if (stack.isEmpty())
						return root;
				}
			} else {
				word.write(b);
			}
		}
	}

	/** Parses one command-line request: atoms split by spaces, ( ) for lists, '' for "". */
	static List<Object> parse(String text) {
		List<List<Object>> stack = new ArrayList<List<Object>>();
		stack.add(new ArrayList<Object>());
		for (String token : text.replace("(", " ( ").replace(")", " ) ").trim().split("\\s+")) {
			if (token.equals("(")) {
				List<Object> child = new ArrayList<Object>();
				stack.get(stack.size() - 1).add(child);
				stack.add(child);
			} else if (token.equals(")")) {
				stack.remove(stack.size() - 1);
			} else {
				stack.get(stack.size() - 1).add(token.equals("''") ? "" : token);
			}
		}
		return stack.get(0);
	}

	@Override
	public void close() throws IOException {
		if (socket != null)
			socket.close();
	}

	public static void main(String[] args) throws IOException {
		try (PcClient client = new PcClient(InetAddress.getByName(args[0]), Integer.parseInt(args[1]))) {
			for (int i = 2; i < args.length; i++)
				System.out.println(client.request(parse(args[i]).toArray()));
		}
	}
}
