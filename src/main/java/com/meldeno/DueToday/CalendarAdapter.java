/*
 * Supplies the cells of a month grid for a GridView: always 42 cells, six weeks of seven days. The
 * cells show trailing days of the previous month, then the month itself, then leading days of the
 * next month. The constructor computes the offset of day 1 (_start), the zero-based last day
 * (_days) and the previous month's length (_prevDays). getItem and getView map a position to a day
 * with the same arithmetic. setDate records the day to highlight, and that highlight takes
 * precedence over today's.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.Preferences.Themes;

import java.util.Calendar;
import java.util.Date;

public class CalendarAdapter extends BaseAdapter
{
	private static final int MAXDAYS = 42;

	private Activity _context;
	private int _month;
	private int _year;
	private int _firstDay;
	private int _start;
	private int _days;
	private int _prevDays;

	private int _todayMonth;
	private int _todayYear;
	private int _todayDay;

	private int _selMonth;
	private int _selYear;
	private int _selDay;

	CalendarAdapter(Activity context, int month, int year)
	{
		// A pickerStart of "0" keeps the locale's first day of the week; any other value is used
		// as a Calendar day-of-week constant.
		_firstDay = Integer.parseInt(Preferences.getPreferences(context).get("pickerStart", "0"));

		_context = context;

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DATE, 1);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		_month = month;
		_year = year;

		Date today = new Date(); 
		_todayMonth = today.getMonth();
		_todayYear = today.getYear() + 1900;
		_todayDay = today.getDate();

		int first = calendar.getFirstDayOfWeek();
		if (_firstDay != 0)
			first = _firstDay;

		// A month that starts on the first weekday gets 7 rather than 0, so a full row of the
		// previous month is always shown. For example, with Sunday first, a 1st on Wednesday gives
		// 4-1=3, and a 1st on Sunday gives 0+7=7.
		_start = calendar.get(Calendar.DAY_OF_WEEK) - first;
		if (_start <= 0)
			_start += 7;

		// Zero-based index of the last day: 29 for a 30-day month, so (position - _start) > _days
		// means the cell is past the month.
		_days = calendar.getActualMaximum(Calendar.DATE) - 1;

		if (_month == 0)
		{
			calendar.set(Calendar.MONTH, 11);
			calendar.set(Calendar.YEAR, _year - 1);
		}
		else
			calendar.set(Calendar.MONTH, _month - 1);

		// January takes its leading days from December of the previous year.
		_prevDays = calendar.getActualMaximum(Calendar.DATE);
	}

	@Override
	public int getCount()
	{
		return MAXDAYS;
	}

	@Override
	public Object getItem(int position)
	{
		int month = _month;
		int year = _year;
		int day;

		if (position < _start)
		{
			// Counts back from the end of the previous month; with _prevDays=31 and _start=3,
			// positions 0, 1 and 2 give 29, 30 and 31.
			day = _prevDays - _start + position + 1;
			if (_month == 0)
			{
				month = 11;
				year--;
			}
			else
				month--;
		}
		else if ((position - _start) > _days)
		{
			// With _start=3 and _days=29, position 33 gives day 1 of the next month.
			day = (position - _start) - _days;
			if (_month == 11)
			{
				month = 0;
				year++;
			}
			else
				month++;
		}
		else
			day = (position - _start) + 1;

		// Date takes years since 1900 and a zero-based month.
		return new Date(year - 1900, month, day);
	}

	@Override
	public long getItemId(int position)
	{
		return (long) position;
	}

	/**
	 * A null date highlights today.
	 */
	public void setDate( GridView calendar, Date date )
	{
		Date month;
		if (date != null)
			month = date;
		else
			month = new Date();

		_selDay = month.getDate();
		_selMonth = month.getMonth();
		_selYear = month.getYear() + 1900;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int month = _month;
		int year = _year;

		if (convertView == null)
			convertView = _context.getLayoutInflater().inflate(R.layout.calendar_date, null);

		TextView item = (TextView) convertView.findViewById(R.id.date);

		int day;
		if (position < _start || (position - _start) > _days)
		{
			item.setTextAppearance(_context, Themes.getDayNotInMonth(_context));

			if ((position - _start) > _days)
			{
				month += 1;
				if (month == 12)
				{
					month = 0;
					year += 1;
				}

				day = (position - _start) - _days;
			}
			else
			{
				month -= 1;
				if (month < 0)
				{
					month = 11;
					year--;
				}

				day = _prevDays - _start + position + 1;
			}
		}
		else
		{
			day = (position - _start) + 1;
			item.setTextAppearance(_context, R.style.DayInMonth);
			item.setTextColor(Themes.getTextColor1(_context));
		}

		item.setText(Integer.toString(day));

		// A cell is matched on year, month and day, so a trailing or leading day can also be
		// highlighted.
		if (month == _selMonth && year == _selYear && day == _selDay)
			convertView.setBackgroundResource(Themes.getCalSetBk(_context));
		else if (month == _todayMonth && year == _todayYear && day == _todayDay)
			convertView.setBackgroundResource(Themes.getTodayBk(_context));
		else
			convertView.setBackgroundResource(Themes.getListItemSel(_context));

		return convertView;
	}

}
