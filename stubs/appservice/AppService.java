/*
 * Stand-in for the app service (app-service.example), which can't be had here.
 * It answers POST /api/getAppUrl.php?id=ID from the table of app ids and URLs that its caller
 * gives it: {"err_code":2,"url":"..."} for a known id, {"err_code":1,"url":""} otherwise.
 * It listens on a free port of 127.0.0.1 and sets http.proxyHost/http.proxyPort to it, so that
 * the app's requests for the service's host reach it with no address in the code changed.
 */
package appservice;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public class AppService {

	private final HttpServer server;

	private AppService(Map<String, String> apps) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/getAppUrl.php", exchange -> {
			if (!exchange.getRequestMethod().equals("POST")) {
				exchange.sendResponseHeaders(405, -1);
				exchange.close();
				return;
			}
			String query = exchange.getRequestURI().getRawQuery();
			String id = query != null && query.startsWith("id=") ? query.substring(3) : "";
			String url = apps.get(id);
			String body = url == null ? "{\"err_code\":1,\"url\":\"\"}"
					: "{\"err_code\":2,\"url\":" + JSONObject.quote(url) + "}";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	/* Starts the service with the given app ids and URLs and points the HTTP proxy settings at it. */
	public static AppService start(Map<String, String> apps) throws IOException {
		AppService service = new AppService(apps);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.server.getAddress().getPort()));
		return service;
	}

	public void stop() {
		server.stop(0);
	}
}
