/*
 * Checks the registration screen and the trial and license check under Robolectric. A setup that
 * runs both before and after each test mounts external storage and resets preferences, because the
 * trial start is kept in a file on external storage and the license in the default shared
 * preferences. startTrial writes that file directly. registerAsked scans the activities started
 * for a result to find a registration request, so each test can observe whether the app asked for
 * one.
 */
package com.meldeno.DueToday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meldeno.DueToday.Activities.Register;
import com.meldeno.DueToday.Classes.DateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Before
	@After
	public void freshDeviceWithCard() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EditorUi.freshPreferences();
	}

	@Test
	public void registerFromTheMenuRefusesAWrongCodeAndOffersTheShop() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Gives the telephony service a device id, so the screen shows it as its IMEI line.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		Activity main = Start.launch();
		shadowOf(main).clickMenuItem(R.id.menu_register);
		Register register = Robolectric.buildActivity(Register.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("IMEI: 356938035643809", text(register, R.id.imei));
		assertEquals("14 days left in your trial", text(register, R.id.days));

		((EditText) register.findViewById(R.id.code)).setText("12345");
		register.findViewById(R.id.register).performClick();
		assertEquals("The registration code is not valid", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(register.isFinishing());
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("License", ""));

		// Buy starts a browser VIEW intent for the shop page.
		register.findViewById(R.id.buy).performClick();
		Intent browser = shadowOf(register).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.shop.example/addtocart.php?p=a00200400", browser.getDataString());
	}

	@Test
	public void anExpiredTrialOpensRegisterAtStartAndCancellingClosesTheApp() throws Exception {
		// A trial that started 20 days ago is past the 14 days, so launch asks for registration
		// and the screen shows 0 days rather than a negative count.
		startTrial(-20);
		Activity main = Start.launch();
		ShadowActivity.IntentForResult asked = registerAsked(main);
		assertEquals(Register.REQUEST_CODE, asked.requestCode);
		Register register = Robolectric.buildActivity(Register.class, asked.intent).setup().get();
		assertEquals("0 days left in your trial", text(register, R.id.days));

		// Backing out sets the screen's result code; passing that code back to the main activity
		// makes it finish.
		register.onBackPressed();
		shadowOf(main).receiveResult(asked.intent, shadowOf(register).getResultCode(), null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void withoutADeviceIdTheCodeIsCheckedAgainstAnEmail() throws Exception {
		Activity main = Start.launch();
		// No device id is set here, so the screen hides the IMEI line and asks for an email
		// instead.
		Register register = Robolectric.buildActivity(Register.class).setup().get();
		assertEquals(View.GONE, register.findViewById(R.id.imei).getVisibility());
		assertEquals(View.VISIBLE, register.findViewById(R.id.email).getVisibility());
		// No email, then a code that is not a number: both refused, nothing stored.
		for (String[] entry : new String[][] {{"", "12345"}, {"ann@example.org", "12x45"}}) {
			((EditText) register.findViewById(R.id.email)).setText(entry[0]);
			((EditText) register.findViewById(R.id.code)).setText(entry[1]);
			// Cleared on each pass, so the assertion reads this pass's dialog and not the one from
			// the previous pass.
			ShadowAlertDialog.reset();
			register.findViewById(R.id.register).performClick();
			assertEquals("The registration code is not valid", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		assertFalse(register.isFinishing());
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("LicenseEmail", ""));
	}

	@Test
	public void theLicenceCheckHoldsWithinTheTrial() throws Exception {
		Activity main = Start.launch();
		// Within the trial and with no stored license, launch asks for no registration.
		assertEquals(null, registerAsked(main));
		// A stored code that does not match the device opens registration.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("License", "12345").commit();
		DueToday.checkLicense(main);
		assertEquals(Register.REQUEST_CODE, registerAsked(main).requestCode);
		// A clock set back before the trial's start ends the trial for good.
		PreferenceManager.getDefaultSharedPreferences(main).edit().remove("License").commit();
		// A start three days ahead of today looks like a clock set back; the check opens
		// registration and rewrites the file to 0.0, so the trial stays over.
		File trial = startTrial(3);
		DueToday.checkLicense(main);
		assertEquals(Register.REQUEST_CODE, registerAsked(main).requestCode);
		assertEquals("0.0", new java.util.Scanner(trial).nextLine());
	}

	/** The registration screen the activity has asked for since the last call, or null. */
	static ShadowActivity.IntentForResult registerAsked(Activity activity) {
		// Drains every start-for-result recorded since the last call and keeps the last one aimed
		// at Register, so other activities are skipped and a second call returns null unless a new
		// request was made.
		ShadowActivity.IntentForResult asked = null, next;
		while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null)
			if (next.intent.getComponent().getClassName().equals(Register.class.getName()))
				asked = next;
		return asked;
	}

	/** The trial file as the first start writes it, dated today plus the given days. */
	static File startTrial(int days) throws Exception {
		// Writes today's DateTime value plus the given days as text; the parent directories are
		// made first because FileWriter does not create them.
		File trial = new File(Environment.getExternalStorageDirectory(), "data/.lrsdt");
		trial.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(trial)) {
			out.write(Double.toString(DateTime.Today().getValue() + days));
		}
		return trial;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
