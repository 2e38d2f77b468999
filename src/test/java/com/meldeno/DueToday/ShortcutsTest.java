/*
 * Checks that each entry of the ShortCuts chooser, opened as a launcher does with
 * ACTION_CREATE_SHORTCUT, returns a shortcut that opens the list or editor it is named after.
 * shortcut finds the entry by its text, clicks it and checks the RESULT_OK result and its name
 * extra. It then builds whatever activity class the returned shortcut intent names. The test
 * stores a context, project, tag and four tasks, each task tied to one of them, so each list
 * shortcut can be checked by the single row that TaskLists.rows reports.
 */
package com.meldeno.DueToday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.meldeno.DueToday.Activities.ProjectEdit;
import com.meldeno.DueToday.Activities.ShortCuts;
import com.meldeno.DueToday.Activities.TaskEdit;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.DataTypes.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

	/**
	 * The Robolectric application shared by the database and intents of this test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshPreferences() throws Exception {
		// Resets preferences before each test so earlier settings cannot change which lists show.
		EditorUi.freshPreferences();
	}

	/** Picks the named entry in the launcher's shortcut chooser and starts the shortcut it returns. */
	private Activity shortcut(String name) throws Exception {
		// setClass aims the create-shortcut intent straight at ShortCuts, the way a launcher does
		// once it has resolved it.
		Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(app, ShortCuts.class);
		Activity chooser = Robolectric.buildActivity(ShortCuts.class, create).setup().get();
		ListView list = (ListView) chooser.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Entries are matched by their toString, so a name must equal the shown text exactly.
			if (list.getAdapter().getItem(i).toString().equals(name)) {
				// The click passes the row's own view and uses the position as both position and
				// id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				Intent result = shadowOf(chooser).getResultIntent();
				assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
				assertEquals(name, result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
				Intent target = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
				// The target class is loaded by name, so asSubclass throws ClassCastException if
				// the shortcut names something that is not an Activity.
				Class<? extends Activity> cls = Class.forName(target.getComponent().getClassName()).asSubclass(Activity.class);
				// FLAG_ACTIVITY_NEW_TASK is added because a shortcut is started from the launcher,
				// outside any task of the app.
				return Robolectric.buildActivity(cls, target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
			}
		}
		// Reached only when no entry's text matches the name.
		throw new AssertionError("no shortcut named " + name);
	}

	@Test
	public void eachKindOfShortcutOpensWhatItNames() throws Exception {
		Database db = new Database(app);
		Cxt town = new Cxt();
		town.setName("Town");
		db.save(town);
		Project party = new Project();
		party.setName("Party");
		db.save(party);
		Tag baking = new Tag();
		baking.setName("Baking");
		db.save(baking);
		Task milk = new Task();
		milk.setSubject("Buy milk");
		// Buy milk is the only task with a due date, set to now, so it alone is expected on the
		// Today list.
		milk.setDue(new Date());
		db.save(milk);
		Task letter = new Task();
		letter.setSubject("Post letter");
		// Each remaining task is tied to exactly one context, project or tag, so each list
		// shortcut should show exactly one task.
		letter.setContext(town.getId());
		db.save(letter);
		Task cake = new Task();
		cake.setSubject("Bake cake");
		cake.setProject(party.getId());
		db.save(cake);
		Task recipe = new Task();
		recipe.setSubject("Find recipe");
		ArrayList<Integer> tags = new ArrayList<Integer>();
		tags.add(baking.getId());
		recipe.setTags(tags);
		db.save(recipe);
		db.close();

		// The rows are read through a cast to DueToday, so every list shortcut must open that
		// activity.
		assertEquals("[Buy milk]", TaskLists.rows((DueToday) shortcut(app.getString(R.string.FolderToday))).toString());
		assertEquals("[Post letter]", TaskLists.rows((DueToday) shortcut("Town")).toString());
		assertEquals("[Bake cake]", TaskLists.rows((DueToday) shortcut("Party")).toString());
		assertEquals("[Find recipe]", TaskLists.rows((DueToday) shortcut("Baking")).toString());

		Activity newTask = shortcut(app.getString(R.string.EditTask));
		assertTrue(newTask instanceof TaskEdit);
		// An empty subject shows the task editor opened without loading any task.
		assertEquals("", ((EditText) newTask.findViewById(R.id.edtSubject)).getText().toString());
		assertTrue(shortcut(app.getString(R.string.EditProject)) instanceof ProjectEdit);
	}
}
