/*
 * Builds the rows of a task's detail/edit list. The constructor reads preferences to decide which
 * field rows appear and in what order, and stores their row-type codes in views. getView turns
 * each position into a code and fills a label and a value from the task, opening a Database to
 * turn project, context, person and tag ids into names. It then shows either the normal value view
 * or the "not set" view. Project rows get an edit icon whose tag carries the project id, which
 * onEditClick decodes to open ProjectEdit, and updateTimer redraws the timer row in place.
 */
package com.meldeno.DueToday.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeno.DueToday.Activities.ProjectEdit;
import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Person;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EditAdapter extends BaseAdapter {
	private Activity _context;
	private Task _task;
	private Fonts _fonts;
	private SimpleDateFormat _dateFormat;
	/**
	 * Placed between the hour, minute and second fields of the estimate and timer rows.
	 */
	private char _timeSeparator;
	/**
	 * Index of the TIMER row within views, or -1 when the timer row is turned off; updateTimer
	 * depends on it.
	 */
	private int _timerIdx;
	
	/**
	 * Ordered row-type codes, where list index equals list position; getView reads only the codes,
	 * so the preference order below sets the display order.
	 */
	private ArrayList<Integer> views;
	
	/**
	 * Offsets added to an id before it is stored as the edit icon's tag: project 42 becomes tag
	 * 100042, and onEditClick treats only tags from 100000 to 199999 as project ids.
	 */
	public static final int CONTEXTVIEW = 200000;
	public static final int PROJECTVIEW = 100000;
	public static final int PROJECT = 0;
	public static final int CONTEXT = 1;
	public static final int PRIORITY= 2;
	public static final int ASSIGNED = 3;
	public static final int STATUS = 4;
	public static final int TODAY = 5;
	public static final int START = 6;
	public static final int DUE = 7;
	public static final int TAGS = 8;
	public static final int REMINDER = 9;
	public static final int REPEAT = 10;
	public static final int REPEATPARENT = 11;
	public static final int NOTES = 12;
	public static final int DUETIME = 13;
	public static final int STARTTIME = 14;
	public static final int ESTIMATE = 15;
	public static final int TIMER = 16;
	public static final int COMPLETE = 17;
	/**
	 * Equals the highest row-type code, 17.
	 */
	public static final int MAXITEMS = COMPLETE;
	
	public EditAdapter(Activity context, Task task) {
		_timeSeparator = DateTime.getTimeSeparator();
		
		Preferences prefs = Preferences.getPreferences(context);
		boolean hidePriority = prefs.get("hidePriority", false);
		// Zero when hidePriority is set, which keeps the PRIORITY row out even if TEditPriority is
		// on.
		int priority = hidePriority ? 0 : 1;
		
		_context = context;
		_fonts = new Fonts(_context);
		_task = task;
		_timerIdx = -1;
		_dateFormat = new SimpleDateFormat(prefs.get("LongDateFormat", "MMMM d, yyyy"));
		
		views = new ArrayList<Integer>();
		
		// Add the rows enabled in the preferences
		if (prefs.get("TEditProject", true)) views.add(EditAdapter.PROJECT);
		// Each row defaults to shown, except COMPLETE, which defaults to hidden.
		if (prefs.get("TEditContext", true)) views.add(EditAdapter.CONTEXT);
		if (prefs.get("TEditPriority", true) && (priority!=0)) views.add(EditAdapter.PRIORITY);
		if (prefs.get("TEditAssign", true)) views.add(EditAdapter.ASSIGNED);
		if (prefs.get("TEditStatus", true)) views.add(EditAdapter.STATUS);
		if (prefs.get("TEditFloating", true)) views.add(EditAdapter.TODAY);
		if (prefs.get("TEditStart", true)) views.add(EditAdapter.START);
		if (prefs.get("TEditStartTime", true)) views.add(EditAdapter.STARTTIME);
		if (prefs.get("TEditDue", true)) views.add(EditAdapter.DUE);
		if (prefs.get("TEditDueTime", true)) views.add(EditAdapter.DUETIME);
		if (prefs.get("TEditTags", true)) views.add(EditAdapter.TAGS);
		if (prefs.get("TEditReminder", true)) views.add(EditAdapter.REMINDER);
		if (prefs.get("TEditRepeat", true)) { 
			views.add(EditAdapter.REPEAT);
			// The parent-repeat row only appears for tasks that have a parent, and only when the
			// repeat row is enabled, so it always follows REPEAT.
			if (task.getParent() != -1) {
				// Add in parent repeat override
				views.add(EditAdapter.REPEATPARENT);
			}
		}
		if (prefs.get("TEstimate", true)) { views.add(EditAdapter.ESTIMATE); }
		// The size is read before the add, so _timerIdx is exactly the index TIMER lands at.
		if (prefs.get("TTimer", true)) { _timerIdx = views.size(); views.add(EditAdapter.TIMER); }
		if (prefs.get("TComplete", false)) { views.add(EditAdapter.COMPLETE); }
		if (prefs.get("TEditNotes", true)) views.add(EditAdapter.NOTES);
		
	}
	
	@Override
	public int getCount() {
		return views.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the boxed position itself, not a task field.
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		// The id is the row-type code rather than the position, so it identifies which field a row
		// shows whatever preferences hid.
		return views.get(position);
	}
	
	/**
	 * Stored as each inflated row's tag so recycled rows skip the child lookups; each getter calls
	 * findViewById only on its first use.
	 */
	private class Wrapper {
		private View _base;
		private TextView _label = null;
		private TextView _value = null;
		private TextView _valueNotSet = null;
		private ImageView _info = null;
		
		Wrapper(View v) {
			_base = v;
		}
		
		public TextView getLabel() {
			if (_label == null) {
				_label = (TextView)_base.findViewById(R.id.label);
			}
			
			return _label;
		}
		
		public TextView getValue() {
			if (_value == null) {
				_value = (TextView)_base.findViewById(R.id.value);
			}
			
			return _value;
		}
		
		public TextView getValueNotSet() {
			if (_valueNotSet == null) {
				_valueNotSet = (TextView)_base.findViewById(R.id.valueNotSet);
			}
			
			return _valueNotSet;
		}
		
		public ImageView getInfo() {
			if (_info == null) {
				_info = (ImageView)_base.findViewById(R.id.edit);
			}
			
			return _info;
		}
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	View row = convertView;
		Wrapper wrapper = null;
		boolean valueSet = false;
				
		// Only a freshly inflated row gets a Wrapper, the minimum height and the font sizes; a
		// recycled row keeps those from its first bind.
		if (row == null) {
			LayoutInflater inflater = _context.getLayoutInflater();
			
			row = inflater.inflate(R.layout.listedit_layout, null);
			wrapper = new Wrapper(row);
			row.setTag(wrapper);
			
			row.setMinimumHeight((int)DueTodayApp.scale(48));
			_fonts.adjustSize(2, wrapper.getLabel());
			_fonts.adjustSize(3, wrapper.getValue());
			_fonts.adjustSize(3, wrapper.getValueNotSet());
		} else {
			wrapper = (Wrapper)row.getTag();
		}

		// Reset on every bind because a recycled row may last have been a project row with the
		// icon visible; only the PROJECT branch shows it again.
		wrapper.getInfo().setVisibility(View.GONE);
		wrapper.getInfo().setOnClickListener(onEditClick);
		
		if (views.get(position) == TODAY) {
			wrapper.getLabel().setText(R.string.ShowToday);
			if (_task.getToday()) {
				wrapper.getValue().setText(R.string.yes);
			} else {
				wrapper.getValue().setText(R.string.no);
			}
			
			valueSet = _task.getToday();
		} else if (views.get(position) == PROJECT) {
			// Each bind opens and closes its own Database; a task whose project is not found shows
			// the Inbox name as not set and keeps the icon hidden.
			Database db = new Database(_context);
			Project proj = db.fetchProject(_task.getProject());
			wrapper.getLabel().setText(R.string.Project);
			if (proj == null) {
				wrapper.getValue().setText(R.string.FolderInbox);
			} else {
				wrapper.getValue().setText(proj.getFullDisplayName());
				valueSet = true;
				wrapper.getInfo().setTag(PROJECTVIEW + proj.getId());
				wrapper.getInfo().setVisibility(View.VISIBLE);
			}
			db.close();
		} else if (views.get(position) == CONTEXT) {
			Database db = new Database(_context);
			Cxt context = db.fetchContext(_task.getContext());
			wrapper.getLabel().setText(R.string.Context);
			if (context == null) {
				wrapper.getValue().setText(R.string.None);
			} else {
				valueSet = true;
				wrapper.getValue().setText(context.getName());
			}
			db.close();
		} else if (views.get(position) == PRIORITY) { 
			wrapper.getLabel().setText(R.string.Priority);
			
			valueSet = true;
			String[] priorities = _context.getResources().getStringArray(R.array.Priorities);
			// Out-of-range priorities show their number instead: with a five-entry array, priority
			// 7 shows "7".
			if ((_task.getPriority() >= 0) && (_task.getPriority() < priorities.length)) {
				wrapper.getValue().setText(priorities[_task.getPriority()]);
			} else {
				wrapper.getValue().setText(Integer.toString(_task.getPriority()));
			}
		} else if (views.get(position) == ASSIGNED) {
			wrapper.getLabel().setText(R.string.Assign);
			if (_task.getPerson().size() > 0) {
				String people = new String();
				int max = _task.getPerson().size();
				Database db = new Database(_context);
				for (int i=0; i<max; i++) {
					Person person = db.fetchPerson(_task.getPerson().get(i));
					// Ids with no matching person are skipped, and the comma goes only between
					// found names.
					if (person != null) {
						if (people.length() > 0) people += ", ";
						people += person.getName();
					}
				}
				db.close();
				valueSet = true;
				wrapper.getValue().setText(people);
			} else {
				wrapper.getValue().setText(R.string.None);
			}
		} else if (views.get(position) == STATUS) {
			wrapper.getLabel().setText(R.string.status);
			String[] statuses = _context.getResources().getStringArray(R.array.Statuses);
			// The status indexes the array directly, and status 0 counts as not set.
			wrapper.getValue().setText(statuses[_task.getStatus()]);
			if (_task.getStatus() != 0) {
				valueSet = true;
			} else {
				valueSet = false;
			}
		} else if (views.get(position) == START) {
			wrapper.getLabel().setText(R.string.Start);
			if (_task.getStart() == null) {
				wrapper.getValue().setText(R.string.None);
			} else {
				valueSet = true;
				String date = _dateFormat.format(_task.getStart());
				wrapper.getValue().setText(date);
			}
		} else if (views.get(position) == STARTTIME) {
			wrapper.getLabel().setText(R.string.StartTime);
			if (!_task.getStartTime()) {
				wrapper.getValue().setText(R.string.None);
			} else {
				valueSet = true;
				// The time shown comes from the start date itself; the getStartTime flag only says
				// whether that time is meaningful.
				String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(_task.getStart());
				wrapper.getValue().setText(time);
			}
		} else if (views.get(position) == DUE) {
			wrapper.getLabel().setText(R.string.Due);
			if (_task.getDue() == null) {
				wrapper.getValue().setText(R.string.None);
			} else {
				valueSet = true;
				String date = _dateFormat.format(_task.getDue());
				wrapper.getValue().setText(date);
			}
		} else if (views.get(position) == DUETIME) {
			wrapper.getLabel().setText(R.string.DueTime);
			if (!_task.getDueTime()) {
				wrapper.getValue().setText(R.string.None);
			} else {
				valueSet = true;
				String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(_task.getDue());
				wrapper.getValue().setText(time);
			}
		} else if (views.get(position) == TAGS) {
			wrapper.getLabel().setText(R.string.Tags);
			if (_task.getTags().size() > 0) {
				valueSet = true;
				String tags = new String();
				Database db = new Database(_context);
				for (int i=0; i<_task.getTags().size(); i++) {
					Tag tag = db.fetchTag(_task.getTags().get(i));
					if (tag != null) {
						if (tags.length() > 0) tags += ", ";
						tags += tag.getName();
					}
				}
				db.close();
				// When no tag id resolves to a tag, the row falls back to None and counts as not
				// set.
				if (tags.length() == 0) {
					tags = _context.getString(R.string.None);
					valueSet = false;
				}
				wrapper.getValue().setText(tags);
			} else {
				wrapper.getValue().setText(R.string.None);
			}
		} else if (views.get(position) == REPEAT) {
			Task.Repeat repeat = _task.getRepeat();
			
			wrapper.getLabel().setText(R.string.Repeat);
			
			if (!repeat.repeat) {
				// With repeating off, the value is the word Repeat itself, shown in not-set style.
				wrapper.getValue().setText(R.string.Repeat);
			} else {
				// Set the repeating information
				String pattern = "";
				// Set based on repeat type
				switch (repeat.method) {
				case 0:
					pattern = _context.getString(R.string.RepeatDay);
					break;
				case 1:
					pattern = _context.getString(R.string.RepeatWeekly);
					break;
				case 2:
					pattern = _context.getString(R.string.RepeatMonthly);
					break;
				case 3:
					pattern = _context.getString(R.string.RepeatYearly);
					break;
				case 4:
					// Build day list
					pattern = _context.getString(R.string.RepeatEvery);
					Calendar cal = Calendar.getInstance();
					// A dow from 1 to 7 names one Calendar weekday; any other value is a mask, and
					// each weekday whose Task.DAYS bit is set adds its short name, joined by
					// commas.
					if ((repeat.dow >= 1) && (repeat.dow <= 7)) {
						cal.set(Calendar.DAY_OF_WEEK, repeat.dow);
						pattern = String.format(pattern, new SimpleDateFormat("EEEE").format(cal.getTime()));
					} else {
						String days = "";
						for (int day=1; day < 8; day++) {
							if ((repeat.dow & Task.DAYS[day]) != 0) {
								if (days.length() > 0) days += ",";
								cal.set(Calendar.DAY_OF_WEEK, day);
								days += new SimpleDateFormat("EEE").format(cal.getTime());
							}
						}
						pattern = String.format(pattern, days);
					}
					break;
				case 5:
					pattern = _context.getString(R.string.RepeatOnThe);
					String[] everyLabels = _context.getResources().getStringArray(R.array.EveryTypes);
					Calendar cal2 = Calendar.getInstance();
					cal2.set(Calendar.DAY_OF_WEEK, repeat.dow);
					// An interval of 9999 selects label 5; other intervals index the labels
					// directly.
					int idx = repeat.interval == 9999 ? 5 : repeat.interval;
					pattern = String.format(pattern, everyLabels[idx], new SimpleDateFormat("EEEE").format(cal2.getTime()));
					break;
				default:
					break;
				}
				
				// Update the text field
				wrapper.getValue().setText(String.format(pattern, repeat.interval));
				valueSet = true;
			}
		} else if (views.get(position) == REPEATPARENT) {
			Task.Repeat repeat = _task.getRepeat();
			wrapper.getLabel().setText(R.string.RepeatParent);
			
			if (repeat.repeatWithParent) {
				valueSet = true;
				wrapper.getValue().setText(R.string.yes);
			} else {
				wrapper.getValue().setText(R.string.no);
			}
			
		} else if (views.get(position) == NOTES) {
			// Non-empty notes replace the label text and leave the value blank but marked set.
			if ((_task.getNotes() == null) || (_task.getNotes().length() == 0)) {
				wrapper.getLabel().setText(R.string.Notes);
				wrapper.getValue().setText(R.string.None);
			} else {
				wrapper.getLabel().setText(_task.getNotes());
				wrapper.getValue().setText("");
				valueSet = true;
			}
		} else if (views.get(position) == REMINDER) {
			wrapper.getLabel().setText(R.string.Reminder);
			if (_task.getReminder() != null) {
				String date = _dateFormat.format(_task.getReminder());
				String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(_task.getReminder());
				wrapper.getValue().setText(date + " " + time);
				valueSet = true;
			} else {
				wrapper.getValue().setText(R.string.None);
			}
		} else if (views.get(position) == ESTIMATE) {
			int totalMinutes = _task.getLength();
			int delta = totalMinutes;
			int days = 0;
			int hours = 0;
			int minutes = 0;
			valueSet = totalMinutes > 0 ? true : false;
			
			// Splits minutes into days, hours and minutes: 1565 becomes 1 day, leaving 125, then 2
			// hours and 5 minutes, shown as "1d 02:05" with a colon separator.
			days = delta / (24*60);
			delta = delta - (days * (24*60));
			hours = delta / 60;
			delta = delta - (hours * 60);
			minutes = delta;
			
			wrapper.getLabel().setText(R.string.Estimate);
			wrapper.getValue().setText(String.format("%dd %02d%c%02d", days, hours, _timeSeparator, minutes));
		} else if (views.get(position) == TIMER) {
			int totalSeconds = _task.getTimer();
			// While the timer is running, seconds elapsed since getTimerOn are added to the stored
			// total.
			if (_task.getTimerOn() != null) {
				totalSeconds += (int)((new Date().getTime() - _task.getTimerOn().getTime())/1000);
			}
			int delta = totalSeconds;
			int days = 0;
			int hours = 0;
			int minutes = 0;
			int seconds = 0;
			valueSet = totalSeconds > 0 ? true : false;
			
			// Same split in seconds: 90061 becomes 1 day, 1 hour, 1 minute and 1 second, shown as
			// "1d 01:01:01".
			days = delta / (24*60*60);
			delta = delta - (days * (24*60*60));
			hours = delta / (60*60);
			delta = delta - (hours * (60*60));
			minutes = delta / 60;
			delta = delta - (minutes * 60);
			seconds = delta;
			
			wrapper.getLabel().setText(R.string.Timer);
			wrapper.getValue().setText(String.format("%dd %02d%c%02d%c%02d", days, hours, _timeSeparator,
					minutes, _timeSeparator, seconds));
		} else if (views.get(position) == COMPLETE) {
			wrapper.getLabel().setText(R.string.CompleteTask);
			if (_task.getCompletedOn() == null) {
				wrapper.getValue().setText(R.string.None);
			} else {
				valueSet = true;
				String date = _dateFormat.format(_task.getCompletedOn());
				wrapper.getValue().setText(date);
			}
		}
				
		// Both views carry the same text and exactly one is visible, so unset fields show through
		// the valueNotSet view's styling.
		wrapper.getValue().setVisibility(valueSet ? View.VISIBLE : View.GONE);
		wrapper.getValueNotSet().setText(wrapper.getValue().getText().toString());
		wrapper.getValueNotSet().setVisibility(valueSet ? View.GONE : View.VISIBLE);

		return(row);
	}
	
	private View.OnClickListener onEditClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The tag is the Integer set in the PROJECT branch; the icon is only visible there,
			// and any other range starts nothing.
			int id = (Integer)view.getTag();
			Intent intent = new Intent();
			
			if (id >= PROJECTVIEW && id < CONTEXTVIEW) {
				intent.setClass(_context, ProjectEdit.class);
				intent.putExtra("id", id-PROJECTVIEW);
				_context.startActivity(intent);
			}

		}
	};
	
	/**
	 * Passes the on-screen child as convertView so getView rewrites it in place; getChildAt
	 * returns null when the timer row is scrolled off, and getView then builds a detached row.
	 */
	public void updateTimer(ListView view) {
		if (_timerIdx != -1)
			getView(_timerIdx, view.getChildAt(_timerIdx - view.getFirstVisiblePosition()), null);
	}
	
	/**
	 * True when either the estimate or the timer row is shown.
	 */
	public boolean timerEnabled() {
		return (views.contains(ESTIMATE) || views.contains(TIMER)) ? true : false;
	}
}
