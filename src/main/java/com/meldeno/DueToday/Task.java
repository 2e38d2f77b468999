/*
 * Models one to-do item stored in an Android database. load reads a Cursor row by column position,
 * the setters apply edits, and save turns the fields back into ContentValues. Dates travel as
 * DateTime values, where 0 means no date. Sorting reads static settings (SortDB, SortList,
 * SortFirst/Second/Third, SortFloatTop, today, SortOrder) on every comparison, so callers must set
 * them before sorting. handleRepeat uses the Database to create the next occurrence of a repeating
 * task and of its repeating subtasks.
 */
package com.meldeno.DueToday;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Task implements Comparable<Task> {
	
	/**
	 * Value holder passed to setRepeat and returned by getRepeat. Its default interval is 0, while
	 * a new Task starts with interval 1.
	 */
	public static class Repeat {
		public boolean repeat = false;
		public boolean completion = false;
		public int interval = 0;
		public int method = DAILY;
		public boolean repeatWithParent = true;
		public int dow = 0;
	}
	
	public static final int DAILY = 0;
	public static final int WEEKLY = 1;
	public static final int MONTHLY = 2;
	public static final int YEARLY = 3;
	public static final int EVERY = 4;
	public static final int ONTHE = 5;
	
	public static final int PRIORITY_LOW = 0;
	public static final int PRIORITY_NORMAL = 1;
	public static final int PRIORITY_HIGH = 2;
	public static final int PRIORITY_TOP = 3;
	
	/**
	 * Powers of two, so several days can be OR-ed into one int. DAYVALUES and DAYNAMES list them
	 * in the same Sunday-first order, so one index selects a day's bit and its short name.
	 */
	public static final int DAY_SUNDAY = 1;
	public static final int DAY_MONDAY = 2;
	public static final int DAY_TUESDAY = 4;
	public static final int DAY_WEDNESDAY = 8;
	public static final int DAY_THURSDAY = 16;
	public static final int DAY_FRIDAY = 32;
	public static final int DAY_SATURDAY = 64;
	
	public static final int INTERVAL_LAST = 9999;
	
	public static final int BYPRIORITY = 0;
	public static final int BYDUE = 1;
	public static final int BYSUBJECT = 2;
	public static final int BYSTATUS = 3;
	public static final int BYSTART = 4;
	public static final int BYPROJECT = 5;
	public static final int BYCONTEXT = 6;
	public static final int BYSTAR = 7;
	public static final int BYCOMPLETE = 8;
	/**
	 * Kept far from the 0–8 keys so it cannot clash with them; compare uses no second or third key
	 * when this is the first key.
	 */
	public static final int BYDRAGDROP = 1000;
	
	public static final int STATUS_NONE = 0;
	public static final int STATUS_NEXT = 1;
	public static final int STATUS_ACTIVE = 2;
	public static final int STATUS_PLANNING = 3;
	public static final int STATUS_DELEGATED = 4;
	public static final int STATUS_WAITING = 5;
	public static final int STATUS_HOLD = 6;
	public static final int STATUS_POSTPONED = 7;
	public static final int STATUS_SOMEDAY = 8;
	public static final int STATUS_CANCELED = 9;
	public static final int STATUS_REFERENCE = 10;
	
	public static final int[] DAYVALUES = {DAY_SUNDAY, DAY_MONDAY, DAY_TUESDAY,
		DAY_WEDNESDAY, DAY_THURSDAY, DAY_FRIDAY, DAY_SATURDAY};
	public static final String DAY_SUNDAY_NAME		= "sun";
	public static final String DAY_MONDAY_NAME		= "mon";
	public static final String DAY_TUESDAY_NAME		= "tue";
	public static final String DAY_WEDNESDAY_NAME	= "wed";
	public static final String DAY_THURSDAY_NAME	= "thu";
	public static final String DAY_FRIDAY_NAME		= "fri";
	public static final String DAY_SATURDAY_NAME	= "sat";
	public static final String[] DAYNAMES = {DAY_SUNDAY_NAME, DAY_MONDAY_NAME, DAY_TUESDAY_NAME,
		DAY_WEDNESDAY_NAME, DAY_THURSDAY_NAME, DAY_FRIDAY_NAME, DAY_SATURDAY_NAME};
	
	private int _id;
	private String _subject;
	private int _projectID;
	private int _contextID;
	private Date _start;
	private boolean _startTime;
	private Date _due;
	private boolean _dueTime;
	private boolean _complete;
	/**
	 * Completion day as a DateTime value truncated to int, with 0 meaning not completed;
	 * sortByComplete orders by this number.
	 */
	private int _completedon;
	private String _notes;
	private boolean _today;
	/**
	 * Parsed form of _tagString, built lazily by getTags; null means it must be parsed again from
	 * _tagString.
	 */
	private ArrayList<Integer> _tags;
	private String _tagString;
	private Date _reminder;
	private boolean _logged;
	private boolean _repeat;
	private boolean _repeated;
	private int _method;
	private int _interval;
	private boolean _completion;
	private boolean _repeatWithParent;
	private int _priority;
	private int _syncid;
	private boolean _dirty;
	private int _calid;
	private boolean _star;
	private boolean _viewed;
	private int _parent;
	/**
	 * Cached reference to the parent Task, filled by find from SortList or by isOverdue from the
	 * database.
	 */
	private Task _parentTask;
	private int _status;
	private ArrayList<Integer> _person;
	private String _assignedby;
	private Date _modified;
	/**
	 * Drag-and-drop position cache: SORTNOTLOADED until sortByOrder first looks it up in
	 * SortOrder.
	 */
	private int _sortOrder;
	private int _repeatDoW;
	
	/**
	 * One Collator shared by every Task, created by the first constructor that runs, so subject
	 * and name comparisons follow the default locale's rules.
	 */
	private static Collator collator = null;
	
	/**
	 * Fresh, unsaved task: -1 ids mean no row, project, context or parent; dirty starts true and
	 * the priority is PRIORITY_NORMAL.
	 */
	Task() {
		if(collator == null)
			collator = Collator.getInstance(Locale.getDefault());
		
		_id = -1;
		_subject = new String();
		_projectID = -1;
		_contextID = -1;
		_start = null;
		_startTime = false;
		_due = null;
		_dueTime = false;
		_complete = false;
		_notes = new String();
		_today = false;
		_reminder = null;
		_logged = false;
		_priority = 1;
		_tags = null;
		_tagString = null;
		_calid = 0;
		_star = false;
		_viewed = false;
		_parent = -1;
		_parentTask = null;
		_repeat = false;
		_repeated = false;
		_interval = 1;
		_method = DAILY;
		_completion = false;
		_repeatDoW = 0;
		_repeatWithParent = true;
		_syncid = -1;
		_dirty = true;
		_completedon = 0;
		_status = 0;
		_person = new ArrayList<Integer>();
		_assignedby = "";
		_modified = null;
		_sortOrder = SORTNOTLOADED;
	}
	
	/**
	 * The person list must exist before load runs, because load calls parsePerson, which clears
	 * and fills it.
	 */
	Task(Cursor c) {
		if(collator == null)
			collator = Collator.getInstance(Locale.getDefault());
		
		_tagString = null;
		_tags = null;
		_person = new ArrayList<Integer>();
		_parentTask = null;
		load(c);
		_sortOrder = SORTNOTLOADED;
	}
	
	/**
	 * Copies a task as a new unsaved occurrence: id and sync id are -1, and complete, logged,
	 * repeated, viewed and completion day are reset. Dates are copied into new Date objects and
	 * the tag list is cloned, but the person list and the parent reference are the same objects as
	 * in the source task.
	 */
	Task(Task t) {
		if(collator == null)
			collator = Collator.getInstance(Locale.getDefault());
		
		_id = -1;
		_subject = new String(t._subject);
		_projectID = t._projectID;
		_contextID = t._contextID;
		if(t._start != null)
			_start = new Date(t._start.getTime());
		else
			_start = null;
		_startTime = t._startTime;
		if(t._due != null)
			_due = new Date(t._due.getTime());
		else
			_due = null;
		_dueTime = t._dueTime;
		_complete = false;
		_notes = new String(t._notes);
		_today = t._today;
		if(t._reminder != null)
			_reminder = new Date(t._reminder.getTime());
		else
			_reminder = null;
		_logged = false;
		_tagString = t._tagString;
		if(t._tags != null)
			_tags = (ArrayList<Integer>)t._tags.clone();
		else
			_tags = null;
		_repeat = t._repeat;
		_repeated = false;
		_interval = t._interval;
		_method = t._method;
		_completion = t._completion;
		_repeatDoW = t._repeatDoW;
		_repeatWithParent = t._repeatWithParent;
		_priority = t._priority;
		_star = t._star;
		_viewed = false;
		_parent = t._parent;
		_parentTask = t._parentTask;
		_completedon = 0;
		_status = t._status;
		_person = t._person;
		_assignedby = t._assignedby;

		_sortOrder = SORTNOTLOADED;
		_modified = null;
		_syncid = -1;
		_dirty = true;
	}
	
	// reads the columns of a task row by position
	public void load(Cursor c) {
		// Positions must match the column order of the query that produced the cursor; a date
		// column holding 0 is read as no date, which mirrors save writing 0.0 for null.
		_id = c.getInt(0);
		_subject = c.getString(1);
		_projectID = c.getInt(2);
		_contextID = c.getInt(3);
		_today = c.getInt(4) != 0;
		double date = c.getDouble(5);
		if(date == 0)
			_start = null;
		else {
			DateTime dt = new DateTime(date);
			_start = dt.decode();
		}
		date = c.getDouble(6);
		if(date == 0)
			_due = null;
		else {
			DateTime dt = new DateTime(date);
			_due = dt.decode();
		}
		_complete = c.getInt(7) != 0;
		_tagString = c.getString(8);
		date = c.getDouble(9);
		if(date == 0)
			_reminder = null;
		else {
			DateTime dt = new DateTime(date);
			_reminder = dt.decode();
		}
		_logged = c.getInt(10) != 0;
		_repeat = c.getInt(11) != 0;
		_repeated = c.getInt(12) != 0;
		_method = c.getInt(13);
		_interval = c.getInt(14);
		_completion = c.getInt(15) != 0;
		_repeatWithParent = c.getInt(16) != 0;
		date = c.getDouble(17);
		if(date == 0)
			_modified = null;
		else {
			DateTime dt = new DateTime(date);
			_modified = dt.decode();
		}
		_priority = c.getInt(18);
		_syncid = c.getInt(19);
		_notes = c.getString(20);
		_dirty = c.getInt(21) != 0;
	    _calid = c.getInt(23);
	    _star = c.getInt(24) != 0;
	    _viewed = c.getInt(25) != 0;
	    _parent = c.getInt(26);
	    _completedon = c.getInt(27);
	    _status = c.getInt(28);
	    // Feeds the comma-separated person column into _person through parsePerson.
	    parsePerson(c.getString(29));
	    _assignedby = c.getString(30);
	    _dueTime = c.getInt(31) != 0;
	    _repeatDoW = c.getInt(32);
	    _startTime = c.getInt(33) != 0;
	}
	
	/**
	 * Splits a comma-separated id string into _tags, skipping empty items and duplicates, so
	 * "4,,7,4" gives [4, 7]; a non-numeric item makes Integer.valueOf throw NumberFormatException.
	 * After the call _tagString always equals str.
	 */
	public void parseTag(String str) {
		if(_tagString==null || !_tagString.equals(str))
			_tagString = str;
		_tags = new ArrayList<Integer>();
		if(str != null) {
			String[] list = str.split(",");
			for(String item : list) {
				if(item.length()>0) {
					Integer tag = Integer.valueOf(item);
					if(!_tags.contains(tag))
						_tags.add(tag);
				}
			}
		}
	}

	/**
	 * Unlike parseTag, duplicates are kept; empty items are skipped, so "3,,5" gives [3, 5].
	 */
	public void parsePerson(String str) {
		_person.clear();
		if(str.length()>0) {
			String[] list = str.split(",");
			for(String item : list) {
				if(item.length()>0)
					_person.add(Integer.valueOf(item));
			}
		}
	}
	
	public String getTagStr() {
		return _tagString;
	}
	
	/**
	 * Joins the names of the tags that the database still knows, separated by ", "; an id that
	 * fetchTag cannot find is skipped without leaving a gap.
	 */
	public String getParsedTagStr(Database db) {
		String result = "";
		
		// Makes sure _tags has been parsed from _tagString before the loop reads it.
		if(_tags == null)
			getTags();
		
		for(int loop=0; loop<_tags.size(); loop++) {
			Tag tag = db.fetchTag(_tags.get(loop));
			if(tag != null) {
				if(result.length()>0)
					result += ", ";
				result += tag.getName();
			}
		}
		
		return result;
	}
	
	/**
	 * Inverse of parsePerson: [3, 5] becomes "3,5", and an empty list becomes "". save stores this
	 * string.
	 */
	public String getPersonStr() {
		String result = "";
		
		for(int loop=0; loop<_person.size(); loop++) {
			 if(result.length()>0)
				 result += ",";
			result += _person.get(loop).toString();
		}
		
		return result;
	}
	
	public String getParsedPersonStr(Database db) {
		String result = "";
		
		for(int loop=0; loop<_person.size(); loop++) {
			Person p = db.fetchPerson(_person.get(loop));
			if(p != null) {
				if(result.length()>0)
					result += ", ";
				result += p.getName();
			}
		}
		
		return result;
	}
	
	public int getId() {
		return _id;
	}
	public void setId(int id) {
		_id = id;
	}
	public boolean getComplete() {
		return _complete;
	}
	/**
	 * Converts the stored int day back to a Date; 0 gives null.
	 */
	public Date getCompletedOn() {
		if(_completedon == 0)
			return null;
		
		DateTime d = new DateTime(_completedon);
		return d.decode();
	}
	public void setCompletedOn(Date date) {
		if(date == null)
			_completedon = 0;
		else {
			DateTime d = DateTime.encode(date);
			_completedon = (int)d.getValue();
		}
	}
	/**
	 * Acts only on a real change, so marking an already completed task complete again keeps its
	 * original completion day.
	 */
	public void setComplete(boolean complete) {
		if(complete != _complete) {
			_complete = complete;
			if(complete)
				_completedon = (int)DateTime.Today().getValue();
			else
				_completedon = 0;
		}
	}
	public String getSubject() {
		return _subject;
	}
	public void setSubject(String subject) {
		_subject = subject;
	}
	public int getProject() {
		return _projectID;
	}
	public void setProject(int id) {
		_projectID = id;
	}
	public int getContext() {
		return _contextID;
	}
	public void setContext(int id) {
		_contextID = id;
	}
	public Date getStart() {
		return _start;
	}
	
	/**
	 * Reads _startTime, so setStartTime must be called first when both change. Without a time the
	 * date is cut to local midnight; with a time a private copy is stored. A null start also
	 * clears the time flag.
	 */
	public void setStart(Date date) {
		_start = date;
		if(_start != null) {
			if(!_startTime)
				_start = new Date(_start.getYear(), _start.getMonth(), _start.getDate());
			else
				_start = new Date(date.getTime());
		}
		else
			_startTime = false;
	}
	
	public Date getDue() {
		return _due;
	}
	
	/**
	 * Same truncation and copy rules as setStart. Giving a date also moves a status from HOLD
	 * through SOMEDAY (6 to 8) back to NONE; for example, a postponed task that gets a due date
	 * becomes status 0.
	 */
	public void setDue(Date date) {
		_due = date;
		if(_due != null) {
			if(!_dueTime)
				_due = new Date(_due.getYear(), _due.getMonth(), _due.getDate());
			else
				_due = new Date(date.getTime());
			// Range check on the status codes: STATUS_HOLD is 6 and STATUS_SOMEDAY is 8.
			if(_status>=STATUS_HOLD && _status<=STATUS_SOMEDAY)
				_status = STATUS_NONE;
		}
		else
			_dueTime = false;
	}
	
	public boolean getStartTime() {
		return _startTime;
	}
	
	public void setStartTime(boolean time) {
		_startTime = time;
	}
	
	public boolean getDueTime() {
		return _dueTime;
	}
	
	public void setDueTime(boolean time) {
		_dueTime = time;
	}
	
	public String getNotes() {
		return _notes;
	}
	
	public void setNotes(String notes) {
		_notes = notes;
	}
	
	public boolean getToday() {
		return _today;
	}
	
	public void setToday(boolean today) {
		_today = today;
	}
	
	public ArrayList<Integer> getTags() {
		if(_tags==null)
			parseTag(_tagString);
		return _tags;
	}
	
	/**
	 * Rebuilds _tagString from the list, so [4, 7] gives "4,7" and an empty list gives "". _tags
	 * is cleared so the next getTags call parses the new string.
	 */
	public void setTags(ArrayList<Integer> tags) {
		int size = tags.size();
		_tags = null;
		_tagString = "";
		for(int loop=0; loop<size; loop++) {
			if(loop != 0)
				_tagString += ",";
			_tagString += Integer.toString(tags.get(loop));
		}
	}
	
	public Date getReminder() {
		return _reminder;
	}
	
	public void setReminder(Date date) {
		_reminder = date;
		if(_reminder != null)
			_reminder = new Date(date.getTime());
	}
	
	public boolean getLogged() {
		return _logged;
	}
	
	public void setLogged(boolean value) {
		_logged = value;
	}
	
	public int getPriority() {
		return _priority;
	}
	
	public void setPriority(int priority) {
		_priority = priority;
	}
	
	public boolean getStar() {
		return _star;
	}
	
	public void setStar(boolean star) {
		_star = star;
	}
	
	public int getParent() {
		return _parent;
	}
	
	public void setParent(int parent) {
		_parent = parent;
	}
	
	public boolean isDirty() {
		return _dirty;
	}
	
	/**
	 * _repeated is reset only when repeat, method, interval or completion changes; a new
	 * repeatWithParent or day-of-week value leaves it as it is.
	 */
	public void setRepeat(Repeat rep) {
		if(rep.repeat != _repeat || rep.method != _method ||
				rep.interval != _interval || rep.completion != _completion)
			_repeated = false;
	
		_repeat = rep.repeat;
		_method = rep.method;
		_interval = rep.interval;
		_completion = rep.completion;
		_repeatWithParent = rep.repeatWithParent;
		_repeatDoW = rep.dow;
	}
	
	public Repeat getRepeat() {
		Repeat repeat = new Repeat();
		repeat.repeat = _repeat;
		repeat.method = _method;
		repeat.interval = _interval;
		repeat.completion = _completion;
		repeat.repeatWithParent = _repeatWithParent;
		repeat.dow = _repeatDoW;
		
		return repeat;
	}
	
	public boolean getRepeated() {
		return _repeated;
	}
	
	public void setRepeated(boolean value) {
		_repeated = value;
	}
	
	public void clearRepeated() {
		_repeated = false;
	}

	public int getSyncId() {
		return _syncid;
	}
	
	public void setSyncId(int id) {
		_syncid = id;
	}
	
	public int getCalendarId() {
		return _calid;
	}

	public void setCalendarId(int id) {
		_calid = id;
	}
	
	public int getStatus() {
		return _status;
	}
	
	public void setStatus(int status) {
		_status = status;
	}

	public ArrayList<Integer> getPerson() {
		return _person;
	}
	
	public void setPerson(ArrayList<Integer> person) {
		_person = person;
	}
	
	public String getAssignedBy() {
		return _assignedby;
	}
	
	public void setAssignedBy(String who) {
		_assignedby = who;
	}

	public Date getModified() {
		return _modified;
	}
	
	public void setModified(Date date) {
		_modified = date;
	}

	/**
	 * Dates are encoded as DateTime values with 0.0 for none, and booleans as 1/0. The id, dirty
	 * flag and modified date are not written.
	 */
	public ContentValues save() {
		ContentValues values = new ContentValues();
		
		values.put("subject", _subject);
		values.put("project", _projectID);
		values.put("context", _contextID);
		
		if(_start != null)
			values.put("start", DateTime.encode(_start).getValue());
		else
			values.put("start", 0.0);
		
		if(_due != null)
			values.put("due", DateTime.encode(_due).getValue());
		else
			values.put("due", 0.0);
		
		values.put("starttime", _startTime?1:0);
		
		values.put("duetime", _dueTime?1:0);
		
		values.put("complete", _complete?1:0);
		values.put("completedon", _completedon);
		values.put("notes", _notes);
		values.put("today", _today?1:0);
		values.put("tags", getTagStr());
		values.put("logged", _logged?1:0);
		
		if(_reminder != null)
			values.put("reminder", DateTime.encode(_reminder).getValue());
		else
			values.put("reminder", 0.0);
		
		values.put("repeat", _repeat?1:0);
		values.put("repeated", _repeated?1:0);
		values.put("method", _method);
		values.put("interval", _interval);
		values.put("completion", _completion?1:0);
		values.put("repeatparent", _repeatWithParent?1:0);
		values.put("syncid", _syncid);
		values.put("priority", _priority);
		values.put("status", _status);
		values.put("calid", _calid);
		values.put("star", _star?1:0);
		values.put("viewed", _viewed?1:0);
		values.put("parent", _parent);
		values.put("person", getPersonStr());
		values.put("assignedby", _assignedby);
		values.put("repeatDOW", _repeatDoW);
		
		return values;
	}

	/**
	 * Static state shared by every comparison: SortDB resolves projects, contexts and statuses,
	 * and SortList is searched by find for parents.
	 */
	public static Database SortDB;
	public static ArrayList<Task> SortList;
	
	public static int SortFirst;
	public static int SortSecond;
	public static int SortThird;
	public static boolean SortFloatTop;
	/**
	 * Reference time in milliseconds, compared against due times in sortByDate and isOverdue.
	 */
	public static long today;

	public static class Sort {
		int id;
		int order;
	};
	public static ArrayList<Sort> SortOrder;
	
	/**
	 * With a due date and no time, the due is treated as the end of that day by adding 86399999
	 * ms, so such a task ranks after timed tasks on the same day. Tasks with a due date come
	 * first, but an undated task flagged today moves ahead of one due today or later when
	 * SortFloatTop is set. When neither task has a due date, a today-flagged task comes first,
	 * then an incomplete one.
	 */
	private static int sortByDate(Task t1, Task t2) {
		int multi;
		if(SortFloatTop)
			multi = -1;
		else
			multi = 1;
		
		long dt1 = 0;
		long dt2 = 0;
		
		if(t1._due != null)
			dt1 = t1._due.getTime();
		if(t2._due != null)
			dt2 = t2._due.getTime();
		
		if(dt1!=0L && !t1.getDueTime())
			dt1 += 86399999L;
		if(dt2!=0L && !t2.getDueTime())
			dt2 += 86399999L;
		
		// t1 has no due date: it normally sorts after t2. If t1 is flagged today, it still sorts
		// after t2 when t2 is overdue, and it moves ahead (multi of -1) only when SortFloatTop is
		// set and t2 is due at or after today.
		if(dt1==0L && dt2>0L) {
			if(t1._today) {
				if(t2.isOverdue(SortDB, today))
					return 1;
				
				if(dt2 >= today)
					return 1*multi;
			}
			
			return 1;
		}
		else if(dt1>0L && dt2==0L) {
			if(t2._today) {
				if(t1.isOverdue(SortDB, today))
					return -1;
				
				if(dt1 >= today)
					return -1*multi;
			}
			
			return -1;
		}
		else if(dt1 > 0L && dt2 > 0L) {
			if(dt1 < dt2)
				return -1;
			if(dt1 > dt2)
				return 1;
			else
				return 0;
		}
		
		if(t1._today && !t2._today)
			return -1;
		if(!t1._today && t2._today)
			return 1;
		if(t1._complete && !t2._complete)
			return 1;
		if(!t1._complete && t2._complete)
			return -1;
		
		return 0;
	}
	
	/**
	 * Unlike sortByDate, tasks without a start date sort before dated ones; dated tasks go in
	 * ascending order.
	 */
	private static int sortByStart(Task t1, Task t2) {
		
		long dt1 = 0;
		long dt2 = 0;
		
		if(t1._start != null)
			dt1 = t1._start.getTime();
		if(t2._start != null)
			dt2 = t2._start.getTime();
		
		if(dt1 == 0L && dt2 >0L)
			return -1;
		
		if(dt1 > 0L && dt2 == 0L)
			return 1;
		
		if(dt1 > 0L && dt2 > 0L) {
			if(dt1 < dt2)
				return -1;
			if(dt1 > dt2)
				return 1;
			else
				return 0;
		}
		
		if(t1._today && !t2._today)
			return -1;
		if(!t1._today && t2._today)
			return 1;
		if(t1._complete && !t2._complete)
			return 1;
		if(!t1._complete && t2._complete)
			return -1;
		
		return 0;
	}
	
	/**
	 * Tasks whose project cannot be fetched go last; all others are ordered by project name under
	 * the shared collator. Two tasks without a project tie.
	 */
	private static int sortByProject(Task t1, Task t2) {

		Project p1 = SortDB.fetchProject(t1._projectID);
		Project p2 = SortDB.fetchProject(t2._projectID);
		
		if(p1==null && p2!=null)
			return 1;
		if(p1!=null && p2==null)
			return -1;
		if(p1!=null && p2!=null)
			return collator.compare(p1.getName(), p2.getName());
			
		return 0;
	}
	
	private static int sortByContext(Task t1, Task t2) {

		Context c1 = SortDB.fetchContext(t1._contextID);
		Context c2 = SortDB.fetchContext(t2._contextID);
		
		if(c1==null && c2!=null)
			return 1;
		if(c1!=null && c2==null)
			return -1;
		if(c1!=null && c2!=null)
			return collator.compare(c1.getName(), c2.getName());
		
		return 0;
	}
	
	/**
	 * Higher priority first, so PRIORITY_TOP (3) precedes PRIORITY_LOW (0).
	 */
	private static int sortByPriority(Task t1, Task t2) {
		
		if(t1._priority > t2._priority)
			return -1;
		if(t1._priority < t2._priority)
			return 1;
		
		return 0;
	}
	
	/**
	 * Localized status names, loaded once from resources on first use. Statuses are ordered
	 * alphabetically by these names, so the order depends on the language, and a code outside 0–10
	 * uses the name at index 0.
	 */
	private static String[] SortStatus = null;
	private static int sortByStatus(Task t1, Task t2) {
		
		if(SortStatus == null)
			SortStatus = SortDB.getDBContext().getResources().getStringArray(R.array.Statuses);

		String s1, s2;
		
		if(t1._status<0 || t1._status>STATUS_REFERENCE)
			s1 = SortStatus[0];
		else
			s1 = SortStatus[t1._status];

		if(t2._status<0 || t2._status>STATUS_REFERENCE)
			s2 = SortStatus[0];
		else
			s2 = SortStatus[t2._status];

		return s1.compareToIgnoreCase(s2);
	}
	
	private static int sortByStar(Task t1, Task t2) {

		if(t1._star && !t2._star)
			return -1;
		if(!t1._star && t2._star)
			return 1;
		
		return 0;
	}
	
	/**
	 * Incomplete before complete; among equals, the earlier completion day comes first.
	 */
	private static int sortByComplete(Task t1, Task t2) {
		
		if(t1._complete && !t2._complete)
			return 1;
		if(!t1._complete && t2._complete)
			return -1;
		
		if(t1._completedon < t2._completedon)
			return -1;
		if(t1._completedon > t2._completedon)
			return 1;
		else
			return 0;
	}
	
	/**
	 * SORTNOTLOADED marks an uncached drag-drop position. SORTNOTSET, returned by loadSort for ids
	 * missing from SortOrder, is large so that such tasks fall after any stored position below it.
	 */
	private static int SORTNOTLOADED = -100;
	private static int SORTNOTSET = 1000000;
	private static int loadSort(int id) {
		
		for(Sort sort : SortOrder) {
			if(sort.id == id)
				return sort.order;
		}
		return SORTNOTSET;
	}
	/**
	 * Positions are looked up once per task and cached in _sortOrder, and only the constructors
	 * reset that cache. If neither task has a stored position they are ordered by id, so rows
	 * added earlier come first.
	 */
	private static int sortByOrder(Task t1, Task t2) {
		
		if(t1._sortOrder==SORTNOTLOADED)
			t1._sortOrder = loadSort(t1._id);
		if(t2._sortOrder==SORTNOTLOADED)
			t2._sortOrder = loadSort(t2._id);
		
		if(t1._sortOrder==SORTNOTSET && t2._sortOrder==SORTNOTSET) {
			if(t1._id<t2._id)
				return -1;
			if(t1._id>t2._id)
				return 1;
		} else {
			if(t1._sortOrder<t2._sortOrder)
				return -1;
			if(t1._sortOrder>t2._sortOrder)
				return 1;
		}
		
		return 0;
	}
	
	/**
	 * Completed tasks always follow incomplete ones, whatever keys are chosen. Otherwise SortFirst
	 * decides; on a tie SortSecond and then SortThird are tried, and finally the subject, unless
	 * one of the levels already compared subjects (found). A drag-and-drop first key stops after
	 * its own result.
	 */
	private static int compare(Task t1, Task t2) {
		int result = 0;
		boolean found = false;
		
			if(t1.getComplete() && !t2.getComplete())
				result = 1;
			else if(!t1.getComplete() && t2.getComplete())
				result = -1;
			else {
				switch(SortFirst) {
				case BYDUE:
					result = sortByDate(t1, t2);
					break;
					
				case BYSTART:
					result = sortByStart(t1, t2);
					break;
					
				case BYSTATUS:
					result = sortByStatus(t1, t2);
					break;

				case BYSUBJECT:
					result = collator.compare(t1._subject, t2._subject);
					found = true;
					break;
					
				case BYSTAR:
					result = sortByStar(t1, t2);
					break;
					
				case BYPROJECT:
					result = sortByProject(t1, t2);
					break;
					
				case BYCONTEXT:
					result = sortByContext(t1, t2);
					break;
					
				case BYPRIORITY:
					result = sortByPriority(t1, t2);
					break;
					
				case BYCOMPLETE:
					result = sortByComplete(t1, t2);
					break;
					
				case BYDRAGDROP:
					result = sortByOrder(t1, t2);
					break;
				}
				
				if(SortFirst!=BYDRAGDROP && result==0) {
					switch(SortSecond) {
					case BYDUE:
						result = sortByDate(t1, t2);
						break;
						
					case BYSTART:
						result = sortByStart(t1, t2);
						break;
						
					case BYSTATUS:
						result = sortByStatus(t1, t2);
						break;
						
					case BYSUBJECT:
						result = collator.compare(t1._subject, t2._subject);
						found = true;
						break;
						
					case BYSTAR:
						result = sortByStar(t1, t2);
						break;
						
					case BYPROJECT:
						result = sortByProject(t1, t2);
						break;
						
					case BYCONTEXT:
						result = sortByContext(t1, t2);
						break;
						
					case BYPRIORITY:
						result = sortByPriority(t1, t2);
						break;
						
					case BYCOMPLETE:
						result = sortByComplete(t1, t2);
						break;
					}
					
					if(result == 0) {
						switch(SortThird) {
						case BYDUE:
							result = sortByDate(t1, t2);
							break;
							
						case BYSTART:
							result = sortByStart(t1, t2);
							break;
							
						case BYSTATUS:
							result = sortByStatus(t1, t2);
							break;
							
						case BYSUBJECT:
							result = collator.compare(t1._subject, t2._subject);
							found = true;
							break;
							
						case BYSTAR:
							result = sortByStar(t1, t2);
							break;
							
						case BYPROJECT:
							result = sortByProject(t1, t2);
							break;
							
						case BYCONTEXT:
							result = sortByContext(t1, t2);
							break;
							
						case BYPRIORITY:
							result = sortByPriority(t1, t2);
							break;
							
						case BYCOMPLETE:
							result = sortByComplete(t1, t2);
							break;
						}
						
						if(!found && result==0)
							result = collator.compare(t1._subject, t2._subject);
					}
				}
			}
		
		return result;
	}
	
	/**
	 * Resolves the parent from SortList once. While scanning, every task met before the parent
	 * whose _parent is this task's id gets this task cached as its parent.
	 */
	private void find() {
		if(_parent!=-1 && _parentTask==null) {
			for(Task t : SortList) {
				if(t._id==_parent) {
					_parentTask = t;
					break;
				}
				else if(t._parent==_id)
					t._parentTask = this;
			}			
		}
	}

	@Override
	public int compareTo(Task t) {
		
		if(_parent == t._id)
			return 1;
		else if(_id == t._parent)
			return -1;
		else if(_parent == t._parent)
			return compare(this, t);
			
		find();
		t.find();
			
		if(_parentTask!=null && t._parentTask!=null)
			return compare(_parentTask, t._parentTask);
		else if(_parentTask==null && t._parentTask==null)
			return compare(this, t);
		else if(_parentTask!=null && t._parentTask==null)
			return compare(_parentTask, t);
		else if(_parentTask==null && t._parentTask!=null)
			return compare(this, t._parentTask);
		else
			return compare(this, t);
	}
	
	/**
	 * Moves start, due and reminder forward by diff in DateTime units, which the daily case treats
	 * as days. When complete is true, a date in the past is first brought up to today. Example:
	 * due 100, today 110, diff 7 gives offset 10 and a new due of 117. Each date gets its own
	 * offset, so the spacing between start and due can change.
	 */
	private static void correctTimes(Task t, DateTime today, boolean complete, long diff) {
		if(t._start != null) {
			DateTime date = DateTime.encode(t._start);
			long completeOffset = 0;
			if(complete) {
				completeOffset = (int)today.getValue() - (int)date.getValue();
				if(completeOffset < 0)
					completeOffset = 0;
			}
			date.setValue(date.getValue() + diff + completeOffset);
			t._start = date.decode();
		}
		if(t._due != null) {
			DateTime date = DateTime.encode(t._due);
			long completeOffset = 0;
			if(complete) {
				completeOffset = (int)today.getValue() - (int)date.getValue();
				if(completeOffset < 0)
					completeOffset = 0;
			}
			date.setValue(date.getValue() + diff + completeOffset);
			t._due = date.decode();
		}
		if(t._reminder != null) {
			DateTime date = DateTime.encode(t._reminder);
			long completeOffset = 0;
			if(complete) {
				completeOffset = (int)today.getValue() - (int)date.getValue();
				if(completeOffset < 0)
					completeOffset = 0;
			}
			date.setValue(date.getValue() + diff + completeOffset);
			t._reminder = date.decode();
		}
	}
	
	/**
	 * Creates the next occurrence when the repeat kind matches the call: courseCompletion false
	 * handles due-date repeats, true handles completion repeats. Returns true only if a copy was
	 * saved; tasks without a due date, already repeated, or using EVERY/ONTHE return false.
	 */
	public boolean handleRepeat(boolean courseCompletion, Database db) {
		boolean changed = false;
		
		DateTime today = DateTime.Today();
		
		// The copy is taken before the checks, with id -1, incomplete and not repeated, so it can
		// be saved as a new row.
		Task t = new Task(this);
		
		long now = DateTime.Now().decode().getTime();
		
		if(_due == null)
			return false;
		
		if(_repeat && !_repeated && _completion==courseCompletion) {
			DateTime date;
			
			// The interval is measured from the start date when there is one, otherwise from the
			// due date.
			if(_start != null)
				date = DateTime.encode(_start);
			else
				date = DateTime.encode(_due);
			
			long diff;
			if(_method == DAILY)
				diff = _interval;
			else if(_method == WEEKLY)
				diff = _interval * 7;
			else if(_method == MONTHLY) {
				Date dt = date.decode();
				int month = dt.getMonth() + _interval;
				while(month>=12) {
					month -= 12;
					dt.setYear(dt.getYear() + 1);
				}
				dt.setMonth(month);
				diff = (int)DateTime.encode(dt).getValue() - (int)date.getValue();
			}
			else if(_method == YEARLY) {
				Date dt = date.decode();
				dt.setYear(dt.getYear()+_interval);
				diff = (int)DateTime.encode(dt).getValue() - (int)date.getValue();
			}
			else
				return false;
			
			correctTimes(t, today, _completion, diff);
			
			// A due-date repeat fires only once its due time has passed; a completion repeat fires
			// at once. The original is marked repeated and saved first, so it cannot spawn a
			// second copy.
			if((!_completion && _due.getTime() <= now) || _completion) {
				changed = true;
				_repeated = true;
				db.saveTask(this);
			}
			
			if(changed) {
				// saveTask returns the new row id, which the copied subtasks below use as their
				// parent.
				t._id = db.saveTask(t);
				
				ArrayList<Task> list = db.fetchTaskByParent(_id);
				if(list.size() > 0) {
					int count = list.size();
					for(int loop=0; loop<count; loop++) {
						// Only subtasks that follow their parent and have not yet repeated are
						// copied. Each is re-parented to the new occurrence, shifted by the same
						// diff, and its original is marked repeated.
						if(list.get(loop).getRepeat().repeatWithParent && !list.get(loop)._repeated) {
							Task child = new Task(list.get(loop));
							child._parent = t._id;
							child._complete = false;
							child._repeated = false;
							
							list.get(loop)._repeated = true;
							db.saveTask(list.get(loop));
							
							correctTimes(child, today, _completion, diff);
							
							db.saveTask(child);
						}
					}
					return changed;
				}
				else
					return changed;
			}
		}
		return false;
	}
	
	/**
	 * Equality compares content only: subject, project, context, priority, star, parent, notes,
	 * due and start. Ids, completion and tags are ignored, so a saved task and its copy can be
	 * equal.
	 */
	@Override
	public boolean equals(Object o) {
		if(o.getClass() == Task.class) {
			Task task = (Task)o;
			if(_subject.equals(task._subject) && _projectID == task._projectID &&
					_contextID == task._contextID && _priority == task._priority &&
					_star == task._star && _parent == task._parent &&
					_notes.equals(task._notes) &&
					(_due == null ? task._due == null : _due.equals(task._due)) &&
					(_start == null ? task._start == null : _start.equals(task._start)))
				return true;
		}
		
		return false;
	}
	
	/**
	 * A completed task is never overdue. Otherwise it is overdue when the due time is before today
	 * (milliseconds); failing that it takes the answer of its parent task, loaded and cached on
	 * demand, or else of its project. The self check stops a task that lists itself as parent from
	 * recursing into itself.
	 */
	public boolean isOverdue(Database db, long today) {
		
		if(_complete)
			return false;
		
		if(_due != null && _due.getTime() < today)
			return true;
		
		if(_parent != -1) {
			if(_parentTask == null)
				_parentTask = db.fetchTask(_parent);
			if(_parentTask!=null && _parentTask!=this)
				return _parentTask.isOverdue(db, today);
		}
		
		if(_projectID != -1) {
			Project parent = db.fetchProject(_projectID);
			if(parent != null)
				return parent.isOverdue(db, today);
		}
		
		return false;
	}
	
	/**
	 * Opens its own Database and closes it after a single query, so each call costs a database
	 * open.
	 */
	public boolean hasChildren(android.content.Context cxt) {
		Database db = new Database(cxt);
		boolean result = db.fetchTaskByParent(_id).size()>0;
		db.close();

		return result;
	}
}
