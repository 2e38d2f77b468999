/*
 * Android list adapter that loads the tasks and projects for one list (picked by a method constant
 * and a parameter) from Database, filters and sorts them, and binds each row. fetchTasks runs in
 * both constructors and on every refresh. It fills _projects, then _tasks, so list positions below
 * _projects.size() are projects and the rest are tasks. It then rebuilds the parallel arrays
 * _dueInfo, _contexts, _taskProjects, _headers, _counts and _overdue, which must stay aligned with
 * that order. Sorting works through static fields on Task that are set just before
 * Collections.sort. In edit mode, _toDelete holds the selection by list position, and the mark*
 * methods apply bulk changes to the selected rows.
 */
package com.meldeno.DueToday.Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.meldeno.DueToday.Classes.ContactPicker;
import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.Classes.LocationServices;
import com.meldeno.DueToday.Classes.WebGeocoder;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.Dialogs.CalendarPicker;
import com.meldeno.DueToday.DueToday;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Filter;
import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.Preferences.PrefValues;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One instance serves one list: _method picks which retrieve method fills it, and _param carries
 * that method's argument (a context, project, person or tag id, or a DateTime day value for
 * BYDATE).
 */
public class TaskAdapter extends ViewAdapter
{
	/**
	 * View methods dispatched by fetchTasks and setDefaults. getSortView also folds them into
	 * preference and sort-order keys, so changing a number detaches the settings already stored
	 * under it.
	 */
	public final static int BYINBOX = 0;
	public final static int BYTODAY = 1;
	public final static int BYCONTEXT = 2;
	public final static int BYPROJECT = 3;
	public final static int BYNEXT = 4;
	public final static int BYFUTURE = 5;
	public final static int BYCOMPLETED = 6;
	public final static int BYALL = 7;
	public final static int BYSTARRED = 8;
	public final static int BYDATE = 9;
	public final static int BYSOMEDAY = 10;
	public final static int BYWAITING = 11;
	public final static int BYPERSON = 12;
	public final static int BYTAG = 13;
	public final static int BYSEARCH = 14;
	public final static int BYNEARBY = 15;
	
	/**
	 * These two lie outside the 0..15 run but go through the same switch in fetchTasks.
	 */
	public final static int BYOVERDUE = 100;
	public final static int BYHOTLIST = 101;
	
	public final static int ANY_OF = 0;
	public final static int ALL_OF = 1;
	
	/**
	 * Longest note preview a row shows. A longer note is cut to 97 characters plus "...", so the
	 * preview is exactly this length.
	 */
	public final static int MAX_NOTE_PREVIEW = 100;
	
	/**
	 * Id of the synthetic first row of the all-projects list (BYPROJECT with param -1).
	 * retrieveProjectTasks maps it to project -1, so the row lists tasks with no project, and
	 * toggleSelect and setChecked refuse to select it.
	 */
	public final static int NO_PROJECT = -100;
	
	/**
	 * Row kinds returned by getItemType, decided only by whether the position falls inside
	 * _projects.
	 */
	public final static int TYPE_PROJECT = 0;
	public final static int TYPE_TASK = 1;
	
	/**
	 * Preference key. When true (the default) fetchTasks inflates task_item, otherwise
	 * task_item_right.
	 */
	private final static String CHECKS_LEFT = "ChecksLeft";
	
	/**
	 * View holder stored as each row view's tag, so a recycled row keeps its looked-up children
	 * instead of searching the view tree again.
	 */
	private class Wrapper
	{
		private View _base = null;

		private LinearLayout _mainLayout = null;
		private View _padding = null;
		private ViewFlipper _flipper = null;
		private CheckBox _complete = null;
		private TextView _subject = null;
		private TextView _due = null;
		private ImageView _delete = null;
		private TextView _count = null;
		private TextView _overdue = null;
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
		private ImageView _timer = null;
		
		Wrapper(View base)
		{
			super();
			this._base = base;
		}
		
		/**
		 * Every getter here follows the same pattern: find the child once, cache it, return it. A
		 * child missing from the inflated layout stays null and is searched for again on the next
		 * call.
		 */
		public LinearLayout getMainLayout()
		{
			if (_mainLayout == null)
			{
				_mainLayout = (LinearLayout)_base.findViewById(R.id.mainTaskLayout);
			}
			return _mainLayout;
		}
		
		public View getPadding()
		{
			if (_padding == null)
			{
				_padding = _base.findViewById(R.id.padding);
			}
			return _padding;
		}

		public ViewFlipper getFlipper()
		{
			if (_flipper == null)
			{
				_flipper = (ViewFlipper)_base.findViewById(R.id.flipper);
			}
			
			return _flipper;
		}
		
		public CheckBox getComplete()
		{
			if (_complete == null)
			{
				_complete = (CheckBox)_base.findViewById(R.id.cbxComplete);
			}
			return _complete;
		}

		/**
		 * Restyles the row from the checkbox state. It uses _subject directly, so getSubject must
		 * already have been called on this wrapper; getView does that through fonts.adjustSize
		 * when it inflates the row.
		 */
		public void updateComplete()
		{
			if (this.getComplete().isChecked())
			{
				this.getMainLayout().setBackgroundResource(R.drawable.complete_selector);
				_subject.setTextColor(Color.WHITE);
				this.getDue().setVisibility(_method == BYCOMPLETED ? View.VISIBLE : View.GONE);
				// getCount returns null when the inflated layout has no count view, and then
				// neither badge is touched.
				if (this.getCount() != null)
				{
					this.getCount().setVisibility(View.GONE);
					this.getOverdue().setVisibility(View.GONE);
				}
			}
			else
			{
				this.getMainLayout().setBackgroundResource(android.R.color.transparent);
				_subject.setTextColor(_defSubjectColor);
				if (this.getCount() != null)
				{
					// parseInt needs the badge text to be a whole number; projectView writes both
					// counts before calling this. Unchecking only reveals positive badges and
					// never hides zero ones; projectView sets their visibility itself afterwards.
					if (Integer.parseInt(this.getCount().getText().toString()) > 0)
					{
						this.getCount().setVisibility(View.VISIBLE);
					}
					if (Integer.parseInt(this.getOverdue().getText().toString()) > 0)
					{
						this.getOverdue().setVisibility(View.VISIBLE);
					}
				}
			}
		}
		
		public TextView getSubject()
		{
			if (_subject == null)
			{
				_subject = (TextView)_base.findViewById(R.id.txtSubject);
			}
			return _subject;
		}
		
		public TextView getDue()
		{
			if (_due == null)
			{
				_due = (TextView)_base.findViewById(R.id.txtDue);
			}
			return _due;
		}
		
		public ImageView getDelete()
		{
			if (_delete == null)
			{
				_delete = (ImageView)_base.findViewById(R.id.imgDelete);
			}
			return _delete;
		}
		
		public TextView getCount()
		{
			if (_count == null)
			{
				_count = (TextView)_base.findViewById(R.id.txtCount);
			}
			return _count;
		}
		
		public TextView getOverdue()
		{
			if (_overdue == null)
			{
				_overdue = (TextView)_base.findViewById(R.id.txtOverdue);
			}
			return _overdue;
		}
		
		public TextView getProject()
		{
			if (_project == null)
			{
				_project = (TextView)_base.findViewById(R.id.txtProject);
			}
			return _project;
		}
		
		public TextView getNotePreview()
		{
			if (_notePrev == null)
			{
				_notePrev = (TextView)_base.findViewById(R.id.notePreview);
			}
			return _notePrev;
		}
		
		public ImageView getRepeat()
		{
			if (_repeat == null)
			{
				_repeat = (ImageView)_base.findViewById(R.id.repeat);
			}
			return _repeat;
		}
		
		public ImageView getTag()
		{
			if (_tag == null)
			{
				_tag = (ImageView)_base.findViewById(R.id.tag);
			}
			return _tag;
		}
		
		public ImageView getNotes()
		{
			if (_notes == null)
			{
				_notes = (ImageView)_base.findViewById(R.id.notes);
			}
			return _notes;
		}
		
		public ImageView getReminder()
		{
			if (_reminder == null)
			{
				_reminder = (ImageView)_base.findViewById(R.id.reminder);
			}
			return _reminder;
		}
		
		public TextView getContext()
		{
			if (_context == null)
			{
				_context = (TextView)_base.findViewById(R.id.context);
			}
			return _context;
		}
		
		public ImageView getPriority()
		{
			if (_priority == null)
			{
				_priority = (ImageView)_base.findViewById(R.id.priority);
			}
			return _priority;
		}
		
		public ImageView getStar()
		{
			if (_star == null)
			{
				_star = (ImageView)_base.findViewById(R.id.star);
			}
			return _star;
		}
		
		public ImageView getCalendar()
		{
			if (_callink == null)
			{
				_callink = (ImageView)_base.findViewById(R.id.callink);
			}
			return _callink;
		}
		
		public ImageView getDelegate()
		{
			if (_delegate == null)
			{
				_delegate = (ImageView)_base.findViewById(R.id.delegated);
			}
			return _delegate;
		}
		
		public ImageView getSubtask()
		{
			if (_subtask == null)
			{
				_subtask = (ImageView)_base.findViewById(R.id.subtask);
			}
			return _subtask;
		}
		
		public ImageView getStatus()
		{
			if (_status == null)
			{
				_status = (ImageView)_base.findViewById(R.id.status);
			}
			return _status;
		}
		
		public TextView getHeader()
		{
			if (_header == null)
			{
				_header = (TextView)_base.findViewById(R.id.group);
			}
			return _header;
		}
		
		public ImageView getReorder()
		{
			if (_reorder == null)
			{
				_reorder = (ImageView)_base.findViewById(R.id.reorder);
			}
			return _reorder;
		}
		
		public ImageView getPStatus()
		{
			if (_pStatus == null)
			{
				_pStatus = (ImageView)_base.findViewById(R.id.pStatus);
			}
			return _pStatus;
		}
		
		public ImageView getTimer()
		{
			if (_timer == null)
			{
				_timer = (ImageView)_base.findViewById(R.id.timeron);
			}
			return _timer;
		}
	}
	
	private DueToday	_context	= null;
	/**
	 * Project rows, listed before every task. Only BYPROJECT and BYCOMPLETED fill it, apart from
	 * the filter shrinking it.
	 */
	private ArrayList<Project>	_projects	= null;
	/**
	 * Task rows after filtering and sorting. A task's list position is its index here plus
	 * _projects.size().
	 */
	private ArrayList<Task>		_tasks	= null;
	/**
	 * _counts and _overdue run parallel to _projects and are rebuilt by updateCounts.
	 */
	private int[] _counts = null;
	private int[] _overdue = null;
	private Project _project = null;
	/**
	 * Indexed by full list position (projects first, then tasks). A null entry hides the context
	 * label.
	 */
	private String[] _contexts = null;
	/**
	 * Indexed by task index rather than list position. A null entry hides the project label and
	 * gives the "None" header under project grouping.
	 */
	private String[] _taskProjects = null;
	private int _view = R.layout.task_item;
	private boolean _delMode = false;
	/**
	 * Selection flags by full list position. They are allocated when edit mode turns on and again
	 * on refresh while in edit mode, and stay null before the first edit mode.
	 */
	private boolean[] _toDelete = null;
	/**
	 * Selected tasks and selected projects are counted separately. markMove passes whether no
	 * project is selected to MoveAdapter.
	 */
	private int _selCount = 0;
	private int _selProjectCount = 0;
	/**
	 * False when DueToday.isLite reports a lite build, which hides the star icon on every row.
	 */
	private boolean _stars = false;
	private boolean _priority = false;
	private boolean showNotes = false;
	/**
	 * Four colors indexed by priority 0..3. Priorities outside that range get color 0 in taskView.
	 */
	private int[] _priorityColors = null;
	/**
	 * One entry per full list position, built by updateDueInfo.
	 */
	private DueInfo[] _dueInfo = null;
	private int _method = BYINBOX;
	private int _param = -1;
	private String _search = null;
	/**
	 * Group header text per task index. getHeaderText reads earlier entries, so this array is
	 * filled in order.
	 */
	private String[] _headers = null;
	/**
	 * Grouping key read by getHeaderText. It equals the first sort key, or 6 (context) for the
	 * nearby list.
	 */
	private int _groupBy = -1;
    /**
     * Whether headers are shown. fetchTasks forces it off whenever custom sort is on.
     */
    private boolean _groups = false;
    /**
     * When true, rows follow the order saved by reorder and show the drag handle.
     */
    private boolean _custSort = false;
    /**
     * Nesting depth per project row. projectView indents a row by half the icon width per level.
     */
    private ArrayList<Integer> _levels = null;
    /**
     * True when the RangeUnits preference is 0. getHeaderText then shows nearby distances in
     * miles, otherwise in kilometres.
     */
    private boolean _miles = false;
    private Fonts fonts = null;
    private Filter _filter = null;
    /**
     * Intrinsic width of the projects drawable, the unit used for subtask and project indentation.
     */
    private int _iconWidth = 0;
	
