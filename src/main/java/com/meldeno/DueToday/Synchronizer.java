/*
 * Base for a sync backend. The constructor loads the stored credentials. Sync calls start first
 * and, only when it returns true, doSync and then finish; when start returns false, Sync reads
 * getError instead. Subclasses fill the entity lists, the error fields and the sync id.
 */
package com.meldeno.DueToday;

import android.content.Context;

import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Note;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Preferences.Preferences;

import java.util.ArrayList;

public abstract class Synchronizer {
	protected String _userName;
	protected String _password;

	/*
	 * List of entities this synchronizer actually implements
	 */
	public ArrayList<Task> _tasks;

	public ArrayList<Project> _projects;
	public ArrayList<Cxt> _contexts;
	public ArrayList<Note> _notes;

	/**
	 * Sync calls contains on this text whenever start returns false, so it must be set before
	 * start returns false.
	 */
	protected String _error;
	protected int _errorCode;

	/*
	 * Identification code for this sync
	 * Derived classes must set the code
	 */
	protected int _syncId;

	public abstract boolean start(Context context, Database db) throws Exception;
	public abstract void doSync() throws Exception;
	public abstract void finish(Database db);

	/*
	 * Sync operation codes
	 */
	public final static int GET_CONTEXTS = 2;
	public final static int EDIT_CONTEXT = 3;
	public final static int DELETE_CONTEXT = 4;

	public final static int DELETE_PROJECT = 9;
	public final static int GET_PROJECTS = 10;
	public final static int EDIT_PROJECT = 11;

	public String getError() {
		return _error;
	}

	public int getErrorCode() {
		return _errorCode;
	}

	public int syncId() {
		return _syncId;
	}

	public Synchronizer(Context cxt) {
		Preferences prefs = Preferences.getPreferences(cxt);

		// Both default to empty. Sync starts a pass only when both are non-empty.
		_userName = prefs.get("SyncUser", "");
		_password = prefs.get("SyncPass", "");
	}
}
