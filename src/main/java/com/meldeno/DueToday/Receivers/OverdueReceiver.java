/*
 * Posts one notification counting today's overdue tasks, and schedules the daily alarm that
 * triggers it. setup registers a repeating broadcast at the preferred hour and minute. Each firing
 * runs onReceive: except in the lite edition, it asks the database for the overdue ids and posts
 * the notification if there are any. In every edition it then refreshes all widgets.
 */
package com.meldeno.DueToday.Receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.Classes.NotificationBuilder;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.DueToday;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;
import com.meldeno.DueToday.Services.AlarmService;
import com.meldeno.DueToday.Widget;

import java.util.ArrayList;

public class OverdueReceiver extends BroadcastReceiver {
	public static String ACTION = "OverdueReminder";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!DueToday.isLite(context)) {
			Database db = new Database(context);
			ArrayList<Integer> items = new ArrayList<Integer>();
			
			// Fills items with the overdue ids; only their count is used, as the number shown on
			// the notification.
			db.findTodayOverdue(items, -1);
			
			if (items.size() > 0) {
				addNotification(context, items.size());
			}

			db.close();
		}

		Widget.updateAllWidgets(context, false);
	}

	/**
	 * Colour, vibration and sound come from preferences. An unparsable "Overdue Color" leaves the
	 * light red, vibration stays off unless "Overdue Vibrate" is set, and the sound defaults to
	 * the system notification sound.
	 */
	private void addNotification(Context context, int count) {
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationBuilder nb = new NotificationBuilder(context);
		Preferences prefs = Preferences.getPreferences(context);
        long[] vibrate = { 500, 750, 500, 750 };
        int color = Color.RED;
        
        try {
            color = Color.parseColor(prefs.get("Overdue Color", "red"));
        } catch (Exception e) {;}


		Intent intent = new Intent(context, DueToday.class);
		intent.setAction(ACTION);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("ShowToday", true);
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);
		
	    if (!prefs.get("Overdue Vibrate", false)) {
	    	vibrate = null;
	    }
	    
		Notification n = nb.
				setSmallIcon(R.drawable.notify_icon).
				setDefaults(0).
				setTickerText(context.getString(R.string.Overdue)).
				setContentTitle(context.getString(R.string.app_name)).
				setContentText("Overdue Tasks").
				setLights(color, 300, 1000).
				setAutoCancel(true).
				setCount(count).
				setVibrate(vibrate).
				setSound(Uri.parse(prefs.get("OverdueAlert", "content://settings/system/notification_sound"))).
				build(pending);
		
		// The fixed id makes each new overdue notification replace the previous one instead of
		// stacking.
		nm.notify(Integer.MAX_VALUE, n);
	}
		
	public static void setup(Context context) {
		Preferences prefs = Preferences.getPreferences(context);
		// OverdueHour and OverdueMinute default to 8 and 0. addRepeated cancels the earlier alarm
		// first, so calling setup again moves the alarm rather than adding a second one.
		DateTime when = DateTime.encodeTime(prefs.get("OverdueHour", 8), prefs.get("OverdueMinute", 0), 0, 0);
		when.setValue(when.getValue() + (int)DateTime.Now().getValue());
		
		AlarmService.addRepeated(context, ACTION, OverdueReceiver.class, when);
	}
}
