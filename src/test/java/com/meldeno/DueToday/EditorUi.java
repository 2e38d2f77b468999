package com.meldeno.DueToday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the tests do as a user: follow a started screen, tap rows and dialog entries, read rows; and the set-up they share. */
final class EditorUi {

	private EditorUi() {
	}

	/** Preferences keeps one instance per process while each test has a new application. */
	static void freshPreferences() throws Exception {
		java.lang.reflect.Field f = com.meldeno.DueToday.Preferences.Preferences.class.getDeclaredField("prefs");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Stores an item as the app does and gives its id. */
	static int save(com.meldeno.DueToday.DataTypes.DataStorage item) {
		Database db = new Database(RuntimeEnvironment.getApplication());
		int id = db.save(item);
		db.close();
		return id;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host's part of installing the app: what the manifest asks is granted. */
	static void installed() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(asked);
	}

	/** Starts the activity the manifest routes this intent to, as another app's request would. */
	static <T extends Activity> T open(Intent intent, Class<T> cls) {
		android.content.pm.ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertNotNull("nothing answers " + intent, ri);
		assertEquals(cls.getName(), ri.activityInfo.name);
		T activity = Robolectric.buildActivity(cls, intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name)).setup().get();
		idle();
		return activity;
	}

	/** Waits for the main screen's list threads, then runs what they posted. */
	static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		boolean busy = true;
		while (busy && System.currentTimeMillis() < end) {
			busy = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.isAlive() && t.getClass().getName().startsWith("com.meldeno.DueToday.DueToday$"))
					busy = true;
			if (busy)
				Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}

	/** The rows of the list the main screen shows. */
	static List<String> mainRows(Activity main) throws InterruptedException {
		settle();
		return rows((ListView) ((android.widget.ViewFlipper) main.findViewById(R.id.vf)).getCurrentView());
	}

	/** Opens a list from the main screen's sliding menu. */
	static List<String> openList(Activity main, String name) throws InterruptedException {
		shadowOf(main).clickMenuItem(android.R.id.home);
		settle();
		ListView menu = (ListView) main.findViewById(R.id.menuItems);
		List<String> lists = rows(menu);
		for (int i = 0; i < lists.size(); i++)
			if (lists.get(i).equals(name) || lists.get(i).startsWith(name + " | ")) {
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getAdapter().getItemId(i));
				settle();
				return mainRows(main);
			}
		throw new AssertionError("no list " + name + " in " + lists);
	}

	/** The list name the action bar shows (on a tablet, in its navigation list). */
	static String header(Activity main) throws Exception {
		java.lang.reflect.Field bar = DueToday.class.getDeclaredField("_menuBar");
		bar.setAccessible(true);
		return ((com.meldeno.DueToday.Classes.MenuBar) bar.get(main)).getSubHeader(R.id.header);
	}

	/** Long-presses a row of the main screen's list, which starts its action mode. */
	static void longPress(Activity main, String text) throws InterruptedException {
		ListView list = (ListView) ((android.widget.ViewFlipper) main.findViewById(R.id.vf)).getCurrentView();
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).startsWith(text)) {
				list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				settle();
				return;
			}
		throw new AssertionError("no row " + text + " in " + rows);
	}

	/** Taps an item of the action mode on screen (Robolectric draws no action bar to tap). */
	static void action(Activity main, int id) throws Exception {
		Object mode = main;
		for (String field : new String[] { "_menuBar", "_helper", "_mode" }) {
			java.lang.reflect.Field f = mode.getClass().getDeclaredField(field);
			f.setAccessible(true);
			mode = f.get(mode);
		}
		android.view.Menu menu = ((android.view.ActionMode) mode).getMenu();
		assertEquals("offered: " + menu.findItem(id).getTitle(), true, menu.findItem(id).isVisible());
		menu.performIdentifierAction(id, 0);
		settle();
	}

	/** The screen the parent started last, built from that intent as Android would start it. */
	static <T extends Activity> T follow(Activity parent, Class<T> cls) {
		Intent started = shadowOf(parent).getNextStartedActivity();
		assertNotNull("nothing started from " + parent.getClass().getSimpleName(), started);
		assertEquals(cls.getName(), started.getComponent().getClassName());
		T child = Robolectric.buildActivity(cls, started).setup().get();
		idle();
		return child;
	}

	/** Hands a finished child's result back to the parent that started it. */
	static void back(Activity parent, Activity child) {
		assertEquals(child.getClass().getSimpleName() + " finished", true, child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** Taps the row whose item id is given (the editors' rows are known by id, not position). */
	static void tapId(AdapterView<?> list, long id) {
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItemId(i) == id) {
				list.performItemClick(adapter.getView(i, null, list), i, id);
				idle();
				return;
			}
		}
		fail("no row with id " + id);
	}

	/** Taps the row showing the given text. */
	static void tap(AdapterView<?> list, String text) {
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(text)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				idle();
				return;
			}
		}
		fail("no row " + text + " in " + rows);
	}

	static AlertDialog dialog() {
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(int which) {
		press(dialog(), which);
	}

	/** Presses a dialog button; the dialog hands the click on through the main looper. */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** The text field in the latest dialog. */
	static android.widget.EditText field() {
		return field(dialog().getWindow().getDecorView());
	}

	private static android.widget.EditText field(View view) {
		if (view instanceof android.widget.EditText)
			return (android.widget.EditText) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				android.widget.EditText found = field(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** Presses the dialog button showing the given text. */
	static void press(String text) {
		AlertDialog dialog = dialog();
		for (int which : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE }) {
			if (dialog.getButton(which) != null && dialog.getButton(which).getText().toString().equals(text)) {
				dialog.getButton(which).performClick();
				idle();
				return;
			}
		}
		fail("no button " + text);
	}

	/** The text each row shows, its visible TextViews joined by " | ". */
	static List<String> rows(AdapterView<?> list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(text(list.getAdapter().getView(i, null, (ViewGroup) list)));
		return rows;
	}

	/** The visible texts of a row, joined by " | ". */
	static String text(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String part = text(group.getChildAt(i));
				if (part.length() > 0)
					text.append(text.length() > 0 ? " | " : "").append(part);
			}
		}
		return text.toString();
	}

	static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/** Rows as stored in the app's database. */
	static List<Map<String, String>> stored(String sql, String... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("tasks").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		try (Cursor c = db.rawQuery(sql, args)) {
			while (c.moveToNext()) {
				Map<String, String> row = new HashMap<String, String>();
				for (int i = 0; i < c.getColumnCount(); i++)
					row.put(c.getColumnName(i), c.getType(i) == Cursor.FIELD_TYPE_FLOAT ? Double.toString(c.getDouble(i)) : c.getString(i));
				rows.add(row);
			}
		} finally {
			db.close();
		}
		return rows;
	}

	static Map<String, String> storedOne(String sql, String... args) {
		List<Map<String, String>> rows = stored(sql, args);
		assertEquals(sql + " " + rows, 1, rows.size());
		return rows.get(0);
	}
}
