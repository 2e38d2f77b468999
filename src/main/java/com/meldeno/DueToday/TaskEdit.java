/*
 * Presents an editing screen for one Task, either a new one or one loaded from Database by id.
 * onCreate builds the task from intent extras, a data URI or a saved-instance bundle, then binds
 * it to an EditAdapter list whose item ids choose which field a tap edits. Each field edit opens a
 * dialog or starts a sub-activity: dialog handlers change the shared _task in place and refresh
 * the adapter, while sub-activity results come back through onActivityResult, matched on the
 * request-code constants. Several pickers keep temporary state in fields between opening a dialog
 * and its callback. saveTask checks the subject, clears repeat data when the due date changed,
 * writes through Database, schedules the reminder and finishes with RESULT_OK.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.meldeno.DueToday.Preferences.PrefValues;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.Preferences.Themes;

import java.util.ArrayList;
import java.util.Date;

public class TaskEdit extends Activity {
    public static final String  MANUAL_UPDATE = "Manual Update" ;
	private Task 				_task ;
    /**
     * Set from the "SaveWithBack" preference. When true, onKeyDown saves on Back as long as the
     * subject is not empty.
     */
    private boolean             _saveBack = false ;
    /**
     * When true, a new due date from SETDUE_RESULT does not move the pending reminder onto that
     * day. It becomes true when an existing task arrives through extras or when a reminder date is
     * picked, and it is carried across recreation under "dueset".
     */
    private boolean             _dueSet = false ;
    /**
     * Static, so there is one array across all instances. setAssigned fills it in the same order
     * as the team list, and its Save callback reads it back by index. Each call to setAssigned
     * replaces it.
     */
    private static boolean []   _people ;

	// The return values when choosing the start and due dates
	public static final int 	SETSTART_RESULT = 1 ;
	public static final int 	SETDUE_RESULT = 2 ;
	public static final int 	SETREMINDER_RESULT = 3 ;
    /**
     * Request codes for startActivityForResult. onActivityResult tells results apart by these
     * values. setStartDate and setDueDate take the code as a parameter, so other callers can pass
     * their own.
     */
    public static final int     VOICE_RECOGNITION = 100 ;
    public static final int     EDIT_NOTES = 101 ;
    public static final int     EDIT_TAGS = 102 ;
    public static final String  CHECK_LICENSE = "checkit" ;
    
	private EditAdapter			_adapter ;
    /**
     * Repeat settings being edited. setRepeat assigns it, and the method picker in onMethod writes
     * the chosen unit into it before the repeat dialog's Save copies it back into the task.
     */
    private Task.Repeat         _repeat ;
    private ImageView           _star ;
    /**
     * Hour and minute last confirmed in the setTime dialog, copied from the TimePicker before they
     * are applied to the start or due date.
     */
    private int                 _Hour ;
    private int                 _Minute ;
    /**
     * The date and time buttons of the reminder dialog. The reminder callbacks relabel them when
     * _reminder changes.
     */
    private Button              _btnDate ;
    private Button              _btnTime ;
    /**
     * Pending reminder while the reminder dialog is open. editReminder must run first to set it,
     * because displayReminderTime and the SETREMINDER_RESULT branch read its hours and minutes.
     * Each change builds a new Date, so the task's own reminder only changes on Save.
     */
    private Date                _reminder ;
	/**
	 * Due date as it was when editing began. saveTask compares the current due date against it to
	 * decide whether to clear repeat data, and it is kept across recreation under "InitialDue".
	 */
	private Date 				_initialDue ;
	/**
	 * Adapter for the open project dialog, kept so onProjectClick can turn a row position into a
	 * project id.
	 */
	private ProjectSelector 	_projects ;
    private BaseAdapter         _dlgAdapter = null ;
    private TagAdapter          _tags = null ;
    private AlertDialog         _tagDlg ;
	/**
	 * Person string taken at the start of editing and carried across recreation under "Original
	 * Person".
	 */
	private String 				_origPerson ;
    private EditText            edtSubject ;
    private CheckBox            cbxComplete ;

	/**
	 * Dispatches on the item id that EditAdapter reports for the tapped row, not on its position.
	 * Each id from 0 to 14 opens one editor, and ids 5 and 11 toggle a value directly.
	 */
	private AdapterView.OnItemClickListener onEditClick = new AdapterView.OnItemClickListener() { 
		public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
			int field = (int)_adapter.getItemId(position) ;			
			
			// Toggle "today", which clears the dates and the repeat
			if (field == 5) {
				// Statuses 6 to 8 go back to 0 here, the same rule applied when a start or due
				// date is picked. setStatus does the reverse and clears the dates when one of
				// those statuses is chosen.
				if (_task.getStatus() >= 6 && _task.getStatus() <= 8)
					_task.setStatus(0) ;		
				
				// A fresh Task.Repeat with repeat off replaces the task's whole repeat setting, so
				// any interval, method or repeatWithParent value set before is replaced too.
				Task.Repeat repeat = new Task.Repeat() ;
				repeat.repeat = false ;
				
				// Both dates are cleared whichever way Today flips, so turning Today off also
				// leaves the task with no start or due date.
				_task.setToday(!_task.getToday()) ;
				_task.setStart(null) ;
				_task.setDue(null) ;
				_task.setRepeat(repeat) ;
				_adapter.notifyDataSetChanged() ;
			} else if (field == 0) {
    			selectProject() ;
    		} else if (field == 1) { 		
    			TaskEdit.this.selectContext() ;
    		} else if (field == 2) {
    			// selectPriority is static and changes the task passed to it. The callback only
    			// refreshes the list, so the new priority shows at once.
    			TaskEdit.selectPriority(TaskEdit.this, _task, new OnNotify() {
        			public void onNotify(Task task) {
        				_adapter.notifyDataSetInvalidated() ;
        			}
        		}
    			) ;
    		} else if (field == 4) {
    			setStatus() ;
    		} else if (field == 3) {
				// setAssigned may also set status 4 when anyone is assigned. Invalidating the
				// adapter redraws both the person row and the status row.
				TaskEdit.setAssigned(TaskEdit.this, _task, new OnNotify() {
					public void onNotify(Task task) {
        				_adapter.notifyDataSetInvalidated() ;
        			}
				}) ;
    		} else if (field == 6) {
    			TaskEdit.setStartDate(TaskEdit.this, _task, SETSTART_RESULT) ;
    		} else if (field == 14) {
    			TaskEdit.this.setStartTime() ;
    		} else if (field == 7) { 
    			TaskEdit.setDueDate(TaskEdit.this, _task, SETDUE_RESULT) ;
    		} else if (field == 13) { 
    			TaskEdit.this.setDueTime() ;
    		} else if (field == 8) {
                selectTags() ;
            } else if (field == 10) {
                setRepeat() ;
            } else if (field == 11) {
                // Turning repeatWithParent on switches the task's own repeat off. Saving the
                // repeat dialog with repeat on switches repeatWithParent off, so after either edit
                // both flags are never on together.
                Task.Repeat repeat = _task.getRepeat() ;
                repeat.repeatWithParent = !repeat.repeatWithParent ;
                if (repeat.repeatWithParent)
                    repeat.repeat = false ;
                _task.setRepeat(repeat) ;
                _adapter.notifyDataSetChanged() ;
            } else if (field == 12) {
                editNotes() ;
            } else if (field == 9) {
                editReminder() ;
            }
		}
    } ;
    
    private View.OnClickListener saveClick = new View.OnClickListener() {
		public void onClick(View v) {
			saveTask() ;
		}
    } ;
    
    private View.OnClickListener cancelClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Nothing is written to Database on cancel. All changes to _task are dropped with the
			// activity.
			setResult(RESULT_CANCELED) ;
			finish() ;
		}
    } ;
    
    
    /**
     * Asks the speech recognizer for a single free-form result, prompted with the task-name
     * string. The VOICE_RECOGNITION branch of onActivityResult puts the first match into the
     * subject.
     */
    private View.OnClickListener onVoice = new View.OnClickListener() {
		public void onClick(View v) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH) ;
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM) ;
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.TaskName)) ;
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1) ;
            startActivityForResult(intent, VOICE_RECOGNITION) ;
		}
    } ;
    
    private DialogInterface.OnClickListener onProjectClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dlg, int item) {	
            // _projects is set to null by this handler and by onSaveInstanceState. A click that
            // arrives while it is null only dismisses the dialog and leaves the project unchanged.
            if (_projects != null) {
                _task.setProject((int)_projects.getItemId(item)) ;
                _adapter.notifyDataSetChanged() ;
                _projects = null ;
            }
            
            dlg.dismiss() ;
		}
    } ;
    
    private DialogInterface.OnClickListener onContextClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dlg, int item) {	
            // If onSaveInstanceState cleared the adapter, a new ContextAdapter is built so the
            // tapped position can still be turned into a context id. This relies on the new
            // adapter listing contexts in the same order.
            if (_dlgAdapter == null)
                _dlgAdapter = new ContextAdapter(TaskEdit.this, true) ;
            
            _task.setContext((int)_dlgAdapter.getItemId(item)) ;
            _adapter.notifyDataSetChanged() ;
            
            _dlgAdapter = null ;
            dlg.dismiss() ;
		}
    } ;
    
    /**
     * selectTags installs this straight on the dialog's ListView in place of the builder's item
     * handling, so a tap toggles a row instead of closing the dialog.
     */
    private AdapterView.OnItemClickListener onTagClick = new AdapterView.OnItemClickListener() { 
		public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
            // The "manage tags" entry
            if ((int)id == -2) {
                Intent i = new Intent(TaskEdit.this, ManageTags.class) ;
                startActivityForResult(i, EDIT_TAGS) ;
            } else
                _tags.toggleSelect(position) ;
		}
    } ;
    
    private DialogInterface.OnClickListener onTagSave = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
            // Collects the ids of every selected row in adapter order and replaces the task's tag
            // list with them. Tapping Save with nothing selected leaves the task with no tags.
            ArrayList<Integer> tags = new ArrayList<Integer>() ;
        
            for (int i = 0; i < _tags.getCount(); i++)
                if (_tags.getSelected(i))
                    tags.add((int)_tags.getItemId(i)) ;
            
            _task.setTags(tags) ;
            _adapter.notifyDataSetChanged() ;
            
            _tags = null ;
		}
    } ;
    
    private TimePickerDialog.OnTimeSetListener setReminderTime = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {
            // Keeps the pending reminder's day and replaces only the hour and minute, with seconds
            // at 0. The task's reminder stays as it was until the reminder dialog's Save.
            _reminder = new Date(_reminder.getYear(), _reminder.getMonth(), _reminder.getDate(), hourOfDay,minute, 0) ;
            _btnDate.setText(java.text.DateFormat.getDateInstance(java.text.DateFormat.DEFAULT).format(_reminder)) ;
            _btnTime.setText(java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(_reminder)) ;
		}
    } ;
    
    private View.OnClickListener onMethod = new View.OnClickListener() {
        // The button that opened the picker is kept in this field so the nested item callback can
        // relabel that same button.
        Button method ;
        
		public void onClick(View view) {
            method = (Button)view ;
            
            AlertDialog.Builder builder = new AlertDialog.Builder(TaskEdit.this) ;
            CharSequence [] items = {getText(R.string.Days), getText(R.string.Weeks), getText(R.string.Months), getText(R.string.Years)} ;
            
            builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The item index is stored as the method directly: 0 Days, 1 Weeks, 2
						// Months, 3 Years. updateMethod relies on the same numbering.
						_repeat.method = which ;
						updateMethod(method) ;
					}
				}) ;
			
			AlertDialog dlg = builder.create() ;
			dlg.show() ;
		}
    } ;
    
	/**
	 * Chooses the layout, then fills _task from one of three sources: intent extras with "id", a
	 * data URI whose last segment is a task id, or the bundle from onSaveInstanceState. It then
	 * wires the star, subject, completion box, field list and voice button to that task.
	 */
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState) ;
        
        // The tablet layout is used only on a tablet running API 11 or later. Every other device
        // gets the phone layout.
        if (!DueToday.isTablet(this))
            setContentView(R.layout.edit_task) ;
        else if (Integer.parseInt(Build.VERSION.SDK) >= 11)
            setContentView(R.layout.edit_task_tab) ;  
        else
            setContentView(R.layout.edit_task) ;
            
        ((ImageView)findViewById(R.id.right)).setVisibility(Themes.showCorners(this)) ;
        ((ImageView)findViewById(R.id.left)).setVisibility(Themes.showCorners(this)) ;     
        
        Database db = new Database(this) ;
        Preferences prefs = Preferences.getPreferences(this) ;
        
        // The default priority is stored as a string preference and parsed here. It is applied
        // only to a new task that is not being restored.
        String prior = prefs.get("defPriority",PrefValues.TaskLayout.DEF_DEFAULTPRIORITY) ;
        int priority = Integer.parseInt(prior) ;
        
        DueToday.checkLicense(this) ;
        
        Button  saveBtn = (Button)findViewById(R.id.btnOK) ;
        Button  cancelBtn = (Button)findViewById(R.id.cancel) ;
        
        if (prefs.get("SaveWithBack", false))
            _saveBack = true ;
        
        _star                   = (ImageView)findViewById(R.id.star) ;
        edtSubject              = (EditText)findViewById(R.id.edtSubject) ;
        cbxComplete             = (CheckBox)findViewById(R.id.complete) ;
        
        saveBtn.setOnClickListener(saveClick) ;
        cancelBtn.setOnClickListener(cancelClick) ;
        
        // A null bundle means a fresh start. Otherwise the task is rebuilt from the keys that
        // onSaveInstanceState writes.
        if (savedInstanceState == null) {
    		Bundle 	bundle = getIntent().getExtras() ;
    		int     id = -1 ;			
    		int		parent = -1 ;
    		int	    project = -1 ;
    		int		context = -1 ;
			long 	start = 0 ;
			long	due = 0 ;
			boolean star = false ;
			int		status = 0 ;
			String	person = new String() ;
            String  tags = "" ;
                
    		// See if a task has been specified.
    		if (bundle != null && bundle.containsKey("id")) {
                id = bundle.getInt("id") ;
                project = bundle.getInt("project") ;
                context = bundle.getInt("context") ;
                start = bundle.getLong("start") ;
                due = bundle.getLong("due") ;
                star = bundle.getBoolean("star") ; 
                if (bundle.containsKey("parent"))
                    parent = bundle.getInt("parent") ;
                status = bundle.getInt("status") ;
                if (bundle.containsKey("person"))
                    person = bundle.getString("person") ;
                tags = bundle.getString("tags") ;
                
                // In case the due time is what is changing, I set this flag
                // so that it won't try to adjust the reminder.
                _dueSet = true ;
                
            } else if (getIntent().getData() != null) {
                // A data URI supplies the task id as its last path segment. A segment that is not
                // a number gives -1, so a new task is created instead.
                String part = getIntent().getData().getLastPathSegment() ;
                try {
                    id = Integer.parseInt(part) ;
                } catch (NumberFormatException ex) {
                    id = -1 ;
                }
                
                // A "beginTime" extra sets start and due to the same instant.
                if (getIntent().hasExtra("beginTime"))
                    start = due = getIntent().getLongExtra("beginTime", 0) ;
            }
            
			// An id of -1 means a new task. A shared subject and text (EXTRA_SUBJECT, EXTRA_TEXT)
			// become its subject and notes.
			if (id == -1) {
                int nPos = 0 ;
                Bundle extras = getIntent().getExtras() ;
                
				_task = new Task() ;	
                
                if (extras != null) {
                    if (extras.containsKey(Intent.EXTRA_SUBJECT))
                        _task.setSubject(extras.getString(Intent.EXTRA_SUBJECT)) ;
                        
                    if (extras.containsKey(Intent.EXTRA_TEXT))
                        _task.setNotes(extras.getString(Intent.EXTRA_TEXT)) ;
                }
                _task.setProject(project) ;
                _task.setContext(context) ;
                _task.setParent(parent) ;
                _task.setPriority(priority) ;
                _task.setStar(star) ;
                _task.parseTag(tags) ;
                _task.setStatus(status) ;
                _task.parsePerson(person) ;
                
                // Throughout this class a millisecond value of 0 stands for no date, in the intent
                // extras and in the saved-state bundle alike.
                if (start == 0)
                    _task.setStart(null) ;
                else
    			    _task.setStart(new Date(start)) ;
                
                if (due == 0)
    			    _task.setDue(null) ;
                else
                    _task.setDue(new Date(due)) ;
                    
    			// The default reminder is today, not the due date, at the "ReminderHour"
    			// preference. "8" gives 08:00, "17:30" gives 17:30, and "7.15" gives 07:15. The
    			// separator is looked for in the order '.', ':', ','. Any parse failure falls back
    			// to 12:00.
    			if (prefs.get("SetReminder", true)) {
    			    int nHour = 0 ;
    				int nMinute = 0 ;
    				Date reminder = new Date() ;
    				String rem = prefs.get("ReminderHour", "8") ;
    				
    				try {
    					if (rem.indexOf('.') > -1 || rem.indexOf(':') > -1 || rem.indexOf(',') > -1) {
    						nPos = rem.indexOf('.') ;
    						if (nPos == -1)
    							nPos = rem.indexOf(':') ;
    						if (nPos == -1)
    							nPos = rem.indexOf(',') ;
    						
    						nHour = Integer.parseInt(rem.substring(0, nPos)) ;
    						nMinute = Integer.parseInt(rem.substring(nPos + 1)) ;
    					} else
    						nHour = Integer.parseInt(rem) ;
    				} catch (Exception ex) {
    				    nHour = 12 ;
    					nMinute = 0 ;
    				}
    				
    				reminder.setHours(nHour) ;
    				reminder.setMinutes(nMinute) ;
    				reminder.setSeconds(0) ;
    				_task.setReminder(reminder) ;
    			}
            } else {
				// An existing task is loaded from the database, and the soft keyboard starts
				// hidden because the subject is usually already filled in.
				_task = db.fetchTask(id) ;
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) ;
            }
			
            // These are captured only on a fresh start. The restore branch reads them back from
            // the bundle, so saveTask always compares against the due date from when the screen
            // first opened, even after rotation.
            _initialDue = _task.getDue() ;
            _origPerson = _task.getPersonStr() ;
        } else {
            // The task is reloaded by id and then overlaid with the bundle's values. Fields not
            // written to the bundle, such as priority, parent, the start and due time flags and
            // repeatWithParent, come from the database copy, or from a new Task's defaults when id
            // is -1.
            Task.Repeat repeat = new Task.Repeat() ;
            int id = savedInstanceState.getInt("Id") ;
            
			if (id == -1) 
				_task = new Task() ;
			else
				_task = db.fetchTask(id) ;
            
            _task.setStar(savedInstanceState.getBoolean("star")) ;
            _task.setSubject(savedInstanceState.getString("Subject")) ;
            _task.setProject(savedInstanceState.getInt("Project")) ;
            _task.setContext(savedInstanceState.getInt("Context")) ;
            
            long value = savedInstanceState.getLong("Start") ;
            
            if (value == 0)
                _task.setStart(null) ;
            else
                _task.setStart(new Date(value)) ;
            
            value = savedInstanceState.getLong("Due") ;
            if (value == 0)
                _task.setDue(null) ;
            else
                _task.setDue(new Date(value)) ;
            
            _task.setNotes(savedInstanceState.getString("Notes")) ;
            _task.setToday(savedInstanceState.getBoolean("Today")) ;
            _task.parseTag(savedInstanceState.getString("Tags")) ;
            
            value = savedInstanceState.getLong("Reminder") ;
            if (value == 0)
                _task.setReminder(null) ;
            else
                _task.setReminder(new Date(value)) ;
            
            repeat.repeat = savedInstanceState.getBoolean("Repeat") ;
            repeat.completion = savedInstanceState.getBoolean("Completion") ;
            repeat.interval = savedInstanceState.getInt("Interval") ;
            repeat.method = savedInstanceState.getInt("Method") ;
            _task.setRepeat(repeat) ;
            
            value = savedInstanceState.getLong("InitialDue") ;
            if (value == 0)
                _initialDue = null ;
            else
                _initialDue = new Date(value) ;
                
            _origPerson = savedInstanceState.getString("Original Person") ;
            
            _task.setStatus(savedInstanceState.getInt("status")) ;
            _task.parsePerson(savedInstanceState.getString("person")) ;
            
            _dueSet = savedInstanceState.getBoolean("dueset") ;
            _task.setComplete(savedInstanceState.getBoolean("complete")) ;
        }
        
        // The star is shown for every build except the lite one. Its state comes from the task
        // either way.
        if (!DueToday.isLite(this))
            _star.setVisibility(View.VISIBLE) ;
            
        if (_task.getStar())
            _star.setImageResource(R.drawable.star_big_on) ;
            
        // The toggle changes the task and the icon at once. It is written to the database only by
        // saveTask.
        _star.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _task.setStar(!_task.getStar()) ;
                _star.setImageResource(_task.getStar() ? R.drawable.star_big_on : R.drawable.star_big_off) ;
            }
        }) ;
                 
        edtSubject.setText(_task.getSubject()) ;
        cbxComplete.setChecked(_task.getComplete()) ;

		// The adapter shares the same _task object, so every handler changes the task and then
		// only has to notify the adapter.
		_adapter = new EditAdapter(this, _task) ;
		
		ListView list = (ListView)findViewById(R.id.lvwEdit) ;
        
		list.setAdapter(_adapter) ;
		list.setOnItemClickListener(onEditClick) ;
        list.setBackgroundColor(Themes.getActivityBk(this)) ;

        // The database opened here is used only for the reads above. Later database work opens and
        // closes its own instance.
        db.close() ;
        
        ImageButton btnVoice = (ImageButton)findViewById(R.id.btnVoice) ;
        
        if (!DueToday.speechAvailable(this))
            btnVoice.setVisibility(View.GONE) ;
        else
            btnVoice.setOnClickListener(onVoice) ;
    }

	/**
	 * An empty subject shows an error and keeps the screen open. Otherwise the task is saved, its
	 * reminder is scheduled, widgets are updated unless the intent carries MANUAL_UPDATE, and the
	 * activity finishes with RESULT_OK.
	 */
	private void saveTask() {  
        Database db = new Database(this) ;
		
    	if (edtSubject.getText().toString().length() == 0) {
    		Toast.makeText(this, R.string.SubjectError, Toast.LENGTH_LONG).show() ;
    		db.close() ;
    	} else {
    		_task.setSubject(edtSubject.getText().toString()) ;
    		
    		// If I've changed the status of the due date, I need to clear the repeat information.
    		if ((_initialDue == null) != (_task.getDue() == null))
    			_task.clearRepeated() ;
    		else
    			if (_initialDue != null && _initialDue.getTime() != _task.getDue().getTime())
    				_task.clearRepeated() ;
                
            // Completion is read from the checkbox only at save time, so toggling it has no effect
            // on the task before this point.
            _task.setComplete(cbxComplete.isChecked()) ;
			db.saveTask(_task) ;
            db.close() ;
            
			// The reminder is scheduled after the database write, from the task just saved.
			AlarmService.addReminder(this, _task) ;
            
            if (!this.getIntent().hasExtra(MANUAL_UPDATE))
                Widget.updateAllWidgets(this, false) ;

            setResult(RESULT_OK) ;
			finish() ;
    	}
	}
	
	/**
	 * Static so other activities can reuse it. It passes the current start in milliseconds, or 0
	 * for none. With HIDE_NODATE false the picker may return 0, which onActivityResult turns into
	 * clearing the start.
	 */
	public static void setStartDate(Activity activity, Task task, int requestCode) {
        Intent i = new Intent(activity, CalendarPicker.class) ;
        Date start = task.getStart() ;
                        
        i.putExtra(CalendarPicker.DATE_SET, start == null ? 0 : start.getTime()) ;
        i.putExtra(CalendarPicker.HIDE_NODATE, false) ;
        activity.startActivityForResult(i, requestCode) ;
	}
    
    /**
     * Same as setStartDate but for the due date. A result of 0 here clears both the start and the
     * due date in onActivityResult.
     */
    public static void setDueDate(Activity activity, Task task, int requestCode) {
        Intent i = new Intent(activity, CalendarPicker.class) ;
        Date due = task.getDue() ;
        
        i.putExtra(CalendarPicker.DATE_SET, due == null ? 0 : due.getTime()) ;
        i.putExtra(CalendarPicker.HIDE_NODATE, false) ;
        activity.startActivityForResult(i, requestCode) ;
	}
    
    /**
     * Shared time dialog for start (due false) and due (due true). The checkbox turns the time
     * flag on or off and enables the picker. With no date yet, the picker shows midnight today.
     */
    private void setTime(Date date, final boolean due) {
        final CheckBox      cb ;
        final TimePicker    tm ;
        final AlertDialog   dlg ;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
        
        View view = getLayoutInflater().inflate(R.layout.timepicker, null) ;
        
        tm = (TimePicker)view.findViewById(R.id.time) ;
        cb = (CheckBox)view.findViewById(R.id.useTime) ;
        
        if (date == null) {
            Date today = new Date() ;
            date = new Date(today.getYear(), today.getMonth(), today.getDate(), 0, 0, 0) ;
        }
                
        cb.setText(due ? R.string.UseDueTime : R.string.UseStartTime) ;

        builder.setView(view) ;
        builder.setTitle(java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(date)) ;
        builder.setIcon(android.R.drawable.ic_dialog_info) ;
        
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Clearing focus commits any value still being typed into the picker's fields
                // before the hour and minute are read.
                tm.clearFocus() ;
                
                if (due) {
                    _Hour = tm.getCurrentHour() ;
                    _Minute = tm.getCurrentMinute() ;
                    _task.setDueTime(cb.isChecked()) ;
                    
                    // When checked, the due date keeps its day, or takes today if there is none,
                    // and gets the picked time with seconds at 0. When unchecked, only the flag is
                    // cleared and the date is left as it was.
                    if (_task.getDueTime()) {
                        Date due = _task.getDue() ;
                        
                        if (due == null)
                            due = new Date() ;
                        
                        _task.setDue(new Date(due.getYear(), due.getMonth(), due.getDate(), _Hour, _Minute, 0)) ;
                        _adapter.notifyDataSetInvalidated() ;
                    }
                } else { 
                    _Hour = tm.getCurrentHour() ;
                    _Minute = tm.getCurrentMinute() ;
                    _task.setStartTime(cb.isChecked()) ;
                    
                    if (_task.getStartTime()) {
                        Date start = _task.getStart() ;
                        
                        if (start == null)
                            start = new Date() ;
                        
                        _task.setStart(new Date(start.getYear(), start.getMonth(), start.getDate(), _Hour, _Minute, 0)) ;
                        _adapter.notifyDataSetInvalidated() ;
                    }
                    
                    // Run the new start through the same handling as a picked start date
                    if (_task.getStart() != null) {
                        Intent intent = new Intent() ;
                        intent.putExtra(CalendarPicker.DATE_RESULT, _task.getStart().getTime()) ;
                        TaskEdit.this.onActivityResult(SETSTART_RESULT,Activity.RESULT_OK, intent) ;
                    }
                }
            } }
        ) ;
        
        builder.setNegativeButton(android.R.string.cancel, null) ;
        // The checkbox and the picker's enabled state start from the task's current time flag for
        // the chosen date.
        cb.setChecked(due ? _task.getDueTime() : _task.getStartTime()) ;
        tm.setIs24HourView(is24Hour()) ;
        tm.setCurrentHour(date.getHours()) ;
        tm.setCurrentMinute(date.getMinutes()) ;
        tm.setEnabled(due ? _task.getDueTime() : _task.getStartTime()) ;
        dlg = builder.create() ;
       
        // Today's date is used only to format the title. The value that is applied is read from
        // the picker on OK.
        tm.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    Date today = new Date() ;
                    Date d = new Date(today.getYear(), today.getMonth(), today.getDate(), hourOfDay, minute, 0) ;
                    dlg.setTitle(java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(d)) ;
                }
            }
        ) ;
        
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { tm.setEnabled(isChecked) ; }
        }) ;
            
        dlg.show() ;
    }
    
    public void setStartTime() { setTime(_task.getStart(),false) ; }
    public void setDueTime() { setTime(_task.getDue(), true) ; }
    
    /**
     * HIDE_NODATE is true, so the picker cannot return "no date". The reminder is removed only
     * through the None button in editReminder.
     */
    private void displayReminderDate() {
        Intent i = new Intent(this, CalendarPicker.class) ;
        Date reminder = _task.getReminder() ;
        
        i.putExtra(CalendarPicker.DATE_SET, reminder == null ? 0 : reminder.getTime()) ;
        i.putExtra(CalendarPicker.HIDE_NODATE, true) ;
        startActivityForResult(i, SETREMINDER_RESULT) ;
    }
    
    /**
     * Reads the system TIME_12_24 setting, where any value other than 24 means 12-hour. If the
     * setting is absent, the current time is formatted with the default time format, and a space
     * in the output is taken as a 12-hour format.
     */
    private boolean is24Hour() {
        boolean result = true ;
        
        try {
            if (android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.TIME_12_24) != 24)
                result = false ;
        } catch (android.provider.Settings.SettingNotFoundException ex) {
            java.text.DateFormat time = java.text.DateFormat.getTimeInstance() ;
            if (time.format(new Date()).indexOf(' ') > -1)
                result = false ;
        }
        
        return result ;
    }
    
    /**
     * Needs _reminder from editReminder. It starts at the pending reminder's hour and minute and
     * hands the result to setReminderTime.
     */
    private void displayReminderTime() {
        TimePickerDialog dlg = new TimePickerDialog(this, setReminderTime, _reminder.getHours(), _reminder.getMinutes(), is24Hour()) ;
        dlg.show() ;
    }
    
	
	private void selectProject() {
		AlertDialog.Builder builder ;
		
		// The adapter is kept in _projects so onProjectClick can turn the chosen position into a
		// project id.
		_projects = new ProjectSelector(this, -2) ;
        
		builder = new AlertDialog.Builder(this) ;
		builder.setTitle(R.string.SelectProject) ;
		builder.setAdapter(_projects, onProjectClick) ;
		AlertDialog dlg = builder.create() ;
        dlg.show() ;
	}
    
    private void selectContext() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
        
        builder.setTitle(R.string.SelectContext) ;
        // The adapter is kept in _dlgAdapter so onContextClick can look up the context id of the
        // tapped row.
        builder.setAdapter(_dlgAdapter = new ContextAdapter(this, true), onContextClick) ;
        AlertDialog dlg = builder.create() ;
        dlg.show() ;
    }
	
	/**
	 * Shows the priority names in reverse order and maps row and priority with count - n - 1. For
	 * example, with 4 names and priority 1, row 2 starts checked, and tapping row 0 sets priority
	 * 3. The task's priority must lie in 0..count-1 for a row to be checked.
	 */
	public static void selectPriority(Activity cxt, final Task task, final OnNotify notify) {
		String[] priorities = cxt.getResources().getStringArray(R.array.Priorities) ;
		final int count = priorities.length ;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(cxt) ;
		builder.setTitle(R.string.PriorityTitle) ;
        
        CharSequence [] items = new CharSequence[count] ;
        
        for (int i = 0; i < count; i++) 
            items[i] = priorities[count - i - 1] ;

        builder.setSingleChoiceItems(items, count - task.getPriority() - 1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                task.setPriority(count - which - 1) ;
    			if (notify != null) 
    				notify.onNotify(task) ;
    			
                dialog.dismiss() ;
            } }
        ) ;
        builder.create().show() ;
	}
	
	private void setStatus() {
        String[] statuses = getResources().getStringArray(R.array.Statuses) ;
        int      status = _task.getStatus() ;
                
        AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
        builder.setTitle(R.string.status) ;
        
        // Rows are indexed by status number, so the checked row is the task's current status.
        builder.setSingleChoiceItems(statuses, status, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // This uses the old status: leaving status 4 clears the assigned people, including
                // when status 4 is chosen again.
                if (_task.getStatus() == 4)
                    _task.setPerson(new ArrayList<Integer>()) ;
                
                _task.setStatus(which) ;
                
                // Choosing status 6, 7 or 8 clears Today and both dates, the reverse of the rule
                // in which picking a date resets these statuses to 0.
                if (which >= 6 && which <= 8) {
                    _task.setToday(false) ;
                    _task.setStart(null) ;
                    _task.setDue(null) ;
                }
                        
                _adapter.notifyDataSetInvalidated() ;
                dialog.dismiss() ;
            } }
        ) ;
        
        builder.create().show() ;
    }
    
    /**
     * Static so other activities can reuse it. It lists the team from the database and checks each
     * person whose id is already in the task's person list. _people mirrors the checks as the user
     * toggles them.
     */
    public static void setAssigned(final Activity context, final Task task, final OnNotify onNotify) {
        Database db = new Database(context) ;
        ArrayList<Person> team = db.fetchTeam() ;        
        String [] people = new String[team.size()] ;
        boolean [] selected = new boolean[team.size()] ;
        
        _people = new boolean[team.size()] ;
        
        for (int i = 0; i < team.size(); i++) {            
           people[i] = team.get(i).getName() ;
            
            if (task.getPerson().contains(team.get(i).getId()))
                selected[i] = true ;
           
            _people[i] = selected[i] ;
        }
        
        db.close() ;
        AlertDialog.Builder builder = new AlertDialog.Builder(context) ;
        
        builder.setTitle(R.string.Assigned) ;
        builder.setMultiChoiceItems(people, selected, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean selected) {
                _people[which] = selected ;
            } }
        ) ;    
        
        builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
                Database db = new Database(context) ;
                // The team is fetched again and matched to _people by index, which relies on
                // fetchTeam returning the same order as when the dialog opened. The ids are joined
                // with commas, for example "3,7", and parsed back into the task.
                ArrayList<Person> team = db.fetchTeam() ;
                String people = "" ;
                int size = _people.length ;
                
                for (int i = 0; i < size; i++) {
                    if (_people[i]) {
                        if (people.length() > 0)
                            people = people + "," ;
                            
                        people = people + Integer.toString(team.get(i).getId()) ;
                    }
                }
                
                task.parsePerson(people) ;
                
                // Any assignment sets status 4. Saving with nobody checked leaves the status as it
                // was.
                if (task.getPerson().size() > 0)
                    task.setStatus(4) ;		
    			
                db.close() ;
    			if (onNotify != null)
    				onNotify.onNotify(task) ;
                
                dialog.dismiss() ;
            } }
        ) ;
        
        builder.setNegativeButton(R.string.Cancel, null) ;
        builder.create().show() ;
    }
    
    private void selectTags() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
        
        builder.setTitle(R.string.SelectTags) ;
        // The 0 passed to TagAdapter is taken as given. updateSelected pre-checks the task's
        // current tags. The builder gets a null listener because onTagClick is set on the list
        // view once the dialog is created.
        builder.setAdapter(_tags = new TagAdapter(this,0), null) ;
        _tags.updateSelected(_task.getTags(), null) ;
        builder.setPositiveButton("Save", onTagSave) ;
        builder.setNegativeButton("Cancel", null) ;
        _tagDlg = builder.create() ;
        _tagDlg.getListView().setOnItemClickListener(onTagClick) ;
        _tagDlg.show() ;
    }
    
    private void editNotes() {
        // The current notes go to EditNotes under "Notes", and the EDIT_NOTES branch reads the
        // edited text back from the same key.
        Intent intent = new Intent(this, EditNotes.class) ;
        intent.putExtra("Notes", _task.getNotes()) ;
        startActivityForResult(intent, EDIT_NOTES) ;
    }
    
    /**
     * Builds the reminder dialog. An existing reminder is reused. Otherwise the default is the due
     * date, or today, at the "ReminderHour" preference, parsed with the same separator rules and
     * 12:00 fallback as in onCreate.
     */
    private void editReminder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
        int     nHour = 0 ;
        int     nMinute = 0 ;
        int     nPos = 0 ;
        Date    dt ;
        
        View view = getLayoutInflater().inflate(R.layout.reminder, null) ;
        
        _btnDate = (Button)view.findViewById(R.id.date) ;
        _btnTime = (Button)view.findViewById(R.id.time) ;
        
        if (_task.getReminder() != null)
            _reminder = _task.getReminder() ;
        else {
            String rem = Preferences.getPreferences(this).get("ReminderHour", "8") ;
            
            if (_task.getDue() != null)
                dt = _task.getDue() ;
            else 
                dt = new Date() ;
                
            try {
    			if (rem.indexOf('.') > -1 || rem.indexOf(':') > -1 || rem.indexOf(',') > -1) {
    				nPos = rem.indexOf('.') ;
    				if (nPos == -1)
    					nPos = rem.indexOf(':') ;
    				if (nPos == -1)
    					nPos = rem.indexOf(',') ;
                    
    				nHour = Integer.parseInt(rem.substring(0, nPos)) ;
    				nMinute = Integer.parseInt(rem.substring(nPos + 1)) ;
    			} else
    				nHour = Integer.parseInt(rem) ;
    		} catch (Exception ex) {
    			nHour = 12 ;
    			nMinute = 0 ;
    		}
    		
			_reminder = new Date(dt.getYear(), dt.getMonth(), dt.getDate(), nHour, nMinute, 0) ;
        }
        
        _btnDate.setText(java.text.DateFormat.getDateInstance(java.text.DateFormat.DEFAULT).format(_reminder)) ;
        _btnTime.setText(java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(_reminder)) ;
        
        _btnDate.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
                    displayReminderDate() ;
                }
            }
        ) ;
        
        _btnTime.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
                    displayReminderTime() ;
                }
            }
        ) ;
        
        // None clears the reminder on the task at once, without touching the pending _reminder.
        builder.setNeutralButton(R.string.None, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
                    _task.setReminder(null) ;
                    _adapter.notifyDataSetChanged() ;
                } }
        ) ;
        builder.setTitle(R.string.ReminderTime) ;
        builder.setView(view) ;
        // Save copies the pending reminder, with whatever date and time were picked, into the
        // task.
        builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
                        _task.setReminder(_reminder) ;
                        _adapter.notifyDataSetChanged() ;
                } }
        ) ;
        
        builder.setNegativeButton(R.string.Cancel, null) ;
        AlertDialog dlg = builder.create() ;
        dlg.show() ;
    }
    
    /**
     * Relabels the method button for units 0 to 3. Any other value leaves the button text
     * unchanged.
     */
    private void updateMethod(Button method) {
        switch(_repeat.method) {
            case 0 : method.setText(R.string.Days) ; break ;
            case 1 : method.setText(R.string.Weeks) ; break ;     
            case 2 : method.setText(R.string.Months) ; break ;  
            case 3 : method.setText(R.string.Years) ;
            default: ;
        }
    }
    
    private void setRepeat() {
        _repeat = _task.getRepeat() ;
        
        // Repeating needs at least a start or a due date. Methods 4 and 5 cannot be edited in this
        // dialog, so it is not shown for them.
        if (_task.getStart() == null && _task.getDue() == null)
            Toast.makeText(this, R.string.RepeatError, Toast.LENGTH_LONG).show() ;
        else if (_repeat.method == 4 || _repeat.method == 5)
            Toast.makeText(this, R.string.CantEditAdvRepeat, Toast.LENGTH_LONG).show() ;
        else {
        
            AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
            View view = getLayoutInflater().inflate(R.layout.repeat_layout, null) ;
            CheckBox cRepeat = (CheckBox)view.findViewById(R.id.repeat) ;
            EditText interval = (EditText)view.findViewById(R.id.interval) ;
            Button method = (Button)view.findViewById(R.id.method) ;
            CheckBox complete = (CheckBox)view.findViewById(R.id.complete) ;
            
            cRepeat.setChecked(_repeat.repeat) ;
            interval.setText(Integer.toString(_repeat.interval)) ;
            updateMethod(method) ;
            complete.setChecked(_repeat.completion) ;
            
            method.setOnClickListener(onMethod) ;
            
            builder.setTitle(R.string.RepeatTitle) ;
            builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The views are looked up again through the dialog. An interval that does
                        // not parse keeps the earlier value. Turning repeat on clears
                        // repeatWithParent, the counterpart of the toggle for field 11.
                        AlertDialog dlg = (AlertDialog)dialog ;
                        EditText interval = (EditText)dlg.findViewById(R.id.interval) ;
                        CheckBox repeat = (CheckBox)dlg.findViewById(R.id.repeat) ;
                        CheckBox complete = (CheckBox)dlg.findViewById(R.id.complete) ;
                        
                        try {
                            _repeat.interval = Integer.parseInt(interval.getText().toString()) ;
                        } catch (Exception ex) { }
                        
                        _repeat.repeat = repeat.isChecked() ;
                        _repeat.completion = complete.isChecked() ;

                        if (_repeat.repeat)
                            _repeat.repeatWithParent = false ;
                        
                        _task.setRepeat(_repeat) ;
                        _adapter.notifyDataSetInvalidated() ;
                    } }
            ) ;       
            builder.setNegativeButton(R.string.Cancel, null) ;
            builder.setView(view) ;
            builder.create().show() ;
        }
    }
	
	/**
	 * Writes the keys that onCreate's restore branch reads. Dates are stored as milliseconds with
	 * 0 for null. The subject and completion are taken from their widgets, which may not be in
	 * _task yet. The dialog adapters are cleared so the callbacks above treat them as gone.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        Task.Repeat repeat = _task.getRepeat() ;
        
        _dlgAdapter = null ;
        _tags = null ;
        _projects = null ;
        
        outState.putInt("Id", _task.getId()) ;
        outState.putBoolean("star", _task.getStar()) ;
        outState.putString("Subject", edtSubject.getText().toString()) ;
        outState.putInt("Project", _task.getProject()) ;
        outState.putInt("Context", _task.getContext()) ;
        
        if (_task.getStart() == null)
            outState.putLong("Start", 0) ;
        else
            outState.putLong("Start", _task.getStart().getTime()) ;
            
        if (_task.getDue() == null)
            outState.putLong("Due", 0) ;
        else    
            outState.putLong("Due", _task.getDue().getTime()) ;
            
        outState.putString("Notes", _task.getNotes()) ;
        outState.putBoolean("Today", _task.getToday()) ;
        outState.putString("Tags", _task.getTagStr()) ;
        
        if (_task.getReminder() == null)
            outState.putLong("Reminder", 0) ;
        else
            outState.putLong("Reminder", _task.getReminder().getTime()) ;
        
        outState.putBoolean("Repeat", repeat.repeat) ;
        outState.putBoolean("Completion", repeat.completion) ;
        outState.putInt("Interval", repeat.interval) ;
        outState.putInt("Method", repeat.method) ;
        
        if (_initialDue == null)
            outState.putLong("InitialDue", 0) ;
        else
            outState.putLong("InitialDue", _initialDue.getTime()) ;
            
        outState.putString("Original Person", _origPerson) ;
            
        outState.putInt("status", _task.getStatus()) ;
        outState.putString("person", _task.getPersonStr()) ;
        
        outState.putBoolean("dueset", _dueSet) ;
        outState.putBoolean("complete", cbxComplete.isChecked()) ;

        super.onSaveInstanceState(outState) ;
    }
    
	/**
	 * Handles each sub-activity result by request code. Codes that match no branch are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VOICE_RECOGNITION) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) ;
                
                // Only the first recognizer match is used, and it replaces the subject text.
                if (matches.size() > 0)
                    edtSubject.setText(matches.get(0)) ;
            }
        } else if (requestCode == EDIT_NOTES) {
            if (resultCode == RESULT_OK) {
                _task.setNotes(data.getStringExtra("Notes")) ;
                _adapter.notifyDataSetInvalidated() ;
            }
            
        } else if (requestCode == SETSTART_RESULT) {
			if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras() ;
                long result = bundle.getLong(CalendarPicker.DATE_RESULT) ;
                
				// Statuses 6 to 8 go back to 0 when a start is picked; every other status is
				// kept.
				if (_task.getStatus() >= 6 && _task.getStatus() <= 8)
					_task.setStatus(0) ;
                
				// A result of 0 clears only the start. A real start turns Today off and pulls the
				// due date forward when it is missing or earlier. For example, a due date at 1000
				// ms and a start at 2000 ms gives a due date of 2000 ms.
				if (result == 0)
					_task.setStart(null) ;
				else {
					_task.setStart(new Date(result)) ;
					_task.setToday(false) ;
					
					if ((_task.getDue() != null && _task.getDue().getTime() < result) || _task.getDue() == null)
						_task.setDue(new Date(result)) ;
				}
				
				_adapter.notifyDataSetInvalidated() ;
			}
		} else if (requestCode == SETDUE_RESULT) {
			if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras() ;
                long result = bundle.getLong(CalendarPicker.DATE_RESULT) ;
                
				// Picking a due date resets statuses 6 to 8
				if (_task.getStatus() >= 6 && _task.getStatus() <= 8)
					_task.setStatus(0) ;
                
				// Remove the due date if a date is not selected
				if (result == 0) {
					_task.setStart(null) ;
					_task.setDue(null) ;
				} else if (_task.getStart() != null && _task.getStart().getTime() > result)
                    Toast.makeText(this, R.string.DueError, Toast.LENGTH_LONG).show() ;
				else {
					_task.setDue(new Date(result)) ;
					_task.setToday(false) ;
				}
				
                // Unless the reminder date was set explicitly, move it to the new due date.
                if (!_dueSet && _reminder != null && _task.getDue() != null && _task.getDue().getTime() == result) {
                    int h = _reminder.getHours() ;
                    int m = _reminder.getMinutes() ;
                    Date dt = new Date(result) ;
                    
                    _reminder = new Date(dt.getYear(), dt.getMonth(), dt.getDate(), h, m, 0) ;
                    if (_task.getReminder() != null)
                        _task.setReminder(new Date(dt.getYear(), dt.getMonth(), dt.getDate(), _task.getReminder().getHours(), _task.getReminder().getMinutes(), 0)) ;
                }
				_adapter.notifyDataSetInvalidated() ;
			}
        } else if (requestCode == SETREMINDER_RESULT) {
			if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras() ;
                long result = bundle.getLong(CalendarPicker.DATE_RESULT) ;
                
                Date dt = new Date(result) ;
                // Setting _dueSet here keeps a later due date change from moving the reminder the
                // user just dated.
                _dueSet = true ;
                
                // Keeps the pending reminder's time and takes the picked day. The task is updated
                // only by the reminder dialog's Save.
                _reminder = new Date(dt.getYear(), dt.getMonth(), dt.getDate(), _reminder.getHours(), _reminder.getMinutes(), 0) ;
                _btnDate.setText(java.text.DateFormat.getDateInstance(java.text.DateFormat.DEFAULT).format(_reminder)) ;
                _btnTime.setText(java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(_reminder)) ;
			}
        } else if (requestCode == 11235) {
            // For request 11235, a result code of 0 (RESULT_CANCELED) closes this screen.
            if (resultCode == 0)
                finish() ;
        } else if (requestCode == EDIT_TAGS) {
            // The tag dialog is rebuilt after ManageTags so its list shows the current tags.
            // Selections are reloaded from the task, so toggles made before opening ManageTags are
            // lost.
            if (_tagDlg != null)
                _tagDlg.cancel() ;
            selectTags() ;
        }
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false ;
        
        // With the save preference on, the first Back press saves when the subject has text. An
        // empty subject falls through to the default Back handling, which closes without saving.
        if (_saveBack && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (edtSubject.getText().length() > 0) {
                saveTask() ;
                handled = true ;
            }
        }
                
        if (!handled)
            handled = super.onKeyDown(keyCode, event) ;
            
        return handled ;
    }
    
    /**
     * Callback that the static editors selectPriority and setAssigned use to tell their caller the
     * task changed, so the caller can refresh its display.
     */
    public static abstract class OnNotify {
        public abstract void onNotify(Task task) ;
    }
}
