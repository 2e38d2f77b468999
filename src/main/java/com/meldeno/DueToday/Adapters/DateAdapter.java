/*
 * Supplies the seven weekday header cells for the calendar grid, each showing the first letter of
 * a localized weekday name. The constructor reads the preferred first day and the text colour
 * once; getView maps each position to a date in a fixed week so the formatter yields the matching
 * weekday.
 */
package com.meldeno.DueToday.Adapters;

import android.app.Activity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateAdapter extends BaseAdapter {
	private Activity _context;
	private int _first;
	private int _textColor;
	
	public DateAdapter(Activity context) {
		Preferences pref=Preferences.getPreferences(context);
		_context=context;
		// 0 means use the locale's first day of week; otherwise the value is added to the position
		// as a day-of-week constant.
		_first=Integer.parseInt(pref.get("pickerStart","0"));
		
		if (DueTodayApp.getOSCode() >= Build.VERSION_CODES.HONEYCOMB && pref.get("AppTheme",true)) {
			// use default colours when using 3.0
			_textColor=context.getResources().getColor(android.R.color.secondary_text_light);
		} else {
			// just use default colours when 2.x
			_textColor=context.getResources().getColor(android.R.color.secondary_text_dark);
		}
	}
	
	@Override
	public int getCount() {
		return 7;
	}

	@Override
	public Object getItem(int position) {
		return Integer.valueOf(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;

		SimpleDateFormat formatter=new SimpleDateFormat("E");

		Calendar cal=Calendar.getInstance();

		// Because day N of August 2010 falls on weekday N, adding the position walks forward from
		// the chosen start; for example, a first day of 2 (Monday) with position 6 gives the 8th,
		// a Sunday.
		if(_first == 0)
			cal.set(Calendar.DATE,cal.getFirstDayOfWeek()+position);
		else
			cal.set(Calendar.DATE,_first+position);
		// August 2010 starts on a Sunday, so the date matches the day of the week
        cal.set(Calendar.MONTH,Calendar.AUGUST);
        cal.set(Calendar.YEAR,2010);

		v = convertView;
		if (v == null) { 
	    	LayoutInflater li = _context.getLayoutInflater();
	    	v = li.inflate(R.layout.calendar_date, null);
		}
		TextView t=(TextView)v.findViewById(R.id.date);
		t.setTextColor(_textColor);
		// Only the first character of the abbreviated name is shown, so some weekdays can share a
		// letter.
		t.setText(formatter.format(cal.getTime()).subSequence(0, 1));
		return v;
	}

}
