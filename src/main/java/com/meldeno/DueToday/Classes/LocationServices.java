/*
 * Keeps one static location-tracking instance alive between startLocationServices and
 * stopLocationServices. Starting registers a listener with the LocationManager on the network
 * provider, or on the passive one if network is off, and caches the last known fix. Each update
 * replaces the cached location and pings the global OnLocationChanged callback, which then reads
 * it through getLocation. Enabling or disabling a provider tears the instance down and starts a
 * new one, so the provider choice is made again.
 */
package com.meldeno.DueToday.Classes;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationServices {

	/**
	 * Minimum time between updates in milliseconds, passed as minTime to requestLocationUpdates.
	 */
	public static final int MINIMUM_UPDATE = 60000;
	public static final int MINIMUM_DISTANCE = 1000;  // meters
	
	/**
	 * Current instance; null means stopped, which isRunning reports.
	 */
	private static LocationServices _services = null;
	/**
	 * Listener registered for the current instance; a new one is created on every start.
	 */
	private static CLocationListener _listener;
	private static OnLocationChanged _globallistener;
	/**
	 * Kept so the provider callbacks can restart the service with the same context.
	 */
	private static Context _context;
	
	private LocationManager _manager;
	private Location _location;
	
	/**
	 * Only called from startLocationServices, after _listener and _context have been set.
	 */
	private LocationServices(Context context, OnLocationChanged listener) {
		_globallistener = listener;
		_manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		String provider;
		
		if(_manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			provider = LocationManager.NETWORK_PROVIDER;
		else
			provider = LocationManager.PASSIVE_PROVIDER;
	
		// Updates arrive at most once a minute and only after a move of at least 1000 m.
		_manager.requestLocationUpdates(provider, MINIMUM_UPDATE, MINIMUM_DISTANCE, _listener);
		
		// A missing last known fix is not an error here; _location stays null until an update
		// arrives or getLocation retries.
		try {
			_location = internalGetLocation();
		} catch(ELocationServicesException ex) {
			_location = null;
		}
	}
	
	private void stopListening() {
		_manager.removeUpdates(_listener);
	}
	
	/**
	 * Falls back from the network to the passive provider's last known fix, skipping disabled
	 * providers. The first non-null fix is cached. If neither provider has one, NO_LOCATION is
	 * thrown.
	 */
	private Location internalGetLocation() throws ELocationServicesException {
		if(_location == null) {
			if(_manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				_location = _manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		
		if(_location == null) {
			if(_manager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER))
				_location = _manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		}

		if(_location == null)
			throw new ELocationServicesException(ELocationServicesException.NO_LOCATION);
						
		return _location;
	}

	/**
	 * Needs startLocationServices to have run. It returns the cached fix or queries the providers
	 * again, so it can throw NO_LOCATION.
	 */
	public static Location getLocation() throws ELocationServicesException {
		if(_services._location == null)
			return _services.internalGetLocation();
		else
			return _services._location;
	}
	
	public static void startLocationServices(Context context, OnLocationChanged listener) {
		// Stop first so the previously registered listener is removed
		if(_services != null)
			stopLocationServices();
		
		// Replacing the listener after the stop means the old one is no longer registered, and the
		// new instance registers this one.
		_listener = new CLocationListener();
		_context = context;
		
		_services = new LocationServices(context, listener);
	}
	
	/**
	 * Needs a running instance. Clearing _services makes late callbacks in CLocationListener drop
	 * their updates.
	 */
	public static void stopLocationServices() {
		_services.stopListening();
		_services = null;
	}
	
	public static boolean isRunning() {
		return _services != null;
	}
	
	/**
	 * Shared callback that writes into whichever instance is current, not one fixed instance.
	 */
	private static class CLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			// Updates that arrive after a stop are ignored.
			if(_services != null) {
				_services._location = location;
				
				// The callback takes no arguments; the new fix is read back through getLocation.
				if(_globallistener != null)
					_globallistener.onLocationChanged();
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { }

		/**
		 * Restarting builds a new instance, so the cached fix is dropped and re-read from the last
		 * known locations.
		 */
		@Override
		public void onProviderDisabled(String provider) {
			stopLocationServices();
			startLocationServices(_context, _globallistener);
		}

		@Override
		public void onProviderEnabled(String provider) {
			stopLocationServices();
			startLocationServices(_context, _globallistener);
		}		
		
	}
	
    /**
     * Message is one of the string constants below; the constructor is package-private, so only
     * code in this package creates it.
     */
    public static class ELocationServicesException extends Exception {
    	private static final long serialVersionUID = 1L;
    	
    	public final static String NO_PROVIDER = "No location providers enabled";
    	public final static String NO_LOCATION = "No location provided";
    	
    	ELocationServicesException(String error) {
             super(error);
        } 
    }	
	
    /**
     * Notified after each new fix has been stored.
     */
    public interface OnLocationChanged {
    	void onLocationChanged();
    }
    
}
