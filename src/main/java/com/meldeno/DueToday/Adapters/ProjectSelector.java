/*
 * Flattens the project tree into an indented list for picking a project, with a "No project" row
 * first and an "Add..." row last. fetchProjects works depth-first: the root call resets the list
 * and adds the No project entry with id -1. It then appends each project that is not excluded and
 * not complete, and directly after it that project's children at level + 1. getView indents each
 * row's icon by its level, and getItemId returns ADD_PROJECT for the extra final row.
 */
package com.meldeno.DueToday.Adapters;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

import java.util.ArrayList;

public class ProjectSelector extends BaseAdapter 
{
    private Activity _context;
    /**
     * This project id is skipped, and so is its whole subtree.
     */
    private int _exclude;
    private int _pad;
    private boolean _applyTheme;
    /**
     * The icon's intrinsic width, cached from the first indented row and used as the width of one
     * indent step.
     */
    private int _width=0;
    ArrayList<ProjectTree> _projects;
    public static final int ADD_PROJECT = -1000;
    public static final int SHOW_ALL = -2;

	private class ProjectTree
    {
    	public int level;
    	public int id;
    	String name;
    	public int status;
    }
	
	public ProjectSelector(Activity context, int exclude)
	{
		DisplayMetrics metrics;
		
        metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
	    _context = context;
		_exclude = exclude;
		// 8 dp in pixels; for example, a density of 1.5 gives 12.
		_pad = (int)(8 * metrics.density);
		// The AlertDialogText style is applied only on OS code below 11 with AppTheme false.
		_applyTheme = DueTodayApp.getOSCode() < 11 && !Preferences.getPreferences(context).get("AppTheme", true) ;

		// -1 marks the root call, which resets the list.
		fetchProjects(-1, 0);
	}

	@Override
	public int getCount() 
	{
		// The extra row is "Add...".
		return _projects.size() + 1;
	}

	@Override
	public Object getItem(int position) 
	{
		return position < _projects.size() ? _projects.get(position) : null;
	}

	@Override
	public long getItemId(int position) 
	{
		// The No project row reports id -1 and the Add row reports ADD_PROJECT.
		return position < _projects.size() ? _projects.get(position).id : ADD_PROJECT;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup vGroup)
	{
		View v;
	   	TextView subject;
		ImageView icon;
		View count;
		
		// See if we can resue the nodes
		v = convertView;
		
		// Created new view
		if (v == null)
		{
			LayoutInflater inflater = _context.getLayoutInflater();
			v = inflater.inflate(R.layout.context_item, null);
			
    		// Measure size
            int newheight = (int) DueTodayApp.scale(48);
		    v.setMinimumHeight(newheight);
		}
		
   	    subject = (TextView)v.findViewById(R.id.txtSubject);
   	    icon = (ImageView)v.findViewById(R.id.icon);
   	    count = v.findViewById(R.id.count);
   	    // The count view is always hidden in this list.
   	    count.setVisibility(View.GONE);

   	    // Status icon
		if (position < _projects.size())
		{
	   	    // Status 1 shows the on-hold icon.
	   	    if (_projects.get(position).status != 1)
	   	    	icon.setImageResource(R.drawable.projects);
	   	    else
	   	    	icon.setImageResource(R.drawable.projecthold);
		}
	    
	    // Set text
		if (position < _projects.size())
		{
			if (position > 0)
			{
				// Indent
				if (_width == 0)
					_width = icon.getDrawable().getIntrinsicWidth();
				// For example, an icon width of 32, level 2 and a pad of 12 give 76 px. Top-level
				// projects at level 0 still get the pad.
				int padding =  _width * _projects.get(position).level + _pad;
				icon.setPadding(padding, icon.getPaddingTop(), icon.getPaddingRight(), icon.getPaddingBottom());
				icon.setVisibility(View.VISIBLE);
			}
			else
			{
				// The No project row hides its icon and clears the padding, since a recycled view
				// may carry an indent.
				icon.setVisibility(View.INVISIBLE);
				icon.setPadding(0, 0, 0, 0);
			}
			
			subject.setText(_projects.get(position).name);
		}
		else
		{
			icon.setVisibility(View.INVISIBLE);
			// The final row reads as the Add string followed by "...".
			subject.setText(String.format("%s...", _context.getString(R.string.Add)));
		}
		
		if (_applyTheme)
			subject.setTextAppearance(_context, R.style.AlertDialogText);
		
		return v;
	}

	private void fetchProjects(int parent, int level) 
	{
		Database db;
		
		// Each recursion level opens its own database and closes it at its end, so nested calls
		// hold several open at once.
		db = new Database(_context);
		
		int numOfProjects = 0;
		int id;
		
		// Root call
		if (parent == -1)
		{
			_projects = new ArrayList<ProjectTree>();
			
			ProjectTree p = new ProjectTree();
			p.id = -1;
			p.level = 0;
			p.name = _context.getString(R.string.NoProject);
			p.status = 0;
			_projects.add(p);

		}
		
		ArrayList<Project> tempContexts = db.fetchProjectsInOrder(parent);
		
		numOfProjects = tempContexts.size();
		for (int i = 0; i < numOfProjects; i++)
		{
			id = tempContexts.get(i).getId();
			
			// Excluded and completed projects are skipped
			if (id != _exclude && !tempContexts.get(i).getComplete())
			{
				ProjectTree p = new ProjectTree();
				
				p.id = tempContexts.get(i).getId();
				p.name = tempContexts.get(i).getName();
				p.level = level;
				p.status = tempContexts.get(i).getStatus();
				_projects.add(p);
				
				// Enum kids
				fetchProjects(tempContexts.get(i).getId(), level + 1);
			}
		}
		db.close();
	}
}
