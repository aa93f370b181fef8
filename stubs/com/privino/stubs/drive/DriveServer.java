package com.privino.stubs.drive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Google Drive API v3 server, which can't be had here. Plain HTTP on a free loopback port; My Drive
 * is a folder on disk (a Drive folder is a folder, any other file a file), ids are handed out as files are met, "root"
 * is the folder itself. It answers only what the app's client sends: files list with its query ('ID' in parents,
 * mimeType = or != 'T', name = 'N', trashed=false) and pageSize, create (metadata only, or a resumable media upload),
 * get (metadata, or alt=media for the content) and delete. A request needs a bearer token that issueToken gave.
 * The app reaches it through its setting drive_root_url = rootUrl().
 */
public class DriveServer {
	static final String FOLDER = "application/vnd.google-apps.folder";
	public final File root;
	private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
	private final Map<String, File> files = new HashMap<String, File>();
	private final Map<String, String> uploads = new HashMap<String, String>();
	private final Map<String, ByteArrayOutputStream> uploaded = new HashMap<String, ByteArrayOutputStream>();
	private final HttpServer server;

	public DriveServer(File root) throws IOException {
		this.root = root;
		root.mkdirs();
		files.put("root", root);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String rootUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** A new OAuth access token, as Google's token service hands one out. */
	public String issueToken() {
		String token = "ya29." + Long.toHexString(System.nanoTime());
		tokens.add(token);
		return token;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !tokens.contains(auth.replace("Bearer ", ""))) {
				send(ex, 401, "{\"error\": {\"code\": 401, \"message\": \"Invalid Credentials\"}}");
				return;
			}
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			String method = ex.getRequestMethod();
			// the client gzips what it sends
			byte[] body = ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(ex.getRequestBody())
					: ex.getRequestBody()).readAllBytes();
			if (path.equals("/drive/v3/files") && method.equals("GET"))
				list(ex, query);
			else if (path.equals("/drive/v3/files") && method.equals("POST"))
				send(ex, 200, json(create(new String(body, StandardCharsets.UTF_8), null), query));
			else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
				String id = Long.toHexString(System.nanoTime());
				uploads.put(id, new String(body, StandardCharsets.UTF_8));
				uploaded.put(id, new ByteArrayOutputStream());
				ex.getResponseHeaders().add("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
				send(ex, 200, "");
			} else if (path.equals("/upload/drive/v3/files") && method.equals("PUT"))
				upload(ex, query.get("upload_id"), body);
			else if (path.startsWith("/drive/v3/files/") && files.containsKey(path.substring(16))) {
				File f = files.get(path.substring(16));
				if (method.equals("DELETE")) {
					delete(f);
					ex.sendResponseHeaders(204, -1);
				} else if ("media".equals(query.get("alt"))) {
					byte[] data = Files.readAllBytes(f.toPath());
					ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
					ex.sendResponseHeaders(200, data.length);
					ex.getResponseBody().write(data);
				} else
					send(ex, 200, json(f, query));
			} else
				send(ex, 404, "{\"error\": {\"code\": 404, \"message\": \"File not found: " + path + "\"}}");
		} catch (RuntimeException e) {
			send(ex, 400, "{\"error\": {\"code\": 400, \"message\": \"" + e + "\"}}");
		} finally {
			ex.close();
		}
	}

	private void list(HttpExchange ex, Map<String, String> query) throws IOException {
		String parent = null, name = null, mime = null;
		boolean notMime = false;
		Matcher m = Pattern.compile("\\s*(?:'((?:[^'\\\\]|\\\\.)*)' in parents|(\\w+)\\s*(!?=)\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(\\w+)))\\s*(?:and|$)")
				.matcher(query.get("q"));
		while (m.find()) {
			if (m.group(1) != null)
				parent = unescape(m.group(1));
			else if (m.group(2).equals("name"))
				name = unescape(m.group(4));
			else if (m.group(2).equals("mimeType")) {
				mime = unescape(m.group(4));
				notMime = m.group(3).equals("!=");
			}
		}
		File dir = files.get(parent);
		List<File> found = new ArrayList<File>();
		File[] children = dir == null ? null : dir.listFiles();
		if (children != null) {
			Arrays.sort(children);
			for (File c : children)
				if ((name == null || name.equals(c.getName())) && (mime == null || notMime != mime.equals(mimeType(c))))
					found.add(c);
		}
		int max = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
		StringBuilder sb = new StringBuilder("{\"kind\": \"drive#fileList\", \"files\": [");
		for (int i = 0; i < found.size() && i < max; i++)
			sb.append(i > 0 ? ", " : "").append(json(found.get(i), query));
		send(ex, 200, sb.append("]}").toString());
	}

	private void upload(HttpExchange ex, String id, byte[] body) throws IOException {
		ByteArrayOutputStream data = uploaded.get(id);
		data.write(body);
		// Content-Range: bytes FIRST-LAST/TOTAL, bytes */TOTAL; TOTAL is * while the client doesn't know it yet
		String range = ex.getRequestHeaders().getFirst("Content-Range");
		String total = range == null ? String.valueOf(data.size()) : range.substring(range.indexOf('/') + 1);
		if (total.equals("*") || Long.parseLong(total) > data.size()) {
			ex.getResponseHeaders().add("Range", "bytes=0-" + (data.size() - 1));
			ex.sendResponseHeaders(308, -1);
			return;
		}
		uploaded.remove(id);
		send(ex, 200, json(create(uploads.remove(id), data.toByteArray()), query(ex.getRequestURI().getRawQuery())));
	}

	/** Creates a file (content given) or folder from the JSON metadata a create request sends. */
	private File create(String meta, byte[] content) throws IOException {
		Matcher parents = Pattern.compile("\"parents\"\\s*:\\s*\\[\\s*\"([^\"]*)\"").matcher(meta);
		File dir = files.get(parents.find() ? parents.group(1) : "root");
		File f = new File(dir, field(meta, "name"));
		if (f.getName().equals("..") || f.getName().equals(".") || f.exists())
			throw new IllegalArgumentException("name " + f.getName());
		if (FOLDER.equals(field(meta, "mimeType")))
			f.mkdir();
		else
			Files.write(f.toPath(), content == null ? new byte[0] : content);
		return f;
	}

	private String idOf(File f) {
		if (f.equals(root))
			return "root";
		for (Map.Entry<String, File> e : files.entrySet())
			if (e.getValue().equals(f))
				return e.getKey();
		String id = "1" + Long.toHexString(System.nanoTime());
		files.put(id, f);
		return id;
	}

	/** A file's metadata; as on Drive, its size only when the request's fields ask for it. */
	private String json(File f, Map<String, String> query) {
		StringBuilder sb = new StringBuilder("{\"kind\": \"drive#file\", \"id\": \"").append(idOf(f)).append("\", \"name\": \"")
				.append(escape(f.getName())).append("\", \"mimeType\": \"").append(mimeType(f)).append("\", \"parents\": [\"")
				.append(idOf(f.getParentFile())).append("\"]");
		if (f.isFile() && query.getOrDefault("fields", "").contains("size"))
			sb.append(", \"size\": \"").append(f.length()).append('"');
		return sb.append('}').toString();
	}

	private static String mimeType(File f) {
		return f.isDirectory() ? FOLDER : f.getName().endsWith(".zip") ? "application/zip" : "application/octet-stream";
	}

	private void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		files.values().remove(f);
		f.delete();
	}

	private static void send(HttpExchange ex, int code, String json) throws IOException {
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		ex.getResponseBody().write(data);
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return q;
	}

	/** The string value of a field of a JSON object. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? unescape(m.group(1)) : null;
	}

	/** Takes off the backslash escapes of a JSON string or a query literal (\\uXXXX as JSON writes them). */
	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				c = s.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return sb.toString();
	}
}
