/*
 * Answers the launcher's create-shortcut request. It lists shortcut targets from ShortcutAdapter,
 * and when one is tapped it returns a result carrying that entry's intent, its default name and
 * the app icon, then finishes. A launch whose action is not ACTION_CREATE_SHORTCUT finishes at
 * once without building any UI.
 */
package com.meldeno.DueToday.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meldeno.DueToday.Adapters.ShortcutAdapter;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

public class ShortCuts extends Activity
{
	// Codes to identify filters
	public 	final static int PROJECT = 1000000;
	public 	final static int CONTEXT = 2000000;
	public 	final static int TAG 	 = 3000000;
	public 	final static int TEAM 	 = 4000000;
			
	private ListView 		_list;
	private ShortcutAdapter _adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent= getIntent();
		
		if (!intent.getAction().equals(Intent.ACTION_CREATE_SHORTCUT))
			finish();
		else
		{
			// setTheme has to run before setContentView. The adapter gets the same light-theme
			// flag so its rows match the chosen theme.
			if (Preferences.getPreferences(this).get("AppTheme", true))
			{
				setTheme(R.style.LightTheme);
				_adapter = new ShortcutAdapter(this, true);
			}
			else
			{
				setTheme(R.style.DefTheme);
				_adapter = new ShortcutAdapter(this, false);
			}
		
			setContentView(R.layout.shortcuts);
			
			_list = (ListView) findViewById(R.id.list);
			
			_list.setAdapter(_adapter);
			_list.setOnItemClickListener
			(
				new AdapterView.OnItemClickListener() 
				{
			         @Override
			         public void onItemClick(AdapterView<?> adapter, View view, int index, long id) 
			         {
			        	 Intent 	intent 	  = _adapter.getIntent(index);
			        	 
			        	 // The result intent wraps the target rather than being it: the launcher
			        	 // reads the shortcut's name, target intent and icon resource from these
			        	 // extras.
			        	 Intent 	container = new Intent();
			        	 Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(ShortCuts.this, R.drawable.icon);
			        	 
			        	 container.putExtra(Intent.EXTRA_SHORTCUT_NAME, 	  _adapter.getDefaultName(index));
			        	 container.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
			             container.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			             
			             setResult(RESULT_OK, container);
			             finish();
			         }
			    }
			);			
		}
	}	
}
