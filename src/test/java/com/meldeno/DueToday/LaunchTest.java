/*
 * Launches the app and checks that the main screen is DueToday and that its list names include
 * Inbox, Today and Projects, each followed by a count of 0 on empty data.
 */
package com.meldeno.DueToday;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherStartsTheAppWithItsLists() throws Exception {
		Activity activity = Start.launch();
		assertTrue(activity instanceof DueToday);
		List<String> lists = Start.listNames(activity);
		assertTrue(lists.toString(), lists.contains("Inbox 0") && lists.contains("Today 0") && lists.contains("Projects 0"));
	}
}
