/*
 * Posts one reminder notification when a scheduled broadcast arrives and overdue tasks exist for
 * today, then refreshes all widgets. setup registers a repeating alarm for this receiver at the
 * preferred hour and minute. Each alarm runs onReceive, which counts overdue task ids from the
 * database and, if any exist, calls addNotification. The notification always uses the same id, so
 * a later reminder replaces the earlier one rather than stacking.
 */
package com.meldeno.DueToday;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.meldeno.DueToday.Preferences.Preferences;

import java.util.ArrayList;

public class OverdueReceiver extends BroadcastReceiver {

	public static String ACTION = "OverdueReminder";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Only the non-lite build checks the database; widgets are refreshed in either case.
		if (!DueToday.isLite(context))
		{
			Database db = new Database(context);

			ArrayList<Integer> ids = new ArrayList<Integer>();
			db.findTodayOverdue(ids, -1);
			
			// With no overdue ids, no notification is posted and any earlier one is left as it is.
			if (ids.size() > 0)
				addNotification(context, ids.size());
			
			db.close();
		}
				
		Widget.updateAllWidgets(context, false);
	}

	private void addNotification(Context context, int overdue)
	{
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification n = new Notification(R.drawable.notify_icon, context.getText(R.string.Overdue), System.currentTimeMillis());

        Preferences prefs = Preferences.getPreferences(context);

        Intent i = new Intent(context, DueToday.class);
        i.setAction(ACTION);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("ShowToday", true);
        
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);

        n.setLatestEventInfo(context, context.getText(R.string.app_name), "Overdue Tasks", pi);

        n.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

        // parseColor throws on a colour name or hex string it cannot read, so a bad preference
        // value falls back to plain red.
        try {
        	n.ledARGB = Color.parseColor(prefs.get("Overdue Color", "red"));
        } 
        catch (Exception e) {
        	n.ledARGB = Color.RED;
        }

        // The LED blinks 300 ms on and 1000 ms off.
        n.ledOffMS = 1000;
        n.ledOnMS = 300;
        // Clearing defaults means only the sound, vibration and light set here take effect.
        n.defaults = 0;
        // The count of overdue tasks is shown as the notification's number.
        n.number = overdue;
        
        // The pattern waits 500 ms, vibrates 750 ms, pauses 500 ms, then vibrates 750 ms once.
        if (prefs.get("Overdue Vibrate", false))
        	n.vibrate = new long[] {500, 750, 500, 750};
        
        n.sound = Uri.parse(prefs.get("OverdueAlert", "content://settings/system/notification_sound"));

        // unique identifier for overdue notification
        nm.notify(java.lang.Integer.MAX_VALUE, n);
	}
	
	public static void setup(Context context)
	{
		Preferences prefs = Preferences.getPreferences(context);		

		DateTime dt = DateTime.encodeTime(prefs.get("OverdueHour", 8), prefs.get("OverdueMinute", 0), 0, 0);
		
		// Adds the integer part of the current DateTime value to the encoded time of day; the cast
		// drops Now's fractional part, so the start is anchored to the preferred hour (default
		// 8:00) rather than to the current moment.
		dt.setValue(dt.getValue() + (int) DateTime.Now().getValue());
		
		AlarmService.addRepeated(context, ACTION, OverdueReceiver.class, dt);
	}
}
