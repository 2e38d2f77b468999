/*
 * Feeds a tablet side list that switches between five modes: focus views, projects, contexts, tags
 * and team members. setMode runs the matching setup method, which opens a Database and builds the
 * data array of FolderInfo rows. Each row holds a name, icon, combined id, open and overdue counts
 * and a tree level; the Database is closed once the array is built. Combined ids add a type offset
 * to the item id, so the "none" rows built with id -1 land at 999999, 1999999 and 2999999. The
 * last selection of each mode is kept in modeLastView and restored on return, and the OnViewChange
 * listener hears every selection change.
 */
package com.meldeno.DueToday.Adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Person;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

import java.util.ArrayList;

public class TabletAdapter extends ViewAdapter {
	
	public static final int INVALID_ID = -1;
	
	public static final int MODE_FOCUS = 0;
	public static final int MODE_PROJECTS = 1;
	public static final int MODE_CONTEXTS = 2;
	public static final int MODE_TAGS = 3;
	public static final int MODE_TEAM = 4;

	private Activity context;
    /**
     * Rows for the current mode, replaced wholesale by each setup method. It must not be null when
     * getCount or getView runs, which the constructor ensures by calling setMode.
     */
    FolderInfo[] data;
    private int _selected = -1;
    /**
     * Starts at -1 so the constructor's first setMode call is never treated as a repeat.
     */
    private int _mode = -1;
    /**
     * Last selected combined id per mode, indexed by the MODE_ constants; a negative entry means
     * pick the first row.
     */
    private int[] modeLastView = new int[5];
    private OnViewChange _listener;
	private Fonts _fonts;
	private int _height;
	private boolean _isDark;
	
	/**
	 * ViewId, countQuery, folderNames and the two icon arrays are parallel. setupFocus reads all
	 * of them at the same index, a stored view number minus one, so they must keep the same length
	 * and order.
	 */
	private static final int[] ViewId = {
		0,
		1,
		2,
		5,
		6,
		9,
		10,
		14,
		8,
		4,
		7,
		12,
		13,
		11,
		10000001,
		3,
		INVALID_ID
	};
	
	private static final int[] countQuery =	{
		1,
		2,
		3,
		6,
		7,
		4,
		5,
		-1,
		8,
		14,
		10,
		11,
		-1,
		13,
		101,
		15,
		-1
	};
	
	/**
	 * An entry of -1 marks a view number that setupFocus leaves out of the list.
	 */
	public static final int[] folderNames = {
		R.string.FolderAll,
		R.string.FolderInbox,
		R.string.FolderToday,
		R.string.FolderNext,
		R.string.FolderFuture,
		-1,
		-1,
		R.string.Complete,
		R.string.FolderStarred,
		R.string.FolderWeek,
		R.string.FolderSomeday,
		R.string.FolderWaiting,
		-1,
		-1,
		R.string.Hotlist,
		R.string.nearby,
		R.string.PinnedProjects,
	};
	
	private static final int [] darkFolderIcons = {
		R.drawable.save_dark,
		R.drawable.inbox,
		R.drawable.today_dark,
		R.drawable.next,
		R.drawable.due,
		-1,
		-1,
		R.drawable.complete,
		R.drawable.folderstarred,
		R.drawable.thisweek,
		R.drawable.someday,
		R.drawable.waiting,
		-1,
		-1,
		R.drawable.hotlist,
		R.drawable.nearby,
		-1
	};
	
	private static final int [] lightFolderIcons = {
		R.drawable.save,
		R.drawable.inbox_light,
		R.drawable.today_light,
		R.drawable.next_light,
		R.drawable.due_light,
		-1,
		-1,
		R.drawable.complete_light,
		R.drawable.folderstarred_light,
		R.drawable.thisweek_light,
		R.drawable.someday_light,
		R.drawable.waiting_light,
		-1,
		-1,
		R.drawable.hotlist_light,
		R.drawable.nearby_light,
		-1
	};
	
    public TabletAdapter(Activity context, OnViewChange listener) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	
    	// Row height comes from the background drawable's intrinsic height and is applied to every
    	// inflated row.
    	Drawable bk = context.getResources().getDrawable(R.drawable.list_background);
    	_height = bk.getIntrinsicHeight();
    	// The AppTheme preference defaults to true, which here selects the light icon set.
    	_isDark = !prefs.getBoolean("AppTheme", true);
    	
		this.context = context;
		_listener = listener;
		
