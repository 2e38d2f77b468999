/*
 * Chooses a contacts implementation by OS code once, at construction, and forwards the pick
 * request and every contact lookup to it unchanged.
 */
package com.meldeno.DueToday.Classes;

import android.app.Activity;
import android.graphics.Bitmap;

import com.meldeno.DueToday.DueTodayApp;

import java.util.ArrayList;

public class ContactPicker {
	
	private Activity _activity;
	private IContactPicker _picker;
	
	public ContactPicker(Activity activity) {
		_activity = activity;
		// OS code above 4 uses ContactPicker_20, otherwise ContactPicker_15.
		if (DueTodayApp.getOSCode() > 4)
			_picker = new ContactPicker_20(_activity);
		else
			_picker = new ContactPicker_15(_activity);
	}
	
	/**
	 * The chosen contact comes back through the activity's onActivityResult with this requestCode.
	 */
	public void chooseContact(int requestCode) {
		_picker.showPicker(requestCode);
	}
	
	public String getDisplayName(String id) {
		return _picker.getDisplayName(id);
	}
	
	public ArrayList<String> getEmails(String id) {
		return _picker.getEmails(id);
	}
	
	public ArrayList<String> getPhones(String id) {
		return _picker.getPhones(id);
	}
	
	public ArrayList<String> getAddresses(String id) {
		return _picker.getAddresses(id);
	}
	
	public Bitmap getPhoto(String id) {
		return _picker.getPhoto(id);
	}
	
	public long getIdByDisplayName(String name) {
		return _picker.getIdByDisplayName(name);
	}
}
