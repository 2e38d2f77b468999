/*
 * Base for rows kept in SQLite tables. It defines the six columns every table shares and how they
 * are read from a cursor and written to ContentValues. A subclass supplies its table name, column
 * definition and field list, calls super.load and super.save first, then handles its own columns
 * from MAP_FIELD_START on. Dates are stored as doubles through DateTime, with 0 for no date, and
 * getDuplicates lets each type look up rows that match it.
 */
package com.meldeno.DueToday.DataTypes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.Database;

import java.util.ArrayList;
import java.util.Date;

public abstract class DataStorage {
    protected static final String COMMONDEF =
                "`id` integer primary key autoincrement, " +
                "`syncid` integer, " +
                "`dirty` integer, " +
                "`modified` double, " +
                "`deleted` integer, " +
                "`created` double default 0.0";

    /**
     * Cursor positions of the common columns in COMMONFIELDS order; subclass columns start right
     * after, at 6.
     */
    protected static final int MAP_ID = 0;
    protected static final int MAP_SYNCID = 1;
    protected static final int MAP_DIRTY = 2;
    protected static final int MAP_MODIFIED = 3;
    protected static final int MAP_DELETED = 4;
    protected static final int MAP_CREATED = 5;
    protected static final int MAP_FIELD_START = 6;

    public static final String KEY_ID = "id";
    public static final String KEY_SYNCID = "syncid";
    public static final String KEY_DIRTY = "dirty";
    public static final String KEY_MODIFIED = "modified";
    public static final String KEY_DELETED = "deleted";
    public static final String KEY_CREATED = "created";

    protected static final String[] COMMONFIELDS = {
        KEY_ID,
        KEY_SYNCID,
        KEY_DIRTY,
        KEY_MODIFIED,
        KEY_DELETED,
        KEY_CREATED
    };

    public abstract String[] getFields();
    public abstract String getTableName();
    public abstract String getTableDef();

    /**
     * Values for an object not yet loaded from a row: -1 for both ids, dirty set, no dates.
     */
    protected int _id = -1;
    protected int _syncID = -1;
    protected boolean _dirty = true;
    protected Date _modified = null;
    protected boolean _deleted = false;
    protected Date _created = null;

    public void copy(DataStorage ds) {

    }

    public void load(Cursor c) {
        _id = c.getInt(MAP_ID);
        _syncID = c.getInt(MAP_SYNCID);
        _dirty = getBoolean(c, MAP_DIRTY);
        _modified = getDateWithSeconds(c, MAP_MODIFIED);
        _deleted = getBoolean(c, MAP_DELETED);
        _created = getDateWithSeconds(c, MAP_CREATED);
    }

    public ContentValues save() {
        ContentValues values = new ContentValues();
        // Created is fixed at the first save and kept on later ones, while modified gets the
        // current time on every save.
        if (_created == null)
            _created = new Date();
        values.put(KEY_ID, _id);
        values.put(KEY_SYNCID, _syncID);
        // Dirty is written as 1 and deleted as 0, whatever _dirty and _deleted hold.
        values.put(KEY_DIRTY, 1);
        values.put(KEY_MODIFIED, DateTime.Now().getValue());
        values.put(KEY_DELETED, 0);
        values.put(KEY_CREATED, DateTime.encode(_created).getValue());
        return values;
    }

    public void onDBUpgrade(SQLiteDatabase db) {

    }

    public int getId() { return _id; }
    public void setId(int id) {
        _id = id;
    }

    public int getSyncId() { return _syncID; }
    public void setSyncId(int id) { _syncID = id; }

    public boolean isDirty() {
        return _dirty;
    }

    public void setModifiedDate(Date date) {
        _modified = date;
    }
    public Date getModifiedDate() { return _modified; }

    public void setCreatedDate(Date date) { _created = date; }
    /**
     * Falls back to the modified date, then to the current time; the fallback is not stored, so
     * each call with neither date gives a new time.
     */
    public Date getCreatedDate() {
        if (_created == null) {
            if (_modified != null)
                return _modified;
            return new Date();
        }

        return _created;
    }

    public boolean isDeleted() { return _deleted; }

    public void setIsDeleted(boolean deleted) {
        _deleted = deleted;
    }

    protected boolean getBoolean(Cursor c, int column) {
        // Any non-zero value reads as true, e.g. 2 gives true.
        return (c.getInt(column) == 0) ? false : true;
    }
    protected void putBoolean(ContentValues values, String name, boolean value) {
        values.put(name, (value) ? 1 : 0);
    }

    protected Date getDate(Cursor c, int column) {
        double dt = c.getDouble(column);
        Date d = (dt == 0) ? null : new DateTime(dt).decode();
        // A stored 0 or a decoded time of 0 both give null; otherwise the time is cut to the
        // minute, e.g. 125,500 ms becomes 120,000 ms.
        if (d != null && d.getTime() != 0)
            d.setTime((d.getTime() / 60000) * 60000); // Don't care about seconds or milliseconds portions
        else
            d = null;
        return d;
    }

    protected Date getDateWithSeconds(Cursor c, int column) {
        double dt = c.getDouble(column);
        Date d = (dt == 0) ? null : new DateTime(dt).decode();
        // Same null rules as getDate, but the full time is kept.
        if (d != null && d.getTime() != 0)
            d.setTime(d.getTime());
        else
            d = null;
        return d;
    }

    protected void putDate(ContentValues values, String name, Date dt) {
        // Null is written as 0.0, which getDate and getDateWithSeconds read back as null.
        if (dt == null)
            values.put(name, 0.0);
        else
            values.put(name, DateTime.encode(dt).getValue());
    }

    public void validate(Database db) {

    }

    public abstract ArrayList<DataStorage> getDuplicates(Database db);
}
