package com.meldeno.DueToday;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeno.DueToday.Adapters.TaskAdapter;

import java.util.ArrayList;
import java.util.List;

/** Opens a list from the main screen's sliding menu and reads the task rows it shows. */
class TaskLists {

	/** Taps the menu row whose name starts with name and waits until its list is on screen. */
	static void open(DueToday activity, String name) throws InterruptedException {
		// The list is built on a thread; the Nearby list may wait on the geocoders first.
		ListView menu = (ListView) activity.findViewById(R.id.menuItems);
		List<String> names = Start.listNames(activity);
		int position = -1;
		for (int i = 0; i < names.size() && position == -1; i++)
			if (names.get(i).equals(name) || names.get(i).startsWith(name + " "))
				position = i;
		if (position == -1)
			throw new AssertionError("no list " + name + " in " + names);
		ListAdapter before = shown(activity).getAdapter();
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, menu.getItemIdAtPosition(position));
		for (int i = 0; i < 1200 && shown(activity).getAdapter() == before; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		if (shown(activity).getAdapter() == before || !(shown(activity).getAdapter() instanceof TaskAdapter))
			throw new AssertionError("list " + name + " did not open");
	}

	/** The subjects of the rows on the list on screen. */
	static List<String> rows(DueToday activity) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = shown(activity);
		List<String> subjects = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			subjects.add(((TextView) row.findViewById(R.id.txtSubject)).getText().toString());
		}
		return subjects;
	}

	private static ListView shown(DueToday activity) {
		return (ListView) ((android.widget.ViewFlipper) activity.findViewById(R.id.vf)).getCurrentView();
	}
}
