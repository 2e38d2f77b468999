/*
 * Stores a task manager's data in one SQLite database and offers typed fetch, save, delete and
 * count operations over it. The tables hold tasks, projects, contexts, tags, people, notes and
 * per-view sort orders. One helper and connection are shared through a reference count that open()
 * raises and close() lowers. Projects and contexts are also kept in in-memory lists that fetch and
 * save fill. Deletes either flag a row deleted and dirty for sync or remove it, and save and
 * several deletes then run a sync, notify the task list, or both. The folder and date counts build
 * where clauses from day-based DateTime values and add open subtasks from a list that
 * beginCounting loads once and that must be loaded before any method reads it.
 */
package com.meldeno.DueToday;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldeno.DueToday.Adapters.TaskAdapter;
import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.DataStorage;
import com.meldeno.DueToday.DataTypes.Note;
import com.meldeno.DueToday.DataTypes.Person;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.Providers.TaskList;
import com.meldeno.DueToday.Receivers.ProximityReceiver;
import com.meldeno.DueToday.Services.AlarmService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The constructor leaves each instance with one open reference, so every instance needs one
 * matching close(). fetchProject and fetchContextsCursor call open() themselves and release it in
 * a finally block, which leaves the count unchanged.
 */
public class Database {
    private SQLiteDatabase _db;
    private DatabaseHelper _helper;
    /**
     * Static, so constructing any instance replaces the Context that every instance then uses for
     * the helper, preferences, reminders, sync and task-list notifications.
     */
    private static Context _context;
    /**
     * Holds projects read by fetchProject and projects updated through save, searched by id in a
     * linear scan. save puts the very object passed in into the list, so later fetchProject calls
     * return that object without reading the table. Only drop() clears the list.
     */
    private ArrayList<Project> _projectCache;
    /**
     * Same role as the project list, for contexts read by fetchContext or updated through save.
     */
    private ArrayList<Cxt> _contextCache;
    /**
     * Number of open() calls not yet balanced by close(); the connection is live while this is
     * above zero.
     */
    private int _openCount;

 // ==========================
    // = Database Maintenance =
    // ==========================

    private static final String DATABASE_NAME = "tasks";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file and calls
     * onUpgrade when the file is older.
     */
    private static final int DATABASE_VERSION = 23;

    /**
     * Opens or creates the database file named by DATABASE_NAME and hands its connection to
     * open(); a brand-new file gets its tables from onCreate.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Wraps a column list in a create statement. For example, table "tags" with "`name` text
         * not null" gives "create table tags (`name` text not null);".
         */
        private static String createSQL(String table, String def){
            return String.format("create table %s (%s);", table, def);
        }

        /**
         * Runs the create statements one after another; an exception from any of them stops the
         * rest.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The task, project, context, tag, notes and people definitions are repeated in
            // drop(), so a column change must be made in both places for a recreated database to
            // match a new one. subject, notes and person are not null and have no default, so
            // every insert must supply them. parent defaults to -1, the value the queries here
            // treat as a top-level task.
            String sql = createSQL("tasks", "`id` integer primary key autoincrement, " +
                                "`syncid` integer, `dirty` integer, `modified` double, `deleted` integer, " +
                                "`created` double default 0.0," +
                                "`subject` text not null, `project` integer, " +
                                "`context` integer, `today` integer, `start` double, "+
                                "`due` double, `complete` integer, `tags` string, `reminder` double, " +
                                "`logged` integer, `repeat` integer, `repeated` integer, `method` integer, " +
                                "`interval` integer, `completion` integer, `repeatparent` integer, "+
                                "`priority` integer not null default 1, `notes` text not null, "+
                                "`calid` integer not null default -1,"+
                                "`star` integer not null default 0,"+
                                "`viewed` integer not null default 0,"+
                                "`parent` integer not null default -1,"+
                                "`completedon` integer not null default 0,"+
                                "`status` integer not null default 0,"+
                                "`delegated` integer not null default -1,"+
                                "`person` string not null,"+
                                "`assignedby` string default \"\",`starttime` integer not null default 0,`duetime` integer not null default 0," +
                                "`repeatDOW` integer not null default 0," +
                                "`new` integer not null default 0," +
                                "`nagging` integer not null default 0," +
                                "`length` integer not null default 0," +
                                "`timer` integer not null default 0," +
                                "`timeron` double not null default 0.0"
                            );
            
            db.execSQL(sql);
            
            // Project rows with parent -1 form the top level that fetchProjects(-1),
            // fetchProjectCursor(-1) and fetchNewProjects start from.
            sql = createSQL("projects", "`id` integer primary key autoincrement, " +
                    "`syncid` integer, `dirty` integer, `modified` double, `deleted` integer, "+
                    "`created` double default 0.0," +
                    "`parent` integer, `name` text not null, " +
                    "`due` double, `context` integer, `complete` integer, "+
                    "`tags` string, `pinned` integer, `status` integer,"+
                    "`notes` string");
        
            db.execSQL(sql);
            
            sql = createSQL("contexts", "`id` integer primary key autoincrement, "+
                    "`syncid` integer, `dirty` integer, `modified` double, `deleted` integer, "+
                    "`created` double default 0.0," +
                    "`name` text not null, "+
                    "`lattitude` double, "+
                    "`longitude` double, "+
                    "`data` string,"+
                    "`method` integer not null default 0");
            
            db.execSQL(sql);
            
            sql = createSQL("tags", "`id` integer primary key autoincrement, "+
                    "`syncid` integer, `dirty` integer, `modified` double, `deleted` integer, "+
                    "`created` double default 0.0," +
                    "`name` text not null");
            
            db.execSQL(sql);

            // people carries the same syncid, dirty and deleted columns as the other data tables,
            // which clearSyncData, hasSyncData and getDeletedTeam read and write.
            sql = createSQL("people","`id` integer primary key autoincrement, "+
                    "`syncid` integer, `dirty` integer, `modified` double, `deleted` integer, "+
                    "`created` double default 0.0,"+
                    "`name` text not null,`email` text not null,`send` integer,`format` integer");
            
            db.execSQL(sql);
            
            // The sorting table has no sync columns, and drop() neither drops nor recreates it, so
            // saved view orders survive a drop.
            sql = CREATE_SORT;
            
            db.execSQL(sql);

           sql = createSQL("notes", "`id` integer primary key autoincrement, "+
                    "`syncid` integer, `dirty` integer, `modified` double, `deleted` integer, "+
                    "`created` double default 0.0,"+
                    "`title` string,`folder` integer,`added` integer,`private` integer,`text` string");
            
            db.execSQL(sql);
        }

        /**
         * On an existing database the first create statement in onCreate throws because tasks
         * already exists, which ends that call. The catch lets the upgrade go on to the per-type
         * steps.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            try {
                onCreate(db);
            } catch (SQLiteException ex) {
                // Tables may already exist.
            }
            // These empty instances serve only to reach each type's onDBUpgrade with the open
            // upgrade connection. The steps run in the order tasks, projects, contexts, notes,
            // tags, people.
            Task t = new Task();
            t.onDBUpgrade(db);

            Project p = new Project();
            p.onDBUpgrade(db);

            Cxt c = new Cxt();
            c.onDBUpgrade(db);

            Note n = new Note();
            n.onDBUpgrade(db);

            Tag tg = new Tag();
            tg.onDBUpgrade(db);
            
            Person pr = new Person();
            pr.onDBUpgrade(db);

        }

        /**
         * Passes DATABASE_NAME and DATABASE_VERSION with no cursor factory, so default cursors are
         * used.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
    }

    // ===================
    // = Field Constants =
    // ===================
    
    public static final int TODAY = 3;
    /**
     * Folder codes taken by getCount(int) and getOverdueCount(int). getFolderCount has branches
     * for ALL, INBOX, TODAY, STARRED, CONTEXTS, TAGS, PROJECTS, WEEK, HOTLIST, NEXT, SOMEDAY,
     * WAITING and FUTURE. Any other code, FOLDER_INBOX included, reaches the default branch and
     * counts 0.
     */
    public static final int INBOX = 2;
    public static final int FOLDER_INBOX = 0;
    public static final int ALL = 1;
    public static final int PROJECTS = 4;
    public static final int CONTEXTS = 5;
    public static final int NEXT = 6;
    public static final int FUTURE = 7;
    public static final int STARRED = 8;
    public static final int DATE = 9;
    public static final int SOMEDAY = 10;
    public static final int WAITING = 11;
    public static final int TEAM = 12;
    public static final int TAGS = 13;
    public static final int WEEK = 14;
    public static final int NEARBY = 15;
    /**
     * OVERDUE and HOTLIST sit outside the 1 to 15 run of the other codes; OVERDUE has no branch of
     * its own in getFolderCount.
     */
    public static final int OVERDUE = 100;
    public static final int HOTLIST = 101;

    // ============
    // = Sorting  =
    // ============
    public static final String SORT_VIEW = "view";
    /**
     * Column names of the sorting table, used by loadSortOrder and saveSortOrder.
     */
    public static final String SORT_TASK = "taskid";
    public static final String SORT_ORDER = "ordering";

    /**
     * Table name that matches CREATE_SORT.
     */
    public static final String DATABASE_SORT = "sorting";

    /**
     * view is a text column, so loadSortOrder and saveSortOrder store and match the view number as
     * a string. For example, view 3 is stored as "3" and matched with `view`='3'.
     */
    private static final String CREATE_SORT = "create table sorting (" +
                "`id` integer primary key autoincrement, " +
                "`view` text not null, " +
                "`taskid` integer, " +
                "`ordering` integer)";


    // =================================
    // = Database Maintenance Commands =
    // =================================

    public Context getDBContext() {
        // Returns the static Context shared by all instances, which is the one passed to the most
        // recent constructor call.
        return _context;
    }
    
    /**
     * Linear search of the project cache by id. It returns null when nothing matches and never
     * reads the table.
     */
    private Project searchProject(int id) {
        if (_projectCache != null) {
            for (Project p : _projectCache) {
                if (p.getId() == id) {
                    return p;
                }
            }
        }
        return null;
    }
    
    /**
     * Linear search of the context cache by id, with null on no match and no table access.
     */
    private Cxt searchContext(int id) {
        if (_contextCache != null) {
            for (Cxt c : _contextCache) {
                if (c.getId() == id) {
                    return c;
                }
            }
        }
        return null;
    }

    
    /**
     * The constructor opens the database at once, so _openCount is 1 when it returns and the
     * caller owns that reference.
     */
    public Database(Context context) {
        _context = context;
        _projectCache = new ArrayList<Project>();
        _contextCache = new ArrayList<Cxt>();
        _openCount = 0;
        open();
    }

    /**
     * Only the call that takes the count from 0 to 1 builds a helper and asks it for a writable
     * connection. That call may run onCreate or onUpgrade, and it throws SQLException if the file
     * cannot be opened. Later calls only increment the count and share the same connection.
     */
    private Database open() throws SQLException {
        if (_openCount == 0) {
            _helper = new DatabaseHelper(_context);
            _db = _helper.getWritableDatabase();
        }
        _openCount++;
        return this;
    }
    
    /**
     * Releases one reference. The helper and connection are closed only when the last reference
     * (count 1) goes. A call at count 0 does nothing, so extra close() calls cannot push the count
     * below zero. After the last close, _db still refers to the closed connection until open()
     * replaces it.
     */
    public void close() {
        if (_openCount == 1) {
            _helper.close();
            _db.close();
        }
        if (_openCount > 0) {
            _openCount--;
        }
    }
    
    /**
     * Runs a distinct query of the given columns over every row of the table with no where clause,
     * so rows flagged deleted are included. The cursor starts before the first row, and the caller
     * must close it.
     */
    public Cursor getCursor(String table, String[] fields) {
        return _db.query(true, table, fields, null, null, null, null, null,
                                                null);
    }
    
    // =============================
    // = Sync Protocol Maintenance =
    // =============================

