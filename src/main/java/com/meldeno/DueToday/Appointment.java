/*
 * Turns a task into a calendar event. onCreate loads the task with its project and context. It
 * prefills the subject, a one-hour slot starting now, the location and the notes, then queries the
 * calendar provider asynchronously for writable, synced calendars. QueryHandler fills the spinner
 * and only then enables it and Save. Date buttons go through CalendarPicker and onActivityResult,
 * and time buttons through TimePickerDialog listeners. save() updates the event stored on the task
 * or inserts a new one, writes the new event id back to the task, and remembers the chosen
 * calendar.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.meldeno.DueToday.Preferences.Preferences;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class Appointment extends Activity
{
	public static final String TASKID = "id";
	private static final int SETFROM_RESULT = 1;
	private static final int SETTO_RESULT = 2;

	/**
	 * Keeps only calendars with an access level of at least 500 that sync events.
	 */
	private static final String CALENDARS_WHERE = "access_level>=500 AND sync_events=1";
	private static final String CALENDARS_SORT = "displayName ASC";
	private static final String[] CALENDARS_PROJECTION = new String[] {"_id", "displayName"};

	private Task _task;
	private Button _btnFromDate;
	private Button _btnFromTime;
	private Button _btnToDate;
	private Button _btnToTime;
	private Button _btnSave;
	private CheckBox _cbxAllDay;
	private Spinner _spnCalendars;
	private Date _from;
	private Date _to;
	private String _subject;
	private String _context;
	private String _notes;
	/**
	 * Parallel to _calIds; both are filled in query order, which is also the spinner order.
	 */
	private String[] _calNames;
	private int[] _calIds;
	/**
	 * Spinner position of the last used calendar, 0 when it is not found.
	 */
	private int _calIndex = 0;
	/**
	 * Calendar id from the "LastCalendar" preference, -1 when none is stored.
	 */
	private int _lastCal;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calendar);

        Intent intent = getIntent();
    	int id = intent.getIntExtra(TASKID, -1);
    	Database db = new Database(this);
    	
    	_task = db.fetchTask(id);
    	
    	Project prj =  db.fetchProject(_task.getProject());
    	Context cxt =  db.fetchContext(_task.getContext());
    	
    	db.close();
    	
    	String title = _task.getSubject();
    	String project = (prj != null) ? prj.getName() : null;
    	String context = (cxt != null) ? cxt.getName() : null;
    	Date today = new Date();
    	Preferences prefs = Preferences.getPreferences(this);
    	
		_btnFromDate = (Button)findViewById(R.id.fromdate);
		_btnFromTime = (Button)findViewById(R.id.fromtime);
		_btnToDate = (Button)findViewById(R.id.todate);
		_btnToTime = (Button)findViewById(R.id.totime);
		_cbxAllDay = (CheckBox)findViewById(R.id.allday);
		_spnCalendars = (Spinner)findViewById(R.id.calendar);
		_btnSave = (Button)findViewById(R.id.save);

		// Stays disabled until QueryHandler has loaded the calendars.
		_spnCalendars.setEnabled(false);
		
		_btnFromDate.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setDate(SETFROM_RESULT, _from);
			}
		});

		_btnFromTime.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setTime(_from, onSetFrom);
			}
		});

		_btnToDate.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setDate(SETTO_RESULT, _to);
			}
		});

		_btnToTime.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setTime(_to, onSetTo);
			}
		});

		_btnSave.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				save();
			}
		});
		
		_cbxAllDay.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// isChecked already reflects the click, so checking all-day disables both time
				// buttons.
				boolean val = !_cbxAllDay.isChecked();
				
				_btnFromTime.setEnabled(val);
				_btnToTime.setEnabled(val);
			}
		});
		
		((Button)findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		// Drops seconds and milliseconds, so 14:37:22 becomes 14:37:00 and _to becomes 15:37:00.
		_from = new Date(today.getYear(), today.getMonth(), today.getDate(), today.getHours(), today.getMinutes());
		_to = new Date(_from.getTime() + (60 * 60 * 1000));
		// A project "Home" and a task "Paint" give the subject "Home - Paint".
		_subject = (project != null) ? (project + " - " + title) : title;
		_context = (context != null) ? context : "";
		_notes = _task.getNotes();

		((TextView)findViewById(R.id.subject)).setText(_subject);
		updateDate(_btnFromDate, _from);
		updateTime(_btnFromTime, _from);
		updateDate(_btnToDate, _to);
		updateTime(_btnToTime, _to);
		
		_lastCal = prefs.get("LastCalendar", -1);
		QueryHandler handler = new QueryHandler(getContentResolver());
		// API level 8 and above use the com.android.calendar authority, and older levels use
		// "calendar".
		if (Integer.parseInt(Build.VERSION.SDK) >= 8)
	        handler.startQuery(0, null, Uri.parse("content://com.android.calendar/calendars"), CALENDARS_PROJECTION, CALENDARS_WHERE, null, CALENDARS_SORT);
		else
	        handler.startQuery(0, null, Uri.parse("content://calendar/calendars"), CALENDARS_PROJECTION, CALENDARS_WHERE, null, CALENDARS_SORT);
    }

    private void setDate(int requestCode, Date date)
    {
		Intent i = new Intent(this, CalendarPicker.class);

		// Passes the current date in milliseconds and asks the picker to hide its no-date choice.
		i.putExtra(CalendarPicker.DATE_SET, date.getTime());
		i.putExtra(CalendarPicker.HIDE_NODATE, true);
		
    	startActivityForResult(i, requestCode);
    }

    private void setTime(Date date, TimePickerDialog.OnTimeSetListener listener)
    {
    	// false gives a 12-hour display.
    	TimePickerDialog dlg = new TimePickerDialog(this, listener, date.getHours(), date.getMinutes(), false);
    	dlg.show();
    }

    private void save()
    {
		ContentValues values = new ContentValues();
		// The spinner position indexes _calIds because the adapter rows were built in the same
		// order.
		int index = _spnCalendars.getSelectedItemPosition();
        ContentResolver cr = getContentResolver();
		int updateCount = 0;
		Preferences prefs = Preferences.getPreferences(this);

		// The keys are calendar provider event columns; times go in as epoch milliseconds.
		values.put("eventTimezone", TimeZone.getDefault().getID());
		values.put("calendar_id", _calIds[index]);
		values.put("title", _subject);
		values.put("allDay", _cbxAllDay.isChecked() ? 1 : 0);
		values.put("dtstart", _from.getTime());
		values.put("dtend", _to.getTime());
		values.put("description", _notes);
		values.put("hasAlarm", 0);
		values.put("transparency", 0);
		values.put("visibility", 0);
		
		// A location is set only when the task's context has a name.
		if (_context.length() > 0)
			values.put("eventLocation", _context);
		
		Uri uri;
		
		if (Integer.parseInt(Build.VERSION.SDK) >= 8)
			uri = Uri.parse("content://com.android.calendar/events");
		else
			uri = Uri.parse("content://calendar/events");

		try
		{
			// Update the existing event first; insert a new one if nothing was updated
			if (_task.getCalendarId() != -1)
			{
				// Appends the stored event id to the events URI to address that single event.
				Uri update = ContentUris.withAppendedId(uri, _task.getCalendarId());

				updateCount = cr.update(update, values, null, null);
			}

			// Stays 0 when the task has no stored event (-1) or the update matched no row; either
			// way a new event is inserted.
			if (updateCount == 0)
			{
		        Uri event = cr.insert(uri, values);

		        if (event == null)
		        {
		        	Toast.makeText(this, "Error creating appointment", Toast.LENGTH_SHORT).show();
		        	return;
		        }
		        
		        // Reads the trailing id from the returned URI, narrowed to int.
		        int id = (int)ContentUris.parseId(event);

		        _task.setCalendarId(id);
				Database db = new Database(this);
		        db.saveTask(_task);
		        db.close();
			}
		}
		catch (Exception e)
		{
        	Toast.makeText(this, "Error creating appointment", Toast.LENGTH_SHORT).show();
        	return;
		}
		
		// Reached only after a successful update or insert, so the calendar is preselected next
		// time.
		prefs.put("LastCalendar", _calIds[index]);
		prefs.commit();
        setResult(RESULT_OK);
		finish();
    }

    private TimePickerDialog.OnTimeSetListener onSetFrom = new TimePickerDialog.OnTimeSetListener()
    {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			// Keeps the date of _from and replaces only the time, with seconds set to 0.
			_from = new Date(_from.getYear(), _from.getMonth(), _from.getDate(), hourOfDay, minute, 0);
			
			updateTime(_btnFromTime, _from);
		}
	};
	
    private TimePickerDialog.OnTimeSetListener onSetTo = new TimePickerDialog.OnTimeSetListener()
    {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			_to = new Date(_to.getYear(), _to.getMonth(), _to.getDate(), hourOfDay, minute, 0);
			
			updateTime(_btnToTime, _to);
		}
	};

	private void updateDate(Button btn, Date date)
	{
		btn.setText(DateFormat.getDateInstance(DateFormat.FULL).format(date));
	}
	
	private void updateTime(Button btn, Date date)
	{
		btn.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if ((requestCode == SETFROM_RESULT) && (resultCode == Activity.RESULT_OK))
		{
			long lResult = data.getLongExtra(CalendarPicker.DATE_RESULT, 0);
			Date result = new Date(lResult);

			// Takes the date from the picker but keeps the time of day already on _from.
			_from = new Date(result.getYear(), result.getMonth(), result.getDate(), _from.getHours(), _from.getMinutes());

			updateDate(_btnFromDate, _from);
			// If the new start falls after the end, the end moves to the start and the event has
			// zero length.
			if (_from.getTime() > _to.getTime())
			{
				_to = new Date(_from.getTime());

				updateDate(_btnToDate, _to);
				updateTime(_btnToTime, _to);
			}
		}
		else if ((requestCode == SETTO_RESULT) && (resultCode == Activity.RESULT_OK))
		{
			long lResult = data.getLongExtra(CalendarPicker.DATE_RESULT, 0);
			Date result = new Date(lResult);

			// The raw picked value is compared with _from; an earlier date is ignored without
			// notice.
			if (lResult >= _from.getTime())
			{
				_to = new Date(result.getYear(), result.getMonth(), result.getDate(), _to.getHours(), _to.getMinutes());

				updateDate(_btnToDate, _to);
			}
		}
    }

	private class QueryHandler extends AsyncQueryHandler
    {
		public QueryHandler(ContentResolver cr)
		{
    		super(cr);
    	}

    	@Override
    	protected void onQueryComplete(int token, Object cookie, Cursor cursor)
    	{
    		if (cursor != null)
    		{
    	        int numCalendars = cursor.getCount();
    	        _calNames = new String[numCalendars];
    	        _calIds = new int[numCalendars];
    			ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
    			
    	        for (int i = 0; i < numCalendars; i++)
    	        {
    	        	cursor.moveToPosition(i);
    	            // Column 0 is "_id" as in CALENDARS_PROJECTION and is read as a string, then
    	            // parsed.
    	            _calIds[i] = Integer.parseInt(cursor.getString(0));
    	            _calNames[i] = cursor.getString(1);
    	            
    	            HashMap<String, String> item = new HashMap<String, String>();
    				
    				item.put("text", _calNames[i]); // name
    				items.add(item);

    	            // Selects the calendar whose id matches the one saved by the last successful
    	            // save.
    	            if (_calIds[i] == _lastCal)
    	            	_calIndex = i;
    	        }
    	        cursor.close();
    	
    			// When no calendars come back, the spinner and Save are not enabled here.
    			if (items.size() > 0)
    			{
    				SimpleAdapter adapter = new SimpleAdapter(Appointment.this, items, R.layout.spinner_item, new String[]{"text"}, new int[]{R.id.item});

    				adapter.setDropDownViewResource(R.layout.spinner_dropdown);
    				_spnCalendars.setAdapter(adapter);
    				_spnCalendars.setSelection(_calIndex);
    				_spnCalendars.setEnabled(true);
    				_btnSave.setEnabled(true);
    			}
    		}
    	}
    }

}
