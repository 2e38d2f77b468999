/*
 * Project is a stored record of a named project: its due date, default context, completion and pin
 * flags, status, notes and tag ids, with an optional parent that places it in a tree. It maps to
 * the "projects" table through the shared DataStorage scheme. load reads a cursor row, save writes
 * ContentValues, and copy clones another instance. Ordering, overdue and due checks, and display
 * names walk the parent chain through Database lookups. A cached display name is cleared by copy,
 * load and save.
 */
package com.meldeno.DueToday.DataTypes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Sync;

import java.util.ArrayList;
import java.util.Date;

public class Project extends DataStorage implements Comparable<Project> {
    // Data ==================================================
    public static final String TABLE = "projects";
    public static final String TABLEDEF = "`id` integer primary key autoincrement, " +
            "`syncid` integer, " +
            "`dirty` integer, " +
            "`modified` double, " +
            "`deleted` integer, " +
            "`created` double default 0.0," +
            "`parent` integer, " +
            "`name` text not null, " +
            "`due` double, " +
            "`context` integer, " +
            "`complete` integer, " +
            "`tags` string, " +
            "`pinned` integer, " +
            "`status` integer," +
            "`notes` string";

    // Column names
    public static final String KEY_PARENT = "parent";
    public static final String KEY_NAME = "name";
    public static final String KEY_DUE = "due";
    public static final String KEY_CONTEXT = "context";
    public static final String KEY_COMPLETE = "complete";
    public static final String KEY_PINNED = "pinned";
    public static final String KEY_TAGS = "tags";
    public static final String KEY_STATUS = "status";
    public static final String KEY_NOTES = "notes";

    public static final int STATUS_ACTIVE = 0;
    public static final int STATUS_HOLD = 1;
    public static final int STATUS_COMPLETE = 2;
    // ==========================================================
    private static String[] _FIELDS = {KEY_PARENT, KEY_NAME, KEY_DUE, KEY_CONTEXT, KEY_COMPLETE, KEY_PINNED, KEY_STATUS, KEY_NOTES, KEY_TAGS};

    /**
     * Common columns come first, then this class's own columns, so the cursor indices used in load
     * line up with this array.
     */
    public static String[] FIELDS = new String[COMMONFIELDS.length + _FIELDS.length];

    static {
        System.arraycopy(COMMONFIELDS, 0, FIELDS, 0, COMMONFIELDS.length);
        System.arraycopy(_FIELDS, 0, FIELDS, COMMONFIELDS.length, _FIELDS.length);
    }

    private int _parent;
    private String _name;
    private Date _due;
    private int _defContextID;
    private boolean _complete;
    private boolean _pinned;
    private int _status;
    private String _notes;
    private ArrayList<Integer> _tags;

    private String _display;

    public Project() {
        _parent = -1;
        _name = new String();
        _due = null;
        _defContextID = -1;
        _complete = false;
        _pinned = false;
        _status = STATUS_ACTIVE;
        _notes = new String();
        _tags = new ArrayList<Integer>();
        _display = "";
    }


    /**
     * The due date gets a fresh Date. Tags are copied into a fresh list that replaces the current
     * one, so the copy ends with a tag list equal to the source's.
     */
    @Override
    public void copy(DataStorage ds) {
        // Clones every project field. The common fields handled by DataStorage are not touched
        // here.
        Project p = (Project) ds;
        _parent = p._parent;
        _name = new String(p._name);
        _due = (p._due != null) ? new Date(p._due.getTime()) : null;
        _defContextID = p._defContextID;
        _complete = p._complete;
        _pinned = p._pinned;
        _status = p._status;
        _notes = new String(p._notes);

        _tags = new ArrayList<Integer>();
        for (Integer i : p._tags) {
            _tags.add(i);
        }
        _display = "";
    }

    public String getName() {
        return _name;
    }

    public void setName(String n) {
        _name = new String(n);
    }

    @Override
    public void load(Cursor c) {
        super.load(c);
        _parent = c.getInt(6);
        // Indices follow the FIELDS order, not the table definition: the definition puts tags
        // before status and notes, but load reads status at 12, notes at 13 and tags at 14.
        _name = c.getString(7);
        _due = getDate(c, 8);
        _defContextID = c.getInt(9);
        _complete = getBoolean(c, 10);
        _pinned = getBoolean(c, 11);
        _status = c.getInt(12);
        _notes = c.getString(13);
        _display = "";

        parseTag(c.getString(14));
    }

    @Override
    public ContentValues save() {
        ContentValues values = super.save();
        values.put(KEY_PARENT, _parent);
        values.put(KEY_NAME, _name);
        putDate(values, KEY_DUE, _due);
        values.put(KEY_CONTEXT, _defContextID);
        putBoolean(values, KEY_COMPLETE, _complete);
        putBoolean(values, KEY_PINNED, _pinned);
        values.put(KEY_STATUS, _status);
        values.put(KEY_NOTES, _notes);
        values.put(KEY_TAGS, getTagStr());

        _display = "";

        return values;
    }

