/*
 * Feeds a pager with two WidgetSettingsFragment pages for one widget. Page 0, titled from
 * R.string.Settings, also receives the request code for the filter result. Page 1, titled from
 * R.string.appearance, receives only the widget ID. The activity calls commitSettings to save both
 * pages and updateFilter to hand a filter result to page 0. Both calls go through _pages, which
 * instantiateItem keeps pointed at the fragments actually attached.
 */
package com.meldeno.DueToday.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.meldeno.DueToday.Fragments.WidgetSettingsFragment;
import com.meldeno.DueToday.R;

public class WidgetSettingsPager extends FragmentPagerAdapter {
	
	private Activity _activity;
	
	private WidgetSettingsFragment[] _pages;
	
	private int _widgetID;
	private int _activityResult;

	public WidgetSettingsPager(Activity activity, FragmentManager fm, int widgetID, int filterResult) {
		super(fm);
		
		_activity = activity;
		
		_widgetID = widgetID;
		_activityResult = filterResult;
		
		createSettingsFragments();
	}

	@Override
	public Fragment getItem(int index) {
		return _pages[index];
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// After a rotation the FragmentManager gives back its restored page instead of getItem's,
		// so the page shown is the one kept (with the title given here).
		WidgetSettingsFragment page = (WidgetSettingsFragment) super.instantiateItem(container, position);
		page.setTitle(_pages[position].getTitle().toString());
		// Storing the attached fragment makes commitSettings and updateFilter reach the page on
		// screen rather than the one built in createSettingsFragments.
		_pages[position] = page;
		return page;
	}

	@Override
	public int getCount() {
		return _pages.length;
	}
	
	public void commitSettings() {
		_pages[0].commitSettings();
		_pages[1].commitSettings();
	}
	
	public void updateFilter(Intent data) {
		_pages[0].updateFilter(data);
	}
	
	 @Override
     public CharSequence getPageTitle(int position) {
         return _pages[position].getTitle();
     }
	
	private void createSettingsFragments() {

		_pages = new WidgetSettingsFragment[2];

		Bundle args = new Bundle();

		args.putInt("SettingsPage", 0);
		args.putInt("WidgetID", _widgetID);
		args.putInt("ActivityResult", _activityResult);

		_pages[0] = new WidgetSettingsFragment();
		_pages[0].setArguments(args);
		_pages[0].setTitle(_activity.getString(R.string.Settings));

		// A fresh Bundle is needed because setArguments keeps the one it is given; the second
		// page's bundle has no ActivityResult entry.
		args = new Bundle();

		args.putInt("SettingsPage", 1);
		args.putInt("WidgetID", _widgetID);

		_pages[1] = new WidgetSettingsFragment();
		_pages[1].setArguments(args);
		_pages[1].setTitle(_activity.getString(R.string.appearance));
	}

}
