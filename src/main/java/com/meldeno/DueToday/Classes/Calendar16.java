package com.meldeno.DueToday.Classes;

import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public class Calendar16 implements ICalendar {
	
	private Context _context;
	
	public static final String[] PROJECTION = {
		"_id",		// 0
		"displayName"	// 1
	};
	
	/**
	 * Keeps only calendars with access level 500 or more that sync events.
	 */
	public static final String WHERE = "access_level>=500 AND sync_events=1";
	public static final String ORDER = "displayName ASC";
	
	public Calendar16 (Context cxt) {
		_context = cxt;
	}
	
	@Override
	public void queryCalendars(AsyncQueryHandler queryHandler) {
		// Token 9 and a null cookie are passed, but Calendar's QueryHandler reads only the cursor.
		queryHandler.startQuery(9, null, Uri.parse("content://calendar/calendars"), PROJECTION, WHERE, null, ORDER);
	}

	@Override
	public int createAppointment(ContentValues initialSettings) {
		Uri uri = Uri.parse("content://calendar/events");
		
		Uri insertedUri = _context.getContentResolver().insert(uri, initialSettings);
		
		// The new event's id is parsed from the returned URI's last segment and narrowed to int;
		// -1 means the insert returned no URI.
		return (insertedUri == null ? -1 : (int) ContentUris.parseId(insertedUri));
	}
	
	public boolean updateAppointment(int eventId, ContentValues settings) {
		Uri uri = Uri.parse("content://calendar/events");
		Uri update = ContentUris.withAppendedId(uri, eventId);
		
		return (_context.getContentResolver().update(update, settings, null, null) > 0);
	}

}