    public void insert(String table, ArrayList<String> fields, ArrayList<String> values){
        // Writes one row from parallel field and value lists, replacing any row that has the same
        // id. fields must contain "id", and values must be at least as long as fields. Every value
        // goes in as a string, so each column's type decides how SQLite stores it.
        ContentValues content = new ContentValues();
        for (int i = 0, count =fields.size() ; i < count; i++) {
            content.put(fields.get(i), values.get(i));
        }
        
        // Any existing row with this id is deleted first, so the insert with an explicit id cannot
        // collide with it. For example, id "7" gives the filter `id`=7, which removes row 7 before
        // it is inserted again.
        String query = "`id`=" + content.getAsString("id");
        Cursor c = _db.query(true, table, new String [] {"id"}, query, null, null, null, null, null);
        if (c != null) {
            if (c.getCount() >0) {
                _db.delete(table, query, null);
            }
            c.close();
        }
        _db.insert(table, null, content);
    }

    /**
     * Drops the six data tables, clears both caches and the subtask list, then recreates the
     * tables with the same definitions as onCreate. The sorting table is left in place. Exceptions
     * in either phase are caught and ignored, so a failure part way through quietly ends that
     * phase.
     */
    public void drop() {
        try {
            _db.execSQL("DROP TABLE IF EXISTS tasks");
            _db.execSQL("DROP TABLE IF EXISTS projects");
            _db.execSQL("DROP TABLE IF EXISTS contexts");
            _db.execSQL("DROP TABLE IF EXISTS tags");
            _db.execSQL("DROP TABLE IF EXISTS notes");
            _db.execSQL("DROP TABLE IF EXISTS people");
        } catch (Exception ex) {
            
        }
        _projectCache.clear();
        _contextCache.clear();
        // Setting the list to null makes the next beginCounting reload subtasks from the new,
        // empty tables.
        subTasks = null;

        try {
            String sql = DatabaseHelper.createSQL("tasks", "`id` integer primary key autoincrement, " +
                            "`syncid` integer, `dirty` integer, `modified` double, `deleted` integer, " +
                            "`created` double default 0.0," +
                            "`subject` text not null, `project` integer, " +
                            "`context` integer, `today` integer, `start` double, "+
                            "`due` double, `complete` integer, `tags` string, `reminder` double, " +
                            "`logged` integer, `repeat` integer, `repeated` integer, `method` integer, " +
                            "`interval` integer, `completion` integer, `repeatparent` integer, "+
                            "`priority` integer not null default 1, `notes` text not null, "+
                            "`calid` integer not null default -1,"+
                            "`star` integer not null default 0,"+
                            "`viewed` integer not null default 0,"+
                            "`parent` integer not null default -1,"+
                            "`completedon` integer not null default 0,"+
                            "`status` integer not null default 0,"+
                            "`delegated` integer not null default -1,"+
                            "`person` string not null,"+
                            "`assignedby` string default \"\",`starttime` integer not null default 0,`duetime` integer not null default 0," +
                            "`repeatDOW` integer not null default 0," +
                            "`new` integer not null default 0," +
                            "`nagging` integer not null default 0," +
                            "`length` integer not null default 0," +
                            "`timer` integer not null default 0," +
                            "`timeron` double not null default 0.0"
                       );
            _db.execSQL(sql);
            
            sql = DatabaseHelper.createSQL("projects", "`id` integer primary key autoincrement, " +
                            "`syncid` integer, `dirty` integer, `modified` double, `deleted` integer, "+
                            "`created` double default 0.0," +
                            "`parent` integer, `name` text not null, " +
                            "`due` double, `context` integer, `complete` integer, "+
                            "`tags` string, `pinned` integer, `status` integer,"+
                            "`notes` string");
            
            _db.execSQL(sql);
            
            sql = DatabaseHelper.createSQL("contexts", "`id` integer primary key autoincrement, "+
                            "`syncid` integer, `dirty` integer, `modified` double, `deleted` integer, "+
                            "`created` double default 0.0," +
                            "`name` text not null, "+
                            "`lattitude` double, "+
                            "`longitude` double, "+
                            "`data` string,"+
                            "`method` integer not null default 0");
            
            _db.execSQL(sql);
            
            sql = DatabaseHelper.createSQL("tags", "`id` integer primary key autoincrement, "+
                        "`syncid` integer, `dirty` integer, `modified` double, `deleted` integer, "+
                        "`created` double default 0.0,"+
                        "`name` text not null"
                    );
            _db.execSQL(sql);

            sql = DatabaseHelper.createSQL("notes", "`id` integer primary key autoincrement, "+
                        "`syncid` integer, `dirty` integer, `modified` double, `deleted` integer, "+
                        "`created` double default 0.0,"+
                        "`title` string,`folder` integer,`added` integer,`private` integer,`text` string"
                    );
            _db.execSQL(sql);

            sql = DatabaseHelper.createSQL("people",
            "`id` integer primary key autoincrement, `syncid` integer, `dirty` integer, "+
            "`modified` double, `deleted` integer, `created` double default 0.0,"+
            "`name` text not null,`email` text not null,`send` integer,`format` integer");
            
            _db.execSQL(sql);
        } catch (Exception ex) {
            
        }
    }

    // ==========================
    // = Task Table Maintenance =
    // ==========================
    public ArrayList<Task> fetchTasks(String query, String[] fields) {
        // Returns tasks that match a raw where clause over the given columns; null selects every
        // row, deleted ones included. A query the database rejects gives an empty list instead of
        // an exception. Rows are built with the Task(Cursor) constructor, while the other task
        // fetches use load().
        Cursor c = null;

        try {
            c = _db.query(true, "tasks", fields, query, null, null,
                        null, null, null);
        } catch (SQLiteException ex) {
            c = null;
        }
        ArrayList<Task> result = new ArrayList<Task>();
        if (c != null) {
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            c.moveToFirst();
            while (c.isAfterLast() == false) {
                Task t = new Task(c);
                result.add(t);
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }

    public ArrayList<Task> fetchTasks(String query) {
        // Fetches with the full Task.FIELDS column set.
        return fetchTasks(query, Task.FIELDS);
    }

    /**
     * Collects tasks that have no sync id yet (-1) and are not flagged deleted. With
     * includeChildren true the filter is `parent`=-1, so only top-level tasks come back. With
     * false it is `parent`<>-1, so only subtasks come back.
     */
    public ArrayList<Task> fetchNewTasks(boolean includeChildren) {
        ArrayList<Task> tasks = new ArrayList<Task>();
        // For example, includeChildren false builds "(`syncid`=-1) and (`deleted`=0) and
        // (`parent`<>-1)".
        String query = "(`syncid`=-1) and "+
                                    "(`deleted`=0)"+
                                    " and (`parent`"+
                                    (includeChildren?"=":"<>")+"-1)";
        Cursor c = _db.query("tasks", Task.FIELDS, query, null, null, 
                                null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    Task task = new Task();
                    task.load(c);
                    tasks.add(task);
                } while(c.moveToNext());
            }
            c.close();
        }
        return tasks;
    }

