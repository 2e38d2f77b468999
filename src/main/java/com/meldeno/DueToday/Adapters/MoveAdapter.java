/*
 * Lists the places a task can be moved to: optionally the six fixed folders as strings, then every
 * incomplete project as an indented tree, then the contexts not marked deleted. Everything is read
 * in the constructor, which closes the database afterwards, so the list does not follow later
 * changes. getItem, getItemId and getView tell the kinds apart by type: folder strings,
 * ProjectTree wrappers (unwrapped to their Project) and Cxt contexts.
 */
package com.meldeno.DueToday.Adapters;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

import java.util.ArrayList;

public class MoveAdapter extends BaseAdapter {
	/**
	 * FOLDERS, ICONS and LIGHT_ICONS follow the same order as the INBOX to WAITING constants, so
	 * index 2 is Future in all three.
	 */
	private static final int[] FOLDERS = { R.string.FolderInbox,
			R.string.FolderNext, R.string.FolderFuture, R.string.FolderSomeday,
			R.string.FolderStarred, R.string.FolderWaiting };
	private static final int[] ICONS = { R.drawable.inbox,
			R.drawable.next,
			R.drawable.due,
			R.drawable.someday, R.drawable.folderstarred, R.drawable.waiting };
	private static final int[] LIGHT_ICONS = { R.drawable.inbox_light,
			R.drawable.next_light,
			R.drawable.due_light,
			R.drawable.someday_light,
			R.drawable.folderstarred_light, R.drawable.waiting_light };

	public static final int INBOX = 0;
	public static final int NEXT = 1;
	public static final int FUTURE = 2;
	public static final int SOMEDAY = 3;
	public static final int STARRED = 4;
	public static final int WAITING = 5;

	/**
	 * A project with its depth in the tree, which sets the indentation, and its status, which
	 * picks the icon.
	 */
	private class ProjectTree {
		public Project p;
		public int level;
		public int status;
	}

	private Database _db;
	private ArrayList<Object> _items;
	private ArrayList<ProjectTree> _projects;
	private int _width;
	private Activity _cxt;
	private int _pad;
	private boolean _lightTheme;

	public MoveAdapter(Activity cxt, boolean includeFolders) {
		DisplayMetrics metrics=new DisplayMetrics();
		_cxt = cxt;
		_db = new Database(cxt);
		_width = 0;
		_items = new ArrayList<Object>();
		if (includeFolders)
			addFolders();
		addProjects(-1, 0);
		addContexts();
		cxt.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// 8 dp converted to pixels; for example, density 2.0 gives 16 px.
		_pad=(int)(8.0 * metrics.density);
		_db.close();
		// Before API 11 the light styling is always used; otherwise it follows "AppTheme", which
		// defaults to true.
		if (DueTodayApp.getOSCode()<11)
			_lightTheme=true;
		else
			_lightTheme = (Preferences.getPreferences(cxt).get("AppTheme", true)); 
	}

	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public Object getItem(int pos) {
		Object item = _items.get(pos);
		if (item instanceof ProjectTree) {
			return ((ProjectTree) item).p;
		} else {
			return item;
		}
	}

	@Override
	public long getItemId(int pos) {
		// A folder row returns its position, which matches its FOLDERS index because folders are
		// added first.
		if (_items.get(pos) instanceof String) {
			return pos;
		} else if (_items.get(pos) instanceof ProjectTree) {
			return ((ProjectTree) _items.get(pos)).p.getId();
		} else {
			return ((Cxt) _items.get(pos)).getId();
		}

	}

	@Override
	public View getView(int pos, View row, ViewGroup parent) {
		Object item = _items.get(pos);
		String name;
		ImageView icon;
		if (row == null) {
			row = _cxt.getLayoutInflater().inflate(R.layout.context_item,
					null);
			row.setMinimumHeight((int)DueTodayApp.scale(48));
		}
		TextView textview = (TextView) row.findViewById(R.id.txtSubject);
		icon = (ImageView) row.findViewById(R.id.icon);
		row.findViewById(R.id.count).setVisibility(View.GONE);
		// Taken once from the icon drawable of the first row drawn, which is the layout's default
		// image, and reused as the indent step for every level.
		if (_width == 0) {
			_width = icon.getDrawable().getIntrinsicWidth();
		}
		int pad;
		if (item instanceof ProjectTree) {
			// For example, width 32, level 2 and _pad 16 give 32 * 2 + 16 = 80 px of left padding.
			pad = _width * ((ProjectTree) item).level + _pad;
			// Status 1 shows the on-hold icon
			if (((ProjectTree) item).status != 1)
				icon.setImageResource(R.drawable.projects);
			else
				icon.setImageResource(R.drawable.projecthold);
			name = ((ProjectTree) item).p.getName();
		} else if (item instanceof Cxt) {
			pad = _pad;
			icon.setImageResource(R.drawable.contexts);
			name = ((Cxt) item).getName();
		} else {
			pad = _pad;
			// Indexing the icon and name tables by pos works because folder strings only occupy
			// positions 0 to 5.
			if (!(_lightTheme))
				icon.setImageResource(ICONS[pos]);
			else
				icon.setImageResource(LIGHT_ICONS[pos]);
			name = _cxt.getString(FOLDERS[pos]);
		}
		icon.setPadding(pad, icon.getPaddingTop(), icon.getPaddingRight(),
				icon.getPaddingBottom());
		icon.setVisibility(View.VISIBLE);
		textview.setText(name);
		if (_lightTheme)
			textview.setTextAppearance(_cxt, R.style.AlertDialogText);
		return row;
	}

	private void addFolders() {
		int size = FOLDERS.length;
		for (int i = 0; i < size; i++) {
			_items.add(_cxt.getString(FOLDERS[i]));
		}
	}

	/**
	 * Walks depth-first from parent -1, the root, so each incomplete project is followed at once
	 * by its descendants, one level deeper. A completed project is skipped together with its whole
	 * subtree, since recursion happens only for kept projects. The root call resets _projects and
	 * appends the collected tree to _items once it is done.
	 */
	private void addProjects(int parent, int level) {
		if (parent == -1) {
			_projects = new ArrayList<ProjectTree>();
		}
		ArrayList<Project> p = _db.fetchProjectsInOrder(parent);
		int size = p.size();
		for (int i = 0; i < size; i++) {
			if (!p.get(i).getComplete()) {
				ProjectTree proj = new ProjectTree();
				proj.p = p.get(i);
				proj.level = level;
				proj.status = p.get(i).getStatus();
				_projects.add(proj);
				addProjects(proj.p.getId(), level + 1);
			}
		}
		if (parent == -1)
			_items.addAll(_projects);
	}

	private void addContexts() {
		// Only contexts whose deleted column is 0 are listed, after all projects.
		ArrayList<Cxt> cxts = _db.fetchContexts("deleted=0");
		int size = cxts.size();
		for (int i = 0; i < size; i++) {
			_items.add(cxts.get(i));
		}
	}
}
