/*
 * Drives the project editor end to end under Robolectric. Each test saves its data first, opens
 * the editor through an intent and taps its rows, dialogs and buttons, then reads the stored rows
 * back with SQL to check what was kept. setUp resets preferences before each test.
 * speechRecogniser and say work as a pair: the first makes a recogniser resolvable so the editor
 * offers its speech button, and the second answers the request the editor then starts. The tests
 * reach each field through the adapter's row ids.
 */
package com.meldeno.DueToday;

import static com.meldeno.DueToday.EditorUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.meldeno.DueToday.Activities.Notes;
import com.meldeno.DueToday.Activities.ProjectEdit;
import com.meldeno.DueToday.Activities.ProjectEditStub;
import com.meldeno.DueToday.Adapters.ProjectEditAdapter;
import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProjectEditTest {

	/**
	 * Runs before each test, so state one test writes, such as an expired trial, does not reach
	 * the next.
	 */
	@Before
	public void setUp() throws Exception {
		freshPreferences();
	}

	/**
	 * Reads the column as a double, wraps it in DateTime and decodes it to a Date, then keeps only
	 * yyyy-MM-dd so the time of day is ignored. A missing column makes parseDouble throw a
	 * NullPointerException.
	 */
	private static String day(Map<String, String> row, String column) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new DateTime(Double.parseDouble(row.get(column))).decode());
	}

	/** The host's speech recogniser: an activity that answers ACTION_RECOGNIZE_SPEECH. */
	static void speechRecogniser() {
		// Registers an entry for the recognition intent in the shadow package manager, so a query
		// for an activity that handles it finds one.
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.example.voice";
		ri.activityInfo.name = "com.example.voice.Recognise";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), ri);
	}

	/** Answers the recognition the activity asked for with the given words. */
	static void say(Activity activity, String words) {
		// Must follow a tap on the speech button with nothing else started in between, because it
		// takes the next started intent and asserts that it is the recognition request.
		Intent asked = shadowOf(activity).getNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		ArrayList<String> results = new ArrayList<String>();
		results.add(words);
		// Answers with RESULT_OK and a one-entry EXTRA_RESULTS list, then idles so the activity
		// handles the result before the test reads the subject field.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
		idle();
	}

	@Test
	public void newProjectFromTheLauncherEntryIsFilledInAndSaved() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		installed();
		speechRecogniser();
		Project home = new Project();
		home.setName("Home");
		home.setDue(new Date());
		// The parent is due today, and the due-date check below compares against it; the three ids
		// are matched against the saved project's columns at the end.
		int homeId = save(home);
		Cxt office = new Cxt();
		office.setName("Office");
		int officeId = save(office);
		Tag garden = new Tag();
		garden.setName("garden");
		int gardenId = save(garden);

		// Follows the launcher path: the stub opens first and starts the editor, which follow then
		// builds.
		ProjectEditStub stub = open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, ProjectEditStub.class.getName()), ProjectEditStub.class);
		ProjectEdit edit = follow(stub, ProjectEdit.class);
		ListView rows = list(edit, R.id.lvwEdit);

		// With no name, OK is refused with a toast and the editor stays open; the speech button is
		// visible because a recogniser was registered above.
		edit.findViewById(R.id.btnOK).performClick();
		assertEquals("Please enter a project name", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.speech).getVisibility());
		edit.findViewById(R.id.speech).performClick();
		say(edit, "Garden shed");
		assertEquals("Garden shed", ((EditText) edit.findViewById(R.id.edtSubject)).getText().toString());

		// The parent must be chosen before the due date, since the date check uses the parent's
		// due day.
		tapId(rows, ProjectEditAdapter.PARENT);
		tap(dialog().getListView(), "Home");
		// a due date after the parent's is refused; the parent's own day is taken
		tapId(rows, ProjectEditAdapter.DUE);
		press("Tomorrow");
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("The date can't be after the project's due date"));
		// Today is the parent's own due day, so this choice is accepted and ends up in the stored
		// due column.
		tapId(rows, ProjectEditAdapter.DUE);
		press("Today");
		tapId(rows, ProjectEditAdapter.CONTEXT);
		tap(dialog().getListView(), "Office");
		tapId(rows, ProjectEditAdapter.STATUS);
		tap(dialog().getListView(), "On hold");
		// The tags dialog allows more than one choice, so Save is pressed to close it.
		tapId(rows, ProjectEditAdapter.TAGS);
		tap(dialog().getListView(), "garden");
		press("Save");
		tapId(rows, ProjectEditAdapter.PINNED);
		// Notes opens its own activity; back hands its OK result to the editor before the editor
		// is saved.
		tapId(rows, ProjectEditAdapter.NOTES);
		Notes notes = follow(edit, Notes.class);
		((EditText) notes.findViewById(R.id.notes)).setText("needs a base");
		notes.findViewById(R.id.btnOK).performClick();
		back(edit, notes);
		edit.findViewById(R.id.btnOK).performClick();
		assertTrue(edit.isFinishing());

		// Columns come back as strings; choosing On hold is stored as status 1, and the single
		// chosen tag is stored as its id alone.
		Map<String, String> row = storedOne("select * from projects where name='Garden shed'");
		assertEquals(Integer.toString(homeId), row.get("parent"));
		assertEquals(Integer.toString(officeId), row.get("context"));
		assertEquals(Integer.toString(gardenId), row.get("tags"));
		assertEquals("1", row.get("status"));
		assertEquals("1", row.get("pinned"));
		assertEquals("needs a base", row.get("notes"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), day(row, "due"));
		// the pinned project is a list of its own on the main screen
		assertTrue(Start.listNames(Start.launch()).contains("Garden shed 0"));
	}

	@Test
	public void movingAProjectsDueDateMovesItsTasksWhenTheUserAgrees() throws Exception {
		installed();
		// One day in milliseconds; the project is due in five days and its task in three.
		long day = 86400000L;
		Project move = new Project();
		move.setName("Move house");
		move.setDue(new Date(System.currentTimeMillis() + 5 * day));
		int id = save(move);
		com.meldeno.DueToday.DataTypes.Task pack = new com.meldeno.DueToday.DataTypes.Task();
		pack.setSubject("Pack");
		pack.setProject(id);
		pack.setDue(new Date(System.currentTimeMillis() + 3 * day));
		int packId = save(pack);

		// the project's edit button on the main screen
		ProjectEdit edit = open(new Intent(RuntimeEnvironment.getApplication(), ProjectEdit.class).putExtra("id", id).putExtra("checkit", false), ProjectEdit.class);
		tapId(list(edit, R.id.lvwEdit), ProjectEditAdapter.DUE);
		// Tomorrow is one day ahead, so the due date moves from +5 to +1 days, a shift of -4,
		// which the prompt reports.
		press("Tomorrow");
		edit.findViewById(R.id.btnOK).performClick();
		assertEquals("The due date moved by -4 day(s). Move the dates of the project's tasks by the same amount?",
				((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		// Agreeing shifts the task by the same -4 days, from +3 to -1 (yesterday), as the last
		// assertion checks.
		press("Yes");
		assertTrue(edit.isFinishing());
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		assertEquals(f.format(new Date(System.currentTimeMillis() + day)), day(storedOne("select due from projects where id=" + id), "due"));
		assertEquals(f.format(new Date(System.currentTimeMillis() - day)), day(storedOne("select due from tasks where id=" + packId), "due"));
	}

	@Test
	public void aSavedProjectIsDeletedFromItsEditorsMenu() throws Exception {
		installed();
		Application app = RuntimeEnvironment.getApplication();
		Project old = new Project();
		old.setName("Old plans");
		int id = save(old);
		// Opening with the id of a saved project loads it, so Delete is visible in the options
		// menu.
		ProjectEdit edit = open(new Intent(app, ProjectEdit.class).putExtra("id", id).putExtra("checkit", false), ProjectEdit.class);
		Menu menu = shadowOf(edit).getOptionsMenu();
		assertTrue("Delete offered", menu.findItem(R.id.delete).isVisible());
		// After Yes the query finds no row with this id and deleted=0, which holds whether the row
		// is removed or flagged.
		menu.performIdentifierAction(R.id.delete, 0);
		press("Yes");
		assertTrue(edit.isFinishing());
		assertTrue(stored("select id from projects where id=" + id + " and deleted=0").isEmpty());

		// a new project has nothing to delete
		edit = open(new Intent(app, ProjectEdit.class).putExtra("checkit", false), ProjectEdit.class);
		assertTrue("Delete hidden", !shadowOf(edit).getOptionsMenu().findItem(R.id.delete).isVisible());
	}

	@Test
	public void anExpiredTrialAsksForRegistrationAndADeletedProjectOpensEmpty() throws Exception {
		installed();
		// Puts the trial in its expired state through the task editor test's helper.
		TaskEditTest.trialExpired();
		Application app = RuntimeEnvironment.getApplication();
		ProjectEditStub stub = open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, ProjectEditStub.class.getName()), ProjectEditStub.class);
		ProjectEdit edit = follow(stub, ProjectEdit.class);
		// The editor still opens, and the next activity it starts is the registration screen.
		assertEquals(com.meldeno.DueToday.Activities.Register.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

		// a pinned project's edit button still showing a project deleted meanwhile
		Project gone = new Project();
		gone.setName("Old plans");
		int id = save(gone);
		// Deletes the project directly in the database, then opens the editor with the stale id;
		// the subject comes up empty instead of the old name.
		Database db = new Database(app);
		db.deleteProject(id, false);
		db.close();
		edit = open(new Intent(app, ProjectEdit.class).putExtra("id", id).putExtra("checkit", false), ProjectEdit.class);
		assertEquals("", ((EditText) edit.findViewById(R.id.edtSubject)).getText().toString());
	}
}
