package com.meldeno.DueToday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.meldeno.DueToday.Activities.SyncNow;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Person;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Preferences.Preferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DueTodaySyncStub;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private DueTodaySyncStub dueToday;

	@After
	public void stopServers() {
		if (dueToday != null)
			dueToday.stop();
	}

	/** The settings the user gives in Preferences, with the service's address pointed at the stand-in. */
	private void account(String service, String user, String password, String urlSetting, String url) {
		Preferences prefs = Preferences.getPreferences(app);
		prefs.put("SyncService", service);
		prefs.put("SyncUser", user);
		prefs.put("SyncPass", password);
		prefs.put(urlSetting, url);
		prefs.commit();
	}

	/** Taps the Sync Now launcher entry and runs the sync service it starts, as Android would. */
	private void syncNow() {
		Robolectric.buildActivity(SyncNow.class, new Intent(Intent.ACTION_MAIN)).setup();
		runStartedSync();
	}

	private void runStartedSync() {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(Sync.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(Sync.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String errorText() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(10001);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private Task task(int id) {
		Database db = new Database(app);
		Task t = db.fetchTask(id);
		db.close();
		return t;
	}

	@Test
	public void syncWithTheVendorsServiceSendsReceivesAndDeletes() throws Exception {
		dueToday = new DueTodaySyncStub();
		dueToday.addAccount("ann", "secret");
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
		call.parseTag(Integer.toString(home.getId()));
		call.parsePerson(Integer.toString(bob.getId()));
		db.save(call);
		Task old = new Task();
		old.setSubject("Old task");
		db.save(old);
		db.close();

		// A wrong password: the login error, and nothing reaches the server.
		syncNow();
		assertEquals("DueToday\n\nInvalid username or password", errorText());
		assertTrue(dueToday.items("ann", "tasks").isEmpty());

		// The first sync sends everything and keeps the ids the server gives.
		account("DueToday", "ann", "secret", "DueTodaySyncUrl", dueToday.getUrl());
		syncNow();
		assertNull(errorText());
		JSONObject sentCall = dueToday.find("ann", "tasks", "title", "Call Bob");
		assertEquals(sentCall.getInt("id"), task(call.getId()).getSyncId());
		assertEquals(dueToday.find("ann", "projects", "name", "Build").getInt("id"), sentCall.getInt("project"));
		assertEquals(dueToday.find("ann", "contexts", "name", "Office").getInt("id"), sentCall.getInt("context"));
		assertEquals(dueToday.find("ann", "tags", "name", "home").getString("id"), sentCall.getString("tag"));
		assertEquals(dueToday.find("ann", "team", "name", "Bob").getString("id"), sentCall.getString("team"));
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
		assertEquals(1, dueToday.items("ann", "tasks").size());
	}
}
