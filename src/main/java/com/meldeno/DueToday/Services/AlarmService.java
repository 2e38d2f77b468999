/*
 * Arms and cancels the AlarmManager alarms behind task reminders and the daily jobs, and builds
 * the task reminder notification. When started, the service re-arms the stored reminders,
 * processes repeats, schedules the daily RepeatSetup broadcast at hour 0 and, if enabled, the
 * overdue alarm, then stops itself. Each task can hold three one-shot alarms (main, snooze and
 * nag), told apart only by their action strings and all delivered to AlarmReceiver, which calls
 * back into the methods here. Alarms use type 0, RTC_WAKEUP, so their times are wall-clock
 * milliseconds.
 */
package com.meldeno.DueToday.Services;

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

import com.meldeno.DueToday.Activities.SnoozeActivity;
import com.meldeno.DueToday.Activities.TaskSummary;
import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.Classes.NotificationBuilder;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;
import com.meldeno.DueToday.Receivers.AlarmReceiver;
import com.meldeno.DueToday.Receivers.OverdueReceiver;
import com.meldeno.DueToday.Receivers.RepeatSetup;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AlarmService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		Preferences prefs = Preferences.getPreferences(this);
		DateTime when = DateTime.encodeTime(0, 0, 0, 0);
		// Built the same way as in OverdueReceiver.setup, but with hour and minute 0. If that time
		// is not after now, addRepeated starts the alarm a day later.
		when.setValue(when.getValue() + (int)DateTime.Now().getValue());
		
		
		super.onStart(intent, startId);
		
		// Reset reminders
		updateReminders(this);
		
		// Repeats are processed once now, rather than only when the daily alarm next fires.
		RepeatSetup.handleRepeats(this);
	    addRepeated(this, RepeatSetup.ACTION, RepeatSetup.class, when);

	    if (prefs.get("UseOverdue", true)) {
	    	OverdueReceiver.setup(this);
	    }
	    // All the work above runs synchronously, so the service stops as soon as it returns.
	    stopSelf();
	}
	
    /**
     * Re-arms reminders for undeleted, incomplete tasks whose reminder column is above 0;
     * addReminder skips any whose time has already passed.
     */
    public static void updateReminders(Context context) {
        Database db = new Database(context);
        String query = String.format("(`%s`=0) and (`%s`>0) and (`%s`=0)", "complete", "reminder", "deleted");
        ArrayList<Task> tasks = db.fetchTasks(query);
        int count = tasks.size();
        
        for (int i = 0; i < count; i++) {
			addReminder(context, tasks.get(i));
        }
        
        db.close();
    }
    
    /**
     * The cancel only matches an alarm whose class, action and request code 0 equal those that
     * addRepeated used.
     */
    public static void removeRepeated(Context context, String action, Class<?> cls) {
		Intent alarmIntent = new Intent(context, cls);
		alarmIntent.setAction(action);
		
	    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

	    alarmManager.cancel(pendingIntent);
    }
    
    /**
     * Replaces the daily alarm for this receiver and action. For example, at 09:00 with when at
     * 08:00 today, the first firing is tomorrow at 08:00; with when at 10:00, it is today at
     * 10:00. Either way it then repeats every 86,400,000 ms.
     */
    public static void addRepeated(Context context, String action, Class<?> cls, DateTime when) {
        DateTime now = DateTime.Now();
    	
		// create pending intent and set alarm
		Intent alarmIntent = new Intent(context, cls);
		alarmIntent.setAction(action);
		
	    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

	    alarmManager.cancel(pendingIntent);
	    
	    if (now.getValue() < when.getValue()) {
		    alarmManager.setRepeating(0, when.decode().getTime(), 
					  24 * 60 * 60 * 1000, pendingIntent);
	    }
	    else {
		    alarmManager.setRepeating(0, when.decode().getTime() + 24 * 60 * 60 * 1000, 
					  24 * 60 * 60 * 1000, pendingIntent);
	    }
    }
    
    /**
     * All three task intents share request code 0, so their PendingIntents differ only by action.
     * Task 42 gets "due today task42", its snooze gets "due today task snooze42" and its nag gets
     * "due today task nag42".
     */
    private static PendingIntent createIntent(Context context, Task task) {
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);

        alarmIntent.putExtra(AlarmReceiver.TASKID, task.getId());
		alarmIntent.setAction(AlarmReceiver.ACTION_TASK + Integer.toString(task.getId()));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        
        return pendingIntent;    	
    }
    
    private static PendingIntent createSnoozeIntent(Context context, Task task) {
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);

        alarmIntent.putExtra(AlarmReceiver.TASKID, task.getId());
		alarmIntent.setAction(AlarmReceiver.ACTION_SNOOZE + Integer.toString(task.getId()));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        
        return pendingIntent;    	
    }
    
    private static PendingIntent createNaggingIntent(Context context, Task task) {
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);

        alarmIntent.putExtra(AlarmReceiver.TASKID, task.getId());
		alarmIntent.setAction(AlarmReceiver.ACTION_NAG + Integer.toString(task.getId()));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        
        return pendingIntent;    	
    }
    
    /**
     * Clearing the main, nag and snooze alarms first means that re-adding a task drops any pending
     * snooze or nag. A new alarm is set only for an incomplete task whose reminder is strictly in
     * the future, so a past or missing reminder leaves the task with no alarm.
     */
    public static void addReminder(Context context, Task task) {
        long now = new Date().getTime();
	    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
        AlarmService.removeReminder(context, task);
        AlarmService.removeNaggingReminder(context, task);
        AlarmService.removeSnoozeReminder(context, task);
        
        if (!task.getComplete() &&
        	 (task.getReminder() != null) &&
        	 (task.getReminder().getTime() > now)) {
	        PendingIntent pendingIntent = createIntent(context, task);

			alarmManager.set(0, task.getReminder().getTime(), pendingIntent);
		}
    }
    
    /**
     * Snoozes from now, dropping any earlier snooze and the nag alarm but keeping the main one.
     * minutes may be fractional: 0.5 gives 30000 ms. The cast truncates, and above about 35791
     * minutes it saturates at Integer.MAX_VALUE ms.
     */
    public static void addSnoozeReminder(Context context, Task task, double minutes) {
	    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		int mins = (int)(minutes * 60000);
        
        AlarmService.removeSnoozeReminder(context, task);
        AlarmService.removeNaggingReminder(context, task);
        
        PendingIntent pendingIntent = AlarmService.createSnoozeIntent(context, task);
		alarmManager.set(0, System.currentTimeMillis() + mins, pendingIntent);
    }
   
    /**
     * Cancels the main alarm, then arms the nag alarm one minute ahead; setting it again replaces
     * the earlier nag because the PendingIntent matches. AlarmReceiver calls this after each
     * firing for an incomplete nagging task, so nags repeat every minute until the task is
     * complete or nagging is turned off.
     */
    public static void addNaggingReminder(Context context, Task task) {
	    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
	    AlarmService.removeReminder(context, task);
        
        PendingIntent pendingIntent = AlarmService.createNaggingIntent(context, task);
		alarmManager.set(0, System.currentTimeMillis() + 60000, pendingIntent);
    }
   
    /**
     * A null task is ignored. Cancelling the PendingIntent as well as the alarm discards it, so
     * the next createIntent builds a fresh one.
     */
    public static void removeReminder(Context context, Task task) {
    	if (task != null) {
    		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        
        	PendingIntent pendingIntent = AlarmService.createIntent(context, task);
    		alarmManager.cancel(pendingIntent);
    		pendingIntent.cancel();
    	}
    }
    
    public static void removeSnoozeReminder(Context context, Task task) {
    	if (task != null) {
    		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        
        	PendingIntent pendingIntent = AlarmService.createSnoozeIntent(context, task);
    		alarmManager.cancel(pendingIntent);
    		pendingIntent.cancel();
    	}
    }
    
    public static void removeNaggingReminder(Context context, Task task) {
    	if (task != null) {
    		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        
        	PendingIntent pendingIntent = AlarmService.createNaggingIntent(context, task);
    		alarmManager.cancel(pendingIntent);
    		pendingIntent.cancel();
    	}
    }
    
    /**
     * Builds the reminder notification and posts it under the task id. Tapping it opens
     * TaskSummary; the snooze action opens SnoozeActivity, whose action is the bare task id, so
     * each task keeps its own PendingIntent despite request code 0. The LED starts green but takes
     * "LED Color" (default blue) when that parses. Vibration needs "Vibrate", and
     * AllowReminderClear, default false, is passed negated to setNoClear.
     */
    public static void createNotification(Context context, Task task) {
		String caption = task.getSubject();
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Preferences prefs = Preferences.getPreferences(context);
        NotificationBuilder nb = new NotificationBuilder(context);
        long[] vibrate = { 500, 750, 500, 750 };
        String text;
        int color = Color.GREEN;
        boolean allowClear = prefs.get("AllowReminderClear", false);

        Intent intent = new Intent(context, TaskSummary.class);
        intent.putExtra("id", task.getId());
        intent.putExtra(AlarmReceiver.NOTIFIER, true);
        intent.putExtra("Snooze", true);
        intent.setAction(AlarmReceiver.ACTION_TASK + Integer.toString(task.getId()));

		try {
            color = Color.parseColor(prefs.get("LED Color", "blue"));
        } catch (Exception e) {;}
        
	    if (!prefs.get("Vibrate", false)) {
	    	vibrate = null;
	    }
	    
        // The text is the due-on string with the date alone, or with date and time when the task
        // has a due time; with no due date it is the plain reminder string.
        if (task.getDue() != null) {
        	if (!task.getDueTime()) {
        		text = String.format(context.getString(R.string.DueOn), DateFormat.getDateInstance().format(task.getDue()));
        	}
        	else {
	            text = String.format(context.getString(R.string.DueOn), DateFormat.getInstance().format(task.getDue()));
        	}
        } else {
        	text = context.getString(R.string.Reminder);
        }

		Intent snoozeIntent = new Intent(context, SnoozeActivity.class);
		snoozeIntent.setAction(Integer.toString(task.getId()));
		snoozeIntent.putExtra("id", task.getId());
        // Request code 1 here against 0 for snooze, and the target classes differ too, so the two
        // PendingIntents never collide.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, intent, 0);
        PendingIntent snoozePending = PendingIntent.getActivity(context, 0, snoozeIntent, 0);

        Notification n = nb.setContentTitle(caption).
        		setTickerText(caption).
        		setDefaults(0).
        		setContentText(text).
        		setSmallIcon(R.drawable.notify_icon).
        		setLights(color, 300, 1000).
        		setAutoCancel(true).
        		setNoClear(!allowClear).
        		setVibrate(vibrate).
        		setSound(Uri.parse(prefs.get("Alert", "content://settings/system/notification_sound"))).
        		setBigText(task.getNotes()).
        		addAction(R.drawable.timer_dark, context.getText(R.string.snooze), snoozePending).
        		build(contentIntent);
		nm.cancel(task.getId());
        nm.notify(task.getId(), n);
    }
}