		// Initial selection per mode: a view id, or a type offset plus -1 for "none"
		modeLastView[MODE_FOCUS] = 2;
		// These equal the combined ids of the "no project", "no context" and "none" rows that the
		// setup methods put first, so those rows start selected. Only team starts at -1 and falls
		// back to the first person.
		modeLastView[MODE_PROJECTS] = 1000000 + -1;
		modeLastView[MODE_CONTEXTS] = 2000000 + -1;
		modeLastView[MODE_TEAM] = INVALID_ID;
		modeLastView[MODE_TAGS] = 3000000 + -1;
		setMode(MODE_FOCUS);
		
		_fonts = new Fonts(context);
	}

    public void setMode(int mode) {
    	// Calling with the current mode does nothing; refresh clears _mode first to force a
    	// rebuild.
    	if (mode != _mode) {
    		_mode = mode;
    		
    		switch (_mode) {
    		case MODE_FOCUS:
    			setupFocus();
    			break;
    		case MODE_PROJECTS:
    			setupProjects();
    			break;
    		case MODE_CONTEXTS:
    			setupContexts();
    			break;
    		case MODE_TAGS:
    			setupTags();
    			break;
    		case MODE_TEAM:
    			setupTeam();
    			break;
    		}
    		
    		_selected = modeLastView[_mode];
    		
    		// With an empty list, such as a team with no members, the selection stays negative and
    		// the listener receives that value.
    		if (_selected < 0 && data.length > 0) {
    			_selected = data[0].id;
    		}
    		
    		if (_listener != null) {
    			_listener.onViewChanged(_selected);
    		}
    		
    		notifyDataSetChanged();
    	}
    }
    
    public int getMode() {
    	return _mode;
    }

    @Override
    public void refresh() {
    	int mode = _mode;
    	// Forces setMode past its same-mode check so the rows and counts are reloaded from the
    	// database.
    	_mode = -1;
    	setMode(mode);
    	
    	notifyDataSetInvalidated();
    }

    public void setView(int selected) {
    	_selected = selected;
		// Remembered for this mode only, so switching away and back restores it.
		modeLastView[_mode] = selected;
		
		notifyDataSetInvalidated();
		
		if (_listener != null) {
			_listener.onViewChanged(_selected);
		}
    }
    
    public int getSelectedView() {
    	return _selected;
    }
    
    public int getSelectedViewPos() {
    	int size = data.length;
    	
    	for (int i = 0; i < size; i++) {
    		if (data[i].id == _selected) {
    			return i;
    		}
    	}
    	// Returns -1 when the selected id is not among the current rows.
    	return -1;
     }

    private void setupFocus() {
		Database db = new Database(context);
		Preferences prefs = Preferences.getPreferences(context);
		
		ArrayList<Integer> views = FolderAdapter.loadViews(context, prefs);
    	// The view number 17 is dropped from the list before mapping, so it never gets a row.
    	int index = views.indexOf(17);
    	int[] folderIcons = (!_isDark ? TabletAdapter.lightFolderIcons : TabletAdapter.darkFolderIcons);
    	ArrayList<FolderInfo> myviews = new ArrayList<FolderInfo>();
		
		if (index != -1)
			views.remove(index);
		
		_fonts = new Fonts(context);
		
    	for (int i=0; i < views.size(); i++) {
    		// Stored view numbers start at 1 while the tables start at 0. Number 3 reads index 2,
    		// giving the FolderToday name, ViewId 2 and count query 3.
    		int view = views.get(i) - 1;
    		
    		if (folderNames[view] != -1) {
	    		FolderInfo info = new FolderInfo();
	    		info.name = context.getString(folderNames[view]);
	    		info.icon = folderIcons[view];
	    		info.id = ViewId[view];
				info.count = db.getCount(countQuery[view]);
				info.overdue = db.getOverdueCount(countQuery[view]);
	    		myviews.add(info);
    		}
    	}
    	
    	data = new FolderInfo[myviews.size()];
    	myviews.toArray(data);
    	db.close();
    }
    
    private void setupProjects() {
		Database db = new Database(context);
        // The first entry is the synthetic "no project" row with id -1; the rest follow in tree
        // order.
        ArrayList<ProjectTree> projects = fetchProjects(-1, 0, db);
        int size = projects.size();
        int[] icon = {R.drawable.projects, R.drawable.projecthold};
		
        data = new FolderInfo[size];
        
        for (int i=0; i < size; i++) {
        	data[i]= new FolderInfo();
        	ProjectTree project = projects.get(i);
        	data[i].name = project.name;
        	// The status picks one of the two icons, so it must be 0 or 1.
        	data[i].icon = icon[project.status];
        	data[i].id = 1000000 + project.id;
    		data[i].count = db.getProjectCount(project.id, false);
    		data[i].overdue = db.getProjectOverdueCount(project.id, false);
    		data[i].level = project.level;
        }
        
    	db.close();
    }
    
    private void setupContexts() {
		Database db = new Database(context);
		// An empty filter fetches every context. Overdue counts are not computed for contexts and
		// stay 0.
		ArrayList<Cxt> contexts = db.fetchContexts("");
		int size = contexts.size();

        data = new FolderInfo[size + 1];
        
    	data[0] = new FolderInfo();
    	data[0].name = context.getString(R.string.NoContext);
    	data[0].icon = R.drawable.contexts;
    	data[0].id = 2000000 + -1;
    	data[0].count = db.getContextCount(-1);
    	data[0].overdue = 0;
    	data[0].level = 0;
    	
		for (int i = 1; i <= size; i++) {
			data[i] = new FolderInfo();
			Cxt cxt = contexts.get(i - 1);
			data[i].name = cxt.getName();
			data[i].icon = R.drawable.contexts;
			data[i].id = 2000000 + cxt.getId();
			data[i].count = db.getContextCount(cxt.getId());
			data[i].overdue = 0;
			data[i].level = 0;
		}
        
    	db.close();
    }

    private void setupTags() {
		Database db = new Database(context);
        ArrayList<Tag> tags = db.fetchTags();
        ArrayList<Task> tasks = TaskAdapter.retrieveAllTasks(db);
        int size = tags.size() + 1;
        // Today's date as a millisecond time, passed to isOverdue so every task is judged against
        // the same day.
        long today = DateTime.Today().decode().getTime();

        data = new FolderInfo[size];

		for (int i = 0; i < size; i++) {
			data[i] = new FolderInfo();
			Tag tag = null;
			
			// Row 0 is a synthetic tag with id -1 that collects tasks carrying no tags.
			if (i > 0) 
				tag = tags.get(i - 1);
			else {
				tag = new Tag();
				tag.setName(context.getString(R.string.None));
				tag.setId(-1);
			}

			data[i].name = tag.getName();
			data[i].id = 3000000 + tag.getId();
			data[i].icon = R.drawable.tag;
			data[i].count = 0;
			data[i].overdue = 0;
			data[i].level = 0;

			// Every task is checked against every tag, and each matching task adds to exactly one
			// of the two counters. An overdue task with tags 2 and 5 adds 1 to the overdue count
			// of both tag rows.
			for (Task task : tasks) {
	    		//Filter out tasks that aren't in a tag
				if (task.getTags().contains(tag.getId()) ||
						(task.getTags().size() == 0 && tag.getId() == -1)) {
					if (!task.isOverdue(db, today))
						data[i].count++;
					else
						data[i].overdue++;
				}
			}
    	}
        
    	db.close();
    }

    /**
     * Built like setupTags but with no "none" row, so a task with no person is counted nowhere.
     */
    private void setupTeam() {
		Database db = new Database(context);
		ArrayList<Person> team = db.fetchTeam();
        ArrayList<Task> tasks = TaskAdapter.retrieveAllTasks(db);
    	int size = team.size();
    	long today = DateTime.Today().decode().getTime(); 

    	data = new FolderInfo[size];
        
		for (int i=0; i < size; i++) {
			data[i] = new FolderInfo();
			Person p = team.get(i);
			data[i].name = p.getName();
			data[i].id = 4000000 + p.getId();
			data[i].icon = R.drawable.team;
			data[i].count = 0;
			data[i].overdue = 0;
			data[i].level = 0;
			
			for (Task task : tasks) {
				if (task.getPerson().contains(p.getId())) {
					if (!task.isOverdue(db, today))
						data[i].count++;
					else
						data[i].overdue++;
				}
			}
		}
        
    	db.close();
    }
    
    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the combined id boxed, or null past the end.
        return (position < data.length ? Integer.valueOf(data[position].id) : null);
    }
    
    @Override 
    public long getItemId(int position) {
    	return (position >= 0 && position < data.length ? data[position].id : -1);
    }

    /**
     * Holder kept in the row's tag so a recycled row finds its child views without searching
     * again. Each getter looks up its view on first use and caches it.
     */
    private class Wrapper {
        private View base;
    	private View pad = null;
    	private ImageView icon = null;
    	private TextView name = null;
    	private TextView count = null;
    	private TextView overdue = null;

    	Wrapper(View base) {
	    	this.base = base;
	    }
	    
	    public View getPad() {
	    	if (pad == null)
	    		pad = base.findViewById(R.id.pad);
	
	    	return pad;
	    }
	    
    	public ImageView getIcon() {
	    	if (icon == null)
	    		icon = (ImageView) base.findViewById(R.id.icon);
	
    		return icon;
    	}

	    public TextView getName() {
	    	if (name == null)
	    		name = (TextView) base.findViewById(R.id.subject);

	    	return name;
	    }
	    
	    public TextView getCount() {
	    	if (count == null)
	    		count = (TextView) base.findViewById(R.id.count);
	    	
	    	return count;
	    }
	    
	    public TextView getOverdue() {
	    	if (overdue == null)
	    		overdue = (TextView) base.findViewById(R.id.overdue);
	    	
	    	return overdue;
	    }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View row = convertView;
    	Wrapper wrapper;
    	
        if (row == null) {
        	LayoutInflater inflater = context.getLayoutInflater();
        	AbsListView.LayoutParams p = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, _height);
        	
            row = inflater.inflate(R.layout.main_item, null);
            row.setLayoutParams(p);
            wrapper = new Wrapper(row);
            row.setTag(wrapper);
            
            // Font sizes are adjusted only when a row is inflated; recycled rows keep the sizes
            // set then.
            if (position != data.length) {
            	_fonts.adjustSize(0, wrapper.getName());
            	_fonts.adjustSize(1, wrapper.getCount());
            	_fonts.adjustSize(1, wrapper.getOverdue());
            }
        }
        else {
        	wrapper = (Wrapper) row.getTag();
        }
        
        // An icon of -1 leaves the image view as it is.
        if (data[position].icon != -1) {
        	wrapper.getIcon().setImageResource(data[position].icon);
        }
        
        wrapper.getName().setText(data[position].name);
    	wrapper.getCount().setText(Integer.toString(data[position].count));
    	wrapper.getOverdue().setText(Integer.toString(data[position].overdue));
    	
        ViewGroup.LayoutParams params = wrapper.getPad().getLayoutParams();
        // Half the icon width per level, so a 48px icon at level 2 gives 48px. The drawable's
        // intrinsic width is used, so rows that have not been laid out yet indent the same.
        Drawable iconDrawable = wrapper.getIcon().getDrawable();
        int iconWidth = (iconDrawable != null ? iconDrawable.getIntrinsicWidth() : 0);
        params.width = data[position].level * (iconWidth / 2);
    	wrapper.getPad().setLayoutParams(params);
    	
    	// Zero counts are hidden rather than shown as "0". Both branches set visibility because
    	// rows are recycled.
    	if (data[position].count == 0)
    		wrapper.getCount().setVisibility(View.GONE);
    	else
    		wrapper.getCount().setVisibility(View.VISIBLE);

    	if (data[position].overdue == 0)
    		wrapper.getOverdue().setVisibility(View.GONE);
    	else
    		wrapper.getOverdue().setVisibility(View.VISIBLE);
    	
    	// Selection is matched by combined id, not position, so it survives a rebuild that
    	// reorders rows.
    	if (data[position].id == _selected) {
    		if (_isDark)
    			row.setBackgroundResource(R.color.HoloBlueDark);
    		else
    			row.setBackgroundResource(R.color.HoloBlueLight);
    	}
		else
    		row.setBackgroundResource(android.R.color.transparent);

        return row;
    }
	
    /**
     * Receives the combined id of the newly selected row, or a negative value when there is none.
     */
    public interface OnViewChange {
		public void onViewChanged(int view);
	}

	private class FolderInfo {
        public String name;
        public int id;
        public int icon;
        public int count;
        public int overdue;
        public int level;
    }
	
	private class ProjectTree {
		public int id;
		String name;
		public int level;
		public int status;
	}
	
	/**
	 * Returns the project tree flattened in depth-first order. Only the top-level call, with
	 * parent -1, prepends the "no project" row, and completed projects are skipped together with
	 * their subtrees.
	 */
	private ArrayList<ProjectTree> fetchProjects(int parent, int level, Database db) {
		ArrayList<ProjectTree> tree = new ArrayList<ProjectTree>();
		ProjectTree p = null;
		
		if (parent == -1) {
			p = new ProjectTree();
			p.id = -1;
			p.level = 0;
			p.name = context.getString(R.string.NoProjectOnly);
			p.status = 0;
			tree.add(p);
		}
   	
		ArrayList<Project> projects = db.fetchProjectsInOrder(parent);
		
		for (int i = 0; i < projects.size(); i++) {
			if (!(projects.get(i).getComplete())) {
				p = new ProjectTree();
				p.id = projects.get(i).getId();
				p.name = projects.get(i).getName();
				p.level = level;
				p.status = projects.get(i).getStatus();
				tree.add(p);
				tree.addAll(fetchProjects(projects.get(i).getId(), level + 1, db));
			}
		}
		
		return tree;
	}
}
