/*
 * Calendar access contract: calendars are queried through an AsyncQueryHandler, appointments are
 * created from ContentValues, and an appointment is updated by its int id.
 */
package com.meldeno.DueToday.Classes;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;

public interface ICalendar {
	void queryCalendars(AsyncQueryHandler query);
	int createAppointment(ContentValues values);
	boolean updateAppointment(int id, ContentValues values);
}
