/*
 * Supplies a fixed 42-cell month grid for a GridView, with days from the previous and next months
 * padding the target month. The constructor computes everything the cell arithmetic needs once:
 * how many leading cells belong to the previous month, the offset of the month's last day, the
 * previous month's length, the text colours and today's date. getItem and getView each derive day,
 * month and year from a position on their own, so their formulas must stay in step. setDate
 * records the highlighted day, which getView compares against on every bind.
 */
package com.meldeno.DueToday.Adapters;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

import java.util.Calendar;
import java.util.Date;

public class CalendarAdapter extends BaseAdapter {
	private Activity _context;
	private int _month;
	private int _year;
	private int _todayMonth;
	private int _todayYear;
	private int _todayDay;
	private int _firstDay;
	/**
	 * Number of previous-month cells before day 1, kept between 1 and 7; it becomes 7 rather than
	 * 0 when the 1st falls on the chosen first weekday, so a full leading row always appears.
	 */
	private int _start;
	/**
	 * Zero-based offset of the month's last day from day 1, for example 30 for a 31-day month.
	 */
	private int _days;
	private int _prevDays;
	private int _selDay;
	private int _selMonth;
	private int _selYear;
	private int _inMonth;
	private int _outMonth;
	
	private static final int MAXDAYS=42;	// 6 weeks for calendar grid
	
	public CalendarAdapter(Activity context,int month,int year) {
		Preferences pref=Preferences.getPreferences(context);
		
		// A stored 0 means follow the locale's first day of week; any other value is used directly
		// as a Calendar day-of-week constant.
		_firstDay=Integer.parseInt(pref.get("pickerStart","0"));		
		_context=context;
		Calendar cal=Calendar.getInstance();
		// Pinning the date to the 1st makes DAY_OF_WEEK below describe the month's first day and
		// keeps later month switches from overflowing into the following month.
		cal.set(Calendar.DATE,1);
		cal.set(Calendar.YEAR,year);
		cal.set(Calendar.MONTH,month);
		_month=month;
		_year=year;
		Calendar today=Calendar.getInstance();
		_todayMonth=today.get(Calendar.MONTH);
		_todayYear=today.get(Calendar.YEAR);
		_todayDay=today.get(Calendar.DATE);
		
		int start=cal.getFirstDayOfWeek();
		if (_firstDay!=0) // user can override
			start=_firstDay;
		
		// figure out the first day of the grid
		_start=cal.get(Calendar.DAY_OF_WEEK)-start;
		// Example: a 1st on Wednesday (4) with a Sunday start (1) gives 3, so positions 0 to 2
		// show the previous month and position 3 is day 1.
		if (_start<=0)
			_start+=7;

		// figure	out number of days in this month
		_days=cal.getActualMaximum(Calendar.DATE)-1;

		// need to get the number of days for next and previous months to fill in the calendar grid
		if (_month == 0) { 	// January, so previous would be December (different year)
        	cal.set(Calendar.MONTH,Calendar.DECEMBER);
        	cal.set(Calendar.YEAR,_year-1);
		} else {			// previous month is in the same year
        	cal.set(Calendar.MONTH,_month-1);
		}
		// Length of the previous month, used to number the leading cells backward from its last
		// day.
		_prevDays=cal.getActualMaximum(Calendar.DATE);

		if (DueTodayApp.getOSCode() >= Build.VERSION_CODES.HONEYCOMB && pref.get("AppTheme",true)) {
			// use default colours when using 3.0
			_inMonth=context.getResources().getColor(android.R.color.primary_text_light);
			_outMonth=Color.GRAY;
		} else {
			// just use default colours when 2.x
			_inMonth=context.getResources().getColor(android.R.color.primary_text_dark);
			_outMonth=Color.DKGRAY;
		}
	}
	@Override
	public int getCount() {
		// Six rows of seven cover the largest case of 7 leading cells plus a 31-day month, which
		// is 38 cells.
		return MAXDAYS;
	}

	@Override
	public Object getItem(int position) {
		int day=-1;
		int month=_month;
		int year=_year;
		
		Calendar cal=Calendar.getInstance();
		
		if (position < _start) {
			// Counts back from the previous month's end: with _start 3 and a 30-day previous
			// month, positions 0, 1 and 2 give 28, 29 and 30.
			day=_prevDays-_start+position+1;
			if (_month == 0) {
				month=Calendar.DECEMBER;
				year--;
			} else {
				month--;
			}
		} else if (position-_start > _days) {
			// Example: with _start 3 and _days 30, position 34 is the 1st of the next month.
			day=position-_start-_days;			
			if (_month == Calendar.DECEMBER ) {
				month=Calendar.JANUARY;
				year++;
			} else {
				month++;
			}
			
		} else {
			day=position-_start+1;
		}
		cal.set(Calendar.YEAR,year);
		cal.set(Calendar.MONTH,month);
		cal.set(Calendar.DATE,day);
		
		// The Date keeps the current time of day, since only year, month and date were changed.
		return cal.getTime();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// setup defaults for today or selected date
	public void setDate(GridView grid,Date date) {
		Calendar cal=Calendar.getInstance();
		if (date!=null)
			cal.setTime(date);
		_selDay=cal.get(Calendar.DATE);
		_selMonth=cal.get(Calendar.MONTH);
		_selYear=cal.get(Calendar.YEAR);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int day=-1;
		int month=_month;
		int year=_year;
				
		View v = convertView;
		
		// Recycled cells keep their last colour and background, so every branch below sets both
		// again.
		if (v == null) { 
        	LayoutInflater li = _context.getLayoutInflater();
        	v = li.inflate(R.layout.calendar_date, null);
        }
		
		TextView t=(TextView)v.findViewById(R.id.date);
		if (position < _start || position-_start > _days) {
			t.setTextColor(_outMonth);
	
			if (position-_start > _days) { // next month
				month++;
				// Months are zero-based, so 12 is past December and wraps to January of the next
				// year.
				if (month == 12) {
					month=Calendar.JANUARY;
					year++;
				}
				day=position-_start-_days;
			} else { // previous month
				month--;
				if (month < 0) {
					month=Calendar.DECEMBER;
					year--;
				}
				day=_prevDays-_start+position+1;
			}			
		} else { // current month
			day=position-_start+1;
			t.setTextColor(_inMonth);
		}
		t.setText(Integer.toString(day));
		// The selected date wins over today when they coincide; all other cells get a transparent
		// background so a recycled highlight does not linger.
		if (month==_selMonth && year==_selYear && day==_selDay)
				v.setBackgroundResource(R.drawable.date_selected);
		else if (month==_todayMonth && year==_todayYear && day==_todayDay)
			v.setBackgroundResource(R.drawable.today_bk);
		else
			v.setBackgroundColor(0x00000000);
		return v;
	}
}
