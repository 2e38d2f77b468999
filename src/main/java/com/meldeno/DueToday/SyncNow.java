/*
 * Calls Sync.syncNow on creation, then finishes at once with RESULT_OK and shows no layout.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.os.Bundle;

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
