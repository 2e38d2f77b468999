/*
 * Robolectric tests of location reminders for contexts. Saving a context in ContextEdit registers
 * a proximity alert, which the ProximityAlerts shadow of the location service records. A broadcast
 * to ProximityReceiver on entering the area posts a notification for the context's open tasks. The
 * Nearby list filters by distance from the device, looking addresses up through a local
 * GeocoderStub whose URL replaces WebGeocoder.baseUrl. Before each test, the geocoder knows two
 * addresses and fails on a third, the network provider is enabled and the device is placed at
 * HOME; after each test, the geocoder is stopped.
 */
package com.meldeno.DueToday;

import static com.meldeno.DueToday.EditorUi.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.Spinner;

import com.meldeno.DueToday.Activities.ContextEdit;
import com.meldeno.DueToday.Classes.WebGeocoder;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Receivers.ProximityReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.ContactsStub;
import stubs.GeocoderStub;
import stubs.ProximityAlerts;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProximityAlerts.class)
public class LocationTest {

	/**
	 * Latitude and longitude pairs in degrees.
	 */
	private static final double[] HOME = { 52.3731, 4.8926 };
	private static final double[] CORNER = { 52.3745, 4.8950 };		// about 220 m from HOME
	private static final double[] BAKERY = { 52.3600, 4.8800 };		// about 1.7 km
	private static final double[] STATION = { 52.3789, 4.9003 };		// about 800 m
	private static final double[] UTRECHT = { 52.0907, 5.1214 };		// about 35 km

	private final Context app = RuntimeEnvironment.getApplication();
	private GeocoderStub geocoder;
	private ProximityAlerts device;

	@Before
	public void places() throws Exception {
		geocoder = new GeocoderStub(0);
		geocoder.addPlace("Bakery Street 1", BAKERY[0], BAKERY[1]);
		geocoder.addPlace("Station Square 1", STATION[0], STATION[1]);
		// Lookups for this address fail, which the Nearby test uses to reach the no-geocoder
		// toast.
		geocoder.failOn("Barn Lane 9");
		WebGeocoder.baseUrl = geocoder.getUrl();
		// Shadow.extract returns the ProximityAlerts shadow that @Config installs on the location
		// service.
		device = Shadow.extract(app.getSystemService(Context.LOCATION_SERVICE));
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		moveTo(HOME);
	}

	@After
	public void stop() {
		geocoder.stop();
	}