    @Override
    public String getTableDef() {
        return TABLEDEF;
    }

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public String[] getFields() {
        return FIELDS;
    }

    /**
     * Rebuilds the tag id list from a comma list, skipping empty pieces. For example "3,,7" gives
     * [3, 7], and null or "" gives an empty list. Integer.valueOf throws NumberFormatException on
     * any piece that is not a number.
     */
    public void parseTag(String tags) {
        if (tags == null) {
            tags = "";
        }

        String[] items = tags.split(",");
        _tags.clear();

        for (int i = 0; i < items.length; i++) {
            if (items[i].length() > 0)
                _tags.add(Integer.valueOf(items[i]));
        }
    }

    /**
     * Inverse of parseTag: [3, 7] becomes "3,7", and an empty list becomes "".
     */
    public String getTagStr() {
        String result = "";
        for (int i = 0; i < _tags.size(); i++) {
            if (result.length() > 0) result += ",";
            result += _tags.get(i).toString();
        }

        return result;
    }

    public boolean getComplete() {
        return _complete;
    }

    public void setComplete(boolean c) {
        _complete = c;
    }

    public int getParent() {
        return _parent;
    }

    public void setParent(int p) {
        _parent = p;
    }

    public Date getDue() {
        return _due;
    }

    public void setDue(Date due) {
        _due = due;
        // Drop the seconds, then keep only the day
        if (_due != null) {
            // The passed Date object is itself rounded down to the whole minute. The field then
            // holds a new Date at local midnight of that day.
            due.setTime((due.getTime() / (60 * 1000) * (60 * 1000)));
            _due = new Date(_due.getYear(), _due.getMonth(), _due.getDate());
        }
    }

    public void setContext(int context) {
        _defContextID = context;
    }

    public int getContext() {
        return _defContextID;
    }

    public boolean getPinned() {
        return _pinned;
    }

    public void setPinned(boolean pinned) {
        _pinned = pinned;
    }

    public ArrayList<Integer> getTags() {
        return _tags;
    }

    public void setTags(ArrayList<Integer> tags) {
        _tags = tags;
    }

    /**
     * Setting STATUS_COMPLETE also sets the complete flag. Other statuses leave that flag alone,
     * so once it is set, getStatus still reports complete.
     */
    public void setStatus(int status) {
         if (status == STATUS_COMPLETE) {
             _complete = true;
         }

        _status = status;
    }

    public int getStatus() {
        // The complete flag takes precedence over the stored status.
        return (_complete) ? STATUS_COMPLETE : _status;
    }

    public void setNotes(String notes) {
        _notes = new String(notes);
    }

    public String getNotes() {
        return (_notes == null) ? new String() : _notes;
    }


    @Override
    public int compareTo(Project project) {
        // Incomplete projects sort before complete ones, then dated before undated, then earlier
        // due first. Ties fall back to the case-insensitive full display name. For example, an
        // open project due Monday sorts before an open undated one, which sorts before any
        // complete project.
        int result = 1;

        if (_complete && !project._complete) {
            result = 1;
        } else if (!_complete && project._complete) {
            result = -1;
        } else {
            if (_due == null && project._due != null) {
                result = 1;
            } else if (_due != null && project._due == null) {
                result = -1;
            } else {
                if (_due != null && project._due != null) {
                    if (_due.getTime() < project._due.getTime()) {
                        return -1;
                    } else if (_due.getTime() > project._due.getTime()) {
                        return 1;
                    }
                }
                result = getFullDisplayName().compareToIgnoreCase(project.getFullDisplayName());
            }
        }

        return result;
    }

    /**
     * Overdue means not complete and due strictly before today, either on its own date or on the
     * date of any ancestor. The parent chain is walked in a loop until an id of -1 or a missing
     * row is reached.
     */
    public boolean isOverdue(Database db, long today) {

        if (_complete) {
            return false;
        }

        if (_due != null && _due.getTime() < today) {
            return true;
        }

        // check parent for inherited due dates
        if (_parent != -1) {
            Project parent = db.fetchProject(_parent);

            while (parent != null) {
                if (parent._due != null && parent._due.getTime() < today) return true;
                if (parent._parent != -1) {
                    parent = db.fetchProject(parent._parent);
                    continue;
                }
                break;
            }
        }

        return false;
    }

    /**
     * Due on a date means an exact millisecond match with the given value. Unlike isOverdue, this
     * recurses through parent.isDue, so a completed ancestor ends the search with false.
     */
    public boolean isDue(Database db, long date) {
        if (_complete) {
            return false;
        }

        if (_due != null && _due.getTime() == date) {
            return true;
        }

        // check parent for inherited due dates
        if (_parent != -1) {
            Project parent = db.fetchProject(_parent);

            if (parent != null) {
                return parent.isDue(db, date);
            }
        }


        return false;
    }

