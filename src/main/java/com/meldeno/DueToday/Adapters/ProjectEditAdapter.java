/*
 * Presents a project's properties as label-and-value rows for an edit screen. The constructor
 * builds _views, an ordered list of section ids, and leaves out the parent row when the sync
 * service id is 1. getItemId returns a row's section id, so callers can tell which property was
 * tapped no matter where it sits. getView fills the row according to its section, querying the
 * database on each bind for the parent, context and tag names. Each row shows either the value
 * field or the valueNotSet field, depending on whether the property has a value.
 */
package com.meldeno.DueToday.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;
import com.meldeno.DueToday.Sync;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ProjectEditAdapter extends BaseAdapter 
{
	private Activity _context;
	/**
	 * Maps position to section id in display order, so position and section id differ. For
	 * example, when PARENT is left out, position 0 is CONTEXT (2).
	 */
	private ArrayList<Integer> _views;
	private Project _project;
	private Fonts _fonts;
	private SimpleDateFormat _dateFormat;
	
	// Public section ids as to display project
	public static final int PARENT = 0;
	public static final int STATUS = 1;
	public static final int CONTEXT = 2;
	public static final int DUE = 3;
	public static final int TAGS = 4;
	public static final int PINNED = 5;
	public static final int NOTES = 6;
	private static final int MAXITEMS = 7;

	public ProjectEditAdapter(Activity context, Project project)
	{
		// Save parameters
		_context = context;
		_project = project;
		
		// Create font adjuster
		_fonts = new Fonts(context);
		
		// Create views list
		_views = new ArrayList<Integer>();
		
		// Date format
        _dateFormat = new SimpleDateFormat(Preferences.getPreferences(context).get("LongDateFormat", "MMMM d, yyyy"));

        int type = Sync.getServiceId(context);
		// Parent selection is not offered for sync service 1
		if (type != 1)
			_views.add(PARENT);   // View for selecting parent.
		_views.add(CONTEXT);
		_views.add(DUE);
		_views.add(TAGS);
		_views.add(PINNED);
		// STATUS is added after PINNED, so the display order does not follow the numeric ids.
		_views.add(STATUS);	
        _views.add(NOTES);
        
	}
	@Override
	public int getCount() 
	{
		return _views.size();
	}

	@Override
	public Object getItem(int position) 
	{
		// Returns the position itself, not the section id.
		return position;
	}

	@Override
	public long getItemId(int position) 
	{
		// Returns the section id; for example, with PARENT shown, position 5 is STATUS (1).
		return _views.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row;
		Wrapper wrapper;
		// Decides which of the two value fields is visible at the end of the method.
		boolean isSet = false;
		
		// Can we reuse row?
		row = convertView;
		wrapper = null;
		
		// Get from current
		if (convertView != null)
		{
			// Link elements
			wrapper = (Wrapper)row.getTag();
		}
		else
		{
			LayoutInflater inflater = _context.getLayoutInflater();
			row = inflater.inflate(R.layout.listedit_layout, null);
			
			// Reuse views
			wrapper = new Wrapper(row);
			row.setTag(wrapper);
			
			// Set height
	        int newheight = (int) DueTodayApp.scale(48);
		    row.setMinimumHeight(newheight);
		    
		    // Adjust sections
		    _fonts.adjustSize(2, wrapper.getLabel());
		    // Font sizes are applied only to newly inflated rows: the label uses size 2 and both
		    // value fields use size 3.
		    _fonts.adjustSize(3, wrapper.getValue());
		    _fonts.adjustSize(3, wrapper.getValueNotSet());
		}
		
		// Parent
		if (_views.get(position) == PARENT)
		{
			Database database;
			Project parentProject;
			
			database = new Database(_context);
			// When no parent project is found, the row shows None and counts as not set.
			parentProject = database.fetchProject(_project.getParent());
			
			wrapper.getLabel().setText(R.string.NoParent);
			if (parentProject == null)
			{
				wrapper.getValue().setText(R.string.None);
			}
			else
			{
				wrapper.getValue().setText(parentProject.getFullDisplayName());
				isSet = true;
			}

			database.close();
		}
		else if (_views.get(position) == CONTEXT)
		{
			Database database;
			Cxt context;
			
			database = new Database(_context);
			context = database.fetchContext(_project.getContext());
			
			wrapper.getLabel().setText(R.string.defContext);
			if (context == null)
			{
				wrapper.getValue().setText(R.string.None);
			}
			else
			{
				wrapper.getValue().setText(context.getName());
				isSet = true;
			}
			database.close();
		}
		else if (_views.get(position) == DUE)
		{
			wrapper.getLabel().setText(R.string.Due);

			if (_project.getDue() == null)
			{
				wrapper.getValue().setText(R.string.None);
			}
			else
			{
				// Get date
				String date = _dateFormat.format(_project.getDue());
		
				// Text
				wrapper.getValue().setText(_context.getString(R.string.Due) + " " + date);
				isSet = true;
			}
		}
		else if (_views.get(position) == TAGS)
		{
			wrapper.getLabel().setText(R.string.Tags);

			// Tag ids are resolved to names one by one, and ids with no matching tag are skipped.
			// For example, ids [4, 7] where only tag 4, "Work", exists give "Work"; if none
			// resolve, the row shows None and counts as not set.
			if (_project.getTags().size() > 0)
			{
				Tag tag;
				Database database;
				String values = new String();
	
	            // Get database
	            database =  new Database(_context);

	            // Enumerate tags
		        for (int i = 0; i < _project.getTags().size(); i++)
	        	{
	            	// Get tag
	            	tag = database.fetchTag(_project.getTags().get(i));
	            	if (tag != null)
					{
						// Separator?
						if (values.length() > 0)
							values += ", ";

						// Add 
						values += tag.getName();
					}
				}
		        
		        database.close();
		        
		        // Any
		        if (values.length() == 0)
		        {
		        	values = _context.getString(R.string.None);
		        	isSet = false;
		        }
		        else
		        	isSet = true;

		        // Values in context
		        wrapper.getValue().setText(values);
			}
			else
			{
				wrapper.getValue().setText(R.string.None);
			}
		}
		else if (_views.get(position) == PINNED)
		{
			wrapper.getLabel().setText(R.string.ShowLists);

			if (_project.getPinned())
				wrapper.getValue().setText(R.string.yes);
			else
				wrapper.getValue().setText(R.string.no);

			// Not pinned counts as unset, so "no" is shown in the valueNotSet field.
			isSet = _project.getPinned();
		}
		else if (_views.get(position) == STATUS)
		{
			wrapper.getLabel().setText(R.string.status);
			String[] array = _context.getResources().getStringArray(R.array.ProjectStatus);
			// The status value is used directly as an index into the ProjectStatus string array.
			wrapper.getValue().setText(array[ _project.getStatus()]);
			isSet = true;
		}
		else if (_views.get(position) == NOTES)
		{
			// Notes
			wrapper.getLabel().setText(R.string.Notes);
			wrapper.getValue().setText(_project.getNotes());
			// Empty notes count as unset and show None.
			isSet = _project.getNotes().length() > 0;
			if (!isSet)
				wrapper.getValue().setText(R.string.None);
			}
		
    	// Exactly one of the two value fields is visible.
    	wrapper.getValue().setVisibility(isSet ? View.VISIBLE : View.GONE);
    	wrapper.getValueNotSet().setVisibility(isSet ? View.GONE : View.VISIBLE);
    	
    	if (!isSet)
    		wrapper.getValueNotSet().setText(wrapper.getValue().getText().toString());
		
		return (row);
	}

    /**
     * Caches the label and value views of one row, each looked up on its first access.
     */
    private class Wrapper
    {
        private TextView _label = null;
        private TextView _value = null;
        private TextView _valueNotSet = null;
        private View _base;

        // Constructor
        Wrapper(View v)
        {
        	_base = v;
        }

        // Label
        public TextView getLabel()
        {
            if (_label == null)
            	_label = (TextView)_base.findViewById(R.id.label);
            return _label;
        }
    
        // Value
        public TextView getValue()
        {
            if (_value == null)
            	_value = (TextView)_base.findViewById(R.id.value);
            return _value;
        } 

        // Value sub-line
        public TextView getValueNotSet()
        {
            if (_valueNotSet == null)
            	_valueNotSet = (TextView)_base.findViewById(R.id.valueNotSet);
            return _valueNotSet;
        }
}
}
