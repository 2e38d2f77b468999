/*
 * Edits a single task. onCreate builds the task being edited from one of several sources: intent
 * extras, a content URI, shared subject and text, or a restored instance state. It then shows the
 * task's fields as rows of an EditAdapter list, and each row opens a dialog that changes the
 * shared _task field and refreshes the adapter. Date pickers pass their choice into
 * onActivityResult inside a CALENDAR_EXTRA intent, which is the same path that results from child
 * activities take, so one set of date and project checks covers both. Saving writes _task, and
 * sometimes its direct subtasks, to the Database, then finishes with RESULT_OK. While timerOn is
 * set, a Handler repaints the running timer once a second. The static helpers for priority,
 * status, assignment, dates and notes work on whatever activity and tasks they are given.
 */
package com.meldeno.DueToday.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.meldeno.DueToday.Adapters.ContextAdapter;
import com.meldeno.DueToday.Adapters.EditAdapter;
import com.meldeno.DueToday.Adapters.ProjectSelector;
import com.meldeno.DueToday.Adapters.TagAdapter;
import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.Classes.DisplayInfo;
import com.meldeno.DueToday.Classes.NumberSelector;
import com.meldeno.DueToday.Classes.VoiceInput;
import com.meldeno.DueToday.DataTypes.Person;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.Dialogs.CalendarPicker;
import com.meldeno.DueToday.Dialogs.DeletePrompt;
import com.meldeno.DueToday.DueToday;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.PrefValues;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;
import com.meldeno.DueToday.Widget;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * The task under edit lives only in _task until saveTask writes it. _initialDue and _origPerson
 * hold values taken at load time and carry them across recreation through onSaveInstanceState.
 */
public class TaskEdit extends Activity {

	/**
	 * Flags for the team-member dialog, one per entry of the list fetchTeam returned. The field is
	 * static because setAssigned is static, so every instance shares it. The multi-choice listener
	 * writes it and the Save button reads it.
	 */
	private static boolean[] _people;
	private EditText edtSubject;
	private CheckBox cbxComplete;
	private EditAdapter _adapter;
	private ListView _list;
	private Task _task;
	private SimpleDateFormat _dateFormat;
	/**
	 * The due date at load or restore time. saveTask compares the final due date with it to decide
	 * whether the repeat history must be cleared.
	 */
	private Date _initialDue;
	/**
	 * Becomes true when an existing task arrives through the "id" extra, and again when a reminder
	 * date is picked. It is carried in the instance-state bundle under "dueset".
	 */
	private boolean _dueSet = false;
	private ProjectSelector _projects;
	/**
	 * The context adapter of the open context dialog. It is set to null after each pick and on
	 * state save, and onContextClick rebuilds it if it is null.
	 */
	private BaseAdapter _dlgAdapter = null;
	/**
	 * Adapter of the open tag dialog. onTagSave reads the selected rows from it and then sets it
	 * to null.
	 */
	private TagAdapter _tags = null;
	/**
	 * Kept so that returning from ManageTags can cancel the stale dialog before a fresh one opens.
	 */
	private AlertDialog _tagDlg;
	/**
	 * Hour and minute last confirmed in the setTime dialog, before they are merged into the start
	 * or due date.
	 */
	private int _Hour;
	private int _Minute;
	/**
	 * Working copy of the reminder while the reminder dialog is open. It reaches _task only when
	 * that dialog's Save button is pressed.
	 */
	private Date _reminder;
	/**
	 * Views of the reminder dialog. The date and time picker callbacks update their labels from
	 * _reminder.
	 */
	private Button _btnDate;
	private Button _btnTime;
	private CheckBox _nag;
	/**
	 * The Repeat object edited by setRepeat. onMethod writes the chosen method straight into it.
	 */
	private Task.Repeat _repeat;
	private String _origPerson;
	private ImageView _star;
	private boolean _lightTheme;
	private ImageButton _btnTimer;
	/**
	 * Runs onTimer on the UI thread. setTimer and stopTimer add and remove that callback.
	 */
	private Handler _timer;
	
	public static final String CHECK_LICENSE = "checkit";
	/**
	 * When the intent data string contains this prefix, onCreate reads the task id from the URI's
	 * last path segment.
	 */
	public static final String CONTENT_URI = "content://com.meldeno.DueToday/editTask/";
	/**
	 * Its int value, default 2, goes to Widget.setDefaults before the task fields are read.
	 */
	public static final String FROM_WIDGET = "FromWidget";
	public static final String FROM_VOICE =  "FromVoice";	
	/**
	 * Request codes. The picker callbacks also pass them straight into onActivityResult, so each
	 * value must stay distinct from the others and from 11235, which is tested there.
	 */
	public static final int SETSTART_RESULT = 1;
	public static final int SETDUE_RESULT = 2;	
	public static final int SETREMINDER_RESULT = 3;
	public static final String CALENDAR_EXTRA = "CalendarPickerExtra";
	public static final int ADDPROJECT_RESULT = 4;
	public static final int ADDCONTEXT_RESULT = 5;
	public static final int SETCOMPLETED_RESULT = 6;
	public static final int NOTES_RESULT = 7;
	public static final int VOICE_RESULT = 8;
	public static final int EDIT_TAGS = 102;
	/**
	 * If the launching intent carries this extra, saveTask skips refreshing the home-screen
	 * widgets.
	 */
	public static final String MANUAL_UPDATE = "Manual Update";
	
	/**
	 * Chooses the action by the adapter's item id, not the list position, so each id keeps its
	 * editor whatever row it is shown in.
	 */
	private AdapterView.OnItemClickListener onEditClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
			int item = (int) _adapter.getItemId(position);
			
