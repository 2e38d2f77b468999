/*
 * Robolectric tests that change settings through the real settings screen and then check that the
 * rest of the app follows the stored choices: new task defaults, list order and visibility, theme,
 * language and font, alarms, start page, tablet layout and sync. Most tests launch the main screen
 * and open settings from its menu. They build EditPreferences from the captured intent and change
 * values with the choose, type and setTime helpers, which click the real dialogs. backFrom then
 * hands the result back so the main screen reacts as it would on return. The static helpers at the
 * end are shared by all the tests.
 */
package com.meldeno.DueToday;

import static com.meldeno.DueToday.EditorUi.header;
import static com.meldeno.DueToday.EditorUi.press;
import static com.meldeno.DueToday.EditorUi.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.meldeno.DueToday.Activities.EditPreferences;
import com.meldeno.DueToday.Activities.SnoozeActivity;
import com.meldeno.DueToday.Activities.TaskEdit;
import com.meldeno.DueToday.Classes.TimePreference;
import com.meldeno.DueToday.Components.DropListView;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.Receivers.OverdueReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/**
	 * Runs both before and after each test, so no test sees another's stored settings, the static
	 * reapplyTheme flag, or the real-spinner system property that one test sets.
	 */
	@Before
	@After
	public void freshProcess() throws Exception {
		EditorUi.freshPreferences();
		DueTodayApp.reapplyTheme = false;
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void settingsFromTheMenuShapeANewTask() throws Exception {
		// From here the test walks the whole path: it sets values in settings, returns to the main
		// screen, creates a task with the New button, and checks both the editor rows and the
		// saved task.
		Activity main = Start.launch();
		ShadowActivity.IntentForResult asked = openSettings(main);
		EditPreferences settings = Robolectric.buildActivity(EditPreferences.class, asked.intent).setup().get();
		// The stored value "3" must show the entry "Top" as its summary, so choose passes a value
		// and the test reads back the entry.
		choose(settings, "defPriority", "3");
		choose(settings, "LongDateFormat", "yyyy-MM-dd");
		setTime(settings, "ReminderHour", 9, 30);
		assertEquals("Top", settings.findPreference("defPriority").getSummary());
		assertEquals("9:30 AM", settings.findPreference("ReminderHour").getSummary());
		backFrom(main, settings, asked);

		// A new task starts at Top priority with a reminder at 9:30, dated in the new format.
		main.onMenuItemSelected(0, new RoboMenuItem(R.id.btnNew));
		// started skips any screen launched before the editor, such as the tutorial.
		TaskEdit edit = Robolectric.buildActivity(TaskEdit.class, started(main, TaskEdit.class).intent).setup().get();
		ListView rows = (ListView) edit.findViewById(R.id.lvwEdit);
		List<String> texts = new ArrayList<String>();
		// Builds every adapter row, not just the rows on screen, so the check does not depend on
		// the list's layout height.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			texts.add(text(rows.getAdapter().getView(i, null, rows)));
		assertTrue(texts.toString(), texts.contains("Priority | Top"));
		// The expected date comes from reminderDay, which uses the same cut-off as the default
		// reminder, so the test passes at any time of day.
		assertTrue(texts.toString(), texts.contains("Reminder | " + new java.text.SimpleDateFormat("yyyy-MM-dd").format(reminderDay()) + " 9:30 AM"));
		((EditText) edit.findViewById(R.id.edtSubject)).setText("Paint the fence");
		edit.findViewById(R.id.btnOK).performClick();
		Database db = new Database(edit);
		// Assumes the first task returned is the one just saved from the editor.
		Task task = db.fetchTasks(null).get(0);
		db.close();
		assertEquals(Task.PRIORITY_TOP, task.getPriority());
		Calendar at = Calendar.getInstance();
		at.setTime(task.getReminder());
		// Only hour and minute are compared, because the day moves to tomorrow after 9:30.
		assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
	}

	@Test
	public void listsShownAndTheirOrderFollowTheListsScreen() throws Exception {
		Activity main = Start.launch();
		ShadowActivity.IntentForResult asked = openSettings(main);
		EditPreferences settings = Robolectric.buildActivity(EditPreferences.class, asked.intent).setup().get();
		// Clicking "lists" starts the app's own ListPreference activity, which clashes in name
		// with android.preference.ListPreference, hence the full class name.
		settings.findPreference("lists").performClick(settings.getPreferenceScreen());
		com.meldeno.DueToday.Activities.ListPreference lists = Robolectric.buildActivity(com.meldeno.DueToday.Activities.ListPreference.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		// Lets the list screen finish its posted loading before rows are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		DropListView list = (DropListView) lists.findViewById(R.id.listView);
		// Today is dragged by its handle to the top, and Inbox is ticked off.
		drag(list, "Today", "All tasks");
		((CheckBox) row(list, "Inbox").findViewById(R.id.visible)).performClick();
		lists.finish();
		backFrom(main, settings, asked);
		// Each name carries a trailing " 0", so the hidden Inbox is checked by its full text.
		List<String> names = Start.listNames(main);
		assertEquals("Today 0", names.get(0));
		assertEquals("All tasks 0", names.get(1));
		assertFalse(names.toString(), names.contains("Inbox 0"));
	}

	@Test
	public void themeLanguageAndFontRelaunchTheApp() throws Exception {
		Activity main = Start.launch();
		// Taken before any change, so the font step can be checked as a difference.
		float listFont = menuTextSize(main);
		ShadowActivity.IntentForResult asked = openSettings(main);
		EditPreferences settings = Robolectric.buildActivity(EditPreferences.class, asked.intent).setup().get();
		settings.findPreference("AppTheme").performClick(settings.getPreferenceScreen());
		choose(settings, "language", "2");
		settings.findPreference("fontLists").performClick(settings.getPreferenceScreen());
		AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the fifth font size (index 4). Its summary is already German because the language
		// was chosen first.
		sizes.getListView().performItemClick(sizes.getListView().getAdapter().getView(4, null, sizes.getListView()), 4, 4);
		assertEquals("Deutsch", settings.findPreference("language").getSummary());
		assertEquals("Sehr groß", settings.findPreference("fontLists").getSummary());
		backFrom(main, settings, asked);

		// The main screen starts itself again, dark, in German, with larger list names.
		assertTrue(main.isFinishing());
		// The relaunch is found among the activities that main has started, after main has
		// finished itself.
		Intent again = shadowOf(main).getNextStartedActivity();
		assertEquals(DueToday.class.getName(), again.getComponent().getClassName());
		DueToday relaunched = Robolectric.buildActivity(DueToday.class, again).setup().get();
		assertEquals(R.style.DefTheme_Slider, relaunched.getThemeResId());
		assertEquals("de", relaunched.getResources().getConfiguration().locale.getLanguage());
		assertTrue(Start.listNames(relaunched).toString(), Start.listNames(relaunched).contains("Heute 0"));
		// menuTextSize works in scaled pixels, so the larger size must read 4 more than before
		// whatever the density.
		assertEquals(listFont + 4, menuTextSize(relaunched), 0.01);
	}

	@Test
	public void snoozeAndOverdueSettingsSetTheAlarms() throws Exception {
		Activity main = Start.launch();
		EditPreferences settings = Robolectric.buildActivity(EditPreferences.class, openSettings(main).intent).setup().get();
		// An EditTextPreference stores the typed text, and the summary "25 minutes" shows it was
		// read as a number.
		type(settings, "SnoozeTime", "25");
		assertEquals("25 minutes", settings.findPreference("SnoozeTime").getSummary());

		// The overdue notice moves to 18:15, then is turned off.
		settings.findPreference("Overdue").performClick(settings.getPreferenceScreen());
		// The Overdue setting opens a TimePickerDialog, and updateTime sets both fields before OK
		// is pressed.
		TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		picker.updateTime(18, 15);
		press(picker, DialogInterface.BUTTON_POSITIVE);
		Calendar at = Calendar.getInstance();
		// overdueAlarm finds the alarm whose PendingIntent targets OverdueReceiver. Its trigger
		// time must fall at 18:15.
		at.setTimeInMillis(overdueAlarm(main).getTriggerAtMs());
		assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(15, at.get(Calendar.MINUTE));
		// The overdue notice repeats once a day.
		assertEquals(AlarmManager.INTERVAL_DAY, overdueAlarm(main).getIntervalMs());
		// Unticking UseOverdue must cancel the armed alarm.
		settings.findPreference("UseOverdue").performClick(settings.getPreferenceScreen());
		assertEquals(null, overdueAlarm(main));
		// While it is off, a new time is kept but arms nothing.
		settings.findPreference("Overdue").performClick(settings.getPreferenceScreen());
		picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		picker.updateTime(7, 0);
		press(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals(null, overdueAlarm(main));

		// A reminder snoozed from its notification offers the new snooze time.
		Task task = new Task();
		// The task is saved first so SnoozeActivity can load it by the id passed in the intent.
		task.setSubject("Call Bob");
		Database db = new Database(main);
		db.save(task);
		db.close();
		SnoozeActivity snoozing = Robolectric.buildActivity(SnoozeActivity.class, new Intent(main, SnoozeActivity.class).putExtra("id", task.getId())).setup().get();
		// The picker starts at the snooze length typed into settings above.
		assertEquals(25, ((NumberPicker) snoozing.findViewById(R.id.interval)).getValue());
	}

	@Test
	@Config(qualifiers = "w960dp-h540dp-land-mdpi")
	public void startPageAndTabletLayoutApplyAtTheNextStart() throws Exception {
		// Spinners tell their listener after layout, as on a device, not inside setSelection.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		Activity main = Start.launch();
		assertEquals("Today", header(main));
		// With the tablet layout not forced, no side bar exists even on this wide screen.
		assertEquals(null, main.findViewById(R.id.sideBar));
		ShadowActivity.IntentForResult asked = openSettings(main);
		EditPreferences settings = Robolectric.buildActivity(EditPreferences.class, asked.intent).setup().get();
		// Value "3" is the Next page, as its summary shows.
		choose(settings, "home", "3");
		assertEquals("Next", settings.findPreference("home").getSummary());
		settings.findPreference("ForceTablet").performClick(settings.getPreferenceScreen());
		backFrom(main, settings, asked);

		// A new launch is needed because the start page and the layout are read only at start.
		Activity again = Start.launch();
		assertEquals("Next", header(again));
		assertEquals(View.VISIBLE, again.findViewById(R.id.sideBar).getVisibility());
	}

	@Test
	public void whatsNewAndTheSyncSettingsAsTheAppReadsThem() throws Exception {
		Activity main = Start.launch();
		ShadowActivity.IntentForResult asked = openSettings(main);
		EditPreferences settings = Robolectric.buildActivity(EditPreferences.class, asked.intent).setup().get();
		settings.findPreference("whatsnew").performClick(settings.getPreferenceScreen());
		AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("What's new", shadowOf(log).getTitle().toString());
		// The dialog's WebView is found by a tree search, and its content is read from the data
		// last passed to loadDataWithBaseURL.
		assertTrue(shadowOf(find(log.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data.contains("Version 1.0"));
		press(log, DialogInterface.BUTTON_POSITIVE);

		choose(settings, "SyncService", "ToodleDo");
		type(settings, "SyncUser", "ann@example.org");
		type(settings, "SyncPass", "secret");
		choose(settings, "SyncTime", "Every 4 hours");
		// Sync reads the stored settings directly. Service id 1 matches the chosen service, and
		// user plus password make isSetup true.
		assertEquals(1, Sync.getServiceId(main));
		assertTrue(Sync.isSetup(main));
		// Every 4 hours is 4 × 60 × 60 × 1000 = 14,400,000 ms.
		assertEquals(4 * 60 * 60 * 1000L, Sync.getSyncInterval(main));
		// The chosen service also travels back to the main screen as an extra in the settings
		// result.
		assertEquals("ToodleDo", shadowOf(settings).getResultIntent().getStringExtra(EditPreferences.SYNC_SERVICE));
	}

	@Test
	public void startPageChoicesKeepTheirNamesWithDashboardAndHotlist() throws Exception {
		Activity main = Start.launch();
		Preferences prefs = Preferences.getPreferences(main);
		// Each pair is a dashboard flag and a sync service, stored before EditPreferences is built
		// so the start page entries are made from them.
		String[][] setups = { { "false", "None" }, { "true", "ToodleDo" } };
		for (String[] setup : setups) {
			prefs.put("UseDashboard", Boolean.parseBoolean(setup[0]));
			prefs.put("SyncService", setup[1]);
			prefs.commit();
			EditPreferences settings = Robolectric.buildActivity(EditPreferences.class).setup().get();
			ListPreference home = (ListPreference) settings.findPreference("home");
			CharSequence[] names = home.getEntries(), values = home.getEntryValues();
			assertEquals(names.length, values.length);
			// Choosing each value in turn must show the entry at the same index, so entries and
			// values stay paired when entries are added or removed.
			for (int i = 0; i < names.length; i++) {
				choose(settings, "home", values[i].toString());
				assertEquals(setup[1] + " " + values[i], names[i], home.getSummary());
			}
			// The first entry is the home page exactly when the dashboard is on.
			assertEquals(setup[0], Boolean.parseBoolean(setup[0]), names[0].equals(main.getString(R.string.home)));
			// A Hotlist entry appears only when the sync service is set.
			assertEquals(setup[1], setup[1].equals("ToodleDo"), java.util.Arrays.asList(names).contains(main.getString(R.string.Hotlist)));
		}
	}

	@Test
	public void reminderTimesStoredByOlderVersionsAreRead() throws Exception {
		Activity main = Start.launch();
		Preferences prefs = Preferences.getPreferences(main);
		// Older stored forms: "17" is a whole hour, giving 5:00 PM. "8.30" and "8,45" use a dot or
		// a comma before the minutes. "noon" becomes 12:00 PM.
		String[][] stored = { { "17", "5:00 PM" }, { "8.30", "8:30 AM" }, { "8,45", "8:45 AM" }, { "noon", "12:00 PM" } };
		for (String[] time : stored) {
			prefs.put("ReminderHour", time[0]);
			prefs.commit();
			EditPreferences settings = Robolectric.buildActivity(EditPreferences.class).setup().get();
			assertEquals(time[0], time[1], settings.findPreference("ReminderHour").getSummary());
		}
	}

	@Test
	public void theListsScreenKeepsOrderAndHiddenListsWhenOpenedAgain() throws Exception {
		// The launch prepares the app's data, and the list screen is then opened directly.
		Start.launch();
		com.meldeno.DueToday.Activities.ListPreference lists = Robolectric.buildActivity(com.meldeno.DueToday.Activities.ListPreference.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		DropListView list = (DropListView) lists.findViewById(R.id.listView);
		// All tasks goes down below Inbox, then Next comes up to the top; Hotlist is hidden.
		drag(list, "All tasks", "Inbox");
		// Dragging All tasks onto Inbox moves it down. Dragging Next onto Hotlist, which is now on
		// top, moves Next to the top.
		drag(list, "Next", "Hotlist");
		((CheckBox) row(list, "Hotlist").findViewById(R.id.visible)).performClick();
		lists.finish();

		// A new instance must read the order and hidden flags back from storage rather than from
		// the first screen.
		lists = Robolectric.buildActivity(com.meldeno.DueToday.Activities.ListPreference.class).setup().get();
		list = (DropListView) lists.findViewById(R.id.listView);
		List<String> rows = new ArrayList<String>();
		// Only the first five rows are compared. A hidden list still has a row, with its box
		// unticked.
		for (int i = 0; i < 5; i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row) + (((CheckBox) row.findViewById(R.id.visible)).isChecked() ? "" : " (hidden)"));
		}
		assertEquals("[Next, Hotlist (hidden), Inbox, All tasks, Pinned projects]", rows.toString());
	}

	/** Opens Settings from the main menu. */
	static ShadowActivity.IntentForResult openSettings(Activity main) {
		// The click starts EditPreferences for a result. started finds its intent among anything
		// else started.
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		return started(main, EditPreferences.class);
	}

	/** Leaves a screen: its result goes back to the main screen, which comes to the front again. */
	static void backFrom(Activity main, Activity screen, ShadowActivity.IntentForResult asked) {
		// The order matches a device: the screen finishes, its result reaches main, and then main
		// resumes. The final idle runs any work main posted while resuming.
		screen.finish();
		shadowOf(main).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		new android.app.Instrumentation().callActivityOnResume(main);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a value in a list setting the way its dialog does. */
	static void choose(EditPreferences settings, String key, String value) {
		// The value must be one of the preference's entry values, so that findIndexOfValue returns
		// a real row.
		ListPreference pref = (ListPreference) settings.findPreference(key);
		pref.performClick(settings.getPreferenceScreen());
		int index = pref.findIndexOfValue(value);
		ListView list = ((AlertDialog) pref.getDialog()).getListView();
		list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
		// The dialog posts its own dismiss to its window, which Robolectric leaves unattached.
		pref.getDialog().dismiss();
		// Runs whatever the list click and dismiss posted, so the stored value and summary are
		// current when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types a value into a text setting's dialog and presses OK. */
	static void type(EditPreferences settings, String key, String value) {
		EditTextPreference pref = (EditTextPreference) settings.findPreference(key);
		pref.performClick(settings.getPreferenceScreen());
		// The text goes into the dialog's EditText, and it is stored only when OK is pressed.
		pref.getEditText().setText(value);
		press((AlertDialog) pref.getDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	/** Sets a time setting in its picker and presses OK. */
	static void setTime(EditPreferences settings, String key, int hour, int minute) {
		TimePreference pref = (TimePreference) settings.findPreference(key);
		pref.performClick(settings.getPreferenceScreen());
		AlertDialog dialog = (AlertDialog) pref.getDialog();
		// The picker is looked up in the dialog's view tree, because TimePreference builds its own
		// dialog.
		TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
		picker.setHour(hour);
		picker.setMinute(minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the preference store the time and update its summary before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags the row showing one list by its handle onto the row showing another. */
	static void drag(DropListView list, String from, String to) {
		// A finger on the screen puts the window in touch mode (the window manager tells it so).
		list.getViewRootImpl().touchModeChanged(true);
		// The handle's rectangle is converted into list coordinates, because the touch events are
		// sent to the list.
		View handle = row(list, from).findViewById(R.id.reorder);
		android.graphics.Rect r = new android.graphics.Rect();
		handle.getDrawingRect(r);
		list.offsetDescendantRectToMyCoords(handle, r);
		// Five pixels below the target row's top keeps the drop inside that row.
		int y = row(list, to).getTop() + 5;
		// Down, move and up share the handle's x. Increasing event times (0, 10, 20 ms) make one
		// gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, r.centerX(), y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, r.centerX(), y, 0));
	}

	/** The row on screen showing the given list, once the list has been laid out. */
	static View row(DropListView list, String label) {
		// Waiting 100 ms lets pending layout and drag animation settle. Only children on screen
		// are searched, so a scrolled-off row fails.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		for (int i = 0; i < list.getChildCount(); i++)
			if (text(list.getChildAt(i)).equals(label))
				return list.getChildAt(i);
		throw new AssertionError("no row " + label + " on screen");
	}

	/**
	 * Depth-first search that returns the view itself or the first match among its descendants in
	 * child order, or null when there is none.
	 */
	static <T extends View> T find(View view, Class<T> cls) {
		if (cls.isInstance(view))
			return cls.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The screen the activity asked for with this class (the tutorial may come first). */
	static ShadowActivity.IntentForResult started(Activity activity, Class<?> cls) {
		ShadowActivity.IntentForResult next;
		// Consumes every queued start up to the match. Skipped starts are lost to later calls, and
		// a missing class ends in an AssertionError.
		while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null)
			if (next.intent.getComponent().getClassName().equals(cls.getName()))
				return next;
		throw new AssertionError("no " + cls.getSimpleName() + " started");
	}

	static float menuTextSize(Activity main) {
		ListView menu = (ListView) main.findViewById(R.id.menuItems);
		View row = menu.getAdapter().getView(0, null, menu);
		// Pixel size divided by scaledDensity gives scaled pixels. For example, 24 px at
		// scaledDensity 1.5 reads as 16.
		return ((TextView) row.findViewById(R.id.subject)).getTextSize() / main.getResources().getDisplayMetrics().scaledDensity;
	}

	static ShadowAlarmManager.ScheduledAlarm overdueAlarm(Activity activity) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		// Alarms without a PendingIntent are skipped. The first alarm aimed at OverdueReceiver is
		// returned, or null when none is armed.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(OverdueReceiver.class.getName()))
				return alarm;
		return null;
	}

	/** The day of the default reminder: today, or tomorrow once 9:30 has passed. */
	static java.util.Date reminderDay() {
		Calendar c = Calendar.getInstance();
		// Compares minutes since midnight with 9 × 60 + 30 = 570. At 10:05 that is 605 ≥ 570, so
		// the day moves to tomorrow. At exactly 9:30 it moves too.
		if (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) >= 9 * 60 + 30)
			c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}
}
