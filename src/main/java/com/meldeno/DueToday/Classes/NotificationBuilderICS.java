/*
 * Passes most settings straight into a platform Notification.Builder. The no-clear flag and the
 * default-sound request are kept in fields, because they are written into the built Notification's
 * flags and defaults after it is created. NotificationBuilderJB inherits the protected fields and
 * reads _builder, _noClear and _sound in its own build.
 */
package com.meldeno.DueToday.Classes;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;

@TargetApi(11)
public class NotificationBuilderICS implements INotificationBuilder
{
	protected boolean _noClear = false;
	protected Notification.Builder _builder;
	protected String _title;
	protected boolean _sound;
	
	public NotificationBuilderICS(Context context)
	{
		_builder = new Notification.Builder(context);
		// Starts with no platform defaults; a later setDefaults replaces this value rather than
		// adding to it.
		_builder.setDefaults(0);
		_sound = false;
	}
	
	public void setTickerText(String ticker)
	{
		_builder.setTicker(ticker);
	}
	
	public void setContentTitle(String title)
	{
		_builder.setContentTitle(title);
		_title = title;
	}
	
	public void setContentText(String text)
	{
		_builder.setContentText(text);
	}
	
	public void setSmallIcon(int resID)
	{
		_builder.setSmallIcon(resID);
	}
	
	public void setLargeIcon(Bitmap icon)
	{
		_builder.setLargeIcon(icon);
	}
	
	public void setBigText(String text)
	{
	}
	
	public void setInbox(ArrayList<String> strings)
	{
	}
	
	public void setBigPicture(Bitmap picture)
	{
	}
	
	public void addAction(int icon, CharSequence title, PendingIntent intent)
	{
	}
	
	public void setLights(int color, int lightsOn, int lightsOff)
	{
		_builder.setLights(color, lightsOn, lightsOff);
	}
	
	public void setAutoCancel(boolean autoCancel)
	{
		_builder.setAutoCancel(autoCancel);
	}
	
	public void setNoClear(boolean noClear)
	{
		_noClear = noClear;
	}
	
	public void setVibrate(long[] pattern)
	{
		// A null pattern is ignored, so an earlier vibration pattern stays in effect.
		if (pattern != null)
			_builder.setVibrate(pattern);
	}
	
	public void setDefaults(int defaults)
	{
		_builder.setDefaults(defaults);
	}
	
	public void setSound(Uri uri)
	{
		_builder.setSound(uri);
		// An explicit URI cancels an earlier useDefaultSound.
		_sound = false;
	}
	
	public void setCount(int count)
	{
		_builder.setNumber(count);
	}
	
	public void useDefaultSound()
	{
		_sound = true;
	}

	public Notification build(PendingIntent intent)
	{
		@SuppressWarnings("deprecation")
		Notification notify = _builder.
	    		setContentIntent(intent).
	        	setWhen(System.currentTimeMillis()).
				getNotification();

        // Applied after building, so no-clear is ORed into whatever flags the builder produced.
        if (_noClear)
  			notify.flags |= Notification.FLAG_NO_CLEAR;
  		
  		// ORed in, so the default sound adds to any defaults given through setDefaults.
  		if (_sound)
  			notify.defaults |= Notification.DEFAULT_SOUND;

		return notify;
	}
}
