/*
 * Picks one calendar implementation by OS code at construction and forwards calendar listing,
 * event insertion and event update to it. Listing is asynchronous: queryCalendars wraps the
 * caller's listener in a QueryHandler, the implementation starts the query on that handler, and
 * onQueryComplete turns the cursor rows into a Calendars array for the listener. Insert and update
 * run synchronously on the calling thread.
 */
package com.meldeno.DueToday.Classes;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.meldeno.DueToday.DueTodayApp;

public class Calendar {
	
	private ICalendar _iCal;
	private Context _cxt;
	
	/**
	 * Event keys that callers put into ContentValues; Calendar40 translates them, while Calendar16
	 * and Calendar22 pass the values to the provider unchanged.
	 */
	public static final String CALENDARID = "calendar_id";
	public static final String ALLDAY = "allDay";
	public static final String DESCRIPTION = "description";
	public static final String TIMEZONE = "eventTimezone";
	public static final String STARTDATE = "dtstart";
	public static final String ENDDATE = "dtend";
	public static final String TITLE = "title";
	public static final String LOCATION = "eventLocation";
	public static final String HASALARM = "hasAlarm";
	public static final String TRANSPARENCY = "transparency";
	public static final String VISIBILITY = "visibility";
	
	/**
	 * OS code 14 or above uses Calendar40, 8 to 13 uses Calendar22, and anything lower uses
	 * Calendar16.
	 */
	public Calendar (Context cxt) {
		if (DueTodayApp.getOSCode() >= 14)
			_iCal = new Calendar40(cxt);
		else if (DueTodayApp.getOSCode() >= 8)
			_iCal = new Calendar22(cxt);
		else
			_iCal = new Calendar16(cxt);
		
		_cxt = cxt;
	}
	
	public void queryCalendars(CalendarListener listener) {
		QueryHandler queryHandler = new QueryHandler(_cxt.getContentResolver(), listener);
		_iCal.queryCalendars(queryHandler);
	}
	
	public int createAppointment(ContentValues initialSettings) {
		return _iCal.createAppointment(initialSettings);
	}
	
	public boolean updateAppointment(int eventId, ContentValues settings) {
		return _iCal.updateAppointment(eventId, settings);
	}
	
	private class QueryHandler extends AsyncQueryHandler {
		private CalendarListener _listener;
		public QueryHandler(ContentResolver cr, CalendarListener listener) {
			super(cr);
			_listener = listener;
		}

		@Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
			// A null cursor ends here, so the listener is never called.
			if (c == null)
				return;
			
			int numCalendars = c.getCount();
			Calendar.Calendars calendars[] = new Calendar.Calendars[numCalendars];
			
			for(int i = 0; i< numCalendars; i++) {       
				c.moveToPosition(i);  
				calendars[i] = new Calendar.Calendars();
				// Columns 0 and 1 follow the id-then-name order of each implementation's
				// PROJECTION.
				calendars[i].id = c.getInt(0);
				calendars[i].name = c.getString(1);
			}
			c.close();
			
			if (_listener != null)
				_listener.onGetCalendars(calendars);
		}
	}
	
	public class Calendars {
		public int id;
		public String name;
	}
	
	public static abstract class CalendarListener {
		public abstract void onGetCalendars(Calendars calendars[]);
	}
}