			if (item == 5) {
				// statuses 6..8 carry no dates, so reset them when toggling today
				if (_task.getStatus() >= 6 && _task.getStatus() <= 8) {
					_task.setStatus(0);
				}
				Task.Repeat repeat = new Task.Repeat();
				repeat.repeat = false;
				_task.setToday(!_task.getToday() ? true : false);
				_task.setStart(null);
				_task.setDue(null);
				_task.setRepeat(repeat);
				_adapter.notifyDataSetChanged();
			} else if (item == 0) {
				selectProject();
			} else if (item == 1) {
				selectContext();
			} else if (item == 2) {
				// The static helpers take lists of tasks, so the single task is wrapped in a
				// one-element list. Their callback invalidates the adapter once the choice has
				// been applied.
				ArrayList<Task> tasks = new ArrayList<Task>();
				tasks.add(_task);
				selectPriority(TaskEdit.this, tasks, new OnNotify() {
					public void onNotify() {
						_adapter.notifyDataSetInvalidated();
					}
				});
			} else if (item == 4) {
				ArrayList<Task> tasks = new ArrayList<Task>();
				tasks.add(_task);
				setStatus(TaskEdit.this, tasks, new OnNotify() {
					public void onNotify() {
						_adapter.notifyDataSetInvalidated();
					}
				});
			} else if (item == 3) {
				ArrayList<Task> tasks = new ArrayList<Task>();
				tasks.add(_task);
				setAssigned(TaskEdit.this, tasks, new OnNotify() {
					public void onNotify() {
						_adapter.notifyDataSetInvalidated();
					}
				});
			} else if (item == 6) {
				// The picker's date is packed into an Intent and handed to onActivityResult, so it
				// goes through the same project-due and start/due checks as other results. A
				// cleared date arrives as 0.
				TaskEdit.setStartDate(TaskEdit.this, _task, new CalendarPicker.OnDatePicked() {
					public void onDate(Date dt, String dateString) {
						Intent i = new Intent();
						i.putExtra(CALENDAR_EXTRA, (dt != null ? dt.getTime() : 0));
						onActivityResult(SETSTART_RESULT, Activity.RESULT_OK, i);						
					}
				});
			} else if (item == 14) {
				setStartTime();
			} else if (item == 7) {
				TaskEdit.setDueDate(TaskEdit.this, _task, new CalendarPicker.OnDatePicked() {
					public void onDate(Date dt, String dateString) {
						Intent i = new Intent();
						i.putExtra(CALENDAR_EXTRA, (dt != null ? dt.getTime() : 0));
						onActivityResult(SETDUE_RESULT, Activity.RESULT_OK, i);						
					}			
				});
			} else if (item == 13) {
				setDueTime();
			} else if (item == 8) {
				selectTags();
			} else if (item == 10) {
				setRepeat();
			} else if (item == 11) {
				// Toggles repeat-with-parent. Turning it on also switches off the task's own
				// repeat, so the two are never both on; the save in setRepeat applies the reverse
				// rule.
				Task.Repeat repeat = _task.getRepeat();
				repeat.repeatWithParent = !(repeat.repeatWithParent);
				if (repeat.repeatWithParent) { repeat.repeat = false; }
				_task.setRepeat(repeat);
				_adapter.notifyDataSetChanged();
			} else if (item == 12) {
				editNotes(TaskEdit.this, _task, NOTES_RESULT);			
			} else if (item == 9) {
				editReminder();
			} else if (item == 17) {
				editComplete();
			} else if (item == 15) {
				editEstimate();
			} else if (item == 16) {
				editTimer();
			}
		}
	};
	
	/**
	 * Opens Notes with the current text. The task id goes along as "Index" only for stored tasks,
	 * since a new task's id is -1. Within this activity only NOTES_RESULT is read back, in
	 * onActivityResult.
	 */
	public static void editNotes(Activity activity, Task task, int resultCode) {
		Intent intent = new Intent(activity, Notes.class);
		intent.putExtra("Notes", task.getNotes());
		if (task.getId() != -1) {
			intent.putExtra("Index", task.getId());	
		}
		activity.startActivityForResult(intent, resultCode);
	}

	/**
	 * Saves and closes. With an empty subject, saveTask only shows a toast and the editor stays
	 * open.
	 */
	private View.OnClickListener saveClick = new View.OnClickListener() {
		public void onClick(View v) {
			saveTask(true);
		}
	};
	
	/**
	 * Discards the edits. A running timer was already written by db.startTimer, so in that case
	 * the caller still receives RESULT_OK.
	 */
	private View.OnClickListener cancelClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (_task.getTimerOn() == null) {
				setResult(Activity.RESULT_CANCELED);	
			} else {
				setResult(Activity.RESULT_OK);
			}
			finish();
		}
	};
	
	/**
	 * The task is deleted only after the DeletePrompt confirms. The activity then ends with
	 * RESULT_OK.
	 */
	private View.OnClickListener deleteClick = new View.OnClickListener() {
		public void onClick(View v) {
			DeletePrompt.show(TaskEdit.this, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
		   			Database db = new Database(TaskEdit.this);
	        		db.deleteTask(_task.getId(), false);
					db.close();
					setResult(Activity.RESULT_OK);
					finish();
				}
			}, null);
		}
	};		
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The theme preference is read before super.onCreate. setTheme has to run before
    	// setContentView inflates any views.
    	Preferences prefs = Preferences.getPreferences(this);
        super.onCreate(savedInstanceState);
        if (prefs.get("AppTheme", true)) {
        	setTheme(R.style.LightTheme);
        	_lightTheme = true;
        } else {
        	setTheme(R.style.DefTheme);
        	_lightTheme = false;
        }        
        setContentView(R.layout.edit_task);
        setTitle("");
        
        DisplayInfo display = new DisplayInfo(this);
        // On landscape screens wider than 800 scaled pixels, the main view gets a fixed width of
        // 750 and the two padding views split the rest.
        if (DueTodayApp.isLandscape() && display.scaledScreenWidth() > 800) {
        	// center a fixed-width editor on wide landscape screens
        	View left = findViewById(R.id.leftPadding);
        	View right = findViewById(R.id.rightPadding);
        	View main = findViewById(R.id.mainView);
        	// For example, a screen 1280 wide gives (1280 - 750) / 2 = 265 pixels of padding on
        	// each side.
        	int w = (display.screenWidth() - 750) / 2;
        	ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(750, ViewGroup.LayoutParams.FILL_PARENT);
        	main.setLayoutParams(params);
        	params = left.getLayoutParams();
            params.height = ViewGroup.LayoutParams.FILL_PARENT;
            params.width = w;
            left.setLayoutParams(params);
            params = right.getLayoutParams();
            params.height = ViewGroup.LayoutParams.FILL_PARENT;
            params.width = w;
            right.setLayoutParams(params);
        } else {
        	findViewById(R.id.leftPadding).setVisibility(View.GONE);
        	findViewById(R.id.rightPadding).setVisibility(View.GONE);
        }
        
        _timer = new Handler();
        _dateFormat = new SimpleDateFormat(prefs.get("LongDateFormat", "MMMM d, yyyy"));
        Database db = new Database(this);        	

        // The default priority is stored as a string preference and parsed here. It is used only
        // when a new task is built.
        int priority = Integer.parseInt(prefs.get("defPriority", PrefValues.TaskLayout.DEF_DEFAULTPRIORITY));
        DueToday.checkLicense(this);
        _star = (ImageView) findViewById(R.id.star);
        edtSubject = (EditText) findViewById(R.id.edtSubject);	
        cbxComplete = (CheckBox) findViewById(R.id.complete);
        if (getIntent().hasExtra(FROM_WIDGET)) {
        	// The widget extra is handled before the task is read, so any defaults that
        	// Widget.setDefaults puts into the intent are seen by the extras parsing below.
        	Widget.setDefaults(this, getIntent(), getIntent().getIntExtra(FROM_WIDGET, 2));
        }     
        if (getIntent().hasExtra(FROM_VOICE)) {
        	// A launch from voice asks for the subject at once. If recognition is cancelled,
        	// onActivityResult finishes the activity.
        	VoiceInput.startRecgonition(this, getString(R.string.Subject), VOICE_RESULT);
        }
        // With no saved state, the task comes from the intent. Otherwise every field is rebuilt
        // from the bundle that onSaveInstanceState wrote.
        if (savedInstanceState == null) { 
			// Defaults for a blank task: -1 means no id, project, context or parent, and 0 means
			// no date.
			int id = -1;
			int project = -1;
			int context = -1;
			long start = 0;
			long due = 0;
			boolean star = false;
			int status = 0;
			int parent = -1;
			String person = new String();
			String tags = "";
			
			Bundle bundle = getIntent().getExtras();			
			// An explicit "id" extra may also carry preset fields. _dueSet becomes true only when
			// that id names an existing task.
			if (bundle != null && bundle.containsKey("id")) 
			{
				id = bundle.getInt("id");
				project = bundle.getInt("project", -1);
				context = bundle.getInt("context", -1);
				start = bundle.getLong("start", 0);
				due = bundle.getLong("due", 0);
				star = bundle.getBoolean("star", false);
				status = bundle.getInt("status", 0);
				parent = bundle.getInt("parent", -1);
				person = (bundle.containsKey("person") ? bundle.getString("person") : new String());
				tags = (bundle.containsKey("tags") ? bundle.getString("tags") : "");
				_dueSet = (id != -1);
			} else if (getIntent().getData() != null && getIntent().getDataString().contains(CONTENT_URI)) 
			{
				// For the editTask content URI, the last path segment must be a numeric task id.
				id = Integer.parseInt(getIntent().getData().getLastPathSegment());
			} else if (getIntent().getData() != null) 
			{
				// For any other URI, a non-numeric last segment leaves the id at -1 and a new task
				// is made. A "beginTime" extra then becomes both its start and its due date.
				id = -1;
				String index = getIntent().getData().getLastPathSegment();
				try { id = Integer.parseInt(index); } catch (NumberFormatException e) { }
				if (getIntent().hasExtra("beginTime")) {
					start = due = getIntent().getLongExtra("beginTime", 0);
				}
			}
			
			if (id == -1) {
				// For a new task, a share intent's EXTRA_SUBJECT and EXTRA_TEXT become the subject
				// and the notes.
				Bundle extras = getIntent().getExtras();
				_task = new Task();
			    if (extras != null) {
			    	if (extras.containsKey(Intent.EXTRA_SUBJECT)) {
			    		_task.setSubject(extras.getString(Intent.EXTRA_SUBJECT));
			    	}
			    	if (extras.containsKey(Intent.EXTRA_TEXT)) {
			    		_task.setNotes(extras.getString(Intent.EXTRA_TEXT));
			    	}
			    }
			
				_task.setProject(project);
				_task.setContext(context);
				_task.setParent(parent);
				_task.setPriority(priority);
				_task.setStar(star);
				_task.parseTag(tags);
				_task.setStatus(status);
				_task.parsePerson(person);

				// Start and due values of 0 mean no date, so they become null.
				if (start == 0) {
					_task.setStart(null);
				} else {
					 _task.setStart(new Date(start));
				}
				if (due == 0) {
					_task.setDue(null); 
				} else {
					_task.setDue(new Date(due));
				}		
	            if (prefs.get("SetReminder", true)) {
	            	// reminder hour may be given as "h", "h.mm", "h:mm" or "h,mm"
	            	String hours = prefs.get("ReminderHour", "8");
	            	int hour;
	            	int minute = 0;
	            	// For example, "7:30" splits at the colon into hour 7 and minute 30. "9" gives
	            	// 9:00. Text that does not parse as a number falls back to hour 12, with
	            	// minute still 0.
	            	try {
		            	if (hours.indexOf('.') > -1 || hours.indexOf(':') > -1 || hours.indexOf(',') > -1) {
		            		int pos = hours.indexOf('.');
		            		if (pos == -1) { pos = hours.indexOf(':'); }
		            		if (pos == -1) { pos = hours.indexOf(','); }
		            		hour = Integer.parseInt(hours.substring(0, pos));
		            		minute = Integer.parseInt(hours.substring(pos+1));
		            	} else {
		            		hour = Integer.parseInt(hours);
		            	}
	            	} catch (Exception e) {
	            		hour = 12;
	            	}
	            	DateTime r = DateTime.encodeTime(hour, minute, 0, 0);
	            	// The time of day is added to today's value. If that moment has already
	            	// passed, the value is raised by 1, which puts the default reminder on the
	            	// following day.
	            	r.setValue(r.getValue() + (int) DateTime.Today().getValue());
	            	if (r.getValue() < DateTime.Now().getValue()) { r.setValue(r.getValue() + 1); }
	            	_task.setReminder(r.decode());
	            }
			} else {
				// An existing task is loaded from the database, and the keyboard starts hidden
				// because the subject is already filled in.
				_task = db.fetchTask(id);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
				
			// Snapshots taken before any edit. saveTask and onSaveInstanceState use them later.
			_initialDue = _task.getDue();
			_origPerson = _task.getPersonStr();
        } else {
			Task.Repeat repeat = new Task.Repeat();
        	int id = savedInstanceState.getInt("Id");
        	// An id of -1 restores a new task. If fetchTask returns null, a blank task keeps the
        	// saved id and the bundle fills in its fields.
        	if (id == -1) {
        		_task = new Task();
        	} else {
        		_task = db.fetchTask(id);
        		if (_task == null) {
        			_task = new Task();
        			_task.setId(id);
        		}
        	}

        	_task.setStar(savedInstanceState.getBoolean("star"));
        	_task.setSubject(savedInstanceState.getString("Subject"));
        	_task.setProject(savedInstanceState.getInt("Project"));
        	_task.setContext(savedInstanceState.getInt("Context"));
        	_task.setPriority(savedInstanceState.getInt("Priority"));
        	_task.setParent(savedInstanceState.getInt("Parent"));
        	// The time flags come first: setStart and setDue keep the time only when they are set.
        	_task.setStartTime(savedInstanceState.getBoolean("StartTime"));
        	_task.setDueTime(savedInstanceState.getBoolean("DueTime"));
	        // A value of 0 stands for null, as written by onSaveInstanceState. The same convention
	        // applies to every date read below.
	        long value = savedInstanceState.getLong("Start");
	        if (value == 0) {
	        	_task.setStart(null);
	        } else {
	        	_task.setStart(new Date(value));
	        }
	        value = savedInstanceState.getLong("Due");
	        if (value == 0) {
	        	_task.setDue(null);
	        } else {
	        	_task.setDue(new Date(value));
	        }
	        _task.setNotes(savedInstanceState.getString("Notes"));
	        _task.setToday(savedInstanceState.getBoolean("Today"));
	        _task.parseTag(savedInstanceState.getString("Tags"));
	        value = savedInstanceState.getLong("Reminder");
	        if (value == 0) {
	        	_task.setReminder(null);	
	        } else {
	        	_task.setReminder(new Date(value));	        	
	        }
	        repeat.repeat = savedInstanceState.getBoolean("Repeat");
	        repeat.completion = savedInstanceState.getBoolean("Completion");
	        repeat.interval = savedInstanceState.getInt("Interval");
	        repeat.method = savedInstanceState.getInt("Method");
	        repeat.dow = savedInstanceState.getInt("Dow");
	        repeat.repeatWithParent = savedInstanceState.getBoolean("RepeatParent");
	        _task.setRepeat(repeat);
	        value = savedInstanceState.getLong("InitialDue");
	        if (value == 0) {
	        	_initialDue = null;
	        } else {
	        	_initialDue = new Date(value);
	        }
	        _origPerson = savedInstanceState.getString("Original Person");
	        _task.setStatus(savedInstanceState.getInt("status"));
	        _task.parsePerson(savedInstanceState.getString("person"));
	        _dueSet = savedInstanceState.getBoolean("dueset");
	        _task.setComplete(savedInstanceState.getBoolean("complete"));
	        _task.setNagging(savedInstanceState.getBoolean("nagging"));
	        _task.setLength(savedInstanceState.getInt("length"));
	        _task.setTimer(savedInstanceState.getInt("timer"));
	        value = savedInstanceState.getLong("timerOn");
	        if (value == 0) {
	        	_task.setTimerOn(null);
	        } else {
	        	_task.setTimerOn(new Date(value));
	        }
	        value = savedInstanceState.getLong("CompletedOn");
	        if (value == 0) {
	        	_task.setCompletedOn(null);
	        } else {
	        	_task.setCompletedOn(new Date(value));
	        }
        } 
        
        // The star is shown only when DueToday.isLite reports false.
        if (!DueToday.isLite(this)) {
        	_star.setVisibility(View.VISIBLE);
        }
        if (_task.getStar()) {
        	_star.setImageResource(R.drawable.star_big_on);
        }
        // Tapping the star flips the flag and swaps the image to match.
        _star.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_task.setStar(!_task.getStar());
				_star.setImageResource(_task.getStar() ? R.drawable.star_big_on : R.drawable.star_big_off);
			}
		});
     
        edtSubject.setText(_task.getSubject());
        cbxComplete.setChecked(_task.getComplete());
        // Checking the box stamps the completion date with the current moment and unchecking
        // clears it. saveTask later copies only the checked state, through setCompleteNoDate.
        cbxComplete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					_task.setCompletedOn(new Date());
				} else {
					_task.setCompletedOn(null);
				}		
				_adapter.notifyDataSetChanged();
			}
        });
        
        // The adapter turns _task into the list rows. Every dialog below notifies it after
        // changing _task.
        _adapter = new EditAdapter(this, _task);
        _list = (ListView) findViewById(R.id.lvwEdit);
        _list.setAdapter(_adapter);
        _list.setOnItemClickListener(onEditClick);
        
		// The database is closed only after every fetch above has been made.
		db.close();
		
		_btnTimer = (ImageButton) findViewById(R.id.timer);
		_btnTimer.setOnClickListener(timerClick);
		_btnTimer.setVisibility(View.VISIBLE);
		// If the task's timer is already running, for example after the activity is recreated,
		// ticking resumes.
		if (_task.getTimerOn() != null) { setTimer(); }
		updateTimerButton();
		
		ImageButton btnVoice = (ImageButton) findViewById(R.id.speech);
		// The speech button is shown only when VoiceInput.supportsVoice reports support. A
		// recognized result replaces the subject text.
		btnVoice.setVisibility(VoiceInput.supportsVoice(this) ? View.VISIBLE : View.GONE);
		btnVoice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VoiceInput.startRecgonition(TaskEdit.this, getString(R.string.TaskName), VOICE_RESULT);
			}
		});
		
		setupToolbar();
    }
    
    /**
     * With updatedb false, the subject, repeat history and completion are only applied to _task in
     * memory, as the menu actions need. With true, the task is also written, its subtasks are
     * completed if it is checked, widgets are refreshed and the activity finishes. An empty
     * subject just shows a toast.
     */
    private void saveTask(boolean updatedb) {
		if (edtSubject.getText().toString().length() == 0) {
			Toast.makeText(TaskEdit.this, R.string.SubjectError, Toast.LENGTH_LONG).show();
		} else {
			_task.setSubject(edtSubject.getText().toString());
			// a changed due date invalidates the repeat history
			if (!(_initialDue == null) != !(_task.getDue() == null)) {
				_task.clearRepeated();	
			} else {
				// When both due dates exist, any difference, even a single millisecond, clears the
				// repeat history. When both are null, nothing is cleared.
				if (_initialDue != null && _initialDue.getTime() != _task.getDue().getTime()) {
					_task.clearRepeated();
				}
			}
	
			_task.setCompleteNoDate(cbxComplete.isChecked());
			// Completing a stored task also completes its direct children, fetched by parent id. A
			// child is saved here only when handleRepeat returns false.
			if (updatedb && cbxComplete.isChecked() && _task.getId() != -1) {
				Database db = new Database(this);
				ArrayList<Task> subtasks = db.fetchTaskByParent(_task.getId());
				int count = subtasks.size();
				for (int i = 0; i < count; i++) {
					subtasks.get(i).setComplete(true);
					if (!subtasks.get(i).handleRepeat(true, db)) {
						db.save(subtasks.get(i));
					}
				}
				db.close();
			}
			// Saves the task, refreshes widgets unless MANUAL_UPDATE was passed, and returns
			// RESULT_OK to the caller.
			if (updatedb) {
				Database db = new Database(this);
				db.save(_task);
				db.close();	
				if (!getIntent().hasExtra(MANUAL_UPDATE)) {
					Widget.updateAllWidgets(this, false);
				}
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
    }
    
    /**
     * The picker offers today, tomorrow and no date, and it opens on the task's current start
     * date. The listener receives the choice.
     */
    public static void setStartDate(Activity activity, Task task, CalendarPicker.OnDatePicked listener) {
		new CalendarPicker(activity)
			.showToday()
			.showNoDate()
			.showTomorrow()
			.setDate(task.getStart())
			.setListener(listener)
			.show();    	
    }
  
    /**
     * Same as setStartDate, except that the picker opens on the task's due date.
     */
    public static void setDueDate(Activity activity, Task task, CalendarPicker.OnDatePicked listener) {
		new CalendarPicker(activity)
			.showToday()
			.showNoDate()
			.showTomorrow()
			.setDate(task.getDue())
			.setListener(listener)
			.show();    	
    }
    
	/**
	 * When due is true this edits the due time, otherwise the start time. The checkbox decides
	 * whether the date carries a time at all. Confirming keeps the date's day and replaces its
	 * hour and minute; without a date, today is used.
	 */
	private void setTime(Date date, final boolean due) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		LayoutInflater layout = getLayoutInflater();
		View view = layout.inflate(R.layout.timepicker, null);
		final TimePicker tm = (TimePicker) view.findViewById(R.id.time);
		final CheckBox cb = (CheckBox) view.findViewById(R.id.useTime);
		if (date == null) {
			Date today = new Date();
			// With no date, the picker opens at midnight today. Date's deprecated constructor uses
			// the same year-since-1900 offset that getYear returns, so the values round-trip.
			date = new Date(today.getYear(), today.getMonth(), today.getDate(), 0, 0, 0);
		}
		cb.setText(due ? R.string.UseDueTime : R.string.UseStartTime);
		builder.setView(view);
		builder.setTitle(DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// clearFocus makes the picker commit a value that is still being typed before the
				// hour and minute are read.
				tm.clearFocus();
				if (due) {
					_Hour = tm.getCurrentHour();
					_Minute = tm.getCurrentMinute();
					// The time flag is set before setDue, because setDue keeps the time only while
					// the flag is set. With the box unchecked, the date itself stays as it was.
					_task.setDueTime(cb.isChecked());				
					if (_task.getDueTime()) {
						Date due = _task.getDue();
						if (due == null) { due = new Date(); }
						_task.setDue(new Date(due.getYear(), due.getMonth(), due.getDate(), _Hour, _Minute, 0));
						_adapter.notifyDataSetInvalidated();
					}
				} else {
					_Hour = tm.getCurrentHour();
					_Minute = tm.getCurrentMinute();
					_task.setStartTime(cb.isChecked());				
					if (_task.getStartTime()) {
						Date start = _task.getStart();
						if (start == null) { start = new Date(); }
						_task.setStart(new Date(start.getYear(), start.getMonth(), start.getDate(), _Hour, _Minute, 0));
						_adapter.notifyDataSetInvalidated();
					}
					// The start path then re-runs the start-date handling in onActivityResult,
					// with the new start or the current moment. That can push the due date forward
					// and clears statuses 6 to 8.
					Intent i = new Intent();
					if (_task.getStart() != null) {
						i.putExtra(CALENDAR_EXTRA, _task.getStart().getTime());
					} else {
						i.putExtra(CALENDAR_EXTRA, new Date().getTime());
					}
					onActivityResult(SETSTART_RESULT, Activity.RESULT_OK, i);
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);

		// The checkbox and the enabled state of the picker start from the task's current time
		// flag.
		boolean useTime = due ? _task.getDueTime() : _task.getStartTime();
		cb.setChecked(useTime);
		tm.setIs24HourView(is24Hour());
		tm.setCurrentHour(date.getHours());
		tm.setCurrentMinute(date.getMinutes());
		tm.setEnabled(useTime);
		final AlertDialog dlg = builder.create();
		// The title follows the chosen time, formatted with today's date, because only the time
		// part is shown.
		tm.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				Date today = new Date();
				Date d = new Date(today.getYear(), today.getMonth(), today.getDate(), hourOfDay, minute, 0);
				dlg.setTitle(DateFormat.getTimeInstance(DateFormat.SHORT).format(d));						
			}
		});
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				tm.setEnabled(isChecked);
			}
		});
		dlg.show();		
	}
	
	public void setStartTime() {
		setTime(_task.getStart(), false);
	}
	
	public void setDueTime() {
		setTime(_task.getDue(), true);
	}
    
    /**
     * There is no "no date" option here, because the reminder has its own None button. The pick
     * returns through SETREMINDER_RESULT.
     */
    private void displayReminderDate() {
		new CalendarPicker(this)
			.showToday()
			.showTomorrow()
			.setDate(_task.getReminder())
			.setListener(new CalendarPicker.OnDatePicked() {
				public void onDate(Date dt, String dateString) {
					Intent i = new Intent();
					i.putExtra(CALENDAR_EXTRA, (dt != null ? dt.getTime() : 0));
					onActivityResult(SETREMINDER_RESULT, Activity.RESULT_OK, i);						
				}
			})
			.show();    	
    }
    
    private boolean is24Hour() {
    	boolean is24 = true;
        try {
            // For example, a system setting of 12 gives false and 24 gives true.
            if (Settings.System.getInt(getContentResolver(), Settings.System.TIME_12_24) != 24) {
                is24 = false;
            }
        } catch (Settings.SettingNotFoundException e) {
        	// without the setting, assume 12-hour when the formatted time contains a space (AM/PM marker)
        	DateFormat time = DateFormat.getTimeInstance();
        	if (time.format(new Date()).indexOf(' ') > -1) {
            	is24 = false;        		
        	}
        }
    	return is24;
    }
    
    /**
     * _reminder is set by editReminder before this button is visible. The result updates only the
     * working copy, through setReminderTime.
     */
    private void displayReminderTime() {
    	TimePickerDialog dlg = new TimePickerDialog(this, setReminderTime, _reminder.getHours(), _reminder.getMinutes(), is24Hour());
    	dlg.show();
    }
    
	private void selectProject() {
        // The adapter is kept in _projects because onProjectClick reads the clicked item's id from
        // it.
        _projects = new ProjectSelector(this, -2);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.SelectProject);
        builder.setAdapter(_projects, onProjectClick);
        AlertDialog dlg = builder.create();
        dlg.show();
    }
    
    private void selectContext() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TaskEdit.this);
        builder.setTitle(R.string.SelectContext);
        // Kept in _dlgAdapter so onContextClick can map the clicked row to a context id.
        _dlgAdapter = new ContextAdapter(TaskEdit.this, true);
        builder.setAdapter(_dlgAdapter, onContextClick);
        AlertDialog dlg = builder.create();
        dlg.show();
    }
	
	/**
	 * The list is shown highest priority first. The first task's priority picks the preselected
	 * row, so the list must not be empty. The choice is applied to every task in the list.
	 */
	public static void selectPriority(final Activity cxt, final ArrayList<Task> tasks, final OnNotify notify) {
		String[] priorities = cxt.getResources().getStringArray(R.array.Priorities);
		final int count = priorities.length;
		AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
		builder.setTitle(R.string.PriorityTitle);
		// priorities are listed highest first
		CharSequence[] items = new CharSequence[count];
		for (int i = 0; i < count; i++) {
			items[i] = priorities[count-i-1];
		}
		// With 4 priorities and a current priority of 1, row 4 - 1 - 1 = 2 is checked, and it
		// shows priorities[1]. Picking row 0 stores priority 3.
		builder.setSingleChoiceItems(items, count - tasks.get(0).getPriority() - 1, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int size = tasks.size();
					for (int i = 0; i < size; i++) {
						tasks.get(i).setPriority(count - which - 1);
					}
					if (notify != null) { notify.onNotify(); }
					dialog.dismiss();
				}
		});

		AlertDialog dlg = builder.create();
		dlg.show();		
	}
	
	/**
	 * Applies the chosen status index to every task. A task leaving status 4 loses its people
	 * list. Statuses 6 to 8 also drop today, start and due.
	 */
	public static void setStatus(Context context, final ArrayList<Task> tasks, final OnNotify onNotify) {
		String[] statuses = context.getResources().getStringArray(R.array.Statuses);
		
		// preselect only when all tasks share the same status
		int status = -1;
		// For example, statuses [1, 1, 2] preselect nothing (-1), and an empty list also gives -1.
		if (tasks.size() > 0) { status = tasks.get(0).getStatus(); }
		for (Task task : tasks) {
			if (task.getStatus() != status) { 
				status = -1;
				break;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.status);
		builder.setSingleChoiceItems(statuses, status, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				for (Task task : tasks) {
					if (task.getStatus() == 4) { task.setPerson(new ArrayList<Integer>()); }
					task.setStatus(which);
					if (which >= 6 && which <= 8) {
						task.setToday(false);
						task.setStart(null);
						task.setDue(null);
					}
				}
				if (onNotify != null) { onNotify.onNotify(); }
				dialog.dismiss();				
			}
		});
		
		builder.create().show();
	}
	
	/**
	 * Only a single-task list has its current people preselected; with several tasks every box
	 * starts unchecked. The Save button turns the checked rows into a comma-separated id string
	 * shared by every task.
	 */
	public static void setAssigned(final Activity context, final ArrayList<Task> tasks, final OnNotify onNotify) {
		Database db = new Database(context);
		final ArrayList<Person> _team = db.fetchTeam();
		String[] people = new String[_team.size()];
		boolean[] selected = new boolean[_team.size()];
		
		_people = new boolean[_team.size()];
		for (int i=0; i < _team.size(); i++) {
			people[i] = _team.get(i).getName();
			if (tasks.size() == 1 && tasks.get(0).getPerson().contains(_team.get(i).getId())) { selected[i] = true; }
			_people[i] = selected[i];
		}
		db.close();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.Assigned);
		builder.setMultiChoiceItems(people, selected, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean selected) {
				_people[which] = selected;				
			}
		});
		builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Database db = new Database(context);
				ArrayList<Person> team = db.fetchTeam();
				String people = "";
				
				int size = _people.length;
				int size2 = tasks.size();
				// The positions in _people line up with this second fetchTeam result, so the
				// team's order must match between the two fetches. For example, checking rows 0
				// and 2 with ids 5 and 9 gives "5,9".
				for (int i = 0; i < size; i++) {
					if (_people[i]) {
						if (people.length() > 0) {
							people += ",";
						}
						people += Integer.toString(team.get(i).getId());
					}
				}
				for (int i = 0; i < size2; i++) {
					tasks.get(i).parsePerson(people);
					// Any assignee sets status 4. An empty selection clears the people list but
					// leaves the status as it was.
					if (tasks.get(i).getPerson().size() > 0) { tasks.get(i).setStatus(4); }
				}
				db.close();				
				if (onNotify != null) { onNotify.onNotify(); }
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.Cancel, null);
		builder.create().show();
	}    
	
	/**
	 * Row clicks go to onTagClick, which toggles a selection or opens the tag manager. onTagSave
	 * collects the checked tags.
	 */
	private void selectTags() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.SelectTags);
		_tags = new TagAdapter(this, 0);
		builder.setAdapter(_tags, null);
		// The dialog opens with the task's current tags checked.
		_tags.updateSelected(_task.getTags(), null);
		builder.setPositiveButton("Save", onTagSave);
		builder.setNegativeButton("Cancel", null);
		_tagDlg = builder.create();
		_tagDlg.getListView().setOnItemClickListener(onTagClick);
		_tagDlg.show();
	}
    
	/**
	 * Keeps the working reminder's date and replaces its hour and minute. Only the dialog buttons
	 * are refreshed; _task is unchanged until Save.
	 */
	private TimePickerDialog.OnTimeSetListener setReminderTime = new TimePickerDialog.OnTimeSetListener() {	
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			_reminder = new Date(_reminder.getYear(), _reminder.getMonth(), _reminder.getDate(), hourOfDay, minute, 0);
			_btnDate.setText(_dateFormat.format(_reminder));
			_btnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(_reminder));						
		}
	};

	private AdapterView.OnItemClickListener onTagClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
			// id -2 is the entry that opens the tag manager
			if ((int) id == -2) {
				Intent i = new Intent(TaskEdit.this, ManageTags.class);
				startActivityForResult(i, EDIT_TAGS);
			} else {
				// Only the adapter's selection changes here. The task's tags are replaced when
				// Save is pressed.
				_tags.toggleSelect(position);
			}
		}
	};
	
	/**
	 * Collects the item ids of the selected rows as the new tag list, then drops the adapter.
	 */
	private DialogInterface.OnClickListener onTagSave = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			ArrayList<Integer> tags = new ArrayList<Integer>();
			if (_tags != null) {
				for (int i = 0; i < _tags.getCount(); i++) {
					if (_tags.getSelected(i)) {
						tags.add((int) _tags.getItemId(i));
					}
				}
			}
			_task.setTags(tags);
			_adapter.notifyDataSetChanged();
			_tags = null;
		}
	};
	
	/**
	 * The working reminder starts from the task's reminder. If there is none, it is set at the
	 * ReminderHour preference on the due date, or today when there is no due date. None clears the
	 * reminder and nagging, Save copies both, and Cancel leaves the task untouched.
	 */
	private void editReminder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.reminder, null);
		_btnDate = (Button) view.findViewById(R.id.date);
		_btnTime = (Button) view.findViewById(R.id.time);
		_nag = (CheckBox) view.findViewById(R.id.nagging);
		if (_task.getReminder() != null) {
			_reminder = _task.getReminder();
		} else {
			Preferences prefs = Preferences.getPreferences(this);
			String hours = prefs.get("ReminderHour", "8");
			int hour, minute = 0;
			Date date = (_task.getDue() != null ? _task.getDue() : new Date());
			try {
				// Same parsing as in onCreate. For example, "9,15" splits at the comma into 9:15,
				// and text that does not parse gives hour 12.
				if (hours.indexOf('.') > -1 || hours.indexOf(':') > -1 || hours.indexOf(',') > -1) {
					int pos = hours.indexOf('.');
					if (pos == -1) { pos = hours.indexOf(':'); }
					if (pos == -1) { pos = hours.indexOf(','); }
					hour = Integer.parseInt(hours.substring(0, pos));
					minute = Integer.parseInt(hours.substring(pos+1));							
				} else {
					hour = Integer.parseInt(hours);
				}						
			} catch (Exception e) {
				hour = 12;
			}
			_reminder = new Date(date.getYear(), date.getMonth(), date.getDate(), hour, minute, 0);
		}
		_btnDate.setText(_dateFormat.format(_reminder));
		_btnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(_reminder));
		_nag.setChecked(_task.getNagging());
		_btnDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayReminderDate();
			}
		});
		_btnTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayReminderTime();
			}
		});
		builder.setNeutralButton(R.string.None, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_task.setReminder(null);
				_task.setNagging(false);
				_adapter.notifyDataSetChanged();
			}
		});
		builder.setTitle(R.string.ReminderTime);
		builder.setView(view);
		builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_task.setReminder(_reminder);
				_task.setNagging(_nag.isChecked());
				_adapter.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton(R.string.Cancel, null);
		AlertDialog dlg = builder.create();
		dlg.show();		
	}
	
	/**
	 * A completion date can be changed only once one exists; otherwise a toast explains why
	 * nothing opens. Clearing the date in the picker sets it to null.
	 */
	private void editComplete() {
		if (_task.getCompletedOn() != null) {
			new CalendarPicker(this)
				.showToday()
				.showNoDate()
				.setDate(_task.getCompletedOn())
				.setListener(new CalendarPicker.OnDatePicked() {
					public void onDate(Date dt, String dateString) {
						Intent i = new Intent();
						i.putExtra(CALENDAR_EXTRA, (dt != null ? dt.getTime() : 0));
						onActivityResult(SETCOMPLETED_RESULT, Activity.RESULT_OK, i);						
					}
				})
				.show();    	
		} else {
			Toast.makeText(this, R.string.NotCompleteMsg, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Labels the interval-unit button for methods 0 to 3. Any other method leaves the label
	 * unchanged.
	 */
	private void updateMethod(Button method) {
		switch (_repeat.method) {
		case 0: 
			method.setText(R.string.Days);
			break;
		case 1:
			method.setText(R.string.Weeks);
			break;
		case 2:
			method.setText(R.string.Months);
			break;
		case 3:
			method.setText(R.string.Years);
			break;
		}		
	}
	
	/**
	 * Repeating needs a start or due date. The dialog fills its controls from _repeat, and Save
	 * rebuilds method, interval and dow according to the repeat type chosen in the first spinner.
	 */
	private void setRepeat() {
        _repeat = _task.getRepeat();
        if (_task.getStart() == null && _task.getDue() == null) {
        	Toast.makeText(this, R.string.RepeatError, Toast.LENGTH_LONG).show();
		} else {	
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        final View view = getLayoutInflater().inflate(R.layout.repeat_layout, null);
	        
	        CheckBox cRepeat = (CheckBox) view.findViewById(R.id.repeat);
	        Spinner rType = (Spinner) view.findViewById(R.id.type);
	        EditText interval = (EditText) view.findViewById(R.id.interval);
	        Button method = (Button) view.findViewById(R.id.method);
	        Spinner mWeek = (Spinner) view.findViewById(R.id.day);
	        Spinner mDay = (Spinner) view.findViewById(R.id.dow);
	        CheckBox complete = (CheckBox) view.findViewById(R.id.complete);
	        CheckBox sunday = (CheckBox) view.findViewById(R.id.Sunday);
	        CheckBox monday = (CheckBox) view.findViewById(R.id.Monday);
	        CheckBox tuesday = (CheckBox) view.findViewById(R.id.Tuesday);
	        CheckBox wednesday = (CheckBox) view.findViewById(R.id.Wednesday);
	        CheckBox thursday = (CheckBox) view.findViewById(R.id.Thursday);
	        CheckBox friday = (CheckBox) view.findViewById(R.id.Friday);
	        CheckBox saturday = (CheckBox) view.findViewById(R.id.Saturday);
	        SimpleDateFormat df = new SimpleDateFormat("EEEE");
	        
	        // On systems older than Honeycomb, the interval box gets the platform edit-box look.
	        if (DueTodayApp.getOSCode() < Build.VERSION_CODES.HONEYCOMB) {
	        	interval.setTextAppearance(this, android.R.style.Widget_EditText);
	        	interval.setBackgroundResource(android.R.drawable.editbox_background);
	        }
	        
	        // Each SimpleAdapter row is a one-entry map, so the "text" key can be bound to the
	        // row's item view.
	        ArrayList<HashMap<String, String>> types = new ArrayList<HashMap<String, String>>();
	        String[] rTypes = getResources().getStringArray(R.array.RepeatTypes);
	        for (int i = 0; i < rTypes.length; i++) {
	        	HashMap<String, String> item = new HashMap<String, String>();
	        	item.put("text", rTypes[i]);
	        	types.add(item);
	        }
	        
	        SimpleAdapter typeAdapter  = new SimpleAdapter(this, types,	R.layout.spinner_item,	new String[] {"text"}, new int[] {R.id.item});
			typeAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
	        rType.setAdapter(typeAdapter);
	        
	        // Weekday names come from a Calendar moved to Sunday and then stepped forward one day
	        // at a time, so they follow the locale's names and the Sunday-first order the
	        // checkboxes use.
	        Calendar c = Calendar.getInstance();
	        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
	        ArrayList<HashMap<String, String>> days = new ArrayList<HashMap<String, String>>();
	        java.text.DateFormat formatter = new SimpleDateFormat("EEEE"); 
	        for (int i=0; i < 7; i++) {
	        	HashMap<String, String> item = new HashMap<String, String>();
	        	item.put("text", formatter.format(c.getTime()));
	        	days.add(item);
	        	c.add(Calendar.DATE, 1);
	        }
	        SimpleAdapter dayAdapter  = new SimpleAdapter(this, days, R.layout.spinner_item, new String[] {"text"}, new int[] {R.id.item});
			dayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
	        mDay.setAdapter(dayAdapter);
	        
	        String[] rWeeks = getResources().getStringArray(R.array.EveryTypes);
	        types = new ArrayList<HashMap<String, String>>();
	        for (int i = 0; i < rWeeks.length; i++) {
	        	HashMap<String, String> item = new HashMap<String, String>();
	        	item.put("text", rWeeks[i]);
	        	types.add(item);
	        }
	        SimpleAdapter typeAdapter1  = new SimpleAdapter(this, types, R.layout.spinner_item,  new String[] {"text"}, new int[] {R.id.item});
			  typeAdapter1.setDropDownViewResource(R.layout.spinner_dropdown);
	        mWeek.setAdapter(typeAdapter1);
	        
	        cRepeat.setChecked(_repeat.repeat);
	        // methods 0..3 repeat by interval, 4 on weekdays, 5 on a weekday of the month
	        if (_repeat.method == 0 || _repeat.method == 1 || _repeat.method == 2 || _repeat.method == 3)
	        	rType.setSelection(0);
	        else if (_repeat.method == 4)
	        	rType.setSelection(1);
	        else if (_repeat.method == 5)
	        	rType.setSelection(2);
	        interval.setText(Integer.toString(_repeat.interval));
	        updateMethod(method);
	        complete.setChecked(_repeat.completion);
	        // dow holds either a single day (1..7) or a bit mask of days starting at 0x100 for Sunday
	        sunday.setChecked(_repeat.dow == 1 || (_repeat.dow & 0x100) != 0);
	        // For example, dow 2 checks only Monday, and dow 0x2200 checks Monday and Friday.
	        monday.setChecked(_repeat.dow == 2 || (_repeat.dow & 0x200) != 0);
	        tuesday.setChecked(_repeat.dow == 3 || (_repeat.dow & 0x400) != 0);
	        wednesday.setChecked(_repeat.dow == 4 || (_repeat.dow & 0x800) != 0);
	        thursday.setChecked(_repeat.dow == 5 || (_repeat.dow & 0x1000) != 0);
	        friday.setChecked(_repeat.dow == 6 || (_repeat.dow & 0x2000) != 0);
	        saturday.setChecked(_repeat.dow == 7 || (_repeat.dow & 0x4000) != 0);
	        // The Calendar is moved back to Sunday, because the loop above left it a week later.
	        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
	        sunday.setText(df.format(c.getTime()));
	        c.add(Calendar.DATE, 1);
	        monday.setText(df.format(c.getTime()));
	        c.add(Calendar.DATE, 1);
	        tuesday.setText(df.format(c.getTime()));
	        c.add(Calendar.DATE, 1);
	        wednesday.setText(df.format(c.getTime()));
	        c.add(Calendar.DATE, 1);
	        thursday.setText(df.format(c.getTime()));
	        c.add(Calendar.DATE, 1);
	        friday.setText(df.format(c.getTime()));
	        c.add(Calendar.DATE, 1);
	        saturday.setText(df.format(c.getTime()));
	        // Only method 5 keeps a week in interval (9999 stands for the last week of the month) and
	        // a weekday 1..7 in dow; the other methods' interval is a count.
	        if (_repeat.method == 5) {
	        	// Week position 5 stands for 9999, and positions 0 to 4 are stored directly.
	        	// Spinner rows 0 to 6 correspond to dow values 1 to 7.
	        	mWeek.setSelection(_repeat.interval != 9999 ? _repeat.interval : 5);
	        	mDay.setSelection(_repeat.dow - 1);
	        }
	        method.setOnClickListener(onMethod);
	        // Shows only the panel whose index matches the chosen repeat type. The third
	        // parameter, named id, carries the position, so the panel order must follow the
	        // RepeatTypes array.
	        rType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> adapter, View v, int id, long position) {
					View[] views = new View[] {view.findViewById(R.id.daily), view.findViewById(R.id.every), view.findViewById(R.id.onthe)};
					for (int i = 0; i < views.length; i++) {
						if (i == id) {
							views[i].setVisibility(View.VISIBLE);
						} else {
							views[i].setVisibility(View.GONE);
						}
					}
				}
				public void onNothingSelected(AdapterView<?> adapter) {  }
	        });
	        builder.setTitle(R.string.RepeatTitle);
	        builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The views are looked up again through the dialog, because its content is the
					// inflated layout.
					AlertDialog dlg = (AlertDialog) dialog;
					Spinner type = (Spinner) dlg.findViewById(R.id.type);
					EditText interval = (EditText) dlg.findViewById(R.id.interval);
					CheckBox repeat = (CheckBox) dlg.findViewById(R.id.repeat);
					Spinner week = (Spinner) dlg.findViewById(R.id.day);
					Spinner dow = (Spinner) dlg.findViewById(R.id.dow);
					CheckBox complete = (CheckBox) dlg.findViewById(R.id.complete);
			        CheckBox sunday = (CheckBox) dlg.findViewById(R.id.Sunday);
			        CheckBox monday = (CheckBox) dlg.findViewById(R.id.Monday);
			        CheckBox tuesday = (CheckBox) dlg.findViewById(R.id.Tuesday);
			        CheckBox wednesday = (CheckBox) dlg.findViewById(R.id.Wednesday);
			        CheckBox thursday = (CheckBox) dlg.findViewById(R.id.Thursday);
			        CheckBox friday = (CheckBox) dlg.findViewById(R.id.Friday);
			        CheckBox saturday = (CheckBox) dlg.findViewById(R.id.Saturday);

					if (type.getSelectedItemPosition() == 0) {
						// Type 0 keeps the method set through onMethod. Text that does not parse
						// as a number leaves the previous interval in place.
						try { _repeat.interval = Integer.parseInt(interval.getText().toString()); } catch (Exception e) { }						
					} else if (type.getSelectedItemPosition() == 1) {
						_repeat.method = 4;
						_repeat.interval = 1;
						_repeat.dow = 0;
						// Each checked day sets its own bit. For example, Monday and Friday give
						// 0x200 | 0x2000 = 0x2200.
						if (sunday.isChecked()) { _repeat.dow |= 0x100; }
						if (monday.isChecked()) { _repeat.dow |= 0x200; }
						if (tuesday.isChecked()) { _repeat.dow |= 0x400; }
						if (wednesday.isChecked()) { _repeat.dow |= 0x800; }
						if (thursday.isChecked()) { _repeat.dow |= 0x1000; }
						if (friday.isChecked()) { _repeat.dow |= 0x2000; }
						if (saturday.isChecked()) { _repeat.dow |= 0x4000; }
					} else if (type.getSelectedItemPosition() == 2) {
						// For example, week position 1 with Tuesday stores interval 1 and dow 3,
						// while position 5 stores interval 9999.
						_repeat.method = 5;
						if (week.getSelectedItemPosition() != 5) {
							_repeat.interval = week.getSelectedItemPosition();
						} else {
							_repeat.interval = 9999;
						}
						switch (dow.getSelectedItemPosition()) {
						case 0: _repeat.dow = 1; break;
						case 1: _repeat.dow = 2; break;
						case 2: _repeat.dow = 3; break;
						case 3: _repeat.dow = 4; break;
						case 4: _repeat.dow = 5; break;
						case 5: _repeat.dow = 6; break;
						case 6: _repeat.dow = 7; break;
						}
					}
					_repeat.repeat = repeat.isChecked();
					_repeat.completion = complete.isChecked();
					// Turning on the task's own repeat switches off repeat-with-parent, which
					// mirrors the toggle in onEditClick.
					if (_repeat.repeat) { _repeat.repeatWithParent = false; }
					_task.setRepeat(_repeat);
					_adapter.notifyDataSetInvalidated();
				}
	        });
	        builder.setNegativeButton(R.string.Cancel, null);
	        builder.setView(view);
	        
	        AlertDialog dlg = builder.create();
	        dlg.show();
		}
	}

	/**
	 * Remembers the tapped button so it can be relabelled. The chosen row, 0 to 3, becomes the
	 * repeat method directly.
	 */
	private View.OnClickListener onMethod = new View.OnClickListener() {
		Button method;
		public void onClick(View view) {
			method = (Button) view;
			AlertDialog.Builder builder = new AlertDialog.Builder(TaskEdit.this);
			CharSequence[] items = new CharSequence[] { getText(R.string.Days), getText(R.string.Weeks), getText(R.string.Months), getText(R.string.Years) };
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					_repeat.method = which;
					updateMethod(method);
				}
			});
			builder.create().show();			
		}
	};
	
    /**
     * The dialog adapters are dropped, and each field is written under the key that onCreate reads
     * back. Null dates are stored as 0. Subject and completion come from the widgets, so edits not
     * yet applied to _task are kept.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	Task.Repeat repeat = _task.getRepeat();
    	_dlgAdapter = null;
    	_tags = null;
    	_projects = null;
    	
        outState.putInt("Id", _task.getId());
        outState.putBoolean("star", _task.getStar());
        outState.putString("Subject", edtSubject.getText().toString());
        outState.putInt("Project", _task.getProject());
        outState.putInt("Context", _task.getContext());
        outState.putInt("Priority", _task.getPriority());
        outState.putInt("Parent", _task.getParent());
        outState.putBoolean("StartTime", _task.getStartTime());
        outState.putBoolean("DueTime", _task.getDueTime());
        if (_task.getStart() == null) {
        	outState.putLong("Start", 0);
        } else {
        	outState.putLong("Start", _task.getStart().getTime());
        }
        if (_task.getDue() == null) {
        	outState.putLong("Due", 0);
        } else {
        	outState.putLong("Due", _task.getDue().getTime());
        }
        outState.putString("Notes", _task.getNotes());
        outState.putBoolean("Today", _task.getToday());
        outState.putString("Tags", _task.getTagStr());
        if (_task.getReminder() == null) {
        	outState.putLong("Reminder", 0);
        } else {
        	outState.putLong("Reminder", _task.getReminder().getTime());
        }
        outState.putBoolean("Repeat", repeat.repeat);
        outState.putBoolean("Completion", repeat.completion);
        outState.putInt("Interval", repeat.interval);
        outState.putInt("Method", repeat.method);
        outState.putInt("Dow", repeat.dow);
        outState.putBoolean("RepeatParent", repeat.repeatWithParent);
        if (_initialDue == null) {
        	outState.putLong("InitialDue", 0);
        } else {
        	outState.putLong("InitialDue", _initialDue.getTime());
        }
        outState.putString("Original Person", _origPerson);
        outState.putInt("status", _task.getStatus());
        outState.putString("person", _task.getPersonStr());
        outState.putBoolean("dueset", _dueSet);
        outState.putBoolean("complete", cbxComplete.isChecked());
        outState.putBoolean("nagging", _task.getNagging());
        outState.putInt("length", _task.getLength());
        outState.putInt("timer", _task.getTimer());
        if (_task.getTimerOn() == null) {
        	outState.putLong("timerOn", 0);	
        } else {
        	outState.putLong("timerOn", _task.getTimerOn().getTime());	
        }
        outState.putLong("CompletedOn", (_task.getCompletedOn() != null ? _task.getCompletedOn().getTime() : 0));
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Moves an existing reminder to the newly picked day. It uses the due time when the due date
     * has one, and otherwise the reminder's own time. A result of 0, or a task without a reminder,
     * changes nothing.
     */
    private void updateReminder(long result) {
		Date dt = new Date(result);	
		if (result != 0) {
	    	int h, m;
			// For example, a reminder at 8:00 on day A, with a new due date on day B that has no
			// time, becomes 8:00 on day B.
			if (_task.getDue() != null && _task.getDueTime()) {
				h = _task.getDue().getHours();
				m = _task.getDue().getMinutes();
			} else if (_task.getReminder() != null) {
				h = _task.getReminder().getHours();
				m = _task.getReminder().getMinutes();						
			} else {
				h = m = 0;
			}
			if (_task.getReminder() != null) {
				Date dt1 = new Date(dt.getYear(), dt.getMonth(), dt.getDate(), h, m, 0);
				_task.setReminder(dt1);
			}
		}    	
    }
    
    /**
     * Handles results from child activities and from the date pickers, which call it directly.
     * ADDPROJECT_RESULT and ADDCONTEXT_RESULT reopen their selector whatever the result code, so a
     * newly added entry can be picked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == ADDPROJECT_RESULT) {
    		selectProject();
    	} else if (requestCode == ADDCONTEXT_RESULT) {
    		selectContext();
    	} else if (requestCode == VOICE_RESULT) {
    		if (resultCode == RESULT_OK) {
    			try {
    				edtSubject.setText(VoiceInput.getResult(data));
    			} catch (VoiceInput.EVoiceInputError e) { }
    		} else if (getIntent().hasExtra(FROM_VOICE)) {
    			setResult(RESULT_CANCELED);
    			finish();
    		}
    	}
    	if (data == null) {
    		// ManageTags returns no data. The stale tag dialog is cancelled and a new one is
    		// opened so the edited tags appear.
    		if (requestCode == EDIT_TAGS) {
    			if (_tagDlg != null)
    				_tagDlg.cancel();
    			selectTags();
    		} else if (requestCode == 11235 && resultCode == Activity.RESULT_CANCELED) {
    			// Register returns no data, so a cancelled registration arrives here.
				finish();
    		}
    	} else if (requestCode == SETCOMPLETED_RESULT && resultCode == Activity.RESULT_OK) {
    		long value = data.getExtras().getLong(CALENDAR_EXTRA);
    		_task.setCompletedOn(value != 0 ? new Date(value) : null);
    		_adapter.notifyDataSetChanged();
    	} else if (requestCode == SETSTART_RESULT) {
    		if (resultCode == Activity.RESULT_OK) {
	    		// A result of 0 clears only the start date. Otherwise the start must not fall
	    		// after the end of the project's due day.
	    		long result = data.getExtras().getLong(CALENDAR_EXTRA);
				Database db;
				Project p;
				
    			if (result == 0) {
    				_task.setStart(null);				
    			} else {
    				// For a project due at midnight of day D, D plus 86399999 ms is 23:59:59.999
    				// on D. A later start is refused with a toast, and the early return leaves the
    				// task unchanged.
    				if (result > 0 && _task.getProject() != -1) {
    					db = new Database(this);
    					p = db.fetchProject(_task.getProject());
    					db.close();
    					// the date may not be later than the end of the project's due day
			    		if (p != null && p.getDue() != null && (p.getDue().getTime() + 86399999) < result) {
			    			String msg = getString(R.string.DueErrorProject) + " (" + DateFormat.getDateInstance(DateFormat.SHORT).format(p.getDue()) + ")";
				    		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				    		return;
			    		}
    				}
    				// The due date follows the start forward when it lies before the new start. It
    				// is also set when there is none, unless the NoDueDate preference allows a
    				// start without a due date.
    				if ((_task.getDue() != null && _task.getDue().getTime() < result) || 
    					(_task.getDue() == null && !Preferences.getPreferences(this).get("NoDueDate", false))) {
    					_task.setDue(new Date(result));	
    					updateReminder(result);
    				}
    				_task.setStart(new Date(result));
    				_task.setToday(false);
    			}
    			// Picking a date moves the task out of statuses 6 to 8, which carry no dates.
    			if (_task.getStatus() >= 6 && _task.getStatus() <= 8) {
    				_task.setStatus(0);
    			}
    			_adapter.notifyDataSetInvalidated();
    		}
    	} else if (requestCode == SETDUE_RESULT) {
    		if (resultCode == Activity.RESULT_OK) {
		    		long result = data.getExtras().getLong(CALENDAR_EXTRA);
					Database db;
					Project p;					
					boolean allowNoDue = Preferences.getPreferences(this).get("NoDueDate", false);
					
					if (result > 0 && _task.getProject() != -1) {
						db = new Database(this);
						p = db.fetchProject(_task.getProject());
						db.close();
						
			    		if (p != null && p.getDue() != null && (p.getDue().getTime() + 86399999) < result) {
			    			String msg = getString(R.string.DueErrorProject) + " (" + DateFormat.getDateInstance(DateFormat.SHORT).format(p.getDue()) + ")";
				    		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				    		return;
			    		}
					}

	    			if (_task.getStatus() >= 6 && _task.getStatus() <= 8) {
	    				_task.setStatus(0);
	    			}
	    			// Clearing the due date also clears the start date, unless the NoDueDate
	    			// preference is on.
	    			if (result == 0) {
	    				if (!allowNoDue) { _task.setStart(null); }				
	    				_task.setDue(null);
	    			} else {
	    				// A due date before the start is refused with a toast. A due date equal to
	    				// the start is accepted.
	    				if (_task.getStart() == null || _task.getStart().getTime() <= result) {
	    					_task.setDue(new Date(result));	
	    					_task.setToday(false);
	    					updateReminder(result);
	    				} else {
	    		    		Toast.makeText(this, R.string.DueError, Toast.LENGTH_LONG).show();
	    				}
	    			}
	    			_adapter.notifyDataSetInvalidated();
    		}
    	} else if (requestCode == SETREMINDER_RESULT) {
    		if (resultCode == Activity.RESULT_OK) {
		    	long result = data.getExtras().getLong(CALENDAR_EXTRA);
		    	Date dt = new Date(result);
		    	_dueSet = true;
		    	if (_reminder == null) {
		    		editReminder();
		    	}
		    	// The day comes from the picker and the time from the working reminder. Only the
		    	// reminder dialog's labels change.
		    	_reminder = new Date(dt.getYear(), dt.getMonth(), dt.getDate(), _reminder.getHours(), _reminder.getMinutes(), 0);
				_btnDate.setText(_dateFormat.format(_reminder));
				_btnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(_reminder));						
    		}
    	} else if (requestCode == NOTES_RESULT) {
    		if (resultCode == Activity.RESULT_OK) {
    			_task.setNotes(data.getExtras().getString("Notes"));
    			_adapter.notifyDataSetChanged();
    		}
    	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
    	// A back press with a subject saves and closes without calling the default handler.
    	// getRepeatCount() == 0 ignores auto-repeat from a held key.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (edtSubject.getText().length() > 0) { 
            	saveTask(true);
            	Toast.makeText(this, R.string.TaskSaved, Toast.LENGTH_LONG).show();
            	return res;
            } else if (_task.getTimerOn() != null) {
            	// With an empty subject but a running timer, the caller is told RESULT_OK because
            	// the timer was already stored. The default back handling then closes the
            	// activity.
            	setResult(Activity.RESULT_OK);
            }
        }
        res = super.onKeyDown(keyCode, event);    
    	return res;
	}    
    
    /**
     * The id -1000 opens ProjectEdit, and its result reopens the selector. Any other id becomes
     * the task's project and fills in project defaults.
     */
    private DialogInterface.OnClickListener onProjectClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dlg, int item) {
			if (_projects != null) {
				// -1000 is the entry that creates a new project
				if ((int) _projects.getItemId(item) != -1000) {
					_task.setProject((int) _projects.getItemId(item));
					updateProjectDefaults();
					_adapter.notifyDataSetChanged();
				} else {
					Intent intent = new Intent(TaskEdit.this, ProjectEdit.class);
					startActivityForResult(intent, ADDPROJECT_RESULT);
				}				
				_projects = null;
			}
			dlg.dismiss();
		}
    };
    
    /**
     * Fills only the fields the task leaves empty: the context, the tags, and the due date from
     * the project. If the start then falls after the new due date, the start is moved to the
     * project's due date.
     */
    private void updateProjectDefaults() {
		if (_task.getProject() != -1) {
			Database db = new Database(this);
			Project project = db.fetchProject(_task.getProject());
			if (project != null) {
				if (_task.getContext() == -1) {
					_task.setContext(project.getContext());
				}
				if (_task.getTags().size() == 0) {
					_task.setTags(project.getTags());
				}
		    	if (project.getDue() != null && _task.getDue() == null) {
					if (project.getDue() != null && _task.getDue() == null) {
						_task.setDue(project.getDue());
						if (_task.getStart() != null && _task.getStart().getTime() > _task.getDue().getTime()) {
							_task.setStart(project.getDue());
						}
					}    		
		    	}
			}
			db.close();
		}    	
    }
    
    /**
     * The adapter is rebuilt if onSaveInstanceState dropped it while the dialog was open, so item
     * positions still map to context ids.
     */
    private DialogInterface.OnClickListener onContextClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dlg, int item) {
			if (_dlgAdapter == null) { _dlgAdapter = new ContextAdapter(TaskEdit.this, true); }
			// -1000 is the entry that creates a new context
			if ((int) _dlgAdapter.getItemId(item) != -1000) {
				_task.setContext((int) _dlgAdapter.getItemId(item));
				_adapter.notifyDataSetChanged();
			} else {
				Intent intent = new Intent(TaskEdit.this, ContextEdit.class);
				startActivityForResult(intent, ADDCONTEXT_RESULT);				
			}
			_dlgAdapter = null;
			dlg.dismiss();
		}
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// From Honeycomb on, the task_menu is used and the editList view in the layout is hidden.
    	// Older systems use the editor menu with save and cancel hidden, because the toolbar
    	// buttons cover them.
    	if (DueTodayApp.getOSCode() >= Build.VERSION_CODES.HONEYCOMB) {
    		getMenuInflater().inflate(R.menu.task_menu, menu);
    		View e = findViewById(R.id.editList);
    		if (e != null) { e.setVisibility(View.GONE); }
    	} else {
    		getMenuInflater().inflate(R.menu.editor, menu);
    		menu.findItem(R.id.save).setVisible(false);
    		menu.findItem(R.id.cancel).setVisible(false);
    	}

        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Calendar, share and promote first call saveTask(false), so _task holds the current subject
     * and completion without being written or closing the editor. The save item with an empty
     * subject does nothing, not even show a toast.
     */
    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	
    	switch (item.getItemId()) {
    	case R.id.cancel:
    		cancelClick.onClick(null);
    		break;
    	case R.id.save:
            if (edtSubject.getText().length() > 0) {
            	saveTask(true);		      
            }
    		break;
    	case R.id.calendar:
    		saveTask(false);
    		TaskSummary.saveCalendar(this, _task, false);
    		break;
    	case R.id.delete:
    		deleteClick.onClick(null);
    		break;
    	case R.id.timer:
    		timerClick.onClick(null);
    		break;
    	case R.id.send:
    		saveTask(false);
			TaskSummary.shareTask(this, _task);
    		break;
    	case R.id.promote:
    		saveTask(false);
    		TaskSummary.convertTask(this, _task, true, 0);
    		break;
    	}
	
    	return false;
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Calendar, promote and share need a stored task, so they appear only when the id is not
    	// -1. Delete is always hidden in the menu.
    	menu.findItem(R.id.calendar).setVisible(_task.getId() != -1);
    	menu.findItem(R.id.promote).setVisible(_task.getId() != -1);
    	menu.findItem(R.id.send).setVisible(_task.getId() != -1);
    	menu.findItem(R.id.delete).setVisible(false);
    	// The timer item is hidden when the adapter reports the timer disabled, and only if the
    	// menu has that item.
    	if (!_adapter.timerEnabled() && menu.findItem(R.id.timer) != null) { menu.findItem(R.id.timer).setVisible(false); }
    	return super.onPrepareOptionsMenu(menu);
    }
    
    private void setupToolbar() {
    	// A new task has nothing to delete, so its delete button is hidden.
    	if (_task.getId() == -1) { findViewById(R.id.delete).setVisibility(View.GONE); }
    	
    	findViewById(R.id.btnOK).setOnClickListener(saveClick);
    	findViewById(R.id.cancel).setOnClickListener(cancelClick);
    	findViewById(R.id.delete).setOnClickListener(deleteClick);
    	
    	// From Honeycomb on, the options menu takes the place of the toolbar.
    	if (DueTodayApp.getOSCode() >= Build.VERSION_CODES.HONEYCOMB) {
    		findViewById(R.id.toolbar).setVisibility(View.GONE);       		
    	}    	
    }
    
	/**
	 * Starting stamps the current moment, begins ticking and records the start with db.startTimer.
	 * Stopping adds the elapsed whole seconds to the stored total and records that with
	 * db.stopTimer.
	 */
	private View.OnClickListener timerClick = new View.OnClickListener() {
		public void onClick(View v) {
			Database db = new Database(TaskEdit.this);
			if (_task.getTimerOn() == null) {
				_task.setTimerOn(new Date());
				setTimer();
				db.startTimer(_task);
				Toast.makeText(TaskEdit.this, R.string.timerStarted, Toast.LENGTH_LONG).show();				
			} else {
				stopTimer();
				// add the elapsed seconds to the accumulated timer
				long seconds = ((new Date().getTime() - _task.getTimerOn().getTime()) / 1000) + _task.getTimer();
				_task.setTimerOn(null);
				_task.setTimer((int) seconds);				
				_adapter.notifyDataSetChanged();
				db.stopTimer(_task);
				Toast.makeText(TaskEdit.this, R.string.timerStopped, Toast.LENGTH_LONG).show();
			}
			db.close();
			updateTimerButton();
		}
	};
	
	/**
	 * The null check covers calls made before onCreate finds the button. The idle icon follows the
	 * theme.
	 */
	private void updateTimerButton() {
		if (_btnTimer != null) {
			if (_task.getTimerOn() == null) {
				_btnTimer.setImageResource(_lightTheme ? R.drawable.timer : R.drawable.timer_dark);
			} else {
				_btnTimer.setImageResource(R.drawable.timeron);
			}
		}
	}
	
	private void setTimer() {
		// Removing the callback first keeps just one one-second chain running, even when setTimer
		// is called twice.
		_timer.removeCallbacks(onTimer);
		_timer.post(onTimer);
	}
	
	@Override
	protected void onDestroy() {
		// Removing the pending callback stops the Handler from running onTimer after the activity
		// is gone.
		stopTimer();
		super.onDestroy();
	}
	
	private void stopTimer() {
		_timer.removeCallbacks(onTimer);
	}
	
	private Runnable onTimer = new Runnable() {
		public void run() {
			// The next tick is scheduled before the list is refreshed, so the chain continues
			// every second until stopTimer runs.
			_timer.postDelayed(this, 1000);
			_adapter.updateTimer(_list);
		}
	};
	
	/**
	 * The estimate is stored in minutes and split into days, hours and minutes for three
	 * selectors, each ranging from 0 to 999.
	 */
	private void editEstimate() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.estimate, null);
		final NumberSelector days = new NumberSelector(view.findViewById(R.id.days));
		final NumberSelector hours = new NumberSelector(view.findViewById(R.id.hours));
		final NumberSelector minutes = new NumberSelector(view.findViewById(R.id.minutes));
		int m = _task.getLength();
		days.setRange(0, 999);
		hours.setRange(0, 999);
		minutes.setRange(0, 999);
		// For example, 1565 minutes gives 1 day (1440), leaving 125, which gives 2 hours and 5
		// minutes.
		int d = m / (24 * 60);
		m -= (d * 24 * 60);
		int h = m / 60;
		m -= h * 60;
		days.setValue(d);
		hours.setValue(h);
		minutes.setValue(m);
		dlg.setTitle(R.string.Estimate);
		dlg.setView(view);
		dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The three parts are recombined, so values above 23 hours or 59 minutes are added
				// in as they are.
				int m = (days.getValue() * 24 * 60) + (hours.getValue() * 60) + minutes.getValue();
				_task.setLength(m);
				_adapter.notifyDataSetChanged();
			}
		});
		dlg.setNegativeButton(R.string.Cancel, null);
		dlg.create().show();		
	}
	
	/**
	 * The accumulated timer is stored in seconds and uses the estimate layout with its seconds row
	 * shown. It can be edited only while the timer is stopped; otherwise a toast is shown.
	 */
	private void editTimer() {
		if (_task.getTimerOn() == null) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			View view = getLayoutInflater().inflate(R.layout.estimate, null);
			final NumberSelector days = new NumberSelector(view.findViewById(R.id.days));
			final NumberSelector hours = new NumberSelector(view.findViewById(R.id.hours));
			final NumberSelector minutes = new NumberSelector(view.findViewById(R.id.minutes));
			final NumberSelector seconds = new NumberSelector(view.findViewById(R.id.seconds));
			int s = _task.getTimer();
			view.findViewById(R.id.secondLayout).setVisibility(View.VISIBLE);
			days.setRange(0, 999);
			hours.setRange(0, 999);
			minutes.setRange(0, 999);
			seconds.setRange(0, 999);
			// For example, 90061 seconds gives 1 day (86400), leaving 3661, which gives 1 hour, 1
			// minute and 1 second.
			int d = s / (24 * 3600);
			s -= (d * 24 * 3600);
			int h = s / 3600;
			s -= h * 3600;
			int m = s / 60;
			s -= m * 60;
			days.setValue(d);
			hours.setValue(h);
			minutes.setValue(m);
			seconds.setValue(s);
			dlg.setTitle(R.string.Timer);
			dlg.setView(view);
			dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int s = (days.getValue() * 24 * 3600) + (hours.getValue() * 3600) + (minutes.getValue() * 60) + seconds.getValue();
					_task.setTimer(s);
					_adapter.notifyDataSetChanged();
				}
			});
			dlg.setNegativeButton(R.string.Cancel, null);
			dlg.create().show();
		} else {
			Toast.makeText(this, R.string.timerError, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Callback for the static dialog helpers. It runs after a choice has been applied to the tasks
	 * and before the dialog is dismissed.
	 */
	public static abstract class OnNotify {
		public abstract void onNotify();
	}
}
