/*
 * Backs a task list screen that shows projects first and then tasks, chosen by a folder method and
 * an optional parameter given to the constructor. fetchTasks picks one of the static retrieve
 * helpers, applies the optional Filter, and sorts the result through Task's static sort fields. It
 * then precomputes due labels, project counters, context and project names and group headers into
 * arrays indexed by list position, which getView reads when binding rows through a cached Wrapper.
 * In edit mode a selection array of the same length is kept, and the mark methods apply it to the
 * Database before refresh reloads the list and the widgets are updated.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.Preferences.Themes;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class TaskAdapter extends ViewAdapter {
	/**
	 * Returned by getItemType: positions below the project count are projects, all later positions
	 * are tasks.
	 */
	public final static int TYPE_PROJECT=0;
	public final static int TYPE_TASK=1;
	/**
	 * Folder methods: fetchTasks switches on these to pick a retrieve helper, and getSortView uses
	 * the value as the preference key for sorting.
	 */
	public final static int BYINBOX=0;
	public final static int BYTODAY=1;
	public final static int BYCONTEXT=2;
	public final static int BYPROJECT=3;
	public final static int BYNEXT=4;
	public final static int BYFUTURE=5;
	public final static int BYCOMPLETED=6;
	public final static int BYALL=7;
	public final static int BYSTARRED=8;
	public final static int BYDATE=9;
	public final static int BYSOMEDAY=10;
	public final static int BYWAITING=11;
	public final static int BYPERSON=12;
	public final static int BYTAG=13;
	public final static int BYSEARCH=14;
	public final static int BYOVERDUE = 100;
	public final static int BYHOTLIST = 101;
	
	public static final int ANY_OF = 0, ALL_OF = 1;
	
	/**
	 * Notes longer than this are cut to 32 characters plus "...", so a preview is never longer
	 * than 35 characters.
	 */
	public static final int MAX_NOTE_PREVIEW = 35;
	
	/**
	 * Due label for one list position, filled by updateDueInfo; empty text hides the due view, and
	 * the two flags choose the Overdue, DueToday or NormalDue style in updateDueDate.
	 */
	private class DueInfo {
		public boolean overdue = false;
		public boolean today = false;
		public CharSequence text = "";
	};
	
	/**
	 * Callback for openItem, which passes it the id of the tapped project or task and does nothing
	 * while edit mode is on.
	 */
	public abstract static class OpenItem {
		public abstract void openProject(int id);
		public abstract void openTask(int id);
	};
	
	/**
	 * Stored as the tag of each row view; every getter runs findViewById once and then returns the
	 * cached child, so a row that the list recycles skips the lookups on later binds.
	 */
	private class Wrapper {
		private View _base = null;
		private View _padding = null;
		private ViewFlipper _flipper = null;
		private CheckBox _complete = null;
		private TextView _subject = null;
		private TextView _due = null;
		private ImageView _delete = null;
		private TextView _count = null;
		private TextView _overdue = null;
		private ImageView _more = null;
		private TextView _project = null;
		private TextView _notePrev = null;
		private ImageView _repeat = null;
		private ImageView _tag = null;
		private ImageView _notes = null;
		private ImageView _reminder = null;
		private TextView _context = null;
		private ImageView _priority = null;
		private ImageView _star = null;
		private ImageView _callink = null;
		private ImageView _delegate = null;
		private ImageView _subtask = null;
		private ImageView _status = null;
		private TextView _header = null;
		private ImageView _reorder = null;
		private ImageView _pStatus = null;
		
		Wrapper(View base) {
			_base = base;
		}
		
		public View getPadding() {
			if (_padding == null) {
				_padding = _base.findViewById(R.id.padding);
			}
			return _padding;
		}
		
		public ViewFlipper getFlipper() {
			if (_flipper == null) {
				_flipper = (ViewFlipper) _base.findViewById(R.id.flipper);
			}
			return _flipper;
		}
		
		public CheckBox getComplete() {
			if (_complete == null) {
				_complete = (CheckBox) _base.findViewById(R.id.cbxComplete);
			}
			return _complete;
		}
		
		/**
		 * Repaints the row to match its checkbox; projectView sets the counter texts before
		 * calling this, because the unchecked branch parses them as integers.
		 */
		public void updateComplete() {
			if (getComplete().isChecked()) {
				_base.setBackgroundResource(R.drawable.complete_selector);
				// Only the Completed folder keeps the due view on a checked row, since there the
				// label holds the completion date.
				getDue().setVisibility(_method != BYCOMPLETED ? View.GONE : View.VISIBLE);
				// findViewById gives null when the inflated layout has no counter view, so the
				// counters are only touched when present.
				if (getCount() != null) {
					getCount().setVisibility(View.GONE);
					getOverdue().setVisibility(View.GONE);
				}
			}
			else {
				// Qualified with the outer class, because the Wrapper has its own _context field
				// holding the context TextView.
				_base.setBackgroundResource(Themes.getListItemSel(TaskAdapter.this._context));
				if (getCount() != null) {
					if (Integer.parseInt(getCount().getText().toString()) > 0) {
						getCount().setVisibility(View.VISIBLE);
					}
					if (Integer.parseInt(getOverdue().getText().toString()) > 0) {
						getOverdue().setVisibility(View.VISIBLE);
					}
				}
			}
		}
		
		public TextView getSubject() {
			if (_subject == null) {
				_subject = (TextView) _base.findViewById(R.id.txtSubject);
			}
			return _subject;
		}
		
		public TextView getDue() {
			if (_due == null) {
				_due = (TextView) _base.findViewById(R.id.txtDue);
			}
			return _due;
		}
		
		public ImageView getDelete() {
			if (_delete == null) {
				_delete = (ImageView) _base.findViewById(R.id.imgDelete);
			}
			return _delete;
		}
		
		public TextView getCount() {
			if (_count == null) {
				_count = (TextView) _base.findViewById(R.id.txtCount);
			}
			return _count;
		}
		
		public TextView getOverdue() {
			if (_overdue == null) {
				_overdue = (TextView) _base.findViewById(R.id.txtOverdue);
			}
			return _overdue;
		}
		
		public ImageView getMore() {
			if (_more == null) {
				_more = (ImageView) _base.findViewById(R.id.more);
			}
			return _more;
		}
		
		public TextView getProject() {
			if (_project == null) {
				_project = (TextView) _base.findViewById(R.id.txtProject);
			}
			return _project;
		}
		
		public TextView getNotePreview() {
			if (_notePrev == null) {
				_notePrev = (TextView) _base.findViewById(R.id.notePreview);
			}
			return _notePrev;
		}
		
		public ImageView getRepeat() {
			if (_repeat == null) {
				_repeat = (ImageView) _base.findViewById(R.id.repeat);
			}
			return _repeat;
		}
		
		public ImageView getTag() {
			if (_tag == null) {
				_tag = (ImageView) _base.findViewById(R.id.tag);
			}
			return _tag;
		}
		
		public ImageView getNotes() {
			if (_notes == null) {
				_notes = (ImageView) _base.findViewById(R.id.notes);
			}
			return _notes;
		}
		
		public ImageView getReminder() {
			if (_reminder == null) {
				_reminder = (ImageView) _base.findViewById(R.id.reminder);
			}
			return _reminder;
		}
		
		public TextView getContext() {
			if (_context == null) {
				_context = (TextView) _base.findViewById(R.id.context);
			}
			return _context;
		}
		
		public ImageView getPriority() {
			if (_priority == null) {
				_priority = (ImageView) _base.findViewById(R.id.priority);
			}
			return _priority;
		}
		
		public ImageView getStar() {
			if (_star == null) {
				_star = (ImageView) _base.findViewById(R.id.star);
			}
			return _star;
		}
		
		public ImageView getCalendar() {
			if (_callink == null) {
				_callink = (ImageView) _base.findViewById(R.id.callink);
			}
			return _callink;
		}
		
		public ImageView getDelegate() {
			if (_delegate == null) {
				_delegate = (ImageView) _base.findViewById(R.id.delegated);
			}
			return _delegate;
		}
		
		public ImageView getSubtask() {
			if (_subtask == null) {
				_subtask = (ImageView) _base.findViewById(R.id.subtask);
			}
			return _subtask;
		}
		
		public ImageView getStatus() {
			if (_status == null) {
				_status = (ImageView) _base.findViewById(R.id.status);
			}
			return _status;
		}
		
		public TextView getHeader() {
			if (_header == null) {
				_header = (TextView) _base.findViewById(R.id.group);
			}
			return _header;
		}
		
		public ImageView getReorder() {
			if (_reorder == null) {
				_reorder = (ImageView) _base.findViewById(R.id.reorder);
			}
			return _reorder;
		}
		
		public ImageView getPStatus() {
			if (_pStatus == null) {
				_pStatus = (ImageView) _base.findViewById(R.id.pStatus);
			}
			return _pStatus;
		}
	}
	
	/**
	 * Preference that picks the row layout: true, the default, gives task_item, false gives
	 * task_item_right.
	 */
	private static final String CHECKS_LEFT = "ChecksLeft";
	
	/**
	 * Platform checkbox drawables used as the selection mark of each row in edit mode.
	 */
	private static final int NO_DELETE = android.R.drawable.checkbox_off_background;
	private static final int TO_DELETE = android.R.drawable.checkbox_on_background;
	/**
	 * Meaning of _param depends on _method: a context, project, person or tag id, a day value for
	 * BYDATE, and -1 for search.
	 */
	private int _method;
	private int _param;
	private Activity _context;
	private ArrayList<Task> _tasks;
	private ArrayList<Project> _projects;
	/**
	 * Selection flags indexed by list position, projects first; rebuilt when edit mode starts and
	 * on every refresh made while in edit mode.
	 */
	private boolean[] _toDelete;
	/**
	 * Running selection counts kept by toggleSelectInternal; whether any project is selected is
	 * passed to MoveAdapter.
	 */
	private int _selCount;
	private int _selProjectCount;
	private boolean _delMode;
	/**
	 * Per-project counters filled by updateCounts, indexed like _projects.
	 */
	private int[] _overdue;
	private int[] _counts;
	/**
	 * _contexts is indexed by full list position, while _taskProjects and _headers are indexed by
	 * task index, i.e. position minus the project count.
	 */
	private String[] _contexts;
	private String[] _taskProjects;
	private String[] _headers;
	private boolean _stars;
	private boolean _priority;
	/**
	 * Group headers are shown only when the preference is on and custom sorting is off.
	 */
	private boolean _groups;
	private boolean _custSort;
	/**
	 * Copy of the first sort key, taken before custom sorting overwrites Task.SortFirst with 1000,
	 * so headers still follow the user's first key.
	 */
	private int _groupBy;
	private int _view;
	private String _search;
	/**
	 * Project held for the completion dialog callback in onComplete.
	 */
	private Project _project;
	private Filter _filter;
	private DueInfo[] _dueInfo;
	private Fonts fonts;
	private boolean showNotes;
	
	/**
	 * Row icon for priorities 0 to 3, indexed by the task's priority.
	 */
	private int[] _priorities = {
			R.drawable.priority_low,
			R.drawable.priority_normal,
			R.drawable.priority_high,
			R.drawable.priority_top
	};
	
	/**
	 * Loads the list immediately, so the adapter is ready for getCount and getView once
	 * constructed.
	 */
	public TaskAdapter(Activity context, int method, int param) {
		_context = context;
		_method = method;
		_delMode = false;
		_param = param;
		_filter = null;
		fonts = new Fonts(context);
		fetchTasks();
	}
	
	/**
	 * The search text is lowercased once here, and retrieveSearch compares it with lowercased
	 * subjects, notes and names.
	 */
	public TaskAdapter(Activity context, String search) {
		_context = context;
		_method = BYSEARCH;
		_delMode = false;
		_param = -1;
		_filter = null;
		_search = search.toLowerCase();
		fonts = new Fonts(context);
		fetchTasks();
		
	}
	
	/**
	 * Reads the same keys and defaults (0, 1, 2) that fetchTasks uses, so a settings screen sees
	 * the order actually applied.
	 */
	public int getFirstSort(Preferences prefs) {
		return prefs.get(String.format("SortFirst_%d", getSortView()), 0);
	}
	
	public int getSecondSort(Preferences prefs) {
		return prefs.get(String.format("SortSecond_%d", getSortView()), 1);
	}
	
	public int getThirdSort(Preferences prefs) {
		return prefs.get(String.format("SortThird_%d", getSortView()), 2);
	}
	
	/**
	 * Defaults to true, matching fetchTasks; custom sort still overrides it there.
	 */
	public boolean getGroups(Preferences prefs) {
		return prefs.get(String.format("SortGroup_%d", getSortView()), true);
	}
	
	public boolean getCustomSort(Preferences prefs) {
		return prefs.get(String.format("SortCustom_%d", getSortView()), false);
	}
	
	/**
	 * Returns the view code for storing the sorting preferences.
	 */
	public int getSortView() {
		// Context, project and tag folders with a parameter get their own key: BYPROJECT (3) with
		// project 42 gives 30042, while BYTODAY gives 1 and a context folder with parameter -1
		// gives 2.
		return ((_method != BYCONTEXT && _method != BYPROJECT && _method != BYTAG) || _param < 0) ? _method : _method * 10000 + _param;
	}
	
	public void setFilter(Filter filter) {
		// Reloads at once; null removes filtering, since filterTasks then copies every task.
		_filter = filter;
		refresh();
	}
	
	@Override
	public Filter getFilter() {
		return _filter;
	}
	
	public int getMethod() {
		return _method;
	}
	
	public int getParam() {
		return _param;
	}
	
	/**
	 * Recollects all the data. Normally called after some update is made.
	 */
	@Override
	public void refresh() {
		// fetchTasks builds new lists, so old selection indexes no longer match the rows; in edit
		// mode the flags are reset to the new length.
		fetchTasks();
		if (_delMode) {
			int length = _projects.size() + _tasks.size();
			_toDelete = new boolean[length];
			for (int i = 0; i < length; i++) _toDelete[i] = false;
		}

		notifyDataSetChanged();
	}
	
	/**
	 * Selected projects get today as due date; selected tasks get today as both start and due
	 * date.
	 */
	public void markToday() {
		int length = _toDelete.length;
		Date today = DateTime.Today().decode();
		Database db = new Database(_context);
		boolean doRefresh = false;
		for (int i = 0; i < length; i++) {
			if (_toDelete[i]) {
				doRefresh = true;
				// Positions below the project count are projects, the rest map to task index i
				// minus the project count.
				if (i < _projects.size()) {
					Project project = _projects.get(i);
					project.setDue(today);
					db.saveProject(project);
				} else {				
					Task task = _tasks.get(i - _projects.size());
					task.setStart(today);
					task.setDue(today);
					db.saveTask(task);
				}
				// Each applied flag is cleared, and toggleEdit runs whether or not anything was
				// selected.
				_toDelete[i] = false;
			}
		}
		db.close();
		if (doRefresh) {
			refresh();
			Widget.updateAllWidgets(_context, true);
			((DueToday)_context).updateFolders();
		}
		((DueToday)_context).toggleEdit();
	}
	
	/**
	 * Tasks and empty projects are deleted at once; a project whose getProjectCount is above zero
	 * is only deleted if the user confirms its own dialog.
	 */
	public void markDelete() {
		int length = _toDelete.length;
		Project project;
		Task task;
		Database db = new Database(_context);
		boolean doRefresh = false;
		for (int i = 0; i < length; i++) {
			if (_toDelete[i]) {
				if (i < _projects.size()) {
					project = _projects.get(i);
					boolean delete = true;
					if (db.getProjectCount(project.getId()) > 0) {
						AlertDialog.Builder bld = new AlertDialog.Builder(_context);
						delete = false;
						_project = project;
						// Copied into a final local because _project is overwritten on each loop
						// pass; with two non-empty projects selected, each dialog still deletes
						// its own project.
						final int projectId = project.getId();
						bld.setMessage(String.format(_context.getString(R.string.DelProjectPrompt), project.getName()));
						bld.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								Database db = new Database(_context);
								db.deleteProject(projectId, false);
								db.close();
								Widget.updateAllWidgets(_context, true);
								refresh();
							}
						});
						bld.setNegativeButton(R.string.no, null);
						AlertDialog dlg = bld.create();
						dlg.show();
					}
					
					if (delete) {
						db.deleteProject(project.getId(), false);
						doRefresh = true;
					}				
				} else {
					task = _tasks.get(i - _projects.size());
					db.deleteTask(task.getId(), false);
					doRefresh = true;
				}
			}
		}
		db.close();
		if (doRefresh) {
			refresh();
			Widget.updateAllWidgets(_context, true);
			((DueToday)_context).updateFolders();
		}
		((DueToday)_context).toggleEdit();
	}
	
	/**
	 * Flips the star of each selected task, so a starred and an unstarred selection swap states;
	 * selected projects are skipped by the i >= pSize test.
	 */
	public void markStars() {
		int length = _toDelete.length;
		int pSize = _projects.size();
		boolean doRefresh = false;
		Task t;
		Database db = new Database(_context);
		for (int i = 0; i < length; i++) {
			if (_toDelete[i] && (i >= pSize)) {
				t = _tasks.get(i - pSize);
				doRefresh = true;
				t.setStar(!t.getStar());
				db.saveTask(t);
			}
		}
		db.close();
		if (doRefresh) {
			if (doRefresh) {
				refresh();
				Widget.updateAllWidgets(_context, true);
				((DueToday)_context).updateFolders();
			}
		}
		((DueToday)_context).toggleEdit();
	}
	
	/**
	 * The picked row decides the move: a project moves the selection under that project, a context
	 * assigns that context, and anything else is a folder whose id comes from getItemId and goes
	 * to markView.
	 */
	public void markMove() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setTitle(R.string.Move);
		final MoveAdapter adapter = new MoveAdapter(_context, _selProjectCount == 0);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	Object obj = adapter.getItem(which);
		    	if (obj instanceof Project) {
		    		markProject(((Project)obj).getId());
		    	} else if (obj instanceof com.meldeno.DueToday.Context) {
		    		// Context here is the app's own Context class in this package, not Android's,
		    		// since android.content.Context is not imported.
		    		markContext(((Context)obj).getId());
		    	} else {
		    		int folder = (int)adapter.getItemId(which);
		    		markView(folder);
		    	}
		    	((DueToday)_context).toggleEdit();
		    }
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Selected projects get p as their parent and selected tasks get p as their project; flags are
	 * not cleared here because refresh reallocates them.
	 */
	private void markProject(int p) {
		Task task;
		Project project;
		boolean doRefresh = false;
		int length = _toDelete.length;
		Database db = new Database(_context);
		for (int i = 0; i < length; i++) {
			if (_toDelete[i]) {
				doRefresh = true;
				if (i < _projects.size()) {
					project = _projects.get(i);
					project.setParent(p);
					db.saveProject(project);
				} else {				
					task = _tasks.get( i - _projects.size());
					task.setProject(p);
					db.saveTask(task);
				}
			}
		}
		db.close();
		if (doRefresh) {
			refresh();
			Widget.updateAllWidgets(_context, true);
			((DueToday)_context).updateFolders();
		}
	}
	
	/**
	 * Same walk as markProject, assigning context cxt to every selected project and task.
	 */
	private void markContext(int cxt) {
		Task task;
		Project project;
		boolean doRefresh = false;
		int length = _toDelete.length;
		Database db = new Database(_context);
		for (int i = 0; i < length; i++) {
			if (_toDelete[i]) {
				doRefresh = true;
				if (i < _projects.size()) {
					project = _projects.get(i);
					project.setContext(cxt);
					db.saveProject(project);
				} else {				
					task = _tasks.get( i - _projects.size());
					task.setContext(cxt);
					db.saveTask(task);
				}
			}
		}
		db.close();
		if (doRefresh) {
			refresh();
			Widget.updateAllWidgets(_context, true);
			((DueToday)_context).updateFolders();
		}
	}
	
	/**
	 * Applies a folder to selected tasks by changing their fields; the existing case comments give
	 * the folder for each value, and any other value only resaves the task.
	 */
	private void markView(int view) {
		Task task;
		boolean doRefresh = false;
		int length = _toDelete.length;
		Database db = new Database(_context);
		
		// A date folder first asks for a date and returns without touching any task, so the
		// selection is still set when markFuture later applies the chosen date.
		if (view == 2) {
			// Ask for a date first
			Intent intent = new Intent(_context, CalendarPicker.class);
			_context.startActivityForResult(intent, 300);
			return;
		}
		
		for (int i = 0; i < length; i++) {
			if (_toDelete[i]) {
				doRefresh = true;
				task = _tasks.get( i - _projects.size());
				switch (view) {
				case 0: // back to the inbox
					task.setProject(-1);
					task.setContext(-1);
					task.setStart(null);
					task.setDue(null);
					task.setToday(false);
					task.setStatus(0);
					break;
				case 1: // next action
					task.setStatus(1);
					break;
				case 3: // someday
					task.setStatus(8);
					task.setToday(false);
					task.setStart(null);
					task.setDue(null);
					break;
				case 5: // waiting
					task.setStatus(5);
					break;
				case 4: // starred
					task.setStar(true);
					break;
				}
				db.saveTask(task);			
			}
		}
		db.close();
		if (doRefresh) {
			refresh();
			Widget.updateAllWidgets(_context, true);
			((DueToday)_context).updateFolders();
		}
	}
	
	/**
	 * Gives every selected task dt as both start and due date.
	 */
	public void markFuture(Date dt) {
		Task task;
		boolean doRefresh = false;
		int length = _toDelete.length;
		Database db = new Database(_context);
		for (int i = 0; i < length; i++) {
			if (_toDelete[i]) {
				doRefresh = true;
				task = _tasks.get( i - _projects.size());
				task.setStart(dt);
				task.setDue(dt);
				db.saveTask(task);
			}
		}
		db.close();
		if (doRefresh) {
			refresh();
			Widget.updateAllWidgets(_context, true);
			((DueToday)_context).updateFolders();
		}
	}
	
	/**
	 * Switches between normal and edit mode, flipping each visible row between its two flipper
	 * children and returning the new mode.
	 */
	@Override
	public boolean toggleEditMode(ListView list) {
		View view;
		Wrapper wrapper;
		Animation nextIn = null;
		Animation nextOut = null;
		
		int pSize = _projects.size();
		int length = pSize + _tasks.size();
		Database db = new Database(_context);
		
		// Slide animations are loaded only when the platform level parsed from Build.VERSION.SDK
		// is above 3; otherwise both stay null and the flip has no animation.
		if (Integer.parseInt(Build.VERSION.SDK) > 3) {
			nextIn = AnimationUtils.loadAnimation(_context,
					!_delMode ? R.anim.prevview_in : R.anim.nextview_in);
			nextOut = AnimationUtils.loadAnimation(_context,
					!_delMode ? R.anim.prevview_out : R.anim.nextview_out);
		}
		  
		_delMode = !_delMode;
		// getChildAt returns only rows currently on screen and null beyond them; rows bound later
		// are flipped into the right state by getView.
		for (int i = 0; i < length; i++) {
			view = list.getChildAt(i);
			if (view != null) {
				wrapper = (Wrapper) view.getTag();
				if (_delMode) {
					wrapper.getDelete().setImageResource(NO_DELETE);					
				}

				wrapper.getFlipper().setOutAnimation(nextOut);
				wrapper.getFlipper().setInAnimation(nextIn);
				wrapper.getFlipper().showNext();

				wrapper.getReorder().setVisibility((_delMode && _custSort) ? View.VISIBLE : View.GONE);
			}
		}
		
		if (_delMode) {
			// Entering edit mode starts with nothing selected.
			_toDelete = new boolean[length];
			for (int i = 0; i < length; i++) _toDelete[i] = false;
			_selCount = 0;
			_selProjectCount = 0;
		} else {
			// Leaving edit mode with custom sort stores the current order: tasks with ids 7, 3, 9
			// are saved as order 0, 1, 2 under the getSortView key, which fetchTasks loads back
			// through loadSortOrder.
			if (_custSort) {
				ArrayList<Task.Sort> order = new ArrayList<Task.Sort>();
				Task.Sort s;
				int i = 0;
				for (Task t : _tasks) {
					s = new Task.Sort();
					s.id = t.getId();
					s.order = i++;
					order.add(s);
				}
				db.saveSortOrder(getSortView(), order);
			}
		}
		db.close();
		return _delMode;
	}
	
	/**
	 * Every incomplete, undeleted task; no subtasks are collected here.
	 */
	public static ArrayList<Task> retrieveAllTasks(Database db) {
		String query = "(`complete`=0) AND (`deleted`=0)";
		return db.fetchTasks(query);
	}
	
	/**
	 * Inbox tasks have no project, context, today flag or due date, are top-level, and have status
	 * 0, 2, 3 or 10; their subtasks are then appended by collectSubtasks.
	 */
	public static ArrayList<Task> retrieveInboxTasks(Database db) {
		String query = "(`project`=-1) AND (`context`=-1) AND (`today`=0) AND (`complete`=0) " +
			"AND (`deleted`=0) AND (`due`=0) AND (`parent`=-1) and ((`status`=0) or (`status`=3) " +
			"or (`status`=10) or (`status`=2))";
		ArrayList<Task> tasks = db.fetchTasks(query);
		collectSubtasks(db, tasks);
		return tasks;
	}
	
	/**
	 * findTodayOverdue fills the id list, and each task is then fetched one at a time.
	 */
	private ArrayList<Task> retrieveOverdue(Database db) {
		ArrayList<Integer> items = new ArrayList<Integer>();
		ArrayList<Task> result = new ArrayList<Task>();
		db.findTodayOverdue(items, -1);
		int count = items.size();
		for (int i = 0; i < count; i++) {
			result.add(db.fetchTask(items.get(i)));
		}
		
		collectSubtasks(db, result);
		
		return result;
	}
	
	/**
	 * Ids from getTodayGoodCount and from findTodayOverdue go into one list before each task is
	 * fetched; no subtasks are collected.
	 */
	public static ArrayList<Task> retrieveTodayTasks(Database db) {
		ArrayList<Task> result = new ArrayList<Task>();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		db.getTodayGoodCount(ids);
		db.findTodayOverdue(ids, -1);
		int size = ids.size();
		for (int i = 0; i < size; i++) {
			result.add(db.fetchTask(ids.get(i)));
		}
		return result;
	}
	
	/**
	 * Status 1 is the next-action status, as the cases in markView show.
	 */
	public static ArrayList<Task> retrieveNextStatus(Database db) {
		String query = String.format("(`%s`=%d) and (`%s`=0) and (`%s`=0)", 
				"status", 1, "complete", "deleted");
		return db.fetchTasks(query);
	}
	
	public static ArrayList<Task> retrieveContextTasks(Database db, int context) {
		String query = "(`context`=" + Integer.toString(context) + ") AND (`complete`=0) AND (`deleted`=0)";
		ArrayList<Task> tasks = db.fetchTasks(query);
		collectSubtasks(db, tasks);
		return tasks;
	}
	
	/**
	 * Filters all incomplete tasks in memory, keeping those whose person list holds the given id.
	 */
	public static ArrayList<Task> retrievePerson(Database db, int person) {
		ArrayList<Task> temp = retrieveAllTasks(db);
		Task task;
		ArrayList<Task> result = new ArrayList<Task>();
		int size = temp.size();
		for (int j = 0; j < size; j++) {
			task = temp.get(j);
			if (task.getPerson().contains(person)) {
				result.add(task);
			}			
		}
		collectSubtasks(db, result);
		return result;
	}
	
	/**
	 * Same in-memory filter as retrievePerson, on the task's tag id list.
	 */
	public static ArrayList<Task> retrieveTag(Database db, int tag) {
		ArrayList<Task> temp = retrieveAllTasks(db);
		Task task;
		ArrayList<Task> result = new ArrayList<Task>();
		int size = temp.size();
		for (int j = 0; j < size; j++) {
			task = temp.get(j);
			if (task.getTags().contains(tag)) {
				result.add(task);
			}			
		}
		collectSubtasks(db, result);
		return result;
	}
	
	/**
	 * Builds the Next folder as a union: Inbox tasks when NextShowInbox is on, Today tasks when
	 * NextShowToday is on (the default), tasks with next status, then up to NextProjectTasks top
	 * tasks per project; result.contains drops repeats as far as Task's equality decides.
	 */
	public static ArrayList<Task> retrieveNextTasks(Database db, boolean sortTop){
		// Take the status == NEXT
		// Add the selected number of top project tasks for each project
		ArrayList<Task> result = new ArrayList<Task>();
		ArrayList<Integer> projects = new ArrayList<Integer>();
		
		// Get the settings
		Preferences prefs = Preferences.getPreferences(db.getDBContext());
		int projectCount;
		try {
			// The setting is stored as a string; a value that does not parse is replaced by "0"
			// and written back, which also turns the project step off.
			projectCount = Integer.parseInt(prefs.get("NextProjectTasks", "0"));
		} catch (Exception e) {
			projectCount = Integer.parseInt("0");
			prefs.put("NextProjectTasks", "0");
			prefs.commit();
		} 
		
		// Check if Inbox needs to be added
		if (prefs.get("NextShowInbox", false)) {
			ArrayList<Task> temp = retrieveInboxTasks(db);
			result.addAll(temp);
		}
		
		// Check if Today needs to be added
		if (prefs.get("NextShowToday", true)) {
			ArrayList<Task> temp = retrieveTodayTasks(db);
			result.addAll(temp);
		}
		
		// Add all the tasks w/ the status == Next
		ArrayList<Task> temp = retrieveNextStatus(db);
		for (Task t:temp) {
			if (!result.contains(t)) result.add(t);
		}
		
		// Add the top tasks in all projects
		if (projectCount > 0) {
			Integer project;
			// Seeds the walk with the top-level project ids read from the cursor.
			Cursor c = db.fetchProjectCursor(-1);
			if (c != null) {
				c.moveToFirst();
				do {
					Integer id = c.getInt (c.getColumnIndexOrThrow("id"));
					projects.add(id);
				} while (c.moveToNext());
				c.close();
			}
			// projects.size() is read again on each pass, and the sub-project ids appended below
			// are visited too, so the loop covers the whole project tree level by level.
			for (int index = 0; index < projects.size(); index ++) {
				project = projects.get(index);
				ArrayList<Task> projectTasks = retrieveProjectTasks(db, project, false);
				// Sort the tasks
				Task.today = DateTime.Today().decode().getTime();
				Task.SortDB = db;
				Task.SortFirst = 0;
				Task.SortSecond = 1;
				Task.SortThird = 2;
				Task.SortFloatTop = sortTop;
				Task.SortList = projectTasks;
				Collections.sort(projectTasks);
				// Only tasks newly added are counted: with NextProjectTasks 2 and a project whose
				// first sorted task is already listed, the next two are taken.
				int count = 0;
				for (Task t:projectTasks) {
					if (!result.contains(t)) {
						result.add(t);
						count++;
					}
					if (count >= projectCount) break;
				}
				// Now add the sub-projects to the list
				ArrayList<Project> p = db.fetchProjects(project.intValue());
				for (Project pr:p) {
					projects.add(pr.getId());
				}
				
			}
		}

		collectSubtasks(db, result);
		return result;
	}
	
	/**
	 * Future tasks start after the current moment, or have no start and a due date of tomorrow or
	 * later; today's value cast to int plus 1 gives tomorrow's day value.
	 */
	public static ArrayList<Task> retrieveFutureTasks(Database db) {
		double dt = DateTime.Now().getValue();
		String now = Double.toString(dt);
		String today = Integer.toString((int)DateTime.Today().getValue() + 1);
		String query = String.format("((`%s`>%s) or ((`%s`=0) and (`%s`>=%s))) and (`%s`=0) and (`%s`=0)",
				"start", now, "start", "due", today, 
				"complete", "deleted"); 
		ArrayList<Task> tasks = db.fetchTasksByOrder(query, "start");
		collectSubtasks(db, tasks);
		return tasks;
	}

	/**
	 * Someday tasks have a status from 6 to 8, the range taskView marks with the someday icon.
	 */
	public static ArrayList<Task> retrieveSomeday(Database db) {
		String query = String.format("(`%s`>=%d) and (`%s`<=%d) and (`%s`=0) and (`%s`=0)",
				"status", 6, "status", 8, 
				"complete", "deleted");
		ArrayList<Task> tasks = db.fetchTasks(query);
		collectSubtasks(db, tasks);
		return tasks;
	}
	
	/**
	 * Status 5 is the waiting status, as markView shows; status 4 is included as well.
	 */
	public static ArrayList<Task> retrieveWaiting(Database db) {
		String query = String.format("((`%s`=%d) or (`%s`=%d)) and (`%s`=0) and (`%s`=0)",
				"status", 4, "status", 5, 
				"complete", "deleted");
		ArrayList<Task> tasks = db.fetchTasks(query);
		collectSubtasks(db, tasks);
		return tasks;
	}
	
	/**
	 * Hot list settings: the due window in days (default 14), the minimum priority (default 3),
	 * and whether starred and next-status tasks are added.
	 */
	public static ArrayList<Task> retrieveHotlist(Preferences prefs, Database db) {
		long due = prefs.get("SyncHotListDue", 14L);
		long priority = prefs.get("SyncHotListPriority", 3L);
		boolean star = prefs.get("SyncHotListStar", false);
		boolean next = prefs.get("SyncHotListNext", false);
		
		DateTime dueDate = DateTime.Today();
		dueDate.setValue(dueDate.getValue() + due);
		
		String query = "(`complete`=0) and (`deleted`=0) and (";
		query += "(`priority`>=" + Long.toString(priority) + ") or ";
		// With today's value D and the window of 14 days, tasks due in (0, D+14] match; a window
		// of 1 uses a strict bound, keeping due values below D+1.
		if (due > 1L) {
			query += "((`due`>0) and (`due`<=" + Double.toString(dueDate.getValue()) + "))";
		} else {
			query += "((`due`>0) and (`due`<" + Double.toString(dueDate.getValue()) + "))";
		}
		if (star) {
			query += " or (`star`=1)";
		}
		if (next) {
			query += " or (`status`=" + Integer.toString(1) + ")";
		}
		// Whatever matched, a task is only listed if its start is before tomorrow's day value.
		query += ") and (`start`<" + Integer.toString((int)(DateTime.Today().getValue() + 1)) + ")";
		
		ArrayList<Task> tasks = db.fetchTasks(query);
		collectSubtasks(db, tasks);
		return tasks;
	}

	
	/**
	 * Project -1 gives an empty list without a query; completed set to true keeps finished tasks
	 * in the project list.
	 */
	public static ArrayList<Task> retrieveProjectTasks(Database db, int project, boolean completed) {
		String query = null;
		
		if (project != -1 ){
			query = String.format("(`%s`=%d) AND (`%s`=0)", "project", project, "deleted");
			if (!completed) query += String.format(" AND (`%s`=0)", "complete");
			ArrayList<Task> list = db.fetchTasks(query);
			collectSubtasks(db, list);
			return list;
		} else {
			return new ArrayList<Task>(); 
		}
	}
	
	/**
	 * Delegates to the Database, which extends the given list in place.
	 */
	public static void collectSubtasks(Database db, ArrayList<Task> tasks) {
		db.addSubtasks(tasks);		
	}

	/**
	 * Finished, undeleted tasks; subtasks are not collected for this folder.
	 */
	private ArrayList<Task> retrieveCompleted(Database db) {
		String query = "(`complete`=1) AND (`deleted`=0)";
		return db.fetchTasks(query);
	}
	
	/**
	 * Appends into _tasks, which fetchTasks resets just before; with a filter set only tasks
	 * passing Filter.test are kept.
	 */
	private void filterTasks(ArrayList<Task> tasks) {
		Task task;
		if (_filter == null) {
			_tasks.addAll(tasks);
		} else {
			for (int i = 0; i < tasks.size(); i++) {
				task = tasks.get(i);
				if (_filter.test(_context, task)) {
					_tasks.add(task);
				}
			}
		}	
	}
	
	/**
	 * Incomplete, undeleted tasks with the star set, plus their subtasks.
	 */
	public static ArrayList<Task> retrieveStarred(Database db) {
		String query = "(`complete`=0) AND (`deleted`=0) AND (`star`=1)";
		ArrayList<Task> tasks = db.fetchTasks(query);
		collectSubtasks(db, tasks);
		return tasks;
	}
	
	/**
	 * param is a day value; tasks whose start or due falls in [param, param+1), or whose due
	 * equals param exactly, are listed.
	 */
	public static ArrayList<Task> retrieveDated(Database db, int param) {
		DateTime date = new DateTime(param);
		boolean today = ((int)date.getValue() == (int)DateTime.Today().getValue());
		ArrayList<Task> tasks = new ArrayList<Task>();
		ArrayList<Task> temp;
		String query;
		int nextDate = param + 1;
		// For today, tasks flagged today come first, and the lower bound moves up to the present:
		// with param 100 and now 100.75 only start or due values in [100.75, 101) match the range
		// tests.
		if (today) {
			// First look for elements marked today
			double time = DateTime.Now().getValue();
			time -= (int)time;
			date.setValue(date.getValue() + time);
			query = String.format("(`%s`=1) and (`%s`=0) and (`%s`=0)", "today", "complete", "deleted");
			temp = db.fetchTasks(query);
			tasks.addAll(temp);
		}
		// Query for tasks with that day on the start date or due date
		query = String.format(
				"(("+
				"(`%s`>=%s) and (`%s`<%d)" +
				") or (" +
				"(`%s`>=%s) and (`%s`<%d)" +
				") or (`%s`=%d))" +
				" and (`%s`=0) and (`%s`=0)", 
				"start", date.toSQLString(),
				"start", nextDate,
				"due", date.toSQLString(), "due", nextDate,
				"due", (int)date.getValue(),
				"complete", "deleted");
		temp = db.fetchTasks(query);
		tasks.addAll(temp);
		collectSubtasks(db, tasks);		
		return tasks;
	}
	
	/**
	 * Scans every undeleted task, completed ones included, and keeps it on the first match in
	 * subject or notes, then context name, then project name, then any tag name; each task is
	 * added once.
	 */
	public static ArrayList<Task> retrieveSearch(String search, Database db) {
		ArrayList<Task> temp = db.fetchTasks(String.format("(`%s`=0)", "deleted"));
		ArrayList<Task> result = new ArrayList<Task>();
		Task task;
		int i, j, tCount;
		boolean inNote;
		Tag tag;
		Project prj;
		com.meldeno.DueToday.Context cxt;
		
		int size = temp.size();
		for (i = 0; i < size; i++) {
			task = temp.get(i);
			if (task.getSubject().toLowerCase().contains(search) ||
					task.getNotes().toLowerCase().contains(search)) {
				result.add(task);
							
			} else {
				cxt = db.fetchContext(task.getContext());
				if (cxt != null && cxt.getName().toLowerCase().contains(search)) {
					result.add(task);
				} else {
					prj = db.fetchProject(task.getProject());
					if (prj != null && prj.getName().toLowerCase().contains(search)) {
						result.add(task);
					} else {
						inNote = false;
						tCount = task.getTags().size(); 
						// The loop ends at the first matching tag.
						for (j = 0; j < tCount && !inNote; j++) {
							tag = db.fetchTag(task.getTags().get(j));
							inNote |= (tag != null && tag.getName().toLowerCase().contains(search));
						}
						
						if (inNote) result.add(task);
					}
				}
			}
		}
		collectSubtasks(db, result);
		return result;
	}
	
	/**
	 * Rebuilds every list and derived array; the order matters because the sort needs the static
	 * Task fields, and updateStrings builds headers from _dueInfo, so updateDueInfo must run
	 * first.
	 */
	private void fetchTasks() {
		Database db = new Database(_context);
		ArrayList<Task> temp = null;
		Preferences prefs = Preferences.getPreferences(_context);
		boolean sortTop = prefs.get("sortFloatingTop", false);
		boolean completed = prefs.get("showCompleted", false);
		
		if (prefs.get(CHECKS_LEFT, true)) {
			_view = R.layout.task_item;
		} else {
			_view = R.layout.task_item_right;
		}
		
		// Stars are hidden in the lite edition, as DueToday.isLite reports.
		_stars = !DueToday.isLite(_context);
		_priority = !prefs.get("hidePriority", false);
		
		showNotes = prefs.get("ShowNotes", false);
		
		// Fresh lists replace the old ones, so filterTasks starts from empty.
		_tasks = new ArrayList<Task>();
		_projects = new ArrayList<Project>();
		switch (_method) {
		case BYINBOX:				
			temp = retrieveInboxTasks(db);
			break;
		case BYTODAY:
			temp = retrieveTodayTasks(db);
			break;
		case BYCONTEXT:
			temp = retrieveContextTasks(db, _param);
			break;
		case BYPROJECT:
			temp = retrieveProjectTasks(db, _param, completed);
			break;
		case BYNEXT:
			temp = retrieveNextTasks(db, sortTop);
			break;
		case BYFUTURE:
			temp = retrieveFutureTasks(db);
			break;
		case BYCOMPLETED:
			temp = retrieveCompleted(db);
			break;
		case BYALL:
			temp = retrieveAllTasks(db);
			break;
		case BYSTARRED:
			temp = retrieveStarred(db);
			break;
		case BYDATE:
			temp = retrieveDated(db, _param);
			break;
		case BYSOMEDAY:
			temp = retrieveSomeday(db);
			break;
		case BYWAITING:
			temp = retrieveWaiting(db);
			break;
		case BYPERSON:
			temp = retrievePerson(db, _param);
			break;
		case BYTAG:
			temp = retrieveTag(db, _param);
			break;
		case BYSEARCH:
			temp = retrieveSearch(_search, db);
			break;
		case BYOVERDUE:
			temp = retrieveOverdue(db);
			break;
		case BYHOTLIST:
			temp = retrieveHotlist(prefs, db);
			break;
		}
		filterTasks(temp);
		// Only the project folder (its child projects) and the Completed folder (finished
		// projects) list projects; every other folder has an empty project list.
		if (_method == BYPROJECT) {
			_projects = db.fetchProjects("(`deleted`=0) and (`complete`=0) and (`parent`=" +
					Integer.toString(_param) + ")");
		} else if (_method == BYCOMPLETED) {
			_projects = db.fetchProjects("(`deleted`=0) and (`complete`=1)");			
		}
		
		// The filter is applied to projects as well, by copying the list and re-adding those that
		// pass.
		if (_filter != null && _projects.size() > 0) {
			ArrayList<Project> projects = new ArrayList<Project>();
			projects.addAll(_projects);
			_projects.clear();
			for (Project p: projects) {
				if (_filter.test(_context, p)) {
					_projects.add(p);
				}
			}
		}
		
		// Task's sort fields are static and shared, so they are set here immediately before
		// Collections.sort, as retrieveNextTasks does for its own sort.
		Task.SortFirst = prefs.get(String.format("SortFirst_%d", getSortView()), 0);
		Task.SortSecond = prefs.get(String.format("SortSecond_%d", getSortView()), 1);
		Task.SortThird = prefs.get(String.format("SortThird_%d", getSortView()), 2);
		_custSort = prefs.get(String.format("SortCustom_%d", getSortView()), false);
		_groups = prefs.get(String.format("SortGroup_%d", getSortView()), true) && !_custSort;
		_groupBy = Task.SortFirst;
		Task.today = DateTime.Today().decode().getTime();
		Task.SortDB = db;
		Task.SortFloatTop = sortTop;
		Task.SortList = _tasks;
		if (_custSort) {
			// custom order
			Task.SortFirst = 1000;
			Task.SortOrder = db.loadSortOrder(getSortView());			
		}
		Collections.sort(_tasks);
		
		Collections.sort(_projects);
		updateDueInfo(db);
		updateCounts(db);
		updateStrings(db);
		db.close();
	}
	
	/**
	 * Caches projects by id for one updateDueInfo pass; id -1 means no project and gives null, and
	 * ids not found are not cached, so they are queried again each time.
	 */
	private Project fetchProject(int id, HashMap<Integer, Project> list, Database db) {
		Project p;
		
		if (id == -1) {
			p = null;
		} else {
			p = list.get(id);
			if (p == null) {
				p = db.fetchProject(id);
				if (p != null) list.put(id, p);
			}
		}
		
		return p;
	}
	
	/**
	 * Works out the label, overdue flag and today flag for every row, comparing day starts in
	 * milliseconds and inheriting an overdue date from parent projects or a parent task.
	 */
	private void updateDueInfo(Database db) {
		Date dt, st = null, altDue, dn;
		Task t;
		Project p;
		Project parent;
		boolean dueToday;
		int j;
		long now;
		int id;
		int pSize = _projects.size();
		int length = pSize + _tasks.size();
		Calendar c = Calendar.getInstance();
		DateFormat format;
		boolean showDue, showStart = false, showYear;
		
		// Reads the default SharedPreferences directly for the ShowDue, ShowStart and ShowYear
		// switches.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		showDue = prefs.getBoolean("ShowDue", false);
		showStart = prefs.getBoolean("ShowStart", false);
		showYear = prefs.getBoolean("ShowYear", false);
		// Years are shown in the Completed folder or when ShowYear is on; otherwise dates look
		// like "Mar 5".
		if (showYear || _method == BYCOMPLETED) {
			format = DateFormat.getDateInstance(DateFormat.SHORT);
		} else { 
			format = new SimpleDateFormat("MMM d");
		}
		
		HashMap<Integer, Project> projects = new HashMap<Integer, Project>();
		
		// Local midnight of today in milliseconds (the Date constructor takes year minus 1900); dn
		// keeps the present instant for tasks with a due time.
		Date d = new Date(c.get(Calendar.YEAR)-1900, c.get(Calendar.MONTH), c.get(Calendar.DATE));
		dn = new Date();
		now = d.getTime();
		_dueInfo = new DueInfo[length];
		for (int i = 0; i < length; i++) {
			_dueInfo[i] = new DueInfo();
			_dueInfo[i].today = false;
			_dueInfo[i].overdue = false;
			
			// In the Completed folder, task rows show their completion date and project rows stay
			// blank.
			if (_method == BYCOMPLETED) {
				_dueInfo[i].text = "";
				if (i >= pSize) {
					_dueInfo[i].text = format.format( _tasks.get(i - pSize).getCompletedOn());
				}
				continue;
			}

			dt = null;
			dueToday = false;
			p = null;
			
			// A project is overdue when its due day starts before today and due today when it
			// equals today's midnight.
			if (i < pSize) {
				p = _projects.get(i);
				if (p.getComplete()) {
					_dueInfo[i].text = "";
					continue;
				}
				dt = p.getDue();
				parent = fetchProject(p.getParent(), projects, db); 
				if (dt != null) {
					_dueInfo[i].overdue = dt.getTime() < now;
					dueToday = (dt.getTime() == now);
				}
			} else {				
				t = _tasks.get(i - pSize);
				if (t.getComplete()) {
					_dueInfo[i].text = "";
					continue;
				}
				dt = t.getDue();
				st = t.getStart();
				parent = fetchProject(t.getProject(), projects, db); 
				// A task counts as due today when flagged today or when its due date is before
				// today, so overdue tasks count too.
				dueToday = t.getToday();
				if (!dueToday && t.getDue() != null) {
					dueToday = t.getDue().getTime() < now;
				}
				if (dt != null) {
					// A past due day is overdue; a task due today at a set time is compared with
					// the present instant, so one due at 09:00 becomes overdue after 09:00.
					if (dt.getTime() < now) {
						_dueInfo[i].overdue = true; 
					} else if (t.getDueTime()) {
						_dueInfo[i].overdue = (dt.getTime() < dn.getTime());
					}
				}
			}
			
			// check the parent projects
			while (!_dueInfo[i].overdue && parent != null) {
				altDue = parent.getDue();
				if (altDue != null) {
					_dueInfo[i].overdue = altDue.getTime() < now;
					if (_dueInfo[i].overdue) {
						dt = altDue;
						st = null;
					}
				}
				parent = fetchProject(parent.getParent(), projects, db);
			}
			
			// A subtask inherits its parent task's due date when that date is overdue; only
			// earlier rows are searched for the parent.
			if (i > pSize && !_dueInfo[i].overdue && _tasks.get(i - pSize).getParent() != -1) {
				id = _tasks.get(i - pSize).getParent();
				altDue = null;
				for (j = 0; j < i - pSize; j++) {
					if (_tasks.get(j).getId() == id) {
						altDue = _tasks.get(j).getDue();
						break;
					}
				}

				if (altDue != null) {
					_dueInfo[i].overdue = altDue.getTime() < now;
					if (_dueInfo[i].overdue) {
						dt = altDue;
					}
				}
			}
			
			// With no date and nothing overdue, a label appears only for tasks due today outside
			// the Today folder, where it would add nothing.
			if (!_dueInfo[i].overdue && dt == null) {
				boolean show = _method != BYTODAY && dueToday;
				
				if (!show) {
					_dueInfo[i].text = "";
					_dueInfo[i].overdue = false;
				} else {
					if (!showDue) {
						_dueInfo[i].text = _context.getText(R.string.Today);
					} else {
						_dueInfo[i].text = "";
						if (showStart && st != null) {
							_dueInfo[i].text = format.format(st) + "-"; 
						}
						if (dt != null) {
							_dueInfo[i].text = _dueInfo[i].text + format.format(dt);
						}
					}
					_dueInfo[i].overdue = false;
					_dueInfo[i].today = true;
				}
			} else {
				// With ShowStart on, a task starting Mar 3 and due Mar 5 gets "Mar 3-Mar 5".
				String text;
				if (dt != null) {
					text = format.format(dt);
					if (showStart && st != null) {
						text =  format.format(st) + "-" + text; 
					}
				} else {
					text = _context.getString(R.string.Overdue);
				}
				
				// Check Today or Overdue 
				if (_dueInfo[i].overdue && !showDue) {
					_dueInfo[i].text = _context.getString(R.string.Overdue);
				} else {
					d = new Date(dt.getYear(), dt.getMonth(), dt.getDate());
					if (d.getTime() == now) {
						_dueInfo[i].today = true;
						if (!showDue) {
							_dueInfo[i].text = _context.getString(R.string.Today);							
						} else {
							_dueInfo[i].text = text;
						}
					} else {
						_dueInfo[i].text = text; 
					}
				}
			}
			
			// Show the plain date when neither overdue nor due today
			if (!_dueInfo[i].overdue && !_dueInfo[i].today && !showDue) {
				if (dt != null) {
					_dueInfo[i].text = format.format(dt);
				}
			}
		}
	}
	
	/**
	 * Two Database calls per project give the counter and overdue badges shown by projectView.
	 */
	private void updateCounts(Database db) {
		int i = 0;
		_counts = new int[_projects.size()];
		_overdue = new int[_projects.size()];
		for (Project project : _projects) {
			_counts[i] = db.getProjectCount(project.getId());
			_overdue[i++] = db.getProjectOverdueCount(project.getId());
		}
	}
	
	/**
	 * One index i runs over all rows, projects first, so a task's own arrays use i minus the
	 * project count; names are cached per id to avoid repeated queries.
	 */
	private void updateStrings(Database db) {
		int i;
		int pSize = _projects.size();
		Context ct;
		Project pj;
		i = 0;
		
		HashMap<Integer, String> cxts = new HashMap<Integer, String>();
		HashMap<Integer, String> prjs = new HashMap<Integer, String>();
		String name;
		
		// getCount sums both lists, so _contexts has one slot for every row.
		_contexts = new String[getCount()];
		_taskProjects = new String[_tasks.size()];
		_headers = new String[_tasks.size()];
		
		for (Project p : _projects) {
			name = cxts.get(p.getContext());
			
			if (name != null) {
				_contexts[i++] = name;
				continue;
			}
			
			ct = db.fetchContext(p.getContext());	
			_contexts[i++] = (ct != null) ? ct.getName() : null;
			if (ct != null) {
				cxts.put(ct.getId(), ct.getName());
			}
		}
		for (Task t : _tasks) {
			if (t.getContext() == -1) {
				_contexts[i] = null;
			} else {
				name = cxts.get(t.getContext());
				if (name != null) {
					if (name.length() > 0) {
						_contexts[i] = name;
					} else {
						_contexts[i] = null;
					}
				} else {
					ct = db.fetchContext(t.getContext());	
					_contexts[i] = (ct != null) ? ct.getName() : null;
					if (ct != null) {
						cxts.put(ct.getId(), ct.getName());
					}else {
						// A missing context is cached as an empty string, which the lookup above
						// turns back into null, so it is not queried again.
						cxts.put(t.getContext(), "");
					}
				}
			}
			
			if (t.getProject() == -1) {
				_taskProjects[i-pSize] = null;
			} else {
				name = prjs.get(t.getProject());
				
				if (name != null) {
					if (name.length() > 0) {
						_taskProjects[i-pSize] = name;
					} else {
						_taskProjects[i-pSize] = null;
					}
				} else {
					pj = db.fetchProject(t.getProject());
					_taskProjects[i-pSize] = (pj != null) ? pj.getName() : null;
					if (pj != null) {
						prjs.put(pj.getId(), pj.getName());
					} else {
						prjs.put(t.getProject(), "");
					}
				}
			}
			
			// Headers must be filled in row order, because getHeaderText reuses _headers[p-1] for
			// rows in the same group.
			_headers[i-pSize] = getHeaderText(i-pSize);
			i++;
		}
	}
	
	/**
	 * Gives the group label of task p for the first sort key; the existing case comments name each
	 * key, and headers that equal the previous one are hidden by taskView.
	 */
	private String getHeaderText(int p) {
		String s;
		boolean sameGroup;
		String[] strings;
		Task t = _tasks.get(p);
		
		switch (_groupBy) {
		case 6: // context
			if (p == 0 || _tasks.get(p-1).getContext() != t.getContext()) {
				if (_contexts[_projects.size() + p] == null) {
					s = _context.getString(R.string.None);
				} else {
					s = _contexts[_projects.size() + p]; 
				}
			} else {
				s = _headers[p - 1];
			}
			break;
		case 1: // due date
			// The due date label, already computed by updateDueInfo, doubles as the group name.
			s = _dueInfo[_projects.size() + p].text.toString();
			break;
		case 2: // title
			s = t.getSubject();
			break;
		case 0: // priority
			sameGroup = p != 0 && _tasks.get(p-1).getPriority() == t.getPriority(); 
			if (!sameGroup) {
				strings = _context.getResources().getStringArray(R.array.Priorities);
				
				// Priorities below 0 map to the first label and above 3 to the fourth; 2 maps to
				// the third.
				if (t.getPriority() < 0) {
					s = strings[0];
				} else if (t.getPriority() > 3) {
					s = strings[3];
				} else {
					s = strings[t.getPriority()];
				}
			} else {
				s = _headers[p-1];
			}
			break;
		case 7: // starred
			s = t.getStar() ? _context.getString(R.string.FolderStarred) : _context.getString(R.string.None);
			break;
		case 8: // complete
			s = (_method == BYCOMPLETED) ? _dueInfo[_projects.size() + p].text.toString() : 
				t.getComplete() ? _context.getString(R.string.Complete) : _context.getString(R.string.None);
			break;
		case 4: // start date
			if (t.getStart() == null) {
				s = _context.getString(R.string.None);
			} else {
				if (p != 0 && t.getStart() == _tasks.get(p-1).getStart()) {
					s = _headers[p-1];
				} else {
					// The start date header uses SimpleDateFormat's default pattern, which
					// includes the time.
					s = new SimpleDateFormat().format(t.getStart());
				}
			}
			break;
		case 3: // status
			sameGroup = p != 0 && t.getStatus() == _tasks.get(p-1).getStatus();
			if (!sameGroup) {
				strings = _context.getResources().getStringArray(R.array.Statuses);
				// Statuses outside 0 to 10 fall back to the first label.
				if (t.getStatus() < 0 || t.getStatus() > 10) {
					s = strings[0];
				} else {
					s = strings[t.getStatus()];
				}
			} else {
				s = _headers[p-1];
			}
			break;
		case 5: // project
			if (_taskProjects[p] == null) {
				s = _context.getString(R.string.None);
			} else {
				s = _taskProjects[p];
			}
			break;
		default:
			s = "";
		}
		return s;
	}

	@Override
	public int getCount() {
		return _projects.size() + _tasks.size();
	}

	@Override
	public Object getItem(int position) {
		return (position < _projects.size()) ? 
				_projects.get(position) : 
				_tasks.get(position - _projects.size());
	}
	
	public int getItemType(int position) {
		return (position < _projects.size()) ? TYPE_PROJECT : TYPE_TASK;
	}

	@Override
	public long getItemId(int position) {
		return (position < _projects.size()) ? 
				_projects.get(position).getId() : 
				_tasks.get(position - _projects.size()).getId();
	}
	
	/**
	 * position is a full list position, indexing _dueInfo; an empty label hides the view and
	 * clears its text.
	 */
	private void updateDueDate(int position, TextView due) {
		int length;
		length = _dueInfo[position].text.length();
		
		if (length == 0) {
			due.setVisibility(View.GONE);
			due.setText("");
		} else {
			due.setVisibility(View.VISIBLE);
			due.setText(_dueInfo[position].text);
			if (_dueInfo[position].overdue) {
				due.setTextAppearance(_context, R.style.Overdue);
			} else if (_dueInfo[position].today) {
				due.setTextAppearance(_context, R.style.DueToday);
			} else{
				due.setTextAppearance(_context, R.style.NormalDue);
			}					
		}
	}

	/**
	 * Binds a project row; the counter texts are set before updateComplete because it parses them.
	 */
	private void projectView(View view, Wrapper wrapper, int position) {
		Project project = _projects.get(position);
		wrapper.getPadding().setVisibility(View.GONE);
		
		wrapper.getComplete().setChecked(project.getComplete());
		wrapper.getSubject().setText(project.getName());
		wrapper.getOverdue().setText(Integer.toString(_overdue[position]));
		wrapper.getCount().setText(Integer.toString(_counts[position]));
		updateDueDate(position, wrapper.getDue());
		wrapper.updateComplete();
		
		// When both badges show, the paired backgrounds count2 and counter_overdue2 are used
		// instead of the single ones.
		if (_counts[position] != 0 && _overdue[position] != 0) {
			wrapper.getOverdue().setBackgroundResource(R.drawable.counter_overdue2);
			wrapper.getCount().setBackgroundResource(R.drawable.count2);
		} else {
			wrapper.getOverdue().setBackgroundResource(R.drawable.count_overdue);
			wrapper.getCount().setBackgroundResource(R.drawable.count);
		}
		
		wrapper.getCount().setVisibility(_counts[position] != 0 ? View.VISIBLE : View.GONE);
		wrapper.getOverdue().setVisibility(_overdue[position] != 0 ? View.VISIBLE : View.GONE);
		wrapper.getMore().setVisibility(View.VISIBLE);
	
		// Every icon that only tasks use is hidden, since the row may be a recycled task row.
		wrapper.getProject().setVisibility(View.GONE);
		wrapper.getRepeat().setVisibility(View.GONE);
		wrapper.getNotes().setVisibility(project.getNotes().length() == 0 ? View.GONE : View.VISIBLE);
		wrapper.getReminder().setVisibility(View.GONE);
		wrapper.getPriority().setVisibility(View.GONE);
		wrapper.getStar().setVisibility(View.GONE);
		wrapper.getCalendar().setVisibility(View.GONE);
		wrapper.getDelegate().setVisibility(View.GONE);
		wrapper.getSubtask().setVisibility(View.GONE);
		wrapper.getNotePreview().setVisibility(View.GONE);
		wrapper.getStatus().setVisibility(View.GONE);
		wrapper.getHeader().setVisibility(View.GONE);
		wrapper.getReorder().setVisibility(View.GONE);
		wrapper.getPStatus().setVisibility(View.VISIBLE);
		
		// status 0 is an active project, anything else is on hold
		if (project.getStatus() == 0) {
			wrapper.getPStatus().setImageResource(R.drawable.projects);
		} else {
			wrapper.getPStatus().setImageResource(R.drawable.projecthold);
		}
		
		if (project.getTags().size() > 0) {
			wrapper.getTag().setVisibility(View.VISIBLE);
		} else {
			wrapper.getTag().setVisibility(View.GONE);
		}
	}
	
	/**
	 * Binds a task row; position here is the task index, not the list position.
	 */
	private void taskView(View view, Wrapper wrapper, int position) {
		boolean hasParent = false;
		Task task = _tasks.get(position);
				
		// A subtask is indented only when its parent appears above it in a run of rows with the
		// same parent: with the parent id 5 at index 2 and subtasks at 3 and 4, index 4 steps to 3
		// and then finds 5 at 2.
		if (task.getParent() != -1) {
			int parent = task.getParent();
			for (int i = position - 1; i >= 0; i--) {
				if (_tasks.get(i).getId() == parent) {
					hasParent = true;
					break;
				}
				if (_tasks.get(i).getParent() != parent) {
					break;
				}
			}
		}

		wrapper.getPadding().setVisibility(hasParent ? View.VISIBLE : View.GONE);
		wrapper.getComplete().setChecked(task.getComplete());
		wrapper.getSubject().setText(task.getSubject());
		
		// Strike-through is set or cleared every time because rows are recycled; the Completed
		// folder leaves the paint flags alone.
		if (_method != BYCOMPLETED) {
			if (task.getComplete()) {
				wrapper.getSubject().setPaintFlags(wrapper.getSubject().getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				wrapper.getSubject().setPaintFlags(wrapper.getSubject().getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}
		
		if (_taskProjects[position] != null) {
			wrapper.getProject().setText(_taskProjects[position]);
			wrapper.getProject().setVisibility(View.VISIBLE);
		} else {
			wrapper.getProject().setVisibility(View.GONE);
		}
		
		updateDueDate(_projects.size() + position, wrapper.getDue());
		wrapper.updateComplete();
		
		// updateComplete may have shown the counters, so they are hidden again for task rows.
		wrapper.getMore().setVisibility(View.GONE);
		wrapper.getOverdue().setVisibility(View.GONE);
		wrapper.getCount().setVisibility(View.GONE);

		if (task.getRepeat().repeat) {
			wrapper.getRepeat().setVisibility(View.VISIBLE);
		} else {
			wrapper.getRepeat().setVisibility(View.GONE);
		}
		wrapper.getTag().setVisibility(task.getTags().size() > 0 ? View.VISIBLE : View.GONE);
		 // show the note icon, or the preview if enabled, when there is a note
		
		if (task.getNotes().length() > 0) {
			wrapper.getNotes().setVisibility(View.VISIBLE);
			if (showNotes) {
				wrapper.getNotePreview().setVisibility(View.VISIBLE);
				wrapper.getNotes().setVisibility(View.GONE);
				// A 50-character note shows its first 32 characters plus "...", 35 in all.
				if (task.getNotes().length() > MAX_NOTE_PREVIEW) {
					wrapper.getNotePreview().setText(task.getNotes().substring(0, MAX_NOTE_PREVIEW - 3) + "...");
				} else {
					wrapper.getNotePreview().setText(task.getNotes());
				}
			} else {
				wrapper.getNotePreview().setVisibility(View.GONE);
			}
		} else {
			wrapper.getNotes().setVisibility(View.GONE);
			wrapper.getNotePreview().setVisibility(View.GONE);
		}	
		wrapper.getReminder().setVisibility((task.getReminder() != null) ? View.VISIBLE : View.GONE);
		if (task.getPriority() < _priorities.length && task.getPriority() >= 0) {
			wrapper.getPriority().setImageResource(_priorities[task.getPriority()]);
		} else {
			wrapper.getPriority().setImageResource(-1);
		}
		wrapper.getPriority().setVisibility(_priority ? View.VISIBLE : View.GONE);
		
		wrapper.getStar().setVisibility(_stars && task.getStar() ? View.VISIBLE : View.GONE);
		wrapper.getCalendar().setVisibility((task.getCalendarId() > 0) ? View.VISIBLE : View.GONE);
		wrapper.getDelegate().setVisibility((task.getPerson().size() > 0) ? View.VISIBLE : View.GONE);
		wrapper.getSubtask().setVisibility(View.GONE);
						
		// Status 1 or 2 gets the next icon, 6 to 8 the someday icon, 5 the waiting icon, and any
		// other status no icon.
		if (task.getStatus() == 1 || task.getStatus() == 2) {
			wrapper.getStatus().setImageResource(R.drawable.status_next);
			wrapper.getStatus().setVisibility(View.VISIBLE);
		} else if (task.getStatus() >= 6 && task.getStatus() <= 8) {
			wrapper.getStatus().setImageResource(R.drawable.status_someday);
			wrapper.getStatus().setVisibility(View.VISIBLE);
		} else if (task.getStatus() == 5) {
			wrapper.getStatus().setImageResource(R.drawable.status_waiting);
			wrapper.getStatus().setVisibility(View.VISIBLE);
		} else {
			wrapper.getStatus().setVisibility(View.GONE);
		}
		
		if (_groups) {
			 // A header shows only where the text differs from the previous task's header; three
			 // tasks with priority labels High, High, Low show a header on the first and third.
			 boolean vis = !(position != 0 && _headers[position].compareTo(_headers[position-1]) == 0);
			 wrapper.getHeader().setText(_headers[position]);
			 wrapper.getHeader().setVisibility(vis ? View.VISIBLE : View.GONE);
		} else {
			wrapper.getHeader().setVisibility(View.GONE);
		}
		
		// The reorder handle shows only in edit mode with custom sort, matching toggleEditMode.
		wrapper.getReorder().setVisibility((_custSort && _delMode) ? View.VISIBLE : View.GONE);
		wrapper.getPStatus().setVisibility(View.GONE);
	}
 
	/**
	 * Inflates and sets up a row only when no recycled view is given; tags and contents are
	 * rebound on every call because a recycled row may show another position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		Wrapper wrapper;
		int pSize =  _projects.size();
		Integer p = position;
		
		if (convertView == null) {
			view = _context.getLayoutInflater().inflate(_view, null);
			wrapper = new Wrapper(view);
			view.setTag(wrapper);
		    
			// font slots: task name, context, due date, task project
			fonts.adjustSize(4, wrapper.getSubject());
			fonts.adjustSize(5, wrapper.getContext());
			fonts.adjustSize(6, wrapper.getDue());
			fonts.adjustSize(7, wrapper.getProject());
			
			fonts.adjustSize(1, wrapper.getCount());
			fonts.adjustSize(1, wrapper.getOverdue());
			
			wrapper.getComplete().setOnClickListener(onComplete);
			wrapper.getDelete().setOnClickListener(onDelete);
			wrapper.getMore().setOnClickListener(onMore);
		} else {
			view = convertView;
			wrapper = (Wrapper) view.getTag();
		}

		// Each clickable child carries the list position, which the click listeners read back.
		wrapper.getComplete().setTag(p);
		wrapper.getDelete().setTag(p);
		wrapper.getMore().setTag(p);
		
		// The delete icon's visibility tells which flipper child is showing; showNext flips the
		// row whenever that differs from the current mode.
		if (_delMode) {
			wrapper.getDelete().setImageResource(
					_toDelete[position] ? TO_DELETE : NO_DELETE);
			
			if (wrapper.getDelete().getVisibility() == View.GONE) {
				wrapper.getFlipper().showNext();
			}
		} else {
			if (wrapper.getDelete().getVisibility() == View.VISIBLE) {
				wrapper.getFlipper().showNext();
			}		
		}
		
		if (position < pSize) {
			projectView(view, wrapper, position);
		} else {
			taskView(view, wrapper, position - pSize);
		}
		
		if (_contexts[position] == null) {
			wrapper.getContext().setVisibility(View.GONE);
		} else {
			wrapper.getContext().setVisibility(View.VISIBLE);
			wrapper.getContext().setText(_contexts[position]);
		}
		
		// Set after the project or task binding, since updateComplete also sets a background; the
		// Completed folder always uses the theme background.
		if (_method != BYCOMPLETED && wrapper.getComplete().isChecked()) {
			view.setBackgroundResource(R.drawable.complete_selector);
		} else { 
			view.setBackgroundResource(Themes.getListItemSel(_context));
		}
		
	    wrapper.getSubject().setTextColor(Themes.getTextColor1(_context));
		return view;
	}
	
	/**
	 * Toggles completion of the clicked row, saves it, and cascades completion to subtasks.
	 */
	private OnClickListener onComplete = new OnClickListener() {

		public void onClick(View v) {
			int position = (Integer) v.getTag();
			// Climbs three parents from the checkbox to the row view, whose tag is the Wrapper.
			Wrapper wrapper = (Wrapper) ((View)((View)v.getParent()).getParent().getParent()).getTag();
			Task task;
			Project project;
			boolean doRefresh = false;
			
			if (position >= _projects.size()) {
				task = _tasks.get( position - _projects.size());
				task.setComplete(!task.getComplete());
				
				Database db = new Database(_context);
				// When handleRepeat returns true the list is refreshed instead of saving and
				// repainting this row.
				if (task.handleRepeat(true, db)) {
					doRefresh  = true;
				} else {
					db.saveTask(task);
					wrapper.updateComplete();
					if (!task.getComplete()) {
						updateDueDate(position, wrapper.getDue());
					}
				}
				db.checkLastObject(task.getProject(), null);
				
				// Complete all subtasks
				if (task.getComplete()) {
					// Completing a task also completes each of its subtasks, handling repeats for
					// each one.
					ArrayList<Task> subtasks = db.fetchTaskByParent(task.getId());
					int count = subtasks.size();
					wrapper.getSubject().setPaintFlags(wrapper.getSubject().getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					doRefresh = false;
					for (int i = 0; i < count; i++) {
						subtasks.get(i).setComplete(true);
						if (!subtasks.get(i).handleRepeat(true, db)) {
							db.saveTask(subtasks.get(i));
						} else {
							doRefresh = true;
						}
					}
				} else {
					wrapper.getSubject().setPaintFlags(wrapper.getSubject().getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				}
				db.close();
				if (doRefresh) refresh();
				Widget.updateAllWidgets(_context, true);
			} else {
				project = _projects.get(position);
				Database db = new Database(_context);
				// Uncompleting, or completing a project with no counted items, happens at once;
				// otherwise the user is asked first.
				if (project.getComplete() || db.getProjectCount(project.getId()) <= 0) {
					project.setComplete(!project.getComplete());
					db.saveProject(project);
					if (!project.getComplete()) {
						updateDueDate(position, wrapper.getDue());
					} else {
						db.checkLastObject(project.getParent(), null);
					}
					db.close();
					wrapper.updateComplete();
					Widget.updateAllWidgets(_context, true);
				} else {
					AlertDialog.Builder bld = new AlertDialog.Builder(_context);
					_project = project;
					bld.setMessage(R.string.CompleteProjectPrompt);
					bld.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							Database db = new Database(_context);
							_project.setComplete(true);
							db.saveProject(_project);
							if (_project.getComplete()) {
								db.completeProject(_project.getId());
								updateCounts(db);
								notifyDataSetChanged();
							}
							db.checkLastObject(_project.getParent(), null);
							db.close();
							Widget.updateAllWidgets(_context, true);
						}
					});
					bld.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						
						// Rebinds the rows so the checkbox, already checked by the click, again
						// shows the project as not complete.
						public void onClick(DialogInterface dialog, int which) {
							notifyDataSetInvalidated();
						}
					});
					db.close();
					AlertDialog dlg = bld.create();
					dlg.show();
				}
			}
		}		
	};	
	
	private OnClickListener onDelete = new OnClickListener() {
		public void onClick(View v) {
			// The flag is read before toggling, so the icon shows the new state: a selected row
			// gets NO_DELETE.
			Integer position = (Integer) v.getTag();
			View view = (View)v.getParent();
			view = (View)view.getParent();
			Wrapper wrapper = (Wrapper) ((View)view.getParent()).getTag();
			
			wrapper.getDelete().setImageResource(
					_toDelete[position] ? NO_DELETE : TO_DELETE);
			toggleSelectInternal(position);
		}
	};
	
	private OnClickListener onMore = new OnClickListener() {
		public void onClick(View v) {
			// Only project rows outside edit mode open ProjectEdit, passing the project id.
			if (!_delMode) {
				Integer position = (Integer) v.getTag();
				if (position < _projects.size()) {
					Project project = _projects.get(position);
					Intent i = new Intent(_context, ProjectEdit.class); 
					i.putExtra("id", project.getId());
					_context.startActivityForResult(i, 3);
				}
			}
		}
	};
	
	/**
	 * Also rebinds all rows so the selection icon follows the new flag.
	 */
	public void toggleSelect(int position) {
		toggleSelectInternal(position);
		notifyDataSetInvalidated();
	}
	
	private void toggleSelectInternal(int position) {
		_toDelete[position] = !_toDelete[position];
		if (_toDelete[position]) {
			_selCount++;
			if (position < _projects.size()) _selProjectCount++;
			// The edit panel shows with the first selection and hides when the last is cleared.
			if (_selCount == 1) {
				((DueToday)_context).showEditPanel(true);
			}
		} else {
			_selCount--;
			if (position < _projects.size()) _selProjectCount--;
			if (_selCount == 0) {
				((DueToday)_context).showEditPanel(false);
			}
		}
	}
	
	/**
	 * Fills extras for a new task so it lands in the current folder: the project folder passes the
	 * project, its context, its due time in milliseconds (0 if none) and its tags; the someday and
	 * waiting folders pass statuses 8 and 5.
	 */
	public void setDefaults(Intent i) {
		if (_method == BYCONTEXT) {
			i.putExtra("context", _param);
		} else if (_method == BYPROJECT) {
			Database db = new Database(_context);
			com.meldeno.DueToday.Project project = db.fetchProject(_param);
			i.putExtra("project", _param);
			i.putExtra("context", project.getContext());
			if (project.getDue() == null) {
				i.putExtra("due", 0);
			} else {
				i.putExtra("due", project.getDue().getTime());
			}
			i.putExtra("tags", project.getTagStr());
			db.close();
		} else if (_method == BYTODAY) {
			// The Today folder uses the present time as due time.
			i.putExtra("due", new Date().getTime());
		} else if (_method == BYSTARRED) {
			i.putExtra("star", true);
		} else if (_method == BYDATE) {
			DateTime date = new DateTime(_param);
			i.putExtra("start", date.decode().getTime());
			i.putExtra("due", date.decode().getTime());
		} else if (_method == BYSOMEDAY) {
			i.putExtra("status", 8);
		} else if (_method == BYWAITING) {
			i.putExtra("status", 5);
		} else if (_method == BYPERSON) {
			i.putExtra("status", 4);
			i.putExtra("person", Integer.toString(_param));
		} else if (_method == BYTAG) {
			i.putExtra("tags", Integer.toString(_param));
		} else if (_method == BYNEXT) {
			i.putExtra("status", 1);
		}
	}
	
	public void openItem(int position, OpenItem open) {
		if (!_delMode) {
			Project project;
			Task task;
			
			if (position < _projects.size()) {
				project = _projects.get(position);
				open.openProject(project.getId());
			} else {
				task = _tasks.get(position - _projects.size());
				open.openTask(task.getId());
			}
		}
	}
	
	public boolean isDelMode() {
		return _delMode;
	}
	
	/**
	 * Moves a task row from one list position to another, keeping subtasks beside their parent;
	 * list positions are turned into task indexes and clamped at 0.
	 */
	public void reorder(int from, int to) {
		boolean moveSubtasks;
		int count = _tasks.size();
		ArrayList<Task> st = new ArrayList<Task>();
		from -= _projects.size();
		to -= _projects.size();
		
		if (from < 0) from = 0;
		if (to < 0) to = 0;
		// The target moves down past subtask rows, so a drop lands before the next top-level task.
		while (to < count) {
			if (_tasks.get(to).getParent() == -1) break; 
			to++;
		}
		
		Task t = _tasks.get(from);
		
		// A subtask stays with its parent: moving up puts it right after the parent, moving down
		// puts it on the last row before the next top-level task.
		if (t.getParent() != -1) {
			if (to < from) {
				for (int k = from - 1; k >= 0; k--) {
					if (_tasks.get(k).getId() == t.getParent()) {
						to =  k + 1;
						break;
					}
				}
			} else {
				for (int k = from + 1; k < count; k++) {
					if (_tasks.get(k).getParent() == -1) {
						to = k - 1;
						break;
					}
				}
			}
		} else {
			moveSubtasks = false;
			if (from < count - 1) {
				moveSubtasks = _tasks.get(from + 1).getParent() == t.getId();				
			}
			
			// A parent carries its subtasks: with A, a1, a2, B, C and A moved to C's position, a1
			// and a2 are lifted out, the target drops from 4 to 2, and the result is B, C, A, a1,
			// a2.
			if (moveSubtasks) {
				while (from + 1 < _tasks.size() && _tasks.get(from + 1).getParent() == t.getId()) {
					st.add(_tasks.remove(from + 1));
				}
				if (to > from) to -= st.size();
			}
		}
		
		// The target is capped to the last index before the task is removed.
		if (to >= _tasks.size()) to = _tasks.size() - 1;
		
		_tasks.remove(from);
		_tasks.add(to, t);
		
		for (int k = 0; k < st.size(); k++) {
			_tasks.add(to + k + 1, st.get(k));
		}

		notifyDataSetChanged();
	}
	
	/**
	 * Every top-level task other than the child itself can be offered as its parent.
	 */
	ArrayList<Task> getParents(Task child) {
		ArrayList<Task> parents = new ArrayList<Task>();
		Task t;
		int size = _tasks.size();
		for (int i = 0; i < size; i++) {
			t = _tasks.get(i);
			if (t.getParent() == -1 && t.getId() != child.getId()) {
				parents.add(t);
			}
		}
		return parents;
	}
}
