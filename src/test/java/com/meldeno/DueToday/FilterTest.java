/*
 * Robolectric tests of task-list filtering. Rules are built in FilterDialog, filters are saved,
 * loaded and deleted in FilterManagerDlg, and Filter's test and toString/fromString are checked
 * directly. The @Before method stores two contexts, one tag and four tasks, and keeps their ids
 * for the direct Filter tests. The main screen starts FilterDialog for a result. openFilterDialog
 * records that request in filterRequest, and apply hands the dialog's result back to the main
 * screen against it, so each apply must follow the openFilterDialog that built the same dialog.
 * The btnTags menu opens a dialog whose item 0 starts the filter dialog, whose item 1 starts the
 * manager, and which also lists the saved filters by name.
 */
package com.meldeno.DueToday;

import static com.meldeno.DueToday.EditorUi.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldeno.DueToday.Activities.FilterDialog;
import com.meldeno.DueToday.Activities.FilterManagerDlg;
import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.DataTypes.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

	/**
	 * Database ids returned by save: two context ids and one tag id.
	 */
	private int garden, work, urgent;

	@Before
	public void tasks() {
		Database db = new Database(RuntimeEnvironment.getApplication());
		garden = db.save(context("Home & Garden"));
		work = db.save(context("Work"));
		Tag tag = new Tag();
		tag.setName("urgent");
		urgent = db.save(tag);
		// The four tasks are: Mow lawn (Home & Garden, urgent), Buy seeds (Home & Garden,
		// untagged), Write report (Work, urgent) and Call mom (no context, untagged, due
		// tomorrow). A tag of -1 means no tag; a context of -1 is passed to setContext as it is.
		db.save(task("Mow lawn", garden, urgent, null));
		db.save(task("Buy seeds", garden, -1, null));
		db.save(task("Write report", work, urgent, null));
		db.save(task("Call mom", -1, -1, daysFromToday(1)));
		db.close();
	}

	@Test
	public void rulesAddedEditedAndRemovedInFilterDialogFilterTheList() throws Exception {
		DueToday main = (DueToday) Start.launch();
		TaskLists.open(main, "All");
		assertEquals(4, TaskLists.rows(main).size());

		// Context equals Work, then Tag contains urgent; the first is edited to Home & Garden; all rules must pass.
		FilterDialog dialog = openFilterDialog(main);
		addRule(dialog, "Context", "equals", "Work");
		addRule(dialog, "Tag", "contains", "urgent");
		// Clicking list position 0 reopens the first rule's dialog, and setRule replaces its
		// field, condition and value.
		rules(dialog).performItemClick(null, 0, 0);
		setRule("Context", "equals", "Home & Garden");
		((Spinner) dialog.findViewById(R.id.method)).setSelection(Filter.ALLOF);
		apply(main, dialog);
		assertEquals(Arrays.asList("Mow lawn"), TaskLists.rows(main));

		// The filter comes back into the dialog; removing the tag rule leaves the context rule.
		dialog = openFilterDialog(main);
		// Builds row 1's view from the adapter (the tag rule) and clicks its delete mark.
		rules(dialog).getAdapter().getView(1, null, rules(dialog)).findViewById(R.id.delete).performClick();
		assertEquals(Arrays.asList("`Context` equals `Home & Garden`"), ruleTexts(dialog));
		apply(main, dialog);
		// With only the context rule left, both garden tasks pass. The rows are sorted because
		// their order is not part of the check.
		assertEquals(Arrays.asList("Buy seeds", "Mow lawn"), sorted(TaskLists.rows(main)));

		// Clearing the filter brings all four tasks back.
		main.findViewById(R.id.clearFilter).performClick();
		assertEquals(4, TaskLists.rows(main).size());
	}

	@Test
	public void filterSavedUnderANameIsLoadedIntoAListAndDeleted() throws Exception {
		DueToday main = (DueToday) Start.launch();
		TaskLists.open(main, "All");
		FilterDialog dialog = openFilterDialog(main);
		addRule(dialog, "Context", "equals", "Home & Garden");
		addRule(dialog, "Tag", "contains", "urgent");
		((Spinner) dialog.findViewById(R.id.method)).setSelection(Filter.ALLOF);
		apply(main, dialog);

		FilterManagerDlg manager = saveFilterAs(main, "Garden jobs");
		assertEquals(Arrays.asList("Garden jobs"), savedNames(manager));

		main.findViewById(R.id.clearFilter).performClick();
		assertEquals(4, TaskLists.rows(main).size());
		chooseFromFilterMenu(main, "Garden jobs");
		assertEquals(Arrays.asList("Mow lawn"), TaskLists.rows(main));

		manager = openManager(main);
		((ListView) manager.findViewById(R.id.filterList)).getAdapter().getView(0, null, null).findViewById(R.id.delete).performClick();
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Collections.emptyList(), savedNames(manager));
		// A newly built manager is also empty, so the deletion reached storage and not only the
		// open list.
		assertEquals(Collections.emptyList(), savedNames(Robolectric.buildActivity(FilterManagerDlg.class).setup().get()));
	}

	@Test
	public void relativeDateRuleKeepsItsWordWhenSavedAndLoaded() throws Exception {
		// Creates a due-date rule of "is Tomorrow"; only Call mom is due tomorrow.
		DueToday main = filterAllByDue("is", AlertDialog.BUTTON_POSITIVE);	// the calendar's Tomorrow
		assertEquals(Arrays.asList("Call mom"), TaskLists.rows(main));

		saveFilterAs(main, "Tomorrow");
		main.findViewById(R.id.clearFilter).performClick();

		chooseFromFilterMenu(main, "Tomorrow");
		assertEquals(Arrays.asList("Call mom"), TaskLists.rows(main));
		// The reloaded rule still reads "Tomorrow" rather than a fixed day.
		assertEquals(Arrays.asList("`Due date` is `Tomorrow`"), ruleTexts(openFilterDialog(main)));
	}

	@Test
	public void filtersSavedUnderOneNameKeepTheirOwnRules() throws Exception {
		DueToday main = filterAllByDue("is", AlertDialog.BUTTON_POSITIVE);	// the calendar's Tomorrow
		saveFilterAs(main, "Mine");
		main.findViewById(R.id.clearFilter).performClick();
		FilterDialog dialog = openFilterDialog(main);
		addRule(dialog, "Context", "equals", "Work");
		apply(main, dialog);
		saveFilterAs(main, "Mine");

		chooseFromFilterMenu(main, "Mine");	// the first one saved
		assertEquals(Arrays.asList("Call mom"), TaskLists.rows(main));
	}

	@Test
	public void onOrAfterTodayKeepsATaskDueToday() throws Exception {
		// Pay bills is due today and Call mom tomorrow. The tasks with no due date drop out, so
		// "on or after Today" must keep exactly these two.
		EditorUi.save(task("Pay bills", -1, -1, DateTime.Today().decode()));
		DueToday main = filterAllByDue("is on or after", AlertDialog.BUTTON_NEUTRAL);	// the calendar's Today
		assertEquals(Arrays.asList("Call mom", "Pay bills"), sorted(TaskLists.rows(main)));
	}

	@Test
	public void tagNoneRuleTellsTaggedFromUntaggedTasksAndProjects() {
		android.content.Context app = RuntimeEnvironment.getApplication();
		// The rule value is the localised "None" string; CONTAINS None matches a task whose tag
		// list is empty.
		String none = app.getString(R.string.None);
		Filter untagged = new Filter(Filter.ANYOF);
		untagged.addRule(Filter.TAG, Filter.CONTAINS, none);
		Filter tagged = new Filter(Filter.ANYOF);
		tagged.addRule(Filter.TAG, Filter.NOTCONTAINS, none);

		Task plain = task("Buy seeds", garden, -1, null);
		Task marked = task("Mow lawn", garden, urgent, null);
		assertTrue(untagged.test(app, plain) && !untagged.test(app, marked));
		assertTrue(tagged.test(app, marked) && !tagged.test(app, plain));

		Project project = new Project();
		project.setName("Garden");
		// A project carries no tags here, so it counts as untagged under both rules.
		assertTrue(untagged.test(app, project) && !tagged.test(app, project));
	}

	@Test
	public void savedFilterTextKeepsValuesHoldingTheJoinCharacters() {
		android.content.Context app = RuntimeEnvironment.getApplication();
		Filter any = new Filter(Filter.ANYOF);
		// The values contain "|" and "&", the characters the saved text joins on.
		any.addRule(Filter.SUBJECT, Filter.CONTAINS, "salt | pepper");
		any.addRule(Filter.CONTEXT, Filter.EQUALS, "Home & Garden");
		Filter all = new Filter(Filter.ALLOF);
		all.addRule(Filter.CONTEXT, Filter.EQUALS, "Home & Garden");
		all.addRule(Filter.SUBJECT, Filter.NOTCONTAINS, "a|b");

		for (Filter filter : new Filter[] { any, all }) {
			Filter loaded = new Filter(Filter.ANYOF);
			// Parses each filter's saved text into a fresh Filter. Matching method and matching
			// text show that the round trip kept every rule whole.
			loaded.fromString(app, filter.toString(app));
			assertEquals(filter.getMethod(), loaded.getMethod());
			assertEquals(filter.toString(app), loaded.toString(app));
		}
	}

	// ---- the filter screens, as the user drives them

	private ShadowActivity.IntentForResult filterRequest;

	/**
	 * Clearing the started-activity queue first makes the next started-for-result intent the one
	 * the menu's item 0 just sent.
	 */
	private FilterDialog openFilterDialog(DueToday main) {
		shadowOf(main).clearNextStartedActivities();
		shadowOf(main).clickMenuItem(R.id.btnTags);
		shadowOf(latestDialog()).clickOnItem(0);
		filterRequest = shadowOf(main).getNextStartedActivityForResult();
		// The FilterDialog is built from the captured intent, so it receives the same extras the
		// main screen sent.
		return Robolectric.buildActivity(FilterDialog.class, filterRequest.intent).setup().get();
	}

	private void apply(DueToday main, FilterDialog dialog) {
		// The idle first lets pending rule-dialog work finish before Save reads the dialog's
		// rules.
		idle();
		dialog.findViewById(R.id.save).performClick();
		ShadowActivity shadow = shadowOf(dialog);
		// Passes the dialog's result code and intent back to the main screen as Android would when
		// the dialog finishes.
		shadowOf(main).receiveResult(filterRequest.intent, shadow.getResultCode(), shadow.getResultIntent());
		idle();
	}

	private static FilterManagerDlg openManager(DueToday main) {
		shadowOf(main).clearNextStartedActivities();
		shadowOf(main).clickMenuItem(R.id.btnTags);
		// Item 1 of the btnTags menu starts the filter manager, which is not started for a result.
		shadowOf(latestDialog()).clickOnItem(1);
		Intent started = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(FilterManagerDlg.class, started).setup().get();
	}

	/** Saves the list's filter under name in the filter manager. */
	private static FilterManagerDlg saveFilterAs(DueToday main, String name) {
		FilterManagerDlg manager = openManager(main);
		manager.findViewById(R.id.save).performClick();
		AlertDialog prompt = latestDialog();
		((EditText) shadowOf(prompt).getView()).setText(name);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return manager;
	}

	private static void chooseFromFilterMenu(DueToday main, String name) {
		shadowOf(main).clickMenuItem(R.id.btnTags);
		AlertDialog menu = latestDialog();
		ListView items = menu.getListView();
		// Compares each menu item's toString with name and clicks the first match. With duplicate
		// names, the earlier item wins.
		for (int i = 0; i < items.getCount(); i++)
			if (name.equals(items.getItemAtPosition(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		// Fails the test when no menu item carries the name.
		throw new AssertionError("no saved filter " + name);
	}

	private static List<String> savedNames(FilterManagerDlg manager) {
		ListView list = (ListView) manager.findViewById(R.id.filterList);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.subject)).getText().toString());
		return names;
	}

	private static void addRule(FilterDialog dialog, String field, String condition, String value) {
		dialog.findViewById(R.id.add).performClick();
		setRule(field, condition, value);
	}

	/** Fills the open rule dialog and saves it. */
	private static void setRule(String field, String condition, String value) {
		// Works on the latest alert dialog, which is the rule dialog opened by the add button or a
		// list click.
		AlertDialog rule = latestDialog();
		select((Spinner) rule.findViewById(R.id.field), field);
		select((Spinner) rule.findViewById(R.id.condition), condition);
		Spinner values = (Spinner) rule.findViewById(R.id.value);
		// The value is picked from the spinner when it is shown (as for contexts and tags);
		// otherwise it is typed into the subject field.
		if (values.getVisibility() == View.VISIBLE)
			select(values, value);
		else
			((EditText) rule.findViewById(R.id.subject)).setText(value);
		// Saves the rule, and idle lets the filter dialog take it in.
		rule.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void select(Spinner spinner, String text) {
		for (int i = 0; i < spinner.getCount(); i++) {
			// The spinner's items are maps whose "text" entry is the label shown.
			if (text.equals(((Map<?, ?>) spinner.getItemAtPosition(i)).get("text"))) {
				spinner.setSelection(i);
				// Lets the selection's posted callback run before the next spinner is read,
				// because the field choice can change the other spinners.
				idle();
				return;
			}
		}
		throw new AssertionError("no " + text + " to choose");
	}

	private static ListView rules(FilterDialog dialog) {
		return (ListView) dialog.findViewById(R.id.list);
	}

	private static List<String> ruleTexts(FilterDialog dialog) {
		ListView list = rules(dialog);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString());
		return texts;
	}

	private static AlertDialog latestDialog() {
		// Lets posted work show its dialog before the latest one is fetched.
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// ---- data

	private static Cxt context(String name) {
		Cxt cxt = new Cxt();
		cxt.setName(name);
		return cxt;
	}

	private static Task task(String subject, int context, int tag, Date due) {
		Task task = new Task();
		task.setSubject(subject);
		task.setContext(context);
		ArrayList<Integer> tags = new ArrayList<Integer>();
		// No tag id is stored for -1, so the task gets an empty tag list.
		if (tag != -1)
			tags.add(tag);
		task.setTags(tags);
		task.setDue(due);
		return task;
	}

	/** Launches, opens All and applies one due-date rule whose day is the calendar's given button. */
	private DueToday filterAllByDue(String condition, int calendarButton) throws Exception {
		DueToday main = (DueToday) Start.launch();
		TaskLists.open(main, "All");
		FilterDialog dialog = openFilterDialog(main);
		dialog.findViewById(R.id.add).performClick();
		AlertDialog rule = latestDialog();
		select((Spinner) rule.findViewById(R.id.field), "Due date");
		select((Spinner) rule.findViewById(R.id.condition), condition);
		// The date field opens a calendar dialog; clicking its given button both picks the day and
		// closes the dialog.
		rule.findViewById(R.id.date).performClick();
		latestDialog().getButton(calendarButton).performClick();
		idle();
		rule.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		apply(main, dialog);
		return main;
	}

	private static Date daysFromToday(int days) {
		Calendar day = Calendar.getInstance();
		// Calendar.add rolls over month and year ends, so the last day of a month plus 1 gives the
		// first of the next month.
		day.add(Calendar.DATE, days);
		return day.getTime();
	}

	private static List<String> sorted(List<String> list) {
		// Sorts in place and returns the same list.
		Collections.sort(list);
		return list;
	}
}
