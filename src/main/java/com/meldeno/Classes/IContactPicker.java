/*
 * Contract for contact pickers: launch a picker, then read a contact's name and e-mails by id.
 */
package com.meldeno.Classes;

import java.util.ArrayList;

public interface IContactPicker
{
	public void showPicker(int requestCode);
	
	public String getDisplayName(String contactId);
	
	public ArrayList<String> getEmails(String contactId);
}
