/*
 * Builds one ACTION_SEND intent and launches it through the system chooser. The constructors and
 * setters put the MIME type, text and subject, and each put replaces the earlier value. sendTo
 * adds EXTRA_EMAIL before sending, and those addresses stay on the intent for later sends from the
 * same object.
 */
package com.meldeno.DueToday.Classes;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;

public class Sharing
{
	private Activity activity;
	private Intent intent;

	/**
	 * Leaves the type, text and subject unset until setText or setHTML is called.
	 */
	public Sharing(Activity context)
	{
		activity = context;
		intent = new Intent(Intent.ACTION_SEND);
	}

	public Sharing(Activity context, String subject, String text)
	{
		activity = context;
		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	}

	public Sharing(Activity context, String subject, Spanned html)
	{
		activity = context;
		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		// The Spanned goes in as a CharSequence extra, so its styling spans travel with it.
		intent.putExtra(Intent.EXTRA_TEXT, html);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	}

	public void setText(String subject, String text)
	{
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	}

	public void setHTML(String subject, Spanned html)
	{
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_TEXT, html);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	}

	public void send(String title)
	{
		activity.startActivity(Intent.createChooser(intent, title));
	}

	public void send(int titleResource)
	{
		// Same as send(String), with the chooser title read from a string resource.
		activity.startActivity(Intent.createChooser(intent, activity.getString(titleResource)));
	}

	public void sendTo(String title, String[] addresses)
	{
		intent.putExtra(Intent.EXTRA_EMAIL, addresses);
		send(title);
	}

	public void sendTo(int titleResource, String[] addresses)
	{
		intent.putExtra(Intent.EXTRA_EMAIL, addresses);
		send(titleResource);
	}
}
