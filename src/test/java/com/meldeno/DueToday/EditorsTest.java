/*
 * Robolectric tests that drive the editor screens for team members, contexts, tags and task notes
 * the way a user would, using EditorUi's helpers for taps, dialogs and navigation. Each test
 * checks the result twice: in the database through SQL queries, and in the rows the main screen
 * shows. Contacts come from a ContactsStub content provider registered under the contacts
 * authority. pickContact stands in for the system contact picker and answers the screen's pick
 * request with a chosen contact. Preferences are reset before each test, so no test sees settings
 * left by another.
 */
package com.meldeno.DueToday;

import static com.meldeno.DueToday.EditorUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.meldeno.DueToday.Activities.ContextEdit;
import com.meldeno.DueToday.Activities.ManageTags;
import com.meldeno.DueToday.Activities.Notes;
import com.meldeno.DueToday.Activities.PersonEdit;
import com.meldeno.DueToday.Activities.TaskEdit;
import com.meldeno.DueToday.Adapters.EditAdapter;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.DataTypes.Person;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import stubs.ContactsStub;

@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

	@Before
	public void setUp() throws Exception {
		freshPreferences();
	}

	/**
	 * Registers a ContactsStub as the provider for ContactsContract.AUTHORITY, so the app's
	 * contact queries reach the stub. The instance is returned so the test can add the contacts,
	 * e-mails, phones and photos those queries will find.
	 */
	private static ContactsStub contacts() {
		return Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
	}

	/** The host's contacts app answers the picker with the chosen contact. */
	private static void pickContact(Activity activity, long contact) {
		// The screen's next started intent must be a pick from the contacts list. If the screen
		// started anything else first, these asserts fail rather than answering the wrong request.
		Intent asked = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, asked.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, asked.getData());
		// The reply is RESULT_OK with the contact's id appended to the contacts URI, which is the
		// form the system picker returns; a contact id of 3, for example, gives CONTENT_URI/3.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact)));
		// Lets the screen's result handling run, so callers can read the filled fields or the
		// dialog it opens.
		idle();
	}

	@Test
	public void aTeamMemberIsAddedFromAContact() throws Exception {
		ContactsStub contacts = contacts();
		// Ann has two addresses, so the editor cannot fill the e-mail field by itself and must ask
		// which one to use.
		long ann = contacts.addContact("Ann Lee");
		contacts.addEmail(ann, "ann@home.example");
		contacts.addEmail(ann, "ann@work.example");

		Activity main = Start.launch();
		assertEquals(0, openList(main, "Team").size());
		// On the Team list, the New menu item opens PersonEdit, which follow then picks up from
		// the main screen.
		main.onMenuItemSelected(0, new RoboMenuItem(R.id.btnNew));
		PersonEdit edit = follow(main, PersonEdit.class);
		edit.findViewById(R.id.browse).performClick();
		pickContact(edit, ann);
		// two addresses: the user picks one
		tap(dialog().getListView(), "ann@work.example");
		assertEquals("Ann Lee", ((EditText) edit.findViewById(R.id.name)).getText().toString());
		assertEquals("ann@work.example", ((EditText) edit.findViewById(R.id.email)).getText().toString());
		((CheckBox) edit.findViewById(R.id.send)).setChecked(true);
		edit.findViewById(R.id.btnOK).performClick();
		back(main, edit);

		Map<String, String> row = storedOne("select * from people");
		// The send checkbox is stored as 1 in the send column.
		assertEquals("Ann Lee|ann@work.example|1", row.get("name") + "|" + row.get("email") + "|" + row.get("send"));
		assertEquals("[Ann Lee]", mainRows(main).toString());
	}

	@Test
	public void aTeamMembersPhotoIsTheirContactsPhoto() throws Exception {
		installed();
		ContactsStub contacts = contacts();
		long bob = contacts.addContact("Bob Ray");
		contacts.addEmail(bob, "bob@example.org");
		long ann = contacts.addContact("Ann Lee");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		contacts.setPhoto(ann, png.toByteArray());
		// The saved person holds only a name and no contact link, so the editor has to find the
		// photo through the contact named Ann Lee. Bob is added first and has no photo.
		Person person = new Person();
		person.setName("Ann Lee");
		int id = save(person);

		// the main screen's edit of a team member
		PersonEdit edit = Robolectric.buildActivity(PersonEdit.class, new Intent(RuntimeEnvironment.getApplication(), PersonEdit.class).putExtra("id", id)).setup().get();
		BitmapDrawable photo = (BitmapDrawable) ((ImageView) edit.findViewById(R.id.photo)).getDrawable();
		assertEquals(8, photo.getBitmap().getWidth()); // not the "no photo" picture
	}

	@Test
	public void contextsAreAddedRenamedAndDeletedFromTheirList() throws Exception {
		Activity main = Start.launch();
		openList(main, "Contexts");
		main.onMenuItemSelected(0, new RoboMenuItem(R.id.btnNew));
		ContextEdit edit = follow(main, ContextEdit.class);
		// OK with an empty name is refused: a toast explains why, and the editor stays open.
		edit.findViewById(R.id.btnOK).performClick();
		assertEquals("Please enter a context name", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.name)).setText("Garage");
		edit.findViewById(R.id.btnOK).performClick();
		back(main, edit);
		// Row 0 is the "No context" entry, so the new context is row 1. startsWith allows for text
		// that follows the name in the row.
		assertTrue(mainRows(main).toString(), mainRows(main).get(1).startsWith("Garage"));

		longPress(main, "Garage");
		// The long press selects the row, and the edit action reopens that same context in
		// ContextEdit.
		action(main, R.id.menu_edit);
		edit = follow(main, ContextEdit.class);
		((EditText) edit.findViewById(R.id.name)).setText("Shed");
		edit.findViewById(R.id.btnOK).performClick();
		back(main, edit);
		assertEquals("Shed", storedOne("select name from contexts").get("name"));

		longPress(main, "Shed");
		action(main, R.id.menu_edit);
		edit = follow(main, ContextEdit.class);
		edit.findViewById(R.id.delete).performClick();
		// Deleting asks for confirmation first; nothing is removed until Yes is pressed.
		press("Yes");
		back(main, edit);
		// Only rows with deleted=0 are counted, so the check holds whether deletion removes the
		// row or flags it.
		assertEquals(0, stored("select id from contexts where deleted=0").size());
		assertEquals(1, mainRows(main).size()); // "No context" only
	}

	@Test
	public void tagsAreMadeInTheirListAndManagedFromTheTagPicker() throws Exception {
		Activity main = Start.launch();
		openList(main, "Tags");
		// On the Tags list, New asks for the name in a prompt on the main screen itself; field()
		// and press() fill and save that prompt.
		main.onMenuItemSelected(0, new RoboMenuItem(R.id.btnNew));
		field().setText("home");
		press("Save");
		assertEquals("[None, home]", mainRows(main).toString());

		Task task = new Task();
		task.setSubject("Fix fence");
		int id = save(task);
		// Opens the task editor as a VIEW of TaskEdit.CONTENT_URI with the task id appended.
		TaskEdit edit = open(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(TaskEdit.CONTENT_URI + id)), TaskEdit.class);
		// Picks the editor's tags row by its adapter item id, not by its position.
		tapId(list(edit, R.id.lvwEdit), EditAdapter.TAGS);
		// The tag picker's item with id -2 starts ManageTags, as the follow on the next line
		// checks.
		tapId(dialog().getListView(), -2);
		ManageTags tags = follow(edit, ManageTags.class);
		android.widget.ListView list = list(tags, R.id.lvwItems);
		tags.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_add));
		field().setText("work");
		press("Save");
		// Tapping a managed tag opens a prompt with its name; saving renames the tag in place, so
		// "home" becomes "house".
		tap(list, "home");
		field().setText("house");
		press("Save");
		assertEquals("[house, work]", rows(list).toString());
		// delete mode: the row's delete mark, then leaving delete mode deletes it
		tags.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_delete));
		// Row 1 is "work". Its delete mark only takes effect when delete mode is left on the next
		// line.
		list.getChildAt(1).findViewById(R.id.delete).performClick();
		tags.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_delete));
		assertEquals("[house]", rows(list).toString());
		tags.onBackPressed();
		back(edit, tags);

		// back in the task's tag picker: the managed tags, one picked for the task
		tap(dialog().getListView(), "house");
		press("Save");
		edit.findViewById(R.id.btnOK).performClick();
		String house = storedOne("select id from tags where name='house'").get("id");
		// The task's tags column holds the picked tag's id; with a single tag, it equals that id
		// as text.
		assertEquals(house, storedOne("select tags from tasks where id=" + id).get("tags"));
		assertEquals(0, stored("select id from tags where name='work' and deleted=0").size());
		// The row for house now carries "| 1" after the name, since one task is tagged with it.
		assertEquals("[None, house | 1]", openList(main, "Tags").toString());
	}

	@Test
	public void theFirstManagedTagIsDeletedToo() throws Exception {
		for (String name : new String[] { "attic", "work" }) {
			com.meldeno.DueToday.DataTypes.Tag tag = new com.meldeno.DueToday.DataTypes.Tag();
			tag.setName(name);
			save(tag);
		}
		ManageTags tags = Robolectric.buildActivity(ManageTags.class).setup().get();
		android.widget.ListView list = list(tags, R.id.lvwItems);
		tags.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_delete));
		list.getChildAt(0).findViewById(R.id.delete).performClick();
		tags.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_delete));
		assertEquals("[work]", rows(list).toString());
	}

	@Test
	public void aTasksNotesAreEditedByVoiceAndWithAContactsDetails() throws Exception {
		ProjectEditTest.speechRecogniser();
		ContactsStub contacts = contacts();
		long ann = contacts.addContact("Ann Lee");
		contacts.addPhone(ann, "555 0101");
		contacts.addEmail(ann, "ann@home.example");
		Task task = new Task();
		task.setSubject("Call Ann");
		task.setDue(new java.util.Date());
		task.setNotes("old note");
		int id = save(task);

		Activity main = Start.launch();
		longPress(main, "Call Ann");
		action(main, R.id.menu_editnote);
		Notes notes = follow(main, Notes.class);
		EditText text = (EditText) notes.findViewById(R.id.notes);
		assertEquals("old note", text.getText().toString());
		notes.findViewById(R.id.mic).performClick();
		ProjectEditTest.say(notes, "bring the contract");
		// The spoken phrase replaced "old note" rather than being added to it.
		assertEquals("bring the contract", text.getText().toString());
		// Moves the caret to the end, so the contact detail is inserted after the typed newline.
		text.setSelection(text.length());
		text.append("\n");
		notes.findViewById(R.id.contact).performClick();
		pickContact(notes, ann);
		// The dialog offers the contact's name, then the phone, then the e-mail.
		assertEquals("[Ann Lee, 555 0101, ann@home.example]", rows(dialog().getListView()).toString());
		tap(dialog().getListView(), "555 0101");
		press("Save");
		notes.findViewById(R.id.btnOK).performClick();
		back(main, notes);
		// The chosen detail is inserted at the caret with a trailing newline, which gives "555
		// 0101\n" after the spoken line.
		assertEquals("bring the contract\n555 0101\n", storedOne("select notes from tasks where id=" + id).get("notes"));
	}
}
