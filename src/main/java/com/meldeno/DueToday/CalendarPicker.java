/*
 * Lets the user pick a day from a scrollable month grid and returns the choice as the activity
 * result. Callers pass DATE_SET (milliseconds, 0 for none), HIDE_NODATE and DATE_NAMES as extras.
 * The reply is DATE_RESULT in milliseconds, with 0 for "no date". When names are on, it can
 * instead be a DATE_NAMES string: "yesterday", "today" or "tomorrow". The prev and next buttons
 * replace the CalendarAdapter for the new month, and a picked day keeps the hour and minute of the
 * initial date.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.meldeno.DueToday.Preferences.Themes;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CalendarPicker extends Activity
{
	/**
	 * Intent extra keys shared with callers of this activity.
	 */
	public static String DATE_RESULT = "Date Result";
	public static String DATE_NAMES = "Date Name";
	public static String DATE_SET = "Date Set";
	public static String HIDE_NODATE = "Hide No Date";

	private GridView _calendar;
	private TextView _monthTxt;
	private int _month;
	private int _year;
	/**
	 * Hour and minute of the initial date, or of now, carried onto whatever day is chosen.
	 */
	private int _hour;
	private int _minute;
	private Date _dueDate;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Date due = null;
		boolean showNone = false;
		boolean includeNames = false;

		Bundle extras = getIntent().getExtras();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_picker);

		if (extras != null)
		{
			long date = extras.getLong(DATE_SET);
			if (date != 0)
				due = new Date(date);

			// The no-date button is shown unless the caller sets HIDE_NODATE to true.
			showNone = extras.getBoolean(HIDE_NODATE) ? false : true;
			includeNames = extras.getBoolean(DATE_NAMES);
		}

		Date month = (due == null) ? new Date() : due;
		_month = month.getMonth();
		_year = month.getYear() + 1900;
		_hour = month.getHours();
		_minute = month.getMinutes();
		_dueDate = due;

		_monthTxt = (TextView) findViewById(R.id.month);
		_monthTxt.setText(new SimpleDateFormat("MMMM yyyy").format(month));

		GridView days = (GridView) findViewById(R.id.days);
		days.setAdapter(new DateAdapter(this));

		Button prev = (Button) findViewById(R.id.prev);
		prev.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (_month == 0)
				{
					_month = 11;
					_year--;
				}
				else
					_month--;

				// A new adapter per month recomputes the grid layout, and setDate reapplies the
				// current highlight.
				_calendar.setAdapter(new CalendarAdapter(CalendarPicker.this, _month, _year));
				((CalendarAdapter) _calendar.getAdapter()).setDate(_calendar, _dueDate);

				Date date = new Date();
				// The day is set to 1 before the month so a lenient Date does not roll over; on
				// the 31st, setting February would land in March.
				date.setDate(1);
				date.setMonth(_month);
				date.setYear(_year - 1900);
				_monthTxt.setText(new SimpleDateFormat("MMMM yyyy").format(date));
			}
		});

		Button next = (Button) findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (_month == 11)
				{
					_month = 0;
					_year++;
				}
				else
					_month++;

				_calendar.setAdapter(new CalendarAdapter(CalendarPicker.this, _month, _year));
				((CalendarAdapter) _calendar.getAdapter()).setDate(_calendar, _dueDate);

				Date date = new Date();
				date.setDate(1);
				date.setMonth(_month);
				date.setYear(_year - 1900);
				_monthTxt.setText(new SimpleDateFormat("MMMM yyyy").format(date));
			}
		});

		Button nodate = (Button) findViewById(R.id.nodate);
		nodate.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				sendResult(null, Activity.RESULT_OK);
			}
		});

		if (!showNone)
			nodate.setVisibility(View.GONE);

		// Without names, Today returns today's date at the kept time. With names, it returns only
		// the string "today" and no DATE_RESULT.
		if (!includeNames)
		{
			// set the today button
		    Button today = (Button) findViewById(R.id.today);
			today.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Date today = new Date();
					today.setHours(_hour);
					today.setMinutes(_minute);
					today.setSeconds(0);
					sendResult(today, Activity.RESULT_OK);
				}
			});
		}
		else
		{
		    Button today = (Button) findViewById(R.id.today);
			today.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.putExtra(CalendarPicker.DATE_NAMES, "today");
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		}

		if (includeNames)
		{
			Button yesterday = (Button) findViewById(R.id.yesterday);
			Button tomorrow = (Button) findViewById(R.id.tomorrow);

			yesterday.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.putExtra(DATE_NAMES, "yesterday");
					setResult(RESULT_OK, intent);
					finish();
				}
			});

			tomorrow.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.putExtra(CalendarPicker.DATE_NAMES, "tomorrow");
					setResult(RESULT_OK, intent);
					finish();
				}
			});

			yesterday.setVisibility(View.VISIBLE);
			tomorrow.setVisibility(View.VISIBLE);
		}

		// Assigned after the prev and next listeners are created; those listeners read it only
		// when clicked, after onCreate has finished.
		_calendar = (GridView) findViewById(R.id.grid);
		_calendar.setAdapter(new CalendarAdapter(this, _month, _year));
		((CalendarAdapter) _calendar.getAdapter()).setDate(_calendar, due);
		_calendar.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				GridView calendar = (GridView) parent;
				_dueDate = (Date) calendar.getItemAtPosition(position);
				// Rebuilds the date from the cell's year, month and day plus the kept hour and
				// minute, with seconds set to zero.
				Date date = new Date(_dueDate.getYear(), _dueDate.getMonth(), _dueDate.getDate(), _hour, _minute, 0);
				sendResult(date, Activity.RESULT_OK);
			}
		});

		_calendar.setBackgroundColor(Themes.getActivityBk(this));
	}

	/**
	 * With RESULT_OK the reply always carries DATE_RESULT, 0 when the date is null; any other
	 * result code sends no intent.
	 */
	private void sendResult(Date date, int result)
	{
		Intent intent = null;
		if (result == Activity.RESULT_OK)
		{
			intent = new Intent();
			if (date != null)
				intent.putExtra(DATE_RESULT, date.getTime());
			else
				intent.putExtra(DATE_RESULT, 0);
		}

		if (intent != null)
			setResult(result, intent);
		else
			setResult(result);

		finish();
	}
}
