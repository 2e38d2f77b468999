/*
 * Extends the ICS builder with the expanded styles: big text, inbox lines and big picture, plus
 * action buttons. Each style setter overwrites _state, so only the last of setBigText, setInbox
 * and setBigPicture called before build takes effect. build wraps the shared builder in the chosen
 * style and then applies no-clear and the default sound the same way the parent does.
 */
package com.meldeno.DueToday.Classes;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

@TargetApi(16)
public class NotificationBuilderJB extends NotificationBuilderICS
{
	/**
	 * _contentText keeps a copy of the content text so the big-text style can reuse it as its
	 * summary line.
	 */
	private String _bigText, _contentText;
	private ArrayList<String> _inbox;
	private Bitmap _picture;
	private int _state;
	
	private static final int STATE_NORMAL = 0;
	private static final int STATE_BIGTEXT = 1;
	private static final int STATE_INBOX = 2;
	private static final int STATE_PICTURE = 3;

	public NotificationBuilderJB(Context context)
	{
		super(context);
		
		_state = STATE_NORMAL;
	}
	
	public void setContentText(String text)
	{
		super.setContentText(text);
		_contentText = text;
	}
	
	public void setBigText(String text)
	{
		_state = STATE_BIGTEXT;
		_bigText = text;
	}
	
	public void setInbox(ArrayList<String> strings)
	{
		_state = STATE_INBOX;
		_inbox = strings;
	}
	
	public void setBigPicture(Bitmap picture)
	{
		_state = STATE_PICTURE;
		_picture = picture;
	}
	
	public void addAction(int icon, CharSequence title, PendingIntent intent)
	{
		// Actions go straight onto the shared builder, so they appear with every style.
		_builder.addAction(icon, title, intent);
	}
	
	public Notification build(PendingIntent intent)
	{
		Notification notify;
		
		// Content intent and time are set on the builder before a style wraps it, so every branch
		// below carries them.
		_builder.setContentIntent(intent).setWhen(System.currentTimeMillis());
		
		if (_state == STATE_BIGTEXT)
			notify = new Notification.BigTextStyle(_builder).
			    	bigText(_bigText).setSummaryText(_contentText).build();
		else if (_state == STATE_INBOX)
		{
			Notification.InboxStyle style = new Notification.InboxStyle(_builder);
            // At most three lines are listed, and the rest are counted. For example, 5 strings
            // give three lines plus "+2 more", while 3 or fewer strings give every line with no
            // extra.
            int count = Math.min(3, _inbox.size());
            int more = _inbox.size() - 3;
			
            for (int i = 0; i < count; i++)
				style.addLine(_inbox.get(i));

            if (more > 0)
            	style.addLine(String.format("+%d more", more));
            
            notify = style.build();
		}
		else if (_state == STATE_PICTURE)
			notify = new Notification.BigPictureStyle(_builder).bigPicture(_picture).build();
		else
			notify = _builder.build();
			
        // No-clear and the default sound are added after building, on whichever style produced
        // the notification.
        if (_noClear)
  			notify.flags |= Notification.FLAG_NO_CLEAR;

  		if (_sound)
  			notify.defaults |= Notification.DEFAULT_SOUND;
        
        return notify;
	}
}
