/*
 * Creates or edits a project in an activity whose single Project object collects all edits until
 * they are written to the database. The project comes from intent extras or a database record on
 * first start, or from the keys written by onSaveInstanceState on recreation. List rows open
 * pickers and dialogs, and their results return through onActivityResult or dialog listeners,
 * which update _project and refresh the adapter. Saving writes the project and, if an old task id
 * was passed in, hands that task to the new project and deletes it. If the due date moved from one
 * date to another, a dialog offers to shift every open task and subproject by the same amount.
 */
package com.meldeno.DueToday.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.meldeno.DueToday.Adapters.ContextAdapter;
import com.meldeno.DueToday.Adapters.ProjectEditAdapter;
import com.meldeno.DueToday.Adapters.ProjectSelector;
import com.meldeno.DueToday.Adapters.TagAdapter;
import com.meldeno.DueToday.Classes.DisplayInfo;
import com.meldeno.DueToday.Classes.VoiceInput;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.Dialogs.CalendarPicker;
import com.meldeno.DueToday.Dialogs.DeletePrompt;
import com.meldeno.DueToday.DueToday;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;
import com.meldeno.DueToday.Services.AlarmService;
import com.meldeno.DueToday.Widget;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ProjectEdit extends Activity {
	
	/**
	 * Id of a task passed in under OLD_TASK_KEY, or -1 for none; saveProject acts on it only when
	 * it is not -1.
	 */
	private int _oldTaskID;
	private Project _project;
	private EditText _edtSubject;
	/**
	 * Request codes checked in onActivityResult; setDueDate also passes SETDUE_RESULT straight to
	 * onActivityResult without starting an activity.
	 */
	public static final int VOICE_RECOGNITION = 100;
	public static final int SETDUE_RESULT = 1;
	public static final int ADD_PROJECT = 102;
	public static final int ADD_CONTEXT = 103;
	public static final int NOTES_RESULT = 104;
	private ProjectEditAdapter _adapter;
	private ProjectSelector _projects;
	private ContextAdapter _contexts;
	private TagAdapter _tags;
	/**
	 * Due time in ms when editing began, 0 for no date; saveProject compares it with castDate() to
	 * detect a moved date.
	 */
	private long origDate;
	/**
	 * Set by promptAdjustDue to the new due time minus origDate in ms, and added to every shifted
	 * date by adjustDatesRecurse.
	 */
	private long adjustDelta;
	/**
	 * Used both as an intent extra key and as a saved-state key, so both paths restore _oldTaskID.
	 */
	public static final String OLD_TASK_KEY = "Old Task Key";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DueToday.checkLicense(this);
		
		// The preference defaults to true, so the light theme applies unless it is turned off.
		boolean light = Preferences.getPreferences(this).get("AppTheme", true);
		if (light)
			setTheme(R.style.LightTheme);
		else
			setTheme(R.style.DefTheme);
		
		setContentView(R.layout.edit_project);
		setTitle("");
		_oldTaskID = -1;
		
		DisplayInfo info = new DisplayInfo(this);
		// On wide landscape screens the main view is fixed at 750 px and the two padding views
		// split the rest, e.g. screenWidth 1280 gives w = (1280 - 750) / 2 = 265 on each side.
		if (DueTodayApp.isLandscape() && (info.scaledScreenWidth() > 800)) {
			View left = findViewById(R.id.leftPadding);
			View right = findViewById(R.id.rightPadding);
			View main = findViewById(R.id.mainView);
			int w = (info.screenWidth() - 750) / 2;
			
			ViewGroup.LayoutParams params;
			params = new LinearLayout.LayoutParams(750, ViewGroup.LayoutParams.FILL_PARENT);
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
		
		_edtSubject = (EditText) findViewById(R.id.edtSubject);
		_edtSubject.setHint(R.string.ProjectName);
		
		Database db = new Database(this);
		// A null bundle means a fresh start; otherwise the activity is being recreated and
		// restores unsaved edits.
		if (savedInstanceState == null) {
			int id, parent, context;
			long due;
			String name;
			String tags;
			
			// See if the project exists
			Bundle bundle = getIntent().getExtras();
			// The caller passes the id (-1 means a new project) plus defaults for a new project;
			// name and the old task id are optional.
			if (bundle != null) {
				id = bundle.getInt("id");
				parent = bundle.getInt("parent");
				due = bundle.getLong("due");
				context = bundle.getInt("context");
				tags = bundle.getString("tags");
				name = "";
				
				if (bundle.containsKey("name"))
					name = bundle.getString("name");
				if (bundle.containsKey(OLD_TASK_KEY))
					_oldTaskID = bundle.getInt(OLD_TASK_KEY);
			} else {
				id = -1;
				due = 0;
				parent = -1;
				name = "";
				context = -1;
				tags = "";
			}
		
			// For a new project, a due value of 0 means no due date, the same encoding used by
			// castDate and the saved state.
			if (id == -1) {
				// Create new
				_project = new Project();
				_project.setName(name);
				_project.setParent(parent);
				_project.setContext(context);
				if (due == 0) 
					_project.setDue(null);
				else
					_project.setDue(new Date(due));
				_project.parseTag(tags);
			} else {
				// Load existing
				_project = db.fetchProject(id);
				// Item was deleted, create new
				if (_project == null) _project = new Project();
				// Prevent keyboard from popping
				this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
			
			// Save original date
			if (_project == null || _project.getDue() != null)
				origDate = _project.getDue().getTime();
			else
				origDate = 0;
		} else {
			// Keys match onSaveInstanceState; the stored record is reloaded, then every field is
			// overwritten with the edits that were pending when state was saved.
			int id = savedInstanceState.getInt("Id");
			if (id == -1) {
				// Create new
				_project = new Project();
			} else {
				_project = db.fetchProject(id);
				// Item was deleted, create new
				if (_project == null) {
					_project = new Project();
					// Keeps the id the project had, so the restored edits stay tied to that id.
					_project.setId(id);
				}
			}
			_project.setName(savedInstanceState.getString("Name"));
			_project.setParent(savedInstanceState.getInt("Parent"));
			_project.setContext(savedInstanceState.getInt("Context"));
			long due = savedInstanceState.getLong("Due");
			if (due == 0)
				_project.setDue(null);
			else
				_project.setDue(new Date(due));
			_project.parseTag(savedInstanceState.getString("Tags"));
			_project.setPinned(savedInstanceState.getBoolean("Pinned"));
			_project.setStatus(savedInstanceState.getInt("Status"));
			_project.setNotes(savedInstanceState.getString("Notes"));
			// Restored so the adjust prompt still compares against the date from when editing
			// first began, not the edited date.
			origDate = savedInstanceState.getLong("Original Date");
			_oldTaskID = savedInstanceState.getInt(OLD_TASK_KEY);
		}
		
		_edtSubject.setText(_project.getName());
		_adapter = new ProjectEditAdapter(this, _project);
        
        ListView lvwEdit = (ListView) findViewById(R.id.lvwEdit);
        lvwEdit.setAdapter(_adapter);
        lvwEdit.setOnItemClickListener(onEditClick);
        
        _projects = new ProjectSelector(this, _project.getId());
        _contexts = new ContextAdapter(this, true);
        _tags = new TagAdapter(this, 0);
        
        // Setup buttons
		final ImageButton btnVoice = (ImageButton) findViewById(R.id.speech);
		// The voice button is shown only when recognition is available; its result arrives in
		// onActivityResult under VOICE_RECOGNITION.
		int visible = View.VISIBLE;
		if (!VoiceInput.supportsVoice(this)) visible = View.GONE;
		btnVoice.setVisibility(visible);
		
		btnVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VoiceInput.startRecgonition(
					ProjectEdit.this, getString(R.string.ProjectName), 
					VOICE_RECOGNITION);
			}});
		
		// Done with database
		db.close();
		setupToolbar();
		EditPreferences.warnAboutToodleDo(this);
	}
	
	/**
	 * Due date in ms, or 0 when there is none, matching origDate's encoding.
	 */
	private long castDate() {
		return (_project.getDue() != null) ? _project.getDue().getTime() : 0;
	}
	
	/**
	 * An empty name only shows a toast and saves nothing; otherwise the name is copied from the
	 * text field and the project is written.
	 */
	private void saveProject() {
		boolean adjust = false;
		if (_edtSubject.getText().length() > 0) {
			Database db = new Database(this);
			_project.setName(_edtSubject.getText().toString());
			// Prompts only when the date moved from one real date to another, e.g. origDate set
			// and new date cleared (castDate() == 0) gives no prompt.
			if ((origDate != 0) && (origDate != castDate()) && (castDate() != 0)) {
				adjust = true;
				// The dialog does not block, so the project is saved below before the user
				// answers; finishing is then left to the dialog's buttons.
				promptAdjustDue();
			}
			db.save(_project);
			
			// In case we were called from an oldtask/project
			if (_oldTaskID != -1) {
				// Now migrate the old task over to this project
				db.parentToProject(_oldTaskID, _project.getId());
				// Finally, delete the old task
				db.deleteTask(_oldTaskID, false);
			}
			
			// Done with the db
			setResult(RESULT_OK);
			db.close();
			
			// Finish up
			if (!adjust) {
				Widget.updateAllWidgets(this, true);
				finish();
			}
		} else {
			Toast toast = Toast.makeText(this, R.string.ProjectPrompt, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * The "yes" answer: shifts dates through the whole project subtree rooted at this project,
	 * then refreshes the widgets and closes.
	 */
	private DialogInterface.OnClickListener onAdjustDates = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Database db = new Database(ProjectEdit.this);
			adjustDatesRecurse(db, _project.getId());
			db.close();
			Widget.updateAllWidgets(ProjectEdit.this, true);
			finish();
		}
	};
	
	private void promptAdjustDue() {
		// Whole days for the message, truncated by integer division, e.g. a move of 2.5 days
		// (216000000 ms) shows 2, and -1.5 days shows -1.
		long days = (castDate() - origDate)/86400000L;
		String msg = String.format(getString(R.string.AdjustDuePrompt), days);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// The exact ms difference is stored, not the rounded days, so shifted dates keep their
		// time of day.
		adjustDelta = castDate() - origDate;
		alert.setMessage(msg);
		alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Widget.updateAllWidgets(ProjectEdit.this, true);
				finish();
			}
		});
		alert.setPositiveButton(R.string.yes, onAdjustDates);
		alert.show();
	}
	
	/**
	 * Shifts start, due and reminder dates of this project's incomplete, undeleted tasks by
	 * adjustDelta, then recurses into projects whose parent is this one.
	 */
	private void adjustDatesRecurse(Database db, int project) {
		ArrayList<Task> tasks = db.fetchTasks(
			"`project`="+Integer.toString(project) + 
			" and `complete`=0 and `deleted`=0");
		for (Task task : tasks) {
			if (task.getStart() != null) task.setStart(
				new Date(task.getStart().getTime() + adjustDelta));
			if (task.getDue() != null) task.setDue(
				new Date(task.getDue().getTime() + adjustDelta));
			if (task.getReminder() != null) task.setReminder(
				new Date(task.getReminder().getTime() + adjustDelta));
			// The reminder is re-registered with the shifted time before the task is saved.
			AlarmService.addReminder(this, task);
			db.save(task);
		}
		
		// If not first iteration, adjust the project's date
		if (project != _project.getId()) {
			Project p = db.fetchProject(project);
			if (p.getDue() != null) {
				p.setDue(new Date(p.getDue().getTime() + adjustDelta));
				db.save(p);
			}
		}
		
		// Now recurse down where project = parent
		ArrayList<Project> prjs = db.fetchProjects(project);
		for (Project pr : prjs) {
			adjustDatesRecurse(db, pr.getId());
		}
	}
	
	/**
	 * Extra key for the intent that setDueDate builds itself and hands to onActivityResult.
	 */
	private static String DATE_EXTRA = "CalendarPickerDate";
	
	/**
	 * The picker's callback sends its date through onActivityResult, so the parent due-date check
	 * runs in one place; "no date" is encoded as 0.
	 */
	private void setDueDate () {
		CalendarPicker picker = new CalendarPicker(this);
		picker.showToday().showTomorrow().setDate(_project.getDue())
		.showNoDate().setListener(new CalendarPicker.OnDatePicked() {
			@Override
			public void onDate(Date dt, String dateString) {
				Intent intent = new Intent();
				intent.putExtra(DATE_EXTRA, dt != null ? dt.getTime() : 0);
				
				ProjectEdit.this.onActivityResult(SETDUE_RESULT, RESULT_OK, intent);
			}
		}).show();
	}
	
	/**
	 * The selector is rebuilt on each open with the current project's id, or -2 when there is no
	 * project.
	 */
	private void selectProject (){
		if (_project == null)
			_projects = new ProjectSelector(this, -2);
		else
			_projects = new ProjectSelector(this, _project.getId());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.SelectProject);
		builder.setAdapter(_projects, onProjectClick);
		
		AlertDialog dlg = builder.create();
		dlg.show();
	}
	
	/**
	 * The current tags are preselected; list taps are rerouted to onTagClick so they toggle rows
	 * instead of closing the dialog, and Save applies the selection.
	 */
	private void selectTags() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.SelectTags);
		// No item listener here, because the list listener set after create() replaces the default
		// click handling.
		builder.setAdapter(_tags, null);
		
		_tags.updateSelected(_project.getTags(), null);
		builder.setPositiveButton("Save", onTagSave);
		builder.setNegativeButton("Cancel", null);
		
		AlertDialog dlg = builder.create();
		// getListView is called after create() and before show() so the listener is in place
		// before the first tap.
		dlg.getListView().setOnItemClickListener(onTagClick);
		dlg.show();
	}
	
	private void selectContext() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.SelectContext);
		builder.setAdapter(_contexts, onContextClick);
		
		AlertDialog dlg = builder.create();
		dlg.show();
	}
	
	/**
	 * The name is taken from the text field because edits there are not copied into _project until
	 * saving; a null due date is stored as 0.
	 */
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		outState.putInt("Id", _project.getId());
		outState.putString("Name", _edtSubject.getText().toString());
		outState.putInt("Parent", _project.getParent());
		outState.putInt("Context", _project.getContext());
		Date due = _project.getDue();
		if (due == null)
			outState.putLong("Due", 0);
		else
			outState.putLong("Due", due.getTime());
		outState.putString("Tags",   _project.getTagStr());
		outState.putBoolean("Pinned", _project.getPinned());
		outState.putInt("Status", _project.getStatus());
		outState.putString("Notes", _project.getNotes());
		outState.putLong("Original Date", origDate);
		outState.putInt(OLD_TASK_KEY, _oldTaskID);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Any request code not matched below, including the 0 used to open ManageTags, reaches the
	 * last branch and refreshes the tag list.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (requestCode == VOICE_RECOGNITION) {
			if (resultCode == RESULT_OK) {
				ArrayList<String> matches = data.getStringArrayListExtra( 
					RecognizerIntent.EXTRA_RESULTS);
				// Only the first recognition match is used; an empty result list leaves the name
				// unchanged.
				if (matches.size() > 0) _edtSubject.setText(matches.get(0));
			}
		} else if (requestCode == SETDUE_RESULT) {
			if (resultCode == RESULT_OK) {
				// 0 means the user chose no date.
				long result = data.getExtras().getLong(DATE_EXTRA);
				if (result == 0)
					_project.setDue(null);
				else {
					// A due date later than the parent project's due day (which ends 86399999 ms
					// after its midnight) is rejected. The project keeps its old date and the list
					// is not refreshed.
					if (_project.getParent() != -1) {
						// Fetch parent
						Database db = new Database(this);
						// The parent is fetched only to check its due date, and the database is
						// closed before the check; e.g. a parent due at midnight of a day allows
						// any time up to 23:59:59.999 that day, and the next midnight is rejected.
						Project parent = db.fetchProject(_project.getParent());
						db.close();
						
						// Check date
						if (parent != null && parent.getDue() != null 
								&& result > parent.getDue().getTime() + 86399999) {
							// Show error
							String msg = getString(R.string.DueErrorProject);
							msg += " (" + 
								DateFormat.getDateInstance(DateFormat.SHORT).format(parent.getDue()) + 
								")";
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
							return;
						}
					}
					
					_project.setDue(new Date(result));
				}
				// Refreshes the edit rows so the new date appears.
				_adapter.notifyDataSetInvalidated();
			}
		} else if (requestCode == 11235) {
			if (resultCode == RESULT_CANCELED) this.finish(); 
		} else if (requestCode == ADD_PROJECT) {
			// Returning from a nested ProjectEdit reopens the project picker whatever the result.
			selectProject();
		} else if (requestCode == ADD_CONTEXT) {
			// Returning from ContextEdit reopens the context picker whatever the result.
			selectContext();
		} else if (requestCode == NOTES_RESULT && resultCode == RESULT_OK) {
			_project.setNotes(data.getExtras().getString("Notes"));
			_adapter.notifyDataSetChanged();
		} else _tags.refresh();
	}
	
	/**
	 * Back with a non-empty name saves instead of leaving; auto-repeat presses are ignored, and
	 * with an empty name back leaves without saving.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Trap the back button and save if a name was entered
		if ((keyCode == KeyEvent.KEYCODE_BACK) && 
			(event.getRepeatCount() == 0) &&
			(_edtSubject.getText().length() > 0)) {
			saveProject();
			// The toast appears even if saveProject is still waiting on the adjust-dates dialog.
			Toast.makeText(this, R.string.ProjectSaved, Toast.LENGTH_LONG).show();
			return true;
		} else return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Row ids map to 0 parent project, 1 status, 2 context, 3 due date, 4 tags, 5 pinned toggle, 6
	 * notes; any other id does nothing.
	 */
	private AdapterView.OnItemClickListener onEditClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
			if (id ==  0) {
				selectProject();
			} else if (id == 2) {
				selectContext();
			} else if (id == 3) {
				setDueDate();
			} else if (id == 4) {
				selectTags();
			} else if (id == 5) {
				// Pinning toggles at once without a dialog.
				_project.setPinned(!_project.getPinned());
				_adapter.notifyDataSetInvalidated();
			} else if (id == 1) {
				selectStatus();
			} else if (id == 6)
				editNotes();
		}
	};
	
	/**
	 * The notes editor returns its text under "Notes", read back in the NOTES_RESULT branch.
	 */
	private void editNotes() {
		Intent intent = new Intent(this, Notes.class);
		intent.putExtra("Notes", _project.getNotes());
		startActivityForResult(intent, NOTES_RESULT);
	}
	
	/**
	 * The status value is used directly as the index of the checked entry in the ProjectStatus
	 * array, and choosing an entry stores its index and closes the dialog.
	 */
	private void selectStatus() {
		String[] statuses = getResources().getStringArray(R.array.ProjectStatus);
		int status = _project.getStatus();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.status);
		builder.setSingleChoiceItems(statuses, status, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				_project.setStatus(which);
				_adapter.notifyDataSetInvalidated();
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * An item id of -1000 marks the add-new entry, which opens a blank ProjectEdit; any other id
	 * becomes the parent project.
	 */
	private DialogInterface.OnClickListener onProjectClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dlg, int item) {
        	if ((int)_projects.getItemId(item) != -1000) { 
            	_project.setParent((int)_projects.getItemId(item));
            	_adapter.notifyDataSetChanged();	
        	} else {
        		Intent intent = new Intent(ProjectEdit.this, ProjectEdit.class);
        		startActivityForResult(intent, ADD_PROJECT);
        	}
        	dlg.dismiss();
        }
	};

	/**
	 * Same scheme as onProjectClick: -1000 opens ContextEdit, any other id becomes the context.
	 */
	private DialogInterface.OnClickListener onContextClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dlg, int item) {
        	if ((int)_contexts.getItemId(item) != -1000) { 
            	_project.setContext((int)_contexts.getItemId(item));
            	_adapter.notifyDataSetChanged();	
        	} else {
        		Intent intent = new Intent(ProjectEdit.this, ContextEdit.class);
        		startActivityForResult(intent, ADD_CONTEXT);
        	}
        	dlg.dismiss();
        }
	};
	
	private AdapterView.OnItemClickListener onTagClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int position,
				long id) { 
			// Id -2 is the manage-tags row, which opens ManageTags with request code 0; other rows
			// only toggle their selection until Save.
			if ((int)id == -2) {
				// Edit Tags			
				Intent i = new Intent(ProjectEdit.this, ManageTags.class);
	        	startActivityForResult(i, 0);
			} else {
				_tags.toggleSelect(position);
			}
		}
	};
	
	private DialogInterface.OnClickListener onTagSave = 
		new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Collects the ids of every selected row and replaces the project's tag list with
			// them.
			ArrayList<Integer> tags = new ArrayList<Integer>();
			// Get selected tags
			for (int i = 0; i < _tags.getCount(); i++) {
	    		if (_tags.getSelected(i))
	    			tags.add((int)_tags.getItemId(i));
	    	}
	    	
			// Update the project
			_project.setTags(tags);
			_adapter.notifyDataSetChanged();
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		getMenuInflater().inflate(R.menu.cancel_save, menu);
		View e = findViewById(R.id.editList);
		if (e != null) e.setVisibility(View.GONE);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected (int featureId, MenuItem item) {
		// Menu items reuse the toolbar listeners with a null view; the method returns false in all
		// cases.
		switch (item.getItemId()) {
			case R.id.cancel:
				cancelClick.onClick(null); break;
			case R.id.save:
				saveClick.onClick(null); break;
			case R.id.delete:
				deleteClick.onClick(null); break;
		}
		return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Delete is offered in the options menu only for a project that is already saved.
		menu.findItem(R.id.delete).setVisible(_project.getId() != -1);
		return super.onPrepareOptionsMenu(menu);
	}
	
	private View.OnClickListener saveClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			saveProject();
		}
	};
	
	private View.OnClickListener cancelClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Leaves without writing anything.
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
	private View.OnClickListener deleteClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Deletion happens only after the prompt is confirmed; the result is then RESULT_OK so
			// the caller can refresh.
			DeletePrompt.show(ProjectEdit.this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Database db = new Database(ProjectEdit.this);
					db.deleteProject(_project.getId(), false);
					db.close();
					setResult(RESULT_OK);
					finish();
				}}, null);
		}
	};
	
	/**
	 * The delete button is hidden for a project with no id yet; on Honeycomb and later the whole
	 * in-layout toolbar is hidden, and the options menu offers the same actions.
	 */
	private void setupToolbar () {
		if (_project.getId() == -1) findViewById(R.id.delete).setVisibility(View.GONE);
		
		findViewById(R.id.btnOK).setOnClickListener(saveClick);
		findViewById(R.id.cancel).setOnClickListener(cancelClick);
		findViewById(R.id.delete).setOnClickListener(deleteClick);

		if (DueTodayApp.getOSCode() >= android.os.Build.VERSION_CODES.HONEYCOMB)
			findViewById(R.id.toolbar).setVisibility(View.GONE);
	}
	
	public static final String CHECK_LICENSE = "checkit";
}
