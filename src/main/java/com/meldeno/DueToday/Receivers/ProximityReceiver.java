package com.meldeno.DueToday.Receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.meldeno.DueToday.DataTypes.Cxt;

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
	
	public static void createReminder(Context context, Cxt item) {
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		PendingIntent pendingIntent = createIntent(context, item.getId());
				
		lm.removeProximityAlert(pendingIntent);
	}
	
	public static void deleteReminder(Context context, int id) {
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		PendingIntent pendingIntent = createIntent(context, id);
				
		lm.removeProximityAlert(pendingIntent);
		
	}
	
	private void checkNotificationRequired(Context context, int id) {
	}
}
