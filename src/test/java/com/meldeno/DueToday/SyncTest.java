/*
 * Runs the app's sync against DueTodaySyncStub and ToodleDoStub, which serve the sync protocols at
 * a URL and keep data per account. The tests check two-way transfer, login errors, the ways a sync
 * is started, the failure report, sign-up, rate limiting, paging, renames and reset. account
 * writes the service settings into Preferences, and syncNow starts SyncNow. It then takes the next
 * queued Sync intent and calls onHandleIntent on the test thread, so each sync has finished before
 * the asserts. Errors come from notification 10001 and progress from 10000, and the servers' find,
 * items, edit and delete check or change their data between syncs.
 */
package com.meldeno.DueToday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.meldeno.DueToday.Activities.EditPreferences;
import com.meldeno.DueToday.Activities.SyncError;
import com.meldeno.DueToday.Activities.SyncNow;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Person;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Preferences.Preferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import stubs.DueTodaySyncStub;
import stubs.ToodleDoStub;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * The Robolectric application used by the database, preferences, services and system managers
	 * of these tests.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Null until a test creates a server; stopServers stops only the ones that were created.
	 */
	private DueTodaySyncStub dueToday;
	private ToodleDoStub toodleDo;

	@Before
	public void freshSettings() throws Exception {
		EditorUi.freshPreferences();
	}

	@After
	public void stopServers() {
		if (dueToday != null)
			dueToday.stop();
		if (toodleDo != null)
			toodleDo.stop();
	}

	/** The settings the user gives in Preferences, with the service's address pointed at the stand-in. */
	private void account(String service, String user, String password, String urlSetting, String url) {
		// commit writes the settings before the next sync reads them; tests call account again to
		// switch the password or URL between syncs.
		Preferences prefs = Preferences.getPreferences(app);
		prefs.put("SyncService", service);
		prefs.put("SyncUser", user);
		prefs.put("SyncPass", password);
		prefs.put(urlSetting, url);
		prefs.commit();
	}

	/** Taps the Sync Now launcher entry and runs the sync service it starts, as Android would. */
	private void syncNow() {
		tapSyncNow();
		runStartedSync();
	}

	private void tapSyncNow() {
		// SyncNow gets a plain MAIN intent and is expected to start the Sync service, which
		// Robolectric only records in its queue.
		Robolectric.buildActivity(SyncNow.class, new Intent(Intent.ACTION_MAIN)).setup();
	}

	/** The next Sync intent started (the app's start also starts AlarmService). */
	private Intent nextSyncIntent() {
		// Started services come off a queue in order; entries for other classes are dropped, and
		// an empty queue gives null, which fails the assert.
		Intent intent = shadowOf(app).getNextStartedService();
		while (intent != null && !Sync.class.getName().equals(intent.getComponent().getClassName()))
			intent = shadowOf(app).getNextStartedService();
		assertNotNull(intent);
		return intent;
	}

	private void runStartedSync() {
		Intent intent = nextSyncIntent();
		// onHandleIntent is called directly on the test thread, so the whole sync runs before idle
		// drains what it posted to the main looper.
		Robolectric.buildService(Sync.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The alarm the app set for AlarmReceiver with this action. */
	private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		// Alarms are told apart by the action of the intent saved in each PendingIntent; null when
		// no alarm has that action.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				return alarm;
		return null;
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private String errorText() {
		Notification n = notification(10001);
		// Null when there is no error notification, which is what the tests assert after a good
		// sync.
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/**
	 * A task deleted by a sync comes back as null, and the deletion checks rely on that.
	 */
	private Task task(int id) {
		Database db = new Database(app);
		Task t = db.fetchTask(id);
		db.close();
		return t;
	}

	/** Taps a row of the settings screen and returns the dialog it opens. */
	private static AlertDialog clickPreference(EditPreferences settings, String key) {
		// Looks for the row whose item is the Preference with this key and clicks its position; if
		// none matches, nothing is clicked and the latest earlier dialog is returned.
		android.widget.ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == settings.findPreference(key))
				settings.getListView().performItemClick(null, i, i);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Fills in the sign-up form, submits it and waits for the answer the app shows. */
	private String signUp(AlertDialog form, String user, String password, String email) throws InterruptedException {
		((android.widget.EditText) form.findViewById(R.id.username)).setText(user);
		((android.widget.EditText) form.findViewById(R.id.password)).setText(password);
		((android.widget.EditText) form.findViewById(R.id.confirm)).setText(password);
		((android.widget.EditText) form.findViewById(R.id.email)).setText(email);
		// Clears earlier toasts so an old one is not taken for the server's answer.
		ShadowToast.reset();
		form.findViewById(R.id.submit).performClick();
		// Polls up to 200 times at 50 ms, about ten seconds, and returns the latest toast text, or
		// null if none appeared.
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void syncWithTheVendorsServiceSendsReceivesAndDeletes() throws Exception {
		dueToday = new DueTodaySyncStub();
		dueToday.addAccount("ann", "secret");
		// The first sync deliberately uses a password the server does not accept.
		account("DueToday", "ann", "wrong", "DueTodaySyncUrl", dueToday.getUrl());

		Database db = new Database(app);
		Tag home = new Tag();
		home.setName("home");
		db.save(home);
		Person bob = new Person();
		bob.setName("Bob");
		bob.setEMail("bob@example.com");
		db.save(bob);
		Cxt office = new Cxt();
		office.setName("Office");
		db.save(office);
		Project build = new Project();
		build.setName("Build");
		db.save(build);
		Task call = new Task();
		call.setSubject("Call Bob");
		call.setProject(build.getId());
		call.setContext(office.getId());
		// The tag and person are linked by their ids written as strings.
		call.parseTag(Integer.toString(home.getId()));
		call.parsePerson(Integer.toString(bob.getId()));
		db.save(call);
		Task old = new Task();
		old.setSubject("Old task");
		db.save(old);
		db.close();

		// A wrong password: the login error, and nothing reaches the server.
		syncNow();
		// The error text is the service name, a blank line, then the server's message.
		assertEquals("DueToday\n\nInvalid username or password", errorText());
		assertTrue(dueToday.items("ann", "tasks").isEmpty());

		// The first sync sends everything and keeps the ids the server gives.
		account("DueToday", "ann", "secret", "DueTodaySyncUrl", dueToday.getUrl());
		syncNow();
		assertNull(errorText());
		JSONObject sentCall = dueToday.find("ann", "tasks", "title", "Call Bob");
		// After the first sync the local task keeps the id the server gave it as its sync id.
		assertEquals(sentCall.getInt("id"), task(call.getId()).getSyncId());
		assertEquals(dueToday.find("ann", "projects", "name", "Build").getInt("id"), sentCall.getInt("project"));
		assertEquals(dueToday.find("ann", "contexts", "name", "Office").getInt("id"), sentCall.getInt("context"));
		// Tag and team references are compared as strings, projects and contexts as ints.
		assertEquals(dueToday.find("ann", "tags", "name", "home").getString("id"), sentCall.getString("tag"));
		assertEquals(dueToday.find("ann", "team", "name", "Bob").getString("id"), sentCall.getString("team"));
		// Both local tasks, Call Bob and Old task, were sent.
		assertEquals(2, dueToday.items("ann", "tasks").size());

		// Changed and deleted on the server, deleted on the phone: each reaches the other side.
		dueToday.edit("ann", "tasks", sentCall.getInt("id"), "title", "Call Bob today");
		dueToday.delete("ann", "tasks", task(old.getId()).getSyncId());
		db = new Database(app);
		db.deleteContext(office.getId(), false);
		db.close();
		syncNow();
		assertEquals("Call Bob today", task(call.getId()).getSubject());
		assertNull(task(old.getId()));
		assertNull(dueToday.find("ann", "contexts", "name", "Office"));
		// Only Call Bob is left on the server.
		assertEquals(1, dueToday.items("ann", "tasks").size());
	}

	@Test
	public void syncWithToodleDoBothWays() throws Exception {
		toodleDo = new ToodleDoStub();
		toodleDo.addAccount("ann@example.com", "secret");
		// These hotlist values come back below as the priority, due, next and star preferences.
		toodleDo.setHotlist("ann@example.com", 2, 3, true, true);
		int errands = toodleDo.add("ann@example.com", "contexts", new JSONObject().put("name", "Errands"));
		int garden = toodleDo.add("ann@example.com", "folders", new JSONObject().put("name", "Garden"));
		// Times are formatted in UTC so the server's due dates read the same in any default time
		// zone.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		int mow = toodleDo.add("ann@example.com", "tasks", new JSONObject().put("title", "Mow lawn")
				.put("folder", garden).put("context", errands).put("tag", "outside").put("note", "front and back")
				.put("duedate", utc.parse("2030-06-15 12:00").getTime() / 1000).put("repeat", "every 2 weeks"));
		account("ToodleDo", "ann@example.com", "wrong", "ToodleDoSecureUrl", toodleDo.getUrl());

		Database db = new Database(app);
		Cxt office = new Cxt();
		office.setName("Office");
		db.save(office);
		Project build = new Project();
		build.setName("Build");
		db.save(build);
		Tag work = new Tag();
		work.setName("work");
		db.save(work);
		Task spec = new Task();
		spec.setSubject("Write spec");
		spec.setProject(build.getId());
		spec.setContext(office.getId());
		spec.setDue(new SimpleDateFormat("yyyy-MM-dd").parse("2030-03-04"));
		// A weekly repeat with interval 1 is expected to reach the server as "every 1 week".
		Task.Repeat weekly = new Task.Repeat();
		weekly.repeat = true;
		weekly.method = Task.WEEKLY;
		weekly.interval = 1;
		spec.setRepeat(weekly);
		spec.parseTag(Integer.toString(work.getId()));
		spec.setNotes("v2 draft");
		db.save(spec);
		Task old = new Task();
		old.setSubject("Old local");
		db.save(old);
		db.close();

		// A wrong password: the login error.
		syncNow();
		assertEquals("ToodleDo\n\nInvalid username or password", errorText());

		// Both ways: contexts, folders and tasks with their dates, repeat, tags and notes.
		account("ToodleDo", "ann@example.com", "secret", "ToodleDoSecureUrl", toodleDo.getUrl());
		syncNow();
		assertNull(errorText());
		JSONObject sentSpec = toodleDo.find("ann@example.com", "tasks", "title", "Write spec");
		assertEquals(toodleDo.find("ann@example.com", "folders", "name", "Build").getInt("id"), sentSpec.getInt("folder"));
		assertEquals(toodleDo.find("ann@example.com", "contexts", "name", "Office").getInt("id"), sentSpec.getInt("context"));
		// Only the first ten characters, the date, of the sent due time are compared.
		assertEquals("2030-03-04", utc.format(new Date(sentSpec.getLong("duedate") * 1000)).substring(0, 10));
		assertEquals("every 1 week", sentSpec.getString("repeat"));
		assertEquals("work", sentSpec.getString("tag"));
		assertEquals("v2 draft", sentSpec.getString("note"));
		db = new Database(app);
		Task mowed = db.fetchTaskBySyncId(mow);
		assertEquals("Mow lawn", mowed.getSubject());
		assertEquals("Garden", db.fetchProject(mowed.getProject()).getName());
		assertEquals("Errands", db.fetchContext(mowed.getContext()).getName());
		assertEquals("2030-06-15", new SimpleDateFormat("yyyy-MM-dd").format(mowed.getDue()));
		// The server's "every 2 weeks" arrives as WEEKLY with interval 2.
		assertEquals(Task.WEEKLY, mowed.getRepeat().method);
		assertEquals(2, mowed.getRepeat().interval);
		assertEquals("outside", mowed.getParsedTagStr(db));
		assertEquals("front and back", mowed.getNotes());
		db.close();

		// The account's hotlist settings arrive, and the Hotlist joins the lists.
		Preferences prefs = Preferences.getPreferences(app);
		// The hotlist settings are stored as longs and booleans, and a fresh launch then lists
		// Hotlist in the menu.
		assertEquals(2L, prefs.get("SyncHotListPriority", 0L));
		assertEquals(3L, prefs.get("SyncHotListDue", 0L));
		assertTrue(prefs.get("SyncHotListNext", false) && prefs.get("SyncHotListStar", false));
		assertTrue(Start.listNames(Start.launch()).toString().contains("Hotlist"));

		// Deleted on the server, deleted on the phone: each reaches the other side.
		toodleDo.delete("ann@example.com", "tasks", mow);
		db = new Database(app);
		// A local delete, which the next sync must pass on to the server.
		db.deleteTask(old.getId(), false);
		db.close();
		syncNow();
		assertNull(task(mowed.getId()));
		assertNull(toodleDo.find("ann@example.com", "tasks", "title", "Old local"));
		// Only Write spec is left on the server after both deletions.
		assertEquals(1, toodleDo.items("ann@example.com", "tasks").size());
	}

	@Test
	public void syncNowEntriesAndAlarmsRunTheSyncAndAFailureOpensItsReport() throws Exception {
		dueToday = new DueTodaySyncStub();
		dueToday.addAccount("ann", "secret");
		account("DueToday", "ann", "secret", "DueTodaySyncUrl", dueToday.getUrl());

		// Sync Now from the menu, the toolbar, the sliding menu and the launcher entry.
		DueToday main = (DueToday) Start.launch();
		shadowOf(main).clickMenuItem(R.id.menu_sync);
		runStartedSync();
		main.findViewById(R.id.menu_sync).performClick();
		runStartedSync();
		main.findViewById(R.id.syncMenu).performClick();
		runStartedSync();
		syncNow();
		// A completion time above zero shows at least one of these syncs finished.
		assertTrue(Preferences.getPreferences(app).get("SyncCompleted", 0L) > 0);

		// The scheduled sync, the sync after an edit and the broadcast all start it.
		alarms().fireAlarm(alarm(Sync.SYNC_SCHEDULE));
		shadowOf(Looper.getMainLooper()).idle();
		runStartedSync();
		Database db = new Database(app);
		Task task = new Task();
		task.setSubject("Edited");
		db.save(task);
		db.close();
		// Saving a task is expected to have set an alarm with the action SyncService, and firing
		// it starts another sync.
		alarms().fireAlarm(alarm("SyncService"));
		shadowOf(Looper.getMainLooper()).idle();
		runStartedSync();
		// The app's sync broadcast is the third trigger; the edited task reaching the server shows
		// at least one of these syncs ran.
		app.sendBroadcast(new Intent("com.meldeno.DueToday.SYNC"));
		shadowOf(Looper.getMainLooper()).idle();
		runStartedSync();
		assertTrue(dueToday.find("ann", "tasks", "title", "Edited") != null);

		// While a sync waits on the server its progress notification shows; when the server hangs
		// up, a failure notification opens the error report.
		try (ServerSocket hangUp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			account("DueToday", "ann", "secret", "DueTodaySyncUrl", "http://127.0.0.1:" + hangUp.getLocalPort() + "/sync/");
			tapSyncNow();
			final Intent intent = nextSyncIntent();
			final Sync service = Robolectric.buildService(Sync.class, intent).create().get();
			// The sync runs on its own thread because it blocks waiting for a reply while the test
			// thread must accept and close the connection.
			Thread worker = new Thread() {
				public void run() {
					service.onHandleIntent(intent);
				}
			};
			worker.start();
			// accept blocks until the sync connects, and at that moment the progress notification
			// must already show.
			Socket connection = hangUp.accept();
			assertEquals(app.getString(R.string.SyncNotify), notification(10000).extras.getString(Notification.EXTRA_TITLE));
			connection.close();
			// The 100 ms timeout lets the loop keep checking whether the worker is alive while it
			// accepts and drops each retry.
			hangUp.setSoTimeout(100);
			while (worker.isAlive()) {
				try {
					hangUp.accept().close(); // the client's retries
				} catch (SocketTimeoutException e) {
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The progress notification is gone once the sync has failed.
		assertNull(notification(10000));
		Notification failed = notification(10001);
		assertEquals(app.getString(R.string.syncerror), failed.extras.getString(Notification.EXTRA_TITLE));
		// The failure notification's content intent must open SyncError.
		Intent report = shadowOf(failed.contentIntent).getSavedIntent();
		assertEquals(SyncError.class.getName(), report.getComponent().getClassName());
		SyncError screen = Robolectric.buildActivity(SyncError.class, report).setup().get();
		String shown = shadowOf((android.webkit.WebView) screen.findViewById(R.id.errorWeb)).getLastLoadDataWithBaseURL().data;
		// The report starts with the service name and a blank line, then names the exception and
		// the step that failed.
		assertTrue(shown, shown.startsWith("DueToday\n\n") && shown.contains("NoHttpResponseException") && shown.contains("on step Connecting to sync server"));
	}

	@Test
	public void signUpForTheVendorsServiceFromPreferences() throws Exception {
		dueToday = new DueTodaySyncStub();
		dueToday.addAccount("ann", "secret");
		// No user or password yet, only the sign-up address of the server.
		account("DueToday", "", "", "DueTodaySignupUrl", dueToday.getUrl());

		EditPreferences settings = Robolectric.buildActivity(EditPreferences.class).setup().get();
		AlertDialog form = clickPreference(settings, "dtsignup");

		// A taken username gives the server's message and leaves the form open for another try.
		assertEquals("The username ann is already taken", signUp(form, "ann", "pw", "ann@example.com"));
		assertTrue(form.isShowing());
		assertEquals("Your account has been created successfully", signUp(form, "bea", "pw2", "bea@example.com"));
		// A successful sign-up closes the form and the server holds the new account with its
		// email.
		assertTrue(!form.isShowing() && dueToday.hasAccount("bea", "pw2", "bea@example.com"));

		// The new account then syncs.
		account("DueToday", "bea", "pw2", "DueTodaySyncUrl", dueToday.getUrl());
		Database db = new Database(app);
		Task task = new Task();
		task.setSubject("First task");
		db.save(task);
		db.close();
		syncNow();
		assertNull(errorText());
		assertTrue(dueToday.find("bea", "tasks", "title", "First task") != null);
	}

	@Test
	public void excessiveUsageRetriesInTenMinutes() throws Exception {
		toodleDo = new ToodleDoStub();
		toodleDo.addAccount("ann@example.com", "secret");
		// A request limit of zero, so the sync meets the excessive-usage case this test is named
		// for.
		toodleDo.setRequestLimit(0);
		account("ToodleDo", "ann@example.com", "secret", "ToodleDoSecureUrl", toodleDo.getUrl());
		// Both a periodic and a manual schedule are checked for the retry.
		for (String every : new String[] { "Every hour", "Manually" }) {
			Preferences.getPreferences(app).put("SyncTime", every);
			Preferences.getPreferences(app).commit();
			long start = System.currentTimeMillis();
			syncNow();
			// The refusal shows no error notification.
			assertNull(errorText());
			ShadowAlarmManager.ScheduledAlarm retry = alarm(Sync.SYNC_SCHEDULE);
			long tenMinutes = 10 * 60 * 1000;
			// The retry must fall ten minutes after the sync, bounded by the clock before and
			// after it ran.
			assertTrue(every, retry.triggerAtTime >= start + tenMinutes && retry.triggerAtTime <= System.currentTimeMillis() + tenMinutes);
			// An hourly schedule keeps its one-hour interval; Manually gives 0, a single retry.
			assertEquals(every, every.equals("Manually") ? 0 : 60 * 60 * 1000, retry.interval);
		}
	}

	@Test
	public void everyChangeOnTheVendorsServiceArrivesPastTheFirstHundred() throws Exception {
		dueToday = new DueTodaySyncStub();
		dueToday.addAccount("ann", "secret");
		// 105 tags, more than the first hundred, so the sync must fetch past the first batch to
		// store them all.
		for (int i = 1; i <= 105; i++)
			dueToday.add("ann", "tags", new JSONObject().put("name", "tag " + i));
		account("DueToday", "ann", "secret", "DueTodaySyncUrl", dueToday.getUrl());
		syncNow();
		Database db = new Database(app);
		assertEquals(105, db.fetchTags().size());
		db.close();
	}

	@Test
	public void toodleDoKeepsTagNamesMonthlyWeekdayRepeatsAndANewAccount() throws Exception {
		toodleDo = new ToodleDoStub();
		toodleDo.addAccount("ann@example.com", "secret");
		toodleDo.addAccount("bea@example.com", "other");
		// A server tag whose name contains an apostrophe.
		toodleDo.add("ann@example.com", "tasks", new JSONObject().put("title", "Call O'Brien").put("tag", "O'Brien"));
		account("ToodleDo", "ann@example.com", "secret", "ToodleDoSecureUrl", toodleDo.getUrl());
		Database db = new Database(app);
		Tag obrien = new Tag();
		obrien.setName("O'Brien");
		db.save(obrien);
		// This server task's tag is the local tag's id written as a number, and it must stay that
		// text after the sync.
		String number = Integer.toString(obrien.getId());
		int taxes = toodleDo.add("ann@example.com", "tasks", new JSONObject().put("title", "File taxes").put("tag", number));
		Task rent = new Task();
		rent.setSubject("Pay rent");
		Task.Repeat firstMonday = new Task.Repeat();
		firstMonday.repeat = true;
		// ONTHE with interval 0 and dow 2 should reach ToodleDo as the first Monday of each month.
		firstMonday.method = Task.ONTHE;
		firstMonday.interval = 0; // the 1st
		firstMonday.dow = 2; // Monday
		rent.setRepeat(firstMonday);
		db.save(rent);
		db.close();

		// The phone's own tag is found by its name, and the first Monday reaches ToodleDo.
		syncNow();
		db = new Database(app);
		// Exactly one O'Brien tag means the server's tag was matched to the local one by name
		// rather than added twice.
		int named = 0;
		for (Tag tag : db.fetchTags())
			named += tag.getName().equals("O'Brien") ? 1 : 0;
		assertEquals(1, named);
		assertEquals(number, db.fetchTaskBySyncId(taxes).getParsedTagStr(db));
		assertEquals("the 1st Mon of each month", toodleDo.find("ann@example.com", "tasks", "title", "Pay rent").getString("repeat"));

		// Hours later (the token has expired) the user signs in as another account in Preferences:
		// the next sync goes to that account. (A separate editor, so nothing else is saved with it.)
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("ToodleDo Token Time", System.currentTimeMillis() - 5 * 60 * 60 * 1000L).commit();
		// The user and password are changed through the settings screen, as a user would change
		// them.
		EditPreferences settings = Robolectric.buildActivity(EditPreferences.class).setup().get();
		String[][] changes = { { "SyncUser", "bea@example.com" }, { "SyncPass", "other" } };
		// Each change opens the text dialog, sets the new value, presses OK and drains the looper.
		for (String[] change : changes) {
			AlertDialog edit = clickPreference(settings, change[0]);
			((android.preference.EditTextPreference) settings.findPreference(change[0])).getEditText().setText(change[1]);
			edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		Task forBea = new Task();
		forBea.setSubject("For Bea");
		// Saved through the Database opened before the first checks, which is still open here.
		db.save(forBea);
		db.close();
		syncNow();
		assertNull(errorText());
		// The task reaching bea's account shows the sync used the new sign-in.
		assertTrue(toodleDo.find("bea@example.com", "tasks", "title", "For Bea") != null);
	}

	@Test
	public void aContextAndFolderRenamedOnThePhoneAreSentOnce() throws Exception {
		toodleDo = new ToodleDoStub();
		toodleDo.addAccount("ann@example.com", "secret");
		int errands = toodleDo.add("ann@example.com", "contexts", new JSONObject().put("name", "Errands"));
		int garden = toodleDo.add("ann@example.com", "folders", new JSONObject().put("name", "Garden"));
		account("ToodleDo", "ann@example.com", "secret", "ToodleDoSecureUrl", toodleDo.getUrl());
		// The first sync brings in the server's context and folder, giving them local sync ids.
		syncNow();
		Database db = new Database(app);
		Cxt shops = db.fetchContextBySyncId(errands);
		shops.setName("Shops");
		db.save(shops);
		Project yard = db.fetchProjectBySyncId(garden);
		yard.setName("Yard");
		db.save(yard);
		db.close();
		// The local renames must reach the server under the same ids.
		syncNow();
		assertEquals("Shops", toodleDo.find("ann@example.com", "contexts", "id", errands).getString("name"));
		assertEquals("Yard", toodleDo.find("ann@example.com", "folders", "id", garden).getString("name"));

		// Renamed again on the web site: the phone takes the new names instead of sending its own again.
		toodleDo.edit("ann@example.com", "contexts", errands, "name", "Corner shop");
		toodleDo.edit("ann@example.com", "folders", garden, "name", "Back yard");
		// The web names must win on both sides, and the sync must report no error.
		syncNow();
		assertNull(errorText());
		assertEquals("Corner shop", toodleDo.find("ann@example.com", "contexts", "id", errands).getString("name"));
		assertEquals("Back yard", toodleDo.find("ann@example.com", "folders", "id", garden).getString("name"));
		db = new Database(app);
		assertEquals("Corner shop", db.fetchContext(shops.getId()).getName());
		assertEquals("Back yard", db.fetchProject(yard.getId()).getName());
		db.close();
	}

	@Test
	public void aSingleItemTheVendorsServiceAnswersOnItsOwnIsStored() throws Exception {
		dueToday = new DueTodaySyncStub();
		dueToday.addAccount("ann", "secret");
		dueToday.add("ann", "tags", new JSONObject().put("name", "home"));
		// Makes the server send its single tag on its own, the case this test is named for.
		dueToday.answerOneItemBare();
		account("DueToday", "ann", "secret", "DueTodaySyncUrl", dueToday.getUrl());
		syncNow();
		assertNull(errorText());
		Database db = new Database(app);
		assertNotNull(db.fetchTagByName("home"));
		db.close();
	}

	@Test
	public void resettingSyncDataLeavesNothingToResetAgain() throws Exception {
		// This test runs no sync; the service is only set so the settings screen offers the reset.
		account("DueToday", "ann", "secret", "DueTodaySyncUrl", "http://127.0.0.1:9/sync/");
		// The row below is written straight into the notes table with a sync id, as the reset has
		// to clear it.
		Database db = new Database(app);
		// A note kept from a sync of an earlier version.
		db.insert("notes", new java.util.ArrayList<String>(java.util.Arrays.asList("title", "text", "syncid", "dirty", "deleted")),
				new java.util.ArrayList<String>(java.util.Arrays.asList("p41", "Old note", "42", "0", "0")));
		db.close();

		EditPreferences settings = Robolectric.buildActivity(EditPreferences.class).setup().get();
		// Clicking the reset row opens a confirmation, and the positive button confirms it.
		AlertDialog reset = clickPreference(settings, "SyncReset");
		reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Choosing another service now has no sync data to offer to reset.
		AlertDialog services = clickPreference(settings, "SyncService");
		// Choosing the entry at position 1 switches to another service.
		services.getListView().performItemClick(null, 1, 1);
		services.dismiss(); // the list closes itself through its window, which Robolectric leaves unattached
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is still the service list, so no new prompt offered to reset sync
		// data.
		assertTrue("asked to reset again", ShadowAlertDialog.getLatestAlertDialog() == services);
	}
}
