/*
 * Stand-in for the EZID identifier service, which cannot be reached from here. It keeps the
 * identifiers in memory and answers the calls that edu.ucsb.nceas.ezid.EZIDClient makes:
 * PUT /id/{identifier} with Basic credentials and an ANVL body, and GET /id/{identifier}.
 * Start: java -cp target/TciaDoiClientAPP.jar stubs.EzidServer PORT USER PASSWORD
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EzidServer implements HttpHandler {

	private static final Pattern PERCENT = Pattern.compile("%([0-9A-Fa-f]{2})");

	private final String authorization;
	private final Map<String, Map<String, String>> identifiers = new ConcurrentHashMap<String, Map<String, String>>();

	private EzidServer(String user, String password) {
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** Starts the service on localhost; port 0 takes a free port. */
	public static HttpServer start(int port, String user, String password) throws IOException {
		return serve(port, "/id/", new EzidServer(user, password));
	}

	static HttpServer serve(int port, String path, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(path, handler);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("EZID stand-in listening on http://localhost:" + server.getAddress().getPort());
	}

	public void handle(HttpExchange exchange) throws IOException {
		String identifier = exchange.getRequestURI().getPath().substring("/id/".length());
		if ("PUT".equals(exchange.getRequestMethod())) {
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				send(exchange, 401, "error: unauthorized");
			} else if (identifiers.putIfAbsent(identifier, parse(exchange)) != null) {
				send(exchange, 400, "error: bad request - identifier already exists");
			} else {
				// Unlike the EZID service, the stub prints each new identifier to its own standard
				// output.
				System.out.println(identifier);
				send(exchange, 201, "success: " + identifier);
			}
			return;
		}
		// Methods other than PUT, DELETE and POST included, are answered as reads; the EZID
		// service modifies with POST and deletes with DELETE.
		Map<String, String> metadata = identifiers.get(identifier);
		if (metadata == null) {
			send(exchange, 400, "error: bad request - no such identifier");
			return;
		}
		StringBuilder body = new StringBuilder("success: " + identifier + "\n");
		for (Map.Entry<String, String> e : metadata.entrySet()) {
			body.append(e.getKey()).append(": ")
					.append(e.getValue().replace("%", "%25").replace("\r", "%0D").replace("\n", "%0A")).append("\n");
		}
		send(exchange, 200, body.toString());
	}

	/** Reads the ANVL body: one "name: value" line an entry, with %XX escapes in the value. */
	private static Map<String, String> parse(HttpExchange exchange) {
		Scanner s = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
		Map<String, String> metadata = new LinkedHashMap<String, String>();
		for (String line : (s.hasNext() ? s.next() : "").split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			Matcher m = PERCENT.matcher(line.substring(colon + 1).trim());
			StringBuffer value = new StringBuffer();
			while (m.find()) {
				m.appendReplacement(value, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
			}
			m.appendTail(value);
			metadata.put(line.substring(0, colon).trim(), value.toString());
		}
		return metadata;
	}

	static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
