/*
 * Hosts the main screen, which shows one list at a time (folder menu, task lists, projects,
 * contexts, tags, people, week days, search results) inside a two-list ViewFlipper and hands edits
 * to other activities and dialogs. A row click starts a ViewThread that runs one of the open
 * methods; these set _currentView, _adapterStr, _adapterInt, _header and _currentAdapter, and push
 * the list being left onto _viewStack. The thread then signals a Handler on the UI thread, which
 * sets the header and flips to the other list. When the animation ends, updateView brings the
 * toolbar, filter panel and quick-entry hint in line with the new list. The back key pops
 * _viewStack through setView, and the same records are written by onSaveInstanceState and read
 * back in onCreate. Results from child activities, and from dialogs that call onActivityResult
 * themselves, save tasks and then call updateFolders, which refreshes the list, the side menus and
 * the widgets.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.meldeno.DueToday.Activities.BackupRestore;
import com.meldeno.DueToday.Activities.ContextEdit;
import com.meldeno.DueToday.Activities.EditPreferences;
import com.meldeno.DueToday.Activities.FilterDialog;
import com.meldeno.DueToday.Activities.FilterManagerDlg;
import com.meldeno.DueToday.Activities.PersonEdit;
import com.meldeno.DueToday.Activities.ProjectEdit;
import com.meldeno.DueToday.Activities.Register;
import com.meldeno.DueToday.Activities.TaskEdit;
import com.meldeno.DueToday.Activities.TaskEdit.OnNotify;
import com.meldeno.DueToday.Activities.TaskSummary;
import com.meldeno.DueToday.Activities.Tutorial;
import com.meldeno.DueToday.Adapters.ContextAdapter;
import com.meldeno.DueToday.Adapters.FolderAdapter;
import com.meldeno.DueToday.Adapters.PeopleAdapter;
import com.meldeno.DueToday.Adapters.PinnedItems;
import com.meldeno.DueToday.Adapters.TabletAdapter;
import com.meldeno.DueToday.Adapters.TabletAdapter.OnViewChange;
import com.meldeno.DueToday.Adapters.TagAdapter;
import com.meldeno.DueToday.Adapters.TaskAdapter;
import com.meldeno.DueToday.Adapters.ViewAdapter;
import com.meldeno.DueToday.Adapters.WeekAdapter;
import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.Classes.Keyboard;
import com.meldeno.DueToday.Classes.LocationServices;
import com.meldeno.DueToday.Classes.MenuBar;
import com.meldeno.DueToday.Classes.MenuBar.ActionModeCallback;
import com.meldeno.DueToday.Classes.MenuBar.NavAdapter;
import com.meldeno.DueToday.Classes.MenuBar.OnNavigationListener;
import com.meldeno.DueToday.Classes.SlidingMenu;
import com.meldeno.DueToday.Classes.VoiceInput;
import com.meldeno.DueToday.Classes.VoiceInput.EVoiceInputError;
import com.meldeno.DueToday.Components.DropListView;
import com.meldeno.DueToday.Components.DropListView.DropListener;
import com.meldeno.DueToday.Components.MyViewFlipper;
import com.meldeno.DueToday.Components.SlidingMenuOverlay;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Person;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Dialogs.CalendarPicker;
import com.meldeno.DueToday.Dialogs.CalendarPicker.OnDatePicked;
import com.meldeno.DueToday.Dialogs.ChangeLog;
import com.meldeno.DueToday.Dialogs.DeletePrompt;
import com.meldeno.DueToday.Dialogs.SortingDialog;
import com.meldeno.DueToday.Dialogs.SortingDialog.OnSortSelected;
import com.meldeno.DueToday.Preferences.PrefValues;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.Receivers.OverdueReceiver;
import com.meldeno.DueToday.Receivers.RepeatSetup;
import com.meldeno.DueToday.Services.AlarmService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;

public class DueToday extends Activity {
	/**
	 * Extra key that marks a relaunch intent carrying saved state; onResume adds it when the theme
	 * must be reapplied, and onCreate then reads that intent's extras as if they were
	 * savedInstanceState.
	 */
	private static final String RESTORE_INSTANCE = "DueTodayRestoreInstance";
	/**
	 * Action that is not handled here: its data URI is forwarded as ACTION_VIEW, and when it
	 * arrives at onCreate the activity finishes without building its UI.
	 */
	private static final String SEARCH_INTENT = "com.meldeno.DueToday.search";
	/**
	 * _currentView value for the folder menu; the other view values are declared further down.
	 */
	private static final int FOLDERVIEW = 0;
	/**
	 * Request code for FilterDialog; its result carries the chosen Filter as a parcelable.
	 */
	private static final int FILTERSELECTED = 200;
	/**
	 * Request codes for startActivityForResult and direct calls to onActivityResult. Their values
	 * overlap the folder codes below (NEWPROJECT and TODAY are both 2), so each group is only
	 * compared with its own kind of value.
	 */
	public static final int NEWTASK = 0;
	public static final int EDITTASK = 1;
	/**
	 * Folder codes taken by createView and used as tablet sidebar ids. Some are also widget or
	 * home codes after translation in onCreate; for example home code 3 becomes NEXT (5).
	 */
	public static final int ALL = 0;
	public static final int INBOX = 1;
	public static final int TODAY = 2;
	public static final int NEARBY = 3;
	public static final int WEEK = 4;
	public static final int NEWPROJECT = 2;
	public static final int SETTINGS = 5;
	public static final int EDITPROJECT = 3;
	public static final int BACKUPRESTORE = 4;
	public static final int NEXT = 5;
	public static final int SETSTART = 6;
	public static final int FUTURE = 6;
	public static final int SETDUE = 7;
	public static final int SOMEDAY = 7;
	public static final int STARRED = 8;
	public static final int SETDUECOLLECTION = 10;
	public static final int PROJECTS = 9;
	public static final int SETSTARTCOLLECTION = 11;
	public static final int CONTEXTS = 10;
	public static final int VOICE_RESULT = 12;
	public static final int TAGS = 11;
	public static final int VOICESEARCH_RESULT = 14;
	public static final int WAITING = 12;
	public static final int TEAM = 13;
	public static final int COMPLETED = 14;

	/**
	 * More request codes; EDITTEAM and EDITCONTEXT_RESULT come back from PersonEdit and
	 * ContextEdit and take the same refresh branch as task edits.
	 */
	public static final int EDITTEAM = 8;
	public static final int EDITCONTEXT_RESULT = 9;
	/**
	 * Folder code used only for createView by openSearch; the search text itself is kept in
	 * _adapterStr.
	 */
	public static final int SEARCH = 100;
	/**
	 * Folder code for the hot list; createView maps it to list param 101, and the tablet sidebar
	 * uses the same value as its selection id.
	 */
	public static final int HOTLIST = 10000001;
	public static final int EDITNOTES_RESULT = 13;

	// Intent actions and extras
	public static final String ACTION_VIEW = "ViewWidgetList";
	/**
	 * Extra naming the widget that started the activity; onCreate reads the pref "WidgetFilter"
	 * followed by this id and, when one is found, applies that saved filter.
	 */
	public static final String DATA_WIDGET = "WidgetId";
	/**
	 * Extra with the widget's list code, using the same 0 to 6 codes as OpenView, or a folder id
	 * of 1000000 or more.
	 */
	public static final String DATA_VIEW = "View";
	public static final String OPEN_VIEW = "OpenView";
	/**
	 * onCreate reads the literal "ShowToday" extra and, when it is true, opens the Overdue list
	 * (list param 100) instead of the home list.
	 */
	public static final String SHOW_TODAY = "ShowToday";
	
	// Views
	private static final int TASKVIEW = 1;
	/**
	 * Values of _currentView. TASKVIEW covers every list of tasks, whether a fixed list or a
	 * single project, context, tag or person; the others are overview lists of those items, the
	 * week view and search.
	 */
	private static final int PROJECTVIEW = 2;
	private static final int CONTEXTVIEW = 3;
	private static final int TEAMVIEW = 5;
	private static final int WEEKVIEW = 4;
	private static final int TAGVIEW = 6;
	private static final int SEARCHVIEW = 7;

	/**
	 * Id and row of the item an action targets, set by onCreateContextMenu, by a long press or by
	 * editObject's scan for the first checked row. Single-item actions such as SETDUE and SETSTART
	 * read them later.
	 */
	private long _contextId;
	private int _contextPosition;
	/**
	 * With _currentView, these describe the shown list so that setView can rebuild it: a type
	 * string plus an id (for example "Context" and 7), or null plus a list code (3 for Today).
	 */
	private String _adapterStr = "";
	private int _adapterInt = 0;

	/**
	 * Adapter of the visible list. Many handlers cast it to TaskAdapter, so they depend on the
	 * current list being a task list.
	 */
	private ViewAdapter _currentAdapter;
	/**
	 * Tasks gathered for a pending action. Dialog callbacks and the SETDUECOLLECTION and
	 * SETSTARTCOLLECTION branches read it after the dialog closes, so it must not be rebuilt in
	 * the meantime.
	 */
	private ArrayList<Task> _contextItems;

	private int _currentView = 0;
	/**
	 * Back stack of lists to return to. The list on screen is not on it: onSaveInstanceState
	 * writes it as one extra level after the stack.
	 */
	private Stack<ViewRecord> _viewStack = new Stack<ViewRecord>();
	private EditText _qTask;
	/**
	 * Filter that setView applies once to the next task list it builds, then clears; it is filled
	 * from saved state or from a widget's saved filter.
	 */
	private Filter _filter = null;
	/**
	 * Filter of the task list being left. updateView reapplies it to the new TaskAdapter, so a
	 * filter follows navigation until it is cleared with the clear button or an empty filter from
	 * FilterDialog.
	 */
	private Filter _savedFilter = null;
	/**
	 * True while an action mode started by a long press is open; it blocks a second long press
	 * until onActionModeDestroy resets it.
	 */
	private boolean _contextMode = false;
	/**
	 * Tablet sidebar adapter, null on phones. Its selection ids carry a mode offset of 1000000 per
	 * mode for projects, contexts, tags and people.
	 */
	private TabletAdapter _folders = null;
	/**
	 * Folder list inside the sliding menu; it exists only on phones that do not use the dashboard.
	 */
	private FolderAdapter _menuFolders = null;
	private boolean _tablet = false;
	/**
	 * Sidebar selection saved by openSearch on a tablet so the back key can restore it; -1 when
	 * there is none.
	 */
	private int _prevView = -1;
	private boolean enableAnim = true;
	/**
	 * Text box of the open search dialog. doSearch clears it after reading, so a voice result that
	 * arrives later is not applied.
	 */
	private EditText _searchBox = null;
	private ImageButton _qAdd;
	/**
	 * The list in the flipper that is currently shown; each animated change switches it between
	 * lvwFolders and lvwFolders2.
	 */
	private ListView _lvwFolders;
	private ProgressBar _wait;
	private MenuBar _menuBar;

	private boolean _lightTheme;

	/**
	 * Header text prepared by the last createView or open method. The UI-thread handlers copy it
	 * to the menu bar after the ViewThread finishes.
	 */
	private String _header;
	private ImageButton _qMic;
	/**
	 * UseDashboard pref. When it is set, phones keep the folder menu as a home screen, have no
	 * sliding menu and use a theme without the slider.
	 */
	private boolean _dashboard;
	private SlidingMenu _slidingMenu;

	/**
	 * In edit mode a click toggles the row's selection. Otherwise it either opens a task's
	 * activity at once or moves to another list through a ViewThread.
	 */
	private OnItemClickListener onItemClicked = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parentView, View childView,
				int position, long id) {

			if (_currentAdapter.isDeleteMode())
				_currentAdapter.toggleSelect(position);
			else {
				boolean open = false;
				if (_currentAdapter instanceof TaskAdapter) {
					Object item = _currentAdapter.getItem(position);
					if (item == null)
						return;
					// In a list built with method 6, which createView uses for the Completed list,
					// a project row opens the project editor instead of the project's task list.
					if (item instanceof Project) {
						if (((TaskAdapter) _currentAdapter).getMethod() == 6) {
							Project project = (Project)item;
							editProject(DueToday.this, project.getId());
							return;
						}
					}
					// open is true only when the item's simple class name is exactly "Task"; the
					// check compares names, so a subclass of Task would not count as a task here.
					open = (item.getClass().getName()
							.substring(
									item.getClass().getName().lastIndexOf('.') + 1)
							.compareTo("Task") == 0);
				}
				if (!open) {

					if (_currentAdapter instanceof TaskAdapter) {
						// The filter is kept before the list changes so that updateView can put it
						// on the next list.
						_savedFilter = ((TaskAdapter) _currentAdapter )
								.getFilter();
					}

					// The spinner is shown only when the OS code is below 11; runNextViewAnimation
					// hides it again.
					if (DueTodayApp.getOSCode() < 11)
						_wait.setVisibility(ProgressBar.VISIBLE);
					// The Handler is created here on the UI thread, and ViewThread.run ends by
					// sending it a message, so the header and flip run on the UI thread after the
					// open method has set the new state.
					ViewThread thread = new ViewThread(new Handler() {
						public void handleMessage(Message m) {
							setHeader(_header);

							runNextViewAnimation();
						};
					}, position, id);
					thread.start();
				} else {
					openTask((int) id);
				}
			}
		}
	};

	/**
	 * Serves both the phone sliding-menu list and the tablet sidebar. The tablet mode buttons and
	 * delete handler also call it directly with null views.
	 */
	private OnItemClickListener onFolderClicked = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parentView, View childView,
				int position, long id) {
			// The sidebar highlights the clicked row; the row's id is the folder code or offset id
			// that openFolder will open.
			if (_folders != null)
				_folders.setView((int) _folders.getItemId(position));
			if (DueTodayApp.getOSCode() < 11)
				_wait.setVisibility(ProgressBar.VISIBLE);
			ViewThread thread = new ViewThread(new Handler() {
				public void handleMessage(Message m) {
					setHeader(_header);
					runNextViewAnimation();
					
				};
			}, position, id);

			// The bulk edit panel belongs to the list being left, so it is hidden before
			// switching.
			findViewById(R.id.editPanel).setVisibility(View.GONE);
			// With sidebar set, ViewThread calls openFolder whatever _currentView is, because the
			// position refers to the menu and not to the current list.
			thread.sidebar = true;
			thread.start();
		}
	};

	/**
	 * What "new" creates depends on the list shown: tasks in task, folder and search views, and
	 * projects, contexts, people or tags in their overview lists.
	 */
	private OnClickListener onNewClicked = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// check project view
			if (_currentView == FOLDERVIEW || _currentView == TASKVIEW
					|| _currentView == SEARCHVIEW) {
				boolean newTask = true;
				if (_currentView == TASKVIEW && !DueTodayApp.isTablet()) {
					// On phones, a task list built with method 3 offers a choice between a task
					// and a project through displayNewMenu.
					if (((TaskAdapter) _currentAdapter).getMethod() == 3) {
						newTask = false;
						displayNewMenu();
					}
				}
				if (newTask)
					newTask(-1);
			} else if (_currentView == PROJECTVIEW && _adapterInt == -1)
				newProject(-1);
			else if (_currentView == CONTEXTVIEW)
				newContext();
			else if (_currentView == TEAMVIEW)
				newPerson();
			else if (_currentView == TAGVIEW)
				newTag();
		}
	};

	/**
	 * Opens the filter menu. Rows 0 and 1 are the fixed Set filter and Manage actions, and saved
	 * filters follow from row 2, so choosing row 3 applies filters.get(1).
	 */
	private OnClickListener onTagsClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					DueToday.this);

			final FilterList filters = new FilterList(DueToday.this);
			final int count = filters.size();
			CharSequence[] items = new CharSequence[count + 2];
			items[0] = getResources().getString(R.string.SetFilter);
			items[1] = getResources().getString(R.string.Manage);

			for (int i = 0; i < count; i++) {
				items[i + 2] = filters.get(i).getName();
			}

			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					if (which == 0) {
						showFilterDlg();
					} else if (which == 1) {
						showFilterManageDlg();
					} else {
						((TaskAdapter) _currentAdapter)
								.setFilter(filters.get(which - 2));
						((LinearLayout) findViewById(R.id.filter))
								.setVisibility(View.VISIBLE);
					}
					dlg.dismiss();

				}
			});

			AlertDialog dlg = builder.create();
			dlg.show();

		}
	};

	private OnClickListener onEditClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			toggleEdit();
		}
	};

	private OnClickListener onHomeClicked = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (_slidingMenu != null) {
				if (_slidingMenu.isExpanded())
					_slidingMenu.hideMenu();
				else
					_slidingMenu.showMenu();
			} else {
				_viewStack.clear();
				_currentView = FOLDERVIEW;
				_currentAdapter = new FolderAdapter(DueToday.this, false);
				setHeader(getString(R.string.MainHeader));
				runPrevViewAnimation();
			}
		}
	};

	/**
	 * Creates a task from the quick-entry text using the current list's defaults, saves it
	 * directly without opening the editor, then reuses the NEWTASK result path to refresh.
	 */
	private OnClickListener onQuickAdd = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Task t = new Task();
			// This Intent is never started; it only serves as a bundle that setDefaults fills with
			// the list's default values.
			Intent i = new Intent();
			Preferences prefs = Preferences.getPreferences(DueToday.this);

			Keyboard.hide(findViewById(R.id.mainContent));

			t.setSubject(_qTask.getText().toString());
			_qTask.setText("");
			
			_lvwFolders.requestFocus();
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			// Only task lists supply defaults. In other views the bundle stays null and the task
			// gets just its subject and the default priority.
			if (_currentView == TASKVIEW)
				((TaskAdapter) _currentAdapter).setDefaults(i);

			Bundle bundle = i.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("project"))
					t.setProject(bundle.getInt("project"));
				if (bundle.containsKey("context"))
					t.setContext(bundle.getInt("context"));
				// getLong returns 0 when the key is missing, so 0 stands for no date, the same
				// convention newTask uses.
				long date = bundle.getLong("start");
				if (date != 0)
					t.setStart(new Date(date));
				date = bundle.getLong("due");
				if (date != 0)
					t.setDue(new Date(date));
				t.parseTag(bundle.getString("tags"));
				t.setStar(bundle.getBoolean("star"));
				if (bundle.containsKey("parent"))
					t.setParent(bundle.getInt("parent"));
				if (bundle.containsKey("status"))
					t.setStatus(bundle.getInt("status"));
				if (bundle.containsKey("person"))
					t.parsePerson(bundle.getString("person"));
			}
			// The default priority pref is stored as a string and parsed here; a non-numeric value
			// would throw.
			t.setPriority(Integer.parseInt(prefs.get("defPriority",
					PrefValues.TaskLayout.DEF_DEFAULTPRIORITY)));
			Database db = new Database(DueToday.this);
			db.save(t);
			db.close();

			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			// Calling onActivityResult with NEWTASK and RESULT_OK runs its refresh branch, which
			// does not read the null data.
			onActivityResult(NEWTASK, Activity.RESULT_OK, null);

		}
	};
	/**
	 * Clears both the adapter's filter and _savedFilter; leaving _savedFilter set would let
	 * updateView put the filter back on the next list change.
	 */
	private OnClickListener onClearFilterClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			TaskAdapter adapter = (TaskAdapter) _currentAdapter;
			adapter.setFilter(null);
			_savedFilter = null;
			((LinearLayout) findViewById(R.id.filter))
					.setVisibility(View.GONE);

		}
	};

	/**
	 * Only the end event matters. It is set on the incoming animation, so updateView runs once the
	 * new list is fully on screen.
	 */
	private AnimationListener onAnimComplete = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation arg0) {
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {

		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			updateView();
		}
	};

	/**
	 * Stores the chosen sort under keys suffixed with the list's sort view; for sort view 5 the
	 * keys are "SortFirst_5", "SortFirst_5_Reverse" and so on. After commit, refresh re-sorts from
	 * these prefs.
	 */
	private SortingDialog.OnSortSelected onSortSelected = new OnSortSelected() {

		@Override
		public void onSortSelected(int first, int second, int third,
				boolean groups, boolean custom, boolean firstReverse,
				boolean secondReverse, boolean thirdReverse) {
			Preferences prefs = Preferences.getPreferences(DueToday.this);
			TaskAdapter adapter = (TaskAdapter) _currentAdapter;

			int sortView = TaskAdapter.getSortView(adapter.getMethod(), adapter.getParam());
			prefs.put(String.format("SortFirst_%d", sortView),
					first);
			prefs.put(String.format("SortSecond_%d", sortView),
					second);
			prefs.put(String.format("SortThird_%d", sortView),
					third);
			prefs.put(String.format("SortGroup_%d", sortView),
					groups);
			prefs.put(String.format("SortCustom_%d", sortView),
					custom);
			prefs.put(String
					.format("SortFirst_%d_Reverse", sortView),
					firstReverse);
			prefs.put(String.format("SortSecond_%d_Reverse",
					sortView), secondReverse);
			prefs.put(String
					.format("SortThird_%d_Reverse", sortView),
					thirdReverse);

			prefs.commit();
			_currentAdapter.refresh();
		}
	};

	/**
	 * Handlers for the edit panel buttons that toggleEdit shows when the OS code is below 11. Each
	 * acts on the checked rows; this one then leaves edit mode.
	 */
	private OnClickListener onToday = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Database db = new Database(DueToday.this);
			((TaskAdapter) _currentAdapter).markToday(db);
			db.close();

			toggleEdit();
			updateFolders();
		}
	};

	/**
	 * Leaves edit mode at once; the folder counts are refreshed later from the MoveListener, when
	 * the move has been done.
	 */
	private OnClickListener onMove = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			((TaskAdapter) _currentAdapter ).markMove(new TaskAdapter.MoveListener() {
				public void onMove() {
					updateFolders();
				}
			});
			toggleEdit();
		}
	};

	/**
	 * Unlike the other panel buttons, starring does not leave edit mode, so more rows can still be
	 * marked.
	 */
	private OnClickListener onStars = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Database db = new Database(DueToday.this);
			((TaskAdapter) _currentAdapter ).markStars(db);
			db.close();

			updateFolders();
		}
	};

	private OnClickListener onDelete = new OnClickListener() {

		@Override
		public void onClick(View v) {
			((TaskAdapter) _currentAdapter).markDelete();
			toggleEdit();
			updateFolders();
		}
	};

	/**
	 * DropListView reports a drag from one row to another; TaskAdapter.reorder applies the new
	 * order.
	 */
	private DropListener onDrop = new DropListener() {

		@Override
		public void drop(int from, int to) {
			TaskAdapter ta = (TaskAdapter) _currentAdapter;
			ta.reorder(from, to);
		}
	};

	/**
	 * Turns a sidebar selection id back into the item id by removing the mode offset. Edit and
	 * delete are enabled only for a real item: mode 2 with 2000005 gives 5 and enables them, while
	 * mode 3 with 3000000 gives 0 and disables them, because tags require an id above 0.
	 */
	private TabletAdapter.OnViewChange onSideBarChange = new OnViewChange() {

		@Override
		public void onViewChanged(int view) {
			int correctedView = view;
			boolean enable = false;

			if (_folders != null)  {
				switch (_folders.getMode()) {
				case 1:
					correctedView = view - 1000000;
					break;
				case 2:
					correctedView = view - 2000000;
					break;
				case 3:
					correctedView = view - 3000000;
					break;
				case 4:
					correctedView = view - 4000000;
					break;
				}

				if (_folders.getMode() != 3)
					enable = (correctedView >= 0);
				else
					enable = (correctedView > 0);
			}
			findViewById(R.id.editList).setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
			findViewById(R.id.deleteList).setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		}
	};

	/**
	 * Long press handler used when the OS code is 11 or more, in place of the context menu. It
	 * starts edit mode with the pressed row selected and opens the action bar menu.
	 */
	private OnItemLongClickListener onLongClick = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View view,
				int position, long id) {

			// Returns true without acting while an action mode is already open, which consumes the
			// press.
			if (!_contextMode) {
				// The folder list and the week view (as in onCreateContextMenu) have no item
				// actions. Row 0 of the context (3), tag (6) and project (2) lists is the "none"
				// row, which has nothing to edit.
				if (_currentView == 0 || _currentView == WEEKVIEW
						|| (_currentView == 3 && position == 0)
						|| (_currentView == 6 && position == 0)
						|| (_currentView == 2 && position == 0))
					return false;
				// The scroll position is saved as the first visible row plus its pixel offset,
				// because entering edit mode can rebind the list; it is restored after the next
				// layout through post.
				int firstVisible = _lvwFolders.getFirstVisiblePosition();
				View firstView = _lvwFolders.getChildAt(0);
				final int pos = (firstView != null) ? firstView.getTop() : 0;

				// Set before toggleEdit and action mode start, so any long press that arrives
				// meanwhile is ignored.
				_contextMode = true;
				toggleEdit();
				_currentAdapter.setChecked(position);
				_contextPosition = position;
				_contextId = id;

				_menuBar.startActionMode(R.menu.listedit, onActionMode);
				_lvwFolders.post( new Runnable() {
					@Override
					public void run() {
						_lvwFolders.setSelectionFromTop(firstVisible, pos);
					}
				});
			}
			return true;
		}
	};

	private ActionModeCallback onActionMode = new ActionModeCallback() {

		// Shows or hides each action according to how many rows are checked and what they are. It
		// runs when the mode opens and again on each refresh from onSelectedChange.
		@Override
		public boolean onPrepareActionMode(Menu menu) {
			int selCount;
			boolean assign, duplicate;
			boolean start;
			boolean subtask;
			boolean setParent;
			boolean stars;
			boolean promote;
			int starTitle = 0;
			
			// A failure while counting selections is treated as no selection, which hides the
			// single-item edit action.
			try {
				selCount = _currentAdapter.getSelectedCount();
			} catch (Exception e) {
				selCount = 0;
			}

			Preferences prefs = Preferences.getPreferences(DueToday.this);
			boolean lightTheme = prefs.get("AppTheme", true);
			
			subtask = (selCount == 1);
			// Every flag starts true; each checked row in the loop below can only turn flags off.
			setParent = stars = promote = assign = duplicate = start = true;
			menu.findItem(R.id.menu_edit).setVisible((selCount == 1));

			if ((_currentView != TASKVIEW && _currentView != SEARCHVIEW)
					|| (!(_currentAdapter instanceof TaskAdapter ))) {
				menu.findItem(R.id.menu_move).setVisible(false);
			} else {
				TaskAdapter adapter = (TaskAdapter) _currentAdapter;	
				int count = adapter.getCount();	
				Task t;

				menu.findItem(R.id.menu_move).setVisible(true);
				// When the long-pressed row is not a task (item type 1), the task actions are left
				// as the menu resource defines them and the loop is skipped.
				if (adapter.getItemType(_contextPosition) != 1)
					return true;
				for (int i=0; i<count;i++) {
					if (adapter.isChecked(i)) {
						if (adapter.getItem(i) instanceof Task) {
							t = (Task) adapter.getItem(i);

							// A parent of -1 means a top-level task; selecting any subtask hides
							// "new subtask".
							if (t.getParent() != -1)
								subtask = false;
							// Set parent is hidden when any selected task has children of its own.
							if (t.hasChildren(DueToday.this))
								setParent = false;
							// starTitle counts starred tasks; if any are starred the item reads as
							// remove star, otherwise as add star.
							if (t.getStar())
								starTitle++;
						}
						else {
							// Any non-task row in the selection hides every task-only action,
							// including the date, status, priority and assign items, which act on
							// tasks only.
							subtask = setParent = stars = promote = duplicate = false;
							start = assign = false;
						}
					}
				}
				// isLite hides the subtask and star actions in the lite edition.
				menu.findItem(R.id.menu_subtask).setVisible(subtask && !isLite(DueToday.this));
				if (stars && !isLite(DueToday.this)) {
					menu.findItem(R.id.menu_star).setVisible(true)
						.setTitle((starTitle != 0) ? R.string.menu_nostar : R.string.menu_star);
				}
				else
					menu.findItem(R.id.menu_star).setVisible(false);
				// The start flag controls the priority, start, status, due, today and tomorrow
				// items together; a non-task row in the selection hides them all.
				menu.findItem(R.id.menu_priority).setVisible(start);
				menu.findItem(R.id.menu_start).setVisible(start);
				menu.findItem(R.id.menu_status).setVisible(start);
				menu.findItem(R.id.menu_due).setVisible(start);
				menu.findItem(R.id.menu_today).setVisible(start);
				menu.findItem(R.id.menu_tomorrow).setVisible(start);
				menu.findItem(R.id.menu_promote).setVisible(promote);
				menu.findItem(R.id.menu_assign).setVisible(assign);
				menu.findItem(R.id.menu_duplicate).setVisible(duplicate);
				menu.findItem(R.id.menu_setparent).setVisible(setParent);
				// Edit note reuses the subtask flag, so it shows only for exactly one selected
				// task with no parent.
				menu.findItem(R.id.menu_editnote).setVisible(subtask);
			}
			return true;
		}

		@Override
		public boolean onActionItemClicked(MenuItem item) {

			// The row count is read once for all cases; the loops below rely on it staying valid
			// while they run.
			int size = _currentAdapter.getCount();

			switch (item.getItemId()) {
			// Deletes each checked row through deleteItem, which chooses project, task, context,
			// tag or person deletion per row, using one shared Database.
			case R.id.menu_delete:
				Database db = new Database(DueToday.this);
				for (int i = 0; i < size; i++) {
					if (_currentAdapter.isChecked(i))
						deleteItem(i, db);

				}
				db.close();
				break;
			case R.id.menu_edit:
				editObject();
				break;
			// The new subtask's parent is the long-pressed row from _contextId, not taken from the
			// current selection.
			case R.id.menu_subtask: {
				newTask((int) _contextId);
				break;
			}
			case R.id.menu_star: {
				db = new Database(DueToday.this);
				((TaskAdapter) _currentAdapter).markStars(db);
				db.close();
				break;
			}
			// selectPriority edits the collected tasks in place; the onNotify callback saves them
			// and refreshes the folders.
			case R.id.menu_priority: {
				collectContextItems();				
				TaskEdit.selectPriority(DueToday.this, _contextItems, new OnNotify() {
					@Override
					public void onNotify() {
						Database db = new Database(DueToday.this);
						int size = _contextItems.size();
						for (int i=0;i<size;i++)
							db.save(_contextItems.get(i));
						db.close();
						updateFolders();								
					}
				} );				
				break;
			}
			// setStart opens the calendar; its listener calls onActivityResult with
			// SETSTARTCOLLECTION, which applies the date to every task in _contextItems.
			case R.id.menu_start: {
				collectContextItems();
			    setStart();
				break;
			}
			case R.id.menu_status: {
				collectContextItems();
				TaskEdit.setStatus(DueToday.this, _contextItems, new OnNotify() {
					@Override
					public void onNotify() {
						Database db = new Database(DueToday.this);
						for ( Task task : _contextItems )
							db.save(task);
						db.close();
						_currentAdapter.refresh();
					}
				});				
				break;
			}
			case R.id.menu_due: {
				collectContextItems();
				setDue();
				break;
			}
			case R.id.menu_today: {
				db = new Database(DueToday.this);
				((TaskAdapter) _currentAdapter).markToday(db);
				db.close();
				break;
			}
			// Adds 1 to today's DateTime value, the same step openDate uses from one week row to
			// the next, and moves the checked positions to that date.
			case R.id.menu_tomorrow: {
				DateTime dt = DateTime.Today();
				dt.setValue(dt.getValue()+1);
				ArrayList<Integer> marked = new ArrayList<Integer>();
				for (int i=0;i<_currentAdapter.getCount(); i++)
					if (_currentAdapter.isChecked(i))
						marked.add(i);
				((TaskAdapter) _currentAdapter).markFuture(dt.decode(), marked, false);
				break;
			}
			// Each checked row is cast to Task and converted by TaskSummary.convertTask with
			// arguments false and 2.
			case R.id.menu_promote: {
				for (int i = 0; i < size; i++) {
					if (_currentAdapter.isChecked(i)) {
						TaskSummary.convertTask(DueToday.this,
								(Task) _currentAdapter.getItem(i), false, 2);
					}
				}
				break;
			}
			case R.id.menu_assign: {
				collectContextItems();			
				TaskEdit.setAssigned(DueToday.this, _contextItems, new OnNotify() {
					@Override
					public void onNotify() {
						Database db = new Database(DueToday.this);
						int size = _contextItems.size();
						for (int i=0;i<size;i++)
							db.save(_contextItems.get(i));
						db.close();
						updateFolders();							
					}

				});			
				break;
			}
			// The copy constructor creates a new task from each checked one, and saving it adds a
			// separate record.
			case R.id.menu_duplicate: {
				db = new Database(DueToday.this);
				for (int i=0;i<size;i++) {
					if (_currentAdapter.isChecked(i)) {
						Task task = (Task) _currentAdapter.getItem(i);
						Task newTask = new Task(task);
						db.save(newTask);
					}
				}
				db.close();
				break;
			}
			case R.id.menu_setparent: {
				 collectContextItems();
				 setParent(_contextItems);
				break;
			}
			// Notes are edited for the first collected task only; the text comes back through the
			// EDITNOTES_RESULT branch of onActivityResult.
			case R.id.menu_editnote: {
				collectContextItems();
				if (_contextItems.size() > 0) {
					TaskEdit.editNotes(DueToday.this, _contextItems.get(0), EDITNOTES_RESULT);
				}
				break;
			}
			// The folder counts are refreshed from the MoveListener when the move has been done.
			case R.id.menu_move: {
				((TaskAdapter) _currentAdapter ).markMove(new TaskAdapter.MoveListener() {
					public void onMove() {
						updateFolders();
					}
				});
				break;
			}
			}

			// Runs after every action, even those whose dialogs are still open; their callbacks
			// refresh again when they finish.
			updateFolders();
			return true;
		}

		@Override
		public void onActionModeDestroy() {
			// Ending action mode turns edit mode off and clears _contextMode, so the next long
			// press can start a new one. A list that replaced the edited one is not in edit mode
			// and is left so.
			if (_currentAdapter.isDeleteMode())
				toggleEdit();
			_contextMode = false;
			// Invalidating the data set redraws every row, so the selection checkboxes disappear.
			_currentAdapter.notifyDataSetInvalidated();
		}

	};

	/**
	 * Closes action mode when the last selection is unchecked, which also runs
	 * onActionModeDestroy; otherwise refresh makes onPrepareActionMode run again for the new
	 * selection.
	 */
	public ViewAdapter.OnSelectedChange onSelectedChange = new ViewAdapter.OnSelectedChange() {

		@Override
		public void onSelectedChange(int pos) {
			if (_currentAdapter.getSelectedCount() == 0)
				_menuBar.finishActionMode();
			else
				_menuBar.refresh();
		}
	};

	/**
	 * Builds the screen and chooses the first list: from saved state or a relaunch bundle, from
	 * the ShowToday extra, from a widget or OpenView extra, or from the home pref. The theme has
	 * to be set before setContentView, so prefs are read first.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Preferences prefs = Preferences.getPreferences(this);
		int mainView = R.layout.main;
		Intent intent = getIntent();
		_lightTheme = prefs.get("AppTheme", true);
		_dashboard = prefs.get("UseDashboard", false);
		
		super.onCreate(savedInstanceState);

		Tutorial.showIntro(this, 5);

		// version stays empty if the package lookup fails; it is compared with the stored VERSION
		// pref below.
		String version = "";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {

		}

		// Duplicate removal runs only when the resource flag is set and the version changed. It
		// runs before VERSION is updated further down, so both steps see the same change.
		if (getResources().getBoolean(R.integer.doDupes) && !prefs.get("VERSION", "").equals(version)) {
			Toast.makeText(this, "Removing duplicate tasks", Toast.LENGTH_LONG).show();
			Database tmp = new Database(this);
			tmp.removeDuplicates();
			tmp.close();
		}
		
		// RepeatSetup.handleRepeats runs on every creation, before the list is built.
		RepeatSetup.handleRepeats(this);
		// Schedules the daily repeat pass and the overdue notice, and re-arms reminders.
		startService(new Intent(this, AlarmService.class));

		// For the search action the activity only forwards the data URI and finishes, skipping all
		// UI setup.
		if (intent != null && intent.getAction() != null
				&& intent.getAction().equals(DueToday.SEARCH_INTENT)) {
			startActivity(new Intent(Intent.ACTION_VIEW, intent.getData()));
			finish();
		} else {
			if (DueTodayApp.isTablet()) {
				mainView = R.layout.main_tab;
				_tablet = true;
			} else
				_tablet = false;

			// The theme variant also depends on the dashboard pref: the Slider styles are used
			// when a sliding menu is present.
			if (_lightTheme)
				setTheme(_dashboard ? R.style.LightTheme : R.style.LightTheme_Slider);
			else
				setTheme(_dashboard ? R.style.DefTheme : R.style.DefTheme_Slider);

			setContentView(mainView);


			_menuBar = new MenuBar(this, R.id.toolbar);
			// These toolbar items are hidden by default; updateView shows the ones that fit the
			// list on screen.
			_menuBar.setHiddenItems(new int[] { R.id.btnNew, R.id.btnEdit, R.id.btnTags, R.id.btnSort, R.id.menu_sync, R.id.menu_search} );
			// On tablets the navigation list holds pinned projects. Position 0 is ignored, and
			// other rows open the project through a ViewThread with the project field set, which
			// takes precedence over the other paths in run.
			if (_tablet)
				_menuBar.setListNavigation(R.id.navigation, new PinnedItems(this), new OnNavigationListener() {
					@Override
					public void onNavigate(NavAdapter adapter, int position) {
						if (position > 0) {
							Project p = (Project) adapter.getItem(position);
							DueToday.ViewThread thread = new DueToday.ViewThread(new Handler() {
								public void handleMessage(Message m) {
									setHeader(_header);
									runNextViewAnimation();
									
								};
							}, position, p.getId());

							findViewById(R.id.filter).setVisibility(View.GONE);
							findViewById(R.id.editPanel).setVisibility(View.GONE);
							thread.project = p.getId();
							thread.start();
						}
					}
				});
			
			_menuBar.setSubHeader(getString(R.string.home),  R.id.header);

			if (!_tablet) {
				ListView list = (ListView) findViewById(R.id.menuItems);
				
				// Without the dashboard, phones get a sliding menu holding the folder list,
				// settings and sync buttons; the overlay view closes the menu when touched.
				if (!_dashboard) {
					_slidingMenu = new SlidingMenu(this, R.id.menuList, R.id.overlay, false);
				
					_slidingMenu.setListener(slidingMenuListener);
					findViewById(R.id.settings).setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								startActivityForResult(new Intent(DueToday.this, EditPreferences.class), SETTINGS);
							}
						});
					findViewById(R.id.syncMenu).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Sync.syncNow(DueToday.this);
						}
					});
						
					((SlidingMenuOverlay) findViewById(R.id.overlay)).setSlidingMenu(_slidingMenu);
					
					_menuFolders = new FolderAdapter(this, true);
					list.setAdapter(_menuFolders);
					list.setOnItemClickListener(onFolderClicked);
					
					((ImageButton) findViewById(R.id.btnHome)).setImageResource(R.drawable.ic_drawer_white);
				}
				else {
					findViewById(R.id.menuList).setVisibility(View.GONE);
					findViewById(R.id.overlay).setVisibility(View.GONE);
				}
			}
			
			_qTask = (EditText) findViewById(R.id.task);
			_qAdd = (ImageButton) findViewById(R.id.btnQAdd);
			_qMic = (ImageButton) findViewById(R.id.btnQMic);
			// The microphone button shows only when voice recognition is available.
			_qMic.setVisibility(VoiceInput.supportsVoice(this) ? View.VISIBLE : View.GONE);
			
			// Tablets keep folders in a sidebar, backed by a TabletAdapter whose selection changes
			// go to onSideBarChange.
			if (_tablet) {
				ListView sideBar = (ListView) findViewById(R.id.sideBar);

				_folders = new TabletAdapter(this, onSideBarChange);
				sideBar.setAdapter(_folders);
				sideBar.setOnItemClickListener(onFolderClicked);
				sideBar.setDividerHeight(0);
			}

			checkLicense(this);
			
			// VERSION is stored before the changelog is shown, so the changelog appears once per
			// new version.
			if (!prefs.get("VERSION", "").equals(version)) {
				prefs.put("VERSION", version);
				prefs.commit();		
				new ChangeLog().show(this, false);
			}

			_wait = (ProgressBar) findViewById(R.id.wait);
			// The default record is the folder menu (view 0); it is used when no other start list
			// is chosen.
			ViewRecord currentView = new ViewRecord();
			currentView._view = 0;
			currentView._header = getString(R.string.MainHeader);

			_lvwFolders = (ListView) findViewById(R.id.lvwFolders);
			
			ListView lv = (ListView) findViewById(R.id.lvwFolders2);
			// Below OS code 11, long presses open the context menu. From 11 on they start the
			// action mode through onLongClick, and the old in-layout action bar view is hidden.
			if (DueTodayApp.getOSCode() < 11) {
				registerForContextMenu(_lvwFolders);
				registerForContextMenu(lv);
			} else {
				_lvwFolders.setLongClickable(true);
				lv.setLongClickable(true);

				_lvwFolders.setOnItemLongClickListener(onLongClick);
				lv.setOnItemLongClickListener(onLongClick);

				// turn off bar
				View bar = findViewById(R.id.actionBar);
				if (bar != null)
					bar.setVisibility(View.GONE);
			}

			// A relaunch from onResume carries saved state in its extras, which are used here
			// unless DueTodayApp.resetStack asks for a fresh start.
			if (savedInstanceState == null && getIntent().hasExtra(RESTORE_INSTANCE) && DueTodayApp.resetStack == false)
				savedInstanceState = getIntent().getExtras();			
			
			DueTodayApp.resetStack = false;
			if (savedInstanceState != null) {
				boolean tablet;
				int count;

				// Levels is the stack size at save time, and the loop reads Levels+1 records
				// because the last one is the list that was on screen. With Levels=2, View0 and
				// View1 return to the stack and View2 is popped as the current list.
				tablet = savedInstanceState.getBoolean("Tablet");
				count = savedInstanceState.getInt("Levels");
				ViewRecord rec;
				String name;

				for (int i=0;i<count+1;i++) {
					rec = new ViewRecord();

					name = String.format("View%d", i);
					rec._view = savedInstanceState.getInt(name);

					name = String.format("ParamInt%d", i);
					rec._paramInt = savedInstanceState.getInt(name);

					name = String.format("ParamStr%d", i);
					rec._paramStr = savedInstanceState.getString(name);

					name = String.format("Header%d", i);
					rec._header = savedInstanceState
							.getString(name);
					
					_viewStack.push(rec);
				}

				// State saved on a phone and restored on a tablet drops the bottom folder-menu
				// record, since the sidebar replaces it; if nothing is left, the Today list (view
				// 1, param 3) is pushed instead.
				if (tablet != _tablet
						&& !tablet && _viewStack.get(0)._view == 0) {
					_viewStack.remove(0);
					if (_viewStack.isEmpty()) {
						rec = new ViewRecord();
						rec._view = 1;
						rec._paramInt = 3;
						rec._paramStr = "";
						rec._header = getString(R.string.FolderToday);

						_viewStack.push(rec);
					}
				}

				// On tablets, the sidebar's mode and selection are matched to the bottom record.
				// List params are converted to sidebar codes, for example param 3 (Today) to view
				// 2 and param 11 (Waiting) to view 12.
				if (_tablet) {
					rec = _viewStack.get(0);

					if (rec._paramStr == null || rec._paramStr.length() == 0) {
						if (rec._view == 1) {							
							if (rec._paramInt == 1) {
								_folders.setMode(0);
								_folders.setView(0);
							}
							else if (rec._paramInt == 2) {
								_folders.setMode(0);
								_folders.setView(1);
							}
							else if (rec._paramInt == 3) {
								_folders.setMode(0);
								_folders.setView(2);
							}
							else if (rec._paramInt == 6) {
								_folders.setMode(0);
								_folders.setView(5);
							}
							else if (rec._paramInt == 7) {
								_folders.setMode(0);
								_folders.setView(6);
							}
							else if (rec._paramInt == 10) { // Someday
								_folders.setMode(0);
								_folders.setView(7);
							} 
							else if (rec._paramInt == 8) { // Starred
								_folders.setMode(0);
								_folders.setView(8);
							}
							else if (rec._paramInt == 11) { // Waiting
								_folders.setMode(0);
								_folders.setView(12);
							} 
							else if (rec._paramStr != null && rec._paramStr.equals("completed")) { // Complete
								_folders.setMode(0);
								_folders.setView(COMPLETED);
							}
							else if (rec._paramInt == 101) { 
								_folders.setMode(0);
								_folders.setView(HOTLIST);
							}
						} else if (rec._view == 4) {
							_folders.setMode(0);
							_folders.setView(4);
						}
						else if (rec._view == 2) {
							_folders.setMode(0);
							_folders.setView(TODAY);

							rec = _viewStack.pop();
							rec._view = 1;
							rec._paramInt = 3;
							rec._header = getString(R.string.FolderToday);
							_viewStack.push(rec);
						} else if (rec._view == 3) {
							_folders.setMode(2);
							_folders.setView(10);
						}
						else if (rec._view == 6) {
							_folders.setMode(3);
							_folders.setView(11);
						}
						else if (rec._view == 5) {
							_folders.setMode(4);
							_folders.setView(TEAM);
						}

					} else {
						// Sidebar ids carry the mode's offset; the "no project" list (-100) is row
						// 999999.
						if (rec._paramStr.compareTo("Project") == 0
								|| rec._paramStr.compareTo("lists") == 0) {
							_folders.setMode(1);
							_folders.setView(1000000 + Math.max(rec._paramInt, -1)); 
						}
						else if (rec._paramStr.compareTo("completed") == 0) {
							_folders.setMode(0);
							_folders.setView(COMPLETED);
						} 
						else if (rec._paramStr.compareTo("Context") == 0) {
							_folders.setMode(2);
							_folders.setView(2000000 + rec._paramInt); 
						}
						else if (rec._paramStr.compareTo("Person") == 0) {
							_folders.setMode(4);
							_folders.setView(4000000 + rec._paramInt); 
						}
						else if (rec._paramStr.compareTo("Tag") == 0) {
							_folders.setMode(3);
							_folders.setView(3000000 + rec._paramInt); 
						}
						else if (rec._paramInt == 9) { // Due date
							_folders.setMode(0);
							_folders.setView(4);
						}
					}
				}

				// The top record becomes the list on screen; the rest stay on the stack for the
				// back key.
				currentView = _viewStack.pop();
				setView(currentView);
				// The filter is set after this first setView, so it is the setView call after the
				// restore branch that applies it and clears _filter.
				if (savedInstanceState.containsKey("filter"))
					_filter = savedInstanceState.getParcelable("filter");
				else
					_filter = null;
				_qTask.setText(savedInstanceState.getString("QuickAdd"));
			} else {
				// test for due today from Overdue Widget
				Bundle bundle = getIntent().getExtras();
				// The overdue widget asks for the Overdue list: list param 100 with no string
				// parameter.
				if (bundle != null && bundle.getBoolean("ShowToday")) {
					currentView._view = 1;
					currentView._paramStr = null;
					currentView._paramInt = 100;
					currentView._header = getString(R.string.Overdue);
				} else {
					// The home pref is stored as a string code and defaults to -1, meaning no home
					// list.
					int view = Integer.parseInt(prefs.get(
							"home", "-1"));
					int actualView = -1;
					boolean parsed = false;
					// check for widget
					Intent icicle = getIntent();
					int len = ACTION_VIEW.length();
					
					// With no home set and no dashboard, home code 2 is used; the switch below
					// maps it to the TODAY folder.
					if (view == -1 && !prefs.get("UseDashboard", false))
						view = 2;

					// Widget launches use an action that begins with ACTION_VIEW. The widget codes
					// 0 to 6 are mapped to folder codes, and ids of 1000000 or more pass through
					// as folder ids.
					if (icicle.getAction() != null
							&& icicle.getAction().substring(0, len)
									.equals(ACTION_VIEW)) {
						int v = icicle.getIntExtra(DATA_VIEW, -1);
						if (v != -1) {
							parsed = true;
							if (v == 0)
								view = ALL;
							else if (v == 1)
								view = INBOX;
							else if (v == 2)
								view = TODAY;
							else if (v == 3)
								view = NEXT;
							else if (v == 4)
								view = FUTURE;
							else if (v == 5)
								view = STARRED;
							else if (v == 6)
								view = HOTLIST;
							else if (v >= 2000000 && v < 1000000)
								view = v;
							else if (v >= 1000000 && v < 3000000)
								view = v;
							else if (v >= 3000000)
								view = v;
								
							// A widget can have a saved filter stored as a string; it is rebuilt
							// into _filter for setView to apply to the first list.
							int id = icicle.getIntExtra(DATA_WIDGET, -1);
							// check for filter
							String filter = prefs.get("WidgetFilter" + Integer.toString(id), "");
							if ( filter.length()>0 ) {
								_filter = new Filter(0);
								_filter.fromString(this, filter);
							}
						}
					} else if (bundle != null && bundle.containsKey("OpenView")) {
						int v = bundle.getInt("OpenView");
						parsed = true;
						if (v == 0)
							view = ALL;
						else if (v == 1)
							view = INBOX;
						else if (v == 2)
							view = TODAY;
						else if (v == 3)
							view = NEXT;
						else if (v == 4)
							view = FUTURE;
						else if (v == 5)
							view = STARRED;
						else if (v == 6)
							view = HOTLIST;
						else if (v >= 2000000 && v < 1000000)
							view = v;
						else if (v >= 1000000 && v < 3000000)
							view = v;
						else if (v >= 3000000)
							view = v;
					}

					// The home pref uses its own codes, which are translated to folder codes: 3
					// becomes NEXT (5), 5 becomes PROJECTS (9), 8 becomes HOTLIST. Unknown codes
					// keep phones on the folder menu and open Today on tablets.
					if (!parsed) {
						switch (view) {
						case 0:
							actualView = 0;
							break;
						case 1:
							actualView = 1;
							break;
						case 2:
							actualView = 2;
							break;
						case 3:
							actualView = 5;
							break;
						case 4:
							actualView = 6;
							break;
						case 5:
							actualView = 9;
							break;
						case 6:
							actualView = 10;
							break;
						case 7:
							actualView = 14;
							break;
						case 8:
							actualView = 10000001;
							break;
						case 9:
							actualView = 8;
							break;
						default:
							if (!_tablet)
								actualView = -1;
							else
								actualView = 2;
							break;
						}
					} else
						actualView = view;

					// createView fills the state fields, and they are copied into the record so
					// that the setView call below rebuilds the same list.
					if (actualView != -1) {
						createView(actualView, null);
						currentView._view = _currentView;
						currentView._paramStr = _adapterStr;
						currentView._paramInt = _adapterInt;
						currentView._header = _header;
					}

					// The tablet sidebar selects the same code, so the highlighted row matches the
					// list shown.
					if (_folders != null) {
						_folders.setView(actualView);
					}
				}
			}
			setView(currentView);

			// The adapter goes into the first list of the flipper; later animated changes
			// alternate between the two lists.
			_lvwFolders.setAdapter(_currentAdapter);
			_lvwFolders.setItemsCanFocus(false);

			updateView();

			// Both flipper lists share one click listener, since either can be on screen.
			_lvwFolders.setOnItemClickListener(onItemClicked);
			lv.setOnItemClickListener(onItemClicked);

			((ImageView) findViewById(R.id.clearFilter))
					.setOnClickListener(onClearFilterClicked);

			((Button) findViewById(R.id.today)).setOnClickListener(onToday);
			((Button) findViewById(R.id.move)).setOnClickListener(onMove);
			((Button) findViewById(R.id.stars)).setOnClickListener(onStars);
			((Button) findViewById(R.id.delete)).setOnClickListener(onDelete);
			findViewById(R.id.btnHome).setOnClickListener(onHomeClicked);
			findViewById(R.id.btnIcon).setOnClickListener(onHomeClicked);
			findViewById(R.id.menu_sync).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Sync.syncNow(DueToday.this);
					
				}
			});
			
			if (_tablet)
				initializeTablet();

			_qAdd.setOnClickListener(onQuickAdd);
			// Keeps the add button enabled only while the quick-entry box has text.
			_qTask.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}

				@Override
				public void afterTextChanged(Editable arg0) {

					setQuickAddEnabled();
				}

			});

			_qMic.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					VoiceInput.startRecgonition(DueToday.this,
							getString(R.string.Subject), VOICE_RESULT);
				}
			});
			
			// applyTheme reads the animation and quick-entry prefs; it runs again after the
			// settings screen returns.
			applyTheme();

			DueTodayApp.setLanguage(this, -1);
			setQuickAddEnabled();

			((DropListView) _lvwFolders).setDropListener(onDrop);
			((DropListView) lv).setDropListener(onDrop);

			// Focus goes to the list, with the soft input state set hidden, so the keyboard does
			// not open for the quick-entry box at start.
			_lvwFolders.requestFocus();
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
	}

	private void setQuickAddEnabled() {
		// An empty quick-entry box disables the add button, so onQuickAdd never saves a task with
		// an empty subject from here.
		_qAdd.setEnabled(_qTask.getText().toString().length() > 0);
	}

	private void applyTheme() {
		Preferences prefs = Preferences.getPreferences(this);

		// The DisableAnim pref turns page animations off; both animation methods then switch lists
		// without flipping.
		enableAnim = !prefs.get("DisableAnim", false);
		
		View qe = findViewById(R.id.quickEntry);
		qe.setVisibility(!prefs.get(
				"ShowQuickEntry",
				true) ? View.GONE
				: View.VISIBLE);
	}

	/**
	 * Moves forward to the list in _currentAdapter. It attaches the adapter to the hidden list of
	 * the flipper, flips to it and leaves updateView to the animation listener. With animations
	 * off or an OS code of 3 or less, it reuses the shown list and updates at once.
	 */
	private void runNextViewAnimation() {
		_wait.setVisibility(ProgressBar.GONE);
		
		if (enableAnim && DueTodayApp.getOSCode() > 3) {
			MyViewFlipper vf = (MyViewFlipper) findViewById(R.id.vf);
			Animation anim1 = AnimationUtils.loadAnimation(this,
					R.anim.nextview_out);
			Animation anim2 = AnimationUtils.loadAnimation(this,
					R.anim.nextview_in);

			// The flipper holds two lists; the hidden one receives the new adapter so the old list
			// stays visible during the animation.
			if (_lvwFolders.getId() == R.id.lvwFolders) 
				_lvwFolders = (ListView) findViewById(R.id.lvwFolders2);
			else
				_lvwFolders = (ListView) findViewById(R.id.lvwFolders);

			_lvwFolders.setAdapter(_currentAdapter);
			int count = _lvwFolders.getCount();
			for (int i=0;i<count;i++) {
				_lvwFolders.getChildAt(i);
			}

			anim2.setAnimationListener(onAnimComplete);
			vf.setOutAnimation(anim1);
			vf.setInAnimation(anim2);
			vf.showNext();
		} else {
			_lvwFolders.setAdapter(_currentAdapter);
			updateView();
		}
	}

	/**
	 * Same as runNextViewAnimation but with the backward animations and showPrevious. Unlike the
	 * forward version, it does not hide the spinner.
	 */
	private void runPrevViewAnimation() {
		if (enableAnim && DueTodayApp.getOSCode() > 3) {
			MyViewFlipper vf = (MyViewFlipper) findViewById(R.id.vf);
			Animation anim1 = AnimationUtils.loadAnimation(this,
					R.anim.prevview_out);
			Animation anim2 = AnimationUtils.loadAnimation(this,
					R.anim.prevview_in);

			if (_lvwFolders.getId() == R.id.lvwFolders) 
				_lvwFolders = (ListView) findViewById(R.id.lvwFolders2);
			else
				_lvwFolders = (ListView) findViewById(R.id.lvwFolders);

			_lvwFolders.setAdapter(_currentAdapter);

			int count = _lvwFolders.getCount();
			for (int i=0;i<count;i++) {
				_lvwFolders.getChildAt(i);
			}

			anim2.setAnimationListener(onAnimComplete);
			vf.setOutAnimation(anim1);
			vf.setInAnimation(anim2);
			vf.showPrevious();
		} else {
			_lvwFolders.setAdapter(_currentAdapter);
			updateView();
		}
	}

	/**
	 * Opens TaskEdit for a new task. When parent is a task id, the new task copies the parent's
	 * project, context, dates, tags, today flag and star, and its status (status 0 becomes 1). A
	 * parent of -1 leaves every field empty.
	 */
	private void newTask(int parent) {
		Intent i = new Intent(this, TaskEdit.class);
		Task pTask = null;
		int project = -1;
		int context = -1;
		int status = 0;
		long start = 0;
		long due = 0;
		String tags = "";
		boolean today = false;
		boolean star = false;		
		
		// A parent id that no longer exists gives a null task, and the new task then starts empty
		// while still naming that parent.
		if (parent != -1) {
			Database db = new Database(this);
			pTask = db.fetchTask(parent);
			db.close();
		}

		if (pTask != null) {
			project = pTask.getProject();
			context = pTask.getContext(); 
			if (pTask.getStart() != null)
				start = pTask.getStart().getTime();
			if (pTask.getDue() != null)
				due = pTask.getDue().getTime();
			tags = pTask.getTagStr();
			today = pTask.getToday();
			star = pTask.getStar();
			if (pTask.getStatus() == 0)
				status = 1;
			else
				status = pTask.getStatus();
		}

		i.putExtra("Manual Update", true);
		i.putExtra("id", -1);
		i.putExtra("project", project);
		i.putExtra("context", context);
		i.putExtra("start", start);
		i.putExtra("due", due);
		i.putExtra("tags", tags);
		i.putExtra("today", today);
		i.putExtra("parent", parent);
		i.putExtra("star", star);
		i.putExtra("status", status);
		i.putExtra("checkit", false);

		// setDefaults runs after the parent values are put, so the current list's defaults win
		// over them.
		if (_currentView == TASKVIEW)
			((TaskAdapter) _currentAdapter).setDefaults(i);

		startActivityForResult(i, NEWTASK);
	}

	/**
	 * Opens ProjectEdit for a new project. In a single project's task list, the new project
	 * becomes a child of it and takes its context, due date and tags; in other task lists the
	 * parent is reset to -1.
	 */
	private void newProject(int parent) {
		Intent i = new Intent(this, ProjectEdit.class);
		int context = -1;
		long due = 0;
		String tags = "";

		if (_currentView == TASKVIEW) {
			Database db = new Database(this);
			// Only "Project" and "lists" lists carry a project id in _adapterInt; other task lists
			// give no project.
			Project project = ("Project".equals(_adapterStr) || "lists".equals(_adapterStr))
					? db.fetchProject(_adapterInt) : null;
			if (project != null) {
				parent = project.getId();
				context = project.getContext();
				if (project.getDue() != null)
					due = project.getDue().getTime();
				tags = project.getTagStr();
			} else
				parent = -1;

			db.close();
		}

		i.putExtra("id", -1);
		i.putExtra("parent", parent);
		i.putExtra("context", context);
		i.putExtra("due", due);
		i.putExtra("tags", tags);
		i.putExtra("checkit", false);

		startActivityForResult(i, NEWPROJECT);
	}

	private void showFilterDlg() {
		// Filter the list
		Intent intent = new Intent(this, FilterDialog.class);
		Filter filter = ((TaskAdapter) _currentAdapter).getFilter();

		// The current filter, possibly null, is passed so the dialog opens with it; the result
		// returns through FILTERSELECTED.
		intent.putExtra("Filter", filter);
		startActivityForResult(intent, FILTERSELECTED);
	}

	private void showFilterManageDlg() {
		Intent intent = new Intent(this, FilterManagerDlg.class);
		Filter filter = ((TaskAdapter) _currentAdapter).getFilter();
		// FilterManagerDlg receives the filter in string form and returns no result to this
		// activity.
		if ( filter != null )
			intent.putExtra("Filter", filter.toString(this));
		startActivity(intent);
	}

	/**
	 * The panel buttons are enabled only when show is true; toggleEdit disables them when edit
	 * mode starts.
	 */
	public void showEditPanel(boolean show) {
		View today = findViewById(R.id.today);
		View move = findViewById(R.id.move);
		View stars = findViewById(R.id.stars);
		View delete = findViewById(R.id.delete);

		today.setEnabled(show);
		move.setEnabled(show);
		stars.setEnabled(show);
		delete.setEnabled(show);
	}

	/**
	 * Switches the adapter's edit mode; toggleEditMode returns the new state. Entering it hides
	 * the new button on old OS versions and shows the panel for task lists not built with method
	 * 3. Leaving it restores the new button and hides the panel.
	 */
	public void toggleEdit() {
		View editPanel = findViewById(R.id.editPanel);

		if (_currentAdapter.toggleEditMode(_lvwFolders, onSelectedChange)) {
			if (DueTodayApp.getOSCode() < 11)
				_menuBar.setVisible(R.id.btnNew, false);
			
			if (_currentAdapter instanceof TaskAdapter) {
				if (DueTodayApp.getOSCode() < 11 && ((TaskAdapter)_currentAdapter).getMethod() != 3 ) {
                    editPanel.setVisibility(View.VISIBLE);
                }
				
				showEditPanel(false);
			}
		} else {
			_menuBar.setVisible(R.id.btnNew, true);
			editPanel.setVisibility(View.GONE);
		}
	}

	/* Create a new view adapter */
	private void createView(int folder, Database db) {
		// Maps a folder code to list state without touching the stack. Fixed lists get a null
		// _adapterStr and a list code in _adapterInt that setView understands; TODAY, for example,
		// gives param 3 and TaskAdapter method 1. Codes of 999999 or more encode an item id plus a
		// type offset.
		switch (folder) {
		case ALL:
			_currentView = 1;
			_adapterStr = null;
			_adapterInt = 1;
			_currentAdapter = new TaskAdapter(this, 7, -1);
            _header = getString(R.string.FolderAll);
            break;
            
        case INBOX:
            _currentView = 1;
            _adapterStr = null;
            _adapterInt = 2;
            _currentAdapter = new TaskAdapter(this, 0, -1);
            _header = getString(R.string.FolderInbox);
            break;
            
        case TODAY:
            _currentView = 1;
            _adapterStr = null;
            _adapterInt = 3;
            _currentAdapter = new TaskAdapter(this, 1, -1);
            _header = getString(R.string.FolderToday);
            break;
            
        case NEARBY:
            _currentView = 1;
            _adapterStr = null;
            _adapterInt = 15;
            _currentAdapter = new TaskAdapter(this, 15, -1);
            _header = getString(R.string.nearby);
            break;
            
        case WEEK:
            _currentView = WEEKVIEW;
            _adapterStr = null;
            _adapterInt = 0;
            _currentAdapter = new WeekAdapter(this);
            _header = getString(R.string.FolderWeek);
            break;
            
        case NEXT:
            _currentView = 1;
            _adapterStr = null;
            _adapterInt = 6;
            _currentAdapter = new TaskAdapter(this, 4, -1);
            _header = getString(R.string.FolderNext);
            break;
            
        case FUTURE:
            _currentView = 1;
            _adapterStr = null;
            _adapterInt = 7;
            _currentAdapter = new TaskAdapter(this, 5, -1);
            _header = getString(R.string.FolderFuture);
            break;
            
        case STARRED:
            _currentView = 1;
            _adapterStr = null;
            _adapterInt = 8;
            _currentAdapter = new TaskAdapter(this, 8, -1);
            _header = getString(R.string.FolderStarred);
            break;
            
        case PROJECTS:
            _currentView = PROJECTVIEW;
            _adapterStr = null;
            _adapterInt = -1;
            _currentAdapter = new TaskAdapter(this, 3,
                    -1);
            _header = getString(R.string.FolderProjects);
            break;
            
        case CONTEXTS:
            _currentView = CONTEXTVIEW;
            _adapterStr = null;
            _adapterInt = -1;
            _currentAdapter = new ContextAdapter(this, false);
            _header = getString(R.string.FolderContexts);
            break;
            
        case TAGS:
            _currentView = TAGVIEW;
            _adapterStr = null;
            _adapterInt = -1;
            _currentAdapter = new TagAdapter(this, -4);
            _header = getString(R.string.Tags);
            break;            
            
        case WAITING:
            _currentView = TASKVIEW;
            _adapterStr = null;
            _adapterInt = 11;
            _currentAdapter = new TaskAdapter(this, 11, -1);
            _header = getString(R.string.FolderWaiting);
            break;
            
        case SOMEDAY:
            _currentView = TASKVIEW;
            _adapterStr = null;
            _adapterInt = 10;
            _currentAdapter = new TaskAdapter(this, 10,
                    -1);
            _header = getString(R.string.FolderSomeday);
            break;
        
        case HOTLIST:
            _currentView = TASKVIEW;
            _adapterStr = null;
            _adapterInt = 101;
            _currentAdapter = new TaskAdapter(this, 101,
                    -1);
            _header = getString(R.string.Hotlist);
            break;
            
        case TEAM:
            _currentView = TEAMVIEW;
            _adapterStr = null;
            _adapterInt = 12;
            _currentAdapter = new PeopleAdapter(this);
            _header = getString(R.string.FolderTeam);
            break;
            
        case COMPLETED:
            _currentView = TASKVIEW;
            _adapterStr = "completed";
            _adapterInt = -1;
            _currentAdapter = new TaskAdapter(this, 6, -1);
            _header = getString(R.string.Complete);
            break;

		// Search sets only the state and header; openSearch builds the TaskAdapter with the search
		// text right after.
		case SEARCH:
			_currentView = SEARCHVIEW;
			_adapterStr = null;
			_adapterInt = -1;
			_header = getString(R.string.SearchView);
			break;
		default:
			// Person ids are offset by 4000000; for example 4000012 opens person 12. A missing or
			// deleted person leaves the previous state unchanged.
			if (folder >= 3999999) { // Person
				Person p;
				Database db1 = new Database(this);
				p = db1.fetchPerson(folder - 4000000);
				db1.close();

				if (p != null && !p.isDeleted()) {
					_currentView = TASKVIEW;
					_adapterStr = "Person";
					_adapterInt = p.getId();
					_currentAdapter = new TaskAdapter(this,
							12, p.getId());
					_header = p.getName();
				}
			} else if (folder >= 2999999) { // Tag
				Tag t;
				Database db1 = new Database(this);
				t = db1.fetchTag(folder - 3000000);
				db1.close();

				if ((t != null && !t.isDeleted()) || folder - 3000000 == -1) {
					_currentView = TASKVIEW;
					_adapterStr = "Tag";
					if (folder - 3000000 > -1) {
						_adapterInt = t.getId();
						_currentAdapter = new TaskAdapter(this,
								13, t.getId());
						_header = t.getName();
					} else {
						_adapterInt = -1;
						_currentAdapter = new TaskAdapter(this,
								13, -1);
						_header = getString(R.string.None);
					}
				}
				else {
					if (t == null) {
						_header = getString(R.string.None);
						_currentView = TASKVIEW;
						_adapterStr = "Tag";
						_adapterInt = -1;
						_currentAdapter = new TaskAdapter(this,
								13, _adapterInt);
					}
				}
			} else if (folder >= 1999999) { // Context
				Cxt c;
				Database db1 = new Database(this);
				c = db1.fetchContext(folder - 2000000);
				db1.close();

				if ( (c != null && !c.isDeleted()) || folder - 2000000 == -1) {
					_currentView = TASKVIEW;
					_adapterStr = "Context";
					if (folder - 2000000 > -1) {
						_adapterInt = c.getId();
						_currentAdapter = new TaskAdapter(this,
								2, c.getId());
						_header = c.getName();
					} else {
						_adapterInt = -1;
						_currentAdapter = new TaskAdapter(this,
								2, -1);
						_header = getString(R.string.NoContext);
					}
				}
			} else if (folder >= 999999 && folder < 3000000) { // Project
				Project p;
				if (folder < 1000000) {
					if (folder == 999999)
						p = null;
					else if (!DueTodayApp.isTablet())
						p = db.fetchProject((int) _currentAdapter.getItemId(folder));
					else
						p = db.fetchProject((int) _folders.getItemId(folder));
				} else {
					Database db1 = new Database(this);
					p = db1.fetchProject(folder - 1000000);
					db1.close();
				}

				if ((p != null && !p.isDeleted())
						|| folder - 1000000 == -1) {
					_currentView = TASKVIEW;
					// "lists" is treated by setView like "Project"; both rebuild a method 3 list
					// for the id in _adapterInt.
					_adapterStr = "lists";
					if (p != null) {
						_adapterInt = p.getId();
						_currentAdapter = new TaskAdapter(this,
								3, p.getId());
						_header = p.getFullDisplayName();
					} else {
						_adapterInt = -100;
						_currentAdapter = new TaskAdapter(this,
								3, -100);
						_header = getString(R.string.NoProjectOnly);
					}
				}
			} else if (folder >= 3000000) { // Tag

				Tag t;
				Database db1 = new Database(this);
				t = db1.fetchTag(folder - 3000000);
				db1.close();

				if ((t != null && !t.isDeleted() )
						|| folder - 3000000 == -1) {
					_currentView = TAGVIEW;
					_adapterStr = "tags";
					if (t != null) {
						_adapterInt = t.getId();
						_currentAdapter = new TaskAdapter(this,
								13, t.getId());
						_header = t.getName();
					} else {
						_adapterInt = -1;
						_currentAdapter = new TaskAdapter(this,
								13, -1);
						_header = getString(R.string.None);
					}
				}
			}

			break;
		}
	}

	/* Open a new adapter - triggered by the folder view */
	private void openFolder(int folder) {
		// Turns the clicked position into a folder code, read from the sliding menu, the tablet
		// sidebar or the folder menu, whichever is present. A row whose id is -1 opens nothing.
		int i;
		
		if (_slidingMenu != null)
			i = (int) _menuFolders.getItemId(folder);
		else if ( _folders != null)
			i = (int) _folders.getItemId(folder);
		else
			i = (int) _currentAdapter.getItemId(folder);
		if ( i != -1) {
			ViewRecord record = new ViewRecord();
    		Database db = new Database(this);
    		
    		record._view = _currentView;
    		record._paramStr = _adapterStr;
    		record._paramInt = _adapterInt;
    		record._header = _menuBar.getSubHeader(R.id.header);
    		
    		// Tablets do not stack sidebar moves because the sidebar itself is the navigation;
    		// phones push so the back key returns to the folder menu.
    		if ( !_tablet )
    			_viewStack.push(record);
    		
    		createView(i, db);
    
    		db.close();
		}
	}

	/**
	 * Pushes the current list, then opens a search list. On a tablet it remembers the sidebar
	 * selection once, so the back key can restore it.
	 */
	private void openSearch(String search) {
		Database db = new Database(this);
		ViewRecord record = new ViewRecord();

		record._view = _currentView;
		record._paramStr = _adapterStr;
		record._paramInt = _adapterInt;
		record._header = _menuBar.getSubHeader(R.id.header);
		_viewStack.push(record);
		
		if ( _tablet && _prevView == -1 )
			_prevView = _folders.getSelectedView();

		createView(SEARCH, db);
		_currentAdapter = new TaskAdapter(this, search);
		// The search text is kept as the string parameter, so setView can rebuild the results
		// through its SEARCHVIEW case after back or a restore.
		_adapterStr = search;
		
		db.close();
	}

	/**
	 * Opens a row of the week view. Row 0 is the Overdue list; row n is the day today + (n-1), so
	 * row 1 is today and row 2 is tomorrow.
	 */
	private void openDate(int date) {
		ViewRecord record = new ViewRecord();
		DateTime dt = new DateTime(DateTime.Today().getValue() + (date-1));
		
		record._view = _currentView;
		record._paramStr = _adapterStr;
		record._paramInt = _adapterInt;
		record._header = _menuBar.getSubHeader(R.id.header);
		_viewStack.push(record);
		
		if ( date == 0 ) { // Overdue
			_currentView = TASKVIEW;
			_adapterStr = null;
			_adapterInt = 100;
			_currentAdapter = new TaskAdapter(this, 100, -1);
			_header = getString(R.string.Overdue);			
		}
		else {
			// The week adapter is read before _currentAdapter is replaced, because the header is
			// the text of the tapped row.
			WeekAdapter adapter = (WeekAdapter) _currentAdapter;
			
			_currentView = TASKVIEW;
			// The day value is stored as a string with list param 9; setView parses it back and
			// falls back to today if parsing fails.
			_adapterStr = Double.toString(dt.getValue());
			_adapterInt = 9;
			_currentAdapter = new TaskAdapter(this,	9, (int)dt.getValue());		
			_header = (String) adapter.getItem(date);
		}
	}

	/**
	 * Opens a task in TaskSummary, or in TaskEdit when the TaskSummary pref is off. A task id that
	 * is not found opens nothing.
	 */
	private void openTask(int id) {
		Database db = new Database(this);
		Preferences prefs = Preferences.getPreferences(this);
		Intent i;
		Task task;

		task = db.fetchTask(id);
		if (task != null) {

			if (prefs.get("TaskSummary", true))
				i = new Intent(this, TaskSummary.class);
			else {
				i = new Intent(this, TaskEdit.class);
				i.putExtra("checkit", false);
				i.putExtra("Manual Update", true);
			}

			i.putExtra("id", task.getId());

			startActivityForResult(i, EDITTASK);
		}
		db.close();
	}

	/**
	 * Pushes the current list and opens a project's task list. The id -100 stands for the list of
	 * tasks with no project and is not looked up for its header.
	 */
	private void openProject(int id) {
		Database db = new Database(this);
		Project project = db.fetchProject(id);
		ViewRecord record = new ViewRecord();

		record._header = _menuBar.getSubHeader(R.id.header);
		record._paramInt = _adapterInt;
		record._paramStr = _adapterStr;
		record._view = _currentView;

		if (id != -100)
			_header = project.getFullDisplayName();
		else
			_header = getString(R.string.NoProjectOnly);
		_currentView = TASKVIEW;
		_adapterStr = "Project";
		_adapterInt = id;
		_currentAdapter = new TaskAdapter(this, 3, id);

		db.close();

		_viewStack.push(record);
	}

	/**
	 * Opens the task list of the context at this row, or the no-context list (id -1) when the row
	 * holds no context. It only acts while the new button is enabled; updateView enables it after
	 * each change.
	 */
	private void openContext(int index) {
		if (_menuBar.isEnabled(R.id.btnNew)) {
			Cxt context = (Cxt) _currentAdapter.getItem(index);
			ViewRecord record = new ViewRecord();

			record._header = _menuBar.getSubHeader(R.id.header);
			record._paramInt = _adapterInt;
			record._paramStr = _adapterStr;
			record._view = _currentView;

			if (context != null) {
				_header = context.getName();
				_adapterInt = context.getId();
			} else {
				_header = getString(R.string.NoContext);
				_adapterInt = -1;
			}

			_currentView = TASKVIEW;
			_adapterStr = "Context";
			_currentAdapter = new TaskAdapter(this, 2,
					_adapterInt);

			_viewStack.push(record);
		}
	}

	/**
	 * Same pattern as openContext for a person, building a TaskAdapter with method 12 for that
	 * person's id.
	 */
	private void openTeam(int index) {
		if (_menuBar.isEnabled(R.id.btnNew)) {
			Person person = (Person) _currentAdapter.getItem(index);
			ViewRecord record = new ViewRecord();

			record._header = _menuBar.getSubHeader(R.id.header);
			record._paramInt = _adapterInt;
			record._paramStr = _adapterStr;
			record._view = _currentView;

			_header = person.getName();

			_currentView = TASKVIEW;
			_adapterStr = "Person";
			_adapterInt = person.getId();
			_currentAdapter = new TaskAdapter(this, 12,
					_adapterInt);

			_viewStack.push(record);
		}
	}

	/**
	 * Same pattern for a tag, building a TaskAdapter with method 13 for that tag's id.
	 */
	private void openTag(int index) {
		if (_menuBar.isEnabled(R.id.btnNew)) {
			Tag tag = (Tag) _currentAdapter.getItem(index);
			ViewRecord record = new ViewRecord();

			record._header = _menuBar.getSubHeader(R.id.header);
			record._paramInt = _adapterInt;
			record._paramStr = _adapterStr;
			record._view = _currentView;

			_header = tag.getName();

			_currentView = TASKVIEW;
			_adapterStr = "Tag";
			_adapterInt = tag.getId();
			_currentAdapter = new TaskAdapter(this, 13,
					_adapterInt);

			_viewStack.push(record);
		}
	}

	/**
	 * Rebuilds the adapter a ViewRecord describes and sets its header; used by back, restore and
	 * OpenView. The filter of the list being left is stored first so updateView can carry it over.
	 */
	private void setView(ViewRecord record) {
		findViewById(R.id.editPanel).setVisibility(View.GONE);
		
		_currentView = record._view;
		if (_currentAdapter instanceof TaskAdapter) {
			_savedFilter = ((TaskAdapter) _currentAdapter).getFilter();
		}
		
		switch (_currentView) {
		case TASKVIEW:
			// Fixed lists are keyed by list param, which is not the same as the TaskAdapter
			// method: param 1 uses method 7, param 2 method 0, and param 3 method 1. An unknown
			// param leaves _currentAdapter as it was.
			if (record._paramStr == null || record._paramStr.length() == 0) {
				switch (record._paramInt) {
				case 1:
					_currentAdapter = new TaskAdapter(this, 7, -1);
					break;
				case 2:
					_currentAdapter = new TaskAdapter(this, 0, -1);
					break;
				case 3:
					_currentAdapter = new TaskAdapter(this, 1, -1);
					break;
				case 6:
					_currentAdapter = new TaskAdapter(this, 4, -1);
					break;
				case 7:
					_currentAdapter = new TaskAdapter(this, 5, -1);
					break;
				case 8:
					_currentAdapter = new TaskAdapter(this, 8,
							-1);
					break;
				case 9:
					_currentAdapter = new TaskAdapter(this, 9,
							record._paramInt);
					break;
				case 10:
					_currentAdapter = new TaskAdapter(this, 10,
							-1);
					break;
				case 11:
					_currentAdapter = new TaskAdapter(this, 11,
							-1);
					break;
				case 15:
					_currentAdapter = new TaskAdapter(this, 15, -1);
					break;
				case 100:
					_currentAdapter = new TaskAdapter(this, 100,
							-1);
					break;
				case 101:
					_currentAdapter = new TaskAdapter(this, 101,
							-1);
					break;
				default:
					break;
				}
			} else {
				// String params name the list type and _paramInt carries the id; "Project" and
				// "lists" both rebuild a project list.
				if (record._paramStr.compareTo("Project") == 0)
					_currentAdapter = new TaskAdapter(this,
							3, record._paramInt);
				else if (record._paramStr.compareTo("lists") == 0) // Projects
					_currentAdapter = new TaskAdapter(this,
							3, record._paramInt);
				else if (record._paramStr.compareTo("completed") == 0)
					_currentAdapter = new TaskAdapter(this,
							6, -1);
				else if (record._paramStr.compareTo("Context") == 0)
					_currentAdapter = new TaskAdapter(this, 2,
							record._paramInt);
				else if (record._paramStr.compareTo("Person") == 0)
					_currentAdapter = new TaskAdapter(this, 12,
							record._paramInt);
				else if (record._paramStr.compareTo("Tag") == 0)
					_currentAdapter = new TaskAdapter(this, 13,
							record._paramInt);
				else if (record._paramInt == 9) { // Due date
					double dt;
					try {
						dt = Double.parseDouble(record._paramStr);
					} catch (NumberFormatException e) {
						dt = DateTime.Today().getValue();
					}

					_currentAdapter = new TaskAdapter(this,
							9, (int) dt);
				}
			}
			// _filter is a one-shot value: it is applied to the first task list built after it is
			// set, then cleared.
			if (_filter != null) {
				((TaskAdapter) _currentAdapter).setFilter(_filter);
				((LinearLayout) findViewById(R.id.filter))
						.setVisibility(View.VISIBLE);
				_filter = null;
			}
			break;

		case PROJECTVIEW:
			_currentAdapter = new TaskAdapter(this, 3, -1);
			break;

		case CONTEXTVIEW:
			_currentAdapter = new ContextAdapter(this, false);
			break;

		case WEEKVIEW:
			_currentAdapter = new WeekAdapter(this);
			break;

		case TEAMVIEW:
			_currentAdapter = new PeopleAdapter(this);
			break;

		case TAGVIEW:
			_currentAdapter = new TagAdapter(this, -4);
			break;

		case SEARCHVIEW:
			_currentAdapter = new TaskAdapter(this, record._paramStr);
			break;

		// FOLDERVIEW and any unknown view value fall back to the folder menu.
		default:
			_currentAdapter = new FolderAdapter(this, false);
			break;
		}

		// A null adapter can only remain when no earlier adapter existed and the param was
		// unknown. Then the dashboard pref chooses between the folder menu and the Today list
		// (method 1).
		if (_currentAdapter == null) {
			if (Preferences.getPreferences(this).get("UseDashboard", false)) {
				_currentAdapter = new FolderAdapter(this, false);			
				_adapterStr = "";
				_adapterInt = 0;
				record._header = getString(R.string.MainHeader);
			} else {
				_currentAdapter = new TaskAdapter(this, 1, -1);
				_adapterStr = "";
				_adapterInt = -1;
			}
		} else {
			_adapterStr = record._paramStr;
			_adapterInt = record._paramInt;
		}	
		
		setHeader(record._header);
	}

	/**
	 * Runs one navigation off the UI thread and then signals its handler. The path taken is, in
	 * order: a set project opens that project, a sidebar click opens a folder, a search text opens
	 * a search, and otherwise the row is opened according to _currentView.
	 */
	private class ViewThread extends Thread {
		private int position;
		private long id;
		private Handler handler;
		public boolean sidebar = false;
		public String search = null;
		public int project = -1;

		public ViewThread(Handler h, int p, long i) {
			handler = h;
			position = p;
			id = i;
		}

		@Override
		public void run() {
			if ( project != -1 ) {
				openProject(project);				
			}
			else {
				if ( !sidebar && search == null ) {
					switch (_currentView) {
					case FOLDERVIEW:
						openFolder(position);
						break;

					case TASKVIEW:
						TaskAdapter adapter = (TaskAdapter) _currentAdapter ;
						// TaskAdapter.openItem decides whether the row is a task or a sub-project
						// and calls back with its id.
						adapter.openItem(position, new TaskAdapter.OpenItem() {
							@Override
							public void openTask( int id ) {
								// The spinner is hidden before opening a task because that opens
								// another activity and not a new list.
								_wait.setVisibility(ProgressBar.GONE);
								DueToday.this.openTask(id);
							}
							
							@Override
							public void openProject(int id) {
								DueToday.this.openProject(id);
							}
						} );
						break;
						
					// Project rows are opened by their row id; the other overview lists pass the
					// row position to their open method.
					case PROJECTVIEW:
						openProject((int) id);
						break;
	
					case CONTEXTVIEW:
						openContext(position);
						break;
	
					case TEAMVIEW:
						openTeam(position);
						break;
	
					case WEEKVIEW:
						openDate(position);
						break;
						
					case TAGVIEW:
						openTag(position);
						break;
	
					default:
						break;
					}
				}
				else if ( search == null )
					DueToday.this.openFolder(position);
				else
					openSearch(search);
			}

			// The message is sent on every path, even when nothing was opened, so the handler
			// still sets the header and animates.
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * One back-stack entry. Its four fields are enough for setView to rebuild a list, and
	 * onSaveInstanceState writes them under the View, ParamInt, ParamStr and Header keys.
	 */
	private class ViewRecord {
		public int _view;
		public String _paramStr;
		public int _paramInt;
		public String _header;
	}

	/**
	 * Back first closes an open sliding menu, then pops one list. With an empty stack it falls
	 * through to the default handling. The search key opens the search dialog and also goes on to
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if ( _slidingMenu != null && _slidingMenu.isExpanded()) {
				_slidingMenu.hideMenu();
				return true;
			}
			else if (!_viewStack.isEmpty()) {
				ViewRecord record = _viewStack.pop();

				setView(record);
				runPrevViewAnimation();

				// Going back from a search on a tablet puts back the sidebar selection saved in
				// openSearch. Other steps back (a sub-project, a day) keep the selection.
				if (_tablet && record._view != SEARCHVIEW && _prevView != -1) {
					_folders.setView(_prevView);
					_prevView = -1;
				}
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			search();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds and shows the search dialog. Both the Search button and the keyboard's search action
	 * run doSearch; dismissing the dialog hides the keyboard.
	 */
	private void search() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.search_form, null);
		CheckBox includeCompleted = (CheckBox) view.findViewById(R.id.completed);
		ImageButton voice = (ImageButton) view.findViewById(R.id.voice);
		
		_searchBox = (EditText) view.findViewById(R.id.searchText);
		
		// The include-completed choice is saved as soon as it changes, and the dialog opens with
		// the saved value next time.
		includeCompleted.setOnCheckedChangeListener( new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				Preferences prefs = Preferences.getPreferences(DueToday.this);
				prefs.put("searchComplete", isChecked);
				prefs.commit();
			}
		} );

		voice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The spoken text returns through VOICESEARCH_RESULT and is written into
				// _searchBox while the dialog is still open.
				VoiceInput.startRecgonition(DueToday.this, "", VOICESEARCH_RESULT);
			}
		});

        
		if (DueTodayApp.getOSCode() < 11) {
			_searchBox.setTextAppearance(this, android.R.style.Widget_EditText);
			_searchBox.setBackgroundResource(android.R.drawable.editbox_background);
		}
		
		includeCompleted.setChecked(Preferences.getPreferences(this).get("searchComplete", true));
		
		builder.setTitle(R.string.Search);
		builder.setView(view);
		builder.setNegativeButton(R.string.Cancel, null);
		builder.setPositiveButton(R.string.Search, new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doSearch();				
			}
		});
		final AlertDialog dlg = builder.create();		
		
		dlg.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Keyboard.hide(findViewById(R.id.mainContent));
			}
		});

		// The keyboard's search action closes the dialog itself before searching, since it
		// bypasses the positive button.
		_searchBox.setOnEditorActionListener(new OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			    	dlg.dismiss();
			    	doSearch();
			    	return true;
				}
				return false;
			}

		});
				
		dlg.show();
		Keyboard.show(_searchBox);
		
	}
	
	/**
	 * Reads the search text and runs a ViewThread on its search path. The handler clears the
	 * sidebar selection with -1, since a search matches no sidebar row.
	 */
	private void doSearch() {
		String searchText = _searchBox.getText().toString();
		
		if (DueTodayApp.getOSCode() < 11)
			_wait.setVisibility(ProgressBar.VISIBLE);
		ViewThread thread = new ViewThread(new Handler() {
			public void handleMessage(Message m) {
				setHeader(_header);
				runNextViewAnimation();
				if (_folders != null) {
					_folders.setView(-1);
				}				
			}
		}, -1, -1);
		
		thread.search = searchText;
		thread.start();
		// Cleared after reading, so a voice result arriving later finds no box and is ignored.
		_searchBox = null;
		
	}
	
	/**
	 * Brings the toolbar, filter panel, quick-entry hint and focus in line with the list now
	 * shown. It runs after each animated change or directly when there is no animation.
	 */
	private void updateView() {
		boolean tagVis = false, newVis = true, editVis;

		if ((_currentView == TASKVIEW)
				|| (_currentView == PROJECTVIEW && _adapterInt != -1))
			tagVis = true;

		editVis = (_currentView != FOLDERVIEW && _currentView != WEEKVIEW);

		String folder = getString(R.string.FolderInbox);
		// Any FolderAdapter, including setView's fallback, counts as the folder menu from here on.
		if (_currentAdapter instanceof FolderAdapter)
			_currentView = FOLDERVIEW;
				
		// There is no new button in the week view or in a list built with method 6.
		if (_currentView == WEEKVIEW
				|| (_currentView == TASKVIEW && 
						(((TaskAdapter)_currentAdapter).getMethod() == 6)))
			newVis = false;
		
		_menuBar.setVisible(R.id.btnNew, newVis);
		_menuBar.setVisible(R.id.btnTags, tagVis);
		_menuBar.setVisible(R.id.btnEdit, editVis);

		// Lists built with method 3 show a delete icon on the edit button; other task lists show
		// the edit icon.
		if (_currentAdapter instanceof TaskAdapter && (( (TaskAdapter) _currentAdapter).getMethod() != 3))
			((ImageButton) findViewById(R.id.btnEdit))
				.setImageResource(R.drawable.edit);
		else
			((ImageButton) findViewById(R.id.btnEdit))
				.setImageResource(R.drawable.delete_dark);
		
		// The open methods check that btnNew is enabled, so it is enabled again after every
		// change.
		if ( !_menuBar.isEnabled(R.id.btnNew)) {
			_menuBar.setEnabled(R.id.btnNew, true);
			_menuBar.setDrawable(R.id.btnNew, R.drawable.new_item);
		}
		
		if ( _currentView == TASKVIEW)
			_menuBar.setVisible(R.id.btnSort, true);
		else
			_menuBar.setVisible(R.id.btnSort, _currentView == PROJECTVIEW && _adapterInt != -1);

		// Task lists show the filter panel only when a filter is set; other views hide it.
		if (_currentView == TASKVIEW) {
			if (( (TaskAdapter)_currentAdapter).getFilter() != null )
				((LinearLayout) findViewById(R.id.filter))
					.setVisibility(View.VISIBLE);			
		}
		else
			((LinearLayout) findViewById(R.id.filter))
				.setVisibility(View.GONE);

		if (!DueTodayApp.isTablet()) {
			if (_currentAdapter instanceof FolderAdapter) { 
				_menuBar.hideHome(R.id.btnHome);
				findViewById(R.id.btnIcon).setEnabled(false);
			}
			else {
				_menuBar.showHome(R.id.btnHome);
				findViewById(R.id.btnIcon).setEnabled(true);
			}
		}

		if (_currentAdapter instanceof TaskAdapter) {
			TaskAdapter t = (TaskAdapter) _currentAdapter;			
	
			// The filter carried from the previous task list is applied here, after any filter
			// setView already applied.
			if ( _savedFilter != null) {
				((TaskAdapter) _currentAdapter).setFilter( _savedFilter );
				((LinearLayout) findViewById(R.id.filter)).setVisibility(View.VISIBLE);
			}

			// The hint is the QuickTask text plus the header. For these methods the header is used
			// only for a specific item (param not -1), so a general list keeps the Inbox name; the
			// other methods always use the header.
			if (t.getMethod() == 3 
					|| t.getMethod() == 7 
					|| t.getMethod() == 5 
					|| t.getMethod() == 2 
					|| t.getMethod() == 13
					|| t.getMethod() == 12
					|| t.getMethod() == 6) {
				if (t.getParam() != -1)
					folder = _menuBar.getSubHeader(R.id.header);
			} else
				folder = _menuBar.getSubHeader(R.id.header);
		}

		_qTask.setHint(getString(R.string.QuickTask) + " " + folder);
		findViewById(R.id.editPanel).setVisibility(View.GONE);
		
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		((ViewFlipper) findViewById(R.id.vf)).getCurrentView().requestFocus();
		_lvwFolders.requestFocus();

		if (_tablet)
			setupTabletView();
		
		// Choosing from the open sliding menu closes it and clears the stack, since menu
		// navigation starts from a fresh list.
		if ( _slidingMenu != null && _slidingMenu.isExpanded()) {
			_slidingMenu.hideMenu();
			_viewStack.clear();
		}
		
		findViewById(R.id.menu_sync).setVisibility(Sync.isSetup(this) ? View.VISIBLE : View.GONE);
		
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
	}

	/**
	 * Handles both real activity results and direct calls from this class with built intents. It
	 * hides the keyboard and restarts location updates before acting on the request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		try {
			InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(findViewById(R.id.LinearLayout01).getWindowToken(), 0);
        } catch (Exception e) {
        }
		
		startLocation();
		
		if (resultCode == Activity.RESULT_CANCELED) {
			// 11235 is the Register request sent by checkLicense; cancelling registration closes
			// the app.
			if (requestCode == 11235) {
				finish();				
			}
		} else if (requestCode == NEWTASK || requestCode == EDITTASK
				|| requestCode == NEWPROJECT || requestCode == EDITPROJECT
				|| requestCode == EDITCONTEXT_RESULT
				|| requestCode == EDITTEAM) {
			updateFolders();

			// A project change on a tablet also reloads the pinned project navigation list.
			if ((requestCode == NEWPROJECT || requestCode == EDITPROJECT)
					&& _tablet)
				_menuBar.refreshNavigation();
		} else if (requestCode == BACKUPRESTORE) {
			if (_currentView == FOLDERVIEW) {
				_currentAdapter = new FolderAdapter(this, false);
				_lvwFolders.setAdapter(_currentAdapter);
			} else
				updateFolders();
		} else if (requestCode == SETTINGS) {
			applyTheme();
			
			findViewById(R.id.menu_sync).setVisibility(Sync.isSetup(this) ? View.VISIBLE : View.GONE);
			if (DueTodayApp.getOSCode() >= 11)
				_menuBar.refresh();
			
			// When the theme must be reapplied, onResume relaunches the activity, so refreshing
			// the lists here is skipped.
			if (!DueTodayApp.reapplyTheme) {
				if (_currentView == TASKVIEW)
					_currentAdapter.refresh();

				if ( _menuFolders != null )
					_menuFolders.update();
			}
			
			// A non-empty SyncService extra from settings, with sync set up, offers to sync at
			// once.
			if ( data != null && Sync.isSetup(this) && data.getStringExtra("SyncService").length() > 0 ) {
				AlertDialog.Builder builder= new AlertDialog.Builder(this);
				builder.setMessage(R.string.syncNow);
				builder.setNegativeButton(R.string.no, null);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Sync.syncNow(DueToday.this);				
					}
				});
				AlertDialog dlg = builder.create();			
				dlg.show();
			}

			if (_currentView == FOLDERVIEW) {
				_currentAdapter = new FolderAdapter(this, false);
				_lvwFolders.setAdapter(_currentAdapter);
			} 
			
		
			updateFolders();
		} else if (requestCode == VOICE_RESULT && resultCode == RESULT_OK) {
			try {
				_qTask.setText(VoiceInput.getResult(data));
			} catch (EVoiceInputError e) {
				// ignore
			}
		} else if (requestCode == VOICESEARCH_RESULT && _searchBox != null && resultCode == RESULT_OK) {
			try {
				_searchBox.setText(VoiceInput.getResult(data));
			} catch (EVoiceInputError e) {
				// ignore
			}
		}		
		else if (requestCode == FILTERSELECTED) {
			// A filter with no conditions (count 0) clears filtering, just like the clear button.
			Filter filter = (Filter) data.getParcelableExtra("Filter");
			TaskAdapter adapter = (TaskAdapter) _currentAdapter;
			
			LinearLayout filterPanel = (LinearLayout)findViewById(R.id.filter);
			if ( filter.getCount() > 0) {
				adapter.setFilter( filter ); 
				filterPanel.setVisibility(View.VISIBLE);
			}
			else {
				adapter.setFilter( null ); 
				// As with the clear button, or updateView would put the filter back.
				_savedFilter = null;
				filterPanel.setVisibility(View.GONE);
			}
			adapter.refresh(); 
		} else if (requestCode == SETDUE || requestCode == SETDUECOLLECTION) {
			// SETDUE applies to the single task in _contextId, and SETDUECOLLECTION to all of
			// _contextItems. A picked value of 0 means no date and clears both start and due.
			long result = data.getExtras().getLong("CalendarPickerExtra");

			Database db = new Database(this);
			if (requestCode == SETDUE) {				
				Task task = db.fetchTask(
						(int) _contextId);
				// A task that was deleted meanwhile ends the call without saving anything.
				if (task == null) {
					db.close();
					return;
				} else {
					_contextItems = new ArrayList<Task>();
					_contextItems.add(task);			
				}
			}
			
			int size = _contextItems.size();
		
			for ( int i=0;i<size;i++ ) {
				Task task = _contextItems.get(i);
				
				// Statuses 6 to 8 are kept; any other status is reset to 0 when a date is set.
				if (task.getStatus() < 6 || task.getStatus() > 8)
					task.setStatus(0);
			
				// A due date earlier than the start date is refused with a toast: with start on
				// the 10th and the 5th picked, only the status change is saved.
				if (result == 0) {
					task.setStart(null);
					task.setDue(null);
				} else if (task.getStart() != null
						&& task.getStart().getTime() > result) {
	
					Toast.makeText(this, R.string.DueError, Toast.LENGTH_LONG)
							.show();
	
				} else {
					task.setDue(new Date(result));
					task.setToday(false);
				}
				db.save(task);
			}
			db.close();
			updateFolders();

		} else if (requestCode == SETSTART || requestCode == SETSTARTCOLLECTION) {
			// Sets the start date of one task (SETSTART) or of all collected tasks. Picking 0
			// clears only the start date.
			long result = data.getExtras().getLong("CalendarPickerExtra");
			boolean allowNoDue = Preferences.getPreferences(this).get("NoDueDate", false);

			
			Database db = new Database(this);
			if (requestCode == SETSTART) {
				Task task = db.fetchTask((int) _contextId);
				_contextItems = new ArrayList<Task>();
				_contextItems.add(task);
			}
			int size = _contextItems.size();
		
			for ( int i=0;i<size;i++ ) {
				Task task = _contextItems.get(i);
				
				if (task.getStatus() < 6 || task.getStatus() > 8)
					task.setStatus(0);
			
				if (result == 0)
					task.setStart(null);
				else {
					task.setStart(new Date(result));
					task.setToday(false);
					
					// Set due date according to Preferences
					if (task.getDue() != null && task.getDue().getTime() < result 
							|| task.getDue() == null && !allowNoDue)
						task.setDue(new Date(result));					
				}
				db.save(task);
			}
			db.close();
			updateFolders();

		} else if (requestCode == EDITNOTES_RESULT && resultCode == RESULT_OK) {			
			// TaskEdit.editNotes returns the task id as "Index" and the text as "Notes"; a task
			// that no longer exists is skipped.
			Database db = new Database(this);
			Task task = db.fetchTask(data.getExtras().getInt("Index"));
			if (task != null) {
				task.setNotes(data.getExtras().getString("Notes"));
				db.save(task);
				_currentAdapter.refresh();
			}
			db.close();
		}
	}

	private void newContext() {
		Intent intent = new Intent(this, ContextEdit.class);
		startActivityForResult(intent, EDITCONTEXT_RESULT);
	}

	private void newPerson() {
		Intent i = new Intent(this, PersonEdit.class);
		startActivityForResult(i, EDITTEAM);
	}
	
	/**
	 * The tag dialog calls onEdit when it saves, and that triggers the refresh.
	 */
	private void newTag() {
		TagAdapter.editTag( this, new TagAdapter.OnEditListener() {
			@Override
			public void onEdit() {
				updateFolders();
			}
		}, -1);
	}

	/**
	 * Row 0 of NewAdapter creates a task; row 1 creates a project under the list's param.
	 */
	private void displayNewMenu() {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);

		bld.setTitle(R.string.New);
		bld.setAdapter(new NewAdapter(this),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dlg, int button) {
						if (button == 0)
							newTask(-1);
						else
							newProject(((TaskAdapter) _currentAdapter)
									.getParam());
					}
				});
		AlertDialog dlg = bld.create();
		dlg.show();
	}

	/**
	 * Writes the stack as levels 0 to size-1 and the list on screen as level size, and stores
	 * Levels as the stack size. With one stacked list, View0 holds it and View1 holds the current
	 * list; onCreate reads Levels+1 levels.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		String name;

		outState.putBoolean("Tablet", _tablet);
		outState.putInt("Levels", _viewStack.size());

		int size = _viewStack.size();
		ViewRecord rec;
		for (int i = 0; i < size; i++) {
			rec = _viewStack.get(i);

			name = String.format("View%d", i);
			outState.putInt(name, rec._view);

			name = String.format("ParamInt%d", i);
			outState.putInt(name, rec._paramInt);

			name = String.format("ParamStr%d", i);
			outState.putString(name, rec._paramStr);

			name = String.format("Header%d", i);
			outState.putString(name, rec._header);
		}

		name = String.format("View%d", _viewStack.size());
		outState.putInt(name, _currentView);

		name = String.format("ParamInt%d", _viewStack.size());
		outState.putInt(name, _adapterInt);

		name = String.format("ParamStr%d", _viewStack.size());
		outState.putString(name, _adapterStr);

		name = String.format("Header%d", _viewStack.size());
		// The header is taken from the menu bar, which shows what the user sees, rather than from
		// _header.
		outState.putString(name, _menuBar.getSubHeader(R.id.header));

		outState.putString("QuickAdd", _qTask.getText().toString());

		// The current list's filter is saved so onCreate can pass it to setView.
		Filter filter = _currentAdapter.getFilter();
		if (filter != null)
			outState.putParcelable("filter", filter);

		super.onSaveInstanceState(outState);
	}

	/**
	 * The lite edition renames backup, and the register item is hidden when DueTodayApp.check
	 * fails or in the lite edition.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		
		if ( isLite(this) )				
			menu.findItem(R.id.menu_backup).setTitle(R.string.Backup);
		
		if (!DueTodayApp.check() || isLite(this))
			menu.findItem(R.id.menu_register).setVisible(false);
		
		return super.onCreateOptionsMenu(menu);		
	}

	/**
	 * Returns false in every case, after starting the chosen action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_sync:
			Sync.syncNow(this);
			break;
			
		case R.id.menu_search:
			search();
			break;
			
		case R.id.menu_backup:
			startActivityForResult(new Intent(this, BackupRestore.class),
					BACKUPRESTORE);
			break;

		case R.id.menu_purge:
			purgeDeleted();
			break;

		case R.id.menu_register:
			Intent i = new Intent(this, Register.class);
			startActivity(i);
			break;
			
		case R.id.menu_settings:
			startActivityForResult(new Intent(DueToday.this, EditPreferences.class), SETTINGS);
			break;

		}
		return false;
	}

	/**
	 * Opens the sort dialog filled with the stored sort for the current list; onSortSelected
	 * writes the new choice back under the same sort view.
	 */
	private void displaySorting() {
		SortingDialog d = new SortingDialog(this,
				onSortSelected, false);
		Preferences prefs = Preferences.getPreferences(this);
		TaskAdapter t = (TaskAdapter) _currentAdapter;				

		d.setOptions(t.getGroups(prefs), t.getCustomSort(prefs))
			.setFirst(t.getFirstSort(prefs), TaskAdapter.getFirstSortReverse(prefs, t.getMethod(), t.getParam()))
			.setSecond(t.getSecondSort(prefs), TaskAdapter.getSecondSortReverse(prefs, t.getMethod(), t.getParam()))
			.setThird(t.getThirdSort(prefs), TaskAdapter.getThirdSortReverse(prefs, t.getMethod(), t.getParam()));

		d.show();
	}

	/**
	 * After confirmation, a DeleteThread deletes every completed task that is not yet deleted
	 * while a progress dialog is shown; the handler refreshes a task list and closes the progress
	 * dialog.
	 */
	private void purgeDeleted() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);

		dlg.setTitle(R.string.Warning);
		dlg.setIcon(android.R.drawable.ic_dialog_alert);
		dlg.setMessage(R.string.ConfirmPurge);
		dlg.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog pDlg = ProgressDialog.show(
								DueToday.this, "", getText(R.string.PleaseWait),
								true);
						DeleteThread thread = new DeleteThread(DueToday.this,
								new Handler() {
									public void handleMessage(
											Message message) {
										if (_currentView == TASKVIEW)
											_currentAdapter
													.refresh();

										pDlg.dismiss();
									}
								});

						thread.start();
					}
				});

		dlg.setNegativeButton(R.string.no, null);
		AlertDialog alert = dlg.create();
		alert.show();
	}

	/**
	 * The sync and repeat listeners are removed so their callbacks do not reach a paused activity;
	 * onResume installs them again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		Sync.setListener(null);
		RepeatSetup.setListener(null);
		LocationServices.stopLocationServices();
	}

	/**
	 * Reinstalls the listeners and location updates, or relaunches the activity when the settings
	 * asked for the theme to be reapplied.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Keyboard.hide(findViewById(R.id.mainContent));
		startLocation();
		
		if ( _slidingMenu != null )
			_slidingMenu.setMenuVisible(false);
		
		// The relaunch carries the current state under RESTORE_INSTANCE, which onCreate reads in
		// place of savedInstanceState.
		if (DueTodayApp.reapplyTheme) {
			DueTodayApp.reapplyTheme = false;

			Intent i = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(
							getBaseContext().getPackageName());
			Bundle bundle = new Bundle();

			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// onSaveInstanceState is called directly here only to fill the bundle for the
			// relaunch.
			onSaveInstanceState(bundle);
			i.putExtras(bundle);
			i.putExtra(DueToday.RESTORE_INSTANCE, true);

			finish();
			startActivity(i);
		} else {
			// After a sync, the lists, the sliding menu's last-sync text and the widgets are
			// refreshed.
			Sync.setListener(new Sync.OnComplete() {
				@Override
				public void onComplete() {
					updateFolders();
					if (_slidingMenu != null)
						slidingMenuListener.onMenuOpen();
					Widget.updateAllWidgets(DueToday.this, true);
				}
			});

			// On a date change the current list and the menu folders are refreshed.
			RepeatSetup.setListener(new RepeatSetup.OnDateChange() {
				@Override
				public void onDateChange() {
					_currentAdapter.refresh();
					if (_menuFolders != null)
						_menuFolders.refresh();
				}
			});
			
			try {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            	
                inputManager.hideSoftInputFromWindow(findViewById(R.id.LinearLayout01).getWindowToken(), 0);
            } catch (Exception e) {
            }
			
		}
	}
	
	/**
	 * Applies only to the full edition when DueTodayApp.check passes. With no stored code,
	 * Register opens only once the trial has expired. With a code, it must equal the key generated
	 * from the device id or from the stored license email; otherwise Register opens with request
	 * 11235.
	 */
	public static void checkLicense(Activity c) {
		if (!isLite(c) && DueTodayApp.check() ) {			
			Preferences prefs = Preferences.getPreferences(c);
			TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			Licensing license = new Licensing(c, "dt");
			String imei = tm.getDeviceId();
			if ( TextUtils.isEmpty(imei) )
				imei = "";
			String email = prefs.get("LicenseEmail", "");
			String code = prefs.get("License", "");
			
			if ( TextUtils.isEmpty(code) ) {
				if ( license.isExpired(c)) {
					Intent intent = new Intent(c, Register.class);						
					c.startActivityForResult(intent, 11235);
				}
			}
			else {
				// The stored code is parsed as an int, so a non-numeric code throws instead of
				// failing the check.
				if ( (license.generateKey(imei) != Integer.parseInt(code)) && ((email.length() == 0) || license.generateKey(email) != Integer.parseInt(code)) ) {										
					Intent intent = new Intent(c, Register.class);
					
					c.startActivityForResult(intent, 11235);
				}
			}
		}
	}

	/**
	 * Handles the context menu used below OS code 11, acting on the row saved by
	 * onCreateContextMenu. closed records whether a case already closed the shared Database, so it
	 * is closed only once at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Task task = null;
		Database db = new Database(this);
		boolean closed = false;

		// task is loaded only for a task row (item type 1) in task and project lists; it stays
		// null otherwise.
		if (_currentView == TASKVIEW || _currentView == PROJECTVIEW) {
			TaskAdapter adapter = (TaskAdapter) _currentAdapter ;
			if ( adapter.getItemType(_contextPosition) == 1 )
				task = db.fetchTask((int) _contextId);
		}

		switch (item.getItemId()) {
		case R.id.menu_delete:
			deleteItem(_contextPosition, db);
			updateFolders();
			break;
			
		case R.id.menu_edit:
			editObject();
			break;
			
		case R.id.menu_subtask:
			newTask((int) _contextId);
			break;

		case R.id.menu_star: {
			task.setStar(!task.getStar());
			db.save(task);
			updateFolders();
			break;
		}
		case R.id.menu_priority: {
			task = db.fetchTask((int) _contextId);
			db.close();
			closed = true;
			_contextItems = new ArrayList<Task>();
			_contextItems.add(task);
			
			TaskEdit.selectPriority(DueToday.this, _contextItems, new OnNotify() {
				@Override
				public void onNotify() {
					Database db = new Database(DueToday.this);
					int size = _contextItems.size();
					for (int i=0;i<size;i++)
						db.save(_contextItems.get(i));
					db.close();
					updateFolders();								
				}
			} );			
			
			break;
		}
		case R.id.menu_start: {
			// The chosen date goes through the SETSTART branch of onActivityResult, which fetches
			// the task again by _contextId.
			TaskEdit.setStartDate(DueToday.this, task, new OnDatePicked() {
				@Override
				public void onDate(Date dt, String dateString) {
					Intent i = new Intent();
					i.putExtra("CalendarPickerExtra", dt != null ? dt.getTime() : 0);
					onActivityResult(DueToday.SETSTART, Activity.RESULT_OK, i);				
				}
			});
			break;
		}
		case R.id.menu_status: {
			final ArrayList<Task> tasks = new ArrayList<Task>();
			tasks.add(task);
			
			TaskEdit.setStatus(DueToday.this, tasks, new OnNotify() {				
				@Override
				public void onNotify() {
					Database db = new Database(DueToday.this);
					for ( Task task : tasks )
						db.save(task);
					db.close();
					_currentAdapter.refresh();					
				}
			});
			break;
		}
		case R.id.menu_due: {
			TaskEdit.setDueDate(DueToday.this, task, new OnDatePicked() {
				@Override
				public void onDate(Date dt, String dateString) {
					Intent i = new Intent();
					i.putExtra("CalendarPickerExtra", dt != null ? dt.getTime() : 0);
					onActivityResult(SETDUE, Activity.RESULT_OK, i);				
				}							
			});
			
			break;
		}
		case R.id.menu_today: {
			Date date = new Date();

			// When the task has a due time, the new due date keeps that time on today's date;
			// otherwise it takes the current moment.
			if (task.getDueTime()) {
				Date due = task.getDue();

				date = new Date(date.getYear(), date.getMonth(),
						date.getDate(), due.getHours(), due.getMinutes(), 0);
			}

			task.setDue(date);
			db.save(task);
			updateFolders();
			break;
		}
		case R.id.menu_tomorrow: {
			// Tomorrow is now plus 24 hours, with the task's due time kept in the same way.
			Date date = new Date(System.currentTimeMillis() + (24 * 60 * 60 * 1000));

			if (task.getDueTime()) {
				Date due = task.getDue();

				date = new Date(date.getYear(), date.getMonth(),
						date.getDate(), due.getHours(), due.getMinutes(), 0);
			}

			task.setDue(date);
			db.save(task);
			updateFolders();
			break;
		}
		case R.id.menu_context:
			final ContextAdapter contexts = new ContextAdapter(this, true);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.SelectContext);
			builder.setAdapter(contexts,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Database db = new Database(DueToday.this);
							Task task = db.fetchTask((int) _contextId);

							// The chosen row's id from ContextAdapter becomes the task's context.
							task.setContext((int) contexts.getItemId(which));
							db.save(task);
							db.close();
							updateFolders();
						}
					});

			AlertDialog dlg = builder.create();
			dlg.show();
			break;
		case R.id.menu_promote:
			 TaskSummary.convertTask(DueToday.this, task, false, 2);
			 db.close();
			 closed = true;
			 updateFolders();
			break;
		case R.id.menu_assign:
			task = db.fetchTask((int) _contextId);
			db.close();
			closed = true;
			_contextItems = new ArrayList<Task>();
			_contextItems.add(task);
			
			TaskEdit.setAssigned(DueToday.this, _contextItems, new OnNotify() {
				@Override
				public void onNotify() {
					Database db = new Database(DueToday.this);
					int size = _contextItems.size();
					for (int i=0;i<size;i++)
						db.save(_contextItems.get(i));
					db.close();
					updateFolders();							
				}

			});			
			break;
		case R.id.menu_duplicate: {
			task = db.fetchTask((int) _contextId);
			Task nt = new Task(task);
			db.save(nt);
			db.close();
			closed = true;
			updateFolders();
			break;
		}
		// setParent reads the collected list when its dialog is confirmed, so _contextItems holds
		// just this task.
		case R.id.menu_setparent: {
			task = db.fetchTask((int) _contextId);
			_contextItems = new ArrayList<Task>(); 
			_contextItems.add(task);	
			setParent(_contextItems);
			break;
		}
		case R.id.menu_editnote: {
			TaskEdit.editNotes(this, task, EDITNOTES_RESULT);
			break;
		}
		}

		if (!closed)
			db.close();

		return super.onContextItemSelected(item);
	}

	/**
	 * Records the pressed row and its id for onContextItemSelected. No menu opens for the week
	 * view, the folder menu, or row 0 of the context, tag and project lists.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		if (_currentView == WEEKVIEW)
			return;

		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

		_contextPosition = info.position;
		_contextId = _currentAdapter.getItemId(_contextPosition);
		if (_currentView == FOLDERVIEW
				|| ((_currentView == CONTEXTVIEW) && (_contextPosition == 0))
				|| ((_currentView == TAGVIEW) && (_contextPosition == 0))
				|| ((_currentView == PROJECTVIEW) && (_contextPosition == 0)))
			return;

		getMenuInflater().inflate(R.menu.listedit, menu);
		menu.setHeaderTitle(R.string.actions);

		if (_currentView == TASKVIEW
				&& _currentAdapter instanceof TaskAdapter) {
			TaskAdapter adapter =  (TaskAdapter) _currentAdapter;
			// Task actions are switched on only for task rows; other rows keep the menu resource's
			// default items.
			if ( adapter.getItemType(_contextPosition) == 1) {				
				Task task = (Task) adapter.getItem(_contextPosition);
				
				if (!isLite(this) && task.getParent() == -1)
					menu.findItem(R.id.menu_subtask).setVisible(true);
				
				menu.findItem(R.id.menu_star).setVisible(true);
				if (!isLite(this))
					menu.findItem(R.id.menu_star).setTitle(task.getStar() ? R.string.menu_nostar : R.string.menu_star);
				
				menu.findItem(R.id.menu_priority).setVisible(true);
				menu.findItem(R.id.menu_start).setVisible(true);
				menu.findItem(R.id.menu_status).setVisible(true);
				menu.findItem(R.id.menu_due).setVisible(true);
				menu.findItem(R.id.menu_today).setVisible(true);
				menu.findItem(R.id.menu_tomorrow).setVisible(true);
				menu.findItem(R.id.menu_context).setVisible(true);
				menu.findItem(R.id.menu_promote).setVisible(true);
				menu.findItem(R.id.menu_assign).setVisible(true);
				menu.findItem(R.id.menu_duplicate).setVisible(true);
				// Set parent appears for a task without children, or when the only child found is
				// the task itself.
				if ( !task.hasChildren(this))
					menu.findItem(R.id.menu_setparent).setVisible(true);
				else {
					Database db = new Database(this);
					ArrayList<Task> subs = db.fetchTaskByParent(task.getId());
					db.close();
					if ( subs.size() == 1 && subs.get(0).getId() == task.getId() )
						menu.findItem(R.id.menu_setparent).setVisible(true);
				}
						
				menu.findItem(R.id.menu_editnote).setVisible(true);
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Offers the current list's parents, minus the selected tasks, as new parents. Row 0 (None)
	 * makes the tasks top level; row n picks actualParents[n-1]. After saving, the EDITTASK result
	 * path refreshes the lists.
	 */
	private void setParent(final ArrayList<Task> tasks) {	
		final ArrayList<Task> parents = ((TaskAdapter) _currentAdapter).getParents();
		
		int size = parents.size();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);	
		final ArrayList<Task> actualParents = new ArrayList<Task>();

		for ( int i=0;i<size;i++ ) {
			if ( !tasks.contains(parents.get(i)) )					
				actualParents.add(parents.get(i));
		}
		
		// One extra slot holds the None row, which shifts every parent down by one.
		CharSequence[] items = new CharSequence[actualParents.size() + 1];
		items[0] = getString(R.string.None);

		for (int i = 0; i < actualParents.size(); i++)
			items[i+1] = (CharSequence) actualParents.get(i).getSubject();
			
		builder.setTitle(R.string.SetParent);	
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) { }		
		});
		builder.setNegativeButton(R.string.Cancel, null);		
		builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() { 				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int size = tasks.size();
				int item = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
				int parent;
				
				// nothing chosen
				if ( item < 0 )
					return;

				if ( item == 0 ) {
					for ( int i=0;i<size;i++)
						tasks.get(i).setParent(-1);
				}
				else {
					parent = actualParents.get( ((AlertDialog) dialog).getListView().getCheckedItemPosition() - 1).getId();
					for ( int i=0;i<size;i++)
						tasks.get(i).setParent(parent);					
				}
				dialog.dismiss();

				Database db = new Database(DueToday.this);
				for (int i=0;i<size;i++)
					db.save(tasks.get(i));
				db.close();					
				
				// Reuses the EDITTASK branch of onActivityResult to refresh the lists and widgets.
				onActivityResult(EDITTASK, RESULT_OK, null);	
			}
		});
			
		AlertDialog dlg = builder.create();	
		dlg.show();
	}
	
	/**
	 * The lite edition is detected by "lite" anywhere in the lower-cased package name.
	 */
	public static boolean isLite( Context cxt )
	{
		return (cxt.getPackageName().toLowerCase().contains("lite")) ? true : false;
	}
	
	/**
	 * The sync item shows only when the OS code is 11 or more and sync is set up.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		Preferences prefs = Preferences.getPreferences(this); 
		MenuItem sync;

		_menuBar.onPrepare(menu);
		
		sync = menu.findItem(R.id.menu_sync);
		if ( DueTodayApp.getOSCode() >= 11 )
			sync.setVisible(Sync.isSetup(this));
		else
			sync.setVisible(false);
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles intents sent to the running activity. A widget action beginning with ACTION_VIEW has
	 * its DATA_VIEW code copied into the bundle as OpenView. An action exactly equal to
	 * ACTION_VIEW stops at its empty branch; a longer action reaches the OpenView branch.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Bundle bundle = intent.getExtras();
		
		if ( intent.getAction() != null) {
			// Widgets send ACTION_VIEW plus their id and name the list in DATA_VIEW, with the
			// OpenView codes; -1 only brings the app forward.
			if (intent.getAction().startsWith(ACTION_VIEW) && intent.getIntExtra(DATA_VIEW, -1) != -1)
				bundle.putInt("OpenView", intent.getIntExtra(DATA_VIEW, -1));

			if (intent.getAction().equals(DueToday.SEARCH_INTENT)) {
				Uri uri = intent.getData();
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
			else if (intent.getAction().equals(ACTION_VIEW)) {
				// pass right through
			}
			else if (intent.getAction().equals(OverdueReceiver.ACTION)) {
				// The overdue notice pushes the current list and opens the Overdue list through
				// openDate(0).
				openDate(0);

				setHeader(_header);
				runNextViewAnimation();
			}
			else if (bundle != null && bundle.containsKey("OpenView")) {
				int v = bundle.getInt("OpenView");
				int view = -1;
				ViewRecord currentView;
			
				currentView =  new ViewRecord();
				if (v == 0)
					view = ALL;
				else if (v == 1)
					view = INBOX;
				else if (v == 2)
					view = TODAY;
				else if (v == 3)
					view = NEXT;
				else if (v == 4)
					view = FUTURE;
				else if (v == 5)
					view = STARRED;
				else if (v == 6)
					view = HOTLIST;
				else if (v >= 1000000)
					view = v;
									
				if (view != -1) {
					createView(view, null);
					currentView._view = _currentView;
					currentView._paramStr = _adapterStr;
					currentView._paramInt = _adapterInt;
					currentView._header = _header;
				}
	
				// The sidebar is set even when view is -1, which clears its selection.
				if (_folders != null) {
					_folders.setView(view);
				}
				setView(currentView);

				_lvwFolders.setAdapter(_currentAdapter);
				_lvwFolders.setItemsCanFocus(false);
	
				updateView();
			}
		}
	}

	/**
	 * Refreshes the current list, the tablet sidebar, the sliding menu and every widget; used
	 * after each change to the data.
	 */
	public  void updateFolders() {		
		_currentAdapter.refresh();
		
		if (_folders != null)
			_folders.refresh();

		if (_menuFolders != null)
			_menuFolders.refresh();
		
		Widget.updateAllWidgets(this, true);
	}
	
	/**
	 * Same as updateFolders but leaves the current list's adapter alone.
	 */
	public  void updateFoldersNoAdapter() {		
		if (_folders != null)
			_folders.refresh();
		
		if (_menuFolders != null)
			_menuFolders.refresh();

		Widget.updateAllWidgets(this, true);
	}

	/**
	 * Routes toolbar buttons to their handlers; the home item alone returns true without the
	 * default handling.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {		
		switch (item.getItemId()) {
		case android.R.id.home:
			onHomeClicked.onClick(null);
			return true;
		case R.id.btnNew:
			onNewClicked.onClick(null);
			break;
			
		case R.id.btnEdit:
			onEditClicked.onClick(null);
			break;
			
		case R.id.btnTags:
			onTagsClicked.onClick(null);
			break;
			
		case R.id.btnSort:
			displaySorting();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Wires the tablet sidebar controls. Each of the five mode buttons stores its index as its
	 * tag, and that index is the sidebar mode: 0 focus lists, then projects, contexts, tags and
	 * people.
	 */
	private void initializeTablet() {
		Preferences prefs = Preferences.getPreferences(this);
		boolean lightTheme = prefs.get("AppTheme", true);
		int [] buttons = new int[] { R.id.focus, R.id.projects, R.id.contexts, R.id.tags, R.id.teams };
		
		for (int i=0;i<buttons.length; i++)	{
			View v = findViewById(buttons[i]);
			
			v.setTag(Integer.valueOf(i));
			v.setOnClickListener(new OnClickListener() { 	
				@Override
				public void onClick(View v) {
					_folders.setMode((Integer)v.getTag());
					setupTabletView();
					int pos = _folders.getSelectedViewPos();
					// Switching mode reopens that mode's selected item; -1 means nothing is
					// selected, and the list stays as it is.
					if ( pos != -1)
						onFolderClicked.onItemClick(null, null, pos, _folders.getSelectedView());
				}
			} );

		}
		
		ImageButton btn = (ImageButton) findViewById(R.id.newList);
		
		btn.setImageResource(R.drawable.new_item);
		btn.setOnClickListener(new OnClickListener() { 	
			@Override
			public void onClick(View v) {
				onNewList();
			}
		} );
		
		ImageButton btn1 = (ImageButton) findViewById(R.id.editList);
		
		btn1.setImageResource(R.drawable.edit);
		btn1.setOnClickListener(new OnClickListener() { 	
			@Override
			public void onClick(View v) {
				// The selected sidebar id minus the mode's offset gives the id of the item to
				// edit.
				switch ( _folders.getMode() ) {
				case 1:
					editProject(DueToday.this, _folders.getSelectedView() - 1000000);
					break;
				case 2:
					editContext(_folders.getSelectedView() - 2000000);
					break;
				case 3:
					editTag(_folders.getSelectedView() - 3000000);
					break;
				case 4:
					editPerson(_folders.getSelectedView() - 4000000);
					break;
				}				
			}
		} );
		
		ImageButton btn2 = (ImageButton) findViewById(R.id.deleteList);
		
		btn2.setImageResource(R.drawable.delete_dark);
		btn2.setOnClickListener(new OnClickListener() { 	
			@Override
			public void onClick(View v) {						
				// The position is captured before deletion so that a neighbouring row can be
				// selected afterwards.
				final int pos = _folders.getSelectedViewPos();
				DeletePrompt.show(DueToday.this, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int p = pos;
						
						switch ( _folders.getMode() ) {
						case 1:
							deleteProject(_folders.getSelectedView() - 1000000);
							break;
						case 2:
							deleteContext(_folders.getSelectedView() - 2000000);
							break;
						case 3:
							deleteTag(_folders.getSelectedView() - 3000000);
							break;
						case 4:
							deletePerson(_folders.getSelectedView() - 4000000);
							break;
						}
						
						_folders.refresh();
						// If the deleted row was last, the new last row is chosen: deleting row 4
						// of 5 leaves 4 rows, so row 3 opens.
						if (p >= _folders.getCount())
							p = _folders.getCount() - 1;
						if (p >= 0) {
							_folders.setView((int)_folders.getItemId(p));						
							onFolderClicked.onItemClick(null, null, p, _folders.getSelectedView());
						}
					}					
				}, null);
			}
		} );
		
		findViewById(R.id.sideBar).setBackgroundResource(lightTheme ? R.drawable.list_background : android.R.color.transparent);
	}

	/**
	 * Highlights the button whose index equals the sidebar mode and hides the list edit bar in
	 * mode 0, where there are no items to edit.
	 */
	private void setupTabletView() {
		final int mode = _folders.getMode();
		final int [] buttons = new int[] { R.id.focus, R.id.projects, R.id.contexts, R.id.tags, R.id.teams };

		for (int i=0;i<buttons.length; i++) {
			ImageButton button = (ImageButton) findViewById(buttons[i]);
			
			if (i != mode)
				button.setBackgroundColor(Color.TRANSPARENT);
			else
				button.setBackgroundResource(R.drawable.tab_bk);
		}
		findViewById(R.id.listEdit).setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * The sidebar's new button creates an item of the current mode; mode 0 creates nothing.
	 */
	private void onNewList() {
		// user 'new' button
		switch ( _folders.getMode() ) {
		case 1:
			newProject(((TaskAdapter) _currentAdapter).getParam());
			break;
		case 2:
			newContext();
			break;
		case 3:
			newTag();
			break;
		case 4:
			newPerson();
			break;
		}		
	}

	/**
	 * Static so other classes can open the project editor; the result returns to the given
	 * activity with EDITPROJECT.
	 */
	public static void editProject(Activity activity, int id) {
		Intent i = new Intent(activity, ProjectEdit.class);
		i.putExtra("id", id);
		activity.startActivityForResult(i, EDITPROJECT);
	}
	
	private void deleteProject(int id) {
		Database db = new Database(this);
		db.deleteProject(id, false);
		db.close();
	}
	
	private void editContext(int id) {
		Intent i = new Intent(this, ContextEdit.class);
		i.putExtra("id", id);
		startActivityForResult(i, EDITCONTEXT_RESULT);		
	}
	
	private void deleteContext(int id) {
		Database db = new Database(this);
		db.deleteContext(id, false);
		db.close();
	}

	private void editTag(int id) {
		TagAdapter.editTag( this, new TagAdapter.OnEditListener() {
			@Override
			public void onEdit() {
				updateFolders();
			}
		}, id);		
	}
	
	private void deleteTag(int id) {
		Database db = new Database(this);
		db.deleteTag(id, false);
		db.close();
	}

	private void editPerson(int id) {
		Intent i = new Intent(this, PersonEdit.class);
		i.putExtra("id", id);
		startActivityForResult(i, EDITTEAM);
	}
	
	/**
	 * A person id that no longer exists is skipped instead of passed to deletePerson.
	 */
	private void deletePerson(int id) {
		Database db = new Database(this);
		Person p = db.fetchPerson(id);
		if  ( p != null)
			db.deletePerson(p, false);
		db.close();
	}
	
	/**
	 * Rebuilds _contextItems from all checked rows in list order, casting each one to Task.
	 */
	private void collectContextItems() {
		_contextItems = new ArrayList<Task>();
		int size = _currentAdapter.getCount();

		
		for (int i = 0; i < size; i++) {
			if (_currentAdapter.isChecked(i)) {
				_contextItems.add((Task) _currentAdapter.getItem(i));				
			}
		}		
	}
	
	/**
	 * Edits the selected item. From OS code 11 the first checked row replaces _contextId and
	 * _contextPosition; older versions keep the values set by onCreateContextMenu. Task rows (type
	 * 1) open TaskEdit, other rows in task lists open the project editor.
	 */
	private void editObject() {
		int size = _currentAdapter.getCount();
		
		if ( DueTodayApp.getOSCode() >= 11 ) {
			for (int i = 0; i < size; i++) {
				if (_currentAdapter.isChecked(i)) {
					_contextId = _currentAdapter.getItemId(i);
					_contextPosition = i;
					break;
				}
			}
		}
		
		if ( _currentView == CONTEXTVIEW ) {
			editContext((int) _contextId);
		} else if ( _currentView == TEAMVIEW ) {
			editPerson((int) _contextId);
		} else if ( _currentView == TAGVIEW ) {
			TagAdapter.editTag( this, new TagAdapter.OnEditListener() {
				@Override
				public void onEdit() {
					updateFolders();
				}
			}, (int) _contextId);
		} else {
			if ( ((TaskAdapter) _currentAdapter).getItemType(_contextPosition) == 1) {
				Intent i = new Intent(this, TaskEdit.class);
				i.putExtra("id", (int) _contextId);
				i.putExtra("checkit", false);
				i.putExtra("Manual Update", true);
				startActivityForResult(i, DueToday.EDITTASK);
			}
			else
				editProject(this, (int) _contextId);
		}
	}
			
	/**
	 * Deletes by row id according to the view. In task and search lists a row of item type 0 is a
	 * project and any other row a task.
	 */
	private void deleteItem(int position, Database db) {
		int id = (int) _currentAdapter.getItemId(position);
		 
		if ( _currentView == TASKVIEW || _currentView == SEARCHVIEW ) {
			if (((TaskAdapter) _currentAdapter).getItemType(position) == 0)
				db.deleteProject(id, false);
			else
				db.deleteTask(id, false);
		}
		else if (_currentView == PROJECTVIEW)
			db.deleteProject(id, false);				
		else if (_currentView == CONTEXTVIEW)
			db.deleteContext(id, false);
		else if (_currentView == TEAMVIEW) {
			Person p = db.fetchPerson(id);
			db.deletePerson(p, false);
		}
		else if (_currentView == TAGVIEW) 
			db.deleteTag(id, false);	
	}

	/**
	 * The calendar offers Today and No date; No date gives a null date, sent as 0, which clears
	 * both dates in the SETDUECOLLECTION branch.
	 */
	private void setDue() {
		new CalendarPicker(this).showToday().showNoDate().setListener(new OnDatePicked() {
			@Override
			public void onDate(Date dt, String dateString) {
				Intent i = new Intent();
				i.putExtra("CalendarPickerExtra", dt != null ? dt.getTime() : 0);
				onActivityResult(SETDUECOLLECTION, Activity.RESULT_OK, i);
			}
		}).show();
	}

	/**
	 * Same as setDue, but the result goes to SETSTARTCOLLECTION.
	 */
	private void setStart() {
		new CalendarPicker(this).showToday().showNoDate().setListener(new OnDatePicked() {
			@Override
			public void onDate(Date dt, String dateString) {
				Intent i = new Intent();
				i.putExtra("CalendarPickerExtra", dt != null ? dt.getTime() : 0);
				onActivityResult(SETSTARTCOLLECTION, Activity.RESULT_OK, i);
			}
		}).show();
	}
	
	/**
	 * Two fixed rows for displayNewMenu; the row position is also its item and id, with 0 for Task
	 * and 1 for Project.
	 */
	private class NewAdapter extends BaseAdapter {
		Activity _context;

		NewAdapter(Activity context) {
			_context = context;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			TextView subject;
			ImageView icon;

			// A recycled row view is reused and only its text and icon are rewritten.
			if (view == null)
				view = _context.getLayoutInflater().inflate(R.layout.new_menu,
						null);

			subject = (TextView) view.findViewById(R.id.name);
			icon = (ImageView) view.findViewById(R.id.icon);
			if (index == 0) {
				subject.setText(R.string.Task);
				icon.setImageResource(R.drawable.task);
			} else {
				subject.setText(R.string.Project);
				icon.setImageResource(R.drawable.projects);
			}

			// Below OS code 11 the dialog has a light background, so the text is set to black.
			if (DueTodayApp.getOSCode() < 11)
				subject.setTextColor(Color.BLACK);

			return view;
		}
	}

	/**
	 * Fetches completed tasks that are not yet deleted with a raw where clause, deletes each one,
	 * then signals the handler on the UI thread.
	 */
	private class DeleteThread extends Thread {
		private Context _context;
		private Handler _handler;

		public DeleteThread(Context cxt, Handler handler) {
			_context = cxt;
			_handler = handler;
		}

		public void run() {
			Database db = new Database(_context);
			ArrayList<Task> tasks = db
					.fetchTasks("(`complete`=1) AND (`deleted`=0)");
			int size = tasks.size();

			for (int i = 0; i < size; i++)
				db.deleteTask(tasks.get(i).getId(), false);

			db.close();
			_handler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * On opening, the sliding menu shows the last sync time from the SyncCompleted pref: 0 shows
	 * the Never text, other values show a long date followed by a short time.
	 */
	private SlidingMenu.SlidingMenuListener slidingMenuListener = new SlidingMenu.SlidingMenuListener() {		
		@Override
		public void onMenuOpen() {
			Sync.isSetup(DueToday.this);
			long time = Preferences.getPreferences(DueToday.this).get("SyncCompleted", 0L);
	        String syncTime;

	        if (time == 0)
	            syncTime = getString(R.string.Never);
	        else {
	            Date lastDate = new Date(time);      
	            syncTime = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG).format(lastDate);
	            syncTime = new StringBuilder(syncTime).append(" ").append(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(lastDate)).toString();
	        }
	        
	        ((TextView) findViewById(R.id.syncStatus)).setText(String.format("%s\n%s", (Object[]) new String[] { getString(R.string.LastSyncTime), syncTime } ));
		}

		@Override
		public void onMenuClose() {
		}
	};

	/**
	 * Writes the header into the menu bar, where openFolder, openSearch and the other open methods
	 * read it back for their back-stack records.
	 */
	public void setHeader(String text) {
		_menuBar.setSubHeader(text, R.id.header);
	}
	
	/**
	 * Starts location updates only if they are not already running. A location change refreshes
	 * only a list built with method 15, the one createView uses for Nearby.
	 */
	private void startLocation() {
		if (!LocationServices.isRunning()) {
			LocationServices.startLocationServices(this, new LocationServices.OnLocationChanged() {				
				@Override
				public void onLocationChanged() {
					if ( _currentAdapter instanceof TaskAdapter && ((TaskAdapter) _currentAdapter).getMethod() == 15)
						_currentAdapter.refresh();					
				}
			});
		}
	}
}
