// A stand-in for Android's calendar provider (com.android.calendar) that Classes/Calendar40 calls: calendars and events kept in memory.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * content://com.android.calendar/calendars and /events: insert adds a row with a new _id and
 * returns its URI; query returns the rows matching a selection of "column>=N" or "column=N" terms
 * joined by AND; update of /events/ID changes that event and returns 1, or 0 when there is none.
 */
public class CalendarProviderStub extends ContentProvider {

	public static final String AUTHORITY = "com.android.calendar";

	private final Map<String, List<ContentValues>> tables = new LinkedHashMap<String, List<ContentValues>>();
	private long nextId = 1;

	@Override
	public boolean onCreate() {
		tables.put("calendars", new ArrayList<ContentValues>());
		tables.put("events", new ArrayList<ContentValues>());
		return true;
	}

	private List<ContentValues> table(Uri uri) {
		List<ContentValues> rows = tables.get(uri.getPathSegments().get(0));
		if (rows == null)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return rows;
	}

	private ContentValues row(Uri uri) {
		long id = ContentUris.parseId(uri);
		for (ContentValues v : table(uri))
			if (v.getAsLong("_id") == id)
				return v;
		return null;
	}

	private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*(>=|=)\\s*(-?\\d+)\\s*");

	private static boolean matches(ContentValues v, String selection) {
		if (selection == null || selection.trim().isEmpty())
			return true;
		for (String term : selection.split("(?i)\\s+AND\\s+")) {
			Matcher m = TERM.matcher(term);
			if (!m.matches())
				throw new IllegalArgumentException("Unsupported selection " + selection);
			Long value = v.getAsLong(m.group(1));
			long wanted = Long.parseLong(m.group(3));
			if (value == null || (m.group(2).equals(">=") ? value < wanted : value != wanted))
				return false;
		}
		return true;
	}

	/**
	 * Unlike the platform's calendar provider, which runs selection, selectionArgs and sortOrder
	 * as SQL, this stub ignores selectionArgs and sortOrder and accepts only integer "column=N" or
	 * "column>=N" terms joined by AND, so rows come back in insertion order.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		if (uri.getPathSegments().size() > 1) {
			ContentValues v = row(uri);
			if (v != null)
				rows.add(v);
		} else {
			for (ContentValues v : table(uri))
				if (matches(v, selection))
					rows.add(v);
		}
		if (projection == null) {
			List<String> columns = new ArrayList<String>();
			for (ContentValues v : rows)
				for (String key : v.keySet())
					if (!columns.contains(key))
						columns.add(key);
			projection = columns.toArray(new String[0]);
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues v : rows) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				values[i] = v.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		v.put("_id", nextId++);
		table(uri).add(v);
		return ContentUris.withAppendedId(uri, v.getAsLong("_id"));
	}

	/**
	 * Selection and selectionArgs are ignored here, so only the row whose _id ends the URI can
	 * change, and a URI without an id fails in ContentUris.parseId.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		ContentValues v = row(uri);
		if (v == null)
			return 0;
		v.putAll(values);
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		ContentValues v = row(uri);
		return v != null && table(uri).remove(v) ? 1 : 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
