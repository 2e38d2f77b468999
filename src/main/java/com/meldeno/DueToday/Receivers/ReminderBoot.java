/*
 * On a broadcast, schedules sync and starts AlarmService, which re-arms the task reminders and the
 * daily alarms, then stops.
 */
package com.meldeno.DueToday.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldeno.DueToday.Services.AlarmService;
import com.meldeno.DueToday.Sync;

public class ReminderBoot extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Sync.scheduleSync(context);
		
		Intent i = new Intent(context, AlarmService.class);
		context.startService(i);
	}

}
