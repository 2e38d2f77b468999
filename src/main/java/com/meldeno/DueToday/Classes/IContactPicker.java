/*
 * Contact access contract: showPicker takes a request code, and the getters fetch one contact's
 * name, emails, addresses, phones and photo by string id, while name lookup yields a long id.
 */
package com.meldeno.DueToday.Classes;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface IContactPicker {
	public void showPicker(int REQUEST_CODE);
	
	public long getIdByDisplayName(String displayName);
	public String getDisplayName(String id);
	
	public ArrayList<String> getEmails(String id);
	public ArrayList<String> getAddresses(String id);
	public ArrayList<String> getPhones(String id);
	
	public Bitmap getPhoto(String id);
}
