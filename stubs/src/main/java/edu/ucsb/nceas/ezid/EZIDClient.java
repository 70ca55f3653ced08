/*
 * Stand-in for the EZID client library, which no registry serves. It has only the members that
 * DoiRequester calls, and registers identifiers with an EZID service over HTTP: the service at
 * the system property "ezid.url" (default http://localhost:8085), such as stubs.EzidServer.
 */
package edu.ucsb.nceas.ezid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class EZIDClient {

	private String credentials;

	public void login(String username, String password) {
		credentials = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Registers the identifier with its metadata, sent as ANVL. A reply other than 201 is printed
	 * to stderr.
	 */
	public void create(String identifier, HashMap<String, String> metadata) throws InterruptedException {
		StringBuilder anvl = new StringBuilder();
		for (Map.Entry<String, String> e : metadata.entrySet()) {
			anvl.append(e.getKey()).append(": ").append(escape(e.getValue())).append("\n");
		}
		try {
			URL url = new URL(System.getProperty("ezid.url", "http://localhost:8085") + "/id/" + identifier);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("PUT");
			con.setDoOutput(true);
			con.setRequestProperty("Authorization", "Basic " + credentials);
			con.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			try (OutputStream os = con.getOutputStream()) {
				os.write(anvl.toString().getBytes(StandardCharsets.UTF_8));
			}
			int status = con.getResponseCode();
			if (status != 201) {
				System.err.println("EZID create failed (HTTP " + status + "): " + read(con.getErrorStream()));
			}
			con.disconnect();
		} catch (IOException e) {
			System.err.println("EZID create failed: " + e);
		}
	}

	public void shutdown() {
		credentials = null;
	}

	private static String escape(String value) {
		return value.replace("%", "%25").replace("\r", "%0D").replace("\n", "%0A");
	}

	private static String read(InputStream is) throws IOException {
		if (is == null) {
			return "";
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = is.read(b)) > 0; ) {
			buf.write(b, 0, n);
		}
		is.close();
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}
}
