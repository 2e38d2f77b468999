package com.meldeno.DueToday.Receivers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;

import com.meldeno.DueToday.Adapters.TaskAdapter;
import com.meldeno.DueToday.Classes.ContactPicker;
import com.meldeno.DueToday.Classes.NotificationBuilder;
import com.meldeno.DueToday.Classes.WebGeocoder;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.DueToday;
import com.meldeno.DueToday.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProximityReceiver extends BroadcastReceiver {
	public static final String PROX_ALERT_INTENT = "com.meldeno.DueToday.ProximityAlert";
	public static final String REQUEST_CODE = "RequestCode";

	public static final int RANGE = 1000;
	
	@Override
	public void onReceive(Context context, Intent intent) {
        boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
    	// The context id is the numeric suffix after PROX_ALERT_INTENT in the action. A
    	// non-numeric suffix throws NumberFormatException.
    	int cxtId = Integer.parseInt(intent.getAction().substring(PROX_ALERT_INTENT.length()));

    	// Exit events are ignored.
    	if (entering) {
	    	checkNotificationRequired(context, cxtId);
    	}
	}
	

	private static PendingIntent createIntent(Context context, int id) {
		Intent i = new Intent(context, ProximityReceiver.class);
		// The id goes into both the action and the request code. Each id then has its own
		// PendingIntent, and a rebuilt one matches the registered alert so it can be removed.
		i.setAction(PROX_ALERT_INTENT + Integer.toString(id));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, i, 0);
		
		return pendingIntent;
	}
	
	/**
	 * Replaces the context's alert with one of RANGE metres round its place: the stored point for
	 * Cxt.CURRENT, else the first place the geocoders find for its address (Cxt.SEARCH) or for its
	 * contact's postal addresses (Cxt.CONTACT, which needs an Activity). The look-up may go to the
	 * network, so it runs on its own thread, and only the latest request for a context registers
	 * its alert. A context with no place found gets no alert.
	 */
	public static void createReminder(Context context, final Cxt item) {
		final LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		final PendingIntent pendingIntent = createIntent(context, item.getId());
		final Context app = context.getApplicationContext();
		final ArrayList<String> places = new ArrayList<String>();
		final int request;
		
		synchronized (_requests) {
			request = newRequest(item.getId());
			lm.removeProximityAlert(pendingIntent);
		}
		
		if (item.getMethod() == Cxt.SEARCH)
			places.add(item.getData());
		else if (item.getMethod() == Cxt.CONTACT && context instanceof Activity)
			places.addAll(new ContactPicker((Activity) context).getAddresses(item.getData()));
		
		new Thread() {
			@Override
			public void run() {
				Address place = null;
				if (item.getMethod() == Cxt.CURRENT) {
					place = new Address(java.util.Locale.getDefault());
					place.setLatitude(item.getLatitude());
					place.setLongitude(item.getLongitude());
				}
				for (int i = 0; place == null && i < places.size(); i++)
					place = geocode(app, places.get(i));
				
				synchronized (_requests) {
					if (place != null && _requests.get(item.getId()) == request)
						lm.addProximityAlert(place.getLatitude(), place.getLongitude(), RANGE, -1, pendingIntent);
				}
			}
		}.start();
	}
	
	/** The number of requests made for each context id; a newer one makes older ones stale. */
	private static final HashMap<Integer, Integer> _requests = new HashMap<Integer, Integer>();
	
	private static int newRequest(int id) {
		Integer last = _requests.get(id);
		int request = (last == null) ? 1 : last + 1;
		_requests.put(id, request);
		return request;
	}
	
	/**
	 * The first place Android's geocoder finds for the name, or WebGeocoder's when that one
	 * fails; null when neither finds one.
	 */
	private static Address geocode(Context context, String name) {
		if (name == null || name.trim().length() == 0)
			return null;
		List<Address> found = null;
		try {
			found = new Geocoder(context).getFromLocationName(name, 1);
		} catch (IOException e) {
			try {
				found = new WebGeocoder().getFromName(name, 1);
			} catch (Exception e1) {
				found = null;
			}
		}
		return (found != null && found.size() > 0) ? found.get(0) : null;
	}
	
	public static void deleteReminder(Context context, int id) {
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		PendingIntent pendingIntent = createIntent(context, id);
				
		// A look-up still running for this context must not register its alert afterwards.
		synchronized (_requests) {
			newRequest(id);
			lm.removeProximityAlert(pendingIntent);
		}
		
	}
	
	/**
	 * Posts a notification naming the context and listing its open tasks; a context that is gone
	 * or has no open task posts nothing. Tapping it opens the context's list.
	 */
	private void checkNotificationRequired(Context context, int id) {
		Database db = new Database(context);
		Cxt cxt = db.fetchContext(id);
		ArrayList<Task> tasks = (cxt == null || cxt.isDeleted()) ? new ArrayList<Task>() : TaskAdapter.retrieveContextTasks(db, id);
		db.close();
		
		if (tasks.size() == 0)
			return;
		
		ArrayList<String> subjects = new ArrayList<String>();
		for (Task task : tasks)
			subjects.add(task.getSubject());
		String text = android.text.TextUtils.join(", ", subjects);
		
		// DueToday opens a context's list for OpenView 2000000 + its id.
		Intent intent = new Intent(context, DueToday.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("OpenView", 2000000 + id);
		PendingIntent pending = PendingIntent.getActivity(context, id, intent, 0);
		
		Notification n = new NotificationBuilder(context).
				setSmallIcon(R.drawable.notify_icon).
				setTickerText(cxt.getName()).
				setContentTitle(cxt.getName()).
				setContentText(text).
				setInbox(subjects).
				setAutoCancel(true).
				build(pending);
		
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(PROX_ALERT_INTENT, id, n);
	}
}
