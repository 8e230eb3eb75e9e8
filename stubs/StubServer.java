/*
 * Stand-in for servers that cannot be had here: the vendor's update server
 * (/dload/autoupdate.php?f=NAME&e=EXT) and the sites of the default feeds. It listens on
 * 127.0.0.1 only. The emulator's JVM reaches it as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the addresses in the reader stay as
 * they are; a feed added by hand can point at http://127.0.0.1:PORT/... directly.
 *
 * Start: java stubs/StubServer.java [PORT [FOLDER]]   (8080 and stubs/site when left out)
 *
 * The update answer is "version;code;minimumCode;url;changelog;" for the release of that name and
 * extension with the highest code in FOLDER/releases, whose lines read
 * "NAME;EXT;version;code;minimumCode;url;changelog;"; 404 when there is none. Any other path is
 * served from the file of that path under FOLDER, whatever the host asked for.
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File folder = new File(args.length > 1 ? args[1] : "stubs/site");
		start(port, folder);
		System.out.println("Stand-in server on 127.0.0.1:" + port + ", serving " + folder);
	}

	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				answer(exchange, folder);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, File folder) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		if (path.equals("/dload/autoupdate.php")) {
			String name = null;
			String extension = null;
			String query = exchange.getRequestURI().getQuery();
			for (String pair : (query == null ? "" : query).split("&")) {
				if (pair.startsWith("f=")) {
					name = pair.substring(2);
				} else if (pair.startsWith("e=")) {
					extension = pair.substring(2);
				}
			}
			String release = newestRelease(new File(folder, "releases"), name + ";" + extension + ";");
			if (release != null) {
				body = release.getBytes("UTF-8");
			}
		} else {
			File file = new File(folder, path);
			if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
	}

	private static String newestRelease(File releases, String prefix) throws IOException {
		String newest = null;
		int newestCode = Integer.MIN_VALUE;
		if (!releases.isFile()) {
			return null;
		}
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(releases), "UTF-8"))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.startsWith(prefix)) {
					continue;
				}
				String release = line.substring(prefix.length());
				int code = Integer.parseInt(release.split(";")[1]);
				if (code > newestCode) {
					newestCode = code;
					newest = release;
				}
			}
		}
		return newest;
	}
}
