/*
 * These Robolectric tests drive the task editor end to end, through its row list, dialogs and
 * sub-screens, and then check the stored database rows. The helpers (follow, back, tap, tapId,
 * press, dialog, storedOne, open, installed) come from EditorUi through a static import. The cases
 * cover a new task filled in from the main screen, intents from other apps, an expired trial that
 * leads to registration, completing a task with no date, a subtask kept through a rotation, and
 * the repeat dialog. Stored dates come back as numeric text and are turned into Date objects
 * through date().
 */
package com.meldeno.DueToday;

import static com.meldeno.DueToday.EditorUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import com.meldeno.DueToday.Activities.ContextEdit;
import com.meldeno.DueToday.Activities.ManageTags;
import com.meldeno.DueToday.Activities.Notes;
import com.meldeno.DueToday.Activities.ProjectEdit;
import com.meldeno.DueToday.Activities.Register;
import com.meldeno.DueToday.Activities.TaskEdit;
import com.meldeno.DueToday.Activities.TaskEditStub;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Adapters.EditAdapter;
import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.DataTypes.Person;
import com.meldeno.DueToday.Preferences.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TaskEditTest {

	@Before
	public void setUp() throws Exception {
		// Resets preferences before each test so settings such as ReminderHour and TComplete start
		// from their defaults.
		freshPreferences();
	}

	/**
	 * Reads a column's text as a double and decodes it through DateTime. A column that is absent
	 * gives null, and Double.parseDouble then throws NullPointerException.
	 */
	private static Date date(Map<String, String> row, String column) {
		return new DateTime(Double.parseDouble(row.get(column))).decode();
	}

	@Test
	public void newTaskFromTheMainScreenIsFilledInAndSaved() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Preferences prefs = Preferences.getPreferences(app);
		// The reminder time checked at the end comes from this setting.
		prefs.put("ReminderHour", "9:30");
		prefs.commit();
		Person ann = new Person();
		ann.setName("Ann");
		// Ann is saved straight to the database so she is offered in the assignee picker; her id
		// is compared with the stored person column.
		Database db = new Database(app);
		db.save(ann);
		db.close();

		Activity main = Start.launch();
		main.onMenuItemSelected(0, new RoboMenuItem(R.id.btnNew));
		// The New menu item starts TaskEdit, and follow builds the started activity.
		TaskEdit edit = follow(main, TaskEdit.class);
		ListView rows = list(edit, R.id.lvwEdit);

		// a harmless mistake: saving without a name is refused
		edit.findViewById(R.id.btnOK).performClick();
		assertEquals("Please enter a subject", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		((EditText) edit.findViewById(R.id.edtSubject)).setText("Buy paint");

		// a new project and a new context, each made inline from its picker and then picked
		tapId(rows, EditAdapter.PROJECT);
		// The "Add..." entry of the project picker opens ProjectEdit. After its save, the picker
		// is shown again with the new project in it.
		tap(dialog().getListView(), "Add...");
		ProjectEdit project = follow(edit, ProjectEdit.class);
		((EditText) project.findViewById(R.id.edtSubject)).setText("House");
		project.findViewById(R.id.btnOK).performClick();
		back(edit, project);
		tap(dialog().getListView(), "House");
		tapId(rows, EditAdapter.CONTEXT);
		tap(dialog().getListView(), "Add...");
		ContextEdit context = follow(edit, ContextEdit.class);
		((EditText) context.findViewById(R.id.name)).setText("Shop");
		context.findViewById(R.id.btnOK).performClick();
		back(edit, context);
		tap(dialog().getListView(), "Shop");

		tapId(rows, EditAdapter.PRIORITY);
		tap(dialog().getListView(), "High");
		tapId(rows, EditAdapter.ASSIGNED);
		tap(dialog().getListView(), "Ann");
		// The assignee picker needs a confirm press after the name is picked.
		press(AlertDialog.BUTTON_POSITIVE);

		// a tag made in the tag manager, then ticked
		tapId(rows, EditAdapter.TAGS);
		// The entry with id -2 in the tag list opens ManageTags.
		tapId(dialog().getListView(), -2);
		ManageTags tags = follow(edit, ManageTags.class);
		tags.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_add));
		field().setText("urgent");
		press(AlertDialog.BUTTON_POSITIVE);
		// The tag manager now lists exactly the one new tag.
		assertEquals("[urgent]", rows(list(tags, R.id.lvwItems)).toString());
		tags.onBackPressed();
		back(edit, tags);
		tap(dialog().getListView(), "urgent");
		press("Save");

		// start tomorrow; a due date before it is refused with a message, then a due time is set
		tapId(rows, EditAdapter.START);
		press("Tomorrow");
		tapId(rows, EditAdapter.DUE);
		press("Today");
		// The due date stays unset when it would fall before the start, so the due row is then
		// given only a time.
		assertEquals("The due date can't be before the start date", ShadowToast.getTextOfLatestToast());
		tapId(rows, EditAdapter.DUETIME);
		AlertDialog time = dialog();
		((CheckBox) time.findViewById(R.id.useTime)).setChecked(true);
		((TimePicker) time.findViewById(R.id.time)).setHour(17);
		((TimePicker) time.findViewById(R.id.time)).setMinute(45);
		press(AlertDialog.BUTTON_POSITIVE);

		// every 2 weeks
		tapId(rows, EditAdapter.REPEAT);
		AlertDialog repeat = dialog();
		((CheckBox) repeat.findViewById(R.id.repeat)).setChecked(true);
		((EditText) repeat.findViewById(R.id.interval)).setText("2");
		// The method button opens a second dialog, layered on the repeat dialog, where the unit is
		// chosen.
		repeat.findViewById(R.id.method).performClick();
		tap(dialog().getListView(), "Weeks");
		repeat.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets posted work finish so the repeat row is updated before the next tap.
		idle();

		tapId(rows, EditAdapter.NOTES);
		Notes notes = follow(edit, Notes.class);
		((EditText) notes.findViewById(R.id.notes)).setText("blue, 2 litres");
		notes.findViewById(R.id.btnOK).performClick();
		back(edit, notes);
		edit.findViewById(R.id.star).performClick();

		edit.findViewById(R.id.btnOK).performClick();
		back(main, edit);
		// storedOne expects a single row; only one task exists at this point.
		Map<String, String> task = storedOne("select * from tasks");
		Map<String, String> house = storedOne("select id from projects where name='House'");
		Map<String, String> shop = storedOne("select id from contexts where name='Shop'");
		Map<String, String> urgent = storedOne("select id from tags where name='urgent'");
		assertEquals("Buy paint", task.get("subject"));
		assertEquals(house.get("id"), task.get("project"));
		assertEquals(shop.get("id"), task.get("context"));
		assertEquals(urgent.get("id"), task.get("tags"));
		assertEquals(Integer.toString(ann.getId()), task.get("person"));
		// "High" is stored as priority 2.
		assertEquals("2", task.get("priority"));
		assertEquals("4", task.get("status")); // an assignee makes the task delegated
		assertEquals("blue, 2 litres", task.get("notes"));
		assertEquals("1", task.get("star"));
		// Repeat on, method 1, which the Weeks choice produced, and interval 2.
		assertEquals("1|1|2", task.get("repeat") + "|" + task.get("method") + "|" + task.get("interval"));
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
		String tomorrow = new java.text.SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		assertEquals(tomorrow, new java.text.SimpleDateFormat("yyyy-MM-dd").format(date(task, "start")));
		assertEquals(tomorrow + " 17:45", f.format(date(task, "due")));
		// the reminder comes from the ReminderHour setting and follows the due day
		assertEquals(tomorrow + " 09:30", f.format(date(task, "reminder")));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The next scheduled alarm fires at the stored reminder time.
		assertEquals(date(task, "reminder").getTime(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
		// The Projects list shows House with a count of 1 for the new task.
		assertTrue(openList(main, "Projects").contains("House | 1"));
		String row = openList(main, "All tasks").get(0);
		// The All tasks row starts with the subject and ends with the project and context names.
		assertTrue(row, row.startsWith("Buy paint") && row.endsWith("House | Shop"));
	}

	@Test
	public void otherAppsOpenTheEditorByItsIntents() throws Exception {
		// Sets up the installed app state that the editor's intents are opened against.
		installed();
		Task stored = new Task();
		stored.setSubject("Call plumber");
		int id = save(stored);

		// VIEW .../editTask/<id> edits that task: its status is changed and its timer started
		TaskEdit edit = open(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.meldeno.DueToday/editTask/" + id)), TaskEdit.class);
		assertEquals("Call plumber", ((EditText) edit.findViewById(R.id.edtSubject)).getText().toString());
		tapId(list(edit, R.id.lvwEdit), EditAdapter.STATUS);
		tap(dialog().getListView(), "Waiting");
		edit.findViewById(R.id.timer).performClick();
		edit.findViewById(R.id.btnOK).performClick();
		Map<String, String> row = storedOne("select status, timeron from tasks where id=" + id);
		// "Waiting" is stored as status 5; a positive timeron shows the timer was started.
		assertEquals("5", row.get("status"));
		assertTrue(Double.parseDouble(row.get("timeron")) > 0);

		// EDIT .../task with beginTime (a calendar's "add task") starts and ends on that time
		long begin = new Date().getTime() + 3 * 86400000L;
		edit = open(new Intent(Intent.ACTION_EDIT, Uri.parse("content://com.meldeno.DueToday/task")).putExtra("beginTime", begin), TaskEdit.class);
		((EditText) edit.findViewById(R.id.edtSubject)).setText("Dentist");
		edit.findViewById(R.id.btnOK).performClick();
		row = storedOne("select start, due from tasks where subject='Dentist'");
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd");
		assertEquals(f.format(new Date(begin)), f.format(date(row, "start")));
		assertEquals(f.format(new Date(begin)), f.format(date(row, "due")));

		// shared text fills the name and the notes
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, "Read this").putExtra(Intent.EXTRA_TEXT, "http://example.org/a");
		edit = open(send, TaskEdit.class);
		assertEquals("Read this", ((EditText) edit.findViewById(R.id.edtSubject)).getText().toString());
		// The shared text is shown in the notes row, and then it is stored as the notes.
		assertTrue(rows(list(edit, R.id.lvwEdit)).contains("http://example.org/a"));
		edit.findViewById(R.id.btnOK).performClick();
		assertEquals("http://example.org/a", storedOne("select notes from tasks where subject='Read this'").get("notes"));
	}

	/** Sets the trial's start 20 days back, so the licence check asks for registration. */
	static void trialExpired() throws Exception {
		// Marks external storage as mounted so the data directory can be created and written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/data");
		dir.mkdirs();
		// The file holds the trial's start as a DateTime value, written as a double.
		try (FileWriter w = new FileWriter(new File(dir, ".lrsdt"))) {
			w.write(Double.toString(DateTime.Today().getValue() - 20));
		}
	}

	@Test
	public void anExpiredTrialAsksForRegistrationAndCancellingItClosesTheEditor() throws Exception {
		installed();
		trialExpired();
		// The launcher stub hands off to TaskEdit, which in turn starts Register because the trial
		// has expired.
		TaskEditStub stub = open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), TaskEditStub.class.getName()), TaskEditStub.class);
		TaskEdit edit = follow(stub, TaskEdit.class);
		Register register = follow(edit, Register.class);
		// Leaving Register without registering makes the editor finish too.
		register.onBackPressed();
		back(edit, register);
		assertTrue(edit.isFinishing());
	}

	@Test
	public void noCompletionDateOnACompletedTaskMeansToday() throws Exception {
		installed();
		Preferences prefs = Preferences.getPreferences(RuntimeEnvironment.getApplication());
		// Turns on the TComplete setting before the completed task is opened.
		prefs.put("TComplete", true);
		prefs.commit();
		Task done = new Task();
		done.setSubject("File taxes");
		done.setComplete(true);
		// Completed three days ago, so a stored date of today shows the old date was replaced.
		done.setCompletedOn(new Date(new Date().getTime() - 3 * 86400000L));
		int id = save(done);
		TaskEdit edit = open(new Intent(Intent.ACTION_VIEW, Uri.parse(TaskEdit.CONTENT_URI + id)), TaskEdit.class);
		ListView rows = list(edit, R.id.lvwEdit);
		tapId(rows, EditAdapter.COMPLETE);
		press("No date");
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("MMMM d, yyyy");
		String today = f.format(new Date());
		// The row text uses the "MMMM d, yyyy" form, so the same formatter builds the expected
		// text.
		assertTrue(rows(rows).toString(), rows(rows).contains("Completed on | " + today));
		edit.findViewById(R.id.btnOK).performClick();
		assertEquals(today, f.format(date(storedOne("select completedon from tasks where id=" + id), "completedon")));
	}

	/**
	 * Fills the open time dialog: ticks the use-time box, sets the given hour at minute 0 and
	 * confirms.
	 */
	private static void time(int hour) {
		AlertDialog time = dialog();
		((CheckBox) time.findViewById(R.id.useTime)).setChecked(true);
		((TimePicker) time.findViewById(R.id.time)).setHour(hour);
		((TimePicker) time.findViewById(R.id.time)).setMinute(0);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void aNewSubtaskKeepsWhatWasChosenThroughARotation() throws Exception {
		Task parent = new Task();
		parent.setSubject("Paint walls");
		parent.setDue(new Date());
		int pid = save(parent);
		// the list's "Add subtask" action on the task
		Activity main = Start.launch();
		longPress(main, "Paint walls");
		action(main, R.id.menu_subtask);
		// The started intent is captured and built through a controller so the editor can later be
		// recreated.
		Intent intent = shadowOf(main).getNextStartedActivity();
		org.robolectric.android.controller.ActivityController<TaskEdit> controller = Robolectric.buildActivity(TaskEdit.class, intent).setup();
		TaskEdit edit = controller.get();
		ListView rows = list(edit, R.id.lvwEdit);
		((EditText) edit.findViewById(R.id.edtSubject)).setText("Buy rollers");
		tapId(rows, EditAdapter.PRIORITY);
		// "Top" is stored as priority 3.
		tap(dialog().getListView(), "Top");
		// A single tap on this row; the stored repeatparent below is 0.
		tapId(rows, EditAdapter.REPEATPARENT);
		tapId(rows, EditAdapter.STARTTIME);
		time(8);
		tapId(rows, EditAdapter.DUETIME);
		time(18);
		tapId(rows, EditAdapter.REPEAT);
		AlertDialog repeat = dialog();
		((CheckBox) repeat.findViewById(R.id.repeat)).setChecked(true);
		((android.widget.Spinner) repeat.findViewById(R.id.type)).setSelection(1);
		((CheckBox) repeat.findViewById(R.id.Monday)).setChecked(true);
		repeat.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// A snapshot of every row's text, compared after the rotation.
		java.util.List<String> before = rows(rows);

		// Recreating the activity must keep every choice made so far, not only the subject.
		edit = controller.recreate().get();
		idle();
		assertEquals(before, rows(list(edit, R.id.lvwEdit)));
		edit.findViewById(R.id.btnOK).performClick();
		Map<String, String> row = storedOne("select * from tasks where subject='Buy rollers'");
		assertEquals(Integer.toString(pid), row.get("parent"));
		assertEquals("3", row.get("priority"));
		assertEquals("0", row.get("repeatparent"));
		assertEquals(Integer.toString(Task.MONDAY), row.get("repeatDOW"));
		// Both the start-time and due-time flags are stored as 1.
		assertEquals("1|1", row.get("starttime") + "|" + row.get("duetime"));
		assertEquals("18:00", new java.text.SimpleDateFormat("HH:mm").format(date(row, "due")));
	}

	/**
	 * Saves a task due today that repeats with the given method, interval and weekday, and returns
	 * its id.
	 */
	private static int repeating(String subject, int method, int interval, int dow) {
		Task task = new Task();
		task.setSubject(subject);
		task.setDue(new Date());
		Task.Repeat repeat = new Task.Repeat();
		repeat.repeat = true;
		repeat.method = method;
		repeat.interval = interval;
		repeat.dow = dow;
		task.setRepeat(repeat);
		return save(task);
	}

	@Test
	public void theRepeatDialogShowsTheStoredRepeat() throws Exception {
		installed();
		// "on the second Wednesday" saved again unchanged stays the second Wednesday
		int id = repeating("Team meeting", Task.ONTHE, 1, Calendar.WEDNESDAY);
		TaskEdit edit = open(new Intent(Intent.ACTION_VIEW, Uri.parse(TaskEdit.CONTENT_URI + id)), TaskEdit.class);
		ListView rows = list(edit, R.id.lvwEdit);
		tapId(rows, EditAdapter.REPEAT);
		// Confirms the dialog without changing anything.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(rows(rows).toString(), rows(rows).contains("Repeat | On the second Wednesday of each month"));
		edit.findViewById(R.id.btnOK).performClick();
		Map<String, String> row = storedOne("select method, interval, repeatDOW from tasks where id=" + id);
		// Method 5 and interval 1 stay as they were; repeatDOW 4 is Calendar.WEDNESDAY.
		assertEquals("5|1|4", row.get("method") + "|" + row.get("interval") + "|" + row.get("repeatDOW"));

		// "every 7 days" switched to a weekday of the month starts from the first week
		id = repeating("Water plants", Task.DAILY, 7, 0);
		edit = open(new Intent(Intent.ACTION_VIEW, Uri.parse(TaskEdit.CONTENT_URI + id)), TaskEdit.class);
		rows = list(edit, R.id.lvwEdit);
		tapId(rows, EditAdapter.REPEAT);
		AlertDialog repeat = dialog();
		((android.widget.Spinner) repeat.findViewById(R.id.type)).setSelection(2);
		((android.widget.Spinner) repeat.findViewById(R.id.dow)).setSelection(5);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(rows(rows).toString(), rows(rows).contains("Repeat | On the first Friday of each month"));
	}
}
