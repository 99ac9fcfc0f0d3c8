/*
 * Small working replacement for the app's own bookstore and update server (its backend, which
 * can't be had here). It serves, from a data folder, on loopback:
 *   books/*.zip   book zips laid out like the bundled one (a plist, a cover .png, the .txt)
 *   apk/N/*.apk   package files of versionCode N; a file named "unpublished" beside one hides it
 * GET /frt/getStoreBookInfo.do?id=N  the book whose plist has id N, or result_code 1
 * GET /frt/cover/N.png, /frt/book/NAME.zip  its cover and zip
 * GET /frt/apk/latest.do?name=P  the newest package whose file name starts with P, or 404
 * GET /frt/apk/file/N/NAME  that package file
 */
package com.draritix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BookServer implements HttpHandler {
	private static final Pattern STRING = Pattern.compile("<string>(.*?)</string>", Pattern.DOTALL);

	private final File books;
	private final File apks;
	private final HttpServer server;

	public BookServer(File dataDir, int port) throws IOException {
		books = new File(dataDir, "books");
		apks = new File(dataDir, "apk");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/frt/", this);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new BookServer(new File(args.length > 0 ? args[0] : "stubs/server"), args.length > 1 ? Integer.parseInt(args[1]) : 18090).start();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		try {
			if (path.equals("/frt/getStoreBookInfo.do")) {
				bookInfo(exchange, base, param(query, "id"));
			} else if (path.startsWith("/frt/cover/") && path.endsWith(".png")) {
				File zip = findBook(path.substring("/frt/cover/".length(), path.length() - 4));
				send(exchange, zip == null ? null : entry(zip, ".png"), "image/png");
			} else if (path.startsWith("/frt/book/")) {
				sendFile(exchange, new File(books, new File(path).getName()));
			} else if (path.equals("/frt/apk/latest.do")) {
				latestApk(exchange, base, param(query, "name"));
			} else if (path.startsWith("/frt/apk/file/")) {
				String[] parts = path.substring("/frt/apk/file/".length()).split("/");
				sendFile(exchange, new File(new File(apks, new File(parts[0]).getName()), new File(parts[1]).getName()));
			} else {
				send(exchange, null, null);
			}
		} finally {
			exchange.close();
		}
	}

	private void bookInfo(HttpExchange exchange, String base, String id) throws IOException {
		File zip = findBook(id);
		String json;
		if (zip == null) {
			json = "{\"result_code\":1,\"result_msg\":\"no book " + quote(String.valueOf(id)) + "\"}";
		} else {
			List<String> info = plist(zip);
			json = "{\"result_code\":0,\"result_msg\":{\"name\":\"" + quote(info.get(2)) + "\",\"author\":\""
					+ quote(info.get(0)) + "\",\"img_url\":\"" + base + "/frt/cover/" + id + ".png\",\"intro\":\""
					+ quote(info.get(4)) + "\",\"download_url\":\"" + base + "/frt/book/" + zip.getName() + "\"}}";
		}
		send(exchange, json.getBytes("UTF-8"), "application/json; charset=UTF-8");
	}

	private void latestApk(HttpExchange exchange, String base, String name) throws IOException {
		File newest = null;
		int newestVersion = -1;
		File[] versions = apks.listFiles();
		for (File dir : versions == null ? new File[0] : versions) {
			File[] files = dir.listFiles();
			for (File file : files == null ? new File[0] : files) {
				if (name != null && file.getName().startsWith(name) && file.getName().endsWith(".apk")
						&& Integer.parseInt(dir.getName()) > newestVersion) {
					newest = file;
					newestVersion = Integer.parseInt(dir.getName());
				}
			}
		}
		if (newest == null) {
			send(exchange, null, null);
			return;
		}
		int published = new File(newest.getParentFile(), "unpublished").exists() ? 0 : 1;
		String json = "{\"isPublish\":" + published + ",\"version\":" + newestVersion + ",\"name\":\""
				+ quote(newest.getName()) + "\",\"byteLength\":" + newest.length() + ",\"path\":\"" + base
				+ "/frt/apk/file/" + newestVersion + "/" + newest.getName() + "\"}";
		send(exchange, json.getBytes("UTF-8"), "application/json; charset=UTF-8");
	}

	private File findBook(String id) throws IOException {
		File[] zips = books.listFiles();
		for (File zip : zips == null ? new File[0] : zips) {
			if (zip.getName().endsWith(".zip") && plist(zip).get(1).equals(id)) {
				return zip;
			}
		}
		return null;
	}

	private static List<String> plist(File zip) throws IOException {
		List<String> values = new ArrayList<String>();
		Matcher m = STRING.matcher(new String(entry(zip, ".plist"), "UTF-8"));
		while (m.find()) {
			values.add(m.group(1));
		}
		return values;
	}

	private static byte[] entry(File zipFile, String suffix) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			for (ZipEntry e : java.util.Collections.list(zip.entries())) {
				if (e.getName().endsWith(suffix)) {
					InputStream in = zip.getInputStream(e);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
					}
					return out.toByteArray();
				}
			}
			return null;
		} finally {
			zip.close();
		}
	}

	private static String param(String query, String key) throws IOException {
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(key + "=")) {
				return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
			}
		}
		return null;
	}

	private static String quote(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	private void sendFile(HttpExchange exchange, File file) throws IOException {
		send(exchange, file.isFile() ? Files.readAllBytes(file.toPath()) : null, "application/octet-stream");
	}

	private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
