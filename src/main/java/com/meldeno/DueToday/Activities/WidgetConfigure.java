/*
 * Configures a home-screen widget. It reads the widget id from the launching intent and hosts the
 * WidgetSettingsPager pages in a tabbed ViewPager above a preview. Results from activities started
 * with request code FILTERED are forwarded to the pager. Save commits the pager's settings,
 * refreshes all widgets and returns the widget id with RESULT_OK, while cancel returns
 * RESULT_CANCELED.
 */
package com.meldeno.DueToday.Activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.meldeno.DueToday.Adapters.WidgetSettingsPager;
import com.meldeno.DueToday.Classes.WidgetPreview;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.R;
import com.meldeno.DueToday.Widget;

public class WidgetConfigure extends FragmentActivity
{
	/**
	 * Request code handed to the pager and matched again in onActivityResult before filter data is
	 * forwarded.
	 */
	private static final int FILTERED = 10;

	private int _id;
	private WidgetSettingsPager _pager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The widget host supplies this id, and it is returned unchanged in the save result.
		_id = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		
		setContentView(R.layout.widget_configure);
		setTitle(R.string.Widget);
		
		new WidgetPreview(findViewById(R.id.preview));
		
		//Fetching the reference
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		FragmentManager fm = getSupportFragmentManager();

		_pager = new WidgetSettingsPager(this, fm, _id, FILTERED);

		//Bind the pager to the adapter
		pager.setAdapter(_pager);
		
		//Setting up the PagerTabStrip
		PagerTabStrip tabs = (PagerTabStrip) findViewById(R.id.pager_title_strip);
		tabs.setDrawFullUnderline(true);
		tabs.setTabIndicatorColor(getResources().getColor(R.color.HoloBlueDark));
		tabs.setTextColor(Color.WHITE);
		
		//Save and cancel buttons
		ImageView save = (ImageView) findViewById(R.id.save);
		ImageView cancel = (ImageView) findViewById(R.id.cancel);
		
		save.setOnClickListener(onSave);
		cancel.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Finishing a widget configuration with RESULT_CANCELED tells the widget host
					// not to add the widget.
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		);
		
		if (DueTodayApp.getOSCode() == 4)
			findViewById(R.id.configureBkgnd).setBackgroundColor(Color.BLACK);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{        		
        if (resultCode == RESULT_OK && requestCode == FILTERED)
        	_pager.updateFilter(data);
        
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	private View.OnClickListener onSave = new View.OnClickListener() 
	{		
		@Override
		public void onClick(View v) 
		{
			Intent intent = new Intent();
			
			// Settings are committed before the widgets are refreshed so the redraw uses the new
			// values.
			_pager.commitSettings();
			
			Database db = new Database(WidgetConfigure.this);
			
			Widget.updateAllWidgets(WidgetConfigure.this, false);
				
			db.close();									
			
			// The widget host expects the widget id back in the result extras to accept the
			// configuration.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _id);
			
			setResult(RESULT_OK, intent);
			finish();
		}
	};
}
