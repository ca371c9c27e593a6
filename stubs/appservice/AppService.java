/*
 * Stand-in for the app service (app-service.example), which can't be had here.
 * It answers POST /api/getAppUrl.php?id=ID from the table of app ids and URLs that its caller
 * gives it: {"err_code":2,"url":"..."} for a known id, {"err_code":1,"url":""} otherwise.
 * It serves HTTPS on 127.0.0.1 with a certificate for app-service.example that keytool makes once
 * a run, and sets the trust store to it; a CONNECT tunnel on a free port of 127.0.0.1, named in
 * https.proxyHost/https.proxyPort, takes the app's requests for the service's host to it with no
 * address in the code changed.
 */
package appservice;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class AppService {

	private static final String PASSWORD = "stand-in";
	private static File keyStore;

	private final HttpsServer server;
	private final ServerSocket tunnel;

	private AppService(Map<String, String> apps) throws Exception {
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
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
		tunnel = new ServerSocket(0, 50, server.getAddress().getAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket client = tunnel.accept();
					new Thread(() -> connect(client)).start();
				}
			} catch (IOException closed) {
			}
		}).start();
	}

	/* Reads the CONNECT request's head, answers it and joins the client to the HTTPS server. */
	private void connect(Socket client) {
		try (Socket c = client; Socket s = new Socket(server.getAddress().getAddress(), server.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			for (int b, tail = 0; tail != 0x0d0a0d0a && (b = in.read()) >= 0;) {
				tail = tail << 8 | b;
			}
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			new Thread(() -> pipe(s, c)).start();
			pipe(c, s);
		} catch (IOException closed) {
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException closed) {
		}
	}

	private static synchronized SSLContext sslContext() throws Exception {
		if (keyStore == null) {
			keyStore = File.createTempFile("app-service", ".p12");
			keyStore.delete();
			keyStore.deleteOnExit();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keyalg", "RSA", "-alias", "app-service", "-dname", "CN=app-service.example",
					"-ext", "san=dns:app-service.example", "-validity", "2", "-storetype", "PKCS12",
					"-keystore", keyStore.getPath(), "-storepass", PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	/* Starts the service with the given app ids and URLs and points the HTTPS proxy and trust settings at it. */
	public static AppService start(Map<String, String> apps) throws Exception {
		AppService service = new AppService(apps);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(service.tunnel.getLocalPort()));
		System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		return service;
	}

	public void stop() {
		server.stop(0);
		try {
			tunnel.close();
		} catch (IOException closed) {
		}
	}
}
