/*
 * Adapts a platform NumberPicker to INumberSelector. The constructor casts the view, so any other
 * view type fails with ClassCastException. The range sets the minimum before the maximum.
 */
package com.meldeno.DueToday.Classes;

import android.annotation.TargetApi;
import android.view.View;
import android.widget.NumberPicker;

@TargetApi(11)
public class NumberSelector_11 implements NumberSelector.INumberSelector
{
	private NumberPicker _view;

	public NumberSelector_11(View view)
	{
		_view = (NumberPicker)view;
	}

	public void setRange(int min, int max)
	{
		_view.setMinValue(min);
		_view.setMaxValue(max);
	}

	public void setValue(int value)
	{
		_view.setValue(value);
	}

	public int getValue()
	{
		return _view.getValue();
	}
}