    /**
     * Delete-icon drawables and default subject color, chosen in the constructors from the
     * AppTheme preference (true selects the light set).
     */
    private int _deleteChecked = 0;
    private int _deleteUnchecked = 0;
    private int _defSubjectColor = 0;
    
	/**
	 * Precomputed date label per row. text is what the due view shows; overdue and today pick its
	 * style in updateDueDate; header feeds date-based group headers.
	 */
	private class DueInfo
	{
		public CharSequence text;
		public boolean overdue;
		public boolean today;
		public CharSequence header;
	}
		
	/**
	 * Resolves the theme resources before loading, then calls fetchTasks, so the adapter is
	 * populated when construction returns.
	 */
	public TaskAdapter(DueToday context, int method, int param)
	{
		super();
		_context = context;
		_method = method;
		_delMode = false;
		_param = param;
		_filter = null;
		
		Drawable d = context.getResources().getDrawable(R.drawable.projects);
		_iconWidth = d.getIntrinsicWidth();
		
		fonts = new Fonts(context);
		
		if (Preferences.getPreferences(context).get("AppTheme", true))
		{
			_deleteChecked = R.drawable.delete_checked;
			_deleteUnchecked = R.drawable.delete_unchecked;
			_defSubjectColor = context.getResources().getColor(android.R.color.primary_text_light); 
		}
		else
		{
			_deleteChecked = R.drawable.delete_checked_dark;
			_deleteUnchecked = R.drawable.delete_unchecked_dark;
			_defSubjectColor = context.getResources().getColor(android.R.color.primary_text_dark);			
		}
		
		fetchTasks();
	}
	
	/**
	 * The search text is lowercased once here. A null search falls back to the inbox query instead
	 * of searching, while _param stays -1.
	 */
	public TaskAdapter(DueToday context, String search)
	{
		super();
		_context = context;
		_method = BYSEARCH;
		_delMode = false;
		_param = -1;
		_filter = null;
		
		Drawable d = context.getResources().getDrawable(R.drawable.projects);
		_iconWidth = d.getIntrinsicWidth();
		
		if (search != null)
		{
			_search = search.toLowerCase();
		}
		else
		{
			_method = BYINBOX;
		}

		fonts = new Fonts(context);
		if (Preferences.getPreferences(context).get("AppTheme", true))
		{
			_deleteChecked = R.drawable.delete_checked;
			_deleteUnchecked = R.drawable.delete_unchecked;
			_defSubjectColor = context.getResources().getColor(android.R.color.primary_text_light); 
		}
		else
		{
			_deleteChecked = R.drawable.delete_checked_dark;
			_deleteUnchecked = R.drawable.delete_unchecked_dark;
			_defSubjectColor = context.getResources().getColor(android.R.color.primary_text_dark);			
		}
		
		fetchTasks();
	}
	
	/**
	 * Sort settings are stored per sort-view key (see getSortView). The first, second and third
	 * keys default to 0, 1 and 2, and grouping and custom sort default to off.
	 */
	public int getFirstSort(Preferences prefs)
	{
		return prefs.get(String.format("SortFirst_%d", getSortView(_method, _param)), 0);
	}
	
	public int getSecondSort(Preferences prefs)
	{
		return prefs.get(String.format("SortSecond_%d", getSortView(_method, _param)), 1);
	}
	
	public int getThirdSort(Preferences prefs)
	{
		return prefs.get(String.format("SortThird_%d", getSortView(_method, _param)), 2);
	}
	
	public boolean getGroups(Preferences prefs)
	{
		return prefs.get(String.format("SortGroup_%d", getSortView(_method, _param)), false);
	}

	public boolean getCustomSort(Preferences prefs)
	{
		return prefs.get(String.format("SortCustom_%d", getSortView(_method, _param)), false);
	}
	
	/**
	 * The reverse flags are static so that retrieveNextTasks can read them for each project
	 * without an adapter.
	 */
	public static boolean getFirstSortReverse(Preferences prefs, int method, int param)
	{
		return prefs.get(String.format("SortFirst_%d_Reverse", getSortView(method, param)), false);
	}
	
	public static boolean getSecondSortReverse(Preferences prefs, int method, int param)
	{
		return prefs.get(String.format("SortSecond_%d_Reverse", getSortView(method, param)), false);
	}
	
	public static boolean getThirdSortReverse(Preferences prefs, int method, int param)
	{
		return prefs.get(String.format("SortThird_%d_Reverse", getSortView(method, param)), false);
	}
	
	/**
	 * Context, project and tag lists with a real id get a key of their own: method * 10000 +
	 * param. For example, BYPROJECT (3) with project 42 gives 30042. A negative param, such as -1
	 * or NO_PROJECT, shares the plain method number, so both project lists give 3.
	 */
	public static int getSortView(int method, int param)
	{
		int view = method;
		
		if ((method == BYCONTEXT) || (method == BYPROJECT) || (method == BYTAG))
		{
			if (param >= 0)
			{
				view = method * 10000 + param;
			}
		}
		
		return view;
	}
	
	/**
	 * Setting or clearing the filter reloads at once, because filterTasks runs only inside
	 * fetchTasks.
	 */
	public void setFilter(Filter filter)
	{
		_filter = filter;
		refresh();
	}
	
	@Override
	public Filter getFilter()
	{
		return _filter;
	}
	
	public int getMethod()
	{
		return _method;
	}
	
	public int getParam()
	{
		return _param;
	}
	
	/**
	 * Reloads everything. In edit mode the selection is reset to the new row count and the edit
	 * panel is hidden, because old positions no longer match rows.
	 */
	@Override
	public void refresh()
	{
		fetchTasks();
		if (_delMode)
		{
			int length = _projects.size() + _tasks.size();
			_toDelete = new boolean[length];
			for (int i = 0; i < length; i++)
			{
				_toDelete[i] = false;
			}
			_selCount = 0;
			_selProjectCount = 0;
			_context.showEditPanel(false);
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * Gives each selected row today's date as its due date and clears its flag. A task whose start
	 * lies after today has its start pulled back to today, so it does not start after its due
	 * date. The caller owns db and any refresh.
	 */
	public void markToday(Database db)
	{
		int length = _toDelete.length;
		Date today = DateTime.Today().decode(); 
		for (int i = 0; i < length; i++)
		{
			if (_toDelete[i])
			{
				if (i < _projects.size())
				{
					Project project = _projects.get(i);
					project.setDue(today);
					db.save(project);
				}
				else
				{
					Task task = _tasks.get(i - _projects.size());
					if ((task.getStart() != null) && (today.getTime() < task.getStart().getTime()))
					{
						task.setStart(today);
					}
					task.setDue(today);
					db.save(task);
				}
				_toDelete[i] = false;
			}
		}
	}
	
	/**
	 * Deletes selected rows through one Database. A project for which getProjectCount reports
	 * items is not deleted in the loop; it only gets a Yes/No dialog. Selection flags are left
	 * set.
	 */
	public void markDelete()
	{
		int length = _toDelete.length;
		Database db = new Database(_context);
		
		for (int i = 0; i < length; i++)
		{
			if (_toDelete[i])
			{
				if (i < _projects.size())
				{
					Project project = _projects.get(i);
					boolean delete = true;
					if (db.getProjectCount(project.getId(), false) > 0)
					{
						// Each such project gets its own dialog. Dialogs do not block this loop,
						// so the loop finishes and closes db before any answer; the Yes handler
						// therefore opens its own Database.
						AlertDialog.Builder bld = new AlertDialog.Builder(_context);
						
						delete = false;
						// The confirm callback deletes the project named in its own prompt.
						_project = project;
						final Project target = project;
						
						bld.setMessage(String.format(_context.getString(R.string.DelProjectPrompt), project.getName()));
						bld.setPositiveButton(R.string.yes, new AlertDialog.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Database db = new Database(_context);
								
								db.deleteProject(target.getId(), false);

								db.close();
								
								// Folder lists are refreshed only by this dialog path; after the
								// loop, refreshing is left to the caller.
								_context.updateFolders();
							}
						});
						
						bld.setNegativeButton(R.string.no, null);
						
						AlertDialog dlg = bld.create();
						
						dlg.show();
					}
					if (delete)
					{
						db.deleteProject(project.getId(), false);
					}
				}
				else
				{
					Task task = _tasks.get(i - _projects.size());

					db.deleteTask(task.getId(), false);
				}
			}
		}
		
		db.close();
	}
	
	/**
	 * Flips the star of each selected task and saves it. Selected project rows are skipped, and
	 * flags are not cleared.
	 */
	public void markStars(Database db)
	{
		int length = _toDelete.length;
		int pSize = _projects.size();
		for (int i = 0; i < length; i++)
		{
			if (_toDelete[i] && (i >= pSize))
			{
				Task t = _tasks.get(i - pSize);
				t.setStar(!t.getStar());
				db.save(t);
			}
		}
	}
	
