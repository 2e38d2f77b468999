// A stand-in for Android's contacts provider (ContactsContract): contacts, their emails, phones, postal addresses and photos kept in memory.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers queries on Contacts.CONTENT_URI (_id, display_name), on a contact's photo
 * (contacts/<id>/photo: data15), on the Email, Phone and StructuredPostal kinds (contact_id,
 * data1) and on Data.CONTENT_URI (_id, contact_id, data1, where each contact's name is a data row
 * of its own as on a device). Data rows are numbered on their own, so a data row's _id is not its
 * contact's id. A selection of the form "column=?" keeps the rows whose column equals the
 * argument. Register it with
 * {@code Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY)}.
 */
public class ContactsStub extends ContentProvider {

	private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
	private static final String EMAIL = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
	private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
	private static final String POSTAL = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;

	private final List<Object[]> _contacts = new ArrayList<Object[]>();
	/** Data rows: _id, contact_id, mimetype, data1. */
	private final List<Object[]> _data = new ArrayList<Object[]>();
	private final Map<Long, byte[]> _photos = new HashMap<Long, byte[]>();

	/** Adds a contact with its postal addresses and returns its id. */
	public synchronized long addContact(String name, String... addresses) {
		long id = _contacts.size() + 1;
		_contacts.add(new Object[] { id, name });
		addData(id, NAME, name);
		for (String address : addresses)
			addData(id, POSTAL, address);
		return id;
	}

	public synchronized void addEmail(long contact, String email) {
		addData(contact, EMAIL, email);
	}

	public synchronized void addPhone(long contact, String phone) {
		addData(contact, PHONE, phone);
	}

	/** The contact's photo as encoded image bytes (PNG or JPEG). */
	public synchronized void setPhoto(long contact, byte[] image) {
		_photos.put(contact, image);
	}

	private void addData(long contact, String kind, String value) {
		_data.add(new Object[] { (long) _data.size() + 1, contact, kind, value });
	}

	private List<Object[]> data(String kind) {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Object[] row : _data)
			if (row[2].equals(kind))
				rows.add(new Object[] { row[1], row[3] });
		return rows;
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
			rows = data(POSTAL);
		} else if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
			columns = new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID, "data1" };
			rows = data(EMAIL);
		} else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
			columns = new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, "data1" };
			rows = data(PHONE);
		} else if (uri.equals(ContactsContract.Data.CONTENT_URI)) {
			columns = new String[] { ContactsContract.Data._ID, ContactsContract.Data.CONTACT_ID, "data1" };
			rows = new ArrayList<Object[]>();
			for (Object[] row : _data)
				rows.add(new Object[] { row[0], row[1], row[3] });
		} else if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
			columns = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };
			rows = _contacts;
		} else if (uri.getPathSegments().size() == 3 && uri.getPathSegments().get(0).equals("contacts")
				&& uri.getLastPathSegment().equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
			MatrixCursor photo = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO });
			byte[] image = _photos.get(Long.parseLong(uri.getPathSegments().get(1)));
			if (image != null)
				photo.addRow(new Object[] { image });
			return photo;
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
		return project(cursor, columns, projection);
	}

	/** Keeps the asked columns, in the asked order, when a projection is given. */
	private static Cursor project(MatrixCursor all, String[] columns, String[] projection) {
		if (projection == null)
			return all;
		MatrixCursor cursor = new MatrixCursor(projection);
		while (all.moveToNext()) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				int index = java.util.Arrays.asList(columns).indexOf(projection[i]);
				row[i] = index == -1 ? null : (all.getType(index) == Cursor.FIELD_TYPE_INTEGER ? (Object) all.getLong(index) : all.getString(index));
			}
			cursor.addRow(row);
		}
		all.close();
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
