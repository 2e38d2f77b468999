// A stand-in for the web geocoding service that Classes/WebGeocoder calls: answers /search from places held in memory.
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * GET /search?q=NAME&limit=N&format=json returns a JSON array of {"lat","lon","display_name"} for
 * the places whose name contains q, or is contained in q, ignoring case; [] when none match, and
 * HTTP 503 for a name given to failOn.
 */
public class GeocoderStub {

	private static class Place {
		String name;
		double lat;
		double lon;
	}

	private final List<Place> _places = new ArrayList<Place>();
	private final Set<String> _failing = new HashSet<String>();
	private HttpServer _server;

	public GeocoderStub() {
	}

	/** Starts on 127.0.0.1; port 0 picks a free port (see getPort). */
	public GeocoderStub(int port) throws IOException {
		start(port);
	}

	public synchronized void addPlace(String name, double lat, double lon) {
		Place place = new Place();
		place.name = name;
		place.lat = lat;
		place.lon = lon;
		_places.add(place);
	}

	/** Answers HTTP 503 to look-ups of this name, as the service does when it can't serve one. */
	public synchronized void failOn(String name) {
		_failing.add(name.trim().toLowerCase(Locale.US));
	}

	public void start(int port) throws IOException {
		_server = StubHttp.start(port, "/search", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				search(exchange);
			}
		});
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	/** The base URL to give WebGeocoder. */
	public String getUrl() {
		return StubHttp.url(_server, "");
	}

	public void stop() {
		if (_server != null)
			_server.stop(0);
		_server = null;
	}

	private void search(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		StubHttp.decode(exchange.getRequestURI().getRawQuery(), "&", params);
		String q = params.containsKey("q") ? params.get("q").trim().toLowerCase(Locale.US) : "";
		int limit = Integer.MAX_VALUE;
		try {
			if (params.containsKey("limit"))
				limit = Integer.parseInt(params.get("limit"));
		} catch (NumberFormatException e) {
			// no limit
		}

		synchronized (this) {
			if (_failing.contains(q)) {
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
				return;
			}
		}

		StringBuilder json = new StringBuilder("[");
		int count = 0;
		synchronized (this) {
			for (Place place : _places) {
				if (count >= limit || q.length() == 0)
					break;
				String name = place.name.toLowerCase(Locale.US);
				if (name.contains(q) || q.contains(name)) {
					if (count > 0)
						json.append(',');
					json.append("{\"lat\":\"").append(place.lat)
						.append("\",\"lon\":\"").append(place.lon)
						.append("\",\"display_name\":\"").append(escape(place.name)).append("\"}");
					count++;
				}
			}
		}
		json.append(']');

		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		StubHttp.reply(exchange, json.toString());
	}

	private static String escape(String s) {
		StringBuilder out = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				out.append('\\').append(c);
			else if (c < 0x20)
				out.append(String.format("\\u%04x", (int) c));
			else
				out.append(c);
		}
		return out.toString();
	}
}
