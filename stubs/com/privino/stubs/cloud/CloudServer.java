package com.privino.stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the vendor's backup server (the app's CloudSession posts to it). A plain HTTP server on a
 * free loopback port; each account is a folder (email) under the root holding account.properties and,
 * per uploaded file, id.dat (the zip), id.properties (label, size, date, HasPhB, HasSMS) and id.info
 * (the INFO part). Every request is one multipart POST with a TYPE part:
 * S status and file list, C create account, U upload, D download, E delete file, H restore finished.
 * Run by itself: java com.privino.stubs.cloud.CloudServer [folder] [port] [slots]
 */
public class CloudServer {
	public final File root;
	public final int slots;
	/** TYPE and FILENAME of every request, in order ("H:12" for a restore-finished note). */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	public CloudServer(File root, int port, int slots) throws IOException {
		this.root = root;
		this.slots = slots;
		root.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/air/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		CloudServer s = new CloudServer(new File(args.length > 0 ? args[0] : "cloud-data"),
				args.length > 1 ? Integer.parseInt(args[1]) : 0, args.length > 2 ? Integer.parseInt(args[2]) : 5);
		System.out.println("Cloud stand-in at " + s.url() + " storing in " + s.root.getAbsolutePath());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			int b = ct == null ? -1 : ct.indexOf("boundary=");
			if (!"POST".equals(ex.getRequestMethod()) || b < 0) {
				send(ex, "text/plain", "multipart POST expected".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, byte[]> parts = parseMultipart(ex.getRequestBody().readAllBytes(), ct.substring(b + 9));
			String type = text(parts, "TYPE");
			requests.add(type + (parts.containsKey("FILENAME") ? ":" + text(parts, "FILENAME") : ""));
			answer(ex, type, parts);
		} catch (RuntimeException e) {
			e.printStackTrace();
			sendStatus(ex, "E", "");
		} finally {
			ex.close();
		}
	}

	private void answer(HttpExchange ex, String type, Map<String, byte[]> parts) throws IOException {
		String mail = text(parts, "MAIL"), pass = text(parts, "PASS");
		File dir = new File(root, mail.replaceAll("[^A-Za-z0-9@._-]", "_"));
		File accountFile = new File(dir, "account.properties");
		if ("C".equals(type)) {
			if (mail.length() == 0 || pass.length() == 0) {
				sendStatus(ex, "E", "");
				return;
			}
			if (!accountFile.exists()) {
				dir.mkdirs();
				Properties p = new Properties();
				p.setProperty("password", pass);
				store(p, accountFile);
			}
			sendStatus(ex, pass.equals(load(accountFile).getProperty("password")) ? "A" : "P", "");
			return;
		}
		if (!accountFile.exists()) {
			sendStatus(ex, "X", "");
			return;
		}
		if (!pass.equals(load(accountFile).getProperty("password"))) {
			sendStatus(ex, "P", "");
			return;
		}
		String id = parts.containsKey("FILENAME") ? text(parts, "FILENAME").replaceAll("[^0-9]", "") : "";
		File data = new File(dir, id + ".dat");
		switch (type) {
		case "S":
		case "H":
			sendStatus(ex, "A", fileList(dir));
			return;
		case "U":
			if (fileIds(dir).size() >= slots) {
				sendStatus(ex, "L", fileList(dir));
				return;
			}
			long next = 1;
			for (long n : fileIds(dir))
				next = Math.max(next, n + 1);
			byte[] file = parts.get("FILE");
			Files.write(new File(dir, next + ".dat").toPath(), file == null ? new byte[0] : file);
			Properties p = new Properties();
			p.setProperty("label", text(parts, "LABEL"));
			p.setProperty("size", Integer.toString(file == null ? 0 : file.length));
			p.setProperty("date", Long.toString(System.currentTimeMillis()));
			p.setProperty("HasPhB", text(parts, "HASPHB"));
			p.setProperty("HasSMS", text(parts, "HASSMS"));
			store(p, new File(dir, next + ".properties"));
			Files.write(new File(dir, next + ".info").toPath(), parts.containsKey("INFO") ? parts.get("INFO") : new byte[0]);
			sendStatus(ex, "A", fileList(dir));
			return;
		case "D":
			if (id.length() == 0 || !data.exists()) {
				sendStatus(ex, "E", "");
				return;
			}
			send(ex, "application/octet-stream", Files.readAllBytes(data.toPath()));
			return;
		case "E":
			if (id.length() == 0 || !data.exists()) {
				sendStatus(ex, "E", "");
				return;
			}
			for (String ext : new String[] { ".dat", ".properties", ".info" })
				new File(dir, id + ext).delete();
			sendStatus(ex, "A", fileList(dir));
			return;
		default:
			sendStatus(ex, "E", "");
		}
	}

	private static List<Long> fileIds(File dir) {
		List<Long> ids = new ArrayList<Long>();
		String[] names = dir.list();
		if (names != null)
			for (String n : names)
				if (n.endsWith(".dat"))
					ids.add(Long.parseLong(n.substring(0, n.length() - 4)));
		Collections.sort(ids);
		return ids;
	}

	private String fileList(File dir) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (long id : fileIds(dir)) {
			Properties p = load(new File(dir, id + ".properties"));
			sb.append("<FILE id=\"").append(id).append("\" label=\"").append(escape(p.getProperty("label", "")))
					.append("\" size=\"").append(p.getProperty("size", "0")).append("\" date=\"").append(p.getProperty("date", "0"))
					.append("\" HasPhB=\"").append(p.getProperty("HasPhB", "1")).append("\" HasSMS=\"").append(p.getProperty("HasSMS", "0"))
					.append("\"><INFO>");
			File info = new File(dir, id + ".info");
			if (info.exists())
				sb.append(new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8));
			sb.append("</INFO></FILE>");
		}
		return sb.toString();
	}

	private void sendStatus(HttpExchange ex, String status, String body) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ACCOUNT status=\"" + status + "\"><SLOTS>" + slots + "</SLOTS>" + body + "</ACCOUNT>";
		send(ex, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	/** Splits a multipart/form-data body into its named parts; a part with its own Content-Length is read by that length. */
	private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			pos += delim.length;
			if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-')
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
			if (headEnd < 0)
				break;
			String head = new String(body, pos, headEnd - pos, StandardCharsets.UTF_8);
			int start = headEnd + 4, end;
			String len = header(head, "Content-Length:");
			end = len != null ? start + Integer.parseInt(len.trim()) : indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
			if (end < 0 || end > body.length)
				break;
			String disp = header(head, "Content-Disposition:");
			int n = disp == null ? -1 : disp.indexOf("name=\"");
			if (n >= 0) {
				byte[] value = new byte[end - start];
				System.arraycopy(body, start, value, 0, value.length);
				parts.put(disp.substring(n + 6, disp.indexOf('"', n + 6)), value);
			}
			pos = indexOf(body, delim, end);
		}
		return parts;
	}

	private static String header(String head, String name) {
		for (String line : head.split("\r\n"))
			if (line.regionMatches(true, 0, name, 0, name.length()))
				return line.substring(name.length()).trim();
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static String text(Map<String, byte[]> parts, String name) {
		byte[] v = parts.get(name);
		return v == null ? "" : new String(v, StandardCharsets.UTF_8);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Properties load(File f) throws IOException {
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(f.toPath())) {
			p.load(in);
		}
		return p;
	}

	private static void store(Properties p, File f) throws IOException {
		try (OutputStream out = Files.newOutputStream(f.toPath())) {
			p.store(out, null);
		}
	}
}
