/*
 * Holds one context row: id, name, sync id, dirty flag, method and data. load fills these fields
 * from a cursor positioned on that row, and compareTo sorts contexts by name.
 */
package com.meldeno.DueToday;

import android.database.Cursor;

public class Context implements Comparable<Context>
{
	public static final int NONE = 0;
	public static final int CURRENT = 1;
	public static final int SEARCH = 2;
	public static final int ADDRESS = 3;
	public static final int CONTACT = 4;
	
	private int _id;
	private String _name;
	private int _syncid;
	private boolean _dirty;
	private int _method;
	private String _data;

	/**
	 * A new context has id and sync id -1, is marked dirty, and starts with method 2, the value of
	 * SEARCH.
	 */
	Context()
	{
		_id = -1;
		_name = "";
		_syncid = -1;
		_dirty = true;
		_method = 2;
		_data = "";
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public int getId()
	{
		return _id;
	}

	public int getSyncId()
	{
		return _syncid;
	}

	public void setSyncId(int id)
	{
		_syncid = id;
	}
	
	public String getData()
	{
		return _data;
	}

	public void setData(String data)
	{
		_data = data;
	}

	public int getMethod()
	{
		return _method;
	}

	public void setMethod(int method)
	{
		_method = method;
	}

	/**
	 * The cursor must be on a row; a missing column makes getColumnIndexOrThrow throw
	 * IllegalArgumentException.
	 */
	public void load(Cursor c)
	{
		_id = c.getInt(c.getColumnIndexOrThrow("id"));
		_name = c.getString(c.getColumnIndexOrThrow("name"));
		_dirty = c.getInt(c.getColumnIndexOrThrow("dirty")) != 0;
		_syncid = c.getInt(c.getColumnIndexOrThrow("syncid"));
		_data = c.getString(c.getColumnIndexOrThrow("data"));
		_method = c.getInt(c.getColumnIndexOrThrow("method"));
	}

	public boolean isDirty()
	{
		return _dirty;
	}
	
	/**
	 * Uses case-sensitive String ordering, so "Work" sorts before "home".
	 */
	@Override
	public int compareTo(Context cxt)
	{
		return _name.compareTo(cxt._name);
	}
}
