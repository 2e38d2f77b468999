/*
 * These tests cover the task list access that other apps use. Running DueTodayUnitTest against a
 * plain activity logs what it reads under the "DueToday.UnitTest" tag, and each line is compared
 * with the seeded tasks, context and tag. A tasks query whose fragment names a task starts the
 * editor on it. An update through the provider completes a repeating task and its subtask and
 * creates its next copy. Each save opens and closes its own Database.
 */
package com.meldeno.DueToday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.meldeno.DueToday.Activities.TaskEdit;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.DataTypes.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskListProviderTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshPreferences() throws Exception {
		EditorUi.freshPreferences();
	}

	/**
	 * Returns the task it was given, so the caller can read the id set by the save.
	 */
	private Task save(Task t) {
		Database db = new Database(app);
		db.save(t);
		db.close();
		return t;
	}

	private Task task(String subject) {
		Task t = new Task();
		t.setSubject(subject);
		return t;
	}

	@Test
	public void otherAppsReadTasksAndListsAndCompleteATask() {
		Cxt town = new Cxt();
		town.setName("Town");
		Database db = new Database(app);
		db.save(town);
		Tag baking = new Tag();
		baking.setName("Baking");
		db.save(baking);
		db.close();
		Task milk = task("Buy milk");
		milk.setContext(town.getId());
		ArrayList<Integer> tags = new ArrayList<Integer>();
		tags.add(baking.getId());
		milk.setTags(tags);
		milk.setPriority(Task.PRIORITY_HIGH);
		// The deprecated Date constructor counts years from 1900 and months from 0, so this is 15
		// January 2031.
		Date due = new Date(131, 0, 15);
		milk.setDue(due);
		save(milk);
		Task bottle = task("Return bottle");
		bottle.setParent(milk.getId());
		save(bottle);
		Task done = task("Old chore");
		done.setComplete(true);
		save(done);

		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// Constructing DueTodayUnitTest runs its reads and writes against the provider using the
		// caller activity.
		new DueTodayUnitTest(caller);

		List<String> log = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DueToday.UnitTest"))
			log.add(item.msg);
		// Four lines: the two open tasks, where the completed "Old chore" is left out, then the
		// context and the tag.
		assertEquals(4, log.size());
		// LIST_ID joins the context id plus 100000 with the tag id, using "|". A context with id 1
		// and a tag with id 1 give "100001|1". PRIORITY_HIGH is reported as 2.
		assertEquals("ID=" + milk.getId() + " NAME=\"Buy milk\" START=0 DUE=" + due.getTime() + " PRIORITY=2 LIST_ID=\""
				+ (town.getId() + 100000) + "|" + baking.getId() + "\" PARENT_ID=-1 SUBTASK_LEVEL=0, COLOR=" + 0xff00ff00, log.get(0));
		// The subtask has no lists, points to its parent and sits at level 1.
		assertEquals("ID=" + bottle.getId() + " NAME=\"Return bottle\" START=0 DUE=0 PRIORITY=1 LIST_ID=\"\" PARENT_ID="
				+ milk.getId() + " SUBTASK_LEVEL=1, COLOR=" + 0xff2392fd, log.get(1));
		// Contexts are listed with ids offset by 100000, and each name carries its kind in
		// brackets.
		assertEquals("ID=" + (town.getId() + 100000) + " NAME=\"Town (" + app.getString(R.string.Context) + ")\"", log.get(2));
		assertEquals("ID=" + baking.getId() + " NAME=\"Baking (" + app.getString(R.string.Tag) + ")\"", log.get(3));

		// Its edit request opens the task editor, and its update of task/1 completes that task.
		Intent edit = shadowOf(caller).getNextStartedActivity();
		ResolveInfo editor = app.getPackageManager().resolveActivity(edit, 0);
		assertEquals(TaskEdit.class.getName(), editor.activityInfo.name);
		db = new Database(app);
		// After the unit test's update, the task with id 1 is stored as complete.
		assertTrue(db.fetchTask(1).getComplete());
		db.close();
	}

	@Test
	public void aTasksQueryNamingATaskOpensThatTaskInTheEditor() {
		Task milk = save(task("Buy milk"));
		// The fragment carries the task id; the provider starts the editor from the application,
		// so the intent is read from the application's shadow.
		app.getContentResolver().query(Uri.parse("content://com.meldeno.DueToday.tasklist/tasks#" + milk.getId()), null, null, null, null);
		TaskEdit edit = Robolectric.buildActivity(TaskEdit.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("Buy milk", ((android.widget.EditText) edit.findViewById(R.id.edtSubject)).getText().toString());
	}

	@Test
	public void completingThroughTheProviderRepeatsTheTaskAndCompletesItsSubtasks() {
		Task plants = task("Water plants");
		plants.setDue(new Date(131, 0, 15));
		Task.Repeat daily = new Task.Repeat();
		daily.repeat = true;
		daily.interval = 1;
		plants.setRepeat(daily);
		save(plants);
		Task can = task("Fill can");
		can.setParent(plants.getId());
		save(can);

		int updated = app.getContentResolver().update(Uri.parse("content://com.meldeno.DueToday.tasklist/task/" + plants.getId()), null, null, null);
		// One task is reported as updated, even though its subtask is completed as well.
		assertEquals(1, updated);

		Database db = new Database(app);
		assertTrue(db.fetchTask(plants.getId()).getComplete());
		assertTrue(db.fetchTask(can.getId()).getComplete());
		// Collects the due dates of the open "Water plants" tasks; only the next copy should
		// remain open.
		List<Date> next = new ArrayList<Date>();
		for (Task t : db.fetchTasks("(`complete`=0) AND (`deleted`=0)"))
			if (t.getSubject().equals("Water plants"))
				next.add(t.getDue());
		db.close();
		// The daily repeat with interval 1 moves the due date from 15 to 16 January 2031.
		assertEquals("[" + new Date(131, 0, 16) + "]", next.toString());
	}
}
