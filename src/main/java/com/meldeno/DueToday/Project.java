/*
 * Models one project row: a parent link that forms a hierarchy, an optional due date, a default
 * context, a status, notes and tag ids. load fills it from a cursor row, with tags stored as a
 * comma-separated string that parseTag and getTagStr convert. compareTo orders incomplete before
 * complete, dated before undated, earlier due first, then by name. isOverdue checks this project's
 * due date and then walks up the parent chain through the database.
 */
package com.meldeno.DueToday;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;

public class Project implements Comparable<Project>
{
	final static public int STATUS_ACTIVE = 0;
	final static public int STATUS_HOLD = 1;
	final static public int STATUS_COMPLETE = 2;
	
	private int _id = -1;
	/**
	 * -1 means there is no parent project.
	 */
	private int _parent = -1;
	private String _name = new String();
	private Date _due = null;
	private int _defContextID = -1;
	private boolean _complete = false;
	private boolean _pinned = false;
	private int _syncid = -1;
	private boolean _dirty = true;
	private int _status = STATUS_ACTIVE;
	private String _notes = new String();
	private ArrayList<Integer> _tags = new ArrayList<Integer>();
	
	Project() { }
	
	public String getName() { return _name; }
	public void setName(String n) { _name = n; }

	public void load(Cursor c)
    {
    	_id = c.getInt(c.getColumnIndexOrThrow("id"));
    	_parent = c.getInt(c.getColumnIndexOrThrow("parent"));
    	_name = c.getString(c.getColumnIndexOrThrow("name"));
    	
    	// Due is stored as a number, where 0 means no due date.
    	double due = c.getDouble(c.getColumnIndexOrThrow("due"));
    	
    	if (due == 0)
    		_due = null;
    	else
    		_due = new DateTime(due).decode();

    	_defContextID = c.getInt(c.getColumnIndexOrThrow("context"));
    	
    	_complete = c.getInt(c.getColumnIndexOrThrow("complete")) != 0;
    	_pinned = c.getInt(c.getColumnIndexOrThrow("pinned")) != 0;
    	_syncid = c.getInt(c.getColumnIndexOrThrow("syncid"));
    	_dirty = c.getInt(c.getColumnIndexOrThrow("dirty")) != 0;
    	_status = c.getInt(c.getColumnIndexOrThrow("status"));
    	_notes = c.getString(c.getColumnIndexOrThrow("notes"));
    	
    	parseTag(c.getString(c.getColumnIndexOrThrow("tags")));
    }
	
    /**
     * Empty tokens are skipped, so "" gives no tags and "3,,7" gives [3, 7]; a non-numeric token
     * makes Integer.valueOf throw.
     */
    public void parseTag(String tags)
    {
    	String[] tokens = tags.split(",");
    	
    	_tags.clear();
    	
    	for (int i=0; i<tokens.length; i++)
    	{
    		if (tokens[i].length() > 0)
    			_tags.add(Integer.valueOf(tokens[i]));
    	}
    }
    
    /**
     * Reverses parseTag: [3, 7] becomes "3,7" and an empty list becomes "".
     */
    public String getTagStr()
    {
    	String result = "";
    	
    	for (int i=0; i<_tags.size(); i++)
    	{
    		if (result.length() > 0)
    			result += ",";
    		
    		result += _tags.get(i).toString();
    	}
    	
    	return result;
    }
    
    public int getId() { return _id; }
    
    public boolean getComplete() { return _complete; }
    public void setComplete(boolean c) { _complete = c; }
    
    public int getParent() { return _parent; }
    public void setParent(int p) { _parent = p; }
    
	public Date getDue() {
		return _due;
	}
    
	public void setDue(Date due) {
		_due = due;
		
		// Keeps only year, month and day, so the time of day is dropped to local midnight.
		if (_due != null)
			_due = new Date(_due.getYear(), _due.getMonth(), _due.getDate());
	}
	
	public void setContext(int context) { _defContextID = context; }
	public int getContext() { return _defContextID; }

	public boolean getPinned() { return _pinned; }
	public void setPinned(boolean pinned) { _pinned = pinned; }
	
	/**
	 * Returns the list itself, so changes the caller makes affect this project.
	 */
	public ArrayList<Integer> getTags()
	{
		return _tags;
	}
	
	public void setTags(ArrayList<Integer> tags)
	{
		_tags = tags;
	}
	
	public int getSyncId()
	{
		return _syncid;
	}
	
	public void setSyncId(int id)
	{
		_syncid = id;
	}
	
	/**
	 * Setting STATUS_COMPLETE also marks the project complete; other statuses leave _complete as
	 * it is, and getStatus reports STATUS_COMPLETE while it is set.
	 */
	public void setStatus(int status)
	{
		if (status == STATUS_COMPLETE)
			_complete = true;

		_status = status;
	}
	
	public int getStatus()
	{
		if (_complete)
			return STATUS_COMPLETE;
		
		return _status;
	}
	
	public void setNotes(String notes)
	{
		_notes = notes;
	}
	
	public String getNotes()
	{
		if (_notes == null)
			return new String();
		
		return _notes;
	}
	
	public boolean isDirty() { return _dirty; }
	
	/**
	 * For example, an incomplete project due tomorrow sorts before an incomplete one with no due
	 * date, and both sort before any complete project; ties fall back to name order.
	 */
	@Override
	public int compareTo(Project project) {
		
		int result = 1;
		
		if (_complete && !project._complete)
			result = 1;
		else if (!_complete && project._complete)
			result = -1;
		else if (_due == null && project._due != null)
			result = 1;
		else if (_due != null && project._due == null)
			result = -1;
		else if (_due != null && project._due != null)
		{	
			if (_due.getTime() < project._due.getTime())
				result = -1;
			else if (_due.getTime() > project._due.getTime())
				result = 1;
			else
				result = _name.compareTo(project._name);
		}
		else
			result = _name.compareTo(project._name);
		
		return result;
	}
	
	/**
	 * today is in milliseconds. A parent's own completion is not checked, only its due date, and
	 * each step up the chain costs one database fetch, so the walk relies on the parent chain
	 * ending in -1 or a missing project.
	 */
	public boolean isOverdue(Database db, long today)
	{
		// a completed project is never overdue
		if (_complete)
			return false;
		
		//check to see if project due date or hierarchy up top is less than today
		if (_due != null && _due.getTime() < today)
			return true;
		
		if (_parent != -1)
		{
			Project parent = db.fetchProject(_parent);
		
			while (parent != null)
			{
				if (parent._due != null && parent._due.getTime() < today)
					return true;
				
				if (parent._parent != -1)
					parent = db.fetchProject(parent._parent);
				else
					parent = null;
			}
		}
		
		return false;
	}
}
