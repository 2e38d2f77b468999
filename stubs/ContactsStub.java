// A stand-in for Android's contacts provider (ContactsContract): contacts and their postal addresses kept in memory.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers queries on Contacts.CONTENT_URI (_id, display_name) and StructuredPostal.CONTENT_URI
 * (contact_id, data1 holding the formatted address). A selection of the form "column=?" keeps the
 * rows whose column equals the argument. Register it with
 * {@code Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY)}.
 */
public class ContactsStub extends ContentProvider {

	private final List<Object[]> _contacts = new ArrayList<Object[]>();
	private final List<Object[]> _postals = new ArrayList<Object[]>();

	/** Adds a contact with its postal addresses and returns its id. */
	public synchronized long addContact(String name, String... addresses) {
		long id = _contacts.size() + 1;
		_contacts.add(new Object[] { id, name });
		for (String address : addresses)
			_postals.add(new Object[] { id, address });
		return id;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		String[] columns;
		List<Object[]> rows;
		if (uri.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI)) {
			columns = new String[] { ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID, "data1" };
			rows = _postals;
		} else if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
			columns = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };
			rows = _contacts;
		} else {
			return null;
		}

		int filter = -1;
		if (selection != null && selection.trim().endsWith("=?"))
			filter = java.util.Arrays.asList(columns).indexOf(selection.trim().replace("=?", "").trim());
		MatrixCursor cursor = new MatrixCursor(columns);
		for (Object[] row : rows)
			if (filter == -1 || String.valueOf(row[filter]).equals(args[0]))
				cursor.addRow(row);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException("read-only");
	}
}