    public ArrayList<Task> fetchModifiedTasks(boolean includeChildren) {
        // Uses the same parent split as fetchNewTasks, but for rows that already have a sync id
        // and are still dirty. setSyncId and clearDirty set dirty back to 0, which removes a row
        // from this list.
        ArrayList<Task> tasks = new ArrayList<Task>();
        String query = "(`syncid`<>-1) and "+
                                    "(`deleted`=0)"+
                                    " and (`parent`"+
                                    (includeChildren?"=":"<>")+"-1)"+
                                    " and (`dirty`=1)";
        Cursor c = _db.query("tasks", Task.FIELDS, query, null, null, 
                                null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    Task task = new Task();
                    task.load(c);
                    tasks.add(task);
                } while(c.moveToNext());
            }
            c.close();
        }
        return tasks;
    }

    /**
     * Works like fetchTasks but takes a raw ORDER BY clause such as "due"; null leaves the order
     * to SQLite.
     */
    public ArrayList<Task> fetchTasksByOrder(String query, String order) {
        Cursor c = null;
        
        try {
            c = _db.query(true, "tasks", Task.FIELDS, query, null, null, null,
                            order,
                            null);
        } catch (SQLiteException ex) {
            c = null;
        }
        ArrayList<Task> result = new ArrayList<Task>();

        if (c != null) {
            c.moveToFirst();
            while (c.isAfterLast() == false) {
                Task t = new Task();
                t.load(c);
                result.add(t);
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }

    /**
     * Returns a cursor already on its first row, or null when the query fails or matches nothing.
     * Callers can read a row without calling moveToFirst but must close any non-null result.
     */
    private Cursor fetchTaskCursor(String query, String[] fields) {
        Cursor c = null;

        try {
            c = _db.query(true, "tasks", fields, query, null, null, null, null,
                            null);
        } catch (SQLiteException ex) {
            c = null;
        }
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                return c;
            } else {
                c.close();
            }
        }
        return null;
    }

    private Cursor fetchTaskCursor(String query) {
        return fetchTaskCursor(query, Task.FIELDS);
    }
    
    /**
     * Lists the non-deleted child projects of parent in id order, with -1 giving the top level.
     * Rows named META_PROJECT are skipped, so the list can be shorter than the number of matching
     * rows.
     */
    public ArrayList<Project> fetchProjects(int parent) {
        Cursor c = null;

        try {
            c = _db.query(true, "projects", Project.FIELDS,
                                "(`parent`=" + Integer.toString(parent) + 
                                ") AND (`deleted`=0)", null, null, null, "id",
                                null);
        } catch (SQLiteException ex) {
            c = null;
        }
        ArrayList<Project> result = new ArrayList<Project>();

        if (c != null) {
            c.moveToFirst();
            while (c.isAfterLast() == false) {
                // name is declared not null in the schema, so compareTo is not called on a null
                // string here.
                if ((c.getString(c.getColumnIndex("name"))).compareTo(META_PROJECT) != 0) {
                    Project p = new Project();
                    p.load(c);
    
                    result.add(p);
                }
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }
    
    /**
     * Returns the non-deleted children of parent positioned on their first row, or null if there
     * are none. Unlike fetchProjects it applies no order and keeps META_PROJECT rows, which
     * deleteProject and countNextTasks then walk like any other project.
     */
    public Cursor fetchProjectCursor(int parent) {
        Cursor c = null;
        
        try {
            c = _db.query(true, "projects", Project.FIELDS,
                            "(`parent`=" + Integer.toString(parent) + 
                            ") AND (`deleted`=0)", null, null, null, null,
                            null);
        } catch (SQLiteException ex) {
            c = null;
        }
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                return c;
            } else {
                c.close();
            }
        }
        return null;
    }
    /**
     * Takes a raw where clause over projects and adds no deleted filter of its own, so callers
     * must include `deleted`=0 when they need it. META_PROJECT rows are still skipped.
     */
    public ArrayList<Project> fetchProjects(String query) {
        Cursor c = null;
        
        try {
            c = _db.query(true, "projects", Project.FIELDS, query, null, null,
                                    null, null, null);
        } catch (SQLiteException ex) {
            c = null;
        }
        ArrayList<Project> result = new ArrayList<Project>();
        
        if (c != null) {
            c.moveToFirst();
            while (c.isAfterLast() == false) {
                if ((c.getString(c.getColumnIndex("name"))).compareTo(META_PROJECT) != 0) {
                    Project p = new Project();
                    p.load(c);

                    result.add(p);
                }
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }

    /**
     * Same as fetchProjects(int) but ordered by name, which sets the order in which
     * fetchNewProjects visits siblings.
     */
    public ArrayList<Project> fetchProjectsInOrder(int parent) {
        Cursor c = null;

        try {
            c = _db.query(true, "projects", Project.FIELDS,
                                "(`parent`=" + Integer.toString(parent) + 
                                ") AND (`deleted`=0)", null, null, null, "name",
                                null);
        } catch (SQLiteException ex) {
            c = null;
        }
        ArrayList<Project> result = new ArrayList<Project>();

        if (c != null) {
            c.moveToFirst();
            while (c.isAfterLast() == false) {
                if ((c.getString(c.getColumnIndex("name"))).compareTo(META_PROJECT) != 0) {
                    Project p = new Project();
                    p.load(c);
    
                    result.add(p);
                }
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }
    
    /**
     * Gathers projects without a sync id by walking the tree from the top level down, so each
     * listed project comes after its ancestors have been visited.
     */
    public ArrayList<Project> fetchNewProjects() {
        ArrayList<Project> projects = new ArrayList<Project>();
        fetchNewProjects(-1, projects);
        return projects;
    }

    /**
     * Walks depth first, visiting each child right after its parent. The walk also descends into
     * projects that already have a sync id, so new projects under synced ones are found. Deleted
     * projects and everything below them are not reached, because fetchProjectsInOrder filters
     * them out.
     */
    private void fetchNewProjects(int project, ArrayList<Project> projects) {
        ArrayList<Project> temp = fetchProjectsInOrder(project);
        for(Project pr : temp) {
            if (pr.getSyncId() == -1) {
                projects.add(pr);
            }
            fetchNewProjects(pr.getId(), projects);
        }
    }

    /**
     * Marks every non-deleted descendant project complete, depth first, and then every task whose
     * project column equals id. The task query has no deleted or complete filter, so
     * flagged-deleted and already-complete tasks are saved again too. Each save runs a sync and a
     * list notification.
     */
    public void completeProject(int id) {
        ArrayList<Project> projects = fetchProjects(id);
        for(int i=0;i<projects.size();i++) {
            projects.get(i).setComplete(true);
            save(projects.get(i));
            completeProject(projects.get(i).getId());
        }
        ArrayList<Task> tasks = fetchTasks("`project`="+Integer.toString(id));
        for(Task t : tasks) {
            t.setComplete(true);
            save(t);
        }
    }

    /**
     * Returns contexts in name order, positioned on their first row. An empty query means all
     * non-deleted contexts; query must not be null. The open/close pair returns _openCount to its
     * previous value, so the cursor stays usable while the instance still holds its own reference.
     * An empty result is still returned as a cursor, positioned after the last row.
     */
    public Cursor fetchContextsCursor(String query) {
        Cursor c = null;
        open();
        try {
            if (query.length() == 0) {
                query = "`deleted`=0";
            }
            try {
                c = _db.query(true, "contexts", Cxt.FIELDS, query, null, null,
                                null, "name", null);
            } catch (SQLiteException ex) {
                c = null;
            }
            if (c != null) {
                c.moveToFirst();
            }
        } finally {
            close();
        }
        return c;
    }
    
    /**
     * Builds Cxt objects from fetchContextsCursor, so the same rules apply: "" lists every
     * non-deleted context, and a failed query gives an empty list.
     */
    public ArrayList<Cxt> fetchContexts(String selection) {
        Cursor c = fetchContextsCursor(selection);
        
        ArrayList<Cxt> result = new ArrayList<Cxt>();
        if (c != null) {
	        c.moveToFirst();
	        while (c.isAfterLast() == false) {
	            Cxt cxt = new Cxt();
	            cxt.load(c);
	            result.add(cxt);
	            c.moveToNext();
	        }
	        c.close();
        }
        return result;
    }
    
    public int save(DataStorage ds) {
        // The object's save() supplies its column values; an id of -1 marks an object that has
        // never been stored.
        ContentValues values = ds.save();
        String where = String.format("`%s`=%d", "id", ds.getId());
        // Existing rows are updated in place, and for projects and contexts the cached object with
        // the same id is replaced by ds. New objects are not added to the caches; fetchProject or
        // fetchContext adds them on first read.
        if (ds.getId() != -1) {
            _db.update(ds.getTableName(), values, where, null);
            if (ds instanceof Project) {
                Project p = searchProject(ds.getId());
                if (p != null) {
                    _projectCache.remove(p);
                }
                _projectCache.add((Project)ds);
            } else if (ds instanceof Cxt) {
                Cxt c = searchContext(ds.getId());
                if (c != null) {
                    _contextCache.remove(c);
                }
                _contextCache.add((Cxt)ds);
            }
        } else {
            // The id key is removed so autoincrement assigns one. insertOrThrow throws rather than
            // returning -1, so ds only ever receives a real id (for example 42), which save then
            // returns.
            values.remove("id");
            ds.setId((int)_db.insertOrThrow(ds.getTableName(), null, values));
        }
        // Tasks are passed to AlarmService.addReminder, and every save, insert or update alike, is
        // followed by a sync and a task-list notification.
        if (ds instanceof Task) {
            AlarmService.addReminder(_context, (Task)ds);
        }
        Sync.sync(_context);
        TaskList.notifyDatabaseModification(_context);
        
        return ds.getId();
    }

    /**
     * Fetch a single Task by its ID
     * @param id
     *            the unique ID of the Task that should be fetched.
     * @return the populated Task instance or null if the Task with given id
     *         does not exist.
     */
    public Task fetchTask(int id) {
        if (id == -1)
            return null;
        // Always read from the table, so a task deleted or saved through another object is
        // never returned stale.
        Task t = null;
        // fetchTaskCursor leaves the cursor on its row, so load can read it without calling
        // moveToFirst.
        Cursor c = fetchTaskCursor("(`id`=" + Integer.toString(id) + ") AND (`deleted`=0)");
        if (c != null) {
            t = new Task();
            t.load(c);
            c.close();
        }
        return t;
    }

    /**
     * Reads the row even when it is flagged deleted.
     */
    public Task fetchTaskNoDelete(int id) {
        // Unlike fetchTask, the filter has no deleted clause, which lets deleteTask cascade
        // through rows that are already flagged deleted.
        if (id == -1)
            return null;
        Cursor c = fetchTaskCursor("`id`=" + Integer.toString(id));
        Task t = null;
        if (c != null) {
            c.moveToFirst();
            if (c.isAfterLast() == false) {
                t = new Task();
                t.load(c);
            } 
            c.close();
        }
        return t;
    }

    /**
     * Finds the first non-deleted task with this sync id. -1 is refused up front because that is
     * the sync id of every unsynced task.
     */
    public Task fetchTaskBySyncId(int id) {
        if (id == -1)
            return null;
        Cursor c = fetchTaskCursor("(`syncid`="+Integer.toString(id)+
                                                    ") AND (`deleted`=0)");
        Task t = null;
        if (c != null) {
            c.moveToFirst();
            if (c.isAfterLast() == false) {
                t = new Task();
                t.load(c);
            } 
            c.close();
        }
        return t;
    }

    /**
     * Returns the non-deleted tasks whose parent is the given task id, complete ones included;
     * parent -1 returns every top-level task. The format produces, for example, "(`parent`=12) and
     * (`deleted`=0)".
     */
    public ArrayList<Task> fetchTaskByParent(int parent) {
        String query = String.format("(`%s`=%d) and (`%s`=0)",
                                    "parent", parent,
                                    "deleted"
                                    );
        Cursor c = fetchTaskCursor(query);
        ArrayList<Task> result = new ArrayList<Task>();
        if (c != null) {
            c.moveToFirst();
            while (c.isAfterLast() == false) {
                Task t = new Task();
                t.load(c);
                result.add(t);
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }

    /**
     * Checks the cache first, then reads the row with no deleted filter and caches it, so a
     * project flagged deleted is still returned. -1 and ids with no row give null.
     */
    public Project fetchProject(int id) {
        if (id == -1)
            return null;
        Project p = searchProject(id);

        if (p == null) {
            // The open/close pair around the read keeps the count balanced and gives the query a
            // live connection even if the instance had been fully closed.
            open();
            try {
                Cursor c = _db.query("projects", Project.FIELDS,
                        "`id`=" + Integer.toString(id), null, null, null, null);
                p = null;
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    p = new Project();
                    p.load(c);
                    _projectCache.add(p);
                } 
                if (c != null) {
                    c.close();
                }
            } finally {
                close();
            }
        }
        return p;
    }

    /**
     * Reads straight from the table, flagged-deleted rows included, and does not add the result to
     * the cache. The first matching row wins.
     */
    public Project fetchProjectBySyncId(int syncid) {
        Cursor c = _db.query("projects", Project.FIELDS,
                                        "`syncid`=" + Integer.toString(syncid),
                                        null, null, null, null);
        Project p = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            p = new Project();
            p.load(c);
        } 
        if (c != null) {
            c.close();
        }
        return p;
    }
    
    /**
     * Returns the non-deleted tag with this row id, or null. Tags are not cached, so each call
     * runs a query.
     */
    public Tag fetchTag(int id) {
        Cursor c = _db.query("tags", Tag.FIELDS,
                                "(`id`=" + Integer.toString(id) +
                                ") AND (`deleted`=0)", null, null, null, null);
        Tag t = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            t = new Tag();
            t.load(c);
        } 
        if (c != null) {
            c.close();
        }
        return t;
    }

    /**
     * Returns the first non-deleted tag with this sync id, or null.
     */
    public Tag fetchTagBySyncId(int syncid) {
        Cursor c = _db.query("tags", Tag.FIELDS,
                                "(`syncid`=" + Integer.toString(syncid) +
                                ") AND (`deleted`=0)", null, null, null, null);
        Tag t = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            t = new Tag();
            t.load(c);
        } 
        if (c != null) {
            c.close();
        }
        return t;
    }

    /**
     * sqlEscapeString wraps the name in single quotes and doubles any quote inside it, so O'Neil
     * becomes 'O''Neil' and the quote stays part of the string. The match is exact and
     * case-sensitive under SQLite's default collation.
     */
    public Tag fetchTagByName(String name) {
        String query = "(`name`="+
                        DatabaseUtils.sqlEscapeString(name)+
                        ") AND (`deleted`=0)";
        Cursor c = _db.query("tags", Tag.FIELDS,
                                query, null, null, null, null);
        Tag t = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            t = new Tag();
            t.load(c);
        } 
        if (c != null) {
            c.close();
        }
        return t;
    }

    /**
     * Checks the cache first, then the table with no deleted filter. A row read here is added to
     * the cache, and -1 or a missing id gives null.
     */
    public Cxt fetchContext(int id) {
        if (id == -1) {
            return null;
        }
        Cxt c = searchContext(id);
        if (c == null) {
            Cursor cur = _db.query("contexts", Cxt.FIELDS,
                    "`id`=" + Integer.toString(id), null, null, null, null);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    c = new Cxt();
                    c.load(cur);
                    _contextCache.add(c);
                }
                cur.close();
            }
        }
        return c;
    }

    /**
     * Returns unsynced, non-deleted contexts in name order, through the same cursor path as
     * fetchContexts.
     */
    public ArrayList<Cxt> fetchNewContexts() {
        return fetchContexts("(`syncid`=-1) and (`deleted`=0)");
    }

    /**
     * Reads the table directly, deleted rows included, and does not cache the result.
     */
    public Cxt fetchContextBySyncId(int syncid) {
        Cursor c = _db.query("contexts", Cxt.FIELDS,
                                "`syncid`=" + Integer.toString(syncid), null,
                                null, null, null);
        Cxt cxt = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            cxt = new Cxt();
            cxt.load(c);
        }
        if (c != null) {
            c.close();
        }
        return cxt;
    }

    /**
     * Counts the open tasks in project that are not overdue, plus their open subtasks. When
     * completeCount is true it also adds the open child projects that are not overdue. now is
     * truncated to the whole day, so a task due today never counts as overdue here.
     */
    public int getProjectCount(int project, boolean completeCount) {
        // For example, a current value of 100.6 becomes 100.0, and `due`>=100.0 keeps a task due
        // 100 in the count.
        double now = (int) DateTime.Now().getValue();
        String[] projectField = { "id" };
        
        // Holds task ids, so the subtask pass can skip any that are already counted.
        ArrayList<Integer> projects = new ArrayList<Integer>();
        String query;
        Cursor c;

        // Loads subTasks if needed; the loop below iterates that list and would throw if it were
        // null.
        beginCounting();        
        
        query = "(`deleted`=0) AND "+
                "(`project`="+Integer.toString(project)+") AND (`complete`=0) "+
                "AND ((`due`=0) OR (`due`>="+
                    Double.toString(now)+"))";
        c  = fetchTaskCursor(query, projectField);
        
        if (c != null) {
            while (c.isAfterLast() == false) {
                projects.add(c.getInt(0));
                c.moveToNext();
            }
            c.close();
        }
        // A subtask counts when its parent is already in the list. The list grows during the loop,
        // so a grandchild is counted as well when it comes after its parent in subTasks.
        for (Task t : subTasks) {
            if (projects.contains(t.getParent()) && !projects.contains(t.getId())) {
                projects.add(t.getId());
            }
        }
        int count = projects.size();

        // Child projects are counted straight from the table with the same not-overdue test; their
        // own tasks are not added.
        if (completeCount == true) {
            projectField[0] = "id";
            query = "(`deleted`=0) AND (`parent`=" + Integer.toString(project) +
                    ") AND (`complete`=0) "+
                    "AND ((`due`=0) OR (`due`>="+
                        Double.toString(now)+"))";
            c = _db.query(true, "projects", projectField, query, null, null,
                            null, null, null);
            if (c != null) {
                count += c.getCount();
                c.close();
            }
        }
        return count;
    }

    /**
     * Mirrors getProjectCount for overdue items: tasks with due in (0, now) and, with
     * completeCount, child projects in the same window. It reads subTasks without calling
     * beginCounting, so the list must already be loaded. checkLastObject calls getProjectCount
     * first, and that call loads it.
     */
    public int getProjectOverdueCount(int project, boolean completeCount) {
        String[] taskField = new String[1];

        taskField[0] = "id";
        // Truncated the same way as in getProjectCount, so a task due earlier today is not
        // overdue. For example, now 100.6 gives 100, and `due`<100 excludes a task due 100.
        double now = (int) DateTime.Now().getValue();

        ArrayList<Integer> projects = new ArrayList<Integer>();
        String query = "(`deleted`=0) AND (`project`=" +
                Integer.toString(project) + ") AND (`complete`=0) AND "+
                "((`due`>0) AND (`due`<"+
                        Double.toString(now)+"))";
           
        Cursor c = fetchTaskCursor(query, taskField);

        if (c != null) {
            while (c.isAfterLast() == false) {
                projects.add(c.getInt(c.getColumnIndex("id")));
                c.moveToNext();
            }
            c.close();
        }

        for (Task t : subTasks) {
            if (projects.contains(t.getParent()) && !projects.contains(t.getId())) {
                projects.add(t.getId());
            }
        }
        
        int count = projects.size();

        if (completeCount == true) {
            String[] projectField = { "id" };
            query = "(`deleted`=0) AND (`parent`="
                    + Integer.toString(project) + ") AND (`complete`=0) AND "+
                    "((`due`>0) AND (`due`<"+Double.toString(now)+"))";
            c = _db.query(true, "projects", projectField, query, null, null,
                            null, null, null);
            if (c != null) {
                count += c.getCount();
                c.close();
            }
        }
        return count;
    }

    /**
     * Deletes task id and, recursively, its children that are neither complete nor deleted; the
     * task itself is read even if it is already flagged deleted. fromParent is true only on the
     * outermost call, so the task list is notified once per top-level delete.
     */
    private void deleteTask(int id, boolean notreally, boolean fromParent) {
        Task t = fetchTaskNoDelete(id);
        
        if (t != null) {
            String query = String.format("(`%s`=%d) and (`%s`=0) and (`%s`=0)",
                                        "parent", id,
                                        "complete",
                                        "deleted");
            // Children are collected before the parent row changes. The filter skips completed
            // children, so they keep their rows.
            ArrayList<Task> children = fetchTasks(query);
            int len = children.size();
            
            AlarmService.removeReminder(_context, t);
            // A soft delete (dirty and deleted set to 1, then a sync) happens only when the caller
            // asked for a real delete, sync is set up and the task already has a sync id. Every
            // other case, notreally true included, removes the row outright.
            if (notreally == false && Sync.isSetup(_context) && 
                                                    t.getSyncId() != -1) {
                ContentValues values = new ContentValues();
    
                values.put("dirty", 1);
                values.put("deleted", 1);
                _db.update("tasks", values,"`id`=" +
                                                    Integer.toString(id), null);
                Sync.sync(_context);
            } else {
                _db.delete("tasks", "id="+Integer.toString(id), null);
            }
            // Children get the same notreally choice but are judged on their own sync id. So a
            // synced parent with an unsynced child flags the parent and removes the child.
            for (int i=0;i<len;i++) {
                deleteTask(children.get(i).getId(), notreally, false);
            }
            if (fromParent) {
                TaskList.notifyDatabaseModification(_context);
            }
        }
    }
    
    /**
     * Public entry point. Because it is the outermost call, it sends the list notification.
     */
    public void deleteTask(int id, boolean notreally) {
        deleteTask(id, notreally, true);
    }

    /**
     * Passing notreally true means the matching task and its open children are removed outright
     * and never flagged.
     */
    public void deleteTaskBySyncId(int syncId) {
        Task t = fetchTaskBySyncId(syncId);
        
        if (t != null) {
            deleteTask(t.getId(), true, true);
        }
    }
    
    /**
     * Deletes project id, its notes, its non-deleted child projects (recursively) and every task
     * whose project is id. When notreally is false and sync is set up, rows are flagged dirty and
     * deleted without checking the project's own sync id; otherwise they are removed.
     */
    public void deleteProject(int id, boolean notreally) {
        boolean sync = false;
        Project pr = fetchProject(id);
        
        if (pr != null) {
            // Notes tied to a project have the title 'p' followed by the project's sync id; for
            // example, sync id 17 matches the title 'p17'.
            String noteQuery = String.format("`%s`='p%d'",
                                    "title", pr.getSyncId());
    
            if (notreally == false && Sync.isSetup(_context)) {
                ContentValues values = new ContentValues();
    
                values.put("dirty", 1);
                values.put("deleted", 1);
                _db.update("projects", values,"`id`=" +
                                                    Integer.toString(id), null);
                _db.update("notes", values, noteQuery, null);
                sync = true;
            } else {
                _db.delete("projects", "id="+Integer.toString(id), null);
                _db.delete("notes", noteQuery, null);
            }
            // Children are selected by their parent column, so the change just made to this
            // project's own row does not affect which children are found.
            Cursor c = fetchProjectCursor(id);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        int p = c.getInt(c.getColumnIndexOrThrow("id"));
        
                        deleteProject(p, notreally);
                    } while (c.moveToNext());
                }
                c.close();
            }
            if (notreally == false && Sync.isSetup(_context)) {
                ContentValues values = new ContentValues();
    
                values.put("dirty", 1);
                values.put("deleted", 1);
                // The task update has no deleted filter, so tasks that are already flagged are
                // marked dirty again.
                _db.update("tasks", values,"`project`=" +
                                                    Integer.toString(id), null);
                sync = true;
            } else {
                _db.delete("tasks", "project="+Integer.toString(id), null);
            }
            
            // Each recursion level notifies the list and, if it flagged rows, runs its own sync.
            TaskList.notifyDatabaseModification(_context);
            if (sync == true) {
                Sync.sync(_context);
            }
        }
    }
    
    /**
     * With notreally true, the project, its notes, its child projects and their tasks are all
     * removed outright.
     */
    public void deleteProjectBySyncID(int syncid) {
        Project p = fetchProjectBySyncId(syncid);
        if (p != null) {
            deleteProject(p.getId(), true);
        }
    }
    
    /**
     * The proximity reminder for the context is removed first, whether or not a row exists. A soft
     * delete here depends only on notreally and sync setup, not on the context having a sync id.
     */
    public void deleteContext(int id, boolean notreally) {
        ProximityReceiver.deleteReminder(getDBContext(), id);
        
        if (notreally == false && Sync.isSetup(_context)) {
            ContentValues values = new ContentValues();

            values.put("dirty", 1);
            values.put("deleted", 1);
            _db.update("contexts", values,"`id`=" +
                                                Integer.toString(id), null);
            Sync.sync(_context);
        } else {
            _db.delete("contexts", "id="+Integer.toString(id), null);
        }
    }
    
    /**
     * Removes matching rows outright, with no sync and no list notification.
     */
    public void deleteContextBySyncID(int syncId) {
        _db.delete("contexts", "syncid="+Integer.toString(syncId), null);
    }

    /**
     * Makes the same flag-or-remove choice as deleteContext, for tags.
     */
    public void deleteTag(int id, boolean notreally) {
        if (notreally == false && Sync.isSetup(_context)) {
            ContentValues values = new ContentValues();

            values.put("dirty", 1);
            values.put("deleted", 1);
            _db.update("tags", values,"`id`=" +
                                                Integer.toString(id), null);
            Sync.sync(_context);
        } else {
            _db.delete("tags", "id="+Integer.toString(id), null);
        }
    }

    /**
     * Removes tags by sync id outright, with no sync and no notification.
     */
    public void deleteTagBySyncID(int syncId) {
        _db.delete("tags", "syncid="+Integer.toString(syncId), null);
    }

    /**
     * fetchProjects(int), fetchProjects(String) and fetchProjectsInOrder skip projects with this
     * name, while fetchProjectCursor, fetchProject and loadPinned return them like any other. The
     * field is static and not final, so assigning it changes the filter for every instance.
     */
    public static String META_PROJECT = "~DueTodayMetaData~";

    /**
     * Adds to tasks the ids of open tasks in pr that Task.isOverdue rejects against today, then
     * recurses into pr's open child projects; ids already in the list are not added again. today
     * is passed to isOverdue unchanged, so the caller chooses its unit.
     */
    public void addDueProjectTasks(Project pr, ArrayList<Integer> tasks,
            long today) {
        String query = String.format("(`%s`=0) and (`%s`=0) and (`%s`=%d)",
                                    "complete",
                                    "deleted",
                                    "project",
                                    pr.getId()
                                    );
        ArrayList<Task> pTasks = fetchTasks(query);
        for (Task t : pTasks) {
            if (!tasks.contains(t.getId()) && ! t.isOverdue(this, today)) {
                tasks.add(t.getId());
            }
        }
        query = String.format("(`%s`=0) and (`%s`=0) and (`%s`=%d)",
                                    "deleted",
                                    "complete",
                                    "parent",
                                    pr.getId()
                                    );
        ArrayList<Project> projects = fetchProjects(query);
        for (Project p : projects) {
            addDueProjectTasks(p, tasks, today);
        }
    }

    public void getTodayGoodCount(ArrayList<Integer> tasks) {
        // today is the whole-day value used in the where clause below, and todayStr is its string
        // form.
        int today = (int) DateTime.Today().getValue();
        String todayStr = Integer.toString(today);
        // isOverdue compares milliseconds, so projects are checked against the start of today in ms.
        long todayTime = DateTime.Today().decode().getTime();
        ArrayList<Project> projects;
        Preferences prefs = Preferences.getPreferences(_context);
        // TodayStar adds starred tasks that are not overdue, whether or not they are due today.
        boolean useStar = prefs.get("TodayStar", false);
        

        // With today at 100, a task qualifies with due 100, with due in [now, 101), or with start
        // in (0, 101) and due 0 or at least 100.
        String query =
        String.format("((`%s`=1) or "+
                 "(((`%s`>=%s) or (`%s`=0)) and (`%s`<%d) and "+
                     "(`%s`>0)) or "+
                 "(`%s`=%s) or ((`%s`>=%s) and (`%s`<%d))"+
                 ") and "+
                 "(`%s`=0) and (`%s`=0)",
                 "today",
                 "due",
                 todayStr,
                 "due",
                 "start",
                 today+1,
                 "start",
                 
                 "due",
                 todayStr,
                 
                 "due",
                 DateTime.Now().toSQLString(),
                 "due",
                 today+1,
                 
                 "complete",
                 "deleted"
                 );
        // Selects distinct ids together with their project, so tasks in an overdue project can be
        // dropped below.
        Cursor c = _db.query(true, "tasks",
        new String[]{"id", "project",
                        "due", "start"}, 
        query, null, null, null, null, null);
        // Loads subTasks before the final pass that walks it.
        beginCounting();
        
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    int projId = c.getInt(c.getColumnIndex("project"));
                    Project p;
                    
                    // A task in an overdue project is left out even if the task itself qualifies.
                    // Project -1 (no project) or a missing project row keeps the task.
                    if (projId != -1) {
                        p = fetchProject(projId);
                        if (p != null) {
                            if (p.isOverdue(this, todayTime)) {
                                // In a do-while, continue jumps to the while condition, so
                                // moveToNext still advances the cursor.
                                continue;
                            }
                        }
                    }
                    // The distinct query yields each id at most once.
                    tasks.add(c.getInt(c.getColumnIndex("id")));
                } while (c.moveToNext());
            }
            c.close();
        }

        if (useStar == true) {
            String queryString = String.format("(`%s`=1) and (`%s`=0) and (`%s`=0)",
                "star", 
                "complete",
                "deleted"
                        );
        
            // isOverdue is given the start of today in milliseconds, the same value as todayTime.
            ArrayList<Task> ts = fetchTasks(queryString);
            int cnt = ts.size();
            long today0 = DateTime.Today().decode().getTime();

            for(int i=0;i<cnt;i++) {
                if (!ts.get(i).isOverdue(this, today0) && !tasks.contains(ts.get(i).getId())) {
                    tasks.add(ts.get(i).getId());
                }
            }
        }

        // Projects due exactly today that are not overdue contribute, through addDueProjectTasks,
        // their open non-overdue tasks and those of their open sub-projects.
        query = String.format("(`%s`=0) and (`%s`=0) and (`%s`=%s)",
                                "deleted",
                                "complete",
                                "due",
                                todayStr
                                );
        projects = fetchProjects(query);
        for (Project p : projects) {
            if (!p.isOverdue(this, todayTime)) {
                addDueProjectTasks(p, tasks, todayTime);
            }
        }
        // do sub tasks as well
        for (int i=0;i<tasks.size();i++) {
            // The list grows while it is being walked, so subtasks added here get their own turn
            // and deeper descendants are reached too. For example, task 5 adds child 9, and a
            // later index reaches 9 and adds 9's child 12.
            Integer id = tasks.get(i);
            
            for (Task t : subTasks) {
                if (t.getParent() == id && !tasks.contains(t.getId())) {
                    tasks.add(t.getId());
                }
            }
        }
    }

    /**
     * Fills tasks with overdue open work. With project -1 it finds open projects at any level due
     * before today and recurses into each. With a real project id it recurses into that project's
     * open child projects and adds every open task in it, whatever the task's due. The project -1
     * call then also adds tasks that are overdue on their own.
     */
    public void findTodayOverdue(ArrayList<Integer> tasks, int project) {
        int now = (int)DateTime.Now().getValue();
        String query;
        
        if (project == -1) {
            query = String.format("(`%s`=0) and (`%s`=0) and (`%s`>0) and (`%s`<%d)",
                                "complete",
                                "deleted",
                                "due",
                                "due",
                                now);
        } else {
            query = String.format("(`%s`=0) and (`%s`=0) and (`%s`=%d)",
                                "complete",
                                "deleted",
                                "parent",
                                project);
        }
        Cursor c = _db.query(true, "projects", new String[] {"id"}, query,
                            null, null, null, null, null);
        beginCounting();
        
        if (c != null) {
            c.moveToFirst();
            while(c.isAfterLast() == false) {
                int p = c.getInt(c.getColumnIndex("id"));
                findTodayOverdue(tasks, p);
                
                c.moveToNext();
            }
            c.close();
        }
        // Inside an overdue project, every open task counts, whatever its own due value.
        if (project != -1) {
            Project proj = fetchProject(project);
            String projName = proj.getName();
            c = _db.query(true, "tasks", new String[] {"id"}, 
                            "(`project`="+
                            Integer.toString(project)+") AND "+
                            "(`complete`=0) AND "+
                            "(`deleted`=0)", 
                            null, null, null, null, null);
            if (c != null) {
                c.moveToFirst();
                while (c.isAfterLast() == false) {
                    Integer id = c.getInt(c.getColumnIndex("id"));
                    if (!tasks.contains(id)) {
                        tasks.add(id);
                    }
                    c.moveToNext();
                }
                c.close();
            }
        }
        // duetime 0 compares due with today's whole-day value, while duetime 1 compares it with
        // the full current value, fraction included. For example, with now at 100.75, a duetime 0
        // task due 100 is not overdue because 100<100 fails, while a duetime 1 task due 100.5 is.
        if (project == -1) {
            query = "(`complete`=0) AND "+
                    "(`deleted`=0) AND ("+
                        "((`duetime`=0) AND (`due`>0) AND (`due`<"+
                        Integer.toString(now)+")) or ("+
                        "(`duetime`=1) AND (`due`<"+
                        Double.toString(DateTime.Now().getValue())+")"+
                        "))";
            c = _db.query(true, "tasks", new String[] {"id"}, 
                    query, null, null, null, null, null);
            if (c != null) {
                c.moveToFirst();
                while (c.isAfterLast() == false) {
                    Integer id = c.getInt(c.getColumnIndex("id"));
                    if (!tasks.contains(id)) {
                        tasks.add(id);
                    }
                    c.moveToNext();
                }
                c.close();
            }
        }
        // do sub tasks as well
        for (int i=0;i<tasks.size();i++) {
            // Same growing-list pass as in getTodayGoodCount, so subtasks at any depth are
            // reached.
            Integer id = tasks.get(i);
            for (Task t : subTasks) {
                if (t.getParent() == id && !tasks.contains(t.getId())) {
                    tasks.add(t.getId());
                }
            }
        }
    }
    
    /**
     * Counts the rows of a folder query. For tasks it keys a map by id so each task counts once,
     * leaving out tasks hidden by HideFutureTasks when open is true. With ok true it then adds the
     * open direct subtasks of every counted top-level task from subTasks. Other tables just give
     * the cursor's row count.
     */
    private int countTasks(String table, Cursor c, boolean ok, boolean open) {
        int count;
        // The preference is stored as a string; "0" turns hiding off.
        int hideFutureTasks = Integer.parseInt(Preferences.getPreferences(_context).get("HideFutureTasks", "0"));

        DateTime sdate = new DateTime();
        DateTime hideDate = DateTime.Now();
        if (table == "tasks") {
            HashMap<Integer,Integer> projects = new HashMap<Integer,Integer>();
            HashMap<Integer,Integer> temp = new HashMap<Integer,Integer>();
            int id, project;
            boolean future;
            
            c.moveToFirst();
            while (c.isAfterLast() == false) {
                future = false;
                id = c.getInt(c.getColumnIndex("id"));
                project = c.getInt(c.getColumnIndex("parent"));
                if (hideFutureTasks != 0 && open==true) {
                    // The hide test uses start, falling back to due when start is 0; a task with
                    // neither is never hidden.
                    sdate.setValue(c.getDouble(c.getColumnIndex("start")));
                    if (sdate.getValue() == 0) {
                        sdate.setValue(c.getDouble(c.getColumnIndex("due")));
                    }
                    if (sdate.getValue() != 0) {
                       future = hideTask(hideFutureTasks, hideDate, sdate);
                   }
                }
                if (future == false) {
                    projects.put(id, project);
                }
                c.moveToNext();
            }
            // Only direct children of counted top-level tasks are added, and they skip the hide
            // test. temp keeps them separate so they cannot overwrite entries already in the map.
            if (ok == true) {
                for(Map.Entry<Integer,Integer> d : projects.entrySet()) {
                    if (d.getValue() == -1) {
                        for(Task t : subTasks) {
                            if (t.getParent() == d.getKey().intValue()){
                                temp.put(t.getId(), t.getParent());
                            }
                        }
                    }
                }
            }
            for(Map.Entry<Integer,Integer> i : temp.entrySet()) {
                if (!projects.containsKey(i.getKey())) {
                    projects.put(i.getKey(), i.getValue());
                }
            }
            count = projects.size();
        } else {
            count = c.getCount();
        }
        return count;
    }
    
    /**
     * Counts the Next folder from several parts: the inbox count when NextShowInbox is set,
     * today's or overdue tasks when NextShowToday is set, and tasks with status 1. It then adds up
     * to NextProjectTasks tasks from every project and the open subtasks of everything collected.
     * find switches each part from current to overdue.
     */
    private int countNextTasks(boolean find) {
        Preferences prefs = Preferences.getPreferences(_context);
        ArrayList<Integer> tasks = new ArrayList<Integer>();
        ArrayList<Integer> proj = new ArrayList<Integer>();
        long today = DateTime.Today().decode().getTime();
        int count = 0;
        String queryExpr = String.format("(`%s`=0) and (`%s`=0) and (`%s`=1)",
                                        "deleted",
                                        "complete",
                                        "status");
        String now = DateTime.Today().toSQLString();

        if (prefs.get("NextShowInbox", false) == true) {
            // getFolderCount returns 0 for INBOX when find is true, so the inbox only adds to the
            // current count.
            count += getFolderCount(INBOX, find);
        }
        if (prefs.get("NextShowToday", false) == true) {
            if (find == false) {
                getTodayGoodCount(tasks);
            } else {
                findTodayOverdue(tasks, -1);
            }
        }
        
        // In current mode, status-1 tasks are kept when due today or later or with no due; in
        // overdue mode, when due before today.
        if (find == false) {
        queryExpr += String.format(" and ((`%s`>=%s) or (`%s`=0))",
                                    "due",
                                    now,
                                    "due");
        } else {
            queryExpr += String.format(" and ((`%s`>0) and (`%s`<%s))",
                                "due",
                                "due",
                                now);
        }
        Cursor c = fetchTaskCursor(queryExpr, new String[] {"id"});
        if (c != null) {
            while (c.isAfterLast() == false) {
                if (!tasks.contains(c.getInt(0))) {
                    tasks.add(c.getInt(0));
                }
                c.moveToNext();
            }
            c.close();
        }
        int ntasks = 0;
        // A NextProjectTasks value that does not parse is replaced by "0" and committed, so a bad
        // preference fails only once.
        try {
            ntasks = Integer.parseInt(prefs.get("NextProjectTasks", "0"));
        } catch(Exception ex) {
            ntasks = Integer.parseInt("0");
            prefs.put("NextProjectTasks", "0");
            prefs.commit();
        }
        if (ntasks > 0) {
            // Walks projects breadth first. proj starts with the top-level projects, and each
            // round appends the open children of the project just handled, which the while
            // condition then sees.
            c = fetchProjectCursor(-1);
            if (c != null) {
                while(c.isAfterLast() == false) {
                    proj.add(c.getInt(0));
                    c.moveToNext();
                }
                c.close();
            }
            boolean sft = prefs.get("sortFloatingTop", false);
            int i=0;
            Integer projId;
            ArrayList<Task> temp;
            while(i < proj.size()) {
                int cnt;
                projId = proj.get(i++);
                temp = TaskAdapter.retrieveProjectTasks(this, projId, false);
                // These static Task fields are set immediately before Collections.sort. Because
                // they are static, their values stay in place after this method returns.
                Task.today = DateTime.Today().decode().getTime();
                Task.SortDB = this;
                Task.SortFirst = 0;
                Task.SortSecond = 1;
                Task.SortThird = 2;
                Task.SortFloatTop = sft;
                Task.SortList = temp;
                Collections.sort(temp);
                cnt = 0;
                // Tasks are taken in sorted order when their isOverdue result equals find,
                // stopping after ntasks new ids. For example, in current mode with ntasks 2 and
                // sorted tasks A (overdue), B and C (not overdue), B and C are taken.
                for (Task t : temp) {
                    if (t.isOverdue(this, today) == find) {
                        if (!tasks.contains(t.getId())) {
                            tasks.add(t.getId());
                            cnt++;
                            if (cnt == ntasks) {
                                break;
                            }
                        }
                    }
                }
                ArrayList<Project> p = fetchProjects(projId.intValue());
                for (Project pr : p) {
                    if (!pr.getComplete()) {
                        proj.add(pr.getId());
                    }
                }
            }
        }
        // do sub tasks as well
        for (Task t : subTasks) {
            // One pass over subTasks. The list grows during the pass, so a deeper subtask is added
            // only if it comes after its parent in subTasks.
            if (tasks.contains(t.getParent()) && !tasks.contains(t.getId())) {
                tasks.add(t.getId());
            }
        }
        // count already includes the inbox count when that option is on.
        count += tasks.size();
        return count;
    }
    
    /**
     * Counts one folder; find true asks for overdue items, false for current ones. Most branches
     * set a table, columns and where clause for the shared query at the end. TODAY, WEEK and NEXT
     * compute the count themselves, and several branches return 0 in one of the two modes.
     */
    private int getFolderCount(int folder, boolean find) {
        int count = 0;
        String[] fields = null;
        String query = null;
        Cursor c = null;
        String db = null;
        double now;
        int i;
        boolean subtasks = true;
        
        // Truncated to the whole day (100.6 becomes 100.0), so day comparisons treat all of today
        // alike.
        now = (int)DateTime.Now().getValue();
        
        switch (folder) {
            case ALL:
                // ALL already selects subtask rows, so countTasks is told not to add them again.
                subtasks = false;
                query = String.format("(`%s`=0) and (`%s`=0)",
                            "complete",
                            "deleted"
                                     );
                fields = new String[] { "id",
                                    "parent",
                                    "start", 
                                    "due"
                                    };
                db = "tasks";
                if (find == true) {
                    return 0;
                }
                break;
                
            case INBOX:
                // Inbox tasks have no project, context, due, start or parent, are not flagged
                // today, and have one of the listed status values.
                query = String.format("(`%s`=-1) and (`%s`=-1) and (`%s`=0) and (`%s`=0) "+
                "and (`%s`=0) and (`%s`=0) and (`%s`=0) and (`%s`=-1)"+
                        " and ((`%s`=0) or (`%s`=3) or (`%s`=10) or (`%s`=2))",
                            "project",
                            "context",
                            "complete",
                            "today",
                            "deleted",
                            "due",
                            "start",
                            "parent",
                            "status",
                            "status",
                            "status",
                            "status");
                fields = new String[] { "id",
                                            "parent",
                                            "start", 
                                            "due"
                                            };
                db = "tasks";
                if (find == true) {
                    return 0;
                }
                query += " AND "+
                      "((`due`=0) OR (`due` >=" + 
                      Double.toString(now) + ")"+
                      ")";
                break;
                
            // TODAY counts the list filled by getTodayGoodCount, or by findTodayOverdue in overdue
            // mode. query stays null, so the shared query is skipped.
            case TODAY:
                if (find == false) {
                    ArrayList<Integer> tasks = new ArrayList<Integer>();
                    getTodayGoodCount(tasks);
                    count = tasks.size();
                } else {
                    ArrayList<Integer> tasks = new ArrayList<Integer>();
                    findTodayOverdue(tasks, -1);
                    count = tasks.size();
                }
                break;
                
            case STARRED:
                fields = new String[] { "id",
                            "parent",
                            "start", 
                            "due"
                            };
                query = "(`complete`=0) AND "+
                        "(`deleted`=0) AND "+
                        "(`star`=1) AND";
                if (find == false) {
                    query += "((`due`=0) OR (`due`>="+Double.toString(now)+"))";
                } else {
                    query += "(`due`<>0) AND "+
                    "(`due`<"+Double.toString(now)+")";
                    
                }
                db = "tasks";
                break;
                
            case CONTEXTS:
                query = "(`deleted`=0)";
                fields = new String[] {"id"};
                db = "contexts";
                if (find == true) {
                    return 0;
                }
                break;
                
            case TAGS:
                query = "(`deleted`=0)";
                fields = new String[] {"id"};
                db = "tags";
                if (find == true) {
                    return 0;
                }
                break;
            
            // PROJECTS has only an overdue count: top-level open projects due before today,
            // counted through countTasks' non-task branch.
            case PROJECTS:
                query = "(`parent`=-1) AND (`due`>0) AND (`due`<"+
                Double.toString(now)+") AND (`complete`=0) AND (`deleted`=0)";
                fields = new String[] {"id"};
                db = "projects";
                if (find == false) {
                    return 0;
                }
                break;

            // Overdue mode reports the TODAY overdue count. Current mode sums getCount for today
            // and the next six days, so a task that matches several days is counted once for each.
            case WEEK:
                if (find == true) {
                    return getFolderCount(TODAY, true);
                }
                Calendar today = Calendar.getInstance();
                count = 0;
                for(i=0;i<7;i++) {
                    DateTime dt = DateTime.encode(today.getTime());
                    count += getCount(dt);
                    today.add(Calendar.DATE, 1);
                }
                return count;

            // HOTLIST reads its thresholds from the SyncHotList preferences, with defaults of 14
            // days and priority 3.
            case HOTLIST:
                Preferences prefs = Preferences.getPreferences(_context);
                
                db = "tasks";
                fields = new String[] { "id",
                                            "parent",
                                            "start", 
                                            "due"
                                            };
                long due = prefs.get("SyncHotListDue", 14L);
                long priority = prefs.get("SyncHotListPriority", 3L);
                boolean star = prefs.get("SyncHotListStar", false);
                boolean next = prefs.get("SyncHotListNext", false);
                String tstr = Double.toString(DateTime.Today().getValue() + due);

                query = String.format("(`%s`=0) and (`%s`=0) and (", 
                                    "deleted",
                                    "complete");
                // For example, due 14 and today 100 give tstr "114.0", which keeps tasks due in
                // (0, 114]. A due of 1 or less uses an open bound, so due 1 keeps (0, 101).
                if (due > 1) {
                    query += 
                    String.format("((`%s`>0) and (`%s`<=%s))", 
                                    "due",
                                    "due", tstr);
                } else {
                    query += 
                    String.format("((`%s`>0) and (`%s`<%s))", 
                                    "due",
                                    "due", tstr);
                }
                query += String.format(" or (`%s`>=%d)", "priority", priority);
                if (star == true) {
                    query += String.format(" or (`%s`=1)", "star");
                }
                if (next) {
                    query += String.format(" or (`%s`=%d)", "status", 1);
                }
                // Whatever matched the OR group must also have a start below today plus 1; start 0
                // passes this test.
                query += String.format(") and (`%s`<%d)",
                                "start", (int)DateTime.Today().getValue()+1);
                if (find == false) {
                    query += String.format(" and ((`%s`=0) or (`%s`>=%d))",
                                "due",
                                "due", (int)DateTime.Today().getValue());
                } else {
                    query += String.format(" and ((`%s`>0) and (`%s`<%d))",
                                "due",
                                "due", (int)DateTime.Today().getValue());
                }
                break;
                
            case NEXT:
                count = countNextTasks(find);
                return count;
                
            // SOMEDAY covers statuses 6 to 8 and has no overdue count.
            case SOMEDAY:
                if (find == false) {
                    query = String.format("(`%s`>=6) and (`%s`<=8) and (`%s`=0) and (`%s`=0)",
                                    "status",
                                    "status",
                                    "complete",
                                    "deleted");
                    fields = new String[] { "id",
                                    "parent",
                                    "start", 
                                    "due"
                                    };
                    db = "tasks";
                } else {
                    return 0;
                }
                break;
            // WAITING uses statuses 4 and 5, with the same current/overdue split on due as
            // HOTLIST.
            case WAITING:
                query = String.format("((`%s`=4) or (`%s`=5)) and (`%s`=0) and (`%s`=0)",
                                    "status",
                                    "status",
                                    "complete",
                                    "deleted");
                if (find == false) {
                    query += String.format(" and ((`%s`=0) or (`%s`>=%d))",
                                    "due",
                                    "due", (int)DateTime.Today().getValue());
                } else {
                    query += String.format(" and (`%s`>0) and (`%s`<%d)",
                                    "due",
                                    "due", (int)DateTime.Today().getValue());
                }
                fields = new String[] { "id",
                                    "parent",
                                    "start", 
                                    "due"
                                    };
                db = "tasks";
                break;
                
            // FUTURE counts tasks that start after today, or that have no start and are due after
            // today. It passes open false to countTasks, so the hide-future preference does not
            // remove them.
            case FUTURE:
                if (find == false) {
                    query = String.format("((`%s`>=%d) or " +
                                   "((`%s`=0) and (`%s`>=%d))) and "+
                                   "(`%s`=0) and (`%s`=0)",
                                    "start",
                                    (int)DateTime.Today().getValue()+1,
                                    "start",
                                    "due",
                                    (int)DateTime.Today().getValue()+1,
                                    "complete",
                                    "deleted"
                                    );
                    fields = new String[] { "id",
                                        "parent",
                                        "start", 
                                        "due"
                                        };
                    db = "tasks";
                } else {
                    return 0;
                }
                break;
            default:
                break;
        }
        // A query the database rejects leaves the count at 0.
        if (query != null) {
            try {
                c = _db.query(true, db, fields, query, null, null, null, null, null);
            } catch (SQLiteException ex) {
                c = null;
            }

            if (c != null) {
                count = countTasks(db, c, subtasks, folder != FUTURE);
                c.close();
            }
        }
        
        return count;
    }
    
    /**
     * Holds open subtasks (parent not -1, not complete, not deleted). beginCounting loads the list
     * once, and it is kept until drop() sets it back to null.
     */
    private ArrayList<Task> subTasks;
    /**
     * Loads subTasks only when it is null, so repeated counts share one query.
     */
    private void beginCounting() {
        if (subTasks == null) {
            String query = String.format("(`%s`<>-1) and (`%s`=0) and (`%s`=0)",
                                    "parent",
                                    "complete",
                                    "deleted"
                                    );
        
            subTasks = fetchTasks(query);
        }
    }

    /**
     * Current count for a folder code; loads subTasks first.
     */
    public int getCount(int folder) {
        beginCounting();
        return getFolderCount(folder, false);
    }

    /**
     * Overdue count for a folder code; folders with no overdue branch return 0.
     */
    public int getOverdueCount(int folder) {
        beginCounting();
        return getFolderCount(folder, true);
    }
    
    /**
     * Counts open tasks for one day. The date argument is truncated in place (100.4 becomes
     * 100.0), so the caller's object changes. Today is handed to getTodayGoodCount.
     */
    public int getCount(DateTime date) {
        boolean isToday = false;
        
        if (((int)date.getValue()) == ((int)DateTime.Today().getValue())) {
            isToday = true;
        } 
        ArrayList<Integer> tasks = new ArrayList<Integer>();
        ArrayList<Integer> ptasks = new ArrayList<Integer>();
        date.setValue((int)date.getValue());
        int next = ((int)date.getValue())+1;
        
        if (isToday == false) {
            // Tasks that start or are due within [date, date+1) qualify. For example, date 100
            // keeps start 100.3 and due 100.9 but not due 101.
            String query =
                String.format("(((`%s`>=%s) and (`%s`<%d)) or "+
                        "((`%s`>=%s) and (`%s`<%d)) or (`%s`=%d)) and (`%s`=0) and (`%s`=0)",
                        "start",
                        date.toSQLString(),
                        "start",
                        next,
                        
                        "due",
                        date.toSQLString(),
                        "due",
                        next,
                        
                        "due",
                        (int)date.getValue(),
                        
                        "complete",
                        "deleted"
                        );
            Cursor c = _db.query(true, "tasks", new String[] {"id"}, query, 
                                null, null, null, null, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        Integer t = c.getInt(c.getColumnIndex("id"));
                        if (!tasks.contains(t)) {
                            tasks.add(t);
                        }
                    } while(c.moveToNext());
                }
                c.close();
            }
            query = String.format("(`%s`=0) and (`%s`=0) and (`%s`=%s)",
                                    "complete",
                                    "deleted",
                                    "due",
                                    date.toSQLString()
                                    );
            // Projects due that day add tasks through addDueProjectTasks, with the whole-day value
            // passed as today. Of those, only tasks with no due of their own that isOverdue
            // rejects for that day's millisecond time are kept.
            ArrayList<Project> projects = fetchProjects(query);
            for (Project pr : projects) {
                addDueProjectTasks(pr, ptasks, (int)date.getValue());
            }
            for (Integer i : ptasks) {
                Task t = fetchTask(i);
                if (!tasks.contains(i)) {
                    if (t.getDue() == null) {
                        if (!t.isOverdue(this, date.decode().getTime())) {
                            tasks.add(i);
                        }
                    }
                }
            }
            int size = tasks.size();
            // size is fixed before the loop, so only direct children of the tasks found so far are
            // added, one level deep.
            for (int i=0;i<size;i++) {
                query = String.format("(`%s`=%d) and (`%s`=0) and (`%s`=0)",
                                    "parent",
                                    tasks.get(i),
                                    "complete",
                                    "deleted"
                                    );
                c = _db.query(true, "tasks", new String[] {"id"}, query,
                                null, null, null, null, null);
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        do {
                            Integer t = c.getInt(c.getColumnIndex("id"));
                            if (!tasks.contains(t)) {
                                tasks.add(t);
                            }
                        } while(c.moveToNext());
                    }
                    c.close();
                }
            }
            return tasks.size();
        } else {
            getTodayGoodCount(tasks);
            return tasks.size();
        }
    }

    /**
     * Counts open, non-deleted tasks in context id, subtasks included; each row carries its own
     * context, so no subtask list is needed.
     */
    public int getContextCount(int id) {
        int count = 0;
        Cursor c = _db.query(true, "tasks",
                new String[] { "id" },
                "(`context`=" + Integer.toString(id) + ") AND (`complete`=0) AND (`deleted`=0)", null,
                null, null, null, null);
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return count;
    }

    // ========================
    // = Tag Table Operations =
    // ========================

    public ArrayList<Tag> fetchTags() {
        // Returns non-deleted tags in name order.
        Cursor c = _db.query(true, "tags", Tag.FIELDS, "`deleted`=0", null, null, null, "name", null);
        ArrayList<Tag> tags = new ArrayList<Tag>();
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    Tag tag = new Tag();
                    tag.load(c);
                    tags.add(tag);
                } while(c.moveToNext());
            }
        }
        if (c != null) {
            c.close();
        }
        return tags;
    }

    /**
     * Returns non-deleted tags that have no sync id yet.
     */
    public ArrayList<Tag> fetchNewTags() {
        Cursor c = _db.query(true, "tags",
                                Tag.FIELDS,
                                "(`syncid`=-1) and (`deleted`=0)", null, null, 
                                    null, null, null);
        ArrayList<Tag> tags = new ArrayList<Tag>();
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    Tag tag = new Tag();
                    tag.load(c);
                    tags.add(tag);
                } while(c.moveToNext());
            }
            c.close();
        }
        return tags;
    }

    /**
     * Returns tags that have a sync id and are dirty, the same rule as fetchModifiedTasks without
     * the parent split.
     */
    public ArrayList<Tag> fetchModifiedTags() {
        Cursor c = _db.query(true, "tags",
                                Tag.FIELDS,
                                "(`syncid`<>-1) and (`deleted`=0) and "+
                                    "(`dirty`=1)", null, null, 
                                    null, null, null);
        ArrayList<Tag> tags = new ArrayList<Tag>();
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    Tag tag = new Tag();
                    tag.load(c);
                    tags.add(tag);
                } while(c.moveToNext());
            }
            c.close();
        }
        return tags;
    }


    // =========================
    // = List Utility Function =
    // =========================

    public Project[] loadPinned() {
        // Returns pinned, open, non-deleted projects in name order as an array sized by the row
        // count; META_PROJECT rows are not skipped. A null cursor gives an empty array.
        Cursor c = _db.query(true, "projects",
                                Project.FIELDS,
                                "(`pinned`=1) and (`deleted`=0) and (`complete`=0)", null, null, 
                                    null, "name", null);
        Project[] projects;
        int i=0;
        if (c != null) {
            projects = new Project[c.getCount()];
            c.moveToFirst();
            while (c.isAfterLast() == false) {
                projects[i] = new Project();
                projects[i++].load(c);
                c.moveToNext();
            }
            c.close();
        } else {
            projects = new Project[0];
        }
        return projects;
    }
    
    /**
     * Receives true when the project was completed or no prompt was needed, and false when the
     * user declined. The Database is passed along so the listener can close it.
     */
    public static interface OnProjectCompleteListener {
        public abstract void onProjectComplete(boolean result, Database db);
    }

    /**
     * Closes the reference opened for the parent check in checkLastObject, so each recursion level
     * releases its own open.
     */
    private static final OnProjectCompleteListener closeWhenDone = new OnProjectCompleteListener() {
        public void onProjectComplete(boolean result, Database db) {
            db.close();
        }
    };

    /**
     * Called after an item in id_project is finished. When promptProject is on and the project has
     * no open items left, counting current and overdue tasks and child projects, it asks the user
     * whether to complete the project. The listener is called at once when no dialog is needed, or
     * later from the dialog buttons.
     */
    public static void checkLastObject(Context context, int id_project, final OnProjectCompleteListener listener, final Database db) {
        final Context context0 = context;
        Preferences prefs = Preferences.getPreferences(db.getDBContext());
        // fetchProject(-1) returns null; p is used only on the dialog path, which requires an
        // id_project other than -1.
        final Project p = db.fetchProject(id_project);
        boolean promptProject = prefs.get("promptProject", true);
        
        if (id_project != -1) {
            // && stops after a non-zero getProjectCount, and that call also loads subTasks for
            // getProjectOverdueCount.
            if (promptProject == true && db.getProjectCount(id_project, true) == 0 &&
                db.getProjectOverdueCount(id_project, true) == 0) {
                final AlertDialog.Builder alert = new AlertDialog.Builder(
                        context);
                // The project's name fills the format in the CompleteProject string.
                String msg = String.format(context.getString(R.string.CompleteProject), p.getName());
                alert.setMessage(msg);
    
                alert.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                p.setComplete(true);
                                db.save(p);
                                // Completing this project may leave its parent empty, so the
                                // parent is checked next, on its own open of db that closeWhenDone
                                // releases, so only the first level reports to listener.
                                db.open();
                                // At the top of the tree p.getParent() is -1, so that call goes
                                // straight to closeWhenDone with true.
                                Database.checkLastObject(context0, p.getParent(), closeWhenDone, db);
                                if (listener != null) {
                                    listener.onProjectComplete(true, db);
                                }
                            }
                        });
    
                alert.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    listener.onProjectComplete(false, db);
                                }
                            }
                        });
                alert.create().show();
            } else {
                if (listener != null) {
                    listener.onProjectComplete(true, db);
                }
              }
        } else {
            if (listener != null) {
                listener.onProjectComplete(true, db);
            }
        }
    }

    /**
     * Sets one column and clears dirty on the rows whose column name equals id. For example,
     * ("tasks", "id", 5, "syncid", 900) sets syncid 900 and dirty 0 on task 5. Nothing is synced
     * or notified.
     */
    public void setSyncId(String table, String name, int id, String fieldName, int val) {
        ContentValues values = new ContentValues();
        
        values.put(fieldName, Integer.valueOf(val));
        values.put("dirty", Integer.valueOf(0));
        
        _db.update(table, values, "(`"+name+"`="+Integer.toString(id)+")", null);
    }

    /**
     * Clears dirty on the matching rows, which removes them from the modified lists.
     */
    public void clearDirty(String table, String name, int id) {
        ContentValues values = new ContentValues();

        values.put("dirty", Integer.valueOf(0));
        
        _db.update(table, values, "(`"+name+"`="+Integer.toString(id)+")", null);
    }
    
    public void clearSyncData() {
        ContentValues values = new ContentValues();

        // Every row, deleted ones included, becomes unsynced and dirty, so the fetchNew methods
        // list them all. Soft-deleted rows then match the getDeleted removal filter and are
        // removed instead of being reported.
        values.put("syncid", Integer.valueOf(-1));
        values.put("dirty", Integer.valueOf(1));
        
        // Reset all the sync ids on all the tables
        // and set the dirty bit.
        _db.update("tasks", values, null, null);
        _db.update("projects", values, null, null);
        _db.update("contexts", values, null, null);
        _db.update("tags", values, null, null);
        _db.update("people", values, null, null);
        _db.update("notes", values, null, null);
    }

    /**
     * Makes every non-deleted child of task oldProject a top-level task in project newProject;
     * each save runs a sync and a notification.
     */
    public void parentToProject(int oldProject, int newProject) {
        ArrayList<Task> tasks = fetchTaskByParent(oldProject);
        
        for (Task t : tasks) {
            t.setParent(-1);
            t.setProject(newProject);
            save(t);
        }
    }
    
    /**
     * Returns non-deleted people in name order.
     */
    public ArrayList<Person> fetchTeam() {
        ArrayList<Person> team = new ArrayList<Person>();
        String query = "`deleted`=0";
        
        Cursor c = _db.query("people", Person.FIELDS, query, null, 
                                null, null, "name");
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    Person p = new Person();
                    p.load(c);
                    team.add(p);
                } while (c.moveToNext());
            }
            c.close();
        }

        return team;
    }

    /**
     * Returns non-deleted people with no sync id yet.
     */
    public ArrayList<Person> fetchNewTeam() {
        ArrayList<Person> team = new ArrayList<Person>();
        String query = "(`syncid`=-1) and (`deleted`=0)";
        
        Cursor c = _db.query("people", Person.FIELDS, query, null, 
                                null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    Person p = new Person();
                    p.load(c);
                    team.add(p);
                } while (c.moveToNext());
            }
            c.close();
        }

        return team;
    }

    /**
     * Returns people with a sync id that are dirty and not deleted.
     */
    public ArrayList<Person> fetchModifiedTeam() {
        ArrayList<Person> team = new ArrayList<Person>();
        String query = "(`syncid`<>-1) and (`deleted`=0) and (`dirty`=1)";

        Cursor c = _db.query("people", Person.FIELDS, query, null, 
                                null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    Person p = new Person();
                    p.load(c);
                    team.add(p);
                } while (c.moveToNext());
            }
            c.close();
        }

        return team;
    }

    /**
     * Returns the person with this row id, deleted rows included, or null when there is none.
     */
    public Person fetchPerson(int id) {
        Person p = null;
        Cursor c = _db.query("people", Person.FIELDS, 
                             "`id`="+Integer.toString(id), null, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                p = new Person();
                p.load(c);
            }
            c.close();
        }
        return p;
    }

    /**
     * Returns the first person with this sync id, deleted rows included, or null.
     */
    public Person fetchPersonBySyncID(int id) {
        Person p = null;
        Cursor c = _db.query("people", Person.FIELDS, 
                             "`syncid`="+Integer.toString(id), null, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                p = new Person();
                p.load(c);
            }
            c.close();
        }
        return p;
    }
    
    /**
     * Flags the person dirty and deleted when force is false, sync is set up and the person has a
     * sync id; otherwise the row is removed.
     */
    public void deletePerson(Person person, boolean force) {
        if (force != true && Sync.isSetup(_context) == true &&
                person.getSyncId() != -1) {
            ContentValues values = new ContentValues();
            values.put("dirty", Integer.valueOf(1));
            values.put("deleted", Integer.valueOf(1));
            _db.update("people", values,
                       "`id`="+Integer.toString(person.getId()),
                       null);
            Sync.sync(_context);
        } else {
            _db.delete("people", "`id`="+
                       Integer.toString(person.getId()), null);
        }
    }

    /**
     * Removes people by sync id outright, with no sync.
     */
    public void deletePersonBySyncID(int id) {
        _db.delete("people", "`syncid`="+
                Integer.toString(id), null);
    }

    /**
     * Appends each open subtask whose parent is in tasks and which is not there yet. Added tasks
     * take part in the inner search, so a grandchild is picked up when it comes after its parent
     * in subTasks.
     */
    public void addSubtasks(ArrayList<Task> tasks) {
        beginCounting();
        boolean found, foundParent;
        for (Task t2 : subTasks) {
            found = foundParent = false;
            for (Task t : tasks) {
                // Finding the subtask itself ends the search, since it will not be added whatever
                // its parent.
                if (t.getId() == t2.getId()) {
                    found = true;
                    break;
                }
                if (t.getId() == t2.getParent()) {
                    foundParent = true;
                }
            }
            if (foundParent && !found) {
                tasks.add(t2);
            }
        }
    }

    /**
     * Reads the saved task order for a view, where column 0 is the task id and column 1 its
     * position. An unknown view gives an empty list.
     */
    public ArrayList<Task.Sort> loadSortOrder(int view) {
        ArrayList<Task.Sort> order = new ArrayList<Task.Sort>();
        
        Cursor c = _db.query(true, DATABASE_SORT, new String [] {SORT_TASK, SORT_ORDER},
                              String.format("`%s`='%d'", SORT_VIEW, view),
                              null, null, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    Task.Sort s = new Task.Sort();
                    s.id = c.getInt(0);
                    s.order = c.getInt(1);
                    
                    order.add(s);
                } while(c.moveToNext());
            }
            c.close();
        }
        return order;
    }
    
    /**
     * Replaces the view's saved order: the old rows are deleted, then one row is inserted per
     * entry. The same ContentValues object is reused, and each put overwrites the previous entry's
     * value.
     */
    public void saveSortOrder(int view, ArrayList<Task.Sort> sorting) {
        ContentValues values = new ContentValues();
        _db.delete(DATABASE_SORT, String.format("`%s`='%d'", SORT_VIEW, view), null);
        
        for (Task.Sort s : sorting) {
            values.put(SORT_VIEW, Integer.toString(view));
            values.put(SORT_TASK, Integer.valueOf(s.id));
            values.put(SORT_ORDER, Integer.valueOf(s.order));
            _db.insert(DATABASE_SORT, null, values);
        }
    }

    /**
     * Returns notes matching a raw where clause; a rejected query gives an empty list.
     */
    public ArrayList<Note> fetchNotes(String query) {
        Cursor c = null;

        try {
            c = _db.query(true, "notes", Note.FIELDS, query, null, null, null, null,
                            null);
        } catch (SQLiteException ex) {
            c =null;
        }
        ArrayList<Note> result = new ArrayList<Note>();
        if (c != null) {
            if (c.getCount() > 0) {
	            c.moveToFirst();
	            while (c.isAfterLast() == false) {
		            Note n = new Note();
		            n.load(c);
		            result.add(n);
	                c.moveToNext();
	            }
            }
            c.close();
        }
        return result;
    }

    /**
     * Passing force true removes the note row outright.
     */
    public void deleteNoteBySyncId(int syncId) {
        Note n = fetchNoteBySyncId(syncId);
        
        if (n != null) {
            deleteNote(n.getId(), true);
        }
    }

    /**
     * Returns the first non-deleted note with this sync id; -1 is refused.
     */
    public Note fetchNoteBySyncId(int id) {
        if (id == -1)
            return null;
        Note n = null;
        String query = String.format("(`%s`=%d) and (`%s`=0)",
                                    "syncid", id,
                                    "deleted"
                                    );
        Cursor c = _db.query(true, "notes", Note.FIELDS, query, null, null, 
                                null, null, null);
        if (c != null) {
            c.moveToFirst();
            if (c.isAfterLast() == false) {
                n = new Note();
                n.load(c);
            } 
            c.close();
        }
        return n;
    }

    /**
     * With force false the note is flagged deleted and dirty, with no check of sync setup; the
     * Boolean values are bound as 1.
     */
    public void deleteNote(int id, boolean force) {
        if (force == false) {
            ContentValues values = new ContentValues();
            values.put("deleted", true);
            values.put("dirty", true);
            
            _db.update("notes", values, "id="+Integer.toString(id), null);
        } else {
            _db.delete("notes", "id="+Integer.toString(id), null);
        }
    }

	/**
	 * Looks at open, non-deleted repeating tasks with completion 1, sorted by subject then due.
	 * The first row of each subject (the earliest due) is kept and its repeated flag reset to 0.
	 * Later rows with the same subject are flagged deleted when synced, or removed otherwise. For
	 * example, given A due 5, A due 9 and B, A due 5 and B stay and A due 9 goes.
	 */
	public void removeDuplicates() {
		boolean sync = Sync.isSetup(_context);
		String lastSubject = "";
		ContentValues values = new ContentValues();
		ContentValues values2 = new ContentValues();
		
		values.put("deleted", Integer.valueOf(1));
		values.put("dirty", 1);
		values2.put("repeated", Integer.valueOf(0));
		
		Cursor c = _db.query(true, "tasks", new String[] {"id", "subject", "syncid"},
				"(`repeat`=1) and (`complete`=0) and (`deleted`=0) and (`completion`=1)", 
				null, null, null, "subject,due asc", null);
		if (c != null) {
			// The cursor starts before the first row, so using moveToNext as the loop condition
			// visits every row, the first included.
			while (c.moveToNext() != false) {
				if (lastSubject.compareTo(c.getString(1)) == 0) {
					if (sync == true && c.getInt(2) != -1) {
						 _db.update("tasks", values, "`id`="+
						                                            Integer.toString(c.getInt(0)), null);
					} else {
						_db.delete("tasks", "`id`="+Integer.toString(c.getInt(0)), null);
					}
				} else {
					lastSubject = c.getString(1);
					_db.update("tasks", values2, "`id`="+Integer.toString(c.getInt(0)), null);
				}
			}
			c.close();
		}
	}

	/**
	 * Writes timeron and dirty directly with execSQL, so no reminder, sync or notification runs. A
	 * task with id -1 is ignored.
	 */
	public void startTimer(Task task) {
		if (task.getId() != -1) {
			// timeron is written as the literal from toSQLString, placed unquoted in the
			// statement.
			String dt = DateTime.encode(task.getTimerOn()).toSQLString();
			_db.execSQL(String.format("UPDATE `%s` SET %s=%s,%s=1 WHERE %s=%d",
					"tasks",
					"timeron", dt,
					"dirty",
					"id", task.getId()));
		}
	}
	
	/**
	 * Clears timeron, stores the task's timer value and marks the row dirty.
	 */
	public void stopTimer(Task task) {
		if (task.getId() != -1) {
			_db.execSQL(String.format("UPDATE `%s` SET %s=%d,%s=%d,%s=1 WHERE %s=%d",
					"tasks",
					"timeron", 0,
					"timer", task.getTimer(),
					"dirty",
					"id", task.getId()));
		}
	}
	
	/**
	 * Returns [id, syncid] pairs for tags that are flagged deleted and have a sync id; two such
	 * rows give int[2][2], and none gives int[0][0]. At the end, flagged tags without a sync id
	 * are removed from the table.
	 */
	public int [][] getDeletedTags() {
		int result[][] = new int[0][0];
		Cursor c = _db.query(true, "tags", 
		        new String[] {"id", "syncid"}, 
		        "(`deleted`=1) and (`syncid`<>-1)", 
		                                    null, null, null, null, null);
		if (c != null) {
			int i=0;
		    if (c.getCount() > 0) {
                result = new int[c.getCount()][2];
                c.moveToFirst();
                do {
                    result[i][0] = c.getInt(0);
                    result[i++][1] = c.getInt(1);
                } while (c.moveToNext());
		    }
		    c.close();
		}
        // Flagged rows that never got a sync id have nothing to report, so they are removed here.
        _db.delete("tags", "(`deleted`=1) and (`syncid`=-1)", null);
		return result;
	}

    /**
     * Same shape as getDeletedTags, for people.
     */
    public int [][] getDeletedTeam() {
        int result[][] = new int[0][0];
        Cursor c = _db.query(true, "people", 
                new String[] {"id", "syncid"}, 
                "(`deleted`=1) and (`syncid`<>-1)", 
                                            null, null, null, null, null);
        if (c != null) {
            int i=0;
            if (c.getCount() > 0) {
                result = new int[c.getCount()][2];
                c.moveToFirst();
                do {
                    result[i][0] = c.getInt(0);
                    result[i++][1] = c.getInt(1);
                } while (c.moveToNext());
            }
            c.close();
        }
        _db.delete("people", "(`deleted`=1) and (`syncid`=-1)", null);
        return result;
    }

    /**
     * Same shape as getDeletedTags, for contexts.
     */
    public int [][] getDeletedContexts() {
        int result[][] = new int[0][0];
        Cursor c = _db.query(true, "contexts", 
                new String[] {"id", "syncid"}, 
                "(`deleted`=1) and (`syncid`<>-1)", 
                                            null, null, null, null, null);
        if (c != null) {
            int i=0;
            if (c.getCount() > 0) {
                result = new int[c.getCount()][2];
                c.moveToFirst();
                do {
                    result[i][0] = c.getInt(0);
                    result[i++][1] = c.getInt(1);
                } while (c.moveToNext());
            }
            c.close();
        }
        _db.delete("contexts", "(`deleted`=1) and (`syncid`=-1)", null);
        return result;
    }

    /**
     * Same shape as getDeletedTags, for projects.
     */
    public int [][] getDeletedProjects() {
        int result[][] = new int[0][0];
        Cursor c = _db.query(true, "projects", 
                new String[] {"id", "syncid"}, 
                "(`deleted`=1) and (`syncid`<>-1)", 
                                            null, null, null, null, null);
        if (c != null) {
            int i=0;
            if (c.getCount() > 0) {
                result = new int[c.getCount()][2];
                c.moveToFirst();
                do {
                    result[i][0] = c.getInt(0);
                    result[i++][1] = c.getInt(1);
                } while (c.moveToNext());
            }
            c.close();
        }
        _db.delete("projects", "(`deleted`=1) and (`syncid`=-1)", null);
        return result;
    }

    /**
     * Same shape as getDeletedTags, for tasks.
     */
    public int [][] getDeletedTasks() {
        int result[][] = new int[0][0];
        Cursor c = _db.query(true, "tasks", 
                new String[] {"id", "syncid"}, 
                "(`deleted`=1) and (`syncid`<>-1)", 
                                            null, null, null, null, null);
        if (c != null) {
            int i=0;
            if (c.getCount() > 0) {
                result = new int[c.getCount()][2];
                c.moveToFirst();
                do {
                    result[i][0] = c.getInt(0);
                    result[i++][1] = c.getInt(1);
                } while (c.moveToNext());
            }
            c.close();
        }
        _db.delete("tasks", "(`deleted`=1) and (`syncid`=-1)", null);
        return result;
    }

    /**
     * Returns true as soon as any of the six tables has a row with a sync id, deleted rows
     * included; the loop stops at the first such table.
     */
    public boolean hasSyncData() {
        String [] tables = {
            "contexts", "notes", "people", "projects", "tags", "tasks"
        };
        String query = String.format("`%s`<>-1", "syncid");
        boolean hasSyncData = false;
        boolean temp;
        
        for(String table : tables) {
            Cursor c = _db.query(table, new String [] {"syncid"}, query, null, null, null, null);
            temp = false;
            if (c != null) {
                if (c.getCount() > 0) {
                    temp = true;
                }
                c.close();
            }
            if (temp == true) {
                hasSyncData = true;
                break;
            }
        }
        return hasSyncData;
    }

    /**
     * Decides whether a task's date td is far enough past hideDate to hide. Option 0 never hides,
     * and option 1 hides any date later than hideDate. A higher option n hides dates at least n-1
     * months ahead, measured in fractional months (year*12 + month + day divided by the days in
     * that month).
     */
    private boolean hideTask(int hideOpt, DateTime hideDate, DateTime td) {
        int delta = hideOpt - 1;
        boolean tfuture = false;
        
        if (hideOpt == 0) {
            tfuture = false;
        } else if (hideOpt == 1 && td.getValue() > hideDate.getValue()) {
            tfuture = true;
        } else {
            // For example, option 3 needs a gap of 2. With d1 24001.5 and d2 24003.6 the gap is
            // 2.1, so the task is hidden; with d2 24003.4 the gap is 1.9 and it stays.
            double d1 = hideDate.getYear()*12 + hideDate.getMonth() + ((double)hideDate.getDay())/
            (double)DateTime.monthDays[DateTime.isLeapYear(hideDate.getYear())][hideDate.getMonth()];
            double d2 = td.getYear()*12 + td.getMonth() + ((double)td.getDay())/
            (double)DateTime.monthDays[DateTime.isLeapYear(td.getYear())][td.getMonth()];
            
            if (d2 > d1) {
                if (d2 - d1 >= delta)
                    tfuture = true;
            }
        }
        return tfuture;
    }

    /**
     * Removes, in place, the tasks whose start (or due, when there is no start) hideTask marks as
     * too far ahead under the HideFutureTasks preference. Tasks with neither date stay, and
     * nothing happens when the preference is 0.
     */
    public void hideFutureTasks(ArrayList<Task> tasks) {
        Preferences preferences = Preferences.getPreferences(_context);
        int hidePref = Integer.parseInt(preferences.get("HideFutureTasks", "0"));
        Task t;
        int i = 0;
        
        if (hidePref != 0) {
            DateTime hideDate = DateTime.Now();
            while (i < tasks.size()) {
                boolean tfuture = false;
                t = tasks.get(i);
                
                if (t.getStart() != null || t.getDue() != null) {
                    DateTime td;
                    if (t.getStart() != null) {
                        td = DateTime.encode(t.getStart());
                    } else {    
                        td = DateTime.encode(t.getDue());
                    }
                    tfuture = hideTask(hidePref, hideDate, td);
                    
                }
                if (tfuture == true) {
                    // The index advances only when a task is kept, because remove shifts the next
                    // task into slot i.
                    tasks.remove(i);
                } else {
                    i++;
                }
            }
        }
    }
}
