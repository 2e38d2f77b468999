/*
 * Collects every setting in fields and creates the Notification only in build(), using the older
 * Notification constructor and setLatestEventInfo. Defaults: opaque green light, 300 ms on and
 * 1000 ms off, auto-cancel on, no extra defaults, and no count.
 */
package com.meldeno.DueToday.Classes;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class NotificationBuilderGB implements INotificationBuilder
{
	private Context _context;
	private int _small, _ledColor, _lightsOn, _lightsOff, _defaults;
	private String _ticker, _title, _text;
	private boolean _autoCancel, _noClear, _defaultSound;
    private long[] _pattern;
    private Uri _sound;
    private int _count;
	
	public NotificationBuilderGB(Context context)
	{
		_context = context;
		
		_ledColor = 0xff00ff00;
		_lightsOn = 300;
		_lightsOff = 1000;
		_autoCancel = true;
        _noClear = false;
		_defaults = 0;
        _pattern = null;
        _sound = null;
        // -1 marks "no count set", so build leaves Notification.number untouched while this holds.
        _count = -1;
        _defaultSound = false;
	}

	public void setTickerText(String ticker)
	{
		_ticker = ticker;	
	}

	public void setContentTitle(String title)
	{
		_title = title;		
	}

	public void setContentText(String text)
	{
		_text = text;
	}

	public void setSmallIcon(int resID)
	{
		_small = resID;	
	}

	/**
	 * Large icon, big text, inbox, picture and actions are accepted and ignored here.
	 */
	public void setLargeIcon(Bitmap icon)
	{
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
		_ledColor = color;
		_lightsOn = lightsOn;
		_lightsOff = lightsOff;
	}

	public void setAutoCancel(boolean autoCancel)
	{
		_autoCancel = autoCancel;
	}

	public void setNoClear(boolean noClear)
	{
		_noClear = noClear;
	}
	
	public void setVibrate(long[] pattern)
	{
		_pattern = pattern;
	}
	
	public void setDefaults(int defaults)
	{
		_defaults = defaults;
	}
	
	public void setSound(Uri uri)
	{
		_sound = uri;
		_defaultSound = false;
	}
	
	public void setCount(int count)
	{
		_count = count;
	}

	public void useDefaultSound()
	{
		_defaultSound = true;
	}
	
	public Notification build(PendingIntent intent)
	{
		// The timestamp is taken when build runs, not when the builder was created.
		Notification notify = new Notification(_small, _ticker, System.currentTimeMillis());
		notify.setLatestEventInfo(_context, _title, _text, intent);
		
		notify.ledARGB = _ledColor;
		notify.ledOnMS = _lightsOn;
		notify.ledOffMS = _lightsOff;
		// defaults is assigned first; useDefaultSound then ORs DEFAULT_SOUND into it, so both
		// count. For example, setDefaults(DEFAULT_VIBRATE) plus useDefaultSound gives vibrate and
		// sound.
		notify.defaults = _defaults;
		// Assigned rather than ORed, so FLAG_SHOW_LIGHTS is always set; the flags below are added
		// on top of it.
		notify.flags = Notification.FLAG_SHOW_LIGHTS;
		
		if (_autoCancel)
			notify.flags |= Notification.FLAG_AUTO_CANCEL;
		
		if (_noClear)
			notify.flags |= Notification.FLAG_NO_CLEAR;
		
		if (_pattern != null)
			notify.vibrate = _pattern;

		if (_sound != null)
			notify. sound = _sound;

		if (_defaultSound)
			notify.defaults |= Notification.DEFAULT_SOUND;

		// setCount(-1) cannot be told apart from never calling setCount.
		if (_count != -1)
			notify.number = _count;
		
		return notify;
	}
}
