/*
 * Robolectric tests of what a launch shows first: the Tutorial, and the change log for a new
 * version. Start.launch starts the app; the tutorial helper drains the launched intents to find a
 * Tutorial, and its pages are stepped through with the next button. The change log is read as HTML
 * from the WebView in its dialog, both from a launch and from the "whatsnew" preference in
 * EditPreferences. Preferences are reset before each test.
 */
package com.meldeno.DueToday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.meldeno.DueToday.Activities.EditPreferences;
import com.meldeno.DueToday.Activities.Tutorial;
import com.meldeno.DueToday.Preferences.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshPreferences() throws Exception {
		EditorUi.freshPreferences();
	}

	/** The Tutorial the activity started, or null. */
	private static Intent tutorial(Activity activity) {
		// Drains the started-activity queue. Intents for other screens are skipped, and null is
		// returned once the queue is empty.
		Intent i;
		while ((i = shadowOf(activity).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(Tutorial.class.getName()))
				return i;
		return null;
	}

	@Test
	public void tutorialShowsItsPagesOnTheFirstStartOnly() throws Exception {
		Preferences prefs = Preferences.getPreferences(app);
		prefs.put("ShowTutorial", true);
		// AppTheme starts true, so the dark-theme button's effect shows up as false.
		prefs.put("AppTheme", true);
		prefs.put("UseDashboard", false);
		prefs.commit();
		Tutorial t = Robolectric.buildActivity(Tutorial.class, tutorial(Start.launch())).setup().get();
		TextView text = (TextView) t.findViewById(R.id.text);
		assertEquals("Welcome to Due Today.", text.getText().toString());
		t.findViewById(R.id.next).performClick();
		assertEquals(t.getString(R.string.switchViews), text.getText().toString());
		t.findViewById(R.id.next).performClick();
		assertEquals(t.getString(R.string.SelectTheme), text.getText().toString());
		// The theme buttons are only shown on the theme page.
		assertEquals(View.VISIBLE, t.findViewById(R.id.theme).getVisibility());
		t.findViewById(R.id.darkTheme).performClick();
		assertFalse(prefs.get("AppTheme", true));
		t.findViewById(R.id.next).performClick();
		assertEquals(t.getString(R.string.useDashboardTutorial), text.getText().toString());
		// On the dashboard page, the lightTheme button is reused and shows "yes".
		assertEquals(t.getString(R.string.yes), ((TextView) t.findViewById(R.id.lightTheme)).getText().toString());
		t.findViewById(R.id.next).performClick();
		// The last next finishes the tutorial with RESULT_OK.
		assertTrue(t.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());

		// A second launch starts no Tutorial, so going through it once is remembered.
		assertNull(tutorial(Start.launch()));
	}

	private static String shownLog(AlertDialog dialog) {
		WebView web = (WebView) dialog.findViewById(R.id.web);
		// The WebView's content is whatever was last passed to loadDataWithBaseURL.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void changeLogShowsOnceForANewVersionAndFromPreferences() throws Exception {
		Preferences prefs = Preferences.getPreferences(app);
		// A stored VERSION of "0.9" differs from the running app's, which makes the launch show
		// the What's New log.
		prefs.put("VERSION", "0.9");
		prefs.put("ShowTutorial", false);
		prefs.commit();

		Start.launch();
		AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.WhatsNew), shadowOf(log).getTitle().toString());
		assertTrue(shownLog(log), shownLog(log).contains("<li>Repeating tasks, reminders and snooze</li>"));
		assertTrue(shownLog(log), shownLog(log).contains("<body style=\"color:#000000;\">"));

		// Resets the latest dialog, so a null afterwards means the second launch showed no log.
		ShadowAlertDialog.reset();
		Start.launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		PreferenceActivity settings = Robolectric.buildActivity(EditPreferences.class).setup().get();
		Preference whatsNew = settings.findPreference("whatsnew");
		// Runs the preference's click listener directly, as a tap on the "whatsnew" entry would.
		whatsNew.getOnPreferenceClickListener().onPreferenceClick(whatsNew);
		log = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.WhatsNew), shadowOf(log).getTitle().toString());
		// The log opened from settings has a different body style from the one shown at launch.
		assertTrue(shownLog(log), shownLog(log).contains("<body style=\"color:#ffffff; background-color:#282828;\">"));
	}
}
