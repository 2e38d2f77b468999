package com.meldeno.DueToday;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads the task list the main screen shows. */
public class TaskRows {

	/** The subjects of the task rows on the main screen, in order. */
	public static List<String> subjects(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.lvwFolders);
		List<String> subjects = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView subject = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtSubject);
			if (subject != null)
				subjects.add(subject.getText().toString());
		}
		return subjects;
	}
}
