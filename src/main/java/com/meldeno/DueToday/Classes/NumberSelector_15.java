/*
 * Uses a plain EditText as a number field: it restyles the field and clamps what is typed to the
 * range on each key event.
 */
package com.meldeno.DueToday.Classes;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class NumberSelector_15 implements View.OnKeyListener, NumberSelector.INumberSelector
{
	private EditText _view;
	/**
	 * Both are 0 until setRange is called, and a max of 0 means there is no upper limit.
	 */
	private int _min, _max;

	public NumberSelector_15(View view)
	{
		_view = (EditText)view;
		_view.setOnKeyListener(this);
		_view.setTextAppearance(view.getContext(), android.R.style.Widget_EditText);
		_view.setBackgroundResource(android.R.drawable.editbox_background);
	}
	
	public void setRange(int min, int max)
	{
		_min = min;
		_max = max;
	}

	public void setValue(int value)
	{
		_view.setText(Integer.toString(value));
	}

	public int getValue()
	{
		// Empty or non-numeric text yields 0.
		int result = 0;
		
		try
		{
			result = Integer.parseInt(_view.getText().toString());
		}
		catch (NumberFormatException nfe)
		{
		}
		
		return result;
	}

	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Empty text is left alone so the user can clear the field and type again.
		if (_view.getText().length() == 0)
			return false;

		int value = getValue();

		if (value < _min)
			setValue(_min);
		else if ((_max != 0) && (value > _max))
			setValue(_max);

		return false;
	}
}
