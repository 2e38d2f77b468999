/*
 * Feeds home-screen widget lists through a content provider whose query turns a widget's saved
 * settings into an in-memory cursor of display-ready rows. A caller passes "Widget_<id>" as the
 * selection. The id selects per-widget preferences for view, filter, due dates, projects and
 * style, and Widget.getTasks supplies the tasks. Each row carries drawable resource ids (0 for
 * none), formatted text and a URI string for opening the task, in the order of PROJECTION and the
 * TASK_*_INDEX constants. Any other selection yields a null cursor, and insert, update and delete
 * change nothing.
 */
package com.meldeno.DueToday.Providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;
import com.meldeno.DueToday.Widget;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class TaskProvider extends ContentProvider
{
	public static final Uri			CONTENT_URI				= Uri.parse( "content://com.meldeno.DueToday.taskprovider" );
	public static final String		TASK_ID					= BaseColumns._ID;
	public static final String		TASK_SUBJECT			= "subject";
	public static final String		TASK_COMPLETE			= "complete";
	public static final String		TASK_PRIORITY			= "priority";
	public static final String		TASK_ACTIVITY			= "Activity";
	public static final String		TASK_SPACER				= "Spacer";
	public static final String		TASK_STAR				= "Star";
	public static final String		TASK_OVERDUE			= "Overdue";
	public static final String		TASK_DUE				= "due";
	public static final String		TASK_PROJECT			= "project";
	public static final String		TASK_NOTES				= "notes";
	public static final String		TASK_TIMER				= "Timer";

	/**
	 * Each index must match the position of its column in PROJECTION and in the fields array in
	 * query; priority is 3 and activity 4, not the order these lines are written in.
	 */
	public static final int			TASK_ID_INDEX			= 0;
	public static final int			TASK_SUBJECT_INDEX		= 1;
	public static final int			TASK_COMPLETE_INDEX		= 2;
	public static final int			TASK_ACTIVITY_INDEX		= 4;
	public static final int			TASK_PRIORITY_INDEX		= 3;
	public static final int			TASK_SPACER_INDEX		= 5;
	public static final int			TASK_STAR_INDEX			= 6;
	public static final int			TASK_DUE_INDEX			= 7;
	public static final int			TASK_PROJECT_INDEX		= 8;
	public static final int			TASK_NOTES_INDEX		= 9;
	public static final int			TASK_OVERDUE_INDEX		= 10;
	public static final int			TASK_TIMER_INDEX		= 11;

	/**
	 * Prefix the selection must start with for query to return any rows.
	 */
	public static final String		QUERY_WIDGET			= "Widget_";
	public static final String[]	PROJECTION				= new String[] {	TASK_ID, TASK_SUBJECT,
																				TASK_COMPLETE, TASK_PRIORITY,
																				TASK_ACTIVITY, TASK_SPACER,
																				TASK_STAR, TASK_DUE,
																				TASK_PROJECT, TASK_NOTES,
																				TASK_OVERDUE, TASK_TIMER, };

	@Override
	public int delete( Uri uri, String where, String[] args )
	{
		return (0);
	}

	@Override
	public String getType( Uri uri )
	{
		return (null);
	}

	@Override
	public Uri insert( Uri uri, ContentValues values )
	{
		return (null);
	}

	@Override
	public boolean onCreate( )
	{
		// Reports a successful load; no setup is needed here because each query opens its own
		// Database.
		return (true);
	}

	@Override
	public Cursor query( Uri query, String[] projection, String where, String[] args, String sort )
	{
		MatrixCursor cr = null;
		Context cxt = getContext( );
		Database db = new Database( cxt );
		ArrayList<Task> tasks = null;
		boolean showDue = false;
		boolean showProjects = false;
		boolean hidePriority = false;
		boolean oldStyle = false;
		// Day and short month in the default locale, e.g. a task due 5 March shows as "5 Mar " in
		// English.
		SimpleDateFormat dueFormat = new SimpleDateFormat( "d MMM " );
		long today = DateTime.Today( ).decode( ).getTime( );
		Preferences prefs = Preferences.getPreferences( cxt );
		// Chooses whether the Activity column opens the task summary or the editor; on by default.
		boolean openSummary = prefs.get( "TaskSummary", true );

		if( where != null && where.startsWith( QUERY_WIDGET ) )
		{
			// The format of where is Widget_<widgetId>

			int pos = where.indexOf( '_' );
			// Everything after the first underscore, e.g. "Widget_12" gives "12", which serves as
			// a preference key suffix and is later parsed as an int, so a non-numeric id throws
			// NumberFormatException.
			String widget = where.substring( pos + 1, where.length( ) );
			// Defaults when a widget has no saved settings: view 2, empty filter, due dates shown,
			// projects hidden and the newer style.
			int view = prefs.get( "WidgetView" + widget, 2 );
			String filter = prefs.get( "WidgetFilter" + widget, "" );

			showDue = prefs.get( "WidgetDue" + widget, true );
			showProjects = prefs.get( "WidgetShowProjects" + widget, false );
			// Unlike the other settings, this preference is global rather than per widget.
			hidePriority = prefs.get( "hidePriority", false );
			oldStyle = prefs.get( "WidgetOldStyle" + widget, false );
			tasks = Widget.getTasks( db, view, filter, Integer.parseInt( widget ) );
		}

		// Null for any query not addressed to a widget, which leaves cr null as well.
		if( tasks != null )
		{
			Task task;
			Project project;
			// Same columns in the same order as PROJECTION; the two must be kept in step.
			String[] fields = new String[] {	TASK_ID, TASK_SUBJECT, TASK_COMPLETE, TASK_PRIORITY,
												TASK_ACTIVITY, TASK_SPACER, TASK_STAR, TASK_DUE, TASK_PROJECT,
												TASK_NOTES, TASK_OVERDUE, TASK_TIMER, };
			int imageDrawable;

			cr = new MatrixCursor( fields );

			int size = tasks.size( );

			for( int x = 0; x < size; x++ )
			{
				task = tasks.get( x );
				// One project lookup per task; a null result leaves the project column empty.
				project = db.fetchProject( task.getProject( ) );

				if( hidePriority == false )
				{
					// Priority 3 maps to the top icon, 2 to high, 0 to low, and any other value,
					// such as 1 or a negative number, to normal.
					switch( task.getPriority( ) )
					{
						case 3:
							imageDrawable = R.drawable.launcher_pro_top;
							break;

						case 0:
							imageDrawable = R.drawable.launcher_pro_low;
							break;

						case 2:
							imageDrawable = R.drawable.launcher_pro_high;
							break;

						default:
							imageDrawable = R.drawable.launcher_pro_normal;
							break;
					}
				}

				else
					imageDrawable = 0;

				// Image columns hold drawable ids or 0; a starred overdue subtask with no notes
				// gets star, overdue and spacer ids and 0 for notes and timer. On Honeycomb or
				// later, unless the widget uses the old style, the project's full display name
				// replaces its plain name.
				Object[] cols = new Object[] {	// ID
						task.getId( ),
						// Task subject
						task.getSubject( ),
						// Complete
						task.getComplete( ),
						// Priority
						imageDrawable,
						// Activity open
						( openSummary ? "content://com.meldeno.DueToday/task/" : "content://com.meldeno.DueToday/editTask/" )
								+ Integer.toString( task.getId( ) ),
						// Spacer
						task.getParent( ) == -1 ? 0 : R.drawable.spacer,
						// Star
						task.getStar( ) ? R.drawable.star : 0,
						// DueDate
						showDue ? ( task.getDue( ) != null ? dueFormat.format( task.getDue( ) ) : "" ) : "",
						// Project
						showProjects ? ( project != null ? ( DueTodayApp.getOSCode( ) >= android.os.Build.VERSION_CODES.HONEYCOMB && !oldStyle ? project
								.getFullDisplayName( ) : project.getName( ) ) : "" ) : "",
						// Notes
						task.getNotes( ).length( ) > 0 ? R.drawable.notes : 0,
						// Overdue
						task.isOverdue( db, today ) ? R.drawable.overdue : 0,
						// Timer
						task.getTimerOn( ) != null ? R.drawable.timeron_list : 0, };

				cr.addRow( cols );
			}
		}

		// The rows outlive this close because MatrixCursor holds them in memory.
		db.close( );

		if( cr != null )
		{
			// Positions the cursor on its first row before returning; an empty list leaves it with
			// no row to read.
			cr.moveToFirst( );
			// Lets observers of CONTENT_URI requery after a change to that URI is announced.
			cr.setNotificationUri( getContext( ).getContentResolver( ), CONTENT_URI );
		}

		return (cr);
	}

	@Override
	public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
	{
		return (0);
	}
}
