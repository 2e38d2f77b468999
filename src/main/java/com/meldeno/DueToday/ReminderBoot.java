package com.meldeno.DueToday;

import android.content.BroadcastReceiver;
import android.content.Intent;

/**
 * Broadcast receiver for boot. On boot, we schedule synchronizations, and start the
 * task alarm reminder service
 */
public class ReminderBoot extends BroadcastReceiver {
	
	@Override
	public void onReceive(android.content.Context context, Intent intent) {
		// Runs for any intent delivered here, because the action is not checked.
		Sync.scheduleSync(context);
		// we also start the alarm service here
		Intent i = new Intent(context, AlarmService.class);
		context.startService(i);

	}
	

}
