/*
 * Builds one flat list of launchable shortcuts and shows each as an icon-and-name row. The
 * constructor fills the list in a fixed order: built-in views, then the two creation entries, then
 * undeleted contexts, then incomplete projects as an indented tree, then tags. It opens one
 * Database for all of these loads and closes it afterwards. Each row is identified by its type
 * offset plus its own id, so project 42 becomes 1000042, and getItemId, getViewName,
 * getViewPosition and setSelected all match on that sum. getIntent turns a chosen row into an
 * Intent that opens the matching screen.
 */
package com.meldeno.DueToday.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeno.DueToday.Activities.ProjectEdit;
import com.meldeno.DueToday.Activities.TaskEdit;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.DueToday;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.R;
import com.meldeno.DueToday.Widget;

import java.util.ArrayList;

public class ShortcutAdapter extends BaseAdapter {

	/**
	 * Type offsets are added to an item's id to make one combined id. VIEW is zero, so view rows
	 * keep their plain index, and ADDTASK and ADDPROJECT are ids within the VIEW type.
	 */
	public static final int VIEW = 0;
	public static final int ADDTASK = 100;
	public static final int ADDPROJECT = 200;
	public static final int PROJECT = 1000000;
	public static final int CONTEXT = 2000000;
	public static final int TAG = 3000000;
	public static final int TEAM = 4000000;
	
	private Activity _activity = null;
	private int _width;
	private int _padding;
	private boolean _lightTheme;
	private int _selected;
	ArrayList<Shortcut> _shortcuts = new ArrayList<Shortcut>();

	public ShortcutAdapter(Activity activity, boolean lightTheme) {
		_activity = activity;
		_width = 0;
		// Base left padding for every icon, before getView adds the per-level indent.
		_padding = (int) DueTodayApp.scale(8);
		_lightTheme = lightTheme;
		// Index of the highlighted row, or -1 for none; it is set only through setSelected.
		_selected = -1;
		
		Database db  = new Database(_activity);
		
		loadViews();
		loadContexts(db);
		loadProjects(db);
		loadTags(db);
		
		db.close();
	}
	
	/**
	 * Relies on loadViews having placed the add-task and add-project rows right after the built-in
	 * views. The first remove drops add-task, the next row shifts down into the same index, and
	 * the second remove drops add-project. Call it at most once, since a second call removes the
	 * two rows that now follow the views.
	 */
	public void removeCreations() {
		_shortcuts.remove(Widget.VIEWS.length);
		_shortcuts.remove(Widget.VIEWS.length);
	}

	@Override
	public int getCount() {
		return _shortcuts.size();
	}

	@Override
	public Object getItem(int position) {
		return _shortcuts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return _shortcuts.get(position).type_id + _shortcuts.get(position).id;
	}

	public String getViewName(int id) {
		for (Shortcut s : _shortcuts) {
			if (id == s.type_id + s.id) {
				return s.name;
			}
		}
		// Returns an empty string, not null, when no row has that combined id.
		return "";
	}

	public int getViewPosition(int id) {
		int size = _shortcuts.size();
		
		for (int i = 0; i < size; i++) {
			if (id == _shortcuts.get(i).type_id + _shortcuts.get(i).id) {
				return i;
			}
		}
		
		return -1;
	}

	public void setSelected(int id) {
		int size = _shortcuts.size();
		
		// Cleared first so that an id with no matching row leaves nothing highlighted.
		_selected = -1;
		
		for (int i = 0; i < size; i++) {
			if (id == _shortcuts.get(i).type_id + _shortcuts.get(i).id) {
				_selected = i;
				break;
			}
		}
	}
	
	public Intent getIntent(int position) {
		Shortcut s = _shortcuts.get(position);
		
		// Returns null for any type_id other than the four handled here.
		return (s.type_id == VIEW ? getViewIntent(s) :
				     s.type_id == PROJECT ? getProjectIntent(s) :
					 s.type_id == CONTEXT ? getContextIntent(s) :
						 s.type_id == TAG ? getTagIntent(s) :
				     null); 
	}
	
	public String getDefaultName(int position) {
		return _shortcuts.get(position).name;
	}
	
	private Intent getViewIntent(Shortcut s) {
		Intent intent = new Intent(Intent.ACTION_VIEW);

		// The two creation entries open their edit screens directly. Any other view passes its
		// index as the OpenView extra, which equals its combined id because VIEW is zero.
		if (s.id == ADDTASK) {
			intent.setClass(_activity, TaskEdit.class);
		}
		else if (s.id == ADDPROJECT) {
			intent.setClass(_activity, ProjectEdit.class);
		}
		else {
			intent.setClass(_activity, DueToday.class);
			intent.putExtra("OpenView", s.id);
		}
		
		return intent;
	}

