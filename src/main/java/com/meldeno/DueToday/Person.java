/*
 * Holds one team member: name, email, whether tasks are sent to them and in which format, plus a
 * sync id and dirty flag. load fills the fields from a cursor row, and save builds the values to
 * write back.
 */
package com.meldeno.DueToday;

import android.content.ContentValues;
import android.database.Cursor;

public class Person {
	
	/**
	 * The two values stored in _format: send in this app's own format or as plain email.
	 */
	final static public int SEND_DUETODAY = 0;
	final static public int SEND_EMAIL = 1;
	
	/**
	 * Stays -1 until loaded from a row; PersonEdit treats -1 as a new person.
	 */
	int _id = -1;
	private String _name = "";
	private String _email = "";
	private boolean _send = false;
	private int _format = SEND_EMAIL;
	private int _syncid = -1;
	private boolean _dirty = true;
	
    public void load(Cursor c)
    {
    	_id = c.getInt(c.getColumnIndex("id"));
    	_name = c.getString(c.getColumnIndex("name"));
    	_email = c.getString(c.getColumnIndex("email"));
    	// Integer columns are read as booleans, nonzero meaning true.
    	_send = c.getInt(c.getColumnIndex("send")) != 0;
    	_format = c.getInt(c.getColumnIndex("format"));
    	_syncid = c.getInt(c.getColumnIndex("syncid"));
    	_dirty = c.getInt(c.getColumnIndex("dirty")) != 0;
    }
	
    /**
     * id and dirty are not included, so the caller decides which row is written and how dirty is
     * set.
     */
    public ContentValues save()
	{
		ContentValues args = new ContentValues();
		
		args.put("name", _name);
		args.put("email", _email);
		args.put("send", _send ? 1 : 0);
		args.put("format", _format);
		args.put("syncid", _syncid);
		
		return args;
	}
	
	public int getId() { return _id; }

	public String getName() {
		return _name;
	}
	
	public void setName(String name) {
		this._name = name;
	}

	public String getEMail() {
		return _email;
	}

	public void setEMail(String email) {
		this._email = email;
	}

	public boolean getSend() {
		return _send;
	}

	public void setSend(boolean send) {
		this._send = send;
	}

	public int getFormat() {
		return _format;
	}

	public void setFormat(int format) {
		this._format = format;
	}
	
	public int getSyncId() { return _syncid; }
	
	public void setSyncId(int id) { _syncid = id; }
	
	public boolean isDirty() { return _dirty; }
}
