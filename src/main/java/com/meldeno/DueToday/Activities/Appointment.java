/*
 * Turns one stored task into a calendar event the user can adjust before saving. onCreate loads
 * the task named by the intent extra, with its project and context, seeds the start and end times
 * and the subject, then asks Calendar for the device calendars, which QueryHandler puts into the
 * spinner before enabling it and Save. Date buttons open CalendarPicker, whose callback goes
 * through onActivityResult tagged with a request code; time buttons open TimePickerDialog with
 * onSetFrom or onSetTo. save builds the event row, updates the task's existing event or creates
 * one and stores its id on the task, and remembers the chosen calendar.
 */
package com.meldeno.DueToday.Activities;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.meldeno.DueToday.Classes.Calendar;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.Dialogs.CalendarPicker;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class Appointment extends Activity
{
	/**
	 * Extra key that carries the picked date as epoch milliseconds from setDate's picker callback
	 * into onActivityResult.
	 */
	private final static String DATE_EXTRA = "CalendarPickerDate";
	
	/**
	 * Intent extra holding the task id; when no task is found for it, onCreate finishes at once.
	 */
	public final static String TASKID = "id";
	
	/**
	 * Request codes telling onActivityResult whether a picked date belongs to the start or the
	 * end.
	 */
	private final static int SETFROM_RESULT = 1;
	private final static int SETTO_RESULT = 2; 
	
	private Button _btnFromDate;
	private Button _btnFromTime;
	private Button _btnToDate;
	private Button _btnToTime;
	private Button _btnSave;
	
	private CheckBox _cbxAllDay;
	
	private Spinner _spnCalendars;
	
	/**
	 * Calendar ids in the same order as the spinner rows, filled by QueryHandler; save reads the
	 * id at the selected position.
	 */
	private int _calIds[];
	/**
	 * Row preselected in the spinner: the row whose id equals _lastCal, or 0 if none matches.
	 */
	private int _calIndex=0;
	/**
	 * Calendar id saved under "LastCalendar" by the last successful save, -1 when none is stored.
	 */
	private int _lastCal;
	
	private Date _from;
	private Date _to;
	
	/**
	 * Event text: _subject becomes the title, _context the location (empty means none) and _notes
	 * the start of the description.
	 */
	private String _subject;
	private String _context;
	private String _notes;
	
	private Task _task;
	
	/**
	 * Keeps the start's date and replaces its time; delta is taken before _from changes so that a
	 * start moved past the end drags the end along. Example: 9:00–10:00 with 11:30 picked gives a
	 * delta of 1h, so the end becomes 12:30.
	 */
	private TimePickerDialog.OnTimeSetListener onSetFrom = new TimePickerDialog.OnTimeSetListener() {
		
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			long delta = _to.getTime() - _from.getTime();
			Date dt = new Date(_from.getYear(),_from.getMonth(),_from.getDate(),hourOfDay,minute,0);
			
			if(dt.getTime() > _to.getTime())
			{
				_to.setTime(dt.getTime()+delta);
				updateDate(_btnToDate,_to);
				updateTime(_btnToTime,_to);
			}
			_from=dt;
			updateTime(_btnFromTime,_from );
		}
	};
	
	/**
	 * Keeps the end's date and replaces its time, raising the end to the start if the new time
	 * would fall before it.
	 */
	private TimePickerDialog.OnTimeSetListener onSetTo = new TimePickerDialog.OnTimeSetListener() {
		
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			_to = new Date(_to.getYear(),_to.getMonth(),_to.getDate(),hourOfDay,minute,0);
			
			if(_to.getTime() < _from.getTime())
				_to.setTime(_from.getTime());
			
			updateTime(_btnToTime, _to);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The theme has to be chosen before setContentView inflates the layout for it to apply.
		if(Preferences.getPreferences(this).get("AppTheme",true))
			setTheme(R.style.LightTheme);
		else
			setTheme(R.style.DefTheme);
		
		setContentView(R.layout.calendar);
		setTitle(R.string.AddCalendar);
		
		int id = getIntent().getIntExtra(TASKID, -1);
    	Database db = new Database(this);
    	
		_task = db.fetchTask(id);
		
		if(_task==null)
		{
			db.close();
			finish();
			return;
		}
		
		Project prj = db.fetchProject(_task.getProject());
		Cxt cxt = db.fetchContext(_task.getContext());
		
		// The database is closed here and reopened in save only when a new event id must be
		// stored.
		db.close();
		
		String title = _task.getSubject();
		
		String project = prj!= null ? prj.getFullDisplayName(): null;
		String context = cxt != null ? cxt.getName() : null;
		
		Date today = new Date();
		Preferences prefs = Preferences.getPreferences(this);
		
		_btnFromDate = (Button)findViewById(R.id.fromdate);
		_btnFromTime = (Button)findViewById(R.id.fromtime);
		_btnToDate = (Button)findViewById(R.id.todate);
		_btnToTime = (Button)findViewById(R.id.totime);
		
		_cbxAllDay = (CheckBox)findViewById(R.id.allday);
		
		_spnCalendars = (Spinner)findViewById(R.id.calendar);
		_btnSave = (Button)findViewById(R.id.save);
		
		// Stays disabled until QueryHandler has a calendar list, since save indexes _calIds by the
		// spinner position.
		_spnCalendars.setEnabled(false);
		
		_btnFromDate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setDate(SETFROM_RESULT, _from);
			}
		});
		
		_btnFromTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setTime(_from, onSetFrom);
			}
		});
		
		_btnToDate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setDate(SETTO_RESULT, _to);
			}
		});
		
		_btnToTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setTime(_to, onSetTo);
			}
		});
		
		_btnSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				save();
			}
		});
		
		_cbxAllDay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// All-day turns the time buttons off; the times are kept and used again if the box
				// is cleared.
				boolean enabled = !_cbxAllDay.isChecked();
				
				_btnFromTime.setEnabled(enabled);
				_btnToTime.setEnabled(enabled);
			}
		});
		
		((Button)findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// The task's start time seeds the start (its due time when it has no start time) and a
		// later due time seeds the end; otherwise the event lasts an hour.
		if(_task.getStartTime() && _task.getStart()!=null)
			_from = _task.getStart();
		else if(_task.getDueTime() && _task.getDue()!=null)
			_from = _task.getDue();
		else
			_from = new Date(today.getYear(),today.getMonth(),today.getDate(),today.getHours()+1,0);
		
		// Example: with no task times at 14:37, _from becomes 15:00 and _to 16:00; a due time not
		// after _from also falls back to one hour.
		if(_task.getDueTime() && _task.getDue()!=null && _task.getDue().after(_from))
			_to = _task.getDue();
		else
			_to = new Date(_from.getTime()+3600*1000);
		
		if(project!=null)
			_subject = project+" - "+title;
		else
			_subject = title;
		
		if(context != null)
			_context = context;
		else
			_context = "";
		
		_notes = _task.getNotes();
		
		((TextView)findViewById(R.id.subject)).setText(_subject);
		
		this.updateDate(_btnFromDate, _from);
		this.updateTime(_btnFromTime, _from);
		this.updateDate(_btnToDate, _to);
		this.updateTime(_btnToTime, _to);
		
		// Read before the query so QueryHandler can preselect the matching calendar.
		_lastCal = prefs.get("LastCalendar", -1);
		
		Calendar cal = new Calendar(this);
		
		// The calendar list arrives in QueryHandler.onGetCalendars.
		cal.queryCalendars(new QueryHandler());
		
	}



	/**
	 * The picker callback calls onActivityResult directly with a built Intent, so both date
	 * buttons share one result path; a null date is sent as 0.
	 */
	private void setDate(int requestCode, Date date)
	{
		new CalendarPicker(this).showToday().setDate(date).setListener(new CalendarPicker.OnDatePicked()
		{
			@Override
			public void onDate(Date dt, String dateString)
			{
				Intent i = new Intent();
				
				i.putExtra(DATE_EXTRA, dt != null ? dt.getTime(): 0L);
				Appointment.this.onActivityResult(requestCode, RESULT_OK, i);
			}
		}).show();
	}
	
	/**
	 * Opens the dialog at the date's current hour and minute; false shows a 12-hour clock.
	 */
	private void setTime(Date date, TimePickerDialog.OnTimeSetListener listener)
	{	
		TimePickerDialog dlg = new TimePickerDialog(this, listener, date.getHours(), date.getMinutes(), false);
		dlg.show();
	}
	
	private void save()
	{
		 ContentValues values = new ContentValues();
		 
		 // Valid only after QueryHandler has filled _calIds in spinner order.
		 int index = _spnCalendars.getSelectedItemPosition();
		 
		 Preferences prefs = Preferences.getPreferences(this);
		 
		 Calendar calendar = new Calendar(this);
		 
		 String notes = _notes;
		 // A blank line separates existing notes from the task link, which uses the sync id unless
		 // it is -1, then the local id.
		 if(notes.length() > 0)
			 notes += "\n\n";
		 
		 notes+= String.format("http://planner.example/task/%d", _task.getSyncId() != -1 ? _task.getSyncId() : _task.getId());
		 
		 values.put("eventTimezone", TimeZone.getDefault().getID());
		 values.put("calendar_id", _calIds[index]);
		 values.put("title", _subject);
		 values.put("allDay", _cbxAllDay.isChecked() ? 1 : 0);
		 
		 if(!_cbxAllDay.isChecked())
		 {
		 	values.put("dtstart", _from.getTime());
		 	values.put("dtend", _to.getTime());
		 } else
		 {
		 	// All-day events span from the start of the first day to the end of the last day
		 	java.util.Calendar c = java.util.Calendar.getInstance();
		 	
		 	c.setTime(_from);
		 	c.set(java.util.Calendar.HOUR_OF_DAY, 0);
		 	c.set(java.util.Calendar.MINUTE, 0);
		 	
		 	values.put("dtstart", c.getTimeInMillis());
		 	
		 	c.setTime(_to);
		 	c.set(java.util.Calendar.HOUR_OF_DAY, 23);
		 	c.set(java.util.Calendar.MINUTE, 59);
		 	
		 	values.put("dtend", c.getTimeInMillis());
		 }
		 
		 values.put("description", notes);
		 values.put("hasAlarm", 0);
		 values.put("transparency", 0);
		 values.put("visibility", 0);
		 
		 
		 // The location is set only when the task has a context.
		 if(_context.length() > 0)
			 values.put("eventLocation", _context);
		 

		 // An event already linked to the task is updated first; if there is none or the update
		 // reports false, a new event is created and its id saved on the task.
		 boolean updated=false;
		 
		 try
		 {
			 if(_task.getCalendarId() != -1)
				 updated = calendar.updateAppointment(_task.getCalendarId(), values);
			 
			 if(!updated)
			 {
				 int id = calendar.createAppointment(values);
				 
				 // On failure the activity stays open and the last-calendar preference is left
				 // unchanged.
				 if(id == -1)
				 {
					 Toast.makeText(this, "Error creating appointment", Toast.LENGTH_SHORT).show();
					 return;
				 }
				 
				 _task.setCalendarId(id);
				 Database db = new Database(this);
				 
				 db.save(_task);
				 
				 db.close();
			 }
		 }
		 catch(Exception e)
		 {
			 Toast.makeText(this, "Error creating appointment", Toast.LENGTH_SHORT).show();
			 return;
		 }
		 
		 // The calendar is remembered only after a successful update or create, to be preselected
		 // next time.
		 prefs.put("LastCalendar", _calIds[index]);
		 prefs.commit();
		 
		 setResult(RESULT_OK);
		 finish();
	}
	
	/**
	 * Shows the full localized date, for example a weekday, month, day and year.
	 */
	private void updateDate(Button btn, Date date)
	{
		btn.setText(DateFormat.getDateInstance(DateFormat.FULL).format(date));
	}
	
	/**
	 * Shows the short localized time, such as hour and minute.
	 */
	private void updateTime(Button btn, Date date)
	{
		btn.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == SETFROM_RESULT)
		{
			if(resultCode == RESULT_OK)
			{
				// The picked day takes the start's existing time; a start now later than the end
				// pulls the end to the same instant.
				long lResult = data.getLongExtra(DATE_EXTRA, 0);
				Date result = new Date(lResult);
				
				_from= new Date(result.getYear(), result.getMonth(), result.getDate(), _from.getHours(), _from.getMinutes());
				updateDate(_btnFromDate,_from);
				
				if(_from.getTime() > _to.getTime())
				{
					_to = new Date(_from.getTime());
					updateDate(_btnToDate, _to);
					updateTime(_btnToTime, _to);
				}
			}
		} 
		else if(requestCode == SETTO_RESULT)
		{
			if(resultCode == RESULT_OK)
			{
				long lResult = data.getLongExtra(DATE_EXTRA, 0);
				Date result = new Date(lResult);
				
				// An end date whose millisecond value is before the start is ignored, leaving the
				// end unchanged.
				if(lResult>=_from.getTime())
				{
					_to= new Date(result.getYear(), result.getMonth(), result.getDate(), _to.getHours(), _to.getMinutes());
					updateDate(_btnToDate,_to);
				}
			}
		}
	}
	
	private class QueryHandler extends Calendar.CalendarListener
	{

		@Override
		public void onGetCalendars(Calendar.Calendars[] cals)
		{
			// Builds one spinner row per calendar; with an empty list the spinner and Save are not
			// enabled.
			int size = cals.length;
			ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
			
			_calIds = new int[size];
			
			for(int i=0;i<size; i++)
			{
				HashMap<String, String> item = new HashMap<String, String>();
				
				item.put("text", cals[i].name);
				
				items.add(item);
			
				_calIds[i] = cals[i].id;
				
				if(cals[i].id == _lastCal)
					_calIndex=i;
			}
			
			if(items.size()>0)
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
