/*
 * Robolectric tests that drive the BackupRestore screen as a user would. One test backs up from
 * the main menu and restores into an emptied database, one restores an older backup from the
 * DueTodayLite folder, and one checks the messages for a missing card, a missing backup file and a
 * backup that would replace another. Each test starts with a mounted card and fresh Preferences.
 * waitForToast pumps the main looper until the background work has shown its message.
 */
package com.meldeno.DueToday;

import static com.meldeno.DueToday.EditorUi.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.meldeno.DueToday.Activities.BackupRestore;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Note;
import com.meldeno.DueToday.DataTypes.Person;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Services.AlarmService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	/**
	 * Running both before and after each test keeps state such as an unmounted card or cached
	 * Preferences from leaking into the next test.
	 */
	@Before
	@After
	public void freshDeviceWithCard() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EditorUi.freshPreferences();
	}

	@Test
	public void backupFromTheMenuAndRestoreIntoAnEmptiedDatabase() throws Exception {
		Activity main = Start.launch();
		Database db = new Database(main);
		Project project = new Project();
		project.setName("Garden");
		db.save(project);
		Cxt home = new Cxt();
		home.setName("Home");
		home.setLatitude(51.501364);
		home.setLongitude(-0.14189);
		db.save(home);
		Tag tag = new Tag();
		tag.setName("urgent");
		db.save(tag);
		Person ann = new Person();
		ann.setName("Ann");
		ann.setEMail("ann@example.org");
		db.save(ann);
		// at() zeroes seconds and milliseconds, so the exact Date comparisons after the restore
		// compare whole minutes, tomorrow at 17:30 and at 08:00.
		Date due = at(1, 17, 30), reminder = at(1, 8, 0);
		Task task = new Task();
		task.setSubject("Water the plants");
		task.setProject(project.getId());
		task.setContext(home.getId());
		task.setDueTime(true);
		task.setDue(due);
		task.setReminder(reminder);
		task.setTags(new ArrayList<Integer>(Arrays.asList(tag.getId())));
		db.save(task);
		Note note = new Note();
		note.setTitle("Seeds");
		note.setText("Tomatoes, basil");
		db.save(note);

		// Back up from the main menu.
		ShadowToast.reset();
		shadowOf(main).clickMenuItem(R.id.menu_backup);
		// The screen is started for a result. Its intent is used here to build the screen and
		// later to hand the result back to the main screen.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		BackupRestore screen = Robolectric.buildActivity(BackupRestore.class, started.intent).setup().get();
		screen.findViewById(R.id.backup).performClick();
		String done = waitForToast();
		File dir = new File(Environment.getExternalStorageDirectory(), "DueToday");
		String[] files = dir.list();
		assertEquals(1, files.length);
		// The name carries a six-part stamp, a four-digit year and then five two-digit fields, as
		// in backup.2013.01.01.10.00.00.txt.
		assertTrue(files[0], files[0].matches("backup\\.\\d{4}(\\.\\d\\d){5}\\.txt"));
		assertEquals("Backup saved to " + new File(dir, files[0]).getCanonicalPath(), done);

		// Everything is lost (and its alarm with it), then the backup is restored.
		db.drop();
		// The reminder's alarm is removed here so that the later alarm check can only pass if the
		// restore arms it again.
		AlarmService.removeReminder(main, task);
		assertEquals(0, db.fetchTasks(null).size());
		screen.findViewById(R.id.restore).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// The chooser shows the file just written as its first entry.
		assertEquals(files[0], choose.getListView().getAdapter().getItem(0));
		// The first press confirms the chosen file, and the second presses the positive button of
		// the dialog that opens next.
		press(choose, DialogInterface.BUTTON_POSITIVE);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Restore complete", waitForToast());

		// RESULT_OK goes back to the main screen before its list names are read. Each of the three
		// lists checked should count one item.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		// Back on the main screen the lists count the restored items.
		assertTrue(Start.listNames(main).containsAll(Arrays.asList("All tasks 1", "Contexts 1", "Tags 1")));
		ArrayList<Task> tasks = db.fetchTasks(null);
		assertEquals(1, tasks.size());
		Task back = tasks.get(0);
		assertEquals("Water the plants", back.getSubject());
		assertEquals(due, back.getDue());
		assertEquals(reminder, back.getReminder());
		assertEquals("Garden", db.fetchProject(back.getProject()).getName());
		Cxt place = db.fetchContext(back.getContext());
		assertEquals("Home", place.getName());
		// The latitude is compared within a tolerance of 1e-9 rather than exactly.
		assertEquals(51.501364, place.getLatitude(), 1e-9);
		assertEquals("urgent", db.fetchTag(back.getTags().get(0)).getName());
		assertEquals("ann@example.org", db.fetchTeam().get(0).getEMail());
		ArrayList<Note> notes = db.fetchNotes(null);
		assertEquals(1, notes.size());
		assertEquals("Tomatoes, basil", notes.get(0).getText());

		// The restore starts the alarm service, which arms the reminder again.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
		// Robolectric only records started services, so the test builds the service from the
		// recorded intent and delivers one start command itself.
		Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		boolean armed = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			armed |= alarm.getTriggerAtMs() == reminder.getTime();
		assertTrue("reminder alarm re-armed", armed);
		db.close();
	}

	@Test
	public void restoreReadsAnOlderBackupFromTheLiteFolder() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		// This newer file in the main folder is listed first, and the Lite file second.
		write(new File(sd, "DueToday/backup.2013.01.01.10.00.00.txt"), "<Task id=\"1\" subject=\"Newer\" notes=\"\" person=\"\"/>\n");
		// An older backup: no person field (it came from "delegated"), saved as already synced.
		write(new File(sd, "DueTodayLite/backup.txt"), "<Task id=\"7\" subject=\"Call+Bob\" notes=\"a%22quoted%22+note\" delegated=\"3\" dirty=\"0\" due=\"41275.75\"/>\n");
		BackupRestore screen = Robolectric.buildActivity(BackupRestore.class).setup().get();
		screen.findViewById(R.id.restore).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("backup.txt", choose.getListView().getAdapter().getItem(1));
		// Selecting the second entry before confirming makes the older Lite file the one that is
		// restored.
		choose.getListView().performItemClick(null, 1, 1);
		press(choose, DialogInterface.BUTTON_POSITIVE);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Restore complete", waitForToast());

		Database db = new Database(screen);
		ArrayList<Task> tasks = db.fetchTasks(null);
		db.close();
		assertEquals(1, tasks.size());
		Task task = tasks.get(0);
		assertEquals(7, task.getId());
		// Plus signs and %22 in the stored text come back as spaces and quotes, as URL decoding
		// would give.
		assertEquals("Call Bob", task.getSubject());
		assertEquals("a\"quoted\" note", task.getNotes());
		// The old delegated value 3 ends up as the task's person list.
		assertEquals(Arrays.asList(3), task.getPerson());
		// The file says dirty="0", yet the restored task is marked dirty.
		assertTrue("restored rows are sent at the next sync", task.isDirty());
		// due="41275.75" must come back as 1 January 2013 at 18:00. The fraction .75 of a day is
		// 18 hours.
		assertEquals(new java.util.GregorianCalendar(2013, 0, 1, 18, 0).getTime(), task.getDue());
	}

	@Test
	public void backupAndRestoreSayWhatStopsThem() throws Exception {
		BackupRestore screen = Robolectric.buildActivity(BackupRestore.class).setup().get();
		// No card: the backup reports it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		screen.findViewById(R.id.backup).performClick();
		// The expected text is in Throwable.toString form: the class name, then the message.
		assertEquals("java.lang.Exception: Please insert or mount the SD card", waitForToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen.findViewById(R.id.restore).performClick();
		// With no backup on the card, restore names backup.txt as the file it could not find.
		assertEquals("Backup file backup.txt not found", waitForToast());

		// A second backup from the same screen would replace the first: it asks.
		screen.findViewById(R.id.backup).performClick();
		// The first backup's toast is taken here so the next check sees only what the second
		// backup shows.
		waitForToast();
		screen.findViewById(R.id.backup).performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A backup already exists. Replace it?", shadowOf(warning).getMessage().toString());
		press(warning, DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitForToast().startsWith("Backup saved to "));
	}

	/**
	 * Parent folders are created first, so test files can go into folders that don't exist yet.
	 */
	static void write(File file, String text) throws java.io.IOException {
		file.getParentFile().mkdirs();
		try (java.io.FileWriter out = new java.io.FileWriter(file)) {
			out.write(text);
		}
	}

	/** Today plus the given days, at hour:minute. */
	static Date at(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** Runs the main looper until the background work shows its toast, and takes it. */
	static String waitForToast() throws InterruptedException {
		// The loop makes up to 200 tries, 50 ms apart, so it waits about ten seconds before
		// failing.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowToast.getLatestToast() != null) {
				String text = ShadowToast.getTextOfLatestToast();
				// Resetting makes the next call wait for a new toast instead of returning this one
				// again.
				ShadowToast.reset();
				return text;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no toast");
	}
}
