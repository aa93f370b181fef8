package com.privino.stubs.dropbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Dropbox API v2 servers (api and content hosts), which can't be had here. Plain HTTP on a free
 * loopback port; the Dropbox folder is a folder on disk. It answers only what the app's SDK calls send:
 * files/list_folder (pageSize entries a page) and list_folder/continue, create_folder, get_metadata, delete,
 * download, upload, and auth/token/revoke. A request needs a bearer token that issueToken gave and no revoke took.
 * The app reaches it through its setting dropbox_server = url().
 */
public class DropboxServer {
	public final File root;
	public int pageSize = 1;
	private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
	private final HttpServer server;

	public DropboxServer(File root) throws IOException {
		this.root = root;
		root.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/2/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** A new access token, as the sign-in page hands one out. */
	public String issueToken() {
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return token;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !tokens.contains(auth.replace("Bearer ", ""))) {
				send(ex, 401, "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");
				return;
			}
			String route = ex.getRequestURI().getPath().substring(3);
			byte[] body = ex.getRequestBody().readAllBytes();
			String arg = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
			if (arg == null)
				arg = new String(body, StandardCharsets.UTF_8);
			File f = file(field(arg, "path"));
			switch (route) {
			case "auth/token/revoke":
				tokens.remove(auth.replace("Bearer ", ""));
				send(ex, 200, "null");
				break;
			case "files/list_folder":
				if (!f.isDirectory())
					send(ex, 409, error("path", "not_found"));
				else
					sendPage(ex, f, 0);
				break;
			case "files/list_folder/continue":
				String[] cursor = field(arg, "cursor").split("\n");
				sendPage(ex, file(cursor[0]), Integer.parseInt(cursor[1]));
				break;
			case "files/create_folder":
				if (f.exists())
					send(ex, 409, "{\"error_summary\": \"path/conflict/\", \"error\": {\".tag\": \"path\", \"path\": {\".tag\": \"conflict\", \"conflict\": {\".tag\": \"folder\"}}}}");
				else {
					f.mkdirs();
					send(ex, 200, metadata(f, false));
				}
				break;
			case "files/get_metadata":
			case "files/delete":
				if (!f.exists()) {
					send(ex, 409, error(route.equals("files/delete") ? "path_lookup" : "path", "not_found"));
					break;
				}
				String m = metadata(f, true);
				if (route.equals("files/delete"))
					delete(f);
				send(ex, 200, m);
				break;
			case "files/download":
				if (!f.isFile()) {
					send(ex, 409, error("path", "not_found"));
					break;
				}
				ex.getResponseHeaders().add("Dropbox-API-Result", ascii(metadata(f, false)));
				ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
				ex.sendResponseHeaders(200, f.length());
				try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
					in.transferTo(out);
				}
				break;
			case "files/upload":
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), body);
				send(ex, 200, metadata(f, false));
				break;
			default:
				send(ex, 404, "unknown route " + route);
			}
		} catch (RuntimeException e) {
			send(ex, 400, "Error in call: " + e);
		} finally {
			ex.close();
		}
	}

	private void sendPage(HttpExchange ex, File dir, int start) throws IOException {
		File[] list = dir.listFiles();
		Arrays.sort(list);
		int end = Math.min(list.length, start + pageSize);
		StringBuilder sb = new StringBuilder("{\"entries\": [");
		for (int i = start; i < end; i++)
			sb.append(i > start ? ", " : "").append(metadata(list[i], true));
		String cursor = "/" + root.toPath().relativize(dir.toPath()).toString().replace(File.separatorChar, '/') + "\n" + end;
		sb.append("], \"cursor\": \"").append(escape(cursor)).append("\", \"has_more\": ").append(end < list.length).append('}');
		send(ex, 200, sb.toString());
	}

	private File file(String path) {
		if (path == null)
			return root;
		File f = root;
		for (String part : path.split("/"))
			if (!part.isEmpty()) {
				if (part.equals("..") || part.equals("."))
					throw new IllegalArgumentException("path " + path);
				f = new File(f, part);
			}
		return f;
	}

	private String metadata(File f, boolean tag) {
		String path = "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
		StringBuilder sb = new StringBuilder("{");
		if (tag)
			sb.append("\".tag\": \"").append(f.isDirectory() ? "folder" : "file").append("\", ");
		sb.append("\"name\": \"").append(escape(f.getName())).append("\", \"id\": \"id:").append(Integer.toHexString(path.hashCode()))
				.append("\", \"path_lower\": \"").append(escape(path.toLowerCase())).append("\", \"path_display\": \"").append(escape(path)).append('"');
		if (f.isFile()) {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
			String time = fmt.format(new Date(f.lastModified()));
			sb.append(", \"client_modified\": \"").append(time).append("\", \"server_modified\": \"").append(time)
					.append("\", \"rev\": \"").append(String.format("%012x", f.lastModified())).append("\", \"size\": ").append(f.length());
		}
		return sb.append('}').toString();
	}

	private static String error(String tag, String reason) {
		return "{\"error_summary\": \"" + tag + "/" + reason + "/\", \"error\": {\".tag\": \"" + tag + "\", \"" + tag + "\": {\".tag\": \"" + reason + "\"}}}";
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	private static void send(HttpExchange ex, int code, String json) throws IOException {
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", code == 200 || code == 409 || code == 401 ? "application/json" : "text/plain");
		ex.sendResponseHeaders(code, data.length);
		ex.getResponseBody().write(data);
	}

	/** The string value of a field of a JSON object (the requests' arguments are flat). */
	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		if (!m.find())
			return null;
		StringBuilder sb = new StringBuilder();
		String s = m.group(1);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				c = s.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				} else if (c == 'n')
					c = '\n';
				else if (c == 't')
					c = '\t';
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		return sb.toString();
	}

	/** HTTP headers carry ASCII: other characters as JSON escapes, as Dropbox sends them. */
	private static String ascii(String json) {
		StringBuilder sb = new StringBuilder();
		for (char c : json.toCharArray())
			sb.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return sb.toString();
	}
}
