/*
 * Lets an activity pick a contact and read its display name and e-mail addresses by contact id.
 * The constructor chooses ContactPicker_20 or ContactPicker_15 once, and every later call goes to
 * that implementation.
 */
package com.meldeno.Classes;

import android.app.Activity;
import android.os.Build;

import java.util.ArrayList;

public class ContactPicker
{
	private Activity _activity;
	private IContactPicker _picker;
	
	public ContactPicker(Activity activity)
	{
		_activity = activity;
		// Build.VERSION.SDK holds the API level as a string, so level 5 and above gets
		// ContactPicker_20 and level 4 and below gets ContactPicker_15.
		if (Integer.parseInt(Build.VERSION.SDK) > 4)
			_picker = new ContactPicker_20(_activity);
		else
			_picker = new ContactPicker_15(_activity);
	}

	public void chooseContact(int requestCode)
	{
		_picker.showPicker(requestCode);
	}

	public String getDisplayName(String contactId)
	{
		return _picker.getDisplayName(contactId);
	}

	public ArrayList<String> getEmails(String contactId)
	{
		return _picker.getEmails(contactId);
	}
}
