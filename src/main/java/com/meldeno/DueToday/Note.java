/*
 * Holds one note's fields with plain getters and setters, fills itself from a database Cursor
 * whose columns follow a fixed order, and compares notes by title and text. Ids default to -1 and
 * the added date to the creation time until set or loaded.
 */
package com.meldeno.DueToday;

import android.database.Cursor;

import java.util.Date;

public class Note
{
	private int _id = -1;
	private String _title = new String();
	private int _folder = -1;
	private Date _added = new Date();
	private boolean _private = false;
	private String _text = new String();
	private int _syncid = -1;
  private boolean _dirty = false;
  private boolean _deleted = false;

	public int getId()
	{
		return _id;
	}

	public void setId(int id)
	{
		_id = id;
	}

	public String getTitle()
	{
		return _title;
	}

	public void setTitle(String title)
	{
		_title = title;
	}

	public int getFolder()
	{
		return _folder;
	}

	public void setFolder(int folder)
	{
		_folder = folder;
	}

	public Date getAdded()
	{
		return _added;
	}

	public void setAdded(Date date)
	{
		_added = date;
	}

	public boolean getPrivate()
	{
		return _private;
	}

	public void setPrivate(boolean p)
	{
		_private = p;
	}

	public String getText()
	{
		return _text;
	}

	public void setText(String text)
	{
		_text = text;
	}

	public int getSyncId()
	{
		return _syncid;
	}

	public void setSyncId(int id)
	{
		_syncid = id;
	}

  public boolean isDirty()
  {
    return _dirty;
  }

  public void setDirty(boolean dirty)
  {
    _dirty = dirty;
  }

  public boolean getDeleted()
  {
    return _deleted;
  }

  public void setDeleted(boolean deleted)
  {
    _deleted = deleted;
  }

	// Columns: id, title, added, folder, private, text, syncid, dirty, deleted
	public void load(Cursor c)
	{
		// Columns are read by index, so the query must select them in the order listed above.
		_id = c.getInt(0);
		_title = c.getString(1);
		long date = c.getLong(2);
		// A stored 0 means no date, leaving _added null rather than the epoch.
		if (date == 0.0)
			_added = null;
		else
			_added = new Date(date);
		_folder = c.getInt(3);
		// Only the value 1 counts as true for the flag columns.
		_private = c.getInt(4) == 1;
		_text = c.getString(5);
		_syncid = c.getInt(6);
	  _dirty = c.getInt(7) == 1 ? true : false;
	  _deleted =  c.getInt(8) == 1 ? true : false;
	}

  public boolean equals(Note note)
  {
    // Only title and text are compared; id, folder, dates and flags are ignored.
    if (_title.compareTo(note._title) == 0 && _text.compareTo(note._text) == 0)
        return true;
    return false;
  }
}
