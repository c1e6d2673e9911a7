// Stand-in for the push server that PnoteUtil talks to: keeps each device's token with its GUID
// and counts each message's openings, printing what it takes.
// Run: java stubs/server/pnoteserver/PushServer.java [port]   (port 8765 by default)
package pnoteserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens on localhost only; each endpoint reads a URL-encoded form body and answers 400 when its
 * key is missing, else 200 with OK. A missing guid is stored as an empty string, and a repeated
 * token overwrites its earlier guid.
 */
public class PushServer {
	public final Map<String, String> guidByToken = new ConcurrentHashMap<>();
	public final Map<String, Integer> openings = new ConcurrentHashMap<>();
	private final HttpServer server;

	public PushServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/registDevice", exchange -> {
			Map<String, String> form = readForm(exchange);
			String token = form.get("token");
			if (token == null) {
				answer(exchange, 400, "token missing");
				return;
			}
			guidByToken.put(token, form.getOrDefault("guid", ""));
			System.out.println("push server: device token=" + token + " guid=" + form.get("guid"));
			answer(exchange, 200, "OK");
		});
		server.createContext("/messageCounter", exchange -> {
			String mid = readForm(exchange).get("mid");
			if (mid == null) {
				answer(exchange, 400, "mid missing");
				return;
			}
			int count = openings.merge(mid, 1, Integer::sum);
			System.out.println("push server: message mid=" + mid + " opened " + count + " time(s)");
			answer(exchange, 200, "OK");
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("push server: listening on http://localhost:" + server.port());
	}
}
