/*
 * Exposes the task database to outside readers as a content provider that builds in-memory cursors
 * rather than handing out database queries. A query on "tasks" lists every task with its dates, a
 * priority color and a folder list, while "tasks_lists" lists those folders: contexts, offset by
 * CONTEXT_FOLDER, followed by tags. A query on "tasks" that carries a fragment starts the task
 * editor instead and returns null. An update whose last path segment is a task id marks that task
 * complete. Each call opens its own Database and closes it before returning.
 */
package com.meldeno.DueToday.Providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.meldeno.DueToday.Activities.TaskEdit;
import com.meldeno.DueToday.Adapters.TaskAdapter;
import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.R;

import java.util.ArrayList;

public class TaskList extends ContentProvider
{
	/**
	 * Both URI patterns are registered under this authority, and query throws for any other path.
	 */
	public static final String	AUTHORITY		= "com.meldeno.DueToday.tasklist";
	public static final Uri		CONTENT_URI		= Uri.parse( "content://" + AUTHORITY );

	private static final String	LOG_ID			= "DueToday.TaskList";
	private static final int	URI_TASKS		= 0;
	private static final int	URI_LISTS		= 1;
	/**
	 * Added to context ids so they share one id space with tag ids without clashing; context 7
	 * becomes folder 100007 in both cursors.
	 */
	private static final int	CONTEXT_FOLDER	= 100000;

	/**
	 * Indexed by the priority after getTasks clamps it to 0..3, so the array must keep exactly
	 * four entries.
	 */
	private static final int	PRIORITY_COLORS[]	= new int[] {	0xff5d00a4, // Negative
																0xff2392fd, // None
																0xff00ff00, // Positive
																0xffed4401, // Highest
	};

	private static final UriMatcher	URI_MATCHER;
	/**
	 * Column order here fixes the order of each row built in getTasks; the folder list goes in
	 * list_id and the 0 or 1 subtask flag goes in subtask_level.
	 */
	private static final String[]	TASK_FIELD_LIST	= new String[] {
														BaseColumns._ID, "name", "start_date_and_time",
														"due_date_and_time", "priority", "list_id",
														"subtask_parent_id", "subtask_level",
														"importance_color",
													};

	private static final String[]	LIST_FIELDS	= new String[] {	BaseColumns._ID, "name" };

	static
	{
		URI_MATCHER = new UriMatcher( UriMatcher.NO_MATCH );
		URI_MATCHER.addURI( AUTHORITY, "tasks", URI_TASKS );
		URI_MATCHER.addURI( AUTHORITY, "tasks_lists", URI_LISTS );
	}

	@Override
	// Required by API
	public int delete( Uri uri, String select, String[] args )
	{
		return (0);
	}

	@Override
	// Required by API
	public String getType( Uri uri )
	{
		return (null);
	}

	@Override
	// Required by API
	public Uri insert( Uri uri, ContentValues values )
	{
		return (null);
	}

