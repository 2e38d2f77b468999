/*
 * Drives a task's share and add-to-calendar actions under Robolectric and checks what reaches the
 * chooser intent and the calendar provider. saveTask writes a task with timed start and due dates
 * straight into Database, and more opens that task's summary, taps More and picks a dialog entry
 * by position: entry 1 shares and entry 2 leads to the Appointment screen. appointment waits until
 * that screen's calendar spinner is filled, and events reads back every event row. This lets the
 * second test check that one event is created and that a later save from the editor updates it in
 * place.
 */
package com.meldeno.DueToday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.Spinner;

import com.meldeno.DueToday.Activities.Appointment;
import com.meldeno.DueToday.Activities.TaskEdit;
import com.meldeno.DueToday.Activities.TaskSummary;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import stubs.CalendarProviderStub;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	/**
	 * The Robolectric application that every helper uses for the database, intents and the content
	 * resolver.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshPreferences() throws Exception {
		// Resets the preferences before each test so each one starts from the same settings.
		EditorUi.freshPreferences();
	}

	/**
	 * Both time flags are set before the dates, because the calendar test compares the exact start
	 * and due milliseconds; the caller gets back the same Task object and reads its id after the
	 * save.
	 */
	private Task saveTask(String subject, Date start, Date due, String notes, int project, int context) {
		Task t = new Task();
		t.setSubject(subject);
		t.setStartTime(true);
		t.setStart(start);
		t.setDueTime(true);
		t.setDue(due);
		t.setNotes(notes);
		t.setProject(project);
		t.setContext(context);
		Database db = new Database(app);
		db.save(t);
		db.close();
		return t;
	}

	/** Opens the task's summary, taps More and picks the entry at this position. */
	private TaskSummary more(Task t, int item) {
		// The task id travels in the "id" extra; setup takes the activity through create, start
		// and resume before More is clicked.
		TaskSummary summary = Robolectric.buildActivity(TaskSummary.class,
				new Intent(app, TaskSummary.class).putExtra("id", t.getId())).setup().get();
		summary.findViewById(R.id.more).performClick();
		// clickOnItem picks by zero-based position in the most recent dialog, so these tests
		// depend on the order of the More entries.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Runs the work the click posted to the main looper before the caller looks for started
		// activities.
		shadowOf(Looper.getMainLooper()).idle();
		return summary;
	}

	@Test
	public void shareFromTheSummarySendsNameDatesAndNotes() {
		// The deprecated Date constructor counts years from 1900 and months from zero.
		Date due = new Date(131, 0, 15, 17, 0);
		Task t = saveTask("Call Ann", new Date(131, 0, 14, 9, 0), due, "Ask about the party", -1, -1);

		// Position 1 is the share entry; the summary is expected to start a chooser that wraps the
		// real ACTION_SEND intent.
		Intent chooser = shadowOf(more(t, 1)).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Call Ann", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The text must begin with the subject and a newline and end with the notes, with both
		// dates somewhere between.
		assertTrue(text, text.startsWith("Call Ann\n"));
		assertTrue(text, text.contains(DateFormat.getDateInstance(DateFormat.LONG).format(due)));
		// A LONG date instance prints no time, so a date at midnight on the start day formats the
		// same as the 9:00 start.
		assertTrue(text, text.contains(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(131, 0, 14))));
		assertTrue(text, text.endsWith("Ask about the party"));
	}

	/** Runs the Appointment screen an intent asks for until its calendar list has arrived. */
	private Appointment appointment(Intent intent) throws InterruptedException {
		// Fails at once if the started intent is not aimed at Appointment.
		assertEquals(Appointment.class.getName(), intent.getComponent().getClassName());
		Appointment activity = Robolectric.buildActivity(Appointment.class, intent).setup().get();
		Spinner calendars = (Spinner) activity.findViewById(R.id.calendar);
		// The spinner's adapter is set later, so the loop sleeps 10 ms and drains the main looper
		// up to 500 times (about five seconds), then returns even if no list arrived.
		for (int i = 0; i < 500 && calendars.getAdapter() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	/**
	 * Each adapter item is cast to a Map and its "text" key gives the shown name; an item of
	 * another type would throw ClassCastException.
	 */
	private static List<String> names(Spinner spinner) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			names.add((String) ((Map<?, ?>) spinner.getAdapter().getItem(i)).get("text"));
		return names;
	}

	/**
	 * Only the display name and access level are set; every other column is left to
	 * CalendarProviderStub.
	 */
	private static ContentValues calendar(String name, int accessLevel) {
		ContentValues v = new ContentValues();
		v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
		v.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, accessLevel);
		return v;
	}

	/**
	 * A null projection, selection and order return every column of every event, and each row is
	 * copied out so the cursor can be closed before the asserts.
	 */
	private List<ContentValues> events() {
		List<ContentValues> events = new ArrayList<ContentValues>();
		Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
		while (c.moveToNext()) {
			ContentValues v = new ContentValues();
			android.database.DatabaseUtils.cursorRowToContentValues(c, v);
			events.add(v);
		}
		c.close();
		return events;
	}

	@Test
	public void addToCalendarInsertsAnEventInAWritableCalendarAndUpdatesItNextTime() throws Exception {
		// Registers CalendarProviderStub under its authority, so CalendarContract URIs in this
		// test resolve to it.
		Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarProviderStub.AUTHORITY);
		ContentResolver resolver = app.getContentResolver();
		// Holidays, at level 200, is the calendar the test expects the Appointment screen to leave
		// out of its list.
		resolver.insert(CalendarContract.Calendars.CONTENT_URI, calendar("Work", 700));
		resolver.insert(CalendarContract.Calendars.CONTENT_URI, calendar("Holidays", 200));
		// The new calendar's id is the last path segment of the URI that insert returns.
		long home = Long.parseLong(resolver.insert(CalendarContract.Calendars.CONTENT_URI, calendar("Home", 500)).getLastPathSegment());

		// The project and context are saved first so their ids exist when the task refers to them.
		Database db = new Database(app);
		Project health = new Project();
		health.setName("Health");
		db.save(health);
		Cxt town = new Cxt();
		town.setName("Town");
		db.save(town);
		db.close();
		Date start = new Date(131, 0, 15, 9, 0);
		Date due = new Date(131, 0, 15, 10, 30);
		Task t = saveTask("Dentist", start, due, "Bring card", health.getId(), town.getId());

		Appointment first = appointment(shadowOf(more(t, 2)).getNextStartedActivity());
		Spinner calendars = (Spinner) first.findViewById(R.id.calendar);
		// Work and Home are expected in insertion order, so setSelection(1) chooses Home.
		assertEquals("[Work, Home]", names(calendars).toString());
		calendars.setSelection(1);
		first.findViewById(R.id.save).performClick();

		List<ContentValues> events = events();
		assertEquals(1, events.size());
		ContentValues event = events.get(0);
		// The title is built as project name, " - ", then the subject.
		assertEquals("Health - Dentist", event.getAsString(CalendarContract.Events.TITLE));
		assertEquals(home, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
		// DTSTART and DTEND are epoch milliseconds and must equal the task's start and due
		// exactly.
		assertEquals(start.getTime(), (long) event.getAsLong(CalendarContract.Events.DTSTART));
		assertEquals(due.getTime(), (long) event.getAsLong(CalendarContract.Events.DTEND));
		// The description is the notes, a blank line, then a link that ends in the task's id.
		assertEquals("Bring card\n\nhttp://planner.example/task/" + t.getId(), event.getAsString(CalendarContract.Events.DESCRIPTION));
		// The context's name becomes the event location.
		assertEquals("Town", event.getAsString(CalendarContract.Events.EVENT_LOCATION));

		// The next time, from the editor, the same event is updated.
		db = new Database(app);
		// The subject is changed in the database, not through the editor, so the editor opened
		// next loads the new one.
		Task stored = db.fetchTask(t.getId());
		stored.setSubject("Dentist checkup");
		db.save(stored);
		db.close();
		Activity editor = Robolectric.buildActivity(TaskEdit.class,
				new Intent(app, TaskEdit.class).putExtra("id", t.getId())).setup().get();
		// The editor's calendar menu item shares the id R.id.calendar with the Appointment
		// spinner.
		shadowOf(editor).clickMenuItem(R.id.calendar);
		Appointment second = appointment(shadowOf(editor).getNextStartedActivity());
		// Position 1 preselected means the screen found the calendar that already holds this
		// task's event.
		assertEquals(1, ((Spinner) second.findViewById(R.id.calendar)).getSelectedItemPosition());
		second.findViewById(R.id.save).performClick();
		events = events();
		// Still a single event, so the second save updated the existing row instead of inserting
		// another one.
		assertEquals(1, events.size());
		assertEquals("Health - Dentist checkup", events.get(0).getAsString(CalendarContract.Events.TITLE));
		assertNotNull(events.get(0).getAsLong(CalendarContract.Events.DTSTART));
	}
}
