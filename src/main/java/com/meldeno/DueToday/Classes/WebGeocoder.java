package com.meldeno.DueToday.Classes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.location.Address;

/**
 * Looks up places by name with a web geocoding service, used when Android's Geocoder fails. It
 * sends GET <base>/search?q=<name>&limit=<max>&format=json and reads a JSON array of objects with
 * "lat", "lon" and "display_name".
 *
 * The base URL is the system property "WebGeocoderUrl" when set, else baseUrl.
 */
public class WebGeocoder {

	public static final String URL_PROPERTY = "WebGeocoderUrl";
	public static String baseUrl = "https://nominatim.openstreetmap.org";

	private static final int TIMEOUT = 15000;

	public WebGeocoder() {
	}

	public List<Address> getFromName(String name, int max) throws IOException, JSONException {
		String base = System.getProperty(URL_PROPERTY, baseUrl);
		if (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);

		URL url = new URL(base + "/search?q=" + URLEncoder.encode(name, "UTF-8")
				+ "&limit=" + max + "&format=json");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		StringBuilder body = new StringBuilder();

		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("User-Agent", "DueToday");

			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("Geocoder returned HTTP " + code);

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null)
					body.append(line).append('\n');
			} finally {
				reader.close();
			}
		} finally {
			connection.disconnect();
		}

		JSONArray places = new JSONArray(body.toString());
		List<Address> result = new ArrayList<Address>();

		for (int i = 0; i < places.length() && result.size() < max; i++) {
			JSONObject place = places.getJSONObject(i);
			Address address = new Address(Locale.getDefault());

			// The service sends the coordinates as strings; getString also reads plain numbers.
			address.setLatitude(Double.parseDouble(place.getString("lat")));
			address.setLongitude(Double.parseDouble(place.getString("lon")));
			address.setAddressLine(0, place.optString("display_name", name));
			result.add(address);
		}
		return result;
	}
}
