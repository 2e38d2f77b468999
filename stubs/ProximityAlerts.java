// A stand-in for the device's proximity alerts (LocationManager.addProximityAlert), which Robolectric's location shadow lacks.
package stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the registered alerts in memory. When the simulated location crosses an alert's circle it
 * sends the alert's PendingIntent with KEY_PROXIMITY_ENTERING, as Android does. Use it with
 * {@code @Config(shadows = ProximityAlerts.class)} and get it through Shadow.extract.
 */
@Implements(LocationManager.class)
public class ProximityAlerts extends ShadowLocationManager {

	public static class Alert {
		public final double latitude;
		public final double longitude;
		public final float radius;
		public final PendingIntent intent;
		boolean inside;

		Alert(double latitude, double longitude, float radius, PendingIntent intent) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			this.intent = intent;
		}
	}

	private final List<Alert> _alerts = new ArrayList<Alert>();

	@Implementation
	protected synchronized void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
		removeProximityAlert(intent);
		_alerts.add(new Alert(latitude, longitude, radius, intent));
	}

	@Implementation
	protected synchronized void removeProximityAlert(PendingIntent intent) {
		for (int i = _alerts.size() - 1; i >= 0; i--)
			if (_alerts.get(i).intent.equals(intent))
				_alerts.remove(i);
	}

	public synchronized List<Alert> getProximityAlerts() {
		return new ArrayList<Alert>(_alerts);
	}

	/** Moves the device and fires the alerts whose circle it enters or leaves. */
	@Override
	public void simulateLocation(Location location) {
		super.simulateLocation(location);
		for (Alert alert : getProximityAlerts()) {
			float[] distance = new float[1];
			Location.distanceBetween(alert.latitude, alert.longitude, location.getLatitude(), location.getLongitude(), distance);
			boolean inside = distance[0] <= alert.radius;
			if (inside != alert.inside) {
				alert.inside = inside;
				try {
					alert.intent.send(RuntimeEnvironment.getApplication(), 0,
							new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, inside));
				} catch (PendingIntent.CanceledException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