	/**
	 * Takes a snapshot of the selected positions before the dialog opens, so the choice applies to
	 * those rows. The picked MoveAdapter item decides the action: a Project reparents or moves
	 * rows into it, a Cxt sets their context, and anything else is a folder id for markView.
	 */
	public void markMove(final MoveListener listener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setTitle(R.string.Move);
		
		final MoveAdapter adapter = new MoveAdapter(_context, _selProjectCount == 0);
		final ArrayList<Integer> marked = new ArrayList<Integer>();
		for (int i = 0; i < _toDelete.length; i++)
		{
			if (_toDelete[i])
			{
				marked.add(i);
			}
		}
		
		builder.setAdapter(adapter, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Object obj = adapter.getItem(which);
				Database db = new Database(_context);
				if (obj instanceof Project)
				{
					markProject(((Project)obj).getId(), db, marked);
				}
				else if (obj instanceof Cxt)
				{
					markContext(((Cxt)obj).getId(), db, marked);
				}
				else
				{
					int folder = (int)adapter.getItemId(which);
					markView(folder, db, marked);
				}
				db.close();
				// Runs right after markView returns. For folder 2 the date picker may still be
				// open, so onMove fires before markFuture saves anything.
				if (listener != null)
				{
					listener.onMove();
				}
			}
		});
		
		builder.create().show();
	}
	
	/**
	 * Project rows take the target as their parent and task rows take it as their project, each
	 * saved at once through the caller's db.
	 */
	private void markProject(int projectId, Database db, ArrayList<Integer> marked)
	{
		int length = marked.size();
		for (int i = 0; i < length; i++)
		{
			int index = marked.get(i);
			if (index < _projects.size())
			{
				Project project = _projects.get(index);
				project.setParent(projectId);
				db.save(project);
			}
			else
			{
				Task task = _tasks.get(index - _projects.size());
				task.setProject(projectId);
				db.save(task);
			}
		}

	}
	
	/**
	 * Sets the context on every marked row, project or task, and saves each through the caller's
	 * db.
	 */
	private void markContext(int context, Database db, ArrayList<Integer> marked)
	{
		int length = marked.size();
		for (int i = 0; i < length; i++)
		{
			int index = marked.get(i);
			if (index < _projects.size())
			{
				Project project = _projects.get(index);
				project.setContext(context);
				db.save(project);
			}
			else
			{
				Task task = _tasks.get(index - _projects.size());
				task.setContext(context);
				db.save(task);
			}
		}
	}
	
	/**
	 * Folder actions as coded: 0 clears project, context, dates and today and sets status 0,
	 * matching the inbox query; 1 sets status 1, which retrieveNextStatus selects; 3 sets status
	 * 8, inside the 6..8 range of retrieveSomeday, and clears dates; 4 stars; 5 sets status 5,
	 * read by retrieveWaiting. Every marked index is taken as a task position.
	 */
	private void markView(int view, Database db, final ArrayList<Integer> marked)
	{
		int length = marked.size();

		// Folder 2 hands off to a date picker. markFuture then sets both start and due to the
		// picked date, after this method has already returned.
		if (view == 2)
		{
			CalendarPicker cp = new CalendarPicker(_context);
			
			cp.showNoDate().showToday().showTomorrow().setListener(new CalendarPicker.OnDatePicked()
			{
				@Override
				public void onDate(Date dt, String dateString)
				{
					markFuture(dt, marked, true);
				}

			});
			
			cp.show();
		}
		else
		{
			for (int i = 0; i < length; i++)
			{
				int index = marked.get(i);
				Task task = _tasks.get(index - _projects.size());
				switch (view)
				{
				case 0:
					task.setProject(-1);
					task.setContext(-1);
					task.setStart(null);
					task.setDue(null);
					task.setToday(false);
					task.setStatus(0);
					break;
				case 1:
					task.setStatus(1);
					break;
				case 3:
					task.setStatus(8);
					task.setToday(false);
					task.setStart(null);
					task.setDue(null);
					break;
				case 4:
					task.setStar(true);
					break;
				case 5:
					task.setStatus(5);
					break;
				default:
					break;
				}
				// Other folder ids fall through the switch and simply resave the task unchanged.
				db.save(task);
			}
		}
	}
	
	/**
	 * Sets due (and start when setStart is true) on each marked task, saving through its own
	 * Database. updateFolders runs only if at least one task was marked, so an empty list does
	 * nothing.
	 */
	public void markFuture(Date dt, ArrayList<Integer> marked, boolean setStart)
	{
		int length = marked.size();
		boolean doRefresh = false;
		Database db = new Database(_context);
		
		for (int i = 0; i < length; i++)
		{
			int index = marked.get(i);
			doRefresh = true;
			
			Task task = _tasks.get(index - _projects.size());

			if (setStart)
			{
				task.setStart(dt);
			}
			task.setDue(dt);
			
			db.save(task);
		}
		
		db.close();
		
		if (doRefresh)
		{
			_context.updateFolders();
		}
		
	}
	
	/**
	 * Flips edit mode and turns each visible row's flipper to its other face. Animations load only
	 * on versions above Cupcake; otherwise null animations make the flip instant. The animation
	 * direction is chosen from the mode before it flips.
	 */
	@Override
	public boolean toggleEditMode(ListView list, OnSelectedChange listener)
	{
		int pSize = _projects.size();
		int length = pSize + _tasks.size();
		Database db = new Database(_context);
		
		super.toggleEditMode(list, listener);
		Animation nextIn = null;
		Animation nextOut = null;
		if (DueTodayApp.getOSCode() > Build.VERSION_CODES.CUPCAKE)
		{
			nextIn = AnimationUtils.loadAnimation(_context, (!_delMode ? R.anim.prevview_in : R.anim.nextview_in));
			nextOut = AnimationUtils.loadAnimation(_context, (!_delMode ? R.anim.prevview_out : R.anim.nextview_out));
		}
		
		_delMode = !_delMode;
		for (int i = 0; i < length; i++)
		{
			// getChildAt counts on-screen children, not adapter positions, so only visible rows
			// flip here; the rest are corrected in getView when they are bound.
			View view = list.getChildAt(i);
			if (view != null)
			{
				Wrapper wrapper = (Wrapper)view.getTag();
				if (_delMode)
				{
					wrapper.getDelete().setImageResource(_deleteUnchecked);
				}
				wrapper.getFlipper().setOutAnimation(nextOut);
				wrapper.getFlipper().setInAnimation(nextIn);
				wrapper.getFlipper().showNext();
				// The drag handle shows only in edit mode with custom sort on.
				wrapper.getReorder().setVisibility(_delMode && _custSort ? View.VISIBLE : View.GONE);
			}
		}
		// Entering edit mode starts with a fresh, all-false selection sized to the current rows.
		if (_delMode)
		{
			_toDelete = new boolean[length];
			for (int i = 0; i < length; i++)
			{
				_toDelete[i] = false;
			}
			_selCount = 0;
			_selProjectCount = 0;
		}

		db.close();
		return _delMode;
	}

	/**
	 * Every task not complete and not deleted, without the subtask pass the other lists get.
	 */
	public static ArrayList<Task> retrieveAllTasks(Database db)
	{
		String query = "(`complete`=0) AND (`deleted`=0)";
		
		return db.fetchTasks(query);
	}
	
	/**
	 * Top-level tasks (parent -1) with no project, context, start, due or today flag and a status
	 * of 0, 2, 3 or 10. The list then goes through collectSubtasks.
	 */
	public static ArrayList<Task> retrieveInboxTasks(Database db)
	{
		String query = "(`project`=-1) AND (`context`=-1) AND (`today`=0) AND (`complete`=0) AND "
				     + "(`deleted`=0) AND (`due`=0) AND (`start`=0) AND (`parent`=-1) and "
				     + "((`status`=0) or (`status`=3) or (`status`=10) or (`status`=2))";
		
		ArrayList<Task> tasks = db.fetchTasks(query);
		collectSubtasks(db, tasks);
		
		return tasks;
	}
	
	/**
	 * Ids come from db.getTodayGoodCount, plus db.findTodayOverdue when includeOverdue is set, and
	 * each id is then fetched one by one.
	 */
	public static ArrayList<Task> retrieveTodayTasks(Database db, boolean includeOverdue)
	{
		ArrayList<Task> result = new ArrayList<Task>();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		
		db.getTodayGoodCount(ids);
		if (includeOverdue)
		{
			db.findTodayOverdue(ids, -1);
		}
		
		for (Integer i : ids)
		{
			result.add(db.fetchTask(i));
		}
		
		return result;
	}
	
	/**
	 * Open tasks whose status is exactly 1.
	 */
	public static ArrayList<Task> retrieveNextStatus(Database db)
	{
		String query = String.format("(`%s`=1) and (`%s`=0) and (`%s`=0)", "status", "complete", "deleted");
		
		return db.fetchTasks(query);
	}
	
	/**
	 * Open tasks of one context id, passed through collectSubtasks.
	 */
	public static ArrayList<Task> retrieveContextTasks(Database db, int context)
	{
		String query = "(`context`=" + Integer.toString(context) + ") AND (`complete`=0) AND (`deleted`=0)";
		ArrayList<Task> tasks = db.fetchTasks(query);
		collectSubtasks(db, tasks);
		
		return tasks;
	}
	
	/**
	 * Filters all open tasks in memory, keeping those whose person list contains the id.
	 */
	public static ArrayList<Task> retrievePerson(Database db, int person)
	{
		ArrayList<Task> temp = retrieveAllTasks(db);
		ArrayList<Task> result = new ArrayList<Task>();
		int size = temp.size();
		
		for (int j = 0; j < size; j++)
		{
			Task task = temp.get(j);
			if (task.getPerson().contains(person))
			{
				result.add(task);
			}
		}
		collectSubtasks(db, result);
		
		return result;
	}
	
	/**
	 * Tag -1 selects tasks with no tags at all. Any other id selects tasks whose tag list contains
	 * it.
	 */
	public static ArrayList<Task> retrieveTag(Database db, int tag)
	{
		ArrayList<Task> temp = retrieveAllTasks(db);
		ArrayList<Task> result = new ArrayList<Task>();
		int size = temp.size();
		
		for (int j = 0; j < size; j++)
		{
			Task task = temp.get(j);
			if (((tag != -1) && task.getTags().contains(tag)) ||
				((tag == -1) && (task.getTags().size() == 0)))
			{
				result.add(task);
			}
		}
		collectSubtasks(db, result);
		
		return result;
	}
	
	/**
	 * Builds the next list: inbox and today tasks when their preferences are on, then status-1
	 * tasks not already present, then, when NextProjectTasks is above 0, up to that many tasks
	 * from each incomplete project. Each project's tasks are first sorted with that project's own
	 * sort settings, so the tasks taken are the first ones in the project view's order.
	 */
	public static ArrayList<Task> retrieveNextTasks(Database db, boolean sortTop)
	{
		ArrayList<Task> result = new ArrayList<Task>();
		ArrayList<Integer> projects = new ArrayList<Integer>();
		Preferences prefs = Preferences.getPreferences(db.getDBContext());
		ArrayList<Task> temp;
		int projectCount;
		
		try
		{
			// NextProjectTasks is stored as a string. A value that fails to parse is rewritten as
			// "0" and saved, so the project pass is skipped.
			projectCount = Integer.parseInt(prefs.get("NextProjectTasks", "0"));
		}
		catch (Exception e)
		{
			projectCount = Integer.parseInt("0");
			prefs.put("NextProjectTasks", "0");
			prefs.commit();
		}
		
		if (prefs.get("NextShowInbox", false))
		{
			temp = retrieveInboxTasks(db);
			result.addAll(temp);
		}
		
		if (prefs.get("NextShowToday", false))
		{
			temp = retrieveTodayTasks(db, true);
			result.addAll(temp);
		}
		
		temp = retrieveNextStatus(db);
		// List.contains relies on Task.equals to skip tasks already taken from inbox or today.
		if (result.size() > 0)
		{
			for (Task t : temp)
			{
				if (!result.contains(t))
				{
					result.add(t);
				}
			}
		}
		else
		{
			result.addAll(temp);
		}
		
		if (projectCount > 0)
		{
			// Seeds the queue with the incomplete projects the cursor returns for parent id -1.
			Cursor c = db.fetchProjectCursor(-1);
			if (c != null)
			{
				c.moveToFirst();
				
				do
				{
					Integer id = c.getInt(c.getColumnIndexOrThrow("id"));
					boolean complete = (c.getInt(c.getColumnIndexOrThrow("complete")) != 0);
					
					if (!complete)
					{
						projects.add(id);
					}
				} while (c.moveToNext());
				c.close();
			}
			
			// the list grows with sub-projects while it is walked
			int index = 0;
			while (index < projects.size())
			{
				Integer project = projects.get(index++);
				
				temp = retrieveProjectTasks(db, project, false);

				// These Task statics are overwritten for every project. fetchTasks sets them again
				// after its retrieve call and before sorting _tasks.
				Task.today = DateTime.Today().decode().getTime();
				Task.SortDB = db;
				Task.SortFirst = prefs.get(String.format("SortFirst_%d", getSortView(BYPROJECT, project)), 0);
				Task.SortSecond = prefs.get(String.format("SortSecond_%d", getSortView(BYPROJECT, project)), 1);
				Task.SortThird = prefs.get(String.format("SortThird_%d", getSortView(BYPROJECT, project)), 2);
				Task.SortFirstReverse = getFirstSortReverse(prefs, BYPROJECT, project);
				Task.SortSecondReverse = getSecondSortReverse(prefs, BYPROJECT, project);
				Task.SortThirdReverse = getThirdSortReverse(prefs, BYPROJECT, project);
				Task.SortFloatTop = sortTop;
				Task.SortList = temp;
				Collections.sort(temp);
				
				// count includes only newly added tasks, so tasks already listed do not use up the
				// quota. For example, with NextProjectTasks 2 and a project's first task already
				// present, its second and third tasks are taken.
				int count = 0;
				for (Task t : temp)
				{
					if (!result.contains(t))
					{
						result.add(t);
						count++;
					}
					if (count >= projectCount)
					{
						break;
					}
				}
				
				// Incomplete projects fetched for this project id join the end of the queue, so
				// projects are visited level by level.
				ArrayList<com.meldeno.DueToday.DataTypes.Project> p =
					db.fetchProjects(project.intValue());

				for (com.meldeno.DueToday.DataTypes.Project pr : p)
				{
					if (!pr.getComplete())
					{
						projects.add(pr.getId());
					}
				}
			}
		}
		
		
		collectSubtasks(db, result);
		
		return result;
	}
	
	/**
	 * Open tasks that start after the current moment, or that have no start and are due on or
	 * after the day after today, ordered by the start column.
	 */
	public static ArrayList<Task> retrieveFutureTasks(Database db)
	{
		String now = Double.toString(DateTime.Now().getValue());
		String query = String.format("((`%s`>%s) or ((`%s`=0) and (`%s`>=%d))) and (`%s`=0) and (`%s`=0)",
									 "start", now, "start", "due", (int)DateTime.Today().getValue() + 1, "complete", "deleted");
		
		ArrayList<Task> tasks = db.fetchTasksByOrder(query, "start");
		
		collectSubtasks(db, tasks);
		
		return tasks;
	}
	
	/**
	 * Open tasks with a status from 6 through 8.
	 */
	public static ArrayList<Task> retrieveSomeday(Database db)
	{
		String query = String.format("(`%s`>=6) and (`%s`<=8) and (`%s`=0) and (`%s`=0)",
				"status", "status", "complete", "deleted");
		
		ArrayList<Task> tasks = db.fetchTasks(query);
		collectSubtasks(db, tasks);
		
		return tasks;
	}
		
	/**
	 * Open tasks with status 4 or 5.
	 */
	public static ArrayList<Task> retrieveWaiting(Database db)
	{
		String query = String.format("((`%s`=4) or (`%s`=5)) and (`%s`=0) and (`%s`=0)",
				"status", "status", "complete", "deleted");
		
		ArrayList<Task> tasks = db.fetchTasks(query);
		collectSubtasks(db, tasks);
		
		return tasks;
	}
	
	/**
	 * Open tasks matching any enabled rule: priority at least SyncHotListPriority (default 3); due
	 * within SyncHotListDue days (default 14); starred when SyncHotListStar is on; status 1 when
	 * SyncHotListNext is on. A start before tomorrow's value is also required; a start of 0
	 * passes.
	 */
	public static ArrayList<Task> retrieveHotlist(Preferences prefs, Database db)
	{
		long due = prefs.get("SyncHotListDue", 14L);
		long priority = prefs.get("SyncHotListPriority", 3L);
		boolean star = prefs.get("SyncHotListStar", false);
		boolean next = prefs.get("SyncHotListNext", false);
		DateTime dueDate = DateTime.Today();
		dueDate.setValue(dueDate.getValue() + due);
		String query = "(`complete`=0) and (`deleted`=0) and (";
		
		query += String.format("(`priority`>=%s) or ", Long.toString(priority));
		// Above one day the due bound is inclusive, otherwise exclusive. For example, due 1 keeps
		// only tasks due before tomorrow's value.
		if (due > 1)
		{
			query += String.format("((`due`>0) and (`due`<=%s))", Double.toString(dueDate.getValue()));
		}		
		else if (due == 1)
		{
			query += String.format("((`due`>0) and (`due`<%s))", Double.toString(dueDate.getValue()));
		}
		else
		{
			query += String.format("((`due`>0) and (`due`<%s))", Double.toString(dueDate.getValue()));
		}
		if (star)
		{
			query += " or (`star`=1)";
		}
		if (next)
		{
			query += String.format(" or (`status`=%s)", Integer.toString(1));
		}
		query += String.format(") and (`start`<%s)", 
							   Integer.toString((int)(DateTime.Today().getValue() + 1)));
		
		ArrayList<Task> tasks = db.fetchTasks(query);
		collectSubtasks(db, tasks);
		
		return tasks;
	}

	/**
	 * Project -1 gives an empty list without a query. NO_PROJECT queries project -1, which is
	 * tasks with no project. Completed tasks are included only when completed is true.
	 */
	public static ArrayList<Task> retrieveProjectTasks(Database db, int project, boolean completed)
	{
		ArrayList<Task> list;
		
		if (project != -1)
		{
			String query =
				String.format("(`%s`=%d) AND (`%s`=0)",
						"project", (project == NO_PROJECT ? -1 : project), "deleted");
	
			if (!completed)
			{
				query += String.format(" AND (`%s`=0)", "complete");
			}
		
			list = db.fetchTasks(query);

			collectSubtasks(db, list);
		}
		else
		{
			list = new ArrayList<Task>();
		}
		
		return list;
	}
	
	/**
	 * Completed, undeleted tasks, with no subtask pass.
	 */
	private ArrayList<Task> retrieveCompleted(Database db)
	{
		String query = "(`complete`=1) AND (`deleted`=0)";
		return db.fetchTasks(query);
	}
	
	/**
	 * Fetches each id that db.findTodayOverdue reports, then runs the subtask pass.
	 */
	private ArrayList<Task> retrieveOverdue(Database db)
	{
		ArrayList<Integer> items = new	ArrayList<Integer>();
		ArrayList<Task> result = new ArrayList<Task>();
		int count = 0;
		
		db.findTodayOverdue(items, -1);
		
		count = items.size();
		for (int i = 0; i < count; i++)
		{
			result.add(db.fetchTask(items.get(i)));
		}
		collectSubtasks(db, result);
        
		return result;
	}
	
	/**
	 * Open starred tasks plus the subtask pass.
	 */
	public static ArrayList<Task> retrieveStarred(Database db)
	{
		String query = "(`complete`=0) AND (`deleted`=0) AND (`star`=1)";
		ArrayList<Task> tasks = db.fetchTasks(query);
		collectSubtasks(db, tasks);
		return tasks;
	}
	
	/**
	 * For today's date this returns the today list without overdue tasks. For any other day D it
	 * selects tasks whose start or due lies in [D, D+1), or whose due equals D exactly. It adds
	 * the ids db.addDueProjectTasks gives for projects due on D, keeping only tasks not yet
	 * listed, with no due date of their own and not overdue on D.
	 */
	public static ArrayList<Task> retrieveDated(Database db, int param)
	{
		DateTime date = new DateTime(param);
		boolean includeFloats = false;
		int nextDate = param + 1;
		// Only the whole-day parts of the two DateTime values are compared, so any time of day on
		// today counts as today.
		if ((int)date.getValue() == (int)DateTime.Today().getValue())
		{
			includeFloats = true;
		}
		
		ArrayList<Task> tasks = new ArrayList<Task>();
		ArrayList<Task> temp;
		ArrayList<Integer> ids = new ArrayList<Integer>();
		
		if (includeFloats)
		{
			tasks = retrieveTodayTasks(db, false);
		}
		else
		{
			String query = String.format("(((`%s`>=%s) and (`%s`<%d)) or ((`%s`>=%s) and (`%s`<%d)) or (`%s`=%d)) and (`%s`=0) and (`%s`=0)",
					                     "start", date.toSQLString(), "start", nextDate, "due", date.toSQLString(), "due", nextDate, "due", (int)date.getValue(),
					                     "complete", "deleted");
			temp = db.fetchTasks(query);
			tasks.addAll(temp);
			
			query = String.format("(`%s`=0) and (`%s`=0) and (`%s`=%d)", "complete", "deleted", "due", param); 
			ArrayList<Project> projects = db.fetchProjects(query);
			for (Project project : projects)
			{
				db.addDueProjectTasks(project, ids, param);
			}
			
			for (Integer id : ids)
			{
				Task task = db.fetchTask(id);
				if (!tasks.contains(task) && (task.getDue() == null) && !task.isOverdue(db, param))
				{
					tasks.add(task);
				}
			}
			
			collectSubtasks(db, tasks);
		}
		
		return tasks;
	}
	
	/**
	 * Case-insensitive substring match, checked in turn on subject, notes, context name, project
	 * name and tag names. Each task is added at most once, at its first match. Completed tasks are
	 * included unless the searchComplete preference is false.
	 */
	public static ArrayList<Task> retrieveSearch(String search, Database db)
	{
		boolean includeComplete =
			Preferences.getPreferences(db.getDBContext()).get("searchComplete", true);
		String query;
		ArrayList<Task> temp;
		ArrayList<Task> result = new ArrayList<Task>();
		int size;
		
		if (includeComplete)
		{
			query = String.format("(`%s`=0)", "deleted");
		}
		else
		{
			query = String.format("(`%s`=0) and (`%s`=0)", "deleted", "complete");
		}
		
		temp = db.fetchTasks(query);
		size = temp.size();
		
		search = search.toLowerCase();
		for (int i = 0; i < size; i++)
		{
			Task task = temp.get(i);
			
			if (task.getSubject().toLowerCase().contains(search) ||
				task.getNotes().toLowerCase().contains(search))
			{
				result.add(task);
			}
			else
			{
				Cxt cxt = db.fetchContext(task.getContext());
				if ((cxt != null) && cxt.getName().toLowerCase().contains(search))
				{
					result.add(task);
				}
				else
				{
					Project prj = db.fetchProject(task.getProject());
					if ((prj != null) && prj.getName().toLowerCase().contains(search))
					{
						result.add(task);
					}
					else
					{
						int tCount = task.getTags().size();
						for (int j = 0; j < tCount; j++)
						{
							Tag tag = db.fetchTag(task.getTags().get(j));
							if ((tag != null) && tag.getName().toLowerCase().contains(search))
							{
								result.add(task);
								break;
							}
						}
					}
				}
			}
		}

		collectSubtasks(db, result);
		
		return result;
	}
	
	/**
	 * Posts the toast to the activity's UI thread, so retrieveNearby can report a problem from
	 * whichever thread it runs on.
	 */
	private static void toastInUIThread(Activity activity, final int stringID)
	{
		final Activity a = activity;
		activity.runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(a, stringID, Toast.LENGTH_LONG).show();
					}
				});
	}
	
	/**
	 * Contexts with a nonzero method each give points. Method 1 has a stored latitude and
	 * longitude; method 2 has address text geocoded by the platform Geocoder, with WebGeocoder as
	 * fallback on IOException; method 3 uses a contact's postal addresses geocoded the same way. A
	 * context is nearby when any point lies within RANGE, and all its open tasks are then added.
	 */
	public static ArrayList<Task> retrieveNearby(Activity activity, Database db)
	{
		ArrayList<Task> result = new ArrayList<Task>();
		ArrayList<Cxt> contexts;
		
		contexts = db.fetchContexts(String.format("(`%s`=0) and (`%s`<>%d)",
										          "deleted", "method", 0));
		
		ContactPicker picker = null;
		List<Address> addresses = null;
		Geocoder geocoder = new Geocoder(db.getDBContext());
		WebGeocoder backup = new WebGeocoder();
		final float RANGE = 8000.0f; // < 5 miles
		float distance = 0.0f;
		Location mylocation = null;
		
		try
		{
			mylocation = LocationServices.getLocation();
		}
		catch (LocationServices.ELocationServicesException e)
		{
			// no location available; reported below
		}
		
		// Without a current location the user gets a toast and the list is empty.
		if (mylocation == null)
		{
			toastInUIThread(activity, R.string.nolocation);
		}
		else
		{
			for (Cxt context : contexts)
			{
				boolean add = false;
				switch (context.getMethod())
				{
				case 2:
					// Cleared first, so an address both geocoders fail on is not placed at the
					// previous context's addresses.
					addresses = null;
					try
					{
						addresses = geocoder.getFromLocationName(context.getData(), 10);
					}
					catch (IOException e)
					{
						try
						{
							addresses = backup.getFromName(context.getData(), 10);
						}
						catch (Exception e1)
						{
							toastInUIThread(activity, R.string.nogeocoder);
						}
					}
					
					break;
				case 1:
					Location location = new Location("");
					location.setLatitude(context.getLatitude());
					location.setLongitude(context.getLongitude());
					
					distance = mylocation.distanceTo(location);
					if (distance <= RANGE)
					{
						add = true;
					}
					addresses = null;
					break;
				// The ContactPicker is created only for the first contact-based context and then
				// reused.
				case 3:
					if (picker == null)
					{
						picker = new ContactPicker(activity);
					}
					
					ArrayList<String> postal = picker.getAddresses(context.getData());
					addresses = new ArrayList<Address>();
					
					for (String a : postal)
					{
						// Blank postal entries are skipped rather than geocoded.
						if (a.trim().length() > 0)
						{
							try
							{
								List<Address> temp = geocoder.getFromLocationName(a, 10);
	
								addresses.addAll(temp);
							}
							catch (IOException e)
							{
								try
								{
									List<Address> temp = backup.getFromName(a, 10);
									addresses.addAll(temp);
								}
								catch (Exception e1)
								{
									toastInUIThread(activity, R.string.nogeocoder);
								}
							}
						}
					}
					break;
				default:
					break;
				}
				
				// One Location object is reused for every address. The loop stops at the first
				// point in range, so distance holds that point's distance.
				if (addresses != null)
				{
					Location location = new Location("");
					for (Address a : addresses)
					{
						location.setLatitude(a.getLatitude());
						location.setLongitude(a.getLongitude());
						
						distance = mylocation.distanceTo(location);
						if (distance <= RANGE)
						{
							add = true;
							break;
						}
					}
				}
				
				if (add)
				{
					ArrayList<Task> tasks = retrieveContextTasks(db, context.getId());
					
					for (Task task : tasks)
					{
						// The stored distance is shown later by getHeaderText as a "(< n mi)" or
						// "(< n km)" suffix on the context header.
						task.setRange(distance);
					}
					result.addAll(tasks);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Appends into _tasks rather than replacing it, so fetchTasks must create a fresh _tasks
	 * before the call.
	 */
	private void filterTasks(ArrayList<Task> tasks)
	{
		if (_filter == null)
		{
			_tasks.addAll(tasks);
		}
		else
		{
			for (Task t : tasks)
			{
				if (_filter.test(_context, t))
				{
					_tasks.add(t);
				}
			}
		}
	}

	/**
	 * Single shared entry point that hands a fetched list to db.addSubtasks.
	 */
	public static void collectSubtasks(Database db, ArrayList<Task> tasks)
	{
		db.addSubtasks(tasks);
	}
	
	/**
	 * Order matters: display preferences first; then the method's query; hiding of future tasks
	 * except in the future view; filtering; projects for the project and completed views; the
	 * sort; and last the three update passes, which index by the final order of _projects and
	 * _tasks.
	 */
	private void fetchTasks()
	{
		ArrayList<Task> temp;
		Database db = new Database(_context);
		
		Preferences prefs = Preferences.getPreferences(_context);

		boolean sortTop = prefs.get("sortFloatingTop", false);
		boolean completed = prefs.get("showCompleted", false);
		boolean expandProjects = prefs.get("expandProjects", true);
		
		if (prefs.get(CHECKS_LEFT, true))
		{
			_view = R.layout.task_item;
		}
		else
		{
			_view = R.layout.task_item_right;
		}
		
		_stars = !DueToday.isLite(_context);
		_priority = !prefs.get("hidePriority", false);
		showNotes = prefs.get("ShowNotes", false);
		
		// One color per priority 0..3, each read from its own preference with its own default.
		_priorityColors = new int[4];
		for (int i = 0; i < _priorityColors.length; i++)
		{
			_priorityColors[i] = prefs.get(PrefValues.Color.PRIORITY[i], PrefValues.Color.DEF_PRIORITY[i]);
		}
		
		_tasks = new ArrayList<Task>();
		_projects = new ArrayList<Project>();
		_levels = new ArrayList<Integer>();
		
		_miles = (prefs.get("RangeUnits", 0) == 0);
		switch (_method)
		{
		case BYINBOX:
			temp = retrieveInboxTasks(db);
			break;
		case BYTODAY:
			temp = retrieveTodayTasks(db, true); 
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
		case BYNEARBY:
			temp = retrieveNearby(_context, db);
			break;
		case BYOVERDUE:
			temp = retrieveOverdue(db);
			break;
		case BYHOTLIST:
			temp = retrieveHotlist(prefs, db);
			break;
			
		default:
			temp = null;
			break;
		}
		
		// Every list except the future view passes through db.hideFutureTasks.
		if (_method != BYFUTURE)
		{
			db.hideFutureTasks(temp);
		}
		
		filterTasks(temp);		
				
		if (_method == BYPROJECT)
		{
			// For the all-projects list, this leading 0 is the level of the NO_PROJECT row
			// inserted at position 0 after sorting. Sub-projects are expanded only in that list,
			// and only when expandProjects is on.
			_levels.add(0);
			_projects = fetchProjects(_param, 0, db, ((_param == -1) && expandProjects));
		}
		if (_method == BYCOMPLETED)
		{
			_projects = db.fetchProjects("(`deleted`=0) and (`complete`=1)");
			for (int i = 0; i < _projects.size(); i++)
			{
				_levels.add(0);
			}
		}

		if ((_filter != null) && (_projects.size() > 0))
		{
			// Projects and their levels are filtered together to keep _levels aligned. For
			// example, _levels [0,0,1] with two projects gives offset 1, and if only the second
			// project passes, _levels becomes [0,1].
			ArrayList<Project> projects = new ArrayList<Project>();
			
			// Levels before offset belong to rows that are not in _projects.
			int offset = _levels.size() - _projects.size();
			ArrayList<Integer> levels = new ArrayList<Integer>(_levels.subList(offset, _levels.size()));
			projects.addAll(_projects);
			_projects.clear();
			_levels.subList(offset, _levels.size()).clear();
			for (int j = 0; j < projects.size(); j++)
			{
				Project p = projects.get(j);
				if (_filter.test(_context, p))
				{
					_projects.add(p);
					_levels.add(levels.get(j));
				}
			}
		}
		
        // The nearby list ignores stored sort settings and always groups by context (key 6), whose
        // header carries the distance.
        if (_method != BYNEARBY)
        {
        	Task.SortFirst = prefs.get(String.format("SortFirst_%d", getSortView(_method, _param)), 0);
        	Task.SortSecond = prefs.get(String.format("SortSecond_%d", getSortView(_method, _param)), 1);
        	Task.SortThird = prefs.get(String.format("SortThird_%d", getSortView(_method, _param)), 2);
        	Task.SortFirstReverse = getFirstSortReverse(prefs, _method, _param); 
        	Task.SortSecondReverse = getSecondSortReverse(prefs, _method, _param); 
        	Task.SortThirdReverse = getThirdSortReverse(prefs, _method, _param);
        	_custSort = prefs.get(String.format("SortCustom_%d", getSortView(_method, _param)), false);
        	// Custom order and group headers exclude each other. _groupBy still tracks the first
        	// sort key.
        	_groups = prefs.get(String.format("SortGroup_%d", getSortView(_method, _param)), false) && !_custSort;
        	_groupBy = Task.SortFirst;
        }
        else
        {
        	Task.SortFirst = 10;
        	Task.SortSecond = 0;
        	Task.SortThird = 1;
        	Task.SortThirdReverse = false; 
        	Task.SortSecondReverse = false; 
        	Task.SortFirstReverse = false;
        	_custSort = false;
        	_groups = true;
        	_groupBy = 6;
        }

        // These statics are shared by every adapter and are set immediately before the sort, so
        // anything that sorts in between would replace them.
        Task.today = DateTime.Today().decode().getTime();
        Task.SortDB = db;
        Task.SortFloatTop = sortTop;
        Task.SortList = _tasks;
        // Custom sort replaces the first key after _groupBy was captured and loads the order
        // reorder saved under the same sort-view key.
        if (_custSort)
        {
        	Task.SortFirst = 1000;
        	Task.SortOrder = db.loadSortOrder(getSortView(_method, _param));
        }
        
		Collections.sort(_tasks);
		
		// Inserted after filtering and sorting, so the NO_PROJECT row is always first and is never
		// filtered out.
		if ((_method == BYPROJECT) && (_param == -1))
		{
			Project p = new Project();
			p.setId(NO_PROJECT);
			p.setName(_context.getString(R.string.NoProjectOnly));
			_projects.add(0, p);
		}
		
		// updateDueInfo must run before updateStrings, because getHeaderText reads _dueInfo for
		// keys 1 and 8.
		updateDueInfo(db);
		updateCounts(db);
		updateStrings(db);
		
		db.close();
	}
	
	/**
	 * Builds a pre-order tree list. Complete projects are skipped along with their subtrees, and
	 * each added project appends its level to _levels in the same order. For example, A with child
	 * B, then C, gives [A,B,C] with levels 0,1,0.
	 */
	private ArrayList<Project> fetchProjects(int parent, int level, Database db, boolean subLevels)
	{
		ArrayList<Project> tree = new ArrayList<Project>();
		ArrayList<Project>projects = db.fetchProjects(parent);
		
		Collections.sort(projects);
		for (int i = 0; i < projects.size(); i++)
		{
			if (!projects.get(i).getComplete())
			{
				tree.add(projects.get(i));
				_levels.add(level);
				if (subLevels)
				{
					tree.addAll(fetchProjects(projects.get(i).getId(), level + 1, db, subLevels));
				}
			}
		}
		
		return tree;
	}

	/**
	 * Id -1 means no parent and gives null. Found projects are cached in the caller's SparseArray;
	 * a lookup that finds nothing is not cached and is repeated on the next call.
	 */
	private Project fetchProject(int id, SparseArray<Project> list, Database db)
	{
		Project p;
		
		if (id == -1)
		{
			p = null;
		}
		else
		{
			p = list.get(id);
			if (p == null)
			{
				p = db.fetchProject(id);
				if (p != null)
				{
					list.put(id, p);
				}
			}
		}
		
		return p;
	}
	
	/**
	 * Builds the date formats once, then fills one DueInfo per row. Overdue is judged against the
	 * start of today, except for timed task due dates, which are compared with the current
	 * instant.
	 */
	private void updateDueInfo(Database db)
	{
		int pSize = _projects.size();
		int length = pSize + _tasks.size();
		Date d;
		long now;
		String myFormat;
		boolean dueToday;
		boolean showDue, showStart, showYear;
		DateFormat fullDate, noTime, fullFormat;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		SparseArray<Project> projects = new SparseArray<Project>();
		
		showDue = prefs.getBoolean("ShowDue", false);
		showStart = prefs.getBoolean("ShowStart", false);
		showYear = prefs.getBoolean("ShowYear", false);
		myFormat = prefs.getString("LongDateFormat", "MMMM d, yyyy");
		
		fullDate = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
		fullFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT);
		noTime = new SimpleDateFormat(myFormat);

		// The casts need the platform DateFormat factories to return SimpleDateFormat instances.
		String pattern = ((SimpleDateFormat)fullFormat).toPattern();
		String pattern2 = ((SimpleDateFormat)noTime).toPattern();
		
		// Keeps the time part of the locale pattern from its first h or H and puts the user's long
		// date before it. For example, "M/d/yy h:mm a" with the default format gives "MMMM d, yyyy
		// h:mm a".
		int timeIndex = pattern.toLowerCase().indexOf('h');
		pattern = myFormat + " " + pattern.substring(timeIndex);
		// Removes the separators just before the year, then the year itself. "MMMM d, yyyy h:mm a"
		// becomes "MMMM dyyyy h:mm a" and then, after replaceAll, "MMMM d h:mm a"; "MMMM d, yyyy"
		// becomes "MMMM d".
		if (!showYear)
		{
			int index = pattern.toLowerCase().indexOf('y') - 1;
			int len = 0;
			
			while (index >= 0)
			{
				char ch = pattern.charAt(index);
				if ((ch == ' ') || (ch == ',') || (ch == '/') || (ch == '-') || (ch == '.'))
				{
					index--;
					len++;
				}
				else
				{
					break;
				}
			}
			
			if (len > 0)
			{
				pattern = pattern.substring(0, index + 1) + pattern.substring(index + len + 1);
			}
			
			index = pattern2.toLowerCase().indexOf('y') - 1;
			len = 0;
			while (index >= 0)
			{
				char ch = pattern2.charAt(index);
				if ((ch == ' ') || (ch == ',') || (ch == '/') || (ch == '-') || (ch == '.'))
				{
					index--;
					len++;
				}
				else
				{
					break;
				}
			}
			
			if (len > 0)
			{
				pattern2 = pattern2.substring(0, index + 1) + pattern2.substring(index + len + 1);
			}
			
			fullFormat = new SimpleDateFormat(pattern.replaceAll("[^\\p{Alpha}\\s*]*y+[^\\p{Alpha}\\s*]*", ""));
			noTime = new SimpleDateFormat(pattern2.replaceAll("[^\\p{Alpha}\\s*]*y+[^\\p{Alpha}\\s*]*", ""));
		}
		else if (pattern.indexOf("yyyy") == -1)
		{
			fullFormat = new SimpleDateFormat(pattern.replace("yy", "yyyy"));
			noTime = new SimpleDateFormat(pattern2.replace("yy", "yyyy"));
		}
		
		// now is the start of today in milliseconds; nowDate is the current instant, used only for
		// timed due dates.
		d = DateTime.Today().decode();
		Date nowDate = new Date();
		
		now =  d.getTime();
		
		_dueInfo = new DueInfo[length];
		for (int i = 0; i < length; i++)
		{
			Date due = null;
			Date start = null;
			Project parent = null;
			
			_dueInfo[i] = new DueInfo();
			_dueInfo[i].today = false;
			_dueInfo[i].overdue = false;
			_dueInfo[i].header = "";
			
			// A completed task shows its completion date in the short locale format and skips
			// every rule below.
			if ((i >= pSize) && _tasks.get(i - pSize).getComplete())
			{
				_dueInfo[i].text = "";
				_dueInfo[i].text = fullDate.format(_tasks.get(i - pSize).getCompletedOn());
				
			}
			else if ((i < pSize) && (_projects.get(i).getComplete()))
			{
				_dueInfo[i].text = "";
			}
			else
			{
				DateFormat currentFormat = fullDate;
				
				// A project is overdue when its due date is before today's start, and due today
				// only when it equals that start exactly.
				if (i < pSize)
				{
					Project p = _projects.get(i);
					due = p.getDue();
					parent = fetchProject(p.getParent(), projects, db);
					dueToday = false;
					
					if (due != null)
					{
						_dueInfo[i].overdue = (due.getTime() < now);
						if (due.getTime() == now)
						{
							dueToday = true;
						}
					}
				}
				else
				{
					Task t = _tasks.get(i - pSize);
					
					due = t.getDue();
					start = t.getStart();
					parent = fetchProject(t.getProject(), projects, db);
					dueToday = t.getToday();
					// Tasks without a due time use the long date alone; timed tasks use the long
					// date plus time.
					if (!t.getDueTime())
					{
						currentFormat = noTime;
					}
					else
					{
						currentFormat = fullFormat;
					}
					
					if (due != null)
					{
						if (due.getTime() < now)
						{
							dueToday = true;
						}
						else
						{
							dueToday = false;
						}
					}
					
					
					// A task is overdue when due on an earlier day, or, when it has a due time,
					// due earlier than the current instant. For example, due today at 09:00 is
					// overdue at 10:00.
					if (due != null)
					{
						if (due.getTime() < now)
						{
							_dueInfo[i].overdue = true;
						}
						else
						{
							if (t.getDueTime() && (due.getTime() < nowDate.getTime()))
							{
								_dueInfo[i].overdue = true;
							}
						}
					}
				}
				
				// an overdue parent project makes the item overdue too
				while (!_dueInfo[i].overdue && (parent != null))
				{
					// Climbs through cached ancestors until one is overdue or the chain ends. An
					// ancestor with a due date still in the future does not stop the climb. The
					// first overdue ancestor supplies the date shown, and start is dropped.
					Date otherDue = parent.getDue();
					
					if (otherDue != null)
					{
						_dueInfo[i].overdue = (otherDue.getTime() < now);
						if (_dueInfo[i].overdue)
						{
							due = otherDue;
							start = null;
						}
					}
					if (!_dueInfo[i].overdue)
					{
						parent = fetchProject(parent.getParent(), projects, db);
					}
				}
				
				// Only the direct parent task is checked, one level up, and only when no project
				// already made the row overdue.
				if ((i >= pSize) && !_dueInfo[i].overdue && (_tasks.get(i - pSize).getParent() != -1))
				{
					Date otherDue;
					Task pt;
					int id = _tasks.get(i - pSize).getParent();
					
					pt = db.fetchTask(id);
					
					if (pt != null)
					{
						otherDue = pt.getDue();
					}
					else
					{
						otherDue = null;
					}
					
					if (otherDue != null)
					{
						_dueInfo[i].overdue = (otherDue.getTime() < now);
						if (_dueInfo[i].overdue)
						{
							due = otherDue;
						}
					}
				}
				
				if (_dueInfo[i].overdue || (due != null))
				{
					String text;
					String header = "";
					
					if (due != null)
					{
						text = currentFormat.format(due);
						header = noTime.format(due);
						if (showStart && (start != null))
						{
							text = currentFormat.format(start) + "-" + text;
						}
					}
					else
					{
						text = _context.getString(R.string.Overdue);
					}
				
					// An overdue row shows its age as a day count unless ShowDue is on. The
					// DateTime difference is truncated, so 2.7 gives "2 days" and 1.4 gives "1
					// day".
					if (_dueInfo[i].overdue && !showDue)
					{
						int delta = (int) (DateTime.Now().getValue() - DateTime.encode(due).getValue());
					
						_dueInfo[i].text = String.format("%d %s", delta, 
													     _context.getString((delta == 1 ? R.string.day : R.string.days)));
					}
					else
					{
						// Clears the time of day so a timed due date today matches today's start;
						// such rows get the today style and read "Today" unless ShowDue is on.
						Date temp = new Date(due.getYear(), due.getMonth(), due.getDate());
						if (temp.getTime() == now)
						{
							_dueInfo[i].today = true;
							if (!showDue)
							{
								_dueInfo[i].text = _context.getString(R.string.Today);
							}
							else
							{
								_dueInfo[i].text = text;
							}
						}
						else
						{
							_dueInfo[i].text = text;
						}
					}
					_dueInfo[i].header = header;
				}
				else
				{
					boolean today;
					
					// With no due date, the today flag drives the label, except in the today list
					// itself, where it is not shown.
					today = (_method != BYTODAY) && dueToday;
					if (!today)
					{
						if (start == null)
						{
							_dueInfo[i].text = "";
							_dueInfo[i].overdue = false;
						}
						else
						{
							_dueInfo[i].text = currentFormat.format(start);
							_dueInfo[i].overdue = false;
						}
					}
					else
					{
						if (!showDue)
						{
							_dueInfo[i].text = _context.getText(R.string.Today);
						}
						else
						{
							_dueInfo[i].text = "";
							if (showStart && (start != null))
							{
								_dueInfo[i].text = currentFormat.format(start) + "-";
								_dueInfo[i].header = noTime.format(start) + "-";
							}
						}
						_dueInfo[i].overdue = false;
						_dueInfo[i].today = true;
					}
				}
				// When the row is neither overdue nor today and ShowDue is off, this replaces any
				// start-due range with the due date alone.
				if (!_dueInfo[i].overdue && !_dueInfo[i].today && !showDue && (due != null))
				{
					_dueInfo[i].text = currentFormat.format(due);
					_dueInfo[i].header = noTime.format(due);
				}
			}
		}
	}
	
	/**
	 * Fills the counts in _projects order. The NO_PROJECT row counts project -1, tasks without a
	 * project.
	 */
	private void updateCounts(Database db)
	{
		int i = 0;
		
		_counts = new int[_projects.size()];
		_overdue = new int[_projects.size()]; 
		
		for (final Project project : _projects)
		{
			if (project.getId() != NO_PROJECT)
			{
				_counts[i] = db.getProjectCount(project.getId(), false);
				_overdue[i++] = db.getProjectOverdueCount(project.getId(), false);
				
			}
			else
			{
				_counts[i] = db.getProjectCount(-1, false);
				_overdue[i++] = db.getProjectOverdueCount(-1, false);
			}
			
			
		}
	}
	
	/**
	 * Fills _contexts for project rows first, then for task rows. i keeps counting, so for tasks i
	 * - pSize is the task index. For tasks, an empty string is cached for a missing context or
	 * project id, so it is not looked up again and shows as null.
	 */
	private void updateStrings(Database db)
	{
		Preferences prefs = Preferences.getPreferences(db.getDBContext());
		int pSize = _projects.size();
		int i = 0;
		SparseArray<String> cxts = new SparseArray<String>();
		SparseArray<String> prjs = new SparseArray<String>();
		
		DateFormat format = new SimpleDateFormat("EEEE");
		DateFormat pFormat = new SimpleDateFormat(prefs.get("LongDateFormat", "MMMM d, yyyy"));
		
		// Sized by getCount, which covers projects plus tasks, because _contexts is indexed by
		// full list position.
		_contexts = new String[getCount()];
		_taskProjects = new String[_tasks.size()];
		_headers = new String[_tasks.size()];

		for (Project p : _projects)
		{
			String name = cxts.get(p.getContext());
			if (name != null)
			{
				_contexts[i++] = name;
			}
			else
			{
				Cxt cxt = db.fetchContext(p.getContext());
				
				_contexts[i++] = (cxt != null ? cxt.getName() : null);
				if (cxt != null)
				{
					cxts.put(cxt.getId(), cxt.getName());
				}
			}
		}
		for (Task t : _tasks)
		{
			if (t.getContext() == -1)
			{
				_contexts[i] = null;
			}
			else
			{
				String name = cxts.get(t.getContext());
				if (name != null)
				{
					if (name.length() > 0)
					{
						_contexts[i] = name;
					}
					else
					{
						_contexts[i] = null;
					}
				}
				else
				{
					Cxt cxt = db.fetchContext(t.getContext());
					
					_contexts[i] = (cxt != null ? cxt.getName() : null);
					if (cxt != null)
					{
						cxts.put(cxt.getId(), cxt.getName());
					}
					else
					{
						cxts.put(t.getContext(), "");
					}
				}
			}
			
			if (t.getProject() == -1)
			{
				_taskProjects[i - pSize] = null;
			}
			else
			{
				String name = prjs.get(t.getProject());
				if (name != null)
				{
					if (name.length() > 0)
					{
						_taskProjects[i - pSize] = name;
					}
					else
					{
						_taskProjects[i - pSize] = null;
					}
				}
				else
				{
					Project p = db.fetchProject(t.getProject());
					
					_taskProjects[i - pSize] = p != null ? p.getFullDisplayName() : null;
					if (p != null)
					{
						prjs.put(p.getId(), p.getFullDisplayName());
					}
					else
					{
						prjs.put(t.getProject(), "");
					}
				}
			}
			
			// Headers are built in task order because getHeaderText copies the previous header
			// when the grouping value repeats. The context and project names for this task are
			// filled just above, before it runs.
			_headers[i - pSize] = getHeaderText(i - pSize, pFormat);
			
			// When grouping by due (1) or start (4), a header gains " - " and the weekday name
			// from pattern EEEE, except in the completed view.
			if (_method != BYCOMPLETED)
			{
				if ((_groupBy == 1) && (_tasks.get(i - pSize).getDue() != null))
				{
					String name = format.format(_tasks.get(i - pSize).getDue());
				
					_headers[i - pSize] += " - " + name;
				}
				else if ((_groupBy == 4) && (_tasks.get(i - pSize).getStart() != null))
				{
					String name = format.format(_tasks.get(i - pSize).getStart());
				
					_headers[i - pSize] += " - " + name;
				}
			}
			
			i++;
		}
	}
	
	/**
	 * Header text for task p under key _groupBy: 0 priority name, 1 due label, 2 subject, 3 status
	 * name, 4 start or else due date, 5 project, 6 context, 7 starred, 8 completion, 9 importance.
	 * Keys 0, 3, 4 and 6 copy the previous task's header when the value repeats.
	 */
	private String getHeaderText(int p, DateFormat f)
	{
		String s;
		Task t = _tasks.get(p);
		
		switch (_groupBy)
		{
		case 0:
			if ((p != 0) && (_tasks.get(p - 1).getPriority() == t.getPriority()))
			{
				s = _headers[p - 1];
			}
			else
			{
				String[] priorities = _context.getResources().getStringArray(R.array.Priorities);
				
				// Priorities are clamped into the array: below 0 reads the first entry and above 3
				// the fourth.
				if (t.getPriority() < 0)
				{
					s = priorities[0];
				}
				else
				{
					if (t.getPriority() > 3)
					{
						s = priorities[3];
					}
					else
					{
						s = priorities[t.getPriority()];
					}
				}
			}
			break;
		case 5:
			if (_taskProjects[p] == null)
			{
				s = _context.getString(R.string.None);
			}
			else
			{
				s = _taskProjects[p];
			}
			break;
		case 6:
			if ((p != 0) && (_tasks.get(p -1).getContext() == t.getContext()))
			{
				s = _headers[p - 1];
			}
			else
			{
				String extra = "";
				
				// Nearby headers add a rounded-up distance. 3000 m gives 3000 * 0.000621371, about
				// 1.86, so "(< 2 mi)", or 3.0 km, so "(< 4 km)".
				if (_method == BYNEARBY)
				{
					float range = t.getRange();
					String unit;
					
					if (_miles)
					{
						unit = "mi";
						range *= 0.000621371;
					}
					else
					{
						unit = "km";
						range /= 1000;
					}
					extra = String.format(" (< %d %s)", ((int)range) + 1, unit);
				}
				
				if (_contexts[_projects.size() + p] == null)
				{
					s = _context.getString(R.string.None) + extra;
				}
				else
				{
					s = _contexts[_projects.size() + p] + extra;
				}
			}
			break;
		case 3:
			if ((p != 0) && (t.getStatus() == _tasks.get(p - 1).getStatus()))
			{
				s = _headers[p - 1];
			}
			else
			{
				String[] statuses = _context.getResources().getStringArray(R.array.Statuses);
			
				// Statuses outside 0..10 use the first name in the array.
				if ((t.getStatus() >= 0)  && (t.getStatus() <= 10))
				{
					s = statuses[t.getStatus()];
				}
				else
				{
					s = statuses[0];
				}
			}
			break;
		case 4:
			if ((p != 0) && (t.getStart() != null) && (t.getStart() == _tasks.get(p - 1).getStart()))
			{
				s = _headers[p - 1];
			}
			else if ((t.getStart() == null) && (t.getDue() == null))
			{
				s = _context.getString(R.string.None);
			}
			else if (t.getStart() != null)
			{
				s = f.format(t.getStart());
			}
			else
			{
				s = f.format(t.getDue());
			}
			break;
		case 2:
			s = t.getSubject();
			break;
		case 9:
			s = String.format(_context.getString(R.string.ImportanceLevel), t.getImportance());
			break;
		case 7:
			if (t.getStar())
			{
				s = _context.getString(R.string.FolderStarred);
			}
			else
			{
				s = _context.getString(R.string.None);
			}
			break;
		case 1:
			// Uses the long-date header when one was built, falls back to the row's due text, and
			// shows "None" when both are empty.
			if (_dueInfo[_projects.size() + p].header.length() == 0)
			{
				s = _dueInfo[_projects.size() + p].text.toString();
			}
			else
			{
				s = _dueInfo[_projects.size() + p].header.toString();
			}

			if (s.equals(""))
			{
				s = _context.getString(R.string.None);
			}
			break;
		case 8:
			// In the completed view this groups by completion date text. Elsewhere it only
			// separates complete tasks from the rest.
			if (_method == BYCOMPLETED)
			{
				s = _dueInfo[_projects.size() + p].text.toString();
			}
			else
			{
				s = (t.getComplete() ? _context.getString(R.string.Complete) : _context.getString(R.string.None));
			}
			break;
		default:
			s = "";
			break;
		}
		return s;
	}
	
	@Override
	public int getCount()
	{
		return _projects.size() + _tasks.size();
	}

	/**
	 * Returns null for positions past the last task instead of throwing.
	 */
	@Override
	public Object getItem(int position)
	{
		if (position < _projects.size())
		{
			return 	_projects.get(position);
		}
		else if (position - _projects.size() < _tasks.size())
		{
			return _tasks.get(position - _projects.size());
		}
		else
		{
			return null;
		}
	}
	
	public int getItemType(int position)
	{
		return (position < _projects.size() ? TaskAdapter.TYPE_PROJECT : TaskAdapter.TYPE_TASK);
	}
	
	@Override
	public long getItemId(int position)
	{
		if (position < _projects.size())
		{
			return _projects.get(position).getId();
		}
		else
		{
			return _tasks.get(position - _projects.size()).getId();
		}
	}
	
	/**
	 * Empty text hides the due view. Otherwise the style is chosen by priority: overdue first,
	 * then today, then normal.
	 */
	private void updateDueDate(int position, TextView due)
	{
		int length = _dueInfo[position].text.length(); 
		 
		if  (length == 0)
		{
			due.setVisibility(View.GONE);
			due.setText("");
		}
		else
		{
			due.setVisibility(View.VISIBLE);
			due.setText(_dueInfo[position].text);
			if (_dueInfo[position].overdue)
			{
				due.setTextAppearance(_context, R.style.Overdue);
			}
			else
			{
				if (_dueInfo[position].today)
				{
					due.setTextAppearance(_context, R.style.DueToday);
				}
				else
				{
					due.setTextAppearance(_context, R.style.NormalDue);
				}
			}
		}
	}
	
	/**
	 * Binds a project row. Badges show only nonzero counts, indentation is half the icon width per
	 * level (a 32 px icon at level 2 gives 32 px), and the checkbox's flipper is made invisible
	 * for the NO_PROJECT row, keeping its space, so it cannot be completed.
	 */
	private void projectView(View view, Wrapper wrapper, int position)
	{
		Project project = _projects.get(position);
		wrapper.getComplete().setChecked(project.getComplete());
		wrapper.getSubject().setText(project.getName());
		wrapper.getOverdue().setText(Integer.toString(_overdue[position]));
		wrapper.getCount().setText(Integer.toString(_counts[position]));
		updateDueDate(position, wrapper.getDue());
		wrapper.updateComplete();
		wrapper.getCount().setVisibility(_counts[position] != 0 ? View.VISIBLE : View.GONE);
		wrapper.getOverdue().setVisibility(_overdue[position] != 0 ? View.VISIBLE : View.GONE);
		wrapper.getProject().setVisibility(View.GONE);
		wrapper.getRepeat().setVisibility(View.GONE);
		wrapper.getNotes().setVisibility((project.getNotes().length() == 0) ? View.GONE : View.VISIBLE);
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
		wrapper.getTimer().setVisibility(View.GONE);
		wrapper.getPStatus().setVisibility(View.VISIBLE);
		// Status 0 shows the normal project icon; any other status shows the hold icon.
		if (project.getStatus() == 0)
		{
			wrapper.getPStatus().setImageResource(R.drawable.projects);
		}
		else
		{
			wrapper.getPStatus().setImageResource(R.drawable.projecthold);
		}
		
		int level = _levels.get(position);
		
		ViewGroup.LayoutParams params = wrapper.getPadding().getLayoutParams();
		params.width = (_iconWidth / 2) * level;

		wrapper.getPadding().setLayoutParams(params);
		wrapper.getPadding().setVisibility(View.VISIBLE);
		
		if (project.getTags().size() > 0)
		{
			wrapper.getTag().setVisibility(View.VISIBLE);
		}
		else
		{
			wrapper.getTag().setVisibility(View.GONE);
		}
		
		((ViewFlipper)wrapper.getComplete().getParent()).setVisibility(project.getId() == NO_PROJECT ? View.INVISIBLE : View.VISIBLE);
	}
	
	/**
	 * True when the task's parent sits above it in an unbroken run of siblings. For example, [P,
	 * A, B] with A and B under P gives true for B, but [P, X, B] gives false because X breaks the
	 * run.
	 */
	private boolean indentTask(int taskIndex)
	{
		Task task = _tasks.get(taskIndex);
		
		if (task.getParent() != -1)
		{
			int parent = task.getParent();
			int index = taskIndex - 1;
			
			while (index >= 0)
			{
				if (_tasks.get(index).getId() == parent)
				{
					return true;
				}
				if (_tasks.get(index).getParent() != parent)
				{
					return false;
				}
				index--;
			}
		}
		
		return false;
	}
	
	/**
	 * Binds a task row. Subtasks whose parent is directly above them get one full icon width of
	 * padding.
	 */
	private void taskView(View view, Wrapper wrapper, int position)
	{
		Task task = _tasks.get(position);
		boolean hasParent = indentTask(position);
		
		ViewGroup.LayoutParams params = wrapper.getPadding().getLayoutParams();
		params.width = _iconWidth;

		wrapper.getPadding().setLayoutParams(params);
		wrapper.getPadding().setVisibility((hasParent ? View.VISIBLE : View.GONE));
		
		wrapper.getComplete().setChecked(task.getComplete());
		wrapper.getSubject().setText(task.getSubject());
		
		// Completed-view rows are all complete, so only other views set or clear the
		// strike-through.
		if (_method != BYCOMPLETED)
		{
			if (task.getComplete())
			{
				wrapper.getSubject().setPaintFlags(wrapper.getSubject().getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
			else
			{
				wrapper.getSubject().setPaintFlags(wrapper.getSubject().getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}
		
		if (_taskProjects[position] == null)
		{
			wrapper.getProject().setVisibility(View.GONE);
		}
		else
		{
			wrapper.getProject().setText(_taskProjects[position]);
			// Under project grouping the header already names the project, so the row label is
			// hidden.
			if (_groups && (_groupBy == 5))
			{
				wrapper.getProject().setVisibility(View.GONE);
			}
			else
			{
				wrapper.getProject().setVisibility(View.VISIBLE);
			}
		}
		
		updateDueDate(_projects.size() + position, wrapper.getDue());
		wrapper.updateComplete();
		wrapper.getOverdue().setVisibility(View.GONE);
		wrapper.getCount().setVisibility(View.GONE);
		
		if (task.getRepeat().repeat)
		{
			wrapper.getRepeat().setVisibility(View.VISIBLE);
		}
		else
		{
			wrapper.getRepeat().setVisibility(View.GONE);
		}
		
		wrapper.getTag().setVisibility(task.getTags().size() > 0 ? View.VISIBLE : View.GONE);
		
		if (task.getNotes().length() > 0)
		{
			wrapper.getNotes().setVisibility(View.VISIBLE);
			if (showNotes)
			{
				wrapper.getNotePreview().setVisibility(View.VISIBLE);
				wrapper.getNotes().setVisibility(View.GONE);

				// For example, a 150-character note shows its first 97 characters plus "...".
				if (task.getNotes().length() > MAX_NOTE_PREVIEW)
				{
					wrapper.getNotePreview().setText(task.getNotes().substring(0, MAX_NOTE_PREVIEW - 3) + "...");
				}
				else
				{
					wrapper.getNotePreview().setText(task.getNotes());
				}
			}
			else
			{
				wrapper.getNotePreview().setVisibility(View.GONE);
			}
		}
		else
		{
			wrapper.getNotes().setVisibility(View.GONE);
			wrapper.getNotePreview().setVisibility(View.GONE);
		}
		
		// Under due grouping the header already shows the date, so the row's due label is hidden.
		if (_groups && (_groupBy == 1))
		{
			wrapper.getDue().setVisibility(View.GONE);
		}
		
		if (task.getReminder() != null)
		{
			wrapper.getReminder().setVisibility(View.VISIBLE);
		}
		else
		{
			wrapper.getReminder().setVisibility(View.GONE);
		}
		
		if ((task.getPriority() <= 3) && (task.getPriority() >= 0))
		{
			wrapper.getPriority().setBackgroundColor(_priorityColors[task.getPriority()]);
		}
		else
		{
			wrapper.getPriority().setBackgroundColor(0);
		}
		wrapper.getPriority().setVisibility(_priority ? View.VISIBLE : View.GONE);
		
		wrapper.getStar().setVisibility(_stars && task.getStar() ? View.VISIBLE : View.GONE);		
		
		wrapper.getCalendar().setVisibility(task.getCalendarId() > 0 ? View.VISIBLE : View.GONE);
		wrapper.getDelegate().setVisibility(task.getPerson().size() > 0 ? View.VISIBLE : View.GONE);
		wrapper.getSubtask().setVisibility(View.GONE);
		wrapper.getTimer().setVisibility(task.getTimerOn() == null ? View.GONE : View.VISIBLE);
		if ((task.getStatus() == 1) || (task.getStatus() == 2))
		{
			wrapper.getStatus().setImageResource(R.drawable.status_next);
			wrapper.getStatus().setVisibility(View.VISIBLE);
		}
		else if ((task.getStatus() >= 6) && (task.getStatus() <= 8))
		{
			wrapper.getStatus().setImageResource(R.drawable.status_someday);
			wrapper.getStatus().setVisibility(View.VISIBLE);
		}
		else if (task.getStatus() == 5)
		{
			wrapper.getStatus().setImageResource(R.drawable.status_waiting);
			wrapper.getStatus().setVisibility(View.VISIBLE);
		}
		else
		{
			wrapper.getStatus().setVisibility(View.GONE);
		}
		// A header shows on the first row, or where its text differs from the nearest earlier row
		// that is not an indented subtask. Subtasks never show headers, which keeps a group from
		// splitting inside a parent's children.
		if (_groups)
		{
			int prevItem = position - 1;
			
			while ((prevItem > 0) && indentTask(prevItem))
			{
				prevItem--;
			}
			
			boolean vis = (((position == 0) || (_headers[position].compareTo(_headers[prevItem]) != 0)) && !hasParent);

			wrapper.getHeader().setText(_headers[position]);
			wrapper.getHeader().setVisibility(vis ? View.VISIBLE : View.GONE);
		}
		else
		{
			wrapper.getHeader().setVisibility(View.GONE);
		}
		wrapper.getReorder().setVisibility(_custSort ? View.VISIBLE : View.GONE);
		wrapper.getPStatus().setVisibility(View.GONE);
	}
	
	/**
	 * Inflates a row only when no recycled view is given. Font sizes and click listeners are set
	 * once per inflated view, while the boxed position tags are rewritten on every bind so the
	 * shared listeners know which row was tapped.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Wrapper wrapper = null;
		int pSize = _projects.size();
		Integer boxedPosition = position;
		
		if (convertView == null)
		{
			convertView = _context.getLayoutInflater().inflate(_view, null);
			wrapper = new Wrapper(convertView);
			convertView.setTag(wrapper);
			
			fonts.adjustSize(4, wrapper.getSubject());
			fonts.adjustSize(5, wrapper.getContext());
			fonts.adjustSize(6, wrapper.getDue());
			fonts.adjustSize(7, wrapper.getProject());
			fonts.adjustSize(1, wrapper.getCount());
			fonts.adjustSize(1, wrapper.getOverdue());

			wrapper.getComplete().setOnClickListener(onComplete);
			wrapper.getDelete().setOnClickListener(onDelete);
		}
		else
		{
			wrapper = (Wrapper)convertView.getTag();
		}
		
		wrapper.getComplete().setTag(boxedPosition);
		wrapper.getDelete().setTag(boxedPosition);
		if (position < pSize)
		{
			projectView(convertView, wrapper, position);
		}
		else
		{
			taskView(convertView, wrapper, position - pSize);
		}
		if (_contexts[position] == null)
		{
			wrapper.getContext().setVisibility(View.GONE);
		}
		else
		{
			if ((_groups) && (_groupBy == 6))
			{
				wrapper.getContext().setVisibility(View.GONE);
			}
			else
			{
				wrapper.getContext().setVisibility(View.VISIBLE);
			}
			wrapper.getContext().setText(_contexts[position]);
		}
		
		// The current context or project would repeat on every row, so its label is hidden.
		if (_method == BYCONTEXT)
		{
			wrapper.getContext().setVisibility(View.GONE);
		}
		else if (_method == BYPROJECT)
		{
			wrapper.getProject().setVisibility(View.GONE);
		}
		
		// The completed view leaves checked rows unhighlighted, overriding the styling
		// updateComplete applied.
		if ((_method != BYCOMPLETED) && (wrapper.getComplete().isChecked()))
		{
			wrapper.getMainLayout().setBackgroundResource(R.drawable.complete_selector);
			wrapper.getSubject().setTextColor(Color.WHITE);
		}
		else
		{
			wrapper.getMainLayout().setBackgroundResource(android.R.color.transparent);
			wrapper.getSubject().setTextColor(_defSubjectColor);
		}
		
		// A recycled row may show either flipper face, so the face is corrected here to match edit
		// mode, and selected rows are highlighted.
		if (_delMode)
		{
			wrapper.getDelete().setImageResource((_toDelete[position] ? _deleteChecked : _deleteUnchecked));
			if (_toDelete[position])
			{
				wrapper.getMainLayout().setBackgroundResource(R.color.HoloBlueLight);
			}
			if (wrapper.getDelete().getVisibility() == View.GONE)
			{
				wrapper.getFlipper().showNext();
			}
		}
		else if (wrapper.getDelete().getVisibility() == View.VISIBLE)
		{
			wrapper.getFlipper().showNext();
		}
		
		return convertView;
	}
	
	/**
	 * The NO_PROJECT row of the all-projects list cannot be selected. Other positions update the
	 * counts and redraw before the base class is told.
	 */
	@Override
	public void toggleSelect(int position)
	{
		if (!((_method == BYPROJECT) && (_param == -1) && (position == 0)))
		{
			toggleSelectInternal(position);
			this.notifyDataSetInvalidated();
			super.toggleSelect(position);
		}
	}
	
	/**
	 * Keeps the two counters in step with the flag. The edit panel is shown once anything is
	 * selected and hidden when both counts reach zero.
	 */
	private void toggleSelectInternal(int position)
	{
		_toDelete[position] = !_toDelete[position];

		if (_toDelete[position])
		{
			if (position < _projects.size())
			{
				_selProjectCount++;
			}
			else
			{
				_selCount++;
			}
			if ((_selCount >= 1) || (_selProjectCount >= 1))
			{
				_context.showEditPanel(true);
			}
		}
		else 
		{
			if (position < _projects.size())
			{
				_selProjectCount--;
			}
			else
			{
				_selCount--;
			}
			if ((_selCount <= 0) && (_selProjectCount <= 0))
			{
				_context.showEditPanel(false);
			}
		}
	}
	
	/**
	 * Puts extras on a new-task intent so the task lands in the current list. NO_PROJECT or a
	 * missing project adds nothing; a project copies its id, context, due (0 when unset) and tags;
	 * a date list sets due, and start when TEditStart is on.
	 */
	public void setDefaults(Intent intent)
	{
		if (_method == BYCONTEXT)
		{
			intent.putExtra("context", _param);
		}
		else if (_method == BYPROJECT)
		{
			Database db = new Database(_context);
			Project project = db.fetchProject(_param);
			
			if ((_param == NO_PROJECT) || (project != null))
			{
				if (_param != NO_PROJECT)
				{
					intent.putExtra("project", _param);
					intent.putExtra("context", project.getContext());
					if (project.getDue() == null)
					{
						intent.putExtra("due", 0);
					}
					else
					{
						intent.putExtra("due", project.getDue().getTime());
					}
					intent.putExtra("tags", project.getTagStr());
				}
			}
			db.close();
		}
		else if ((_method == BYTODAY) || (_method == BYHOTLIST))
		{
			intent.putExtra("due", new Date().getTime());
		}
		else if (_method == BYSTARRED)
		{
			intent.putExtra("star", true);
		}
		else if (_method == BYDATE)
		{
			DateTime date = new DateTime(_param);
			boolean start;

			start = Preferences.getPreferences(_context).get("TEditStart", true);
			if (start)
			{
				intent.putExtra("start", date.decode().getTime());
			}
			intent.putExtra("due", date.decode().getTime());
		}
		else if (_method == BYSOMEDAY)
		{
			intent.putExtra("status", 8);
		}
		else if (_method == BYWAITING)
		{
			intent.putExtra("status", 5);
		}
		else if (_method == BYPERSON)
		{
			// Person lists set status 4 and pass the person id as a string.
			intent.putExtra("status", 4);
			intent.putExtra("person", Integer.toString(_param));
		}
		else if ((_method == BYTAG) && (_param != -1))
		{
			// The untagged list (-1) gives no tag, so the new task stays in it.
			intent.putExtra("tags", Integer.toString(_param));
		}
		else if (_method == BYNEXT)
		{
			intent.putExtra("status", 1);
		}
	}

	/**
	 * Taps are ignored in edit mode, where they select rows instead.
	 */
	public void openItem(int position, OpenItem open)
	{
		if (!_delMode)
		{
			if (position < _projects.size())
			{
				Project project = _projects.get(position);
				
				open.openProject(project.getId());
			}
			else
			{
				Task task = _tasks.get(position - _projects.size());
				
				open.openTask(task.getId());
			}
		}
	}
	
	public static abstract class OpenItem
	{
		public abstract void openProject(int projectID);
		
		public abstract void openTask(int taskID);
	}
	
	public boolean isDelMode()
	{
		return _delMode;
	}
	
	/**
	 * True when the task's parent appears anywhere in the current list, not just directly above
	 * it.
	 */
	private boolean isTaskSubtaskInList(Task task)
	{
		if (task.getParent() != -1)
		{
			int size = _tasks.size();
			
			for (int i = 0; i < size; i++)
			{
				if (_tasks.get(i).getId() == task.getParent())
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Moves a top-level target down past any subtasks whose parent is listed, so the task does not
	 * land inside another task's children, and clamps it to the last index.
	 */
	private int getParentPosition(Task task, int from, int to)
	{
		int count = _tasks.size();
		
		while ((to < count) && isTaskSubtaskInList(_tasks.get(to)))
		{
			to++;
		}
		
		return to >= count ? count - 1 : to;
	}
	
	/**
	 * Clamps a subtask's target into the run of siblings between its parent and the first
	 * non-sibling after it. For example, with parent at 2 and siblings at 3..5, a target of 0
	 * becomes 3 and 9 becomes 5.
	 */
	private int getSubtaskPosition(Task task, int from, int to)
	{
		int count = _tasks.size();
		int minPosition = 0;
		int maxPosition = count - 1;
		int i = from - 1;
		
		while (i >= 0)
		{
			if (_tasks.get(i).getId() == task.getParent())
			{
				minPosition = i + 1;
				break;
			}
			i--;
		}
		
		i = from + 1;
		while (i < count)
		{
			if (_tasks.get(i).getParent() != task.getParent())
			{
				maxPosition = i - 1;
				break;
			}
			i++;
		}
		
		if (to < minPosition)
		{
			to = minPosition;
		}
		else if (to > maxPosition)
		{
			to = maxPosition;
		}
		
		return to;
	}
	
	/**
	 * Collects the contiguous run of tasks right after index whose parent is the given id. Deeper
	 * descendants end the run.
	 */
	private ArrayList<Task> getSubtasksFromList(int parent, int index)
	{
		ArrayList<Task> tasks = new ArrayList<Task>();
		
		int i = index;
		while ((i < _tasks.size()) && (_tasks.get(i).getParent() == parent))
		{
			tasks.add(_tasks.get(i));
			i++;
		}
		
		return tasks;
	}
	
	/**
	 * Takes full list positions and converts them to task indices, clamped at 0. The task moves
	 * together with its direct subtasks, the new order is written as 0-based indices, and the
	 * position arrays are rebuilt because indices shifted.
	 */
	public void reorder(int from, int to)
	{
		Task source;
		int newPos;
		ArrayList<Task.Sort> order;
		Database db;
		ArrayList<Task> subtasks;
		
		if (to != from)
		{
			from -= _projects.size();
			to -= _projects.size();
			if (from < 0)
			{
				from = 0;
			}
			if (to < 0)
			{
				to = 0;
			}
			
			source = _tasks.get(from);
			subtasks = getSubtasksFromList(source.getId(), from + 1);
			
			if (!isTaskSubtaskInList(source))
			{
				newPos = getParentPosition(source, from, to);
			}
			else
			{
				newPos = getSubtaskPosition(source, from, to);
			}
			
			// For example, [A, a1, a2, B] moving A to 3 gives [a1, a2, B, A]; the subtasks are
			// removed and reinserted after A in their old order, giving [B, A, a1, a2].
			_tasks.remove(from);
			_tasks.add(newPos, source);
			for (Task t : subtasks)
			{
				_tasks.remove(t);
			}
			newPos = _tasks.indexOf(source) + 1;
			for (int i = subtasks.size() - 1; i >= 0; i--)
			{
				_tasks.add(newPos, subtasks.get(i));
			}
			
			order = new ArrayList<Task.Sort>();
			int index = 0;
			
			for (Task t : _tasks)
			{
				Task.Sort s = new Task.Sort();
				
				s.id = t.getId();
				s.order = index++;
				order.add(s);
			}
			
			// The order is saved under the same sort-view key fetchTasks loads when custom sort is
			// on.
			db = new Database(_context);
			updateStrings(db);
			updateDueInfo(db);
			db.saveSortOrder(getSortView(_method, _param), order);
			db.close();
			
			this.notifyDataSetInvalidated();
		}
	}
	
	/**
	 * The row root is found three parents above the checkbox, which ties this code to the row
	 * layout's nesting. Projects that have items (getProjectCount with true) ask before
	 * completing; tasks toggle, and completing a task also completes the subtasks fetched by its
	 * parent id.
	 */
	private View.OnClickListener onComplete = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			Integer tag = (Integer)view.getTag();
			int position = tag.intValue();
			View parent = (View)((View)view.getParent()).getParent().getParent();
			Wrapper wrapper = (Wrapper)parent.getTag();
			
			if ((position < _projects.size()) || ((position - _projects.size() < _tasks.size())))
			{
				if (position < _projects.size())
				{
					Project project = _projects.get(position);
					Database db = new Database(_context);
					
					if (!project.getComplete() && (db.getProjectCount(project.getId(), true) > 0))
					{
						AlertDialog.Builder bld = new AlertDialog.Builder(_context);
						
						_project = project;
						
						bld.setMessage(R.string.CompleteProjectPrompt);
						bld.setPositiveButton(R.string.yes, new AlertDialog.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Database db = new Database(_context);
								
								_project.setComplete(true);
								db.save(_project);
								if (_project.getComplete())
								{
									db.completeProject(_project.getId());
									updateCounts(db);
									TaskAdapter.this.notifyDataSetChanged();
								}
								
								Database.checkLastObject(_context, _project.getParent(), new Database.OnProjectCompleteListener()
								{
									@Override
									public void onProjectComplete(boolean complete, Database db)
									{
										db.close();
										_context.updateFoldersNoAdapter();
									}
								}, db);
							}
						});
						
						bld.setNegativeButton(R.string.no, new AlertDialog.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Declining only redraws, which resets the checkbox from the
								// unchanged project.
								TaskAdapter.this.notifyDataSetInvalidated();
							}
						});						

						// Closed before the dialog opens; the Yes handler opens its own Database.
						db.close();

						AlertDialog dlg = bld.create();
						
						dlg.show();
					}
					else
					{
						project.setComplete(!project.getComplete());
						db.save(project);
						if (!project.getComplete())
						{
							updateDueDate(position, wrapper.getDue());
							wrapper.updateComplete();
							_context.updateFoldersNoAdapter();
						}
						else
						{
							wrapper.updateComplete();
						}
						Database.checkLastObject(_context, project.getParent(), new Database.OnProjectCompleteListener()
						{
							@Override
							public void onProjectComplete(boolean complete, Database db)
							{
								db.close();
								_context.updateFoldersNoAdapter();
							}
						}, db);
					}
				}
				else
				{
					Task task = _tasks.get(position - _projects.size());
					task.setComplete(!task.getComplete());
					
					Database db = new Database(_context);
					
					// When handleRepeat returns true the task is neither saved nor restyled here.
					if (!task.handleRepeat(true, db))
					{
						db.save(task);
						wrapper.updateComplete();

						if (!task.getComplete())
						{
							updateDueDate(position, wrapper.getDue());
						}
					}
					
					if (task.getComplete())
					{
						ArrayList<Task> subtasks = db.fetchTaskByParent(task.getId());
						int count = subtasks.size();
						
						wrapper.getSubject().setPaintFlags(wrapper.getSubject().getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						for (int i = 0; i < count; i++)
						{
							subtasks.get(i).setComplete(true);
							if (!subtasks.get(i).handleRepeat(true, db))
							{
								db.save(subtasks.get(i));
							}
						}
					}
					else
					{
						wrapper.getSubject().setPaintFlags(wrapper.getSubject().getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					}
					
					if (task.getComplete())
					{
						// The checkLastObject callback closes db. The other branch closes it
						// directly.
						Database.checkLastObject(_context, task.getProject(), new Database.OnProjectCompleteListener()
						{
							@Override
							public void onProjectComplete(boolean complete, Database db)
							{
								db.close();
								_context.updateFoldersNoAdapter();
							}
						}, db);
					}
					else
					{
						db.close();
					}
				}
			}
		}
	};
	
	/**
	 * Styles the tapped row from the flag as it was before toggleSelect flips it: a selected row
	 * is restyled back, an unselected one is highlighted.
	 */
	private View.OnClickListener onDelete = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			Integer position = (Integer)view.getTag();
			View v = 	(View)((View)view.getParent()).getParent().getParent();
			Wrapper wrapper = (Wrapper)v.getTag();

			wrapper.getDelete().setImageResource((_toDelete[position] ? _deleteUnchecked : _deleteChecked));
			if (_toDelete[position])
			{
				wrapper.updateComplete();
			}
			else
			{
				wrapper.getMainLayout().setBackgroundResource(R.color.HoloBlueLight);
			}
			
			toggleSelect(position);
		}
	};

	/**
	 * Top-level tasks in the current list order.
	 */
	public ArrayList<Task> getParents()
	{
		ArrayList<Task> parents = new ArrayList<Task>();
		int size = _tasks.size();
		
		for (int i = 0; i < size; i++)
		{
			Task t = _tasks.get(i);
			
			if (t.getParent() == -1)
			{
				parents.add(t);
			}
		}
		
		return parents;
	}
	
	/**
	 * Counts the flags directly rather than trusting _selCount and _selProjectCount.
	 */
	@Override
	public int getSelectedCount()
	{
		if (_delMode)
		{
			int count = 0;
			int size = _toDelete.length;
			
			for (int index = 0; index < size; index++)
			{
				if (_toDelete[index])
				{
					count++;
				}
			}
			
			return count;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Only selects: a row already checked is left as it is, so repeated calls never unselect it.
	 */
	@Override
	public void setChecked(int position)
	{
		// Same rule and counts as toggleSelect: only the NO_PROJECT row is skipped.
		if (!((_method == BYPROJECT) && (_param == -1) && (position == 0)) && !_toDelete[position])
		{
			toggleSelectInternal(position);
		}
		this.notifyDataSetInvalidated();
	}
	
	/**
	 * Returns false before any selection array exists or for positions past its end.
	 */
	@Override
	public boolean isChecked(int position)
	{
		if ((_toDelete != null) && (position < _toDelete.length))
		{
			return _toDelete[position];
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public boolean isDeleteMode()
	{
		return _delMode;
	}
	
	/**
	 * Called after a move choice is applied, from the move dialog's click handler.
	 */
	public static interface MoveListener
	{
		void onMove();
	}
}
