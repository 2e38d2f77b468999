/*
 * Drives the main task-list screen through what a user does: launching, opening lists from the
 * sliding menu, quick add, long-press action mode, its dialogs, sorting, dragging, search,
 * filters, and intents from other screens, the receiver and the widget. Each test stores its data
 * first through EditorUi.save, then launches, acts, and checks both the rows on screen and what a
 * fresh Database returns. The helpers read rows by building each one from the list's adapter, act
 * through listeners or Robolectric shadows, and call settle after every action so results posted
 * by worker threads are on screen before the next check. Preferences are reset before and after
 * every test.
 */
package com.meldeno.DueToday;

import static com.meldeno.DueToday.EditorUi.header;
import static com.meldeno.DueToday.EditorUi.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Person;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Preferences.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Runs before each test, so every test starts from the same stored settings with animations
	 * off and the spinner behaviour set.
	 */
	@Before
	public void freshPreferences() throws Exception {
		EditorUi.freshPreferences();
		// Robolectric draws no frames, so view animations never end; the app's own setting turns
		// them off and the list changes in place.
		prefs().put("DisableAnim", true);
		// Spinners tell their listener after layout, as on a device, not inside setSelection.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// Commits before any test body launches the screen, so the launch already reads both
		// settings.
		prefs().commit();
	}

	/**
	 * Resets the preferences again and removes the system property, so nothing set here reaches
	 * another test class.
	 */
	@After
	public void leaveNothingBehind() throws Exception {
		EditorUi.freshPreferences();
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	// ---- helpers -------------------------------------------------------------------------

	static Preferences prefs() {
		// Preferences of the Robolectric application object; tests put values, then commit before
		// launching.
		return Preferences.getPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * An unsaved task with only a subject; callers set more fields and then save it, and save
	 * returns the stored id.
	 */
	static Task task(String subject) {
		Task t = new Task();
		t.setSubject(subject);
		return t;
	}

	/** Waits for the screen's worker threads and runs what they posted, twice: what they post may start more. */
	static void settle() throws InterruptedException {
		EditorUi.settle();
		EditorUi.settle();
	}

	/**
	 * The ViewFlipper's current child is the list on screen; the cast throws a ClassCastException
	 * if that child is not a ListView.
	 */
	static ListView list(DueToday a) {
		return (ListView) ((ViewFlipper) a.findViewById(R.id.vf)).getCurrentView();
	}

	/** Text of each row of the list on screen: a task row's subject, or a folder row's name. */
	static List<String> rows(DueToday a) {
		ListView lv = list(a);
		ListAdapter ad = lv.getAdapter();
		List<String> names = new ArrayList<String>();
		// Builds every row fresh from the adapter instead of reading the ListView's children, so
		// rows outside the visible area count too.
		for (int i = 0; i < ad.getCount(); i++) {
			View row = ad.getView(i, null, lv);
			TextView t = (TextView) row.findViewById(R.id.txtSubject);
			// Task rows, folder rows and the rest keep their text under different ids, tried in
			// this order; a row with none of them throws a NullPointerException below.
			if (t == null)
				t = (TextView) row.findViewById(R.id.subject);
			if (t == null)
				t = (TextView) row.findViewById(R.id.name);
			names.add(t.getText().toString());
		}
		return names;
	}

	/** The sliding menu's rows as the user sees them: name, then the count and overdue badges shown. */
	static List<String> menuRows(DueToday a) {
		ListView lv = (ListView) a.findViewById(R.id.menuItems);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			String text = ((TextView) row.findViewById(R.id.subject)).getText().toString();
			// Appends each visible badge, count first and then overdue with a "!", so a list with
			// one task and one overdue reads "Today 1 !1", and a list with no visible badge reads
			// as its name alone.
			for (int id : new int[] { R.id.count, R.id.overdue }) {
				TextView badge = (TextView) row.findViewById(id);
				if (badge.getVisibility() == View.VISIBLE)
					text += " " + (id == R.id.overdue ? "!" : "") + badge.getText();
			}
			names.add(text);
		}
		return names;
	}

	/**
	 * Returns the first row whose text starts with the given text, so with "Dig" above "Dig
	 * deeper" the prefix "Dig" finds "Dig"; throws an AssertionError when no row matches.
	 */
	static int position(ListView lv, String text) {
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			View row = ad.getView(i, null, lv);
			for (int id : new int[] { R.id.txtSubject, R.id.subject, R.id.name }) {
				TextView t = (TextView) row.findViewById(id);
				if (t != null && t.getText().toString().startsWith(text))
					return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * performItemClick gets a freshly built row, its position and its adapter id, which is what
	 * the list's item-click listener receives from a real tap.
	 */
	static void tap(ListView lv, String text) throws InterruptedException {
		int pos = position(lv, text);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
		settle();
	}

	/** Opens the sliding menu with Home and picks a list from it. */
	static void menu(DueToday a, String name) throws Exception {
		// The Home item opens the sliding menu; settling before the row is looked up lets the
		// menu's list be filled first.
		shadowOf(a).clickMenuItem(android.R.id.home);
		settle();
		tap((ListView) a.findViewById(R.id.menuItems), name);
	}

	/**
	 * Sends a full down and up pair of Back key events, as a hardware key press does, then
	 * settles.
	 */
	static void back(DueToday a) throws InterruptedException {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** The stored, not deleted task with this subject. */
	static Task stored(String subject) {
		// Opens its own Database on the application, separate from the screen's, and closes it
		// after the query.
		Database db = new Database(RuntimeEnvironment.getApplication());
		ArrayList<Task> found = db.fetchTasks("(`subject`='" + subject + "') AND (`deleted`=0)");
		db.close();
		// The subject is the failure message; this fails unless exactly one undeleted task has the
		// subject, so tests that check storage give their tasks distinct subjects.
		assertEquals(subject, 1, found.size());
		return found.get(0);
	}

	/**
	 * Text goes in before the click: the add button is enabled only when the bar holds text, as
	 * quickAddLandsWithTheListsDefaults checks.
	 */
	static void quickAdd(DueToday a, String text) throws InterruptedException {
		((EditText) a.findViewById(R.id.task)).setText(text);
		a.findViewById(R.id.btnQAdd).performClick();
		settle();
	}

	/** Long-presses a row of the list on screen, as a held finger does. */
	static void longPress(DueToday a, String text) throws InterruptedException {
		ListView lv = list(a);
		int pos = position(lv, text);
		// Calls the list's long-click listener directly with the row, its position and its id, the
		// same arguments a held finger produces.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
		settle();
	}

	/**
	 * Reads a private field by reflection; getDeclaredField looks only at the object's own class,
	 * not its superclasses, and throws NoSuchFieldException when the name is absent.
	 */
	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The menu of the action mode on screen (Robolectric shows no action bar to tap). */
	static Menu actionMenu(DueToday a) throws Exception {
		// Walks the screen's _menuBar, its _helper and the helper's _mode; a null mode means no
		// action mode is running, which tests use to check that one ended.
		ActionMode mode = (ActionMode) field(field(field(a, "_menuBar"), "_helper"), "_mode");
		return mode == null ? null : mode.getMenu();
	}

	/** Taps an item of the action mode; it must be offered. */
	static void action(DueToday a, int id) throws Exception {
		Menu m = actionMenu(a);
		// Checks visibility first, so a hidden item fails with its title instead of being run
		// anyway; performIdentifierAction then runs it as a tap would.
		assertTrue("offered: " + m.findItem(id).getTitle(), m.findItem(id).isVisible());
		m.performIdentifierAction(id, 0);
		settle();
	}

	static AlertDialog dialog() {
		// The latest alert dialog Robolectric has recorded; the check fails if it has already been
		// dismissed.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("a dialog shows", d != null && d.isShowing());
		return d;
	}

	/** Taps the row of the dialog on screen whose text starts with the given one. */
	static void pick(String text) throws InterruptedException {
		AlertDialog d = dialog();
		ListView lv = d.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			// Plain string items are matched by their text; other items are matched by the row's
			// txtSubject, and a row without one gives an empty label.
			String label = item instanceof CharSequence ? item.toString() : null;
			if (label == null) {
				View row = lv.getAdapter().getView(i, null, lv);
				TextView t = (TextView) row.findViewById(R.id.txtSubject);
				label = t == null ? "" : t.getText().toString();
			}
			if (label.startsWith(text)) {
				// The shadow's clickOnItem calls the dialog's item listener for that position.
				shadowOf(d).clickOnItem(i);
				settle();
				return;
			}
		}
		throw new AssertionError("no choice " + text);
	}

	/** Picks a day of the calendar picker on screen. */
	static void pickDay(Date day) throws InterruptedException {
		GridView grid = (GridView) dialog().findViewById(R.id.grid);
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (day(day) == day((Date) grid.getAdapter().getItem(i))) {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
				settle();
				return;
			}
		throw new AssertionError("no day " + day);
	}

	static DueToday launch() throws Exception {
		// Start.launch, as a later test notes, grants the app's permissions; settling lets the
		// first list finish loading before a test reads it.
		DueToday a = (DueToday) Start.launch();
		settle();
		return a;
	}

	// ---- jobs ----------------------------------------------------------------------------

	@Test
	public void openingShowsTheListsWithCountsAndPinnedProjects() throws Exception {
		// Stores a task due now, one three days overdue and one in a pinned project, then checks
		// what the first screen shows.
		Task due = task("Pay rent");
		due.setDue(new Date());
		save(due);
		Task late = task("Call bank");
		// Three days of milliseconds before now.
		late.setDue(new Date(System.currentTimeMillis() - 3 * 86400000L));
		save(late);
		Project p = new Project();
		p.setName("Garden");
		p.setPinned(true);
		int pid = save(p);
		Task inP = task("Dig");
		inP.setProject(pid);
		save(inP);
		// Lists: Inbox, the pinned projects, Today, Completed; Completed switched off.
		prefs().put("listOrder", "2,17,3,8,");
		prefs().put("view8", false);
		prefs().commit();

		DueToday a = launch();

		assertEquals("Today", header(a));
		// Completed is absent because view8 is false; Today counts the task due today and shows
		// the overdue one as a separate badge, while its list holds both tasks.
		assertEquals(List.of("Inbox", "Garden 1", "Today 1 !1"), menuRows(a));
		assertTrue(rows(a).toString(), rows(a).containsAll(List.of("Pay rent", "Call bank")));
	}

	/**
	 * Milliseconds in one day: 24 × 60 × 60 × 1000.
	 */
	static final long DAY = 86400000L;

	/** A stored task with this status. */
	static Task task(String subject, int status) {
		Task t = task(subject);
		t.setStatus(status);
		save(t);
		return t;
	}

	/**
	 * Stores a task for every list plus a project tree, a context, a tag and a person, then opens
	 * each list from the menu, drills into folders and walks back through the history.
	 */
	@Test
	public void eachListOpensFromTheMenuAndBackReturnsThroughTheHistory() throws Exception {
		save(task("Inbox item"));
		Task today = task("Due now");
		today.setDue(new Date());
		save(today);
		Task late = task("Late one");
		late.setDue(new Date(System.currentTimeMillis() - 3 * DAY));
		save(late);
		Task tomorrow = task("Due tomorrow");
		tomorrow.setDue(new Date(System.currentTimeMillis() + DAY));
		save(tomorrow);
		Task future = task("Later");
		// Start and due ten days ahead, so the task lands in Future and not in This week.
		future.setStart(new Date(System.currentTimeMillis() + 10 * DAY));
		future.setDue(new Date(System.currentTimeMillis() + 10 * DAY));
		save(future);
		// The status numbers are tied to lists by the loop below: 1 appears in Next, 8 in Someday
		// and 5 in Waiting.
		task("Next up", 1);
		task("Maybe", 8);
		task("Waiting on post", 5);
		Task star = task("Shiny");
		star.setStar(true);
		save(star);
		Task done = task("Done it");
		done.setComplete(true);
		save(done);
		Project garden = new Project();
		garden.setName("Garden");
		int gid = save(garden);
		Project shed = new Project();
		shed.setName("Shed");
		shed.setParent(gid);
		save(shed);
		Task dig = task("Dig");
		dig.setProject(gid);
		int digId = save(dig);
		Task deeper = task("Dig deeper");
		deeper.setProject(gid);
		deeper.setParent(digId);
		save(deeper);
		Cxt home = new Cxt();
		home.setName("Home");
		Task sweep = task("Sweep");
		sweep.setContext(save(home));
		save(sweep);
		Tag urgent = new Tag();
		urgent.setName("urgent");
		Task fix = task("Fix leak");
		// parseTag takes the stored tag id as text, and parsePerson below does the same for the
		// person.
		fix.parseTag(Integer.toString(save(urgent)));
		save(fix);
		Person bob = new Person();
		bob.setName("Bob");
		Task ask = task("Ask Bob");
		ask.parsePerson(Integer.toString(save(bob)));
		save(ask);
		// With these sync settings the menu offers Hotlist, which the loop below expects to hold
		// the task due tomorrow.
		prefs().put("SyncService", "ToodleDo");
		prefs().put("SyncHotList", true);
		prefs().commit();

		DueToday a = launch();

		String[][] lists = {
				{ "All tasks", "Inbox item" }, { "Hotlist", "Due tomorrow" }, { "Inbox", "Inbox item" },
				{ "Today", "Due now" }, { "Next", "Next up" }, { "Future", "Later" }, { "Someday", "Maybe" },
				{ "Starred", "Shiny" }, { "Waiting", "Waiting on post" }, { "Completed", "Done it" } };
		// Each pick starts from the menu, so the header switches to that list and its expected
		// task must be among its rows.
		for (String[] l : lists) {
			menu(a, l[0]);
			assertEquals(l[0], header(a));
			assertTrue(l[0] + " " + rows(a), rows(a).contains(l[1]));
		}
		// The loop ends on Completed, whose rows leave out the open inbox task.
		assertTrue(rows(a).toString(), !rows(a).contains("Inbox item"));

		menu(a, "This week");
		assertEquals("This week", header(a));
		// The week is eight folder rows with Overdue first; row 1 is today, so row 2 is tomorrow.
		assertEquals(8, rows(a).size());
		assertEquals("Overdue", rows(a).get(0));
		tap(list(a), "Overdue");
		assertEquals(List.of("Late one"), rows(a));
		// Back from a drilled folder returns to the week list, not to the list opened before it.
		back(a);
		assertEquals("This week", header(a));
		tap(list(a), rows(a).get(2));
		assertEquals(List.of("Due tomorrow"), rows(a));
		back(a);

		menu(a, "Projects");
		assertTrue(rows(a).toString(), rows(a).containsAll(List.of("Tasks without a project", "Garden", "Shed")));
		tap(list(a), "Garden");
		assertEquals("Garden", header(a));
		// Inside Garden the sub-project Shed comes before the tasks, and the subtask follows its
		// parent.
		assertEquals(List.of("Shed", "Dig", "Dig deeper"), rows(a));
		back(a);
		assertEquals("Projects", header(a));

		String[][] drill = { { "Contexts", "Home", "Sweep" }, { "Tags", "urgent", "Fix leak" }, { "Team", "Bob", "Ask Bob" } };
		for (String[] d : drill) {
			menu(a, d[0]);
			tap(list(a), d[1]);
			assertEquals(d[1], header(a));
			assertEquals(List.of(d[2]), rows(a));
			back(a);
			assertEquals(d[0], header(a));
			assertTrue(rows(a).toString(), rows(a).contains(d[1]));
		}
		// The menu started a new path: Back from its list leaves the app.
		back(a);
		assertTrue(a.isFinishing());
	}

	/**
	 * Quick add takes the defaults of the list it is typed into: Today gives a due date of today,
	 * a project list gives that project.
	 */
	@Test
	public void quickAddLandsWithTheListsDefaults() throws Exception {
		Project garden = new Project();
		garden.setName("Garden");
		int gid = save(garden);

		DueToday a = launch();
		View add = a.findViewById(R.id.btnQAdd);
		assertTrue("empty entry: add is off", !add.isEnabled());

		quickAdd(a, "Buy milk");
		assertEquals("Today", header(a));
		assertTrue(rows(a).toString(), rows(a).contains("Buy milk"));
		Date due = stored("Buy milk").getDue();
		// A delta of 0 means the due date must fall on today's day number exactly.
		assertEquals(today(), day(due), 0);
		// After adding, the bar is emptied and the add button is off again.
		assertEquals("", ((EditText) a.findViewById(R.id.task)).getText().toString());
		assertTrue(!add.isEnabled());

		menu(a, "Projects");
		tap(list(a), "Garden");
		quickAdd(a, "Rake leaves");
		assertEquals(List.of("Rake leaves"), rows(a));
		// The task added inside Garden carries Garden's id as its project.
		assertEquals(gid, stored("Rake leaves").getProject());
	}

	/**
	 * The "None" folder of Tags lists untagged tasks; adding there must store no tags, so the new
	 * task stays in that folder.
	 */
	@Test
	public void quickAddInTheUntaggedListStaysThere() throws Exception {
		DueToday a = launch();
		menu(a, "Tags");
		tap(list(a), "None");
		quickAdd(a, "Loose end");
		assertEquals(List.of("Loose end"), rows(a));
		assertEquals(0, stored("Loose end").getTags().size());
	}

	/**
	 * The mic button shows only when some activity answers the speech recognition intent, and its
	 * result fills the quick-add bar.
	 */
	@Test
	public void voiceFillsTheQuickAddBarWhenRecognitionExists() throws Exception {
		DueToday plain = launch();
		assertEquals(View.GONE, plain.findViewById(R.id.btnQMic).getVisibility());

		android.content.pm.ResolveInfo recognizer = new android.content.pm.ResolveInfo();
		recognizer.activityInfo = new android.content.pm.ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.speech";
		recognizer.activityInfo.name = "com.example.speech.Recognize";
		// Registers a handler for the recognition intent, then a new screen is launched, which
		// finds it and shows the mic.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		DueToday a = launch();
		View mic = a.findViewById(R.id.btnQMic);
		assertEquals(View.VISIBLE, mic.getVisibility());
		mic.performClick();
		android.content.Intent asked = shadowOf(a).getNextStartedActivity();
		assertEquals(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		android.content.Intent heard = new android.content.Intent().putStringArrayListExtra(
				android.speech.RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(List.of("water the plants")));
		// Returns a result as the recognizer would; its text fills the bar and so enables the add
		// button.
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, heard);
		settle();
		assertEquals("water the plants", ((EditText) a.findViewById(R.id.task)).getText().toString());
		assertTrue(a.findViewById(R.id.btnQAdd).isEnabled());
	}

	/**
	 * The whole part of the DateTime value is the day, so flooring drops the time of day; tomorrow
	 * compares as today() + 1.
	 */
	static double day(Date d) {
		return Math.floor(com.meldeno.DueToday.Classes.DateTime.encode(d).getValue());
	}

	static double today() {
		return com.meldeno.DueToday.Classes.DateTime.Today().getValue();
	}

	/**
	 * One row at a time, or two in a single action mode, takes the long-press actions; each action
	 * ends the mode, so the next long press starts a new one.
	 */
	@Test
	public void longPressActionsStarMarkDeleteAndDuplicate() throws Exception {
		for (String s : new String[] { "Alpha", "Beta", "Gamma", "Delta", "Epsilon" })
			save(task(s));
		DueToday a = launch();
		menu(a, "Inbox");

		longPress(a, "Alpha");
		Menu m = actionMenu(a);
		assertTrue(m.findItem(R.id.menu_edit).isVisible() && m.findItem(R.id.menu_move).isVisible());
		assertEquals("Star", m.findItem(R.id.menu_star).getTitle().toString());
		action(a, R.id.menu_star);
		assertTrue(stored("Alpha").getStar());
		// Starring ends the action mode, so no menu is left.
		assertEquals(null, actionMenu(a));

		longPress(a, "Beta");
		// While an action mode runs, a tap adds the row to the selection instead of opening it.
		tap(list(a), "Gamma");
		assertTrue("two rows: no edit", !actionMenu(a).findItem(R.id.menu_edit).isVisible());
		action(a, R.id.menu_today);
		assertEquals(today(), day(stored("Beta").getDue()), 0);
		assertEquals(today(), day(stored("Gamma").getDue()), 0);
		// Both tasks now due today leave the Inbox, so only the other three rows remain.
		assertEquals(List.of("Alpha", "Delta", "Epsilon"), rows(a));

		longPress(a, "Delta");
		action(a, R.id.menu_delete);
		assertEquals(List.of("Alpha", "Epsilon"), rows(a));

		longPress(a, "Epsilon");
		action(a, R.id.menu_duplicate);
		// The duplicate keeps the subject, so stored("Epsilon") would now fail its count of one
		// and is not used after this.
		assertEquals(List.of("Alpha", "Epsilon", "Epsilon"), rows(a));

		longPress(a, "Alpha");
		assertEquals("Remove star", actionMenu(a).findItem(R.id.menu_star).getTitle().toString());
		action(a, R.id.menu_tomorrow);
		// Tomorrow is one day number after today.
		assertEquals(today() + 1, day(stored("Alpha").getDue()), 0);
		// Tapping a row now opens it again instead of selecting it.
		tap(list(a), "Epsilon");
		assertTrue(shadowOf(a).getNextStartedActivity() != null);
	}

	/**
	 * Long-press actions that ask through a dialog first: move, priority, status, due and start
	 * dates, assign and set parent.
	 */
	@Test
	public void longPressActionsThroughTheirDialogs() throws Exception {
		Project garden = new Project();
		garden.setName("Garden");
		int gid = save(garden);
		Person bob = new Person();
		bob.setName("Bob");
		int bobId = save(bob);
		for (String s : new String[] { "Plant", "Water", "Weed", "Mow", "Trim", "Feed", "Prune", "Rake" })
			save(task(s));
		DueToday a = launch();
		menu(a, "Inbox");

		longPress(a, "Plant");
		action(a, R.id.menu_move);
		pick("Garden");
		assertEquals(gid, stored("Plant").getProject());
		longPress(a, "Water");
		action(a, R.id.menu_move);
		// The move dialog offers lists as well as projects; picking Next stores status 1.
		pick("Next");
		assertEquals(1, stored("Water").getStatus());

		longPress(a, "Weed");
		action(a, R.id.menu_priority);
		pick("Top");
		// The priority named Top is stored as 3.
		assertEquals(3, stored("Weed").getPriority());

		longPress(a, "Mow");
		action(a, R.id.menu_status);
		pick("Waiting");
		assertEquals(5, stored("Mow").getStatus());

		// Day 5 of the current month, so the calendar opened on this month shows it.
		java.util.Calendar fifth = java.util.Calendar.getInstance();
		fifth.set(java.util.Calendar.DAY_OF_MONTH, 5);
		longPress(a, "Trim");
		action(a, R.id.menu_due);
		pickDay(fifth.getTime());
		assertEquals(day(fifth.getTime()), day(stored("Trim").getDue()), 0);

		longPress(a, "Feed");
		action(a, R.id.menu_start);
		// The neutral button of the start date dialog picks today.
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		settle();
		assertEquals(today(), day(stored("Feed").getStart()), 0);
		assertEquals("no due date: due follows the start", today(), day(stored("Feed").getDue()), 0);

		longPress(a, "Prune");
		action(a, R.id.menu_assign);
		pick("Bob");
		// The person is picked from the list, then confirmed with the positive button; assigning
		// also sets status 4.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(List.of(bobId), stored("Prune").getPerson());
		assertEquals(4, stored("Prune").getStatus());

		longPress(a, "Rake");
		action(a, R.id.menu_setparent);
		// The pick names the parent, then the positive button confirms it.
		pick("Weed");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(stored("Weed").getId(), stored("Rake").getParent());
	}

	static android.content.Intent started(DueToday a, Class<?> screen) {
		// Takes the next started activity off Robolectric's queue, so calls check launches in the
		// order they happened, each one once.
		android.content.Intent i = shadowOf(a).getNextStartedActivity();
		assertTrue("started " + screen.getSimpleName() + ": " + i, i != null && i.getComponent() != null
				&& i.getComponent().getClassName().equals(screen.getName()));
		return i;
	}

	/**
	 * A tap opens a task's summary, and long-press actions open the task editor, the subtask
	 * editor, the notes editor and the project editor, each given the task's id.
	 */
	@Test
	public void longPressActionsOpenTheEditors() throws Exception {
		int id = save(task("Alpha"));
		DueToday a = launch();
		menu(a, "Inbox");

		tap(list(a), "Alpha");
		assertEquals(id, started(a, com.meldeno.DueToday.Activities.TaskSummary.class).getIntExtra("id", 0));

		longPress(a, "Alpha");
		action(a, R.id.menu_edit);
		assertEquals(id, started(a, com.meldeno.DueToday.Activities.TaskEdit.class).getIntExtra("id", 0));

		longPress(a, "Alpha");
		action(a, R.id.menu_subtask);
		android.content.Intent sub = started(a, com.meldeno.DueToday.Activities.TaskEdit.class);
		// A new subtask opens the editor with id -1 and the pressed task as its parent.
		assertEquals(-1, sub.getIntExtra("id", 0));
		assertEquals(id, sub.getIntExtra("parent", 0));

		longPress(a, "Alpha");
		action(a, R.id.menu_editnote);
		android.content.Intent notes = started(a, com.meldeno.DueToday.Activities.Notes.class);
		// The notes screen's answer carries the task id as Index with the text; the screen stores
		// it on that task.
		shadowOf(a).receiveResult(notes, Activity.RESULT_OK,
				new android.content.Intent().putExtra("Index", id).putExtra("Notes", "buy seeds first"));
		settle();
		assertEquals("buy seeds first", stored("Alpha").getNotes());

		longPress(a, "Alpha");
		action(a, R.id.menu_promote);
		// Promoting asks first; yes opens the project editor with the task's subject as the name
		// and its id under "Old Task Key".
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		android.content.Intent project = started(a, com.meldeno.DueToday.Activities.ProjectEdit.class);
		assertEquals("Alpha", project.getStringExtra("name"));
		assertEquals(id, project.getIntExtra("Old Task Key", 0));
	}

	/** Taps the complete box of a row of the list on screen. */
	static void check(DueToday a, String text) throws InterruptedException {
		ListView lv = list(a);
		int pos = position(lv, text);
		// The click reaches the box's own listener, set up when the adapter built the row.
		lv.getAdapter().getView(pos, null, lv).findViewById(R.id.cbxComplete).performClick();
		settle();
	}

	static Project project(String name) {
		Database db = new Database(RuntimeEnvironment.getApplication());
		// Same lookup as stored(), for projects: exactly one undeleted project with the name, or
		// the assertion fails.
		ArrayList<Project> found = db.fetchProjects("(`name`='" + name + "') AND (`deleted`=0)");
		db.close();
		assertEquals(name, 1, found.size());
		return found.get(0);
	}

	/**
	 * The complete box toggles a task both ways; completing a project with open tasks, or a
	 * project's last open task, first asks a question.
	 */
	@Test
	public void completeAndUncompleteTasksAndProjects() throws Exception {
		Task t = task("Pay rent");
		t.setDue(new Date());
		save(t);
		Project garden = new Project();
		garden.setName("Garden");
		int gid = save(garden);
		Task dig = task("Dig");
		dig.setProject(gid);
		save(dig);
		Project house = new Project();
		house.setName("House");
		int hid = save(house);
		Task paint = task("Paint");
		paint.setProject(hid);
		save(paint);
		DueToday a = launch();

		check(a, "Pay rent");
		assertTrue(stored("Pay rent").getComplete());
		// A second tap on the same box makes the task open again.
		check(a, "Pay rent");
		assertTrue(!stored("Pay rent").getComplete());

		// A project with open tasks asks first; yes completes it and its tasks.
		menu(a, "Projects");
		check(a, "Garden");
		assertEquals(a.getString(R.string.CompleteProjectPrompt), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(project("Garden").getComplete());
		assertTrue(stored("Dig").getComplete());

		// Completing a project's last task offers to complete the project.
		tap(list(a), "House");
		check(a, "Paint");
		assertEquals(String.format(a.getString(R.string.CompleteProject), "House"), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(project("House").getComplete());
	}

	/**
	 * Unchecking a completed sub-project in the Completed list makes it open again.
	 */
	@Test
	public void uncompletingASubProjectInTheCompletedList() throws Exception {
		Project house = new Project();
		house.setName("House");
		int hid = save(house);
		Project attic = new Project();
		attic.setName("Attic");
		attic.setParent(hid);
		attic.setComplete(true);
		save(attic);
		DueToday a = launch();
		menu(a, "Completed");
		check(a, "Attic");
		assertTrue(!project("Attic").getComplete());
	}

	/** A stored task with this status and priority. */
	static Task task(String subject, int status, int priority) {
		Task t = task(subject);
		t.setStatus(status);
		t.setPriority(priority);
		save(t);
		return t;
	}

	/**
	 * The sorting dialog changes the order of the list on screen, and only that list keeps the new
	 * order.
	 */
	@Test
	public void sortingDialogOrdersTheList() throws Exception {
		task("Bravo", 0, 0);
		task("Alpha", 0, 3);
		task("Charlie", 0, 1);
		DueToday a = launch();
		menu(a, "Inbox");
		// Priorities 3, 1 and 0 put Alpha, Charlie, Bravo.
		assertEquals("by priority, highest first", List.of("Alpha", "Charlie", "Bravo"), rows(a));

		shadowOf(a).clickMenuItem(R.id.btnSort);
		settle();
		AlertDialog d = dialog();
		((android.widget.Spinner) d.findViewById(R.id.first)).setSelection(2); // Subject
		// With real spinner selection the listener runs only after layout, so settling here lets
		// the dialog take the new field before the direction is flipped.
		settle();
		d.findViewById(R.id.firstDirection).performClick();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// The flipped direction sorts by subject from Z to A.
		assertEquals(List.of("Charlie", "Bravo", "Alpha"), rows(a));

		// The order is kept for this list only.
		menu(a, "All tasks");
		assertEquals(List.of("Alpha", "Charlie", "Bravo"), rows(a));
		menu(a, "Inbox");
		assertEquals(List.of("Charlie", "Bravo", "Alpha"), rows(a));
	}

	/**
	 * Custom sort shows a drag handle on each row; dragging the last row onto the first moves it
	 * to the top, and the order is stored.
	 */
	@Test
	public void dragReordersUnderCustomSort() throws Exception {
		for (String s : new String[] { "One", "Two", "Three" })
			save(task(s));
		DueToday a = launch();
		menu(a, "Inbox");
		shadowOf(a).clickMenuItem(R.id.btnSort);
		settle();
		AlertDialog d = dialog();
		d.findViewById(R.id.customSort).performClick();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		List<String> before = rows(a);

		ListView lv = list(a);
		// getChildAt counts only the children on screen, hence the offset by the first visible
		// position.
		View from = lv.getChildAt(position(lv, before.get(2)) - lv.getFirstVisiblePosition());
		View handle = from.findViewById(R.id.reorder);
		assertEquals(View.VISIBLE, handle.getVisibility());
		android.graphics.Rect r = new android.graphics.Rect();
		handle.getDrawingRect(r);
		// Moves the handle's rectangle into the list's coordinates, so the touch below lands on
		// the handle.
		lv.offsetDescendantRectToMyCoords(handle, r);
		View to = lv.getChildAt(0);
		// From the middle of the handle to the middle of the first visible row.
		float y0 = r.centerY(), y1 = (to.getTop() + to.getBottom()) / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		// Down, move and up at 100 ms steps, all dispatched to the list, as a finger drag does.
		lv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, r.centerX(), y0, 0));
		lv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, r.centerX(), y1, 0));
		lv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, r.centerX(), y1, 0));
		settle();
		// The last row moves to the top and the first two shift down by one.
		List<String> after = List.of(before.get(2), before.get(0), before.get(1));
		assertEquals(after, rows(a));

		// Leaving the Inbox and opening it again reloads it, so the order must come from storage.
		menu(a, "Today");
		menu(a, "Inbox");
		assertEquals("the order is stored", after, rows(a));
	}

	static void search(DueToday a, String text, boolean completed) throws InterruptedException {
		shadowOf(a).clickMenuItem(R.id.menu_search);
		settle();
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.searchText)).setText(text);
		android.widget.CheckBox box = (android.widget.CheckBox) d.findViewById(R.id.completed);
		// Clicks the box only when it differs from what is wanted, so it ends in the given state
		// whatever it started as.
		if (box.isChecked() != completed)
			box.performClick();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/**
	 * Search from the menu matches subjects and notes without regard to case, and the completed
	 * box decides whether completed tasks take part.
	 */
	@Test
	public void searchFromTheMenuWithAndWithoutCompletedTasks() throws Exception {
		save(task("Buy milk"));
		Task done = task("Milk the cow");
		done.setComplete(true);
		save(done);
		Task bread = task("Bread");
		bread.setNotes("get milk too");
		save(bread);
		save(task("Eggs"));
		DueToday a = launch();

		search(a, "MILK", true);
		assertEquals("Search results", header(a));
		// A TreeSet sorts the rows, so only which tasks show is checked, not their order.
		assertEquals(List.of("Bread", "Buy milk", "Milk the cow"), new java.util.TreeSet<String>(rows(a)).stream().toList());
		back(a);
		// Back from the results returns to the list shown before the search.
		assertEquals("Today", header(a));

		search(a, "milk", false);
		assertEquals(List.of("Bread", "Buy milk"), new java.util.TreeSet<String>(rows(a)).stream().toList());
		// The box left unchecked is stored as searchComplete false.
		assertTrue(!prefs().get("searchComplete", true));
	}

	@Test
	public void searchActionHandsTheItemOnToItsViewer() throws Exception {
		android.net.Uri item = android.net.Uri.parse("content://com.meldeno.DueToday/task/5");
		android.content.Intent search = new android.content.Intent("com.meldeno.DueToday.search", item);
		android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// The manifest sends this search action to DueToday.
		assertEquals(DueToday.class.getName(), pm.resolveActivity(search, 0).activityInfo.name);

		// It finishes in onCreate, so Android starts and resumes it no further.
		DueToday a = org.robolectric.Robolectric.buildActivity(DueToday.class, search).create().get();
		// The screen passes the item on as a VIEW intent with the same data, which resolves to the
		// task summary screen.
		android.content.Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_VIEW, view.getAction());
		assertEquals(item, view.getData());
		assertEquals(com.meldeno.DueToday.Activities.TaskSummary.class.getName(), pm.resolveActivity(view, 0).activityInfo.name);
		assertTrue(a.isFinishing());

		// The app already running hands it on the same way and stays.
		org.robolectric.android.controller.ActivityController<DueToday> running =
				org.robolectric.Robolectric.buildActivity(DueToday.class).setup();
		// Delivering the same intent to a screen already running starts the same viewer, but this
		// screen does not finish.
		running.newIntent(search);
		assertEquals(item, shadowOf(running.get()).getNextStartedActivity().getData());
		assertTrue(!running.get().isFinishing());
	}

	/**
	 * Purging from the Completed list asks first, then removes the completed tasks and leaves the
	 * open ones.
	 */
	@Test
	public void purgeRemovesCompletedTasks() throws Exception {
		Task old = task("Old chore");
		old.setComplete(true);
		save(old);
		save(task("New chore"));
		DueToday a = launch();
		menu(a, "Completed");
		assertEquals(List.of("Old chore"), rows(a));

		shadowOf(a).clickMenuItem(R.id.menu_purge);
		settle();
		assertEquals(a.getString(R.string.ConfirmPurge), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(List.of(), rows(a));
		Database db = new Database(a);
		// No undeleted task with the subject is left in storage.
		assertEquals(0, db.fetchTasks("(`subject`='Old chore') AND (`deleted`=0)").size());
		db.close();
		// Fails unless the open task is still stored.
		stored("New chore");
	}

	/** Tags button, "Set filter", and the filter dialog answers with this filter. */
	static void setFilter(DueToday a, Filter filter) throws InterruptedException {
		shadowOf(a).clickMenuItem(R.id.btnTags);
		settle();
		// The tags button opens a dialog; picking the SetFilter entry starts the filter screen.
		pick(a.getString(R.string.SetFilter));
		android.content.Intent asked = started(a, com.meldeno.DueToday.Activities.FilterDialog.class);
		// Answers the filter screen with the filter under the "Filter" extra, as it returns one.
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new android.content.Intent().putExtra("Filter", filter));
		settle();
	}

	static boolean filterBar(DueToday a) {
		// The filter bar shows only while a filter is applied.
		return a.findViewById(R.id.filter).getVisibility() == View.VISIBLE;
	}

	/**
	 * A filter narrows a project's list and follows into its sub-projects; clearing it, with the
	 * bar's button or an empty filter, shows everything again.
	 */
	@Test
	public void filterIsSetCarriedIntoASubProjectAndCleared() throws Exception {
		Project garden = new Project();
		garden.setName("Garden");
		int gid = save(garden);
		Project shed = new Project();
		shed.setName("Milk shed");
		shed.setParent(gid);
		int sid = save(shed);
		for (String[] t : new String[][] { { "Milk goat", "" + gid }, { "Dig", "" + gid }, { "Buy milk", "" + sid }, { "Rake", "" + sid } }) {
			Task task = task(t[0]);
			task.setProject(Integer.parseInt(t[1]));
			save(task);
		}
		save(task("Milk jug"));
		save(task("Bottle"));
		// ALLOF with one rule: the subject contains "milk".
		Filter milk = new Filter(Filter.ALLOF);
		milk.addRule(Filter.SUBJECT, Filter.CONTAINS, "milk");
		DueToday a = launch();
		menu(a, "Projects");
		tap(list(a), "Garden");

		setFilter(a, milk);
		// The sub-project Milk shed stays because its name matches; Dig and the tasks inside the
		// shed are not in Garden's own list.
		assertEquals(List.of("Milk shed", "Milk goat"), rows(a));
		assertTrue(filterBar(a));
		a.findViewById(R.id.clearFilter).performClick();
		settle();
		assertEquals(List.of("Milk shed", "Dig", "Milk goat"), rows(a));
		assertTrue(!filterBar(a));

		// A filter goes along into a sub-project; cleared there in the dialog, it stays cleared.
		setFilter(a, milk);
		tap(list(a), "Milk shed");
		assertEquals(List.of("Buy milk"), rows(a));
		assertTrue(filterBar(a));
		// An empty filter returned from the dialog clears the filter, so both of the shed's tasks
		// show and the bar hides.
		setFilter(a, new Filter(Filter.ALLOF));
		assertEquals(2, rows(a).size());
		assertTrue(!filterBar(a));
		menu(a, "Inbox");
		// The Inbox opened afterwards shows both of its tasks with no filter.
		assertEquals(List.of("Bottle", "Milk jug"), new java.util.TreeSet<String>(rows(a)).stream().toList());
		assertTrue(!filterBar(a));
	}

	/**
	 * In a project list a single selected row can be edited, a project can only be moved under
	 * another project, and a mixed selection hides the task-only actions.
	 */
	@Test
	public void selectionRulesInAProjectList() throws Exception {
		Project garden = new Project();
		garden.setName("Garden");
		int gid = save(garden);
		for (String name : new String[] { "Pond", "Shed" }) {
			Project sub = new Project();
			sub.setName(name);
			sub.setParent(gid);
			save(sub);
		}
		Project house = new Project();
		house.setName("House");
		int hid = save(house);
		Task dig = task("Dig");
		dig.setProject(gid);
		save(dig);
		DueToday a = launch();
		menu(a, "Projects");
		tap(list(a), "Garden");
		assertEquals(List.of("Pond", "Shed", "Dig"), rows(a));

		// A long press on the first row selects it, and a project moves only under projects.
		longPress(a, "Pond");
		assertTrue("one row: edit", actionMenu(a).findItem(R.id.menu_edit).isVisible());
		action(a, R.id.menu_move);
		android.widget.ListAdapter targets = dialog().getListView().getAdapter();
		for (int i = 0; i < targets.getCount(); i++)
			assertTrue("no folders for a project", !(targets.getItem(i) instanceof String));
		pick("House");
		assertEquals(hid, project("Pond").getParent());

		// A project in the selection leaves only what works on it.
		longPress(a, "Dig");
		tap(list(a), "Shed");
		Menu m = actionMenu(a);
		for (int id : new int[] { R.id.menu_priority, R.id.menu_start, R.id.menu_status, R.id.menu_due,
				R.id.menu_tomorrow, R.id.menu_assign, R.id.menu_star, R.id.menu_duplicate })
			assertTrue(m.findItem(id).getTitle() + " hidden", !m.findItem(id).isVisible());

		// Edit opens the editor of the row still selected, not of the row first pressed.
		tap(list(a), "Dig");
		action(a, R.id.menu_edit);
		assertEquals(project("Shed").getId(), started(a, com.meldeno.DueToday.Activities.ProjectEdit.class).getIntExtra("id", 0));
	}

	/** Taps the delete box a row shows in edit mode. */
	static void deleteBox(DueToday a, String text, int box) throws InterruptedException {
		ListView lv = list(a);
		int pos = position(lv, text);
		// The box's id depends on the row's layout: context rows use imgDelete, tag rows delete.
		lv.getAdapter().getView(pos, null, lv).findViewById(box).performClick();
		settle();
	}

	/**
	 * In edit mode the delete boxes select rows for the action mode, which ends when none is left;
	 * the week's folders start no action mode.
	 */
	@Test
	public void actionModeFollowsTheDeleteBoxesAndIsNotOfferedInTheWeek() throws Exception {
		for (String name : new String[] { "Home", "Office" }) {
			Cxt c = new Cxt();
			c.setName(name);
			save(c);
		}
		for (String name : new String[] { "urgent", "later" }) {
			Tag t = new Tag();
			t.setName(name);
			save(t);
		}
		DueToday a = launch();

		menu(a, "Contexts");
		longPress(a, "Home");
		// Ticking a second box makes two selected rows, so edit is hidden.
		deleteBox(a, "Office", R.id.imgDelete);
		assertTrue("two rows: no edit", !actionMenu(a).findItem(R.id.menu_edit).isVisible());
		// Unticking both boxes leaves nothing selected.
		deleteBox(a, "Office", R.id.imgDelete);
		deleteBox(a, "Home", R.id.imgDelete);
		assertEquals("nothing selected: the action mode ends", null, actionMenu(a));

		menu(a, "Tags");
		longPress(a, "urgent");
		deleteBox(a, "later", R.id.delete);
		assertTrue("two rows: no edit", !actionMenu(a).findItem(R.id.menu_edit).isVisible());
		action(a, R.id.menu_delete);
		// Both tags deleted leaves only the "None" folder.
		assertEquals(List.of("None"), rows(a));

		menu(a, "This week");
		longPress(a, "Today");
		assertEquals(null, actionMenu(a));
	}

	@Test
	public void eachConfirmedPromptDeletesItsOwnMarkedProject() throws Exception {
		// Below Android 3.0, edit mode outside project lists has a bottom panel whose Delete asks about each project still holding tasks.
		org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK", "10");
		for (String name : new String[] { "Garden", "House" }) {
			Project p = new Project();
			p.setName(name);
			p.setComplete(true);
			Task t = task("Still open in " + name);
			t.setProject(save(p));
			save(t);
		}
		DueToday a = launch();
		menu(a, "Completed");
		shadowOf(a).clickMenuItem(R.id.btnEdit);
		settle();
		deleteBox(a, "Garden", R.id.imgDelete);
		deleteBox(a, "House", R.id.imgDelete);
		View delete = a.findViewById(R.id.editPanel).findViewById(R.id.delete);
		assertTrue(delete.isShown() && delete.isEnabled());
		delete.performClick();
		settle();
		// Answers every prompt still showing with yes, so each marked project is deleted by its
		// own prompt.
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d.isShowing())
				((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(List.of(), rows(a));
	}

	/**
	 * Changes saved while another screen is open appear when that screen answers: the menu, the
	 * project list, the tag list and the week's counts.
	 */
	@Test
	public void listsAndMenuCatchUpWithChangesMadeElsewhere() throws Exception {
		DueToday a = launch();

		// A project pinned in the project editor joins the menu.
		menu(a, "Projects");
		// Starts the project editor; the test then saves the project itself as the editor would,
		// and answers RESULT_OK.
		shadowOf(a).clickMenuItem(R.id.btnNew);
		android.content.Intent edit = started(a, com.meldeno.DueToday.Activities.ProjectEdit.class);
		Project garden = new Project();
		garden.setName("Garden");
		garden.setPinned(true);
		save(garden);
		shadowOf(a).receiveResult(edit, Activity.RESULT_OK, new android.content.Intent());
		settle();
		assertTrue(menuRows(a).toString(), menuRows(a).contains("Garden"));
		assertTrue(rows(a).contains("Garden"));

		// A restore shows at once in the list on screen: tags, the week's counts.
		menu(a, "Tags");
		// The backup screen's answer makes the list on screen reload, so the tag saved meanwhile
		// shows.
		shadowOf(a).clickMenuItem(R.id.menu_backup);
		android.content.Intent restore = started(a, com.meldeno.DueToday.Activities.BackupRestore.class);
		Tag urgent = new Tag();
		urgent.setName("urgent");
		save(urgent);
		shadowOf(a).receiveResult(restore, Activity.RESULT_OK, new android.content.Intent());
		settle();
		assertEquals(List.of("None", "urgent"), rows(a));

		menu(a, "This week");
		shadowOf(a).clickMenuItem(R.id.menu_backup);
		restore = started(a, com.meldeno.DueToday.Activities.BackupRestore.class);
		Task due = task("Pay rent");
		due.setDue(new Date());
		save(due);
		shadowOf(a).receiveResult(restore, Activity.RESULT_OK, new android.content.Intent());
		settle();
		// Row 1 of the week list is today; its count shows the task saved while the backup screen
		// was open.
		View today = list(a).getAdapter().getView(1, null, list(a));
		assertEquals(View.VISIBLE, today.findViewById(R.id.count).getVisibility());
		assertEquals("1", ((TextView) today.findViewById(R.id.count)).getText().toString());
		assertTrue(menuRows(a).toString(), menuRows(a).contains("Today 1"));
	}

	/**
	 * An overdue notice arriving while an action mode runs opens the Overdue list; ending the mode
	 * afterwards leaves that list in its normal state.
	 */
	@Test
	public void overdueNoticeDuringAnActionModeLeavesTheNewListAlone() throws Exception {
		Task late = task("Late one");
		late.setDue(new Date(System.currentTimeMillis() - 3 * DAY));
		save(late);
		Task now = task("Due now");
		now.setDue(new Date());
		save(now);
		// Start.launch grants the app's permissions; a second start gives a controller.
		org.robolectric.android.controller.ActivityController<DueToday> c = org.robolectric.Robolectric
				.buildActivity(DueToday.class, Start.launch().getIntent()).setup();
		DueToday a = c.get();
		settle();
		// Starts an action mode in the Today list before the notice arrives.
		longPress(a, "Due now");

		// The overdue receiver's action with ShowToday opens the Overdue list.
		c.newIntent(new android.content.Intent(a, DueToday.class)
				.setAction(com.meldeno.DueToday.Receivers.OverdueReceiver.ACTION).putExtra("ShowToday", true));
		settle();
		assertEquals("Overdue", header(a));
		((ActionMode) field(field(field(a, "_menuBar"), "_helper"), "_mode")).finish();
		settle();
		View row = list(a).getAdapter().getView(0, null, list(a));
		assertEquals("Late one", ((TextView) row.findViewById(R.id.txtSubject)).getText().toString());
		assertEquals("the complete box, not the delete box", View.VISIBLE, row.findViewById(R.id.cbxComplete).getVisibility());
	}

	/**
	 * A subtask's row shows its overdue parent's due date when the subtask has none of its own.
	 */
	@Test
	public void aSubtaskShowsItsOverdueParentsDateOnTheFirstRow() throws Exception {
		Task parent = task("Taxes");
		parent.setDue(new Date(System.currentTimeMillis() - 3 * DAY));
		int pid = save(parent);
		Task sub = task("Find receipts");
		sub.setParent(pid);
		sub.setStar(true);
		save(sub);
		DueToday a = launch();
		menu(a, "Starred");
		View row = list(a).getAdapter().getView(0, null, list(a));
		assertEquals("Find receipts", ((TextView) row.findViewById(R.id.txtSubject)).getText().toString());
		TextView due = (TextView) row.findViewById(R.id.txtDue);
		assertEquals(View.VISIBLE, due.getVisibility());
		// The parent is three days overdue, and the row shows "3 days".
		assertEquals("3 days", due.getText().toString());
	}

	/**
	 * A widget tap reaching the running app opens the list named by the intent's "View" extra,
	 * unless that extra is -1.
	 */
	@Test
	public void aWidgetTapOnTheRunningAppOpensTheWidgetsList() throws Exception {
		Task star = task("Shiny");
		star.setStar(true);
		save(star);
		org.robolectric.android.controller.ActivityController<DueToday> c = org.robolectric.Robolectric
				.buildActivity(DueToday.class, Start.launch().getIntent()).setup();
		DueToday a = c.get();
		settle();
		assertEquals("Today", header(a));

		// As Widget.setIntents makes it: the widget id in the action, its list in "View".
		c.newIntent(new android.content.Intent(a, DueToday.class).setAction("ViewWidgetList7")
				.putExtra("WidgetId", 7).putExtra("View", 5));
		settle();
		// "View" 5 opens Starred, which holds the starred task.
		assertEquals("Starred", header(a));
		assertEquals(List.of("Shiny"), rows(a));

		// A widget set not to open its list only brings the app forward.
		c.newIntent(new android.content.Intent(a, DueToday.class).setAction("ViewWidgetList7")
				.putExtra("WidgetId", 7).putExtra("View", -1));
		settle();
		// With -1 the screen keeps the list already showing.
		assertEquals("Starred", header(a));
	}

	/**
	 * A task quick-added in any list, or in a folder of contexts, people, tags or the week, lands
	 * in that same list.
	 */
	@Test
	public void quickAddedTasksStayInTheListTheyWereAddedTo() throws Exception {
		Cxt home = new Cxt();
		home.setName("Home");
		save(home);
		Person bob = new Person();
		bob.setName("Bob");
		save(bob);
		Tag urgent = new Tag();
		urgent.setName("urgent");
		save(urgent);
		DueToday a = launch();

		String[] lists = { "Inbox", "Next", "Someday", "Waiting", "Starred", "All tasks" };
		for (String l : lists) {
			menu(a, l);
			quickAdd(a, "New in " + l);
			// Keeps only rows equal to the new task's subject, since lists such as All tasks hold
			// the earlier ones too; exactly one must be left.
			assertEquals(l, List.of("New in " + l), rows(a).stream().filter(r -> r.equals("New in " + l)).toList());
		}
		String[][] drill = { { "Contexts", "Home" }, { "Team", "Bob" }, { "Tags", "urgent" } };
		for (String[] d : drill) {
			menu(a, d[0]);
			tap(list(a), d[1]);
			quickAdd(a, "New in " + d[1]);
			assertEquals(List.of("New in " + d[1]), rows(a));
		}
		menu(a, "This week");
		// Row 3 of the week is the day after tomorrow: Overdue, today and tomorrow come first.
		tap(list(a), rows(a).get(3));
		quickAdd(a, "In two days");
		assertEquals(List.of("In two days"), rows(a));
		// A task added in that day's folder is due two day numbers after today.
		assertEquals(today() + 2, day(stored("In two days").getDue()), 0);
	}
}
