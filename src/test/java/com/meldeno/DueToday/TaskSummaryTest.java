/*
 * Drives the task summary screen under Robolectric, with projects and tasks saved straight to the
 * database and the screens worked through the statically imported EditorUi helpers. The first test
 * takes a summary through its actions in order (opening from a list, timer, share, edit, snooze
 * when opened as a reminder, complete, delete, convert to project) and checks each against stored
 * rows or the next started activity. The second follows the completion prompts from a sub-project
 * up to its parent. The third shows that an id extra and a VIEW link pick different tasks for the
 * same number.
 */
package com.meldeno.DueToday;

import static com.meldeno.DueToday.EditorUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.meldeno.DueToday.Activities.ProjectEdit;
import com.meldeno.DueToday.Activities.TaskEdit;
import com.meldeno.DueToday.Activities.TaskSummary;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TaskSummaryTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each one starts from what freshPreferences sets up rather
		// than from an earlier test's settings.
		freshPreferences();
	}

	/**
	 * Saves a task with only a subject and project and returns the id that save gives back;
	 * callers pass -1 for a task in no project.
	 */
	private static int task(String subject, int project) {
		Task task = new Task();
		task.setSubject(subject);
		task.setProject(project);
		return save(task);
	}

	/**
	 * Opens the summary as a link does, with a VIEW intent whose URI is CONTENT_URI with the id
	 * appended.
	 */
	private static TaskSummary view(int id) {
		return open(new Intent(Intent.ACTION_VIEW, Uri.parse(TaskSummary.CONTENT_URI + id)), TaskSummary.class);
	}

	/**
	 * Collects all text under mainView into one string, so the assertions can look for substrings
	 * anywhere on the screen.
	 */
	private static String screen(Activity activity) {
		return text(activity.findViewById(R.id.mainView));
	}

	@Test
	public void summaryShowsTheTaskAndActsOnIt() throws Exception {
		Project admin = new Project();
		admin.setName("Admin");
		int adminId = save(admin);
		Task passport = new Task();
		passport.setSubject("Renew passport");
		passport.setProject(adminId);
		// 86400000 ms is 24 hours, so the task is due tomorrow and the summary shows a "Due "
		// line.
		passport.setDue(new Date(System.currentTimeMillis() + 86400000L));
		passport.setPriority(Task.PRIORITY_HIGH);
		passport.setNotes("photo needed");
		int id = save(passport);

		// opened from a list: it shows the task; timer, share and edit act on it
		Activity main = Start.launch();
		openList(main, "All tasks");
		// The list on screen is the ViewFlipper's current child; tapping the row that reads "Renew
		// passport" starts the summary.
		tap((android.widget.ListView) ((android.widget.ViewFlipper) main.findViewById(R.id.vf)).getCurrentView(), "Renew passport");
		TaskSummary summary = follow(main, TaskSummary.class);
		String shown = screen(summary);
		assertTrue(shown, shown.contains("Renew passport") && shown.contains("Admin") && shown.contains("Priority: High")
				&& shown.contains("photo needed") && shown.contains("Due "));
		summary.findViewById(R.id.timer).performClick();
		// The timer button stores a positive timeron value for the task.
		assertTrue(Double.parseDouble(storedOne("select timeron from tasks where id=" + id).get("timeron")) > 0);
		summary.findViewById(R.id.more).performClick();
		tap(dialog().getListView(), "Send");
		// The Send entry starts a chooser, and the share intent itself travels inside it as
		// EXTRA_INTENT.
		Intent chooser = shadowOf(summary).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Renew passport\nDue: "));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Project: Admin\n"));
		summary.findViewById(R.id.edit).performClick();
		TaskEdit edit = follow(summary, TaskEdit.class);
		assertEquals("Renew passport", ((EditText) edit.findViewById(R.id.edtSubject)).getText().toString());

		// opened by a reminder, it offers snooze: 30 minutes sets the alarm
		summary = open(new Intent(RuntimeEnvironment.getApplication(), TaskSummary.class).putExtra("id", id).putExtra(TaskSummary.REMINDER, true), TaskSummary.class);
		summary.findViewById(R.id.snooze).performClick();
		((NumberPicker) dialog().findViewById(R.id.interval)).setValue(30);
		press("Snooze");
		// A 30-minute snooze must schedule the alarm within one minute of now plus 30 × 60000 ms,
		// which absorbs the time the test takes to run.
		long snoozed = shadowOf((AlarmManager) summary.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime;
		assertTrue(Math.abs(snoozed - (System.currentTimeMillis() + 30 * 60000L)) < 60000L);

		// complete by VIEW .../task/<id>: the project's last task asks to complete the project
		summary = view(id);
		summary.findViewById(R.id.complete).performClick();
		// Renew passport is Admin's only task, so completing it asks about Admin as well;
		// answering No still leaves the task complete and closes the summary.
		press("No");
		assertEquals("1", storedOne("select complete from tasks where id=" + id).get("complete"));
		assertTrue(summary.isFinishing());

		// delete, after confirming
		int gym = task("Cancel gym", -1);
		summary = view(gym);
		summary.findViewById(R.id.delete).performClick();
		press("Yes");
		// Only rows with deleted=0 are counted, so the task is gone once it is flagged deleted,
		// even if its row remains.
		assertEquals(0, stored("select id from tasks where id=" + gym + " and deleted=0").size());

		// promote to a project: the project editor opens with its name and the task is replaced
		int trip = task("Plan trip", -1);
		summary = view(trip);
		summary.findViewById(R.id.more).performClick();
		tap(dialog().getListView(), "Convert to project");
		// The conversion needs a Yes; the project editor that follows is prefilled with the task's
		// subject.
		press("Yes");
		ProjectEdit project = follow(summary, ProjectEdit.class);
		assertEquals("Plan trip", ((EditText) project.findViewById(R.id.edtSubject)).getText().toString());
		project.findViewById(R.id.btnOK).performClick();
		// The lookup by the name 'Plan trip' checks that pressing OK created the project.
		storedOne("select id from projects where name='Plan trip'");
		assertEquals(0, stored("select id from tasks where id=" + trip + " and deleted=0").size());
	}

	@Test
	public void completingASubProjectsLastTaskOffersItsParentProjectToo() throws Exception {
		Project home = new Project();
		home.setName("Home");
		int homeId = save(home);
		Project pond = new Project();
		pond.setName("Pond");
		pond.setParent(homeId);
		int pondId = save(pond);
		// The only task in Pond, which is a sub-project of Home.
		int id = task("Clean the filter", pondId);

		view(id).findViewById(R.id.complete).performClick();
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("Pond"));
		press("Yes");
		// After Yes for Pond, a second prompt names the parent Home; the final Yes completes both
		// projects.
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("Home"));
		press("Yes");
		assertEquals("1", storedOne("select complete from projects where id=" + pondId).get("complete"));
		assertEquals("1", storedOne("select complete from projects where id=" + homeId).get("complete"));
	}

	@Test
	public void aReminderOpensItsTaskByLocalIdAndACalendarLinkBySyncId() throws Exception {
		installed();
		int alpha = task("Alpha", -1);
		Task beta = new Task();
		beta.setSubject("Beta");
		// One number now means two tasks: Alpha's local id and Beta's sync id.
		beta.setSyncId(alpha); // synced: the server's id happens to equal Alpha's local id
		save(beta);

		// the reminder notification and the lists pass the local id
		TaskSummary summary = open(new Intent(RuntimeEnvironment.getApplication(), TaskSummary.class).putExtra("id", alpha), TaskSummary.class);
		// The screen text begins with the subject, so startsWith tells which of the two tasks was
		// loaded.
		assertTrue(screen(summary), screen(summary).startsWith("Alpha"));

		// the link Appointment writes into a calendar event carries the sync id when there is one
		summary = open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://planner.example/task/" + alpha)), TaskSummary.class);
		assertTrue(screen(summary), screen(summary).startsWith("Beta"));
	}
}