	@Test
	public void contextWithALocationRemindsOfItsTasksOnEnteringItsArea() throws Exception {
		DueToday main = (DueToday) Start.launch();
		// An id of -1 adds no "id" extra, so the editor creates a new context.
		ContextEdit edit = editContext(main, -1);
		((EditText) edit.findViewById(R.id.name)).setText("Office");
		choose(edit, Cxt.CURRENT);
		edit.findViewById(R.id.contact).performClick();		// takes the current location
		edit.findViewById(R.id.btnOK).performClick();
		int office = contextId("Office");
		// The device is at HOME, so the current-location method registers the alert there.
		assertAlertAt(HOME);

		Database db = new Database(app);
		db.save(task("Print slides", office));
		// The second task's context is a new Cxt with no location, so its task never shows in a
		// notification.
		db.save(task("Water plants", db.save(new Cxt())));
		db.close();
		moveTo(UTRECHT);
		// UTRECHT is far outside the area, so moving there notifies nothing.
		assertEquals(0, notifications().size());
		moveTo(CORNER);
		assertEquals(1, notifications().size());
		Notification shown = notifications().get(0);
		assertEquals("Office", shown.extras.getString(Notification.EXTRA_TITLE));
		// The notification is titled with the context's name and lists its open task.
		assertEquals("Print slides", shown.extras.getString(Notification.EXTRA_TEXT));

		edit = editContext(main, office);
		choose(edit, Cxt.SEARCH);
		((EditText) edit.findViewById(R.id.searchData)).setText("Station Square 1");
		edit.findViewById(R.id.btnOK).performClick();
		// Switching to an address lookup moves the one alert to the geocoded STATION point;
		// assertAlertAt requires exactly one, so the old alert is gone.
		assertAlertAt(STATION);

		edit = editContext(main, office);
		choose(edit, Cxt.NONE);
		edit.findViewById(R.id.btnOK).performClick();
		// The NONE method leaves no alert registered.
		assertEquals(0, alerts().size());

		// The contact carries an address, so the CONTACT method geocodes it to BAKERY.
		long ann = Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY).addContact("Ann", "Bakery Street 1");
		edit = editContext(main, office);
		choose(edit, Cxt.CONTACT);
		edit.findViewById(R.id.contact).performClick();		// the contact picker
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ann)));
		edit.findViewById(R.id.btnOK).performClick();
		assertAlertAt(BAKERY);
		editContext(main, office).findViewById(R.id.delete).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Deleting the context after confirmation removes its alert.
		assertEquals(0, alerts().size());
	}

	@Test
	public void nearbyListShowsTasksOfContextsWithinRangeOnly() throws Exception {
		Database db = new Database(app);
		db.save(task("Buy milk", db.save(place("Corner shop", CORNER))));
		db.save(task("Buy bread", db.save(address("Bakery", "Bakery Street 1"))));
		db.save(task("Fix roof", db.save(address("Barn", "Barn Lane 9"))));		// looked up right after Bakery
		db.save(task("Visit grandma", db.save(place("Grandma", UTRECHT))));
		db.close();

		DueToday main = (DueToday) Start.launch();
		TaskLists.open(main, "Nearby");
		// Corner shop and Bakery are in range, the Barn lookup fails, and Grandma is far away.
		// Only Buy bread and Buy milk are listed.
		assertEquals(Arrays.asList("Buy bread", "Buy milk"), sorted(TaskLists.rows(main)));
		assertEquals(app.getString(R.string.nogeocoder), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void proximityAlertNotifiesOnlyOnEnteringAContextWithOpenTasks() {
		Database db = new Database(app);
		int open = db.save(place("Office", HOME));
		db.save(task("Print slides", open));
		int done = db.save(place("Gym", CORNER));
		Task workout = task("Work out", done);
		workout.setComplete(true);
		db.save(workout);
		db.close();

		// A leaving broadcast, a context whose only task is complete, and a missing context (999)
		// each post nothing.
		alert(open, false);
		alert(done, true);
		alert(999, true);		// a context that is gone
		assertEquals(0, notifications().size());
		alert(open, true);
		assertEquals(1, notifications().size());
	}

	// ---- the device, the context editor and what they show

	/** The broadcast Android sends when the device enters or leaves a context's area. */
	private void alert(int context, boolean entering) {
		// The action is PROX_ALERT_INTENT with the context id appended; id 5, for example, gives
		// PROX_ALERT_INTENT + "5". setClass delivers it to ProximityReceiver alone.
		app.sendBroadcast(new Intent(ProximityReceiver.PROX_ALERT_INTENT + context).setClass(app, ProximityReceiver.class)
				.putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering));
		idle();
	}

	private void moveTo(double[] where) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(where[0]);
		location.setLongitude(where[1]);
		// The fix is stamped with the current time; idle lets the app's location listeners run.
		location.setTime(System.currentTimeMillis());
		device.simulateLocation(location);
		idle();
	}

	private static ContextEdit editContext(DueToday main, int id) {
		Intent intent = new Intent(main, ContextEdit.class);
		if (id != -1)
			intent.putExtra("id", id);
		return Robolectric.buildActivity(ContextEdit.class, intent).setup().get();
	}

	private static void choose(ContextEdit edit, int method) {
		((Spinner) edit.findViewById(R.id.proximity)).setSelection(method);
		idle();
	}

	/** Waits for the alert that saving a context registers, and checks it is RANGE metres round where. */
	private void assertAlertAt(double[] where) throws InterruptedException {
		// Polls up to 400 times at 50 ms, which is 20 seconds, because the alert is registered
		// after the save returns.
		for (int i = 0; i < 400 && !isAt(alerts(), where); i++)
			Thread.sleep(50);
		List<ProximityAlerts.Alert> alerts = alerts();
		assertEquals(1, alerts.size());
		assertTrue(alerts.get(0).latitude + "," + alerts.get(0).longitude, isAt(alerts, where));
		// The radius must equal ProximityReceiver.RANGE exactly.
		assertEquals(ProximityReceiver.RANGE, alerts.get(0).radius, 0.0f);
	}

	private static boolean isAt(List<ProximityAlerts.Alert> alerts, double[] where) {
		// True only for a single alert within 1e-4 degrees of where in both latitude and
		// longitude.
		return alerts.size() == 1 && Math.abs(alerts.get(0).latitude - where[0]) < 1e-4
				&& Math.abs(alerts.get(0).longitude - where[1]) < 1e-4;
	}

	private List<ProximityAlerts.Alert> alerts() {
		return device.getProximityAlerts();
	}

	private List<Notification> notifications() {
		// Lets posted notifications appear before the list is read.
		idle();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private int contextId(String name) {
		Database db = new Database(app);
		// Returns the first undeleted context with the name. The finally block closes the database
		// on the return path too.
		try {
			for (Cxt cxt : db.fetchContexts("`deleted`=0"))
				if (cxt.getName().equals(name))
					return cxt.getId();
		} finally {
			db.close();
		}
		throw new AssertionError("no context " + name);
	}

	// ---- data

	private static Cxt place(String name, double[] where) {
		// A CURRENT context stores its coordinates directly, so no lookup is needed.
		Cxt cxt = new Cxt();
		cxt.setName(name);
		cxt.setMethod(Cxt.CURRENT);
		cxt.setLatitude(where[0]);
		cxt.setLongitude(where[1]);
		return cxt;
	}

	private static Cxt address(String name, String address) {
		// A SEARCH context stores only the address text, which has to be geocoded before its
		// distance is known.
		Cxt cxt = new Cxt();
		cxt.setName(name);
		cxt.setMethod(Cxt.SEARCH);
		cxt.setData(address);
		return cxt;
	}

	private static Task task(String subject, int context) {
		Task task = new Task();
		task.setSubject(subject);
		task.setContext(context);
		return task;
	}

	private static List<String> sorted(List<String> list) {
		Collections.sort(list);
		return list;
	}
}
