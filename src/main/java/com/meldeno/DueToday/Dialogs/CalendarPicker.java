/*
 * Builds a date-picking dialog with a scrollable month grid and up to three shortcut buttons, and
 * reports the chosen date through OnDatePicked. The constructor inflates the layout and wires the
 * grid and month arrows. The caller then chains setTitle, the show* methods, setDate and
 * setListener before calling show(). show() places the requested shortcut buttons and captures the
 * start time of day. A tap on a day, or on a shortcut button, builds the result date with that
 * captured hour and minute, passes it to the listener, and dismisses the dialog.
 */
package com.meldeno.DueToday.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.meldeno.DueToday.Adapters.CalendarAdapter;
import com.meldeno.DueToday.Adapters.DateAdapter;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarPicker {
	/**
	 * Shortcut ids stored in _buttons and _buttonAssignment and matched in onDialogButton; they
	 * are not dialog button constants.
	 */
	private static final int BUTTON_TODAY     = 0;
	private static final int BUTTON_TOMORROW  = 1;
	private static final int BUTTON_YESTERDAY = 2;
	private static final int BUTTON_NODATE    = 3;
	
	/**
	 * Each row is {shortcut id, string resource}; row order decides which dialog slot a requested
	 * shortcut lands in.
	 */
	private static final int[][] BUTTON_PRIORITY = new int[][] {
		{BUTTON_NODATE,    R.string.NoDate},
		{BUTTON_YESTERDAY, R.string.yesterday},
		{BUTTON_TODAY,     R.string.Today},
		{BUTTON_TOMORROW,  R.string.tomorrow}		
	};
	
	/**
	 * Same rows in reverse order, used below Ice Cream Sandwich so shortcuts keep their order on
	 * the older platform's button layout.
	 */
	private static final int[][] BUTTON_PRIORITY_GB = new int[][] {
		{BUTTON_TOMORROW,  R.string.tomorrow},
		{BUTTON_TODAY,     R.string.Today},
		{BUTTON_YESTERDAY, R.string.yesterday},
		{BUTTON_NODATE,    R.string.NoDate}	
	};
	
	private OnDatePicked _listener;
	private AlertDialog.Builder _builder;
	private Activity _activity;
	/**
	 * Only membership is checked when buttons are placed, so the order of show* calls has no
	 * effect.
	 */
	private ArrayList<Integer> _buttons;
	private GridView _calendar;
	private CalendarAdapter _calAdapter;
	private TextView _monthName;
	/**
	 * Month currently displayed; the arrows move it, while _orig keeps the date set by setDate for
	 * highlighting.
	 */
	private Calendar _date;
	
	/**
	 * Indexed by slot (0 negative, 1 neutral, 2 positive), holding the shortcut id placed in that
	 * slot.
	 */
	private int[] _buttonAssignment;
	private Calendar _orig;
	private AlertDialog _dialog;
	/**
	 * Time of day of the starting date, captured in show() and applied to whichever day is picked.
	 */
	private int _hour;
	private int _minute;
	
	public CalendarPicker(Activity activity) {
		_activity = activity;
		_listener = null;
		_buttons = new ArrayList<Integer>();
	
		_date = Calendar.getInstance();
		_orig = Calendar.getInstance();
		
		createDialog();		
	}
	
	public interface OnDatePicked {
		void onDate(Date date, String relative);
	}
	
	public CalendarPicker setTitle(String title) {
		_builder.setTitle(title);
		return this;
	}
	
	public CalendarPicker showNoDate() {
		_buttons.add(BUTTON_NODATE);
		return this;
	}
	
	public CalendarPicker showToday() {
		_buttons.add(BUTTON_TODAY);
		return this;
	}
	
	public CalendarPicker showYesterday() {
		_buttons.add(BUTTON_YESTERDAY);
		return this;
	}
	
	public CalendarPicker showTomorrow() {
		_buttons.add(BUTTON_TOMORROW);
		return this;
	}
	
	public CalendarPicker setListener(OnDatePicked listener) {
		_listener = listener;
		return this;
	}
	
	/**
	 * A null date falls back to now; both calendars are reset, so browsing starts on, and
	 * highlights, the same day.
	 */
	public CalendarPicker setDate(Date date) {
		if(date != null) {
			_date.setTime(date);
		} else {
			_date.setTime(new Date());
		}
		_orig.setTime(_date.getTime());
		return this;
	}
	
	/**
	 * Must run after the show*, setDate and setListener calls, because buttons, month and time are
	 * read here.
	 */
	public void show() {
		setupButtons();
		
		_monthName.setText((new SimpleDateFormat("MMMM yyyy")).format(_date.getTime()));
		// The constructor built an adapter for the month current at construction time, so it is
		// rebuilt for a month that setDate may have changed.
		_calendar.setAdapter(_calAdapter = new CalendarAdapter(_activity, _date.get(Calendar.MONTH), _date.get(Calendar.YEAR)));
		_calAdapter.setDate(_calendar, _date.getTime());
		
		_hour = _date.get(Calendar.HOUR_OF_DAY);
		_minute = _date.get(Calendar.MINUTE);
		
		_dialog = _builder.create();
		_dialog.show();
	}
	
	private void createDialog() {
		_builder = new AlertDialog.Builder(_activity);
		
		LayoutInflater inflater = _activity.getLayoutInflater();
		View mainView = inflater.inflate(R.layout.calendar_picker, null);
		_builder.setView(mainView);
		
		_monthName = (TextView)mainView.findViewById(R.id.month);
		_calendar = (GridView)mainView.findViewById(R.id.grid);
		
		_monthName.setText((new SimpleDateFormat("MMMM yyyy")).format(_date.getTime()));
		
		//	Previous month
		mainView.findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves back one month and pins the day to the 1st, so _date always holds the
				// first of the displayed month after arrow navigation.
				_date.add(Calendar.MONTH, -1);
				_date.set(Calendar.DAY_OF_MONTH, 1);
				_calendar.setAdapter(_calAdapter = new CalendarAdapter(_activity, _date.get(Calendar.MONTH), _date.get(Calendar.YEAR)));
				_monthName.setText((new SimpleDateFormat("MMMM yyyy")).format(_date.getTime()));
				// Highlights the original date, not _date, which now holds the 1st of the new
				// month.
				_calAdapter.setDate(_calendar, _orig.getTime());
			}
		});
		
		//	Next month
		mainView.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_date.add(Calendar.MONTH, 1);
				_date.set(Calendar.DAY_OF_MONTH, 1);
				_calendar.setAdapter(_calAdapter = new CalendarAdapter(_activity, _date.get(Calendar.MONTH), _date.get(Calendar.YEAR)));
				_monthName.setText((new SimpleDateFormat("MMMM yyyy")).format(_date.getTime()));
				_calAdapter.setDate(_calendar, _orig.getTime());
			}
		});
		
		GridView days = (GridView)mainView.findViewById(R.id.days);
		days.setAdapter(new DateAdapter(_activity));
		_calendar.setAdapter(_calAdapter = new CalendarAdapter(_activity, _date.get(Calendar.MONTH), _date.get(Calendar.YEAR)));
		_calendar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// Without a listener the tap only closes the dialog.
				if(_listener != null) {
					GridView grid = (GridView)adapter;
					Calendar date = Calendar.getInstance();
					// Grid items are Date objects; the picked day's time is replaced with the
					// captured hour and minute, and zero seconds.
					date.setTime((Date)grid.getItemAtPosition(position));
					date.set(Calendar.HOUR_OF_DAY, _hour);
					date.set(Calendar.MINUTE, _minute);
					date.set(Calendar.SECOND, 0);
					date.set(Calendar.MILLISECOND, 0);
						
					// Here the relative text is the date in the default locale's short format, not
					// a word like "today".
					_listener.onDate(date.getTime(), DateFormat.getInstance().format(date.getTime()));
				}
				_dialog.dismiss();
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	private void setupButtons() {
		// Position counts the slots filled so far; the first requested shortcut in table order
		// goes to the negative slot.
		int position = 0;	//	Negative, then Neutral, then Positive
				
		int[][] priorities;
		if(DueTodayApp.getOSCode() >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			priorities = BUTTON_PRIORITY;
		} else {
			priorities = BUTTON_PRIORITY_GB;
		}
		
		//	Which side the buttons go, depends on what we're showing
		_buttonAssignment = new int[_buttons.size()];
		
		for(int i = 0; i < priorities.length; i++) {
			if(_buttons.contains(priorities[i][0])) {
				switch(position) {
					case 0:
						_builder.setNegativeButton(priorities[i][1], onDialogButton);
						break;
					case 1:
						_builder.setNeutralButton(priorities[i][1], onDialogButton);
						break;
					case 2:
						_builder.setPositiveButton(priorities[i][1], onDialogButton);
						break;
				}
				_buttonAssignment[position] = priorities[i][0];
				position++;
			}
		}
	}
	
	private DialogInterface.OnClickListener onDialogButton = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			String relative = "";
			if(_listener != null) {
				Calendar date = Calendar.getInstance();
				
				int id;
				// Turns the pressed button into the slot index used by setupButtons; any other
				// value counts as the positive slot.
				switch(which) {
					case AlertDialog.BUTTON_NEGATIVE:
						id = 0; break;
					case AlertDialog.BUTTON_NEUTRAL:
						id = 1; break;
					default:
						id = 2; break;
				}
				
				// The result starts from the current moment, then gets the captured hour and
				// minute.
				date.set(Calendar.HOUR_OF_DAY, _hour);
				date.set(Calendar.MINUTE, _minute);
				date.set(Calendar.SECOND, 0);
				date.set(Calendar.MILLISECOND, 0);
					
				// Example: with {NODATE, TODAY}, the neutral button gives slot 1, so TODAY yields
				// today at the captured time with relative "today".
				switch(_buttonAssignment[id]) {
					case BUTTON_TODAY:
						relative = "today";
						break;
					case BUTTON_TOMORROW:
						date.add(Calendar.DAY_OF_MONTH, 1);
						relative = "tomorrow";
						break;
					case BUTTON_YESTERDAY:
						date.add(Calendar.DAY_OF_MONTH, -1);
						relative = "yesterday";
						break;
					case BUTTON_NODATE:
						// The listener receives a null Date with "no date".
						date = null;
						relative = "no date";
						break;
				}
				
				_listener.onDate(date != null ? date.getTime() : null, relative);
			}
	        // The dialog closes whether or not a listener is set.
	        dialog.dismiss();
	    }
	};
}
