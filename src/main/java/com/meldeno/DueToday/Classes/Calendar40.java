/*
 * Lists calendars and writes events through CalendarContract. Before every insert and update,
 * remapValues rebuilds the caller's ContentValues, which are keyed by the Calendar constants, into
 * CalendarContract column names.
 */
package com.meldeno.DueToday.Classes;

import android.annotation.SuppressLint;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;

@SuppressLint("NewApi")
public class Calendar40 implements ICalendar {

	private Context _context;
	
	public static final String[] PROJECTION = {
		CalendarContract.Calendars._ID,			// 0
		CalendarContract.Calendars.CALENDAR_DISPLAY_NAME	// 1
	};
	
	/**
	 * Only an access level of 500 or above is required; unlike the other two implementations there
	 * is no sync filter and no sort order.
	 */
	public static final String WHERE =  String.format("%s>=500", CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL);
		
	public Calendar40 (Context cxt) {
		_context = cxt;
	}
	
	@Override
	public void queryCalendars(AsyncQueryHandler queryHandler) {
		// Token 0 and a null cookie are passed; Calendar's QueryHandler reads only the cursor.
		queryHandler.startQuery(0, null, CalendarContract.Calendars.CONTENT_URI, PROJECTION, WHERE, null, null);
	}

	@Override
	public int createAppointment(ContentValues initialSettings) {
		Uri uri = _context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, remapValues(initialSettings));
		
		// Returns -1 when the insert returns no URI, otherwise the id parsed from the URI's last
		// segment, cast to int.
		return (uri == null ? -1 : (int) ContentUris.parseId(uri));
	}
	
	public boolean updateAppointment(int eventId, ContentValues settings) {
		Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
		
		// The remapped values are applied to the single event URI; the result is true if one or
		// more rows changed.
		return (_context.getContentResolver().update(uri, remapValues(settings), null, null) > 0);
	}
	
	// Copies only the event columns the provider accepts; other keys are dropped
	private ContentValues remapValues(ContentValues values) {
		ContentValues vals = new ContentValues();
		// Each key is copied only when present, so an update leaves absent columns untouched;
		// ALLDAY, CALENDARID and HASALARM are read as Integer, dates as Long, and the rest as
		// String.
		if (values.containsKey(Calendar.ALLDAY))
			vals.put(CalendarContract.Events.ALL_DAY, values.getAsInteger(Calendar.ALLDAY));
		
		if (values.containsKey(Calendar.CALENDARID))
			vals.put(CalendarContract.Events.CALENDAR_ID, values.getAsInteger(Calendar.CALENDARID));
		
		if (values.containsKey(Calendar.DESCRIPTION))
			vals.put(CalendarContract.Events.DESCRIPTION, values.getAsString(Calendar.DESCRIPTION));
		
		if (values.containsKey(Calendar.ENDDATE))
			vals.put(CalendarContract.Events.DTEND, values.getAsLong(Calendar.ENDDATE));
		
		if (values.containsKey(Calendar.HASALARM))
			vals.put(CalendarContract.Events.HAS_ALARM, values.getAsInteger(Calendar.HASALARM));
		
		if (values.containsKey(Calendar.LOCATION))
			vals.put(CalendarContract.Events.EVENT_LOCATION, values.getAsString(Calendar.LOCATION));
		
		if (values.containsKey(Calendar.STARTDATE))
			vals.put(CalendarContract.Events.DTSTART, values.getAsLong(Calendar.STARTDATE));
		
		if (values.containsKey(Calendar.TIMEZONE))
			vals.put(CalendarContract.Events.EVENT_TIMEZONE, values.getAsString(Calendar.TIMEZONE));
		
		if (values.containsKey(Calendar.TITLE))
			vals.put(CalendarContract.Events.TITLE, values.getAsString(Calendar.TITLE));
		
		return vals;
	}

}
