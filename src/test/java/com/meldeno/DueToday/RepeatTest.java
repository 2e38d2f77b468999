/*
 * Checks how repeating tasks produce their next instance, both when completed from the summary
 * screen and in the daily pass run by the RepeatSetup receiver. The repeating helpers save a task
 * with a Task.Repeat built from a method, interval, day mask and completion flag. open lists the
 * due days of the open, undeleted tasks with a given subject, so each assertion reads the whole
 * series as a list of yyyy-MM-dd days. Dates are built at local midnight, so day comparisons do
 * not depend on the time of day.
 */
package com.meldeno.DueToday;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.meldeno.DueToday.Activities.TaskSummary;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.Receivers.RepeatSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RepeatTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshPreferences() throws Exception {
		EditorUi.freshPreferences();
	}

	/**
	 * A parent of -1 marks a top-level task, which the query on parent=-1 below relies on.
	 */
	private Task repeating(String subject, Date due, int method, int interval, int dow, boolean completion, int parent) {
		Task t = new Task();
		t.setSubject(subject);
		t.setParent(parent);
		return repeating(t, due, method, interval, dow, completion);
	}

	private Task repeating(Task t, Date due, int method, int interval, int dow, boolean completion) {
		t.setDue(due);
		Task.Repeat r = new Task.Repeat();
		r.repeat = true;
		r.method = method;
		r.interval = interval;
		r.dow = dow;
		r.completion = completion;
		t.setRepeat(r);
		Database db = new Database(app);
		db.save(t);
		db.close();
		return t;
	}

	private static Date day(int year, int month, int date) {
		// The deprecated constructor counts years from 1900 and months from 0, hence the offsets;
		// the result is local midnight.
		return new Date(year - 1900, month - 1, date);
	}

	private static Date daysFromToday(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return day(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	private static String text(Date d) {
		// A task with no due date shows as none.
		return d == null ? "none" : new SimpleDateFormat("yyyy-MM-dd").format(d);
	}

	/** Taps Complete on the task's summary screen. */
	private void complete(Task t) {
		Intent intent = new Intent(app, TaskSummary.class).putExtra("id", t.getId());
		// Idling after the tap lets work posted by the completion finish before the database is
		// read.
		Robolectric.buildActivity(TaskSummary.class, intent).setup().get().findViewById(R.id.complete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The due dates of the open tasks with this subject, in id order. */
	private List<String> open(String subject) {
		Database db = new Database(app);
		List<String> dues = new ArrayList<String>();
		for (Task t : db.fetchTasks("(`complete`=0) AND (`deleted`=0)"))
			if (t.getSubject().equals(subject))
				dues.add(text(t.getDue()));
		db.close();
		return dues;
	}

	@Test
	public void completingRepeatingTasksMakesTheNextInstances() {
		// 15 January 2031 is a Wednesday; each expected date below is counted from it.
		Date wed = day(2031, 1, 15);
		complete(repeating("Water plants", wed, Task.DAILY, 3, 0, false, -1));
		complete(repeating("Team meeting", wed, Task.WEEKLY, 2, 0, false, -1));
		complete(repeating("Pay rent", day(2031, 1, 31), Task.MONTHLY, 1, 0, false, -1));
		complete(repeating("Car tax", wed, Task.YEARLY, 1, 0, false, -1));
		complete(repeating("Gym", wed, Task.EVERY, 1, Task.MONDAY | Task.THURSDAY, false, -1));
		complete(repeating("Book club", wed, Task.ONTHE, 1, Calendar.TUESDAY, false, -1));
		complete(repeating("Haircut", daysFromToday(-9), Task.DAILY, 3, 0, true, -1));
		Task clean = repeating("Clean house", wed, Task.DAILY, 1, 0, false, -1);
		Task kitchen = repeating("Kitchen", wed, Task.DAILY, 1, 0, false, clean.getId());
		complete(clean);

		// Daily every 3 days: 15 + 3 = 18. Weekly every 2: 15 + 14 = 29. Monthly from 31 January
		// lands on 28 February. Monday or Thursday: next is Thursday the 16th. Haircut repeats
		// from completion, so its next date is three days after today, not after its due date nine
		// days ago.
		assertEquals("[2031-01-18]", open("Water plants").toString());
		assertEquals("[2031-01-29]", open("Team meeting").toString());
		assertEquals("[2031-02-28]", open("Pay rent").toString());
		assertEquals("[2032-01-15]", open("Car tax").toString());
		assertEquals("[2031-01-16]", open("Gym").toString());
		assertEquals("[2031-02-11]", open("Book club").toString());
		assertEquals("[" + text(daysFromToday(3)) + "]", open("Haircut").toString());
		// Completing the parent also makes a new Kitchen subtask; the loop below checks that the
		// new subtask points at the new Clean house.
		assertEquals("[2031-01-16]", open("Clean house").toString());
		assertEquals("[2031-01-16]", open("Kitchen").toString());
		Database db = new Database(app);
		Task newClean = null;
		for (Task t : db.fetchTasks("(`complete`=0) AND (`parent`=-1)"))
			if (t.getSubject().equals("Clean house"))
				newClean = t;
		for (Task t : db.fetchTasks("(`complete`=0)"))
			if (t.getSubject().equals("Kitchen"))
				assertEquals(newClean.getId(), t.getParent());
		db.close();

		// The daily pass makes the next instance of a due-date repeat whose day has passed.
		repeating("Take vitamins", daysFromToday(-1), Task.DAILY, 1, 0, false, -1);
		repeating("Haircut 2", daysFromToday(-1), Task.DAILY, 1, 0, true, -1);
		app.sendBroadcast(new Intent(RepeatSetup.ACTION).setClass(app, RepeatSetup.class));
		shadowOf(Looper.getMainLooper()).idle();
		// Take vitamins, due yesterday, gains a second instance due today; Haircut 2 repeats only
		// on completion and was not completed, so the pass leaves it as it was.
		assertEquals("[" + text(daysFromToday(-1)) + ", " + text(daysFromToday(0)) + "]", open("Take vitamins").toString());
		assertEquals("[" + text(daysFromToday(-1)) + "]", open("Haircut 2").toString());
	}

	@Test
	public void dailyPassRepeatsASubtaskWithoutADueDateWithItsParent() {
		// The subtask has no due date and only repeatWithParent set, so the pass makes a new copy
		// of it alongside the new parent, both without a due date.
		Task clean = repeating("Clean house", daysFromToday(-1), Task.DAILY, 1, 0, false, -1);
		Task kitchen = new Task();
		kitchen.setSubject("Kitchen");
		kitchen.setParent(clean.getId());
		Task.Repeat withParent = new Task.Repeat();
		withParent.repeatWithParent = true;
		kitchen.setRepeat(withParent);
		EditorUi.save(kitchen);

		app.sendBroadcast(new Intent(RepeatSetup.ACTION).setClass(app, RepeatSetup.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[" + text(daysFromToday(-1)) + ", " + text(daysFromToday(0)) + "]", open("Clean house").toString());
		assertEquals("[none, none]", open("Kitchen").toString());
	}

	@Test
	public void dailyPassLeavesADeletedRepeatingTaskDeleted() {
		Preferences prefs = Preferences.getPreferences(app);
		// With a sync service set and a sync id on the task, the task counts as synced; it is
		// saved once, then made repeating by the second helper, which saves the same object again.
		prefs.put("SyncService", "ToodleDo");
		prefs.put("SyncUser", "ann");
		prefs.put("SyncPass", "secret");
		prefs.commit();
		Task t = new Task();
		t.setSubject("Water plants");
		t.setSyncId(4711);
		Database db = new Database(app);
		db.save(t);
		db.close();
		t = repeating(t, daysFromToday(-1), Task.DAILY, 1, 0, false);

		// Delete it from its summary screen; a synced task stays as a row flagged deleted.
		Intent intent = new Intent(app, TaskSummary.class).putExtra("id", t.getId());
		Robolectric.buildActivity(TaskSummary.class, intent).setup().get().findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[]", open("Water plants").toString());

		// The deleted row still has a past due date and a daily repeat, yet the pass adds no open
		// instance.
		app.sendBroadcast(new Intent(RepeatSetup.ACTION).setClass(app, RepeatSetup.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[]", open("Water plants").toString());
	}

	@Test
	public void weeklyRepeatPendingAtTheUpgradeRepeatsAWeekOn() {
		// Due a week ago and repeating weekly, so the next instance falls today.
		repeating("Team meeting", daysFromToday(-7), Task.WEEKLY, 1, 0, false, -1);
		// Turn the database back into version 22, which had no `new` column.
		SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath("tasks").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		old.execSQL("ALTER TABLE tasks DROP COLUMN `new`");
		old.setVersion(22);
		old.close();

		// The pass is the first to open the database after it was set back to version 22, and the
		// repeat still produces today's instance.
		app.sendBroadcast(new Intent(RepeatSetup.ACTION).setClass(app, RepeatSetup.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[" + text(daysFromToday(-7)) + ", " + text(daysFromToday(0)) + "]", open("Team meeting").toString());
	}
}
