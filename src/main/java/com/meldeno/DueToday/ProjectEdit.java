/*
 * Edits a single project, either new or loaded from the database, through a name field and a
 * seven-row list drawn by ProjectEditAdapter over the shared _project object. onCreate builds
 * _project from intent extras on a fresh start, or from the keys written by onSaveInstanceState
 * when the activity is recreated. It then wires list clicks to pickers: dialogs backed by
 * ProjectSelector, ContextAdapter and TagAdapter, or child activities whose results come back
 * through onActivityResult. Each picker writes into _project and then tells the adapter to redraw.
 * saveProject copies the name in, writes the project, refreshes widgets and finishes, and it
 * refuses an empty name with a toast.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.meldeno.DueToday.Preferences.Themes;

import java.util.ArrayList;
import java.util.Date;

public class ProjectEdit extends Activity {

	public static final String CHECK_LICENSE = "checkit";

	private EditText _edtSubject;
	private ProjectEditAdapter _adapter;
	private ProjectSelector _projects;
	private ContextAdapter _contexts;
	private TagAdapter _tags;
	private Project _project;
	/**
	 * Set from the SaveWithBack preference; when true, onKeyDown treats the first Back press as
	 * Save if a name has been typed.
	 */
	private boolean _saveBack = false;

	/**
	 * Request codes passed to startActivityForResult; onActivityResult dispatches on them, and any
	 * code it does not match, such as the 0 used for ManageTags, falls into its final branch.
	 */
	public static final int VOICE_RECOGNITION = 100;
	public static final int SETDUE_RESULT = 1;
	public static final int EDIT_NOTES = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		super.onCreate(savedInstanceState);
		DueToday.checkLicense(this);

		// The tablet layout is used only on tablets whose SDK level parses to 11 or higher, and
		// everything else gets the task edit layout, so both layouts must contain every view id
		// looked up below.
		if (DueToday.isTablet(this) && Integer.parseInt(Build.VERSION.SDK) >= 11) // v3.0 Honeycomb
			setContentView(R.layout.edit_project_tab);
		else
			setContentView(R.layout.edit_task);
		
		ImageView img;
        img = (ImageView) findViewById(R.id.right);
        img.setVisibility(Themes.showCorners(this));
        img = (ImageView) findViewById(R.id.left);
        img.setVisibility(Themes.showCorners(this));

		_edtSubject = (EditText) findViewById(R.id.edtSubject);
		_edtSubject.setHint(R.string.ProjectName);
		
		Button saveBtn = (Button) findViewById(R.id.btnOK);
		Button cancelBtn = (Button) findViewById(R.id.cancel);
		
		if (prefs.getBoolean("SaveWithBack", false))
			_saveBack = true;
		
		Database db = new Database(this);
		
		// A null bundle means a fresh start, so the project comes from the launching intent;
		// otherwise the activity is being recreated and every field is rebuilt from the keys
		// written in onSaveInstanceState.
		if (savedInstanceState == null)
		{
			Bundle bundle = this.getIntent().getExtras();
			
			// Get the project ID
			int id = -1;
			// These -1 and 0 defaults apply only when the intent has no extras at all; when extras
			// exist, a missing int or long key reads as 0, so a caller creating a project passes
			// id -1 explicitly.
			int parent = -1;
			int context = -1;
			long due = 0;
			String tags = "";
			if (bundle != null)
			{
				id = bundle.getInt("id");
				parent = bundle.getInt("parent");
				due = bundle.getLong("due");
				context = bundle.getInt("context");
				tags = bundle.getString("tags");
			}
			
			if (id == -1)
			{
				_project = new Project();
				_project.setParent(parent);
				_project.setContext(context);
				// A due time of 0 stands for no due date, the same encoding that
				// onSaveInstanceState and the CalendarPicker result use.
				if (due == 0)
					_project.setDue(null);
				else
					_project.setDue(new Date(due));
				_project.parseTag(tags);
			}
			else
			{
				_project = db.fetchProject(id);
				// The soft keyboard starts hidden only when an existing project is opened.
				this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		}
		else
		{
			// Id is -1 for a project not yet saved; otherwise the stored row is reloaded and then
			// overwritten by the unsaved values held in the bundle, so edits made before
			// recreation are kept.
			int id = savedInstanceState.getInt("Id");
			if (id == -1)
			{
				_project = new Project();
			}
			else
			{
				_project = db.fetchProject(id);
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
		}
		
        saveBtn.setOnClickListener(saveClick);
        cancelBtn.setOnClickListener(cancelClick);

		_edtSubject.setText(_project.getName());

		_adapter = new ProjectEditAdapter(this, _project);
		ListView list = (ListView) findViewById(R.id.lvwEdit);
		list.setAdapter(_adapter);
		list.setOnItemClickListener(onEditClick);
		list.setBackgroundColor(Themes.getActivityBk(this));
		
		_projects = new ProjectSelector(this, _project.getId()); // Exclude this item from being a parent of itself
		// Built once per activity instance; only _tags is refreshed later, in the fallback branch
		// of onActivityResult.
		_contexts = new ContextAdapter(this, true);
		_tags = new TagAdapter(this, 0);

		ImageButton btnVoice = (ImageButton) findViewById(R.id.btnVoice);
		// The voice button gets its listener only when speech input is available, so onVoice
		// cannot run otherwise.
		if (DueToday.speechAvailable(this) == false)
			btnVoice.setVisibility(View.GONE); // hide
		else
			btnVoice.setOnClickListener(onVoice);
		
		// This instance serves only the fetchProject calls above; saveProject opens its own when
		// it writes.
		db.close();
	}

	private OnItemClickListener onEditClick = new OnItemClickListener() {

		// Positions are the fixed row constants of ProjectEditAdapter. Pinned is toggled in place,
		// and the other rows open a dialog or child activity that updates _project when it
		// completes.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position == ProjectEditAdapter.PARENT)
				selectProject();
			else if (position == ProjectEditAdapter.CONTEXT)
				selectContext();
			else if (position == ProjectEditAdapter.DUE)
				setDueDate();
			else if (position == ProjectEditAdapter.TAGS)
				selectTags();
			else if (position == ProjectEditAdapter.PINNED) {
				_project.setPinned(!_project.getPinned());
				// Rebinds the rows so the new pinned value and its set or unset style appear.
				_adapter.notifyDataSetInvalidated();
			}
			else if (position == ProjectEditAdapter.STATUS)
				selectStatus();
			else if (position == ProjectEditAdapter.NOTES)
				editNotes();
		}
	};

	private OnClickListener saveClick = new OnClickListener() {
		public void onClick(View view) {
			saveProject();
		}
	};

	private OnClickListener cancelClick = new OnClickListener() {
		public void onClick(View view) {
			// Nothing is written to the database, so any edits held in _project are dropped.
			setResult(RESULT_CANCELED);
			finish(); // return, do nothing
		}
	};

	private OnClickListener onVoice = new OnClickListener() {
		public void onClick(View view) {
			// Asks the recognizer for one free-form result; the best match replaces the name text
			// in the VOICE_RECOGNITION branch of onActivityResult.
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, ProjectEdit.this.getString(R.string.ProjectName));
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
			ProjectEdit.this.startActivityForResult(intent, VOICE_RECOGNITION);
		}
	};

	/**
	 * Saves only when the name field is non-empty. Picker edits already live in _project but the
	 * typed name does not, so it is copied in just before the write. Widgets are then refreshed
	 * and the activity finishes with RESULT_OK.
	 */
	private void saveProject() {
		if (_edtSubject.getText().length() > 0) {
			Database db = new Database(this);
			_project.setName(_edtSubject.getText().toString());
			db.saveProject(_project);
			setResult(RESULT_OK);
			db.close();
			Widget.updateAllWidgets(this, true);
			finish();
		} else {
			Toast toast = Toast.makeText(this, R.string.ProjectPrompt, 2000);
			toast.show();
		}
	}

	private void setDueDate() {
		Intent i = new Intent(this, CalendarPicker.class);
		Date due = _project.getDue();
		// Sends the current due time, or 0 for none, with the no-date option left visible so the
		// user can also clear the date; the choice returns under SETDUE_RESULT.
		i.putExtra(CalendarPicker.DATE_SET, (due == null ? 0 : due.getTime()));
		i.putExtra(CalendarPicker.HIDE_NODATE, false);
		startActivityForResult(i, SETDUE_RESULT);
	}

	private void selectProject() {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.SelectProject);
		// A click hands its position to onProjectClick, which turns it into a project id through
		// ProjectSelector.
		builder.setAdapter(_projects, onProjectClick);
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	private void selectTags() {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.SelectTags);
		// Can't use .setItems and .setAdapter. Calling .setAdapter means that you
		// don't get .setMultiChoiceItems.
		builder.setAdapter(_tags, null); // display tags, onClick is done with setPositiveButton
		// Syncs the adapter's ticks with the project's current tags before the dialog opens.
		_tags.updateSelected(_project.getTags(), null);
		// Selections reach _project only through onTagSave; Cancel leaves the project's tags as
		// they were.
		builder.setPositiveButton("Save", onTagSave);
		builder.setNegativeButton("Cancel", null); // null just closes the dialog box
		AlertDialog dlg = builder.create();
		// The list listener is set on the created dialog because the builder's adapter was given
		// no click handler; it reacts only to the item with id -2.
		dlg.getListView().setOnItemClickListener(onTagClick);
		dlg.show();
	}

	private void selectContext() {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.SelectContext);
		builder.setAdapter(_contexts, onContextClick);
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	private OnItemClickListener onTagClick = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
			// Item id -2 opens ManageTags with request code 0, which onActivityResult handles in
			// its final branch by refreshing the tag list.
			if ((int)id == -2)
			{
				Intent i = new Intent(ProjectEdit.this, ManageTags.class);
				startActivityForResult(i, 0);
			}
		}
	};

	private DialogInterface.OnClickListener onTagSave = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Rebuilds the tag list from the ids of every ticked row, so unticked tags are dropped
			// and an empty selection leaves the project with no tags.
			ArrayList<Integer> tags = new ArrayList<Integer>();
			for (int i = 0; i < _tags.getCount(); i++) {
				if (_tags.getSelected(i))
					tags.add((int)_tags.getItemId(i));
			}
			_project.setTags(tags);
			_adapter.notifyDataSetChanged();
		}
	};

	private DialogInterface.OnClickListener onProjectClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dlg, int item) {
			// ProjectSelector maps the clicked position to a project id; position 0 yields -1,
			// meaning no parent.
			_project.setParent((int)_projects.getItemId(item));
			_adapter.notifyDataSetChanged();
			dlg.dismiss();
		}
	};

	private DialogInterface.OnClickListener onContextClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dlg, int item) {
			// ContextAdapter maps the clicked position to the context id stored on the project.
			_project.setContext((int)_contexts.getItemId(item));
			_adapter.notifyDataSetChanged();
			dlg.dismiss();
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores every editable field under the keys onCreate reads back. The name comes from the
		// text field because it reaches _project only on save, and a null due date is stored as 0.
		outState.putInt("Id", _project.getId());
		outState.putString("Name", _edtSubject.getText().toString());
		outState.putInt("Parent", _project.getParent());
		outState.putInt("Context", _project.getContext());
		Date due = _project.getDue();
		if (due == null)
			outState.putLong("Due", 0);
		else
			outState.putLong("Due", due.getTime());
		outState.putString("Tags", _project.getTagStr());
		outState.putBoolean("Pinned", _project.getPinned());
		outState.putInt("Status", _project.getStatus());
		outState.putString("Notes", _project.getNotes());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VOICE_RECOGNITION) // VOICE_RECOGNITION
		{
			// A cancelled recognition leaves the name unchanged, and an empty match list is
			// ignored too.
			if (resultCode == RESULT_OK) {
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// matches is the result of voice input, list is in order of
				// best to worst
				if (matches.size() > 0) {
					_edtSubject.setText(matches.get(0));
				}
			}
		} else if (requestCode == SETDUE_RESULT) // CalendarPicker
		{
			if (resultCode == RESULT_OK) {
				// A returned 0 clears the due date, matching the encoding used when the picker was
				// opened.
				long result = data.getExtras().getLong(CalendarPicker.DATE_RESULT);
				if (result == 0)
					_project.setDue(null);
				else
					_project.setDue(new Date(result));
				_adapter.notifyDataSetInvalidated();
			}
		} else if (requestCode == 11235)
		{
			// A cancelled result for this request code closes the editor without saving.
			if (resultCode == RESULT_CANCELED)
				finish(); // exit
		} else if (requestCode == EDIT_NOTES)
		{
			if (resultCode == RESULT_OK)
			{
				// Notes come back under the same Notes key editNotes sent them with; a cancelled
				// edit keeps the old text.
				_project.setNotes(data.getStringExtra("Notes"));
				_adapter.notifyDataSetInvalidated();
			}
		}
		else {
			// Reached for request code 0 from ManageTags, and for any other unmatched code,
			// whatever the result, so tag changes made there show the next time the tag dialog
			// opens.
			_tags.refresh();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = false;
		// Only the first Back press (repeat count 0) is intercepted, and only when SaveWithBack is
		// on and the name is non-empty; every other case goes to the default handler, which for
		// Back closes the activity without saving.
		if (_saveBack && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			if (_edtSubject.getText().length() > 0) { // subject is present-- save and exit
				saveProject();
				retVal = true;
			}
		}

		if (!retVal)
			retVal = super.onKeyDown(keyCode, event);
		return retVal;
	}

	private void editNotes() {
		Intent intent = new Intent(this, EditNotes.class);
		// The edited text returns under the same key to the EDIT_NOTES branch of onActivityResult.
		intent.putExtra("Notes", _project.getNotes());
		startActivityForResult(intent, EDIT_NOTES);
	}
	
	private void selectStatus() {
		// Display a popup for the user to select status

		String items[] = this.getResources().getStringArray(R.array.ProjectStatus);
		// The stored status serves both as the pre-checked index into ProjectStatus and, after a
		// pick, as the saved value, so statuses are positions in that array.
		int status = _project.getStatus();
	 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.status);
		builder.setSingleChoiceItems(items, status, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_project.setStatus(which);
				_adapter.notifyDataSetInvalidated();
				dialog.dismiss();
			}
		});
	 
		builder.create().show();
	}
}
