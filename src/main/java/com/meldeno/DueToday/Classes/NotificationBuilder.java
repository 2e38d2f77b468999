/*
 * Builds notifications through one of three INotificationBuilder implementations, picked once from
 * DueTodayApp.getOSCode(). Every setter forwards to that helper and returns this, so calls can be
 * chained, and build(intent) produces the Notification. Settings the chosen helper has no code for
 * are dropped without error. The GB helper drops the large icon, big text, inbox, picture and
 * actions. The ICS helper drops big text, inbox, picture and actions. Only the JB helper acts on
 * all of them.
 */
package com.meldeno.DueToday.Classes;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.meldeno.DueToday.DueTodayApp;

import java.util.ArrayList;

public class NotificationBuilder
{
	private INotificationBuilder _helper;
	
	public NotificationBuilder(Context context)
	{
        // Thresholds are 16 or more for JB, 11 to 15 for ICS, and GB for anything lower. For
        // example, a code of 14 picks NotificationBuilderICS.
        if (DueTodayApp.getOSCode() >= 16)
            _helper = new NotificationBuilderJB(context);
        else if (DueTodayApp.getOSCode() >= 11)
            _helper = new NotificationBuilderICS(context);
        else
            _helper = new NotificationBuilderGB(context);
	}
	
	public NotificationBuilder setTickerText(String ticker)
	{
		_helper.setTickerText(ticker);
		return this;
	}
	
	public NotificationBuilder setContentTitle(String title)
	{
		_helper.setContentTitle(title);
		return this;
	}
	
	public NotificationBuilder setContentText(String text)
	{
		_helper.setContentText(text);
		return this;
	}
	
	public NotificationBuilder setSmallIcon(int resID)
	{
		_helper.setSmallIcon(resID);
		return this;
	}
	
	public NotificationBuilder setLargeIcon(Bitmap icon)
	{
		_helper.setLargeIcon(icon);
		return this;
	}
	
	public NotificationBuilder setBigText(String text)
	{
		_helper.setBigText(text);
		return this;
	}
	
	public NotificationBuilder setInbox(ArrayList<String> strings)
	{
		_helper.setInbox(strings);
		return this;
	}
	
	public NotificationBuilder setBigPicture(Bitmap picture)
	{
		_helper.setBigPicture(picture);
		return this;
	}
	
	public NotificationBuilder addAction(int icon, CharSequence title, PendingIntent intent)
	{
		_helper.addAction(icon, title, intent);
		return this;
	}
	
	public NotificationBuilder setLights(int color, int lightsOn, int lightsOff)
	{
		_helper.setLights(color, lightsOn, lightsOff);
		return this;
	}
	
	public NotificationBuilder setAutoCancel(boolean autoCancel)
	{
		_helper.setAutoCancel(autoCancel);
		return this;
	}
	
	public NotificationBuilder setVibrate(long[] pattern)
	{
		_helper.setVibrate(pattern);
		return this;
	}
	
	public NotificationBuilder setDefaults(int defaults)
	{
		_helper.setDefaults(defaults);
		return this;
	}
	
	public NotificationBuilder setNoClear(boolean noClear)
	{
		_helper.setNoClear(noClear);
		return this;
	}
	
	/**
	 * In the GB and ICS helpers, setSound clears an earlier useDefaultSound, but useDefaultSound
	 * after setSound keeps the URI and also adds the default sound.
	 */
	public NotificationBuilder setSound(Uri uri)
	{
		_helper.setSound(uri);
		return this;
	}
	
	public NotificationBuilder setCount(int count)
	{
		_helper.setCount(count);
		return this;
	}
	
	public NotificationBuilder useDefaultSound()
	{
		_helper.useDefaultSound();
		return this;
	}
	
	public Notification build(PendingIntent intent)
	{
		// Each helper uses intent as the notification's content intent and stamps the current time
		// at this call.
		return _helper.build(intent);
	}
}
