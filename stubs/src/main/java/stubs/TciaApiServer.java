/*
 * Stand-in for the TCIA query API, which cannot be reached from here. It answers the three
 * queries that TciaHelper makes from a data file with one series a line:
 * sharedList|patientId|studyInstanceUID|seriesInstanceUID|byteCount|imageCount
 * where an empty byteCount or imageCount marks a private series.
 * Start: java -cp target/TciaDoiClientAPP.jar stubs.TciaApiServer PORT API_KEY DATA_FILE
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TciaApiServer implements HttpHandler {

	private final String apiKey;
	private final List<String[]> series = new ArrayList<String[]>();

	private TciaApiServer(String apiKey, String dataFile) throws IOException {
		this.apiKey = apiKey;
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty()) {
				series.add(line.split("\\|", -1));
			}
		}
	}

	/** Starts the service on localhost; port 0 takes a free port. */
	public static HttpServer start(int port, String apiKey, String dataFile) throws IOException {
		return EzidServer.serve(port, "/", new TciaApiServer(apiKey, dataFile));
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("TCIA API stand-in listening on http://localhost:" + server.getAddress().getPort());
	}

	@SuppressWarnings("unchecked")
	public void handle(HttpExchange exchange) throws IOException {
		if (!apiKey.equals(exchange.getRequestHeaders().getFirst("api_key"))) {
			EzidServer.send(exchange, 401, "Unauthorized");
			return;
		}
		String path = exchange.getRequestURI().getPath();
		// A format parameter is ignored and every answer is JSON, while the TCIA API can also
		// answer in CSV, HTML or XML.
		String name = parameter(exchange, "name");
		String uid = parameter(exchange, "UID");
		JSONArray answer = new JSONArray();
		for (String[] s : series) {
			JSONObject o = new JSONObject();
			if (path.endsWith("/SharedList/query/ContentsByName") && s[0].equals(name)) {
				o.put("SeriesInstanceUID", s[3]);
			} else if (path.endsWith("/TCIA/query/ParentUIDs") && s[3].equals(uid) && answer.isEmpty()) {
				o.put("patient_id", s[1]);
				o.put("study_instance_uid", s[2]);
				o.put("series_instance_uid", s[3]);
			} else if (path.endsWith("/TCIA/query/SeriesSize") && s[3].equals(uid) && answer.isEmpty()) {
				if (!s[4].isEmpty()) {
					o.put("byteCount", s[4]);
				}
				if (!s[5].isEmpty()) {
					o.put("imageCount", Integer.valueOf(s[5]));
				}
			} else {
				continue;
			}
			answer.add(o);
		}
		if (answer.isEmpty()) {
			EzidServer.send(exchange, 404, "Not Found");
		} else {
			EzidServer.send(exchange, 200, answer.toJSONString());
		}
	}

	private static String parameter(HttpExchange exchange, String name) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
			}
		}
		return null;
	}
}
