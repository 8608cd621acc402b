/*
 * Stand-in for the app's video server, which can't be had here: a plain HTTP file server on
 * 127.0.0.1 that serves the files of one folder with their Content-Length, and answers
 * "Range: bytes=N-" with 206 and the rest of the file, so that a download can resume.
 * Start: java stubs/VideoServer.java PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public final class VideoServer {

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> serve(exchange, folder.getCanonicalFile()));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private static void serve(HttpExchange exchange, File folder) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
		String range = exchange.getRequestHeaders().getFirst("Range");
		long offset = range != null && range.matches("bytes=\\d+-") ? Long.parseLong(range.substring(6, range.length() - 1)) : 0;
		if (!file.isFile() || !file.getPath().startsWith(folder.getPath() + File.separator)) {
			exchange.sendResponseHeaders(404, -1);
		} else if (offset > 0 && offset >= file.length()) {
			exchange.sendResponseHeaders(416, -1);
		} else {
			long length = file.length() - offset;
			if (offset > 0)
				exchange.getResponseHeaders().set("Content-Range", "bytes " + offset + "-" + (file.length() - 1) + "/" + file.length());
			exchange.sendResponseHeaders(offset > 0 ? 206 : 200, length == 0 ? -1 : length);
			try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = exchange.getResponseBody()) {
				in.skipNBytes(offset);
				in.transferTo(out);
			}
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("serving " + args[1] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
