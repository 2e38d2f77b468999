/*
 * Tests reminders and nagging, the daily overdue notice, re-arming at boot, the Today count and
 * the failed-sync notice, using Robolectric's alarm and notification shadows. Tasks are saved
 * straight through Database. The test then finds each alarm the app scheduled by the action of its
 * saved intent, fires it, and idles the main looper so receivers run. When the app asks for
 * AlarmService, runStartedAlarmService builds and starts it by hand, because the shadow only
 * records the start. Preferences are reset before each test.
 */
package com.meldeno.DueToday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeno.DueToday.Activities.SnoozeActivity;
import com.meldeno.DueToday.Activities.TaskSummary;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.Services.AlarmService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import stubs.DueTodaySyncStub;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshPreferences() throws Exception {
		EditorUi.freshPreferences();
	}
	/**
	 * Fields are initialised in the order written, so app is already set when these look up the
	 * alarm and notification services.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** The scheduled alarm whose intent carries this action, or null. */
	private ScheduledAlarm alarm(String action) {
		// Matches the action exactly; each task's actions end in its id, so its reminder, snooze
		// and nag alarms are told apart.
		for (ScheduledAlarm a : alarms.getScheduledAlarms())
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a;
		return null;
	}

	private void fire(ScheduledAlarm a) {
		// Idling after the alarm fires lets the broadcast it reaches run before the test looks at
		// notifications.
		alarms.fireAlarm(a);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the AlarmService the app asked to start, as Android would. */
	private void runStartedAlarmService() {
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("AlarmService was not started", started);
		assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
		// Creates the service and runs onStartCommand once, with flags 0 and start id 1.
		Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
	}

	/** The next time of day hour:minute from now, as AlarmService arms its daily alarms. */
	private static long nextTimeOfDay(int hour, int minute) {
		// For example, at 08:00 asking for 7:30 gives 7:30 tomorrow, and at 07:00 it gives 7:30
		// today; because of <=, a time equal to now also moves to tomorrow.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (c.getTimeInMillis() <= System.currentTimeMillis())
			c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	private Task saveTask(String subject, Date due) {
		Task t = new Task();
		t.setSubject(subject);
		t.setDue(due);
		Database db = new Database(app);
		db.save(t);
		db.close();
		return t;
	}

	private Task saveTask(String subject, long reminder, boolean nagging) {
		Task t = new Task();
		t.setSubject(subject);
		t.setReminder(new Date(reminder));
		t.setNagging(nagging);
		Database db = new Database(app);
		db.save(t);
		db.close();
		return t;
	}

	@Test
	public void reminderNotifiesOpensTheTaskSnoozesAndNags() throws Exception {
		long now = System.currentTimeMillis();
		// Reminders one and two hours ahead; only the second one nags.
		Task call = saveTask("Call Ann", now + 3600000L, false);
		Task rent = saveTask("Pay rent", now + 7200000L, true);

		ScheduledAlarm reminder = alarm("due today task" + call.getId());
		assertEquals(call.getReminder().getTime(), reminder.triggerAtTime);
		assertEquals(rent.getReminder().getTime(), alarm("due today task" + rent.getId()).triggerAtTime);

		// Firing posts a notification whose id is the task id, and no reminder alarm is left for
		// that task.
		fire(reminder);
		Notification n = shadowOf(notifications).getNotification(call.getId());
		assertEquals("Call Ann", n.extras.getString(Notification.EXTRA_TITLE));
		assertNull(alarm("due today task" + call.getId()));

		// Tapping the notification opens the task's summary.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		TaskSummary summary = Robolectric.buildActivity(TaskSummary.class, tap).setup().get();
		assertEquals("Call Ann", ((TextView) summary.findViewById(R.id.subject)).getText().toString());

		// Its Snooze action opens SnoozeActivity; the default 10 minutes re-arm the alarm.
		Intent snooze = shadowOf(n.actions[0].actionIntent).getSavedIntent();
		// OK with the default snooze re-arms 600000 ms (10 minutes) after the click; the bounds
		// use the times before and after the click.
		SnoozeActivity activity = Robolectric.buildActivity(SnoozeActivity.class, snooze).setup().get();
		long before = System.currentTimeMillis();
		activity.findViewById(R.id.ok).performClick();
		ScheduledAlarm snoozed = alarm("due today task snooze" + call.getId());
		assertTrue(snoozed.triggerAtTime >= before + 600000L && snoozed.triggerAtTime <= System.currentTimeMillis() + 600000L);
		fire(snoozed);
		assertNotNull(shadowOf(notifications).getNotification(call.getId()));

		// A nagging reminder comes back each minute until the task is done.
		fire(alarm("due today task" + rent.getId()));
		ScheduledAlarm nag = alarm("due today task nag" + rent.getId());
		assertTrue(nag.triggerAtTime > System.currentTimeMillis() && nag.triggerAtTime <= System.currentTimeMillis() + 60000L);
		// Clearing first proves that the notification checked next was posted by the nag alarm
		// itself.
		notifications.cancelAll();
		fire(nag);
		assertEquals("Pay rent", shadowOf(notifications).getNotification(rent.getId()).extras.getString(Notification.EXTRA_TITLE));
		assertNotNull(alarm("due today task nag" + rent.getId()));

		// Completing the task stops the nagging.
		Database db = new Database(app);
		// Saving the task as complete is enough to remove its nag alarm.
		rent.setComplete(true);
		db.save(rent);
		db.close();
		assertNull(alarm("due today task nag" + rent.getId()));
	}

	@Test
	public void overdueNoticeAtTheSetTimeCountsOverdueTasksAndOpensThem() throws Exception {
		Preferences prefs = Preferences.getPreferences(app);
		// Overdue notices are turned on for 7:30; two tasks are past due and one is due in two
		// days.
		prefs.put("UseOverdue", true);
		prefs.put("OverdueHour", 7);
		prefs.put("OverdueMinute", 30);
		prefs.commit();
		long day = 24 * 3600000L;
		saveTask("Renew passport", new Date(System.currentTimeMillis() - 3 * day));
		saveTask("Return books", new Date(System.currentTimeMillis() - day));
		saveTask("Buy milk", new Date(System.currentTimeMillis() + 2 * day));

		Start.launch();
		runStartedAlarmService();
		ScheduledAlarm overdue = alarm("OverdueReminder");
		assertEquals(nextTimeOfDay(7, 30), overdue.triggerAtTime);
		assertEquals(24 * 3600000L, overdue.interval);

		fire(overdue);
		// The overdue notice uses Integer.MAX_VALUE as its id, and its number is the count of
		// overdue tasks, 2 here.
		Notification n = shadowOf(notifications).getNotification(Integer.MAX_VALUE);
		assertEquals(2, n.number);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// Its tap intent opens the main list showing the overdue tasks but not the future one.
		Activity list = Robolectric.buildActivity(DueToday.class, tap).setup().get();
		List<String> shown = TaskLists.rows((DueToday) list);
		assertTrue(shown.toString(), shown.contains("Renew passport") && shown.contains("Return books"));
		assertFalse(shown.toString(), shown.contains("Buy milk"));
	}

	@Test
	public void appStartAndBootArmTheDailyPassesAndReminders() throws Exception {
		Task call = saveTask("Call Ann", System.currentTimeMillis() + 3600000L, false);

		Start.launch();
		runStartedAlarmService();
		// ParseRepeats is armed for the coming midnight.
		assertEquals(nextTimeOfDay(0, 0), alarm("ParseRepeats").triggerAtTime);
		assertNotNull(alarm("OverdueReminder"));

		// A boot clears every alarm; the boot receiver arms them again and sets the sync schedule.
		ShadowAlarmManager.reset();
		Preferences prefs = Preferences.getPreferences(app);
		prefs.put("SyncService", "ToodleDo");
		prefs.put("SyncUser", "ann");
		prefs.put("SyncPass", "secret");
		prefs.commit();
		// Sync settings are stored before the boot broadcast, so the receiver also arms the sync
		// schedule alarm.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		runStartedAlarmService();
		assertEquals(call.getReminder().getTime(), alarm("due today task" + call.getId()).triggerAtTime);
		assertEquals(nextTimeOfDay(0, 0), alarm("ParseRepeats").triggerAtTime);
		assertNotNull(alarm("OverdueReminder"));
		assertNotNull(alarm("TaskPro-SyncSchedule"));
	}

	@Test
	public void todayCountLeavesOverdueProjectTasksToOverdueAndKeepsTasksStartingLaterToday() throws Exception {
		Database db = new Database(app);
		Project move = new Project();
		move.setName("Move house");
		// The project is three days overdue, so its two Today tasks count toward the overdue badge
		// rather than the Today count.
		move.setDue(new Date(System.currentTimeMillis() - 3 * 24 * 3600000L));
		db.save(move);
		for (String subject : new String[] { "Pack boxes", "Book van" }) {
			Task t = new Task();
			t.setSubject(subject);
			t.setProject(move.getId());
			t.setToday(true);
			db.save(t);
		}
		Task gym = new Task();
		gym.setSubject("Gym");
		gym.setToday(true);
		db.save(gym);
		// A start time of 9:00 today on a task with no Today flag; it still counts toward Today.
		Calendar nine = Calendar.getInstance();
		nine.set(Calendar.HOUR_OF_DAY, 9);
		nine.set(Calendar.MINUTE, 0);
		Task dentist = new Task();
		dentist.setSubject("Dentist");
		dentist.setStartTime(true);
		dentist.setStart(nine.getTime());
		db.save(dentist);
		db.close();

		Activity main = Start.launch();
		// The Today row counts Gym and Dentist; its overdue badge counts the two in Move house.
		ListView menu = (ListView) main.findViewById(R.id.menuItems);
		String today = null;
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			if (((TextView) row.findViewById(R.id.subject)).getText().toString().equals("Today"))
				today = ((TextView) row.findViewById(R.id.count)).getText() + " " + ((TextView) row.findViewById(R.id.overdue)).getText();
		}
		// The count and the overdue badge, joined by a space.
		assertEquals("2 2", today);
	}

	@Test
	public void failedSyncNoticePlaysTheDefaultSound() throws Exception {
		// A local sync server with one account; the stored password does not match it, so the sync
		// fails.
		DueTodaySyncStub server = new DueTodaySyncStub();
		try {
			server.addAccount("ann", "secret");
			Preferences prefs = Preferences.getPreferences(app);
			prefs.put("SyncService", "DueToday");
			prefs.put("SyncUser", "ann");
			prefs.put("SyncPass", "wrong");
			prefs.put("DueTodaySyncUrl", server.getUrl());
			prefs.commit();
			// The SYNC broadcast makes the app start a service; the test runs Sync's
			// onHandleIntent directly on the test thread.
			app.sendBroadcast(new Intent("com.meldeno.DueToday.SYNC"));
			shadowOf(Looper.getMainLooper()).idle();
			Intent sync = shadowOf(app).getNextStartedService();
			Robolectric.buildService(Sync.class, sync).create().get().onHandleIntent(sync);

			// The failure notice uses id 10001, and DEFAULT_SOUND is among its defaults.
			Notification failed = shadowOf(notifications).getNotification(10001);
			assertEquals(app.getString(R.string.syncerror), failed.extras.getString(Notification.EXTRA_TITLE));
			assertEquals(Notification.DEFAULT_SOUND, failed.defaults & Notification.DEFAULT_SOUND);
		} finally {
			// Stopped in finally, so a failed assertion does not leave the server running.
			server.stop();
		}
	}
}
