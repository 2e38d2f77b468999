/*
 * Lets the user snooze a task reminder. It loads the task whose id arrives in the "id" extra,
 * cancels that task's notification, and offers an amount plus a unit of minutes, hours or days. OK
 * scales the amount by the chosen unit, passes it to AlarmService.addSnoozeReminder and finishes
 * with RESULT_OK, while cancel finishes with RESULT_CANCELED.
 */
package com.meldeno.DueToday.Activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;
import com.meldeno.DueToday.Services.AlarmService;

import java.util.ArrayList;
import java.util.HashMap;

public class SnoozeActivity extends Activity
{
	private Task 		_task;
	private Spinner		_type;
	private NumberPicker _interval;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (Preferences.getPreferences(this).get("AppTheme", true))
			setTheme(R.style.LightTheme);
		else
			setTheme(R.style.DefTheme);
		
		setContentView(R.layout.snooze);
		setTitle(R.string.snooze);		
		_interval = (NumberPicker) findViewById(R.id.interval);
		
		Database db = new Database(this);
		
		// A missing extra yields -1. If no task is found, the activity finishes before any button
		// handlers are attached.
		_task = db.fetchTask(getIntent().getIntExtra("id", -1));
	
		if (_task == null)
			finish();		
		else
		{	
			NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			// Removes any notification posted under the task's id.
			notifyManager.cancel(_task.getId());	
			setValues();
			
			// Show the button bar
			findViewById(R.id.spacer).setVisibility(View.VISIBLE);
			findViewById(R.id.okBar) .setVisibility(View.VISIBLE);
	
			// Now add button handlers
			findViewById(R.id.cancel).setOnClickListener
			(
				new View.OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						setResult(RESULT_CANCELED);
						finish();
					}
				}
			);
			findViewById(R.id.ok).setOnClickListener
			(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Spinner positions follow the order the items are added in setValues: 0
						// minutes, 1 hours, 2 days. For example, 3 with hours gives 180, and 2
						// with days gives 2880.
						int minutes  = _type.getSelectedItemPosition();
						int interval = _interval.getValue();
						
						// Handle hours and days
						if (minutes == 1)
							interval *= 60;
						else
						if (minutes == 2)
							interval *= 60 * 24;
						
						AlarmService.addSnoozeReminder(SnoozeActivity.this, _task, interval);
						
						setResult(RESULT_OK);
						finish();
					}
				}
			);
		}
	}	
	
    private void setValues()
    {
		_type = (Spinner) findViewById(R.id.type);
		
		ArrayList<HashMap<String, String>> menu = new ArrayList<HashMap<String, String>>();
		
		HashMap<String, String> item = new HashMap<String, String>();		
		item.put("text", getString(R.string.minutes));  
		menu.add(item);
		
		item = new HashMap<String, String>();		
		item.put("text", getString(R.string.hours));  
		menu.add(item);
		
		item = new HashMap<String, String>();		
		item.put("text", getString(R.string.days));  
		menu.add(item);

       SimpleAdapter adapter = new SimpleAdapter
        (
        		this,
        		menu,
        		R.layout.spinner_item,
        		new String[] { "text" },
        		new int[] { R.id.item}
        );
		
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		_type.setAdapter(adapter);
		
		// Start with the default snooze time
		float time = Float.parseFloat(Preferences.getPreferences(this).get("SnoozeTime", "10"));
		
		// The range is set before the value so the default lands inside 0 to 999.
		_interval.setMinValue(0);	
		_interval.setMaxValue(999);
		_interval.setValue((int) time);
	}
}