    @Override
    public void onDBUpgrade(SQLiteDatabase db) {
        super.onDBUpgrade(db);

        // Each ALTER runs inside try, and any SQLiteException, such as a column that already
        // exists, is ignored. The status and notes columns share one try, so if the first
        // statement fails the second is skipped.
        try {
            db.execSQL("ALTER TABLE `projects` ADD COLUMN `status` integer default 0");
            db.execSQL("ALTER TABLE `projects` ADD COLUMN `notes` string default ''");
        } catch (SQLiteException e) {}

        try {
            db.execSQL("ALTER TABLE `projects` ADD COLUMN `created` double default 0.0");
        } catch (SQLiteException e) {}
    }

    /**
     * Builds a name like "Home : Garden : Fence" by prepending each ancestor's name. It opens its
     * own Database, closes it afterwards, and caches the result in _display.
     */
    public String getFullDisplayName() {

        if (_display == "") {
            String result = _name;

            Database db = new Database(DueTodayApp.getInstance());

            Project parent = db.fetchProject(_parent);

            while (parent != null) {
                result = parent._name + " : " + result;
                parent = db.fetchProject(parent._parent);
            }

            db.close();

            _display = result;
        }


        return _display;
    }

    @Override
    public ArrayList<DataStorage> getDuplicates(Database db) {
        ArrayList<DataStorage> items = new ArrayList<DataStorage>();
        // The name is escaped with sqlEscapeString. Rows marked deleted are excluded, but this
        // project's own row can still be among the matches.
        String query = "(`" + KEY_NAME + "`=" + DatabaseUtils.sqlEscapeString(_name) + ") and (`deleted`=0)";
        ArrayList<Project> dupes = db.fetchProjects(query);
        items.addAll(dupes);

        return items;
    }

    /**
     * Two projects are equal when name, parent, context, due date, notes and raw status all match.
     * Tags, pinned and the complete flag are not compared.
     */
    public boolean equals(Object o1) {
        if (o1 instanceof Project) {
            Project p = (Project) o1;

            Database db = new Database(DueTodayApp.getInstance());

            int parentID1 = this._parent;
            int parentID2 = p._parent;

            int contextID1 = this._defContextID;
            int contextID2 = p._defContextID;

            // Make sure to compare the negative values if we havent synced the context or project
            if (parentID1 < -1 && parentID2 >= 0) {
                Project parent = db.fetchProject(parentID2);
                if (parent != null) parentID2 = -parent.getSyncId();
            } else if (parentID1 >= 0 && parentID2 < -1) {
                Project parent = db.fetchProject(parentID1);
                if (parent != null) parentID1 = -parent.getSyncId();
            }

            if (contextID1 < -1 && contextID2 >= 0) {
                Cxt c = db.fetchContext(contextID2);
                if (c != null) contextID2 = -c.getSyncId();
            } else if (contextID1 >= 0 && contextID2 < -1) {
                Cxt c = db.fetchContext(contextID1);
                if (c != null) contextID1 = -c.getSyncId();
            }

            db.close();

            if (this._name.equals(p._name) && parentID1 == parentID2 && contextID1 == contextID2 && compareDates(this._due, p._due)
                    && this._notes.equals(p._notes) && this._status == p._status) {
                return true;
            }
        }

        return false;
    }

    private boolean compareDates(Date d1, Date d2) {
        if (d1 == null && d2 == null) return true;
        else if (d1 != null && d2 != null) {
            return d1.equals(d2);
        }
        return false;
    }

    @Override
    public void validate(Database db) {
        // Renaming happens only when the sync service id is 1.
        int serviceId = Sync.getServiceId(db.getDBContext());

        if (serviceId == 1) {
            // Make the name unique by appending a counter, keeping it within 32 characters.

            boolean dupe = false;
            int count = 0;
            String name = _name;

            // Each pass queries by the current name and counts a duplicate only when the match is
            // a different row. The suffix number rises with each pass. For example, "Work" becomes
            // "Work (1)", and if that also exists, "Work (2)".
            do {
                ArrayList<DataStorage> ds = getDuplicates(db);

                dupe = false;

                for (DataStorage d : ds) {
                    Project p = (Project) d;

                    if (p._id != _id) {
                        count++;
                        dupe = true;
                        break;
                    }
                }

                if (dupe) {
                    String append = (count > 0) ? String.format(" (%d)", count) : "";
                    _name = name + append;
                    final int maxLen = 32;
                    // The base name is trimmed so the whole name fits in 32 characters. A
                    // 35-character name with " (1)" keeps 28 base characters plus the 4-character
                    // suffix.
                    if (_name.length() > maxLen) {
                        int len = maxLen - append.length();
                        _name = name.substring(0, len) + append;
                    }
                }
            } while (dupe);
        }
    }
}
