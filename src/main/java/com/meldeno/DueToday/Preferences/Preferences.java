/*
 * Keeps one shared object over the app's default SharedPreferences and hands it out through
 * getPreferences. The type of the default passed to get picks the typed read. Every put goes into
 * a single editor, made on the first put and shared by all callers, and nothing is written until
 * commit. Pending puts are not seen by get before commit.
 */
package com.meldeno.DueToday.Preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {
	
	/**
	 * Created by the first getPreferences call; every later call returns it.
	 */
	static private Preferences prefs = null;

	SharedPreferences _prefs;
	SharedPreferences.Editor _editor;
	
	private Preferences(Context context) {
		_prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	static public Preferences getPreferences(Context context) {
		if (prefs == null) {
			// Only the first caller's context is used; contexts passed later are ignored.
			prefs = new Preferences(context);
		}
		return prefs;
	}
	
	public String get(String name, String defValue) {
		return _prefs.getString(name, defValue);
	}
	
	public boolean get(String name, boolean defValue) {
		return _prefs.getBoolean(name, defValue);		
	}

	public int get(String name, int defValue) {
		return _prefs.getInt(name, defValue);
	}
	
	// Falls back to an int read for values stored before they became longs
	public long get(String name, long defValue) {
		long l;
		try {
			l = _prefs.getLong(name, defValue);
		}
		catch (Exception e) {
			// The default is cast to int, so a default beyond int range is cut off in this path
			// only.
			l = _prefs.getInt(name, (int)defValue);
		}
		return l;
	}
	
	public float get(String name, float defValue) {
		return _prefs.getFloat(name, defValue);
	}
	
	public void put(String name, String value) {
		// Made once and kept, so puts from different callers gather in the same pending batch.
		if (_editor == null) {
			_editor = _prefs.edit();
		}
		_editor.putString(name, value);
	}
	
	public void put(String name, boolean value) {
		if (_editor == null) {
			_editor = _prefs.edit();
		}
		_editor.putBoolean(name, value);		
	}

	public void put(String name, int value) {
		if (_editor == null) {
			_editor = _prefs.edit();
		}
		_editor.putInt(name, value);		
	}
	
	public void put(String name, long value) {
		if (_editor == null) {
			_editor = _prefs.edit();
		}
		_editor.putLong(name, value);		
	}
	
	public void put(String name, float value) {
		if (_editor == null) {
			_editor = _prefs.edit();
		}
		_editor.putFloat(name, value);		
	}

	/**
	 * Writes every pending put at once and returns after the write. The editor is kept for later
	 * puts, and at least one put must come first, or there is no editor to commit.
	 */
	public void commit() {
		_editor.commit();
	}

}
