/*
 * Opens TaskEdit and finishes at once, so this stub itself does not stay on the back stack.
 */
package com.meldeno.DueToday.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class TaskEditStub extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = new Intent(this, TaskEdit.class);
		
		this.startActivity(intent);
		finish();
	}	
}
