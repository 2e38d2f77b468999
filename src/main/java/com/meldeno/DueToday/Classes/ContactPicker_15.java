/*
 * Looks up contact data through the older android.provider.Contacts API: a pick intent on People,
 * then per-person queries for display name, emails, phones and postal addresses, each of which
 * opens a cursor, collects values and closes it. The string and list lookups return an empty
 * string or empty list when the cursor is null or has no rows, getIdByDisplayName returns 0, and
 * getPhoto always returns null here.
 */
package com.meldeno.DueToday.Classes;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.Contacts;

import java.util.ArrayList;

public class ContactPicker_15 implements IContactPicker {
	private Activity _activity;
	
	public ContactPicker_15(Activity activity) {
		_activity = activity;
	}
	
	@Override
	public void showPicker(int requestCode) {
		// ACTION_PICK on People.CONTENT_URI lets the user choose one person, and the result goes
		// to the activity's onActivityResult under requestCode.
		Intent intent = new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
        
        _activity.startActivityForResult(intent, requestCode);
	}
	
	public String getDisplayName(String id) {
		String displayName = "";
		// Queries every person with no selection and then scans the rows, comparing each _ID
		// string with id; the first exact match supplies the name.
		Cursor cursor = _activity.getContentResolver().query(Contacts.People.CONTENT_URI, null, null, null, null);
    	if(cursor != null) {     	
    		if (cursor.getCount() > 0) {
    			cursor.moveToFirst();
	        	do {       	
	        		int cid_column = cursor.getColumnIndex(Contacts.People._ID);
					String agendaDateId = cursor.getString(cid_column);
					// compareTo returns 0 only for identical strings, so an id of 07 does not
					// match 7.
					if(agendaDateId.compareTo(id) == 0) {
						int displayname_column = cursor.getColumnIndex(Contacts.People.DISPLAY_NAME);
					    displayName = cursor.getString(displayname_column);
					    break;
					}
	        	} while (cursor.moveToNext());
    		}            
    		cursor.close();
    	}
    	
    	// Empty string when no row matched or the query returned null.
    	return displayName;
	}

	public ArrayList<String> getEmails(String id) {
		ArrayList<String> emailAddresses = new ArrayList<String>();
		// The selection binds id to PERSON_ID on the email URI, so only that person's email rows
		// come back, with the address in DATA.
		Cursor cursor = _activity.getContentResolver().query(Contacts.ContactMethods.CONTENT_EMAIL_URI, null, Contacts.ContactMethods.PERSON_ID + "=?", new String[] {id}, null);
		if(cursor != null){
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {       	
					int email_column = cursor.getColumnIndex(Contacts.ContactMethods.DATA);
					String address = cursor.getString(email_column);
					emailAddresses.add(address);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		return emailAddresses;
	}
	
	public ArrayList<String> getPhones(String id) {
		ArrayList<String> phones = new ArrayList<String>();
		// Only these three columns are fetched; NUMBER is the one read below.
		String [] columns = new String [] {
			Contacts.Phones._ID,
			Contacts.Phones.NAME,
			Contacts.Phones.NUMBER
		};
		// Rows are limited to the given person, and one number is added per row in provider order.
		Cursor cursor = _activity.getContentResolver().query(Contacts.Phones.CONTENT_URI, columns, Contacts.Phones.PERSON_ID + "=?", new String[] {id}, null);
		
		if(cursor != null){
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {       	
					int number_column = cursor.getColumnIndex(Contacts.Phones.NUMBER);
					String number = cursor.getString(number_column);
					phones.add(number);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		return phones;
	}
	
	public ArrayList<String> getAddresses(String id) {
		ArrayList<String> addresses = new ArrayList<String>();
		// Filtered by person id and the postal kind, so only postal contact method rows of that
		// person are returned. getEmails instead uses the email-only URI.
		Cursor cursor = _activity.getContentResolver().query(Contacts.ContactMethods.CONTENT_URI, null, Contacts.ContactMethods.PERSON_ID + "=? AND " + Contacts.ContactMethods.KIND + "=?", new String[] {id, String.valueOf(Contacts.KIND_POSTAL)}, null);
		if(cursor != null){
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {       	
					int address_column = cursor.getColumnIndex(Contacts.ContactMethods.DATA);
					String address = cursor.getString(address_column);
					addresses.add(address);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		return addresses;
	}
	
	public Bitmap getPhoto(String contactId) {
		// Always null, so callers must handle a missing photo.
		return null;
	}

	public long getIdByDisplayName(String displayName) {
		// 0 means no match. With several matches only the first row's person id is returned.
		long id = 0;
		Cursor cursor = _activity.getContentResolver().query(Contacts.ContactMethods.CONTENT_URI, null, Contacts.ContactMethods.DISPLAY_NAME + "=?", new String[] {displayName}, null);
		if(cursor != null){
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				id = cursor.getLong(cursor.getColumnIndex(Contacts.ContactMethods.PERSON_ID));
			}
			cursor.close();
		}
		
		return id;
	}

}
