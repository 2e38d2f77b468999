/*
 * Supplies the navigation bar with pinned projects. getView draws the closed bar, which shows the
 * app name and the current header text whatever the position. getDropDownView draws the open list:
 * position 0 is a section heading, and positions 1 to n map to _pinned index position − 1. refresh
 * runs in the constructor and loads the pinned projects, their task and overdue counts into
 * parallel lists, and the theme flag, so all of them exist before the first getCount.
 */
package com.meldeno.DueToday.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeno.DueToday.Activities.ProjectEdit;
import com.meldeno.DueToday.Classes.MenuBar;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

import java.util.ArrayList;

public class PinnedItems extends MenuBar.NavAdapter 
{
	private Activity _activity;
	private ArrayList<Project> _pinned;
	/**
	 * Parallel to _pinned, as is _overdue: entry i holds the counts for project i.
	 */
	private ArrayList<Integer> _count;
	private ArrayList<Integer> _overdue;
	private String _header;
	private boolean _lightTheme;

	public PinnedItems(Activity activity)
	{
		// Save parameters
		_activity = activity;
		
		// Load projects
		refresh();
	}
	
	@Override
	public int getCount() 
	{
		// The extra row is the heading at position 0; for example, 2 pinned projects give 3 rows.
		return _pinned.size() + 1;
	}

	@Override
	public Object getItem(int position) 
	{
		// Position 0 is the heading and has no project; position 3 maps to _pinned.get(2).
		if (position > 0)
			return _pinned.get(position - 1);
		
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		// The heading row reports id -1.
		if (position > 0)
			return _pinned.get(position - 1).getId();
		else return -1;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
		View v;
		
		// Inflate
		v = convertView; 
		if (v == null)
		{
			LayoutInflater inflater = _activity.getLayoutInflater();
			// The closed view ignores position, so it always shows the same header text.
			v = inflater.inflate(R.layout.navheader, null);
		}
		
		// Setup display
		((TextView)v.findViewById(R.id.appname)).setText(R.string.app_name);
		((TextView)v.findViewById(R.id.header)).setText(_header);
		
		return v;
    }
    
    @Override
    public void setHeader(String header)
    {
    	this._header = header;
    	// Notifies so the closed view is redrawn with the new header.
    	notifyDataSetChanged();
    }
    
    @Override
    public String getHeader()
    {
    	return this._header;
    }

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) 
	{
		View v;
		ImageView icon;
		TextView subject;
		TextView count;
		TextView overdue;
		ImageView edit;
		
		// Inflate
		v = convertView; 
		if (v == null)
		{
			LayoutInflater inflater = _activity.getLayoutInflater();
			v = inflater.inflate(R.layout.main_item, null);
			// Forces a minimum 48 dp height
            v.setMinimumHeight((int) DueTodayApp.scale(48));
		}
		
		// Setup display
		// Get subviews
		icon = (ImageView)v.findViewById(R.id.icon);
		subject = (TextView)v.findViewById(R.id.subject);
		count = (TextView)v.findViewById(R.id.count);
		overdue = (TextView)v.findViewById(R.id.overdue);
		edit = (ImageView)v.findViewById(R.id.edit);
		
		// Sub-item?
		if (position > 0)
		{
			// Pinned project
			final Project project = _pinned.get(position - 1);
					
            // Icon
			if (project.getStatus() == 1)
                icon.setImageResource(R.drawable.projecthold);
			else
               icon.setImageResource(R.drawable.projects);

            icon.setVisibility(View.VISIBLE);
		 
           	// The text appearance is set on every bind because a recycled view may still carry the
           	// heading's sectionHeader style.
           	if (_lightTheme)
           		subject.setTextAppearance(_activity, R.style.LightTheme_folderName);
           	else
          		subject.setTextAppearance(_activity, R.style.DefTheme_folderName);
           	
		 	subject.setText(project.getName());
		 	count.setText(_count.get(position - 1).toString());
		 	overdue.setText(_overdue.get(position - 1).toString());
		 	// Each badge is hidden when its count is zero.
		 	count.setVisibility(_count.get(position - 1) > 0 ? View.VISIBLE : View.GONE);
		 	overdue.setVisibility(_overdue.get(position - 1) > 0 ? View.VISIBLE : View.GONE);

			// Backwards compatibility on colors...
			if (DueTodayApp.getOSCode() < 11)
			{
				// Set after setTextAppearance, so this colour overrides any colour the style
				// supplies.
				subject.setTextColor(Color.BLACK);
			}
			else
			{
				// Holo
				subject.setTextColor(Color.WHITE);
			}
		 	edit.setVisibility(View.VISIBLE);

		 	// Edit
		 	edit.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view)
				{
					Intent intent;
					
					// Invoke edit details
					intent = new Intent(_activity, ProjectEdit.class);
					
					// Set project id
					intent.putExtra("id", project.getId());
					intent.putExtra("checkit", false);
					
					// Call launch activity
					_activity.startActivityForResult(intent, 3);
				}
			});
		}
		else
		{
			// Heading
			icon.setVisibility(View.GONE);
			count.setVisibility(View.GONE);
			overdue.setVisibility(View.GONE);
            subject.setText(R.string.PinnedProjects);
            subject.setTextAppearance(_activity, R.style.sectionHeader);
           	edit.setVisibility(View.GONE);
		}

        return v;
	}

	@Override
	public void refresh() 
	{
		Database database;
		
		database = new Database(_activity);
		
		// Build a where clause
		String where = String.format("(`%s`=1) and (`%s`=0) AND (`%s`=0)",
			"pinned",
			"deleted",
			"complete");
		
		// Fetch pinned projects
		_pinned = database.fetchProjects(where);
		
		// Create count arrays
		_count = new ArrayList<Integer>();
		_overdue = new ArrayList<Integer>();

		// Theme
		_lightTheme = (Preferences.getPreferences(_activity).get("AppTheme", true));

		// Get project counts
		for (Project p : _pinned)
		{
			// Runs two count queries per pinned project, both on the same open database.
			_count.add(database.getProjectCount(p.getId(), false));
			_overdue.add(database.getProjectOverdueCount(p.getId(), false));
		}

		// Done
		database.close();
	}
}
