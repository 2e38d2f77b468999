/*
 * Gives one interface for a numeric input view. The widget behind it is picked from
 * DueTodayApp.getOSCode(): NumberSelector_11 for 11 or more, otherwise NumberSelector_15. Each
 * implementation casts the view, so the view passed in must be the widget type for that branch.
 * Visibility goes to the view directly.
 */
package com.meldeno.DueToday.Classes;

import android.view.View;

import com.meldeno.DueToday.DueTodayApp;

public class NumberSelector
{
	private View _view;
	private INumberSelector _selector;

	public NumberSelector(View view)
	{
		_view = view;

		if (DueTodayApp.getOSCode() >= 11)
			_selector = new NumberSelector_11(view);
		else
			_selector = new NumberSelector_15(view);
	}

	public void setRange(int min, int max)
	{
		_selector.setRange(min, max);
	}

	public void setValue(int value)
	{
		_selector.setValue(value);
	}

	public int getValue()
	{
		return _selector.getValue();
	}

	public void setVisibility(int vis)
	{
		_view.setVisibility(vis);
	}
	
	/**
	 * Range and value operations that each widget-specific implementation provides.
	 */
	public interface INumberSelector
	{
		public void setRange(int min, int max);
		public void setValue(int value);
		public int getValue();
	}
}
