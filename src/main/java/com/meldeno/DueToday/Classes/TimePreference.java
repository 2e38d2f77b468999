package com.meldeno.DueToday.Classes;

import java.util.Locale;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * A preference holding a time of day, picked with a TimePicker and stored as the string "h:mm"
 * (for example "8:00"). A stored value of just "h", or "h.mm" / "h,mm", is read too.
 */
public class TimePreference extends DialogPreference {

	private static final String DEFAULT = "8:00";

	private int _hour = 8;
	private int _minute = 0;
	private TimePicker _picker = null;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	public int getHour() {
		return _hour;
	}

	public int getMinute() {
		return _minute;
	}

	@Override
	protected View onCreateDialogView() {
		_picker = new TimePicker(getContext());
		_picker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
		return _picker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		_picker.setCurrentHour(_hour);
		_picker.setCurrentMinute(_minute);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult && _picker != null) {
			_picker.clearFocus();
			int oldHour = _hour;
			int oldMinute = _minute;
			// The fields hold the new time while the change listener runs, so it can read them.
			_hour = _picker.getCurrentHour();
			_minute = _picker.getCurrentMinute();
			String value = format(_hour, _minute);

			if (callChangeListener(value)) {
				persistString(value);
			} else {
				_hour = oldHour;
				_minute = oldMinute;
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		String value;

		if (restoreValue) {
			value = getPersistedString(defaultValue == null ? DEFAULT : defaultValue.toString());
		} else {
			value = (defaultValue == null ? DEFAULT : defaultValue.toString());
			persistString(value);
		}
		parse(value);
	}

	private static String format(int hour, int minute) {
		return String.format(Locale.US, "%d:%02d", hour, minute);
	}

	/**
	 * Reads "h" or "h:mm" (also "h.mm" and "h,mm"); a value that does not parse gives 12:00, as
	 * TaskEdit does when it reads the setting.
	 */
	private void parse(String value) {
		int hour;
		int minute = 0;

		try {
			int pos = value.indexOf(':');
			if (pos == -1) pos = value.indexOf('.');
			if (pos == -1) pos = value.indexOf(',');

			if (pos > -1) {
				hour = Integer.parseInt(value.substring(0, pos).trim());
				minute = Integer.parseInt(value.substring(pos + 1).trim());
			} else {
				hour = Integer.parseInt(value.trim());
			}
		} catch (Exception e) {
			hour = 12;
			minute = 0;
		}
		_hour = hour;
		_minute = minute;
	}
}
