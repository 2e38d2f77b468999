/*
 * Shows a read-only summary of one task, loaded by local id from an "id" extra or by the last path
 * segment of an opened URI, and offers complete, edit, delete, snooze, convert, share, calendar
 * and a running time tracker. onCreate opens a Database, fetches the task and related rows, fills
 * or hides each section, then closes the database before wiring the buttons. The options menu
 * routes to the same listeners the buttons use. The timer shares the _task fields getTimer and
 * getTimerOn with a Handler that reposts onTimer every second, and onPause and onResume stop and
 * restart that loop.
 */
package com.meldeno.DueToday.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.Classes.MenuBar;
import com.meldeno.DueToday.Classes.NumberSelector;
import com.meldeno.DueToday.Classes.Sharing;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.DueToday;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.Preferences.PrefValues;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;
import com.meldeno.DueToday.Services.AlarmService;
import com.meldeno.DueToday.Widget;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class TaskSummary extends Activity
{
	/**
	 * Size keys passed to Fonts.adjustSize: section headers use FONT_HEADERS, field values use
	 * FONT_VALUES, and the subject uses key 8.
	 */
	private static final int	FONT_HEADERS = 9;
	private static final int	FONT_VALUES = 10;
	
	public final static String CONTENT_URI = "content://com.meldeno.DueToday/task/";
	public static final String LINKED_URI = "http://planner.example/task/";
	public static final String ASSIGNED_URI = "duetoday://TaskAssign/";
	/**
	 * Boolean intent extra; when true, onCreate makes the snooze button's row visible.
	 */
	public final static String REMINDER = "Snooze";
	
	private MenuBar _menuBar;
	private Task _task;

	TextView	_timerText;
	TextView	_project;
	TextView	_context;
	TextView	_start;
	TextView	_due;
	TextView	_reminder;
	/**
	 * True when the task came from URI data rather than an "id" extra; onProjectComplete passes
	 * its negation to Widget.updateAllWidgets.
	 */
	boolean 	_fromWidget;
	
	char		_timeSeparator = DateTime.getTimeSeparator();
	
	/**
	 * Main-thread Handler that drives the once-a-second timer display through onTimer.
	 */
	Handler   	_timer = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Bundle 			extras = getIntent().getExtras();
		boolean			showWhen = false;
		Preferences		prefs = Preferences.getPreferences(this);
		Fonts			fonts = new Fonts(this);
		String  		data = getIntent().getDataString();
		String[]		statuses = getResources().getStringArray(R.array.Statuses);
		String[]		priorities = getResources().getStringArray(R.array.Priorities);
		
		super.onCreate(savedInstanceState);

		// The theme is applied before setContentView so the inflated layout picks it up.
		applyTheme();
		setContentView(R.layout.task_summary);
		setTitle(R.string.TaskSummary);

		// Adjust screen elements if we're on a large landscape screen
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		
		display.getMetrics(dm);
		
		// On wide landscape screens the content is fixed at 750 px and the spare width is split
		// between two padding views; at 1280 px wide each padding gets (1280 - 750) / 2 = 265 px.
		// Otherwise both paddings are removed.
		if  (DueTodayApp.isLandscape() && dm.widthPixels > 800)
		{	
			View    	left = findViewById(R.id.leftPadding);
			View    	right = findViewById(R.id.rightPadding);
			View			main = findViewById(R.id.mainView);
			int				w = (dm.widthPixels - 750) / 2;
			ViewGroup.LayoutParams		params;
			
			params = new LinearLayout.LayoutParams(750, LinearLayout.LayoutParams.MATCH_PARENT);
			main.setLayoutParams(params);
			
			params = left.getLayoutParams();
	    params.height = LinearLayout.LayoutParams.MATCH_PARENT;
	    params.width = w;
			left.setLayoutParams(params);
			params = right.getLayoutParams();
	    params.height = LinearLayout.LayoutParams.MATCH_PARENT;
	    params.width = w;
			right.setLayoutParams(params);
		} else
		{
			findViewById(R.id.leftPadding).setVisibility(View.GONE);
			findViewById(R.id.rightPadding).setVisibility(View.GONE);
		}
		
		// Create the menu bar
		
		_menuBar = new MenuBar(this, R.id.toolbar);

		// Get the task and display values
		
		Database db = new Database(this);
		
		// URI data is used when there are no extras or when the data holds the linked address;
		// with no data at all the activity finishes, and the null _task then takes the cancel path
		// below.
		if  (extras == null || (data != null && 
				data.contains(LINKED_URI)))
		{
			if  (getIntent().getData() == null)
			{
				finish();
			} else
			{
				// The last path segment must be an integer, or parseInt throws.
				int id = Integer.parseInt(getIntent().getData().getLastPathSegment());
				// The linked address (Appointment) carries the sync id when the task has one, and
				// the local id otherwise.
				if  (data.contains(LINKED_URI)) _task = db.fetchTaskBySyncId(id);
				if  (_task == null) _task = db.fetchTask(id);
				_fromWidget = true;
			}
		} else
		{
			// Callers (lists, reminders) pass the local id.
			_task = db.fetchTask(extras.getInt("id"));
			_fromWidget = false;
		}
		
		// A missing task closes the database, reports RESULT_CANCELED and finishes; none of the
		// views below are filled.
		if  (_task == null)
		{
			db.close();
			setResult(RESULT_CANCELED);
			finish();
		} else
		{
			Project      project = db.fetchProject(_task.getProject());
			Cxt          context = db.fetchContext(_task.getContext());
			String       person = _task.getParsedPersonStr(db);
			TextView     personText;
			
			((TextView) findViewById(R.id.subject)).setText(_task.getSubject());

			_project = (TextView) findViewById(R.id.project);
			_context = (TextView) findViewById(R.id.context);
			_start = (TextView) findViewById(R.id.start);
			_due = (TextView) findViewById(R.id.due);
			_reminder = (TextView) findViewById(R.id.reminder);
			TextView     priority = (TextView) findViewById(R.id.priority);
			TextView     parent = (TextView) findViewById(R.id.parent);
			Button 			 snooze = (Button) findViewById(R.id.snooze);
			ImageView    star = (ImageView) findViewById(R.id.star);
			personText = (TextView) findViewById(R.id.assigned);
			TextView 		 repeatPattern = (TextView) findViewById(R.id.repeatPattern);
			
			fonts.adjustSize(8, (TextView) findViewById(R.id.subject));
			
			fonts.adjustSize(FONT_HEADERS, (TextView) findViewById(R.id.whenHeader));
			fonts.adjustSize(FONT_HEADERS, (TextView) findViewById(R.id.repeatHeader));
			fonts.adjustSize(FONT_HEADERS, (TextView) findViewById(R.id.tagsHeader));
			fonts.adjustSize(FONT_HEADERS, (TextView) findViewById(R.id.assignedHeader));
			fonts.adjustSize(FONT_HEADERS, (TextView) findViewById(R.id.notesHeader));
			fonts.adjustSize(FONT_HEADERS, (TextView) findViewById(R.id.statusHeader));

			fonts.adjustSize(FONT_VALUES, _project);
			fonts.adjustSize(FONT_VALUES, _context);
			fonts.adjustSize(FONT_VALUES, _start);
			fonts.adjustSize(FONT_VALUES, _due);
			fonts.adjustSize(FONT_VALUES, _reminder);
			fonts.adjustSize(FONT_VALUES, personText);
			fonts.adjustSize(FONT_VALUES, repeatPattern);
			fonts.adjustSize(FONT_VALUES, (TextView) findViewById(R.id.notes));
			fonts.adjustSize(FONT_VALUES, (TextView) findViewById(R.id.statusText));
			
			priority.setVisibility(prefs.get("hidePriority", false) ? View.GONE : View.VISIBLE);
			// The star is shown only for starred tasks and only when DueToday.isLite returns
			// false.
			star.setVisibility((_task.getStar() && !DueToday.isLite(this)) ? View.VISIBLE : View.GONE);
			
			if  (project != null) _project.setText(project.getFullDisplayName());
				else _project.setVisibility(View.GONE);
			if  (context != null) _context.setText(context.getName());
				else _context.setVisibility(View.GONE);
			
			// An empty assigned-person string hides the whole assigned field, not just its text.
			if  (person.length() > 0) personText.setText(person);
				else (((LinearLayout) findViewById(R.id.assignedField))).setVisibility(View.GONE);
			
			int priorityIndex;
			int pColor;
			// Priority is clamped to the range 0..3: values at or below 0 use the low colour
			// preference and values at or above 3 use the top one. Only 1 and 2 are looked up
			// through the PrefValues arrays by index.
			if  (_task.getPriority() <= 0)
			{
				priorityIndex = 0;
				pColor = prefs.get("PriorityLowColor", -10682204);
			} else
			if  (_task.getPriority() >= 3)
			{
				priorityIndex = 3;
				pColor = prefs.get("PriorityTopColor", -1227775);
			} else
			{
				priorityIndex = _task.getPriority();
				pColor = prefs.get(PrefValues.Color.PRIORITY[priorityIndex], PrefValues.Color.DEF_PRIORITY[priorityIndex]);
			}
			priority.setText(String.format("%s: %s", getString(R.string.Priority), priorities[priorityIndex]));
			// When the priority label is hidden, the summary band gets a fixed resource colour
			// instead of the priority colour.
			if  (priority.getVisibility() != View.VISIBLE) pColor = getResources().getColor(R.color.HoloBlueLight);
			findViewById(R.id.summary1).setBackgroundColor(pColor);
			
			// A parent id of -1 means no parent; the parent line stays as the layout sets it
			// unless the parent row is found.
			if  (_task.getParent() != -1)
			{
				Task p;
				
				p = db.fetchTask(_task.getParent());
				if  (p != null)
				{
					parent.setText(p.getSubject());
					parent.setVisibility(View.VISIBLE);
				}
			}
			
			// Status 0 hides the status section; any other value indexes the Statuses string
			// array.
			if  (_task.getStatus() != 0)
				 ((TextView) findViewById(R.id.statusText)).setText(statuses[_task.getStatus()]);
			else findViewById(R.id.status).setVisibility(View.GONE);
			
			// showWhen gathers whether any of floating, start, due or reminder is shown, so the
			// whole "when" block can be hidden once all four are absent.
			if  (_task.getToday())
			{
				((TextView) findViewById(R.id.today)).setText(R.string.Floating);
				showWhen = true;
			} else
			{
				((TextView) findViewById(R.id.today)).setVisibility(View.GONE);
			}
			
			// Start date
			
			Date date = _task.getStart();
			if  (date != null)
			{
				_start.setText(String.format(getString(R.string.StartOn), DateFormat.getDateInstance(DateFormat.LONG).format(date)));
				// The time is appended only when the task marks its start as having a time;
				// otherwise only the long date is shown.
				if  (_task.getStartTime())
					 _start.setText(_start.getText().toString() + " " + 
							 DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
				showWhen = true;
			} else _start.setVisibility(View.GONE);
			
			// Due date
			
			date = _task.getDue();
			if  (date != null)
			{
				_due.setText(String.format(getString(R.string.DueOn), DateFormat.getDateInstance(DateFormat.LONG).format(date)));
				if  (_task.getDueTime())
					 _due.setText(_due.getText().toString() + " " +
							 DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
				showWhen = true;
			} else _due.setVisibility(View.GONE);
			
			date = _task.getReminder();
			if  (date != null)
			{
				String dt = DateFormat.getDateInstance(DateFormat.LONG).format(date);
				String tm = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
				
				// RemindAt takes the time first and the date second.
				_reminder.setText(String.format(getString(R.string.RemindAt), tm, dt));
				showWhen = true;
			} else _reminder.setVisibility(View.GONE);
			
			if  (!showWhen) findViewById(R.id.when).setVisibility(View.GONE);
			
			// Tags and the summary2 block share visibility: no parsed tags hides summary2.
			if  (_task.getParsedTagStr(db).length() > 0)
 				 ((TextView) findViewById(R.id.tags)).setText(_task.getParsedTagStr(db));
 			else findViewById(R.id.summary2).setVisibility(View.GONE);
			
			if  (_task.getNotes().length() > 0)
				 ((TextView) findViewById(R.id.notes)).setText(_task.getNotes());
			else ((LinearLayout) findViewById(R.id.notesField)).setVisibility(View.GONE);
			
			Task.Repeat repeat = _task.getRepeat();
			if  (repeat.repeat)
			{
				String pattern;
				
				// repeat.method selects the pattern text: 0 to 3 are fixed day, week, month and
				// year strings, 4 names weekdays, 5 names an ordinal weekday, and any other value
				// yields an empty string.
				switch (repeat.method)
				{
					case 0:
						pattern = getString(R.string.RepeatDay);
						break;					
						
					case 1:
						pattern = getString(R.string.RepeatWeekly);
						break;
						
					case 2:
					{
						pattern = getString(R.string.RepeatMonthly);
						break;
					}
						
					case 3:
					{
						pattern = getString(R.string.RepeatYearly);
						break;
					}
					
					case 5:
					{
						// repeat.interval indexes the EveryTypes array, except that 9999 maps to
						// index 5.
						String[] weeks = _context.getResources().getStringArray(R.array.EveryTypes);
						Calendar c = Calendar.getInstance();
						
						pattern = getString(R.string.RepeatOnThe);
						
						// Only DAY_OF_WEEK is changed on the current calendar, so the "EEEE"
						// format gives the localized name of that weekday.
						c.set(Calendar.DAY_OF_WEEK, repeat.dow);
						pattern = String.format(pattern, weeks[(repeat.interval != 9999) ? repeat.interval : 5],
							(new SimpleDateFormat("EEEE")).format(c.getTime()));
						break;
					}
					
					case 4:
					{
						pattern = getString(R.string.RepeatEvery);
						Calendar c = Calendar.getInstance();
						// A dow value outside 1..7 is read as a bit mask of several days; 1..7 is
						// a single Calendar weekday.
						if  (repeat.dow < 1 || repeat.dow > 7)
						{
							String dows = "";
							
							// Multiple days are stored as a bit mask
							for (int i = 1; i < 8; i++)
							{
								// Bit i of the mask is tested with Task.DAYS[i] and matched to
								// Calendar weekday i, so the short names come out in Calendar
								// order (Sunday = 1), joined by commas.
								if  ((repeat.dow & Task.DAYS[i]) != 0)
									{
										if  (dows.length() > 0)	dows += ",";
										c.set(Calendar.DAY_OF_WEEK, i);
										dows += (new SimpleDateFormat("EEE")).format(c.getTime());
									}
							}
							pattern = String.format(pattern, dows);
						} else
						{
							c.set(Calendar.DAY_OF_WEEK, repeat.dow);
							pattern = String.format(pattern, (new SimpleDateFormat("EEEE"))
									.format(c.getTime()));
						}
						break;
					}
					
					default:
						pattern = "";
				}
				// This second pass fills the interval into the fixed patterns of cases 0 to 3; for
				// cases 4 and 5 the text has already been formatted.
				pattern = String.format(pattern, repeat.interval);
				
				repeatPattern.setText(pattern);
			} else findViewById(R.id.repeat).setVisibility(View.GONE);

			_timerText = (TextView) findViewById(R.id.timerText);			
			// The timer section is hidden only when there is no estimate, no recorded time and no
			// running timer.
			if  (_task.getLength() == 0 && _task.getTimer() == 0 && _task.getTimerOn() == null)
					 findViewById(R.id.timers).setVisibility(View.GONE);
			else
			{
				TextView header = (TextView) findViewById(R.id.estimateHeader);
				TextView text = (TextView) findViewById(R.id.estimate);
				
				if  (_task.getLength() == 0)
				{
					header.setVisibility(View.GONE);
					text.setVisibility(View.GONE);
				} else
				{
					// Length is in minutes and is split into days, hours and minutes; 1565 minutes
					// gives 1 day, 125 left, 2 hours, 5 minutes, shown as "1d 02:05" with a colon
					// separator.
					int minutes = _task.getLength(), days, hours;

					days = minutes / 1440;
					minutes -= days * 1440;
					hours = minutes / 60;
					minutes -= hours * 60;
					
					text.setText(String.format("%dd %02d%c%02d", days, hours, _timeSeparator,
							minutes));
				}
				
				updateTimerText();
			}
			
			((ImageButton) findViewById(R.id.complete)).setOnClickListener(onComplete);
			((ImageButton) findViewById(R.id.edit)).setOnClickListener(onEdit);
			((ImageButton) findViewById(R.id.delete)).setOnClickListener(onDelete);
			((ImageButton) findViewById(R.id.more)).setOnClickListener(onMore);
			snooze.setOnClickListener(new 
					View.OnClickListener() { public void onClick(View v) { onSnooze(); } });
			((ImageButton) findViewById(R.id.timer)).setOnClickListener(timerClick);
				
			// The snooze row is revealed only when the REMINDER extra is true.
			if  (getIntent().getBooleanExtra(REMINDER, false))
				((LinearLayout) snooze.getParent()).setVisibility(View.VISIBLE);
			
			// The database is closed here because every lookup onCreate needs is done; listeners
			// open their own instances later.
			db.close();
			
			updateTimerButton();
			
			// A timer that was already running when the screen opened starts the live display
			// right away.
			if  (_task.getTimerOn() != null) setTimer();
		}
	}
	
	/**
	 * Builds a plain-text share message: subject, then Start, Due and Reminder lines only when
	 * set, Project and Context lines always (empty when not found), Tags when present, and the
	 * notes last with no trailing newline.
	 */
	public static void shareTask(Activity activity, Task task)
	{
		Database db = new Database(activity);
		Project p = db.fetchProject(task.getProject());
		Cxt     c = db.fetchContext(task.getContext());
		String share;
		String start, due, reminder;
		Date   date;
		
		date = task.getStart();
		if  (date != null)
		{
			start = String.format(activity.getString(R.string.StartOn), 
	  				DateFormat.getDateInstance(DateFormat.LONG).format(date));
			if  (task.getStartTime())
					 start += " " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
		} else start = "";
		
		date = task.getDue();
		if  (date != null)
		{
			due = String.format(activity.getString(R.string.DueOn), 
   				DateFormat.getDateInstance(DateFormat.LONG).format(date));
			if  (task.getDueTime()) 
					 due += " " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
		} else due = "";
		
		date = task.getReminder();
		if  (date != null)
		{
			String dt = DateFormat.getDateInstance(DateFormat.LONG).format(date);
			String tm = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
			reminder = String.format(activity.getString(R.string.RemindAt), tm, dt);
		} else reminder = "";
		
		share = task.getSubject() + "\n";
		if  (task.getStart() != null) share += "Start: " + start + "\n";
		if  (task.getDue() != null) share += "Due: " + due + "\n";
		if  (task.getReminder() != null) share += "Reminder: " + reminder + "\n";
		share += "Project: " + (p != null ? p.getName() : "") + "\n";
		share += "Context: " + (c != null ? c.getName() : "") + "\n";
		
		// Tags are parsed before the database is closed because getParsedTagStr reads from db.
		String tags = task.getParsedTagStr(db);
		
		db.close();
		
		if  (tags.length() > 0) share += "Tags: " + tags + "\n";
		share += task.getNotes();
		
		Sharing sharing = new Sharing(activity, task.getSubject(), share);
	
		sharing.send(R.string.shareTitle);
	}
	
	// Snooze an alarm
	
	private void onSnooze()
	{
		AlertDialog.Builder			builder = new AlertDialog.Builder(this);
		View										view = getLayoutInflater().inflate(R.layout.snooze, null);
		Spinner									type = (Spinner) view.findViewById(R.id.type);
		Button									up = (Button) view.findViewById(R.id.up),
															down = (Button) view.findViewById(R.id.down);
		Preferences							prefs = Preferences.getPreferences(this);
		ArrayList<HashMap<String, String>>		items = new ArrayList<HashMap<String, String>>();
		HashMap<String, String>	map;
		NumberSelector num = new NumberSelector(view.findViewById(R.id.interval));
		
		// Set up the snooze unit choices
		
		map = new HashMap<String, String>();
		map.put("text", getString(R.string.minutes));
		items.add(map);
		
		map = new HashMap<String, String>();
		map.put("text", getString(R.string.hours));
		items.add(map);
		
		map = new HashMap<String, String>();
		map.put("text", getString(R.string.days));
		items.add(map);
		
		SimpleAdapter adapter = new SimpleAdapter(this, items,
				R.layout.spinner_item, new String[] { "text" },
				new int[] { R.id.item });
		
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		type.setAdapter(adapter);
		
		// The stored SnoozeTime string is parsed as a float and truncated, so "10.5" starts the
		// selector at 10; text that is not a number makes parseFloat throw.
		float value = Float.parseFloat(prefs.get("SnoozeTime", "10"));
		
		num.setRange(0, 999);
		num.setValue((int) value);
		type.setSelection(0);
		
		// Up/down buttons for rapid value change
		
		if  (up != null)
			up.setOnClickListener(
				new View.OnClickListener()
				{
		      		public void onClick(View v)
		      		{
		      			int i = 0;
		      			
		      			try
		      			{
		      				// A failed read from the selector counts as 0, so Up then shows 1.
		      				i = num.getValue();
		      			} catch (Exception ex) {}
		      			i++;
		      			
		      			num.setValue(i);
		      		}
      			});
		
		if  (down != null)
			down.setOnClickListener(
				new View.OnClickListener()
				{
		      		public void onClick(View v)
		      		{
		      			int i = 0;
		      			
		      			try
		      			{
		      				i = num.getValue();
		      			} catch (Exception ex) {}
		      			--i;
		      			// Down never goes below 0; Up has no upper limit of its own here.
		      			if  (i < 0) i = 0;
		      			
		      			num.setValue(i);
		      		}
      			});
		
		builder.setPositiveButton(R.string.snooze, 
			new DialogInterface.OnClickListener()
			{ 
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					int 	selection = type.getSelectedItemPosition();
					int	time = num.getValue();
					
					// Index 1 (hours) multiplies by 60 and index 2 (days) by 1440, so 2 hours
					// becomes 120 and 1 day becomes 1440; index 0 keeps minutes.
					if		(selection == 1) time *= 60;
					else if (selection == 2) time *= 60 * 24;
					
					AlarmService.addSnoozeReminder(TaskSummary.this, _task, time);
					// The summary closes after scheduling, whatever the reminder call does.
					finish();
			}});
		builder.setNegativeButton(R.string.Cancel, null);
		builder.setTitle(R.string.snooze);
		builder.setView(view);
		builder.create().show();
	}

	// When complete button clicked
	
	private View.OnClickListener onComplete = new View.OnClickListener()
	{
		// Marks the task complete, lets handleRepeat act on it, saves it, then completes each
		// direct child. A child is saved here only when its handleRepeat returns false.
		public void onClick(View arg0)
		{
			Database 	db = new Database(TaskSummary.this);
      ArrayList<Task> subs;
      int      taskCount;
			
			_task.setComplete(true);
			_task.handleRepeat(true, db);
			db.save(_task);
			
			// Complete the subtasks too
			
			subs = db.fetchTaskByParent(_task.getId());
			taskCount = subs.size();
			for (int i = 0; i < taskCount; i++)
			{
				subs.get(i).setComplete(true);
				if  (!subs.get(i).handleRepeat(true, db)) 
						db.save(subs.get(i));
			}
			
			// The open db is handed to checkLastObject; onProjectComplete closes it, so it must
			// not be closed here.
			Database.checkLastObject(TaskSummary.this, _task.getProject(), onProjectComplete, db);
		}
	};
	
	/**
	 * Asks for confirmation, then opens ProjectEdit for a new project (id -1) seeded from the
	 * task's subject, context, project as parent, due time (0 when there is no due date) and tags.
	 * The task id travels as "Old Task Key". When finish is true the caller reports RESULT_OK and
	 * finishes right after starting the editor.
	 */
	public static void convertTask(final Activity activity, final Task task, final boolean finish, final int result)
	{
		AlertDialog.Builder	builder = new AlertDialog.Builder(activity);
		
		builder.setMessage(R.string.ConfirmConvert);
		builder.setPositiveButton(R.string.yes, 
			new DialogInterface.OnClickListener()
			{ public void onClick(DialogInterface dialog, int whichButton) 
			{ 
				Intent   intent;
				Project  project = new Project();
				
				intent = new Intent(activity, ProjectEdit.class);
				
				project.setName(task.getSubject());
				project.setContext(task.getContext());
				project.setParent(task.getProject());
				project.setComplete(task.getComplete());
				project.setDue(task.getDue());
				project.setTags(task.getTags());
				
				intent.putExtra("id", -1);
				intent.putExtra("name", task.getSubject());
				intent.putExtra("context", task.getContext());
				intent.putExtra("parent", task.getProject());
				intent.putExtra("due", task.getDue() == null ? 0 : 
					task.getDue().getTime());
				intent.putExtra("tags", task.getTagStr());
				intent.putExtra("Old Task Key", task.getId());
				
				activity.startActivityForResult(intent, result);
				
				if  (finish)
				{
					activity.setResult(RESULT_OK);
					activity.finish();
				}
			}});
		builder.setNegativeButton(R.string.no, null);
		builder.create().show();
	}
	
	/**
	 * Opens the Appointment screen for the task's id; doFinish also closes the caller with
	 * RESULT_OK.
	 */
	public static void saveCalendar(Activity activity, Task task, boolean doFinish)
	{
		Intent intent = new Intent(activity, Appointment.class);
		
		intent.putExtra("id", task.getId());
		activity.startActivity(intent);
		
		if  (doFinish)
		{
			activity.setResult(RESULT_OK);
			activity.finish();
		}
	}
	
	// When edit button clicked
	
	private View.OnClickListener onEdit = new View.OnClickListener()
	{
		public void onClick(View arg0)
		{
			Intent intent;
			
			// The editor receives the task id with "checkit" false. The summary then finishes with
			// RESULT_OK instead of staying open behind the editor.
			intent = new Intent(TaskSummary.this, TaskEdit.class);
			
			intent.putExtra("id", _task.getId());
			intent.putExtra("checkit", false);

			startActivity(intent);
			
			setResult(RESULT_OK);
			finish();
		}
	};
	
	// When delete button clicked
	
	private View.OnClickListener onDelete = new View.OnClickListener()
	{
		public void onClick(View arg0)
		{
			AlertDialog.Builder	builder = new AlertDialog.Builder(TaskSummary.this);
			
			builder.setMessage(R.string.ConfirmDelete);
			builder.setPositiveButton(R.string.yes, 
				new DialogInterface.OnClickListener()
				{ public void onClick(DialogInterface dialog, int whichButton) 
				{ 
					// After confirmation the widgets are refreshed, the task is deleted by id with
					// a false flag, and the summary finishes with RESULT_OK.
					Database db = new Database(TaskSummary.this);
					
					Widget.updateAllWidgets(TaskSummary.this, false);
					db.deleteTask(_task.getId(), false);
					db.close();
					setResult(RESULT_OK);

					finish();
				}
			});
			builder.setNegativeButton(R.string.no, null);
			builder.create().show();
		}
	};
	
	// More menu
	
	private View.OnClickListener onMore = new View.OnClickListener()
	{
		public void onClick(View arg0)
		{
			AlertDialog.Builder   bld = new AlertDialog.Builder(TaskSummary.this);
			CharSequence[]        items;
			
			// Add-to-calendar is offered only when the task id is not -1; the dialog index order
			// (convert, send, calendar) must match the branches in the click handler.
			if  (_task.getId() != -1)
			{
				items = new CharSequence[] { 
					getString(R.string.ConvertProject),
					getString(R.string.Send),
					getString(R.string.AddCalendar)};
			} else
			{
				items = new CharSequence[] { 
					getString(R.string.ConvertProject),
					getString(R.string.Send)};
			}	
			bld.setItems(items, new DialogInterface.OnClickListener()
			{
        public void onClick(DialogInterface dlg, int which)
        {
        	if   (which == 0)      convertTask(TaskSummary.this, _task, true, 0);
        	else if (which == 1)   shareTask(TaskSummary.this, _task);
        	else                   saveCalendar(TaskSummary.this, _task, true);
      	
        	dlg.dismiss();
        }
      });
      
      bld.create().show();
		}
	};
	
	private Database.OnProjectCompleteListener		onProjectComplete = 
				new Database.OnProjectCompleteListener()
	{
		// Final step of completion: closes the Database passed from onComplete, refreshes widgets,
		// and finishes with RESULT_OK.
		public void onProjectComplete(boolean complete, Database db)
		{
			db.close();

			Widget.updateAllWidgets(TaskSummary.this, !_fromWidget);
			
			setResult(RESULT_OK);
			finish();
		}
	};
	
	// When timer button clicked
	
	private View.OnClickListener timerClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Database db = new Database(TaskSummary.this);
			
			// A null timerOn means stopped: a click starts the clock at now. Otherwise the elapsed
			// whole seconds are added to the stored total, so a 90-second run on top of 30
			// recorded seconds stores 120.
			if  (_task.getTimerOn() == null)
			{
				_task.setTimerOn(new Date());
				
				setTimer();
				db.startTimer(_task);
			} else
			{
				stopTimer();
				
				long seconds = (new Date().getTime() - _task.getTimerOn().getTime()) / 1000;
				
				_task.setTimerOn(null);
				_task.setTimer((int) seconds + _task.getTimer());
				updateTimerText();
				db.stopTimer(_task);
			}
			
			db.close();
			updateTimerButton();
			
			// RESULT_OK is set on both start and stop so the caller sees the change even though
			// the screen stays open.
			setResult(RESULT_OK);
		}
	};
	
	/**
	 * Reposts itself before updating the text, so the display keeps ticking once a second until
	 * stopTimer removes the callback.
	 */
	private Runnable onTimer = new Runnable()
	{
		@Override
		public void run()
		{
			// Run again in a second
			
			_timer.postDelayed(this, 1000);
			updateTimerText();
		}
	};

	private boolean applyTheme()
	{
		Preferences prefs = Preferences.getPreferences(this);
		
		// The "AppTheme" preference, default true, picks between the two styles; the returned flag
		// is that preference value.
		boolean		dark = prefs.get("AppTheme", true);
		
		if  (dark) setTheme(R.style.LightTheme); else setTheme(R.style.DefTheme);
		
		return(dark);
	}
	
	// Update timer text

	private void updateTimerText()
	{
		// With no recorded time and no running timer, only the header and text are hidden.
		// Otherwise the enclosing timers section is also made visible again, since onCreate may
		// have hidden it before a timer was started.
		if  (_task.getTimer() <= 0 && _task.getTimerOn() == null)
		{
			findViewById(R.id.timerHeader).setVisibility(View.GONE);
			_timerText.setVisibility(View.GONE);
		} else
		{
			findViewById(R.id.timers).setVisibility(View.VISIBLE);
			findViewById(R.id.timerHeader).setVisibility(View.VISIBLE);
			_timerText.setVisibility(View.VISIBLE);
	
			int seconds = _task.getTimer();
			
			// While running, time since timerOn is added on the fly without changing the stored
			// total.
			if  (_task.getTimerOn() != null)
				seconds = (int) (seconds + (new Date().getTime() - _task.getTimerOn().getTime()) / 1000);
			
			int days, hours, minutes;

			// Seconds split into days, hours, minutes and seconds; 90061 gives 1 day, 1 hour, 1
			// minute, 1 second, shown as "1d 01:01:01" with a colon separator.
			days = seconds / 86400;
			seconds -= days * 86400;
			hours = seconds / 3600;
			seconds -= hours * 3600;
			minutes = seconds / 60;
			seconds -= minutes * 60;
			
			_timerText.setText(String.format("%dd %02d%c%02d%c%02d", days, hours, _timeSeparator,
					minutes, _timeSeparator, seconds));
		}
	}
	
	// Set timer button image
	
	private void updateTimerButton()
	{
		// Set timer button image based on timer status
		
		ImageButton timer = ((ImageButton) findViewById(R.id.timer));
		
		if  (_task.getTimerOn() == null) timer.setImageResource(R.drawable.timer_dark);
		else										 timer.setImageResource(R.drawable.timeron);
	}
	
	private void setTimer()
	{
		// Removing first keeps a second start from queuing another onTimer loop, which would
		// double the update rate.
		_timer.removeCallbacks(onTimer);
		_timer.post(onTimer);
	}
	
	private void stopTimer()
	{
		_timer.removeCallbacks(onTimer);
	}
	
	@Override
	protected void onPause()
	{
		// The tick loop stops while the screen is not in front; elapsed time is still derived from
		// timerOn, so nothing is lost.
		stopTimer();
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// _task can be null when onCreate finished early for a missing task.
		if  (_task != null && _task.getTimerOn() != null) setTimer();
	}
		
	// When a menu item is selected
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// Menu items reuse the button listeners with a null view; none of them reads the view
		// argument.
		switch (item.getItemId())
		{
			case R.id.menu_delete:
				onDelete.onClick(null);
				break;
				
			case R.id.menu_edit:
				onEdit.onClick(null);
				break;

			case R.id.menu_promote:
				convertTask(this, _task, true, 0);
				break;

			case R.id.menu_complete:
				onComplete.onClick(null);
				break;
				
			case R.id.menu_timer:
				timerClick.onClick(null);
				break;
				
			case R.id.menu_share:				
				shareTask(this, _task);
				break;
				
			case R.id.menu_calendar:				
				saveCalendar(this, _task, true);
				break;
		}
		return(super.onMenuItemSelected(featureId, item));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The summary menu is inflated only when DueTodayApp.getOSCode() returns 12 or more.
		if  (DueTodayApp.getOSCode() >= 12)
				 getMenuInflater().inflate(R.menu.summary, menu);
		return(super.onCreateOptionsMenu(menu));
	}
	
	@Override
  public boolean onPrepareOptionsMenu(Menu menu) 
  {
		// MenuBar gets the menu on each prepare pass before the default handling.
		_menuBar.onPrepare(menu);
		
    return super.onPrepareOptionsMenu(menu);
  }
}
