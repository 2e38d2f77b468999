/*
 * Feeds the project edit screen's list a fixed seven rows, each showing a label and the current
 * value of one field of the Project it shares with ProjectEdit. Because that object is shared,
 * ProjectEdit only changes it and notifies the adapter, and getView reads the fresh values on the
 * next bind. Parent, context and tag rows turn stored ids into names through short-lived Database
 * lookups. Each value is drawn in a set or unset theme style depending on whether the field holds
 * something.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.Preferences.Themes;

import java.text.DateFormat;

public class ProjectEditAdapter extends BaseAdapter {

    /**
     * Row positions; ProjectEdit compares clicked positions against these and getItemId returns
     * the position itself, so each value from 0 to MAXITEMS-1 must belong to exactly one row.
     */
    public static final int PARENT = 0;
    public static final int CONTEXT = 2;
    public static final int DUE = 3;
    public static final int TAGS = 4;
    public static final int PINNED = 5;
    public static final int STATUS = 1;
    public static final int NOTES = 6;
    
	private static final int MAXITEMS = 7;
    
    private Activity _context;
    private Project _project;
    private Fonts _fonts;
    
    ProjectEditAdapter(Activity context, Project project) {
        _context = context;
        _project = project;
		_fonts = new Fonts(context);
    }

    @Override
	public int getCount() {
		return MAXITEMS;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
		boolean set = false;
		Wrapper wrapper;
		Database db;
		Project project;
		String list;
		Integer key;
		String tmpStr;
		Context context;
		
		// Fonts are sized only when a row is first inflated; recycled rows keep their sizes and
		// are rebound through the Wrapper stored in their tag.
		if (convertView == null) {
			row = _context.getLayoutInflater().inflate(R.layout.listedit_layout, null);
			wrapper = new Wrapper(row);
			row.setTag(wrapper);
			_fonts.adjustSize(2, wrapper.getLabel());
			_fonts.adjustSize(3, wrapper.getValue());
		}
		else {
			wrapper = (Wrapper) convertView.getTag();
			row = convertView;
		}

		if (position == PARENT)
		{
			db = new Database(_context);
			project = db.fetchProject(_project.getParent());
			
			wrapper.getLabel().setText(R.string.NoParent);
			// When no project matches the parent id, the row shows None and keeps the unset style.
			if (project == null)
				wrapper.getValue().setText(R.string.None);
			else
			{
				wrapper.getValue().setText(project.getName());
				set = true;
			}
			
			db.close();
		}
		else if (position == CONTEXT)
		{
			db = new Database(_context);
			context = db.fetchContext(_project.getContext());
			
			wrapper.getLabel().setText(R.string.defContext);
			if (context == null)
				wrapper.getValue().setText(R.string.None);
			else
			{
				wrapper.getValue().setText(context.getName());
				set = true;
			}
			
			db.close();
		}
		else if (position == DUE)
		{
			wrapper.getLabel().setText(R.string.Due);
			if (_project.getDue() == null)
				wrapper.getValue().setText(R.string.None);
			else
			{
				list = DateFormat.getDateInstance(DateFormat.LONG).format(_project.getDue());
				wrapper.getValue().setText(_context.getString(R.string.Due) + " " + list);
				set = true;
			}
		}
		else if (position == TAGS)
		{
			wrapper.getLabel().setText(R.string.Tags);
			if (_project.getTags().size() <= 0)
			{
				wrapper.getValue().setText(R.string.None);
			}
			else
			{
				set = true;
				tmpStr = new String();
				db = new Database(_context);
				// Ids whose tag can no longer be fetched are skipped, and commas go only between
				// names found; for ids [4, 9] where only 9 resolves, the row shows that single
				// name.
				for (int i=0; i<_project.getTags().size(); i++)
				{
					key = _project.getTags().get(i);
					Tag t = db.fetchTag(key);
					if (t != null)
					{
						if (tmpStr.length() > 0)
							tmpStr += ", ";
						tmpStr += t.getName();
					}
				}
				db.close();
				// If none of the ids resolve, the row falls back to None and the unset style even
				// though the id list is non-empty.
				if (tmpStr.length() == 0) { // tag deleted?
					tmpStr = _context.getString(R.string.None);
					set = false;
				}
				wrapper.getValue().setText(tmpStr);
			}
		}
		else if (position == PINNED)
		{
			wrapper.getLabel().setText(R.string.ShowLists);
			if (_project.getPinned())
				wrapper.getValue().setText(R.string.yes);
			else
				wrapper.getValue().setText(R.string.no);
			set = _project.getPinned();
		}
		else if (position == STATUS)
		{
			wrapper.getLabel().setText(R.string.status);
			String[] sStatus = _context.getResources().getStringArray(R.array.ProjectStatus);
			// The status value indexes the ProjectStatus array directly, so it must lie within
			// that array's bounds.
			wrapper.getValue().setText(sStatus[_project.getStatus()]);
			set = true;
		}
		else if (position == NOTES)
		{
			wrapper.getLabel().setText(R.string.Notes);
			wrapper.getValue().setText(_project.getNotes());
			if (_project.getNotes().length() > 0)
				set = true;
			else
				set = false;
			
			if (!set)
				wrapper.getValue().setText(R.string.None);
		}

        // set is recomputed on every bind, so a recycled row never keeps the previous row's style.
        if (set)
        {
        	wrapper.getValue().setTextAppearance(_context, Themes.getEditSetStyle(_context));
        }
        else
        {
        	wrapper.getValue().setTextAppearance(_context, Themes.getEditUnsetStyle(_context));
        }
        wrapper.getLabel().setTextColor(Themes.getTextColor1(_context));
 
        row.setBackgroundResource(Themes.getListItemSel(_context));

		return row;
	}

	/**
	 * Caches a row's label and value views, each found on first use, so later binds of a recycled
	 * row skip findViewById.
	 */
	private class Wrapper {
		private View _base;
		private TextView _label = null;
		private TextView _value = null;

		Wrapper(View row) {
			_base = row;
		}

		public TextView getLabel() {
			if (_label == null)
				_label = (TextView) _base.findViewById(R.id.label);
			return _label;
		}

		public TextView getValue() {
			if (_value == null)
			{
				_value = (TextView) _base.findViewById(R.id.value);
			}
			return _value;
		}
	}

}
