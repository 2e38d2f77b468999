/*
 * Does the same calendar and event operations as Calendar16, but against the com.android.calendar
 * provider authority.
 */
package com.meldeno.DueToday.Classes;

import android.annotation.SuppressLint;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

@SuppressLint("InlinedApi")
public class Calendar22 implements ICalendar {

	private Context _context;
	
	public static final String[] PROJECTION = {
		"_id",		// 0
		"displayName"	// 1
	};
	
	public static final String WHERE = "access_level>=500 AND sync_events=1";
	public static final String ORDER = "displayName ASC";
	
	public Calendar22 (Context cxt) {
		_context = cxt;
	}
	
	@Override
	public void queryCalendars(AsyncQueryHandler queryHandler) {
		// The query is filtered by WHERE and sorted by display name, and the cursor reaches
		// Calendar's QueryHandler.onQueryComplete.
		queryHandler.startQuery(9, null, Uri.parse("content://com.android.calendar/calendars"), PROJECTION, WHERE, null, ORDER);
	}

	@Override
	public int createAppointment(ContentValues initialSettings) {
		Uri uri = Uri.parse("content://com.android.calendar/events");
		
		Uri insertedUri = _context.getContentResolver().insert(uri, initialSettings);
		
		// Returns -1 when insert yields no URI, otherwise the id from its last path segment cast
		// to int.
		return (insertedUri == null ? -1 : (int) ContentUris.parseId(insertedUri));
	}
	
	public boolean updateAppointment(int eventId, ContentValues settings) {
		Uri uri = Uri.parse("content://com.android.calendar/events");
		// The event id is appended as a path segment, so the update targets that single row.
		Uri update = ContentUris.withAppendedId(uri, eventId);
		
		// True only if the provider reports at least one changed row.
		return (_context.getContentResolver().update(update, settings, null, null) > 0);
	}

}