	@Override
	// Required by API
	public boolean onCreate()
	{
		return (false);
	}

	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] args, String sort )
	{
		Cursor cursor = null;
		// Read before matching because the matcher ignores the fragment, and only the fragment
		// decides between listing tasks and opening one.
		String fragment = uri.getFragment( );

		Log.d( LOG_ID, "Query=" + uri );

		switch( URI_MATCHER.match( uri ) )
		{
			case URI_TASKS:

				if( fragment == null || fragment.length( ) == 0 )
					cursor = getTasks( );

				else
				{
					// Opens the task the fragment names; a fragment that is no task id opens a new task.
					Intent task = new Intent( getContext( ), TaskEdit.class );
					// Needed because the provider's context is not an activity, and starting an
					// activity from it requires a new task.
					task.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					task.setData( Uri.withAppendedPath( CONTENT_URI, "task/" + fragment ) );
					getContext( ).startActivity( task );
				}

				break;

			case URI_LISTS:
				cursor = getLists( );
				break;

			default:
				throw new IllegalStateException( "Unrecognized URI: " + uri );
		}

		// Null when a fragment launched the editor, so callers must handle a missing cursor.
		return (cursor);
	}

	@Override
	public int update( Uri uri, ContentValues values, String select, String[] args )
	{
		// Values and selection are ignored; the last path segment must be a numeric task id or
		// parseInt throws NumberFormatException, e.g. .../tasks/42 completes task 42.
		int task = Integer.parseInt( uri.getLastPathSegment( ) );

		return (completeTask( task ));
	}

	public static void notifyDatabaseModification( Context cxt )
	{
		// The intent carries only the action, with no task id or extras, so receivers must reload
		// everything.
		Intent intent = new Intent( "com.meldeno.DueToday.ACTION_UPDATE_TASKS" );
		cxt.sendBroadcast( intent );
	}

	private Cursor getTasks( )
	{
		MatrixCursor cr = new MatrixCursor( TASK_FIELD_LIST );
		Database db = new Database( getContext( ) );
		ArrayList<Task> tasks = TaskAdapter.retrieveAllTasks( db );
		// Taken once so every due-today task in this call gets the same timestamp.
		long today = DateTime.Today( ).decode( ).getTime( );

		for( Task t : tasks )
		{
			long due;
			String tags = "";

			// The context (offset by CONTEXT_FOLDER) and the tags form a '|' separated folder list

			if( t.getContext( ) != -1 )
				tags = Integer.toString( t.getContext( ) + CONTEXT_FOLDER );

			// Example: context 2 with tags 5 and 9 gives "100002|5|9"; with no context the first
			// tag gets no leading separator because the string is still empty.
			for( Integer li : t.getTags( ) )
			{
				if( tags.compareTo( "" ) != 0 )
					tags += "|";

				tags += li.toString( );
			}

			int priority = t.getPriority( );

			// Clamps out-of-range priorities so PRIORITY_COLORS cannot be indexed out of bounds,
			// e.g. 5 becomes 3 and -1 becomes 0.
			if( priority < 0 )
				priority = 0;

			else if( priority > 3 )
				priority = 3;

			// A due-today task uses today's date

			if( t.getToday( ) )
				due = today;

			else if( t.getDue( ) != null )
				due = t.getDue( ).getTime( );

			else
				due = 0;

			// Missing start or due dates are sent as 0; subtask_level is 1 for any task with a
			// parent, whatever its depth.
			Object[] cols = new Object[] {	t.getId( ), t.getSubject( ), t.getStart( ) != null ? t.getStart( )
					.getTime( ) : 0L, due, priority, tags, t.getParent( ), t.getParent( ) == -1 ? 0 : 1,
											PRIORITY_COLORS[priority] };

			cr.addRow( cols );
		}

		// Closing the database does not affect the returned rows, which MatrixCursor keeps in
		// memory.
		db.close( );

		return (cr);
	}

	private Cursor getLists( )
	{
		MatrixCursor cr = new MatrixCursor( LIST_FIELDS );
		Context cxt = getContext( );
		Database db = new Database( cxt );
		ArrayList<Tag> tags = db.fetchTags( );
		// Only contexts not marked deleted are listed, while every fetched tag is.
		ArrayList<Cxt> contexts = db.fetchContexts( "`deleted`=0" );

		for( Cxt c : contexts )
		{
			// Contexts come first and use the same offset ids as the task folder lists, with the
			// localized Context label added in parentheses.
			Object[] cols = new Object[] {	c.getId( ) + CONTEXT_FOLDER, c.getName( ) + " (" + cxt.getString( R.string.Context ) + ")" };

			cr.addRow( cols );
		}

		for( Tag t : tags )
		{
			Object[] cols = new Object[] {	t.getId( ), t.getName( ) + " (" + cxt.getString( R.string.Tag ) + ")" };

			cr.addRow( cols );
		}

		db.close( );

		return (cr);
	}

	// Completes the task and its subtasks as the app does, making the next instance of a
	// repeating one; returns 1 if the task was found, 0 if not
	private int completeTask( int id )
	{
		int rc = 0;
		Database db = new Database( getContext( ) );
		Task t = db.fetchTask( id );

		if( t != null )
		{
			t.setComplete( true );
			// The task is saved here only when handleRepeat returns false; otherwise no save
			// happens in this method.
			if( !t.handleRepeat( true, db ) )
				db.save( t );

			// Only tasks whose parent is this id are fetched, and each goes through the same
			// complete-then-repeat step.
			for( Task sub : db.fetchTaskByParent( id ) )
			{
				sub.setComplete( true );
				if( !sub.handleRepeat( true, db ) )
					db.save( sub );
			}
			// One is reported even when subtasks were also changed.
			rc = 1;
		}

		db.close( );

		return (rc);
	}
}
