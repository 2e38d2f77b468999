// The shared HTTP plumbing of the stand-ins for web services: a server on 127.0.0.1, the request's parameters, the reply, md5.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

final class StubHttp {

	/** A stand-in's answer to a request: the path below its prefix and the request's parameters give the reply's text. */
	interface Answer {
		String answer(String path, Map<String, String> params) throws Exception;
	}

	/** A stand-in's reply when answering failed. */
	interface Failed {
		String reply(Exception e);
	}

	private StubHttp() {
	}

	/** Serves path on 127.0.0.1 at port (0 picks a free one) with handler. */
	static HttpServer start(int port, String path, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext(path, handler);
		server.start();
		return server;
	}

	/** The server's address followed by path. */
	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Answers every request below prefix with HTTP 200 and answer's text, or failed's when answering throws;
	 * parameters come from the query and a posted form, their pairs split by the separators (a regex).
	 */
	static HttpHandler answering(final String prefix, final String separators, final Answer answer, final Failed failed) {
		return new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String body;
				try {
					body = answer.answer(exchange.getRequestURI().getPath().substring(prefix.length()), params(exchange, separators));
				} catch (Exception e) {
					body = failed.reply(e);
				}
				reply(exchange, body);
			}
		};
	}

	/** Replies HTTP 200 with the text. */
	static void reply(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The parameters of the query and of a posted form. */
	static Map<String, String> params(HttpExchange exchange, String separators) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		decode(exchange.getRequestURI().getRawQuery(), separators, p);
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			body.write(buf, 0, n);
		decode(body.toString("UTF-8"), separators, p);
		return p;
	}

	/** Adds the name=value pairs of a query or form, split by the separators (a regex), to p. */
	static void decode(String query, String separators, Map<String, String> p) throws IOException {
		if (query == null)
			return;
		for (String pair : query.split(separators)) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
