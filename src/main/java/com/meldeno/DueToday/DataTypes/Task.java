/*
 * Models one to-do item stored as a row of the "tasks" table: load reads a cursor in a fixed
 * column order, save turns the fields into ContentValues, and onDBUpgrade adds newer columns to
 * older tables. Sorting goes through compareTo, which groups children under their parents and
 * otherwise applies up to three keys taken from static settings (SortFirst to SortThird, the
 * reverse flags, SortDB, SortList, today and SortOrder) that callers must set before sorting.
 * Repeating tasks run through handleRepeat, which decides whether a next occurrence is due, turns
 * the repeat method into a day offset, saves a shifted copy plus its repeating children, and marks
 * the original repeated. Start and due dates are kept either to the minute or at local midnight,
 * depending on their time flags, and tags and people are held as comma-separated id strings.
 */
package com.meldeno.DueToday.DataTypes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.R;
import com.meldeno.DueToday.Sync;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

//
// Task Class
// Stores the data associated with one task and how it is handled. 
//
public class Task extends DataStorage implements Comparable<Task>
	{	
	/**
	 * Value bundle passed through setRepeat and getRepeat; getRepeat masks the LEGACY bit off the
	 * method, and setRepeat clears the repeated flag when repeat, method, interval or completion
	 * change.
	 */
	public static class Repeat
	{
		public boolean repeat				= false;
		/**
		 * When true, the next occurrence counts from the completion date rather than the start or
		 * due date, and the task repeats only when it is marked complete.
		 */
		public boolean completion			= false;
		/**
		 * Multiplier for the method: days for DAILY, weeks for WEEKLY, months or years for MONTHLY
		 * and YEARLY; for ONTHE it picks the week within the month (0 first, 1 second), or
		 * INTERVAL_LAST for the last.
		 */
		public int interval 				= 0;
		public int method					= DAILY;
		/**
		 * Children with this set are recreated under the parent's new copy by createSubtasks.
		 */
		public boolean repeatWithParent		= true;
		/**
		 * Either one Calendar weekday (1 Sunday to 7 Saturday) or a mask of the DAYS bits;
		 * daySelected tells the two apart.
		 */
		public int dow						= 0;
	};
	
	/**
	 * One saved manual position, a task id and its order value, looked up by loadSort for
	 * drag-and-drop sorting.
	 */
	public static class Sort
	{
		public int id;
		public int order;
	}
	
	/**
	 * Repeat methods kept in the method column; DAILY to YEARLY go through repeatBasic, EVERY
	 * through repeatEvery, ONTHE through repeatOnThe.
	 */
	public static final int    DAILY 		= 0;
	public static final int    WEEKLY		= 1;
	public static final int    MONTHLY		= 2;
	public static final int    YEARLY		= 3;
	public static final int    EVERY		= 4;
	public static final int	   ONTHE		= 5;
	
	/**
	 * Weekday bits for multi-day masks; starting at bit 8, any nonzero mask is at least 256 and
	 * can't be read as a single weekday 1..7.
	 */
	public static final int	   SUNDAY		= 0x00000100;
	public static final int	   MONDAY		= 0x00000200;
	public static final int	   TUESDAY		= 0x00000400;
	public static final int	   WEDNESDAY	= 0x00000800;
	public static final int	   THURSDAY		= 0x00001000;
	public static final int	   FRIDAY		= 0x00002000;
	public static final int	   SATURDAY		= 0x00004000;
	/**
	 * Indexed by Calendar.DAY_OF_WEEK, so DAYS[Calendar.MONDAY] is MONDAY; slot 0 holds 0.
	 */
	public static final int[] DAYS          = { 0, 0x00000100, 0x00000200,0x00000400,0x00000800, 0x00001000,0x00002000,0x00004000};
	/**
	 * Interval value that makes ONTHE pick the last given weekday of the month.
	 */
	public static final int    INTERVAL_LAST = 9999;
	
	/**
	 * Higher numbers sort first in sortByPriority and add directly to getImportance.
	 */
	public static final int PRIORITY_LOW     = 0;
	public static final int PRIORITY_NORMAL  = 1;
	public static final int PRIORITY_HIGH    = 2;
	public static final int PRIORITY_TOP     = 3;
	
	/**
	 * Status values index the R.array.Statuses labels in sortByStatus; setDue moves HOLD,
	 * POSTPONED and SOMEDAY back to NONE once a due date is given.
	 */
	public static final int STATUS_NONE 		= 0;
	public static final int STATUS_NEXT 		= 1;
	public static final int STATUS_ACTIVE		= 2;
	public static final int STATUS_PLANNING		= 3;
	public static final int STATUS_DELEGATED	= 4;
	public static final int STATUS_WAITING		= 5;
	public static final int STATUS_HOLD			= 6;
	public static final int STATUS_POSTPONED	= 7;
	public static final int STATUS_SOMEDAY		= 8;
	public static final int STATUS_CANCELED		= 9;
	public static final int STATUS_REFERENCE	= 10;
	
	/**
	 * Sort keys for SortFirst, SortSecond and SortThird; BYRANGE and BYDRAGDROP are honoured only
	 * as the first key, and BYDRAGDROP then ends the comparison.
	 */
	public static final int    BYPRIORITY = 0;
	public static final int	   BYDUE      = 1;
	public static final int	   BYSUBJECT  = 2;
	public static final int	   BYSTATUS   = 3;
	public static final int	   BYSTART    = 4;
	public static final int	   BYPROJECT  = 5;
	public static final int	   BYCONTEXT  = 6;
	public static final int	   BYSTAR	  = 7;
	public static final int	   BYCOMPLETE = 8;
	public static final int    BYIMPORTANCE = 9;
	public static final int    BYRANGE = 10;
	public static final int    BYDRAGDROP = 1000;
	
	/**
	 * Static sort configuration shared by every Task and read on each comparison, so changing it
	 * during a sort changes the order used for the remaining comparisons.
	 */
	public static int SortFirst			= BYPRIORITY;
	public static boolean SortFirstReverse = false;
	public static int SortSecond		= BYPRIORITY;
	public static boolean SortSecondReverse = false;
	public static int SortThird		= BYPRIORITY;
	public static boolean SortThirdReverse = false;
	public static boolean SortFloatTop = false;
	/**
	 * Manual positions for BYDRAGDROP; loadSort iterates it directly, so it must be non-null
	 * whenever that key is selected.
	 */
	public static ArrayList<Sort> SortOrder = null;
	
	public static final String TABLE       = "tasks";
	/**
	 * Column definitions for a fresh table; older databases gain the later columns through
	 * onDBUpgrade. The delegated column has no entry in _FIELDS, and onDBUpgrade reads it to fill
	 * person.
	 */
	public static final String TABLEDEF    = "`id` integer primary key autoincrement, `syncid` integer, `dirty` integer, `modified` double, `deleted` integer, `created` double default 0.0," +
																 "`subject` text not null, " +
											   					 "`project` integer, " +
											   					 "`context` integer, " +
											   					 "`today` integer, " +
											   					 "`start` double, " +
											   					 "`due` double, " +
											   					 "`complete` integer, " +
											   					 "`tags` string, " +
											   					 "`reminder` double, " +
											   					 "`logged` integer, " +
											   					 "`repeat` integer, " +
											   					 "`repeated` integer, " +
											   					 "`method` integer, " +
															     "`interval` integer, " +
															     "`completion` integer, " +
															     "`repeatparent` integer, " +
															     "`priority` integer not null default " + Integer.toString(Task.PRIORITY_NORMAL) + ", " +
															     "`notes` text not null, " +
															     "`calid` integer not null default -1," + 
															     "`star` integer not null default 0," +
															     "`viewed` integer not null default 0," +
															     "`parent` integer not null default -1," +
															     "`completedon` integer not null default 0," +
															     "`status` integer not null default " + Integer.toString(Task.STATUS_NONE) + "," +
															     "`delegated` integer not null default -1," +
															     "`person` string not null," +
															     "`assignedby` string default \"\"," +
															     "`starttime` integer not null default 0," +
															     "`duetime` integer not null default 0," +
															     "`repeatDOW` integer not null default 0," +
															     "`new` integer not null default 0," +
															     "`nagging` integer not null default 0," +
															     "`length` integer not null default 0," +
															     "`timer` integer not null default 0," +
															     "`timeron` double not null default 0.0";
	/**
	 * Sign bit of method: onDBUpgrade sets it on pending repeats, and shouldRepeat then repeats
	 * the task locally even when the server repeats; the repeat arithmetic masks it off with
	 * Integer.MAX_VALUE.
	 */
	private static final int LEGACY         = 0x80000000;
	/**
	 * Task columns in cursor order: load reads each one at its position here plus 6, so inserting
	 * or reordering entries shifts every index used in load.
	 */
	private static final String[] _FIELDS   = { "subject", "project", "context", "today", "start", "due", "complete", "tags", "reminder",
												 "logged", "repeat", "repeated", "method", "interval", "completion", "repeatparent", "priority", "notes",
												 "calid", "star", "viewed", "parent", "completedon", "status", "person", "assignedby",
												 "duetime", "repeatDOW", "starttime", "nagging", "length", "timer", "timeron" };
	/**
	 * Sized here and filled by the static block below; static initialisers run in textual order,
	 * so the array exists when the block copies into it.
	 */
	public static String[] FIELDS           = new String[COMMONFIELDS.length+_FIELDS.length];	
	
	// FIELDS holds the common fields followed by the task fields
	static
		{
		System.arraycopy( COMMONFIELDS, 0, FIELDS, 0, COMMONFIELDS.length );
		System.arraycopy( _FIELDS, 0, FIELDS, COMMONFIELDS.length, _FIELDS.length );
		}
	
	/**
	 * Keys are taken by position in _FIELDS, so each index must match that array; KEY_REPEATPARENT
	 * is position 15 and KEY_PARENT position 21.
	 */
	public static final String  KEY_SUBJECT     = _FIELDS[0];
	public static final String  KEY_PROJECT     = _FIELDS[1];
	public static final String  KEY_CONTEXT     = _FIELDS[2];
	public static final String  KEY_TODAY       = _FIELDS[3];
	public static final String  KEY_START       = _FIELDS[4];
	public static final String  KEY_END         = _FIELDS[5];
	public static final String  KEY_COMPLETE    = _FIELDS[6];
	public static final String  KEY_TAGS        = _FIELDS[7];
	public static final String  KEY_REMINDER    = _FIELDS[8];
	public static final String  KEY_LOGGED      = _FIELDS[9];
	public static final String  KEY_REPEAT      = _FIELDS[10];
	public static final String  KEY_REPEATED    = _FIELDS[11];
	public static final String  KEY_METHOD      = _FIELDS[12];
	public static final String  KEY_INTERVAL    = _FIELDS[13];
	public static final String  KEY_COMPLETION  = _FIELDS[14];
	public static final String  KEY_PARENT      = _FIELDS[21];
	public static final String  KEY_PRIORITY    = _FIELDS[16];
	public static final String  KEY_NOTES       = _FIELDS[17];
	public static final String  KEY_CALID       = _FIELDS[18];
	public static final String  KEY_STAR        = _FIELDS[19];
	public static final String  KEY_VIEWED      = _FIELDS[20];
	public static final String  KEY_REPEATPARENT= _FIELDS[15];
	public static final String  KEY_COMPLETEDON = _FIELDS[22];
	public static final String  KEY_STATUS      = _FIELDS[23];
	public static final String  KEY_PEOPLE      = _FIELDS[24];
	public static final String  KEY_ASSIGNED    = _FIELDS[25];
	public static final String  KEY_DUETIME     = _FIELDS[26];
	public static final String  KEY_REPEATDOW   = _FIELDS[27];
	public static final String  KEY_STARTTIME   = _FIELDS[28];
	/**
	 * new is not in _FIELDS, so save writes it but load never reads it.
	 */
	public static final String  KEY_NEW         = "new";
	public static final String  KEY_NAGGING     = _FIELDS[29];
	public static final String  KEY_LENGTH      = _FIELDS[30];
	public static final String  KEY_TIMER       = _FIELDS[31];
	public static final String  KEY_TIMERON     = _FIELDS[32];
	
	/**
	 * Value supplied by callers and used only by the BYRANGE sort; it is never stored in the
	 * database.
	 */
	private float    _range;

	private String   _subject;
	private int      _projectID;
	private int      _contextID;
	private Date     _start;
	private boolean  _startTime;
	private Date     _due;
	private boolean  _dueTime;
	private boolean  _complete;
	private String   _notes;
	private boolean  _today;
	private Date     _reminder;
	private boolean  _logged;
	private int      _priority;
	/**
	 * Parsed tag ids, rebuilt lazily from _tagString; null means not yet parsed, which setTags
	 * forces so that the next getTags parses again.
	 */
	private ArrayList<Integer> _tags;
	/**
	 * Comma-separated tag ids as stored in the tags column; save writes this string, not _tags.
	 */
	private String   _tagString;
	private int      _calid;
	private boolean  _star;
	private boolean  _viewed;
	private int      _parent;
	/**
	 * Cached parent Task, filled by find from SortList or by isOverdue from the database; copy
	 * shares the same reference.
	 */
	private Task     _parentTask;
	private boolean  _repeat;
	private boolean  _repeated;
	private int      _interval;
	private int      _method;
	private boolean  _completion;
	private int      _repeatDoW;
	private boolean  _repeatWithParent;
	/**
	 * Completion date as an int DateTime value; 0 means none.
	 */
	private int      _completedon;
	private int      _status;
	/**
	 * Person ids, written to the person column as a comma list by getPersonStr.
	 */
	private ArrayList<Integer> _person;
	private String   _assignedby;
	private boolean  _nagging;
	private int      _length;
	private int      _timer;
	private Date 	 _timeron;
	
	/**
	 * Cached drag-and-drop position: SORTNOTLOADED until sortByOrder first looks it up, then the
	 * order from SortOrder or SORTNOTSET.
	 */
	private int      _sortOrder;
	
	/**
	 * Reference time in epoch milliseconds that sortByDate and getImportance measure due dates
	 * against; set it before sorting.
	 */
	public static long today;
	/**
	 * Database the comparators use to fetch projects, contexts, parent tasks and the status
	 * labels; set it before sorting by those keys or by due date.
	 */
	public static Database SortDB;
	/**
	 * List being sorted; find scans it to link parents, so it must hold the tasks handed to
	 * compareTo.
	 */
	public static ArrayList<Task> SortList;

	// create a task from a database cursor
	public Task( Cursor c )
		{
		// The collator is a shared static used for subject, project and context comparisons,
		// created with the default locale by whichever constructor runs first.
		if( collator == null )
			collator=Collator.getInstance(Locale.getDefault());
		_tagString          = null;
		_tags               = null;
		_person             = new ArrayList<Integer>();
		_parentTask         = null;
		// The person list is prepared before load because parsePerson clears it and adds to it;
		// _tags stays null until getTags parses _tagString.
		load( c );
		// Reset after load so the drag-and-drop position is looked up afresh.
		_sortOrder = SORTNOTLOADED;
		}
	
	// create an empty task
	public Task()
		{
		if( collator == null )
			collator=Collator.getInstance(Locale.getDefault());
		_subject         = new String();
		// -1 marks no project, context or parent; a new task is a non-repeating daily task with
		// interval 1.
		_projectID       = -1;
		_contextID       = -1;
		_start           = null;
		_startTime       = false;
		_due             = null;
		_dueTime		 = false;
		_complete        = false;
		_notes           = new String();
		_today           = false;
		_reminder        = null;
		_logged          = false;
		_priority        = PRIORITY_NORMAL;
		_tags            = null;
		_tagString       = null;
		_calid           = 0;
		_star            = false;
		_viewed          = false;
		_parent          = -1;
		_parentTask      = null;
		_repeat          = false;
		_repeated        = false;
		_interval        = 1;
		_method          = Task.DAILY;
		_completion      = false;
		_repeatDoW       = 0;
		_repeatWithParent= true;
		_completedon     = 0;
		_status          = 0;
		_person          = new ArrayList<Integer>();
		_assignedby      = "";
		_nagging         = false;
		_length          = 0;
		_timer           = 0;
		_timeron         = null;
		_sortOrder       = SORTNOTLOADED;
		}
	
	// create a task from another task (copy constructor)
	public Task( Task that )
		{
		if( collator == null )
			collator=Collator.getInstance(Locale.getDefault());
		// copy clears logged, repeated and viewed; completion is then cleared here, so every copy
		// starts as an open task, which handleRepeat relies on for the next occurrence.
		copy( that );
		_complete    = false;
		_completedon = 0;
		}
	
	// Copy contents to task	
	@Override
	public void copy( DataStorage s )
		{
		// Only a Task may be passed; the cast throws ClassCastException for any other storage
		// type.
		Task that = (Task)s;
		// Dates, strings and the person list are duplicated, so later edits to one task don't
		// reach the other; _parentTask is shared.
		_subject  = new String( that._subject );
		_projectID  = that._projectID;
		_contextID  = that._contextID;
		if(that._start != null)
			_start      = new Date( that._start.getTime() );
		else
			_start = null;
		_startTime = that._startTime;
		if(that._due != null)
			_due        = new Date( that._due.getTime() );
		else
			_due = null;
		_dueTime = that._dueTime;
		_complete   = that._complete;
		_completedon= that._completedon;
		_notes      = new String( that._notes );
		_today      = that._today;
		if(that._reminder != null)
			_reminder   = new Date( that._reminder.getTime() );
		else
			_reminder = null;
		// Logged, repeated and viewed start cleared, and the sort position is reset rather than
		// copied.
		_logged   = false;
		_tagString = that._tagString;
		// parseTag rebuilds a separate _tags list from the copied string.
		parseTag( _tagString );
		_repeat    = that._repeat;
		_repeated  = false;
		_interval  = that._interval;
		// The LEGACY bit is dropped, so shouldRepeat never treats a copy as a pending legacy
		// repeat.
		_method    = that._method & Integer.MAX_VALUE;
		_completion = that._completion;
		_repeatDoW  = that._repeatDoW;
		_repeatWithParent = that._repeatWithParent;
		_priority  = that._priority;
		_star      = that._star;
		_viewed    = false;
		_parent    = that._parent;
		_parentTask=that._parentTask;
		_status    = that._status;
		_person    = new ArrayList<Integer>();
		for(Integer i:that._person)
			_person.add(i);
		_assignedby = that._assignedby;
		_nagging   = that._nagging;
		_length    = that._length;
		_timer     = that._timer;
		if(that._timeron != null)
			_timeron   = new Date(that._timeron.getTime());
		else
			_timeron = null;
		_sortOrder = SORTNOTLOADED;
		}
	
	// Load Task from database
	@Override
	public void load( Cursor c )
		{
		super.load( c );
		// Task columns are read from index 6 on, in _FIELDS order: subject at 6 through timeron at
		// 38.
		_subject  = c.getString(6);
		_projectID  = c.getInt(7);
		_contextID  = c.getInt(8);
		_today    = getBoolean( c, 9 );
		_start    = getDate( c, 10 );
		_due      = getDate( c, 11 );
		_complete   = getBoolean( c, 12 );
		_tagString = c.getString(13);
		_reminder = getDate( c, 14 );
		_logged   = getBoolean( c, 15 );
		_repeat    = getBoolean( c, 16 );
		_repeated  = getBoolean( c, 17 );
		_method    = c.getInt(18);
		_interval  = c.getInt(19);
		_completion = getBoolean( c, 20 );
		_repeatWithParent = getBoolean( c, 21 );
		_priority  = c.getInt(22);
		_notes     = c.getString(23);
		_calid     = c.getInt(24);
		_star      = getBoolean( c, 25 );
		_viewed    = getBoolean( c, 26 );
		_parent    = c.getInt(27);
		_completedon=c.getInt(28);
		_status    = c.getInt(29);
		// The person column must hold a string, possibly empty, because parsePerson reads its
		// length.
		parsePerson(c.getString(30));
		_assignedby= c.getString(31);
		_dueTime   = getBoolean( c, 32 );
		_repeatDoW = c.getInt(33);
		_startTime = getBoolean( c, 34 );
		_nagging   = getBoolean( c, 35 );
		_length     = c.getInt(36);
		_timer      = c.getInt(37);
		_timeron    = getDate(c, 38);
		}
	
	// save the Task to the database
	@Override
	public ContentValues save()
		{
		// Writes every task column except delegated; new is true while the task has no sync id
		// (-1).
		ContentValues values = super.save();
		values.put( KEY_SUBJECT, _subject);
		values.put( KEY_PROJECT, _projectID );
		values.put( KEY_CONTEXT, _contextID );
		putDate( values, KEY_START, _start );
		putDate( values, KEY_END, _due );
		putBoolean( values, KEY_STARTTIME, _startTime );
		putBoolean( values, KEY_DUETIME, _dueTime );
		putBoolean( values, KEY_COMPLETE, _complete );
		values.put( KEY_COMPLETEDON, _completedon );
		values.put( KEY_NOTES, _notes );
		putBoolean( values, KEY_TODAY, _today );
		// Tags come from _tagString, so setTags must be used; editing the list returned by getTags
		// does not reach the database.
		values.put( KEY_TAGS, getTagStr() );
		putBoolean( values, KEY_LOGGED, _logged );
		putDate( values, KEY_REMINDER, _reminder );
		putBoolean( values, KEY_REPEAT, _repeat );
		putBoolean( values, KEY_REPEATED, _repeated);
		// The LEGACY bit is masked off, so saving a pending legacy repeat clears the marker in the
		// database.
		values.put( KEY_METHOD, _method & Integer.MAX_VALUE);
		values.put( KEY_INTERVAL, _interval );
		putBoolean( values, KEY_COMPLETION, _completion);
		putBoolean( values, KEY_REPEATPARENT, _repeatWithParent);
		values.put( KEY_PRIORITY, _priority );
		values.put( KEY_STATUS, _status);
		values.put( KEY_CALID, _calid);
		putBoolean( values, KEY_STAR, _star);
		putBoolean( values, KEY_VIEWED, _viewed);
		values.put( KEY_PARENT, _parent);
		values.put( KEY_PEOPLE, getPersonStr());
		values.put( KEY_ASSIGNED, _assignedby );
		values.put( KEY_REPEATDOW, _repeatDoW );
		putBoolean( values, KEY_NEW, _syncID == -1 );
		putBoolean( values, KEY_NAGGING, _nagging);
		values.put( KEY_LENGTH, _length );
		values.put( KEY_TIMER, _timer );
		putDate( values, KEY_TIMERON, _timeron );
		return values;
		}
	
	//
	// parseTag ( String )
	// Take the delimited tag string ID# and parse into the tag array
	//
	public void parseTag( String tags )
		{
		String[] items;
		Integer id;
		if( _tagString == null || (_tagString.equals( tags ) == false) )
			_tagString = tags;
		// Splits on commas, skips empty pieces such as those from a trailing comma, and keeps the
		// first occurrence of each id: "3,5,,3" gives [3, 5]. A null string gives an empty list,
		// and Integer.valueOf throws NumberFormatException on any non-numeric piece.
		_tags = new ArrayList<Integer>();
		if( tags != null )
			{
			items = tags.split( "," );
			for( String s: items )
				{
				if( s.length() > 0 )
					{
					id = Integer.valueOf( s );
					if(_tags.contains( id ) == false )
						_tags.add( id );
					}
				}
			}
		}
	
	/**
	 * Unlike parseTag, duplicates are kept and a null string is not accepted; "4,,7" gives [4, 7].
	 */
	public void parsePerson( String people )
		{
		String[] items;
		_person.clear();
		if( people.length() > 0 )
			{
			items = people.split( "," );
			for( String s: items )
				{
				if( s.length() > 0 )
					{
					_person.add( Integer.valueOf( s ));
					}
				}
			}
		}
	
	//
	// getTagStr()
	// retrieve tags as comma delimited tag IDs
	//
	public String getTagStr()     
		{ return _tagString; }
	
	//
	// getParsedTagStr( Database )
	// Retrieve the tags as comma delimited tag names, using the given database
	//
	public String getParsedTagStr( Database db ) 
		{
		String result = "";
		Tag t;
		// The id list is parsed on demand, and ids whose tag can't be fetched are skipped, so the
		// text may list fewer names than there are ids.
		if(_tags == null)
			getTags();
		for( int i=0; i<_tags.size(); i++ )
			{
			t = db.fetchTag( _tags.get(i) );
			if( t != null )
				{
				if( result.length() > 0 )
					result += ", ";
				result += t.getName();
				}
			}
		return result;
		}
	
	/**
	 * Produces the stored person format with no spaces, e.g. [4, 7] gives "4,7"; an empty list
	 * gives an empty string.
	 */
	public String getPersonStr()
		{
		String result = "";
		for( int i=0; i<_person.size(); i++ )
			{
			if(result.length() > 0)
				result += ",";
			result += _person.get( i ).toString();
			}
		return result;
		}
	
	public String getParsedPersonStr( Database db )
		{
		String result = "";
		Person p;
		for(int i=0; i<_person.size(); i++)
			{
			// People that can't be fetched are skipped, and names are joined with ", " for
			// display.
			p = db.fetchPerson( _person.get( i ));
			if(p != null)
				{
				if( result.length() > 0 )
					result += ", ";
				result += p.getName();
				}
			}
		return result;
		}
	
	//
	// Property get/set methods
	//
	public boolean getComplete() 
		{ 
		return _complete; 
		}
	
	/**
	 * Returns null for open tasks. A complete task with no recorded date is stamped with today and
	 * keeps that value, so this getter can change what save later writes.
	 */
	public Date getCompletedOn() { 
		
		Date d = null;
		
		if( _complete )
			{
			if( _completedon == 0 )
				_completedon = (int)DateTime.Today().getValue();
			d = new DateTime( _completedon ).decode();
			}
		return d;
		}
	
	/**
	 * null clears the date to 0; otherwise the Date is encoded with DateTime and cast to int.
	 */
	public void setCompletedOn( Date d ) { 
		if(d == null)
			_completedon = 0;
		else
			_completedon = (int)DateTime.encode( d ).getValue(); 
		}
	
	/**
	 * Only a real change touches the date: completing stamps today, reopening clears it, and
	 * repeating the current value keeps the existing date.
	 */
	public void setComplete( boolean complete ) { 
		if( complete != _complete  )
			{
			_complete = complete;
			if( _complete )
				_completedon = (int)DateTime.Today().getValue();
			else
				_completedon = 0;
			}
		}
	
	/**
	 * Like setComplete, except that completing leaves _completedon as it is; reopening still
	 * clears it.
	 */
	public void setCompleteNoDate( boolean complete )
		{
		if( complete != _complete  )
			{
			_complete = complete;
			if( !_complete )
				_completedon = 0;
			}
		}
	
	public String getSubject()  { return _subject; }
	public void setSubject( String subject ) { _subject = subject; }
	
	public int getProject()   { return _projectID; }
	public void setProject( int project ) { _projectID = project; }
	
	public int getContext()  { return _contextID; }
	public void setContext( int context ) { _contextID = context; }
	
	public Date getStart() { return _start; }
	/**
	 * Call setStartTime first, because the flag decides the stored form. Without a time the value
	 * becomes local midnight of its day; with a time it is kept to the minute, so 09:41:37 becomes
	 * 09:41:00. The Date passed in is itself truncated, and null also clears the time flag.
	 */
	public void setStart( Date date ) { 
		_start = date;
		if( _start != null )
			{
			// truncate to whole minutes
			date.setTime( (date.getTime() / 60000L) * 60000L );
			if( _startTime == false )
				_start = new Date( _start.getYear(), _start.getMonth(), _start.getDate() );
			else
				_start = new Date( date.getTime() );
			}
		else
			_startTime = false;
		}
	
	public Date getDue() { return _due; }
	/**
	 * Same normalisation as setStart, and setDueTime must come first. Setting a date also moves
	 * HOLD, POSTPONED or SOMEDAY (6 to 8) back to NONE, while null clears the due-time flag.
	 */
	public void setDue( Date date )  { 
		_due = date;
		if(_due != null)
			{
			// truncate to whole minutes
			date.setTime( (date.getTime() / 60000L) * 60000L );
			if( _dueTime == false )
				_due = new Date( _due.getYear(), _due.getMonth(), _due.getDate() );
			else
				_due = new Date( date.getTime() );
			if( _status >= STATUS_HOLD && _status <= STATUS_SOMEDAY )
				_status = STATUS_NONE;
			}
		else
			_dueTime = false;
		}
	
	public boolean getStartTime() { return _startTime; }
	public void setStartTime( boolean startTime ) { _startTime = startTime; }

	public boolean getDueTime() { return _dueTime; }
	public void setDueTime( boolean dueTime ) {_dueTime = dueTime; }
	
	public String getNotes()  { return _notes; }
	public void setNotes( String n ) { _notes = n; } 
	
	public boolean getToday()    { return _today; }
	public void setToday( boolean today ) { _today = today; }
	
	/**
	 * Parses lazily and returns the internal list itself; changes to it are not saved, because
	 * save writes _tagString.
	 */
	public ArrayList<Integer> getTags()    { if(_tags == null) parseTag( _tagString ); return _tags; }
	/**
	 * Rebuilds _tagString as comma-separated ids and drops the parsed list so getTags parses it
	 * again; an empty list gives an empty string, not null.
	 */
	public void setTags( ArrayList<Integer> tags ) {
		int size = tags.size();
		_tags = null;
		_tagString = "";
		for(int i=0; i<size; i++)
			{
			if(i != 0)
				_tagString += ',';
			_tagString += Integer.toString( tags.get( i ) );
			}
		}
	
	public Date getReminder()    { return _reminder; }
	/**
	 * Truncates to the whole minute, which also changes the passed Date, and keeps a private copy;
	 * unlike start and due there is no date-only form.
	 */
	public void setReminder( Date time ) { 
		_reminder = time; 
		if(_reminder != null)
			{
			time.setTime( (time.getTime() / 60000L) * 60000L );
			_reminder = new Date( time.getTime() );
			}
		}
	
	public boolean getLogged()   { return _logged; }
	public void setLogged( boolean logged ) { _logged = logged; }
	
	public int getPriority()     { return _priority; }
	public void setPriority( int priority ) { _priority = priority; }
	
	public boolean getStar()     { return _star; }
	public void setStar( boolean star ) { _star = star; }
	
	public int getParent()      { return _parent; }
	public void setParent( int parent ) { _parent = parent; }
	
	/**
	 * A change to repeat, method, interval or completion clears the repeated flag so the task can
	 * spawn its next occurrence again; changes to repeatWithParent or dow alone do not.
	 */
	public void setRepeat(Repeat r)
		{
		if( r.repeat != _repeat || r.method != _method || r.interval != _interval || r.completion != _completion )
			_repeated = false;
		_repeat = r.repeat;
		_method = r.method;
		_interval = r.interval;
		_completion = r.completion;
		_repeatWithParent = r.repeatWithParent;
		_repeatDoW = r.dow;
		}
	
	/**
	 * Returns a fresh snapshot with the LEGACY bit masked off; editing it has no effect until it
	 * is passed back through setRepeat.
	 */
	public Repeat getRepeat()
		{
		Repeat r = new Repeat();
		r.repeat = _repeat;
		r.method = _method & Integer.MAX_VALUE;
		r.interval = _interval;
		r.completion = _completion;
		r.repeatWithParent = _repeatWithParent;
		r.dow = _repeatDoW;
		return r;
		}
	
	public boolean getRepeated()    { return _repeated; }	
	public void setRepeated(boolean r) { _repeated = r; }
	
	public void clearRepeated()    { _repeated = false; }
	
	public int getCalendarId()  { return _calid; }
	public void setCalendarId( int calid ) { _calid = calid; }
	
	public int getStatus()  { return _status; }
	public void setStatus( int status ) { _status = status; }
	
	public ArrayList<Integer> getPerson()     { return _person; }
	/**
	 * Keeps the caller's list itself, so later changes to that list change this task.
	 */
	public void setPerson( ArrayList<Integer> person ) { _person = person; }
	
	public String getAssignedBy() { return _assignedby; }
	public void setAssignedBy( String who ) { _assignedby = who; }

	public boolean getNagging() { return _nagging; }
	public void setNagging( boolean nag ) { _nagging = nag; }
	
	public int getLength() { return _length; }
	public void setLength( int minutes ) { _length = minutes; }
	
	public int getTimer() { return _timer; }
	public void setTimer( int minutes ) { _timer = minutes; }
	
	public Date getTimerOn() { return _timeron; }
	/**
	 * Keeps a copy of the given Date, or null.
	 */
	public void setTimerOn( Date timerOn ) { _timeron = timerOn; if( _timeron != null ) _timeron = new Date(timerOn.getTime()); }
	
	// Sort by Date, tasks without a due date are placed after dated ones unless flagged for today
	private static int sortByDate( Task t1, Task t2 ) {
		int result;
		int dueDiff;
		long t1due;
		long t2due;
		
		// dueDiff orders undated today-tasks against tasks due today or later: normally after them
		// (1), or before them (-1) when SortFloatTop is set.
		dueDiff = 1;
		if(SortFloatTop)
			dueDiff = -1;
		t1due = 0;
		if(t1._due != null)
			t1due = t1._due.getTime();
		t2due = 0;
		if(t2._due != null)
			t2due = t2._due.getTime();
		// without a due time, a task is due at the end of its day
		if(t1due != 0 && !t1.getDueTime())
			t1due += 86399999L;
		// 86399999 ms is one day less 1 ms, so a date-only task at midnight counts as 23:59:59.999
		// and sorts after a task timed 15:00 on the same day.
		if(t2due != 0 && !t2.getDueTime())
			t2due += 86399999L;
		// Four cases follow: only t2 dated, only t1 dated, both dated (plain time order), and
		// neither dated (today flag first, then open before complete).
		if( t1due == 0 && t2due > 0 ) // 1 has no due date, 
			{
			if( t1._today && !t2.isOverdue( SortDB, today ) && t2due >= today ) 	// and it is due today
				result = 1 * dueDiff;									// and t2 is not already due today
			else
				result = 1;												// If neither are due today so do t2's is first
			}
		else if( t1due > 0 && t2due == 0 )	// 2 has no due date
			{
			// An undated today-task t2 always yields to an overdue t1; otherwise dueDiff decides
			// for a t1 due today or later.
			if( t2._today )
				{
				if( t1.isOverdue( SortDB, today ) )
					result = -1;
				else if( t1due >= today )
					result = -1 * dueDiff;
				else
					result = -1;
				}
			else
				result = -1;
			}
		else if( t1due > 0 && t2due > 0 )
			{
			if( t1due < t2due )
				result = -1;
			else if ( t1due > t2due )
				result = 1;
			else
				result = 0;
			}
		else
			{
			if( t1._today && !t2._today )
				result = -1;
			else if( !t1._today && t2._today )
				result = 1;
			else if( t1._complete && !t2._complete )
				result = 1;
			else if( !t1._complete && t2._complete )
				result = -1;
			else
				result = 0;
			}
		return result;
		}
	
	// Sort by start date
	private static int sortByStart( Task t1, Task t2 ) {
		int result;
		long t1Start;
		long t2Start;
		t1Start = 0;
		if(t1._start != null)
			t1Start = t1._start.getTime();
		t2Start = 0;
		if(t2._start != null)
			t2Start = t2._start.getTime();
		// Floors each start to its UTC day since the epoch, so the time of day is ignored: 1.5
		// days (129600000 ms) becomes 86400000. Undated tasks sort before dated ones here, the
		// reverse of sortByDate.
		t1Start -= t1Start % 86400000L;
		t2Start -= t2Start % 86400000L;
		if( t1Start == 0 && t2Start > 0 )
			result = -1;
		else if( t1Start > 0 && t2Start == 0 )
			result = 1;
		else if( t1Start > 0 && t2Start > 0 )
			{
			if( t1Start < t2Start )
				result = -1;
			else if ( t1Start > t2Start )
				result = 1;
			else
				result = 0;
			}
		else
			{
			if( t1._today && !t2._today )
				result = -1;
			else if( !t1._today && t2._today )
				result = 1;
			else if( t1._complete && !t2._complete )
				result = 1;
			else if( !t1._complete && t2._complete )
				result = -1;
			else
				result = 0;
			}
		return result;
		}
	
	// Sort by Project
	private static int sortByProject( Task t1, Task t2 ) {
		int result;
		Project p1, p2;
		// Tasks whose project can't be fetched sort after those that have one; names are compared
		// with the locale collator on the full display name.
		p1 = SortDB.fetchProject( t1._projectID );
		p2 = SortDB.fetchProject( t2._projectID );
		if( p1 == null && p2 != null )
			result = 1;
		else if( p1 != null && p2 == null )
			result = -1;
		else if( p1 != null && p2 != null )
			result = collator.compare( p1.getFullDisplayName(), p2.getFullDisplayName() );
		else
			result = 0;
		return result;
		}
	
	// sort by context
	private static int sortByContext( Task t1, Task t2 ) {
		int result;
		Cxt c1, c2;
		// Same rule as projects: a context that can't be fetched sorts last, and names go through
		// the collator.
		c1 = SortDB.fetchContext( t1._contextID );
		c2 = SortDB.fetchContext( t2._contextID );
		if( c1 == null && c2 != null )
			result = 1;
		else if( c1 != null && c2 == null )
			result = -1;
		else if( c1 != null && c2 != null )
			result = collator.compare( c1.getName(), c2.getName() );
		else
			result = 0;
		return result;
		}
	
	// Sort by Priority
	private static int sortByPriority( Task t1, Task t2 ) {
		// Descending, so TOP (3) comes before LOW (0).
		int result;
		if( t1._priority > t2._priority )
			result = -1;
		else if ( t1._priority < t2._priority )
			result = 1;
		else 
			result = 0;
		return result;
		}
	
	/**
	 * Labels loaded from resources on the first status sort and cached from then on.
	 */
	private static String SortStatus[] = null;
	
	private static int sortByStatus( Task t1, Task t2 ) {
		String s1, s2;
		if(Task.SortStatus == null)
			Task.SortStatus = Task.SortDB.getDBContext().getResources().getStringArray( R.array.Statuses );
		// Out-of-range statuses use label 0; the order follows the label text case-insensitively
		// rather than the status number, so it depends on the language of the labels.
		if( t1._status < 0 || t1._status > STATUS_REFERENCE )
			s1 = Task.SortStatus[0];
		else
			s1 = Task.SortStatus[t1._status];
		if( t2._status < 0 || t2._status > STATUS_REFERENCE )
			s2 = Task.SortStatus[0];
		else
			s2 = Task.SortStatus[t2._status];
		return s1.compareToIgnoreCase( s2 );
		}
	
	// Sort by Star
	private static int sortByStar( Task t1, Task t2 ) {
		int result;
		if( t1._star && !t2._star )
			result = -1;
		else if ( !t1._star && t2._star )
			result = 1;
		else 
			result = 0;
		return result;
		}
	
	/**
	 * Open tasks first; among equal completion states, the earlier completion date comes first.
	 */
	private static int sortByComplete( Task t1, Task t2 ) {
		int result;
		if( t1._complete && !t2._complete )
			result = 1;
		else if ( !t1._complete && t2._complete )
			result = -1;
		else 
			{
			if( t1._completedon < t2._completedon )
				result = -1;
			else if( t1._completedon > t2._completedon )
				result = 1;
			else
				result = 0;
			}
		return result;
		}
	
	/**
	 * Higher importance first; getImportance reads the static today, so that must be set.
	 */
	private static int sortByImportance( Task t1, Task t2 ) {
		int result;
		if( t1.getImportance() < t2.getImportance() )
			result = 1;
		else if ( t1.getImportance() > t2.getImportance() )
			result = -1;
		else 
			result = 0;
		return result;
		}
	
	/**
	 * SORTNOTLOADED marks an uncached position; SORTNOTSET (1000000) puts tasks without a position
	 * after those with smaller stored orders.
	 */
	private static final int SORTNOTLOADED = -100;
	private static final int SORTNOTSET = 1000000;
	
	/**
	 * Linear scan of SortOrder; the first entry with the id wins, and a missing id gives
	 * SORTNOTSET.
	 */
	private static int loadSort(int id)
		{
		for( Sort s: SortOrder )
			{
			if(s.id == id)
				return s.order;
			}
		return SORTNOTSET;
		}
	
	/**
	 * Each Task caches its position on first use and doesn't reload it if SortOrder changes later.
	 * Tasks that both lack a position fall back to ascending id: orders 2 against unset gives -1,
	 * and unset against unset with ids 8 and 5 gives 1.
	 */
	private static int sortByOrder( Task t1, Task t2 ) {
		int result;
		if( t1._sortOrder == SORTNOTLOADED )
			t1._sortOrder = loadSort( t1._id );
		if( t2._sortOrder == SORTNOTLOADED )
			t2._sortOrder = loadSort( t2._id );
		if(t1._sortOrder == SORTNOTSET && t2._sortOrder == SORTNOTSET)
			{
			if( t1._id < t2._id )
				result = -1;
			else if ( t1._id> t2._id )
				result = 1;
			else 
				result = 0;
			}
		else
			{
			if( t1._sortOrder < t2._sortOrder )
				result = -1;
			else if ( t1._sortOrder > t2._sortOrder )
				result = 1;
			else 
				result = 0;
			}
		return result;
		}
	
	/**
	 * Ascending by the range value set from outside; a range never set is 0.
	 */
	private static int sortByRange( Task t1, Task t2 )
		{
		int result;
		if( t1._range < t2._range )
			result = -1;
		else if( t2._range < t1._range )
			result = 1;
		else
			result = 0;
		return result;
		}
	
	/**
	 * Shared locale collator for the text keys, created by the constructors.
	 */
	private  static Collator collator = null;
	//
	// Sort the two tasks in the current order
	//
	private static int compare(Task t1, Task t2)
		{
		// Completion always comes first: any open task precedes any completed one before keys are
		// consulted. Each reverse flag flips only its own key's non-zero result. After three keys
		// the subject breaks ties unless a key already compared subjects, and SortThirdReverse
		// also flips that fallback. With BYDRAGDROP first, ties stay 0.
		int result = 0;
		boolean testSubject = false;
		
		// check if one task complete, the other isn't
		if( t1.getComplete() && !t2.getComplete() )
			result = 1;
		else if( !t1.getComplete() && t2.getComplete() )
			result = -1;
		else
			{	
			// based on selection, sort by first key
			switch( SortFirst )
				{
				case BYPRIORITY:
					result = sortByPriority(t1, t2);
					break;
				case BYDUE:
					result = sortByDate(t1, t2);
					break;
				case BYSTART:
					result = sortByStart(t1, t2);
					break;
				case BYPROJECT:
					result = sortByProject(t1, t2);
					break;
				case BYCONTEXT:
					result = sortByContext(t1, t2);
					break;
				case BYSUBJECT:
					result = collator.compare(t1._subject, t2._subject );
					testSubject = true;
					break;
				case BYSTATUS:
					result = sortByStatus(t1, t2);
					break;
				case BYSTAR:
					result = sortByStar(t1, t2);
					break;
				case BYCOMPLETE:
					result = sortByComplete(t1, t2);
					break;
				case BYIMPORTANCE:
					result = sortByImportance(t1, t2);
					break;
				case BYRANGE:
					result = sortByRange(t1, t2);
					break;
				case BYDRAGDROP:
					result = sortByOrder(t1, t2);
					break;
				default:
					result = 0;
					break;
				}
			// The reverse flag applies only when this key has decided, so an equal result stays 0
			// for the next key.
			if( result != 0 && SortFirstReverse )
				result = -result;
	
			// if still not sorted, sort by second key
			if( SortFirst != BYDRAGDROP && result == 0 )
				{
				switch( SortSecond )
					{
					case BYPRIORITY:
						result = sortByPriority(t1, t2);
						break;
					case BYDUE:
						result = sortByDate(t1, t2);
						break;
					case BYSTART:
						result = sortByStart(t1, t2);
						break;
					case BYPROJECT:
						result = sortByProject(t1, t2);
						break;
					case BYCONTEXT:
						result = sortByContext(t1, t2);
						break;
					case BYSUBJECT:
						result = collator.compare(t1._subject, t2._subject );
						testSubject = true;
						break;
					case BYSTATUS:
						result = sortByStatus(t1, t2);
						break;
					case BYSTAR:
						result = sortByStar(t1, t2);
						break;
					case BYCOMPLETE:
						result = sortByComplete(t1, t2);
						break;
					case BYIMPORTANCE:
						result= sortByImportance(t1, t2);
						break;
					default:
						result = 0;
						break;
					}
				if( result != 0 && SortSecondReverse )
					result = -result;
			
				// if still not sorted, sort by third key or alphabetically
				if( result == 0 )
					{
					switch( SortThird )
						{
						case BYPRIORITY:
							result = sortByPriority(t1, t2);
							break;
						case BYDUE:
							result = sortByDate(t1, t2);
							break;
						case BYSTART:
							result = sortByStart(t1, t2);
							break;
						case BYPROJECT:
							result = sortByProject(t1, t2);
							break;
						case BYCONTEXT:
							result = sortByContext(t1, t2);
							break;
						case BYSUBJECT:
							result = collator.compare(t1._subject, t2._subject );
							testSubject = true;
							break;
						case BYSTATUS:
							result = sortByStatus(t1, t2);
							break;
						case BYSTAR:
							result = sortByStar(t1, t2);
							break;
						case BYCOMPLETE:
							result = sortByComplete(t1, t2);
							break;
						case BYIMPORTANCE:
							result = sortByImportance(t1, t2);
							break;
						default:
							result = 0;
							break;
						}
					// testSubject records whether any key already compared subjects, so the
					// fallback is not repeated.
					if(testSubject == false && result == 0)
						result = collator.compare(t1._subject, t2._subject );
					if( result != 0 && SortThirdReverse )
						result = -result;
					}
				}
			}
		return result;
		}
	
	// link this task to its parent in the sort list, and children found on the way to it
	private void find() {
		// Nothing to do for top-level tasks or when the parent is already linked. The scan stops
		// at the parent; children met before it are linked back to this task, later ones are not,
		// and an absent parent leaves _parentTask null.
		if(_parent==-1 || (_parentTask!=null)) return;
		for(Task s : SortList) {
			if(s._id==_parent) {
				_parentTask=s; return;
			}
			if(s._parent==_id) {
				s._parentTask=this;
			}
		}
		return;
	}
	
	/**
	 * Puts a parent before its direct child, compares siblings (including two top-level tasks,
	 * both with parent -1) by the sort keys, and otherwise compares each task's parent, or the
	 * task itself, against the other side, breaking ties by id so children stay grouped under
	 * their parent. Only one level of parenthood is considered.
	 */
	public int compareTo(Task t2) {
		int i;
		Task t1=this;
		if(t1==t2) return 0;
		
		// A child sorts after its own parent whatever the keys say.
		if(t1._parent==t2._id) return 1;
		if(t2._parent==t1._id) return -1;
		if(t1._parent==t2._parent) return compare(t1,t2);
		
		// find links _parentTask through SortList; a task whose parent is not in that list is
		// treated as top-level.
		find(); t2.find();
		
		if((t1._parentTask!=null)&&(t2._parentTask!=null)) {
			i=compare(t1._parentTask,t2._parentTask);
			if(i!=0) return i;
			// Parents that rank equal are separated by id so that their children don't interleave.
			if(t1._parentTask._id<t2._parentTask._id) return -1;
			if(t1._parentTask._id>t2._parentTask._id) return 1;
		}
		else if((t1._parentTask==null)&&(t2._parentTask==null)) {
			return compare(t1,t2);
		}
		else if((t1._parentTask!=null)&&(t2._parentTask==null)) {
			// t1 is a child and t2 is not: t1 is placed where its parent falls relative to t2.
			i=compare(t1._parentTask,t2);
			if(i!=0) return i;
			if(t1._parentTask._id<t2._id) return -1;
			if(t1._parentTask._id>t2._id) return 1;
		}
		else if((t1._parentTask==null)&&(t2._parentTask!=null)) {
			i=compare(t1,t2._parentTask);
			if(i!=0) return i;
			if(t1._id<t2._parentTask._id) return -1;
			if(t1._id>t2._parentTask._id) return 1;
		}
		return 0;
	}
	
	/**
	 * Shifts start, due and reminder by adj DateTime units. With compl, each date first moves
	 * forward to today if it lies before today (a negative gap counts as 0), so each becomes the
	 * later of the date and today, plus adj.
	 */
	private static void correctTimes(Task t, DateTime today, boolean compl, long adj)
		{
		if( t._start != null )
			{
			long delta = 0;
			DateTime d = DateTime.encode( t._start );
			if( compl )
				{
				delta = (int)today.getValue() - (int)d.getValue();
				if( delta < 0 ) delta = 0;
				}
			d.setValue( d.getValue() + adj + delta );
			t._start = d.decode();
			}
		if( t._due != null )
			{
			long delta = 0;
			DateTime d = DateTime.encode( t._due );
			if( compl )
				{
				delta = (int)today.getValue() - (int)d.getValue();
				if( delta < 0 ) delta = 0;
				}
			d.setValue( d.getValue() + adj + delta );
			t._due = d.decode();
			}
		if( t._reminder != null )
			{
			long delta = 0;
			DateTime d = DateTime.encode( t._reminder );
			if( compl )
				{
				delta = (int)today.getValue() - (int)d.getValue();
				if( delta < 0 ) delta = 0;
				}
			d.setValue( d.getValue() + adj + delta );
			t._reminder = d.decode();
			}
		}
	
	// a single day of the week (1..7) or a mask of DAYS flags
	private boolean daySelected( int day )
		{
		boolean result = true;
		// day is a Calendar weekday. With the mask MONDAY|FRIDAY (0x2200) and day 6 (Friday),
		// DAYS[6] is 0x2000, so the day is selected; a zero mask selects nothing.
		if( (_repeatDoW >= Calendar.SUNDAY) && (_repeatDoW <= Calendar.SATURDAY) )
			{
			if(day != _repeatDoW)
				result = false;
			}
		else
			{
			if((_repeatDoW & Task.DAYS[day]) == 0)
				result = false;
			}
		return result;
		}
	
	/**
	 * Undated tasks never repeat. When the server repeats tasks, a synced, locally stored task
	 * without the LEGACY bit is only marked repeated and saved, leaving the next occurrence to
	 * sync. Otherwise it repeats when enabled and not yet repeated; completion-based tasks need
	 * markedComplete, the others repeat on either call.
	 */
	private boolean shouldRepeat( boolean markedComplete, Database db )
		{
		boolean result = false;
		if( _due != null )
			{
			if( Sync.serverDoesRepeat( db.getDBContext() ) && _syncID != -1 && ( ( _method & LEGACY) != LEGACY ) && _id != -1 )
				{
				setRepeated( this, db );
				result = false;
				}
			else
				{
				if( _repeat && !_repeated && ( ( _completion == markedComplete ) || markedComplete ) )
					result = true;
				else
					result = false;
				}
			}
		return result;
		}
	
	/**
	 * Saves straight away, also clearing LEGACY, so the same task cannot spawn another occurrence.
	 */
	private void setRepeated( Task t, Database db )
		{
		t._method &= Integer.MAX_VALUE;
		t._repeated = true;
		db.save( t );
		}
	
	/**
	 * Anchor for the next occurrence. Fixed-schedule tasks use start, or due when there is no
	 * start. Completion-based tasks use the completion date, moved forward to start or due if
	 * either is later: completed 3 May with due 10 May anchors at 10 May. Every call passes this,
	 * so t and this are the same task.
	 */
	private Date getStartingDate( Task t )
		{
		Date d;
		if( t._completion == false )
			{
			if( t._start != null )
				d = _start;
			else
				d = _due;
			}
		else
			{
			d = new DateTime( _completedon ).decode();
			if( t._start != null && d.getTime() < t._start.getTime() )
				d.setTime( t._start.getTime() );
			if( t._due != null && d.getTime() < t._due.getTime() )
				d.setTime( t._due.getTime() );
			}
		return d;
		}
	
	/**
	 * Calendar month addition clamps the day, so 31 January plus one month is 28 February in a
	 * non-leap year; by 0 returns the same Date object.
	 */
	private Date incrementMonth(Date d, int by)
		{
		Date t = d;
		if(by != 0)
			{
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			c.add(Calendar.MONTH, by);
			t = c.getTime();
			}
		return t;
		}
	/**
	 * Calendar day addition keeps the local clock time across daylight-saving changes; by 0
	 * returns the same Date object.
	 */
	private Date incrementDay(Date d, int by)
		{
		Date t = d;
		if(by != 0)
			{
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			c.add(Calendar.DAY_OF_MONTH, by);
			t = c.getTime();
			}
		return t;
		}
	
	/**
	 * Difference of the two DateTime encodings cast to int; callers pass it to incrementDay as a
	 * number of days.
	 */
	private int dateDiff(Date later, Date earlier)
		{
		DateTime lt = DateTime.encode( later );
		DateTime et = DateTime.encode( earlier );
		return (int)lt.getValue() - (int)et.getValue();
		}
	
	/**
	 * Turns the interval into a day offset: DAILY is the interval and WEEKLY seven times it
	 * (interval 2 gives 14). MONTHLY and YEARLY measure the calendar gap from the anchor, so a
	 * monthly repeat from 31 January gives the gap to 28 February, 28 in a non-leap year. Unknown
	 * methods fall back to daily.
	 */
	private int repeatBasic()
		{
		int i;
		Date s;
		switch( _method & Integer.MAX_VALUE )
			{
			case Task.WEEKLY:
				i = _interval * 7;
				break;
			case Task.MONTHLY:
				s = getStartingDate( this );
				Date m = incrementMonth( s, _interval );
				i = dateDiff( m, s );
				break;
			case Task.YEARLY:
				s = getStartingDate( this );
				Date y = incrementMonth( s, _interval * 12 );
				i = dateDiff( y, s );
				break;
			case Task.DAILY:
			default:
				i = _interval;
				break;
			}
		return i;
		}
	
	/**
	 * Calendar weekday, 1 (Sunday) to 7 (Saturday), in the default time zone.
	 */
	private int dayOfWeek( Date d )
		{
		int dow;
		Calendar c = Calendar.getInstance();
		c.setTime( d );
		dow = c.get( Calendar.DAY_OF_WEEK );
		return dow;
		}
	
	/**
	 * Days to the first selected weekday after the anchor, looking up to a week ahead: anchored on
	 * a Friday with MONDAY|WEDNESDAY it finds Monday, 3 days. With no day selected it returns 0.
	 */
	private int repeatEvery()
		{
		Date s = getStartingDate( this );
		Date t = incrementDay(s, 1);
		for( ; dateDiff(t, s) <= 7; t = incrementDay( t, 1 ))
			{
			if( daySelected( dayOfWeek( t ) ) )
				return dateDiff( t, s );
			}
		return 0;
		}
	
	/**
	 * Walks from the 1st of d's month until the weekday matches; dow must be a Calendar weekday
	 * 1..7, since other values never match. The time of day of d is kept.
	 */
	private Date getFirstInstanceDoW(Date d, int dow)
		{
		Calendar c = Calendar.getInstance();
		c.setTime( d );
		c.set( Calendar.DAY_OF_MONTH, 1 );
		while(c.get( Calendar.DAY_OF_WEEK ) != dow)
			c.add( Calendar.DAY_OF_MONTH, 1 );
		return c.getTime();
		}
	
	/**
	 * Setting DAY_OF_WEEK_IN_MONTH to -1 along with the weekday selects that weekday's last
	 * occurrence in d's month.
	 */
	private Date getLastInstanceDoW(Date d, int dow)
		{
		Calendar c = Calendar.getInstance();
		c.setTime( d );
		c.set( Calendar.DAY_OF_WEEK, dow );
		c.set( Calendar.DAY_OF_WEEK_IN_MONTH, -1 );
		return c.getTime();
		}
	
	/**
	 * Here _repeatDoW is one weekday and _interval a week offset from its first occurrence (0
	 * first, 1 second). Starting in the anchor's month, it moves a month at a time until the
	 * candidate lies after the anchor. For the second Tuesday with anchor 20 March, March's falls
	 * before the 20th, so April's is used. INTERVAL_LAST takes the month's last such weekday.
	 */
	private int repeatOnThe()
		{
		Date s = getStartingDate( this ), d = s, t, u;
		if(_interval != INTERVAL_LAST)
			{
			do
				{
				u = getFirstInstanceDoW( d, _repeatDoW );
				t = incrementDay( u, _interval * 7 );
				d = incrementMonth( d, 1 );
				} while(t.getTime() <= s.getTime());
			}
		else
			{
			do
				{
				t = getLastInstanceDoW( d, _repeatDoW );
				d = incrementMonth( d, 1 );
				} while(t.getTime() <= s.getTime());
			}
		return dateDiff(t, s);
		}
	
	/**
	 * For completion-based tasks, days from d forward to the completion date, floored at 0;
	 * fixed-schedule tasks get 0. A date of 10 June completed on 12 June adds 2.
	 */
	private int getDelta( Task t, Date d )
		{
		int delta = 0;
		if(t._completion)
			{
			delta = dateDiff( new DateTime( t._completedon ).decode(), d );
			if( delta <= 0 ) delta = 0;
			}
		return delta;
		}
	
	/**
	 * Builds the next occurrence of t with dates moved by dd days plus getDelta, then marks t
	 * repeated and saves it. A fixed-schedule task that is not being completed is copied only once
	 * its due time has passed or when it has none; completions and completion-based tasks always
	 * copy. Returns null otherwise and leaves t untouched. The copy itself is not saved here.
	 */
	private Task createTask( Task t, int dd, boolean markedComplete, Database db )
		{
		Date     tNow = DateTime.Now().decode();
		Task 	 r;
		if( ( ( t._completion == false) && ( ( markedComplete == false && ( t._due == null || t._due.getTime() <= tNow.getTime() ) ) || markedComplete ) ) ||
			( t._completion == true) )
			{
			r = new Task( t );
			if(t._start != null) 
				{
				Date d = incrementDay( r._start, getDelta( t, r._start ) + dd );
				// setStart and setDue reapply the copied time flags, so a date-only value stays at
				// midnight.
				r.setStart( d );
				}
			if(t._due != null) 
				{
				Date d = incrementDay( r._due, getDelta( t, r._due ) + dd );
				r.setDue( d );
				}
			if(t._reminder != null) 
				{
				Date d = incrementDay( r._reminder, getDelta( t, r._reminder ) + dd );
				r.setReminder( d );
				}
			setRepeated( t, db );
			}
		else
			r = null;
		return r;
		}

	/**
	 * Recreates this task's children under the new copy r, moving each by the days the parent's
	 * due date moved, measured from the completion date for completion-based parents. Children
	 * without repeatWithParent, or already repeated, are skipped. r must already be saved so that
	 * r._id is the new parent id; r._due is set because shouldRepeat requires a due date.
	 */
	private void createSubtasks( Task r, boolean markedComplete, Database db )
		{
		ArrayList<Task> subs = db.fetchTaskByParent( this._id );
		int dd = 0;		// delta in days
		// Parent due 1 May moved to 8 May gives dd 7, so every repeating child's dates also move 7
		// days, plus any completion delta of its own.
		if(_completion)
			dd = dateDiff(r._due, new DateTime( _completedon ).decode() );
		else
			dd = dateDiff(r._due, _due );
		if(subs.size() > 0) 
			{
			int size = subs.size();
			Repeat repeat;
			Task t;
			for( int i=0; i<size; i++ )
				{
				repeat = subs.get( i ).getRepeat();
				if(repeat.repeatWithParent && !subs.get( i )._repeated)
					{
					t = createTask( subs.get( i ), dd, markedComplete, db );
					if(t != null)
						{
						t._parent = r._id;
						db.save( t );
						}
					}
				}
			}
		}
	
	/**
	 * markedComplete says whether this call comes from completing the task. Returns true only when
	 * a new occurrence was saved; the original is marked repeated and saved inside createTask.
	 */
	public boolean handleRepeat( boolean markedComplete, Database db )
		{
		boolean result = false;
		Task r;
		int dd = 0;		// delta in days
		if( shouldRepeat( markedComplete, db ) )
			{
			switch( _method & Integer.MAX_VALUE )
				{
				case Task.DAILY:
				case Task.WEEKLY:
				case Task.MONTHLY:
				case Task.YEARLY:
					dd = repeatBasic( );
					break;
				case Task.EVERY:
					dd = repeatEvery( );
					break;
				case Task.ONTHE:
					dd = repeatOnThe( );
					break;
				default:
					// An unknown method leaves dd at 0, so the copy keeps the same dates apart
					// from any completion delta.
					break;
				}
			r = createTask( this, dd, markedComplete, db );
			if( r != null )
				{
				// Saved before its children so that its id exists to become their parent.
				db.save( r );
				createSubtasks( r, markedComplete, db );
				result = true;
				}
			}
		return result;
		}
	
	/**
	 * Both null counts as equal, one null as different; otherwise exact millisecond equality.
	 */
	private boolean compareDates( Date d1, Date d2 )
		{
		boolean result = false;
		if( d1 == null && d2 == null )
			result = true;
		else if( d1 != null && d2 != null )
			result = d1.equals( d2 );
		return result;
		}
	
	/**
	 * Compares subject, project, context, priority, star, parent, notes, due and start; ids,
	 * completion, tags and the other fields are ignored. Only objects whose class is exactly Task
	 * can match. Each call opens and closes a Database to resolve ids.
	 */
	public boolean equals( Object o)
		{
		boolean result = false;
		Task that;
		
		if( o.getClass() == Task.class )
			{
			that = (Task)o;
			int p1 = _projectID;
			int p2 = that._projectID;
			int c1 = _contextID;
			int c2 = that._contextID;
			int a1 = _parent;
			int a2 = that._parent;
			// ids below -1 are negated sync ids; map the local id to that form before comparing
			Database db = new Database( DueTodayApp.getInstance() );
			// Example: p1 -42 and a local p2 of 5 whose project has sync id 42 both end as -42 and
			// match. Nothing is converted when both ids are local or both negative.
			if( p1 < -1 && p2 >= 0 )
				{
				Project p = db.fetchProject( p2 );
				if(p != null)
					p2 = -p.getSyncId();	
				}
			else if( p1 >= 0 && p2 < -1 )
				{
				Project p = db.fetchProject( p1 );
				if(p != null)
					p1 = -p.getSyncId();	
				}
			if( c1 < -1 && c2 >= 0 )
				{
				Cxt c = db.fetchContext( c2 );
				if(c != null)
					c2 = -c.getSyncId();	
				}
			else if( c1 >= 0 && c2 < -1 )
				{
				Cxt c = db.fetchContext( c1 );
				if(c != null)
					c1 = -c.getSyncId();	
				}
			if( a1 < -1 && a2 >= 0 )
				{
				Task t = db.fetchTask( a2 );
				if(t != null)
					a2 = -t.getSyncId();	
				}
			else if( a1 >= 0 && a2 < -1 )
				{
				Task t = db.fetchTask( a1 );
				if(t != null)
					a1 = -t.getSyncId();	
				}
			db.close();
			
			result = (_subject.equals( that._subject ) && p1 == p2 && c1 == c2 &&
					  _priority == that._priority && _star == that._star && a1 == a2 && _notes.equals( that._notes ));
			// Dates are compared only after the other fields match.
			if(result)
				result &= compareDates( _due, that._due );
			if( result )
				result &= compareDates( _start, that._start );
			}
		
		return result;
		}
	
	/**
	 * Completed tasks are never overdue. Otherwise a due date before startTime makes the task
	 * overdue; failing that, it takes its parent's answer, and only a task without a fetchable
	 * parent falls through to its project. Fetching the parent caches it in _parentTask.
	 */
	public boolean isOverdue( Database db, long startTime )
		{
		Project p;
		if( _complete )
			return false;
		if( _due != null && _due.getTime() < startTime )
			return true;
		if( _parent != -1 )
			{
			if( _parentTask == null )
				_parentTask = db.fetchTask( _parent );
			if( _parentTask != null && _parentTask != this )
				return _parentTask.isOverdue( db, startTime );
			}
		if( _projectID != -1 )
			{
			p = db.fetchProject( _projectID );
			if(p != null)
				return p.isOverdue( db, startTime );
			}
		return false;
		}

	public boolean hasChildren( Context cxt )
		{
		// Opens its own Database on the given Context and fetches the children only to count them.
		Database db = new Database( cxt );
		ArrayList<Task> subs = db.fetchTaskByParent( this._id );
		boolean result = subs.size() > 0;
		db.close();
		return result;
		}
	
	//
	// DataStorage overrides
	//
	public String    getTableName()                { return TABLE; }
	public String    getTableDef()                 { return TABLEDEF; }
	public String[] getFields()                   { return FIELDS; }
	
	//
	// Database Upgrade
	//	
	public void onDBUpgrade( SQLiteDatabase db )
		{
		// Each ALTER sits in its own try, so running this on an upgraded table skips columns that
		// already exist. Within a group, a failure skips the rest of that group, so the order of
		// statements inside a group matters.
		try
			{
		    db.execSQL( "ALTER TABLE `" + Task.TABLE + "` ADD COLUMN `priority` integer not null default " + Integer.toString(Task.PRIORITY_NORMAL) );
			}
		catch( SQLiteException se ) {}
		try
			{
			db.execSQL( "ALTER TABLE `" + Task.TABLE + "` ADD COLUMN `calid` integer not null default -1" );
			}
		catch( SQLiteException se ) {}
		try
			{
			db.execSQL( "ALTER TABLE `" + Task.TABLE + "` ADD COLUMN `star` integer not null default 0" );
			db.execSQL( "ALTER TABLE `" + Task.TABLE + "` ADD COLUMN `viewed` integer not null default 0" );
			db.execSQL( "ALTER TABLE `" + Task.TABLE + "` ADD COLUMN `parent` integer not null default -1" );
			}
		catch( SQLiteException se ) {}
		try
			{
			db.execSQL( "ALTER TABLE `" + Task.TABLE + "` ADD COLUMN `completedon` integer not null default 0" );
			db.execSQL( "ALTER TABLE `" + Task.TABLE + "` ADD COLUMN `status` integer not null default " + Integer.toString(Task.STATUS_NONE) );
			db.execSQL( "ALTER TABLE `" + Task.TABLE + "` ADD COLUMN `delegated` integer not null default -1" );
			}
		catch( SQLiteException se ) {}
		try
			{
			db.execSQL( "ALTER TABLE `" + Task.TABLE + "` ADD COLUMN `assignedby` string default \"\"" );
			}
		catch( SQLiteException se ) {}
		try
			{
			// The migration below runs only when person is newly added, because the ALTER throws
			// otherwise; it copies each live row's delegated id into person as a string.
			db.execSQL( "ALTER TABLE `" + Task.TABLE + "` ADD COLUMN `person` string default \"\"" );
			String value;
			int delegated;
			// carry the old single delegate over into the person list
			Cursor c = db.query( getTableName(), new String[] { "id", "delegated" }, "(`delegated`>-1) and (`deleted`=0)", 
					null, null, null, null );
			if(c != null)
				{
				if( c.getCount() > 0 )
					{
					c.moveToFirst();
					do
						{
						delegated = c.getInt( c.getColumnIndex( "delegated" ));
						value = Integer.toString( delegated );
						ContentValues values = new ContentValues();
						values.put( "person", value);
						db.update( getTableName(), values, "`id`=" + Integer.toString( c.getInt( c.getColumnIndex( "id" ) ) ), null);
						} while(c.moveToNext());
					}
				c.close();
				}
			}
		catch( SQLiteException se ) {}
		try
			{
			db.execSQL( "ALTER TABLE `" + Task.TABLE + "` ADD COLUMN `repeatparent` integer default 0" );
			}
		catch( SQLiteException se ) {}
		try
			{
			db.execSQL( "ALTER TABLE `" + Task.TABLE + "` ADD COLUMN `duetime` integer not null default 0" );
			}
		catch( SQLiteException se ) {}
		try
			{
			db.execSQL( "ALTER TABLE `" + Task.TABLE + "` ADD COLUMN `repeatDOW` integer not null default 0" );
			}
		catch( SQLiteException se ) {}
		try
			{
			db.execSQL( "ALTER TABLE `" + Task.TABLE + "` ADD COLUMN `starttime` integer not null default 0" );
			}
		catch( SQLiteException se ) {}
		try
			{
			// When new is first added, unsynced rows (syncid -1) are flagged new, and pending
			// repeats (repeating, not yet repeated) get bit 31 of method, 2147483648, the LEGACY
			// bit, so shouldRepeat still repeats them locally.
			db.execSQL( "ALTER TABLE `" + Task.TABLE + "` ADD COLUMN `new` integer not null default 0" );
			db.execSQL( "UPDATE `" + Task.TABLE + "` SET `new`=1 WHERE `syncid`=-1" );
			db.execSQL( "UPDATE `" + Task.TABLE + "` SET `method`=`method` | 2147483648 WHERE `repeat`=1 AND `repeated`=0" );
			}
		catch( SQLiteException se ) {}
		try
			{
			db.execSQL( "ALTER TABLE `" + Task.TABLE + "` ADD COLUMN `nagging` integer not null default 0" );
			}
		catch( SQLiteException se ) {}
		try
			{
			db.execSQL( "ALTER TABLE `" + Task.TABLE + "` ADD COLUMN `length` integer not null default 0" );
			db.execSQL( "ALTER TABLE `" + Task.TABLE + "` ADD COLUMN `timer` integer not null default 0" );
			db.execSQL( "ALTER TABLE `" + Task.TABLE + "` ADD COLUMN `timeron` double not null default 0.0" );
			}
		catch( SQLiteException se ) {}
		try
			{
			db.execSQL( "ALTER TABLE `" + Task.TABLE + "` ADD COLUMN `created` double default 0.0" );
			}
		catch( SQLiteException se ) {}
		}
	
	/**
	 * Adds a due score, priority plus 2, and 1 for a star. Whole days until due, cut toward zero
	 * from the static today, score 1 for 7..14, 2 for 2..6, 3 for 1, 5 for 0 and 6 for a full day
	 * or more overdue; later or undated gives 0. Due in 3 days, HIGH and starred: 2+2+2+1 = 7. Due
	 * 12 hours ago counts as day 0 and scores 5.
	 */
	public int getImportance()
		{
		long days = 0;
		if( _due != null )
			{
			days = (_due.getTime() - today) / (24 * 60 * 60 * 1000);
			}
		int due = 0;
		if( _due != null && days <= 14 )
			{
			if( days >= 7 && days <= 14 )
				due = 1;
			else if( days >= 2 && days < 7 )
				due = 2;
			else if( days == 1 )
				due = 3;
			else if( days == 0 )
				due = 5;
			else
				due = 6;
			}
		int i1 = due + _priority + 2;
		int r;
		if( _star )
			r = i1 + 1;
		else
			r = i1;
		return r;
		}
	
	/**
	 * Finds tasks that are not deleted and have exactly the same subject, quoted with
	 * sqlEscapeString; a stored task finds itself among them.
	 */
	public ArrayList<DataStorage> getDuplicates( Database db )
		{
		ArrayList<DataStorage> d = new ArrayList<DataStorage>();
		ArrayList<Task> dupes = db.fetchTasks( "(`subject`=" + DatabaseUtils.sqlEscapeString( _subject ) + ") and (`deleted`=0)" );
		d.addAll( dupes );
		return d;
		}

	/**
	 * Stores the value the BYRANGE sort compares; nothing in this class computes it.
	 */
	public void setRange(float r)
		{
		_range = r;
		}
	
	public float getRange()
		{
		return _range;
		}
}
