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

import com.meldeno.DueToday.Activities.PersonEdit;
import com.meldeno.DueToday.DataTypes.DataStorage;
import com.meldeno.DueToday.DataTypes.Person;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import stubs.ContactsStub;

@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

	@Before
	public void setUp() throws Exception {
		freshPreferences();
	}

	private static int save(DataStorage item) {
		Database db = new Database(RuntimeEnvironment.getApplication());
		int id = db.save(item);
		db.close();
		return id;
	}

	private static ContactsStub contacts() {
		return Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
	}

	/** The host's contacts app answers the picker with the chosen contact. */
	private static void pickContact(Activity activity, long contact) {
		Intent asked = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, asked.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, asked.getData());
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact)));
		idle();
	}

	@Test
	public void aTeamMemberIsAddedFromAContact() throws Exception {
		ContactsStub contacts = contacts();
		long ann = contacts.addContact("Ann Lee");
		contacts.addEmail(ann, "ann@home.example");
		contacts.addEmail(ann, "ann@work.example");

		Activity main = Start.launch();
		assertEquals(0, openList(main, "Team").size());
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
		Person person = new Person();
		person.setName("Ann Lee");
		int id = save(person);

		// the main screen's edit of a team member
		PersonEdit edit = Robolectric.buildActivity(PersonEdit.class, new Intent(RuntimeEnvironment.getApplication(), PersonEdit.class).putExtra("id", id)).setup().get();
		BitmapDrawable photo = (BitmapDrawable) ((ImageView) edit.findViewById(R.id.photo)).getDrawable();
		assertEquals(8, photo.getBitmap().getWidth()); // not the "no photo" picture
	}
}
