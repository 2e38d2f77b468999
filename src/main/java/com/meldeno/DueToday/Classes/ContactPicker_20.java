/*
 * Looks up contact data through ContactsContract: a pick intent on Contacts, then queries filtered
 * by contact id for the display name, emails, phones, postal addresses and photo, plus a reverse
 * lookup from a name to an id. Each query opens a cursor, copies out values and closes it. A null
 * or empty cursor yields an empty string, an empty list, a null photo or 0.
 */
package com.meldeno.DueToday.Classes;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class ContactPicker_20 implements IContactPicker {
	private Activity _activity;
	
	public ContactPicker_20(Activity activity) {
		_activity = activity;
	}
	
	@Override
	public void showPicker(int requestCode) {
		// Picking from Contacts.CONTENT_URI returns the chosen contact's URI to onActivityResult
		// with requestCode.
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        
		_activity.startActivityForResult(intent, requestCode);
	}
	
	public String getDisplayName(String id) {
		String displayName = "";
		// A selection on _ID returns at most one contact, and the one-column projection lets the
		// name be read at index 0.
		Cursor cursor = _activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] {ContactsContract.Contacts.DISPLAY_NAME}, ContactsContract.Contacts._ID + "=?", new String[] {id}, null);
    	if(cursor != null) {     	
    		if (cursor.getCount() > 0) {
    			cursor.moveToFirst();
	        	
	    	    displayName = cursor.getString(0);
    		}            
    		cursor.close();
    	}
    	
    	return displayName;
	}

	public ArrayList<String> getEmails(String id) {
		ArrayList<String> emailAddresses = new ArrayList<String>();
		// Returns the contact's Email rows, where data1 is the column that holds the address.
		Cursor cursor = _activity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[] {id}, null);
		if(cursor != null){
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {       	
					int email_column = cursor.getColumnIndex("data1");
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
		// Returns the contact's Phone rows, read the same way; in Phone rows data1 is the number.
		Cursor cursor = _activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] {id}, null);
		
		if(cursor != null){
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {       	
					int number_column = cursor.getColumnIndex("data1");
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
		// For StructuredPostal rows data1 is the formatted address, so each entry is one whole
		// address string.
		Cursor cursor = _activity.getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=?", new String[] {id}, null);
		if(cursor != null){
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {       	
					int address_column = cursor.getColumnIndex("data1");
					String address = cursor.getString(address_column);
					addresses.add(address);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		return addresses;
	}
	
	public Bitmap getPhoto(String contactId) {
		Bitmap photo = null;
		// contactId must parse as a long; a non-numeric id throws NumberFormatException here
		// before any query runs.
		Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
	    // The photo subdirectory of the contact URI yields that contact's photo row, if there is
	    // one.
	    Uri imageUri = Uri.withAppendedPath(photoUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	    Cursor cursor = _activity.getContentResolver().query(imageUri,
	            new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);

	    if (cursor != null) {
	        if (cursor.moveToFirst()) {
	            // Only the first row's blob is decoded; BitmapFactory returns null if the bytes
	            // are not an image.
	            byte[] data = cursor.getBlob(0);
	            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
	            if (inputStream != null) {
	                photo = BitmapFactory.decodeStream(inputStream);
	            }
	        }
	        cursor.close();
	    }
	    // null when the contact has no photo row.
	    return photo;
	}

	public long getIdByDisplayName(String displayName) {
		long id = 0;
		// Matches data1 across every Data row kind. Returns the contact id of the first matching
		// Data row, or 0 if none matches.
		Cursor cursor = _activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data.CONTACT_ID}, "data1=?", new String[] {displayName}, null);
		if(cursor != null){
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Column 0 is CONTACT_ID, the only projected column.
				id = cursor.getLong(0);
			}
			cursor.close();
		}
		
		return id;
	}

}
