/*
 * Shows the message passed in the launching intent's MESSAGE extra and closes when the done button
 * is pressed.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SyncError extends Activity
{
	/**
	 * Intent extra key under which callers put the error text.
	 */
	public static final String MESSAGE = "DueToday.SyncError";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syncerror);
		
		String msg = getIntent().getStringExtra(MESSAGE);
		TextView text = (TextView)findViewById(R.id.errorText); 
		
		text.setText(msg);
		((Button)findViewById(R.id.done)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
