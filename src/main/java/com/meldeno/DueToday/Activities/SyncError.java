/*
 * Shows a sync failure passed in through the MESSAGE and TRACE extras. The message is rendered as
 * HTML in a WebView in place of the plain text view. The send button mails a report of app
 * version, message and trace through Sharing, and done simply closes the screen.
 */
package com.meldeno.DueToday.Activities;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.meldeno.DueToday.Classes.Sharing;
import com.meldeno.DueToday.R;

public class SyncError extends Activity
{
	public static final String MESSAGE = "DueToday.SyncError";
	/**
	 * Extra key for the stack trace, built from MESSAGE so both keys share one prefix.
	 */
	public static final String TRACE   = MESSAGE + ".Trace";
	private String _msg;
	private String _ver;
	private String _trace; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syncerror);
		
		try
		{
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			_ver = info.versionName; 
		} 
		catch (Exception ex) 
		{
			// If the package lookup fails, the version is left empty and the report still includes
			// the message and trace.
			_ver = "";
		}
		
    	_msg 	= getIntent().getStringExtra(MESSAGE);
    	_trace 	= getIntent().getStringExtra(TRACE);
    	
        WebView web  = (WebView)  findViewById(R.id.errorWeb);
        		
        web.loadDataWithBaseURL(null,_msg,"text/html","utf-8",null);
        web.setVisibility(View.VISIBLE);
        	        		
		((TextView)findViewById(R.id.errorText)).setVisibility(View.GONE);
	
		((Button) findViewById(R.id.done)).setOnClickListener(new View.OnClickListener() 
			{		
				public void onClick(View v) 
				{
					finish();
				}		
			});
		
		((Button) findViewById(R.id.send)).setOnClickListener(new View.OnClickListener() 
		{		
			public void onClick(View v) 
			{
				new Sharing
				(
					SyncError.this, 
					"Due Today Sync Error", 
					String.format	("Version: %s\n\n%s\n\n%s", _ver, _msg, _trace)
				).sendTo
				(
					R.string.shareTitle, 
					new String[] { "support@vendor.example"} 
				);
			}		
		});			
	}
}
