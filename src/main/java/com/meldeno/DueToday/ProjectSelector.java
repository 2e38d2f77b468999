/*
 * Lists the projects that may be chosen as a parent, as an indented tree whose first entry, id -1,
 * means no project. fetchProjects walks the hierarchy depth-first from the top level and adds each
 * project before its children, with its depth as level. The excluded id and completed projects are
 * left out, and since the walk never descends into them their subprojects are left out too, so a
 * project cannot become a child of itself or of its own descendant. getItemId returns the project
 * id, which ProjectEdit stores as the parent.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ProjectSelector extends BaseAdapter {

	private Activity _context;
	ArrayList<ProjectTree> _projects;
	private int _exclude; // use to exclude this ID from the list of parents
	private int _width = 0; // indent for each level
	
    public static final int SHOW_ALL = -2;

	private class ProjectTree {
	    String name;
	    public int id;
	    public int level;
	}

	ProjectSelector(Activity context, int exclude) {
		_context = context;
		_exclude = exclude;
	    fetchProjects(-1, 0);
	}

	@Override
	public int getCount() {
		return _projects.size();
	}

	@Override
	public Object getItem(int position) {
		return _projects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return _projects.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
		
		if (convertView == null)
			row = _context.getLayoutInflater().inflate(R.layout.project_selector, null);
		else
			row = convertView;

		TextView txtRow = (TextView) row.findViewById(R.id.txtSubject);
		
		ImageView img = (ImageView) row.findViewById(R.id.icon);

		// Every row except the leading none entry shows the icon, shifted right by the icon width
		// per level; with a 24-pixel icon, a level 2 project gets 48 pixels of left padding. The
		// width is read from the first drawable seen and then reused.
		if (position > 0)
		{
			if (_width == 0)
				_width = img.getDrawable().getIntrinsicWidth();
			int pad = _width * _projects.get(position).level;
	        img.setPadding(pad, img.getPaddingTop(), img.getPaddingRight(), img.getPaddingBottom());
			img.setVisibility(View.VISIBLE);
		}
		else
		{
			img.setVisibility(View.INVISIBLE);
			img.setPadding(0, 0, 0, 0);
		}
		
		txtRow.setText(_projects.get(position).name);
		
		return row;
	}

	private void fetchProjects(int parent, int level) {
		Database db = new Database(_context);
		if (parent == -1)
		{
			// Reinitialize
			_projects = new ArrayList<ProjectTree>();
			// Add a NULL parent
			ProjectTree p = new ProjectTree();
			p.id = -1;
			p.level = 0;
			p.name = _context.getString(R.string.NoProject);
			_projects.add(p);
		}
		ArrayList<Project> projects = db.fetchProjectsInOrder(parent);
		for (int i=0; i<projects.size(); i++)
		{
			if (projects.get(i).getId() != _exclude && projects.get(i).getComplete() == false) {
				// Add this item to available parent list and then search for children
				ProjectTree p = new ProjectTree();
				p.id = projects.get(i).getId();
				p.name = projects.get(i).getName();
				p.level = level;
				_projects.add(p);
				// Recursing right after adding the project places its whole subtree directly
				// beneath it in list order.
				fetchProjects(projects.get(i).getId(), level+1);
			}
		}
		db.close();
	}
}
