/*
 * These Robolectric tests run the main screen in a large landscape configuration and check its
 * sidebar. The sidebar's mode buttons switch between lists, projects, contexts, tags and people,
 * and picking a row sets the header and the task rows. Each test seeds data through data(), which
 * stores the saved ids in fields. The expected selections are built from those ids as a per-mode
 * base plus the item's id. For example, a Garden project with id 3 in projects mode gives 1000003.
 * Resetting preferences before each test and cleaning up after it are both handed to
 * MainScreenTest.
 */
package com.meldeno.DueToday;

import static com.meldeno.DueToday.EditorUi.header;
import static com.meldeno.DueToday.EditorUi.save;
import static com.meldeno.DueToday.MainScreenTest.list;
import static com.meldeno.DueToday.MainScreenTest.settle;
import static com.meldeno.DueToday.MainScreenTest.tap;
import static com.meldeno.DueToday.MainScreenTest.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.meldeno.DueToday.Adapters.TabletAdapter;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Person;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.DataTypes.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The main screen on a tablet in landscape: a sidebar of lists, projects, contexts, tags and people. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class TabletTest {

	/**
	 * Delegates to a fresh MainScreenTest instance, so these tests start from the same preference
	 * state as the phone-layout tests.
	 */
	@Before
	public void freshPreferences() throws Exception {
		new MainScreenTest().freshPreferences();
	}

	@After
	public void leaveNothingBehind() throws Exception {
		// Runs the same cleanup as MainScreenTest, so data saved here does not leak into later
		// tests.
		new MainScreenTest().leaveNothingBehind();
	}

	static ListView sidebar(DueToday a) {
		return (ListView) a.findViewById(R.id.sideBar);
	}

	/**
	 * Clicks a sidebar mode button, then settles so the sidebar has reloaded before the caller
	 * taps one of its rows.
	 */
	static void mode(DueToday a, int button) throws InterruptedException {
		a.findViewById(button).performClick();
		settle();
	}

	/**
	 * Ids of the Garden project, Home context, urgent tag and Bob person, set by data() and read
	 * by the expected selection values.
	 */
	int gid, cid, tid, pid;

	/**
	 * Each project, context, tag or person is saved before its task, because the task refers to
	 * the id that save returns. Tags and people are attached by parsing that id written as a
	 * string.
	 */
	void data() {
		Project garden = new Project();
		garden.setName("Garden");
		gid = save(garden);
		Task dig = task("Dig");
		dig.setProject(gid);
		save(dig);
		Cxt home = new Cxt();
		home.setName("Home");
		cid = save(home);
		Task sweep = task("Sweep");
		sweep.setContext(cid);
		save(sweep);
		Tag urgent = new Tag();
		urgent.setName("urgent");
		tid = save(urgent);
		Task fix = task("Fix leak");
		fix.parseTag(Integer.toString(tid));
		save(fix);
		Person bob = new Person();
		bob.setName("Bob");
		pid = save(bob);
		Task ask = task("Ask Bob");
		ask.parsePerson(Integer.toString(pid));
		save(ask);
		// Has no project, context, tag or person, so it is the row expected under Inbox.
		save(task("Inbox item"));
	}

	@Test
	public void sidebarPicksListsProjectsContextsTagsAndPeople() throws Exception {
		data();
		DueToday a = MainScreenTest.launch();
		// The tablet layout has no menuItems view; the sidebar takes its place.
		assertTrue(a.findViewById(R.id.menuItems) == null);
		assertEquals("Today", header(a));
		// The list edit controls stay hidden while the sidebar shows the built-in lists.
		assertEquals(View.GONE, a.findViewById(R.id.listEdit).getVisibility());

		tap(sidebar(a), "Inbox");
		assertEquals("Inbox", header(a));
		assertTrue(MainScreenTest.rows(a).contains("Inbox item"));

		String[][] modes = { { "" + R.id.projects, "Garden", "Dig" }, { "" + R.id.contexts, "Home", "Sweep" },
				{ "" + R.id.tags, "urgent", "Fix leak" }, { "" + R.id.teams, "Bob", "Ask Bob" } };
		for (String[] m : modes) {
			mode(a, Integer.parseInt(m[0]));
			assertEquals(View.VISIBLE, a.findViewById(R.id.listEdit).getVisibility());
			tap(sidebar(a), m[1]);
			assertEquals(m[1], header(a));
			// Exactly one row is expected, so tasks from the other groups must not show under this
			// one.
			assertEquals(List.of(m[2]), MainScreenTest.rows(a));
			assertEquals(View.VISIBLE, a.findViewById(R.id.editList).getVisibility());
		}
		// Back to the lists: the one picked there opens again.
		mode(a, R.id.focus);
		assertEquals("Inbox", header(a));
	}

	static TabletAdapter folders(DueToday a) throws Exception {
		// The sidebar's adapter is a TabletAdapter; getSelectedView on it returns the encoded
		// selection checked below, or -1 when nothing is picked.
		return (TabletAdapter) sidebar(a).getAdapter();
	}

	@Test
	public void rotationKeepsTheSidebarSelection() throws Exception {
		data();
		// Start.launch grants the app's permissions; a second start from its intent gives a
		// controller to rotate.
		org.robolectric.android.controller.ActivityController<DueToday> c = org.robolectric.Robolectric
				.buildActivity(DueToday.class, Start.launch().getIntent()).setup();
		// Pairs each mode button with the base its selection value is offset from.
		int[][] picks = { { R.id.projects, 1000000 }, { R.id.contexts, 2000000 }, { R.id.tags, 3000000 }, { R.id.teams, 4000000 } };
		String[][] shown = { { "Garden", "Dig" }, { "Home", "Sweep" }, { "urgent", "Fix leak" }, { "Bob", "Ask Bob" } };
		// Kept in the same order as picks and shown, so index i lines up across all three arrays.
		int[] ids = { gid, cid, tid, pid };
		for (int i = 0; i < picks.length; i++) {
			settle();
			mode(c.get(), picks[i][0]);
			tap(sidebar(c.get()), shown[i][0]);
			// Recreates the activity as a rotation would, and settles before the restored state is
			// read.
			c.recreate();
			settle();
			DueToday a = c.get();
			assertEquals(shown[i][0], header(a));
			assertEquals(List.of(shown[i][1]), MainScreenTest.rows(a));
			// For contexts with cid 2 the expected value is 2000000 + 2 = 2000002.
			assertEquals(picks[i][1] + ids[i], folders(a).getSelectedView());
		}
	}

	@Test
	public void sidebarNewEditAndDelete() throws Exception {
		data();
		Cxt office = new Cxt();
		office.setName("Office");
		// A second context, so that after Home is deleted there is another row to take its place.
		int oid = save(office);
		DueToday a = MainScreenTest.launch();
		mode(a, R.id.contexts);
		tap(sidebar(a), "Home");

		// The new-list button starts ContextEdit; rather than driving that screen, the test saves
		// Yard directly and returns RESULT_OK so the sidebar reloads.
		a.findViewById(R.id.newList).performClick();
		android.content.Intent asked = MainScreenTest.started(a, com.meldeno.DueToday.Activities.ContextEdit.class);
		Cxt yard = new Cxt();
		yard.setName("Yard");
		save(yard);
		shadowOf(a).receiveResult(asked, android.app.Activity.RESULT_OK, new android.content.Intent());
		settle();
		assertTrue(rows(sidebar(a)).contains("Yard"));

		a.findViewById(R.id.editList).performClick();
		// The edit button passes the picked context's id as the "id" extra.
		assertEquals(cid, MainScreenTest.started(a, com.meldeno.DueToday.Activities.ContextEdit.class).getIntExtra("id", 0));

		a.findViewById(R.id.deleteList).performClick();
		settle();
		// Deleting asks for confirmation; the positive button carries out the delete.
		MainScreenTest.dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(!rows(sidebar(a)).contains("Home"));
		// The row that took its place is picked and shown.
		assertEquals(2000000 + oid, folders(a).getSelectedView());
		assertEquals("Office", header(a));
	}

	@Test
	public void backFromASubProjectKeepsTheSidebarSelection() throws Exception {
		data();
		Project shed = new Project();
		shed.setName("Shed");
		shed.setParent(gid);
		save(shed);
		DueToday a = MainScreenTest.launch();
		mode(a, R.id.projects);
		tap(sidebar(a), "Garden");
		// Tapping the sub-project row in the task list opens Shed; the header is passed as the
		// message so a failure shows what was there.
		tap(list(a), "Shed");
		assertTrue(header(a), header(a).contains("Shed"));
		MainScreenTest.back(a);
		assertEquals("Garden", header(a));
		assertEquals(1000000 + gid, folders(a).getSelectedView());
		assertEquals(View.VISIBLE, a.findViewById(R.id.editList).getVisibility());

		// A search clears the selection; Back puts it back.
		MainScreenTest.search(a, "sweep", true);
		assertEquals(List.of("Sweep"), MainScreenTest.rows(a));
		// -1 means no sidebar row is picked while search results are shown.
		assertEquals(-1, folders(a).getSelectedView());
		MainScreenTest.back(a);
		assertEquals("Garden", header(a));
		assertEquals(1000000 + gid, folders(a).getSelectedView());
	}

	@Test
	public void pinnedProjectsOpenFromTheActionBar() throws Exception {
		data();
		Project pond = new Project();
		pond.setName("Pond");
		pond.setPinned(true);
		save(pond);
		DueToday a = MainScreenTest.launch();
		// Navigation item 1 is the pinned Pond project. Opening it shows Pond and puts the
		// navigation back to index 0.
		a.getActionBar().setSelectedNavigationItem(1);
		settle();
		assertEquals("Pond", header(a));
		assertEquals(0, a.getActionBar().getSelectedNavigationIndex());
	}

	/**
	 * Builds each row's view from the adapter and reads its subject text, giving the names in
	 * sidebar order.
	 */
	static List<String> rows(ListView lv) {
		List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			names.add(((android.widget.TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.subject)).getText().toString());
		return names;
	}
}
