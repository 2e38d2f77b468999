package com.meldeno.DueToday;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;

/**
 * Share information
 */
public class Sharing {
	
	/**
	 * The activity requesting sharing
	 */
	private Activity activity;
	
	/**
	 * The intent to start
	 */
	private Intent intent;
	
	/**
	 * Initiate the sharing object with activity cxt
	 * @param cxt the activity to link (i.e. cxt)
	 */
	public Sharing(Activity cxt) {
		// Sets no type or extras. setText or setHTML supplies them.
		activity = cxt;
		intent = new Intent(Intent.ACTION_SEND);
	}
	
	/**
	 * Initiate the sharing object with a given text subject and text 
	 * body of the message
	 * @param cxt the activity
	 * @param subject the subject text
	 * @param text the body
	 */
	public Sharing(Activity cxt, String subject, String text) {
		activity = cxt;
		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	}
	
	/**
	 * Initiate the sharing object with a subject text subject and HTML body
	 * @param cxt the activity
	 * @param subject the subject text
	 * @param html the body, coded in HTML
	 */
	public Sharing(Activity cxt, String subject, Spanned html) {
		activity = cxt;
		intent = new Intent(Intent.ACTION_SEND);
		// The Spanned goes in as a CharSequence extra, so its styling spans travel with it.
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_TEXT, html);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	}
	
	/**
	 * Set the text of the shared post
	 * @param subject the text subject
	 * @param text the text to send
	 */
	public void setText(String subject, String text) {
		// Type and extras on the same intent are overwritten, so the last setText or setHTML call
		// wins.
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	}
	
	/**
	 * Set the text of the shared post
	 * @param subject the text subject
	 * @param html the HTML to send
	 */
	public void setHTML(String subject, Spanned html) {
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_TEXT, html);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	}
	
	/**
	 * Send the message. The method by which the message is sent is chosen by the user at run time.
	 * @param title the title of the chooser dialog. It can be blank
	 */
	public void send(String title) {
		// createChooser always shows the picker instead of a default app. The title may be empty.
		activity.startActivity(Intent.createChooser(intent, title));
	}
	
	/**
	 * Send the message. The method by which the message is sent is chosen by the user at run time.
	 * @param resId the resource id of the chooser dialog title
	 */
	public void send(int resId) {
		activity.startActivity(Intent.createChooser(intent, activity.getString(resId)));
	}

	/**
	 * Send the message. The method by which the message is sent is chosen by the user at run time.
	 * This method will include the destination addresses
	 * @param addresses an array of emails to send to
	 * @param title the title of the chooser dialog. It can be blank
	 */
	public void sendTo(String title, String[] addresses) {
		// The addresses stay on the intent, so later sends from this object keep them.
		intent.putExtra(Intent.EXTRA_EMAIL, addresses);
		send(title);
	}
	
	/**
	 * Send the message. The method by which the message is sent is chosen by the user at run time.
	 * This method will include the destination addresses
	 * @param addresses an array of emails to send to
	 * @param resId the resource id of the chooser dialog title
	 */
	public void sendTo(int resId, String[] addresses) {
		intent.putExtra(Intent.EXTRA_EMAIL, addresses);
		send(resId);
	}
}
