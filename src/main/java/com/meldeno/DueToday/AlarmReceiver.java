/*
 * Handles alarm broadcasts. A task reminder or snooze posts a notification and clears the task's
 * reminder alarm, and a sync action starts a sync. Task actions carry the task id in the action
 * string, so the receiver rebuilds the expected strings from the TaskId extra and compares them
 * exactly.
 */
package com.meldeno.DueToday;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AlarmReceiver extends BroadcastReceiver
{
	public static final String TASKID = "TaskId";
	public static final String ALERT = "Alert";
	public static final String VIBRATE = "Vibrate";
	public static final String COLOR = "Color";
	public static final String NOTIFIER = "Notifier";
	public static final String ACTION_TASK = "due today task";
	public static final String ACTION_SNOOZE = "due today task snooze";
	public static final String ACTION_PROJECT = "due today project";
	private static final String START_SYNC = "com.meldeno.DueToday.SYNC";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();
		// With no extras the id stays -1, so the rebuilt actions end in "-1".
		int taskId = -1;
		Database db;
		
    	if (extras != null)
    		taskId = extras.getInt(TASKID);
    	
		db = new Database(context);

		String iAction = intent.getAction();
		// Mirrors AlarmService.createIntent; for task 12 this is "due today task12".
		String tags = ACTION_TASK + Integer.toString(taskId);
		String sTag = ACTION_SNOOZE + Integer.toString(taskId);
		
		if ((iAction.compareTo(tags) == 0) || (iAction.compareTo(sTag) == 0))
		{
			Task task = db.fetchTask(taskId);

			if (task != null)
			{
				if (!task.getComplete())
					AlarmService.createNotification(context, task);
				
				// The reminder alarm is cancelled even for a completed task, which gets no
				// notification.
				AlarmService.removeReminder(context, task);
			}
		}
		else if ((iAction.equals("SyncService")) || (iAction.equals("TaskPro-SyncSchedule")) || (iAction.equals(START_SYNC)))
		{
			Sync.syncNow(context);
		}
		
		db.close();
	}
}
