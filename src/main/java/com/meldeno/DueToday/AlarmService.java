/*
 * Schedules and cancels AlarmManager broadcasts for task reminders, snoozes and daily repeating
 * jobs, and posts reminder notifications. onStart runs as a one-shot pass. It re-registers
 * reminders for open tasks, runs RepeatSetup.handleRepeats, schedules the daily "ParseRepeats"
 * broadcast, may set up overdue checks, and then stops. Every broadcast PendingIntent uses request
 * code 0, so alarms are told apart by action string. Add and remove build identical intents, which
 * lets cancel find what was registered.
 */
package com.meldeno.DueToday;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.IBinder;

import com.meldeno.DueToday.Preferences.Preferences;

import java.util.ArrayList;
import java.util.Date;

public class AlarmService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		Preferences prefs = Preferences.getPreferences(this);
		// Combines an encoded 0:00:00.000 time with the current DateTime value cast to int;
		// addRepeated compares the result with now to pick the first trigger.
		DateTime dt = DateTime.encodeTime(0, 0, 0, 0);
		dt.setValue(dt.getValue() + (int)DateTime.Now().getValue());
		
		super.onStart(intent, startId);
		updateReminders(this);
		RepeatSetup.handleRepeats(this);
		addRepeated(this, "ParseRepeats", RepeatSetup.class, dt);
		
		if (prefs.get("UseOverdue", true))
			OverdueReceiver.setup(this);
        
        // The service ends after this single pass and does not stay running.
        stopSelf();
	}
	
	public static void updateReminders(Context context)
	{
		Database db = new Database(context);
		// Selects tasks that are not complete, have a reminder value above 0, and are not deleted.
		String query = String.format("(`%s`=0) and (`%s`>0) and (`%s`=0)", "complete", "reminder", "deleted");
		ArrayList<Task> tasks = db.fetchTasks(query);
		int size = tasks.size();

        for (int i = 0; i < size; i++)
        {
    		Task task = tasks.get(i);
    		
        	// addReminder cancels any earlier alarm for the task first, so rerunning this does not
        	// stack alarms.
        	addReminder(context, task);
		}
		db.close();
	}

	public static void removeRepeated(Context context, String action, Class<?> clss)
	{
		Intent intent = new Intent(context, clss);

		intent.setAction(action);
		
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Intent matching ignores extras, so the same action and class give the same PendingIntent
		// that addRepeated registered.
		PendingIntent p = PendingIntent.getBroadcast(context, 0, intent, 0);
		
		alarm.cancel(p);
	}
	
	public static void addRepeated(Context context, String action, Class<?> clss, DateTime time)
	{
		DateTime now = DateTime.Now();
		Intent intent = new Intent(context, clss);

		intent.setAction(action);

        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent p = PendingIntent.getBroadcast(context, 0, intent, 0);

		// Clears any schedule already set for this action before the new repeating one replaces
		// it.
		alarm.cancel(p);
		
		// If today's time has already passed, start from tomorrow
		if (now.getValue() < time.getValue())
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, time.decode().getTime(), AlarmManager.INTERVAL_DAY, p);
		else
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, time.decode().getTime() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, p);
	}
	
	private static PendingIntent createIntent(Context context, Task task)
	{
		Intent i = new Intent(context, AlarmReceiver.class);

		i.putExtra(AlarmReceiver.TASKID, task.getId());
		// Putting the id in the action gives each task its own PendingIntent; the extra alone
		// would not tell them apart.
		i.setAction(AlarmReceiver.ACTION_TASK + Integer.toString(task.getId()));
		
		return PendingIntent.getBroadcast(context, 0, i, 0);
	}
	
	private static PendingIntent createSnoozeIntent(Context context, Task task)
	{
		Intent i = new Intent(context, AlarmReceiver.class);

		i.putExtra(AlarmReceiver.TASKID, task.getId());
		// The snooze prefix differs from ACTION_TASK, so a snooze and a regular reminder for the
		// same task do not replace each other.
		i.setAction(AlarmReceiver.ACTION_SNOOZE + Integer.toString(task.getId()));
		
		return PendingIntent.getBroadcast(context, 0, i, 0);
	}
	
	public static void addReminder(Context context, Task task)
	{
		long now = new Date().getTime();
		AlarmManager alarm;
		
		alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// The task's alarm is cancelled first, so a reminder at or before now is cleared and not
		// rescheduled.
		removeReminder(context, task);
		if ((!task.getComplete()) && (task.getReminder() != null))
		{
			if (task.getReminder().getTime() > now)
			{
				PendingIntent p = createIntent(context, task);
				
				alarm.set(AlarmManager.RTC_WAKEUP, task.getReminder().getTime(), p);
			}
		}
	}
	
	public static void addSnoozeReminder(Context context, Task task, double minutes)
	{
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Converts minutes to milliseconds with truncation: 5 gives 300000 and 0.5 gives 30000.
		// Values above about 35791 minutes exceed the int range.
		int mins = (int)(minutes * 60000);
		
		// Only the earlier snooze is cancelled; the task's regular reminder is left alone.
		removeSnoozeReminder(context, task);
		PendingIntent p = createSnoozeIntent(context, task);
		alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mins, p);
	}

	public static void removeReminder(Context context, Task task)
	{
		if (task != null)
		{
			AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent p = createIntent(context, task);
			
			alarm.cancel(p);
			// Cancelling the PendingIntent too means a later getBroadcast with the same intent
			// creates a fresh one.
			p.cancel();
		}
	}

	public static void removeSnoozeReminder(Context context, Task task)
	{
		if (task != null)
		{
			AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent p = createSnoozeIntent(context, task);
			
			alarm.cancel(p);
			p.cancel();
		}
	}

	public static void createNotification(Context context, Task t)
	{
		String text = t.getSubject();
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notify = new Notification(R.drawable.notify_icon, text, System.currentTimeMillis());
		Preferences prefs = Preferences.getPreferences(context);

        Intent intent = new Intent(context, TaskSummary.class);
		intent.putExtra("id", t.getId());
		intent.putExtra(AlarmReceiver.NOTIFIER, true);
		intent.putExtra("Snooze", true);
		// The per-task action makes this activity PendingIntent (request code 1) distinct for each
		// task.
		intent.setAction(AlarmReceiver.ACTION_TASK + Integer.toString(t.getId()));
        
		PendingIntent p = PendingIntent.getActivity(context, 1, intent, 0);
        final long[] vibrate = new long[]{500, 750, 500, 750};
        
        notify.setLatestEventInfo(context, text, context.getText(R.string.Reminder), p);
		// AUTO_CANCEL removes the notification when tapped; NO_CLEAR keeps it from being removed
		// by clear-all.
		notify.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;
		try
		{
        	// The "LED Color" preference is parsed as a color name, "blue" by default, and an
        	// unparsable value falls back to green.
        	notify.ledARGB = Color.parseColor(prefs.get("LED Color", "blue"));
		}
		catch(Exception e)
		{
			notify.ledARGB = Color.GREEN;
		}
		// The LED blinks 300 ms on and 1000 ms off.
		notify.ledOffMS = 1000;
		notify.ledOnMS = 300;
		// With defaults at 0, only the sound and vibration set explicitly here are used.
		notify.defaults = 0;
		if (prefs.get(AlarmReceiver.VIBRATE, false))
			notify.vibrate = vibrate;
			
		notify.sound = Uri.parse(prefs.get(AlarmReceiver.ALERT, "content://settings/system/notification_sound"));
		// Using the task id as the notification id makes a later reminder for the same task
		// replace the earlier one.
		nm.notify(t.getId(), notify);
	}
}