	private Intent getProjectIntent(Shortcut s) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(_activity, DueToday.class);
		// Project, context and tag rows all pass the combined id, so context 7 sends 2000007 and
		// the receiving screen can tell the type from the offset.
		intent.putExtra("OpenView", s.type_id + s.id);
		return intent;
	}

	private Intent getContextIntent(Shortcut s) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(_activity, DueToday.class);
		intent.putExtra("OpenView", s.type_id + s.id);
		return intent;
	}

	private Intent getTagIntent(Shortcut s) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(_activity, DueToday.class);
		intent.putExtra("OpenView", s.type_id + s.id);
		return intent;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parentView) {
		View view = null;
		Shortcut shortcut = _shortcuts.get(position);
		
		if (convertView == null) {
			view = _activity.getLayoutInflater().inflate(R.layout.context_item, null);
			view.setMinimumHeight((int) DueTodayApp.scale(48));
		}
		else {
			view = convertView;
		}
		
		TextView subject = (TextView) view.findViewById(R.id.txtSubject);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		view.findViewById(R.id.count).setVisibility(View.GONE);
		
		// Measured once from whatever drawable the freshly inflated layout holds, before any icon
		// is set below. The value is then reused as the indent step for every later row.
		if (_width == 0) {
			_width = icon.getDrawable().getIntrinsicWidth();
		}
		
		switch (shortcut.type_id) {
		case VIEW:
			if (shortcut.id == ADDTASK) {
				icon.setImageResource(R.drawable.alltasks);
			}
			else if (shortcut.id == ADDPROJECT){
				icon.setImageResource(R.drawable.projects);
			}
			else {
				// Indexed by the view's position in Widget.VIEWS, so each of those entries needs
				// an icon at the same index in both arrays.
				if (_lightTheme)
					icon.setImageResource(LIGHT_VIEWS[shortcut.id]);
				else
					icon.setImageResource(DARK_VIEWS[shortcut.id]);
			}
			break;

		case PROJECT:
			icon.setImageResource(R.drawable.projects);
			break;

		case CONTEXT:
			icon.setImageResource(R.drawable.contexts);
			break;

		case TAG:
			icon.setImageResource(R.drawable.tag);
			break;

		case TEAM:
			icon.setImageResource(R.drawable.person);
			break;
		}
		
		// The indent grows by one icon width per tree level. With a 16px base, a 32px icon and
		// indent 2, the left padding is 16 + 64 = 80px.
		int pad = _padding + (_width  * shortcut.indent);
		
		icon.setPadding(pad, icon.getPaddingTop(), icon.getPaddingRight(), icon.getPaddingBottom());
		icon.setVisibility(View.VISIBLE);
		
		subject.setText(shortcut.name);
		
		// Recycled rows may carry an old highlight, so visibility is set on every call.
		view.findViewById(R.id.selected).setVisibility(_selected == position ? View.VISIBLE : View.GONE);
		
		return view;
	}

	private void loadViews() {
		int length = Widget.VIEWS.length;
		Shortcut s;
		
		for (int i = 0; i < length; i++) {
			s = new Shortcut();
			s.type_id = VIEW;
			s.name = _activity.getString(Widget.VIEWS[i]);
			s.indent = 0;
			s.id = i;
			_shortcuts.add(s);
		}
		
		s = new Shortcut();
		s.type_id = VIEW;
		s.name = _activity.getString(R.string.EditTask);
		s.indent = 0;
		s.id = ADDTASK;
		_shortcuts.add(s);

		s = new Shortcut();
		s.type_id = VIEW;
		s.name = _activity.getString(R.string.EditProject);
		s.indent = 0;
		s.id = ADDPROJECT;
		_shortcuts.add(s);
	}
	
	private void loadContexts(Database db) {
		// Lists only contexts whose deleted column is 0.
		ArrayList<Cxt> contexts = db.fetchContexts(String.format("`%s`=0", "deleted"));
		Shortcut s;
		
		for (Cxt c : contexts) {
			s = new Shortcut();
			s.type_id = CONTEXT;
			s.name = c.getName();
			s.indent = 0;
			s.id = c.getId();
			_shortcuts.add(s);
		}
	}
	
	/**
	 * Adds projects depth-first: each incomplete project is followed at once by its children one
	 * level deeper. A completed project is skipped along with its whole subtree, because the
	 * recursion is never entered for it.
	 */
	private void loadProjectsRecurse(Database db, int parent, int level) {
		ArrayList<Project> projects = db.fetchProjectsInOrder(parent);
		Shortcut s;
		
		for (Project p : projects) {
			if (!p.getComplete()) {
				s = new Shortcut();
				s.type_id = PROJECT;
				s.name = p.getName();
				s.indent = level;
				s.id = p.getId();
				_shortcuts.add(s);
				loadProjectsRecurse(db, p.getId(), level + 1);
			}
		}
	}

	private void loadProjects(Database db) {
		// Passing -1 as the parent fetches the top-level projects, which start at indent 0.
		loadProjectsRecurse(db, -1, 0);
	}
	
	private void loadTags(Database db) {
		ArrayList<Tag> tags = db.fetchTags();
		Shortcut s;
		
		for (Tag t : tags) {
			s = new Shortcut();
			s.type_id = TAG;
			s.name = t.getName();
			s.indent = 0;
			s.id = t.getId();
			_shortcuts.add(s);
		}
	}

	private class Shortcut {
		public int type_id;
		public String name;
		public int indent;
		public int id;
		
		@Override
		public String toString() {
			return name;
		}
	}

	private static final int[] LIGHT_VIEWS = {
		R.drawable.save,
		R.drawable.inbox_light,
		R.drawable.today_light,
		R.drawable.next_light,
		R.drawable.due_light,
		R.drawable.folderstarred_light,
		R.drawable.hotlist_light
	};


	private static final int[] DARK_VIEWS = {
		R.drawable.save_dark,
		R.drawable.inbox,
		R.drawable.today_dark,
		R.drawable.next,
		R.drawable.due,
		R.drawable.folderstarred,
		R.drawable.hotlist,
	};
}
