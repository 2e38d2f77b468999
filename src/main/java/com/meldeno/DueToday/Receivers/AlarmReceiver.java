/*
 * Handles the broadcasts raised by the task alarms and by the sync schedule. A task, snooze or nag
 * alarm posts the task's notification unless the task is complete, clears its main alarm and, for
 * an incomplete nagging task, arms the next nag a minute later. The three sync actions start a
 * sync instead. The database is opened for every broadcast and closed at the end, whichever branch
 * runs.
 */
package com.meldeno.DueToday.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.Services.AlarmService;
import com.meldeno.DueToday.Sync;

public class AlarmReceiver extends BroadcastReceiver {
	public static final String TASKID = "TaskId";
	public static final String COLOR = "Color";
	public static final String	ALERT = "Alert";
	public static final String	VIBRATE = "Vibrate";
	public static final String	NOTIFIER = "Notifier";
	
	private static final String START_SYNC		= "com.meldeno.DueToday.SYNC";
	
	public static final String ACTION_TASK = "due today task";
	public static final String ACTION_SNOOZE = "due today task snooze";
	public static final String ACTION_NAG = "due today task nag";
	public static final String ACTION_PROJECT = "due today project";
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Stays -1 when the intent has no extras, so the rebuilt actions end in -1; a bundle
		// without TaskId gives 0 instead.
		int id = -1;
		if (bundle != null) {
		    id = bundle.getInt(TASKID);
		}
		Database db = new Database(context);
		
		String action = intent.getAction();
		// Alarm actions carry the task id, so task 42's alarm fires "due today task42"; only that
		// exact string matches here.
		String taskAction = ACTION_TASK + Integer.toString(id);
		String snoozeAction = ACTION_SNOOZE + Integer.toString(id);
		String nagAction = ACTION_NAG + Integer.toString(id);
		
		if ((action.compareTo(taskAction) == 0) ||
			(action.compareTo(snoozeAction) == 0) ||
			(action.compareTo(nagAction) == 0)) {
			Task t = db.fetchTask(id);
			
			if (t != null) {
				if (!t.getComplete()) {
					AlarmService.createNotification(context, t);
				}
				
				AlarmService.removeReminder(context, t);
				if (t.getNagging() && !t.getComplete()) {
					AlarmService.addNaggingReminder(context, t);
				}
			}
		}
		else if (action.equals("SyncService")		||
				action.equals("TaskPro-SyncSchedule") ||
				action.equals(START_SYNC)) {
			Sync.syncNow(context);
		}
		
		db.close();
	}
}
