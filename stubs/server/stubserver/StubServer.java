// Stand-in for the app's remote servers (DEVELOPERS.md: stubs/): a small local HTTP server on
// loopback. It serves the files of stubs/server/files (the remote tracks and the podcast's M3U
// playlist) and plays the live stream's server: /stream streams radio.ogg over and over, and
// /7.html answers the SHOUTcast-style status line from its own counts.
// Start: java stubs/server/stubserver/StubServer.java [port] [files folder]

package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Serves files from a local folder on loopback, loops one Ogg file as an endless stream, and keeps
 * listener counts under the instance lock for the status page.
 */
public class StubServer {

	public static final int PORT = 8765;
	static final String STREAM_TITLE = "Hakim Radio";
	static final int MAX_LISTENERS = 32;
	/** The stream is sent at this rate, in kilobits per second. */
	static final int BITRATE = 64;

	private final HttpServer server;
	private final Path files;
	private int listeners;
	private int peakListeners;
	private final Set<String> uniqueListeners = new HashSet<>();

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT,
				Paths.get(args.length > 1 ? args[1] : "stubs/server/files"));
		System.out.println("serving on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT) + "/");
	}

	public static StubServer start(int port, Path files) throws IOException {
		return new StubServer(port, files);
	}

	private StubServer(int port, Path files) throws IOException {
		this.files = files;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::serveFile);
		server.createContext("/stream", this::stream);
		server.createContext("/7.html", this::status);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		Path file = files.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		if (!file.startsWith(files) || !Files.isRegularFile(file)) {
			send(exchange, 404, "text/plain", "not found");
			return;
		}
		String name = file.getFileName().toString();
		byte[] body = Files.readAllBytes(file);
		exchange.getResponseHeaders().set("Content-Type",
				name.endsWith(".m3u") ? "audio/x-mpegurl" : "audio/ogg");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void stream(HttpExchange exchange) throws IOException {
		byte[] audio = Files.readAllBytes(files.resolve("radio.ogg"));
		synchronized (this) {
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
		exchange.getResponseHeaders().set("icy-name", STREAM_TITLE);
		exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
		exchange.sendResponseHeaders(200, 0);
		int chunk = BITRATE * 1000 / 8 / 4;
		try (OutputStream out = exchange.getResponseBody()) {
			for (int offset = 0;; offset = (offset + chunk) % audio.length) {
				out.write(audio, offset, Math.min(chunk, audio.length - offset));
				out.flush();
				Thread.sleep(250);
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		} finally {
			synchronized (this) {
				listeners--;
			}
		}
	}

	private void status(HttpExchange exchange) throws IOException {
		String line;
		synchronized (this) {
			// Fields follow the SHOUTcast status order (current, status, peak, max, unique,
			// bitrate, song title); here the stream status is fixed at 1 and the last field is the
			// fixed stream title rather than the playing song.
			line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
					+ uniqueListeners.size() + "," + BITRATE + "," + STREAM_TITLE;
		}
		send(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
	}

	private static void send(HttpExchange exchange, int code, String type, String body)
			throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
