/*
 * Implements IContactPicker over the legacy People and ContactMethods providers. showPicker opens
 * the system picker, and the lookups query by contact id. A lookup that matches nothing returns ""
 * or an empty list.
 */
package com.meldeno.Classes;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.People;

import java.util.ArrayList;

public class ContactPicker_15 implements IContactPicker
{
	private Activity _activity;
	
	public ContactPicker_15(Activity activity)
	{
		_activity = activity;
	}
	
	public void showPicker(int requestCode)
	{
		// The picked contact comes back to the activity's onActivityResult under the caller's
		// requestCode.
		Intent intent = new Intent(Intent.ACTION_PICK, People.CONTENT_URI);

		_activity.startActivityForResult(intent, requestCode);
	}
	
	public String getDisplayName(String contactId)
	{
		String result = "";

		// Fetches every person and scans them in order, comparing _ID as a string with contactId;
		// the first match wins.
		Cursor c = _activity.getContentResolver().query(People.CONTENT_URI, null, null, null, null);

		if (c != null)
		{
			if (c.getCount() > 0)
			{
				c.moveToFirst();

				do 
				{
					if (c.getString(c.getColumnIndex(People._ID)).compareTo(contactId) == 0)
					{
						result = c.getString(c.getColumnIndex(People.DISPLAY_NAME));

						break;
					}
				} while (c.moveToNext());
			}

			c.close();
		}

		return result;
	}
	
	public ArrayList<String> getEmails(String contactId)
	{
		ArrayList<String> emails = new ArrayList<String>();

		// Binds contactId as a selection argument on PERSON_ID; each returned row's DATA column
		// holds one address.
		Cursor c = _activity.getContentResolver().query(ContactMethods.CONTENT_EMAIL_URI, null, ContactMethods.PERSON_ID + "=?", new String [] {contactId}, null);
		
		if (c != null)
		{
			if (c.getCount() > 0)
			{
				c.moveToFirst();

				do
				{
					emails.add(c.getString(c.getColumnIndex(ContactMethods.DATA)));
				} while (c.moveToNext());
			}

			c.close();
		}
		
		return emails;
	}
}
