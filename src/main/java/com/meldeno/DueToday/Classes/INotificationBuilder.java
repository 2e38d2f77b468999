/*
 * Builder contract for notifications. The setters collect title, text, ticker, icons, count, and
 * expanded styles (inbox lines, big text, big picture). They also collect alerts (defaults,
 * lights, sound, vibration), clearing behaviour and action buttons. build then takes the
 * PendingIntent and returns the finished Notification.
 */
package com.meldeno.DueToday.Classes;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;

public interface INotificationBuilder {
	void setSmallIcon(int small_icon);
	void setInbox(ArrayList<String> inbox);
	void setBigText(String bigText);
	void setBigPicture(Bitmap bigPicture);	
	void setContentTitle(String contentTitle);
	void setContentText(String contentText);
	void setTickerText(String tickerText);
	void setLargeIcon(Bitmap largeIcon);
	void setCount(int count);
	void setAutoCancel(boolean autoCancel);
	void setNoClear(boolean noClear);
	void setDefaults(int defaults);
	/**
	 * Takes a colour plus the LED on and off durations.
	 */
	void setLights(int color, int ledOn, int ledOff);
	void setSound(Uri sound);
	void useDefaultSound();
	/**
	 * Vibration pattern of alternating off and on durations, as in Notification.vibrate.
	 */
	void setVibrate(long[] vibrate);
	void addAction(int icon, CharSequence title, PendingIntent intent);
	Notification build(PendingIntent intent);
}
