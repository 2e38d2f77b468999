/*
 * Starts a sync through Sync.syncNow and finishes straight away with RESULT_OK, showing no screen
 * of its own.
 */
package com.meldeno.DueToday.Activities;

import android.app.Activity;
import android.os.Bundle;

import com.meldeno.DueToday.Sync;

public class SyncNow extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Sync.syncNow(this);	 
		setResult(RESULT_OK);
		finish();
	}	
}
